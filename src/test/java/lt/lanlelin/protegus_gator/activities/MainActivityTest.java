/*
 * Checks MainActivity end to end under Robolectric. The tests cover which portal URLs it loads for
 * launches and links, how it shows load errors, and what the bridge does for back navigation,
 * pickers, external links, downloads, tokens and modes. Results are read through AppTest's
 * recorded scripts and Robolectric's shadows.
 */
package lt.lanlelin.protegus_gator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.AppTest;
import lt.lanlelin.protegus_gator.R;

public class MainActivityTest extends AppTest {
    /**
     * Matches Portal.DEFAULT_URL, since no test here stores a portal_url setting.
     */
    private static final String PORTAL = "https://web.portal.example/";

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePortalWithTheBridge() {
        launch();
        // A plain launch loads the base with ?android_app=1, and the user agent ends with
        // AndroidApp and the language, en under Robolectric's default locale.
        assertEquals(PORTAL + "?android_app=1", lastUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AndroidApp en"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(jsi());
    }

    @Test
    public void linksAndNotificationPathsLoadPortalUrls() {
        // A notification's relative path is appended to the portal base, so alarms/5 loads PORTAL
        // plus alarms/5.
        launch(new Intent().putExtra("path", "alarms/5").putExtra("path_from_notification", true));
        assertEquals(PORTAL + "alarms/5", lastUrl());

        // An activate link from any host maps to activation/complete, keeping the key and the
        // query, here abc?x=1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/activate/abc?x=1")));
        assertEquals(PORTAL + "activation/complete/abc?x=1", lastUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "register/k")));
        assertEquals(PORTAL + "activation/complete/k", lastUrl());
        // A path that is a full portal password-reset URL loads reset plus the token.
        controller.newIntent(new Intent().putExtra("path", PORTAL + "password/reset/t1"));
        assertEquals(PORTAL + "reset/t1", lastUrl());
        // A link the app does not map leaves the last loaded URL unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone")));
        assertEquals(PORTAL + "reset/t1", lastUrl());
    }

    @Test
    public void pageErrorShowsTranslatedTextAndRetryReloads() {
        launch();
        AppPrefs.getInstance().putString("mobileapp.errors.noConnection", "No link");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PORTAL + "events", null);
        // The error layout replaces the page and shows the stored noConnection text, a newline and
        // the WebView's description, while about:blank is loaded in place of the failed page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", PORTAL + "events");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("No link\nhost not found", ((TextView) activity.findViewById(R.id.error_tv)).getText().toString());
        assertEquals("about:blank", lastUrl());

        // Retry reloads the page that failed, and a finished load hides both the error layout and
        // the progress bar.
        activity.findViewById(R.id.error_ib).performClick();
        assertEquals(PORTAL + "events", lastUrl());
        client.onPageStarted(webView, PORTAL + "events", null);
        client.onPageFinished(webView, PORTAL + "events");
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

        // With no active network, retry only shows the noConnection text as a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.error_ib).performClick();
        assertEquals("No link", toastText());
    }

    @Test
    public void backKeyAndBackButtonUrl() {
        launch();
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // #func: names a function followed by comma-separated typed args, which go through callJs,
        // so sx,n2 gives ('x', 2).
        jsi().setBackButtonUrl("#func:window.back;sx,n2");
        idle();
        assertTrue(scripts.contains("window.back('x', 2)"));

        // A plain URL given as the back target is loaded.
        jsi().setBackButtonUrl(PORTAL + "home");
        idle();
        assertEquals(PORTAL + "home", lastUrl());

        AppPrefs.getInstance().putString("mobileapp.titles.clickToExit", "Again to exit");
        // The first close only shows the clickToExit text as a toast; a second close starts an
        // intent with EXIT, and delivering that intent finishes the activity and clears the
        // page-loaded flag.
        jsi().setBackButtonUrl("close");
        idle();
        assertEquals("Again to exit", toastText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        jsi().setBackButtonUrl("close");
        idle();
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        controller.newIntent(exit);
        assertTrue(activity.isFinishing());
        assertFalse(AppContext.getInstance().isPageLoaded());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        launch();
        controller.pause();
        controller.resume();
        idle();
        // The page hears onSuspend on pause and, later, onResume.
        assertTrue(scripts.indexOf("window.phoneStateJsi.onSuspend()") < scripts.lastIndexOf("window.phoneStateJsi.onResume()"));
    }

    @Test
    public void dateAndTimePickersAnswerThePage() {
        launch();
        jsi().retrieveDateTime(true, true);
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A window token shows that the dialog is attached to the activity's window.
        assertNotNull(datePicker.getWindow().getAttributes().token);
        // Month 11 is zero-based December, so the page gets 12; the time picker's answer then
        // completes a single onSetTime call carrying date and time together.
        datePicker.updateDate(2026, 11, 24);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertNotNull(timePicker.getWindow().getAttributes().token);
        timePicker.updateTime(13, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scripts.toString(), scripts.contains("window.timeJsi.onSetTime(2026, 12, 24, 13, 45)"));
    }

    @Test
    public void externalUrlOpensTheBrowserOrSaysThereIsNone() {
        launch();
        AppPrefs.getInstance().putString("mobileapp.errors.noBrowserFound", "No browser");
        jsi().openExternalUrl("https://example.org/help");
        // With no app resolving the view intent, the noBrowserFound text is shown as a toast.
        assertEquals("No browser", toastText());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/help"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for exactly this intent, so the next openExternalUrl starts an
        // activity with the same URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        jsi().openExternalUrl("https://example.org/help");
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void downloadAsksForStorageThenQueuesANamedRequest() {
        launch();
        AppPrefs.getInstance().putString("general.download.started", "Downloading");
        String url = PORTAL + "api/report?date=20261215&n=007";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        // Without storage permission the download only asks for it; the same download after the
        // grant queues one request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The title joins the date and n query values, with n's leading zeros dropped, so 007
        // appears as 7.
        assertEquals("20261215_7.pdf", shadowOf(request).getTitle().toString());
        assertEquals("Downloading", toastText());
    }

    @Test
    public void tokenModeAndNetworkStatus() {
        launch();
        jsi().onNewToken("session-1");
        // onNewToken stores the session token where Portal reads it for the Authorization header.
        assertEquals("session-1", AppPrefs.getInstance().getString("angular_token"));
        Intent sent = shadowOf(app).getNextStartedService();
        // Skips the services started at launch until it reaches the one that sends the token.
        while (!"action_send_token".equals(sent.getAction())) {
            sent = shadowOf(app).getNextStartedService();
        }
        jsi().setRunningMode("installer");
        assertEquals("installer", AppPrefs.getInstance().getString("app_mode"));
        // Network status comes back as JSON, with mobile_data false here.
        assertEquals("{\"mobile_data\":false}", jsi().getNetworkStatus());
    }
}
