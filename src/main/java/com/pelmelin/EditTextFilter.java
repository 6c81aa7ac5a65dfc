package com.pelmelin;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit through only when the text it makes is empty or a whole number within [min, max].
 */
public class EditTextFilter implements InputFilter {
    private final long min;
    private final long max;

    public EditTextFilter(String min, String max) {
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value >= min && value <= max && result.matches("\\d+")) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a whole number: refused below
        }
        // refused: the replaced text stays as it was
        return dest.subSequence(dstart, dend);
    }
}
