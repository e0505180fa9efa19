/*
 * A one-shot gate whose methods all lock on the gate itself. While armed, a matching generation,
 * or a null one, can consume it once: onConsume runs under the lock, then the gate disarms and
 * advances the generation, so earlier tokens no longer match.
 */
package unnamed;

public final class TokenGate {
    public long generation;
    public boolean armed;

    public final synchronized boolean matches(long gen) {
        if (!this.armed) {
            return false;
        }
        return this.generation == gen;
    }

    /**
     * A null gen skips the generation check. If onConsume throws, the gate stays armed and its
     * generation is unchanged.
     */
    public final boolean tryConsume(Long gen, Supplier onConsume) {
        synchronized (this) {
            if (!this.armed) {
                return false;
            }
            if (gen != null && gen.longValue() != this.generation) {
                return false;
            }
            onConsume.get();
            this.armed = false;
            this.generation++;
            return true;
        }
    }
}
