/*
 * Runs the portal web app in a full-screen WebView and connects it to native features through a
 * JavaScript bridge named jsi: sign-in results, QR scans, date and time pickers, downloads,
 * push-token registration and back handling. Its largest job is setting up a Wi-Fi module. The
 * activity joins the module's access point, sends it the home network credentials over TCP, reads
 * back its MAC, then returns to the home network and waits until the device is reachable. That
 * flow is a state machine on wifiStep, moved on by WifiConnectTask, the save and status threads
 * and the page's onDeviceConnection replies.
 */
package lt.lanlelin.protegus_gator.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.AppSetup;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus_gator.socket.model.SocketParams;
import lt.lanlelin.protegus_gator.utils.ActivityUtils;
import lt.lanlelin.protegus_gator.utils.AppLogger;
import lt.lanlelin.protegus_gator.web.ProtegusWebViewClient;
import lt.lanlelin.protegus_gator.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_gator.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_gator.services.IntentServiceSetId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PageListener so that ProtegusWebViewClient can report page start, finish and load
 * errors back here.
 */
public class MainActivity extends Activity implements ProtegusWebViewClient.PageListener {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, used by toHexString to turn each byte
     * into two characters.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Each holds the most recently started save or status thread. A retry starts a new thread and
     * overwrites the reference.
     */
    Thread saveThread;
    Thread statusThread;
    /**
     * One module connection is shared by the save and status threads. Every connectTcp call
     * replaces it, and onDestroy closes it.
     */
    private PrintWriter socketWriter;
    private BufferedReader socketReader;
    private Socket socket;
    private ProtegusWebViewClient webViewClient;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;
    private String currentUrl;
    /**
     * Set by the page through setBackButtonUrl and cleared on every onPageFinished, so each page
     * has to set its own value. It holds "#func:…" for a JavaScript call, "close" for double-press
     * exit, or a URL to load.
     */
    private String backButtonUrl = null;
    /**
     * Together with lastBackPress, this drives double-press exit. It becomes true after the first
     * "close" press, and loadPath or any non-close back action clears it.
     */
    private boolean exitPending = false;
    private Date lastBackPress = null;
    WifiManager wifiManager = null;
    /**
     * Copied from WifiManager after a successful scan. It stays null until the first scan
     * succeeds, which buildScanResultsJson reports as "ERR".
     */
    List<ScanResult> scanResults = null;
    /**
     * Non-null while the location-services dialog is being built or shown. It stops a second
     * dialog from stacking when several scans fail in a row.
     */
    private AlertDialog.Builder locationDialog = null;
    /**
     * Height of the strip below the visible frame while the keyboard is hidden, measured in
     * onPageFinished. It is added back when the web view is shrunk for the keyboard.
     */
    private int keypadHeightClosed = 0;
    boolean keypadOpen = false;
    boolean qrShown = false;
    private String deviceSsid = "";
    private String homeSsid = "";
    private String homePassword = "";
    private int statusAttempts = 0;
    /**
     * Provisioning phase. -1 means idle, 0 joining the device and saving settings, 1 polling
     * device status, 2 returning home after saving, 3 checking that the device is online, and 4
     * returning home after a failure. WifiConnectTask.onPostExecute and onDeviceConnection decide
     * what to do next by this value.
     */
    private int wifiStep = -1;
    /**
     * Retry counters for the save thread, the online checks and network switching. connectToDevice
     * resets all of them except onlineChecks, which is reset at the start of every save attempt.
     */
    int tcpErrors = 0;
    int ackErrors = 0;
    int writeErrors = 0;
    int onlineChecks = 0;
    int wifiSwitchAttempts = 0;
    /**
     * The Wi-Fi network in use before provisioning, stored without quotes, or empty if it is
     * unknown. After status polling or an online reply it is the preferred network to return to,
     * ahead of homeSsid.
     */
    String previousSsid = "";
    /**
     * The 12 characters after "MAC:" in the module's reply. They are sent to the page in sOKmac_…
     * and as the argument of onCheckDeviceOnline.
     */
    String deviceMac = "";
    boolean statusFailed = false;
    /**
     * Makes the first onPageFinished run the first-load branch. Later pages take the session-check
     * branch.
     */
    private boolean firstLoad = true;
    /**
     * Registered for SCAN_RESULTS in startWifiSetup and removed in stopWifiDiscovery. Each
     * broadcast ends in either the success path or the location-services check.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resultsUpdated;
            // From API 23 the broadcast carries EXTRA_RESULTS_UPDATED, which is false when the
            // scan did not produce fresh results. Older platforms have no such extra, so every
            // broadcast counts as a success there.
            if (Build.VERSION.SDK_INT >= 23) {
                resultsUpdated = intent.getBooleanExtra("resultsUpdated", false);
                MainActivity.this.log("API >= 23. Extra results updated? " + (resultsUpdated ? "Taip" : "Ne"));
            } else {
                resultsUpdated = true;
            }
            if (resultsUpdated) {
                MainActivity.this.onScanSucceeded();
            } else {
                MainActivity.this.onScanFailed();
            }
        }
    };

    /**
     * Waits on a background thread for Wi-Fi to come up after connectToWifi. It then binds or
     * unbinds the process network and, on the UI thread, moves the provisioning state machine on
     * according to wifiStep. The weak reference lets a destroyed activity be collected; in that
     * case the task returns "ERR" and onPostExecute does nothing.
     */
    private static class WifiConnectTask extends AsyncTask<String, Void, String> {
        private WeakReference<MainActivity> activityRef;

        WifiConnectTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        protected String doInBackground(String... params) {
            // If the activity is gone, "ERR" is returned, and onPostExecute also returns early, so
            // no state changes.
            MainActivity mainActivity = this.activityRef.get();
            if (mainActivity == null) {
                return "ERR";
            }
            mainActivity.log("Laukiam...");
            ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService("connectivity");
            if (connectivityManager == null) {
                return "ERR";
            }
            // drop the process network binding unless returning to the home network
            if (mainActivity.wifiStep != 2 && mainActivity.wifiStep != 4) {
                // For steps other than 2 and 4, any earlier binding is cleared before the wait.
                // For 2 and 4 it is cleared only after the wait, in the else branch below, unless
                // the device SSID is still the connected network.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 23) {
                    mainActivity.log("bindProcessToNetwork NULL");
                    connectivityManager.bindProcessToNetwork(null);
                } else if (sdkInt >= 21) {
                    mainActivity.log("setProcessDefaultNetwork NULL");
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
            Network network = null;
            boolean connected = false;
            // The loop polls up to 180 times while disconnected, and keeps polling until five
            // checks have passed if connected early. Connected on check 0: it runs checks 0 to 4,
            // about 2.5 s. Connected on check 10: it stops right after that check. Never
            // connected: it stops after 180 checks, about 90 s.
            for (int i = 0; !connected && i < 180 || connected && i < 5; i++) {
                mainActivity.log("Laukiam WiFi: Counter " + i);
                if (Build.VERSION.SDK_INT >= 23) {
                    network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities networkCapabilities;
                    if (network != null) {
                        networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        connectivityManager.getLinkProperties(network);
                    } else {
                        networkCapabilities = null;
                    }
                    if (networkCapabilities != null) {
                        // A Wi-Fi transport on the active network counts as connected. Otherwise
                        // the SSID comparison against deviceSsid decides.
                        connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        if (!connected) {
                            connected = mainActivity.isConnectedTo(mainActivity.deviceSsid);
                            mainActivity.log("Laukiam WiFi: Prisijungta? " + (connected ? "TAIP" : "NE") + " : po wifi ssid patikrinimo");
                        } else {
                            mainActivity.log("Laukiam WiFi: Prisijungta? TAIP turim networkCapabilities? TAIP");
                        }
                    } else {
                        mainActivity.log("Laukiam WiFi: Prisijungta? NE turim networkCapabilities? NE");
                        connected = false;
                    }
                } else {
                    // Before API 23 only the Wi-Fi NetworkInfo is consulted, with no SSID check.
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    connected = networkInfo.isConnected();
                    mainActivity.log("Laukiam WiFi: Prisijungta? " + (connected ? "TAIP" : "NE") + " naudojom networkInfo " + detailedState);
                }
                try {
                    // A half-second pause between checks sets the 90 s ceiling above. An interrupt
                    // only shortens that pause.
                    Thread.sleep(500L);
                } catch (Exception unused) {
                }
            }
            // Binding the process to the device's network sends later sockets, such as
            // connectTcp's, over the module's access point. On API 21 and 22, network is never
            // assigned in the loop, so setProcessDefaultNetwork receives null here.
            if (connected && mainActivity.isConnectedTo(mainActivity.deviceSsid)) {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 23) {
                    mainActivity.log("bindProcessToNetwork " + mainActivity.deviceSsid);
                    mainActivity.log("Pavyko bind? " + (connectivityManager.bindProcessToNetwork(network) ? "Taip" : "Ne"));
                } else if (sdkInt >= 21) {
                    mainActivity.log("setProcessDefaultNetwork " + mainActivity.deviceSsid);
                    mainActivity.log("Pavyko bind? " + (ConnectivityManager.setProcessDefaultNetwork(network) ? "Taip" : "Ne"));
                }
            } else if (mainActivity.wifiStep == 2 || mainActivity.wifiStep == 4) {
                // The device network was not reached while heading home, so the binding is dropped
                // and traffic uses whatever network the system picked.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 23) {
                    mainActivity.log("bindProcessToNetwork NULL");
                    connectivityManager.bindProcessToNetwork(null);
                } else if (sdkInt >= 21) {
                    mainActivity.log("setProcessDefaultNetwork NULL");
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
            // The result depends only on the connected flag, not on which SSID is active. During
            // step 2, joining any Wi-Fi network returns "OK".
            if (connected) {
                mainActivity.log("PRISIJUNGTA");
                return "OK";
            }
            mainActivity.log("Nepavyko prisijungti prie wifi.");
            return "ERR";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MainActivity mainActivity = this.activityRef.get();
            if (mainActivity == null) {
                return;
            }
            // Dispatch on the pair of result and wifiStep. Each branch reports to
            // window.wifiJsi.onWiFiDeviceConnect with a status string prefixed by s.
            if (result.contentEquals("OK")) {
                // Step 0 with the device joined: the save thread runs again, now finds deviceSsid
                // connected and goes on to the TCP exchange.
                if (mainActivity.wifiStep == 0) {
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKdevice_connected"});
                    mainActivity.saveWifiSettingsAndConnect();
                } else if (mainActivity.wifiStep == 1) {
                    mainActivity.statusFailed = false;
                    mainActivity.startStatusPolling();
                } else if (mainActivity.wifiStep == 2) {
                    // After returning home, step 3 begins. The online check blocks for up to about
                    // 120 s, so it runs on its own thread.
                    mainActivity.wifiStep = 3;
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKcheck_device_80"});
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.checkDeviceOnline();
                        }
                    }).start();
                } else if (mainActivity.wifiStep == 4) {
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKfinished_after_failure"});
                }
            } else if (result.contentEquals("ERR")) {
                // Failing to join the device at step 0 is reported, and the flow heads home at
                // step 2.
                if (mainActivity.wifiStep == 0) {
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERR"});
                    mainActivity.wifiStep = 2;
                    mainActivity.connectToWifi(mainActivity.homeSsid);
                } else if (mainActivity.wifiStep == 1) {
                    mainActivity.log("GET_STATUS nepavyko.");
                    mainActivity.statusFailed = true;
                    // statusAttempts is shared with startStatusPolling. At 10 or more, polling
                    // gives up and returns home; below that, polling resumes.
                    if (mainActivity.statusAttempts >= 10) {
                        mainActivity.wifiStep = 2;
                        mainActivity.connectToWifi(mainActivity.homeSsid);
                    } else {
                        mainActivity.startStatusPolling();
                    }
                } else if (mainActivity.wifiStep == 3) {
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRlost_connection"});
                } else if (mainActivity.wifiStep == 2) {
                    mainActivity.webViewClient.callJs(mainActivity.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRreturn"});
                }
            }
        }
    }

    public class JsBridge {
        public JsBridge() {
        }

        @JavascriptInterface
        public void closeQrScanner() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.clearQrScanner();
                }
            });
        }

        /**
         * Entry point of provisioning. It stores the three network values, resets every counter
         * and phase, remembers the current network so the phone can return to it, and then starts
         * the save thread.
         */
        @JavascriptInterface
        public void connectToDevice(final String deviceSsid, final String homeSsid, final String homePassword) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.deviceSsid = deviceSsid;
                    MainActivity.this.homeSsid = homeSsid;
                    MainActivity.this.homePassword = homePassword;
                    MainActivity.this.statusAttempts = 0;
                    MainActivity.this.wifiStep = 0;
                    MainActivity.this.log("PATI PRADZIA jungimosi prie wifi modulio | 20200123");
                    MainActivity.this.tcpErrors = 0;
                    MainActivity.this.ackErrors = 0;
                    MainActivity.this.writeErrors = 0;
                    MainActivity.this.wifiSwitchAttempts = 0;
                    MainActivity.this.previousSsid = "";
                    MainActivity.this.deviceMac = "";
                    WifiManager wifiManager = MainActivity.this.wifiManager;
                    if (wifiManager != null) {
                        try {
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            if (connectionInfo != null) {
                                MainActivity.this.previousSsid = connectionInfo.getSSID();
                                // WifiInfo reports "<unknown ssid>" when the name is unavailable.
                                // It is treated as having no previous network, so the return step
                                // falls back to homeSsid.
                                if (MainActivity.this.previousSsid.contentEquals("<unknown ssid>")) {
                                    MainActivity.this.log("0 Ne\ufffdinomas tinklas.");
                                    MainActivity.this.previousSsid = "";
                                } else {
                                    String ssid = MainActivity.this.previousSsid;
                                    // getSSID() returns the name in quotes, connectToWifi() adds them itself
                                    if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                        MainActivity.this.previousSsid = ssid.substring(1, ssid.length() - 1);
                                    }
                                    MainActivity.this.log("0 Wifi tinklas prie\ufffd vykdant operacijas. " + MainActivity.this.previousSsid);
                                }
                            } else {
                                MainActivity.this.log("0 Nera prijungto wifi tinklo.");
                            }
                        } catch (Exception unused) {
                        }
                    }
                    // Called on the UI thread. The method itself moves the blocking work onto a
                    // new thread.
                    MainActivity.this.saveWifiSettingsAndConnect();
                }
            });
        }

        @JavascriptInterface
        public void doGoogleLogin() {
            MainActivity.this.log("Activating google login.");
            // Runs on the JavaScript thread. The "angular" argument is passed through as given.
            MainActivity.this.webViewClient.startGoogleLogin("angular");
        }

        /**
         * Returns the results of the previous scan as JSON, or "ERR" if there is no manager or no
         * scan yet, or "" for an empty list. It then starts a new scan, so the page has to call
         * again to see the newer list.
         */
        @JavascriptInterface
        public String getCurrentListOfWifiNetworks() {
            final String networks = MainActivity.this.buildScanResultsJson();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.log("Gauta uzklausa grazinti wifi rysiu sarasa. Pradedamas skenavimas...");
                    if (MainActivity.this.wifiManager == null) {
                        return;
                    }
                    boolean startScan = MainActivity.this.wifiManager.startScan();
                    MainActivity.this.log("Skenavimas startuotas sekmingai? " + (startScan ? "Taip" : "Ne"));
                    // A refused scan is handled like a failed one and leads to the
                    // location-services check.
                    if (!startScan) {
                        MainActivity.this.onScanFailed();
                    }
                }
            });
            return networks;
        }

        @JavascriptInterface
        public String getNetworkStatus() {
            // Returns a JSON object such as {"mobile_data":true}. If building it throws, the error
            // is logged and the empty object is returned.
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("mobile_data", MainActivity.this.isMobileDataEnabled());
            } catch (Exception e) {
                MainActivity.this.log(e.getMessage());
            }
            return jSONObject.toString();
        }

        @JavascriptInterface
        public void onBack() {
            closeQrScanner();
        }

        /**
         * The page's answer to onCheckDeviceOnline. At step 1 an offline device means rejoining
         * the device network, while an online device is reported before heading home. At step 3 an
         * online device finishes the flow, and an offline one is checked again after a pause.
         */
        @JavascriptInterface
        public void onDeviceConnection(final boolean online) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.log("Gautas atsakymas apie modulio bukle Proteguse " + (online ? "ONLINE" : "OFFLINE"));
                    if (!online && MainActivity.this.wifiStep == 1) {
                        MainActivity.this.connectToWifi(MainActivity.this.deviceSsid);
                    } else if (online && MainActivity.this.wifiStep == 1) {
                        MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKconnected"});
                        MainActivity.this.wifiStep = 2;
                        MainActivity.this.removeWifiConfig();
                        if (!MainActivity.this.previousSsid.isEmpty()) {
                            MainActivity.this.connectToWifi(MainActivity.this.previousSsid);
                        } else {
                            MainActivity.this.connectToWifi(MainActivity.this.homeSsid);
                        }
                    } else if (MainActivity.this.wifiStep == 3) {
                        if (online) {
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKconnected"});
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKfinished"});
                        } else if (MainActivity.this.onlineChecks >= 12) {
                            // Each retry sleeps 5 s and then runs checkDeviceOnline, which itself
                            // can take up to about 120 s. After 12 retries the connection is
                            // reported as lost.
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRlost_connection"});
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.onlineChecks++;
                                    try {
                                        Thread.sleep(5000L);
                                    } catch (Exception unused) {
                                    }
                                    MainActivity.this.checkDeviceOnline();
                                }
                            }).start();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void onNewToken(String token) {
            // The token is stored even when empty. An empty token means no session for hasSession,
            // and only a non-empty token triggers sending the push token.
            AppPrefs.getInstance().putString("angular_token", token);
            if (token.contentEquals("")) {
                return;
            }
            MainActivity.this.sendGcmToken();
        }

        @JavascriptInterface
        public void onQrAccepted() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.handleQrAccepted();
                }
            });
        }

        @JavascriptInterface
        public void onSocketClose() {
            MainActivity.this.webViewClient.closeSocket();
        }

        @JavascriptInterface
        public void onSocketParamsGot(String json) throws MalformedURLException, URISyntaxException {
            // The socket is enabled before the JSON parameters are parsed with Gson and the
            // connection is opened.
            MainActivity.this.webViewClient.setSocketEnabled(true);
            SocketParams socketParams = new Gson().fromJson(json, SocketParams.class);
            MainActivity.this.webViewClient.connectSocket(MainActivity.this.webView, socketParams);
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            // Checking resolveActivity first means a missing package manager or a missing handler
            // for VIEW shows a toast instead of starting an activity that cannot be found.
            PackageManager packageManager = MainActivity.this.getPackageManager();
            if (packageManager == null) {
                MainActivity.this.showToast(AppPrefs.getInstance().getString("mobileapp.errors.noPackageManager"), Gravity.TOP);
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(packageManager) == null) {
                MainActivity.this.showToast(AppPrefs.getInstance().getString("mobileapp.errors.noBrowserFound"), Gravity.TOP);
            } else {
                MainActivity.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void retrieveDateTime(final boolean pickDate, final boolean pickTime) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.showDateTimePicker(pickDate, pickTime);
                }
            });
        }

        @JavascriptInterface
        public void setBackButtonUrl(String url) {
            // The field is written on the JavaScript thread. Posting to the web view makes
            // handleBackNavigation act on the new value right away, on the UI thread.
            MainActivity.this.backButtonUrl = url;
            MainActivity.this.webView.post(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.handleBackNavigation(false);
                }
            });
        }

        @JavascriptInterface
        public void setRunningMode(String mode) {
            // Only stores the value under "app_mode". It is not read anywhere in this class.
            AppPrefs.getInstance().putString("app_mode", mode);
        }

        @JavascriptInterface
        public void showQr() {
            MainActivity.this.log("*** showQr");
            MainActivity.this.webView.post(new Runnable() {
                @Override
                public void run() {
                    // qrShown is reset before BarcodeCaptureActivity is opened. The result arrives
                    // in onActivityResult with request code 106.
                    MainActivity.this.qrShown = false;
                    MainActivity.this.startQrScanner();
                }
            });
        }

        @JavascriptInterface
        public void startWifiDiscovery() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.log("Gauta uzklausa pradeti wifi skenavima.");
                    // Starts the permission chain: location (103), then Wi-Fi change (104), then
                    // network state (105), then startWifiSetup.
                    MainActivity.this.checkLocationPermission();
                }
            });
        }

        @JavascriptInterface
        public void stopWifiDiscovery() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.stopWifiDiscovery();
                }
            });
        }
    }

    /**
     * Sends the choice to window.timeJsi.onSetTime as five n-prefixed numbers: year, month, day,
     * hour and minute. Parts that were not picked are sent as n0. If both flags are false, nothing
     * is shown and nothing is sent.
     */
    private void showDateTimePicker(boolean pickDate, final boolean pickTime) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (pickDate) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, final int selectedYear, final int selectedMonth, final int selectedDay) {
                    // The picker's month runs from 0 to 11, so March arrives as 2 and is sent as
                    // n3.
                    MainActivity.this.log("Date is now set to " + selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay);
                    if (pickTime) {
                        // The time dialog opens only after a date has been set. It starts at 00:00
                        // and uses the system's 12/24-hour setting.
                        new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                MainActivity.this.log("Time is now set to " + hour + ":" + minute);
                                MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.timeJsi.onSetTime", new String[]{"n" + Integer.toString(selectedYear), "n" + Integer.toString(selectedMonth + 1), "n" + Integer.toString(selectedDay), "n" + Integer.toString(hour), "n" + Integer.toString(minute)});
                            }
                        }, 0, 0, DateFormat.is24HourFormat(MainActivity.this.getApplicationContext())).show();
                    } else {
                        // For a date-only pick, hour and minute are sent as n0.
                        MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.timeJsi.onSetTime", new String[]{"n" + Integer.toString(selectedYear), "n" + Integer.toString(selectedMonth + 1), "n" + Integer.toString(selectedDay), "n0", "n0"});
                    }
                }
            }, year, month, day).show();
        } else if (pickTime) {
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    MainActivity.this.log("Time is now set to " + hour + ":" + minute);
                    // For a time-only pick, year, month and day are sent as n0.
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.timeJsi.onSetTime", new String[]{"n0", "n0", "n0", "n" + Integer.toString(hour), "n" + Integer.toString(minute)});
                }
            }, 0, 0, DateFormat.is24HourFormat(getApplicationContext())).show();
        }
    }

    /**
     * Each check either moves to the next permission or asks for this one and stops.
     * onRequestPermissionsResult then resumes the chain through the matching ensure… method.
     */
    private void checkLocationPermission() {
        log("Tikrinamas leidimas ACCESS_FINE_LOCATION");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma.");
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 103);
            return;
        }
        log("Leidimas yra.");
        checkChangeWifiPermission();
    }

    private void checkNetworkStatePermission() {
        log("Tikrinamas leidimas ACCESS_NETWORK_STATE");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_NETWORK_STATE"}, 105);
            return;
        }
        log("Leidimas yra.");
        startWifiSetup();
    }

    /**
     * Called after a failed or empty scan and at the start of every save. If location is on, it
     * does nothing. If location is off, it shows at most one dialog offering the location
     * settings.
     */
    void checkLocationServices() {
        boolean locationOff;
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode;
            try {
                // A location mode of 0 means off. A missing setting is also treated as off.
                locationMode = Settings.Secure.getInt(getContentResolver(), "location_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = 0;
            }
            locationOff = locationMode == 0;
            log("API >= 19. Location mode: " + (locationOff ? "Isjungta" : "Ijungta"));
        } else {
            // Before API 19 the setting holds a list of allowed providers, and an empty list means
            // off.
            locationOff = TextUtils.isEmpty(Settings.Secure.getString(getContentResolver(), "location_providers_allowed"));
            log("API < 19. Location provider allowed: " + (locationOff ? "Isjungta" : "Ijungta"));
        }
        if (!locationOff) {
            return;
        }
        log("Taigi seknavimas nepavyko, nes neijungtas location services.");
        // Only one dialog at a time. Both buttons clear the field, and OK also opens the location
        // source settings.
        if (this.locationDialog != null) {
            return;
        }
        log("Rodom vartotojui pranesima apie tai.");
        this.locationDialog = new AlertDialog.Builder(this).setTitle(AppPrefs.getInstance().getString("mobileapp.titles.locationServiceOffTitle")).setMessage(AppPrefs.getInstance().getString("mobileapp.titles.locationServiceOffText")).setPositiveButton(AppPrefs.getInstance().getString("mobileapp.buttons.ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MainActivity.this.locationDialog = null;
                MainActivity.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }).setNegativeButton(AppPrefs.getInstance().getString("mobileapp.buttons.cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MainActivity.this.locationDialog = null;
            }
        });
        this.locationDialog.show();
    }

    /**
     * Blocking, so it runs on worker threads only. It makes up to 120 checks about 1 s apart, plus
     * the time each command takes, and stops at the first success or at an exception. Either way
     * it then asks the page through onCheckDeviceOnline, whose reply comes back through
     * onDeviceConnection.
     */
    public void checkDeviceOnline() {
        boolean isOnline = false;
        int i = 0;
        while (i < 120 && !isOnline) {
            i++;
            try {
                isOnline = isOnline();
                log("Online? " + (isOnline ? "YES" : "NO"));
                Thread.sleep(1000L);
            } catch (Exception unused) {
                break;
            }
        }
        log("Siunciam uzklausa IS_CONNECTED. Android -> Angular");
        this.webViewClient.callJs(this.webView, "window.wifiJsi.onCheckDeviceOnline", new String[]{"s" + this.deviceMac});
    }

    /**
     * Runs after the answer to request 104. If the permission is still denied, a plain dialog is
     * shown and the chain stops. If it is granted, the chain goes on to the network-state check.
     */
    public void ensureChangeWifiPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas CHANGE_WIFI_STATE nebuvo suteiktas.");
            new AlertDialog.Builder(this).setMessage("wifi change is bad").show();
            return;
        }
        log("Leidimas CHANGE_WIFI_STATE buvo suteiktas sekmingai.");
        checkNetworkStatePermission();
    }

    public void ensureFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_FINE_LOCATION nebuvo suteiktas.");
            new AlertDialog.Builder(this).setMessage("fine location is bad").show();
            return;
        }
        log("Leidimas ACCESS_FINE_LOCATION buvo suteiktas sekmingai.");
        checkChangeWifiPermission();
    }

    public void ensureNetworkStatePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_NETWORK_STATE nebuvo suteiktas.");
            new AlertDialog.Builder(this).setMessage("access network state is bad").show();
            return;
        }
        log("Leidimas ACCESS_NETWORK_STATE buvo suteiktas sekmingai.");
        startWifiSetup();
    }

    /**
     * Failure, like an empty result, leads to the location-services check.
     */
    private void onScanFailed() {
        log("Vykdoma procedura po nesekmingo skenavimo");
        checkLocationServices();
    }

    /**
     * Copies the results into scanResults for later use by getCurrentListOfWifiNetworks. The JSON
     * built here is only written to the log. An empty list is handled like a failed scan.
     */
    private void onScanSucceeded() {
        log("Wifi skenavimas pavyko. Kazkas grizo is wifimanager.");
        this.scanResults = this.wifiManager.getScanResults();
        log("Rasta " + this.scanResults.size() + " wifi tinklu");
        if (this.scanResults.size() > 0) {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < this.scanResults.size(); i++) {
                ScanResult scanResult = this.scanResults.get(i);
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("ssid", scanResult.SSID);
                    // Converts the raw RSSI to a signal level from 0 to 4.
                    jSONObject.put("level", WifiManager.calculateSignalLevel(scanResult.level, 5));
                    jSONObject.put("Hz", scanResult.frequency);
                    if (Build.VERSION.SDK_INT >= 23) {
                        jSONObject.put("Hz0", scanResult.centerFreq0);
                    }
                    jSONArray.put(jSONObject);
                } catch (Exception unused) {
                }
            }
            log(jSONArray.toString());
            return;
        }
        checkLocationServices();
    }

    /**
     * One pass of the step-0 save. If the phone is not on the device network, it switches (up to 5
     * times) and returns, and WifiConnectTask calls back in. If it is on the device network, it
     * connects over TCP, writes the credentials and reads the MAC. TCP, write and read failures
     * each get up to three retries, each on a fresh thread through a recursive call. The location
     * check runs on the UI thread at the same time.
     */
    public void saveWifiSettingsAndConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.checkLocationServices();
            }
        });
        (this.saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.log("1 SAVE");
                MainActivity.this.onlineChecks = 0;
                // Example: the first call finds another network, sets wifiSwitchAttempts to 1 and
                // switches. When WifiConnectTask succeeds at step 0 it calls back here. By the
                // sixth call the count has reached 5, so the failure is reported and the flow
                // heads home at step 4.
                if (!MainActivity.this.isConnectedTo(MainActivity.this.deviceSsid)) {
                    MainActivity.this.log("1 Prisijungta ne prie to WIFI");
                    int attempts = MainActivity.this.wifiSwitchAttempts;
                    if (attempts >= 5) {
                        MainActivity.this.log("1 5 kartus bandem pasikeisti wifi tinkla, bet taip ir nepavyko.");
                        MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRdevice_connected"});
                        MainActivity.this.log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                        MainActivity.this.wifiStep = 4;
                        MainActivity.this.connectToWifi(MainActivity.this.homeSsid);
                        return;
                    }
                    MainActivity.this.wifiSwitchAttempts = attempts + 1;
                    MainActivity.this.log("1 Wifi tinklo keitimo bandymu kiekis " + MainActivity.this.wifiSwitchAttempts);
                    // true only means WifiConnectTask was started. That task's result carries the
                    // flow on from here.
                    if (MainActivity.this.connectToWifi(MainActivity.this.deviceSsid)) {
                        return;
                    }
                    MainActivity.this.log("1 Ner galimybes jungtis prie WIFI");
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRdevice_connected"});
                    return;
                }
                // while set, leaving this block switches back to the home network
                boolean returnHome = true;
                try {
                    // tcpErrors goes 0→1→2→3 on three failed connections. The fourth failure sees
                    // 3 > 2 and reports the error, so there are four attempts in all. On that
                    // final return the finally block switches home.
                    if (!MainActivity.this.connectTcp()) {
                        if (MainActivity.this.tcpErrors > 2) {
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRdevice_connected"});
                            return;
                        }
                        MainActivity.this.tcpErrors++;
                        MainActivity.this.log("1 TCP jungimosi klaidu kiekis " + MainActivity.this.tcpErrors);
                        returnHome = false;
                        MainActivity.this.saveWifiSettingsAndConnect();
                        return;
                    }
                    try {
                        // The SSID's UTF-8 bytes as lowercase hex; for example, "Ab" becomes
                        // "4162". Both the raw and the hex form go into the message.
                        String ssidHex = MainActivity.this.toHexString(MainActivity.this.homeSsid.getBytes("UTF-8"));
                        MainActivity.this.log("1 Rasom naujus nustatymus i moduli.");
                        // The writer flushes on every println, so the message is sent at once.
                        // Fields are separated by carriage returns, and return-mac=1 asks for the
                        // MAC in the reply.
                        MainActivity.this.socketWriter.println("POST\r\nssid-sw7i=" + MainActivity.this.homeSsid + "\rssid-sw7ih=" + ssidHex + "\rssid-sw7p=" + MainActivity.this.homePassword + "\rreturn-mac=1\r");
                    } catch (Exception e) {
                        MainActivity.this.log("1 Klaida rasant nustatymus. " + e.getMessage());
                        if (MainActivity.this.writeErrors > 2) {
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRwifi_saving"});
                            return;
                        }
                        MainActivity.this.writeErrors++;
                        MainActivity.this.log("1 Rasymo klaidu kiekis " + MainActivity.this.writeErrors);
                        returnHome = false;
                        MainActivity.this.saveWifiSettingsAndConnect();
                        return;
                    }
                    MainActivity.this.log("1 Nustatymai irasyti. Laukiam atsakymo.");
                    try {
                        // readLine waits for up to the 15 s socket timeout. A timeout lands in the
                        // catch below and counts as an acknowledgement error.
                        String readLine = MainActivity.this.socketReader.readLine();
                        if (readLine == null) {
                            MainActivity.this.log("1 Atsakymas null");
                            if (MainActivity.this.ackErrors > 2) {
                                MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRwifi_saving"});
                                return;
                            }
                            MainActivity.this.ackErrors++;
                            MainActivity.this.log("1 Settings ack klaidu kiekis " + MainActivity.this.ackErrors);
                            returnHome = false;
                            MainActivity.this.saveWifiSettingsAndConnect();
                            return;
                        }
                        // The reply must start with "MAC:". Any other reply ends the save with an
                        // error and, through finally, a switch home.
                        if (!readLine.startsWith("MAC:")) {
                            MainActivity.this.log("1 Atsakyme nera MAC");
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRwifi_saving"});
                            return;
                        }
                        // Characters 4 to 15 give exactly 12 characters after the prefix.
                        MainActivity.this.deviceMac = readLine.substring(4, 16);
                        MainActivity.this.log("1 Gautas MAC " + MainActivity.this.deviceMac);
                    } catch (Exception e2) {
                        MainActivity.this.log("1 Klaida laukiant atsakymo. " + e2.getMessage());
                        MainActivity.this.log("1 Atsakymo laukimo klaidu kiekis " + 0);
                        if (MainActivity.this.ackErrors > 2) {
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRwifi_saving"});
                            return;
                        }
                        MainActivity.this.ackErrors++;
                        MainActivity.this.log("1 Settings ack klaidu kiekis " + MainActivity.this.ackErrors);
                        returnHome = false;
                        MainActivity.this.saveWifiSettingsAndConnect();
                        return;
                    }
                    // Success: the MAC is reported and returnHome is cleared, so the switch home
                    // happens once, after finally, at step 2.
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKmac_" + MainActivity.this.deviceMac});
                    MainActivity.this.wifiStep = 2;
                    returnHome = false;
                } finally {
                    // This runs on every return above as well. Retries have cleared returnHome, so
                    // they stay on the device network. Final errors leave it set and switch home:
                    // at step 4 when ackErrors exceeded 2, whose OK reports
                    // finished_after_failure, and otherwise at step 2, whose OK starts the online
                    // check.
                    if (returnHome) {
                        MainActivity.this.log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                        if (MainActivity.this.ackErrors > 2) {
                            MainActivity.this.wifiStep = 4;
                        } else {
                            MainActivity.this.wifiStep = 2;
                        }
                        MainActivity.this.connectToWifi(MainActivity.this.homeSsid);
                    }
                }
                // Reached only on the success path, since every other branch returns inside the
                // try.
                MainActivity.this.log("1 Nustatymai OK, Pradedam procedura jungtis prie savo wifi tinklo.");
                MainActivity.this.wifiStep = 2;
                MainActivity.this.connectToWifi(MainActivity.this.homeSsid);
            }
        })).start();
    }

    /**
     * Shows a long toast using the protegus_toast layout and the notification icon. A gravity of 0
     * or less becomes TOP, and the value is always combined with CENTER and placed 20 pixels from
     * that edge.
     */
    public void showToast(String text, int gravity) {
        if (gravity <= 0) {
            gravity = Gravity.TOP;
        }
        View inflate = getLayoutInflater().inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));
        ((ImageView) inflate.findViewById(R.id.image)).setImageResource(R.drawable.white_notif_icon);
        ((TextView) inflate.findViewById(R.id.text)).setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(gravity | Gravity.CENTER, 0, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(inflate);
        toast.show();
    }

    private void startBackgroundWork() {
        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            new AppSetup(applicationContext).start();
        }
    }

    /**
     * Returns "ERR" before a manager exists or before the first successful scan, "" for an empty
     * scan, and otherwise a JSON array of ssid and level entries.
     */
    private String buildScanResultsJson() {
        if (this.wifiManager == null) {
            return "ERR";
        }
        if (this.scanResults == null) {
            return "ERR";
        }
        if (this.scanResults.size() <= 0) {
            return "";
        }
        JSONArray jSONArray = new JSONArray();
        for (int i = 0; i < this.scanResults.size(); i++) {
            ScanResult scanResult = this.scanResults.get(i);
            // Keeps only networks whose frequency, and from API 23 whose center frequency, are at
            // most 5000 MHz. A 2412 MHz network is kept and a 5180 MHz network is dropped.
            if (scanResult.frequency <= 5000 && (Build.VERSION.SDK_INT < 23 || scanResult.centerFreq0 <= 5000)) {
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("ssid", scanResult.SSID);
                    jSONObject.put("level", WifiManager.calculateSignalLevel(scanResult.level, 5));
                    jSONArray.put(jSONObject);
                } catch (Exception unused) {
                }
            }
        }
        return jSONArray.toString();
    }

    /**
     * A "path" extra is loaded, with path_from_notification choosing the relative form. On first
     * load with no path, the default URL is loaded unless AppContext reports a page already
     * loaded. Later intents with only a data URI load it as an absolute link.
     */
    private void checkIntent(Intent intent, boolean firstLoad) {
        AppLogger.log(false, "MainActivity", "checkIntent " + intent.toString());
        if (intent.hasExtra("path")) {
            loadPath(intent.getStringExtra("path"), intent.getBooleanExtra("path_from_notification", false));
        } else if (firstLoad) {
            AppLogger.log(false, "MainActivity", "checkIntent: firstLoad");
            if (!AppContext.getInstance().isPageLoaded()) {
                loadDefaultUrl();
            }
        } else {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            loadPath(data.toString(), false);
        }
    }

    /**
     * Reads the hidden getMobileDataEnabled by reflection. From API 26 it also ORs in
     * TelephonyManager.isDataEnabled. If the reflective call throws, the API 26 check is skipped
     * as well and false is returned.
     */
    private boolean isMobileDataEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService("connectivity");
        boolean enabled = false;
        try {
            Method declaredMethod = connectivityManager.getClass().getDeclaredMethod("getMobileDataEnabled");
            declaredMethod.setAccessible(true);
            enabled = (Boolean) declaredMethod.invoke(connectivityManager);
            if (Build.VERSION.SDK_INT >= 26) {
                enabled = ((TelephonyManager) getApplicationContext().getSystemService("phone")).isDataEnabled() || enabled;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return enabled;
    }

    /**
     * Runs the command stored under ONLINE_CHECK_COMMAND, by default a single ping, and blocks
     * until it exits. Exit code 0 means online. I/O errors and interrupts count as offline.
     */
    public boolean isOnline() {
        try {
            return Runtime.getRuntime().exec(AppPrefs.getInstance().getString(AppPrefs.ONLINE_CHECK_COMMAND, "/system/bin/ping -c 1 8.8.8.8")).waitFor() == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the views and sets the error text font. The retry button reloads currentUrl when
     * AppLogger reports a network, does nothing while currentUrl is still null, and shows the
     * no-connection toast when there is no network.
     */
    private void bindViews() {
        this.webView = findViewById(R.id.web_view);
        this.progressBar = findViewById(R.id.progressbar);
        this.errorLayout = findViewById(R.id.error_layout);
        this.errorText = findViewById(R.id.error_tv);
        this.errorText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed.light.ttf"));
        findViewById(R.id.error_ib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppLogger.isNetworkAvailable()) {
                    if (MainActivity.this.currentUrl == null) {
                        return;
                    }
                    MainActivity.this.webView.loadUrl(MainActivity.this.currentUrl);
                    return;
                }
                MainActivity.this.showToast(AppPrefs.getInstance().getString("mobileapp.errors.noConnection"), Gravity.TOP);
            }
        });
    }

    private void clearQrScanner() {
        log("*** Clearing qr code scanner");
    }

    /**
     * Opens a new TCP connection to the module and replaces the shared socket, reader and writer.
     * It returns false if connecting or getting the streams fails, and callers count that as an
     * error.
     */
    private boolean connectTcp() {
        log("Jungiames prie modulio per TCP...");
        // Any previous connection is closed first, and the method pauses 1 s before reconnecting.
        if (this.socket != null) {
            try {
                this.socketWriter.close();
                this.socketReader.close();
                this.socket.close();
            } catch (Exception e) {
                log("TCP_CONNECT: " + e.getMessage());
            }
            try {
                Thread.sleep(1000L);
            } catch (Exception unused) {
            }
        }
        try {
            // Host and port come from AppPrefs, with built-in defaults. A port that does not parse
            // as a number fails here like a refused connection.
            this.socket = new Socket(AppPrefs.getInstance().getString(AppPrefs.MODULE_HOST, "192.168.12.1"), Integer.parseInt(AppPrefs.getInstance().getString(AppPrefs.MODULE_PORT, "80")));
            // The 15 s read timeout limits how long readLine blocks in the save and status
            // threads.
            this.socket.setSoTimeout(15000);
        } catch (Exception e2) {
            log("Nepavyko prisijungt per TCP: " + e2.getMessage());
            return false;
        }
        log("Sekmingai prisijungta prie modulio.");
        try {
            // Autoflush is on, so each println reaches the module without an explicit flush.
            this.socketWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream())), true);
            this.socketReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            return true;
        } catch (Exception unused2) {
            log("Nepavyko susitvarkyti su out ir in buferiais.");
            return false;
        }
    }

    /**
     * WifiInfo returns the SSID in quotes, so "Dev" is compared with "\"Dev\"". A null manager, or
     * a null connection info that throws, gives false.
     */
    private boolean isConnectedTo(String ssid) {
        WifiManager wifiManager = this.wifiManager;
        if (wifiManager == null) {
            return false;
        }
        try {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (!connectionInfo.getSSID().contentEquals("\"" + ssid + "\"")) {
                log("\ufffdiuo metu prisijungta prie " + connectionInfo.getSSID());
                return false;
            }
            return true;
        } catch (Exception e) {
            log("Klaida bandant ai\ufffdkintis prie kurio wifi prisijungta. " + e.getMessage());
            return false;
        }
    }

    private void checkChangeWifiPermission() {
        log("Tikrinamas leidimas CHANGE_WIFI_STATE");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CHANGE_WIFI_STATE"}, 104);
            return;
        }
        log("Leidimas yra.");
        checkNetworkStatePermission();
    }

    /**
     * Finds the saved configuration for the SSID, or adds an open one, enables it exclusively and
     * starts WifiConnectTask to wait for the result. It returns false when there is no manager,
     * adding fails or the manager throws. It returns true once the task has started.
     */
    private boolean connectToWifi(String ssid) {
        WifiManager wifiManager = this.wifiManager;
        if (wifiManager == null) {
            return false;
        }
        try {
            Iterator<WifiConfiguration> it = wifiManager.getConfiguredNetworks().iterator();
            int networkId = 0;
            boolean found = false;
            while (it.hasNext()) {
                WifiConfiguration wifiConfiguration = it.next();
                String configuredSsid = wifiConfiguration.SSID;
                // Saved configurations also store the SSID in quotes.
                if (configuredSsid != null && configuredSsid.equals("\"" + ssid + "\"")) {
                    networkId = wifiConfiguration.networkId;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // add an open network entry for the SSID, then look it up again
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                wifiConfiguration.SSID = "\"" + ssid + "\"";
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // Priority is one above the highest saved priority; for example, a highest of 3
                // gives 4.
                wifiConfiguration.priority = maxConfiguredPriority(this.wifiManager) + 1;
                if (this.wifiManager.addNetwork(wifiConfiguration) == -1) {
                    return false;
                }
                // The recursive call finds the entry just added and continues with its networkId.
                return connectToWifi(ssid);
            }
            // Passing true disables every other saved network, which forces the phone to switch to
            // this one.
            this.wifiManager.enableNetwork(networkId, true);
            log("Tinklas rastas, bandoma prisijungt prie jo wifi: " + ssid);
        } catch (Exception unused) {
            return false;
        }
        // The return value only reports that the switch and the wait have started. The outcome
        // arrives in WifiConnectTask.onPostExecute.
        new WifiConnectTask(this).execute("");
        return true;
    }

    /**
     * Removes the first saved configuration whose SSID matches deviceSsid, then stops. Errors are
     * ignored.
     */
    private void removeWifiConfig() {
        if (this.wifiManager == null) {
            return;
        }
        log("Pradedama procedura pamir\ufffdti irenginio wifi tinklui.");
        try {
            for (WifiConfiguration wifiConfiguration : this.wifiManager.getConfiguredNetworks()) {
                String configuredSsid = wifiConfiguration.SSID;
                if (configuredSsid != null && configuredSsid.equals("\"" + this.deviceSsid + "\"")) {
                    this.wifiManager.removeNetwork(wifiConfiguration.networkId);
                    log("Pa\ufffdalinta sekmingai.");
                    return;
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * If a push token is already stored, it is sent. Otherwise the registration service is started
     * with the action that registers and then sends the token.
     */
    private void checkGcmToken() {
        log("Check GCM token");
        if (!AppPrefs.getInstance().getGcmToken().equals("")) {
            sendGcmToken();
            return;
        }
        Context applicationContext = getApplicationContext();
        if (applicationContext == null) {
            log("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
        } else {
            IntentServiceGCMRegistration.start(new Intent(applicationContext, IntentServiceGCMRegistration.class).setAction("action_register_to_gcm_and_send_token"), applicationContext);
        }
    }

    void onKeypadVisibilityChanged(boolean visible) {
    }

    private void fetchTranslation() {
        Context applicationContext = getApplicationContext();
        if (applicationContext == null) {
            log("Nera galimybes gauti vertimu, kadangi kontekstas nerastas.");
            return;
        }
        Intent intent = new Intent(applicationContext, IntentServiceGetTranslation.class);
        IntentServiceGetTranslation.start(intent, applicationContext);
    }

    /**
     * Request 100 loads the sign-in check path with the ID token and server auth code. Request 101
     * passes both, prefixed with s, to window.loginJsi.onGoogleCheck. A failed sign-in reloads the
     * default URL.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> task, int requestCode) {
        try {
            GoogleSignInAccount result = task.getResult(ApiException.class);
            String serverAuthCode = result.getServerAuthCode();
            if (requestCode == 100) {
                loadPath("/check/google?id_token=" + result.getIdToken() + "&ac=" + serverAuthCode, true);
            } else if (requestCode == 101) {
                String[] args = {"s" + result.getIdToken(), "s" + serverAuthCode};
                this.webViewClient.callJs(this.webView, "window.loginJsi.onGoogleCheck", args);
            }
        } catch (ApiException unused) {
            loadDefaultUrl();
        }
    }

    /**
     * A session exists when the stored page token is non-empty. That token is set through
     * onNewToken.
     */
    private boolean hasSession() {
        return !AppPrefs.getInstance().getString("angular_token").contentEquals("");
    }

    /**
     * The result never goes below 0. With no saved networks, or only negative priorities, it
     * returns 0.
     */
    private int maxConfiguredPriority(WifiManager wifiManager) {
        int max = 0;
        for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
            int priority = wifiConfiguration.priority;
            if (priority > max) {
                max = priority;
            }
        }
        return max;
    }

    /**
     * Routes results: 100 and 101 are sign-in, and 106 is the QR scanner. Other request codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100 || requestCode == 101) {
            handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(intent), requestCode);
        } else if (requestCode == 106) {
            // Only result code 0 is handled as a scan. With data, the scan is read and forwarded;
            // without data, "No QR data" is shown. Any other code shows "QR Failure".
            if (resultCode == 0) {
                if (intent != null) {
                    // The scanned value is shown as a toast and, from API 16, the shutter sound
                    // plays. The value is then posted to window.qrJsi.onQrCodeScanned with an s
                    // prefix.
                    final Barcode barcode = intent.getParcelableExtra("Barcode");
                    showToast(barcode.displayValue, Gravity.TOP);
                    if (Build.VERSION.SDK_INT >= 16) {
                        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                    }
                    this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.qrJsi.onQrCodeScanned", new String[]{"s" + barcode.displayValue});
                        }
                    });
                } else {
                    showToast("No QR data", Gravity.TOP);
                }
            } else {
                showToast("QR Failure", Gravity.TOP);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A hardware back press only calls the client's goBack. The backButtonUrl actions run when
        // the page calls setBackButtonUrl.
        handleBackNavigation(true);
    }

    /**
     * Sets up the window, views, keyboard handling, WebView and bridge, then loads the intent's
     * page. An EXIT extra ends the activity before any of this happens.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLogger.log(false, "MainActivity", "onCreate");
        // handleBackNavigation sends this extra with CLEAR_TOP on a second "close" press; a
        // running instance sees it in onNewIntent.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            AppContext.getInstance().setRunning(false);
            finish();
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clearing these flags makes the first onPageFinished with a session rerun the startup
        // services and the device-ID send.
        AppContext.getInstance().setSessionActive(false);
        AppContext.getInstance().setDeviceIdSent(false);
        setContentView(R.layout.activity_main);
        ActivityUtils.setup(this);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // hide the system bars again 3 s after they were shown
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The listener fires when the fullscreen flag is cleared, that is, when the
                    // bars appear. The timer's single 3000 ms tick puts the flags back.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        new CountDownTimer(3000L, 3000L) {
                            @Override
                            public void onFinish() {
                                MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                        }.start();
                    }
                }
            });
        } else if (sdkInt >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        new CountDownTimer(3000L, 3000L) {
                            @Override
                            public void onFinish() {
                                MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                        }.start();
                    }
                }
            });
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        bindViews();
        // resize the web view while the soft keyboard covers more than 15% of the screen
        this.webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keypadHeight is the root height minus the visible frame's bottom. With a root of
                // 2000, a bottom of 1200 and keypadHeightClosed of 100: 800 > 300, so the keyboard
                // counts as open and the view height becomes 2000 − 800 + 100 = 1300. Only changes
                // between open and closed resize the view.
                Rect rect = new Rect();
                MainActivity.this.webView.getWindowVisibleDisplayFrame(rect);
                int height = MainActivity.this.webView.getRootView().getHeight();
                int keypadHeight = height - rect.bottom;
                if (keypadHeight > height * 0.15) {
                    if (!MainActivity.this.keypadOpen) {
                        MainActivity.this.keypadOpen = true;
                        MainActivity.this.webView.setLayoutParams(new RelativeLayout.LayoutParams(MainActivity.this.webView.getWidth(), height - keypadHeight + MainActivity.this.keypadHeightClosed));
                        MainActivity.this.onKeypadVisibilityChanged(true);
                    }
                } else if (MainActivity.this.keypadOpen) {
                    MainActivity.this.keypadOpen = false;
                    MainActivity.this.webView.setLayoutParams(new RelativeLayout.LayoutParams(MainActivity.this.webView.getWidth(), height));
                    MainActivity.this.onKeypadVisibilityChanged(false);
                }
            }
        });
        // Registration with action_register_to_gcm starts only when no token is stored and a
        // network is available.
        if (AppPrefs.getInstance().getGcmToken().equals("") && AppLogger.isNetworkAvailable()) {
            Context applicationContext = getApplicationContext();
            if (applicationContext == null) {
                log("Nepavyko token registracija, nes nera konteksto.");
            } else {
                Intent intent = new Intent(applicationContext, IntentServiceGCMRegistration.class);
                intent.setAction("action_register_to_gcm");
                IntentServiceGCMRegistration.start(intent, applicationContext);
            }
        }
        AppLogger.log(false, "MainActivity", "onViewCreated");
        this.webViewClient = new ProtegusWebViewClient(getApplicationContext(), this);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The user agent is formatted from a string resource, using the WebView's default user
        // agent and the device's language code.
        settings.setUserAgentString(getString(R.string.f_ma_user_agent, this.webView.getSettings().getUserAgentString(), Locale.getDefault().getLanguage()));
        this.webView.setDownloadListener(new DownloadListener() {
            BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MainActivity.this.getApplicationContext().unregisterReceiver(this);
                    Toast.makeText(MainActivity.this.getApplicationContext(), AppPrefs.getInstance().getString("general.download.finished"), Toast.LENGTH_SHORT).show();
                }
            };

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Without storage permission on API 23 and later, the permission is requested and
                // this download is dropped. The user has to start it again.
                if (Build.VERSION.SDK_INT >= 23 && MainActivity.this.getApplicationContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                    return;
                }
                // The name is built from the URL's date= and n= values, with leading zeros
                // stripped from n. For "date=17&n=0042" it becomes "17_42.pdf". A URL with date=
                // but no n= keeps "17_" as the name, because guessFileName is used only when the
                // name is empty.
                Matcher dateMatcher = Pattern.compile("date=(\\d+)").matcher(url);
                String fileName;
                if (dateMatcher.find()) {
                    fileName = dateMatcher.group(1) + "_";
                } else {
                    fileName = "";
                }
                Matcher numberMatcher = Pattern.compile("n=0*(\\d+)").matcher(url);
                if (numberMatcher.find()) {
                    fileName = fileName + numberMatcher.group(1) + ".pdf";
                }
                // Spaces are encoded before the URL is parsed for DownloadManager and used to look
                // up cookies.
                String encodedUrl = url.replace(" ", "%20");
                if (fileName.equals("")) {
                    fileName = URLUtil.guessFileName(encodedUrl, contentDisposition, mimeType);
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(encodedUrl));
                request.setMimeType(mimeType);
                // Passing the WebView's cookies and user agent makes DownloadManager's request
                // carry the same session as the page.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(encodedUrl));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(AppPrefs.getInstance().getString("general.download.started"));
                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved in the public Downloads folder under the chosen name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) MainActivity.this.getApplicationContext().getSystemService("download");
                if (downloadManager != null) {
                    // The receiver is registered only when DownloadManager exists. It unregisters
                    // itself on the first completion broadcast and then shows the finished toast.
                    MainActivity.this.getApplicationContext().registerReceiver(this.downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
                    downloadManager.enqueue(request);
                }
                Toast.makeText(MainActivity.this.getApplicationContext(), AppPrefs.getInstance().getString("general.download.started"), Toast.LENGTH_SHORT).show();
            }
        });
        // Pages reach JsBridge as window.jsi.
        this.webView.addJavascriptInterface(new JsBridge(), "jsi");
        checkIntent(getIntent(), true);
    }

    /**
     * Stops scan broadcasts and closes both the module socket and the web client's socket.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWifiDiscovery();
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
                log("TCP_CONNECT: " + e.getMessage());
            }
        }
        if (this.webViewClient != null) {
            this.webViewClient.closeSocket();
        }
    }

    /**
     * An EXIT intent finishes this instance, which completes the double-press exit. Any other
     * intent is handled as a later, not first, load.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.log(false, "MainActivity", "on new intent");
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("EXIT", false)) {
            AppContext.getInstance().setRunning(false);
            finish();
            return;
        }
        checkIntent(intent, false);
    }

    /**
     * Runs after each page load. It hides the progress bar, clears backButtonUrl, measures the
     * keyboard-closed gap and resets the view height. It also starts session services once a
     * stored token and the page agree that a session exists.
     */
    @Override
    public void onPageFinished(String url) {
        AppLogger.log(false, "MainActivity", "onFinished()");
        this.progressBar.setVisibility(View.GONE);
        this.backButtonUrl = null;
        String lowerCase = url.toLowerCase(Locale.ENGLISH);
        Rect rect = new Rect();
        this.webView.getWindowVisibleDisplayFrame(rect);
        int height = this.webView.getRootView().getHeight();
        // Taken while the keyboard is normally hidden, after a page load. The keyboard listener
        // adds it back when resizing.
        this.keypadHeightClosed = height - rect.bottom;
        Log.d("MainActivity", "keypadHeightclosed = " + this.keypadHeightClosed + " screen " + height + " top " + rect.top + " bottom " + rect.bottom);
        this.webView.setLayoutParams(new RelativeLayout.LayoutParams(this.webView.getWidth(), height));
        // On first load, services start only if a token exists and the page is on the portal's
        // base URL. The switch-icons service and the running flag are set regardless.
        if (this.firstLoad) {
            if (hasSession() && lowerCase.contains("https://web.portal.example/")) {
                AppLogger.log(false, "MainActivity", "still has session");
                AppContext.getInstance().setSessionActive(true);
                checkGcmToken();
                fetchTranslation();
                sendDeviceId();
                startBackgroundWork();
            }
            startSwitchIconsService();
            AppContext.getInstance().setRunning(true);
            this.firstLoad = false;
        } else if (hasSession() && !AppContext.getInstance().isSessionActive()) {
            // On later loads, a token with no active session, such as after signing in, starts the
            // same services once. It also clears the logged-out flag.
            AppLogger.log(false, "MainActivity", "has session");
            AppContext.getInstance().setRunning(true);
            AppContext.getInstance().setSessionActive(true);
            AppPrefs.getInstance().setLoggedOut(false);
            checkGcmToken();
            fetchTranslation();
            sendDeviceId();
            startSwitchIconsService();
            startBackgroundWork();
        }
    }

    /**
     * about:blank is skipped so that currentUrl keeps the last real page. onErrorOccurred loads
     * about:blank, and the retry button needs the page that failed.
     */
    @Override
    public void onPageStarted(String url) {
        AppLogger.log(false, "MainActivity", "onStarted()");
        if (!url.equals("about:blank")) {
            this.currentUrl = url;
            this.errorLayout.setVisibility(View.GONE);
            this.webView.setVisibility(View.VISIBLE);
        }
        clearQrScanner();
    }

    /**
     * Replaces the failed page with about:blank and shows the error layout. The error text is the
     * translated no-connection message plus the client's description.
     */
    @Override
    public void onErrorOccurred(int errorCode, String description) {
        AppLogger.log(false, "MainActivity", "onErrorOccurred()");
        this.webView.loadUrl("about:blank");
        this.webView.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorText.setText(AppPrefs.getInstance().getString("mobileapp.errors.noConnection") + "\n" + description);
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page is told about suspend and resume through window.phoneStateJsi with no
        // arguments.
        if (this.webViewClient != null) {
            this.webViewClient.callJs(this.webView, "window.phoneStateJsi.onSuspend", new String[0]);
        }
    }

    /**
     * Request codes 103, 104 and 105 continue the permission chain by rechecking the grant. 102,
     * the download request 1 and unknown codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("********************** request permission result " + Integer.toString(requestCode));
        if (requestCode != 102) {
            if (requestCode == 103) {
                ensureFineLocationPermission();
            } else if (requestCode == 104) {
                ensureChangeWifiPermission();
            } else if (requestCode == 105) {
                ensureNetworkStatePermission();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webViewClient != null) {
            this.webViewClient.callJs(this.webView, "window.phoneStateJsi.onResume", new String[0]);
        }
    }

    public void loadDefaultUrl() {
        // The default URL carries the android_app=1 query.
        AppLogger.log(false, "MainActivity", "loadDefaultUrl");
        this.webView.loadUrl("https://web.portal.example/?android_app=1");
    }

    /**
     * The relative form appends path to the base URL. Absolute links on another host are moved to
     * the base, other links are ignored, and a few account paths are rewritten before loading.
     */
    public void loadPath(String path, boolean relative) {
        AppLogger.log(false, "MainActivity", "Path " + path);
        this.exitPending = false;
        // Group 1 captures the scheme and host, that is, everything before the first slash after
        // "//".
        Pattern compile = Pattern.compile("(.+\\/\\/.+?)\\/.*");
        if (relative) {
            String url = "https://web.portal.example/".concat(path);
            this.webView.loadUrl(url);
            AppLogger.log(false, "MainActivity", "new Url " + url);
            return;
        }
        if (!path.startsWith("https://web.portal.example/")) {
            Matcher matcher = compile.matcher(path);
            if (matcher.find()) {
                path = path.replace(matcher.group(1) + "/", "https://web.portal.example/");
            }
        }
        // A link with no host part cannot be moved to the base, so it is dropped here.
        if (!path.startsWith("https://web.portal.example/")) {
            AppLogger.log(false, "MainActivity", "Path ignored " + path);
            return;
        }
        // Only the first matching rewrite is applied, and String.replace changes every occurrence
        // of that segment.
        if (path.contains("/activate")) {
            path = path.replace("/activate", "/activation/complete");
        } else if (path.contains("/register")) {
            path = path.replace("/register", "/activation/complete");
        } else if (path.contains("/password/reset/")) {
            path = path.replace("/password/reset/", "/reset/");
        }
        this.webView.loadUrl(path);
    }

    /**
     * A hardware press goes to the client's goBack. A call from the bridge acts on backButtonUrl
     * and does nothing while it is null.
     */
    public void handleBackNavigation(boolean backPressed) {
        if (backPressed) {
            this.webViewClient.goBack(this.webView);
            return;
        }
        String url = this.backButtonUrl;
        if (url == null) {
            return;
        }
        // For "#func:app.back;x,y" the function is "app.back" and the arguments are ["x","y"]. If
        // there is no ";", no arguments are sent. Three or more parts also send none.
        if (url.startsWith("#func:")) {
            this.exitPending = false;
            String[] split = this.backButtonUrl.split(";");
            if (split.length == 0) {
                return;
            }
            String function = split[0].substring(6);
            String[] args = new String[0];
            if (split.length == 2) {
                args = split[1].split(",");
            }
            this.webViewClient.callJs(this.webView, function, args);
        } else if (this.backButtonUrl.contentEquals("close")) {
            // The first press records the time and shows the click-to-exit toast. A second press
            // within back_timeout_milliseconds restarts this activity with CLEAR_TOP and EXIT, and
            // that intent finishes it.
            Date time = Calendar.getInstance().getTime();
            Date date = this.lastBackPress;
            long elapsed = date != null ? time.getTime() - date.getTime() : 0L;
            if (this.exitPending && elapsed < getResources().getInteger(R.integer.back_timeout_milliseconds)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                return;
            }
            this.exitPending = true;
            this.lastBackPress = time;
            showToast(AppPrefs.getInstance().getString("mobileapp.titles.clickToExit"), Gravity.BOTTOM);
        } else {
            this.exitPending = false;
            this.webView.loadUrl(this.backButtonUrl);
        }
    }

    /**
     * Skips sending when AppContext already marks the device ID as sent. Otherwise it starts
     * IntentServiceSetId.
     */
    private void sendDeviceId() {
        if (AppPrefs.getInstance() != null && AppContext.getInstance().isDeviceIdSent()) {
            log("Irenginio ID jau issiustas, todel nieko nebus daroma.");
            return;
        }
        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            IntentServiceSetId.start(applicationContext, new Intent(applicationContext, IntentServiceSetId.class));
        }
    }

    /**
     * Starts the registration service with action_send_token to send the stored token.
     */
    private void sendGcmToken() {
        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            IntentServiceGCMRegistration.start(new Intent(applicationContext, IntentServiceGCMRegistration.class).setAction("action_send_token"), applicationContext);
        }
    }

    private void startQrScanner() {
        startActivityForResult(new Intent(getApplicationContext(), BarcodeCaptureActivity.class), 106);
    }

    /**
     * Runs up to 10 status queries on a new thread. Each one confirms the device network,
     * reconnects over TCP, sends return-status=1 and parses the reply. The result is then reported
     * and the phone heads back at step 2, after the device's saved network has been removed.
     */
    private void startStatusPolling() {
        (this.statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean wifiOk = false;
                boolean protegusOk = false;
                // statusAttempts is not reset here. A second call after a failed round continues
                // from the old count, so it can run no queries at all.
                while (MainActivity.this.statusAttempts < 10) {
                    MainActivity.this.log("2 STATUS i:" + MainActivity.this.statusAttempts);
                    // If the phone has left the device network, the online check takes over and
                    // this thread ends without switching networks.
                    if (!MainActivity.this.isConnectedTo(MainActivity.this.deviceSsid)) {
                        MainActivity.this.log("2 WIFI ne ten prisijunges.");
                        MainActivity.this.checkDeviceOnline();
                        return;
                    }
                    try {
                        // A failed connection counts as an attempt but skips the 5 s pause.
                        if (!MainActivity.this.connectTcp()) {
                            MainActivity.this.statusAttempts++;
                            continue;
                        }
                        MainActivity.this.log("2 Siunciam status uzklausa");
                        MainActivity.this.socketWriter.println("POST\r\nreturn-status=1\r");
                        MainActivity.this.log("2 Laukiam status atsakymo");
                        String readLine = MainActivity.this.socketReader.readLine();
                        MainActivity.this.log("2 Gavom status atsakyma " + readLine);
                        // A reply such as "Status:wifi=1,protegus=1" is split after its
                        // 7-character prefix. Only the exact items wifi=1 and protegus=1 set the
                        // flags.
                        if (readLine != null && readLine.startsWith("Status:")) {
                            for (String part : readLine.substring(7).split(",")) {
                                if (!part.contentEquals("")) {
                                    if (part.contentEquals("wifi=1")) {
                                        wifiOk = true;
                                    } else if (part.contentEquals("protegus=1")) {
                                        protegusOk = true;
                                    }
                                }
                            }
                        }
                        // The flags are never cleared, so wifi=1 in one reply and protegus=1 in a
                        // later one together end the loop.
                        if (wifiOk && protegusOk) {
                            break;
                        }
                    } catch (Exception e) {
                        MainActivity.this.log("2 Kazkas nepavyko " + e.getMessage());
                    }
                    try {
                        Thread.sleep(5000L);
                    } catch (Exception unused) {
                    }
                    MainActivity.this.statusAttempts++;
                }
                // Both flags set means connected. A missing wifi flag is reported first. Otherwise
                // the protegus flag is the one missing.
                if (wifiOk && protegusOk) {
                    MainActivity.this.statusFailed = false;
                    MainActivity.this.log("2 STATUS: Viskas OK");
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sOKconnected"});
                } else if (!wifiOk) {
                    MainActivity.this.log("2 STATUS: Neprisijungta prie wifi");
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRconnected_wifi"});
                } else {
                    MainActivity.this.log("2 STATUS: Neprisijungta prie protegus");
                    MainActivity.this.webViewClient.callJs(MainActivity.this.webView, "window.wifiJsi.onWiFiDeviceConnect", new String[]{"sERRconnected_protegus"});
                }
                MainActivity.this.log("2 Dabar jau galima grizt i savo tinkla");
                // The flow returns to the previous network if one was known, otherwise to
                // homeSsid. WifiConnectTask at step 2 then starts the online check.
                MainActivity.this.wifiStep = 2;
                MainActivity.this.removeWifiConfig();
                if (!MainActivity.this.previousSsid.isEmpty()) {
                    MainActivity.this.connectToWifi(MainActivity.this.previousSsid);
                } else {
                    MainActivity.this.connectToWifi(MainActivity.this.homeSsid);
                }
            }
        })).start();
    }

    private void startSwitchIconsService() {
        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            IntentServiceGetSwitchIcons.start(new Intent(applicationContext, IntentServiceGetSwitchIcons.class), applicationContext);
        }
    }

    /**
     * Reached only at the end of the permission chain. Each permission is checked again, and any
     * missing one shows a dialog instead of scanning. Otherwise it gets WifiManager, registers the
     * scan receiver and starts a scan.
     */
    private void startWifiSetup() {
        log("Pradedama WiFi startavimo procedura.");
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo ACCESS_FINE_LOCATION");
            new AlertDialog.Builder(this).setMessage("fine location is bad").show();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo CHANGE_WIFI_STATE");
            new AlertDialog.Builder(this).setMessage("wifi state is bad").show();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo ACCESS_NETWORK_STATE");
            new AlertDialog.Builder(this).setMessage("access network is bad").show();
        } else {
            log("Gaunamas WifiManager");
            // Taken from the application context. Every later Wi-Fi call checks this field for
            // null.
            this.wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (this.wifiManager == null) {
                log("WifiManager nerastas. NULL");
                new AlertDialog.Builder(this).setMessage("wifi manager is null").show();
                return;
            }
            log("OK");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
            // The receiver is registered on the application context, so stopWifiDiscovery and
            // onDestroy remove it from that same context.
            getApplicationContext().registerReceiver(this.scanReceiver, intentFilter);
            log("Pradedamas skenavimas.");
            boolean startScan = this.wifiManager.startScan();
            log("Skenavimo paleidimas sekmingas? " + (startScan ? "Taip" : "Ne"));
            if (!startScan) {
                onScanFailed();
            }
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and that is ignored here.
     */
    private void stopWifiDiscovery() {
        try {
            log("Stabdomas wifi funkcionalas.");
            getApplicationContext().unregisterReceiver(this.scanReceiver);
        } catch (Exception unused) {
        }
    }

    /**
     * Each byte is masked to 0–255 and split into a high and a low 4-bit value. For example, byte
     * −30 becomes 226, which gives 14 and 2, written as "e2".
     */
    private String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            int index = i * 2;
            chars[index] = HEX_DIGITS[value >>> 4];
            chars[index + 1] = HEX_DIGITS[value & 15];
        }
        return new String(chars);
    }

    /**
     * All messages go through AppLogger with the MainActivity tag.
     */
    private void log(String message) {
        AppLogger.log(false, "MainActivity", message);
    }

    private void handleQrAccepted() {
    }

}
