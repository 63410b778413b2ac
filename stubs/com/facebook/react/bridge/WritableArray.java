// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.bridge;

/** An array of maps filled on the native side for JS. */
public interface WritableArray {
    void pushMap(ReadableMap map);

    int size();

    ReadableMap getMap(int index);
}
