/*
 * Keeps the enabled setting in RuAbroadStore in step with account fetching, retry scheduling and
 * change notification. update and refresh call fetch, which resolves the account state through a
 * Resolver and schedules retries on the scheduler. Actions run through runTracked, and
 * publishIfChanged bumps version when the stored settings differ from lastState. running, version
 * and lastState are volatile, while nesting and the retry counters are plain ints.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionManager {
    public final StatelessDispatcher listener;
    public int nesting;
    public final ScheduleAction scheduler;
    public final ContextSupplier validator;
    public final AtomicInteger generation = new AtomicInteger();
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public int pollRetries = 0;
    public int dataRetries = 0;
    public volatile boolean running = false;
    public volatile int version = 0;
    public volatile CacheState lastState;

    public SessionManager(RuAbroadStore ruAbroadStore, ContextSupplier provider, ContextSupplier provider2, VpnTask action, VpnTask action2, ContextSupplier provider3, ScheduleAction scheduleAction, StatelessDispatcher actionDispatcher) {
        this.store = ruAbroadStore;
        this.accountSource = provider;
        this.fallback = provider2;
        this.readySignal = action;
        this.flusher = action2;
        this.validator = provider3;
        this.scheduler = scheduleAction;
        this.listener = actionDispatcher;
        this.lastState = ruAbroadStore.getSettings();
    }

    public final void update(boolean enabled, Integer level) {
        // The change goes ahead if verifyAccess passes, or if disabling while already disabled;
        // otherwise only a publish check runs.
        if (!((!enabled && !store.getSettings().enabled) || verifyAccess())) { publishIfChanged(); return; }
        try {
            synchronized (store.state.lock) {
                CacheState cur = store.getSettings();
                int newLevel = level != null ? level : cur.consent;
                int counter = cur.revision;
                // revision grows only when the enabled flag flips: enabled false with revision 4,
                // update(true, null) stores 5, and a repeated call keeps 5; a null level keeps the
                // stored consent.
                if (cur.enabled != enabled) ++counter;
                store.saveSettings(CacheState.copy(cur, enabled, null, null, null, newLevel, counter, 10));
            }
        } catch (Exception e) { publishIfChanged(); return; }
        if (!enabled) {
            runTracked(new VpnStateAction(this, (byte) 0));
            publishIfChanged();
            return;
        }
        publishIfChanged();
        // Resetting dataRetries first gives a new enable the full budget of 30 pending-state
        // retries.
        dataRetries = 0;
        AbroadState acct = (AbroadState) fetch().first;
        if (acct instanceof UnavailableState) runTracked(new VpnStateAction(this, (byte) 5));
        else fallback.get();
        publishIfChanged();
    }

    public final boolean verifyAccess() {
        try {
            SettingsStore ss = (SettingsStore) validator.get();
            // The store is read again after refreshVpnState; access passes only if it no longer
            // reports enabled, and any exception counts as failure.
            if (ss.isEnabled()) {
                VpnHelper.refreshVpnState(ss.context, false);
                if (ss.isEnabled()) return false;
                if (ss.isEnabled()) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void refresh() {
        // The enabled flag is read before fetch, so the choice between action 5 and fallback uses
        // the state at the start of the call.
        boolean renew = store.getSettings().enabled;
        ConnectParams params = fetch();
        AbroadState acct = (AbroadState) params.first;
        boolean apply = (Boolean) params.second;
        if (apply) {
            if (renew && acct instanceof UnavailableState) runTracked(new VpnStateAction(this, (byte) 5));
            else fallback.get();
        }
        publishIfChanged();
    }

    public final void runTracked(Supplier action) {
        // nesting lets tracked actions nest: running returns to false only when the outermost call
        // ends, and finally restores it even on exceptions; version changes on both entry and
        // exit.
        ++nesting; running = true; ++version;
        try { action.get(); }
        finally { --nesting; running = nesting > 0; ++version; }
    }

    public final void publishIfChanged() {
        if (running) return;
        CacheState s = store.getSettings();
        if (!s.equals(lastState)) { lastState = s; ++version; }
    }

    public final void awaitReady() {
        // Busy-waits without sleeping until the signal is true; isInterrupted does not clear the
        // interrupt flag, so callers still see it.
        while (!(Boolean) readySignal.get() && !Thread.currentThread().isInterrupted()) {}
    }

    public final ConnectParams fetch() {
        RuDirectResolver client = (RuDirectResolver) accountSource.get();
        // Returns (null, false) without resolving when there is no client or no stored session, or
        // when the setting is enabled but access fails.
        if (client == null || !hasAccessToken(client)) return new ConnectParams(null, false);
        if (store.getSettings().enabled && !verifyAccess()) return new ConnectParams(null, false);
        Resolver dataSource = new Resolver(new KindedTask(client, (byte) 1), new MultiFunction(client, (byte) 0), store);
        ConnectParams result;
        try { result = dataSource.resolve(); }
        catch (Exception e) {
            // Only UNAUTHORIZED, REVOKED, or a storage error after the session has vanished mark
            // the manager failed; other errors just yield an empty result.
            if ((e instanceof WpnException && (((WpnException) e).type == ErrorCode.UNAUTHORIZED || ((WpnException) e).type == ErrorCode.REVOKED)) || (e instanceof SecureStorageException && !hasAccessToken(client))) {
                awaitReady(); failed.set(true); ++version;
            }
            return new ConnectParams(null, false);
        }
        if (result.first instanceof UnavailableState) { try { flusher.get(); } catch (Exception flushEx) {} }
        if (!dataSource.syncFailed) pollRetries = 0;
        else if (pollRetries < 10) { ++pollRetries; scheduler.apply(30L, new CounterTask(this, generation.get(), (byte) 1)); }
        if (!VpnHelper.equalsNullSafe(result.first, PendingState.INSTANCE)) dataRetries = 0;
        else if (dataRetries < 30) { ++dataRetries; scheduler.apply(10L, new CounterTask(this, generation.get(), (byte) 1)); }
        return result;
    }

    // A failing token lookup counts as no token
    private static boolean hasAccessToken(RuDirectResolver client) {
        try {
            return ((AccountService) client.target).getStoredSession() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public final RuAbroadStore store;
    public final ContextSupplier accountSource;
    public final ContextSupplier fallback;
    public final VpnTask readySignal;
    public final VpnTask flusher;
}
