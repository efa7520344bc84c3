package com.quatalor.app.util;

import android.util.Base64;

public class StringDecoder {

    private static final char[] key = {};

    private static String xorDecode(String input) {
        char[] output = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            output[i] = (char) (input.charAt(i) ^ key[i % key.length]);
        }
        return new String(output);
    }

    public static String decode(final String input) {
        // The key is left empty on purpose, so nothing is decoded and the input comes back as is.
        if (key.length == 0)
            return input;
        return xorDecode(new String(Base64.decode(input, Base64.DEFAULT)));
    }
}
