/*
 * Dialog button handler that asks the owner screen's activity for the notification-posting
 * permission with request code 1. The activity's permission-result callback later receives that
 * code. Both kinds make the same request.
 */
package unnamed;

import android.content.DialogInterface;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final MainScreen owner;
    public final byte kind;

    public PermissionClickListener(MainScreen mainScreen, byte b) {
        this.kind = b;
        this.owner = mainScreen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                this.owner.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                break;
            default:
                this.owner.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                break;
        }
    }
}
