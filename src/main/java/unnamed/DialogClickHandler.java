package unnamed;

import android.content.DialogInterface;

/**
 * Kind 0 finishes (cancels) the bot request for the event. Any other kind starts a refresh for the event, but
 * only if it is still the pending one.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final byte kind;
    public final MainScreen host;
    public final ConfirmEvent target;

    public DialogClickHandler(MainScreen mainScreen, ConfirmEvent confirmEvent, byte b) {
        this.kind = b;
        this.host = mainScreen;
        this.target = confirmEvent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                this.host.finishBotRequest(this.target);
                return;
            default:
                MainScreen mainScreen = this.host;
                ConfirmEvent confirmEvent = this.target;
                AccountState accountState = AccountState.INSTANCE;
                // Identity check: a click for a superseded event does nothing. So does a click
                // while the screen is busy or finished.
                if (AccountState.pendingConfirm == confirmEvent && !mainScreen.isBusy()) {
                    if (mainScreen.formsHidden) {
                        return;
                    }
                    mainScreen.clearSession();
                    MainScreen.startRefresh(mainScreen, new ActionDispatcher(mainScreen, confirmEvent, (byte) 4), null, null, 6);
                    return;
                }
                return;
        }
    }
}
