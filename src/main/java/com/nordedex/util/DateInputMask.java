package com.nordedex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shapes the digits typed in the field as dd/MM/yyyy.
 */
public class DateInputMask implements TextWatcher {
    private final EditText mInput;

    public DateInputMask(EditText input) {
        this.mInput = input;
        this.mInput.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String masked = TextFormattingUtils.applyMask(s.toString(), "00/00/0000");
        // Replacing the text calls this method again, which then finds nothing to change.
        if (!masked.equals(s.toString())) {
            s.replace(0, s.length(), masked);
        }
    }
}
