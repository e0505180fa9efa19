/*
 * Yields the values of a progression one at a time. It keeps the next value to return and a flag
 * for whether any remain, and the flag turns false once finalElement has been returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IntProgression; nextInt() avoids boxing, next() boxes.
 */
public final class IntProgressionIterator implements Iterator {
    public final int step;
    public final int finalElement;
    public boolean more;
    public int nextValue;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // With a positive step the range is non-empty only when first <= last; a zero or negative
        // step needs first >= last.
        this.more = step > 0 ? first <= last : first >= last;
        // When empty, nextValue is parked at last, so the end check in nextInt matches at once and
        // throws.
        this.nextValue = this.more ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.more;
    }

    public int nextInt() {
        int value = this.nextValue;
        // Reaching finalElement ends the walk; e.g. 0..4 step 2 yields 0, 2 and 4, and then more
        // becomes false.
        if (value == this.finalElement) {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
        } else {
            this.nextValue += this.step;
        }
        return value;
    }

    @Override
    public Object next() {
        return Integer.valueOf(nextInt());
    }
}
