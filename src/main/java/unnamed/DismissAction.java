/*
 * Supplier that dismisses the wrapped dialog each time get is called and returns UnitValue.ONE.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;

public final class DismissAction implements Supplier {
   public final byte mode;
   public final AlertDialog dialog;

   public DismissAction(AlertDialog dialog, byte mode) {
      this.mode = mode;
      this.dialog = dialog;
   }

   @Override
   public final Object get() {
      Dialog dialog = this.dialog;
      // All three branches do the same thing, so the mode value has no effect on the result.
      switch(this.mode) {
      case 0:
         dialog.dismiss();
         return UnitValue.ONE;
      case 1:
         dialog.dismiss();
         return UnitValue.ONE;
      default:
         dialog.dismiss();
         return UnitValue.ONE;
      }
   }
}
