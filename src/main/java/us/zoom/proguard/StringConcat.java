package us.zoom.proguard;

/**
 Utility class to concatenate multiple strings.
 */
public final class StringConcat {

    /**
     Appends the five given strings, in order, to a new StringBuilder.
     @param first The first string.
     @param second The second string.
     @param third The third string.
     @param fourth The fourth string.
     @param fifth The fifth string.
     @return The StringBuilder holding the concatenated strings.
     */
    public static StringBuilder concat(String first, String second, String third, String fourth, String fifth) {
        // Null arguments are appended as the text "null", so concat("a", "b", null, "c", "d")
        // yields "abnullcd".
        return new StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth);
    }
}
