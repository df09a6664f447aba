/*
 * Converts Joda DateTime values to and from UTC epoch milliseconds, passing null through, and
 * supplies month/day/year date and 12-hour time formatters for display.
 */
package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
    public static Long toMillisUtc(DateTime time) {
        if (time == null) return null;
        return time.toDateTime(DateTimeZone.UTC).getMillis();
    }

    public static DateTime fromMillisUtc(Long timeUtc) {
        if (timeUtc == null) return null;
        // The stored instant is read as UTC and then shown in the device's default zone; the
        // instant itself does not change.
        return new DateTime(timeUtc, DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
    }

    public static long millisUtcNow() {
        return toMillisUtc(DateTime.now());
    }

    public static DateTimeFormatter getDateFormatterForDisplay() {
        return DateTimeFormat.forPattern("MM/dd/yyyy");
    }

    public static DateTimeFormatter getTimeFormatterForDisplay() {
        return DateTimeFormat.forPattern("hh:mm a");
    }
}
