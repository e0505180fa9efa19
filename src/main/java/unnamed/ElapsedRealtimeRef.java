/*
 * Supplies elapsed realtime since boot as a boxed Long, but keeps no instance: the static block
 * builds one and throws it away.
 */
package unnamed;

import android.os.SystemClock;

public final class ElapsedRealtimeRef extends MethodReference implements Supplier {
    /**
     * Reading DEFAULT_FLAGS, which is 0, from another class forces the static block below to run.
     */
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        new ElapsedRealtimeRef(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);
    }

    public ElapsedRealtimeRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override // unnamed.Supplier
    public final Object get() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
