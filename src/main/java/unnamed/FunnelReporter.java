/*
 * Sends funnel events at most once per group or key for each process. enqueueOnce claims the key
 * in a concurrent set and then hands a DispatchRunnable to a single-thread executor.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single worker thread runs dispatches one at a time, in submission order.
 */
public abstract class FunnelReporter {
    public static volatile ConnectParams provider;
    public static final ExecutorService executor;
    /**
     * A concurrent key set whose add is atomic, so when two threads race on one key only one of
     * them enqueues the event.
     */
    public static final ConcurrentHashMap.KeySetView seenKeys;

    static {
        executor = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory((byte) 1));
        ConcurrentHashMap.KeySetView keySetView = ConcurrentHashMap.newKeySet();
        seenKeys = keySetView;
    }

    /**
     * Each group, or the key when group is null, is dispatched at most once per process; later
     * events with it are dropped. All errors are swallowed, including a null key rejected by the
     * set.
     */
    public static void enqueueOnce(final Context context, FunnelEvent event) {
        try {
            String groupKey = event.group;
            if (groupKey == null) {
                groupKey = event.key;
            }
            // The key is recorded before the dispatch is queued. If execute throws, or the
            // dispatch later fails, the key stays taken, so that event is never sent in this
            // process.
            if (seenKeys.add(groupKey)) {
                // The application context keeps queued work from holding an activity.
                final Context app = context.getApplicationContext();
                executor.execute(new DispatchRunnable(app, event, (byte) 1));
            }
        } catch (Throwable ignored) {
        }
    }
}
