/*
 * Static helpers that build maps from ConnectParams pairs, with first as the key and second as the
 * value. mapOf and toMap size their LinkedHashMap through mapCapacity, keep insertion order, and
 * return EmptyMapHolder.EMPTY when there are no entries.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapUtils extends VpnHelper {
    public static Object getOrThrow(LinkedHashMap linkedHashMap, String key) {
        Object value = linkedHashMap.get(key);
        // containsKey is consulted only when the value is null, which separates a stored null
        // (returned) from a missing key (thrown).
        if (value == null && !linkedHashMap.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    public static int mapCapacity(int i) {
        if (i < 0) {
            // A negative count is passed through unchanged, so the LinkedHashMap constructor will
            // reject it.
            return i;
        }
        if (i < 3) {
            // Small counts just add one slot: 2 gives 3.
            return i + 1;
        }
        if (i < 1073741824) {
            // Divides by the 0.75 default load factor so that no resize is needed: 12 gives
            // (int)(16 + 1) = 17.
            return (int) ((i / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static Map mapOf(ConnectParams... connectParamsArr) {
        if (connectParamsArr.length <= 0) {
            return EmptyMapHolder.EMPTY;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(connectParamsArr.length));
        for (ConnectParams connectParams : connectParamsArr) {
            // A repeated key overwrites the earlier value but keeps its first position in the
            // order.
            linkedHashMap.put(connectParams.first, connectParams.second);
        }
        return linkedHashMap;
    }

    public static Map toMap(Iterable iterable) {
        // The cast means an Iterable that is not a Collection throws ClassCastException.
        Collection collection = (Collection) iterable;
        int size = collection.size();
        if (size == 0) {
            return EmptyMapHolder.EMPTY;
        }
        if (size != 1) {
            LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(collection.size()));
            for (ConnectParams connectParams : (Iterable<ConnectParams>) iterable) {
                linkedHashMap.put(connectParams.first, connectParams.second);
            }
            return linkedHashMap;
        }
        // A single entry becomes an immutable singleton map. A List is read by index rather than
        // through an iterator.
        ConnectParams entry = (ConnectParams) (iterable instanceof List ? ((List) iterable).get(0) : collection.iterator().next());
        entry.getClass();
        Map singletonMap = Collections.singletonMap(entry.first, entry.second);
        singletonMap.getClass();
        return singletonMap;
    }
}
