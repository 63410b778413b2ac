/*
 * Treats a null collection the same as an empty one when checking emptiness.
 */
package us.zoom.proguard;

import java.util.Collection;

/** Collection checks. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
