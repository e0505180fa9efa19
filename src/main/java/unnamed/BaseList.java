/*
 * Gives subclasses a full read-only List from two methods. AbstractList already routes contains,
 * indexOf, equals and hashCode through size and get, and the overrides here also send iteration,
 * sublists and printing through them, so a subclass needs only getSize and get.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only list over getSize() and get(int); iterators, views and toString build on those two.
 */
public abstract class BaseList extends AbstractList {
    /**
     * The argument is ignored, and no state is set here.
     */
    public BaseList(int unused) {
    }

    public abstract int getSize();

    @Override
    public int size() {
        // Every size query in this class and in AbstractList ends up in getSize.
        return getSize();
    }

    @Override
    public Iterator iterator() {
        return new ReadOnlyIterator(this, (byte) 0);
    }

    @Override
    public ListIterator listIterator() {
        // Starts at index 0, the same as listIterator(0).
        return new IndexingIterator(this, 0);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new IndexingIterator(this, index);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return new SubListView(this, fromIndex, toIndex);
    }

    /**
     * Prints as [a, b]; the list itself inside shows as "(this Collection)".
     */
    @Override
    public String toString() {
        return ListUtil.joinToString(this, ", ", new MultiFunction(this, (byte) 1), 0);
    }
}
