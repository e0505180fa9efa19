/*
 * Enables the button exactly while the compound button is checked and disables it otherwise; a
 * null button is ignored.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

public final class ButtonToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ButtonToggleListener(Button button) {
        this.button = button;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        View view = this.button;
        if (view != null) {
            view.setEnabled(isChecked);
        }
    }
}
