// Stand-in for the messaging engine (native library and server): the app engine.
package us.zoom.proguard;

import com.belrozo.videobox.ptapp.CommonApp;

public class ZmPTApp {
    private static final ZmPTApp INSTANCE = new ZmPTApp();
    private final CommonApp commonApp = new CommonApp();

    public static ZmPTApp getInstance() {
        return INSTANCE;
    }

    public CommonApp getCommonApp() {
        return commonApp;
    }
}
