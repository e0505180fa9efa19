/*
 * Tests WpnVpnService from the CONNECT intent the main screen sends: connectIntent signs up on
 * screen and makes the connector queue that intent, and start feeds it to a built service. The
 * tests then read statusText, WpnVpnService.tunFd, the foreground notification and
 * Garledor.status(). Refusals are read back by parsing a copy of DebugLog.entries into a
 * ConsentStep. tearDown stops the service and clears the static VpnHelper.directDnsEnabled so the
 * flag does not carry into later tests.
 */
package lat.yoz.wpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import garledor.Garledor;
import unnamed.AccountState;
import unnamed.ApiUtils;
import unnamed.ConnectionState;
import unnamed.ConsentStep;
import unnamed.DebugLog;
import unnamed.VpnHelper;
import unnamed.TextFormats;

/**
 * WpnVpnService as the app starts it: the CONNECT intent that the main screen sends for a signed-in
 * account, run against the backend and core stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private ServiceController<WpnVpnService> service;

    /**
     * Signs up through the screen, starts its trial there (or leaves it without access) and runs the
     * screen's connect action; returns the CONNECT intent it sent.
     */
    private static Intent connectIntent(boolean trial) {
        // Consent counts as already given, so the connector starts the service instead of asking
        // for consent.
        ShadowVpnService.setPrepareResult(null);
        AppHarness app = new AppHarness();
        app.tap(R.string.welcome_try);
        app.tap(R.string.creds_copy);
        // Unlike MainScreenTest.signUp, no confirmation follows Done here after Copy.
        app.tap(R.string.creds_done);
        if (trial) {
            app.tap(R.string.start_trial);
        }
        // What Connect does once the data disclosure is accepted.
        app.activity.controller.connector.transform(AccountState.sequence.next());
        Intent intent = shadowOf(app.activity).getNextStartedService();
        assertNotNull(app.texts().toString(), intent);
        return intent;
    }

    private WpnVpnService start(Intent intent) {
        // Each start replaces the field, so tearDown stops only the latest service.
        service = Robolectric.buildService(WpnVpnService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    private static ConsentStep lastError() {
        List lines;
        // The entries are copied while holding DebugLog.INSTANCE's monitor and parsed from the
        // copy outside it.
        synchronized (DebugLog.INSTANCE) {
            lines = new ArrayList(DebugLog.entries);
        }
        // Null means no error is logged yet; the tests wait for a non-null value and assert null
        // after a good connect.
        return TextFormats.parseVpnError(lines);
    }

    @After
    public void tearDown() {
        AppHarness.stopVpn(service);
        // The flag is static and set in connectsThenDisconnects; resetting it keeps other tests on
        // the default.
        VpnHelper.directDnsEnabled = false;
    }

    @Test
    public void connectsThenDisconnects() throws Exception {
        WpnVpnService vpn = start(connectIntent(true));
        assertTrue(DebugLog.entries.toString(), AppHarness.await(() -> "connected".equals(vpn.statusText)));
        assertNotNull(WpnVpnService.tunFd);
        // The trial's subscription has two servers; the options carry the tunnel's MTU.
        String status = Garledor.status();
        assertTrue(status, status.contains("\"servers\":2") && status.contains("\"mtu\":1500"));
        Notification shown = shadowOf(vpn).getLastForegroundNotification();
        assertEquals(vpn.getString(R.string.notify_on), shadowOf(shown).getContentText());
        assertNull(lastError());

        // The system tells the registered callback that the underlying network went and came back.
        ConnectivityManager cm = vpn.getSystemService(ConnectivityManager.class);
        // The first registered network callback is taken as the service's; the end of the test
        // checks that stopping removes it.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = cm.getActiveNetwork();
        callback.onAvailable(network);
        callback.onLost(network);
        // These checks run right after the callbacks with no wait, so losing the network moves the
        // core to connecting and its return brings connected back at once.
        assertTrue(Garledor.status().contains("\"status\":\"connecting\""));
        callback.onAvailable(network);
        assertTrue(Garledor.status().contains("\"status\":\"connected\""));
        // The network's resolvers (link-local ones dropped) go to the core where startCore finds no
        // DnsResolver (API < 29) and sets this; Robolectric's API 35 has one.
        VpnHelper.directDnsEnabled = true;
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("192.0.2.53"));
        // One ordinary address and one link-local address; only the first may reach the core.
        link.addDnsServer(InetAddress.getByName("fe80::1"));
        shadowOf(cm).setLinkProperties(network, link);
        callback.onLinkPropertiesChanged(network, link);
        assertTrue(Garledor.status(), Garledor.status().contains("\"directDns\":[\"192.0.2.53\"]"));

        // DISCONNECT is sent through the same controller as a second start command with startId 2.
        service.withIntent(new Intent(vpn, WpnVpnService.class).setAction("lat.yoz.wpn.DISCONNECT")).startCommand(0, 2);
        assertTrue(AppHarness.await(() -> WpnVpnService.tunFd == null));
        // The stop runs on the service's executor: tunFd goes before the core stops.
        assertTrue(AppHarness.await(() -> !Garledor.status().contains("\"status\"")));
        // Stopping must also leave the foreground, stop the service itself and unregister the
        // network callback.
        assertTrue(shadowOf(vpn).isForegroundStopped());
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /**
     * A bot-code login has no links of this phone's yet: the first connect fails for them, home
     * warns of the move, and Continue fetches the links and connects.
     */
    @Test
    public void botCodeAccountConnectsAfterTheTransferWarning() {
        String number = AppHarness.SERVER.createAccount()[0];
        // The account is paid, so access is not what fails the first connect.
        AppHarness.SERVER.setPaid(number, Instant.now().plus(Duration.ofDays(30)));
        AppHarness app = new AppHarness();
        app.tap(R.string.welcome_bot_code);
        app.type(app.activity.controller.botCodeField.getValue(), AppHarness.SERVER.addBotCode(number));
        app.tap(R.string.login_submit);
        ShadowVpnService.setPrepareResult(null);
        app.tap(R.string.connect);
        app.tap(R.string.proceed);
        start(shadowOf(app.activity).getNextStartedService());
        // The screen's 1 s status poll shows the warning.
        assertTrue(DebugLog.entries + " " + app.texts(), AppHarness.await(() -> {
            // Each polling round advances the main looper one second, so the screen's poll runs
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        }));
        assertEquals(app.activity.getString(R.string.transfer_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app.confirm();
        // Continue queues a new CONNECT; peek waits for it without consuming it, so the next line
        // can take it.
        assertTrue(AppHarness.await(() -> shadowOf(app.activity).peekNextStartedService() != null));
        WpnVpnService vpn = start(shadowOf(app.activity).getNextStartedService());
        assertTrue(DebugLog.entries.toString(), AppHarness.await(() -> "connected".equals(vpn.statusText)));
    }

    /** A refused connect logs the reason the screen shows, and brings no tunnel up. */
    @Test
    public void refusedConnectsLogTheirReason() {
        // Consent withdrawn between the tap and the start.
        Intent intent = connectIntent(true);
        // A non-null prepare result means consent is needed again, although the intent was built
        // while it was granted.
        ShadowVpnService.setPrepareResult(new Intent());
        WpnVpnService vpn = start(intent);
        assertTrue(AppHarness.await(() -> lastError() != null));
        assertEquals(ConsentStep.CONSENT, lastError());
        // The refused service stops itself.
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        // The request is released, so the screen shows the failure instead of "connecting".
        assertEquals(ConnectionState.FAILED, ApiUtils.getConnectionState());

        // An account without access.
        start(connectIntent(false));
        assertTrue(AppHarness.await(() -> lastError() != null));
        assertEquals(DebugLog.entries.toString(), ConsentStep.ACCOUNT, lastError());
        assertNull(WpnVpnService.tunFd);

        // The subscription link refuses the download, and no package is stored to fall back on.
        intent = connectIntent(true);
        // failNext makes the next /sub request answer 403 with no_access, after the intent was
        // already built.
        AppHarness.SERVER.failNext("/sub", 403, "no_access");
        start(intent);
        assertTrue(AppHarness.await(() -> lastError() != null));
        assertEquals(DebugLog.entries.toString(), ConsentStep.SETTINGS, lastError());
    }
}
