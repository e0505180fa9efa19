package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action handler for {@link MainScreen}. On the IME done action, and
 * when the screen is not busy, it starts the task selected by {@link #kind}
 * ({@code 0} redeem, {@code 1} confirm transfer, any other value submit bot code).
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final byte kind;
    public final MainScreen owner;

    public EditorActionHandler(MainScreen owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        MainScreen screen = owner;
        // Only the done action is consumed; other actions return false and keep their default
        // handling.
        boolean start = actionId == EditorInfo.IME_ACTION_DONE;
        // While busy, done is still consumed but no second task starts.
        if (start && !screen.isBusy()) {
            switch (kind) {
                case 0: screen.redeemCode(); break;
                case 1: screen.confirmLogin(); break;
                default: screen.submitBotCode(); break;
            }
        }
        return start;
    }
}
