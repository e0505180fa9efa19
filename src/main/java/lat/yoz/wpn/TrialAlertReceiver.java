/*
 * Maps a TRIAL_ALERT.<kind name> broadcast to its TrialAlertKind by comparing the action with each
 * entry, and ignores actions that match none. For a matched kind, TrialAlertStore clears that
 * kind's alarm and then shows the alert with the optional "body" extra.
 */
package lat.yoz.wpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

import unnamed.TrialAlertStore;
import unnamed.TrialAlertKind;
import unnamed.VpnHelper;

public final class TrialAlertReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // Find the alert kind named by the action.
        Iterator it2 = TrialAlertKind.entries.iterator();
        Object match;
        TrialAlertKind kind;
        do {
            if (!it2.hasNext()) {
                match = null;
                break;
            }
            match = it2.next();
            kind = (TrialAlertKind) match;
        } while (!VpnHelper.equalsNullSafe(intent.getAction(), "lat.yoz.wpn.TRIAL_ALERT." + kind.name()));
        TrialAlertKind alert = (TrialAlertKind) match;
        if (alert == null) {
            return;
        }
        TrialAlertStore counter = new TrialAlertStore(context);
        String body = intent.getStringExtra("body");
        // The alarm is cleared before the alert is shown, so a failure while showing still leaves
        // the alarm from firing again.
        counter.clearAlarm(alert);
        counter.showAlert(alert, body);
    }
}
