/*
 * Runs as a self-reposting Runnable in one of two modes picked by kind. Kind 0 polls shared and
 * sourced state for a MainScreen once a second. It redraws whenever a watched value differs from
 * what the screen holds, handles session loss and pending prompts, and reposts only while forms
 * are not hidden. Every other kind polls the core status for a WpnVpnService every five seconds.
 * It updates the notification text, decides when to queue an AccountSyncTask, loads settings into
 * VpnHelper.settingsCache, and starts the direct task once. It reposts only while the connection
 * lock matches and there is status text.
 */
package unnamed;

import android.content.Context;

import java.net.URI;
import java.time.Instant;
import java.util.Locale;

import lat.yoz.wpn.R;
import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

public final class StatusPoller implements Runnable {
    public final byte kind;
    /**
     * A MainScreen for kind 0 and a WpnVpnService for any other kind. The wrong type fails with
     * ClassCastException in run.
     */
    public final Object target;

    public StatusPoller(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        // Stays null when reading the settings file fails, and parseSettings then receives null.
        byte[] settingsBytes = null;
        boolean notifyOff = false;
        switch (b) {
            case 0:
                {
                    SessionEvent event = SessionEvent.NONE;
                    Destination home = Destination.HOME;
                    MainScreen screen = (MainScreen) this.target;
                    boolean connectRequested = screen.connectRequested;
                    SequenceCounter flag = AccountState.sequence;
                    // connectRequested follows AccountState.sequence.isPending(). When pending
                    // ends, cachedId is stamped with the current plansSource value, which starts
                    // the wait checked below.
                    if (connectRequested != flag.isPending()) {
                        screen.connectRequested = flag.isPending();
                        screen.updateScreen();
                        if (!screen.connectRequested) {
                            screen.cachedId = (Long) screen.plansSource.get();
                        }
                    }
                    Number since = screen.cachedId;
                    // While cachedId is set, ScreenAction 10 is refreshed once the status is
                    // empty, "active" or "reserve", or once plansSource has moved 15000 or more
                    // past the stamp. cachedId is cleared first so this fires only once per stamp.
                    // Example: a stamp of 100000 and a current value of 115000 give an elapsed
                    // 15000, which triggers it.
                    if (since != null) {
                        long longValue = since.longValue();
                        String connectionStatus = (String) screen.tokenSource.get();
                        long elapsed = ((Number) screen.plansSource.get()).longValue() - longValue;
                        connectionStatus.getClass();
                        if (connectionStatus.equals("") || connectionStatus.equals("active") || connectionStatus.equals("reserve") || elapsed >= 15000L) {
                            screen.cachedId = null;
                            screen.refreshWith(new ScreenAction(screen, (byte) 10));
                        }
                    }
                    // These comparisons only redraw and change no state here.
                    if (AccountState.accountMoved != screen.moved) {
                        screen.updateScreen();
                    }
                    if (AccountState.deviceLimitReached != screen.limitReached) {
                        screen.updateScreen();
                    }
                    boolean planActive = (Boolean) screen.shownSource.get();
                    if (planActive != screen.planActive) {
                        screen.updateScreen();
                    }
                    // On the home destination, a change in trial status, or in the offer computed
                    // from subscription and clock, redraws the screen. The offer is null when
                    // there is no subscription or when trialEndState returns null.
                    if (screen.loggedIn && screen.lastScreen == home) {
                        TrialStatus trialStatus = screen.trialEndState(screen.subscription, screen.isInvited);
                        if (trialStatus == screen.trialStatus) {
                            AccessInfo subscription = screen.subscription;
                            boolean invited = screen.isInvited;
                            ApiUtils offer;
                            if (subscription != null) {
                                if (screen.trialEndState(subscription, invited) == null) {
                                    subscription = null;
                                }
                                if (subscription != null) {
                                    offer = SubscriptionRules.expiryFor(subscription, (Instant) screen.clockSource.get());
                                } else {
                                    offer = null;
                                }
                            } else {
                                offer = null;
                            }
                            if (!VpnHelper.equalsNullSafe(offer, screen.nextOffer)) {
                                screen.updateScreen();
                            }
                        } else {
                            screen.updateScreen();
                        }
                    }
                    if (screen.loggedIn && screen.lastScreen == home) {
                        Instant instant = (Instant) screen.clockSource.get();
                        String serverUrl = screen.serverUrl;
                        serverUrl.getClass();
                        try {
                            URI uri = new URI(serverUrl);
                            if (!VpnHelper.equalsNullSafe(uri.getScheme(), "https")) {
                                uri = null;
                            }
                            if (uri != null) {
                                String host = uri.getHost();
                                if (host != null) {
                                    String lowerHost = host.toLowerCase(Locale.ROOT);
                                }
                            }
                        } catch (Exception ignored) {}
                        instant.getClass();
                    }
                    if (screen.loggedIn) {
                        // The SubscriptionStatus kept in panel.lock stores the dnsVersion and card
                        // state last seen. A change in either one updates both and redraws.
                        ExtraPanel panel = screen.extraPanel;
                        if (panel != null) {
                            SubscriptionStatus status = (SubscriptionStatus) panel.lock;
                            int revision = VpnHelper.dnsVersion;
                            DirectCardState config = panel.getState();
                            if (revision != status.value || config != status.entry) {
                                status.value = revision;
                                status.entry = config;
                                screen.updateScreen();
                            }
                        }
                    }
                    // The link state is skipped only when the user is logged out after
                    // initialization.
                    if (screen.loggedIn || !screen.initialized) {
                        Object linkState = screen.stateSource.get();
                        if (linkState != screen.linkState) {
                            screen.updateScreen();
                        }
                    }
                    // event starts as NONE. A missing abroadController makes it null, so nothing
                    // below runs. Reading the failed flag also clears it, so each failure gives
                    // SIGNED_OUT only once. A change in version or computed status gives SHOW and
                    // records both values.
                    if (screen.loggedIn) {
                        DialogController controller = screen.abroadController;
                        if (controller != null) {
                            SessionManager sessionManager = controller.sessionManager;
                            if (sessionManager != null) {
                                if (sessionManager.failed.getAndSet(false)) {
                                    event = SessionEvent.SIGNED_OUT;
                                } else {
                                    int version = sessionManager.version;
                                    AbroadStatus state = DialogController.computeState(sessionManager);
                                    if (version != controller.lastState || state != controller.shownStatus) {
                                        controller.lastState = version;
                                        controller.shownStatus = state;
                                        event = SessionEvent.SHOW;
                                    }
                                }
                            }
                        } else {
                            event = null;
                        }
                        // The action follows the ordinal: 1 only redraws, 2 signs out, and any
                        // other ordinal or null does nothing.
                        int i;
                        if (event == null) {
                            i = -1;
                        } else {
                            i = event.ordinal();
                        }
                        if (i != 1) {
                            // Signing out clears the session, subscription, device, owner and
                            // referral data and the pending invite. It also resets to the HOME tab
                            // and shows err_session as an error.
                            if (i == 2) {
                                screen.loggedIn = false;
                                screen.subscription = null;
                                screen.statusMessage = screen.getString(R.string.err_session);
                                screen.statusError = true;
                                screen.stateStore.clear();
                                screen.screen = HomeTab.HOME;
                                screen.deviceList = null;
                                screen.ownerFlag = null;
                                AccountState.pendingInvite = null;
                                screen.referral = null;
                                screen.moved = false;
                                screen.tgLinkDismissed = false;
                                screen.saveSubscription(null);
                                screen.clearSession();
                                screen.updateScreen();
                            }
                        } else {
                            screen.updateScreen();
                        }
                    }
                    if (screen.pendingBotCode != null) {
                        screen.retryPendingCode();
                    }
                    if (AccountState.pendingConfirm != null) {
                        screen.showBotConfirm();
                    }
                    // transferWarning is cleared only when the confirm is actually shown, so it
                    // carries across ticks until the screen is visible, initialized, logged in and
                    // idle. Choosing to proceed runs ScreenTask 0.
                    if (AppState.transferWarning) {
                        if (AppState.transferWarning && !screen.formsHidden && screen.initialized && screen.loggedIn && !screen.isBusy()) {
                            AppState.transferWarning = false;
                            ScreenTask proceed = new ScreenTask(screen, (byte) 0);
                            screen.showConfirm(screen.getString(R.string.transfer_warning), R.string.proceed, false, proceed);
                        }
                    }
                    // Once forms are hidden the loop ends, because nothing reposts it.
                    if (!screen.formsHidden) {
                        screen.mainHandler.postDelayed(this, 1000L);
                    }
                    return;
                }
            default:
                {
                    String statusText;
                    // "update needed" is used when a required update is set and there is no
                    // current server. Otherwise the text is capture group 1 of statusPattern in
                    // the core status, or empty when the pattern does not match.
                    if (WpnVpnService.requiredUpdate != null && WpnVpnService.currentServer == null) {
                        statusText = "update needed";
                    } else {
                        String coreStatus = Garledor.status();
                        coreStatus.getClass();
                        MatchResultImpl match = PatternHolder.find(NetworkParsers.statusPattern, coreStatus);
                        if (match != null) {
                            statusText = (String) match.groups().get(1);
                        } else {
                            statusText = "";
                        }
                    }
                    // With no matching connectId or an empty status text, nothing below runs and
                    // the loop is not rescheduled.
                    if (WpnVpnService.connectionLock.matches(((WpnVpnService) this.target).connectId) && statusText.length() != 0) {
                        WpnVpnService service = (WpnVpnService) this.target;
                        long connectId = service.connectId;
                        Context applicationContext = service.getApplicationContext();
                        applicationContext.getClass();
                        boolean syncEnabled = AppState.getStore(applicationContext).getSettings().enabled;
                        String coreStatus = Garledor.status();
                        coreStatus.getClass();
                        CoreStatus parsed = NetworkParsers.parseAbroad(coreStatus);
                        // The timestamps in AppState.stats belong to a single connectId, so a new
                        // connection starts with both empty.
                        if (connectId != AppState.lastRefreshed) {
                            AppState.lastRefreshed = connectId;
                            AppState.stats = new ConnectParams();
                        }
                        ConnectParams stats = AppState.stats;
                        long currentTimeMillis = System.currentTimeMillis();
                        boolean refresh;
                        if (!syncEnabled) {
                            stats.first = null;
                            stats.second = null;
                            refresh = false;
                        } else {
                            // Periodic refresh at most every 6 hours.
                            Long lastRefresh = (Long) stats.first;
                            // Example: a last refresh at 0 with now at 21599999 skips, while now
                            // at 21600000 refreshes. A clock earlier than the stored stamp also
                            // counts as due, and the same holds for the retry check below.
                            if (lastRefresh != null && currentTimeMillis >= lastRefresh && currentTimeMillis - lastRefresh < 21600000L) {
                                refresh = false;
                            } else {
                                stats.first = currentTimeMillis;
                                refresh = true;
                            }
                            // While no exits are available, retry at most every 10 minutes.
                            if (parsed != null && VpnHelper.equalsNullSafe(parsed.state, "unavailable") && VpnHelper.equalsNullSafe(parsed.reason, "exits")) {
                                Long lastRetry = (Long) stats.second;
                                if (lastRetry == null || currentTimeMillis < lastRetry || currentTimeMillis - lastRetry >= 600000L) {
                                    stats.second = currentTimeMillis;
                                    refresh = true;
                                }
                            } else {
                                // Leaving the exits state clears the retry stamp, so the next
                                // exits outage retries straight away.
                                stats.second = null;
                            }
                        }
                        // The off notice is sent only once, since AppState.initialized is never reset
                        // here, and only while the core state is not "off".
                        if (!syncEnabled && parsed != null && !VpnHelper.equalsNullSafe(parsed.state, "off") && !AppState.initialized) {
                            notifyOff = true;
                        }
                        // AccountSyncTask runs on fetchExecutor, not on the thread running this
                        // poll.
                        if (refresh || notifyOff) {
                            if (notifyOff) {
                                AppState.initialized = true;
                            }
                            AppState.fetchExecutor.execute(new AccountSyncTask(applicationContext, refresh, notifyOff));
                        }
                        WpnVpnService vpnService = (WpnVpnService) this.target;
                        Settings config = VpnHelper.settingsCache;
                        // The file is read only while the cache is null, and it is checked again
                        // under VpnHelper.lock so that two pollers do not both load it. When the
                        // read fails, the result of parsing null is cached.
                        if (config == null) {
                            synchronized (VpnHelper.lock) {
                                config = VpnHelper.settingsCache;
                                if (config == null) {
                                    try {
                                        Context settingsContext = vpnService.getApplicationContext();
                                        settingsContext.getClass();
                                        settingsBytes = VpnHelper.getSettingsFile(settingsContext).readFully();
                                    } catch (Exception ignored) {}
                                    config = RuDirectCodec.parseSettings(settingsBytes);
                                    VpnHelper.settingsCache = config;
                                }
                            }
                        }
                        boolean directEnabled = RuDirectCodec.isActive(config);
                        // Once directTaskStarted is set, this poll never starts VpnServiceTask 3
                        // again. It starts only while running, and only when direct mode is off or
                        // the account is enabled.
                        if (!WpnVpnService.directTaskStarted) {
                            boolean running = WpnVpnService.running;
                            boolean accountEnabled = AppState.isEnabled(vpnService);
                            if (running && (!directEnabled || accountEnabled)) {
                                WpnVpnService.directTaskStarted = true;
                                WpnVpnService.singleExecutor.execute(new VpnServiceTask(vpnService, (byte) 3));
                            }
                        }
                        // The notification is rebuilt only when the status text has changed.
                        if (!statusText.equals(((WpnVpnService) this.target).statusText)) {
                            WpnVpnService notifier = (WpnVpnService) this.target;
                            notifier.statusText = statusText;
                            notifier.showNotification(statusText);
                        }
                        ((WpnVpnService) this.target).handler.postDelayed(this, 5000L);
                    }
                    return;
                }
        }
    }
}
