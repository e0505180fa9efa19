/*
 * Runs one forced server check through VpnHelper.checkAndUpdate, using the shared account service.
 * kind is stored, but both kinds run the same call.
 */
package unnamed;

import android.content.Context;

/**
 * Fetches the ru-direct list again when the stored one cannot be used: kind 0 when the core starts
 * with a missing or damaged list, kind 1 when ru-direct is switched on and the stored list is not
 * valid now. Both force the server check (VpnHelper.checkAndUpdate), which restarts the core when
 * the list changes. Runs on AppExecutors.executor, off the caller's thread.
 */
public final class EnsureResourcesTask implements Runnable {
    public final Context context;
    public final byte kind;

    public EnsureResourcesTask(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            // getAccountService may build the service on this worker thread if none exists yet.
            // The true argument forces the check even when it would otherwise be skipped.
            VpnHelper.checkAndUpdate(this.context, AccountState.INSTANCE.getAccountService(this.context), true);
        } catch (Exception ignored) {
            // The next start or switch schedules another attempt.
        }
    }
}
