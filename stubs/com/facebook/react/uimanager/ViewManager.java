// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.uimanager;

/** A native view type a package may provide (this project provides none). */
public abstract class ViewManager<T, C> {
}
