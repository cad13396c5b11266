/*
 * Sends the device's ANDROID_ID to the portal as {"device_id":"..."} and records success in
 * AppContext, where screens can check it with isDeviceIdSent.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.utils.AppLogger;

public class IntentServiceSetId extends IntentService {
    private static final String TAG = "SetId";

    public IntentServiceSetId() {
        super(TAG);
    }

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Portal.request("POST", "api/device-id", new JSONObject().put("device_id", deviceId).toString());
            // This line is reached only after Portal.request returns a 2xx answer, so a failed
            // send leaves the flag as it was.
            AppContext.getInstance().setDeviceIdSent(true);
            AppLogger.log(false, TAG, "Device id sent");
        } catch (Exception e) {
            AppLogger.log(true, TAG, "Device id failed: " + e.getMessage());
        }
    }
}
