package us.zoom.proguard;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** File-type checks by name extension. */
public final class ZmMimeTypeUtils {
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mov", "3gp", "3g2", "webm", "mkv", "avi", "wmv", "flv", "mpg", "mpeg", "ts"));

    private ZmMimeTypeUtils() {
    }

    /** Lower-case extension of a file name or path without the dot, or null when it has none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The MIME type of a file name or path by its extension, or null when unknown. */
    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path));
    }

    public static boolean isVideoFile(String ext) {
        return ext != null && VIDEO_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
    }
}
