/*
 * Orders TeamAlertRecord items ascending by time. The same Instant object, including both null,
 * gives 0, while a single null throws NullPointerException.
 */
package unnamed;

import java.time.Instant;
import java.util.Comparator;

/** Orders records by their timestamp. */
public final class ExpiryComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Instant first = ((TeamAlertRecord) a).time;
        Instant second = ((TeamAlertRecord) b).time;
        if (first == second) {
            return 0;
        }
        return ((Comparable) first).compareTo((Object) second);
    }
}
