/*
 * A read-only window onto a BaseList from fromIndex inclusive to toIndex exclusive. Reads map
 * index i to source index offset+i. Nested subList calls collapse onto the same source instead of
 * stacking views.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends BaseList implements RandomAccess {
    public final BaseList source;
    public final int offset;
    public final int size;

    public SubListView(BaseList source, int fromIndex, int toIndex) {
        super(0);
        this.source = source;
        this.offset = fromIndex;
        // The range is checked against the source size only here, and size is fixed from then on.
        ApiUtils.checkFromToIndex(fromIndex, toIndex, source.getSize());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int getSize() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        int limit = this.size;
        if (index < 0 || index >= limit) {
            // An index outside 0 to size-1 is passed to throwIndexError, with the index and the
            // size in the message.
            ScheduleAction.throwIndexError("index: ", index, ", size: ", limit);
            return null;
        }
        BaseList baseList = this.source;
        int i = this.offset + index;
        return baseList.get(i);
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        ApiUtils.checkFromToIndex(fromIndex, toIndex, this.size);
        BaseList baseList = this.source;
        int i = this.offset;
        // Example: a view at offset 2 asked for subList(1, 3) returns a new view over source
        // indexes 3 up to 5, exclusive.
        return new SubListView(baseList, fromIndex + i, i + toIndex);
    }
}
