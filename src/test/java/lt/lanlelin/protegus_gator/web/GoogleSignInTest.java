/*
 * Tests the two Google sign-in entry points. The page's doGoogleLogin uses request code 101 and
 * answers the page through loginJsi.onGoogleCheck with both tokens. The web client's
 * startGoogleLogin uses request code 100 and loads the portal's check URL instead. A cancelled
 * sign-in reloads the portal. SIGNED_IN carries the "id_token" and "server_auth_code" extras that
 * the sign-in stub reads back from a result.
 */
package lt.lanlelin.protegus_gator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import lt.lanlelin.protegus_gator.AppTest;

public class GoogleSignInTest extends AppTest {
    private static final Intent SIGNED_IN = new Intent().putExtra("id_token", "id-1").putExtra("server_auth_code", "code-1");

    private ShadowActivity.IntentForResult signInStarted(int requestCode) {
        // Takes the sign-in activity that was started, checks its request code and client id, and
        // returns it so the test can answer it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        assertEquals("web-client-id.local", started.intent.getStringExtra("id_token_client"));
        return started;
    }

    @Test
    public void pageSignInAnswersThePage() {
        launch();
        jsi().doGoogleLogin();
        shadowOf(activity).receiveResult(signInStarted(101).intent, Activity.RESULT_OK, SIGNED_IN);
        idle();
        assertTrue(scripts.contains("window.loginJsi.onGoogleCheck('id-1', 'code-1')"));
    }

    @Test
    public void portalSignInLoadsTheCheckPage() {
        launch();
        ((ProtegusWebViewClient) shadowOf(webView).getWebViewClient()).startGoogleLogin("web");
        shadowOf(activity).receiveResult(signInStarted(100).intent, Activity.RESULT_OK, SIGNED_IN);
        // The token goes into id_token and the auth code into ac. The double slash is part of the
        // expected address.
        assertEquals("https://web.portal.example//check/google?id_token=id-1&ac=code-1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cancelledSignInLoadsThePortal() {
        launch();
        jsi().doGoogleLogin();
        webView.loadUrl("https://web.portal.example/login");
        // A cancelled result with no data gives a failed sign-in, and the web view then goes back
        // to the portal start page.
        shadowOf(activity).receiveResult(signInStarted(101).intent, Activity.RESULT_CANCELED, null);
        assertEquals("https://web.portal.example/?android_app=1", shadowOf(webView).getLastLoadedUrl());
    }
}
