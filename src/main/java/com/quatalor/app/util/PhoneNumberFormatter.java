/*
 * Normalizes phone numbers with libphonenumber into "+", the country code and the national number,
 * reading numbers without an international prefix as region IR. For example "0912 123 4567" parses
 * to country code 98 and national number 9121234567, giving "+989121234567"; unparsable input
 * gives an empty string.
 */
package com.quatalor.app.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberFormatter {

    private static final PhoneNumberFormatter instance = new PhoneNumberFormatter();
    private PhoneNumberUtil phoneUtil;
    private String regionCode = "IR";

    private PhoneNumberFormatter() {
        phoneUtil = PhoneNumberUtil.getInstance();
    }

    public static PhoneNumberFormatter getInstance() {
        return instance;
    }

    // Converts any Unicode digit to its ASCII form, leaving other characters unchanged
    private String toAsciiDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());

        for (char ch : text.toCharArray()) {
            int digit = Character.digit(ch, 10);
            if (digit != -1) {
                sb.append(digit);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public String format(String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, regionCode);
            // String.format uses the default locale, which may print non-ASCII digits, so the
            // result is converted back to ASCII.
            return toAsciiDigits(String.format("+%d%d", phoneNumber.getCountryCode(), phoneNumber.getNationalNumber()));
        } catch (NumberParseException e) {
            e.printStackTrace();
            return "";
        }
    }
}
