// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.bridge;

/** The JS promise a method settles. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
