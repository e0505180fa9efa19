/*
 * Runs the device VPN tunnel and the Garledor core that carries its traffic. onStartCommand
 * accepts a pending connect request under connectionLock, bumps the gate's generation and hands
 * the request to a PackageRetryTask on cachedExecutor. connect then opens or reuses the tun
 * descriptor and calls startCore, which builds the core's options JSON from the direct-routing and
 * abroad settings before starting it. The tunnel state lives in static volatile fields shared by
 * all calls: tunFd, currentServer, directMode and abroadMode. restartCore, stopVpn and the network
 * callback read and change those same fields.
 */
package lat.yoz.wpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AccountState;
import unnamed.AppExecutors;
import unnamed.ApiUtils;
import unnamed.AppState;
import unnamed.ConnectParams;
import unnamed.DebugLog;
import unnamed.ExtraPanel;
import unnamed.EnsureResourcesTask;
import unnamed.KindedTask;
import unnamed.ListUtil;
import unnamed.LocaleUtil;
import unnamed.PackageRetryTask;
import unnamed.ContextSupplier;
import unnamed.RuDirectCodec;
import unnamed.RuDirectResolver;
import unnamed.SealedAccountStore;
import unnamed.SequenceCounter;
import unnamed.ServiceTask;
import unnamed.Settings;
import unnamed.SettingsStore;
import unnamed.StatusPoller;
import unnamed.StringUtils;
import unnamed.SubscriptionClient;
import unnamed.TokenGate;
import unnamed.UnitValue;
import unnamed.VpnHelper;
import unnamed.VpnNetworkCallback;

import garledor.Garledor;

public final class WpnVpnService extends VpnService {

    /**
     * Set in onCreate; onDestroy clears it only while it still points at this object, so it never
     * wipes a newer service's assignment.
     */
    public static volatile WpnVpnService instance;

    /**
     * Main-thread handler that runs stopRunnable and the error tasks posted by notifyError.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String statusText = "";
    public final RuDirectResolver coreCallbackA = new RuDirectResolver(this, (byte) 6);
    public final UnitValue coreCallbackB = new UnitValue(this);

    /**
     * Posted to handler once the tunnel is set up, and removed in onDestroy and stopVpn.
     */
    public final StatusPoller stopRunnable = new StatusPoller(this, (byte) 1);
    public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs one PackageRetryTask for each accepted connect request.
     */
    public static final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    /**
     * Its monitor guards the generation bump in onStartCommand; work for an older generation is
     * dropped wherever matches returns false.
     */
    public static final TokenGate connectionLock = new TokenGate();

    /**
     * Generation this instance last accepted; onDestroy and restartCore check the gate against it.
     */
    public volatile long connectId;
    public int startId;
    /**
     * Account value of the last accepted request, taken from the intent extra or from the sequence
     * counter.
     */
    public volatile Long lastConnect;

    /**
     * Non-null while a tunnel is established: connect reuses it, and stopVpn closes and nulls it.
     */
    public static volatile ParcelFileDescriptor tunFd;

    /**
     * Server the running core was started with, and null while no core runs, so the next connect
     * or restartCore with a server always starts it again.
     */
    public static volatile String currentServer;
    public static volatile boolean directMode;
    public static volatile boolean abroadMode;
    public static volatile boolean running;
    /** Set once per connection when the poll starts the direct task; cleared by AppState.resetState. */
    public static volatile boolean directTaskStarted;
    /**
     * Non-null while the package status is "update"; with no core running the notification then
     * says that an update is needed.
     */
    public static volatile String requiredUpdate;

    /**
     * Elapsed-realtime stamp taken just after Garledor.start returns.
     */
    public static volatile long connectedAt;
    public static VpnNetworkCallback networkCallback;
    /**
     * Cleared under its own monitor whenever the network callback is replaced or the VPN stops.
     */
    public static final LinkedHashSet activeSet = new LinkedHashSet<>();

    public static ExtraPanel session;

    /**
     * Points at the same AtomicReference that was handed to the PackageRetryTask of the last
     * accepted request.
     */
    public static AtomicReference pendingToken;

