/*
 * Keeps the account session: it reads and writes the sealed session record, calls the subscription
 * server with the stored device key, and caches the tier, links flag and account number from the
 * last token refresh. Most server calls go through executeWithRetry, which supplies the current
 * key, falls back once to a previous or pending key on UNAUTHORIZED, and clears the session when a
 * key is finally rejected. refreshToken tries rotateDeviceKey before fetching access info, and
 * checkAccess builds on refreshToken. fetchTeamInfo uses a caller-supplied token and discards its
 * result if the stored key changed meanwhile.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All server calls and session changes run under lock. Store writes nest store.lock inside
 * lock, so any new path should take the locks in that order.
 */
public final class AccountService {
    /**
     * Called directly only by loginWithCode, rotateDeviceKey and fetchTeamInfo; the other server
     * calls are wrapped in ApiTask or ApiAction objects built with this service and run through
     * executeWithRetry.
     */
    public final SubscriptionClient apiClient;
    public final SealedAccountStore store;
    /**
     * Invoked by clearSession and whenever refreshToken receives an inactive tier; its return
     * value is ignored.
     */
    public final Supplier clearAbroad;
    /**
     * Run by clearSession after the store erase is attempted, even when erasing failed.
     */
    public final Supplier onClear;
    /**
     * Must supply an Instant, because rotateDeviceKey and fetchTeamInfo cast its result.
     */
    public final Supplier clock;
    /**
     * Must supply a String, because rotateDeviceKey casts it and sends it as the new key.
     */
    public final Supplier keyGenerator;
    /**
     * Guards server calls and cache updates; fetchTeamInfo holds it only while rereading the key
     * after its request, not during the request itself.
     */
    public final Object lock;

    /**
     * These fields are volatile because isLinkNeeded and checkTokenState read them without holding
     * lock. clearSession resets all three.
     */
    public volatile Tier cachedState;
    /**
     * Copied from AccessInfo.limited by refreshToken; when true it blocks the mutable-session task
     * in checkAccess and lets isLinkNeeded answer without reading the store.
     */
    public volatile boolean linksNeeded;
    /**
     * Copied from AccessInfo.cardNumber by refreshToken; loginWithCode compares it with the new
     * login's account to choose between replacing the session and asking for confirmation.
     */
    public volatile String accountNumber;
    /** Set by an invite redeem, so the next refresh checks the fresh account. */
    public volatile boolean checkFresh;

    public AccountService(SubscriptionClient apiClient, SealedAccountStore store, Supplier clearAbroad, Supplier onClear) {
        // The lock object is final and created before anything else, so every thread synchronises
        // on the same monitor for the life of the service.
        this.lock = new Object();
        this.apiClient = apiClient;
        this.store = store;
        this.clearAbroad = clearAbroad;
        this.onClear = onClear;
        // The clock and key generator are VpnTask instances chosen by kind; kind 6 is cast to
        // Instant and kind 7 to String where they are used.
        this.clock = new VpnTask((byte) 6);
        this.keyGenerator = new VpnTask((byte) 7);
    }

    /**
     * A 404 with problem HTTP is reported as LINKS_NEEDED, but only while no link is already known
     * to be needed.
     */
    public final String sendRequest(String endpoint, Map params) throws WpnException, LinksNeededException {
        String response;
        synchronized (lock) {
            try {
                // lets the catch below compile; executeWithRetry rethrows WpnException unchecked
                if (false) {
                    throw (WpnException) null;
                }
                // The request goes through executeWithRetry, so an UNAUTHORIZED or REVOKED reply
                // may already have retried or cleared the session before the catch below sees the
                // error.
                response = (String) executeWithRetry(new ApiTask(this, endpoint, params));
            } catch (WpnException e) {
                // isLinkNeeded is checked only after the failure; if it already reports true, or
                // its store read fails, the original 404 error is rethrown unchanged.
                if (e.code == 404 && e.type == ErrorCode.HTTP && !isLinkNeeded()) {
                    throw new LinksNeededException("LINKS_NEEDED");
                }
                throw e;
            }
        }
        return response;
    }

