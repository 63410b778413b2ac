package us.zoom.libtools;

import android.app.Application;
import android.content.Context;

import us.zoom.apm.ZMActivityLifecycleMonitor;

/** The application: keeps the app context and installs the activity lifecycle monitor. */
public class ZmBaseApplication extends Application {
    private static Context sAppContext;

    /** Returns null until the application has been created. */
    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        ZMActivityLifecycleMonitor.INSTANCE.install(this);
    }
}
