// Stand-in for the GCM instance ID API (play-services-gcm is not served): a random token, made once and kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = this.prefs.getString(key, null);
        if (token == null) {
            // Random local hex kept per entity and scope; the real InstanceID fetches the token
            // from Google and may throw IOException.
            token = UUID.randomUUID().toString().replace("-", "");
            this.prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
