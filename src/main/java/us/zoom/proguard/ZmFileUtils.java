/*
 * Checks that a path names something on disk, rejecting null or empty paths first.
 */
package us.zoom.proguard;

import java.io.File;

/** File helpers. */
public final class ZmFileUtils {
    private ZmFileUtils() {
    }

    public static boolean isFileExist(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }
}
