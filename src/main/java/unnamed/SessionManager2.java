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
 * All server calls and session changes run under lock. Store writes nest store.writeLock inside
 * lock, so any new path should take the locks in that order.
 */
public final class SessionManager2 {
    public final ApiClient apiClient;
    public final SessionStore store;
    public final TaggedFunction cache;
    public final ClearListener listener;
    public final ValueProvider clock;
    public final ValueProvider keyGenerator;
    public final Object lock;

    /**
     * These fields are volatile because isLinkNeeded and checkTokenState read them without holding
     * lock. clearSession resets all three.
     */
    public volatile TokenValidity cachedState;
    public volatile boolean linksNeeded;
    public volatile String deviceKey;

    public SessionManager2(ApiClient apiClient, SessionStore store, TaggedFunction cache, ClearListener listener) {
        this.lock = new Object();
        this.apiClient = apiClient;
        this.store = store;
        this.cache = cache;
        this.listener = listener;
        this.clock = new TaggedFunction((byte) 6);
        this.keyGenerator = new TaggedFunction((byte) 7);
    }

    /**
     * A 404 with problem HTTP is reported as LINKS_NEEDED, but only while no link is already known
     * to be needed.
     */
    public final String sendRequest(String endpoint, Map params) throws ApiException, LinkStateException {
        String response;
        synchronized (lock) {
            try {
                // lets the catch below compile; executeWithRetry rethrows ApiException unchecked
                if (false) {
                    throw (ApiException) null;
                }
                response = (String) executeWithRetry(new ArgumentTask(this, endpoint, params));
            } catch (ApiException e) {
                if (e.status == 404 && e.problem == ErrorCode.HTTP && !isLinkNeeded()) {
                    throw new LinkStateException("LINKS_NEEDED");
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
    public final void checkAccess(boolean degraded, boolean requiresMutableSession) throws ApiException, SessionExpiredException {
        synchronized (lock) {
            try {
                if (!refreshToken().validity.isValid()) {
                    throw new ApiException(ErrorCode.NO_ACCESS, 0, 6);
                }
            } catch (ApiException e) {
                if (!checkTokenState()) {
                    throw new ApiException(ErrorCode.NO_ACCESS, 0, 6);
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
                        }).contains(e.problem)) {
                    throw e;
                }
            }

            SessionRecord session = requireSession();

            // The mutable-session task runs only when links are not needed and the record is not
            // enabled, has no carrier and is not verified.
            if (requiresMutableSession
                    && !linksNeeded
                    && !session.enabled
                    && session.carrier == null
                    && !session.verified) {
                DeviceKey key = (DeviceKey) executeWithRetry(new ManagerTask(this, (byte) 13));
                SessionStore sessionStore = store;
                // The record is read again under writeLock because it may have been erased since
                // requireSession. An erased record raises SessionExpiredException instead of being
                // recreated.
                synchronized (sessionStore.writeLock) {
                    SessionRecord current = sessionStore.read();
                    if (current == null) {
                        throw new SessionExpiredException();
                    }
                    sessionStore.write(SessionRecord.copy(current, null, key, null, null, 61));
                }
            }
        }
    }

    /**
     * The server call runs only if a record exists, and its failure is ignored. If clearSession
     * throws, the new record is not written.
     */
    public final void saveLogin(LoginResult result) throws SessionExpiredException {
        SessionStore sessionStore = store;
        try {
            if (sessionStore.read() != null) {
                executeWithRetry(new ManagerTask(this, (byte) 6));
            }
        } catch (Exception e) {
            // best-effort: the local session is replaced even if this call fails
        }
        clearSession();
        sessionStore.write(new SessionRecord(new SessionData(result.deviceKey, result.expiresAt, null, null, 60), 30));
    }

    /**
     * In-memory state is reset first, so it is gone even if erasing fails. Both erase and onClear
     * are always attempted, and a failure in either is reported only after both have run.
     */
    public final void clearSession() {
        try {
            cachedState = null;
            linksNeeded = false;
            deviceKey = null;
            cache.invoke();

            boolean failed = false;
            try {
                store.erase();
            } catch (Exception e) {
                failed = true;
            }
            try {
                listener.onClear();
            } catch (Exception e) {
                failed = true;
            }

            if (failed) {
                throw new SessionExpiredException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A store read failure counts as links needed.
     */
    public final boolean isLinkNeeded() {
        if (linksNeeded) {
            return true;
        } else {
            try {
                SessionRecord session = store.read();
                return session != null && session.enabled;
            } catch (Exception e) {
                return true;
            }
        }
    }

    public final PassInfo fetchPass() {
        PassInfo pass;
        synchronized (lock) {
            pass = (PassInfo) executeWithRetry(new ManagerTask(this, (byte) 5));
        }
        return pass;
    }

    public final Details fetchDetails() {
        Details details;
        synchronized (lock) {
            details = (Details) executeWithRetry(new ManagerTask(this, (byte) 14));
        }
        return details;
    }

    /**
     * Key rotation is attempted first. Its errors are ignored unless they are UNAUTHORIZED or
     * REVOKED, so a failed rotation does not block refreshing the token state.
     */
    public final AuthState refreshToken() {
        try {
            AuthState previous;
            synchronized (lock) {
                try {
                    // lets the catch below compile; rotateDeviceKey rethrows ApiException unchecked
                    if (false) {
                        throw (ApiException) null;
                    }
                    rotateDeviceKey();
                } catch (ApiException e) {
                    if (e.problem == ErrorCode.UNAUTHORIZED || e.problem == ErrorCode.REVOKED) {
                        throw e;
                    }
                }
                previous = (AuthState) executeWithRetry(new ManagerTask(this, (byte) 3));
                // These cached values are what checkTokenState, isLinkNeeded and fetchLinks read
                // later without a server call.
                cachedState = previous.validity;
                linksNeeded = previous.linksNeeded;
                deviceKey = previous.deviceKey;

                if (previous.linksNeeded) {
                    SessionRecord session = store.read();
                    // A record is rewritten only when the server reports links needed and the
                    // local record is not yet enabled. A null record is left alone here.
                    if (session != null && !session.enabled) {
                        SessionStore sessionStore = store;
                        synchronized (sessionStore.writeLock) {
                            SessionRecord current = sessionStore.read();
                            if (current == null) {
                                throw new SessionExpiredException();
                            }
                            sessionStore.write(SessionRecord.copy(current, null, null, null, null, 55));
                        }
                    }
                }

                // Cached data is dropped whenever the refreshed token is not valid.
                if (!previous.validity.isValid()) {
                    cache.invoke();
                }
            }
            return previous;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exchanges a login code for a session. If nothing is stored, the result is saved. If the
     * known account matches result.accountId, the session is replaced. Any other case returns
     * ConfirmationRequired, including when the current account could not be determined.
     */
    public final LoginOutcome fetchLinks(String code) throws ApiException, SessionExpiredException {
        synchronized (lock) {
            JSONObject response;
            try {
                Map body = Collections.singletonMap("code", code);
                response = ApiClient.requestJsonWithDefaults(apiClient, "POST", "login/code", 200, null, body, 8);
            } catch (ApiException e) {
                // A 401 here means the code was rejected, so it becomes INVALID_CODE.
                if (e.status == 401) {
                    throw new ApiException(ErrorCode.INVALID_CODE, 401, 4);
                }
                throw e;
            } catch (Exception e) {
                throw new ApiException(ErrorCode.BAD_RESPONSE, 0, 6);
            }

            LoginResult result;
            try {
                result = new LoginResult(LoginOutcome.readAccountId(response), LoginOutcome.readDeviceKey(response),
                        LoginOutcome.readExpiresAt(response));
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(ErrorCode.BAD_RESPONSE, 0, 6);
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
                String known = this.deviceKey;
                if (known == null) {
                    try {
                        currentAccount = ((AuthState) executeWithRetry(new ManagerTask(this, (byte) 12))).deviceKey;
                    } catch (Exception e) {
                        // the current account stays unknown
                    }
                } else {
                    currentAccount = known;
                }
            }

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

            SaveMode mode = !stored
                    ? SaveMode.SAVE
                    : currentAccount != null && currentAccount.equals(result.accountId) ? SaveMode.REPLACE : SaveMode.CONFIRM;

            LoginOutcome outcome;
            // The cases follow the declaration order of SaveMode. Reordering its constants changes
            // which branch runs.
            switch (mode.ordinal()) {
                case 0:
                    clearSession();
                    store.write(new SessionRecord(new SessionData(result.deviceKey, result.expiresAt, null, null, 60), 30));
                    outcome = LoginCompleted.INSTANCE;
                    break;
                case 1:
                    saveLogin(result);
                    outcome = LoginCompleted.INSTANCE;
                    break;
                case 2:
                    outcome = new ConfirmationRequired(currentAccount, result);
                    break;
                default:
                    throw new UnexpectedState();
            }
            return outcome;
        }
    }

    public final SessionRecord requireSession() {
        try {
            SessionRecord session = store.read();
            if (session == null) {
                throw new ApiException(ErrorCode.UNAUTHORIZED, 0, 6);
            }
            return session;
        } catch (Throwable t) {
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
            SessionData session = requireSession().source;
            String previousKey = session.previous;
            String newKey = session.pending;
            if (previousKey != null) {
                return;
            }
            // A pending key left by an earlier attempt skips the expiry check, so an unfinished
            // rotation is always resumed.
            if (newKey == null) {
                // rotate only when the key expires within 30 days
                Instant expiresAt = session.expiresAt;
                if (expiresAt == null || expiresAt.isAfter(((Instant) clock.invoke()).plus(Duration.ofDays(30L)))) {
                    return;
                }
            }
            SessionStore sessionStore = store;
            // The generated key is stored before the request. A failed attempt then resumes with
            // the same key instead of making a new one.
            if (newKey == null) {
                newKey = (String) keyGenerator.invoke();
                sessionStore.update(new ArgumentTask(session, newKey, this, (byte) 0));
            }
            Instant newExpiry;
            try {
                ApiClient client = apiClient;
                String currentKey = session.deviceKey;
                try {
                    // The new key must pass isValidKey and must differ from the current key.
                    // Otherwise the request is not sent.
                    if (!LoginOutcome.isValidKey(newKey) || newKey.equals(currentKey)) {
                        throw new ApiException(ErrorCode.BAD_REQUEST, 0, 6);
                    }
                    Map body = Collections.singletonMap("newKey", newKey);
                    String expiry = LoginOutcome.optString(
                            client.requestJson("POST", "device-key/rotate", 200, currentKey, body), "deviceKeyExpiresAt");
                    if (expiry != null) {
                        newExpiry = Instant.parse(expiry);
                    } else {
                        newExpiry = null;
                    }
                    if (newExpiry == null) {
                        throw new ApiException(badResponse, 0, 6);
                    }
                } catch (ApiException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ApiException(badResponse, 0, 6);
                }
            } catch (ApiException e) {
                // handling depends on the position of the error kind in ErrorCode
                int ordinal = e.problem.ordinal();
                // Ordinal 2 runs a follow-up task and returns without rethrowing and without
                // storing an expiry. Ordinal 1 updates credentials and ordinal 6 clears the
                // session, and both then rethrow. Reordering the ErrorCode constants changes which
                // branch runs.
                if (ordinal != 1) {
                    if (ordinal == 2) {
                        executeWithRetry(new ManagerTask(this, (byte) 9));
                        return;
                    }
                    if (ordinal == 6) {
                        clearSession();
                    }
                } else {
                    sessionStore.update(new CredentialsTask(session, (byte) 2));
                }
                throw e;
            }
            // The new key and expiry are stored only after the server has returned a parseable
            // expiry.
            sessionStore.update(new ArgumentTask(session, newKey, newExpiry));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void refreshSessionKey() throws SessionExpiredException {
        synchronized (lock) {
            DeviceKey key = (DeviceKey) executeWithRetry(new ManagerTask(this, (byte) 10));
            SessionStore sessionStore = store;
            synchronized (sessionStore.writeLock) {
                SessionRecord current = sessionStore.read();
                if (current == null) {
                    throw new SessionExpiredException();
                }
                sessionStore.write(SessionRecord.copy(current, null, key, null, null, 61));
            }
        }
    }

    /**
     * Runs operation with the stored device key and retries at most once, and only for
     * UNAUTHORIZED. The session is read fresh on each pass, so a retry sees the record changed by
     * the update before it.
     */
    public final Object executeWithRetry(Callback operation) {
        try {
            SessionStore snapshot = store;
            boolean mayRetry = true;
            while (true) {
                // If no record exists, requireSession throws UNAUTHORIZED here, outside the inner
                // try. That path neither retries nor clears the session.
                SessionData session = requireSession().source;
                try {
                    // lets the catch below compile when transform does not declare ApiException
                    if (false) {
                        throw (ApiException) null;
                    }
                    Object result = operation.transform(session.deviceKey);
                    // A call that succeeds while a previous key is still recorded settles that key
                    // with CredentialsTask mode 0.
                    if (session.previous != null) {
                        snapshot.update(new CredentialsTask(session, (byte) 0));
                    }
                    return result;
                } catch (ApiException e) {
                    ErrorCode problem = e.problem;
                    // Errors other than UNAUTHORIZED and REVOKED pass through untouched. REVOKED
                    // is never retried and always ends in clearSession.
                    if (problem != ErrorCode.UNAUTHORIZED && problem != ErrorCode.REVOKED) {
                        throw e;
                    }
                    if (mayRetry && problem == ErrorCode.UNAUTHORIZED) {
                        // A recorded previous key is tried first. mayRetry turns false, so a
                        // second UNAUTHORIZED falls through to clearSession.
                        if (session.previous != null) {
                            snapshot.update(new CredentialsTask(session, (byte) 1));
                            mayRetry = false;
                            continue;
                        }
                        if (session.pending != null) {
                            // For example, a rotate time of day 0 gives a retry limit of day 365.
                            // This line expects deviceKeyRotateAt to be set whenever a pending key
                            // is.
                            Instant retryUntil = session.deviceKeyRotateAt.plus(Duration.ofDays(365L));
                            snapshot.update(new ExpiryTask(session, retryUntil, (byte) 1));
                            mayRetry = false;
                            continue;
                        }
                    }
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
        TokenValidity state = cachedState;
        return state == null || state.isValid();
    }

    public final String fetchChallenge() {
        String response;
        synchronized (lock) {
            response = (String) executeWithRetry(new ManagerTask(this, (byte) 4));
        }
        return response;
    }

    public final void fetchChallengeKeyPlaceholder() throws SessionExpiredException {
        synchronized (lock) {
            DeviceKey key = (DeviceKey) executeWithRetry(new ManagerTask(this, (byte) 0));
            SessionStore sessionStore = store;
            synchronized (sessionStore.writeLock) {
                SessionRecord current = sessionStore.read();
                if (current == null) {
                    throw new SessionExpiredException();
                }
                sessionStore.write(SessionRecord.copy(current, null, key, null, null, 61));
            }
        }
    }

    public final SessionRecord getStoredSession() {
        SessionRecord value;
        synchronized (lock) {
            value = store.read();
        }
        return value;
    }

    /**
     * Uses the token passed in, not the stored key. The clock is read before the request, so now
     * is the request start time used by selectRecent.
     */
    public final Reminders fetchTeamInfo(String tokenToVerify) {
        try {
            ApiClient client = apiClient;
            Instant now = (Instant) clock.invoke();
            if (!LoginOutcome.isValidKey(tokenToVerify)) {
                throw new ApiException(ErrorCode.BAD_REQUEST, 0, 6);
            }
            HttpResponse response;
            try {
                response = ((HttpTransport) client.transport)
                        .execute(new HttpRequest((String) client.baseUrl + "/api/mobile/v1/team", "GET", tokenToVerify,
                                null, null, null, (String) client.clientName, 48));
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(ErrorCode.UNAVAILABLE, 0, 6);
            }
            int status = response.status;
            byte[] body = response.body;
            // Bodies over 65536 bytes are rejected before parsing.
            if (body.length > 65536) {
                throw new ApiException(ErrorCode.BAD_RESPONSE, response.status, 4);
            }
            Object parsed = null;
            try {
                parsed = LoginOutcome.parseJson(LoginOutcome.bytesToString(body));
            } catch (Exception e) {
                // an unreadable body is treated as missing
            }

            Reminders result;
            if (status != 200) {
                // Only a 404 whose body is exactly {"error": "not_found"} yields a null result.
                // Any other 404 is BAD_RESPONSE. A retry-after value is attached only for 429.
                if (status == 404 && Equality.equalsNullSafe(parsed, Collections.singletonMap("error", "not_found"))) {
                    result = null;
                } else {
                    if (status != 404) {
                        Map errorBody = parsed instanceof Map ? (Map) parsed : null;
                        Object error = errorBody != null ? errorBody.get("error") : null;
                        throw new ApiException(LoginOutcome.errorCodeFor(status, error instanceof String ? (String) error : null),
                                status, status == 429 ? Equality.parseRetryAfter(response.headers) : null);
                    }
                    throw new ApiException(ErrorCode.BAD_RESPONSE, 404, 4);
                }
            } else {
                Reminders reminder = null;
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
                    String title = ReminderParser.boundedText(reminderMap.get("title"), 200);
                    if (title == null) {
                        break parse;
                    }
                    String text = ReminderParser.boundedText(reminderMap.get("text"), 1000);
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
                    String paymentText = ReminderParser.boundedText(payment.get("text"), 1000);
                    if (paymentText == null) {
                        break parse;
                    }
                    Object notificationsValue = payment.get("notifications");
                    List notifications = notificationsValue instanceof List ? (List) notificationsValue : null;
                    if (notifications == null || notifications.size() > 3) {
                        break parse;
                    }
                    ArrayList events = new ArrayList<>(CollectionSizes.sizeOf(notifications));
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
                        String eventTitle = ReminderParser.boundedText(event.get("title"), 200);
                        if (eventTitle == null) {
                            break parse;
                        }
                        String eventText = ReminderParser.boundedText(event.get("text"), 1000);
                        if (eventText == null) {
                            break parse;
                        }
                        events.add(new CalendarEvent(eventTitle, eventText, eventTime));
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
                        seatText = ReminderParser.boundedText(seat.get("text"), 1000);
                        if (seatText == null) {
                            break parse;
                        }
                    } else {
                        seatState = null;
                        seatText = null;
                    }
                    reminder = new Reminders(title, text, level, paymentText, ReminderParser.selectRecent(events, now),
                            isPayInCabinet, seatState, seatText);
                }
                if (reminder == null) {
                    throw new ApiException(ErrorCode.BAD_RESPONSE, 200, 4);
                }
                result = reminder;
            }

            // the session may have changed while the request was running
            String currentKey;
            synchronized (lock) {
                try {
                    SessionRecord session = store.read();
                    if (session != null) {
                        SessionData data = session.source;
                        if (data != null) {
                            currentKey = data.deviceKey;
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
            if (!Equality.equalsNullSafe(currentKey, tokenToVerify)) {
                throw new TeamStaleException("TEAM_STALE");
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
