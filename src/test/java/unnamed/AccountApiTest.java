package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreProvider;
import lat.yoz.wpn.AppHarness;
import server.BackendServer;

/**
 * The account jobs through the account service (AccountService) and the steps MainScreen hands
 * it (ActivationStep, ApiTask, ApiAction, DispatchRunnable), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    // One backend stand-in per JVM; AppHarness starts it and points wpn.base.url and the trust store at it.
    static final BackendServer SERVER = AppHarness.SERVER;

    Context ctx;
    AccountService sm;
    MainScreen screen;

    @Before
    public void setUp() throws Exception {
        // A fresh in-memory key store per test, so keys sealed by an earlier test's app are gone.
        AndroidKeyStoreProvider.install();
        ctx = RuntimeEnvironment.getApplication();
        // Both statics are cleared so getAccountService below builds a new service and no confirm
        // left by an earlier test is seen.
        AccountState.accountService = null;
        AccountState.pendingConfirm = null;
        sm = AccountState.INSTANCE.getAccountService(ctx);
        screen = screen(sm);
    }

    @After
    public void tearDown() {
        // The account service is cached per process; the next test's app starts without it.
        AccountState.accountService = null;
    }

    /**
     * The steps read only the screen's state store, handler and account-service chooser, so the
     * screen is allocated without its views.
     */
    static MainScreen screen(AccountService sm) throws Exception {
        // allocateInstance skips every MainScreen constructor, so all fields start at their
        // defaults and only those set below are non-null.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        MainScreen s = (MainScreen) ((sun.misc.Unsafe) f.get(null)).allocateInstance(MainScreen.class);
        set(s, "stateStore", new UiStateStore());
        set(s, "mainHandler", new Handler(Looper.getMainLooper()));
        set(s, "accountServiceSource", (Supplier) () -> sm);
        return s;
    }

    static void set(Object o, String name, Object value) throws Exception {
        // getField finds only public fields, so each name passed here must be a public field of
        // MainScreen or one it inherits.
        Field f = MainScreen.class.getField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Throws NullPointerException when no session is stored, since read() then returns null.
     */
    String currentKey() {
        return sm.store.read().source.current;
    }

    /**
     * Fails the test unless the call throws a WpnException, and returns its type rather than its
     * HTTP code.
     */
    static ErrorCode errorOf(ThrowingRunnable r) {
        return assertThrows(WpnException.class, r).type;
    }

    @Test
    public void createAccountThenLogInWithNumberAndSecret() throws Exception {
        // A null code with mode 1 creates a new account rather than logging in.
        NewAccount created = (NewAccount) new ActivationStep(screen, null, (byte) 1).transform(sm);
        // Sixteen digits in four groups of four, split by single spaces, for example "1234 5678
        // 9012 3456".
        assertTrue(created.code.matches("\\d{4}( \\d{4}){3}"));
        String firstKey = currentKey();
        // Creation stores the new account's secret itself as the current device key.
        assertEquals(created.secret, firstKey);
        AccessInfo me = sm.refreshToken();
        assertEquals(Tier.NONE, me.tier);
        assertEquals(created.code, me.cardNumber);

        // A wrong secret is a 401 and leaves the stored session alone. (Its invalid_credentials
        // body is not read here: the JVM's HttpURLConnection drops the body of a 401 to a
        // fixed-length POST; mapHttpError's test covers the mapping.)
        WpnException wrong = assertThrows(WpnException.class,
                () -> new ApiTask(screen, created.code, "0000000000000000000000000A", (byte) 3).transform(sm));
        assertEquals(401, wrong.code);
        assertEquals(firstKey, currentKey());

        // Logging in with the account's number and its id replaces the key that creation stored.
        new ApiTask(screen, created.code, created.id, (byte) 3).transform(sm);
        assertNotEquals(firstKey, currentKey());
        assertEquals(created.code, sm.refreshToken().cardNumber);
        assertFalse(sm.isLinkNeeded());
    }

    @Test
    public void codeLoginSavesOrAsksAndDeclineLogsTheNewKeyOut() throws Exception {
        // Element 0 is the card number, as the check below shows; element 1 is the secret used to
        // log in elsewhere in this class.
        String[] a = SERVER.createAccount();
        // With no session stored, a code login saves at once and leaves no confirm pending.
        new ActivationStep(screen, SERVER.addBotCode(a[0]), (byte) 0).transform(sm);
        assertNull(AccountState.pendingConfirm);
        assertEquals(a[0], sm.refreshToken().cardNumber);

        // A code for another account asks first; declining logs that request's key out.
        String[] b = SERVER.createAccount();
        String keyA = currentKey();
        // With account a stored, a code for b only sets pendingConfirm and keeps a's key.
        new ActivationStep(screen, SERVER.addBotCode(b[0]), (byte) 0).transform(sm);
        ConfirmEvent ask = AccountState.pendingConfirm;
        assertNotNull(ask);
        assertEquals(keyA, currentKey());
        new DispatchRunnable(screen, ask, (byte) 0).run();
        // The declined request's own key is now refused by GET me, so declining logged it out on
        // the server too.
        assertEquals(ErrorCode.UNAUTHORIZED, errorOf(() -> SubscriptionClient.requestJsonWithDefaults(
                sm.apiClient, "GET", "me", 200, ask.action.deviceKey, null, 16)));

        // A used code is INVALID_CODE.
        String code = SERVER.addBotCode(b[0]);
        // The first use succeeds, or asks again, and is cleared; the second use of the same code
        // is refused.
        new ActivationStep(screen, code, (byte) 0).transform(sm);
        AccountState.pendingConfirm = null;
        StatusException used = assertThrows(StatusException.class,
                () -> new ActivationStep(screen, code, (byte) 0).transform(sm));
        assertEquals(ErrorCode.INVALID_CODE, used.code);
    }

    @Test
    public void inviteRedeemJoinsTheAccountAsLimited() throws Exception {
        String[] owner = SERVER.createAccount();
        // Log in as the owner, who has no paid access yet.
        new ApiTask(screen, owner[0], owner[1], (byte) 3).transform(sm);
        // Without access there is no invite.
        assertEquals(ErrorCode.NO_ACCESS, errorOf(() -> sm.executeWithRetry(new ApiAction(sm, (byte) 8))));
        SERVER.setPaid(owner[0], Instant.now().plus(Duration.ofDays(30)));
        DeviceInvite invite = (DeviceInvite) sm.executeWithRetry(new ApiAction(sm, (byte) 8));

        // Drops the owner's session so the redeem below starts with no account stored.
        sm.clearSession();
        new ApiTask(screen, invite.code, new VpnTask((byte) 8).get(), (byte) 4).transform(sm);
        assertTrue(sm.checkFresh);
        AccessInfo me = sm.refreshToken();
        assertEquals(Tier.PAID, me.tier);
        assertTrue(me.limited);
        // Joining through an invite gives the owner's paid tier, marked limited, and asks for a
        // link.
        assertTrue(sm.isLinkNeeded());
    }

    @Test
    public void refreshReadsDevicesReferralAndTeam() throws Exception {
        String[] a = SERVER.createAccount();
        new ApiTask(screen, a[0], a[1], (byte) 3).transform(sm);
        // A fresh account has a device list but no referral and no team, both read as null.
        DeviceList devices = sm.fetchDevices();
        assertNotNull(devices.devices);
        assertNull(sm.fetchReferral());
        assertNull(sm.fetchTeamInfo(currentKey()));

        SERVER.setReferral(a[0], 3, 2, 7, 4, 3, 1, 9);
        Referral referral = sm.fetchReferral();
        // invited comes back as 4, the fourth number given to setReferral, and days as 9, the
        // last.
        assertEquals(4, referral.invited);
        assertEquals(9, referral.days);
        assertTrue(referral.link.startsWith("https://t.me/"));

        SERVER.setTeam(a[0], Instant.now().plus(Duration.ofDays(10)), true, null);
        TeamRecord team = sm.fetchTeamInfo(currentKey());
        assertEquals("Team plan", team.id);
        assertEquals(3, team.members.size());
        // A reply for a key that is no longer stored is dropped.
        String old = currentKey();
        new ApiTask(screen, a[0], a[1], (byte) 3).transform(sm);
        assertThrows(AuthException.class, () -> sm.fetchTeamInfo(old));
    }

    @Test
    public void keyRotatesNearExpiryAndA401RetriesWithThePendingKey() throws Exception {
        // The login key is issued with a ten-day lifetime so it counts as near expiry; the
        // lifetime is raised before refreshToken so the rotated key lasts over 300 days.
        SERVER.setKeyLifetime(Duration.ofDays(10));
        String[] a = SERVER.createAccount();
        new ApiTask(screen, a[0], a[1], (byte) 3).transform(sm);
        SERVER.setKeyLifetime(Duration.ofDays(365));
        String k1 = currentKey();
        sm.refreshToken();
        DeviceKeys keys = sm.store.read().source;
        assertNotEquals(k1, keys.current);
        assertTrue(keys.expiresAt.isAfter(Instant.now().plus(Duration.ofDays(300))));
        // The GET me after the rotation settled the previous key.
        assertNull(keys.previous);

        // The server took a rotation whose reply was lost: the current key now answers 401, and
        // the one retry promotes the pending key.
        String k2 = currentKey();
        String k3 = (String) new VpnTask((byte) 7).get();
        // Rotates on the server only, so the server now expects k3 while the store still holds k2
        // as current.
        SubscriptionClient.requestJsonWithDefaults(sm.apiClient, "POST", "device-key/rotate", 200, k2,
                Collections.singletonMap("newKey", k3), 0);
        // This GET with k3 settles the rotation on the server, so k2 is refused from here on.
        SubscriptionClient.requestJsonWithDefaults(sm.apiClient, "GET", "me", 200, k3, null, 16);
        // Records k3 as the pending key beside the stored current key k2.
        sm.store.update(new ApiTask(sm.store.read().source, k3, sm, (byte) 0));
        // GET me with k2 is answered 401; the single retry uses the pending k3, succeeds and makes
        // it current.
        assertEquals(a[0], sm.refreshToken().cardNumber);
        assertEquals(k3, currentKey());

        // A second 401 clears the session.
        SubscriptionClient.requestJsonWithDefaults(sm.apiClient, "POST", "logout", 204, k3, null, 16);
        // With no pending key left, the second 401 ends as UNAUTHORIZED and erases the stored
        // session.
        assertEquals(ErrorCode.UNAUTHORIZED, errorOf(sm::refreshToken));
        assertNull(sm.store.read());
    }

    @Test
    public void httpErrorsMapToTheirCodes() throws Exception {
        assertEquals(ErrorCode.BAD_REQUEST, ApiUtils.mapHttpError(400, "x"));
        assertEquals(ErrorCode.INVALID_CREDENTIALS, ApiUtils.mapHttpError(401, "invalid_credentials"));
        // A 401 whose body is not invalid_credentials, here none, is UNAUTHORIZED.
        assertEquals(ErrorCode.UNAUTHORIZED, ApiUtils.mapHttpError(401, null));
        assertEquals(ErrorCode.INVITE_REQUIRED, ApiUtils.mapHttpError(403, "invite"));
        assertEquals(ErrorCode.REVOKED, ApiUtils.mapHttpError(403, "revoked"));
        assertEquals(ErrorCode.DEVICE_LIMIT, ApiUtils.mapHttpError(403, "device_limit"));
        // A 403, 404 or 409 whose body is not one of the named reasons falls back to HTTP.
        assertEquals(ErrorCode.HTTP, ApiUtils.mapHttpError(403, null));
        assertEquals(ErrorCode.INVALID_CODE, ApiUtils.mapHttpError(404, "invalid_code"));
        assertEquals(ErrorCode.HTTP, ApiUtils.mapHttpError(404, "not_found"));
        assertEquals(ErrorCode.TRIAL_USED, ApiUtils.mapHttpError(409, "trial_used"));
        assertEquals(ErrorCode.HTTP, ApiUtils.mapHttpError(409, "other"));
        assertEquals(ErrorCode.SUBSCRIPTION_UNAVAILABLE, ApiUtils.mapHttpError(503, "subscription_unavailable"));
        assertEquals(ErrorCode.UNAVAILABLE, ApiUtils.mapHttpError(503, null));
        assertEquals(ErrorCode.HTTP, ApiUtils.mapHttpError(500, "internal"));

        // Through the client: 429 carries Retry-After; a revoked key clears the session.
        String[] a = SERVER.createAccount();
        new ApiTask(screen, a[0], a[1], (byte) 3).transform(sm);
        SERVER.failNext("me", 429, "rate_limited");
        WpnException limited = assertThrows(WpnException.class, sm::refreshToken);
        assertEquals(ErrorCode.RATE_LIMITED, limited.type);
        assertEquals(Long.valueOf(30), limited.retryDelay);
        // Rate limiting keeps the session; a revoked key below erases it.
        assertNotNull(sm.store.read());
        SERVER.failNext("me", 403, "revoked");
        assertEquals(ErrorCode.REVOKED, errorOf(sm::refreshToken));
        assertNull(sm.store.read());
    }

    @Test
    public void sealedStoreRoundTripsAndRejectsATamperedFile() throws Exception {
        SealedAccountStore store = new SealedAccountStore(ctx);
        assertNull(store.read());
        String key = (String) new VpnTask((byte) 7).get();
        MobileState state = new MobileState(new DeviceKeys(key, Instant.parse("2030-01-01T00:00:00Z"), null, null, 60), 54);
        store.write(state);
        // A new instance reads the same state back, so the sealed file and its keystore key
        // together carry it across instances.
        assertEquals(state, new SealedAccountStore(ctx).read());

        File file = new File(ctx.getNoBackupFilesDir(), "mobile-account.sealed");
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(1, bytes[0]);
        // ISO-8859-1 maps each byte to one char, so this checks that the key's text never appears
        // in the raw bytes.
        assertFalse(new String(bytes, "ISO-8859-1").contains(key));
        // Flipping one bit of the last byte must make the read fail rather than return altered
        // state.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertThrows(SecureStorageException.class, () -> new SealedAccountStore(ctx).read());

        store.erase();
        assertNull(store.read());
        // erase removes the file itself, not only its contents.
        assertFalse(file.exists());

        // The device id is stable across instances.
        String id = new DeviceIdStore(ctx).getOrCreateDeviceId();
        // Thirty-two lowercase hex characters, read back unchanged by a second instance.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, new DeviceIdStore(ctx).getOrCreateDeviceId());
    }
}
