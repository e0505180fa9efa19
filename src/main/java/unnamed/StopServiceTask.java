/*
 * Logs "error: " plus the message, then hands a kind-7 KindedTask for the service to
 * connectionLock.tryConsume under the boxed request id. Finally it stops the service for its own
 * start id.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

/** Logs an error and stops the service. */
public final class StopServiceTask implements Supplier {
    public final long requestId;
    public final String message;
    public final WpnVpnService service;

    public StopServiceTask(long requestId, String message, WpnVpnService service) {
        this.requestId = requestId;
        this.message = message;
        this.service = service;
    }

    @Override
    public final Object get() {
        ExecutorService executor = WpnVpnService.singleExecutor;
        String iopScope = this.message;
        WpnVpnService service = this.service;
        long connectionId = this.requestId;
        WpnVpnService.logMessage("error: ".concat(iopScope));
        Long boxedId = connectionId;
        WpnVpnService.connectionLock.tryConsume(boxedId, new KindedTask(service, (byte) 7));
        // stopSelfResult succeeds only if startId is the newest start request; only then is the
        // foreground notification removed (flag 1, STOP_FOREGROUND_REMOVE).
        if (service.stopSelfResult(service.startId)) {
            service.stopForeground(1);
        }
        return UnitValue.ONE;
    }
}
