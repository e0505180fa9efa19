/*
 * Registers a back-invocation handler with an Android dispatcher at priority 0, the default
 * priority.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeHandler callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
