/*
 * Handles team alert broadcasts whose action ends in a slot number. It matches the slot and
 * cancels that slot's alarm and pending intent so it will not fire again. It then posts a
 * notification from the "title" and "text" extras, which reopens MainActivity with TRIAL_END_OPEN.
 * Unknown actions and blank titles post nothing.
 */
package lat.yoz.wpn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

import unnamed.IntProgressionIterator;
import unnamed.LocaleUtil;
import unnamed.ApiUtils;
import unnamed.StringUtils;
import unnamed.VpnHelper;

public final class TeamAlertReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "team";
    /**
     * The notification id is slot plus this offset, so slot 1 posts id 12, and a repeat for the
     * same slot replaces its notification.
     */
    private static final int EXTRA_ALERT_NOTIFICATION_ID_OFFSET = 11;

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // Find the alert slot named by the action.
        Iterator iterator = ApiUtils.rangeUntil(0, 3).iterator();
        Object match;
        int slot;
        do {
            IntProgressionIterator rangeIterator = (IntProgressionIterator) iterator;
            if (!rangeIterator.hasNext()) {
                match = null;
                break;
            }
            match = rangeIterator.next();
            slot = ((Number) match).intValue();
        } while (!VpnHelper.equalsNullSafe(intent.getAction(), "lat.yoz.wpn.TEAM_ALERT." + slot));
        Integer alertSlot = (Integer) match;
        if (alertSlot == null) {
            return;
        }
        int intValue2 = alertSlot;
        Context applicationContext = context.getApplicationContext();
        applicationContext.getClass();
        Context localizedContext = LocaleUtil.localizedContext(applicationContext);
        String stringExtra = intent.getStringExtra("title");
        String stringExtra2 = intent.getStringExtra("text");
        // Cancelled both in AlarmManager and as a PendingIntent, even when the title later turns
        // out blank. Failures in the alarm cancel are ignored.
        PendingIntent createAlertIntent = VpnHelper.createAlertIntent(localizedContext, intValue2, null, false);
        if (createAlertIntent != null) {
            try {
                AlarmManager alarmManager = (AlarmManager) localizedContext.getSystemService(AlarmManager.class);
                if (alarmManager != null) {
                    alarmManager.cancel(createAlertIntent);
                }
            } catch (Exception e) {
            }
            createAlertIntent.cancel();
        }
        // With a missing or blank title the alarm is still cleared, but nothing is shown.
        if (stringExtra == null || StringUtils.isBlank(stringExtra)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) localizedContext.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            try {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, localizedContext.getString(R.string.team_notify_channel), 3));
                // CLEAR_TOP|SINGLE_TOP delivers the intent to an existing MainActivity's
                // onNewIntent. The pending intent uses FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT on
                // request code 2.
                Intent addFlags = new Intent(localizedContext, (Class<?>) MainActivity.class).setAction("lat.yoz.wpn.TRIAL_END_OPEN").addFlags(603979776);
                addFlags.getClass();
                PendingIntent activity = PendingIntent.getActivity(localizedContext, 2, addFlags, 201326592);
                Notification.Builder builder = new Notification.Builder(localizedContext, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(stringExtra).setContentIntent(activity).setAutoCancel(true);
                builder.getClass();
                // The body text is optional, and when present it also fills the expanded
                // BigTextStyle.
                if (!(stringExtra2 == null || StringUtils.isBlank(stringExtra2))) {
                    builder.setContentText(stringExtra2).setStyle(new Notification.BigTextStyle().bigText(stringExtra2));
                }
                notificationManager.notify(intValue2 + EXTRA_ALERT_NOTIFICATION_ID_OFFSET, builder.build());
            } catch (Exception e) {
            }
        }
    }
}
