package us.zoom.proguard;

/** Null-safe string checks. */
public final class ZmStringUtils {
    private ZmStringUtils() {
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /** True when both are null or equal. */
    public static boolean isSameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
