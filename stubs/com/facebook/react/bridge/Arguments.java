// Stands in for the React Native host: the served react-android keeps its maps (WritableNativeMap etc.)
// in native code built for Android devices only, so it cannot run on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/** Creates the maps and arrays handed to JS, kept as plain Java collections. */
public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() { return new JsMap(); }

    public static WritableArray createArray() { return new JsArray(); }

    private static final class JsMap extends HashMap<String, Object> implements WritableMap {
        @Override public boolean hasKey(String name) { return containsKey(name); }
        @Override public String getString(String name) { return (String) get(name); }
        @Override public void putString(String key, String value) { put(key, value); }
        @Override public void putInt(String key, int value) { put(key, value); }
        @Override public void putDouble(String key, double value) { put(key, value); }
        @Override public void putArray(String key, WritableArray value) { put(key, value); }
        @Override public WritableMap copy() {
            JsMap copy = new JsMap();
            copy.putAll(this);
            return copy;
        }
    }

    private static final class JsArray extends ArrayList<Object> implements WritableArray {
        @Override public void pushMap(ReadableMap map) { add(map); }
        @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
    }
}
