// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.bridge;

/** Base of a native module bound to the app's React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { this.reactContext = reactContext; }

    protected final ReactApplicationContext getReactApplicationContext() { return reactContext; }
}
