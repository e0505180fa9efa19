/*
 * Static helpers over CharSequence and String; the class is abstract, so it is never instantiated.
 * The splitters find delimiter positions, by indexOf or a char search, and cut the pieces with
 * subSequence. trim and isBlank share the private isWhitespace test. indexOf and regionMatches
 * give the char-by-char search used when the text is not a String.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * String transforms (split, trim, substringBefore, chunked). Whitespace is Character.isWhitespace
 * or Character.isSpaceChar, so a no-break space counts as blank too.
 */
public abstract class StringUtils {
    /**
     * Splits around any of the chars. The last argument is the defaults mask of the callers
     * (ignoreCase and limit left at their defaults), so the split is case-sensitive and unlimited.
     * An empty delimiter array matches nothing and gives the whole input as one piece.
     */
    public static List split(CharSequence input, char[] delimiters, int mask) {
        // A single delimiter goes the string path, which avoids building the range search.
        if (delimiters.length == 1) {
            return splitByString(input, String.valueOf(delimiters[0]), 0);
        }
        // Checks a fixed 0, so it never throws here.
        checkLimit(0);
        // Each element of ranges is an IntProgression holding the inclusive start and end of one
        // piece.
        ItemIterable ranges = new ItemIterable(new CharSequenceIterable(input, 0, new SearchFunction(delimiters, (byte) 2)));
        ArrayList pieces = new ArrayList(ListUtil.collectionSizeOrDefault(ranges));
        for (Object range : ranges) {
            IntProgression span = (IntProgression) range;
            // last is inclusive, hence the + 1; e.g. range 0..2 of "abc,d" gives "abc".
            pieces.add(input.subSequence(span.first, span.last + 1).toString());
        }
        return pieces;
    }

    /**
     * Splits around every occurrence of delimiter. A positive limit caps the number of pieces and
     * the last piece keeps the rest; 0 means no limit. Empty pieces are kept.
     */
    public static List splitByString(CharSequence input, String delimiter, int limit) {
        checkLimit(limit);
        int currentOffset = 0;
        int nextIndex = indexOf(input, delimiter, currentOffset, 4);
        // No delimiter, or limit 1, gives the whole input as the only piece.
        if (nextIndex == -1 || limit == 1) {
            return VpnHelper.singletonListOf(input.toString());
        }
        boolean isLimited = limit > 0;
        // Capacity starts at no more than 10, and the list still grows beyond that.
        ArrayList result = new ArrayList(isLimited ? Math.min(limit, 10) : 10);
        do {
            result.add(input.subSequence(currentOffset, nextIndex).toString());
            // The next search starts past the whole delimiter, so delimiters several chars long
            // are skipped in one step.
            currentOffset = nextIndex + delimiter.length();
            // Stops one short of limit so the final add takes the rest; e.g. "a,b,c" with limit 2
            // gives [a, b,c].
            if (isLimited && result.size() == limit - 1) {
                break;
            }
            nextIndex = indexOf(input, delimiter, currentOffset, 4);
        } while (nextIndex != -1);
        // The tail after the last delimiter is always added, so "a," gives [a, ""].
        result.add(input.subSequence(currentOffset, input.length()).toString());
        return result;
    }

    public static void checkLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    /**
     * Text before the first delimiter, or the whole text when the delimiter is absent.
     */
    public static String substringBefore(String text, char delimiter) {
        int index = text.indexOf(delimiter);
        return index == -1 ? text : text.substring(0, index);
    }

    /**
     * Drops every trailing c, so "a//" gives "a".
     */
    public static String trimEnd(String text, char c) {
        int end = text.length();
        // The end > 0 test stops at the start, so a text made only of c gives "".
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    public static String removePrefix(String text, String prefix) {
        // An empty prefix always matches and returns the text unchanged.
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String removeSuffix(String text, String suffix) {
        // Only one copy of the suffix is removed, unlike trimEnd, which drops every trailing char.
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        boolean startFound = false;
        // Two phases share one loop: first start moves right past whitespace, then end moves left.
        // E.g. "  ab " ends with start 2 and end 3, giving "ab"; all-whitespace text gives "".
        while (start <= end) {
            // Reads the char at end once the first non-blank has been found, and the char at start
            // before that.
            boolean match = isWhitespace(text.charAt(startFound ? end : start));
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!match) {
                    break;
                }
                end--;
            }
        }
        return text.subSequence(start, end + 1);
    }

    /**
     * True for empty text or text of whitespace only.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first n chars, or the whole text when it is shorter. Note the count comes first.
     */
    public static String take(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        // Math.min keeps the end inside the text, so an n past the length returns the whole text.
        return text.substring(0, Math.min(n, text.length()));
    }

    /**
     * Groups of four chars, the last one shorter when the length is not a multiple of four:
     * "ABCDEFGHIJ" gives [ABCD, EFGH, IJ].
     */
    public static List chunked(CharSequence text) {
        int size = 4;
        // Capacity is the length divided by four, rounded up; e.g. 10 chars gives 3.
        ArrayList chunks = new ArrayList((text.length() + size - 1) / size);
        for (int start = 0; start < text.length(); start += size) {
            chunks.add(text.subSequence(start, Math.min(start + size, text.length())).toString());
        }
        return chunks;
    }

    /**
     * First index of other in text at or after startIndex, or -1. The mask is the callers'
     * defaults mask: the search is case-sensitive.
     */
    public static int indexOf(CharSequence text, String other, int startIndex, int mask) {
        // Strings use String.indexOf directly, and other CharSequences are scanned below.
        if (text instanceof String) {
            return ((String) text).indexOf(other, startIndex);
        }
        // last is the final start at which other still fits; a negative value skips the loop and
        // gives -1.
        int last = text.length() - other.length();
        // A negative startIndex is raised to 0.
        for (int index = Math.max(startIndex, 0); index <= last; index++) {
            if (regionMatches(other, text, index, other.length(), false)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Whether the first length chars of a equal those of b from bOffset on.
     */
    public static boolean regionMatches(CharSequence a, CharSequence b, int bOffset, int length, boolean ignoreCase) {
        // Offsets or lengths out of range give false rather than throwing.
        if (bOffset < 0 || length > a.length() || bOffset > b.length() - length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            // ignoreCase is passed through to ApiUtils.charsEqual for each pair of chars.
            if (!ApiUtils.charsEqual(a.charAt(i), b.charAt(bOffset + i), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Either test is enough for a char to count as blank.
     */
    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
