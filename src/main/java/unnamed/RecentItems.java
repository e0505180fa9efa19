/*
 * Picks upcoming alert records inside a fixed retention window, and cleans an arbitrary value into
 * a bounded non-blank string.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class RecentItems {
    public static final Duration RETENTION = Duration.ofDays(62L);

    /**
     * Each list element must be a TeamAlertRecord, or the cast throws ClassCastException. Matches
     * are ordered by ExpiryComparator and then passed through ListUtil.take3.
     */
    public static List selectRecent(List list, Instant instant) {
        ArrayList matched = new ArrayList();
        Iterator iterator = list.iterator();
        Object item;
        TeamAlertRecord record;
        while(iterator.hasNext()) {
            item = iterator.next();
            record = (TeamAlertRecord)item;
            // The window is open at instant and closed at instant plus 62 days: a record exactly
            // at instant is dropped, and one exactly 62 days later is kept.
            if (record.time.isAfter(instant) && !record.time.isAfter(instant.plus(RETENTION))) {
                matched.add(item);
            }
        }

        ExpiryComparator comparator = new ExpiryComparator();
        List sorted;
        // Zero or one match needs no sorting.
        if (matched.size() <= 1) {
            sorted = ListUtil.toList(matched);
        } else {
            // Sorting a copied array leaves matched untouched. Arrays.asList then wraps that array
            // as a fixed-size list.
            Object[] items = matched.toArray(new Object[0]);
            if (items.length > 1) {
                Arrays.sort(items, comparator);
            }

            sorted = Arrays.asList(items);
        }

        return ListUtil.take3(sorted);
    }

    /**
     * A value is returned only if it is a String, is not blank per StringUtils.isBlank, and fits
     * maxLen; for example, "abc" with maxLen 2 gives null.
     */
    public static String stringOrNull(Object value, int maxLen) {
        String it;
        if (value instanceof String) {
            it = (String)value;
        } else {
            it = null;
        }

        if (it != null && !StringUtils.isBlank(it) && it.length() <= maxLen) {
            return it;
        }

        return null;
    }
}