    /**
     * The NO_ACCESS thrown inside this try is caught by the catch below. Because refreshToken has
     * just cached the invalid state, checkTokenState fails and NO_ACCESS is rethrown.
     */
    public final void checkAccess(boolean degraded, boolean requiresMutableSession) throws WpnException, SecureStorageException {
        synchronized (lock) {
            try {
                // Any exception other than WpnException from refreshToken leaves checkAccess
                // directly, without the degraded-mode check in the catch below.
                if (!refreshToken().tier.isActive()) {
                    throw new WpnException(ErrorCode.NO_ACCESS, 0, 6);
                }
            } catch (WpnException e) {
                // cachedState holds the last tier cached, or null; an inactive one turns any
                // refresh failure into NO_ACCESS even in degraded mode.
                if (!checkTokenState()) {
                    throw new WpnException(ErrorCode.NO_ACCESS, 0, 6);
                }
                // A refresh failure is tolerated only in degraded mode, only for the listed error
                // kinds, and only while the cached state is unknown or valid.
                if (!degraded
                        || !ArrayUtils.setOf(new ErrorCode[]{
                                ErrorCode.UNAVAILABLE,
                                ErrorCode.HTTP,
                                ErrorCode.NOT_CONFIGURED,
                                ErrorCode.BAD_RESPONSE,
                                ErrorCode.SUBSCRIPTION_UNAVAILABLE,
                                ErrorCode.RATE_LIMITED
                        }).contains(e.type)) {
                    // For example, a RATE_LIMITED failure with degraded true and a null
                    // cachedState skips this throw and goes on to requireSession, while
                    // UNAUTHORIZED is always rethrown.
                    throw e;
                }
            }

            // requireSession throws UNAUTHORIZED when no record exists, even when a tolerated
            // refresh failure was ignored above.
            MobileState session = requireSession();

            // The mutable-session task runs only when links are not needed and the record is not
            // enabled, has no carrier and is not verified.
            if (requiresMutableSession
                    && !linksNeeded
                    && !session.enabled
                    && session.carrier == null
                    && !session.verified) {
                // Action kind 13 must return SubscriptionLinks; the result is written into a copy
                // of the record below.
                SubscriptionLinks key = (SubscriptionLinks) executeWithRetry(new ApiAction(this, (byte) 13));
                SealedAccountStore sessionStore = store;
                // The record is read again under store.lock because it may have been erased since
                // requireSession. An erased record raises SecureStorageException instead of being
                // recreated.
                synchronized (sessionStore.lock) {
                    MobileState current = sessionStore.read();
                    if (current == null) {
                        throw new SecureStorageException();
                    }
                    // The same copy call with 61 also ends startTrial and fetchSubscriptionLinks,
                    // so all three write their fetched links the same way.
                    sessionStore.write(MobileState.copy(current, null, key, null, null, 61));
                }
            }
        }
    }

    /**
     * The server call runs only if a record exists, and its failure is ignored. If clearSession
     * throws, the new record is not written.
     */
    public final void saveLogin(LoginResult result) throws SecureStorageException {
        SealedAccountStore sessionStore = store;
        try {
            // Only an existing record triggers the server call; a first login on this device sends
            // nothing before writing.
            if (sessionStore.read() != null) {
                // Action kind 6 runs with the old session's key; executeWithRetry may itself clear
                // the session if that key is rejected, and the catch swallows that error too.
                executeWithRetry(new ApiAction(this, (byte) 6));
            }
        } catch (Exception e) {
            // best-effort: the local session is replaced even if this call fails
        }
        // saveLogin takes no lock itself; loginWithCode calls it while holding lock. clearSession
        // also resets the cached tier, links flag and account number, so values from the previous
        // account are gone before the new record exists.
        clearSession();
        // The new record is built only from the login's device key and expiry, with the other key
        // fields left null.
        sessionStore.write(new MobileState(new DeviceKeys(result.deviceKey, result.expiresAt, null, null, 60), 30));
    }

