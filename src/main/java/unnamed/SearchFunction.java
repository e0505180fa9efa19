/*
 * Implements a two-argument function whose behaviour depends on kind. Kind 0 fills the login code
 * and secret fields of a MainScreen and returns UnitValue.ONE. Kind 2 finds the first position at
 * or after a start index where any of the held chars occurs, and returns ConnectParams(start, 1).
 * Any other kind does the same for a held list of words and returns ConnectParams(start, matched
 * word length). Both searches return null when nothing matches.
 */
package unnamed;

import android.widget.EditText;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class SearchFunction implements BinaryOp {
    public final byte kind;
    public final Object source;

    @Override
    public Object apply(Object first, Object second) {
        byte kind = this.kind;
        ConnectParams result = null;
        Object source = this.source;
        switch (kind) {
            case 0: {
                final MainScreen screen = (MainScreen) source;
                final String code = (String) first;
                String responseCode = (String) second;
                // The fields are left untouched while the forms are hidden, but UnitValue.ONE is
                // returned either way.
                if (screen.formsHidden == false) {
                    ((EditText) screen.loginCodeField.getValue()).setText(TextFormats.extractCode(code));
                    screen.getSecretField().setText(responseCode);
                }
                return UnitValue.ONE;
            }
            case 2: {
                final char[] chars = (char[]) source;
                CharSequence charSequence = (CharSequence) first;
                int index = (Integer) second;
                search:
                {
                    // For one char in a String, String.indexOf does the search; it treats a
                    // negative start as 0 and returns -1 when absent.
                    if (chars.length == 1 && charSequence instanceof String) {
                        int length = chars.length;
                        if (length == 0) {
                            throw new NoSuchElementException("Array is empty.");
                        }
                        if (length != 1) {
                            throw new IllegalArgumentException("Array has more than one element.");
                        }
                        char single = chars[0];
                        index = ((String) charSequence).indexOf(single, index);
                    } else {
                        // A negative start is clamped to 0; a start past the last index skips the
                        // loop and yields -1.
                        if (index < 0) {
                            index = 0;
                        }
                        int last = charSequence.length() - 1;
                        if (index <= last) {
                            while (true) {
                                char current = charSequence.charAt(index);
                                for (char candidate : chars) {
                                    // Each position is tested against every candidate char; the
                                    // first hit exits the labelled block with index at that
                                    // position, so for chars {',', ';'}, "a;b,c" and start 0 the
                                    // result is (1, 1).
                                    if (ApiUtils.charsEqual(candidate, current, false)) {
                                        break search;
                                    }
                                }
                                if (index == last) {
                                    break;
                                }
                                index++;
                            }
                        }
                        // Reached only when the scan finishes without a hit.
                        index = -1;
                    }
                }
                if (index >= 0) {
                    Integer start = index;
                    Integer matchLength = 1;
                    result = new ConnectParams(start, matchLength);
                }
                return result;
            }
            default: {
                final List words = (List) source;
                CharSequence charSequence = (CharSequence) first;
                int index = (Integer) second;
                ConnectParams match;
                search:
                {
                    if (words.size() == 1) {
                        int size = words.size();
                        if (size == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (size != 1) {
                            throw new IllegalArgumentException("List has more than one element.");
                        }
                        String word = (String) words.get(0);
                        // A single word goes straight to StringUtils.indexOf, starting at the
                        // caller's index.
                        int found = StringUtils.indexOf(charSequence, word, index, 4);
                        if (found >= 0) {
                            Integer start = found;
                            match = new ConnectParams(start, word);
                        } else {
                            match = null;
                        }
                    } else {
                        // The assignment inside the call also clamps index, so the scans below
                        // start at the clamped value and run up to range.last.
                        IntProgression range = new IntProgression(index = index < 0 ? 0 : index, charSequence.length(), 1);
                        boolean isString = charSequence instanceof String;
                        int last = range.last;
                        // Strings are compared with String.regionMatches and other sequences with
                        // StringUtils.regionMatches.
                        if (isString) {
                            if (index <= last) {
                                while (true) {
                                    Iterator iterator = words.iterator();
                                    Object candidate;
                                    String word;
                                    // At each position the words are tried in list order and the
                                    // first match wins, so for ["ab", "abc"] and "xabc" from 0 the
                                    // match is "ab" at 1, returned as (1, 2).
                                    do {
                                        if (!iterator.hasNext()) {
                                            candidate = null;
                                            break;
                                        }
                                        candidate = iterator.next();
                                        word = (String) candidate;
                                    } while (!word.regionMatches(0, (String) charSequence, index, word.length()));
                                    String matched = (String) candidate;
                                    if (matched != null) {
                                        Integer start = index;
                                        match = new ConnectParams(start, matched);
                                        break search;
                                    }
                                    if (index == last) {
                                        break;
                                    }
                                    index++;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (index <= last) {
                            while (true) {
                                Iterator iterator = words.iterator();
                                Object candidate;
                                String word;
                                do {
                                    if (!iterator.hasNext()) {
                                        candidate = null;
                                        break;
                                    }
                                    candidate = iterator.next();
                                    word = (String) candidate;
                                } while (!StringUtils.regionMatches(word, charSequence, index, word.length(), false));
                                String matched = (String) candidate;
                                if (matched != null) {
                                    Integer start = index;
                                    match = new ConnectParams(start, matched);
                                    break search;
                                }
                                if (index == last) {
                                    break;
                                }
                                index++;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                if (match != null) {
                    Object start = match.first;
                    // Turns (start, word) into (start, word length), the same shape kind 2
                    // returns.
                    Integer matchLength = ((String) match.second).length();
                    result = new ConnectParams(start, matchLength);
                }
                return result;
            }
        }
    }

    public SearchFunction(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }
}
