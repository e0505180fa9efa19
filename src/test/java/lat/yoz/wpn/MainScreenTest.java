/*
 * Exercises the main screen through AppHarness: welcome, sign-up, log-in, logout and account
 * deletion, bot links, invites, devices, redeem codes and the referral link. Its static helpers
 * signUp, logIn, createInvite and redeemElsewhere are reused by the other test classes to reach a
 * given state quickly. Each step taps a label by resource id, confirms or answers dialogs, and
 * asserts controller.lastScreen so a failure points at the step that went wrong. Server state is
 * set through AppHarness.SERVER and checked through its request log, which lists requests as
 * method and path strings.
 */
package lat.yoz.wpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Destination;

/** The main screen's jobs through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Account numbers show as four groups of four digits separated by spaces; find uses this to
     * pull the number off the backup screen.
     */
    private static final String NUMBER = "\\d{4} \\d{4} \\d{4} \\d{4}";

    /** Try creates an account and shows its number and secret; Done asks, and Yes leads home. */
    static String[] signUp(AppHarness app) {
        app.tap(R.string.welcome_try);
        assertEquals(Destination.BACKUP, app.activity.controller.lastScreen);
        List<String> texts = app.texts();
        String number = app.find(NUMBER);
        // The secret is taken as the text right after its label in the screen's text order, so the
        // label must come directly before the value in the layout.
        String secret = texts.get(texts.indexOf(app.activity.getString(R.string.creds_secret)) + 1);
        app.tap(R.string.creds_done);
        // Done asks whether the credentials were kept; without confirming, the screen would stay
        // on BACKUP.
        app.confirm();
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        // Returned as number then secret, the same order as SERVER.createAccount, so logIn takes
        // either.
        return new String[]{number, secret};
    }

    /**
     * Asserts no destination itself, so callers check whether the login reached HOME or stayed on
     * LOGIN.
     */
    static void logIn(AppHarness app, String number, String secret) {
        app.tap(R.string.welcome_have_account);
        app.type(app.activity.controller.loginCodeField.getValue(), number);
        app.type(app.activity.controller.getSecretField(), secret);
        app.tap(R.string.login_submit);
        app.confirm(); // the transfer warning
    }

    private static void logOut(AppHarness app) {
        app.tap(R.string.more_logout);
        app.confirm();
        // Logout must go back to WELCOME, which the later log-in steps start from.
        assertEquals(Destination.WELCOME, app.activity.controller.lastScreen);
    }

    /** Devices, then Create invite: the invite screen shows the code in groups; Done and Back go home. */
    static String createInvite(AppHarness app) {
        app.tap(R.string.more_devices);
        assertEquals(Destination.DEVICES, app.activity.controller.lastScreen);
        app.tap(R.string.invite_create);
        assertEquals(Destination.INVITE, app.activity.controller.lastScreen);
        // Invite codes are three groups of four upper-case letters or digits, separated by spaces.
        String code = app.find("[0-9A-Z]{4} [0-9A-Z]{4} [0-9A-Z]{4}");
        app.tap(R.string.creds_done);
        // Done leaves the invite screen and Back leaves Devices, so callers continue from HOME.
        app.tap(R.string.back);
        return code;
    }

    private static void openLink(AppHarness app, String code) {
        // The deep link reaches the running activity through onNewIntent, as a link opened while
        // the app is up would, and settle lets the screen react before the caller checks it.
        app.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vpnapp://login?c=" + code)));
        app.settle();
    }

    @Test
    public void firstScreenIsWelcome() {
        AppHarness app = new AppHarness();
        assertEquals(Destination.WELCOME, app.activity.controller.lastScreen);
        // Button labels appear in texts inside square brackets, so this checks for a button, not a
        // plain line.
        assertTrue(app.texts().contains("[Try for free]"));
    }

    @Test
    public void russianDeviceGetsRussianScreen() {
        // The qualifiers must change before the harness builds the activity so the Russian
        // resources are the ones loaded.
        RuntimeEnvironment.setQualifiers("ru");
        assertTrue(new AppHarness().texts().contains("[Попробовать бесплатно]"));
    }

    @Test
    public void disclosureDeclineThenProceedConnects() {
        AppHarness app = new AppHarness();
        signUp(app);
        app.tap(R.string.start_trial);
        app.tap(R.string.connect);
        assertEquals(Destination.DISCLOSURE, app.activity.controller.lastScreen);
        app.tap(R.string.disclosure_decline);
        // Declining keeps the user on the screen with a declined message, and a second Connect
        // shows the disclosure again.
        assertTrue(app.shows(R.string.disclosure_declined));
        app.tap(R.string.connect);
        app.tap(R.string.proceed);
        // The system's VPN consent screen, answered OK.
        Intent consent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Answering the consent activity with RESULT_OK is what makes the screen start the
        // service.
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app.activity).getNextStartedService();
        assertNotNull(started);
        assertEquals("lat.yoz.wpn.CONNECT", started.getAction());
    }

    @Test
    public void accessChipThenTrial() {
        AppHarness app = new AppHarness();
        signUp(app);
        assertTrue(app.shows(R.string.access_none_trial));
        app.tap(R.string.start_trial);
        // The trial chip's text depends on its end, so only its prefix rendered with an empty
        // argument is matched.
        app.find(app.activity.getString(R.string.access_trial, "") + ".*");
        assertFalse(app.shows(R.string.start_trial));
    }

    /** Save puts the new account in the password manager; Pick brings it back to sign in. */
    @Test
    public void passwordManagerSavesThenSignsIn() {
        AppHarness app = new AppHarness();
        app.tap(R.string.welcome_try);
        String number = app.find(NUMBER);
        app.tap(R.string.creds_save);
        // Save confirms with a toast carrying the saved message.
        assertEquals(app.activity.getString(R.string.creds_saved), ShadowToast.getTextOfLatestToast());
        // Unlike signUp, no confirmation follows Done here, because Save was used first.
        app.tap(R.string.creds_done);
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        logOut(app);
        app.tap(R.string.welcome_have_account);
        // Pick fills the login fields from the password manager entry saved above, so nothing is
        // typed.
        app.tap(R.string.login_pick);
        app.tap(R.string.login_submit);
        app.confirm(); // the transfer warning
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        app.find(".*" + number);
    }

    @Test
    public void logInWithWrongThenRightSecret() {
        String[] account = AppHarness.SERVER.createAccount();
        AppHarness app = new AppHarness();
        // With a wrong secret the screen stays on LOGIN and sets statusError; only the secret is
        // typed again because the number field keeps its value.
        logIn(app, account[0], "WRONG");
        assertEquals(Destination.LOGIN, app.activity.controller.lastScreen);
        assertTrue(app.activity.controller.statusError);
        app.type(app.activity.controller.getSecretField(), account[1]);
        app.tap(R.string.login_submit);
        app.confirm();
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        app.find(".*" + account[0]);
    }

    @Test
    public void botLinkAsksThenCancelsOrSignsIn() {
        AppHarness app = new AppHarness();
        String[] mine = signUp(app);
        String[] other = AppHarness.SERVER.createAccount();
        // The bot code belongs to another account, so signing in through it would replace the
        // current one.
        openLink(app, AppHarness.SERVER.addBotCode(other[0]));
        assertEquals(Destination.BOT, app.activity.controller.lastScreen);
        app.tap(R.string.login_submit);
        // BUTTON_NEGATIVE is the cancel answer of the question that follows submit.
        app.answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancel logs that request's session out, and this account stays.
        List<String> requests = AppHarness.SERVER.requests();
        // The very last request must be the logout, so nothing else was sent after the cancel.
        assertEquals("POST /api/mobile/v1/logout", requests.get(requests.size() - 1));
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        app.tap(R.string.more_refresh);
        // After refresh the original number must still be on screen.
        app.find(".*" + mine[0]);
        // A second code is issued for the second attempt, this time answered yes.
        openLink(app, AppHarness.SERVER.addBotCode(other[0]));
        app.tap(R.string.login_submit);
        app.confirm();
        // The status poll ticks on: the answered request asks no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        // The other account's number is now shown, so the sign-in switched accounts.
        app.find(".*" + other[0]);
    }

    /** Another phone redeeming the invite, as its app would. */
    static void redeemElsewhere(String code) throws Exception {
        // Calls the server's redeem endpoint directly, without the app, so the account gains a
        // device from outside this phone.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.SERVER.baseUrl()
                + "/api/mobile/v1/device-invites/redeem").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The JSON is built by concatenation, so the code must hold no quotes; invite codes are
        // only letters, digits and spaces.
        c.getOutputStream().write(("{\"code\":\"" + code + "\",\"platform\":\"android\",\"osVersion\":\"14\","
                + "\"model\":\"Other phone\"}").getBytes(StandardCharsets.UTF_8));
        // The server must answer 201; any other code fails the calling test.
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void devicesInviteThenDisconnectOne() throws Exception {
        AppHarness app = new AppHarness();
        signUp(app);
        app.tap(R.string.start_trial);
        redeemElsewhere(createInvite(app));
        app.tap(R.string.more_devices);
        // The redeemed device is listed under the model name sent in the redeem body.
        assertTrue(app.texts().contains("Other phone"));
        app.tap(R.string.devices_disconnect);
        app.confirm();
        assertFalse(app.texts().contains("Other phone"));
        // Disconnecting the only other device leaves the list empty and shows the empty message.
        assertTrue(app.shows(R.string.devices_empty));
    }

    @Test
    public void redeemBadThenGoodCode() {
        AppHarness app = new AppHarness();
        signUp(app);
        app.tap(R.string.start_trial);
        String code = createInvite(app);
        logOut(app);
        app.tap(R.string.welcome_have_code);
        // ABC is not a valid invite code, so submit must show the bad-code message and stay on
        // this screen.
        app.type(app.activity.controller.redeemCodeField.getValue(), "ABC");
        app.tap(R.string.login_submit);
        assertTrue(app.shows(R.string.redeem_bad_code));
        // The code is typed with its spaces, as createInvite read it from the invite screen.
        app.type(app.activity.controller.redeemCodeField.getValue(), code);
        app.tap(R.string.login_submit);
        app.tap(R.string.proceed);
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        // A device signed in by invite lands on HOME with the limited note shown.
        assertTrue(app.shows(R.string.limited_note_neutral));
    }

    @Test
    public void referralLinkCopied() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("ru");
        String[] account = AppHarness.SERVER.createAccount();
        AppHarness.SERVER.setReferral(account[0], 7, 3, 30, 2, 1, 0, 3);
        AppHarness app = new AppHarness();
        logIn(app, account[0], account[1]);
        app.tap(R.string.more_invite);
        assertEquals(Destination.REFERRAL, app.activity.controller.lastScreen);
        // The shown referral link must start with the t.me domain, and copy must put exactly that
        // text on the clipboard.
        String link = app.find("https://t\\.me/.*");
        app.tap(R.string.creds_copy);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logoutThenDeleteAccount() {
        AppHarness app = new AppHarness();
        String[] account = signUp(app);
        logOut(app);
        logIn(app, account[0], account[1]);
        assertEquals(Destination.HOME, app.activity.controller.lastScreen);
        app.tap(R.string.more_delete);
        // Deletion asks first; confirming signs out to WELCOME.
        app.confirm();
        assertEquals(Destination.WELCOME, app.activity.controller.lastScreen);
        logIn(app, account[0], account[1]);
        // The deleted account's credentials no longer sign in, so the screen stays on LOGIN.
        assertEquals(Destination.LOGIN, app.activity.controller.lastScreen);
    }
}
