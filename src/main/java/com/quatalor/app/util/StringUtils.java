/*
 * Turns free text into numbers and booleans, and checks text, without letting a bad value throw.
 * Every numeric parser passes the text through normalize, then through a standard Java parser, and
 * maps NumberFormatException to 0. The named variants parseNumber, parseDays, toInt and toLong
 * only delegate to parseInt or parseLong.
 */
package com.quatalor.app.util;

import android.util.Patterns;

/**
 * Text checks and number parsing. The parse and to methods accept what users type and what the
 * server sends: thousands separators (",", and the Arabic "٬"), Persian or Arabic digits, the
 * Arabic decimal separator "٫" and surrounding spaces. Null, empty or unparsable text gives 0
 * (false for toBoolean); none of them throws.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Any Unicode decimal digit becomes its ASCII form; separators and spaces are dropped.
    private static String normalize(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Character.digit with radix 10 accepts the digits of every Unicode script, so "۱٬۲۳۴"
            // becomes "1234"; signs, letters and "." pass through for the parser to judge.
            int digit = Character.digit(ch, 10);
            if (digit != -1)
                sb.append(digit);
            else if (ch == '\u066B')
                sb.append('.');
            else if (ch != ',' && ch != '\u066C' && !Character.isWhitespace(ch))
                sb.append(ch);
        }
        return sb.toString();
    }

    public static long parseLong(String text) {
        try {
            // Text that is empty after normalizing, such as null or " , ", makes parseLong throw,
            // which gives 0.
            return Long.parseLong(normalize(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String text) {
        try {
            // Values outside the int range throw too, so "9,999,999,999" gives 0 here but
            // 9999999999 from parseLong.
            return Integer.parseInt(normalize(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whole numbers typed in forms (floor, area, residents, parking).
     */
    public static int parseNumber(String text) {
        return parseInt(text);
    }

    /**
     * A percentage such as "2.5"; a trailing "%" is ignored.
     */
    public static float parsePercent(String text) {
        // Stripped after normalizing, so "2.5 %" becomes "2.5%" and then "2.5"; if it were left
        // in, parseFloat would reject it and give 0. toFloat normalizes again, which changes
        // nothing.
        return toFloat(normalize(text).replace("%", ""));
    }

    /**
     * A day count; empty means 0, which is today.
     */
    public static int parseDays(String text) {
        return parseInt(text);
    }

    public static long toLong(String value) {
        return parseLong(value);
    }

    public static int toInt(String value) {
        return parseInt(value);
    }

    public static float toFloat(String value) {
        try {
            return Float.parseFloat(normalize(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "true" in any case gives true; anything else, null included, gives false.
     */
    public static boolean toBoolean(String value) {
        // trim lets " TRUE " count as true, and parseBoolean already gives false for null.
        return Boolean.parseBoolean(value == null ? null : value.trim());
    }
}
