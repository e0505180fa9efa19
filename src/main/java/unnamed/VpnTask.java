/*
 * Supplier whose kind byte picks one of many small VPN operations, most of which act on or read
 * the static state of WpnVpnService and the Garledor engine. Some kinds return UnitValue.ONE as a
 * plain completion value. Others return data: a restart result, a Boolean success flag, the
 * current time, a random token, device claims, the current mode text, or the time connected. Kinds
 * 12, 14 and 15 return null.
 */
package unnamed;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

public final class VpnTask implements Supplier {
    public final byte kind;

    public VpnTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        final byte kind = this.kind;

        switch (kind) {
            case 0: {
                Garledor.clearAbroad();
                return UnitValue.ONE;
            }
            case 1: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                // Kinds 1 and 2 both return whatever restartTunnel returns.
                return ApiUtils.restartTunnel();
            }
            case 2: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                return ApiUtils.restartTunnel();
            }
            case 3: {
                boolean success;
                try {
                    ExecutorService executor = WpnVpnService.singleExecutor;
                    // Any Exception from the restart becomes false instead of propagating, so the
                    // caller gets a Boolean success flag.
                    ApiUtils.restartService();
                    success = true;
                } catch (Exception e) {
                    success = false;
                }
                return success;
            }
            case 4: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                // Kind 4 does not clear anything directly. It submits a new kind-0 task through
                // ApiUtils.submitTask.
                ApiUtils.submitTask(new VpnTask((byte) 0));
                return UnitValue.ONE;
            }
            case 5: {
                return UnitValue.ONE;
            }
            case 6: {
                return Instant.now();
            }
            case 7: {
                // Kind 7 fills 32 bytes from SecureRandom and returns them as a Base64 string.
                byte[] bytes = new byte[32];
                SecureRandom random = new SecureRandom();
                random.nextBytes(bytes);
                return Base64.encodeToString(bytes, 11);
            }
            case 8: {
                PatternHolder pattern = InputSanitizer.SAFE_TEXT_PATTERN;
                // Kind 8 passes the OS release and the device model through
                // InputSanitizer.sanitize before wrapping them in DeviceClaims.
                String platform = InputSanitizer.sanitize(Build.VERSION.RELEASE);
                String model = InputSanitizer.sanitize(Build.MODEL);
                return new DeviceClaims(platform, model);
            }
            case 9: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                ParcelFileDescriptor tunnelFd = WpnVpnService.tunFd;
                String result = "";
                // Kind 9 returns an empty string unless a tunnel descriptor and a current server
                // are both set and the status text matches modePattern. In that case it returns
                // the match's first capture group.
                if (tunnelFd != null && WpnVpnService.currentServer != null) {
                    PatternHolder pattern = ServerPatterns.modePattern;
                    String statusText = Garledor.status();
                    statusText.getClass();
                    MatchResultImpl match = PatternHolder.find(pattern, statusText);
                    if (match != null) {
                        result = (String) match.groups().get(1);
                    }
                }
                return result;
            }
            case 10: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                if (WpnVpnService.tunFd != null && WpnVpnService.currentServer != null) {
                    // Kind 10 returns milliseconds since connectedAt on the elapsed-realtime
                    // clock, or null when not connected. For example, connectedAt 5000 and
                    // elapsedRealtime 65000 give 60000.
                    return Long.valueOf(SystemClock.elapsedRealtime() - WpnVpnService.connectedAt);
                }
                return null;
            }
            case 11: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                ApiUtils.restartService();
                return UnitValue.ONE;
            }
            case 12: {
                return null;
            }
            case 13: {
                // Kind 13 returns Unix time in whole seconds, because integer division truncates:
                // 1700000000999 ms gives 1700000000.
                return System.currentTimeMillis() / 1000;
            }
            case 14: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                return null;
            }
            case 15: {
                ExecutorService executor = WpnVpnService.singleExecutor;
                return null;
            }
            default: {
                // Any other kind calls resetPending on the current session if there is one, clears
                // the static session, then closes the connection.
                ExtraPanel directController = WpnVpnService.session;
                if (directController != null) {
                    directController.resetPending();
                }
                WpnVpnService.session = null;
                ApiUtils.closeConnection();
                return UnitValue.ONE;
            }
        }
    }
}
