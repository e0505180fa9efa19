/*
 * Drives the app through AppHarness against the backend server and checks the alarms Robolectric
 * records. A paid team account sets two payment reminders whose notification leads home and whose
 * pay button opens a one-time login link. A trial ending soon sets both trial alerts, posts the
 * first and loses the rest on logout. Alarms are read per context, since team reminders live in
 * the settings store's context.
 */
package lat.yoz.wpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Destination;
import unnamed.VpnHelper;

/** Team reminders and trial alerts as the home screen sets them, and the alarms firing. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Sorted by trigger time, so index 0 is always the earliest alarm.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        set.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        return set;
    }

    /** Fires the alarm as the system would; the notification it posts must lead home when tapped. */
    private Notification fire(AppHarness app, ShadowAlarmManager.ScheduledAlarm alarm, int id) throws Exception {
        // Sends the alarm's own PendingIntent, then reads the notification posted under id.
        alarm.operation.send();
        app.settle();
        Notification n = shadowOf(notifications).getNotification(id);
        // The more_devices tap comes before the notification's intent is delivered, so the HOME
        // check below reflects where onNewIntent led.
        app.tap(R.string.more_devices);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        app.activity.onNewIntent(tap);
        app.settle();
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        return n;
    }

    /** The team card with its pay button; its reminders are set, fire and lead home. */
    @Test
    public void teamPlanRemindersScheduledOnHomeAndFired() throws Exception {
        // Payment reminders are shown only for a Russian SIM; the last step flips the country to
        // check their removal.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("ru");
        String[] account = AppHarness.SERVER.createAccount();
        // Due in two days, so the day-before reminder falls one day from now and is still ahead.
        Instant due = Instant.now().plus(Duration.ofDays(2));
        AppHarness.SERVER.setPaid(account[0], due);
        AppHarness.SERVER.setTeam(account[0], due, true, null);
        // The plan is fetched with the first home screen of a login.
        AppHarness app = new AppHarness();
        MainScreenTest.logIn(app, account[0], account[1]);
        // The plan arrives off the main looper, so the test waits for its text instead of settling
        // once.
        assertTrue(AppHarness.await(() -> app.texts().contains("Team plan")));
        assertEquals(app.activity.getString(R.string.team_notify_ask),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app.confirm();
        // A paid account gets no trial alerts.
        assertTrue(alarms(context).isEmpty());

        // Reminders a day before and on the due date, in the store's own (localized) context.
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(app.activity.controller.settingsStore.context);
        assertEquals(2, set.size());
        assertEquals(due.minus(Duration.ofDays(1)).toEpochMilli(), set.get(0).getTriggerAtMs());
        Notification n = fire(app, set.get(0), 11);
        assertEquals("Team plan payment", n.extras.getString(Notification.EXTRA_TITLE));

        // Pay on the card opens the cabinet with a one-time sign-in.
        app.tap(R.string.team_pay);
        assertTrue(AppHarness.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the host's /login/app link with a t= token, the form loginLink accepts.
        assertTrue(browser.getDataString().startsWith(AppHarness.SERVER.baseUrl() + "/login/app?t="));

        // Outside Russia the screen shows no payment reminders: the one left (slot 1) is cancelled.
        assertNotNull(VpnHelper.createAlertIntent(context, 1, null, false));
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // Lets the screen react to the changed country before the reminder is looked up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(VpnHelper.createAlertIntent(context, 1, null, false));
    }

    /** A trial ending within hours sets its alerts; the first posts, logout clears the rest. */
    @Test
    public void trialEndingSoonAlertsUntilLogout() throws Exception {
        AppHarness app = new AppHarness();
        String number = MainScreenTest.signUp(app)[0];
        // Five hours left: ENDING is expected three hours before the end, two hours from now, and
        // ENDED at the end, so both lie ahead.
        Instant end = Instant.now().plus(Duration.ofHours(5));
        AppHarness.SERVER.setAccess(number, "trial", end);
        // A refresh picks up the new access state and saves the trial alerts.
        app.tap(R.string.more_refresh);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms(context);
        assertEquals(2, set.size());
        assertEquals(end.minus(Duration.ofHours(3)).toEpochMilli(), set.get(0).getTriggerAtMs());
        // 101 is ENDING's notification id, its ordinal 0 plus 101.
        Notification n = fire(app, set.get(0), 101);
        assertEquals(context.getString(R.string.trial_end_soon), n.extras.getString(Notification.EXTRA_TITLE));
        // Only ENDED's alarm is left once the first has fired.
        assertEquals(1, alarms(context).size());

        app.tap(R.string.more_logout);
        app.confirm();
        assertTrue(alarms(context).isEmpty());
        // Logout removes both kinds' times and texts, leaving the preference file empty.
        assertTrue(context.getSharedPreferences("trial-alerts", 0).getAll().isEmpty());
    }
}
