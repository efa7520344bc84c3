package com.quatalor.app.util;

/**
 * Single shared instance that always passes the region code "IR" along with the number.
 */
public class PhoneNumberFormatter {

    private static final PhoneNumberFormatter instance = new PhoneNumberFormatter();
    private c.a.d.a.h phoneUtil;
    private String regionCode = "IR";

    private PhoneNumberFormatter() {
        phoneUtil = c.a.d.a.h.h();
    }

    public static PhoneNumberFormatter getInstance() {
        return instance;
    }

    // Converts any Unicode digit to its ASCII form, leaving other characters unchanged
    private String stripNonDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());

        for (char ch : text.toCharArray()) {
            // Character.digit returns the digit's value for any Unicode decimal digit. Appending
            // that int writes it as an ASCII digit.
            int digit = Character.digit(ch, 10);
            if (digit != -1) {
                sb.append(digit);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Prefixes "+" to the two numbers read from the parsed result. For example, 12 and 345 give
     * "+12345". Returns "" when parsing fails.
     */
    public String format(String number) {
        try {
            c.a.d.a.i sipNumber = phoneUtil.y(number, regionCode);
            return stripNonDigits(String.format("+%d%d", sipNumber.c(), sipNumber.f()));
        } catch (c.a.d.a.g e) {
            e.printStackTrace();
            return "";
        }
    }
}
