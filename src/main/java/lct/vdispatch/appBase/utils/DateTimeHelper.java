package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
    public static Long toMillisUtc(DateTime time) {
        if (time == null) return null;
        DateTime utcTime = time.toDateTime(DateTimeZone.UTC);
        long millisUtc = utcTime.getMillis();
        return millisUtc;
    }

    public static DateTime fromMillisUtc(Long timeUtc) {
        if (timeUtc == null) return null;
        DateTime date = new DateTime(timeUtc, DateTimeZone.UTC);
        DateTime localTime = date.withZone(DateTimeZone.getDefault());
        return localTime;
    }

    public static long millisUtcNow() {
        DateTime now = DateTime.now();
        return toMillisUtc(now);
    }

    public static DateTimeFormatter getDateFormatterForDisplay() {
        return DateTimeFormat.forPattern("MM/dd/yyyy");
    }

    public static DateTimeFormatter getTimeFormatterForDisplay() {
        return DateTimeFormat.forPattern("hh:mm a");
    }
}
