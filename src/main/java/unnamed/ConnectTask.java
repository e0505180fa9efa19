/*
 * A Supplier with two modes, fixed by which constructor built it, and both return UnitValue.ONE.
 * Mode 0 applies a cached package through a RuDirectResolver while the VPN service's tun
 * descriptor is set, then clears AppState.initialized when includeConfig was asked for. Mode 1
 * runs a disconnect callback, which the screen's busy state blocks unless the flag overrides it.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

public final class ConnectTask implements Supplier {
    public final byte mode;
    public final Object first;
    public final Object second;
    public final boolean flag;

    /**
     * Builds mode 0: first holds the resolver, second the cache entry, and flag is includeConfig.
     */
    public ConnectTask(RuDirectResolver resolver, CacheEntry cacheEntry, boolean includeConfig) {
        this.mode = 0;
        this.first = resolver;
        this.second = cacheEntry;
        this.flag = includeConfig;
    }

    /**
     * Builds mode 1: first holds the screen, second the callback, and flag lets the callback run
     * even while the screen is busy.
     */
    public ConnectTask(boolean selfCtx, MainScreen screen, Supplier onDisconnected) {
        this.mode = 1;
        this.flag = selfCtx;
        this.first = screen;
        this.second = onDisconnected;
    }

    @Override
    public final Object get() {
        UnitValue unitValue;
        switch (this.mode) {
            case 1:
                MainScreen mainScreen = (MainScreen) this.first;
                // With flag set the callback always runs; otherwise it runs only when isBusy() is
                // false.
                if (this.flag || !mainScreen.isBusy()) {
                    ((Supplier) this.second).get();
                }
                unitValue = UnitValue.ONE;
                break;
            default:
                RuDirectResolver resolver = (RuDirectResolver) this.first;
                CacheEntry cacheEntry = (CacheEntry) this.second;
                boolean includeConfig = this.flag;
                try {
                    ExecutorService unused = WpnVpnService.singleExecutor;
                    // A non-null tunFd is taken to mean the VPN is up; when it is null nothing is
                    // applied.
                    boolean isRunning = WpnVpnService.tunFd != null;
                    if (isRunning) {
                        // usePrecomputed needs abroad mode, a chosen server and a still non-null
                        // tunFd, which is checked again here.
                        boolean usePrecomputed = WpnVpnService.abroadMode && WpnVpnService.currentServer != null && WpnVpnService.tunFd != null;
                        resolver.applyPackage(cacheEntry, includeConfig, usePrecomputed, new VpnTask((byte) 1));
                    }
                } finally {
                    // In finally, so with includeConfig AppState.initialized is cleared even when
                    // the VPN is not running or applyPackage throws.
                    if (includeConfig) {
                        AppState.initialized = false;
                    }
                }
                unitValue = UnitValue.ONE;
                break;
        }
        return unitValue;
    }
}
