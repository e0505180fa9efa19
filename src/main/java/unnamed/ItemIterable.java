/*
 * Iterable over the source's match ranges; each iterator() call builds a new MatchRangeIterator
 * over the same source.
 */
package unnamed;

import java.util.Iterator;

public final class ItemIterable implements Iterable {
    public final CharSequenceIterable source;

    public ItemIterable(CharSequenceIterable charSequenceIterable) {
        this.source = charSequenceIterable;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new MatchRangeIterator(this.source);
    }
}
