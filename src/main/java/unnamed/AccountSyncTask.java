/*
 * Builds a RuDirectResolver from the app store, fetches a package through it and submits a
 * ConnectTask with the result via ApiUtils.submitTask. With fetchRemote set, the label read from
 * SealedAccountStore is passed to fetchPackage; otherwise null. Any exception is swallowed, and
 * with forceRetry it also sets AppState.initialized to false.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

public final class AccountSyncTask implements Runnable {
  public final Context context;
  public final boolean fetchRemote;
  public final boolean forceRetry;
  public AccountSyncTask(Context context, boolean fetchRemote, boolean forceRetry) {
    this.context = context;
    this.fetchRemote = fetchRemote;
    this.forceRetry = forceRetry;
  }
  @Override public final void run() {
    Context c = context;
    boolean remote = fetchRemote;
    boolean force = forceRetry;
    try {
      RuDirectResolver r = new RuDirectResolver(AppState.getStore(c), AppState.unit);
      String label;
      if (remote) {
        String l = null;
        try {
          // A null state leaves the label null, as does a failed read.
          MobileState s = new SealedAccountStore(c).read();
          l = s != null ? s.label : null;
        } catch (Exception ignored) { /* no saved label */ }
        label = l;
      } else { label = null; }
      CacheEntry cached = r.fetchPackage(label, new ActionFunction(c, (byte) 0));
      ExecutorService singleExecutor=WpnVpnService.singleExecutor;
      Supplier command=new ConnectTask(r, cached, force);
      ApiUtils.submitTask(command);
    } catch (Exception ignored) {
      if (force) AppState.initialized = false;
    }
  }
}
