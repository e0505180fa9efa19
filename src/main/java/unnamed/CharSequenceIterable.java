/*
 * Keeps an input sequence, a limit and a BinaryOp, and hands all three to a new MatchRangeIterator
 * on each iterator() call, so each iteration starts fresh from the same fields.
 */
package unnamed;

import java.util.Iterator;

public final class CharSequenceIterable implements ItemSource {
    public final CharSequence input;
    public final int limit;
    public final BinaryOp pattern;

    public CharSequenceIterable(CharSequence input, int limit, BinaryOp pattern) {
        this.input = input;
        this.limit = limit;
        this.pattern = pattern;
    }

    @Override
    public final Iterator iterator() {
        return new MatchRangeIterator(this);
    }
}
