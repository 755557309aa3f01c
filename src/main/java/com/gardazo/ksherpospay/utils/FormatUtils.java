package com.gardazo.ksherpospay.utils;

/**
 * Number formatting for display; the amount rules live in StringUtil.
 */
public class FormatUtils {

    /**
     * Two decimals, rounded half up: 5 gives "5.00".
     */
    public static String get2DecimalString(double value) {
        return StringUtil.double2Str2(value);
    }
}
