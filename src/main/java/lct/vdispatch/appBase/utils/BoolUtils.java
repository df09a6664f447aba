/*
 * Null-tolerant tests on a Boolean: the plain forms treat null as neither true nor false, and the
 * "OrNull" forms count null as a match.
 */
package lct.vdispatch.appBase.utils;

public class BoolUtils {
    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public static boolean isFalse(Boolean value) {
        return value != null && !value;
    }

    public static boolean isFalseOrNull(Boolean value) {
        return value == null || !value;
    }

    public static boolean isTrueOrNull(Boolean value) {
        return value == null || value;
    }
}
