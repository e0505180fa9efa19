/*
 * Tracks networks for one VPN connection generation. Each callback takes
 * WpnVpnService.connectionLock and ignores the event unless the gate is armed and its generation
 * equals this callback's token, so a callback left over from an earlier connection has no effect.
 * Available networks join the shared activeSet and mark the network available in Garledor; lost
 * ones leave it. Every accepted event ends by refreshing the service's DNS servers.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.util.Set;

import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
   public final long token;
   public final WpnVpnService service;

   public VpnNetworkCallback(long token, WpnVpnService service) {
      this.token = token;
      this.service = service;
   }

   @Override
   public final void onAvailable(Network network) {
      network.getClass();
      TokenGate gate = WpnVpnService.connectionLock;
      long curToken = this.token;
      WpnVpnService service = this.service;
      synchronized(gate) {
         if (!gate.armed || gate.generation != curToken) {
            return;
         }

         Set networks = WpnVpnService.activeSet;
         // activeSet has its own monitor, always taken inside the gate lock.
         synchronized (networks) {
            networks.add(network);
         }

         Garledor.setNetworkAvailable(true);
         VpnHelper.updateDnsServers(service);
      }
   }

   @Override
   public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
      network.getClass();
      linkProperties.getClass();
      TokenGate gate = WpnVpnService.connectionLock;
      long curToken = this.token;
      WpnVpnService service = this.service;
      synchronized(gate) {
         if (!gate.armed) {
            return;
         }

         if (gate.generation != curToken) {
            return;
         }

         VpnHelper.updateDnsServers(service);
      }
   }

   @Override
   public final void onLost(Network network) {
      network.getClass();
      TokenGate gate = WpnVpnService.connectionLock;
      long curToken = this.token;
      WpnVpnService service = this.service;
      synchronized(gate) {
         if (!gate.armed || gate.generation != curToken) {
            return;
         }

         Set networks = WpnVpnService.activeSet;
         boolean empty;
         synchronized (networks) {
            networks.remove(network);
            empty = networks.isEmpty();
         }

         // Unavailable is reported only once the set is empty: with two networks up, losing one
         // keeps the network marked available.
         if (empty) {
            Garledor.setNetworkAvailable(false);
         }

         VpnHelper.updateDnsServers(service);
      }
   }
}
