package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

import lat.yoz.wpn.R;

public abstract class WindowUtils {
    public static void disableFitsSystemWindows(Window window) {
        // Content is laid out behind the system bars, so views must apply window insets
        // themselves.
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * API 30+: content goes behind the bars, and the bars get dark icons when the theme asks for
     * light bars.
     */
    public static void applySystemBars(Window window) {
        disableFitsSystemWindows(window);
        boolean lightBars = window.getContext().getResources().getBoolean(R.bool.ui_light_bars);
        int lightBarBits = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The decor view's controller: Window.getInsetsController() needs the decor already installed.
        window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(lightBars ? lightBarBits : 0, lightBarBits);
    }
}
