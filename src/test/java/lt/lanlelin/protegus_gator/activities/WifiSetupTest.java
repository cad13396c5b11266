/*
 * Exercises the Wi-Fi setup bridge of the page against a local WifiModuleServer: discovery lists
 * only 2.4 GHz networks, the module is given the home network's credentials, failures are reported
 * as ERR steps, and a location-off warning appears while the save is retried. Each test starts the
 * module on a free port and points the app at it, then closes the module afterwards. The order of
 * steps the page is told about is read back from the recorded scripts that call window.wifiJsi.
 * Tests that set up a module first call discover(), which launches the activity, grants the
 * discovery permission and checks that fine location was requested.
 */
package lt.lanlelin.protegus_gator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.AppTest;
import standin.WifiModuleServer;

public class WifiSetupTest extends AppTest {
    private WifiManager wifi;
    private WifiModuleServer module;

    @Before
    public void setUpPhone() throws Exception {
        // Port 0 lets the system choose a free port, and getPort then gives the real one to the
        // app. The id given here is what the page later hears as 'OKmac_a1b2c3d4e5f6' and in
        // onCheckDeviceOnline.
        module = new WifiModuleServer(0, "a1b2c3d4e5f6");
        module.start();
        useWifiModule(module.getPort());
        wifi = wifi();
    }

    @After
    public void stopModule() throws Exception {
        // Closing after every test frees the port even when a test fails midway.
        module.close();
    }

