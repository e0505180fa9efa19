/*
 * Adapts an address string into a call to the VPN service's connect method. It passes the
 * request's status, the fixed deadline and the limit, and returns UnitValue.ONE. The flags
 * constructor argument is not stored.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

public final class ServiceCallStep implements Transformer {
   /**
    * Boxed, so it may be null, and it is passed to connect as it is.
    */
   public final Long limit;
   public final RefreshResult request;
   public final WpnVpnService service;
   public final long deadline;

   public ServiceCallStep(WpnVpnService service, RefreshResult request, long deadline, int flags, Long limit) {
      this.service = service;
      this.request = request;
      this.deadline = deadline;
      this.limit = limit;
   }

   @Override
   public final Object transform(Object input) {
      // A non-String input fails here with ClassCastException before connect is called.
      String address = (String)input;
      WpnVpnService service = this.service;
      RefreshResult request = this.request;
      ExecutorService executor = WpnVpnService.singleExecutor;
      Long limit = this.limit;
      service.connect(address, request.status, this.deadline, limit);
      return UnitValue.ONE;
   }
}
