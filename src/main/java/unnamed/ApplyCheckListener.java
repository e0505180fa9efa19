/*
 * Handles a dialog button by acting only when the check box is ticked. It then passes a
 * VpnStateAction of kind 2 to the presenter's listener, and after that asks the applier to
 * possibly prompt a connect in APPLY mode. An unticked box does nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;

public final class ApplyCheckListener implements DialogInterface.OnClickListener {
   public final CheckBox checkBox;
   public final DialogController applier;
   public final SessionManager presenter;

   public ApplyCheckListener(CheckBox checkBox, SessionManager presenter, DialogController applier) {
      this.checkBox = checkBox;
      this.presenter = presenter;
      this.applier = applier;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if(this.checkBox.isChecked()) {
         SessionManager presenter = this.presenter;
         presenter.listener.transform(new VpnStateAction(presenter, (byte)2));
         this.applier.maybePromptConnect(true, ApplyMode.APPLY);
      }

   }
}
