/*
 * Runs one account refresh on a worker thread. It takes an AccountService from the owner screen
 * and applies the loader and listener transformers. With a stored session, it refreshes the token,
 * retrying once after a pause, and may fetch devices and referral data. It then reads session and
 * link state into holder objects, which go to a ConnectStateUpdate posted on the owner's main
 * handler. Afterwards it may start a throttled CacheUpdateTask through the shared StrikeTracker.
 * If a session exists and no error occurred, it runs VpnHelper.checkAndUpdate.
 */
package unnamed;

import android.content.Context;

import lat.yoz.wpn.MainActivity;

public final class RefreshTask implements Runnable {
    /**
     * Seeds hasSession, which keeps this value if the session state is never read.
     */
    public final boolean force;
    public final MainScreen owner;
    public final Transformer loader;
    public final Transformer listener;
    public final boolean silent;
    /**
     * Requests the device fetch; a failed fetch becomes the reported error only when this is set.
     */
    public final boolean showErrors;
    /**
     * Also requests the device fetch, but a failure alone is swallowed.
     */
    public final boolean retryOnError;
    /**
     * Requests the referral fetch; a failed fetch becomes the reported error only when this is
     * set.
     */
    public final boolean checkFresh;
    public final boolean checkUpdate;
    /**
     * Handed unchanged to ConnectStateUpdate.
     */
    public final Supplier ref;

    public RefreshTask(boolean force, MainScreen owner, Transformer _loader, Transformer _listener, boolean silent, boolean showErrors, boolean retryOnError, boolean checkFresh, boolean checkUpdate, Supplier ref) {
        this.force = force;
        this.owner = owner;
        this.loader = _loader;
        this.listener = _listener;
        this.silent = silent;
        this.showErrors = showErrors;
        this.retryOnError = retryOnError;
        this.checkFresh = checkFresh;
        this.checkUpdate = checkUpdate;
        this.ref = ref;
    }

