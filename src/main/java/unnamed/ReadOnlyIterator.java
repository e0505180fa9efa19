/*
 * Iterates a List or an Object[] by position, with index as the cursor. A List source is read
 * live, so a change in its size shows up in hasNext. remove throws for both kinds.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * With kind 0 the source is a List. Other kinds read an Object[].
 */
public class ReadOnlyIterator implements Iterator {
    public int index;
    public final byte kind;
    public final Object source;

    public ReadOnlyIterator(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.index < ((List) this.source).size();
            default:
                return this.index < ((Object[]) this.source).length;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                // The List branch checks the bounds first, so it throws before advancing the
                // cursor.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return ((List) this.source).get(this.index++);
        }

        try {
            // The array branch lets the array access detect the end. Because index++ has already
            // run, the catch steps the cursor back to the length and rethrows as the
            // NoSuchElementException that Iterator requires.
            Object element = ((Object[]) this.source)[this.index++];
            return element;
        } catch (ArrayIndexOutOfBoundsException e) {
            this.index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
