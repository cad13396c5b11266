/*
 * Holds the process-wide Application instance and three flags that screens and services share.
 * onCreate stores the instance and prepares AppPrefs, so AppContext.getInstance and
 * AppPrefs.getInstance both return null until the system has created the application.
 */
package lt.lanlelin.protegus_gator;

import android.app.Application;

public class AppContext extends Application {
    private static AppContext instance;
    // set once the first page has loaded, cleared on exit
    private volatile boolean running = false;
    /**
     * Volatile like running, because IntentServiceSetId sets deviceIdSent from its worker thread
     * and readers on the main thread must see that write.
     */
    private volatile boolean sessionActive = false;
    private volatile boolean deviceIdSent = false;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.init(this);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isPageLoaded() {
        return this.running;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public boolean isSessionActive() {
        return this.sessionActive;
    }

    public void setDeviceIdSent(boolean deviceIdSent) {
        this.deviceIdSent = deviceIdSent;
    }

    public boolean isDeviceIdSent() {
        return this.deviceIdSent;
    }
}
