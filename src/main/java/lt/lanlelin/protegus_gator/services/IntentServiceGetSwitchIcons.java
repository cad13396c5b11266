/*
 * Downloads the switch icons the portal lists and writes each one into the app's files directory.
 * The list is a JSON array of objects, each with a url and a name.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import lt.lanlelin.protegus_gator.utils.AppLogger;

public class IntentServiceGetSwitchIcons extends IntentService {
    private static final String TAG = "GetSwitchIcons";

    public IntentServiceGetSwitchIcons() {
        super(TAG);
    }

    public static void start(Intent intent, Context context) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            JSONArray icons = new JSONArray(Portal.requestText("GET", "api/switch-icons", null));
            for (int i = 0; i < icons.length(); i++) {
                JSONObject icon = icons.getJSONObject(i);
                // The url is passed as a path, so it is appended to the portal base URL.
                byte[] image = Portal.request("GET", icon.getString("url"), null);
                // getName keeps only the last path segment, so a name such as a/b.png is written
                // as b.png inside the files directory.
                try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), new File(icon.getString("name")).getName()))) {
                    out.write(image);
                }
            }
            AppLogger.log(false, TAG, icons.length() + " icons saved");
        } catch (Exception e) {
            // One failed icon stops the loop; files already written stay in place, and the count
            // is logged only when every icon was saved.
            AppLogger.log(true, TAG, "Switch icons failed: " + e.getMessage());
        }
    }
}
