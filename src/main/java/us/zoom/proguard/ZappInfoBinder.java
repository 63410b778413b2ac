package us.zoom.proguard;

import android.os.Binder;

/** The one binder that ZappInfoService hands to every client. */
public class ZappInfoBinder extends Binder {
    public static final ZappInfoBinder INSTANCE = new ZappInfoBinder();

    private ZappInfoBinder() {
    }
}
