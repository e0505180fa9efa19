package unnamed;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainScreen host;
    public final ConfirmEvent callback;

    public DialogCancelListener(MainScreen host, ConfirmEvent callback) {
        this.host = host;
        this.callback = callback;
    }

    /**
     * Cancelling the dialog, for example by pressing back, finishes the bot request for this
     * callback.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        host.finishBotRequest(callback);
    }
}
