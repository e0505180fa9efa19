/*
 * Bundles ten small context-based lookups behind one Supplier, with kind choosing which one get
 * runs. Kinds 0 and 7 build a comma-joined list of distinct lower-case hosts. Kind 1 wraps the
 * account service in a RuDirectResolver. Kind 2 runs a ru-direct resolution and waits for its
 * ToggleState. Kind 3 makes a SettingsStore. Kind 4 performs a local reset. Kind 5 builds device
 * headers. Kind 6 picks a network. Kind 8 checks a marker file. Any other kind reads the SIM and
 * network country codes. Nothing is cached between calls: each get reads the store or the system
 * services again.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lat.yoz.wpn.WpnVpnService;

import org.json.JSONArray;

/**
 * Each kind selects one value that get computes from the context given to the constructor.
 */
public final class ContextSupplier implements Supplier {
    public final byte kind;
    /**
     * Used by every kind, so it must be non-null for all of them. Kinds 7, 8 and the default call
     * getClass on it to fail early.
     */
    public final Context context;

    public ContextSupplier(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object get() {
        // Kind 0 gives the distinct hosts of the fixed link, the carrier links and the saved
        // entries, joined by commas. It gives null when the account read throws or no host
        // survives.
        byte kind = this.kind;
        Context ctx = this.context;
        switch (kind) {
            case 0:
                SubscriptionLinks scheme;
                try {
                    // If the account read fails, kind 0 gives up with null. Kind 7 keeps going
                    // without carrier links instead.
                    MobileState token = new SealedAccountStore(ctx).read();
                    // A store with no account gives null here, unlike a read that throws. Only the
                    // carrier links are then missing, and the fixed link is still used.
                    if (token != null) {
                        scheme = token.carrier;
                    } else {
                        scheme = null;
                    }
                } catch (Exception e) {
                    return null;
                }
                List saved;
                // Any exception while collecting the saved entries, including an element that is
                // not a String, replaces the whole list with an empty one.
                try {
                    JSONArray arr = new JSONArray("[]");
                    int from = 0;
                    int until = arr.length();
                    IntProgression range = ApiUtils.rangeUntil(from, until);
                    // The list is sized from the range's length, so it does not have to grow while
                    // the loop fills it.
                    ArrayList destination = new ArrayList(ListUtil.collectionSizeOrDefault(range));
                    Iterator iterator = range.iterator();
                    while (((IntProgressionIterator) iterator).hasNext()) {
                        int it = ((IntProgressionIterator) iterator).nextInt();
                        // JSONArray.get gives JSONObject.NULL for a JSON null, not a Java null.
                        // The String cast then throws, so the catch below empties the list.
                        Object item = arr.get(it);
                        item.getClass();
                        destination.add((String) item);
                    }
                    saved = destination;
                } catch (Exception ignored) {
                    saved = Empty.INSTANCE;
                }
                Set validStates = NetworkParsers.VALID_STATES;
                String[] strArr = new String[5];
                // Array order is the order in which links are examined: the fixed link first, then
                // the four carrier links, then the saved entries that plus appends.
                strArr[0] = ApiUtils.baseUrl();
                // Links that are missing stay null. Constructing a URI from null throws, and the
                // loop below catches that and drops the entry.
                strArr[1] = scheme != null ? scheme.primaryLink : null;
                strArr[2] = scheme != null ? scheme.secondaryLink : null;
                strArr[3] = scheme != null ? scheme.tertiaryLink : null;
                strArr[4] = scheme != null ? scheme.fallbackLink : null;
                ArrayList hosts = ListUtil.plus(ListUtil.listOf(strArr), saved);
                ArrayList destination2 = new ArrayList();
                int i = 0;
                int size = hosts.size();
                // Indexed iteration over the ArrayList. i moves forward before the parse, so an
                // entry that throws cannot stall the loop.
                while (i < size) {
                    Object entry = hosts.get(i);
                    i++;
                    String url = (String) entry;
                    // Keep only the lower-cased, non-empty host of each link
                    String host;
                    try {
                        // getHost returns null for relative or hostless links. Locale.ROOT keeps
                        // the lower-casing the same on every device language, for example the
                        // Turkish dotted I.
                        String rawHost = new URI(url).getHost();
                        if (rawHost != null) {
                            Locale locale = Locale.ROOT;
                            locale.getClass();
                            host = rawHost.toLowerCase(locale);
                            host.getClass();
                            if (host.length() <= 0) {
                                host = null;
                            }
                        } else {
                            host = null;
                        }
                    } catch (Exception e) {
                        host = null;
                    }
                    if (host != null) {
                        destination2.add(host);
                    }
                }
                Collection distinct = ListUtil.distinct(destination2);
                // Returns null rather than an empty string when no link gave a usable host.
                return !distinct.isEmpty() ? ListUtil.joinToString(distinct, ",", new StatelessDispatcher((byte) 1), 24) : null;
            case 1:
                AccountService sm;
                try {
                    // Any failure to obtain the session manager makes kind 1 return null.
                    sm = AccountState.INSTANCE.getAccountService(ctx);
                } catch (Exception e2) {
                    return null;
                }
                // Only the lookup of the service is guarded here. The resolver's constructor runs
                // outside the try.
                return new RuDirectResolver(sm, (byte) 1);
            case 2:
                Object lock = AppState.lock;
                ExecutorService executor = WpnVpnService.singleExecutor;
                ToggleState status;
                // Without a running service instance the result is DOWN and nothing is resolved.
                if (WpnVpnService.instance != null) {
                    Context appContext = ctx.getApplicationContext();
                    appContext.getClass();
                    // This resolver works over the AppState store, not over the account service
                    // that kind 1 uses.
                    RuDirectResolver resolver = new RuDirectResolver(AppState.getStore(appContext), AppState.unit);
                    String exitLabel = null;
                    try {
                        // The exit label is optional. A failing account read leaves it null and
                        // resolution still goes ahead.
                        MobileState state = new SealedAccountStore(appContext).read();
                        if (state != null) {
                            exitLabel = state.label;
                        }
                    } catch (Exception ignored) {
                    }
                    // The package request is built before the resolution task is submitted, and
                    // the task receives it together with the resolver.
                    CacheEntry request = resolver.fetchPackage(exitLabel, new ActionFunction(appContext, (byte) 1));
                    try {
                        // The resolution may take at most 30 seconds. A timeout, an interruption,
                        // a task failure or a null outcome (getClass throws) all become FAILED.
                        Object outcome = ApiUtils.submitTask(new MultiTask(resolver, request, (byte) 0)).get(30L, TimeUnit.SECONDS);
                        outcome.getClass();
                        status = (ToggleState) outcome;
                    } catch (Exception e) {
                        status = ToggleState.FAILED;
                    }
                } else {
                    status = ToggleState.DOWN;
                }
                return status;
            case 3:
                // A new SettingsStore is built on every call; none is kept here.
                return new SettingsStore(ctx, false);
            case 4:
                // Kind 4 clears the in-memory account flags and the cached state before touching
                // the settings. AppState.reset runs in finally, even when the settings update
                // throws.
                try {
                    AccountState.connected = false;
                    AccountState.checked = false;
                    AccountState.pending = false;
                    // Dropping the service makes the next AccountState.getAccountService build a
                    // fresh one over the store. appContext is left in place, which the next lines
                    // rely on.
                    AccountState.accountService = null;
                    Context savedContext = AccountState.appContext;
                    if (savedContext != null) {
                        // Errors from the settings update are swallowed so that the flags stay
                        // cleared and reset still runs.
                        try {
                            ((SettingsStore) VpnHelper.getAppState(savedContext).host).applyUpdate(new StatelessDispatcher((byte) 13));
                        } catch (Exception ignored2) {
                        }
                    }
                    // The try still returns this value, with the reset in finally running before
                    // get returns.
                    return UnitValue.ONE;
                } finally {
                    AppState.reset(ctx);
                }
            case 5:
                return ApiUtils.buildDeviceHeaders(ctx);
            case 6:
                // With no ConnectivityManager, kind 6 returns null.
                ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(ConnectivityManager.class);
                Object network = null;
                if (manager != null) {
                    LinkedHashSet active = WpnVpnService.activeSet;
                    List activeList;
                    // Copies the active set while holding its lock, so the network choice never
                    // iterates a set that another thread is changing.
                    synchronized (active) {
                        activeList = ListUtil.toList(active);
                    }
                    // The selection works on the copy, so the set's lock is not held while the
                    // networks are inspected.
                    network = VpnHelper.selectBestNetwork(manager, activeList);
                }
                return network;
            // Same host list as kind 0, except that an account read failure only drops the carrier
            // links. The distinct hosts go to the join even when the list is empty, so this branch
            // never returns null itself.
            case 7:
                // Throws at once on a null context, before any store is opened.
                ctx.getClass();
                SubscriptionLinks code2;
                try {
                    MobileState token2 = new SealedAccountStore(ctx).read();
                    if (token2 != null) {
                        code2 = token2.carrier;
                    } else {
                        code2 = null;
                    }
                } catch (Exception e3) {
                    code2 = null;
                }
                // Built the same way as kind 0's saved list, and also emptied by any failure.
                List saved2;
                try {
                    JSONArray arr2 = new JSONArray("[]");
                    int from2 = 0;
                    int until2 = arr2.length();
                    IntProgression range2 = ApiUtils.rangeUntil(from2, until2);
                    ArrayList destination3 = new ArrayList(ListUtil.collectionSizeOrDefault(range2));
                    Iterator iterator2 = range2.iterator();
                    while (((IntProgressionIterator) iterator2).hasNext()) {
                        int it2 = ((IntProgressionIterator) iterator2).nextInt();
                        Object item2 = arr2.get(it2);
                        item2.getClass();
                        destination3.add((String) item2);
                    }
                    saved2 = destination3;
                } catch (Exception ignored3) {
                    saved2 = Empty.INSTANCE;
                }
                PatternHolder codec = RuDirectCodec.reasonPattern;
                String[] strArr2 = new String[5];
                strArr2[0] = ApiUtils.baseUrl();
                strArr2[1] = code2 != null ? code2.primaryLink : null;
                strArr2[2] = code2 != null ? code2.secondaryLink : null;
                strArr2[3] = code2 != null ? code2.tertiaryLink : null;
                strArr2[4] = code2 != null ? code2.fallbackLink : null;
                ArrayList hosts2 = ListUtil.plus(ListUtil.listOf(strArr2), saved2);
                ArrayList destination4 = new ArrayList();
                int i2 = 0;
                int size2 = hosts2.size();
                // Same host extraction as kind 0. For example, a null carrier link makes new URI
                // throw, and that entry is skipped.
                while (i2 < size2) {
                    Object entry = hosts2.get(i2);
                    i2++;
                    String url = (String) entry;
                    // Keep only the lower-cased, non-empty host of each link
                    String host;
                    try {
                        String rawHost = new URI(url).getHost();
                        if (rawHost != null) {
                            Locale locale = Locale.ROOT;
                            locale.getClass();
                            host = rawHost.toLowerCase(locale);
                            host.getClass();
                            if (host.length() <= 0) {
                                host = null;
                            }
                        } else {
                            host = null;
                        }
                    } catch (Exception e) {
                        host = null;
                    }
                    if (host != null) {
                        destination4.add(host);
                    }
                }
                return ListUtil.joinToString(ListUtil.distinct(destination4), ",", new StatelessDispatcher((byte) 16), 24);
            case 8:
                ctx.getClass();
                // True only when the file exists in the no-backup directory and its entire text
                // equals the marker exactly. Any read error counts as false.
                File flag = new File(ctx.getNoBackupFilesDir(), "data-disclosure");
                try {
                    // The && keeps the file from being read unless it is a regular file, so a
                    // missing file or a directory gives false without a read.
                    return flag.isFile() && VpnHelper.readFileText(flag).equals("data-disclosure-1-site");
                } catch (Exception unused) {
                    return false;
                }
            default:
                // The SIM and network country codes are read separately, so a throwing or missing
                // value nulls only that field. If the lookup itself fails, both fields are null.
                ctx.getClass();
                ConnectParams params;
                try {
                    // getSystemService(Class) can return null, and both country reads then fall
                    // back to null.
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(TelephonyManager.class);
                    String sim;
                    if (tm != null) {
                        try {
                            sim = tm.getSimCountryIso();
                        } catch (Exception ignored4) {
                            sim = null;
                        }
                    } else {
                        sim = null;
                    }
                    String net;
                    if (tm != null) {
                        try {
                            net = tm.getNetworkCountryIso();
                        } catch (Exception ignored5) {
                            net = null;
                        }
                    } else {
                        net = null;
                    }
                    // ConnectParams takes the SIM country first and the network country second.
                    params = new ConnectParams(sim, net);
                } catch (Exception ignored6) {
                    params = new ConnectParams(null, null);
                }
                return params;
        }
    }
}
