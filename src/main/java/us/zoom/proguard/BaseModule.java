package us.zoom.proguard;

import us.zoom.core.interfaces.IModule;
import us.zoom.core.model.ZmMainboardType;

/** Base of modules: named by its tag, created for one mainboard type. */
public abstract class BaseModule implements IModule {
    private final String mTag;
    private final ZmMainboardType mMainboardType;

    protected BaseModule(String tag, ZmMainboardType mainboardType) {
        mTag = tag;
        mMainboardType = mainboardType;
    }

    @Override
    public String getModuleName() {
        return mTag;
    }

    public ZmMainboardType getMainboardType() {
        return mMainboardType;
    }
}
