/*
 * Small string helpers that pass null through, for trimming, formatting doubles and shortening
 * text for display.
 */
package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

public class StringUtils {
    public static String trim(String s) {
        if (s == null) return null;
        return s.trim();
    }

    public static String valueOf(Double d) {
        if (d == null) return null;
        return String.valueOf(d);
    }

    /**
     * Strings no longer than limit come back unchanged. Longer ones get an ellipsis appended when
     * limit is at least 4; below that, the text is cut without one.
     */
    public static String truncateForDisplay(String in, int limit) {
        if (in.length() <= limit) return in;
        if (limit < 4) return truncate(in, limit);
        return truncate(in, limit - 3) + "...";
    }

    private static String truncate(String in, int limit) {
        // A limit of zero or less gives an empty string, or null when the input is null.
        if (limit <= 0) return in != null ? "" : null;
        if (TextUtils.isEmpty(in)) return in;
        final int length = in.length();
        if (length <= limit) return in;
        return in.substring(0, Math.max(0, Math.min(length, limit) - 1));
    }
}
