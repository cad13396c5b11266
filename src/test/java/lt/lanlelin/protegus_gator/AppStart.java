/*
 * Launches MainActivity under Robolectric and prints the loaded URL, the user agent and the
 * bridge. It then runs optional steps chosen by system properties, each one driving the bridge as
 * the page would and idling the main looper so that posted work runs. Everything the page was sent
 * is printed at the end.
 */
package lt.lanlelin.protegus_gator;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// Starts the app in Robolectric as Android's launcher does and prints what it loaded (README: start command).
// -Dportal=URL -Dtoken=T: the page finishes with session token T, and the services it starts call that portal.
// -Dmodule=PORT [-Dpassword=P]: the page sets up the Wi-Fi module stand-in on that port for network "Home".
// -Dsocket=ws://HOST:PORT/ -Dseconds=N: the page opens its live socket and listens N seconds.
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        String portal = System.getProperty("portal");
        if (portal != null) {
            // Stored before launch, so the setting is in place before anything reads it.
            AppPrefs.getInstance().putString(AppPrefs.PORTAL_URL, portal);
        }
        ShadowLog.stream = System.out;
        launch();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Bridge jsi: " + jsi());
        String token = System.getProperty("token");
        if (token != null) {
            jsi().onNewToken(token);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Simulating a start and finish of the page starts the services, which
            // runStartedServices then runs one by one on this thread.
            client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
            client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            System.out.println("Services run: " + runStartedServices());
            System.out.println("Texts: clickToExit = " + AppPrefs.getInstance().getString("mobileapp.titles.clickToExit"));
            System.out.println("Files: " + String.join(", ", app.getFilesDir().list()));
        }
        String module = System.getProperty("module");
        if (module != null) {
            useWifiModule(Integer.parseInt(module));
            grantWifiDiscovery();
            jsi().connectToDevice("Alarm-1", "Home", System.getProperty("password", "home-pass-1"));
            // Waits up to 90 seconds for the online check's answer to reach the page, while onTick
            // joins whichever network the app enabled.
            await(() -> scripts.toString().contains("window.wifiJsi.onCheckDeviceOnline("), 90000);
            jsi().onDeviceConnection(true);
            idle();
        }
        String socket = System.getProperty("socket");
        if (socket != null) {
            jsi().onSocketParamsGot("{\"url\":\"" + socket + "\"}");
            // seconds defaults to 30; each pass idles the main looper so that socket messages
            // posted by callJs reach the recorded scripts.
            long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "30"));
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                idle();
            }
            // Closes the socket so that no reconnect thread outlives the run.
            jsi().onSocketClose();
        }
        System.out.println("Page got: " + scripts);
    }
}
