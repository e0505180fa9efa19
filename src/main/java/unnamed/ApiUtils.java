/*
 * Static helpers for the VPN client: checking and parsing fields of JSON server replies, mapping
 * HTTP errors to ErrorCode, building device headers, opening connections over a non-VPN network,
 * and restarting or inspecting the shared static state of WpnVpnService and AccountState. The
 * parsing helpers all go through getRequiredString or getRequiredBoolean, so a missing field
 * raises JSONException and a mistyped field raises WpnException with ErrorCode.BAD_RESPONSE. The
 * service helpers read and replace static fields of WpnVpnService; restartService holds
 * connectionLock while it takes its snapshot. The remaining methods are collection, range and
 * argument-check utilities used by the list and iterator classes. Several methods pass every
 * throwable, checked ones included, through sneakyThrow unchanged.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import lat.yoz.wpn.WpnVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garledor.Garledor;

public abstract class ApiUtils {

    /**
     * Shared zero-length array that toArrayCopy returns for an empty collection instead of
     * allocating a new one.
     */
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /** The service base URL; the system property wpn.base.url points runs and tests elsewhere. */
    public static String baseUrl() {
        return System.getProperty("wpn.base.url", "https://service.example");
    }

    /**
     * Accepts only an absolute https URL of at most 2048 characters with a non-empty host, no user
     * info, query or fragment, and either no port or one in 1..65535; parse errors give false,
     * while a null argument throws NullPointerException from getClass, which sits outside the try.
     */
    public static final boolean isValidHttpsUrl(String url) {
        url.getClass();
        try {
            URI uri = new URI(url);
            return url.length() <= 2048
                    && VpnHelper.equalsNullSafe(uri.getScheme(), "https")
                    && uri.getHost() != null
                    && uri.getHost().length() != 0
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && uri.getRawQuery() == null
                    && (uri.getPort() == -1 || 1 <= uri.getPort() && uri.getPort() < 65536);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts a 43-character URL-safe Base64 string without padding that decodes to exactly 32
     * bytes; null throws from getClass, any other failure gives false.
     */
    public static final boolean isValidDeviceKey(String raw) {
        raw.getClass();
        try {
            Pattern re = Pattern.compile("[A-Za-z0-9_-]{43}");
            re.getClass();
            if (!re.matcher(raw).matches()) return false;
            // Flags 10 are URL_SAFE|NO_WRAP. 43 characters carry 258 bits, so the last character
            // holds 2 bits beyond the 32 bytes; re-encoding with NO_PADDING added (11) and
            // comparing rejects keys whose spare bits are not zero, so each 32-byte value has
            // exactly one accepted spelling.
            byte[] bytes = Base64.decode(raw, 10);
            return bytes.length == 32
                    && VpnHelper.equalsNullSafe(Base64.encodeToString(bytes, 11), raw);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The snapshot, the sequence handoff and the task submission all happen while holding
     * connectionLock; afterwards the caller waits for the task and posts a DispatchRunnable to the
     * old instance's handler.
     */
    public static void restartService() {
        try {
            TokenGate gate = WpnVpnService.connectionLock;
            WpnVpnService service;
            ConnectParams params;
            Future fut;
            synchronized (gate) {
                service = WpnVpnService.instance;
                if (service != null) {
                    Long lastOn = service.connectId;
                    Integer lastStartId = service.startId;
                    // Taken while holding the gate, so connectId and startId both come from the
                    // same instance the later DispatchRunnable is posted for.
                    params = new ConnectParams(lastOn, lastStartId);
                } else {
                    params = null;
                }
                SequenceCounter sequence = AccountState.sequence;
                Long pendingAtClose;
                // pending is read under the counter's own monitor, and that same value is passed
                // to release once tryConsume has run.
                synchronized (sequence) {
                    pendingAtClose = sequence.pending;
                }
                gate.tryConsume(null, new VpnTask((byte) 16));
                sequence.release(pendingAtClose);

                // Only the wait below happens after the monitor is left, so the gate is not held
                // during the up to 20 seconds spent waiting.
                fut = WpnVpnService.singleExecutor.submit(new VpnServiceTask(service, (byte) 1));
            }
            try {
                // A timeout, an interruption or a failure inside the task all become WpnException
                // UNAVAILABLE.
                fut.get(20L, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                throw new WpnException(ErrorCode.UNAVAILABLE, 0, 6);
            }
            if (service != null) {
                Handler h = service.handler;
                // Skipped when no instance existed at snapshot time or it has no handler; in that
                // case params goes unused.
                if (h != null) h.post(new DispatchRunnable(params, service, (byte) 2));
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * obj.get throws JSONException when the key is absent; a present value that is not a JSON
     * boolean, such as the string "true", becomes WpnException BAD_RESPONSE.
     */
    public static final boolean getRequiredBoolean(JSONObject obj, String key) throws JSONException, WpnException {
        Object raw = obj.get(key);
        Boolean value = raw instanceof Boolean ? (Boolean) raw : null;
        if (value == null) throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        return value;
    }

    /**
     * getAndSet(null) takes the stored connection and clears the slot in one step, so two
     * concurrent callers cannot both hand the same connection to a DisconnectTask; the task runs
     * on a new thread, so the caller does not wait for it.
     */
    public static void closeConnection() {
        AtomicReference pt = WpnVpnService.pendingToken;
        if (pt != null) {
            HttpURLConnection connToClose = (HttpURLConnection) pt.getAndSet(null);
            if (connToClose != null) {
                new Thread(new DisconnectTask(connToClose, (byte) 2)).start();
            }
        }
        // The static reference itself is then dropped, so later calls pass straight over the null
        // check.
        WpnVpnService.pendingToken = null;
    }

    /**
     * Same bounds as Character.MIN_RADIX and Character.MAX_RADIX; for example, radix 1 or 37
     * throws IllegalArgumentException.
     */
    public static final void checkRadix(int radix) {
        if (radix < 2 || radix > 36) {
            throw new IllegalArgumentException(
                    "radix " + radix + " was not in valid range " + new IntProgression(2, 36, 1));
        }
    }

    /**
     * Bounds are checked before order: (2, 5, 4) throws IndexOutOfBoundsException, while (3, 1, 4)
     * passes that test and throws IllegalArgumentException; fromIndex equal to toIndex is an
     * allowed empty span.
     */
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size)
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
    }

    /**
     * Clamps n into 0..maximum, e.g. (-3, 10) gives 0, (15, 10) gives 10 and (7, 10) gives 7; a
     * negative maximum leaves no valid result and throws.
     */
    public static int coerceToRange(int n, int maximum) {
        if (maximum < 0) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum 0.");
        }
        if (n < 0) {
            return 0;
        }
        return n > maximum ? maximum : n;
    }

    /**
     * Decides in priority order: a pending sequence means CONNECTING; an open tunnel descriptor
     * means ON, or HELD when the last status was "error"; otherwise the newest 20 debug log
     * entries choose between FAILED, when parseVpnError finds something, and OFF.
     */
    public static final ConnectionState getConnectionState() {
        if (AccountState.sequence.isPending()) return ConnectionState.CONNECTING;
        if (WpnVpnService.tunFd != null) {
            return VpnHelper.equalsNullSafe(AccountState.lastStatus, "error")
                ? ConnectionState.HELD : ConnectionState.ON;
        }
        // the last 20 log entries
        List recent;
        // The tail is copied under the log's monitor, so it comes from one consistent snapshot;
        // parseVpnError then runs after the lock is released.
        synchronized (DebugLog.INSTANCE) {
            List entries = ListUtil.toList(DebugLog.entries);
            int size = entries.size();
            if (20 >= size) {
                recent = ListUtil.toList(entries);
            } else {
                ArrayList tail = new ArrayList<>(20);
                if (entries instanceof RandomAccess) {
                    // With 35 entries this copies indices 15 through 34, oldest first.
                    for (int i = size - 20; i < size; i++) {
                        tail.add(entries.get(i));
                    }
                } else {
                    // Lists without random access are walked once from position size - 20 instead
                    // of paying for repeated get calls.
                    Iterator iterator = entries.listIterator(size - 20);
                    while (iterator.hasNext()) {
                        tail.add(iterator.next());
                    }
                }
                recent = tail;
            }
        }
        if (TextFormats.parseVpnError(recent) != null) {
            return ConnectionState.FAILED;
        }
        return ConnectionState.OFF;
    }

    /**
     * Decodes standard Base64 (NO_WRAP) holding 1 to 1048576 bytes and accepts only its canonical
     * spelling; anything else throws SecureStorageException, and null throws from getClass.
     */
    public static byte[] decodeBase64Strict(String value) throws SecureStorageException {
        value.getClass();
        // 1048576 bytes encode to ceil(1048576 / 3) * 4 = 1398104 characters, so longer input
        // cannot be valid and is rejected before decoding.
        if (value.length() > 1398104) throw new SecureStorageException();
        byte[] bytes = Base64.decode(value, 2);
        bytes.getClass();
        if (bytes.length == 0 || bytes.length > 1048576) throw new SecureStorageException();
        String normalized = Base64.encodeToString(bytes, 2);
        normalized.getClass();
        // Re-encoding and comparing rejects any input whose spelling differs from the encoder's
        // own output for the same bytes, so each byte sequence has one accepted string.
        if (!normalized.equals(value)) throw new SecureStorageException();
        return bytes;
    }

    /**
     * When ignoring case, the characters are compared in upper case and then in lower case after
     * upper-casing, as String.regionMatches does, because some characters only match after both
     * conversions.
     */
    public static final boolean charsEqual(char a, char b, boolean ignoreCase) {
        if (a == b) return true;
        if (!ignoreCase) return false;
        a = Character.toUpperCase(a);
        b = Character.toUpperCase(b);
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * Combines the status code with the server's error string; for 403 and 409 a null or unknown
     * string falls back to HTTP, as does any unlisted status. For example, (401, "expired") gives
     * UNAUTHORIZED and (503, null) gives UNAVAILABLE.
     */
    public static ErrorCode mapHttpError(int code, String code2) {
        return switch (code) {
            case 400 -> ErrorCode.BAD_REQUEST;
            case 401 -> VpnHelper.equalsNullSafe(code2, "invalid_credentials") ? ErrorCode.INVALID_CREDENTIALS : ErrorCode.UNAUTHORIZED;
            case 403 -> code2 == null ? ErrorCode.HTTP : switch (code2) {
                case "invite" -> ErrorCode.INVITE_REQUIRED;
                case "revoked" -> ErrorCode.REVOKED;
                case "device_limit" -> ErrorCode.DEVICE_LIMIT;
                case "accounts_closed" -> ErrorCode.ACCOUNTS_CLOSED;
                case "limited" -> ErrorCode.LIMITED;
                default -> ErrorCode.HTTP;
            };
            case 404 -> VpnHelper.equalsNullSafe(code2, "invalid_code") ? ErrorCode.INVALID_CODE : ErrorCode.HTTP;
            case 409 -> code2 == null ? ErrorCode.HTTP : switch (code2) {
                case "already_linked" -> ErrorCode.ALREADY_LINKED;
                case "no_place" -> ErrorCode.NO_PLACE;
                case "no_access" -> ErrorCode.NO_ACCESS;
                case "team_seat_held" -> ErrorCode.TEAM_SEAT_HELD;
                case "trial_used" -> ErrorCode.TRIAL_USED;
                case "too_many_invites" -> ErrorCode.TOO_MANY_INVITES;
                default -> ErrorCode.HTTP;
            };
            case 429 -> ErrorCode.RATE_LIMITED;
            case 503 -> VpnHelper.equalsNullSafe(code2, "subscription_unavailable") ? ErrorCode.SUBSCRIPTION_UNAVAILABLE : ErrorCode.UNAVAILABLE;
            default -> ErrorCode.HTTP;
        };
    }

    /**
     * Returns the wrapper class for a primitive jClass, e.g. int gives Integer.class and void
     * gives Void.class; classes that are not primitive come back unchanged.
     */
    public static final Class boxedClass(KotlinClassRef ksClass) {
        Class primitive = ksClass.jClass;
        if (primitive.isPrimitive()) {
            return switch (primitive.getName()) {
                case "boolean" -> Boolean.class;
                case "char"    -> Character.class;
                case "byte"    -> Byte.class;
                case "short"   -> Short.class;
                case "int"     -> Integer.class;
                case "float"   -> Float.class;
                case "long"    -> Long.class;
                case "double"  -> Double.class;
                case "void"    -> Void.class;
                default        -> primitive;
            };
        }
        return primitive;
    }

    /**
     * Headers are returned in insertion order: x-hwid, x-device-os, x-ver-os, x-device-model; each
     * of the last three is left out whenever sanitize returns null for it.
     */
    public static LinkedHashMap buildDeviceHeaders(Context context) {
        try {
            DeviceIdStore store = DeviceIdStore.instance;
            // Double-checked creation: the unlocked read skips the lock once the store exists, and
            // the second read inside the lock keeps two threads from each creating a store.
            if (store == null) {
                synchronized (DeviceIdStore.lock) {
                    store = DeviceIdStore.instance;
                    if (store == null) {
                        // The store is built from the application context, not from the context
                        // the caller passed.
                        Context appCtx = context.getApplicationContext();
                        appCtx.getClass();
                        store = new DeviceIdStore(appCtx);
                        DeviceIdStore.instance = store;
                    }
                }
            }
            String id;
            synchronized (DeviceIdStore.lock) {
                id = store.cachedId;
                // A null from getOrCreateDeviceId leaves cachedId unset, so the next call tries
                // again; this call then fails the check below.
                if (id == null) {
                    String stored = store.getOrCreateDeviceId();
                    if (stored != null) {
                        store.cachedId = stored;
                        id = stored;
                    } else {
                        id = null;
                    }
                }
            }
            String cleanRelease = InputSanitizer.sanitize(Build.VERSION.RELEASE);
            String cleanModel   = InputSanitizer.sanitize(Build.MODEL);
            String hwid = id;
            // A missing or malformed device id aborts with SecureStorageException rather than
            // returning headers without x-hwid.
            if (!InputSanitizer.isUserCode(hwid)) throw new SecureStorageException();
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            if (InputSanitizer.isUserCode(hwid)) out.put("x-hwid", hwid);
            String os = InputSanitizer.sanitize("Android");
            if (os != null) out.put("x-device-os", os);
            String osVersion = InputSanitizer.sanitize(cleanRelease);
            if (osVersion != null) out.put("x-ver-os", osVersion);
            String model = InputSanitizer.sanitize(cleanModel);
            if (model != null) out.put("x-device-model", model);
            return out;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * newDecoder reports malformed or unmappable bytes instead of replacing them, so invalid UTF-8
     * throws CharacterCodingException rather than reaching the JSON parser as replacement
     * characters.
     */
    public static JSONObject parseJsonUtf8(byte[] body) throws CharacterCodingException, JSONException {
        return new JSONObject(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString());
    }

    /**
     * deviceKey must be a string that passes isValidDeviceKey; otherwise WpnException
     * BAD_RESPONSE.
     */
    public static String parseDeviceKey(JSONObject obj) throws JSONException, WpnException {
        String key = getRequiredString(obj, "deviceKey");
        if (!isValidDeviceKey(key)) throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        return key;
    }

    /**
     * All five keys must be present, even the three read by optString: a reply lacking
     * fallbackPackageUrl is BAD_RESPONSE, while fallbackPackageUrl: null yields a null link.
     * subscriptionUrl must be a string and reissued a boolean.
     */
    public static final SubscriptionLinks parseSubscriptionInfo(JSONObject obj) throws JSONException, WpnException {
        String[] required = {
                "subscriptionUrl",
                "fallbackSubscriptionUrl",
                "packageUrl",
                "fallbackPackageUrl",
                "reissued", };
        List keys = ListUtil.listOf(required);
        if (!keys.isEmpty()) {
            for (Object key : keys) {
                if (!obj.has((String) key)) throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
            }
        }
        return new SubscriptionLinks(
            getRequiredString(obj, "subscriptionUrl"),
            optString(obj, "fallbackSubscriptionUrl"),
            optString(obj, "packageUrl"),
            optString(obj, "fallbackPackageUrl"),
            getRequiredBoolean(obj, "reissued"));
    }

    /**
     * Accepts only four groups of four digits separated by single spaces, e.g. "1234 5678 9012
     * 3456"; a missing, null, non-string or differently formatted value is BAD_RESPONSE.
     */
    public static String parseCardNumber(JSONObject obj) throws JSONException, WpnException {
        String value = optString(obj, "number");
        if (value == null || !Pattern.compile("[0-9]{4}( [0-9]{4}){3}").matcher(value).matches()) {
            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        }
        return value;
    }

    /**
     * Runs the supplier on WpnVpnService.singleExecutor, the same executor restartService submits
     * to, and returns its Future.
     */
    public static Future submitTask(Supplier task) {
        Future future = WpnVpnService.singleExecutor.submit(() -> task.get());
        future.getClass();
        return future;
    }

    /**
     * An absent key and JSON null both give null; a present value of any other non-string type
     * still throws BAD_RESPONSE through getRequiredString.
     */
    public static final String optString(JSONObject obj, String key) throws JSONException, WpnException {
        if (!obj.has(key) || obj.isNull(key)) return null;
        return getRequiredString(obj, key);
    }

    /**
     * Opens the URL on an explicit network with Proxy.NO_PROXY, choosing the first candidate that
     * has both the INTERNET and NOT_VPN capabilities; the active network is listed ahead of all
     * others. If no candidate qualifies, AuthException is thrown.
     */
    public static final HttpURLConnection openValidatedConnection(Context context, URL url) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

            Network activeNet = cm.getActiveNetwork();
            Collection active = activeNet != null
                    ? VpnHelper.singletonListOf(activeNet) : Empty.INSTANCE;
            Network[] all = cm.getAllNetworks();
            all.getClass();
            ArrayList candidates = new ArrayList(active.size() + all.length);
            candidates.addAll(active);
            List<Network> allAsCollection = Arrays.asList(all);
            allAsCollection.getClass();
            candidates.addAll(allAsCollection);

            // first network that has internet access and is not a VPN
            Network chosen = null;
            // The active network also appears in getAllNetworks, and the combined list goes
            // through ListUtil.distinct before capabilities are queried.
            for (Object candidate : ListUtil.distinct(candidates)) {
                NetworkCapabilities caps = cm.getNetworkCapabilities((Network) candidate);
                // getNetworkCapabilities returns null for a network the system no longer knows;
                // such candidates are skipped.
                if (caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    chosen = (Network) candidate;
                    break;
                }
            }

            if (chosen == null) throw new AuthException((byte) 2);

            URLConnection urlConn = chosen.openConnection(url, Proxy.NO_PROXY);
            urlConn.getClass();
            return (HttpURLConnection) urlConn;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Converts org.json values recursively: a JSONObject becomes a LinkedHashMap in the order
     * keys() yields, a JSONArray becomes an ArrayList, JSONObject.NULL and null become null, and
     * strings, numbers and booleans are returned as they are.
     */
    public static Object jsonToJava(Object value) {
        if (value == null || value.equals(JSONObject.NULL)) return null;
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            keys.getClass();
            IteratorSource source = new IteratorSource(keys);
            Iterator keyIterator = source.iterator();
            Iterable keyList;
            // Keys are collected first so the map can be presized; zero or one key uses the shared
            // empty list or a singleton list.
            if (!keyIterator.hasNext()) {
                keyList = Empty.INSTANCE;
            } else {
                Object first = keyIterator.next();
                if (!keyIterator.hasNext()) {
                    keyList = VpnHelper.singletonListOf(first);
                } else {
                    ArrayList list = new ArrayList<>();
                    list.add(first);
                    while (keyIterator.hasNext()) {
                        list.add(keyIterator.next());
                    }
                    keyList = list;
                }
            }
            int capacity = MapUtils.mapCapacity(ListUtil.collectionSizeOrDefault(keyList));
            // Capacity never goes below 16.
            Map out = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (Object key : keyList) out.put(key, jsonToJava(obj.opt((String) key)));
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            IntProgression range = rangeUntil(0, arr.length());
            ArrayList list = new ArrayList<>(ListUtil.collectionSizeOrDefault(range));
            IntProgressionIterator iterator = (IntProgressionIterator) range.iterator();
            while (iterator.hasNext()) {
                list.add(jsonToJava(arr.opt(iterator.nextInt())));
            }
            return list;
        }
        return value;
    }

    /**
     * A missing or null deviceKeyExpiresAt gives BAD_RESPONSE, while a malformed string throws
     * DateTimeParseException from Instant.parse.
     */
    public static Instant parseDeviceKeyExpiry(JSONObject obj) throws JSONException, WpnException {
        String iso = optString(obj, "deviceKeyExpiresAt");
        Instant instant = iso != null ? Instant.parse(iso) : null;
        if (instant == null) throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        return instant;
    }

    /**
     * Restarts the core in place, on the same tunnel descriptor and server. This only happens when
     * a service instance, a descriptor and a server all exist and connectionLock still matches the
     * service's connectId; otherwise it returns false without touching any state.
     */
    public static boolean restartTunnel() {
        WpnVpnService service = WpnVpnService.instance;
        if (service == null) return false;
        ParcelFileDescriptor pfd = WpnVpnService.tunFd;
        if (pfd == null) return false;
        String server = WpnVpnService.currentServer;
        if (server == null) return false;
        if (!WpnVpnService.connectionLock.matches(service.connectId)) return false;
        Garledor.stop();
        // currentServer is cleared before startCore, so the return value reports whether startCore
        // set it again.
        WpnVpnService.currentServer = null;
        try {
            service.startCore(server, pfd);
        } catch (Exception e) {
            AccountState.lastStatus = "error";
            WpnVpnService.logMessage("the core did not start");
        }
        return WpnVpnService.currentServer != null;
    }

    /**
     * An absent key throws JSONException; JSON null or any other non-string value becomes
     * WpnException BAD_RESPONSE.
     */
    public static final String getRequiredString(JSONObject obj, String key) throws JSONException, WpnException {
        Object raw = obj.get(key);
        String value = raw instanceof String ? (String) raw : null;
        if (value == null) throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
        return value;
    }

    /**
     * Copies the elements into a new Object array and tolerates a size() that disagrees with the
     * iterator: extra elements grow the array and fewer elements trim it.
     */
    public static final Object[] toArrayCopy(Collection<?> collection) {
        int size = collection.size();
        if (size == 0) return EMPTY_OBJECTS;
        Iterator<?> it = collection.iterator();
        if (!it.hasNext()) return EMPTY_OBJECTS;
        Object[] result = new Object[size];
        int i = 0;
        while (true) {
            int j = i + 1;
            result[i] = it.next();
            if (j >= result.length) {
                if (!it.hasNext()) return result;
                // grow
                int newCap = (j * 3 + 1) >>> 1;
                // Growth is about 1.5 times, e.g. j = 4 gives 13 >>> 1 = 6. If that overflows to a
                // value not above j, the capacity is capped at 2147483645, and an array already
                // that large throws OutOfMemoryError.
                if (newCap <= j) {
                    if (j >= 2147483645) throw new OutOfMemoryError();
                    newCap = 2147483645;
                }
                result = Arrays.copyOf(result, newCap);
            } else if (!it.hasNext()) {
                // The iterator ended early: if size() reported 5 but only 3 elements came, the
                // result is trimmed to length 3.
                return Arrays.copyOf(result, j);
            }
            i = j;
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract: the destination is filled and returned when it
     * is large enough; otherwise a new array of its component type is made.
     */
    public static final Object[] toTypedArray(Collection<?> collection, Object[] destination) {
        int size = collection.size();
        if (size == 0) {
            // For an empty collection, destination[0] is set to null to mark the end.
            if (destination.length > 0) destination[0] = null;
            return destination;
        }
        Iterator<?> it = collection.iterator();
        if (!it.hasNext()) {
            if (destination.length > 0) destination[0] = null;
            return destination;
        }
        // allocate correctly-typed result array
        Object[] result;
        if (size <= destination.length) {
            result = destination;
        } else {
            result = (Object[]) Array.newInstance(
                    destination.getClass().getComponentType(), size);
        }
        int i = 0;
        while (true) {
            int j = i + 1;
            result[i] = it.next();
            if (j >= result.length) {
                if (!it.hasNext()) return result;
                // grow
                int newCap = (j * 3 + 1) >>> 1;
                if (newCap <= j) {
                    if (j >= 2147483645) throw new OutOfMemoryError();
                    newCap = 2147483645;
                }
                result = Arrays.copyOf(result, newCap);
            } else if (!it.hasNext()) {
                if (result == destination) {
                    // When the elements fit with room to spare, the slot after the last one is
                    // nulled; 3 elements in a length-5 array set index 3 to null.
                    destination[j] = null;
                    return destination;
                }
                return Arrays.copyOf(result, j);
            }
            i = j;
        }

  }

    /**
     * Half-open range: rangeUntil(0, 3) holds 0, 1 and 2. An end of Integer.MIN_VALUE would
     * underflow in end - 1, so it gives the empty progression.
     */
    public static IntProgression rangeUntil(int startInclusive, int endExclusive) {
        return endExclusive <= Integer.MIN_VALUE ? IntProgression.EMPTY : new IntProgression(startInclusive, endExclusive - 1, 1);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves as it is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
