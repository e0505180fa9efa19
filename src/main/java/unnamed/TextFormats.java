/*
 * Turns typed input and VPN log lines into app values. extractCode and normalizeCode clean up
 * codes, and parseVpnError maps the newest VPN log failure to a ConsentStep. buildUrl, supportLink
 * and loginLink build or check links against a host. All methods are static, share only the
 * PatternHolder constants, and return null rather than throw when input fails a check.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Formatting and input validation for codes, links and VPN status lines.
 */
public abstract class TextFormats {
    public static final PatternHolder codePattern = new PatternHolder("");
    public static final PatternHolder secondaryPattern = new PatternHolder("");
    public static final PatternHolder tertiaryPattern = new PatternHolder("");
    public static final PatternHolder emailPattern = new PatternHolder("");
    /**
     * The query of an app login link: t= with exactly 43 letters, digits, '_' or '-', then next=
     * with one of two cabinet paths.
     */
    public static final PatternHolder loginLinkPattern = new PatternHolder("t=[A-Za-z0-9_-]{43}&next=(/cabinet|/cabinet/buy)");

    public TextFormats() {
    }

    /**
     * Picks one of four patterns by z and by whether instant and instant2 fall in the same
     * calendar year in zoneId. z also picks the locale, English otherwise. instant2 serves only
     * that year check.
     */
    public static final String formatDate(Instant instant, Instant instant2, ZoneId zoneId, boolean z) {
        Objects.requireNonNull(instant);
        Objects.requireNonNull(instant2);
        ZonedDateTime zonedDateTimeAtZone = instant.atZone(zoneId);
        DateTimeFormatter dateTimeFormatterOfPattern = DateTimeFormatter.ofPattern(z ? zonedDateTimeAtZone.getYear() == instant2.atZone(zoneId).getYear() ? "" : "" : zonedDateTimeAtZone.getYear() == instant2.atZone(zoneId).getYear() ? "" : "", z ? Locale.forLanguageTag("") : Locale.ENGLISH);
        String strFormat = dateTimeFormatterOfPattern.format(zonedDateTimeAtZone);
        Objects.requireNonNull(strFormat);
        return strFormat;
    }

    public static final String extractCode(CharSequence buf) {
        StringBuilder out = new StringBuilder();
        int nd = buf.length();
        for (int i = 0; i < nd; i++) {
            char c = buf.charAt(i);
            // Only ASCII '0' to '9' pass, since ':' directly follows '9'; letters, spaces and
            // other characters are dropped, so "12-34 ab" keeps "1234".
            if ('0' <= c && c < ':') {
                out.append(c);
            }
        }
        // Keep at most 16 digits, grouped and joined with spaces.
        return ListUtil.joinToString(StringUtils.chunked(out.subSequence(0, 16 > out.length() ? out.length() : 16)), " ", null, 62);
    }

    /**
     * Returns null when no line decides, or when a connect request or an established VPN comes
     * first, since older lines belong to an earlier attempt. Lines matching nothing are skipped.
     * Example: for ["x connect requested", "y error: links needed"] the newest line gives MOVE; in
     * the reverse order the connect request comes first and the result is null.
     */
    public static final ConsentStep parseVpnError(List lines) {
        // Walk the log from the newest line back to the last connect attempt.
        Iterator iterator = new GroupOrReversedList(lines, (byte) 1).iterator();
        while (true) {
            // The reversed view already yields the newest line first.
            if (!iterator.hasNext()) {
                return null;
            }
            String payload = (String) iterator.next();
            Objects.requireNonNull(payload);
            // Drops the first space-separated token and its space; a line without a space is
            // compared whole.
            int spaceIndex = payload.indexOf(' ', 0);
            if (spaceIndex != -1) {
                payload = payload.substring(spaceIndex + 1, payload.length());
            }
            if (payload.equals("connect requested") || payload.equals("vpn established")) {
                return null;
            }
            if (payload.equals("VPN consent not given")) {
                return ConsentStep.CONSENT;
            }
            if (payload.equals("VPN start unavailable")) {
                return ConsentStep.OTHER;
            }
            if (payload.startsWith("error: ")) {
                String type = StringUtils.removePrefix(payload, "error: ");
                // Known error texts map to a step; any other text after "error: " gives OTHER.
                switch (type) {
                    case "VPN consent needed":
                        return ConsentStep.CONSENT;
                    case "account not ready":
                        return ConsentStep.ACCOUNT;
                    case "package unavailable":
                        return ConsentStep.SETTINGS;
                    case "secure storage unavailable":
                        return ConsentStep.STORAGE;
                    case "VPN not permitted":
                        return ConsentStep.CONSENT;
                    case "package changed; retry":
                        return ConsentStep.SETTINGS;
                    case "links needed":
                        return ConsentStep.MOVE;
                    case "no usable subscription":
                        return ConsentStep.SETTINGS;
                    default:
                        return ConsentStep.OTHER;
                }
            }
        }
    }