    @Override
    public final void attachBaseContext(final Context newBase) {
        // Wrapping the base context makes every getString in this service resolve through the
        // localized context.
        super.attachBaseContext(LocaleUtil.localizedContext(newBase));
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final void onDestroy() {
        connectionLock.matches(this.connectId);
        if (instance == this) {
            instance = null;
        }
        // Hands a KindedTask to the gate together with this instance's generation, so the task is
        // tied to the connection being torn down.
        connectionLock.tryConsume(
            this.connectId,
            new KindedTask(this, (byte) 7)
        );
        this.handler.removeCallbacks(this.stopRunnable);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The system withdrew VPN permission; the teardown task goes to the gate with a null
        // token, and then the service leaves the foreground and stops.
        connectionLock.tryConsume(
            null,
            new KindedTask(this, (byte) 7)
        );
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A DISCONNECT intent takes the same path as a revoke but stops only for this startId.
        if (VpnHelper.equalsNullSafe(
            intent != null ? intent.getAction() : null, "lat.yoz.wpn.DISCONNECT")) {
            connectionLock.tryConsume(
                null,
                new KindedTask(this, (byte) 7)
            );
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        ConnectParams connectParams = null;
        final AtomicReference localToken = new AtomicReference<>();
        final TokenGate tokenGate = connectionLock;

        synchronized (tokenGate) {
            Long obj;
            // An explicit account_connect extra wins; otherwise the counter's current value is
            // used, which may be null and then accepts nothing.
            if (intent != null && intent.hasExtra("account_connect")) {
                obj = intent.getLongExtra("account_connect", 0L);
            } else {
                obj = AccountState.sequence.current();
            }

            if (obj != null) {
                SequenceCounter shownCheck = AccountState.sequence;
                long extId = obj.longValue();
                boolean shouldAccept = false;
                // Only the request that is still pending and not yet taken starts a connection
                synchronized (shownCheck) {
                    Long pending = shownCheck.pending;
                    // Example: pending 5 with extId 5 and not yet acknowledged is accepted and
                    // marked, so a second start carrying 5 falls through with connectParams still
                    // null.
                    if (pending != null && pending.longValue() == extId
                        && !shownCheck.acknowledged) {
                        shownCheck.acknowledged = true;
                        shouldAccept = true;
                    }
                }
                if (shouldAccept) {
                    // Any previous session and connection are dropped before the new generation
                    // starts.
                    ExtraPanel existing = session;
                    if (existing != null) {
                        existing.resetPending();
                    }
                    session = null;
                    ApiUtils.closeConnection();
                    pendingToken = localToken;
                    // Example: generation 3 becomes 4, then connectId is 4 and ConnectParams holds
                    // (4, account), all still inside the gate's monitor.
                    tokenGate.generation++;
                    tokenGate.armed = true;
                    long gen = tokenGate.generation;
                    this.lastConnect = obj;
                    this.connectId = gen;
                    this.startId = startId;
                    connectParams = new ConnectParams(gen, obj);
                }
            }
            // When nothing was accepted and this instance's generation is no longer current, the
            // service asks to stop; stopSelfResult is true only when startId is the latest, and
            // only then is the notification removed.
            if (connectParams == null) {
                this.startId = startId;
                if (!tokenGate.matches(this.connectId)) {
                    if (stopSelfResult(startId)) {
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    }
                }
            }
        }

        if (connectParams == null) {
            return START_NOT_STICKY;
        }

        // connectParams.first is the generation and second is the account value, as built above.
        long genVal = ((Number) connectParams.first).longValue();
        Long accountId = (Long) connectParams.second;
        // Status fields are cleared before the "connecting" notification so that no state from the
        // previous connection shows.
        this.statusText = "";
        AccountState.lastStatus = "";
        AccountState.debugNeedsApply = false;
        showNotification("connecting");

        cachedExecutor.execute(new PackageRetryTask(this, genVal, startId, accountId, localToken));
        // Sticky, so the system recreates the service while a connection is in progress.
        return START_STICKY;
    }

    public final void connect(
        final String serverUrl,
        final String subStatus,
        final long accountId,
        final Long connectToken
    ) {
            // Work for an outdated gate state ends here, before any tunnel is built.
            if (!connectionLock.matches(accountId)) return;
            // subStatus is dereferenced without a null check. A null server with any status other
            // than "none" still builds the tunnel, only without a core.
            if (serverUrl == null && subStatus.equals("none")) {
                notifyError("no usable subscription", accountId);
                return;
            }
            // prepare returns an Intent while user consent is still missing, and establish cannot
            // succeed without that consent.
            if (VpnService.prepare(this) != null) {
                notifyError("VPN consent needed", accountId);
                return;
            }
            AccountState.lastStatus = subStatus;
            requiredUpdate = subStatus.equals("update") ? subStatus : null;

        // Tunnel already up: the descriptor is reused and the core is restarted only when the
        // server changed. A change to a null server leaves the core stopped with the tunnel kept
        // open; a core failure keeps it open too and reports status "error".
        if (tunFd != null) {
            if (!VpnHelper.equalsNullSafe(currentServer, serverUrl)) {
                Garledor.stop();
                currentServer = null;
                if (serverUrl != null) {
                    ParcelFileDescriptor fd = tunFd;
                    try {
                        startCore(serverUrl, fd);
                    } catch (Exception e) {
                        AccountState.lastStatus = "error";
                        logMessage("the core did not start");
                    }
                }
            }
            // removeCallbacks before post keeps stopRunnable queued at most once on the reuse
            // path.
            registerNetworkCallback(accountId);
            this.handler.removeCallbacks(this.stopRunnable);
            this.handler.post(this.stopRunnable);
            SequenceCounter ctrl = AccountState.sequence;
            // Releases the connect token on the shared sequence counter once the request is
            // handled.
            ctrl.release(connectToken);
            return;
        }

        VpnService.Builder builder = new VpnService.Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addRoute("::", 0)
            .addDnsServer("172.19.0.2")
            .setMetered(false);
        // Tapping the system VPN entry opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(
            this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );
        builder.setConfigureIntent(pi);

        ParcelFileDescriptor fd = null;
        try {
            // establish can return null or throw; both end as the same "VPN not permitted" error.
            fd = builder.establish();
        } catch (Exception ignored) {
        }
        if (fd == null) {
            notifyError("VPN not permitted", accountId);
            return;
        }
        // The gate may have moved on while establish ran, so the new descriptor is closed instead
        // of stored.
        if (!connectionLock.matches(accountId)) {
            try {
                fd.close();
            } catch (IOException e) {
                // close's IOException is rethrown unchecked through sneakyThrow.
                throw sneakyThrow(e);
            }
            return;
        }
        tunFd = fd;
        logMessage("vpn established");

        // A null server leaves the tunnel up with no core, and currentServer stays null.
        if (serverUrl != null) {
            try {
                startCore(serverUrl, fd);
            } catch (Exception e) {
                AccountState.lastStatus = "error";
                logMessage("the core did not start");
            }
        }

        registerNetworkCallback(accountId);
        this.handler.post(this.stopRunnable);
        SequenceCounter ctrl = AccountState.sequence;
        ctrl.release(connectToken);
    }

    public final void startCore(
        final String serverUrl,
        final ParcelFileDescriptor fd
    ) {
        new SealedAccountStore(this);
        // Removes the sub_url entry from the private "wpn" preferences before each core start.
        getSharedPreferences("wpn", MODE_PRIVATE)
            .edit()
            .remove("sub_url")
            .apply();
        Context appCtx = getApplicationContext();
        boolean abroadFlag;
        // abroadFlag comes from reloadAbroad. If that throws, the core's abroad data is cleared
        // and the stored settings' enabled flag is used instead.
        try {
            RuDirectResolver resolver = new RuDirectResolver(
                AppState.getStore(appCtx),
                AppState.unit
            );
            ContextSupplier probe = new ContextSupplier(appCtx, (byte) 0);
            abroadFlag = resolver.reloadAbroad(probe);
        } catch (Exception e) {
            try {
                Garledor.clearAbroad();
            } catch (Throwable ignored7) {
            }
            abroadFlag = AppState.getStore(appCtx).getSettings().enabled;
        }
        Context ctx2 = getApplicationContext();
        ExtraPanel session = VpnHelper.getAppState(ctx2);
        // True only when direct settings are active and activate returns key "accepted"; any
        // exception leaves it false.
        boolean ruDirectActivated = false;
        Settings dirSettings = ((SettingsStore) session.host).getSettings();
        if (RuDirectCodec.isActive(dirSettings)) {
            session.repairIfDamaged();
            try {
                // The token is read before session.lock is taken; the direct list is loaded and
                // activated under that lock.
                String tokenT = (String) session.shownCheck.get();
                synchronized (session.lock) {
                    SubscriptionClient dl = ((SettingsStore) session.host).loadDirectList();
                    if (dl == null) {
                        ruDirectActivated = false;
                    } else {
                        ruDirectActivated = session.activate(dl, tokenT, null).key.equals("accepted");
                    }
                }
            } catch (Exception ignored) {
                ruDirectActivated = false;
            }
        }

        boolean ruDirectMode;

        // Without an activated direct list the core gets no direct resolver. A missing or damaged
        // reason on active settings schedules EnsureResourcesTask.
        if (!ruDirectActivated) {
            Garledor.setDirectResolver(null);
            Settings ruSetT = ((SettingsStore) VpnHelper.getAppState(ctx2).host).getSettings();
            if (RuDirectCodec.isActive(ruSetT)
                && VpnHelper.setOf(new String[]{"missing", "damaged"}).contains(ruSetT.reason)) {
                AppExecutors.executor.execute(new EnsureResourcesTask(ctx2, (byte) 0));
            }
            ruDirectMode = false;
        } else {
            // DnsResolver exists only from API 29, so a Throwable is caught and older devices take
            // the fallback branch.
            DnsResolver dns = null;
            try {
                dns = DnsResolver.getInstance();
            } catch (Throwable ignored5) {
            }
            // With a system resolver, the core's direct DNS list is set to empty JSON and lookups
            // go through RuDirectResolver; otherwise directDnsEnabled is set and the DNS servers
            // are pushed through VpnHelper.
            if (dns != null) {
                VpnHelper.directDnsEnabled = false;
                try {
                    Garledor.setDirectDNS("[]");
                } catch (Exception ignored6) {
                }
                Garledor.setDirectResolver(new RuDirectResolver(ctx2, dns));
            } else {
                VpnHelper.directDnsEnabled = true;
                Garledor.setDirectResolver(null);
                VpnHelper.updateDnsServers(ctx2);
            }
            // ruDirect is turned on only when not abroad, so ruDirect and abroad are never both
            // true in the options.
            ruDirectMode = !abroadFlag;
        }

        // Example: with ruDirectMode true and abroadFlag false the list has four entries (mtu,
        // tunDns, logLevel, ruDirect), joined with commas inside braces.
        String[] baseOpts = {
            "\"mtu\":1500",
            "\"tunDns\":".concat(VpnHelper.toJsonString("172.19.0.2")),
            "\"logLevel\":\"none\""
        };
        ArrayList options = new ArrayList<>(Arrays.asList(baseOpts));

        if (ruDirectMode) {
            options.add("\"ruDirect\":true");
        }
        if (abroadFlag) {
            options.add("\"abroad\":true");
        }

        String optionsJson = "{"
            + ListUtil.joinToString(options, ",", null, 62)
            + "}";

        // Both flags stay false while the core starts and are set only after Garledor.start
        // returns, so a throwing start leaves them cleared.
        directMode = false;
        abroadMode = false;
        String serverArg = serverUrl;
        // Only the raw int is passed to the core; the ParcelFileDescriptor stays owned here and is
        // closed in stopVpn.
        int fdArg = fd.getFd();

        Garledor.start(
            serverArg,
            optionsJson,
            fdArg,
            this.coreCallbackA,
            this.coreCallbackB
        );

        connectedAt = SystemClock.elapsedRealtime();
        currentServer = serverUrl;
        directMode = ruDirectMode;
        abroadMode = abroadFlag;
    }

    /**
     * Restarts the running core on the same descriptor and server, but only while this instance's
     * generation is current and either direct mode is on or the cached settings are active.
     */
    public final void restartCore() {
        ParcelFileDescriptor fd = tunFd;
        if (fd == null) return;
        String serverUrl = currentServer;
        if (serverUrl == null) return;

        boolean gateOpen = connectionLock.matches(this.connectId);
        if (!gateOpen) return;

        boolean shouldRestart = false;
        if (directMode) {
            shouldRestart = true;
        } else {
            // Double-checked load: the settings file is read and parsed at most once under
            // VpnHelper.lock. A read failure parses null data and caches the result too.
            Settings settings = VpnHelper.settingsCache;
            if (settings == null) {
                synchronized (VpnHelper.lock) {
                    Settings cached = VpnHelper.settingsCache;
                    if (cached == null) {
                        byte[] data;
                        try {
                            Context ctx = getApplicationContext();
                            data = VpnHelper.getSettingsFile(ctx).readFully();
                        } catch (Exception ignored) {
                            data = null;
                        }
                        Settings parsed = RuDirectCodec.parseSettings(data);
                        VpnHelper.settingsCache = parsed;
                        cached = parsed;
                    }
                    settings = cached;
                }
            }

            boolean activated = RuDirectCodec.isActive(settings);
            if (activated) {
                shouldRestart = true;
            }
        }

        if (!shouldRestart) return;

        // currentServer is nulled before the restart, so a failed start leaves the core marked as
        // stopped and a later connect with the same server tries again.
        Garledor.stop();
        currentServer = null;
        try {
            startCore(serverUrl, fd);
        } catch (Exception e) {
            AccountState.lastStatus = "error";
            logMessage("the core did not start");
        }
    }

    /**
     * Unregisters the network callback and clears activeSet even with no tunnel; the descriptor
     * and core are torn down only when tunFd is set.
     */
    public final void stopVpn() {
        this.handler.removeCallbacks(this.stopRunnable);

        VpnNetworkCallback cb = networkCallback;
        boolean hasCallback = cb != null;
        if (hasCallback) {
            // Unregister failures are ignored so that teardown goes on.
            try {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                boolean hasCm = cm != null;
                if (hasCm) {
                    cm.unregisterNetworkCallback(cb);
                }
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;

        LinkedHashSet activeSetRef = activeSet;
        synchronized (activeSetRef) {
            activeSetRef.clear();
        }

        ParcelFileDescriptor fd = tunFd;
        if (fd == null) return;

        // The shared fields are cleared before the core stops, so other readers already see the
        // tunnel gone.
        tunFd = null;
        currentServer = null;
        directMode = false;
        AccountState.lastStatus = "";

        try {
            // The finally closes the descriptor even if Garledor.stop throws.
            try {
                Garledor.stop();
            } finally {
                fd.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        logMessage("vpn stopped");
    }

    /**
     * Posts a ServiceTask carrying the account value and reason to the main thread instead of
     * running it on the caller's thread.
     */
    public final void notifyError(final String reason, final long accountId) {
        ServiceTask task = new ServiceTask(accountId, reason, this);
        this.handler.post(task);
    }

    /**
     * Recreates the "vpn" channel on each call. "connecting" and "update needed" get their own
     * text, and any other status shows the "on" text.
     */
    public final void showNotification(final String status) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel chan = new NotificationChannel(
                "vpn",
                getString(R.string.notify_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(chan);
        }

        String text;
        if (status.equals("connecting")) {
            text = getString(R.string.notify_connecting);
        } else if (status.equals("update needed")) {
            text = getString(R.string.notify_update);
        } else {
            text = getString(R.string.notify_on);
        }

        Notification.Builder builder = new Notification.Builder(this, "vpn")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE
                )
            );
        Notification notification = builder.build();

        // From API 34 startForeground needs a service type, and the special-use type is given
        // here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * Swaps the registered callback for one bound to accountId and clears activeSet, which the new
     * callback starts filling again.
     */
    public final void registerNetworkCallback(final long accountId) {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;

        VpnNetworkCallback prior = networkCallback;
        if (prior != null) {
            cm.unregisterNetworkCallback(prior);
        }

        LinkedHashSet activeSetRef = activeSet;
        synchronized (activeSetRef) {
            activeSetRef.clear();
        }

        // NOT_VPN keeps this service's own tunnel out of the networks the callback watches.
        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();

        VpnNetworkCallback callback = new VpnNetworkCallback(accountId, this);
        cm.registerNetworkCallback(request, callback);
        networkCallback = callback;
    }

    public static void logMessage(final String message) {
        // Each message goes both to logcat under the "wpn" tag and to DebugLog.
        Log.i("wpn", message);
        DebugLog.INSTANCE.add(message);
    }

    public static String getVersion() {
        // Example: a raw "1.2 libwpn" loses its suffix and trailing space, and the method returns
        // "wpn/0.1 1.2".
        String raw = Garledor.version();
        String core = StringUtils.trim(StringUtils.removeSuffix(raw, "libwpn")).toString();
        return "wpn/0.1 " + core;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as is; callers write "throw
        // sneakyThrow(e)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
