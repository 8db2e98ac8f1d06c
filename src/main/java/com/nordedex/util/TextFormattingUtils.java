package com.nordedex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Masks for text fields: each 0 of a mask takes the next digit typed, other characters are put in
 * between as the digits arrive.
 */
public class TextFormattingUtils {

    public static void setCpfFormatter(EditText editText) {
        setFormatter(editText, "000.000.000-00");
    }

    public static void setCelularFormatter(EditText editText) {
        setFormatter(editText, "(00) 00000-0000");
    }

    static void setFormatter(EditText editText, final String mask) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String masked = applyMask(s.toString(), mask);
                // Replacing the text calls this method again, which then finds nothing to change.
                if (!masked.equals(s.toString())) {
                    s.replace(0, s.length(), masked);
                }
            }
        });
    }

    /**
     * The digits of text laid into mask, e.g. "1234" in "000.000.000-00" gives "123.4". Digits
     * beyond the mask are dropped.
     */
    static String applyMask(String text, String mask) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder masked = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            if (mask.charAt(i) == '0') {
                masked.append(digits.charAt(d++));
            } else {
                masked.append(mask.charAt(i));
            }
        }
        return masked.toString();
    }
}
