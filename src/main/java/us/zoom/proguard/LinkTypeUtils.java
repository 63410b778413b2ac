package us.zoom.proguard;

import java.util.regex.Pattern;

/** Classifies tapped links. */
public final class LinkTypeUtils {
    /** An http(s) link whose path is /j/, /s/ or /w/ followed by a numeric meeting id. */
    private static final Pattern MEETING = Pattern.compile("(?i)^https?://[^/?#\\s]+/[jsw]/\\d+([/?#].*)?$");
    /** Digits with an optional leading +, 7 to 15 digits. */
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{7,15}$");
    /** A mailto: link or a plain x@y.z address. */
    private static final Pattern EMAIL = Pattern.compile("(?i)^(mailto:.+|[^@\\s/:]+@[^@\\s/]+\\.[^@\\s/.]+)$");

    private LinkTypeUtils() {
    }

    public static boolean isMeetingUrl(String url) {
        return url != null && MEETING.matcher(url).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isEmailUrl(String url) {
        return url != null && EMAIL.matcher(url).matches();
    }
}
