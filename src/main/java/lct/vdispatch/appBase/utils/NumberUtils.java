/*
 * Null-tolerant conversions between numeric types and text, plus decimal rounding, where null or
 * unparsable input gives null instead of an exception.
 */
package lct.vdispatch.appBase.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {
    public static Double parseDouble(String text) {
        try {
            // Null input throws inside parseDouble and malformed text throws too; both are caught
            // and give null.
            return Double.parseDouble(text);
        } catch (Exception x) {

        }
        
        return null;
    }

    public static Integer toInteger(Double doubleObject) {
        if (doubleObject == null) {
            return null;
        }

        //noinspection UnnecessaryUnboxing
        return doubleObject.intValue();
    }

    public static Double toDouble(Integer iObject) {
        if (iObject == null) {
            return null;
        }

        //noinspection UnnecessaryUnboxing
        return iObject.doubleValue();
    }

    public static double round(double d, int decimals)
    {
        try
        {
            // new BigDecimal(d) uses the exact binary value, so 2.675 rounds to 2.67 at two
            // decimals because it is stored slightly below 2.675.
            return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
        }
        catch (Throwable ex)
        {
            // This fallback runs when BigDecimal rejects NaN or infinity. For NaN, Math.round
            // gives 0, so the result is 0.0.
            final double scale = Math.round(Math.pow(10, decimals));
            return Math.round(d * scale) / scale;
        }
    }
}
