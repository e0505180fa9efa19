/*
 * Method-reference transformer called with an account id. When the id matches
 * AccountState.sequence, it records the id on MainActivity, logs the request, and then either
 * launches the system consent screen or reports VPN_OK and starts the pending connection.
 */
package unnamed;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.MainActivity;

// Starts the VPN connection, asking for VPN consent first when it is still needed.
public final class VpnConnectAction extends MethodReference implements Transformer {

   @Override
   public final Object transform(Object input) {
      long accountId = ((Number) input).longValue();
      MainActivity activity = (MainActivity) this.receiver;
      activity.getClass();
      // A request whose account id does not match AccountState.sequence is ignored.
      if (AccountState.sequence.matches(accountId)) {
         activity.pendingAccountId = accountId;
         Log.i("wpn", "connect requested");
         DebugLog log = DebugLog.INSTANCE;
         log.add("connect requested");
         // VpnService.prepare returns null when consent was already given. Otherwise the returned
         // intent is started with request code 1.
         Intent consent = VpnService.prepare(activity);
         if (consent != null) {
            Log.i("wpn", "asking for VPN consent");
            log.add("asking for VPN consent");
            activity.startActivityForResult(consent, 1);
         } else {
            ExecutorService executor = FunnelReporter.executor;
            // VPN_OK is queued before the connection starts.
            FunnelReporter.enqueueOnce(activity, FunnelEvent.VPN_OK);
            activity.startPendingConnection();
         }
      }

      return UnitValue.ONE;
   }

   public VpnConnectAction(int arity, Object receiver, Class owner, String name, String signature, int flags) {
      super(arity, receiver, owner, name, signature, flags);
   }
}
