/*
 * A Supplier whose get() switches on kind: 0 hands MainScreen an ApiTask built from two strings, 1
 * redeems a device invite code, 2 builds a RefreshResult, and every other kind applies a
 * Transformer to the sealed account state. Anything thrown in any branch leaves get() unchanged
 * through sneakyThrow, so checked exceptions escape undeclared.
 */
package unnamed;

import java.time.Instant;

import org.json.JSONObject;

/** Task whose work is picked by its kind. */
public final class DeferredTask implements Supplier {
    public final byte kind;
    public final Object context;
    public final Object payload;
    public final Object options;

    /**
     * Kind 2: payload is the description text, context the controller and options the server
     * entry. get() builds a RefreshResult from them.
     */
    public DeferredTask(String payload, ExtraPanel context, ServerEntry options) {
        this.kind = 2;
        this.payload = payload;
        this.context = context;
        this.options = options;
    }

    /**
     * The arguments are shuffled: variant goes to payload and the payload argument goes to
     * options. Kind 1 therefore reads the code from payload and DeviceClaims from options, and the
     * default branch reads a StateStore from payload and the Transformer from options.
     */
    public DeferredTask(Object context, Object variant, Object payload, byte kind) {
        this.kind = kind;
        this.context = context;
        this.payload = variant;
        this.options = payload;
    }

    @Override
    public final Object get() {
        try {
            switch (this.kind) {
                case 0: {
                    MainScreen host = (MainScreen) this.context;
                    String first = (String) this.payload;
                    String second = (String) this.options;
                    host.refreshWith(new ApiTask(host, first, second, (byte) 3));
                    return UnitValue.ONE;
                }
                case 1: {
                    SubscriptionClient context = (SubscriptionClient) this.context;
                    DeviceClaims variant2 = (DeviceClaims) this.options;
                    String step = (String) this.payload;
                    // POSTs the code to device-invites/redeem with platform Android, the
                    // DeviceClaims platform as osVersion and its model, passing 201 and 8 to
                    // requestJsonWithDefaults.
                    JSONObject response = SubscriptionClient.requestJsonWithDefaults(context, "POST", "device-invites/redeem", 201, null, MapUtils.mapOf(new ConnectParams[]{new ConnectParams("code", step), new ConnectParams("platform", "Android"), new ConnectParams("osVersion", variant2.platform), new ConnectParams("model", variant2.model)}), 8);
                    String step2 = ApiUtils.getRequiredString(response, "deviceKey");
                    // A key failing isValidDeviceKey, or a missing expiry, is reported as
                    // WpnException BAD_RESPONSE; an unparsable expiry text makes Instant.parse
                    // throw DateTimeParseException instead.
                    if (ApiUtils.isValidDeviceKey(step2)) {
                        String step3 = ApiUtils.optString(response, "deviceKeyExpiresAt");
                        Instant instant = step3 != null ? Instant.parse(step3) : null;
                        if (instant == null) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        return new ConnectParams(step2, instant);
                    }
                    throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                }
                case 2: {
                    String description = (String) this.payload;
                    ExtraPanel controller = (ExtraPanel) this.context;
                    ServerEntry entry = (ServerEntry) this.options;
                    return new RefreshResult(description, "none", false, (StateStore) controller.host, entry);
                }
                default: {
                    SealedAccountStore container = (SealedAccountStore) this.context;
                    StateStore guard = (StateStore) this.payload;
                    Transformer transformer = (Transformer) this.options;
                    // Holds the shared lock for the check, the read and the transform, so no write
                    // through another instance on the same file slips in between. erase replaces
                    // container.guard.gate with a new object, so a StateStore whose lock is the
                    // old gate fails the identity test.
                    synchronized (container.lock) {
                        // A stale or invalidated store may no longer touch the sealed state.
                        if (!guard.ready || guard.lock != container.guard.gate) {
                            throw new AuthException((byte) 2);
                        }
                        MobileState state = container.read();
                        if (state == null) {
                            throw new SecureStorageException();
                        }
                        // The transformed value is returned as is; nothing is written back to the
                        // store here.
                        Object updated = transformer.transform(state);
                        return updated;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and
        // this method never returns.
        throw (T) thrown;
    }
}
