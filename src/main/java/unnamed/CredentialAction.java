/*
 * Performs one action on a single credential for a MainScreen, chosen by the mode byte, and always
 * returns UnitValue.ONE. Mode 0 saves it through the platform credential manager, mode 1 copies it
 * to the clipboard and mode 2 shares it through a chooser. Mode 3 confirms and then drops it, and
 * mode 4 or any other value drops it. host.credentials records the credential last exported; mode
 * 3 checks it to skip the confirmation, and the drop step clears it.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

public final class CredentialAction implements Supplier {
    public final byte mode;
    public final MainScreen host;
    public final NewAccount credential;

    public CredentialAction(MainScreen host, NewAccount credential, byte mode) {
        this.mode = mode;
        this.host = host;
        this.credential = credential;
    }

    @Override
    public final Object get() {
        MainScreen host = this.host;
        NewAccount credential = this.credential;
        switch (this.mode) {
            // Copies "code id" to the clipboard, flagged sensitive through the IS_SENSITIVE extra
            // on the clip description, and marks the credential as exported. A null clipboard
            // service does nothing.
            case 1:
                ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(ClipboardManager.class);
                if (clipboard != null) {
                    String label = host.getString(R.string.app_name);
                    PatternHolder emailPattern = TextFormats.emailPattern;
                    ClipData clip = ClipData.newPlainText(label, credential.code + " " + credential.id);
                    ClipDescription description = clip.getDescription();
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    description.setExtras(extras);
                    clipboard.setPrimaryClip(clip);
                    host.credentials = credential;
                    // The toast is shown only below API 33, since Android 13 and later display
                    // their own clipboard notice.
                    if (Build.VERSION.SDK_INT < 33) {
                        host.showToast(R.string.creds_copied);
                    }
                }
                break;

            // Opens a chooser for an ACTION_SEND text built from creds_share_text with the app
            // name, code and id as arguments. host.credentials is set only if startActivity does
            // not throw; any exception shows creds_save_failed instead.
            case 2:
                Object[] args = new Object[3];
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain");
                args[0] = host.getString(R.string.app_name);
                args[1] = credential.code;
                args[2] = credential.id;
                Intent extra = intent.putExtra("android.intent.extra.TEXT", host.getString(R.string.creds_share_text, args));
                try {
                    host.activity.startActivity(Intent.createChooser(extra, null));
                    host.credentials = credential;
                } catch (Exception ignored) {
                    host.showToast(R.string.creds_save_failed);
                }
                break;

            // If this very credential (same reference) is already the exported one, the mode-4
            // action runs at once; otherwise it runs only once the user accepts the confirm
            // dialog.
            case 3:
                CredentialAction confirmedSave = new CredentialAction(host, credential, (byte) 4);
                if (host.credentials == credential) {
                    confirmedSave.get();
                } else {
                    String confirmText = host.getString(R.string.creds_confirm);
                    host.showConfirm(confirmText, R.string.creds_confirm_yes, false, confirmedSave);
                }
                break;

            // Mode 4 and any mode not listed: logs CREDS_SAVED and clears the shared current
            // account only when it is this same object. It then forgets the exported mark and
            // redraws.
            default:
                host.analytics.transform(FunnelEvent.CREDS_SAVED);
                AccountState captured = AccountState.INSTANCE;
                if (AccountState.currentAccount == credential) {
                    AccountState.currentAccount = null;
                }
                host.credentials = null;
                host.updateScreen();
                break;

            // Below API 34, or when createPassword throws, the dispatcher is told UNAVAILABLE or
            // FAILED directly. credential.code is passed as the user id and credential.id as the
            // password.
            case 0:
                ActionDispatcher dispatcher = new ActionDispatcher(host, credential, (byte) 6);
                MainActivity activity = host.activity;
                String code = credential.code;
                String id = credential.id;
                if (Build.VERSION.SDK_INT < 34) {
                    dispatcher.transform(SaveResult.UNAVAILABLE);
                } else {
                    try {
                        CredentialHelper.createPassword(activity, code, id, dispatcher);
                    } catch (Exception ignored) {
                        dispatcher.transform(SaveResult.FAILED);
                    }
                }
                break;
        }
        return UnitValue.ONE;
    }
}
