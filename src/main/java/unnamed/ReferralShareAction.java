/*
 * Copies or shares a Referral link from MainScreen when get() runs, and always returns
 * UnitValue.ONE. The copy path uses the ClipboardManager with the app name as the label. The share
 * path sends plain text through a system chooser.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;

import lat.yoz.wpn.R;

/**
 * Mode 0 copies the referral link. Any other mode shares a text built from the app name, trial
 * days and link.
 */
public final class ReferralShareAction implements Supplier {
    public final byte mode;
    public final MainScreen host;
    /**
     * Supplies the link for both paths and friendTrialDays for the share text.
     */
    public final Referral payload;

    public ReferralShareAction(MainScreen host, Referral payload, byte mode) {
        this.mode = mode;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        byte mode = this.mode;
        Referral payload = this.payload;
        MainScreen host = this.host;
        switch (mode) {
            case 0:
                ClipboardManager manager = (ClipboardManager) host.activity.getSystemService(ClipboardManager.class);
                // Without a clipboard service, nothing is copied and no toast is shown.
                if (manager != null) {
                    String text = host.getString(R.string.app_name);
                    // The app name is the clip label, and the link is the only clip text.
                    ClipData clip = ClipData.newPlainText(text, payload.link);
                    manager.setPrimaryClip(clip);
                    // From API 33 the system shows its own copy confirmation, so a toast would
                    // repeat it.
                    if (Build.VERSION.SDK_INT < 33) {
                        host.showToast(R.string.creds_copied);
                    }
                }
                break;
            default:
                // The placeholders take the app name, then the days text from referralDaysText,
                // then the link, in that order.
                Intent share = new Intent("android.intent.action.SEND")
                        .setType("text/plain")
                        .putExtra("android.intent.extra.TEXT",
                                host.getString(R.string.referral_share_text,
                                        host.getString(R.string.app_name),
                                        host.referralDaysText(payload.friendTrialDays),
                                        payload.link));
                // Any exception from starting the chooser becomes the err_other toast. Nothing is
                // rethrown.
                try {
                    host.activity.startActivity(Intent.createChooser(share, null));
                } catch (Exception e) {
                    host.showToast(R.string.err_other);
                }
                break;
        }
        return UnitValue.ONE;
    }
}
