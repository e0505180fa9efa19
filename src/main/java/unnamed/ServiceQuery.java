/*
 * Supplier that returns, on each call, the result of matching the captured key against the VPN
 * service's shared connection lock.
 */
package unnamed;

import lat.yoz.wpn.WpnVpnService;

public final class ServiceQuery implements Supplier {
   public final long key;

   public ServiceQuery(long key) {
      this.key = key;
   }

   @Override
   public final Object get() {
      long key = this.key;
      return WpnVpnService.connectionLock.matches(key);
   }
}
