/*
 * Hands out increasing ids one at a time. next() returns null while an id is pending, and only
 * release with that same id frees the slot.
 */
package unnamed;

public final class SequenceCounter {
    public long counter;
    public Long pending;
    public boolean acknowledged;

    public final Long next() {
        synchronized (this) {
            if (this.pending != null) {
                return null;
            }
            // The counter only moves forward, so released ids are not reused; from counter 4,
            // next() returns 5.
            long next = this.counter + 1L;
            this.counter = next;
            Long next2 = next;
            this.pending = next2;
            this.acknowledged = false;
            return next2;
        }
    }

    public final synchronized void release(Long id) {
        if (id != null) {
            // A stale id is ignored: with 5 pending, release(4) leaves 5 pending.
            if (VpnHelper.equalsNullSafe(this.pending, id)) {
                this.pending = null;
            }
        }
    }

    /** The id now pending, or null; it stays pending until released. */
    public final synchronized Long current() {
        return this.pending;
    }

    public final synchronized boolean isPending() {
        return this.pending != null;
    }

    public final synchronized boolean matches(long id) {
        Long p = this.pending;
        return p != null && p.longValue() == id;
    }
}
