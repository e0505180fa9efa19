/*
 * Forwards the platform's back-invoked callback to the host screen's handleBack method.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackInvokeHandler implements OnBackInvokedCallback {
  public final MainScreen host;

  public BackInvokeHandler(MainScreen host) {
    this.host = host;
  }

  @Override
  public final void onBackInvoked() {
    var h = host;
    h.handleBack();
  }
}
