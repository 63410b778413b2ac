// Stand-in for the messaging engine (native library and server): the app-wide part, here its web addresses by type.
package com.belrozo.videobox.ptapp;

import java.util.HashMap;
import java.util.Map;

public class CommonApp {
    private final Map<Integer, String> urls = new HashMap<>();

    /** The address of the given type (52: PMC "learn more"), or null when the server sent none. */
    public String getURLByType(int type) {
        return urls.get(type);
    }

    public void setURLByType(int type, String url) {
        urls.put(type, url);
    }
}
