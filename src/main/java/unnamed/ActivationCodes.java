/*
 * Normalizes typed activation codes: it drops spaces, non-breaking spaces and dashes, requires
 * ASCII letters and digits, uppercases, and accepts only a 12-character result from CODE_PATTERN's
 * alphabet, which has no I, O, 0 or 1. The pattern holders are static and built once when the
 * class loads.
 */
package unnamed;

import java.util.Locale;

public abstract class ActivationCodes {
    public static final PatternHolder CODE_PATTERN;
    public static final PatternHolder BLANK_PATTERN;
    public static final PatternHolder GROUPED_PATTERN;

    static {
        PatternHolder patternHolder = new PatternHolder("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{12}");
        CODE_PATTERN = patternHolder;
        PatternHolder patternHolder2 = new PatternHolder((byte) 1);
        BLANK_PATTERN = patternHolder2;
        GROUPED_PATTERN = new PatternHolder("(?<![0-9A-Za-z][ \\u00A0-]?)([0-9A-Za-z]{4})[ \\u00A0-]?([0-9A-Za-z]{4})[ \\u00A0-]?([0-9A-Za-z]{4})(?![ \\u00A0-]?[0-9A-Za-z])");
    }

    /**
     * Throws the given Throwable as is, checked or not; the declared RuntimeException return only
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static String normalizeCode(CharSequence charSequence) {

        try {
            // The 64-character limit applies to the raw input before filtering, so a long run of
            // separators alone still yields null.
            if (charSequence.length() > 64) {
                return null;
            }
            // Drop spaces, non-breaking spaces and dashes
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < charSequence.length(); i++) {
                char charAt = charSequence.charAt(i);
                if (charAt != ' ' && charAt != '\u00a0' && charAt != '-') {
                    sb.append(charAt);
                }
            }
            String filtered = sb.toString();
            int i = 0;
            while (true) {
                if (i >= filtered.length()) {
                    String upper = filtered.toUpperCase(Locale.ROOT);
                    if (CODE_PATTERN.matches(upper)) {
                        return upper;
                    }
                    return null;
                }
                char charAt = filtered.charAt(i);
                if ((charAt < '0' || charAt > '9') && (charAt < 'a' || charAt > 'z') && (charAt < 'A' || charAt > 'Z')) {
                    return null;
                }
                i++;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
