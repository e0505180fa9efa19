/*
 * Pins the small helpers that formatting, log parsing, settings files and clipboard scanning use:
 * joining lists, splitting text into index ranges by characters or by words, regex groups and
 * repeated matches, a reversed list view, a map built from pairs and byte slices. The pieces
 * helper turns the range iterator into strings so splits can be compared as lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The join, split, range and regex rules that code formatting, log parsing, settings files and
 * clipboard scanning rest on.
 */
public class HelperRulesTest {

    /**
     * Each item is an IntProgression with an inclusive last index, hence last + 1; the range 0..0
     * of "a;b,,c" gives "a".
     */
    private static List<String> pieces(CharSequence input, int limit, BinaryOp finder) {
        List<String> out = new ArrayList<>();
        for (Object range : new ItemIterable(new CharSequenceIterable(input, limit, finder))) {
            IntProgression span = (IntProgression) range;
            out.add(input.subSequence(span.first, span.last + 1).toString());
        }
        return out;
    }

    @Test
    public void joinAndTail() {
        // Mask 62 (code groups): separator only, no brackets.
        assertEquals("1234 5678", ListUtil.joinToString(Arrays.asList("1234", "5678"), " ", null, 62));
        // The element transform is applied to each element.
        assertEquals("[<a>,<b>]", ListUtil.joinToString(Arrays.asList("a", "b"), ",", s -> "<" + s + ">", 24));
        // tail drops the whole match and keeps the groups, whatever the size.
        assertEquals(Arrays.asList("AB", "CD"), ListUtil.tail(Arrays.asList("AB-CD", "AB", "CD")));
        // A one-element list gives the empty list, as the next check shows.
        assertEquals(Arrays.asList("AB"), ListUtil.tail(Arrays.asList("AB", "AB")));
        assertEquals(0, ListUtil.tail(Arrays.asList("x")).size());
    }

    @Test
    public void splitRangesByChars() {
        // Splits on either ';' or ','.
        BinaryOp chars = new SearchFunction(new char[] {';', ','}, (byte) 2);
        // Empty pieces between adjacent delimiters are kept.
        assertEquals(Arrays.asList("a", "b", "", "c"), pieces("a;b,,c", 0, chars));
        // A limit caps the pieces and the last one takes the rest.
        assertEquals(Arrays.asList("a", "b,,c"), pieces("a;b,,c", 2, chars));
        // Empty input still gives one empty piece, not none.
        assertEquals(Arrays.asList(""), pieces("", 0, chars));
    }

    @Test
    public void wordFinderTakesFirstWordInListOrder() {
        // "ab" is listed first, so it wins at index 1 even though "abc" also starts there.
        BinaryOp words = new SearchFunction(Arrays.asList("ab", "abc"), (byte) 3);
        ConnectParams hit = (ConnectParams) words.apply("xabc", 0);
        // The hit is the pair (1, 2).
        assertEquals(Arrays.asList(1, 2), Arrays.asList(hit.first, hit.second));
        assertNull(words.apply("xyz", 0));
        // Only the first listed word is cut out, so the c of "abc" is left as a piece.
        assertEquals(Arrays.asList("x", "c"), pieces("xabc", 0, words));
    }

    @Test(timeout = 5000)
    public void regexGroupsAndAllMatches() {
        PatternHolder pattern = new PatternHolder("([A-Z]+)-([0-9]+)(x)?");
        MatchResultImpl match = PatternHolder.find(pattern, "id AB-12 and CD-34");
        List groups = match.groups();
        // Group 0 is the whole match; a group that took no part reads as "".
        assertEquals(Arrays.asList("AB-12", "AB", "12", ""), new ArrayList<>(groups));
        // Groups are strings, so the number 12 is not among them.
        assertFalse(groups.contains(12));
        assertNull(PatternHolder.find(pattern, "nothing here"));
        // matches needs the whole input to match, so the trailing space fails it.
        assertFalse(pattern.matches("AB-12 "));

        List<String> all = new ArrayList<>();
        Iterator iterator = PatternHolder.findAll(pattern, "AB-12 CD-34 EF-56").iterator();
        while (iterator.hasNext()) {
            all.add(((MatchResultImpl) iterator.next()).matcher.group());
        }
        assertEquals(Arrays.asList("AB-12", "CD-34", "EF-56"), all);
        // An empty match moves on by one, so the scan ends.
        Iterator empty = PatternHolder.findAll(new PatternHolder("x*"), "ab").iterator();
        int count = 0;
        while (empty.hasNext()) {
            empty.next();
            count++;
        }
        assertEquals(3, count);
    }

    @Test
    public void reversedViewReadsNewestFirst() {
        List<String> log = Arrays.asList("old", "mid", "new");
        GroupOrReversedList reversed = new GroupOrReversedList(log, (byte) 1);
        List<Object> seen = new ArrayList<>();
        for (Object line : reversed) {
            seen.add(line);
        }
        assertEquals(Arrays.asList("new", "mid", "old"), seen);
        IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class, () -> reversed.get(3));
        // The message names the index asked for and the valid range 0 to size minus 1.
        assertEquals("Element index 3 must be in range [0..2].", e.getMessage());
    }

    @Test
    public void pairsMapAndByteSlices() {
        // With a duplicate key the later pair wins.
        Map map = MapUtils.mapOf(new ConnectParams(1, "a"), new ConnectParams(2, "b"), new ConnectParams(1, "c"));
        assertEquals("c", map.get(1));
        assertEquals(2, map.size());
        byte[] blob = {1, 2, 3, 4};
        // The end index is exclusive: 1 to 3 of {1, 2, 3, 4} gives {2, 3}; an end past the length
        // throws.
        assertEquals(Arrays.toString(new byte[] {2, 3}), Arrays.toString(ArrayUtils.sliceBytes(blob, 1, 3)));
        assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtils.sliceBytes(blob, 1, 5));
    }
}
