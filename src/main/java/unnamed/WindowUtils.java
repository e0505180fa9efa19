package unnamed;

import android.view.Window;

import lat.yoz.wpn.R;

public abstract class WindowUtils {
    public static void disableFitsSystemWindows(Window window) {
        // Content is laid out behind the system bars, so views must apply window insets
        // themselves.
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * API 30+: content goes behind the bars, and the bars get dark icons when the theme asks for
     * light bars (8 | 16 = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS).
     */
    public static void applySystemBars(Window window) {
        disableFitsSystemWindows(window);
        boolean lightBars = window.getContext().getResources().getBoolean(R.bool.ui_light_bars);
        // The decor view's controller: Window.getInsetsController() needs the decor already installed.
        window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(lightBars ? 24 : 0, 24);
    }
}
