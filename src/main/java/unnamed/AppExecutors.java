/*
 * Creates, once when the class loads, a shared StrikeTracker and a single-thread ExecutorService
 * that runs submitted tasks one at a time.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppExecutors {
    public static final StrikeTracker teamTracker;
    public static final ExecutorService executor;

    static {
        ElapsedClock clock = ElapsedClock.INSTANCE;
        StrikeTracker tracker = new StrikeTracker();
        teamTracker = tracker;
        ExecutorService service = Executors.newSingleThreadExecutor();
        executor = service;
    }
}
