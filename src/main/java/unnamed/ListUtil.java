/*
 * Provides list helpers over raw Iterables and Lists: joining to a string, concatenating, taking
 * the first three, copying, de-duplicating and dropping the first element. Copies made by take3
 * and toList pass through a size switch, so empty results share Empty.INSTANCE and one-element
 * results come from VpnHelper.singletonListOf. plus, arrayListOf and listOfNotNull always build a
 * fresh ArrayList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * List transforms (join, take, distinct, tail).
 */
public abstract class ListUtil extends VpnHelper {
    public ListUtil() {
    }

    /**
     * Example: the elements 1, 'a' and null with separator ", ", no transform and flags 0 give [1,
     * a, null], and flags 6 give 1, a, null without the brackets.
     */
    public static String joinToString(Iterable collection, String separator, Transformer transform, int i) {
        // Bit flags: 2 drops the prefix, 4 drops the postfix, 32 drops the transform.
        String prefix = "[";
        if ((i & 2) != 0) {
            prefix = "";
        }
        String postfix = "";
        if ((i & 4) == 0) {
            postfix = "]";
        }
        Transformer transform2 = (i & 32) != 0 ? null : transform;
        StringBuilder out = new StringBuilder();
        out.append(prefix);
        int count = 0;
        for (Object element : collection) {
            count++;
            // The separator goes before every element except the first, so n elements get n-1
            // separators.
            if (count > 1) {
                out.append(separator);
            }
            if (transform2 != null) {
                // The transform's result must be a CharSequence or null, and any other type fails
                // the cast.
                out.append((CharSequence) transform2.transform(element));
            } else if (element == null || element instanceof CharSequence) {
                out.append((CharSequence) element);
            } else if (element instanceof Character) {
                out.append(((Character) element).charValue());
            } else {
                out.append(element.toString());
            }
        }
        out.append(postfix);
        return out.toString();
    }

    /**
     * Returns a new list presized to both sizes, with list's elements first, and neither input is
     * modified.
     */
    public static final ArrayList plus(List list, List elements) {
        Objects.requireNonNull(elements);
        ArrayList arrayList = new ArrayList(list.size() + elements.size());
        arrayList.addAll(list);
        arrayList.addAll(elements);
        return arrayList;
    }

    /**
     * Returns at most the first three elements in order. A Collection of three or fewer is copied
     * whole through toList.
     */
    public static final List take3(Iterable iterable) {
        if (iterable instanceof Collection && 3 >= ((Collection) iterable).size()) {
            return toList(iterable);
        }
        ArrayList list = new ArrayList(3);
        int count = 0;
        for (Object item : iterable) {
            list.add(item);
            count++;
            // Stops right after the third add, so a lazy iterable is not advanced past what is
            // kept.
            if (count == 3) {
                break;
            }
        }
        return optimizeReadOnlyList(list);
    }

    public static final List toList(Iterable iterable) {
        Objects.requireNonNull(iterable);
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            // The size of a Collection is known up front: zero gives the shared Empty list, one
            // gives a singleton and more give an ArrayList copy.
            switch (collection.size()) {
                case 0:
                    return Empty.INSTANCE;
                case 1:
                    // A List is read by index, and other collections through their iterator.
                    return VpnHelper.singletonListOf(iterable instanceof List ? ((List) iterable).get(0) : collection.iterator().next());
                default:
                    return new ArrayList(collection);
            }
        }
        // Only non-Collection iterables get here, because every Collection case returned above.
        // They are copied element by element and then shrunk to Empty or a singleton when small.
        ArrayList destination = iterable instanceof Collection ? new ArrayList((Collection) iterable) : new ArrayList();
        if (!(iterable instanceof Collection)) {
            for (Object item : iterable) {
                destination.add(item);
            }
        }
        return optimizeReadOnlyList(destination);
    }

    /**
     * LinkedHashSet keeps the first occurrence of each element in order, so b, a, b, c gives b, a,
     * c.
     */
    public static final List distinct(ArrayList list) {
        LinkedHashSet linkedHashSet = new LinkedHashSet(list);
        return toList(linkedHashSet);
    }

    /**
     * Drops the first element. Sizes 0 and 1 give Empty, size 2 gives a singleton of the second
     * element, and larger lists give a new ArrayList, so a, b, c gives b, c.
     */
    public static final List tail(List list) {
        if (list.size() - 1 <= 0) {
            return Empty.INSTANCE;
        }
        if (list.size() - 1 == 1) {
            if (list.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            return VpnHelper.singletonListOf(list.get(list.size() - 1));
        }
        ArrayList result = new ArrayList(list.size() - 1);
        // RandomAccess lists are read by index, while others use a list iterator started at index
        // 1, so no per-index walk is needed.
        if (list instanceof RandomAccess) {
            int end = list.size();
            for (int index = 1; index < end; index++) {
                result.add(list.get(index));
            }
        } else {
            Iterator iterator = list.listIterator(1);
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        }
        return result;
    }

    /**
     * A fixed-size list view of the array.
     */
    public static final <T> List<T> listOf(T... elements) {
        // An empty varargs array maps to the shared Empty list. Otherwise the returned view writes
        // through to the caller's array.
        return elements.length > 0 ? Arrays.asList(elements) : Empty.INSTANCE;
    }

    public static final ArrayList arrayListOf(Object... elements) {
        // Copies into a growable ArrayList, so unlike listOf the result is not tied to the array.
        return new ArrayList(Arrays.asList(elements));
    }

    /**
     * The non-null elements, in order.
     */
    public static final ArrayList listOfNotNull(Object... elements) {
        ArrayList list = new ArrayList();
        for (Object element : elements) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Initial capacity for a list built from iterable: its size when it is a Collection, else 10.
     */
    public static final int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    /**
     * Size 0 gives the shared empty list and size 1 a singleton; larger lists come back as they are.
     */
    private static List optimizeReadOnlyList(List list) {
        switch (list.size()) {
            case 0:
                return Empty.INSTANCE;
            case 1:
                return VpnHelper.singletonListOf(list.get(0));
            default:
                return list;
        }
    }
}
