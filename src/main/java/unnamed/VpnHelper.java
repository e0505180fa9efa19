/*
 * Static helpers that hold process-wide state for the VPN app and act on it. Two caches,
 * settingsCache and appState, are filled on first use by double-checked locking on a volatile
 * field and the shared lock, which also guards increments of dnsVersion. Network inspection picks
 * a preferred network and tracks in privateDnsActive whether it has a private DNS server name.
 * When directDnsEnabled is set, the system resolvers are passed to Garledor. refreshVpnState and
 * checkAndUpdate update stored settings and, on a positive outcome, queue a VpnServiceTask on
 * WpnVpnService.singleExecutor; the rest are small JSON, file, set and string utilities.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.AtomicFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import lat.yoz.wpn.R;
import lat.yoz.wpn.TeamAlertReceiver;
import lat.yoz.wpn.WpnVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garledor.Garledor;

public abstract class VpnHelper {
    /**
     * Parsed settings, filled by getSettings; volatile so that the unlocked first read there sees
     * a fully published object.
     */
    public static volatile Settings settingsCache;
    /**
     * The ExtraPanel built by getAppState, published through this volatile field the same way as
     * settingsCache.
     */
    public static volatile ExtraPanel appState;
    /**
     * Read by updateDnsServers; while false, no resolver list is pushed to Garledor.
     */
    public static volatile boolean directDnsEnabled;
    /**
     * Bumped under lock whenever privateDnsActive changes value; the lock makes the
     * read-modify-write of ++ atomic, which volatile alone does not.
     */
    public static volatile int dnsVersion;
    /**
     * Last known private DNS state of the preferred network; starts false and is left as is
     * whenever the state can't be determined.
     */
    public static volatile boolean privateDnsActive;
    /**
     * Monitor shared by getAppState, getSettings and the dnsVersion increments.
     */
    public static final Object lock = new Object();

    /**
     * Two nulls compare equal, and a null first argument against a non-null second gives false;
     * otherwise first.equals decides.
     */
    public static boolean equalsNullSafe(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Builds a NetworkSnapshot for each network with its validated flag and its cellular
     * transport, which is stored in metered. Networks whose capabilities come back null are
     * skipped, and an empty or fully skipped list gives null.
     */
    public static Network selectBestNetwork(
            ConnectivityManager cm, List networks) {
        ArrayList<NetworkSnapshot> snapshots = new ArrayList<>();
        for (Object item : networks) {
            Network network = (Network) item;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            NetworkSnapshot snapshot =
                    caps == null
                            ? null
                            : new NetworkSnapshot(
                                    network,
                                    caps.hasCapability(
                                            NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        // Validated networks rank first, then non-cellular ones; the first best one wins.
        NetworkSnapshot best = null;
        int bestScore = 0;
        for (NetworkSnapshot snapshot : snapshots) {
            // Example: a validated cellular network scores 2, an unvalidated non-cellular one 1
            // and a validated non-cellular one 3, so the last wins; with two scores of 3 the
            // earlier one stays because the test is strict.
            int score = (snapshot.validated ? 2 : 0) + (!snapshot.metered ? 1 : 0);
            if (best == null || bestScore < score) {
                best = snapshot;
                bestScore = score;
            }
        }
        return best == null ? null : best.network;
    }

    /**
     * Closes closeable. When cause is set, a close failure is attached to cause as suppressed
     * instead of being thrown; a null closeable does nothing, and with no cause the close
     * exception propagates.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable suppressed) {
            // Adding a throwable as suppressed to itself throws IllegalArgumentException, so the
            // identical exception is skipped.
            if (cause != suppressed) {
                Integer version = Build.VERSION.SDK_INT;
                // When the SDK version is below 19, the call goes through Throwables.addSuppressedMethod
                // instead. If that is null, the suppressed exception is dropped.
                if (version != null && version.intValue() < 19) {
                    Method addSuppressed = Throwables.addSuppressedMethod;
                    if (addSuppressed != null) {
                        addSuppressed.invoke(cause, suppressed);
                    }
                    return;
                }
                cause.addSuppressed(suppressed);
            }
        }
    }

    /**
     * Reads the array under key str and casts each element to String in index order; a missing key
     * raises JSONException and a non-string element a ClassCastException.
     */
    public static final ArrayList getStringList(JSONObject jSONObject, String str) throws JSONException {
        JSONArray jSONArray = jSONObject.getJSONArray(str);
        IntProgression until = ApiUtils.rangeUntil(0, jSONArray.length());
        ArrayList arrayList = new ArrayList(ListUtil.collectionSizeOrDefault(until));
        Iterator typedIterator = until.iterator();
        while (typedIterator.hasNext()) {
            // The iterator is cast to IntProgressionIterator so that nextInt yields primitive
            // indexes.
            Object obj = jSONArray.get(((IntProgressionIterator) typedIterator).nextInt());
            arrayList.add((String) obj);
        }
        return arrayList;
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second read
     * inside lock stops two threads from each building an ExtraPanel. Other methods read this
     * panel's host back as the SettingsStore, helpUrl as the VpnTask and shownCheck as the
     * ContextSupplier, so their casts depend on this construction.
     */
    public static ExtraPanel getAppState(Context appContext) {
        ExtraPanel appState = VpnHelper.appState;
        if (appState == null) {
            synchronized (lock) {
                ExtraPanel created = VpnHelper.appState;
                if (created == null) {
                    Context applicationContext = appContext.getApplicationContext();
                    appState =
                            new ExtraPanel(
                                    new SettingsStore(applicationContext, false),
                                    new ScheduleAction(),
                                    new ContextSupplier(applicationContext, (byte) 7),
                                    new VpnTask((byte) 13));
                    // Assigned only after the panel is fully built, so readers of the volatile
                    // field get a complete object.
                    VpnHelper.appState = appState;
                } else {
                    appState = created;
                }
            }
        }
        return appState;
    }

    /**
     * Immutable one-element list; a null element is allowed.
     */
    public static List singletonListOf(Object element) {
        List singletonList = Collections.singletonList(element);
        return singletonList;
    }

    /**
     * When neutral is false, a resource id found on the left of a pair is swapped for its partner,
     * so access_grace becomes access_grace_neutral. Ids not in the table, and every id when
     * neutral is true, come back unchanged.
     */
    public static int resolveStatusString(int resourceId, boolean neutral) {
        if (!neutral) {
            ConnectParams[] pairs =
                    new ConnectParams[] {
                            new ConnectParams(
                                    Integer.valueOf(R.string.access_grace),
                                    Integer.valueOf(
                                            R.string.access_grace_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.access_grace_open),
                                    Integer.valueOf(
                                            R.string.access_grace_open_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(R.string.access_paid),
                                    Integer.valueOf(
                                            R.string.access_paid_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.access_paid_open),
                                    Integer.valueOf(
                                            R.string.access_paid_open_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(R.string.limited_note),
                                    Integer.valueOf(
                                            R.string.limited_note_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.invite_no_access),
                                    Integer.valueOf(
                                            R.string.invite_no_access_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.devices_confirm_client),
                                    Integer.valueOf(
                                            R.string
                                                    .devices_confirm_client_neutral)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.abroad_status_paid_only_title),
                                    Integer.valueOf(
                                            R.string
                                                    .neutral_abroad_status_paid_only_title)),
                            new ConnectParams(
                                    Integer.valueOf(
                                            R.string.abroad_status_ended),
                                    Integer.valueOf(
                                            R.string.neutral_abroad_status_ended))
                    };
            // The table is rebuilt and turned into a map by MapUtils.mapOf on each call; a miss
            // yields null, which falls back to resourceId.
            Integer num = (Integer) MapUtils.mapOf(pairs).get(Integer.valueOf(resourceId));
            return num != null ? num.intValue() : resourceId;
        }
        return resourceId;
    }

    /**
     * Normalises a status reply into an Answer; str3 is carried through unchanged in all three
     * outcomes.
     */
    public static Answer buildStatus(String status, String str2, long j, String str3) {
        // A status other than "accepted" or "empty", or a str2 that does not match
        // RuDirectCodec.reasonPattern, yields an "empty" answer with "malformed" in place of str2.
        if (!setOf("accepted", "empty").contains(status)
                || !RuDirectCodec.reasonPattern.matches(str2)) {
            // A null status also ends here, since the set from setOf does not contain null, and
            // the short-circuit skips the pattern check.
            return new Answer("empty", "malformed", 0L, str3);
        }
        // A well-formed "empty" keeps str2 but drops j to 0.
        if (status.equals("empty")) {
            return new Answer("empty", str2, 0L, str3);
        }
        // Accepted answers clear the reason and clamp j at zero, so j = -30 becomes 0 while j =
        // 120 stays 120.
        return new Answer("accepted", "", Math.max(0L, j), str3);
    }

    /**
     * Refreshes privateDnsActive from the preferred network in WpnVpnService.activeSet. When
     * directDnsEnabled is set, it also hands Garledor the resolvers of that network. Does nothing
     * without a ConnectivityManager.
     */
    public static void updateDnsServers(Context context) {
        // Starts as Empty.INSTANCE, which is what gets joined and sent when no resolver list is
        // built.
        List list2 = Empty.INSTANCE;
        List list;
        LinkProperties linkProperties;
        ConnectivityManager connectivityManager =
                context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return;
        }
        LinkedHashSet set = WpnVpnService.activeSet;
        // The set is copied while its monitor is held, so the checks below iterate a snapshot and
        // not the live set.
        synchronized (set) {
            list = ListUtil.toList(set);
        }
        Network selectBestNetwork = selectBestNetwork(connectivityManager, list);
        if (selectBestNetwork != null) {
            linkProperties = connectivityManager.getLinkProperties(selectBestNetwork);
        } else {
            linkProperties = null;
        }
        // z is true when the chosen network reports a private DNS server name; no network or no
        // link properties counts as false.
        boolean z = (linkProperties != null ? linkProperties.getPrivateDnsServerName() : null) != null;
        // With no network chosen, the stored state is kept rather than reset to false.
        if (selectBestNetwork != null && z != privateDnsActive) {
            privateDnsActive = z;
            synchronized (lock) {
                dnsVersion++;
            }
        }
        if (directDnsEnabled) {
            if (linkProperties != null) {
                Iterable dnsServers = linkProperties.getDnsServers();
                // While private DNS is active, or when link properties are missing, the system
                // resolvers are not used and list2 keeps the empty list.
                if (!z) {
                    List destination = new ArrayList();
                    for (Object obj2 : dnsServers) {
                        if (!((InetAddress) obj2).isLinkLocalAddress()) {
                            destination.add(obj2);
                        }
                    }
                    ArrayList destination2 = new ArrayList();
                    for (Object obj3 : destination) {
                        InetAddress inetAddress = (InetAddress) obj3;
                        String hostAddress = inetAddress.getHostAddress();
                        // Any '%' suffix on the address text is cut off, so "2001:db8::1%2"
                        // becomes "2001:db8::1" before ListUtil.distinct runs.
                        String strSubstringBefore =
                                hostAddress == null
                                        ? null
                                        : StringUtils.substringBefore(hostAddress, '%');
                        if (strSubstringBefore != null) {
                            destination2.add(strSubstringBefore);
                        }
                    }
                    list2 = ListUtil.distinct(destination2);
                }
            }
            // Any exception from the Garledor call is ignored.
            try {
                // This call also runs when list2 was left empty, so Garledor receives the join of
                // an empty list while private DNS is active.
                Garledor.setDirectDNS(
                        ListUtil.joinToString(
                                list2,
                                ",",
                                new StatelessDispatcher((byte) 16),
                                24));
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Builds the broadcast PendingIntent for team alert i. The action ends in i and the request
     * code is i + 10, so each alert id gets its own PendingIntent. Title and text extras are added
     * only for a non-null record, and z picks one of two flag values, each ORed with 67108864.
     */
    public static PendingIntent createAlertIntent(Context context, int i, TeamAlertRecord teamAlertRecord, boolean z) {
        Intent intentPutExtra = new Intent(context, TeamAlertReceiver.class).setAction("lat.yoz.wpn.TEAM_ALERT." + i);
        if (teamAlertRecord != null) {
            intentPutExtra.putExtra("title", teamAlertRecord.team).putExtra("text", teamAlertRecord.message);
        }
        return PendingIntent.getBroadcast(context, i + 10, intentPutExtra, (z ? 134217728 : 536870912) | 67108864);
    }

    /**
     * Reads the whole file with the charset in StandardCharsets.UTF_8. On a read failure the reader is closed with
     * the failure attached, and on success a close error propagates.
     */
    public static String readFileText(File file) throws IOException, IllegalAccessException, InvocationTargetException {
        String str;
        Charset charsetUTF_8 = StandardCharsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charsetUTF_8);
        try {
            StringWriter stringWriter = new StringWriter();
            char[] cArr = new char[8192];
            // Loops until read reports -1 at end of input, copying only the i characters actually
            // filled.
            for (int i = inputStreamReader.read(cArr); i >= 0; i = inputStreamReader.read(cArr)) {
                stringWriter.write(cArr, 0, i);
            }
            str = stringWriter.toString();
        } catch (Throwable th2) {
            try {
                // Rethrowing inside try lets the finally attach any close failure to th2 before
                // th2 leaves the method.
                throw th2;
            } finally {
                closeWithSuppressed(inputStreamReader, th2);
            }
        }
        inputStreamReader.close();
        return str;
    }

    /**
     * Accepts only 1 to 9 ASCII digits after StringUtils.trim. " 042 " gives 42, while "", "-5",
     * "1.0" and "1234567890" give null; nine digits keep the value below 1,000,000,000.
     */
    public static final Long parseLongOrNull(String str) {
        if (str == null) {
            return null;
        }
        String strTrim = StringUtils.trim(str).toString();
        Long longOrNull = null;
        if (strTrim == null) {
            return null;
        }
        Pattern patternCompile = Pattern.compile("[0-9]{1,9}");
        if (patternCompile.matcher(strTrim).matches()) {
            longOrNull = Long.parseLong(strTrim);
        }
        return longOrNull;
    }

    /**
     * With z false, the update is applied and a restart is always requested. With z true, nothing
     * happens once AppState.isEnabled reports true; otherwise the method saves, repairs and
     * restarts only if the settings are accepted at the VpnTask value. Any exception on that path
     * leaves restart false.
     */
    public static void refreshVpnState(Context context, boolean z) {
        Context applicationContext = context.getApplicationContext();
        if (z) {
            if (AppState.isEnabled(applicationContext)) {
                return;
            }
        }
        ExtraPanel appState = getAppState(applicationContext);
        SettingsStore store = (SettingsStore) appState.host;
        boolean restart;
        if (!z) {
            store.applyUpdate(new StatelessDispatcher((byte) 14));
            restart = true;
        } else {
            restart = false;
            try {
                store.saveUpdate(new StatelessDispatcher((byte) 15));
                appState.repairIfDamaged();
                // The Number from the VpnTask in appState.helpUrl is the time passed to
                // isAcceptedAt.
                restart = RuDirectCodec.isAcceptedAt(store.getSettings(), ((Number) ((VpnTask) appState.helpUrl).get()).longValue());
            } catch (Exception unused) {
            }
        }
        // The restart is queued on the service's single executor only when WpnVpnService.instance
        // is set; with a null instance nothing is queued.
        if (restart) {
            ExecutorService executorService = WpnVpnService.singleExecutor;
            WpnVpnService wpnVpnService = WpnVpnService.instance;
            if (wpnVpnService != null) {
                WpnVpnService.singleExecutor.execute(
                        new VpnServiceTask(wpnVpnService, (byte) 2));
            }
        }
        Settings settings = getSettings(applicationContext);
        if (z && settings.enabled) {
            // Here the time is the current epoch in seconds; enabled settings that are not
            // accepted now start EnsureResourcesTask on AppExecutors.executor.
            if (!RuDirectCodec.isAcceptedAt(settings, System.currentTimeMillis() / 1000)) {
                AppExecutors.executor.execute(new EnsureResourcesTask(applicationContext, (byte) 1));
            }
        }
    }

    /**
     * No arguments return the empty set, and one argument returns an immutable singleton. More go into a
     * LinkedHashSet that keeps first-seen order and drops duplicates. Callers should not rely on
     * the result being mutable.
     */
    public static Set setOf(Object... objArr) {
        if (objArr.length == 0) {
            return Collections.emptySet();
        }
        if (objArr.length == 1) {
            Set setOf = Collections.singleton(objArr[0]);
            return setOf;
        }
        LinkedHashSet set = new LinkedHashSet(MapUtils.mapCapacity(objArr.length));
        // Example: setOf("b", "a", "b") gives a two-element set that iterates b, then a.
        for (int i = 0; i < objArr.length; i++) {
            set.add(objArr[i]);
        }
        return set;
    }

    /**
     * Loads the parsed settings once, under lock as getAppState does. Any read failure, such as a
     * missing file, leaves bytes null and passes null to RuDirectCodec.parseSettings. Whatever it
     * returns is cached, and later calls reuse it without reading the file while settingsCache
     * stays set.
     */
    public static Settings getSettings(Context appContext) {
        Settings settings = VpnHelper.settingsCache;
        if (settings == null) {
            synchronized (lock) {
                Settings cached = VpnHelper.settingsCache;
                if (cached == null) {
                    byte[] bytes = null;
                    try {
                        Context applicationContext = appContext.getApplicationContext();
                        bytes = getSettingsFile(applicationContext).readFully();
                    } catch (Exception unused) {
                    }
                    settings = RuDirectCodec.parseSettings(bytes);
                    VpnHelper.settingsCache = settings;
                } else {
                    settings = cached;
                }
            }
        }
        return settings;
    }

    /**
     * Creates a new AtomicFile on each call over ru-direct.settings in the no-backup files
     * directory, which Android leaves out of backups.
     */
    public static AtomicFile getSettingsFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "ru-direct.settings"));
    }

    public static String toJsonString(String str) {
        StringBuilder sb = new StringBuilder("\"");
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = str.charAt(i);
            if (cCharAt == '\"') {
                sb.append("\\\"");
            } else if (cCharAt == '\\') {
                sb.append("\\\\");
            } else if (cCharAt < ' ') {
                sb.append(String.format("\\u%04x", Arrays.copyOf(new Object[]{Integer.valueOf(cCharAt)}, 1)));
            } else {
                sb.append(cCharAt);
            }
        }
        sb.append('\"');
        String string = sb.toString();
        return string;
    }

    /**
     * Tells whether the preferred non-VPN internet network reports a private DNS server name. Null
     * means unknown: there is no ConnectivityManager or no such network.
     */
    public static Boolean isPrivateDnsEnabled(Context context) {
        Boolean boolValueOf;
        ConnectivityManager connectivityManager =
                context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return null;
        }
        Network[] allNetworks = connectivityManager.getAllNetworks();
        ArrayList destination = new ArrayList();
        for (Network network : allNetworks) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            // Requiring NOT_VPN keeps VPN networks out of the choice.
            if (caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                destination.add(network);
            }
        }
        Network selectBestNetwork = selectBestNetwork(connectivityManager, destination);
        if (selectBestNetwork != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(selectBestNetwork);
            boolValueOf = Boolean.valueOf(
                    (linkProperties != null ? linkProperties.getPrivateDnsServerName() : null)
                            != null);
        } else {
            boolValueOf = null;
        }
        return boolValueOf;
    }

    /**
     * privateDnsActive is refreshed first, with a failed lookup counted as unknown. A server check
     * runs when forced or due. Its outcome, or a true from repairIfDamaged, restarts the service.
     */
    public static void checkAndUpdate(
            Context context, AccountService subscriptionClient, boolean z) {
        Boolean boolIsPrivateDnsEnabled;
        Context applicationContext = context.getApplicationContext();
        try {
            boolIsPrivateDnsEnabled = isPrivateDnsEnabled(applicationContext);
        } catch (Exception unused) {
            boolIsPrivateDnsEnabled = null;
        }
        // An unknown result leaves privateDnsActive and dnsVersion as they are; only a real change
        // bumps the version.
        if (boolIsPrivateDnsEnabled != null) {
            boolean zBooleanValue = boolIsPrivateDnsEnabled.booleanValue();
            if (zBooleanValue != privateDnsActive) {
                privateDnsActive = zBooleanValue;
                synchronized (lock) {
                    dnsVersion++;
                }
            }
        }
        ExtraPanel appState = getAppState(applicationContext);
        boolean zBooleanValue2 = false;
        try {
            // A failing repair counts as no repair.
            zBooleanValue2 = appState.repairIfDamaged();
        } catch (Exception unused2) {
        }
        // A true from repairIfDamaged forces a check as well as a restart.
        boolean force = z || zBooleanValue2;
        SettingsStore store = (SettingsStore) appState.host;
        boolean zVerify = false;
        try {
            Settings settings = store.getSettings();
            String str = null;
            try {
                // A missing, failing or empty direct list leaves str null for the request.
                SubscriptionClient androidProfile = store.loadDirectList();
                if (androidProfile != null) {
                    String value = (String) androidProfile.settings;
                    if (value.length() != 0) {
                        str = value;
                    }
                }
            } catch (Exception unused3) {
            }
            long jLongValue = ((Number) ((VpnTask) appState.helpUrl).get()).longValue();
            long j;
            // result starts true and only the branches below lower it. Example for the due test:
            // with checkedAt = 1000, now = 22600 runs the check and now = 22599 does not; now =
            // 900, which is behind checkedAt, or checkedAt = 0 runs it too.
            boolean result = true;
            // Without a forced update, check again only after six hours.
            if (force || (j = settings.checkedAt) <= 0 || jLongValue < j || jLongValue - j >= 21600) {
                Payload secretValue;
                // The request runs with subscriptionClient.lock held, so checks that share this
                // client do not overlap.
                synchronized (subscriptionClient.lock) {
                    secretValue = (Payload) subscriptionClient.executeWithRetry(
                            new ServerRequest(subscriptionClient, str, (byte) 1));
                }
                // executeWithRetry returns either a SentinelValue marker or a payload, and the
                // markers are tested by identity.
                if (secretValue == SentinelValue.EMPTY) {
                    store.applyUpdate(new SettingsTransform(appState, (byte) 0));
                    // For no list (404), the outcome follows settings.available from the
                    // settings read before applyUpdate.
                    result = settings.available;
                } else if (secretValue != SentinelValue.NONE) {
                    if (!(secretValue instanceof RedactedPayload)) {
                        // Any other result type throws. The outer catch then leaves zVerify false,
                        // so there is no restart unless repairIfDamaged returned true.
                        throw new AppRuntimeException();
                    }
                    ApiTask appendLog =
                            new ApiTask(
                                    appState, (RedactedPayload) secretValue, settings, (byte) 6);
                    // The ContextSupplier string is fetched outside appState.lock; only the
                    // transform runs under it.
                    String str3 = (String) ((ContextSupplier) appState.shownCheck).get();
                    Object verified;
                    synchronized (appState.lock) {
                        verified = appendLog.transform(str3);
                    }
                    // The transform's result is cast straight to Boolean; any other type throws
                    // ClassCastException into the outer catch, which leaves zVerify false.
                    result = (Boolean) verified;
                } else {
                    // saveUpdate with SettingsTransform tag 1 runs first, then a tag 2 transform
                    // produces the verification result.
                    store.saveUpdate(new SettingsTransform(appState, (byte) 1));
                    SettingsTransform logLine =
                            new SettingsTransform(appState, (byte) 2);
                    String str2 = (String) ((ContextSupplier) appState.shownCheck).get();
                    Object verified;
                    synchronized (appState.lock) {
                        verified = logLine.transform(str2);
                    }
                    // For not modified (304), the result stays true unless verification fails
                    // while settings.available is set.
                    if (!(Boolean) verified && settings.available) {
                        result = false;
                    }
                }
            } else {
                // Not due: there is no server request, so only a true from repairIfDamaged can
                // restart the service.
                result = false;
            }
            zVerify = result;
        } catch (Exception unused4) {
        }
        // Same restart path as refreshVpnState, queued only when WpnVpnService.instance is
        // non-null.
        if (zVerify || zBooleanValue2) {
            ExecutorService executorService = WpnVpnService.singleExecutor;
            WpnVpnService wpnVpnService = WpnVpnService.instance;
            if (wpnVpnService != null) {
                WpnVpnService.singleExecutor.execute(
                        new VpnServiceTask(wpnVpnService, (byte) 2));
            }
        }
    }

    /**
     * Writes str to the stream in charset. Strings shorter than 16384 chars are encoded with one
     * getBytes call. Longer ones stream through an 8192-char buffer and a byte buffer sized for
     * 8192 chars at the encoder's maximum bytes per char, and the encoder replaces malformed or
     * unmappable input rather than failing.
     */
    public static final void writeStringChunked(FileOutputStream fileOutputStream, String str, Charset charset) throws IOException {
        if (str.length() < 16384) {
            byte[] bytes = str.getBytes(charset);
            fileOutputStream.write(bytes);
            return;
        }
        CharsetEncoder charsetEncoderNewEncoder =
                charset.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer charBufferAllocate = CharBuffer.allocate(8192);
        ByteBuffer byteBufferAllocate =
                ByteBuffer.allocate(8192 * ((int) Math.ceil(charsetEncoderNewEncoder.maxBytesPerChar())));
        // i counts chars already at the front of the char buffer: 0 normally, or 1 after a
        // carry-over.
        int i = 0;
        int i3;
        for (int i2 = 0; i2 < str.length(); i2 = i3) {
            // Example: a 20000-char string with no carries goes in chunks of 8192, 8192 and 3616;
            // after a carry, only 8191 new chars fit behind the carried one.
            int iMin = Math.min(8192 - i, str.length() - i2);
            i3 = iMin + i2;
            char[] cArrArray = charBufferAllocate.array();
            str.getChars(i2, i3, cArrArray, i);
            ((Buffer) charBufferAllocate).limit(iMin + i);
            i = 1;
            // endOfInput is true only for the final chunk, and any result other than underflow
            // throws.
            if (!charsetEncoderNewEncoder.encode(charBufferAllocate, byteBufferAllocate, i3 == str.length())
                    .isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            // Only the bytes up to the buffer position, the ones encoded for this chunk, are
            // written.
            fileOutputStream.write(byteBufferAllocate.array(), 0, byteBufferAllocate.position());
            // An unencoded trailing character is carried over to the start of the next chunk.
            if (charBufferAllocate.position() != charBufferAllocate.limit()) {
                // The leftover char moves to index 0; the clear below resets position and limit
                // but keeps it, and i = 1 makes the next getChars start after it.
                charBufferAllocate.put(0, charBufferAllocate.get());
            } else {
                i = 0;
            }
            ((Buffer) charBufferAllocate).clear();
            ((Buffer) byteBufferAllocate).clear();
        }
    }
}
