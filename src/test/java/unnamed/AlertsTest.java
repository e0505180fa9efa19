package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;
import lat.yoz.wpn.TeamAlertReceiver;
import lat.yoz.wpn.TrialAlertReceiver;

/** Team reminders and trial alerts: alarms set, fired alarms posting notifications, clearing. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Delivers a scheduled alarm's broadcast to the receiver, as the system would when it fires. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        if (intent.getComponent().getClassName().equals(TeamAlertReceiver.class.getName())) {
            new TeamAlertReceiver().onReceive(context, intent);
        } else {
            new TrialAlertReceiver().onReceive(context, intent);
        }
        return intent;
    }

    private static void assertOpensHome(Notification n) {
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("lat.yoz.wpn.TRIAL_END_OPEN", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void teamRemindersScheduledFiredAndCancelled() {
        Instant now = Instant.now();
        List reminders = RecentItems.selectRecent(Arrays.asList(
                new TeamAlertRecord("Pay soon", "Due in two days", now.plus(Duration.ofDays(2))),
                new TeamAlertRecord("Pay now", "Due tomorrow", now.plus(Duration.ofDays(1))),
                new TeamAlertRecord("Old", "Past", now.minus(Duration.ofDays(1)))), now);
        SettingsStore store = new SettingsStore(context);
        store.scheduleAlarms(reminders);
        // The store keeps a localized context; under Robolectric its AlarmManager is its own.
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(store.context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, set.size());

        // The earliest reminder takes slot 0 and posts notification 11.
        ShadowAlarmManager.ScheduledAlarm first = set.get(0).getTriggerAtMs() < set.get(1).getTriggerAtMs() ? set.get(0) : set.get(1);
        assertEquals(now.plus(Duration.ofDays(1)).toEpochMilli(), first.getTriggerAtMs());
        assertEquals("lat.yoz.wpn.TEAM_ALERT.0", fire(first).getAction());
        Notification n = shadowOf(notifications).getNotification(11);
        assertNotNull(n);
        assertEquals("Pay now", n.extras.getString(Notification.EXTRA_TITLE));
        assertOpensHome(n);
        // The fired slot's alarm is gone; the other stays until cancelled.
        assertNull(VpnHelper.createAlertIntent(context, 0, null, false));
        assertNotNull(VpnHelper.createAlertIntent(context, 1, null, false));
        store.cancelAlarm(1);
        assertNull(VpnHelper.createAlertIntent(context, 1, null, false));
    }

    @Test
    public void trialEndingSoonSetsAlertsThatPostAndLogoutClears() {
        Instant now = Instant.now();
        AccessInfo trial = new AccessInfo(Tier.TRIAL, now.plus(Duration.ofHours(5)), true, "t", false, null, null, null, false, null);
        TrialAlertStore store = new TrialAlertStore(context);
        store.save(trial, "Offer text", now);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Saving the same account again re-arms nothing.
        store.save(trial, "Offer text", now);
        assertEquals(2, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm ending = alarms.getNextScheduledAlarm();
        assertEquals(now.plus(Duration.ofHours(2)).toEpochMilli(), ending.getTriggerAtMs());
        assertEquals("lat.yoz.wpn.TRIAL_ALERT.ENDING", fire(ending).getAction());
        Notification n = shadowOf(notifications).getNotification(101);
        assertEquals(context.getString(R.string.trial_end_soon), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Offer text", n.extras.getString(Notification.EXTRA_TEXT));
        assertOpensHome(n);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Logout removes each kind: the remaining alarm goes, and nothing is left to fire.
        for (Object kind : TrialAlertKind.entries) {
            store.remove((TrialAlertKind) kind);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(UnitValue.createTrialAlertIntent(context, TrialAlertKind.ENDED, false, null));
    }

    @Test
    public void paidAccountOrUnknownActionGivesNoTrialAlert() {
        Instant now = Instant.now();
        TrialAlertStore store = new TrialAlertStore(context);
        store.save(new AccessInfo(Tier.PAID, now.plus(Duration.ofHours(5)), true, "t", false, null, null, null, false, null), null, now);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new TrialAlertReceiver().onReceive(context, new Intent("lat.yoz.wpn.TRIAL_ALERT.OTHER"));
        new TeamAlertReceiver().onReceive(context, new Intent("lat.yoz.wpn.TEAM_ALERT.3").putExtra("title", "x"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
