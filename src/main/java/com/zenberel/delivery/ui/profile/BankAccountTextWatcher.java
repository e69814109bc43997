package com.zenberel.delivery.ui.profile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a 20-digit bank account number as it is typed into groups of 5, 3, 1, 4 and 7 digits
 * separated by spaces, e.g. "40702 810 1 2345 6789012". Non-digits are dropped and digits past the
 * twentieth are cut off.
 */
public class BankAccountTextWatcher implements TextWatcher {
    private static final int DIGITS_COUNT = 20;
    /**
     * A space is put before the digit at each of these positions.
     */
    private static final int[] GROUP_STARTS = {5, 8, 9, 13};

    private final EditText editText;
    private boolean formatting = false;

    public BankAccountTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below calls this watcher again; the flag makes that nested call return.
        if (formatting) {
            return;
        }
        String formatted = format(s.toString());
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
            editText.setSelection(s.length());
        }
    }

    static String format(String input) {
        StringBuilder result = new StringBuilder();
        int digits = 0;
        int group = 0;
        for (int i = 0; i < input.length() && digits < DIGITS_COUNT; i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                if (group < GROUP_STARTS.length && digits == GROUP_STARTS[group]) {
                    result.append(' ');
                    group++;
                }
                result.append(c);
                digits++;
            }
        }
        return result.toString();
    }
}
