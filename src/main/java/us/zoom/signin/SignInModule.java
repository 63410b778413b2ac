/*
 * Module type whose constructor only passes its tag and mainboard type to BaseModule.
 */
package us.zoom.signin;

import us.zoom.core.model.ZmMainboardType;
import us.zoom.proguard.BaseModule;

public class SignInModule extends BaseModule {
    protected SignInModule(String tag, ZmMainboardType mainboardType) {
        super(tag, mainboardType);
    }
}
