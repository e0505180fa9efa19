/*
 * Reformats a code field after each edit. Spaces, no-break spaces and dashes are removed; if at
 * most 12 letters or digits remain, they are upper-cased, split with chunked and joined with
 * single spaces. The other two callbacks only null-check their argument.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;
import java.util.regex.Pattern;

public final class CodeFormatWatcher implements TextWatcher {
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        s.getClass();
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        s.getClass();
    }

    // Drops spaces, no-break spaces and dashes, then rewrites a valid code in upper case, grouped.
    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        StringBuilder dest = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char it = s.charAt(i);
            if (!(it == ' ' || it == '\u00a0' || it == '-')) {
                dest.append(it);
            }
        }
        String stripped = dest.toString();
        String formatted = null;
        // An empty result also matches. Text with other symbols or more than 12 characters leaves
        // the field as typed; for example "ab-cd" becomes the chunked form of "ABCD".
        if (Pattern.compile("[0-9A-Za-z]{0,12}").matcher(stripped).matches()) {
            String upper = stripped.toUpperCase(Locale.ROOT);
            formatted = ListUtil.joinToString(StringUtils.chunked(upper), " ", null, 62);
        }
        // s.replace fires this watcher again. On that second pass the text already equals the
        // formatted form, so it is not replaced a second time.
        if (formatted != null && !formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted);
        }
    }
}
