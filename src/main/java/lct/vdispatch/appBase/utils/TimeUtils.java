/*
 * Turns a count of minutes into a rounded English duration: under 60 gives minutes, under 24 hours
 * gives hours, otherwise days, never less than 1. For example, 90 gives "2 hours" and 0 gives "1
 * mins".
 */
package lct.vdispatch.appBase.utils;

public class TimeUtils {

    public static String toDurationString(Double eta) {
        if (eta == null) return "";
        if (eta < 60) {
            // minutes
            int number = (int) Math.max(1, Math.round(eta));
            return number + " mins";
        } else {
            // hours? days?
            double hours = eta / 60D;
            if (hours < 24) {
                int number = (int) Math.max(1, Math.round(hours));
                return number + " hours";
            } else {
                int number = (int) Math.max(1, Math.round(hours / 24));
                return number + " days";
            }
        }
    }
}
