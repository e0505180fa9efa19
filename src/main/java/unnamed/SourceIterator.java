package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the matches of an IteratorSource seeded by a MultiTask: the first element is the seed's
 * match, each later one the match after the previous (MatchResultImpl.next()); null ends it.
 */
public final class SourceIterator implements Iterator {
    public final IteratorSource source;
    public Object nextItem;
    /**
     * -2 before the seed ran, -1 not computed, 0 exhausted, 1 an item ready in nextItem.
     */
    public int nextState;

    public SourceIterator(IteratorSource source) {
        this.source = source;
        this.nextState = -2;
    }

    public void calcNext() {
        this.nextItem = this.nextState == -2
                ? ((MultiTask) this.source.source).get()
                : ((MatchResultImpl) this.nextItem).next();
        this.nextState = this.nextItem == null ? 0 : 1;
    }

    @Override
    public boolean hasNext() {
        if (this.nextState < 0) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public Object next() {
        if (this.nextState < 0) {
            calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        Object result = this.nextItem;
        this.nextState = -1;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
