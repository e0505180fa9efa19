/*
 * Handles clicks on the ru-direct switch. Android flips a Switch before it calls the click
 * listener, so isChecked here is the state the user just chose. Turning the switch on is undone at
 * once, and a warning dialog is shown whose positive button carries a DialogClickListener holding
 * the controller and the switch. Turning it off calls VpnHelper.refreshVpnState with false.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Switch;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

public final class RuDirectSwitchListener implements View.OnClickListener {
    public final Switch switchView;
    public final ExtraPanel controller;

    public RuDirectSwitchListener(Switch switchView, ExtraPanel controller) {
        this.switchView = switchView;
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        ExtraPanel ruDirectController = this.controller;
        // This controller's host is the MainActivity, which serves as the dialog context.
        Context activity = (MainActivity) ruDirectController.host;
        Switch toggle = this.switchView;
        if (toggle.isChecked()) {
            toggle.setChecked(false);
            AlertDialog.Builder builderSetPositiveButton = new AlertDialog.Builder(activity).setTitle(R.string.ru_direct_warning_title).setMessage(R.string.ru_direct_warning_body).setPositiveButton(R.string.ru_direct_warning_enable, new DialogClickListener(ruDirectController, toggle, (byte) 1));
            String str = null;
            AlertDialog.Builder builderSetNegativeButton = builderSetPositiveButton.setNegativeButton(R.string.ru_direct_warning_cancel, null);
            String helpUrl = (String) ruDirectController.helpUrl;
            // The extra "more" button is added only when helpUrl is set and shownCheck reports
            // true.
            if (helpUrl != null && (Boolean) ruDirectController.shownCheck.get()) {
                str = helpUrl;
            }
            if (str != null) {
                builderSetNegativeButton.setNeutralButton(R.string.ru_direct_more, new DialogClickListener(ruDirectController, str, (byte) 2));
            }
            AlertDialog dialogShow = builderSetNegativeButton.show();
            DialogRegistry dialogRegistry = DialogRegistry.INSTANCE;
            // The shown dialog is registered in DialogRegistry together with a DismissAction for
            // it.
            dialogRegistry.register(dialogShow, new DismissAction(dialogShow, (byte) 2));
            // Focus starts on the cancel button rather than on the enable button.
            View buttonButton = dialogShow.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (buttonButton != null) {
                buttonButton.requestFocus();
            }
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        VpnHelper.refreshVpnState(applicationContext, false);
    }
}
