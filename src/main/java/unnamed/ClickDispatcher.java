/*
 * Adapts a Supplier to a click listener: each click calls the Supplier's get and ignores its
 * result.
 */
package unnamed;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final Supplier action;

    public ClickDispatcher(Supplier action) {
        this.action = action;
    }

    @Override
    public final void onClick(View it) {
        this.action.get();
    }
}
