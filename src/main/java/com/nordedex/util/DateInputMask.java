package com.nordedex.util;

import android.widget.EditText;

/**
 * Shapes the digits typed in the field as dd/MM/yyyy.
 */
public class DateInputMask {

    public DateInputMask(EditText input) {
        TextFormattingUtils.setFormatter(input, "00/00/0000");
    }
}
