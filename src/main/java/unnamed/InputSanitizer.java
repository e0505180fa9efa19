/*
 * Static checks and cleanups for user-entered text: free text cut to printable ASCII, labels, user
 * codes, and serial numbers with look-alike letters mapped to digits. It also picks the single
 * device record that fits the current device and builds a date-plus-time label.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class InputSanitizer {
    public static final PatternHolder SAFE_TEXT_PATTERN = new PatternHolder("[a-zA-Z0-9=-]{10,64}");
    public static final PatternHolder TOKEN_PATTERN = new PatternHolder("[A-Za-z0-9_-]{22}");
    public static final PatternHolder SERIAL_PATTERN = new PatternHolder("[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}");
    public static final PatternHolder GROUPED_PATTERN = new PatternHolder("(?<![0-9A-Za-z][ \\u00A0-]?)([0-9A-Za-z]{4})[ \\u00A0-]?([0-9A-Za-z]{4})[ \\u00A0-]?([0-9A-Za-z]{4})(?![ \\u00A0-]?[0-9A-Za-z])");

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Keeps only printable ASCII (space through tilde), trims, cuts to 64 characters and trims
     * again; null input or nothing left gives null. Example: " a\tb " loses the tab and trims to
     * "ab".
     */
    public static String sanitize(String str) {

        try {
            if (str == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            int length = str.length();
            for (int i = 0; i < length; i++) {
                char charAt = str.charAt(i);
                if (' ' <= charAt && charAt < 127) {
                    sb.append(charAt);
                }
            }
            String obj = StringUtils.trim(sb.toString()).toString();
            if (obj == null) {
                return null;
            }
            String truncated = StringUtils.trim(StringUtils.take(64, obj)).toString();
            if (truncated == null || truncated.length() == 0) {
                return null;
            }
            return truncated;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Accepts 1 to 256 characters, each printable ASCII; an empty string is rejected.
     */
    public static boolean isValidLabel(String str) {
        int length = str.length();
        if (!(1 <= length && length < 257)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (' ' > charAt || charAt >= 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs 10 to 64 ASCII letters, digits, '=' or '-', and refuses anything starting with the
     * lowercase prefix "wpn-"; null gives false.
     */
    public static boolean isUserCode(String str) {
        if (str == null) {
            return false;
        }
        if (!SAFE_TEXT_PATTERN.matches(str)) {
            return false;
        }
        return !str.startsWith("wpn-");
    }

    public static String normalizeSerial(CharSequence charSequence) {

        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < charSequence.length(); i++) {
                char charAt = charSequence.charAt(i);
                if (charAt != ' ' && charAt != '\u00a0' && charAt != '-') {
                    sb.append(charAt);
                }
            }
            String sb2 = sb.toString();
            // After separators are dropped, exactly 12 ASCII letters or digits must remain;
            // anything else returns null.
            Pattern compile = Pattern.compile("[0-9A-Za-z]{12}");
            if (compile.matcher(sb2).matches()) {
                // Map look-alike letters to digits before grouping
                String upper = sb2.toUpperCase(Locale.ROOT);
                String replaced = upper.replace('O', '0').replace('I', '1').replace('L', '1');
                String joined = ListUtil.joinToString(StringUtils.chunked(replaced), "-", null, 62);
                if (SERIAL_PATTERN.matches(joined)) {
                    return joined;
                }
                return null;
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Keeps records whose platform is "Android", whose osVersion equals the claims' platform field
     * and whose model equals the claims' model. It returns the id only when exactly one record
     * matches; a null model, no match or several matches give null.
     */
    public static String findMatchingId(ArrayList arrayList, DeviceClaims deviceClaims) {
        String str = deviceClaims.model;
        if (str == null) {
            return null;
        }
        ArrayList arrayList2 = new ArrayList();
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object next = arrayList.get(i);
            i++;
            DeviceRecord deviceRecord = (DeviceRecord) next;
            if (VpnHelper.equalsNullSafe(deviceRecord.platform, "Android") && VpnHelper.equalsNullSafe(deviceRecord.osVersion, deviceClaims.platform) && VpnHelper.equalsNullSafe(deviceRecord.model, str)) {
                arrayList2.add(next);
            }
        }
        DeviceRecord deviceRecord2 = (DeviceRecord) (arrayList2.size() == 1 ? arrayList2.get(0) : null);
        if (deviceRecord2 != null) {
            return deviceRecord2.id;
        }
        return null;
    }

    public static String formatTimestamp(Instant instant, Instant instant2, ZoneId zoneId, boolean z) {
        String formatDate = TextFormats.formatDate(instant, instant2, zoneId, z);
        // The time is always 24-hour HH:mm in the given zone with the root locale, appended after
        // a comma and a space, as in "<date>, 09:05".
        String format = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(instant.atZone(zoneId));
        return formatDate + ", " + format;
    }
}
