package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;

import java.util.Set;

import lat.yoz.wpn.R;

/**
 * Handles a click on the abroad switch. The switch is put back first, and the chosen action then
 * decides the final state, either directly or through a dialog.
 */
public final class AbroadSwitchListener implements View.OnClickListener {
    public final Switch switchView;
    public final SessionManager viewModel;
    public final DialogController dialogHost;

    public AbroadSwitchListener(Switch switchView, SessionManager viewModel, DialogController dialogHost) {
        this.switchView = switchView;
        this.viewModel = viewModel;
        this.dialogHost = dialogHost;
    }

    @Override
    public final void onClick(View view) {
        Switch switchView = this.switchView;
        // By the time onClick runs, isChecked already shows the state the user asked for, so this
        // is the requested new state.
        boolean turnOn = switchView.isChecked();

        // Restore the switch to its previous state.
        switchView.setChecked(!turnOn);

        SessionManager viewModel = this.viewModel;
        Set entries = NetworkParsers.VALID_STATES;
        CacheState info = viewModel.store.getSettings();
        boolean directEnabled = ((SettingsStore) viewModel.validator.get()).isEnabled();
        ApplyMode apply = ApplyMode.APPLY;
        ApplyMode action;
        // Turning on while ru-direct is on asks to switch. Turning on before consent
        // version 1 asks for consent. Otherwise, and always when turning off, the change is
        // applied.
        if (turnOn) {
            if (directEnabled) {
                action = ApplyMode.SWITCH;
            } else if (info.consent < 1) {
                action = ApplyMode.CONSENT;
            } else {
                action = apply;
            }
        } else {
            action = apply;
        }
        if (action == apply) {
            viewModel.listener.transform(new AbroadToggleTask(viewModel, turnOn, (byte) 0));
        }
        // Dispatch uses the declaration order of ApplyMode: 0 shows the confirmation dialog, 1
        // requests consent, and 2 or 3 go to maybePromptConnect. Reordering the enum changes which
        // branch runs.
        int ordinal = action.ordinal();
        DialogController dialogHost = this.dialogHost;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2 && ordinal != 3) {
                    throw new AppRuntimeException();
                }
                dialogHost.maybePromptConnect(turnOn, action);
                return;
            }
            dialogHost.showConsent(viewModel);
            return;
        }
        // getButton(-2) is DialogInterface.BUTTON_NEGATIVE, so the cancel button takes focus by
        // default.
        View button = new AlertDialog.Builder(dialogHost.activity).setTitle(R.string.abroad_switch_title)
                .setMessage(R.string.abroad_switch_body)
                .setPositiveButton(R.string.abroad_switch_enable, new DialogClickListener(viewModel, dialogHost, (byte) 0))
                .setNegativeButton(R.string.abroad_switch_cancel, null).show().getButton(-2);
        if (button != null) {
            button.requestFocus();
        }
    }
}
