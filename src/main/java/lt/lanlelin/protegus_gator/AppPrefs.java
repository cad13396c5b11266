/*
 * Wraps one private SharedPreferences file holding string values under their keys: settings, the
 * push token, the page's session token and downloaded translation texts. AppContext.onCreate calls
 * init once, and getInstance returns null before that.
 */
package lt.lanlelin.protegus_gator;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static final String GCM_TOKEN = "gcm_token";
    // settings: the portal the services call, the Wi-Fi module's address and the online check
    public static final String PORTAL_URL = "portal_url";
    public static final String MODULE_HOST = "module_host";
    public static final String MODULE_PORT = "module_port";
    public static final String ONLINE_CHECK_COMMAND = "online_check_command";
    private static AppPrefs instance;
    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        this.prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        instance = new AppPrefs(context);
    }

    public static AppPrefs getInstance() {
        return instance;
    }

    /**
     * A missing key reads as the empty string, so callers such as Portal test isEmpty rather than
     * null.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    /**
     * apply updates the in-memory values at once and writes the file in the background, so a read
     * right after a put already sees the new value.
     */
    public void putString(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }

    public String getGcmToken() {
        return getString(GCM_TOKEN);
    }

    public void setLoggedOut(boolean loggedOut) {
        this.prefs.edit().putBoolean("logged_out", loggedOut).apply();
    }
}
