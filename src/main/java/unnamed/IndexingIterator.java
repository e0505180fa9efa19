/*
 * A ListIterator that only reads. A cursor index moves forward through next and back through
 * previous, reading list.get at each position. Every mutating operation throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over a list by index, starting before index.
 */
public final class IndexingIterator implements ListIterator {
    public final List list;
    /**
     * The cursor sits between elements: next reads at index and previous reads at index - 1. It is
     * not checked against the list size when built.
     */
    public int index;

    public IndexingIterator(List list, int index) {
        this.list = list;
        this.index = index;
    }

    @Override
    public boolean hasNext() {
        // The size is read again on each call, so a list that shrinks ends the walk early.
        return this.index < this.list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment returns the element at the old index; e.g. index 0 reads element 0 and
        // leaves index at 1.
        return this.list.get(this.index++);
    }

    @Override
    public boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement moves back first; e.g. index 2 reads element 1 and leaves index at 1.
        return this.list.get(--this.index);
    }

    @Override
    public int nextIndex() {
        return this.index;
    }

    @Override
    public int previousIndex() {
        return this.index - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void set(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
