/*
 * Wraps Instant.now as a method-reference Supplier, and the shared NOW instance returns the
 * current clock instant each time get is called.
 */
package unnamed;

import java.time.Instant;

public final class InstantNow extends MethodReference implements Supplier {
    public static final InstantNow NOW = new InstantNow(0, Instant.class, "now", "now()Ljava/time/Instant;", 0);

    @Override
    public final Object get() {
        return Instant.now();
    }

    /**
     * The constructor arguments go straight through to MethodReference.
     */
    public InstantNow(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
