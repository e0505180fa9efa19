/*
 * Wraps a java.util.regex.Pattern in the pattern field. The String constructor compiles any regex
 * as kind 1. The byte constructor compiles the fixed login-link pattern only for kind 1 and leaves
 * pattern null otherwise, which makes matches and find throw NullPointerException. matches needs
 * the whole input to match, find returns the first match from index 0 or null, and findAll defers
 * iteration to a MultiTask of kind 4.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public final byte kind;
    /**
     * Stays null when the byte constructor gets a kind other than 1; toString of kind 0 then
     * prints "null".
     */
    public Object pattern;

    public boolean matches(CharSequence input) {
        return ((Pattern) this.pattern).matcher(input).matches();
    }

    public static IteratorSource findAll(
            PatternHolder patternHolder,
            CharSequence input
    ) {
        input.getClass();
        if (input.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: " + 0 + ", input length: " + input.length());
        }
        MultiTask task = new MultiTask(patternHolder, input, (byte) 4);
        return new IteratorSource(task);
    }

    public static MatchResultImpl find(PatternHolder patternHolder, CharSequence input) {
        final Pattern jpattern = (Pattern) patternHolder.pattern;
        Matcher matcher = jpattern.matcher(input);
        matcher.getClass();
        // find(0) resets the matcher and searches from the start of the input.
        if (matcher.find(0) == false) {
            return null;
        }
        return new MatchResultImpl(matcher, input);
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return String.valueOf(pattern);
            default: {
                String text = ((Pattern) pattern).toString();
                text.getClass();
                return text;
            }
        }
    }

    public PatternHolder(String regex) {
        kind = 1;
        Pattern jpattern = Pattern.compile(regex);
        jpattern.getClass();
        pattern = jpattern;
    }

    public PatternHolder(byte b) {
        kind = b;
        switch (b) {
            default: {
                break;
            }
            case 1: {
                Pattern loginPattern = Pattern.compile("^vpnapp://login(?:[/?#]|$)",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                loginPattern.getClass();
                this.pattern = loginPattern;
                break;
            }
        }
    }
}
