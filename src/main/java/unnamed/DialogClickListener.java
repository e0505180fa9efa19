/*
 * Routes one dialog button click by its mode byte and casts first and second to the types that
 * mode expects. Mode 0 checks access and consent for a session, then either shows the consent
 * dialog or goes on to the connect prompt. Mode 1 turns the given switch on and refreshes the VPN
 * state when the app is not enabled. Any other mode opens the link held in second through the
 * panel.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Switch;

import java.util.Set;

import lat.yoz.wpn.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. first and second must match that branch's casts, or a
     * ClassCastException follows.
     */
    public final byte mode;
    public final Object first;
    public final Object second;

    public DialogClickListener(Object obj, Object obj2, byte mode) {
        this.mode = mode;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ApplyMode applyMode;
        switch (this.mode) {
            case 0: {
                SessionManager sessionManager = (SessionManager) this.first;
                DialogController abroadController = (DialogController) this.second;
                // Failed access gives NONE and goes straight to maybePromptConnect.
                if (!sessionManager.verifyAccess()) {
                    applyMode = ApplyMode.NONE;
                } else {
                    Set validStates = NetworkParsers.VALID_STATES;
                    int consentLevel = sessionManager.store.getSettings().consent;
                    // A consent level below 1, such as 0, means consent is still needed.
                    if (consentLevel < 1) {
                        applyMode = ApplyMode.CONSENT;
                    } else {
                        applyMode = ApplyMode.APPLY;
                    }
                    if (applyMode == ApplyMode.APPLY) {
                        // The session task is posted before the connect prompt.
                        sessionManager.listener.transform(new VpnStateAction(sessionManager, (byte) 4));
                    }
                }
                // Only CONSENT shows the consent dialog. Every other mode goes on to the connect
                // prompt with that mode.
                if (applyMode == ApplyMode.CONSENT) {
                    abroadController.showConsent(sessionManager);
                } else {
                    abroadController.maybePromptConnect(true, applyMode);
                }
                return;
            }
            case 1: {
                ExtraPanel extraPanel = (ExtraPanel) this.first;
                Switch toggle = (Switch) this.second;
                Context host = (MainActivity) extraPanel.host;
                Context applicationContext = host.getApplicationContext();
                // Nothing happens when the app is already enabled.
                if (!AppState.isEnabled(applicationContext)) {
                    toggle.setChecked(true);
                    Context applicationContext1 = host.getApplicationContext();
                    VpnHelper.refreshVpnState(applicationContext1, true);
                }
                return;
            }
            // Every mode other than 0 and 1 lands here, with second used as the link string.
            default:
                ((ExtraPanel) this.first).openLink((String) this.second);
                return;
        }
    }
}