    @Override
    public final void run() {
        boolean force = this.force;
        MainScreen owner = this.owner;
        Transformer loader = this.loader;
        Transformer listener = this.listener;
        boolean silent = this.silent;
        boolean showErrors = this.showErrors;
        boolean retryOnError = this.retryOnError;
        boolean checkFresh = this.checkFresh;
        boolean checkUpdate = this.checkUpdate;
        Supplier ref = this.ref;
        // These holders are passed by reference to ConnectStateUpdate, so whatever this thread
        // writes into them is what the main-thread update sees.
        PatternHolder tokenRef = new PatternHolder((byte) 0);
        BooleanHolder hasSession = new BooleanHolder();
        // hasSession starts as force, so if accountServiceSource or loader throws before
        // sessionManager is set, the posted state still reports force.
        hasSession.value = force;
        PatternHolder modeRef = new PatternHolder((byte) 0);
        modeRef.pattern = "";
        BooleanHolder refreshNeeded = new BooleanHolder();
        PatternHolder accountRef = new PatternHolder((byte) 0);
        BooleanHolder accountFetched = new BooleanHolder();
        PatternHolder settingsRef = new PatternHolder((byte) 0);
        BooleanHolder settingsFetched = new BooleanHolder();
        BooleanHolder linked = new BooleanHolder();
        LongBox generation = new LongBox();
        generation.value = owner.stateStore.version;
        AccountService sessionManager = null;
        Exception exception = null;
        boolean failed = false;
        try {
            sessionManager = (AccountService) owner.accountServiceSource.get();
            NewAccount newAccount = (NewAccount) loader.transform(sessionManager);
            if (newAccount != null) {
                // Only a non-null loader result replaces the global current account.
                AccountState.currentAccount = newAccount;
            }

            if (listener != null) {
                listener.transform(sessionManager);
            }

            generation.value = owner.stateStore.version;
            // Without a stored session, all token and fetch work is skipped, and only state is
            // read.
            if (sessionManager.getStoredSession() != null) {
                if (!silent) {
                    // The screen update is posted before the slow network calls begin.
                    owner.mainHandler.post(new ScreenUpdateTask(owner, (byte) 5));
                }

                Exception tokenError;
                try {
                    // The error is kept rather than thrown so the retry check below can inspect
                    // it.
                    tokenRef.pattern = sessionManager.refreshToken();
                    tokenError = null;
                } catch (Exception e) {
                    tokenError = e;
                }

                // The plansSource value only gates the retry. For example, 5000 allows a retry,
                // while null or 20000 does not.
                Long tokenSourceValue = (Long) owner.plansSource.get();
                // An "unavailable" answer is retried once after a pause while the source value is in range
                if (tokenError instanceof WpnException
                        && ((WpnException) tokenError).type == ErrorCode.UNAVAILABLE
                        && tokenSourceValue != null
                        && 0L <= tokenSourceValue && tokenSourceValue <= 19999L) {
                    // This blocks the worker thread. An interrupt escapes as InterruptedException
                    // to the outer catch, and the whole refresh is then marked failed.
                    Thread.sleep(3000L);

                    try {
                        tokenRef.pattern = sessionManager.refreshToken();
                        tokenError = null;
                    } catch (Exception e) {
                        tokenError = e;
                    }
                }

                // A token error becomes the task's error and prevents both later fetches.
                exception = tokenError;

                if (tokenRef.pattern != null && owner.abroadController != null) {
                    owner.abroadController.refresh();
                }

                if (exception == null && (showErrors || retryOnError)) {
                    // The session is read again before each fetch, and if it is gone the fetch is
                    // skipped without error.
                    if (sessionManager.getStoredSession() != null) {
                        try {
                            accountRef.pattern = sessionManager.fetchDevices();
                            // When accountFetched is true, accountRef holds the result. A failure
                            // with only retryOnError set leaves both unset and exception null.
                            accountFetched.value = true;
                        } catch (Exception e) {
                            if (showErrors) {
                                exception = e;
                            }
                        }
                    }
                }

                if (exception == null && (checkFresh || checkUpdate)) {
                    // The referral fetch is skipped while a link is needed.
                    if (sessionManager.getStoredSession() != null && !sessionManager.isLinkNeeded()) {
                        try {
                            settingsRef.pattern = sessionManager.fetchReferral();
                            settingsFetched.value = true;
                        } catch (Exception e) {
                            if (checkFresh) {
                                exception = e;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // This marks that the state read was already attempted here, so the normal-path read
            // below is skipped.
            failed = true;
            if (e instanceof AccountKeyNotSavedException) {
                // Even on this failure, the exception's detail becomes the current account.
                AccountState.currentAccount = ((AccountKeyNotSavedException) e).detail;
            }
            // Record the session state even when the refresh failed; errors here are ignored
            if (sessionManager != null) {
                try {
                    hasSession.value = sessionManager.getStoredSession() != null;
                    linked.value = hasSession.value && sessionManager.isLinkNeeded();
                    if (hasSession.value) {
                        modeRef.pattern = owner.linkLoader.get();
                        refreshNeeded.value = VpnHelper.setOf(new String[]{"fresh", "update"}).contains(modeRef.pattern)
                                && !sessionManager.checkTokenState();
                    }
                } catch (Exception ignored) {
                }
            }
            exception = e;
        } catch (Throwable e) {
            if (sessionManager != null) {
                try {
                    hasSession.value = sessionManager.getStoredSession() != null;
                    linked.value = hasSession.value && sessionManager.isLinkNeeded();
                    if (hasSession.value) {
                        modeRef.pattern = owner.linkLoader.get();
                        refreshNeeded.value = VpnHelper.setOf(new String[]{"fresh", "update"}).contains(modeRef.pattern)
                                && !sessionManager.checkTokenState();
                    }
                } catch (Exception ignored) {
                }
            }
            throw e;
        }

        // On the normal path, a failed state read is reported only if no earlier error was
        // recorded.
        if (!failed) {
            try {
                hasSession.value = sessionManager.getStoredSession() != null;
                linked.value = hasSession.value && sessionManager.isLinkNeeded();
                if (hasSession.value) {
                    modeRef.pattern = owner.linkLoader.get();
                    // For example, mode "fresh" with checkTokenState false sets refreshNeeded to
                    // true, while any mode outside "fresh" and "update" gives false.
                    refreshNeeded.value = VpnHelper.setOf(new String[]{"fresh", "update"}).contains(modeRef.pattern)
                            && !sessionManager.checkTokenState();
                }
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }

        // Holds the manager only when a session exists and no error occurred; this gates the final
        // update check.
        AccountService connectedManager = hasSession.value && exception == null ? sessionManager : null;
        // After this post the holders are only read, never written, on this thread.
        owner.mainHandler.post(new ConnectStateUpdate(owner, hasSession, tokenRef, modeRef, refreshNeeded, generation, linked, exception, accountFetched, accountRef, settingsFetched, settingsRef, ref));
        if (sessionManager != null) {
            boolean hasToken = tokenRef.pattern != null && hasSession.value;
            boolean isLinked = linked.value;
            StrikeTracker vpnSession = owner.vpnSession;
            if (vpnSession != null) {
                Long pendingGeneration = null;
                // Locking vpnSession makes the check and set of pending and dirty atomic across
                // concurrent refreshes.
                synchronized (vpnSession) {
                    if (hasToken && !isLinked && !vpnSession.dirty) {
                        long now = ((Number) ElapsedClock.INSTANCE.get()).longValue();
                        Number last = vpnSession.pending;
                        // Start a new update unless the previous one is too recent
                        if (last == null || now < last.longValue() || now - last.longValue() >= 900000L) {
                            vpnSession.pending = now;
                            vpnSession.dirty = true;
                            // The generation is captured under the lock to tag this update.
                            pendingGeneration = vpnSession.generation;
                        }
                    }
                }

                if (pendingGeneration != null) {
                    long generationValue = pendingGeneration;
                    String deviceToken;
                    try {
                        // The device token is read under the manager's lock. Any failure counts as
                        // having no token.
                        synchronized (sessionManager.lock) {
                            MobileState storedSession;
                            DeviceKeys source;
                            if (!sessionManager.isLinkNeeded()
                                    && (storedSession = sessionManager.store.read()) != null
                                    && (source = storedSession.source) != null) {
                                deviceToken = source.current;
                            } else {
                                deviceToken = null;
                            }
                        }
                    } catch (Exception e) {
                        deviceToken = null;
                    }

                    if (deviceToken == null) {
                        // With no token, the generation is confirmed at once and no background
                        // work is scheduled.
                        vpnSession.confirmGeneration(generationValue);
                    } else {
                        // With a token, the cache update runs on the shared executor, carrying the
                        // token and the tagged generation.
                        AppExecutors.executor.execute(new CacheUpdateTask(sessionManager, deviceToken, vpnSession, generationValue, owner));
                    }
                }
            }
        }

        if (connectedManager != null && owner.extraPanel != null) {
            // extraPanel.host must be a MainActivity, or the cast throws.
            Context context = ((MainActivity) owner.extraPanel.host).getApplicationContext();
            VpnHelper.checkAndUpdate(context, connectedManager, false);
        }
    }
}
