/*
 * Drives MainActivity through AppHarness to check the home screen's conditional cards, its menu
 * actions, the notification prompt and funnel reporting. Each test first seeds account state on
 * AppHarness.SERVER, such as access, offer, bonus or device limit, and sets the SIM country on the
 * shadowed TelephonyManager. It then signs up or logs in through the screen, taps labels by
 * resource id and inspects the next started activity or service. Tests that need a live tunnel go
 * through connect, which keeps the built service in a field so tearDown can stop it after every
 * test, including failing ones.
 */
package lat.yoz.wpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AccountState;
import unnamed.Destination;
import unnamed.FunnelReporter;

/** The home screen's cards, menu, notification prompt and funnel through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {
    /**
     * JUnit makes a new instance for each test, so this stays null in tests that never call
     * connect; tearDown hands it to AppHarness.stopVpn either way.
     */
    private ServiceController<WpnVpnService> service;

    /** The SIM country: paid parts of the screen show only in Russia. */
    private static void simCountry(String iso) {
        // The ISO is set on the application's TelephonyManager shadow, so every later read in the
        // same test sees it; menuRefreshAndSupportByMailOrPage changes it mid-test and taps
        // refresh before checking support again.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /**
     * Expects the account as number then secret, the order SERVER.createAccount returns, and fails
     * the test unless the login ends on HOME.
     */
    private static AppHarness logIn(String[] account) {
        AppHarness app = new AppHarness();
        MainScreenTest.logIn(app, account[0], account[1]);
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        return app;
    }

    /** The next activity the screen started: VIEW of a URL, or SENDTO. */
    private static Intent opened(AppHarness app) {
        // getNextStartedActivity consumes the intent, so successive calls see successive starts in
        // order; null means the tap opened nothing, and the screen's texts then become the failure
        // message.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(app.texts().toString(), intent);
        return intent;
    }

    private static boolean webLogin(Intent intent) {
        // True only for a VIEW intent whose URL begins with the server's base URL followed by the
        // app login path and its t parameter; any other action or host gives false.
        return Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getDataString().startsWith(AppHarness.SERVER.baseUrl() + "/login/app?t=");
    }

    /**
     * Connect with the VPN consent already given and the data disclosure accepted; runs the service
     * that the tap starts until done holds, then lets the screen's 1 s poll redraw.
     */
    private void connect(AppHarness app, BooleanSupplier done) {
        // A null prepare result makes the VPN consent count as already given, so the tap starts
        // the service directly instead of launching the system consent activity.
        ShadowVpnService.setPrepareResult(null);
        app.tap(R.string.connect);
        // proceed accepts the data disclosure that Connect shows first; the service intent is
        // queued only after this tap.
        app.tap(R.string.proceed);
        Intent intent = shadowOf(app.activity).getNextStartedService();
        assertNotNull(app.texts().toString(), intent);
        // The queued intent is replayed into a real service instance with flags 0 and startId 1;
        // the controller is kept for tearDown.
        service = Robolectric.buildService(WpnVpnService.class, intent).create().startCommand(0, 1);
        assertTrue(AppHarness.await(done));
        // One second of main-looper time lets the screen's status poll run once and pick up the
        // service's new state before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.settle();
    }

    @After
    public void tearDown() {
        AppHarness.stopVpn(service);
    }

    @Test
    public void trialEndCardPaysAndRenewOpenTheCabinet() {
        simCountry("ru");
        String[] account = AppHarness.SERVER.createAccount();
        // The trial ends two hours from now and the offer two days after that, so the card shows
        // the trial end together with a price.
        Instant end = Instant.now().plus(Duration.ofHours(2));
        AppHarness.SERVER.setAccess(account[0], "trial", end);
        AppHarness.SERVER.setOffer(account[0], 199, end.plus(Duration.ofDays(2)));
        AppHarness app = logIn(account);
        // The time is formatted in the device zone as the card shows it; because two hours from
        // now can fall after midnight, either the today or the tomorrow wording is accepted, e.g.
        // 23:10 plus 2 h reads 01:10 tomorrow.
        String at = DateTimeFormatter.ofPattern("HH:mm").format(end.atZone(ZoneId.systemDefault()));
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains(app.activity.getString(R.string.trial_end_today, at))
                || texts.contains(app.activity.getString(R.string.trial_end_tomorrow, at)));
        // 199 is the seeded offer price; 299 is not seeded by this test.
        assertTrue(texts.contains(app.activity.getString(R.string.trial_end_offer, 199, 299)));
        app.tap(R.string.trial_end_pay);
        // Pay and renew must each open the web login link, and each check consumes its own started
        // intent.
        assertTrue(webLogin(opened(app)));
        app.tap(R.string.renew);
        assertTrue(webLogin(opened(app)));
    }

    @Test
    public void telegramBonusCardOpensTheBotLinkThenGoes() {
        simCountry("ru");
        String[] account = AppHarness.SERVER.createAccount();
        // A bonus of seven days selects the many-days form of the day count in the row text.
        AppHarness.SERVER.setTelegramBonus(account[0], 7);
        AppHarness app = logIn(account);
        assertTrue(app.texts().contains(app.activity.getString(R.string.tg_link_row,
                app.activity.getString(R.string.tg_link_day_many, 7))));
        app.tap(R.string.tg_link_button);
        Intent link = opened(app);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The bot link's start parameter must be link_ followed by exactly 43 word or hyphen
        // characters.
        assertTrue(link.getDataString(), link.getDataString().matches("https://t\\.me/\\w+\\?start=link_[\\w-]{43}"));
        // One tap is enough for the button to leave the screen; the test changes nothing on the
        // server after it.
        assertFalse(app.shows(R.string.tg_link_button));
    }

    /** The subscription link answers 404 once reissued: the account is in use elsewhere. */
    @Test
    public void movedAccountCardTakesTheAccountBack() {
        AppHarness app = new AppHarness();
        String number = MainScreenTest.signUp(app)[0];
        app.tap(R.string.start_trial);
        // Reissuing after the trial has started leaves the app with a link the server now answers
        // with 404, so connecting sets AccountState.accountMoved instead of reaching connected.
        AppHarness.SERVER.reissueSubscription(number);
        connect(app, () -> AccountState.accountMoved);
        assertTrue(app.texts().toString(), app.shows(R.string.moved_title));
        // The request count is taken before the tap so that only the requests it caused are
        // searched below.
        int before = AppHarness.SERVER.requests().size();
        app.tap(R.string.moved_use);
        app.confirm();
        List<String> requests = AppHarness.SERVER.requests();
        // The new links are fetched; the card goes.
        assertTrue(requests.subList(before, requests.size()).contains("POST /api/mobile/v1/subscription"));
        assertFalse(app.shows(R.string.moved_title));
    }

    /** The card leads to Devices; once a device is disconnected there, it goes. */
    @Test
    public void deviceLimitCardLeadsToDevices() throws Exception {
        AppHarness app = new AppHarness();
        String number = MainScreenTest.signUp(app)[0];
        app.tap(R.string.start_trial);
        // The one place is taken by another phone, so this phone is one device past the limit.
        MainScreenTest.redeemElsewhere(MainScreenTest.createInvite(app));
        // The limit is lowered after the other phone redeemed its invite, so the account already
        // holds more devices than it may.
        AppHarness.SERVER.setDeviceLimit(number, 1);
        // connect waits for AccountState.deviceLimitReached rather than for a connected status,
        // since the service cannot connect in this state.
        connect(app, () -> AccountState.deviceLimitReached);
        assertTrue(app.texts().toString(), app.shows(R.string.limit_owner));
        app.tap(R.string.more_devices);
        assertEquals(Destination.DEVICES, app.activity.controller.lastScreen);
        app.tap(R.string.devices_disconnect);
        app.confirm();
        app.tap(R.string.back);
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        // Back on HOME the card is redrawn; with a place freed by the disconnect, the limit card
        // must be gone.
        assertFalse(app.texts().toString(), app.shows(R.string.limit_owner));
    }

    @Test
    public void menuRefreshAndSupportByMailOrPage() {
        simCountry("us");
        AppHarness app = new AppHarness();
        String number = MainScreenTest.signUp(app)[0];
        // The paid access is set only on the server, so nothing changes on screen until refresh
        // fetches it.
        AppHarness.SERVER.setPaid(number, Instant.now().plus(Duration.ofDays(30)));
        app.tap(R.string.more_refresh);
        // The paid label is rendered with an empty argument and followed by .*, so any date after
        // the prefix matches.
        app.find(app.activity.getString(R.string.access_paid_neutral, "") + ".*");
        app.tap(R.string.more_support);
        Intent mail = opened(app);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // With the SIM country us, support opens a mailto SENDTO intent.
        assertEquals("mailto", mail.getData().getScheme());
        simCountry("ru");
        // The country is switched to ru and refresh is tapped before support, which must now open
        // the server's support page instead of mail.
        app.tap(R.string.more_refresh);
        app.tap(R.string.more_support);
        Intent page = opened(app);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(AppHarness.SERVER.baseUrl() + "/support", page.getDataString());
    }

    /** While connected, with a price to remind of, notifications are asked for once (API 33+). */
    @Test
    public void notificationPermissionAskedOnceWhileConnected() {
        AppHarness app = new AppHarness();
        MainScreenTest.signUp(app);
        app.tap(R.string.start_trial);
        // connect waits until the service's statusText reads connected.
        connect(app, () -> "connected".equals(service.get().statusText));
        assertTrue(app.texts().toString(), app.shows(R.string.link_on));
        // The prompt appears with no tap after the connect, since a trial is running and the
        // tunnel is up.
        assertEquals(app.activity.getString(R.string.trial_notify_ask),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app.confirm(); // Allow
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        // A refresh redraws home; the dialog must not reappear, which shows the question is asked
        // only once.
        app.tap(R.string.more_refresh);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** An event shown again, even after the process restarts, is sent once per install. */
    @Test
    public void funnelEventSentOncePerInstall() throws Exception {
        // SERVER is a static field, so events sent by earlier tests may already be counted; the
        // test compares against this starting count.
        long before = AppHarness.SERVER.funnelEvents().stream().filter("funnel_creds_shown"::equals).count();
        // Each new AppHarness builds a fresh activity, as after a restart, and signUp shows the
        // credentials screen again.
        MainScreenTest.signUp(new AppHarness());
        MainScreenTest.signUp(new AppHarness());
        // Waiting on an empty task submitted to FunnelReporter.executor lets reports queued before
        // it reach the server before the count is taken.
        FunnelReporter.executor.submit(() -> { }).get();
        assertEquals(before + 1,
                AppHarness.SERVER.funnelEvents().stream().filter("funnel_creds_shown"::equals).count());
    }
}
