/*
 * Locks a screen to portrait; BarcodeCaptureActivity calls setup in onCreate before setting its
 * layout.
 */
package lt.lanlelin.protegus_gator.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityUtils {
    // the window set-up the app's screens share
    public static void setup(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
