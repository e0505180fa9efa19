/*
 * A read-only list view whose kind selects the target. With kind 0 it shows the groups of a
 * MatchResultImpl's matcher: group 0 for the whole match, then each capture group. With any other
 * kind it reads a List back to front. Size and elements are fetched from the target on each call;
 * search and iteration come from BaseList, except that kind 1 iterates with IndexingIterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class GroupOrReversedList extends BaseList {
    public final byte kind;

    public final Object target;

    public GroupOrReversedList(Object object, byte kind) {
        super(0);
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final int getSize() {
        return switch (this.kind) {
            // groupCount excludes group 0, hence the + 1; a pattern with two groups gives size 3.
            case 0 -> ((MatchResultImpl) target).matcher.groupCount() + 1;
            default -> ((List) target).size();
        };
    }

    @Override
    public boolean contains(Object object) {
        return switch (this.kind) {
            // Groups are strings, so any other argument is rejected without a search.
            case 0 -> !(object instanceof String) ? false : super.contains((String) object);
            default -> {
                yield super.contains(object);
            }
        };
    }

    @Override
    public final Object get(int n) {
        return switch (this.kind) {
            case 0 -> {
                String string = ((MatchResultImpl) target).matcher.group(n);
                // A group that took no part in the match reads as the empty string, not null.
                yield string == null ? "" : string;
            }
            default -> {
                List list = (List) target;
                if (n < 0 || n > this.size() - 1) {
                    throw new IndexOutOfBoundsException("Element index " + n + " must be in range [" + new IntProgression(0, this.size() - 1, 1) + "].");
                }
                // Index n reads from the end: with size 4, n = 0 returns element 3 and n = 3
                // returns element 0.
                yield list.get(this.size() - 1 - n);
            }
        };
    }

    @Override
    public int indexOf(Object object) {
        return switch (this.kind) {
            case 0 -> !(object instanceof String) ? -1 : super.indexOf((String) object);
            default -> {
                yield super.indexOf(object);
            }
        };
    }

    @Override
    public Iterator iterator() {
        return switch (this.kind) {
            case 1 -> new IndexingIterator(this, 0);
            default -> {
                yield super.iterator();
            }
        };
    }

    @Override
    public int lastIndexOf(Object object) {
        return switch (this.kind) {
            case 0 -> !(object instanceof String) ? -1 : super.lastIndexOf((String) object);
            default -> {
                yield super.lastIndexOf(object);
            }
        };
    }

    @Override
    public ListIterator listIterator() {
        return switch (this.kind) {
            case 1 -> new IndexingIterator(this, 0);
            default -> {
                yield super.listIterator();
            }
        };
    }

    @Override
    public ListIterator listIterator(int n) {
        return switch (this.kind) {
            case 1 -> new IndexingIterator(this, n);
            default -> {
                yield super.listIterator(n);
            }
        };
    }
}
