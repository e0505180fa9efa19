/*
 * Performs one API call chosen by mode and turns the JSON reply into a result object. Mode 0
 * creates an account from an invite, 1 reads access state, 2 the referral info, 3 the device list,
 * and any other value the ru-abroad state. Each case calls
 * SubscriptionClient.requestJsonWithDefaults with a method, a path, the one status code it
 * accepts, and either the token or a request body, then checks every field it uses. A required
 * field that is missing, mistyped or out of range ends in WpnException with
 * ErrorCode.BAD_RESPONSE, while some optional fields are dropped to null instead. Checked
 * exceptions leave get unchanged through sneakyThrow.
 */
package unnamed;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusRequest implements Supplier {
    /**
     * Selects the request in get: 0 account, 1 me, 2 referral, 3 devices, and any other value
     * ru-abroad.
     */
    public final byte mode;
    public final SubscriptionClient api;
    /**
     * Used as the invite code in mode 0 and passed as the request's token argument in every other
     * mode.
     */
    public final String token;

    public StatusRequest(SubscriptionClient subscriptionClient, String token, byte mode) {
        this.mode = mode;
        this.api = subscriptionClient;
        this.token = token;
    }

    @Override // unnamed.Supplier
    public final Object get() {
        try {
            switch (this.mode) {
                case 0: {
                    String invite = this.token;
                    SubscriptionClient subscriptionClient = this.api;
                    // Sends POST accounts with body {"invite": token} and no token, and treats
                    // only status 201 as success.
                    Map body = Collections.singletonMap("invite", invite);
                    body.getClass();
                    JSONObject response = SubscriptionClient.requestJsonWithDefaults(subscriptionClient, "POST", "accounts", 201, null, body, 8);
                    String number = ApiUtils.getRequiredString(response, "number");
                    String secret = ApiUtils.getRequiredString(response, "secret");
                    String deviceKey = ApiUtils.getRequiredString(response, "deviceKey");
                    ErrorCode authError = ErrorCode.BAD_RESPONSE;
                    // An invalid device key or a missing deviceKeyExpiresAt both fail as
                    // BAD_RESPONSE; a malformed timestamp instead throws from Instant.parse.
                    if (!ApiUtils.isValidDeviceKey(deviceKey)) {
                        throw new WpnException(authError, 0, 6);
                    }
                    String expiresAtText = ApiUtils.optString(response, "deviceKeyExpiresAt");
                    Instant expiresAt = expiresAtText == null ? null : Instant.parse(expiresAtText);
                    if (expiresAt == null) {
                        throw new WpnException(authError, 0, 6);
                    }
                    return new NewAccount(number, secret, deviceKey, expiresAt);
                }
                case 1: {
                    SubscriptionClient subscriptionClient = this.api;
                    // Sends GET me with the token and accepts only status 200.
                    JSONObject response = SubscriptionClient.requestJsonWithDefaults(subscriptionClient, "GET", "me", 200, this.token, null, 16);
                    // getJSONObject throws if access is absent or is not an object.
                    JSONObject access = response.getJSONObject("access");
                    List entries = Tier.entries;
                    entries.getClass();
                    Iterator entryIterator = entries.iterator();
                    Tier tier = null;
                    // first tier whose lower-case name equals the reported state
                    while (entryIterator.hasNext()) {
                        Tier candidate = (Tier) entryIterator.next();
                        String lowerCase = candidate.name().toLowerCase(Locale.ROOT);
                        lowerCase.getClass();
                        access.getClass();
                        // The state string is read again for every tier tried. A state matching no
                        // tier leaves tier null, which becomes UNKNOWN below.
                        if (lowerCase.equals(ApiUtils.getRequiredString(access, "state"))) {
                            tier = candidate;
                            break;
                        }
                    }
                    Tier unknownTier = Tier.UNKNOWN;
                    if (tier == null) {
                        tier = unknownTier;
                    }
                    access.getClass();
                    String untilText = ApiUtils.optString(access, "until");
                    Instant until = untilText == null ? null : Instant.parse(untilText);
                    boolean trialAvailable = ApiUtils.getRequiredBoolean(response, "trialAvailable");
                    // The reply is rejected when the until key is absent, when the state is
                    // unknown, when the presence of a parsed until disagrees with
                    // tier.requiresUntil(), or when a trial is offered while the tier is not NONE.
                    // For example, a tier that requires until but has no parsed until fails.
                    if (!access.has("until") || tier == unknownTier || tier.requiresUntil() != (until != null)
                            || (trialAvailable && tier != Tier.NONE)) {
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    String cardNumber = ApiUtils.parseCardNumber(response);
                    boolean limited = false;
                    // limited defaults to false when the key is absent.
                    if (response.has("limited")) {
                        limited = ApiUtils.getRequiredBoolean(response, "limited");
                    }
                    Object monthRubValue = response.opt("monthRub");
                    // Only an Integer from 1 to 9999999 is kept; 0, 10000000, a string or a
                    // decimal give null rather than an error.
                    Integer monthRub = monthRubValue instanceof Integer ? (Integer) monthRubValue : null;
                    if (monthRub != null) {
                        int amount = monthRub.intValue();
                        if (1 > amount || amount >= 10000000) {
                            monthRub = null;
                        }
                    }
                    Object offerValue = response.opt("offer");
                    JSONObject offer = offerValue instanceof JSONObject ? (JSONObject) offerValue : null;
                    MonthOffer monthOffer = null;
                    // The offer is kept only if its monthRub passes the same range check and its
                    // until parses. A bad date is swallowed to null, so a faulty offer is dropped
                    // rather than failing the request.
                    if (offer != null) {
                        Object offerMonthRubValue = offer.opt("monthRub");
                        Integer offerMonthRub = offerMonthRubValue instanceof Integer ? (Integer) offerMonthRubValue : null;
                        if (offerMonthRub != null) {
                            int amount = offerMonthRub.intValue();
                            if (1 > amount || amount >= 10000000) {
                                offerMonthRub = null;
                            }
                        }
                        if (offerMonthRub != null) {
                            int offerAmount = offerMonthRub.intValue();
                            Instant offerUntil;
                            try {
                                Object offerUntilValue = offer.opt("until");
                                String offerUntilText = offerUntilValue instanceof String ? (String) offerUntilValue : null;
                                offerUntil = offerUntilText == null ? null : Instant.parse(offerUntilText);
                            } catch (Exception e) {
                                offerUntil = null;
                            }
                            if (offerUntil != null) {
                                monthOffer = new MonthOffer(offerAmount, offerUntil);
                            }
                        }
                    }
                    Object telegramLinkValue = response.opt("telegramLink");
                    JSONObject telegramLink = telegramLinkValue instanceof JSONObject ? (JSONObject) telegramLinkValue : null;
                    Object bonusDaysValue = telegramLink == null ? null : telegramLink.opt("bonusDays");
                    // bonusDays under telegramLink survives only as an Integer from 1 to 365; 0 or
                    // 366 becomes null.
                    Integer rawBonusDays = bonusDaysValue instanceof Integer ? (Integer) bonusDaysValue : null;
                    Integer bonusDays = rawBonusDays;
                    if (rawBonusDays != null) {
                        int days = rawBonusDays.intValue();
                        bonusDays = null;
                        if (1 <= days) {
                            bonusDays = null;
                            if (days < 366) {
                                bonusDays = rawBonusDays;
                            }
                        }
                    }
                    // True only for a JSON boolean true; the string "true" or an absent key give
                    // false.
                    boolean trialEnded = VpnHelper.equalsNullSafe(response.opt("trialEnded"), Boolean.TRUE);
                    Object firstCountryValue = response.opt("firstCountry");
                    String firstCountryText = firstCountryValue instanceof String ? (String) firstCountryValue : null;
                    String firstCountry = null;
                    if (firstCountryText != null) {
                        // The value is trimmed and upper-cased with Locale.ROOT, then kept only if
                        // it is exactly two letters A to Z. So " ru " becomes "RU", while "RUS" or
                        // "R1" give null.
                        String trimmed = StringUtils.trim(firstCountryText).toString();
                        firstCountry = null;
                        if (trimmed != null) {
                            Locale locale = Locale.ROOT;
                            locale.getClass();
                            String upperCase = trimmed.toUpperCase(locale);
                            upperCase.getClass();
                            Pattern countryPattern = Pattern.compile("[A-Z]{2}");
                            countryPattern.getClass();
                            firstCountry = !countryPattern.matcher(upperCase).matches() ? null : upperCase;
                        }
                    }
                    return new AccessInfo(tier, until, trialAvailable, cardNumber, limited, monthRub, monthOffer, bonusDays, trialEnded, firstCountry);
                }
                case 2: {
                    JSONObject response;
                    try {
                        response = SubscriptionClient.requestJsonWithDefaults(this.api, "GET", "referral", 200, this.token, null, 16);
                    } catch (WpnException e2) {
                        ErrorCode httpError = ErrorCode.HTTP;
                        // An HTTP 404 means there is no referral data and returns null; every
                        // other error is rethrown.
                        if (e2.code == 404 && e2.type == httpError) {
                            return null;
                        }
                        throw e2;
                    }
                    Object referral = null;
                    PatternHolder patternHolder = ReferralPatterns.linkPattern;
                    String link = ApiUtils.optString(response, "link");
                    // Collects one value per referral field, in the order of
                    // ReferralPatterns.referralFields, with null for an absent key.
                    ArrayList values = new ArrayList(ListUtil.collectionSizeOrDefault(ReferralPatterns.referralFields));
                    Iterator fieldIterator = ReferralPatterns.referralFields.iterator();
                    while (fieldIterator.hasNext()) {
                        String field = (String) fieldIterator.next();
                        values.add(response.has(field) ? response.get(field) : null);
                    }
                    // The link must be present and match linkPattern before any amount is checked.
                    if (link != null && ReferralPatterns.linkPattern.matches(link)) {
                        if (values.size() == ReferralPatterns.referralFields.size()) {
                            ArrayList amounts = new ArrayList(ListUtil.collectionSizeOrDefault(values));
                            // Each value must be an Integer from 0 to 100000. The first one that
                            // is not stops the loop, leaving amounts shorter than values, so no
                            // Referral is built.
                            for (Object value : values) {
                                Integer amount = value instanceof Integer ? (Integer) value : null;
                                if (amount != null) {
                                    int count = amount.intValue();
                                    if (count < 0 || count >= 100001) {
                                        amount = null;
                                    }
                                }
                                if (amount == null) {
                                    break;
                                }
                                amounts.add(amount);
                            }
                            if (amounts.size() == values.size()) {
                                // The first seven amounts fill the Referral in field order after
                                // the link.
                                referral = new Referral(link, ((Number) amounts.get(0)).intValue(), ((Number) amounts.get(1)).intValue(), ((Number) amounts.get(2)).intValue(), ((Number) amounts.get(3)).intValue(), ((Number) amounts.get(4)).intValue(), ((Number) amounts.get(5)).intValue(), ((Number) amounts.get(6)).intValue());
                            }
                        }
                    }
                    // A missing or bad link or any bad amount ends here as BAD_RESPONSE.
                    if (referral == null) {
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    return referral;
                }
                case 3: {
                    JSONObject response;
                    try {
                        response = SubscriptionClient.requestJsonWithDefaults(this.api, "GET", "devices", 200, this.token, null, 16);
                    } catch (WpnException e3) {
                        ErrorCode httpError = ErrorCode.HTTP;
                        // As with referral, a 404 returns null and other errors propagate.
                        if (e3.code == 404 && e3.type == httpError) {
                            return null;
                        }
                        throw e3;
                    }
                    // The limit key must exist. An explicit JSON null leaves limit null, while any
                    // other value must be a positive Integer, so 0 or "5" fails.
                    if (response.has("limit")) {
                        Integer limit = null;
                        if (!response.isNull("limit")) {
                            Object limitValue = response.get("limit");
                            Integer parsedLimit = limitValue instanceof Integer ? (Integer) limitValue : null;
                            if (parsedLimit != null) {
                                if (parsedLimit.intValue() <= 0) {
                                    parsedLimit = null;
                                }
                            }
                            limit = parsedLimit;
                            if (parsedLimit == null) {
                                throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                            }
                        }
                        // get throws if devices is absent; a present value that is not an array
                        // falls through to BAD_RESPONSE.
                        Object devicesValue = response.get("devices");
                        JSONArray devices = devicesValue instanceof JSONArray ? (JSONArray) devicesValue : null;
                        if (devices != null) {
                            // Indices from rangeUntil(0, length) visit each array element in turn.
                            IntProgression indices = ApiUtils.rangeUntil(0, devices.length());
                            ArrayList records = new ArrayList(ListUtil.collectionSizeOrDefault(indices));
                            IntProgressionIterator indexIterator = (IntProgressionIterator) indices.iterator();
                            while (indexIterator.hasNext()) {
                                Object item = devices.get(indexIterator.nextInt());
                                JSONObject device = item instanceof JSONObject ? (JSONObject) item : null;
                                if (device == null) {
                                    throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                                }
                                String id = ApiUtils.getRequiredString(device, "id");
                                String kind = ApiUtils.getRequiredString(device, "kind");
                                String addedAtText = ApiUtils.optString(device, "addedAt");
                                Instant addedAt = addedAtText == null ? null : Instant.parse(addedAtText);
                                // id must match TOKEN_PATTERN, kind must be "client" or "app", and
                                // addedAt must be present. One bad device fails the whole list.
                                if (!InputSanitizer.TOKEN_PATTERN.matches(id) || !ListUtil.listOf(new String[]{"client", "app"}).contains(kind) || addedAt == null) {
                                    throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                                }
                                // platform, osVersion and model are optional, and each passes
                                // through InputSanitizer.sanitize before being stored.
                                records.add(new DeviceRecord(id, kind, InputSanitizer.sanitize(ApiUtils.optString(device, "platform")), InputSanitizer.sanitize(ApiUtils.optString(device, "osVersion")), InputSanitizer.sanitize(ApiUtils.optString(device, "model")), addedAt));
                            }
                            // limit is null here when the server sent an explicit null.
                            return new DeviceList(limit, records);
                        }
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                }
                default: {
                    JSONObject response;
                    try {
                        response = SubscriptionClient.requestJsonWithDefaults(this.api, "GET", "ru-abroad", 200, this.token, null, 16);
                    } catch (WpnException e6) {
                        Set states = NetworkParsers.VALID_STATES;
                        ErrorCode type = e6.type;
                        type.getClass();
                        // A LIMITED error becomes an UnavailableState with reason "limited"
                        // instead of an exception; other errors are rethrown.
                        if (type == ErrorCode.LIMITED) {
                            return new UnavailableState("limited");
                        }
                        throw e6;
                    }
                    Object result = null;
                    Set states = NetworkParsers.VALID_STATES;
                    String state = ApiUtils.getRequiredString(response, "state");
                    String reason = ApiUtils.optString(response, "reason");
                    String url = ApiUtils.optString(response, "url");
                    String untilText = ApiUtils.optString(response, "until");
                    // dispatch on the hash codes of "pending", "unavailable" and "ready"
                    int hashCode = state.hashCode();
                    if (hashCode != -682587753) {
                        if (hashCode != -665462704) {
                            if (hashCode == 108386723 && state.equals("ready")) {
                                if (url == null) {
                                    url = null;
                                } else {
                                    // The validated value replaces the raw url; a null from
                                    // validateUrl fails the check below.
                                    url = NetworkParsers.validateUrl(url);
                                }
                                Instant until = null;
                                if (untilText != null) {
                                    // until is tried first as an ISO instant, then as an offset
                                    // date-time, and stays null if both fail.
                                    try {
                                        until = Instant.parse(untilText);
                                    } catch (Exception e4) {
                                        try {
                                            until = OffsetDateTime.parse(untilText).toInstant();
                                        } catch (Exception e5) {
                                        }
                                    }
                                }
                                // ready needs a non-null url, and if until text was sent it must
                                // have parsed. The parsed time itself is not kept in ReadyState.
                                if (url != null) {
                                    result = url;
                                    if (untilText != null) {
                                        result = url;
                                        if (until == null) {
                                            result = null;
                                        }
                                    }
                                    if (result != null) {
                                        result = new ReadyState(url);
                                    }
                                }
                            }
                        } else if (state.equals("unavailable")) {
                            Object knownReason = reason;
                            if (reason != null) {
                                knownReason = reason;
                                // Only the reasons "disabled" and "not_paid" are accepted; any
                                // other or missing reason leaves result null.
                                if (!reason.equals("disabled")) {
                                    knownReason = null;
                                    if (reason.equals("not_paid")) {
                                        knownReason = reason;
                                    }
                                }
                            }
                            if (knownReason != null) {
                                result = new UnavailableState((String) knownReason);
                            }
                        }
                    } else if (state.equals("pending")) {
                        // pending carries no data, so the shared PendingState.INSTANCE is
                        // returned.
                        result = PendingState.INSTANCE;
                    }
                    // Reached with null for an unknown state such as "paused", or for a ready or
                    // unavailable reply that failed its checks.
                    if (result == null) {
                        throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                    }
                    return result;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
