/*
 * A dialog button listener that calls the stored action when clicked and throws its return value
 * away. Neither the dialog nor the index of the clicked button is read.
 */
package unnamed;

import android.content.DialogInterface;

/** The positive button of MainScreen.showConfirm: runs the confirmed action. */
public final class ConfirmClick implements DialogInterface.OnClickListener {
    public final Supplier action;
    public final byte kind;

    public ConfirmClick(Supplier action, byte kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        action.get();
    }
}
