package com.nordanix.plugins.gluanalytics.util;

import java.math.BigDecimal;

public class Conversion {

    private static final BigDecimal HUNDRED_AS_DECIMAL = new BigDecimal(100);

    /**
     * Converts USD to cents, rounding to the nearest cent.
     */
    public static long usdToCents(double usdPrice) {
        // Round to the nearest cent
        return (long) (usdPrice * 100 + 0.5);
    }

    public static double centsToUsd(long centsPrice) {
        return 0.01 * centsPrice;
    }

    /**
     * Converts USD to cents, but returns result in BigDecimal to keep the
     * fractional portion. e.g. 12.34USD would be 1234.0
     */
    public static BigDecimal usdToCentsInDecimal(double usdPrice) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 12.34 becomes exactly
        // 12.34 × 100 = 1234.00, with no binary-fraction digits.
        return BigDecimal.valueOf(usdPrice).multiply(HUNDRED_AS_DECIMAL);
    }
}
