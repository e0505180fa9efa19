/*
 * Validates and parses small text inputs: a JSON-style abroad status snippet, a bounded key/value
 * settings blob, plain decimal numbers, printable tokens, and https URLs whose host must pass the
 * IPv4 or IPv6 literal checks. Bad input generally yields null or a default CacheState, apart from
 * the explicit null checks. parseSettings relies on parseIntOrNull, isPrintable and VALID_STATES,
 * and validateUrl checks the host with isIpv4 and parseIpv6Parts.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class NetworkParsers {
    /**
     * Accepted values for the seen key in parseSettings, where any other non-empty value refuses
     * the whole input.
     */
    public static final Set VALID_STATES = VpnHelper.setOf(new String[]{"disabled", "not_paid", "pending", "ready", "limited"});
    /**
     * Group 1 captures the lowercase state and group 2 the optional reason of lowercase letters
     * and underscores. A reason matches only when it directly follows the state, with no spaces.
     */
    public static final PatternHolder abroadPattern = new PatternHolder("\"abroad\":\\{\"state\":\"([a-z]+)\"(?:,\"reason\":\"([a-z_]+)\")?");
    /**
     * Captures the lowercase letters of a quoted status value, and any other character stops the
     * match.
     */
    public static final PatternHolder statusPattern = new PatternHolder("\"status\":\"([a-z]+)\"");
    /**
     * Captures a quoted state value that may hold backslash escapes, so an escaped quote does not
     * end it, and the escapes stay in the captured text.
     */
    public static final PatternHolder statePattern = new PatternHolder("\"state\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Returns null when the pattern is absent, and otherwise the state plus a reason or null. For
     * "abroad":{"state":"limited","reason":"no_funds"} the result holds limited and no_funds.
     */
    public static CoreStatus parseAbroad(String text) {
        MatchResultImpl match = PatternHolder.find(abroadPattern, text);
        CharSequence none = null;
        if (match != null) {
            String state = (String) ((GroupOrReversedList) match.groups()).get(1);
            CharSequence reasonGroup = (CharSequence) ((GroupOrReversedList) match.groups()).get(2);
            // An absent optional group yields an empty string.
            String reason = (String) (reasonGroup.length() != 0 ? reasonGroup : none);
            return new CoreStatus(state, reason);
        }
        return null;
    }

    public static Integer parseIntOrNull(String text) {
        // Accepts only 1 to 9 ASCII digits, so the value is at most 999999999 and parseInt cannot
        // overflow. Signs, spaces and empty text give null. For example, 042 gives 42 and
        // 1234567890 gives null.
        if (1 <= text.length() && text.length() < 10) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // ':' is the character right after '9', so this test refuses anything outside '0'
                // through '9'.
                if ('0' > c || c >= ':') {
                    text = null;
                    break;
                }
            }
        } else {
            text = null;
        }
        if (text != null) {
            return Integer.valueOf(Integer.parseInt(text));
        }
        return null;
    }

    /**
     * Each failed check returns a fresh default CacheState rather than a partly filled one, and
     * null input or input over 2048 bytes is refused before decoding.
     */
    public static CacheState parseSettings(byte[] bytes) {
        if (bytes != null && bytes.length <= 2048) {
            // Decodes the bytes as UTF-8 and splits them with StringUtils.split. The first part
            // must equal the fixed header string, or the whole input is refused.
            List lines = StringUtils.split(new String(bytes, StandardCharsets.UTF_8), new char[]{}, 6);
            if (!VpnHelper.equalsNullSafe(lines.isEmpty() ? null : lines.get(0), "wpn.ru-abroad.settings.v1")) {
                return new CacheState();
            }
            // Every following line is a unique key/value pair.
            HashMap map = new HashMap<>();
            for (String line : (List<String>) ListUtil.tail(lines)) {
                List parts = StringUtils.split(line, new char[]{}, 2);
                // HashMap.put returns the earlier value for a repeated key, so a non-null result
                // refuses the whole input, as a part count other than two does.
                if (parts.size() == 2 && map.put(parts.get(0), parts.get(1)) == null) {
                    continue;
                }
                return new CacheState();
            }
            String enabledText = (String) map.get("enabled");
            // Missing keys take defaults: enabled becomes 0, seen, etag and end become empty, and
            // consent and revision become 0.
            if (enabledText == null) {
                enabledText = "0";
            }
            boolean enabled;
            // Only the exact texts 1 and 0 are accepted, so values such as true or 01 refuse the
            // input.
            if (enabledText.equals("1")) {
                enabled = true;
            } else {
                if (!enabledText.equals("0")) {
                    return new CacheState();
                }
                enabled = false;
            }
            String seen = (String) map.get("seen");
            if (seen == null) {
                seen = "";
            }
            // An empty seen value is treated the same as a missing one and becomes null.
            if (seen.length() == 0) {
                seen = null;
            }
            String endText = (String) map.get("end");
            if (endText == null) {
                endText = "";
            }
            StopReason end;
            // ended and stopped map to StopReason values and empty maps to null, while any other
            // end text refuses the input.
            switch (endText) {
                case "ended":
                    end = StopReason.ENDED;
                    break;
                case "":
                    end = null;
                    break;
                case "stopped":
                    end = StopReason.STOPPED;
                    break;
                default:
                    return new CacheState();
            }
            String etag = (String) map.get("etag");
            if (etag == null) {
                etag = "";
            }
            if (etag.length() == 0) {
                etag = null;
            }
            String consentText = (String) map.get("consent");
            // Missing consent and revision count as 0. A present value must be 1 to 9 digits, or
            // parseIntOrNull returns null and the check below refuses the input.
            Integer consent = parseIntOrNull(consentText == null ? "0" : consentText);
            String revisionText = (String) map.get("revision");
            Integer revision = parseIntOrNull(revisionText != null ? revisionText : "0");
            // When present, seen must be in VALID_STATES and etag must be 1 to 256 printable ASCII
            // characters. Example: enabled 1, seen ready and consent 3 with nothing else give
            // enabled true, seen ready, no end or etag, consent 3 and revision 0.
            if (seen != null && !VALID_STATES.contains(seen) || etag != null && !isPrintable(etag) || consent == null || revision == null) {
                return new CacheState();
            }
            return new CacheState(enabled, seen, end, etag, consent.intValue(), revision.intValue());
        }
        return new CacheState();
    }

    public static boolean isIpv4(String text) {
        // Requires exactly four parts from StringUtils.split, each of 1 to 3 ASCII digits.
        List parts = StringUtils.split(text, new char[]{}, 6);
        if (parts.size() == 4) {
            if (!parts.isEmpty()) {
                for (String part : (List<String>) parts) {
                    int length = part.length();
                    // A part of length 0 or 4 or more returns false at once. In the later checks 0
                    // and 255 pass, while 07, 256 and 999 fail.
                    if (1 <= length && length < 4) {
                        for (int i = 0; i < part.length(); i++) {
                            char c = part.charAt(i);
                            if ('0' > c || c >= ':') {
                                return false;
                            }
                        }
                        // No leading zeros, at most 255.
                        if (part.length() != 1 && part.charAt(0) == '0' || Integer.parseInt(part) > 255) {
                            return false;
                        }
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list for empty text, and null if any part is not 1 to 4 hex digits in
     * either case. Otherwise it returns the parts themselves, and validateUrl feeds it each side
     * of a ::.
     */
    public static final List parseIpv6Parts(String text) {
        if (text.length() == 0) {
            return Empty.INSTANCE;
        }
        List parts = StringUtils.split(text, new char[]{}, 6);
        if (!parts.isEmpty()) {
            for (String part : (List<String>) parts) {
                int length = part.length();
                if (1 <= length && length < 5) {
                    for (int i = 0; i < part.length(); i++) {
                        char c = part.charAt(i);
                        if ('0' > c || c >= ':') {
                            char lower = Character.toLowerCase(c);
                            // Non-digits are lowercased and must fall in a through f, so F passes
                            // and g fails.
                            if ('a' > lower || lower >= 'g') {
                                return null;
                            }
                        }
                    }
                    continue;
                }
                return null;
            }
        }
        return parts;
    }

    /**
     * True only for text of 1 to 256 characters, each from space through '~'. Empty text, tabs,
     * DEL and non-ASCII characters give false.
     */
    public static boolean isPrintable(String s) {
        Objects.requireNonNull(s);
        boolean z = true;
        if (1 <= s.length() && s.length() < 257) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (' ' > c || c >= 127) {
                    z = false;
                    break;
                }
            }
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Returns the same string when it passes every check and null otherwise, while a null argument
     * throws instead.
     */
    public static String validateUrl(String url) {
        Objects.requireNonNull(url);
        if (url.length() != 0 && url.length() <= 2048) {
            // Only visible ASCII from '!' through '~' may appear, so control characters, spaces,
            // DEL and non-ASCII characters refuse the URL before it is parsed.
            for (int index = 0; index < url.length(); index++) {
                char c = url.charAt(index);
                if (c < ' ') {
                    return null;
                }
                if (c == ' ') {
                    return null;
                }
                if (c >= '~' && c != '~') {
                    return null;
                }
            }
            URI uri;
            try {
                // Any parse error, including URISyntaxException, becomes null.
                uri = new URI(url);
            } catch (Exception e) {
                return null;
            }
            // The scheme must be https, and user info, query and fragment must all be absent.
            if (VpnHelper.equalsNullSafe(uri.getScheme(), "https") && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                    && uri.getRawFragment() == null) {
                String host = uri.getHost();
                if (host != null) {
                    // URI.getHost keeps the brackets of an IPv6 literal, so they are removed
                    // before the address checks.
                    if (host.startsWith("[") && host.endsWith("]")) {
                        host = host.substring(1, host.length() - 1);
                    }
                    // Any host that is not IPv4 must pass as an IPv6 literal, so a dotted name
                    // with no colon fails at the lastColon check and returns null.
                    if (!isIpv4(host)) {
                        int length = host.length();
                        // The range of 2 to 45 characters covers the shortest literal, ::, up to
                        // the longest text form with an embedded IPv4 tail.
                        if (2 > length || length >= 46) {
                            return null;
                        }
                        // IPv6 literal; a dotted tail is an embedded IPv4 address taking two groups.
                        int groupLimit;
                        if (host.indexOf('.', 0) >= 0) {
                            int lastColon = host.lastIndexOf(':', host.length() - 1);
                            if (lastColon < 0) {
                                return null;
                            }
                            int tailStart = lastColon + 1;
                            if (!isIpv4(host.substring(tailStart))) {
                                return null;
                            }
                            host = host.substring(0, tailStart);
                            if (!host.endsWith("::")) {
                                int keep = host.length() - 1;
                                host = StringUtils.take(keep < 0 ? 0 : keep, host);
                            }
                            groupLimit = 6;
                        } else {
                            groupLimit = 8;
                        }
                        String[] delimiters = {"::"};
                        String delimiter = delimiters[0];
                        List halves;
                        if (delimiter.length() == 0) {
                            StringUtils.checkLimit(0);
                            List delimiterList = Arrays.asList(delimiters);
                            Objects.requireNonNull(delimiterList);
                            CharSequenceIterable ranges = new CharSequenceIterable(host, 0, new SearchFunction(delimiterList, (byte) 3));
                            ItemIterable rangeIterable = new ItemIterable(ranges);
                            ArrayList collected = new ArrayList<>(ListUtil.collectionSizeOrDefault(rangeIterable));
                            halves = collected;
                            Iterator iterator = rangeIterable.iterator();
                            while (true) {
                                MatchRangeIterator rangeIterator = (MatchRangeIterator) iterator;
                                if (!rangeIterator.hasNext()) {
                                    break;
                                }
                                IntProgression span = (IntProgression) rangeIterator.next();
                                Objects.requireNonNull(span);
                                collected.add(host.subSequence(span.first, span.last + 1).toString());
                            }
                        } else {
                            // Splits around ::, and more than two halves, meaning it occurred more
                            // than once, are refused below.
                            halves = StringUtils.splitByString(host, delimiter, 0);
                        }
                        if (halves.size() > 2) {
                            return null;
                        }
                        List head = parseIpv6Parts((String) halves.get(0));
                        if (head == null) {
                            return null;
                        }
                        List tail;
                        if (halves.size() == 2) {
                            tail = parseIpv6Parts((String) halves.get(1));
                            if (tail == null) {
                                return null;
                            }
                        } else {
                            tail = Empty.INSTANCE;
                        }
                        int halvesCount = halves.size();
                        int headSize = head.size();
                        // With :: present, the explicit groups must number fewer than the limit,
                        // since :: stands for at least one group. Without it they must equal the
                        // limit exactly. With limit 8, head 2 and tail 1 give 3 and pass, head 7
                        // and tail 1 give 8 and fail, and a lone head of 7 fails.
                        if (halvesCount == 2 ? tail.size() + headSize >= groupLimit : headSize != groupLimit) {
                            return null;
                        }
                    }
                    String rawPath = uri.getRawPath();
                    // The raw path must be longer than one character, so a URL with no path or
                    // only / is refused while /a passes.
                    if ((rawPath != null ? rawPath.length() : 0) > 1) {
                        // getPort returns -1 when no port is given, and an explicit port must be 1
                        // to 65535.
                        if (uri.getPort() != -1) {
                            int port = uri.getPort();
                            if (1 > port || port >= 65536) {
                                return null;
                            }
                        }
                        return url;
                    }
                }
            }
        }
        return null;
    }
}
