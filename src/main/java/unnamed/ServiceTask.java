/*
 * Runs one of two deferred service actions for a session, chosen by kind: kind 0 calls connect
 * with the stored VPN id, and kind 1 runs a StopServiceTask with the stored reason. Both hold
 * WpnVpnService.connectionLock and act only while its gate is armed and its generation still
 * equals the stored session id. A task queued for a session that has since been replaced or
 * disarmed therefore does nothing.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

public final class ServiceTask implements Runnable {
    public final byte kind;
    public final long sessionId;
    public final WpnVpnService service;
    public final Object payload;

    public ServiceTask(int marker, long sessionId, Long vpnIdValue, WpnVpnService service) {
        this.kind = (byte) 0;
        this.sessionId = sessionId;
        this.service = service;
        this.payload = vpnIdValue;
    }

    public ServiceTask(long sessionId, String reason, WpnVpnService self) {
        this.kind = (byte) 1;
        this.sessionId = sessionId;
        this.service = self;
        this.payload = reason;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                long session = this.sessionId;
                WpnVpnService self = this.service;
                Long vpnId = (Long) this.payload;
                TokenGate tokenGate = WpnVpnService.connectionLock;
                synchronized (tokenGate) {
                    // Only act if this session is still the current one.
                    if (tokenGate.armed && tokenGate.generation == session) {
                        ExecutorService executorService = WpnVpnService.singleExecutor;
                        // connect runs while the lock is still held, receiving null and "error"
                        // along with the session and VPN id.
                        self.connect(null, "error", session, vpnId);
                    }
                }
                return;
            default:
                long session2 = this.sessionId;
                WpnVpnService self2 = this.service;
                String reason = (String) this.payload;
                TokenGate tokenGate2 = WpnVpnService.connectionLock;
                // The stop task is built before locking but runs only inside the lock, after the
                // same armed and generation check.
                Supplier callback = new StopServiceTask(session2, reason, self2);
                synchronized (tokenGate2) {
                    if (tokenGate2.armed && tokenGate2.generation == session2) {
                        callback.get();
                    }
                }
                return;
        }
    }
}
