/*
 * Adapts either a MultiTask or a ready Iterator into an ItemSource, and kind records which
 * constructor was used.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorSource implements ItemSource {
    public final byte kind;
    public final Object source;

    public IteratorSource(MultiTask source) {
        this.kind = (byte) 0;
        UnitValue unit = UnitValue.ONE;
        this.source = source;
    }

    public IteratorSource(Iterator source) {
        this.kind = (byte) 1;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        byte b = this.kind;
        Object object = this.source;
        // Kind 0 builds a fresh SourceIterator over this object on every call, while kind 1 hands
        // back the same stored Iterator each time, so it can be walked only once.
        switch (b) {
            case 0:
                return new SourceIterator(this);
            default:
                return (Iterator) object;
        }
    }
}
