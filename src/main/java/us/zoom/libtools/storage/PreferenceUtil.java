/*
 * Reads and writes booleans in one private shared-preferences file named by PREF_NAME. The file is
 * looked up again through the application context on every call.
 */
package us.zoom.libtools.storage;

import android.content.Context;
import android.content.SharedPreferences;

import us.zoom.libtools.ZmBaseApplication;

/** Key-value settings kept in the app's shared preferences. */
public final class PreferenceUtil {
    public static final String PREF_NAME = "app_preferences";

    private PreferenceUtil() {
    }

    private static SharedPreferences prefs() {
        // Needs ZmBaseApplication.onCreate to have run first. Before that, getAppContext returns
        // null and this call throws.
        return ZmBaseApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean readBooleanValue(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void saveBooleanValue(String key, boolean value) {
        // apply writes to disk in the background, but a read made right after it already sees the
        // new value.
        prefs().edit().putBoolean(key, value).apply();
    }
}
