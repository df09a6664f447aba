/*
 * Compares a nullable Integer with an int; null never matches.
 */
package lct.vdispatch.appBase.utils;

public class IntegerUtils {
    public static boolean equals(Integer value, int compare) {
        return value != null && value == compare;
    }
}
