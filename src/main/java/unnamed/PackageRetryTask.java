/*
 * Runs steps of the VPN connect path on executors, each tied to one connection generation id. Kind
 * 2 checks that the id is still current and that VPN consent is granted, builds a session
 * controller from the sealed account store, publishes it and refreshes it. It then queues either a
 * kind 1 task or an AccountConnectTask. Kinds 0 and 1 submit a request step for a refreshed
 * snapshot's server. Failures go to notifyError or are handed on as a queued ServiceTask, and
 * shared state lives in WpnVpnService.session and connectionLock.
 */
package unnamed;

import android.net.VpnService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.WpnVpnService;

/**
 * Mode is fixed by the constructor. Kinds 0 and 1 take a RefreshResult and kind 2 an
 * AtomicReference. The first and third constructors differ only in argument order, which alone
 * selects kind 1 or 0.
 */
public final class PackageRetryTask implements Runnable {
    public final byte kind;
    public final WpnVpnService service;
    /**
     * Connection generation this task belongs to; it is compared with connectionLock and passed to
     * error reports and follow-up tasks, together with attempt and deadline, which are only
     * forwarded.
     */
    public final long id;
    public final int attempt;
    public final Long deadline;
    public final Object target;

    public PackageRetryTask(RefreshResult snapshot, WpnVpnService wpnVpnService, long j, int i, Long l) {
        this.kind = (byte) 1;
        this.target = snapshot;
        this.service = wpnVpnService;
        this.id = j;
        this.attempt = i;
        this.deadline = l;
    }

    public PackageRetryTask(WpnVpnService wpnVpnService, long j, int i, Long l, AtomicReference atomicReference) {
        this.kind = (byte) 2;
        this.service = wpnVpnService;
        this.id = j;
        this.attempt = i;
        this.deadline = l;
        this.target = atomicReference;
    }

    public PackageRetryTask(WpnVpnService wpnVpnService, RefreshResult snapshot, long j, int i, Long l) {
        this.kind = (byte) 0;
        this.service = wpnVpnService;
        this.target = snapshot;
        this.id = j;
        this.attempt = i;
        this.deadline = l;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                WpnVpnService wpnVpnService = this.service;
                RefreshResult snapshot = (RefreshResult) this.target;
                long j = this.id;
                int i = this.attempt;
                Long l = this.deadline;
                ExecutorService executorService = WpnVpnService.singleExecutor;
                // Runs the snapshot's server through submitTransform with a request callback. Any
                // exception is reported against this id.
                try {
                    // ServiceCallStep gets the same id, attempt and deadline, so later steps stay
                    // tied to this generation.
                    ServiceCallStep callback = new ServiceCallStep(wpnVpnService, snapshot, j, i, l);
                    StateStore updateController = snapshot.store;
                    ServerEntry server = snapshot.server;
                    MultiTask task = new MultiTask(callback, snapshot, (byte) 3);
                    updateController.owner.submitTransform(updateController, new ApiTask(server, updateController, task, (byte) 5));
                } catch (Exception e) {
                    wpnVpnService.notifyError("package changed; retry", j);
                }
                return;
            }
            case 1: {
                RefreshResult snapshot = (RefreshResult) this.target;
                WpnVpnService wpnVpnService2 = this.service;
                long j2 = this.id;
                int i2 = this.attempt;
                Long l2 = this.deadline;
                ExecutorService executorService2 = WpnVpnService.singleExecutor;
                // Same path as kind 0, with a different error text.
                try {
                    ServiceCallStep callback = new ServiceCallStep(wpnVpnService2, snapshot, j2, i2, l2);
                    StateStore updateController2 = snapshot.store;
                    ServerEntry server = snapshot.server;
                    MultiTask task = new MultiTask(callback, snapshot, (byte) 3);
                    updateController2.owner.submitTransform(updateController2, new ApiTask(server, updateController2, task, (byte) 5));
                } catch (Exception e2) {
                    wpnVpnService2.notifyError("package unavailable", j2);
                }
                return;
            }
            default: {
                WpnVpnService wpnVpnService3 = this.service;
                long j3 = this.id;
                int i3 = this.attempt;
                Long l3 = this.deadline;
                AtomicReference atomicReference = (AtomicReference) this.target;
                TokenGate tokenGate = WpnVpnService.connectionLock;
                // A task whose id is no longer the current generation does nothing, so stale work
                // from an earlier connect is dropped.
                if (tokenGate.matches(j3)) {
                    // VpnService.prepare returns a non-null Intent when the user has not yet
                    // consented; here that only produces an error report, and nothing else runs.
                    if (VpnService.prepare(wpnVpnService3) != null) {
                        wpnVpnService3.notifyError("VPN consent needed", j3);
                    } else {
                        ExtraPanel ruDirectController;
                        try {
                            GuardedAction guard = new GuardedAction(tokenGate, j3);
                            SealedAccountStore sealedAccountStore = new SealedAccountStore(wpnVpnService3);
                            // The StateStore comes from a kind 6 MultiTask over the sealed store,
                            // invoked through a guard bound to this generation.
                            StateStore updateController3 = (StateStore) guard.invoke(new MultiTask(sealedAccountStore, guard, (byte) 6));
                            ruDirectController = new ExtraPanel(updateController3,
                                    new MethodReference(0, PackageSettingsFactory.FACTORY, PackageSettingsFactory.class, "fromBuild",
                                    "fromBuild()Llat/yoz/wpn/PackageSettings;", 0, (byte) 3),
                                    new ActionDispatcher(updateController3, wpnVpnService3, (byte) 7));
                            try {
                                // Publish the session only if this generation is still the live one
                                synchronized (tokenGate) {
                                    // A disarmed gate or a newer generation makes this throw; the
                                    // catch below calls resetPending on the unpublished controller
                                    // and rethrows, and the outer catch then queues a ServiceTask.
                                    if (!tokenGate.armed || tokenGate.generation != j3) {
                                        throw new AuthException((byte) 2);
                                    }
                                    WpnVpnService.session = ruDirectController;
                                }
                            } catch (Exception e4) {
                                ruDirectController.resetPending();
                                throw e4;
                            }
                        } catch (Exception e5) {
                            // Any failure while reading storage or building or publishing the
                            // session hands over to a ServiceTask on the single executor with the
                            // same attempt, id and deadline, and ends this task.
                            WpnVpnService.singleExecutor.execute(new ServiceTask(i3, j3, l3, wpnVpnService3));
                            return;
                        }
                        RefreshResult refresh;
                        try {
                            // Refresh failures take the same ServiceTask path; the published
                            // session is not cleared here.
                            refresh = ruDirectController.refresh(new VpnTask((byte) 15));
                        } catch (Exception e3) {
                            WpnVpnService.singleExecutor.execute(new ServiceTask(i3, j3, l3, wpnVpnService3));
                            return;
                        }
                        // A refresh that came from the package with no error goes to a kind 1 task
                        // on the single executor, with RefreshResult first in the constructor.
                        // Anything else goes to AccountConnectTask on the shared AppExecutors
                        // executor, together with the controller and the state reference.
                        if (refresh.fromPackage && refresh.error == null) {
                            WpnVpnService.singleExecutor.execute(new PackageRetryTask(refresh, wpnVpnService3, j3, i3, l3));
                        } else {
                            AppExecutors.executor.execute(new AccountConnectTask(wpnVpnService3, j3, refresh, i3, ruDirectController, atomicReference, l3));
                        }
                    }
                }
                return;
            }
        }
    }
}
