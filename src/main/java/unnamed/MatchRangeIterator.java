/*
 * Lazily splits source.input into the index ranges between successive matches of source.pattern
 * and yields each piece as an IntProgression. hasNext and next share a one-step lookahead:
 * nextState is -1 when the next piece is not yet computed, 1 when nextRange is ready and 0 when
 * finished, and calcNext fills it in. A positive source.limit caps the number of pieces, and the
 * last piece takes the rest of the input.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MatchRangeIterator implements Iterator {
    public IntProgression nextRange;
    public int matchCount;
    public final CharSequenceIterable source;
    public int nextState;
    public int nextItem;
    public int nextSearchIndex;

    public MatchRangeIterator(CharSequenceIterable charSequenceIterable) {
        this.source = charSequenceIterable;
        this.nextState = -1;
        this.nextItem = ApiUtils.coerceToRange(0, this.source.input.length());
        this.nextSearchIndex = this.nextItem;
    }

    public final void calcNext() {
        if (this.nextSearchIndex < 0) {
            this.nextState = 0;
            this.nextRange = null;
            return;
        }
        int limit = this.source.limit;
        // With limit 2, the second call reaches the limit and returns the remainder as the final
        // piece. A search index past the end, left by an empty match at the end of input, also
        // ends the split.
        if ((limit > 0 && ++this.matchCount >= limit || this.nextSearchIndex > this.source.input.length())) {
            this.nextRange = new IntProgression(this.nextItem, this.source.input.length() - 1, 1);
            this.nextSearchIndex = -1;
        } else {
            Object match = this.source.pattern.apply(this.source.input, this.nextSearchIndex);
            if (match == null) {
                this.nextRange = new IntProgression(this.nextItem, this.source.input.length() - 1, 1);
                this.nextSearchIndex = -1;
            } else {
                // The pattern result carries the match start in first and the match length in
                // second.
                int matchStart = ((Number)((ConnectParams)match).first).intValue();
                int matchLength = ((Number)((ConnectParams)match).second).intValue();
                // Each piece ends just before the match, and the next piece starts right after it;
                // splitting "a,b" on "," gives 0..0, then 2..2.
                this.nextRange = ApiUtils.rangeUntil(this.nextItem, matchStart);
                this.nextItem = matchStart + matchLength;
                // an empty match advances one position
                this.nextSearchIndex = this.nextItem + (matchLength == 0 ? 1 : 0);
            }
        }
        this.nextState = 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.nextState == -1) {
            this.calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public final Object next() {
        if (this.nextState == -1) {
            this.calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        Object range = this.nextRange;
        range.getClass();
        this.nextRange = null;
        this.nextState = -1;
        return range;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
