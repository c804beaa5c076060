/*
 * Formats an amount with comma grouping and at most two decimal places, using US symbols whatever
 * the device locale.
 */
package com.ralvivo.pad.android.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts with thousands separators: 12500 gives "12,500", 9.5 gives "9.5".
 */
public class NumberFormatUtil {

    public static String formatGrouped(double amount) {
        // Trailing zeros are dropped, so 12.50 gives "12.5" and 3.00 gives "3".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }
}
