/*
 * Supplier returning milliseconds since boot from SystemClock.elapsedRealtime, boxed as a Long, a
 * clock that keeps counting through deep sleep; INSTANCE is the shared instance.
 */
package unnamed;

import android.os.SystemClock;

public final class ElapsedClock extends MethodReference implements Supplier {
    public static final ElapsedClock INSTANCE = new ElapsedClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    @Override
    public final Object get() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

    public ElapsedClock(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }
}
