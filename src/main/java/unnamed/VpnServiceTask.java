/*
 * Runs one action on a WpnVpnService, chosen by mode. Mode 0 stops the VPN, and mode 1 stops it
 * when a service is present and then requires tunFd to be null. Mode 2 restarts the core, and any
 * other mode clears the running flag before restarting.
 */
package unnamed;

import lat.yoz.wpn.WpnVpnService;

public final class VpnServiceTask implements Runnable {
    public final byte mode;
    public final WpnVpnService service;

    public VpnServiceTask(WpnVpnService wpnVpnService, byte mode) {
        this.mode = mode;
        this.service = wpnVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WpnVpnService wpnVpnService = this.service;
        switch (this.mode) {
            case 0:
                wpnVpnService.stopVpn();
                return;
            case 1:
                if (wpnVpnService != null) {
                    wpnVpnService.stopVpn();
                }
                // After the stop, a non-null tunFd makes this throw IllegalStateException on the
                // running thread.
                if (WpnVpnService.tunFd != null) {
                    throw new IllegalStateException("Check failed.");
                }
                return;
            case 2:
                wpnVpnService.restartCore();
                return;
            default:
                // running is cleared before the restart begins.
                WpnVpnService.running = false;
                wpnVpnService.restartCore();
                return;
        }
    }
}