    /**
     * In-memory state is reset first, so it is gone even if erasing fails. Both erase and onClear
     * are always attempted, and a failure in either is reported only after both have run.
     */
    public final void clearSession() {
        try {
            cachedState = null;
            linksNeeded = false;
            accountNumber = null;
            // clearAbroad runs outside the failure tracking below, so if it throws, the store is
            // not erased and onClear does not run.
            clearAbroad.get();

            boolean failed = false;
            try {
                store.erase();
            } catch (Exception e) {
                failed = true;
            }
            try {
                onClear.get();
            } catch (Exception e) {
                failed = true;
            }

            if (failed) {
                // The exception carries no cause, so which of the two steps failed is not
                // reported.
                throw new SecureStorageException();
            }
        } catch (Throwable t) {
            // Rethrown unchanged, so the SecureStorageException or an error from clearAbroad
            // escapes even though clearSession declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * A store read failure counts as links needed.
     */
    public final boolean isLinkNeeded() {
        // The cached flag wins without touching the store; when it is false, a missing record
        // gives false and an enabled record gives true.
        if (linksNeeded) {
            return true;
        } else {
            try {
                MobileState session = store.read();
                return session != null && session.enabled;
            } catch (Exception e) {
                return true;
            }
        }
    }

    public final DeviceList fetchDevices() {
        DeviceList pass;
        synchronized (lock) {
            // Action kind 5 must return a DeviceList; holding lock serialises it with every other
            // server call of this service.
            pass = (DeviceList) executeWithRetry(new ApiAction(this, (byte) 5));
        }
        return pass;
    }

    public final Referral fetchReferral() {
        Referral details;
        synchronized (lock) {
            // Action kind 14 must return a Referral; like the other fetch methods it relies on
            // executeWithRetry for key fallback.
            details = (Referral) executeWithRetry(new ApiAction(this, (byte) 14));
        }
        return details;
    }

    /**
     * Key rotation is attempted first. Its errors are ignored unless they are UNAUTHORIZED or
     * REVOKED, so a failed rotation does not block refreshing the token state.
     */
    public final AccessInfo refreshToken() {
        try {
            AccessInfo access;
            synchronized (lock) {
                try {
                    // lets the catch below compile; rotateDeviceKey rethrows WpnException unchecked
                    if (false) {
                        throw (WpnException) null;
                    }
                    // rotateDeviceKey may itself clear the session or run a follow-up action
                    // before returning, depending on the error kind it met.
                    rotateDeviceKey();
                } catch (WpnException e) {
                    // For example, a BAD_RESPONSE from rotation is swallowed and the token request
                    // below still runs with whatever key is stored.
                    if (e.type == ErrorCode.UNAUTHORIZED || e.type == ErrorCode.REVOKED) {
                        throw e;
                    }
                }
                // Action kind 3 must return AccessInfo; executeWithRetry rereads the record, so a
                // key stored by a successful rotation just above is the one used.
                access = (AccessInfo) executeWithRetry(new ApiAction(this, (byte) 3));
                // These cached values are what checkTokenState, isLinkNeeded and loginWithCode read
                // later without a server call.
                cachedState = access.tier;
                linksNeeded = access.limited;
                accountNumber = access.cardNumber;

                if (access.limited) {
                    MobileState session = store.read();
                    // A record is rewritten only when the server reports links needed and the
                    // local record is not yet enabled. A null record is left alone here.
                    if (session != null && !session.enabled) {
                        SealedAccountStore sessionStore = store;
                        synchronized (sessionStore.lock) {
                            MobileState current = sessionStore.read();
                            if (current == null) {
                                throw new SecureStorageException();
                            }
                            // A record that vanished during the refresh raises
                            // SecureStorageException here, after the cached fields were already
                            // updated.
                            sessionStore.write(MobileState.copy(current, null, null, null, null, 55));
                        }
                    }
                }

                // Cached data is dropped whenever the refreshed token is not valid.
                if (!access.tier.isActive()) {
                    // clearAbroad runs last, after the cached fields and any record rewrite are
                    // done.
                    clearAbroad.get();
                }
            }
            return access;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exchanges a login code for a session. If nothing is stored, the result is saved. If the
     * known account matches result.accountId, the session is replaced. Any other case returns
     * ConfirmationRequired, including when the current account could not be determined.
     */
    public final ApiUtils loginWithCode(String code) throws WpnException, SecureStorageException {
        synchronized (lock) {
            JSONObject response;
            try {
                Map body = Collections.singletonMap("code", code);
                // This call bypasses executeWithRetry, so a rejected code never triggers the key
                // fallback or clearSession on the existing session.
                response = SubscriptionClient.requestJsonWithDefaults(apiClient, "POST", "login/code", 200, null, body, 8);
            } catch (WpnException e) {
                // A 401 here means the code was rejected, so it becomes INVALID_CODE.
                if (e.code == 401) {
                    throw new WpnException(ErrorCode.INVALID_CODE, 401, 4);
                }
                throw e;
            } catch (Exception e) {
                // Any other failure from the request, including a problem reading its JSON, is
                // reported as BAD_RESPONSE.
                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            }

            LoginResult result;
            try {
                // All three fields must parse; a WpnException from a parser keeps its own kind,
                // and anything else becomes BAD_RESPONSE.
                result = new LoginResult(ApiUtils.parseCardNumber(response), ApiUtils.parseDeviceKey(response),
                        ApiUtils.parseDeviceKeyExpiry(response));
            } catch (WpnException e) {
                throw e;
            } catch (Exception e) {
                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            }

            boolean hasStore;
            try {
                hasStore = store.read() != null;
            } catch (Exception e) {
                // A read failure is treated as a stored session, so the login is not silently
                // saved over it.
                hasStore = true;
            }
            String currentAccount = null;
            if (hasStore) {
                String known = this.accountNumber;
                if (known == null) {
                    try {
                        // Action kind 12 must return AccessInfo; only its cardNumber is used, and
                        // it is not saved into accountNumber.
                        currentAccount = ((AccessInfo) executeWithRetry(new ApiAction(this, (byte) 12))).cardNumber;
                    } catch (Exception e) {
                        // the current account stays unknown
                    }
                } else {
                    currentAccount = known;
                }
            }

            // The second read matters because the lookup above may have cleared the session: a
            // REVOKED reply erases the record, so stored becomes false and the login is saved
            // plainly.
            boolean stored = false;
            try {
                if (store.read() != null) {
                    stored = true;
                }
            } catch (Exception e) {
                // The store is read a second time. A failure again counts as stored, which leads
                // to REPLACE or CONFIRM and never to a plain SAVE.
                stored = true;
            }

            // For example, a stored record with accountNumber "A" and a login for "A" gives
            // REPLACE; a login for "B", or an unknown current account, gives CONFIRM.
            StoreMode mode = !stored
                    ? StoreMode.SAVE
                    : currentAccount != null && currentAccount.equals(result.accountId) ? StoreMode.REPLACE : StoreMode.CONFIRM;

            ApiUtils outcome;
            // The cases follow the declaration order of StoreMode. Reordering its constants changes
            // which branch runs.
            switch (mode.ordinal()) {
                case 0:
                    // This branch clears and writes directly, without the server call that
                    // saveLogin makes when a record exists.
                    clearSession();
                    store.write(new MobileState(new DeviceKeys(result.deviceKey, result.expiresAt, null, null, 60), 30));
                    outcome = LoginCompleted.INSTANCE;
                    break;
                case 1:
                    // saveLogin first sends action kind 6 with the old key if a record exists,
                    // then clears and writes the new record.
                    saveLogin(result);
                    outcome = LoginCompleted.INSTANCE;
                    break;
                case 2:
                    // Nothing is stored here; the event carries the current account, which may be
                    // null, together with the parsed login result.
                    outcome = new ConfirmEvent(currentAccount, result);
                    break;
                default:
                    throw new AppRuntimeException();
            }
            return outcome;
        }
    }

    public final MobileState requireSession() {
        try {
            MobileState session = store.read();
            if (session == null) {
                throw new WpnException(ErrorCode.UNAUTHORIZED, 0, 6);
            }
            return session;
        } catch (Throwable t) {
            // The checked WpnException is rethrown without being declared, so callers receive it
            // as if it were unchecked.
            throw sneakyThrow(t);
        }
    }

    /**
     * Rotates the device key once it is within 30 days of expiry. For example, expiry in 20 days
     * rotates and expiry in 40 days returns. It does nothing while a previous key is still
     * recorded or the expiry is unknown.
     */
    public final void rotateDeviceKey() {
        try {
            ErrorCode badResponse = ErrorCode.BAD_RESPONSE;
            // All later updates in this method are built from this one snapshot of the keys, read
            // before any request is made.
            DeviceKeys session = requireSession().source;
            String previousKey = session.previous;
            String newKey = session.pending;
            // A previous key is settled only by a later successful call in executeWithRetry, so
            // until then no new rotation starts.
            if (previousKey != null) {
                return;
            }
            // A pending key left by an earlier attempt skips the expiry check, so an unfinished
            // rotation is always resumed.
            if (newKey == null) {
                // rotate only when the key expires within 30 days
                Instant expiresAt = session.expiresAt;
                // At exactly 30 days the expiry is not after the limit, so rotation goes ahead; a
                // null expiry never rotates unless a pending key exists.
                if (expiresAt == null || expiresAt.isAfter(((Instant) clock.get()).plus(Duration.ofDays(30L)))) {
                    return;
                }
            }
            SealedAccountStore sessionStore = store;
            // The generated key is stored before the request. A failed attempt then resumes with
            // the same key instead of making a new one.
            if (newKey == null) {
                newKey = (String) keyGenerator.get();
                sessionStore.update(new ApiTask(session, newKey, this, (byte) 0));
            }
            Instant newExpiry;
            try {
                SubscriptionClient client = apiClient;
                String currentKey = session.current;
                try {
                    // The new key must pass isValidDeviceKey and must differ from the current key.
                    // Otherwise the request is not sent.
                    if (!ApiUtils.isValidDeviceKey(newKey) || newKey.equals(currentKey)) {
                        // This BAD_REQUEST is handled by the outer catch like a server error, so
                        // its ordinal decides whether the session is cleared.
                        throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
                    }
                    Map body = Collections.singletonMap("newKey", newKey);
                    // The rotation goes straight through apiClient rather than executeWithRetry,
                    // so an UNAUTHORIZED reply gets no key fallback here.
                    String expiry = ApiUtils.optString(
                            client.requestJson("POST", "device-key/rotate", 200, currentKey, body), "deviceKeyExpiresAt");
                    if (expiry != null) {
                        // Instant.parse throws on a malformed timestamp, and the catch below turns
                        // that into BAD_RESPONSE.
                        newExpiry = Instant.parse(expiry);
                    } else {
                        newExpiry = null;
                    }
                    if (newExpiry == null) {
                        throw new WpnException(badResponse, 0, 6);
                    }
                } catch (WpnException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WpnException(badResponse, 0, 6);
                }
            } catch (WpnException e) {
                // handling depends on the position of the error kind in ErrorCode
                int ordinal = e.type.ordinal();
                // Ordinal 2 runs a follow-up task and returns without rethrowing and without
                // storing an expiry. Ordinal 1 updates credentials and ordinal 6 clears the
                // session, and both then rethrow. Reordering the ErrorCode constants changes which
                // branch runs.
                if (ordinal != 1) {
                    if (ordinal == 2) {
                        // Action kind 9 goes through executeWithRetry, so it may itself fall back
                        // or clear the session; its result is discarded.
                        executeWithRetry(new ApiAction(this, (byte) 9));
                        return;
                    }
                    if (ordinal == 6) {
                        clearSession();
                    }
                } else {
                    // DeviceKeysUpdate mode 2 is applied to the snapshot before the error is
                    // rethrown, so the stored keys change even though rotation failed.
                    sessionStore.update(new DeviceKeysUpdate(session, (byte) 2));
                }
                throw e;
            }
            // The new key and expiry are stored only after the server has returned a parseable
            // expiry.
            sessionStore.update(new ApiTask(session, newKey, newExpiry));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void fetchSubscriptionLinks() throws SecureStorageException {
        synchronized (lock) {
            // Action kind 10 must return SubscriptionLinks; the write below follows the same
            // reread-under-store.lock pattern as startTrial and checkAccess.
            SubscriptionLinks key = (SubscriptionLinks) executeWithRetry(new ApiAction(this, (byte) 10));
            SealedAccountStore sessionStore = store;
            synchronized (sessionStore.lock) {
                MobileState current = sessionStore.read();
                if (current == null) {
                    // A record erased during the request is not recreated, and the fetched links
                    // are dropped with this exception.
                    throw new SecureStorageException();
                }
                sessionStore.write(MobileState.copy(current, null, key, null, null, 61));
            }
        }
    }

    /**
     * Runs operation with the stored device key and retries at most once, and only for
     * UNAUTHORIZED. The session is read fresh on each pass, so a retry sees the record changed by
     * the update before it.
     */
    public final Object executeWithRetry(Transformer operation) {
        try {
            // Only the store reference is captured; the keys themselves are reread on every pass
            // of the loop.
            SealedAccountStore snapshot = store;
            boolean mayRetry = true;
            while (true) {
                // If no record exists, requireSession throws UNAUTHORIZED here, outside the inner
                // try. That path neither retries nor clears the session.
                DeviceKeys session = requireSession().source;
                try {
                    // lets the catch below compile when transform does not declare WpnException
                    if (false) {
                        throw (WpnException) null;
                    }
                    // The operation receives only the current key and must throw WpnException to
                    // take part in the fallback below.
                    Object result = operation.transform(session.current);
                    // A call that succeeds while a previous key is still recorded settles that key
                    // with DeviceKeysUpdate mode 0.
                    if (session.previous != null) {
                        // Settling happens only after a success, so a failing call keeps the
                        // previous key available for the fallback.
                        snapshot.update(new DeviceKeysUpdate(session, (byte) 0));
                    }
                    return result;
                } catch (WpnException e) {
                    ErrorCode problem = e.type;
                    // Errors other than UNAUTHORIZED and REVOKED pass through untouched. REVOKED
                    // is never retried and always ends in clearSession.
                    if (problem != ErrorCode.UNAUTHORIZED && problem != ErrorCode.REVOKED) {
                        throw e;
                    }
                    if (mayRetry && problem == ErrorCode.UNAUTHORIZED) {
                        // A recorded previous key is tried first. mayRetry turns false, so a
                        // second UNAUTHORIZED falls through to clearSession.
                        if (session.previous != null) {
                            // DeviceKeysUpdate mode 1 is applied to the stored keys before the
                            // next pass rereads them through requireSession.
                            snapshot.update(new DeviceKeysUpdate(session, (byte) 1));
                            mayRetry = false;
                            continue;
                        }
                        if (session.pending != null) {
                            // For example, a rotate time of day 0 gives a retry limit of day 365.
                            // This line expects pendingAt to be set whenever a pending key
                            // is.
                            Instant retryUntil = session.pendingAt.plus(Duration.ofDays(365L));
                            // ActionDispatcher kind 1 receives the key snapshot and the one-year
                            // deadline computed from pendingAt.
                            snapshot.update(new ActionDispatcher(session, retryUntil, (byte) 1));
                            mayRetry = false;
                            continue;
                        }
                    }
                    // For example, a first UNAUTHORIZED with no previous or pending key, any
                    // REVOKED, or a second UNAUTHORIZED after one fallback all reach this
                    // clearSession.
                    clearSession();
                    throw e;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * An unknown state (null) counts as valid until refreshToken sets one.
     */
    public final boolean checkTokenState() {
        // The volatile field is read once into a local, so the null check and isActive see the
        // same value.
        Tier state = cachedState;
        return state == null || state.isActive();
    }

    public final String fetchWebLoginUrl() {
        String response;
        synchronized (lock) {
            // Action kind 4 must return a String, which is returned as is.
            response = (String) executeWithRetry(new ApiAction(this, (byte) 4));
        }
        return response;
    }

    public final void startTrial() throws SecureStorageException {
        synchronized (lock) {
            // Action kind 0 must return SubscriptionLinks, written into the record the same way as
            // in fetchSubscriptionLinks.
            SubscriptionLinks key = (SubscriptionLinks) executeWithRetry(new ApiAction(this, (byte) 0));
            SealedAccountStore sessionStore = store;
            synchronized (sessionStore.lock) {
                MobileState current = sessionStore.read();
                if (current == null) {
                    throw new SecureStorageException();
                }
                sessionStore.write(MobileState.copy(current, null, key, null, null, 61));
            }
        }
    }

    public final MobileState getStoredSession() {
        MobileState value;
        synchronized (lock) {
            // Holding lock makes this read wait for any server call or session change that another
            // thread is running.
            value = store.read();
        }
        return value;
    }

    /**
     * Uses the token passed in, not the stored key. The clock is read before the request, so now
     * is the request start time used by selectRecent.
     */
    public final TeamRecord fetchTeamInfo(String tokenToVerify) {
        try {
            SubscriptionClient client = apiClient;
            Instant now = (Instant) clock.get();
            if (!ApiUtils.isValidDeviceKey(tokenToVerify)) {
                throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
            }
            ApiResponse response;
            try {
                // The request runs outside lock and outside executeWithRetry, so a rejected token
                // neither retries nor clears the session.
                response = ((RuDirectResolver) client.transport)
                        .execute(new ApiRequest((String) client.baseUrl + "/api/mobile/v1/team", "GET", tokenToVerify,
                                null, null, null, (String) client.settings, 48));
            } catch (WpnException e) {
                throw e;
            } catch (Exception e) {
                throw new WpnException(ErrorCode.UNAVAILABLE, 0, 6);
            }
            int status = response.code;
            byte[] body = response.body;
            // Bodies over 65536 bytes are rejected before parsing.
            if (body.length > 65536) {
                throw new WpnException(ErrorCode.BAD_RESPONSE, response.code, 4);
            }
            Object parsed = null;
            try {
                // A null parsed value gives BAD_RESPONSE for 200 and 404, while other statuses
                // still map through mapHttpError with no error string.
                parsed = ApiUtils.jsonToJava(ApiUtils.parseJsonUtf8(body));
            } catch (Exception e) {
                // an unreadable body is treated as missing
            }

            TeamRecord result;
            if (status != 200) {
                // Only a 404 whose body is exactly {"error": "not_found"} yields a null result.
                // Any other 404 is BAD_RESPONSE. A retry-after value is attached only for 429.
                if (status == 404 && VpnHelper.equalsNullSafe(parsed, Collections.singletonMap("error", "not_found"))) {
                    result = null;
                } else {
                    if (status != 404) {
                        Map errorBody = parsed instanceof Map ? (Map) parsed : null;
                        Object error = errorBody != null ? errorBody.get("error") : null;
                        // For example, status 429 passes response.msg through parseLongOrNull as
                        // the retry-after value, while status 500 passes null instead.
                        throw new WpnException(ApiUtils.mapHttpError(status, error instanceof String ? (String) error : null),
                                status, status == 429 ? VpnHelper.parseLongOrNull(response.msg) : null);
                    }
                    throw new WpnException(ErrorCode.BAD_RESPONSE, 404, 4);
                }
            } else {
                TeamRecord reminder = null;
                // Parsing is all-or-nothing, and any missing or malformed field ends in
                // BAD_RESPONSE with status 200. The limits are 200 characters for titles, 1000 for
                // texts, 1 to 32 characters for level and seat state, and at most 3 notifications.
                parse: {
                    Map root = parsed instanceof Map ? (Map) parsed : null;
                    if (root == null) {
                        break parse;
                    }
                    Object reminderValue = root.get("reminder");
                    Map reminderMap = reminderValue instanceof Map ? (Map) reminderValue : null;
                    if (reminderMap == null) {
                        break parse;
                    }
                    Object paymentValue = root.get("payment");
                    Map payment = paymentValue instanceof Map ? (Map) paymentValue : null;
                    if (payment == null) {
                        break parse;
                    }
                    String title = RecentItems.stringOrNull(reminderMap.get("title"), 200);
                    if (title == null) {
                        break parse;
                    }
                    String text = RecentItems.stringOrNull(reminderMap.get("text"), 1000);
                    if (text == null) {
                        break parse;
                    }
                    Object levelValue = payment.get("level");
                    String level = levelValue instanceof String ? (String) levelValue : null;
                    if (level == null || level.length() <= 0 || level.length() > 32) {
                        level = null;
                    }
                    if (level == null) {
                        break parse;
                    }
                    String paymentText = RecentItems.stringOrNull(payment.get("text"), 1000);
                    if (paymentText == null) {
                        break parse;
                    }
                    Object notificationsValue = payment.get("notifications");
                    List notifications = notificationsValue instanceof List ? (List) notificationsValue : null;
                    // An empty notifications list is accepted, but four or more entries reject the
                    // whole response.
                    if (notifications == null || notifications.size() > 3) {
                        break parse;
                    }
                    // Each entry needs a title, a text and an ISO-8601 at time; an Instant.parse
                    // failure breaks out like any other missing field.
                    ArrayList events = new ArrayList<>(notifications.size());
                    Iterator iterator = notifications.iterator();
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        Map event = item instanceof Map ? (Map) item : null;
                        if (event == null) {
                            break parse;
                        }
                        Instant eventTime;
                        try {
                            Object atValue = event.get("at");
                            String at = atValue instanceof String ? (String) atValue : null;
                            if (at == null) {
                                break parse;
                            }
                            eventTime = Instant.parse(at);
                        } catch (Exception e) {
                            break parse;
                        }
                        String eventTitle = RecentItems.stringOrNull(event.get("title"), 200);
                        if (eventTitle == null) {
                            break parse;
                        }
                        String eventText = RecentItems.stringOrNull(event.get("text"), 1000);
                        if (eventText == null) {
                            break parse;
                        }
                        events.add(new TeamAlertRecord(eventTitle, eventText, eventTime));
                    }
                    Object payValue = root.get("payInCabinet");
                    Boolean payInCabinet = payValue instanceof Boolean ? (Boolean) payValue : null;
                    if (payInCabinet == null) {
                        break parse;
                    }
                    boolean isPayInCabinet = payInCabinet;
                    // The seat field may be absent. If present, it must be a map with a valid
                    // state and text.
                    Object seatValue = root.get("seat");
                    String seatState;
                    String seatText;
                    if (seatValue != null) {
                        Map seat = seatValue instanceof Map ? (Map) seatValue : null;
                        if (seat == null) {
                            break parse;
                        }
                        Object stateValue = seat.get("state");
                        seatState = stateValue instanceof String ? (String) stateValue : null;
                        if (seatState == null || seatState.length() <= 0 || seatState.length() > 32) {
                            seatState = null;
                        }
                        if (seatState == null) {
                            break parse;
                        }
                        seatText = RecentItems.stringOrNull(seat.get("text"), 1000);
                        if (seatText == null) {
                            break parse;
                        }
                    } else {
                        seatState = null;
                        seatText = null;
                    }
                    reminder = new TeamRecord(title, text, level, paymentText, RecentItems.selectRecent(events, now),
                            isPayInCabinet, seatState, seatText);
                }
                if (reminder == null) {
                    // Reached whenever any break fired, because reminder is assigned only at the
                    // very end of the labelled block.
                    throw new WpnException(ErrorCode.BAD_RESPONSE, 200, 4);
                }
                result = reminder;
            }

            // the session may have changed while the request was running
            String currentKey;
            // lock is taken only for this reread, so the network request above does not block
            // other calls of this service.
            synchronized (lock) {
                try {
                    MobileState session = store.read();
                    if (session != null) {
                        DeviceKeys data = session.source;
                        if (data != null) {
                            currentKey = data.current;
                        } else {
                            currentKey = null;
                        }
                    } else {
                        currentKey = null;
                    }
                } catch (Exception e) {
                    currentKey = null;
                }
            }
            // The result, including a null one, is discarded if the stored key no longer equals
            // the token used for the request. A read failure counts as a null key.
            if (!VpnHelper.equalsNullSafe(currentKey, tokenToVerify)) {
                // For example, a logout during the request leaves no record, so currentKey is null
                // and any token fails this check.
                throw new AuthException("TEAM_STALE");
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time, so any Throwable is rethrown unchanged.
        throw (T) thrown;
    }
}
