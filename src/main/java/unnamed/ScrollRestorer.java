/*
 * One-shot pre-draw listener that scrolls a ScrollView to a saved vertical position just before it
 * is drawn, then removes itself.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class ScrollRestorer implements ViewTreeObserver.OnPreDrawListener {
    public final ScrollView scrollView;
    public final int scrollY;

    public ScrollRestorer(ScrollView scrollView, int scrollY) {
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }

    @Override
    public final boolean onPreDraw() {
        ViewTreeObserver observer = this.scrollView.getViewTreeObserver();
        // removeOnPreDrawListener throws on an observer that is no longer alive, so the observer
        // is checked first.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }

        this.scrollView.scrollTo(0, this.scrollY);
        // Returning true lets the current frame draw.
        return true;
    }
}
