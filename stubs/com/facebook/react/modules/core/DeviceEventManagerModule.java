// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.modules.core;

/** Holds the JS module that receives device events. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** The JS side of device events: each call delivers one named event with its body. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
