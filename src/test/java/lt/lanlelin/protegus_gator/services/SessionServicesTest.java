/*
 * Tests the services that run once a session begins, against a local PortalServer whose address is
 * stored as the portal URL. The push token must be stored and sent, the portal texts saved, the
 * device id sent only once, and the switch icons downloaded into the app's files. Without a
 * session token nothing is stored. startSession gives the page a token, then reports the portal
 * page as loaded, then runs the services these steps started, and the tests check the results only
 * after that.
 */
package lt.lanlelin.protegus_gator.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.AppSetup;
import lt.lanlelin.protegus_gator.AppTest;
import standin.PortalServer;

public class SessionServicesTest extends AppTest {
    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0);
        portal.start();
        // The URL ends in a slash, so the services can append their paths directly.
        AppPrefs.getInstance().putString(AppPrefs.PORTAL_URL, "http://127.0.0.1:" + portal.getPort() + "/");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    // the page gets a session token, then finishes loading the portal
    private void startSession() throws Exception {
        launch();
        jsi().onNewToken("session-1");
        // Calls onPageFinished directly with the portal address that carries android_app=1. This
        // stands in for a real page load in the WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://web.portal.example/?android_app=1");
        runStartedServices();
    }

    @Test
    public void pushTokenIsStoredAndSent() throws Exception {
        startSession();
        String token = AppPrefs.getInstance().getGcmToken();
        assertFalse(token.isEmpty());
        // The token goes to the portal as this exact JSON body.
        assertTrue(portal.tokens.contains("{\"token\":\"" + token + "\"}"));
        // Records how many tokens have been sent, so that a new session token can be shown to
        // cause exactly one more send.
        int sent = portal.tokens.size();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> notifications.getNotificationChannel(AppSetup.NOTIFICATION_CHANNEL) != null, 5000);
        jsi().onNewToken("session-2");
        runStartedServices();
        assertEquals(sent + 1, portal.tokens.size());
    }

    @Test
    public void portalTextsAreStoredAndShown() throws Exception {
        startSession();
        assertEquals("OK", AppPrefs.getInstance().getString("mobileapp.buttons.ok"));
        jsi().setBackButtonUrl("close");
        idle();
        assertEquals("Press back again to exit.", toastText());
    }

    @Test
    public void deviceIdReachesThePortalOnce() throws Exception {
        startSession();
        assertEquals(1, portal.deviceIds.size());
        // The device id is sent once, as this exact JSON body, and the app marks it as sent.
        assertEquals("{\"device_id\":\"a1b2c3d4e5f60718\"}", portal.deviceIds.get(0));
        assertTrue(AppContext.getInstance().isDeviceIdSent());
        // A second page load must not send the id again.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://web.portal.example/events");
        runStartedServices();
        assertEquals(1, portal.deviceIds.size());
    }

    @Test
    public void switchIconsAreSavedInTheAppFiles() throws Exception {
        startSession();
        try (InputStream expected = PortalServer.class.getResourceAsStream("switch_on.png")) {
            assertArrayEquals(expected.readAllBytes(), Files.readAllBytes(new File(app.getFilesDir(), "switch_on.png").toPath()));
        }
        assertTrue(new File(app.getFilesDir(), "switch_off.png").isFile());
    }

    @Test
    public void portalRefusalWithoutSessionStoresNothing() throws Exception {
        launch();
        // Both services are started without any session token. The portal then refuses them, so
        // the text stays at its empty default and no id is recorded or marked as sent.
        IntentServiceGetTranslation.start(new Intent(app, IntentServiceGetTranslation.class), app);
        IntentServiceSetId.start(app, new Intent(app, IntentServiceSetId.class));
        runStartedServices();
        assertEquals("", AppPrefs.getInstance().getString("mobileapp.buttons.ok"));
        assertFalse(AppContext.getInstance().isDeviceIdSent());
        assertTrue(portal.deviceIds.isEmpty());
    }
}
