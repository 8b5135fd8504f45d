package com.bravolor.mainmodel.thirdparty;

import java.util.Locale;

/**
 * American Soundex: a letter and three digits shared by English words that sound alike ("Robert"
 * and "Rupert" both give R163). Characters other than the letters A-Z are skipped, so any text can
 * be coded; text without such a letter gives "".
 */
public class CustomSoundex {
    //                                     ABCDEFGHIJKLMNOPQRSTUVWXYZ
    private static final String DIGITS = "01230120022455012623010202";

    public String encode(String text) {
        return soundex(text);
    }

    public String soundex(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder code = new StringBuilder(4);
        char last = 0;
        for (char c : text.toUpperCase(Locale.ENGLISH).toCharArray()) {
            if (c < 'A' || c > 'Z') {
                continue;
            }
            char digit = DIGITS.charAt(c - 'A');
            if (code.length() == 0) {
                code.append(c);
            } else if (digit != '0' && digit != last) {
                code.append(digit);
                if (code.length() == 4) {
                    break;
                }
            }
            // H and W do not part two letters of the same code; vowels do.
            if (c != 'H' && c != 'W') {
                last = digit;
            }
        }
        if (code.length() == 0) {
            return "";
        }
        while (code.length() < 4) {
            code.append('0');
        }
        return code.toString();
    }
}
