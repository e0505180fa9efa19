/*
 * Runs one of three background jobs, chosen by kind, with first and second as its arguments. Kind
 * 0 sends a logout request for the confirmed account. Kind 1 records a funnel event by creating a
 * marker file. Any other kind stops the VPN service if its connection id still matches. Exceptions
 * in kinds 0 and 1 are caught and dropped, so those jobs end quietly on failure.
 */
package unnamed;

import android.content.Context;

import java.io.File;

import lat.yoz.wpn.WpnVpnService;

public final class DispatchRunnable implements Runnable {

    public final byte kind;

    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainScreen screen = (MainScreen) first;
                ConfirmEvent event = (ConfirmEvent) second;
                try {
                    AccountService accountService = (AccountService) screen.accountServiceSource.get();
                    LoginResult payload = event.action;
                    // Holding the service's lock keeps the logout from overlapping other requests
                    // made under it; 204 is passed as the expected status.
                    synchronized (accountService.lock) {
                        try {
                            SubscriptionClient.requestJsonWithDefaults(accountService.apiClient, "POST", "logout", 204, payload.deviceKey, null, 16);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e2) {
                }
                return;
            }
            case 1: {
                Context context = (Context) first;
                FunnelEvent event2 = (FunnelEvent) second;
                try {
                    ConnectParams provider = FunnelReporter.provider;
                    // The provider is built on first use as a pair of a resolver over the
                    // no-backup "funnel" directory and a kind-11 dispatcher, then cached in
                    // FunnelReporter for later runs.
                    if (provider == null) {
                        provider = new ConnectParams(new RuDirectResolver(new File(context.getNoBackupFilesDir(), "funnel"), (byte) 4), new StatelessDispatcher((byte) 11));
                        FunnelReporter.provider = provider;
                    }
                    try {
                        File dir = (File) ((RuDirectResolver) provider.first).target;
                        // createNewFile returns false when the marker already exists, so each
                        // group, or the key when group is null, is dispatched once. For example,
                        // two events sharing a group dispatch only the first one's key.
                        if ((dir.isDirectory() || dir.mkdirs())
                                && new File(dir, event2.group != null ? event2.group : event2.key).createNewFile()) {
                            ((StatelessDispatcher) provider.second).transform(event2.key);
                        }
                    } catch (Exception e) {
                    }
                } catch (Throwable th) {
                }
                return;
            }
            default: {
                ConnectParams params = (ConnectParams) first;
                WpnVpnService service = (WpnVpnService) second;
                // params holds (connectId, startId). The foreground notification is removed only
                // when params is non-null, the service's connectId still equals the stored id, and
                // stopSelfResult accepts the start id. Flag 1 is STOP_FOREGROUND_REMOVE.
                if (params != null && service.connectId == ((Number) params.first).longValue() && service.stopSelfResult(((Number) params.second).intValue())) {
                    service.stopForeground(1);
                    return;
                }
                return;
            }
        }
    }

    public DispatchRunnable(Object first, Object second, byte kind2) {
        this.kind = kind2;
        this.first = first;
        this.second = second;
    }
}
