/*
 * Creates the high-importance notification channel that push notifications are posted to, doing
 * the work in run on its own thread once started.
 */
package lt.lanlelin.protegus_gator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class AppSetup extends Thread {
    public static final String NOTIFICATION_CHANNEL = "push_notifications";
    private final Context context;

    public AppSetup(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Notification channels exist only from API 26, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    this.context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
