/*
 * Performs one of three server calls chosen by kind, with obj as a value checked by the kinds that
 * use it and passed on in the request. Kinds 0 and 1 GET the ru-abroad list and the ru-direct
 * data, sending deviceToken as a cached value when it is printable. They map 200 to a payload, 304
 * to SentinelValue.NONE when a cached value was sent, and 404 to SentinelValue.EMPTY, and every
 * other outcome throws a WpnException built from the status and the response's "error" field. Any
 * other kind sends DELETE for the device named by deviceToken. Checked exceptions leave transform
 * unwrapped.
 */
package unnamed;

import java.util.Set;

public final class ServerRequest implements Transformer {
    public final byte kind;
    public final AccountService client;
    /**
     * Holds the cached value sent with kinds 0 and 1, and the device id placed in the DELETE path
     * for the other kinds.
     */
    public final String deviceToken;

    @Override
    public final Object transform(Object obj) {
        try {
            return run(obj);
        } catch (Throwable t) {
            // WpnException reaches the caller (executeWithRetry) unwrapped.
            throw sneakyThrow(t);
        }
    }

    private Object run(Object obj) throws Exception {
        final String bundleId = (String) obj;
        final ErrorCode unavailable = ErrorCode.UNAVAILABLE;
        final ErrorCode badResponse = ErrorCode.BAD_RESPONSE;
        final ErrorCode badRequest = ErrorCode.BAD_REQUEST;

        switch (kind) {
            case 0: {
                final String receiptRaw = deviceToken;
                final SubscriptionClient activation = client.apiClient;
                // obj must pass isValidDeviceKey before any request is made; otherwise BAD_REQUEST
                // is thrown.
                if (!ApiUtils.isValidDeviceKey(bundleId)) {
                    throw new WpnException(badRequest, 0, 6);
                }
                String validKey = null;
                // The cached value is sent only when printable; whether it was sent also decides
                // how a 304 is treated below.
                if (receiptRaw != null && NetworkParsers.isPrintable(receiptRaw) == true) {
                    validKey = receiptRaw;
                }
                ApiResponse response;
                try {
                    response = ((RuDirectResolver) activation.transport).execute(new ApiRequest(
                            (String) activation.baseUrl + "/api/mobile/v1/ru-abroad/list",
                            "GET",
                            bundleId,
                            null,
                            null,
                            validKey,
                            (String) activation.settings,
                            16
                    ));
                } catch (WpnException e) {
                    throw e;
                } catch (Exception ex) {
                    throw new WpnException(unavailable, 0, 6);
                }

                ApiResponse resolved = response;
                // Bodies over 65536 bytes are rejected before the status is looked at, error
                // statuses included.
                if (resolved.body.length > 0x10000) {
                    throw new WpnException(badResponse, 0, 6);
                }
                String safeKey = resolved.channel;
                Object result = null;
                switch (resolved.code) {
                    case 200: {
                        // A 200 with an empty body leaves result null and falls through to the
                        // error path, which then maps status 200.
                        if (resolved.body.length != 0 && resolved.body.length <= 0x10000) {
                            String validId;
                            // A label that is missing or fails isPrintable is stored as null, but
                            // the payload is still returned.
                            if (safeKey == null || NetworkParsers.isPrintable(safeKey) == false) {
                                validId = null;
                            } else {
                                validId = safeKey;
                            }
                            result = new GivenPayload(resolved.body, validId);
                        }
                        break;
                    }
                    case 304: {
                        // A 304 counts as "no change" only when a cached value was sent; without
                        // one it goes to the error path.
                        result = validKey != null ? SentinelValue.NONE : null;
                        break;
                    }
                    case 404: {
                        result = SentinelValue.EMPTY;
                        break;
                    }
                }
                if (result != null) {
                    return result;
                }
                String errMessage = null;
                // The error text is read best-effort from the JSON "error" field; any failure
                // leaves it null and the mapping uses the status alone.
                try {
                    String errMessage2 = ApiUtils.getRequiredString(
                            ApiUtils.parseJsonUtf8(resolved.body), "error");
                    errMessage = errMessage2;
                } catch (Exception e) {
                }
                int errorStatus = resolved.code;
                // The HTTP status travels in the exception together with the mapped ErrorCode.
                throw new WpnException(ApiUtils.mapHttpError(errorStatus, errMessage), errorStatus, 4);
            }
            case 1: {
                final String propUrl = bundleId;
                final String domainFilter = deviceToken;
                final SubscriptionClient api = client.apiClient;
                ApiResponse response;
                if (!ApiUtils.isValidDeviceKey(propUrl)) {
                    throw new WpnException(badRequest, 0, 6);
                }
                String validHeader;
                // Kind 1 validates its cached header with RuDirectCodec.isPrintableAscii instead of
                // NetworkParsers.isPrintable.
                if (domainFilter == null || RuDirectCodec.isPrintableAscii(domainFilter) == false) {
                    validHeader = null;
                } else {
                    validHeader = domainFilter;
                }
                try {
                    response = ((RuDirectResolver) api.transport).execute(new ApiRequest(
                            ((String) api.baseUrl) + "/api/mobile/v1/ru-direct",
                            "GET",
                            propUrl,
                            null,
                            null,
                            validHeader,
                            (String) api.settings,
                            16
                    ));
                } catch (WpnException e) {
                    throw e;
                } catch (Exception ex) {
                    throw new WpnException(unavailable, 0, 6);
                }

                ApiResponse ruResponse = response;
                if (ruResponse.body.length > 0x10000) {
                    throw new WpnException(badResponse, 0, 6);
                }
                String requestIdHeader = ruResponse.channel;

                Object result = null;
                switch (ruResponse.code) {
                    case 200: {
                        if (ruResponse.body.length != 0 && ruResponse.body.length <= 0x10000) {
                            String safeRequestId;
                            // Unlike kind 0, a missing or non-printable label becomes "" rather
                            // than null, so the RedactedPayload always gets a non-null label.
                            if (requestIdHeader == null) {
                                safeRequestId = "";
                            } else {
                                if (RuDirectCodec.isPrintableAscii(requestIdHeader) == false) {
                                    requestIdHeader = null;
                                }
                                if (requestIdHeader == null) {
                                    requestIdHeader = "";
                                }
                                safeRequestId = requestIdHeader;
                            }
                            result = new RedactedPayload(ruResponse.body, safeRequestId);
                        }
                        break;
                    }
                    case 304: {
                        result = validHeader != null ? SentinelValue.NONE : null;
                        break;
                    }
                    case 404: {
                        result = SentinelValue.EMPTY;
                        break;
                    }
                }
                if (result != null) {
                    return result;
                }
                String errMessage = null;
                try {
                    String errMessage2 = ApiUtils.getRequiredString(
                            ApiUtils.parseJsonUtf8(ruResponse.body), "error");
                    errMessage = errMessage2;
                } catch (Exception e) {
                }
                int errorStatus = ruResponse.code;
                throw new WpnException(ApiUtils.mapHttpError(errorStatus, errMessage), errorStatus, 4);
            }
            default: {
                final String receiptRaw = deviceToken;
                final SubscriptionClient network = client.apiClient;

                // The device token must fully match InputSanitizer.TOKEN_PATTERN before it is put
                // into the path; otherwise BAD_REQUEST is thrown.
                if (InputSanitizer.TOKEN_PATTERN.matches(receiptRaw) == false) {
                    throw new WpnException(badRequest, 0, 6);
                }
                // Expects status 204 and passes obj as the fifth argument; errors from this call
                // propagate, and its returned value is ignored.
                SubscriptionClient.requestJsonWithDefaults(
                        network,
                        "DELETE",
                        "devices/".concat(receiptRaw),
                        204,
                        bundleId,
                        null,
                        16);
                return UnitValue.ONE;
            }
        }
    }

    public ServerRequest(AccountService client, String deviceToken, byte kind) {
        this.kind = kind;
        this.client = client;
        this.deviceToken = deviceToken;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown unwrapped; the return
     * type only lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
