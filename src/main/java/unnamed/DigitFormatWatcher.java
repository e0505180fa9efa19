/*
 * Reformats an editable field through TextFormats.extractCode after each edit and puts the cursor
 * after the same count of digits as before, so separators that formatting inserts or removes don't
 * move where typing continues.
 */
package unnamed;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;

public final class DigitFormatWatcher implements TextWatcher {
    /**
     * Set while the watcher replaces the text itself, so the afterTextChanged fired by that
     * replace returns at once instead of recursing.
     */
    public boolean updating;

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (this.updating) {
            return;
        }
        String formatted = TextFormats.extractCode(editable);
        if (formatted.equals(editable.toString())) {
            return;
        }
        int selectionEnd = Selection.getSelectionEnd(editable);
        // With no cursor (-1) no digit counts as before it.
        CharSequence subSequence = editable.subSequence(0, Math.max(0, Math.min(selectionEnd, editable.length())));
        int digitsBefore = 0;
        for (int i = 0; i < subSequence.length(); i++) {
            char charAt = subSequence.charAt(i);
            if ('0' <= charAt && charAt <= '9') {
                digitsBefore++;
            }
        }
        // Keep the cursor after the same number of digits in the formatted text
        int cursor;
        // Example: with two digits before the cursor and formatted text "12 34", the loop stops at
        // index 1 and the cursor goes to 2; if the formatted text has fewer digits than were
        // counted, the cursor stays at its end.
        if (digitsBefore != 0) {
            cursor = formatted.length();
            int seen = 0;
            for (int i = 0; i < formatted.length(); i++) {
                char charAt = formatted.charAt(i);
                if ('0' <= charAt && charAt <= '9' && ++seen == digitsBefore) {
                    cursor = i + 1;
                    break;
                }
            }
        } else {
            cursor = 0;
        }
        InputFilter[] filters = editable.getFilters();
        this.updating = true;
        try {
            // Filters are cleared so none can alter or reject the formatted text; the finally
            // block restores them and clears updating even if replace throws.
            editable.setFilters(new InputFilter[0]);
            editable.replace(0, editable.length(), formatted);
        } finally {
            editable.setFilters(filters);
            this.updating = false;
        }
        if (selectionEnd >= 0 && VpnHelper.equalsNullSafe(editable.toString(), formatted)) {
            Selection.setSelection(editable, cursor);
        }
    }
}
