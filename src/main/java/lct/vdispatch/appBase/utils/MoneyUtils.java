/*
 * Formats prices with two decimals and spaces between thousands, optionally prefixed with a
 * currency symbol, and parses such strings back to numbers. Null input gives null from both
 * formatMoney and parseMoney.
 */
package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MoneyUtils {
 
    public static String formatMoney(Double price) {
        
        if (price == null) {
            return null;
        }
        
        // The format starts from the default locale, so the decimal mark is the locale's own. For
        // example, 1234.5 becomes "1 234.50" with a dot locale or "1 234,50" with a comma locale.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        // use a space as the thousands separator
        DecimalFormatSymbols decimalFormatSymbols = format.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(decimalFormatSymbols);
        return format.format(price);
    }

    public static String formatMoneyWithSymbol(Double price, String moneySymbol) {
        // An empty or null symbol falls back to "$", for example "$1 234.50".
        return (TextUtils.isEmpty(moneySymbol)
            ? "$"
            : moneySymbol
        ) + formatMoney(price);
    }

    public static Double parseMoney(String moneyString) {
        if (moneyString == null) {
            return null;
        }
        try {
            // Spaces are removed and a comma becomes a dot, so "1 234,50" parses to 1234.5. Input
            // that still has more than one dot after this returns null.
            return Double.parseDouble(moneyString.replace(" ", "").replace(",", "."));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
