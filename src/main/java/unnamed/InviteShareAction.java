/*
 * Copies or shares a DeviceInvite code for MainScreen when get() is called. Both paths read
 * credentials.code. The share path also formats expiresAt and shows a SEND intent through a system
 * chooser. The copy path writes a clip through the ClipboardManager. When it completes, get()
 * returns UnitValue.ONE.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import java.time.Instant;
import java.time.ZoneId;

import lat.yoz.wpn.R;

/**
 * kind 0 copies the invite code to the clipboard. Any other kind shares the code and its expiry
 * through a chooser.
 */
public final class InviteShareAction implements Supplier {
    public final byte kind;

    public InviteShareAction(MainScreen session, DeviceInvite creds, byte kind) {
        this.kind = kind;
        this.session = session;
        this.credentials = creds;
    }

    @Override
    public final Object get() {
        if (kind != 0) {
            PatternHolder pattern = InputSanitizer.SAFE_TEXT_PATTERN;
            Instant inst = this.credentials.expiresAt;
            // clockSource must supply an Instant; anything else fails on this cast with
            // ClassCastException.
            Instant now = (Instant) this.session.clockSource.get();
            ZoneId zone = ZoneId.systemDefault();
            // getClass() serves as a null check on the zone before formatting.
            zone.getClass();
            // The expiry text is computed against the session clock and the device time zone.
            String expiry = InputSanitizer.formatTimestamp(inst, now, zone, this.session.isDisplayLocale());
            Intent send = new Intent("android.intent.action.SEND").setType("text/plain");
            String appName = this.session.getString(R.string.app_name);
            String code = this.credentials.code;
            // The placeholders are filled in the order app name, code, expiry.
            String text = this.session.getString(R.string.invite_share_text, new Object[]{appName, code, expiry});
            // putExtra returns the intent it was called on, so intent and send are the same
            // object.
            Intent intent = send.putExtra("android.intent.extra.TEXT", text);
            intent.getClass();
            try {
                // If the chooser cannot be started, a generic error toast is shown and the
                // exception goes no further.
                this.session.activity.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                this.session.showToast(R.string.err_other);
            }
            return UnitValue.ONE;
        }
        ClipboardManager cm = this.session.activity.getSystemService(ClipboardManager.class);
        // Without a clipboard service nothing is copied and no toast is shown.
        if (cm != null) {
            // The app name becomes the clip label, and only the code is the clip text.
            ClipData clip = ClipData.newPlainText(this.session.getString(R.string.app_name), this.credentials.code);
            ClipDescription description = clip.getDescription();
            PersistableBundle extras = new PersistableBundle();
            // Marks the clip as sensitive so the system clipboard preview hides the code.
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            description.setExtras(extras);
            // The sensitive flag is set on the description before the clip is handed to the
            // clipboard.
            cm.setPrimaryClip(clip);
            // Android 13 and later show their own copy confirmation, so the toast would duplicate
            // it.
            if (Build.VERSION.SDK_INT < 33) this.session.showToast(R.string.creds_copied);
        }
        return UnitValue.ONE;
    }

    /**
     * Supplies both the code and the expiry; it is read anew on each get() call.
     */
    public final DeviceInvite credentials;
    /**
     * Provides the activity, the strings, the clock and the toasts used by both paths.
     */
    public final MainScreen session;
}
