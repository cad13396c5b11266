/*
 * Gets a push token from Instance ID and stores it, sends the stored token to the portal, or does
 * both, depending on the intent's action. IntentService runs onHandleIntent on a worker thread,
 * one intent at a time.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;

import lt.lanlelin.protegus_gator.AppPrefs;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.utils.AppLogger;

public class IntentServiceGCMRegistration extends IntentService {
    private static final String TAG = "GCMRegistration";

    public IntentServiceGCMRegistration() {
        super(TAG);
    }

    public static void start(Intent intent, Context context) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        try {
            // The registering actions store the token first, so for
            // action_register_to_gcm_and_send_token the second block sends the token just fetched.
            if ("action_register_to_gcm".equals(action) || "action_register_to_gcm_and_send_token".equals(action)) {
                String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM");
                AppPrefs.getInstance().putString(AppPrefs.GCM_TOKEN, token);
                AppLogger.log(false, TAG, "GCM token stored");
            }
            if ("action_register_to_gcm_and_send_token".equals(action) || "action_send_token".equals(action)) {
                // action_send_token sends whatever is stored, which is the empty string if no
                // token was ever stored; the body looks like {"token":"..."}.
                String body = new JSONObject().put("token", AppPrefs.getInstance().getGcmToken()).toString();
                Portal.request("POST", "api/push-token", body);
                AppLogger.log(false, TAG, "GCM token sent");
            }
        } catch (Exception e) {
            // Any failure is only logged, and nothing retries.
            AppLogger.log(true, TAG, "GCM registration failed: " + e.getMessage());
        }
    }
}
