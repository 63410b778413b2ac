// Stand-in for the messaging engine (native library and server): its clock.
package com.belrozo.cmmlib;

public final class CmmTime {
    private CmmTime() {
    }

    /** Engine time in milliseconds. */
    public static long getMMNow() {
        return System.currentTimeMillis();
    }
}
