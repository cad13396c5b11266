/*
 * Fetches the portal's texts for the device language and stores each key's text in AppPrefs, where
 * screens read keys such as mobileapp.errors.noConnection.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.utils.AppLogger;

public class IntentServiceGetTranslation extends IntentService {
    private static final String TAG = "GetTranslation";

    public IntentServiceGetTranslation() {
        super(TAG);
    }

    public static void start(Intent intent, Context context) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getLanguage gives the language code alone, for example en, so the path becomes
            // api/translations?lang=en.
            String language = URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
            JSONObject texts = new JSONObject(Portal.requestText("GET", "api/translations?lang=" + language, null));
            Iterator<String> keys = texts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Existing keys are overwritten, and getString also turns numbers and booleans
                // into their text.
                AppPrefs.getInstance().putString(key, texts.getString(key));
            }
            AppLogger.log(false, TAG, texts.length() + " texts stored");
        } catch (Exception e) {
            // A failure partway leaves the texts stored so far in place.
            AppLogger.log(true, TAG, "Translations failed: " + e.getMessage());
        }
    }
}
