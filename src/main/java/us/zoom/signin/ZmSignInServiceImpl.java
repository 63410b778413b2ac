/*
 * Serves the sign-in module: createModule builds a SignInModule on its first call, caches it and
 * returns the cached one afterwards; received messages are ignored.
 */
package us.zoom.signin;

import us.zoom.core.interfaces.IModule;
import us.zoom.core.model.ZmMainboardType;
import us.zoom.module.api.sign.IZmSignService;
import us.zoom.proguard.Logger;
import us.zoom.proguard.MessageEvent;

public class ZmSignInServiceImpl implements IZmSignService {
    private static final String TAG = "ZmSignInServiceImpl";
    private SignInModule mSignInModule;

    @Override
    public <T> void onMessageReceived(MessageEvent<T> event) {

    }

    @Override
    public String getModuleName() {
        return TAG;
    }

    @Override
    public IModule createModule(ZmMainboardType mainboardType) {
        // Once a module is cached, the mainboard type passed on later calls is ignored.
        if(mSignInModule != null) {
            Logger.log("ZmSignInServiceImpl createModule");
            return mSignInModule;
        } else {
            return mSignInModule = new SignInModule(TAG, mainboardType);
        }
    }

    /**
     * Returns null until createModule has been called.
     */
    public SignInModule getSignInModule() {
        return mSignInModule;
    }

}
