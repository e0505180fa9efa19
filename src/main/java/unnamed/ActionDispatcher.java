/*
 * Puts twelve unrelated callbacks into one Transformer, choosing one by the kind byte given at
 * construction. The state and arg fields hold captured values that each branch casts to its own
 * types, and input is what the caller passes to transform. The branches update cached subscription
 * and key state, make server calls under the service lock (status lookup, device removal, invite
 * fetch), save a confirmed login, react to a credential-save result, run guarded writes of a
 * Base64 payload, update settings, and hand a list across threads with a latch. Any throwable
 * leaves transform unwrapped.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.R;

public final class ActionDispatcher implements Transformer {
    /**
     * Picks the branch in transform. Values 0 to 10 have their own case, and any other value falls
     * to the latch branch at the end.
     */
    public final byte kind;
    public final Object state;
    public final Object arg;

    public ActionDispatcher(Object state, Object arg, byte kind) {
        this.kind = kind;
        this.state = state;
        this.arg = arg;
    }

    @Override
    public final Object transform(Object input) {
        try {
            switch (kind) {
                case 0: {
                    BooleanHolder expiredFlag = (BooleanHolder) state;
                    AbroadState status = (AbroadState) arg;
                    CacheState info = (CacheState) input;
                    info.getClass();
                    boolean expired = info.enabled;
                    // Records in the caller's holder that the cached state was enabled before this
                    // copy turns it off.
                    if (expired) {
                        expiredFlag.value = true;
                    }

                    // Example: if the cache was enabled and the status reason is "not_paid", the
                    // end reason is ENDED, and any other reason gives STOPPED. If it was not
                    // enabled, the old reason is kept. The status must be an UnavailableState, or
                    // the cast fails.
                    StopReason endReason = !expired ? info.reason : (((UnavailableState) status).reason.equals("not_paid") ? StopReason.ENDED : StopReason.STOPPED);
                    return CacheState.copy(info, false, ((UnavailableState) status).reason, endReason, null, 0, 0, 49);
                }

                case 1: {
                    DeviceKeys keys = (DeviceKeys) state;
                    Instant pendingCreatedAt = (Instant) arg;
                    MobileState mobileState = (MobileState) input;
                    mobileState.getClass();
                    String pending = keys.pending;
                    String current = keys.current;
                    Instant expiresAt = keys.expiresAt;
                    // Only the pending key's creation time is replaced. The pending key, the
                    // current key and the expiry are copied from the existing DeviceKeys.
                    return MobileState.copy(mobileState, new DeviceKeys(pending, pendingCreatedAt, current, expiresAt, 12), null, null, null, 62);
                }

                case 2: {
                    AccountService session = (AccountService) state;
                    PatternHolder holder = (PatternHolder) arg;
                    String code = (String) input;
                    code.getClass();
                    SubscriptionClient client = session.apiClient;
                    // Looks up the status for the given code through the session's API client.
                    StatusRequest request = new StatusRequest(client, code, (byte) 4);
                    Object result;
                    try {
                        // lets the catch below compile; get() rethrows WpnException unchecked
                        if (false) {
                            throw (WpnException) null;
                        }
                        result = request.get();
                    } catch (WpnException e) {
                        throw e;
                    } catch (Exception e) {
                        ErrorCode error = ErrorCode.BAD_RESPONSE;
                        // Any failure that is not already a WpnException is reported as
                        // BAD_RESPONSE, so callers only have to handle WpnException.
                        throw new WpnException(error, 0, 6);
                    }
                    AbroadState status = (AbroadState) result;
                    // The code is stored only after the request succeeds, so a failed lookup
                    // leaves the holder's previous value.
                    holder.pattern = code;
                    return status;
                }

                case 3: {
                    DeviceRecord device = (DeviceRecord) state;
                    MainScreen screen = (MainScreen) arg;
                    AccountService session = (AccountService) input;
                    session.getClass();
                    try {
                        // lets the catch below compile; executeWithRetry rethrows WpnException unchecked
                        if (false) {
                            throw (WpnException) null;
                        }
                        String deviceId = device.id;
                        // The removal runs while the session lock is held, so it never overlaps
                        // other calls on the same session that take that lock.
                        synchronized (session.lock) {
                            session.executeWithRetry(new ServerRequest(session, deviceId, (byte) 2));
                        }
                    } catch (WpnException e) {
                        // A 404 is treated like success and falls through to the same local
                        // cleanup. Any other code propagates, and then deviceLimitReached is left
                        // unchanged.
                        if (e.code != 404) {
                            throw e;
                        }
                    }

                    AccountState account = AccountState.INSTANCE;
                    // Clears the device-limit flag and leaves a message on the screen to show
                    // later.
                    AccountState.deviceLimitReached = false;
                    screen.pendingCode = screen.getString(R.string.devices_disconnected);
                    return null;
                }

                case 4: {
                    MainScreen screen = (MainScreen) state;
                    ConfirmEvent event = (ConfirmEvent) arg;
                    AccountService session = (AccountService) input;
                    session.getClass();
                    AccountState account = AccountState.INSTANCE;
                    // The pending request and stored state are cleared before the new login is saved.
                    AccountState.pendingConfirm = null;
                    screen.stateStore.clear();
                    LoginResult login = event.action;
                    synchronized (session.lock) {
                        // Saving happens under the session lock, after the old state has been
                        // cleared.
                        session.saveLogin(login);
                    }

                    Handler handler = screen.mainHandler;
                    // The refresh runs later on the handler's thread as ScreenUpdateTask kind 0,
                    // which clears the bot session unless the forms are hidden.
                    handler.post(new ScreenUpdateTask(screen, (byte) 0));
                    return null;
                }

                case 5: {
                    PatternHolder holder = (PatternHolder) state;
                    MainScreen screen = (MainScreen) arg;
                    AccountService session = (AccountService) input;
                    session.getClass();

                    try {
                        // lets the catch below compile; executeWithRetry rethrows WpnException unchecked
                        if (false) {
                            throw (WpnException) null;
                        }
                        DeviceInvite invite;
                        synchronized (session.lock) {
                            // The invite is fetched under the session lock and stored in the
                            // holder only on success.
                            invite = (DeviceInvite) session.executeWithRetry(new ApiAction(session, (byte) 8));
                        }
                        holder.pattern = invite;
                    } catch (WpnException e) {
                        // Only NO_ACCESS is handled here. The holder keeps its old value, and the
                        // screen gets a message string that resolveStatusString picks using the
                        // shown-source flag.
                        if (e.type != ErrorCode.NO_ACCESS) {
                            throw e;
                        }

                        screen.pendingCode = screen.getString(VpnHelper.resolveStatusString(R.string.invite_no_access, (Boolean) screen.shownSource.get()));
                    }

                    return null;
                }

                case 6: {
                    MainScreen screen = (MainScreen) state;
                    NewAccount account = (NewAccount) arg;
                    SaveResult result = (SaveResult) input;
                    result.getClass();
                    // Only SAVED stores the account on the screen. CANCELLED shows nothing, and
                    // UNAVAILABLE and FAILED only show a toast.
                    switch (result) {
                        case SAVED:
                            screen.credentials = account;
                            screen.showToast(R.string.creds_saved);
                            break;
                        case CANCELLED:
                            break;
                        case UNAVAILABLE:
                            screen.showToast(R.string.creds_no_manager);
                            break;
                        case FAILED:
                            screen.showToast(R.string.creds_save_failed);
                            break;
                        default:
                            throw new AppRuntimeException();
                    }

                    return UnitValue.ONE;
                }

                case 7: {
                    StateStore store = (StateStore) state;
                    Context context = (Context) arg;
                    ((ItemList) input).getClass();
                    new SafeHttpFetcher(context);
                    store.getClass();
                    // Returns a PackageReader bound to the given store, with a new lock object of
                    // its own. The input list is only checked for null.
                    PackageReader prefs = new PackageReader();
                    prefs.stateStore = store;
                    prefs.lock = new Object();
                    return prefs;
                }

                case 8: {
                    StateStore store = (StateStore) state;
                    byte[] payload = (byte[]) arg;
                    MobileState mobileState = (MobileState) input;
                    mobileState.getClass();
                    // The write goes ahead only when the store has loaded and the state's region
                    // equals the cached value. Otherwise an AuthException built with 2 rejects it.
                    if (!store.loaded || !VpnHelper.equalsNullSafe(mobileState.region, store.cachedState)) {
                        throw new AuthException((byte) 2);
                    }

                    ConcurrentHashMap cache = SealedAccountStore.holders;
                    // Payload must be non-empty and at most 1 MiB.
                    if (payload.length == 0 || payload.length > 1048576) {
                        throw new InvalidPayloadException();
                    }
                    // NO_WRAP keeps the text on one line. For example, a 3-byte payload becomes 4
                    // characters with no trailing newline.
                    String encoded = Base64.encodeToString(payload, Base64.NO_WRAP);
                    encoded.getClass();
                    store.owner.write(MobileState.copy(mobileState, null, null, encoded, null, 59));
                    // The cached value is replaced only after owner.write returns, so a failing
                    // write leaves the old value in place for later checks.
                    store.cachedState = encoded;
                    return UnitValue.ONE;
                }

                case 9: {
                    StateStore store = (StateStore) state;
                    Supplier supplier = (Supplier) arg;
                    MobileState mobileState = (MobileState) input;
                    mobileState.getClass();
                    // Applies the same guard as kind 8. If it passes, the supplier's result is
                    // returned unchanged.
                    if (!store.loaded || !VpnHelper.equalsNullSafe(mobileState.region, store.cachedState)) {
                        throw new AuthException((byte) 2);
                    }

                    return supplier.get();
                }

                case 10: {
                    Answer answer = (Answer) state;
                    Long delay = (Long) arg;
                    Settings settings = (Settings) input;
                    settings.getClass();
                    PatternHolder empty = RuDirectCodec.reasonPattern;
                    // First writes the answer's key, value and timestamp into a copy of the
                    // settings.
                    Settings updated = Settings.copy(settings, false, false, 0L, answer.key, answer.value, answer.timestamp, 7);
                    // If a delay is given, a second copy sets the other flag and stores the
                    // delay's long value. A null delay returns the first copy as it is.
                    return delay != null ? Settings.copy(updated, false, true, delay.longValue(), null, null, 0L, 57) : updated;
                }

                default: {
                    AtomicReference target = (AtomicReference) state;
                    CountDownLatch latch = (CountDownLatch) arg;
                    List list = (List) input;
                    // A null list leaves the reference as it was.
                    if (list != null) {
                        target.set(list);
                    }

                    // The latch counts down even when the list is null, so a waiting thread is
                    // released in every case.
                    latch.countDown();
                    return UnitValue.ONE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