    /**
     * Only the frequency sets the band. 2412 and 2437 MHz are 2.4 GHz channels and 5180 MHz is a 5
     * GHz channel, so discovery keeps "Home" and "Alarm-1" and drops "Fast".
     */
    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = -55;
        return result;
    }

    private void discover() {
        launch();
        grantWifiDiscovery();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private List<String> wifiCalls() {
        List<String> calls = new ArrayList<>();
        // Iterates over a copy, so scripts appended while the loop runs cannot disturb it.
        for (String script : new ArrayList<>(scripts)) {
            if (script.startsWith("window.wifiJsi.")) {
                calls.add(script);
            }
        }
        return calls;
    }

    @Test
    public void discoveryListsThe24GHzNetworks() throws Exception {
        launch();
        // Before discovery has started, the list query answers "ERR" instead of a JSON array.
        assertEquals("ERR", jsi().getCurrentListOfWifiNetworks());
        jsi().startWifiDiscovery();
        idle();
        // A grant result of -1 (PERMISSION_DENIED) refuses location. A non-null window token on
        // the latest dialog shows that a dialog was actually attached on screen.
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
        discover();
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", 2412), network("Fast", 5180), network("Alarm-1", 2437)));
        // The broadcast says the results are fresh, so the receiver reads the three results set on
        // the shadow.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
        JSONArray list = new JSONArray(jsi().getCurrentListOfWifiNetworks());
        assertEquals(2, list.length());
        assertEquals("Home", list.getJSONObject(0).getString("ssid"));
        assertEquals("Alarm-1", list.getJSONObject(1).getString("ssid"));

        jsi().stopWifiDiscovery();
        idle();
        // Stopping discovery must unregister the scan-results receiver, so no receiver is left for
        // that action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void moduleSetUpSavesTheHomeNetworkAndReportsEachStep() throws Exception {
        discover();
        jsi().connectToDevice("Alarm-1", "Home", "home-pass-1");
        // the module isn't online yet: the page hears of each step while the app keeps checking
        AppPrefs.getInstance().putString(AppPrefs.ONLINE_CHECK_COMMAND, "false");
        // With the online check command set to "false" the check fails, so the page gets
        // check_device_80 but no onCheckDeviceOnline.
        awaitScript("window.wifiJsi.onWiFiDeviceConnect('OKcheck_device_80')", 60000);
        assertFalse(scripts.contains("window.wifiJsi.onCheckDeviceOnline('a1b2c3d4e5f6')"));
        // Pinging loopback succeeds, so the next check reports the module's id as online.
        AppPrefs.getInstance().putString(AppPrefs.ONLINE_CHECK_COMMAND, "ping -c 1 127.0.0.1");
        awaitScript("window.wifiJsi.onCheckDeviceOnline('a1b2c3d4e5f6')", 60000);
        // The page confirms the connection, which produces the 'OKconnected' and 'OKfinished'
        // steps.
        jsi().onDeviceConnection(true);
        idle();
        assertEquals(Arrays.asList("window.wifiJsi.onWiFiDeviceConnect('OKdevice_connected')",
                "window.wifiJsi.onWiFiDeviceConnect('OKmac_a1b2c3d4e5f6')",
                "window.wifiJsi.onWiFiDeviceConnect('OKcheck_device_80')",
                "window.wifiJsi.onCheckDeviceOnline('a1b2c3d4e5f6')",
                "window.wifiJsi.onWiFiDeviceConnect('OKconnected')",
                "window.wifiJsi.onWiFiDeviceConnect('OKfinished')"), wifiCalls());
        assertEquals("Home", module.ssid);
        assertEquals("home-pass-1", module.password);
        // The phone is back on the home network. WifiInfo gives the SSID wrapped in double quotes.
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void refusedPasswordIsReportedAndHomeRejoined() throws Exception {
        discover();
        // With the password "short", the second step is ERRwifi_saving instead of the mac step,
        // the module keeps no SSID, and the phone still rejoins Home.
        jsi().connectToDevice("Alarm-1", "Home", "short");
        awaitScript("window.wifiJsi.onWiFiDeviceConnect('OKcheck_device_80')", 60000);
        assertEquals(Arrays.asList("window.wifiJsi.onWiFiDeviceConnect('OKdevice_connected')",
                "window.wifiJsi.onWiFiDeviceConnect('ERRwifi_saving')",
                "window.wifiJsi.onWiFiDeviceConnect('OKcheck_device_80')"), wifiCalls().subList(0, 3));
        assertNull(module.ssid);
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void moduleNetworkThePhoneRefusesIsReported() throws Exception {
        discover();
        // The shadow makes adding the module's network fail, so the first step is reported as
        // ERRdevice_connected.
        shadowOf(wifi).setAddNetworkFailure();
        jsi().connectToDevice("Alarm-1", "Home", "home-pass-1");
        awaitScript("window.wifiJsi.onWiFiDeviceConnect('ERRdevice_connected')", 10000);
    }

    @Test
    public void locationOffIsShownWhileTheModuleIsRetried() throws Exception {
        // Counts the connections the app opens to the module.
        AtomicInteger tries = new AtomicInteger();
        // A server that accepts each connection and closes it at once, so every save attempt
        // fails.
        try (ServerSocket hangsUp = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    try (Socket socket = hangsUp.accept()) {
                        tries.incrementAndGet();
                    } catch (IOException e) {
                        // accept throws once the server socket is closed at the end of the try
                        // block, which ends this thread.
                        return;
                    }
                }
            }).start();
            useWifiModule(hangsUp.getLocalPort());
            // With location off, connecting shows a warning dialog instead of going on silently.
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            discover();
            jsi().connectToDevice("Alarm-1", "Home", "home-pass-1");
            idle();
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(warning.getWindow().getAttributes().token);
            shadowOf(activity).clearNextStartedActivities();
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The positive button opens the system location settings.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            // the user closes each new warning while the module hangs up on each of the four tries the save makes
            await(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog.isShowing()) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                }
                return scripts.contains("window.wifiJsi.onWiFiDeviceConnect('OKfinished_after_failure')");
            }, 30000);
            assertTrue(scripts.contains("window.wifiJsi.onWiFiDeviceConnect('ERRwifi_saving')"));
            // Exactly four connections, one for each try of the save.
            assertEquals(4, tries.get());
        }
    }
}
