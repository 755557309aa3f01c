package com.gardazo.ksherpospay.utils;

import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for reading numbers from text and for amount and time text. Amounts always use
 * "." as the decimal point and no grouping, whatever the app language, so the text can be parsed
 * back with getDouble.
 */
public class StringUtil {

    public static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null, empty or unparseable text gives 0, e.g. "" and "abc" both give 0 and " 12.5" gives
     * 12.5.
     */
    public static double getDouble(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rules as getDouble, for whole numbers such as a merchant id.
     */
    public static long getLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Amount with at most two decimals and no trailing zeros: 50.0 gives "50", 12.5 gives "12.5".
     */
    public static String double2Str(double value) {
        return double2Str2(value, true);
    }

    /**
     * Amount with exactly two decimals, rounded half up: 50.0 gives "50.00", 100.5 gives "100.50".
     */
    public static String double2Str2(double value) {
        return double2Str2(value, false);
    }

    /**
     * With trimZero the trailing zeros are dropped, so 12.50 gives "12.5" and 100.00 gives "100",
     * text a NumberPad can take back. NaN and infinities come out as their symbols.
     */
    public static String double2Str2(double value, boolean trimZero) {
        DecimalFormat format = new DecimalFormat(trimZero ? "0.##" : "0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * A null or empty pattern uses DEFAULT_TIME_PATTERN, e.g. "2024-01-31 13:05:09".
     */
    public static String formatTime(long millis, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = DEFAULT_TIME_PATTERN;
        }
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }
}
