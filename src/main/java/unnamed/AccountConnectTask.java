/*
 * Runs one connect attempt off the main thread. It first checks that the operation id still holds
 * connectionLock, then checks account access and decides whether a config may be fetched. When it
 * may, it requests the config and hands all results to a ConnectFinishTask on singleExecutor. A
 * request from a package skips the device headers and the fetch. Any exception instead sets shared
 * flags for a device limit or missing links and reports a short error label through notifyError
 * with the same opId, so no finish task is queued.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

public final class AccountConnectTask implements Runnable {
    public final ExtraPanel listener;
    public final int mode;
    public final long opId;
    public final AtomicReference outcome;
    public final RefreshResult pending;
    public final Long startId;
    public final WpnVpnService service;

    public AccountConnectTask(WpnVpnService wpnVpnService, long opId, RefreshResult connectRequest, int mode, ExtraPanel extraPanel, AtomicReference atomicReference, Long startId) {
        this.service = wpnVpnService;
        this.opId = opId;
        this.pending = connectRequest;
        this.mode = mode;
        this.listener = extraPanel;
        this.outcome = atomicReference;
        this.startId = startId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WpnVpnService wpnVpnService = this.service;
        long opId = this.opId;
        RefreshResult pending = this.pending;
        int mode = this.mode;
        ExtraPanel listener = this.listener;
        AtomicReference outcome = this.outcome;
        Long startId = this.startId;
        // When connectionLock no longer matches opId, the whole task is skipped and nothing is
        // reported.
        if (WpnVpnService.connectionLock.matches(opId)) {
            boolean deviceLimit = false;
            try {
                AccountService account = AccountState.INSTANCE.getAccountService(wpnVpnService);
                // Package requests use an empty header map, so neither the fetch nor the finish
                // task gets device headers.
                Map headers = pending.fromPackage ? EmptyMapHolder.EMPTY : ApiUtils.buildDeviceHeaders(wpnVpnService);
                boolean offline = pending.fromPackage;
                // The first argument is true only for a package request that carries a config, and
                // the second is true for every non-package request. Any exception from here skips
                // the fetch and goes to the error branch.
                account.checkAccess(offline && pending.config != null, !offline);
                boolean ready;
                if (!pending.fromPackage) {
                    synchronized (account.lock) {
                        // When links are needed the attempt still counts as ready; otherwise
                        // readiness depends on the stored session.
                        if (account.isLinkNeeded()) {
                            ready = true;
                        } else {
                            MobileState session;
                            try {
                                session = account.store.read();
                            } catch (Exception e) {
                                // an unreadable session counts as no session
                                session = null;
                            }
                            // Ready needs a readable session that came from a code and has no links.
                            ready = session != null && session.verified && session.carrier == null;
                        }
                    }
                } else {
                    ready = false;
                }
                String config = null;
                if (ready) {
                    // The candidate is kept only if its summary does not start with "error".
                    // Otherwise config stays null while ready is still passed on as true.
                    String candidate = account.sendRequest(WpnVpnService.getVersion(), headers);
                    String summary = Garledor.summary(candidate);
                    if (!summary.startsWith("error")) {
                        config = candidate;
                    }
                }
                // The finish step runs on singleExecutor, not on this thread, and gets ready, a
                // possibly null config, the same headers and startId.
                WpnVpnService.singleExecutor.execute(new ConnectFinishTask(pending, listener, opId, wpnVpnService, mode, ready, config, outcome, headers, startId));
            } catch (Exception e) {
                // Only a WpnException of type DEVICE_LIMIT counts as a device limit.
                if (e instanceof WpnException && ((WpnException) e).type == ErrorCode.DEVICE_LIMIT) {
                    deviceLimit = true;
                }
                if (deviceLimit) {
                    AccountState.deviceLimitReached = true;
                }
                boolean linksNeeded = e instanceof LinksNeededException;
                if (linksNeeded) {
                    AppState.transferWarning = true;
                }
                // Label priority: device limit, links needed, session expired, then generic. The
                // flags set above are not cleared here.
                wpnVpnService.notifyError(deviceLimit ? "device limit" : linksNeeded ? "links needed" : e instanceof SecureStorageException ? "secure storage unavailable" : "account not ready", opId);
            }
        }
    }
}
