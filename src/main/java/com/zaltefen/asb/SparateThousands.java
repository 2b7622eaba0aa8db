package com.zaltefen.asb;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Formats a number with '.' between thousands and ',' before decimals, as rupiah are written.
 */
public class SparateThousands {

    public static String getDecimalFormattedString(String value) {
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setGroupingSeparator('.');
        sym.setDecimalSeparator(',');
        return new DecimalFormat("#,##0.##", sym).format(Double.parseDouble(value.trim()));
    }
}
