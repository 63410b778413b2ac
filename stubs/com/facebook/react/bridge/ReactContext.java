// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/** The app context the modules run in; events go to the emitter it holds (the JS side). */
public class ReactContext extends ContextWrapper {
    private RCTDeviceEventEmitter emitter = (eventName, data) -> { };

    public ReactContext(Context base) { super(base); }

    /** Installs the JS side that receives every event; until then events are dropped, as with no listener. */
    public void setEventEmitter(RCTDeviceEventEmitter emitter) { this.emitter = emitter; }

    public <T> T getJSModule(Class<T> jsInterface) { return jsInterface.cast(emitter); }
}
