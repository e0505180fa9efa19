/*
 * Runnable that applies one screen change chosen by kind, usually posted to the screen's main
 * handler. Kinds 0 and 4 clear the bot session, 1 sets tgLinkDismissed, 2 redraws from the
 * tracker's cached team, 3 asks about notifications in a dialog, and any other kind does
 * first-time setup. Most changes are skipped while the forms are hidden.
 */
package unnamed;

import android.app.AlertDialog;

import lat.yoz.wpn.R;

public final class ScreenUpdateTask implements Runnable {
    public final byte kind;
    public final MainScreen screen;

    public ScreenUpdateTask(MainScreen screen, byte kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (!this.screen.formsHidden) {
                    this.screen.clearBotSession();
                }

                return;
            case 1:
                // This kind runs even while the forms are hidden.
                this.screen.tgLinkDismissed = true;
                return;
            case 2: {
                StrikeTracker tracker = this.screen.vpnSession;
                TeamRecord team = tracker != null ? tracker.cached : null;
                // With a cached team the VPN state is updated, and without one the notifications
                // are cancelled. Either way this happens even when the forms are hidden.
                if (team != null) {
                    this.screen.updateVpnState((Boolean) this.screen.shownSource.get());
                } else {
                    this.screen.cancelNotifications();
                }

                if (!this.screen.formsHidden) {
                    // Only the redraw and the notification-ask flag wait for visible forms.
                    this.screen.pendingNotifyAsk = true;
                    this.screen.updateScreen();
                }

                return;
            }
            case 3:
                if (!this.screen.formsHidden) {
                    // The negative button has no listener, so "later" just closes the dialog.
                    new AlertDialog.Builder(this.screen.activity).setMessage(R.string.trial_notify_ask)
                            .setNegativeButton(R.string.trial_notify_later, null)
                            .setPositiveButton(R.string.trial_notify_allow, new PermissionClickListener(this.screen, (byte) 1))
                            .show();
                }

                return;
            case 4:
                if (!this.screen.formsHidden) {
                    this.screen.clearBotSession();
                }

                return;
            default:
                // The initialized flag makes this run at most once per screen.
                if (!this.screen.formsHidden && !this.screen.initialized) {
                    this.screen.initialized = true;
                    this.screen.loggedIn = true;
                    this.screen.updateScreen();
                }
        }
    }
}
