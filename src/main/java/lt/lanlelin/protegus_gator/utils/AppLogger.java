/*
 * Writes debug or error lines to logcat and reports whether a network is connected. It reaches the
 * system service through AppContext, so isNetworkAvailable needs the application created first.
 */
package lt.lanlelin.protegus_gator.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import lt.lanlelin.protegus_gator.AppContext;

public class AppLogger {
    public static void log(boolean error, String tag, String message) {
        if (error) {
            // String.valueOf turns a null message into the text null.
            Log.e(tag, String.valueOf(message));
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all, as MainActivityTest arranges, counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
