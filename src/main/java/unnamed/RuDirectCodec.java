/*
 * Decodes a binary list container into a SubscriptionClient, and converts a small versioned text
 * settings record to and from Settings. The binary reader checks a magic number and then reads
 * length-prefixed blocks, each with its own cap. It requires the stream to end exactly after the
 * third block and throws IOException on any mismatch. The settings reader never throws for bad
 * content: any flaw yields a default Settings. encodeSettings writes the same header and six keys
 * that the reader demands. reasonPattern is the shared check that the reason field must pass.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public abstract class RuDirectCodec {

    /**
     * Shared with RuDirectResolver; parseSettings rejects a record whose reason value does not
     * match this pattern.
     */
    public static final PatternHolder reasonPattern = new PatternHolder("");

    /**
     * Layout: a 4-byte magic, then three blocks read by readBlock: data (at most 64 KiB), label
     * (at most 256 bytes) and text (at most 1 MiB).
     */
    public static SubscriptionClient parseList(byte[] bytes) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
        // file magic
        if (dataInputStream.readInt() != 1381319729) {
            throw new IOException("ru-direct list damaged");
        }
        byte[] data = readBlock(dataInputStream, 65536);
        // The String constructor replaces malformed UTF-8 sequences instead of rejecting them, so
        // only the label's ASCII check below can catch bad label bytes.
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(readBlock(dataInputStream, 256), charset);
        String text = new String(readBlock(dataInputStream, 1048576), charset);
        // Any byte after the third block means a damaged list. An empty label is allowed, but a
        // non-empty one must be printable ASCII.
        if (dataInputStream.read() != -1 || (label.length() > 0 && !isPrintableAscii(label))) {
            throw new IOException("ru-direct list damaged");
        }
        return new SubscriptionClient(data, label, text);
    }

    /**
     * True only for 1 to 256 characters, each between space and '~' inclusive; for example "" and
     * "a\tb" give false, while "ok" gives true.
     */
    public static boolean isPrintableAscii(String str) {
        int length = str.length();
        boolean valid = false;
        if (1 <= length && length < 257) {
            int i = 0;
            while (true) {
                // Reaching the end without a bad character is the only way valid becomes true.
                if (i >= str.length()) {
                    valid = true;
                    break;
                }
                char ch = str.charAt(i);
                if (' ' > ch || ch >= 127) {
                    break;
                }
                i++;
            }
        }
        return valid;
    }

    /**
     * Reads a big-endian 4-byte length and then exactly that many bytes; readFully throws
     * EOFException when the stream ends early.
     */
    public static byte[] readBlock(DataInputStream dataInputStream, int maxLength) throws IOException {
        int length = dataInputStream.readInt();
        // A negative length or one above maxLength is rejected before any allocation, so a corrupt
        // length cannot request a huge array.
        if (length >= 0 && length <= maxLength) {
            byte[] bytes = new byte[length];
            dataInputStream.readFully(bytes);
            return bytes;
        }
        throw new IOException("ru-direct list damaged");
    }

    /**
     * Returns a default Settings for null input, input over 1024 bytes, a wrong first piece, a
     * malformed entry, a key set other than the six expected keys, or any value that fails its
     * check.
     */
    public static Settings parseSettings(byte[] bytes) {
        if (bytes != null && bytes.length <= 1024) {
            List lines = StringUtils.split(new String(bytes, StandardCharsets.UTF_8), new char[]{}, 6);
            Boolean available = null;
            // The first piece must equal the version header that encodeSettings writes.
            if (!VpnHelper.equalsNullSafe(lines.isEmpty() ? null : lines.get(0), "wpn.ru-direct.settings.v1")) {
                return new Settings();
            }
            Iterable entries = ListUtil.tail(lines);
            ArrayList pairs = new ArrayList<>(ListUtil.collectionSizeOrDefault(entries));
            for (String line : (Iterable<String>) entries) {
                // Each remaining piece is split into at most two parts, key and value.
                pairs.add(StringUtils.split(line, new char[]{}, 2));
            }
            for (Object pair : pairs) {
                // A single piece that does not yield exactly two parts rejects the whole record.
                if (((List) pair).size() != 2) {
                    return new Settings();
                }
            }
            int capacity = MapUtils.mapCapacity(ListUtil.collectionSizeOrDefault(pairs));
            // The map capacity never drops below 16.
            LinkedHashMap map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (Object pair : pairs) {
                List entry = (List) pair;
                // A repeated key overwrites the earlier value and leaves fewer than six keys, so
                // the size check below rejects the record.
                map.put(entry.get(0), entry.get(1));
            }
            // Exactly the six expected keys must be present, no more and no fewer.
            if (map.size() == 6 && VpnHelper.equalsNullSafe(map.keySet(),
                    VpnHelper.setOf(new String[]{"enabled", "available", "checkedAt", "status", "reason", "expiresAt"}))) {
                String enabledValue = (String) map.get("enabled");
                Boolean enabled;
                // Only "1" and "0" are accepted; any other value leaves enabled null, which fails
                // the final check.
                if (VpnHelper.equalsNullSafe(enabledValue, "1")) {
                    enabled = Boolean.TRUE;
                } else if (VpnHelper.equalsNullSafe(enabledValue, "0")) {
                    enabled = Boolean.FALSE;
                } else {
                    enabled = null;
                }
                String availableValue = (String) map.get("available");
                if (VpnHelper.equalsNullSafe(availableValue, "1")) {
                    available = Boolean.TRUE;
                } else if (VpnHelper.equalsNullSafe(availableValue, "0")) {
                    available = Boolean.FALSE;
                }
                Long checkedAt = parseLong(map, "checkedAt");
                Long expiresAt = parseLong(map, "expiresAt");
                // The key-set check above guarantees that status and reason are present.
                String status = (String) MapUtils.getOrThrow(map, "status");
                String reason = (String) MapUtils.getOrThrow(map, "reason");
                // status must be none, accepted or empty; for example, status=pending yields the
                // default Settings.
                if (enabled != null && available != null && checkedAt != null && expiresAt != null
                        && VpnHelper.setOf(new String[]{"none", "accepted", "empty"}).contains(status) && reasonPattern.matches(reason)) {
                    return new Settings(enabled.booleanValue(), available.booleanValue(), checkedAt.longValue(), status, reason, expiresAt.longValue());
                }
                return new Settings();
            }
            return new Settings();
        }
        return new Settings();
    }

    /**
     * Returns null when the key is absent, when the value is not 1 to 19 ASCII digits, or when the
     * number exceeds Long.MAX_VALUE.
     */
    public static Long parseLong(LinkedHashMap linkedHashMap, String key) {
        String value = (String) linkedHashMap.get(key);
        if (value == null) {
            return null;
        }
        Pattern pattern = Pattern.compile("[0-9]{1,19}");
        if (!pattern.matcher(value).matches()) {
            value = null;
        }
        if (value == null) {
            return null;
        }
        ApiUtils.checkRadix(10);
        int length = value.length();
        if (length == 0) {
            return null;
        }
        // signed decimal parse that yields null on overflow or invalid input
        int i = 0;
        char first = value.charAt(0);
        // Digits are accumulated as a negative number checked against limit, so the range test
        // needs only comparisons and never overflows.
        long limit = -Long.MAX_VALUE;
        boolean negative;
        if (first < '0') {
            if (length == 1) {
                return null;
            }
            if (first == '+') {
                negative = false;
                i = 1;
            } else if (first == '-') {
                negative = true;
                limit = Long.MIN_VALUE;
                i = 1;
            } else {
                return null;
            }
        } else {
            negative = false;
        }
        long result = 0L;
        long limitBeforeMul = -256204778801521550L;
        for (; i < length; i++) {
            int digit = Character.digit((int) value.charAt(i), 10);
            if (digit < 0) {
                return null;
            }
            // The first time result falls below the preset bound, the bound becomes limit / 10.
            // For example, "9999999999999999999" has result -999999999999999999 before its last
            // digit, which is still below that, so it returns null here.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -256204778801521550L) {
                    return null;
                }
                limitBeforeMul = limit / 10L;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            long multiplied = result * 10L;
            long digitValue = digit;
            // For example, "42" runs 0, -4, -42 and returns 42. "9223372036854775808" reaches
            // -9223372036854775800 before subtracting its last digit, which is below limit + 8, so
            // it returns null here.
            if (multiplied < limit + digitValue) {
                return null;
            }
            result = multiplied - digitValue;
        }
        return negative ? result : -result;
    }

    /**
     * Writes the header and then enabled, available, checkedAt, status, reason and expiresAt as
     * key=value lines joined with "\n". Booleans are written as 1 or 0, the form parseSettings
     * expects.
     */
    public static byte[] encodeSettings(Settings settings) {
        byte[] bytes = ListUtil.joinToString(ListUtil.listOf(new String[]{"wpn.ru-direct.settings.v1", "enabled=" + (settings.enabled ? 1 : 0),
                "available=" + (settings.available ? 1 : 0), "checkedAt=" + settings.checkedAt, "status=" + settings.status,
                "reason=" + settings.reason, "expiresAt=" + settings.expiresAt}),
                "\n", null, 62).getBytes(StandardCharsets.UTF_8);
        return bytes;
    }

    /**
     * True only while status is accepted and now is strictly before expiresAt; with expiresAt
     * 1000, now 999 gives true and now 1000 gives false.
     */
    public static boolean isAcceptedAt(Settings settings, long now) {
        return VpnHelper.equalsNullSafe(settings.status, "accepted") && now < settings.expiresAt;
    }

    /**
     * Both flags must be set.
     */
    public static boolean isActive(Settings settings) {
        return settings.available && settings.enabled;
    }
}
