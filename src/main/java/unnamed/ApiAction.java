/*
 * Maps a fixed action byte onto one account operation and runs it for a session token. Each
 * instance keeps the action chosen at construction and the AccountService whose apiClient or store
 * that branch uses. transform casts its argument to the token, sends the matching request or store
 * update, and turns the reply into a typed result. Most network branches let WpnException through
 * and turn other failures into a BAD_RESPONSE WpnException, and an outer handler rethrows whatever
 * escapes without wrapping it.
 */
package unnamed;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one account request, chosen by {@code action}, for the session token passed to {@link #transform}.
 */
public final class ApiAction implements Transformer {
    /**
     * Picks the branch in transform. Values 0 to 13 have their own cases, and any other value,
     * negatives included, runs the default referral lookup.
     */
    public final byte action;
    /**
     * Supplies apiClient to every network branch and store to the case 11 update.
     */
    public final AccountService service;

    /**
     * Neither argument is checked, so a null service shows up only when transform reads its
     * apiClient or store.
     */
    public ApiAction(AccountService service, byte action) {
        this.action = action;
        this.service = service;
    }

    /**
     * The argument must be a String token in every branch. The result depends on action:
     * UnitValue.ONE for 1, 2, 6 and 11, AccessInfo for 3, 9 and 12, DeviceList for 5, a String for
     * 4 and 7 (7 may give null), DeviceInvite for 8, Referral for the default, and the
     * parseSubscriptionInfo result for 0, 10 and 13.
     */
    @Override
    public final Object transform(Object o) {
        try {
            byte action = this.action;
            // Both start as null. Only case 8 sets instant, and cases 7 and 8 use result as a
            // found flag, so a null result there means the field was missing or rejected.
            Instant instant = null;
            Object result = null;
            switch (action) {
                case 0:
                    {
                        AccountService service = this.service;
                        // A non-String argument throws ClassCastException here, before the inner
                        // try, so it leaves unwrapped through the outer handler.
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        // WpnException passes through untouched, while any other failure, such as
                        // a parse error, becomes BAD_RESPONSE. Later branches follow the same
                        // pattern.
                        try {
                            // The trial reply goes straight to parseSubscriptionInfo. Cases 10 and
                            // 13 make the same call with subscription and 200.
                            return ApiUtils.parseSubscriptionInfo(SubscriptionClient.requestJsonWithDefaults(client, "POST", "trial", 201, token, null, 16));
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                    }
                case 1:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        // The request body is the single pair confirm=delete, sent with the DELETE
                        // call on account and code 204.
                        Map<String, String> confirm = Collections.singletonMap("confirm", "delete");
                        // This branch has no inner try, so any failure from requestJson,
                        // WpnException or not, leaves as thrown and never becomes BAD_RESPONSE.
                        // The reply is discarded, and UnitValue.ONE signals success.
                        client.requestJson("DELETE", "account", 204, token, confirm);
                        return UnitValue.ONE;
                    }
                case 2:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        // The logout reply is ignored. Case 6 sends the same request.
                        SubscriptionClient.requestJsonWithDefaults(service.apiClient, "POST", "logout", 204, token, null, 16);
                        return UnitValue.ONE;
                    }
                case 3:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        // The StatusRequest uses variant 1, as in cases 9 and 12. Case 5 and the
                        // default use 3 and 2 and cast the result to DeviceList and Referral
                        // instead.
                        StatusRequest request = new StatusRequest(client, token, (byte) 1);
                        Object value;
                        try {
                            // lets the catch below compile; get() rethrows WpnException unchecked
                            if (false) {
                                throw (WpnException) null;
                            }
                            value = request.get();
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        // This cast sits outside the try, so a wrong result type escapes as
                        // ClassCastException, not WpnException.
                        return (AccessInfo) value;
                    }
                case 4:
                    {
                        // Kept in a local so that the null-link check and the catch below raise
                        // the same code.
                        ErrorCode error = ErrorCode.BAD_RESPONSE;
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        try {
                            // The url field is read with getRequiredString and then joined to the
                            // client's baseUrl by loginLink. A null from loginLink counts as a bad
                            // response, so this branch never returns null.
                            String url = TextFormats.loginLink((String) client.baseUrl,
                                    ApiUtils.getRequiredString(SubscriptionClient.requestJsonWithDefaults(client, "POST", "web-login", 201, token, null, 16), "url"));
                            if (url == null) {
                                throw new WpnException(error, 0, 6);
                            }
                            return url;
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(error, 0, 6);
                        }
                    }
                case 5:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        StatusRequest request = new StatusRequest(client, token, (byte) 3);
                        Object value;
                        try {
                            // lets the catch below compile; get() rethrows WpnException unchecked
                            if (false) {
                                throw (WpnException) null;
                            }
                            value = request.get();
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        return (DeviceList) value;
                    }
                case 6:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient.requestJsonWithDefaults(service.apiClient, "POST", "logout", 204, token, null, 16);
                        return UnitValue.ONE;
                    }
                case 7:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        try {
                            // Unlike case 4, a missing url is not an error. optString may give
                            // null, and a url that fails LINK_PATTERN is dropped too, so the
                            // branch returns null instead of throwing.
                            String url = ApiUtils.optString(SubscriptionClient.requestJsonWithDefaults(client, "POST", "telegram-link", 201, token, null, 16), "url");
                            if (url != null && LinkPatterns.LINK_PATTERN.matches(url)) {
                                result = url;
                            }
                            return result;
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                    }
                case 8:
                    {
                        ErrorCode error = ErrorCode.BAD_RESPONSE;
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        try {
                            // The device-invites reply must carry code, read with
                            // getRequiredString, and expiresAt, read optionally and then parsed by
                            // Instant.parse. A malformed timestamp throws a parse exception, which
                            // the generic catch turns into BAD_RESPONSE.
                            JSONObject json = SubscriptionClient.requestJsonWithDefaults(client, "POST", "device-invites", 201, token, null, 16);
                            String code = ApiUtils.getRequiredString(json, "code");
                            String expiresAt = ApiUtils.optString(json, "expiresAt");
                            if (expiresAt != null) {
                                instant = Instant.parse(expiresAt);
                                result = instant;
                            }
                            // result doubles as the expiry flag here. The invite is accepted only
                            // if code matches SERIAL_PATTERN and expiresAt was present and parsed,
                            // and either failure throws BAD_RESPONSE.
                            if (!InputSanitizer.SERIAL_PATTERN.matches(code) || result == null) {
                                throw new WpnException(error, 0, 6);
                            }
                            return new DeviceInvite(code, instant);
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(error, 0, 6);
                        }
                    }
                case 9:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        // Same request and variant as case 3, and case 12 repeats it once more.
                        StatusRequest request = new StatusRequest(client, token, (byte) 1);
                        Object value;
                        try {
                            // lets the catch below compile; get() rethrows WpnException unchecked
                            if (false) {
                                throw (WpnException) null;
                            }
                            value = request.get();
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        return (AccessInfo) value;
                    }
                case 10:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        try {
                            // Same subscription request as case 13, sent with code 200 instead of
                            // the 201 used for trial.
                            return ApiUtils.parseSubscriptionInfo(SubscriptionClient.requestJsonWithDefaults(client, "POST", "subscription", 200, token, null, 16));
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                    }
                case 11:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SealedAccountStore store = service.store;
                        // Read, copy and write all happen under store.lock, so another holder of
                        // the same lock cannot write between this read and this write and have its
                        // change lost.
                        synchronized (store.lock) {
                            MobileState state = store.read();
                            // A missing state is reported as SecureStorageException and no new
                            // state is created, so this branch only updates an existing record.
                            if (state == null) {
                                throw new SecureStorageException();
                            }
                            // The token goes through MobileState.copy into a new state that
                            // replaces the stored one, and nothing is sent to the server in this
                            // branch.
                            store.write(MobileState.copy(state, null, null, null, token, 47));
                        }
                        return UnitValue.ONE;
                    }
                case 12:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        StatusRequest request = new StatusRequest(client, token, (byte) 1);
                        Object value;
                        try {
                            // lets the catch below compile; get() rethrows WpnException unchecked
                            if (false) {
                                throw (WpnException) null;
                            }
                            value = request.get();
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        return (AccessInfo) value;
                    }
                case 13:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        try {
                            return ApiUtils.parseSubscriptionInfo(SubscriptionClient.requestJsonWithDefaults(client, "POST", "subscription", 200, token, null, 16));
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                    }
                // Reached for every action outside 0 to 13, including negative byte values.
                default:
                    {
                        AccountService service = this.service;
                        String token = (String) o;
                        SubscriptionClient client = service.apiClient;
                        StatusRequest request = new StatusRequest(client, token, (byte) 2);
                        Object value;
                        try {
                            // lets the catch below compile; get() rethrows WpnException unchecked
                            if (false) {
                                throw (WpnException) null;
                            }
                            value = request.get();
                        } catch (WpnException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        return (Referral) value;
                    }
            }
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged, checked ones included, even though transform
            // declares none. Callers therefore see WpnException, SecureStorageException or runtime
            // errors exactly as they were thrown.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original object is
        // thrown. The declared RuntimeException return only lets callers write throw
        // sneakyThrow(...), so the compiler sees that path end.
        throw (T) thrown;
    }
}
