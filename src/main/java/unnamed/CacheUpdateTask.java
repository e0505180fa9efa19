/*
 * Background job that fetches team info for a key and stores it in a StrikeTracker, but only if
 * the tracker's generation still equals the one captured when the job was built. A null result
 * goes to recordFailure, and an exception goes to confirmGeneration. The screen is asked to redraw
 * on its main handler only when the outcome is SHOWN or CLEARED.
 */
package unnamed;

public final class CacheUpdateTask implements Runnable {
    public final AccountService service;
    public final String key;
    public final StrikeTracker slot;
    public final long generation;
    public final MainScreen fragment;

    public CacheUpdateTask(AccountService service, String key, StrikeTracker slot, long generation, MainScreen fragment) {
        this.service = service;
        this.key = key;
        this.slot = slot;
        this.generation = generation;
        this.fragment = fragment;
    }

    // Fetches outside the lock, then publishes the result only if the generation still matches.
    @Override
    public final void run() {
        AccountService manager = this.service;
        String teamKey = this.key;
        StrikeTracker tracker = this.slot;
        long expected = this.generation;
        MainScreen screen = this.fragment;
        UpdateResult result;
        try {
            TeamRecord team = manager.fetchTeamInfo(teamKey);
            if (team == null) {
                result = tracker.recordFailure(expected);
            } else {
                synchronized (tracker) {
                    boolean current = false;
                    // A different generation means a newer update started after this one. That
                    // newer update wins, and this result is dropped as STALE without touching the
                    // cache.
                    if (expected == tracker.generation) {
                        tracker.dirty = false;
                        current = true;
                    }

                    if (!current) {
                        result = UpdateResult.STALE;
                    } else {
                        // A successful fetch resets the strike count.
                        tracker.strikes = 0;
                        tracker.cached = team;
                        result = UpdateResult.SHOWN;
                    }
                }
            }
        } catch (Exception e) {
            result = tracker.confirmGeneration(expected);
        }

        if (result == UpdateResult.SHOWN || result == UpdateResult.CLEARED) {
            // ScreenUpdateTask kind 2 redraws from tracker.cached on the handler's thread.
            screen.mainHandler.post(new ScreenUpdateTask(screen, (byte) 2));
        }
    }
}
