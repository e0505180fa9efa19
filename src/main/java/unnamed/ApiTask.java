/*
 * Runs one of several state or network operations through a single Transformer, chosen by the kind
 * byte, with three untyped slots (target, argument, extra) holding that kind's inputs and obj
 * carrying the per-call value. Kinds 0 and 1 return a copy of a MobileState with updated
 * DeviceKeys. Kind 2 downloads subscription text. Kinds 3 and 4 log in under the AccountService
 * lock and then persist fresh keys. Kind 5 checks a server selection before calling a supplier,
 * and any other kind activates an ExtraPanel and reports whether the bypass configuration changed.
 * Checked exceptions from run reach the caller of transform unwrapped.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ApiTask implements Transformer {
    /**
     * Selects the branch in run; the generic constructor accepts any byte, and every value other
     * than 0 to 5 takes the default branch.
     */
    public final byte kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    /**
     * Kind 2: extra is the AccountService, argument is the User-Agent value, and target is the extra
     * header map.
     */
    public ApiTask(AccountService d, String b, Map c) {
        this.kind = 2;
        this.extra = d;
        this.argument = b;
        this.target = c;
    }

    @Override
    public final Object transform(Object obj) {
        try {
            return run(obj);
        } catch (Throwable t) {
            // Checked exceptions (WpnException, SecureStorageException) reach the caller unwrapped.
            throw sneakyThrow(t);
        }
    }

    private Object run(Object obj) throws Exception {
        switch (kind) {
            case 0: {
                final MobileState s = (MobileState) obj;
                final DeviceKeys oldKeys = (DeviceKeys) target;
                final String key = (String) argument;
                final AccountService parent = (AccountService) extra;
                // Kind 0 records argument as the pending key on the old keys, stamped with the
                // current Instant read from the AccountService clock held in extra.
                return MobileState.copy(s, DeviceKeys.withPending(oldKeys, key, (Instant) parent.clock.get()),
                        null, null, null, 62);
            }
            case 1: {
                final MobileState s = (MobileState) obj;
                final DeviceKeys keys = (DeviceKeys) target;
                // Kind 1 ends a rotation: argument becomes the current key with extra as its
                // expiry, and the old current key and expiry become the previous ones.
                return MobileState.copy(s, new DeviceKeys(
                        (String) argument,
                        (Instant) extra,
                        keys.current,
                        keys.expiresAt,
                        12), null, null, null, 62);
            }
            case 2: {
                // obj is passed on as the fourth argument of the GET request in fetchSubscription;
                // a null value throws NullPointerException there.
                final String bundleIdDedupe = (String) obj;
                return fetchSubscription(bundleIdDedupe);
            }
            case 3: {
                final MainScreen screen = (MainScreen) target;
                final String myCardNumber = (String) argument;
                final String password = (String) extra;
                final AccountService setup = (AccountService) obj;
                // startLogin runs before the lock is taken and before the request, so it happens
                // even when the login then fails.
                screen.stateStore.startLogin();
                // The request, clearSession and the write happen under setup.lock, so code holding
                // the same lock never sees the session cleared without the new keys stored.
                synchronized (setup.lock) {
                    final SubscriptionClient apiClient = setup.apiClient;
                    String deviceKey;
                    Instant deviceKeyExpires;
                    try {
                        // Expects status 200 and sends the card number and secret as the request
                        // fields.
                        final JSONObject resp = SubscriptionClient.requestJsonWithDefaults(apiClient, "POST", "login", 200, null,
                                MapUtils.mapOf(new ConnectParams("number", myCardNumber), new ConnectParams("secret", password)), 8);
                        String cardNumber = ApiUtils.parseCardNumber(resp);
                        deviceKey = ApiUtils.parseDeviceKey(resp);
                        deviceKeyExpires = ApiUtils.parseDeviceKeyExpiry(resp);
                        // The returned card number must be four groups of four digits separated by
                        // single spaces, such as "1234 5678 9012 3456"; anything else throws
                        // IllegalArgumentException, which the catch below turns into BAD_RESPONSE.
                        Pattern cardPattern = Pattern.compile("[0-9]{4}( [0-9]{4}){3}");
                        cardPattern.getClass();
                        if (!cardPattern.matcher(cardNumber).matches())
                            throw new IllegalArgumentException("Failed requirement.");
                    } catch (WpnException bootstrapError) {
                        throw bootstrapError;
                    } catch (Exception malformedResponse) {
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    // The stored state carries only the new current key and expiry; the
                    // previous-key slots start as null.
                    setup.clearSession();
                    setup.store.write(new MobileState(new DeviceKeys(deviceKey, deviceKeyExpires, null, null, 60), 62));
                }
                return null;
            }
            case 4: {
                final MainScreen screen = (MainScreen) target;
                final String inviteCode = (String) argument;
                final DeviceClaims claims = (DeviceClaims) extra;
                final AccountService setup = (AccountService) obj;
                screen.stateStore.startLogin();
                synchronized (setup.lock) {
                    // get() performs the invite redemption; its result is cast below to
                    // ConnectParams, with first as the device key and second as its expiry.
                    final DeferredTask call = new DeferredTask(setup.apiClient, inviteCode, claims, (byte) 1);
                    final Object response;
                    try {
                        // lets the catch below compile; get() rethrows WpnException unchecked
                        if (false) {
                            throw (WpnException) null;
                        }
                        response = call.get();
                    } catch (WpnException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    final ConnectParams k = (ConnectParams) response;
                    setup.clearSession();
                    setup.store.write(new MobileState(new DeviceKeys((String) k.first, (Instant) k.second, null, null, 60), 54));
                    // Only kind 4 sets checkFresh after storing the keys; kind 3 leaves it
                    // unchanged.
                    setup.checkFresh = true;
                }
                return null;
            }
            case 5: {
                final ServerEntry selection = (ServerEntry) target;
                final StateStore server = (StateStore) argument;
                final Supplier claims = (Supplier) extra;
                final MobileState s = (MobileState) obj;
                // The server is compared by reference, and the state's region by
                // VpnHelper.equalsNullSafe against the selection tag; a mismatch in either throws
                // AuthException and the supplier is never called.
                if (selection.server != server || !VpnHelper.equalsNullSafe(s.region, selection.tag)) {
                    throw new AuthException((byte) 2);
                }
                return claims.get();
            }
            default: {
                final ExtraPanel panel = (ExtraPanel) target;
                final RedactedPayload bypassPayload = (RedactedPayload) argument;
                final Settings newState = (Settings) extra;
                // obj is the stored version string handed to activate.
                final String storedVersion = (String) obj;
                final SettingsStore settings = (SettingsStore) panel.host;
                final SubscriptionClient stored = settings.loadDirectList();
                final byte[] data = bypassPayload.data;
                final String etag = bypassPayload.label;
                String storedEtag;
                // When no direct list is stored or its baseUrl is null, the empty string is passed
                // as the third value of the new SubscriptionClient.
                if (stored == null || (storedEtag = (String) stored.baseUrl) == null) {
                    storedEtag = "";
                }
                // activate runs before the comparison below, so settings.getSettings() is read
                // after activation.
                panel.activate(new SubscriptionClient(data, etag, storedEtag), storedVersion,
                        (Long) ((Supplier) panel.helpUrl).get());
                // Returns false only when the new settings are enabled, a stored list exists whose
                // transport bytes equal the new payload bytes, and ExtraPanel.fromConfig gives
                // equal results for the new and the current settings; any other case, including no
                // stored list, returns true.
                return newState.enabled && stored != null &&
                        Arrays.equals((byte[]) stored.transport, data) &&
                        ExtraPanel.fromConfig(newState).equals(ExtraPanel.fromConfig(settings.getSettings()))
                        ? false : true;
            }
        }
    }


    private String fetchSubscription(String range) throws WpnException {

        final String rangeHeaderIp = range;
        final AccountService parent = (AccountService) extra;
        final String rangeHeaderNum = (String) argument;
        final Map<String, String> result = (Map<String, String>) target;
        // Throws NullPointerException for a null argument before any request is made.
        rangeHeaderIp.getClass();
        final SubscriptionClient client = parent.apiClient;
        final String text;
        try {
            final Map<String, String> headers;
            // An empty header map sends only User-Agent; otherwise the map is copied in order and
            // User-Agent is put last or overwritten, so {Accept=x, User-Agent=old} becomes
            // {Accept=x, User-Agent=argument}.
            if (result.isEmpty()) {
                headers = Collections.singletonMap("User-Agent", rangeHeaderNum);
                headers.getClass();
            } else {
                headers = new LinkedHashMap<>(result);
                headers.put("User-Agent", rangeHeaderNum);
            }
            byte[] responseBytes = client.sendRequest("GET", "subscription", 200, rangeHeaderIp, null, headers);
            // A 200 response with an empty body counts as BAD_RESPONSE.
            if (responseBytes.length == 0)
                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            // A decoder from newDecoder reports malformed input instead of replacing it, so
            // invalid UTF-8 throws and becomes BAD_RESPONSE in the catch below.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(responseBytes)).toString();
        } catch (WpnException e) {
            throw e;
        } catch (Exception e) {
            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        }
        return text;
    }


    /**
     * Kind 1 constructor: c holds the keys being rotated, b the new current key, and d its expiry.
     */
    public ApiTask(DeviceKeys c, String b, Instant d) {
        this.kind = 1;
        this.argument = b;
        this.extra = d;
        this.target = c;
    }

    /**
     * Constructor for the other kinds; the objects must match the casts their branch in run makes,
     * or transform throws ClassCastException.
     */
    public ApiTask(Object c, Object b, Object d, byte kind) {
        this.kind = kind;
        this.target = c;
        this.argument = b;
        this.extra = d;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown unwrapped; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
