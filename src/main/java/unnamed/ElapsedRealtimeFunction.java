/*
 * Returns the milliseconds since boot, sleep included, through one shared instance whose reference
 * data names SystemClock.elapsedRealtime with no arguments.
 */
package unnamed;

import android.os.SystemClock;

/**
 * A single shared Supplier that returns SystemClock.elapsedRealtime() boxed as a Long.
 */
public final class ElapsedRealtimeFunction extends MethodReference implements Supplier {
    public static final ElapsedRealtimeFunction INSTANCE = new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override // unnamed.Supplier
    public final Object get() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
