/*
 * Base class for the Robolectric tests. It launches MainActivity, exposes its bridge and WebView,
 * and records in scripts every script the app evaluates. Tests drive the app through jsi() and
 * then call idle, runStartedServices or await, so that posted tasks, started services and Wi-Fi
 * changes happen on the test thread in a known order.
 */
package lt.lanlelin.protegus_gator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import lt.lanlelin.protegus_gator.activities.MainActivity;

// the phone's part: launches MainActivity as the launcher does, runs the services it starts, keeps the page's calls
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /**
     * Static so the static shadow class can add to it; because it outlives each test, setUpApp
     * clears it first.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    /**
     * Every evaluateJavascript call on any WebView is recorded and then handed on to Robolectric's
     * own shadow.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUpApp() {
        scripts.clear();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so IntentServiceSetId sends a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    protected MainActivity launch(Intent intent) {
        // setClassName points the intent at MainActivity, and setup runs the activity from create
        // through resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClassName(app, MainActivity.class.getName())).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Runs the tasks the activity posted to the main looper during start-up.
        idle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity.JsBridge jsi() {
        // The object MainActivity registered as the page's jsi interface.
        return (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("jsi");
    }

    // the text of the last toast: the app's own layout, or a plain text toast
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs each service the app has started, as Android would, in turn
    protected List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent from the queue, so services started while
        // another runs are picked up on a later pass; once none are left it returns null and the
        // loop ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // For example IntentServiceGCMRegistration:action_send_token, or the bare class name
            // when the intent has no action.
            names.add(service.getSimpleName() + (intent.getAction() == null ? "" : ":" + intent.getAction()));
            // handleIntent runs onHandleIntent on the test thread, so a service's network calls
            // finish before the next service starts.
            Robolectric.buildIntentService(service.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
        }
        return names;
    }

    // settings point the app at the Wi-Fi module stand-in on this machine; the phone is on network "Home"
    protected void useWifiModule(int port) {
        AppPrefs.getInstance().putString(AppPrefs.MODULE_HOST, "127.0.0.1");
        AppPrefs.getInstance().putString(AppPrefs.MODULE_PORT, String.valueOf(port));
        AppPrefs.getInstance().putString(AppPrefs.ONLINE_CHECK_COMMAND, "ping -c 1 127.0.0.1");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        joinWifi("Home");
    }

    // the phone is on Wi-Fi network ssid, Wi-Fi its active network
    protected void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi, so transport checks on it see Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    protected WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    // the page starts Wi-Fi discovery; the user grants what it asks for
    protected void grantWifiDiscovery() {
        jsi().startWifiDiscovery();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // grantResults {0} is PERMISSION_GRANTED, so the activity sees the location permission as
        // granted.
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
    }

    // called while a test waits: the phone joins the Wi-Fi network the app enabled last
    protected void onTick() {
        // The last network the app enabled through WifiManager, or null if none; first is its
        // network id.
        Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
        if (enabled != null) {
            String ssid = shadowOf(wifi()).getWifiConfiguration(enabled.first).SSID;
            if (!ssid.equals(wifi().getConnectionInfo().getSSID())) {
                // WifiConfiguration keeps the SSID in double quotes, so "\"Home\"" becomes Home
                // before the phone joins it.
                joinWifi(ssid.substring(1, ssid.length() - 1));
            }
        }
    }

    protected void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once;
        // each pass sleeps 20 ms, idles the main looper and lets onTick switch networks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message lists every script the page got, which shows how far the app came
                // before the timeout.
                throw new AssertionError("timed out; page got " + scripts);
            }
            Thread.sleep(20);
            idle();
            onTick();
        }
    }

    protected void awaitScript(String script, long millis) throws InterruptedException {
        // Needs an exact match with one recorded script, not a substring.
        await(() -> scripts.contains(script), millis);
    }
}
