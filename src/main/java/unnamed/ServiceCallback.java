/*
 * Passes a message to WpnVpnService.logMessage only while connectionLock matches the token
 * captured at construction; otherwise the message is dropped. UnitValue.ONE is returned in both
 * cases.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

public final class ServiceCallback implements Transformer {
    public final long token;

    @Override
    public final Object transform(Object obj) {
        String msg = (String) obj;
        ExecutorService executor = WpnVpnService.singleExecutor;
        // A null message throws NullPointerException before the token is checked.
        msg.getClass();
        if (WpnVpnService.connectionLock.matches(token)) {
            WpnVpnService.logMessage(msg);
        }
        return UnitValue.ONE;
    }

    public ServiceCallback(long token, WpnVpnService service) {
        this.token = token;
    }
}
