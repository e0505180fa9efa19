package unnamed;

public final class StatusSupplier implements Supplier {
   public final byte mode;
   public final AccountService client;

   public StatusSupplier(AccountService client, byte mode) {
      this.mode = mode;
      this.client = client;
   }

   @Override
   public final Object get() {
      Object result = null;
      // Mode 0 yields the device keys as current, previous, pending. Any other mode yields the
      // stored label. Both return null when no state is stored.
      switch(this.mode) {
      case 0: {
         MobileState state = this.client.store.read();
         if(state != null) {
            DeviceKeys keys = state.source;
            if(keys != null) {
               result = ListUtil.listOf(new String[]{keys.current, keys.previous, keys.pending});
            }
         }

         return result;
      }
      default: {
         MobileState state = this.client.store.read();
         return state != null ? state.label : result;
      }
      }
   }
}
