/*
 * Finishes a connect on the worker thread. It first checks that its operation id still owns
 * WpnVpnService.connectionLock, then asks ResolveTask for a subscription string and hands the
 * result to ServiceCallStep. When no string comes back, it falls back to PackageRetryTask. Every
 * step receives the same service, pending result, operation id, mode and start id, so all later
 * checks compare against the same operation.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.WpnVpnService;

/**
 * Second half of a connect, after AccountConnectTask: resolves the subscription and connects with
 * it. A ready account's config is used as given (ResolveTask's manual link); otherwise the
 * subscription is fetched from the stored links.
 */
public final class ConnectFinishTask implements Runnable {
    public final RefreshResult pending;
    public final ExtraPanel listener;
    /**
     * Compared with WpnVpnService.connectionLock before any work, and passed on, so each later
     * step can make the same check.
     */
    public final long opId;
    public final WpnVpnService service;
    public final int mode;
    public final boolean ready;
    public final String config;
    public final AtomicReference outcome;
    public final Map headers;
    public final Long startId;

    public ConnectFinishTask(RefreshResult pending, ExtraPanel listener, long opId, WpnVpnService service, int mode, boolean ready, String config, AtomicReference outcome, Map headers, Long startId) {
        this.pending = pending;
        this.listener = listener;
        this.opId = opId;
        this.service = service;
        this.mode = mode;
        this.ready = ready;
        this.config = config;
        this.outcome = outcome;
        this.headers = headers;
        this.startId = startId;
    }

    @Override
    public final void run() {
        // A superseded operation does nothing.
        if (!WpnVpnService.connectionLock.matches(this.opId)) {
            return;
        }
        // ResolveTask runs here, synchronously through get, on the thread that runs this task. Its
        // result is either the subscription text or null.
        String resolved = (String) new ResolveTask(this.ready, this.config, this.service, this.opId, this.outcome, this.headers).get();
        if (resolved != null) {
            new ServiceCallStep(this.service, this.pending, this.opId, this.mode, this.startId).transform(resolved);
        } else {
            // Without a subscription the stored package's config is tried (kind 0), checked
            // against the store it was read from; with none either, connect reports it.
            new PackageRetryTask(this.service, this.pending, this.opId, this.mode, this.startId).run();
        }
    }
}
