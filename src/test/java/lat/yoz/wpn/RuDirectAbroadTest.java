/*
 * Checks the home screen's ru-direct and abroad switches and how their changes reach the core,
 * whose state is read as JSON text from Garledor.status(). Each test signs up with a trial and a
 * given abroad state on the server, refreshes, and may connect by calling the screen's connector
 * directly and running the queued service. The helpers toggle, consent and find walk the view tree
 * to press switches and boxes, and status reads a card's status line after the screen's poller has
 * run. The service is kept in a field so tearDown stops it after each test.
 */
package lat.yoz.wpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import garledor.Garledor;
import unnamed.AccountState;
import unnamed.DebugLog;
import unnamed.Destination;
import unnamed.EnsureResourcesTask;

/**
 * The ru-direct and abroad cards of the home screen, switched while the tunnel is up, against the
 * backend and core stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RuDirectAbroadTest {
    private ServiceController<WpnVpnService> service;
    /**
     * Set by signUp; every other helper reads it, so signUp must run first in each test.
     */
    private AppHarness app;

    /** Signs up through the screen with a trial and an abroad state; returns the number. */
    private String signUp(String abroad) {
        app = new AppHarness();
        String number = MainScreenTest.signUp(app)[0];
        // A trial three days out gives the account access; refresh makes the screen fetch the new
        // access and abroad state.
        AppHarness.SERVER.setAccess(number, "trial", Instant.now().plus(Duration.ofDays(3)));
        AppHarness.SERVER.setAbroad(number, abroad);
        app.tap(R.string.more_refresh);
        return number;
    }

    /** Connects as the screen's Connect does once the disclosure is accepted. */
    private void connect() {
        ShadowVpnService.setPrepareResult(null);
        // Calling the connector directly skips the Connect and disclosure taps; the service intent
        // it queues is then run by hand below.
        app.activity.controller.connector.transform(AccountState.sequence.next());
        Intent intent = shadowOf(app.activity).getNextStartedService();
        service = Robolectric.buildService(WpnVpnService.class, intent).create().startCommand(0, 1);
        WpnVpnService vpn = service.get();
        // On timeout the debug log entries become the failure message.
        assertTrue(DebugLog.entries.toString(), AppHarness.await(() -> "connected".equals(vpn.statusText)));
        // Refresh redraws home so the cards reflect the connected tunnel.
        app.tap(R.string.more_refresh);
    }

    /** Ticks the consent dialog's box and confirms. */
    private void consent() {
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must start disabled; only ticking the box enables it.
        assertFalse(consent.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A null title makes find return the first CheckBox in the dialog's view tree.
        find(consent.getWindow().getDecorView(), null).setChecked(true);
        app.confirm();
    }

    /** The card's status line (after its title and subtitle), once the screen's poller has run. */
    private String status(int titleRes) {
        // One second of main-looper time lets the poller update the card before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = app.texts();
        // The status is two texts after the title, e.g. title at index 5, subtitle at 6, status at
        // 7.
        return texts.get(texts.indexOf(app.activity.getString(titleRes)) + 2);
    }

    /** Taps the switch of the card with this title. */
    private void toggle(int titleRes) {
        // Switches are matched by a content description equal to the card's title, not by their
        // text.
        View found = find(app.activity.getWindow().getDecorView(), app.activity.getString(titleRes));
        assertNotNull(app.texts().toString(), found);
        // performClick runs the switch's listener as a tap would; settle lets any dialog or redraw
        // follow.
        found.performClick();
        app.settle();
    }

    /** The switch described by the title, or (title null) the first check box. */
    private static CompoundButton find(View view, String title) {
        // With a title, any CompoundButton whose content description equals it matches; with null,
        // only a CheckBox matches, so switches are passed over.
        if (view instanceof CompoundButton
                && (title == null ? view instanceof CheckBox : title.contentEquals(view.getContentDescription()))) {
            return (CompoundButton) view;
        }
        // Depth-first over children in order; the loop runs only for ViewGroups, and the first
        // match found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton b = find(((ViewGroup) view).getChildAt(i), title);
            if (b != null) {
                return b;
            }
        }
        // Null when nothing in this subtree matches, which lets the parent try its next child.
        return null;
    }

    @After
    public void tearDown() {
        AppHarness.stopVpn(service);
    }

    /**
     * The list fetched with the account is handed to the core; each switch restarts it, and a
     * list lost meanwhile is fetched again.
     */
    @Test
    public void ruDirectOnThenOffRestartsCore() {
        signUp("disabled");
        connect();
        // The list is fetched on connecting even while the switch is off.
        assertTrue(AppHarness.SERVER.requests().contains("GET /api/mobile/v1/ru-direct"));
        toggle(R.string.ru_direct_title);
        app.confirm(); // the warning
        // The core receives the change asynchronously, so its status is polled until ruDirect
        // reads true.
        assertTrue(Garledor.status(), AppHarness.await(() -> Garledor.status().contains("\"ruDirect\":true")));
        assertEquals(app.activity.getString(R.string.ru_direct_status_on), status(R.string.ru_direct_title));
        toggle(R.string.ru_direct_title);
        assertTrue(AppHarness.await(() -> Garledor.status().contains("\"ruDirect\":false")));
        // Turning ru-direct off restarts the core but the tunnel must stay connected.
        assertTrue(Garledor.status().contains("\"status\":\"connected\""));

        // A list lost meanwhile is fetched again when the switch goes back on.
        assertTrue(new File(app.activity.getNoBackupFilesDir(), "ru-direct.list").delete());
        // The count is taken so only requests made after the deletion are searched.
        int before = AppHarness.SERVER.requests().size();
        toggle(R.string.ru_direct_title);
        app.confirm();
        assertTrue(AppHarness.await(() -> Garledor.status().contains("\"ruDirect\":true")));
        assertTrue(AppHarness.SERVER.requests().subList(before, AppHarness.SERVER.requests().size())
                .contains("GET /api/mobile/v1/ru-direct"));

        // A forced check of the unchanged list gets 304: ru-direct stays on.
        before = AppHarness.SERVER.requests().size();
        // The task is run directly on the test thread; its first request must be the ru-direct
        // list.
        new EnsureResourcesTask(app.activity, (byte) 0).run();
        assertEquals("GET /api/mobile/v1/ru-direct", AppHarness.SERVER.requests().get(before));
        app.tap(R.string.more_refresh);
        // After refresh the card must still show on and the core keep ruDirect true.
        assertEquals(app.activity.getString(R.string.ru_direct_status_on), status(R.string.ru_direct_title));
        assertTrue(Garledor.status().contains("\"ruDirect\":true"));
    }

    /** Consent, then the package from the abroad link goes to the core; not_paid ends the mode. */
    @Test
    public void abroadConsentAppliesPackageUntilNotPaid() {
        String number = signUp("ready");
        connect();
        assertEquals(app.activity.getString(R.string.abroad_status_off), status(R.string.abroad_title));
        toggle(R.string.abroad_title);
        consent();
        // The abroad state on shows only once the core has applied the fetched package.
        assertTrue(Garledor.status(), AppHarness.await(() -> Garledor.status().contains("\"abroad\":{\"state\":\"on\"}")));
        // The package was fetched from an abroad path ending in /json.
        assertTrue(AppHarness.SERVER.requests().stream().anyMatch(r -> r.matches("GET /abroad/.*/json")));
        assertEquals(app.activity.getString(R.string.abroad_status_on), status(R.string.abroad_title));

        AppHarness.SERVER.setAbroad(number, "not_paid");
        app.tap(R.string.more_refresh);
        // On refresh the card shows ended first; the core's abroad state then goes off
        // asynchronously.
        assertEquals(app.activity.getString(R.string.neutral_abroad_status_ended), status(R.string.abroad_title));
        assertTrue(Garledor.status(), AppHarness.await(() -> Garledor.status().contains("\"abroad\":{\"state\":\"off\"}")));
    }

    /** Abroad asked for while ru-direct is on and the VPN is off: switch, consent, then connect. */
    @Test
    public void abroadTurnsRuDirectOffThenOffersToConnect() {
        signUp("ready");
        // No connect here, so the VPN is off; ru-direct still switches on after its warning.
        toggle(R.string.ru_direct_title);
        app.confirm();
        assertEquals(app.activity.getString(R.string.ru_direct_status_on), status(R.string.ru_direct_title));
        toggle(R.string.abroad_title);
        // Asking for abroad while ru-direct is on must show a dialog before anything changes.
        assertTrue(app.texts().toString(), ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app.confirm(); // switch from ru-direct
        consent();
        app.confirm(); // connect now
        // Yes to connecting opens the disclosure screen; declining it leaves abroad on but not
        // connected.
        assertEquals(Destination.DISCLOSURE, app.activity.controller.lastScreen);
        app.tap(R.string.disclosure_decline);
        assertEquals(app.activity.getString(R.string.abroad_status_on), status(R.string.abroad_title));
        // The ru-direct card now reports the abroad-on status instead of its own.
        assertEquals(app.activity.getString(R.string.ru_direct_status_abroad_on), status(R.string.ru_direct_title));

        // Off needs no dialog; on again asks no second consent, only to connect.
        toggle(R.string.abroad_title);
        assertEquals(app.activity.getString(R.string.abroad_status_off), status(R.string.abroad_title));
        // The switch from ru-direct turned it off for good.
        assertFalse(find(app.activity.getWindow().getDecorView(), app.activity.getString(R.string.ru_direct_title)).isChecked());
        toggle(R.string.abroad_title);
        // Turning abroad on again shows only the connect question.
        assertEquals(app.activity.getString(R.string.abroad_connect_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app.answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining to connect still leaves the mode on.
        assertEquals(app.activity.getString(R.string.abroad_status_on), status(R.string.abroad_title));
    }
}
