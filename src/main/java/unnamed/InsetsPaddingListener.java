/*
 * Pads a view by its window insets so its content clears the system bars. From API 30 it uses the
 * union of system-bar, display-cutout and IME insets; below that it uses the legacy system-window
 * insets. The insets are returned unchanged, so they are not consumed here.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets safe;
        if (Build.VERSION.SDK_INT >= 30) {
            safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
        } else {
            safe = Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
    }
}
