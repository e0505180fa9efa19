/*
 * Schedules and shows the two trial-end alerts. save works out each kind's alarm time from the
 * account and compares it and the offer text with the stored entry. It writes and arms only when
 * something changed. remove and clearAlarm undo both the entry and the alarm, and showAlert posts
 * the notification when an alarm fires. Each kind stores its epoch-millisecond time under its name
 * and its text under name + ".body".
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

/**
 * The trial alerts: MainScreen.saveSubscription hands over the account and the offer text, this
 * store keeps each kind's alarm time and sets the alarm, TrialAlertReceiver shows the alert when it
 * fires. first is the application context, second the preferences, which also hold MainScreen's
 * "asked" flag for the notification permission.
 */
public final class TrialAlertStore {
    public final Object first;
    public final Object second;

    public TrialAlertStore(Context context) {
        // Keeps the application context rather than the caller's, so the store does not hold on to
        // an activity.
        Context applicationContext = context.getApplicationContext();
        // getClass() here, and on now in save, throws a NullPointerException only for a null
        // argument.
        applicationContext.getClass();
        this.first = applicationContext;
        this.second = applicationContext.getSharedPreferences("trial-alerts", Context.MODE_PRIVATE);
    }

    /**
     * Only a trial with a known end gets alerts. A kind whose time is unchanged keeps its alarm,
     * so saving on every rebuild does not re-arm it, and a time already past is not armed anew.
     */
    public final void save(AccessInfo account, String offerText, Instant now) {
        now.getClass();
        SharedPreferences prefs = (SharedPreferences) this.second;
        for (Object item : TrialAlertKind.entries) {
            TrialAlertKind kind = (TrialAlertKind) item;
            Instant at = null;
            // Times exist only for a TRIAL with validUntil: ENDING fires ENDING_WINDOW earlier,
            // ENDED at validUntil itself. Any other account state clears both kinds below.
            if (account != null && account.tier == Tier.TRIAL && account.validUntil != null) {
                at = kind == TrialAlertKind.ENDING ? account.validUntil.minus(SubscriptionRules.ENDING_WINDOW) : account.validUntil;
            }
            String key = kind.name();
            // stored is null when the key is absent, so the 0 default is never read as a time.
            Long stored = prefs.contains(key) ? prefs.getLong(key, 0L) : null;
            // A kind is cleared when it has no time, or when its time is already past and differs
            // from the stored one. For example, a trial that ended yesterday with nothing stored
            // is removed instead of armed.
            if (at == null || (!at.isAfter(now) && (stored == null || stored != at.toEpochMilli()))) {
                remove(kind);
                continue;
            }
            // The text counts too: the same time with a changed offer text rewrites the entry and
            // re-arms the alarm with the new body.
            if (stored != null && stored == at.toEpochMilli() && VpnHelper.equalsNullSafe(prefs.getString(key + ".body", null), offerText)) {
                continue;
            }
            // Time and text are written before arming, so when no intent or AlarmManager is
            // available the kind still reads as saved.
            prefs.edit().putLong(key, at.toEpochMilli()).putString(key + ".body", offerText).apply();
            Context context = (Context) this.first;
            PendingIntent alarm = UnitValue.createTrialAlertIntent(context, kind, true, offerText);
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarm != null && alarmManager != null) {
                try {
                    // Type 0 is RTC_WAKEUP, as for the team reminders. A failure only loses the alert.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm);
                } catch (Exception e) {
                }
            }
        }
    }

    /** Forgets the kind's stored time and cancels its alarm (logout, or no trial any more). */
    public final void remove(TrialAlertKind kind) {
        ((SharedPreferences) this.second).edit().remove(kind.name()).remove(kind.name() + ".body").apply();
        // Cancels the alarm whether or not the kind had a stored entry.
        clearAlarm(kind);
    }

    public final void clearAlarm(TrialAlertKind kind) {
        Context context = (Context) this.first;
        PendingIntent alarm = UnitValue.createTrialAlertIntent(context, kind, false, null);
        if (alarm == null) {
            return;
        }
        try {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                alarmManager.cancel(alarm);
            }
        } catch (Exception e) {
        }
        // Cancelling the PendingIntent itself, besides the alarm, also invalidates it with the
        // system.
        alarm.cancel();
    }

    /**
     * Posts on the reminder channel that TeamAlertReceiver creates, with the same tap action, so
     * a tap brings the app home. The body is the offer text, left out when null.
     */
    public final void showAlert(TrialAlertKind kind, String body) {
        // Strings come from the localized context, so the title follows the app's language.
        Context context = LocaleUtil.localizedContext((Context) this.first);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        try {
            // Creating a channel whose id already exists only updates it, so this can run on every
            // alert.
            manager.createNotificationChannel(new NotificationChannel("team", context.getString(R.string.team_notify_channel), NotificationManager.IMPORTANCE_DEFAULT));
            // CLEAR_TOP | SINGLE_TOP; UPDATE_CURRENT | IMMUTABLE, as in TeamAlertReceiver.
            Intent open = new Intent(context, MainActivity.class).setAction("lat.yoz.wpn.TRIAL_END_OPEN").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent tap = PendingIntent.getActivity(context, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = context.getString(kind == TrialAlertKind.ENDED ? R.string.trial_end_over : R.string.trial_end_soon);
            Notification.Builder builder = new Notification.Builder(context, "team").setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(title).setContentIntent(tap).setAutoCancel(true);
            // A null or blank body leaves the notification with a title only.
            if (body != null && !StringUtils.isBlank(body)) {
                builder.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
            }
            // Ids 101 and 102; MainScreen.clearSession cancels them.
            manager.notify(kind.ordinal() + 101, builder.build());
        } catch (Exception e) {
        }
    }
}