    public static final String normalizeCode(CharSequence buf) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            // Drops spaces, no-break spaces (char 160) and hyphens typed as separators.
            if (!(c == ' ' || c == 160 || c == '-')) {
                out.append(c);
            }
        }
        String codeText = out.toString();
        Pattern pattern = Pattern.compile("");
        Objects.requireNonNull(pattern);
        if (!pattern.matcher(codeText).matches()) {
            return null;
        }
        Locale locale = Locale.ROOT;
        Objects.requireNonNull(locale);
        String upperCase = codeText.toUpperCase(locale);
        Objects.requireNonNull(upperCase);
        // Map look-alike letters to digits.
        String withZero = upperCase.replace('O', '0');
        Objects.requireNonNull(withZero);
        String withOneForI = withZero.replace('I', '1');
        Objects.requireNonNull(withOneForI);
        String normalized = withOneForI.replace('L', '1');
        Objects.requireNonNull(normalized);
        // Example: "ab-cd o1l" is stripped to "abcdo1l", upper-cased with Locale.ROOT to "ABCDO1L"
        // and mapped to "ABCD011", which must still pass codePattern or the result is null.
        if (!codePattern.matches(normalized)) {
            return null;
        }
        return normalized;
    }

    public static final String buildUrl(String host, String path) {
        Objects.requireNonNull(host);
        String trimmedHost = StringUtils.trimEnd(host, '/');
        Objects.requireNonNull(trimmedHost);
        String candidate = trimmedHost + path;
        if (ApiUtils.isValidHttpsUrl(candidate)) {
            return candidate;
        }
        return null;
    }

    /**
     * With ssoAvail the support page under host is used; otherwise a mailto: link comes back only
     * when the email check passes, else null.
     */
    public static final String supportLink(String host, boolean ssoAvail) {
        Objects.requireNonNull(host);
        if (ssoAvail) {
            return buildUrl(host, "/support");
        }
        String email = "";
        if (!emailPattern.matches("")) {
            email = null;
        }
        if (email != null) {
            return "mailto:".concat(email);
        }
        return null;
    }

    public static final String loginLink(String host, String link) {
        Objects.requireNonNull(host);
        String trimmedHost = StringUtils.trimEnd(host, '/');
        Objects.requireNonNull(trimmedHost);
        String expectedPrefix = trimmedHost + "/login/app";
        // Rejects links over 2048 characters, hosts whose login prefix is not a valid HTTPS URL,
        // and links not starting with that prefix plus '?'.
        if (link.length() > 2048 || !ApiUtils.isValidHttpsUrl(expectedPrefix) || !link.startsWith(expectedPrefix.concat("?"))) {
            return null;
        }
        // Everything after the '?' must pass loginLinkPattern; on success the link is returned as
        // given, not rebuilt from host.
        String queryString = link.substring(expectedPrefix.length() + 1);
        Objects.requireNonNull(queryString);
        if (!loginLinkPattern.matches(queryString)) {
            return null;
        }
        return link;
    }
}
