/*
 * An inclusive int range with a step. Iteration is handed to IntProgressionIterator, which decides
 * emptiness from the sign of step, so the same range can be walked again from a fresh iterator.
 */
package unnamed;

import java.util.Iterator;

/**
 * The ints from first to last, both included, by step. With a positive step, first > last is
 * empty (EMPTY is 1..0).
 */
public final class IntProgression implements Iterable {
    /**
     * first is greater than last with step 1, so iterating it yields no elements.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator iterator() {
        // Each call starts a new iterator at first, so earlier walks do not affect this one.
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    /**
     * Prints as first..last, e.g. 0..3; a step other than 1 is added.
     */
    @Override
    public String toString() {
        return this.step == 1 ? this.first + ".." + this.last : this.first + ".." + this.last + " step " + this.step;
    }
}
