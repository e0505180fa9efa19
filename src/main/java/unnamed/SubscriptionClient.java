/*
 * Wraps two network paths chosen by constructor kind. An API client (kind 0) turns calls from
 * requestJsonWithDefaults or requestJson into sendRequest, which validates the key, body and
 * headers and then sends them through the resolver to the base URL plus "/api/mobile/v1/" plus the
 * path. Non-expected statuses, oversized bodies and transport failures become WpnException,
 * rethrown unchecked through sneakyThrow. fetchSubscription instead uses the client's third field
 * as a transformer that opens an HttpURLConnection for a subscription URL. It reads a capped body,
 * reports failures through the callback and flags, and returns null instead of throwing.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.ContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class SubscriptionClient {

    // What the three fields below hold depends on kind:
    // 0 = API client (resolver, site label, base URL),
    // 1 = saved value (bytes and two strings),
    // 2 = subscription context (store, task, connection source).
    public final byte kind;
    public final Object transport;
    public final Object settings;
    public final Object baseUrl;

    public SubscriptionClient() {
        kind = 0;
        transport = new RuDirectResolver(new StatelessDispatcher((byte) 12), (byte) 5);
        settings = "site";
        var baseUrl = ApiUtils.baseUrl();
        try {
            var uri = new URI(baseUrl);
            if (!ApiUtils.isValidHttpsUrl(baseUrl)
                    || !ListUtil.listOf(new String[]{"", "/"}).contains(uri.getRawPath())) {
                throw new WpnException(ErrorCode.NOT_CONFIGURED, 0, 6);
            }
            this.baseUrl = StringUtils.trimEnd(baseUrl, '/');
        } catch (Exception e) {
            throw sneakyThrow(new WpnException(ErrorCode.NOT_CONFIGURED, 0, 6));
        }
    }

    /**
     * Mask bit 4 replaces the passed task with a new KindedTask built from the context; otherwise
     * extra is kept as given. The stored "sub_url" preference is removed asynchronously through
     * apply.
     */
    public SubscriptionClient(ContextWrapper c, KindedTask extra, int mask) {
        kind = 2;
        SealedAccountStore store = new SealedAccountStore(c);
        KindedTask task = (mask & 4) != 0 ? new KindedTask(c, (byte) 6) : extra;
        MultiFunction function = new MultiFunction(c, (byte) 5);
        transport = store;
        settings = task;
        baseUrl = function;
        c.getSharedPreferences("wpn", 0).edit().remove("sub_url").apply();
    }

    /**
     * Keeps the passed references as they are; toString hides them for this kind.
     */
    public SubscriptionClient(byte[] data, String label, String value) {
        kind = 1;
        transport = data;
        settings = label;
        baseUrl = value;
    }

    // Bit 8 of mask drops the device key, bit 0x10 drops the body.
    public static JSONObject requestJsonWithDefaults(SubscriptionClient client, String method, String path,
            int expected, String devKey, Map<String, String> v, int mask) throws WpnException {
        return client.requestJson(method, path, expected, (mask & 8) != 0 ? null : devKey,
                (mask & 0x10) != 0 ? null : v);
    }

    /**
     * Sends no extra headers. For 204 the body must be empty and an empty JSONObject is returned.
     * Otherwise the bytes are decoded as strict UTF-8, since a fresh CharsetDecoder reports
     * malformed input instead of replacing it. The text must parse as a JSON object, and any
     * decode or parse failure becomes BAD_RESPONSE.
     */
    public JSONObject requestJson(String method, String path, int expected,
            String devKey, Map<String, String> v) throws WpnException {
        var bytes = sendRequest(method, path, expected, devKey, v, EmptyMapHolder.EMPTY);
        if (expected == 204) {
            if (bytes.length != 0) {
                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            }
            return new JSONObject();
        }
        try {
            JSONObject json;
            var decoder = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            var text = decoder.toString();
            json = new JSONObject(text);
            return json;
        } catch (Exception e) {
            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        }
    }

    public byte[] sendRequest(String method, String path, int expected,
            String devKey, Map<String, String> body,
            Map<String, String> extraHeaders) {
        try {
            if (devKey != null && !ApiUtils.isValidDeviceKey(devKey)) {
                throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
            }
            // Null values pass this check and are left out of the JSON object below.
            if (body != null && !body.values().isEmpty()) {
                for (var v : body.values()) {
                    if (v != null && v.length() > 256) {
                        throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
                    }
                }
            }
            byte[] json;
            if (body != null) {
                var obj = new JSONObject();
                for (Map.Entry<String, String> entry : body.entrySet()) {
                    var key = entry.getKey();
                    var v = entry.getValue();
                    if (v != null) {
                        obj.put(key, v);
                    }
                }
                json = obj.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                json = null;
            }
            // The limit applies to UTF-8 bytes, so 200 two-byte characters count as 400.
            if (json != null && json.length > 4096) {
                throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
            }
            if (!extraHeaders.isEmpty()) {
                for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                    var name = entry.getKey();
                    var v = entry.getValue();
                    if (!InputSanitizer.isValidLabel(name) || !InputSanitizer.isValidLabel(v)) {
                        throw new WpnException(ErrorCode.BAD_REQUEST, 0, 6);
                    }
                }
            }
            ApiResponse response;
            // A WpnException from the resolver passes through unchanged; any other failure becomes
            // UNAVAILABLE.
            try {
                response = ((RuDirectResolver) transport).execute(new ApiRequest(
                        (String) baseUrl + "/api/mobile/v1/" + path, method, devKey, json,
                        extraHeaders, null, (String) settings, 32));
            } catch (WpnException e) {
                throw e;
            } catch (Exception e) {
                throw new WpnException(ErrorCode.UNAVAILABLE, 0, 6);
            }
            var status = response.code;
            var responseBody = response.body;
            // Checked before the status, so an oversized error response is also reported as
            // BAD_RESPONSE.
            if (responseBody.length > 65536) {
                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            }
            // The "error" field is read from the body if it parses; a parse failure leaves it null
            // for mapHttpError. Only a 429 also carries the response message parsed as a number.
            if (status != expected) {
                String errorCode = null;
                try {
                    errorCode = ApiUtils.optString(ApiUtils.parseJsonUtf8(responseBody), "error");
                } catch (Exception ignored) {
                }
                throw new WpnException(ApiUtils.mapHttpError(status, errorCode),
                        status,
                        status == 429 ? VpnHelper.parseLongOrNull(response.msg) : null);
            }
            return responseBody;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String toString() {
        // Kind 1 hides its saved bytes and strings; other kinds use the default Object form.
        switch (kind) {
            case 1:
                return "Saved(redacted)";
            default:
                return super.toString();
        }
    }

    /**
     * Returns the subscription body or null, reporting each failure through the callback. isActive
     * is checked before starting, after opening the connection and before every read, so the fetch
     * can be abandoned midway. While the request runs, the open connection is published in
     * activeConnection so other code can reach it.
     */
    public static String fetchSubscription(ServiceQuery isActive, ServiceCallback callback,
            SubscriptionClient client, AtomicReference<HttpURLConnection> activeConnection,
            String userAgent, Map headers, BooleanHolder moved, BooleanHolder failed,
            StatelessDispatcher validator, String url) {
        if (!(Boolean) isActive.get()) {
            return null;
        }
        try {
            if (!ApiUtils.isValidHttpsUrl(url)) {
                callback.transform("subscription address invalid");
                return null;
            }
            // Refuses to run while any system-wide CookieHandler is installed, so no cookies are
            // sent or stored.
            if (CookieHandler.getDefault() != null) {
                callback.transform("subscription cookies unavailable");
                return null;
            }
            HttpURLConnection conn =
                    (HttpURLConnection) ((Transformer) client.baseUrl).transform(url);
            activeConnection.set(conn);
            try {
                if (!(Boolean) isActive.get()) {
                    return null;
                }
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                // Redirects are not followed, so a 3xx reaches the non-200 branch below.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> entry :
                        ((Map<String, String>) headers).entrySet()) {
                    conn.setRequestProperty((String) entry.getKey(),
                            (String) entry.getValue());
                }
                // Set after the caller's headers, so it overrides any Connection value they
                // supplied.
                conn.setRequestProperty("Connection", "close");

                // A 404 sets the moved flag and the shared account flag but leaves failed
                // untouched.
                if (conn.getResponseCode() == 404) {
                    moved.value = true;
                    AccountState.accountMoved = true;
                    callback.transform("account moved");
                    return null;
                }
                // A 403 without that header set to "true" falls through to the generic status
                // branch.
                if (conn.getResponseCode() == 403
                        && VpnHelper.equalsNullSafe(conn.getHeaderField("x-hwid-max-devices-reached"), "true")) {
                    AccountState.deviceLimitReached = true;
                    callback.transform("device limit");
                    return null;
                }
                if (conn.getResponseCode() != 200) {
                    // Assigns false for 4xx statuses, overwriting any earlier true; for example,
                    // 401 reports the status without marking failure.
                    failed.value = conn.getResponseCode() >= 500;
                    callback.transform("subscription HTTP status " + conn.getResponseCode());
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                try (InputStream in = conn.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    int n;
                    // Reads 8 KiB chunks until end of stream or the buffer exceeds 65536 bytes.
                    // Exactly 65536 bytes still allows one more read, which returns -1 and is
                    // accepted. At 65537 bytes the ninth read adds 1 byte, the loop exits with n =
                    // 1, and the body is rejected.
                    do {
                        if (!(Boolean) isActive.get()) {
                            return null;
                        }
                        n = in.read(chunk);
                        if (n < 0) {
                            break;
                        }
                        out.write(chunk, 0, n);
                    } while (out.size() <= 65536);
                    // The loop only ends without reaching end of stream when the size limit is passed.
                    if (n >= 0) {
                        failed.value = true;
                        callback.transform("subscription too large");
                        return null;
                    }
                }
                // Decoding through the String constructor replaces malformed UTF-8 instead of
                // failing.
                String body = out.toString("UTF-8");
                // A body rejected by the validator marks failure without any callback message.
                String accepted = (Boolean) validator.transform(body) ? body : null;
                if (accepted == null) {
                    failed.value = true;
                }
                return accepted;
            } finally {
                // compareAndSet clears the reference only if it still holds this connection,
                // leaving one set by a later call intact.
                activeConnection.compareAndSet(conn, null);
                conn.disconnect();
            }
        } catch (Exception e) {
            failed.value = true;
            callback.transform("subscription request failed (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
