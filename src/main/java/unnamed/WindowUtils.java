package unnamed;

import android.view.Window;

public abstract class WindowUtils {
    public static void disableFitsSystemWindows(Window window) {
        // Content is laid out behind the system bars, so views must apply window insets
        // themselves.
        window.setDecorFitsSystemWindows(false);
    }
}
