/*
 * Starts one HTTPS backend per JVM, resets the app's process-wide statics, launches MainActivity
 * with a network and key store, and drives it from the main looper. settle and await alternate
 * looper idling with short sleeps so work finished on other threads can post back. texts, button
 * and find walk the view tree depth first, and tap and answer click and settle in one step.
 */
package lat.yoz.wpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import keystore.AndroidKeyStoreProvider;
import server.BackendServer;
import shadows.DeviceNetwork;
import shadows.PasswordManager;
import unnamed.AccountState;
import unnamed.AppState;
import unnamed.DeviceIdStore;
import unnamed.ServiceLocator;
import unnamed.SettingsStore;
import unnamed.FunnelReporter;
import unnamed.VpnHelper;

/**
 * Runs MainActivity under Robolectric against the backend stand-in: one server per JVM, a fresh
 * key store per launch, and helpers that let the looper and the refresh thread settle, read the
 * screen's texts and tap its buttons.
 */
public final class AppHarness {
    public static final BackendServer SERVER;

    static {
        // Points the JVM trust store at the server's PKCS12 file, target/server.p12 unless
        // wpn.server.keystore names another, so HTTPS calls to the local server are accepted.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("wpn.server.keystore", "target/server.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SERVER = BackendServer.start();
        // Set after start so the app reads this server's actual base URL.
        System.setProperty("wpn.base.url", SERVER.baseUrl());
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHarness() {
        // Order matters: statics are reset first, then the key store and password shadows are
        // installed and the network given, all before setup() runs the activity's lifecycle.
        freshProcess();
        AndroidKeyStoreProvider.install();
        PasswordManager.install();
        controller = Robolectric.buildActivity(MainActivity.class);
        // Given on controller.get(), before setup(), so onCreate already sees a connection.
        DeviceNetwork.giveInternet(controller.get());
        activity = controller.setup().get();
        settle();
    }

    /**
     * Robolectric keeps the app's classes, and so their statics, from one test to the next: each
     * launch starts as a new process would, with the per-process singletons (which hold the last
     * test's application and files) and the pending requests empty.
     */
    private static void freshProcess() {
        AccountState.accountService = null;
        AccountState.currentAccount = null;
        AccountState.pendingInvite = null;
        AccountState.pendingConfirm = null;
        // One chained assignment clears all three flags.
        AccountState.accountMoved = AccountState.deviceLimitReached = AppState.transferWarning = false;
        AccountState.sequence.pending = null;
        ServiceLocator.sharedInstance = null;
        VpnHelper.appState = null;
        VpnHelper.settingsCache = null;
        AppState.sessionManager = null;
        AppState.accountStore = null;
        AppState.initialized = false;
        DeviceIdStore.instance = null;
        SettingsStore.scheduled = null;
        FunnelReporter.seenKeys.clear();
        FunnelReporter.provider = null;
    }

    /** Runs the main looper until the refresh thread has posted its results (at most ~5 s). */
    public void settle() {
        // At most 50 rounds of idle plus a 100 ms sleep. The first four rounds never stop early;
        // after that it stops once the controller is no longer loading.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i >= 3 && !activity.controller.loading) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the final idle skipped.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // One last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the tunnel a test's service left up, and the core. */
    public static void stopVpn(org.robolectric.android.controller.ServiceController<WpnVpnService> service) {
        // A tunnel file descriptor marks a tunnel still up; garledor.Garledor.stop() runs in every
        // case.
        if (WpnVpnService.tunFd != null && service != null) {
            service.get().stopVpn();
        }
        garledor.Garledor.stop();
    }

    /** Runs the main looper until the condition holds (work still running off it) or ~10 s pass. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        // Up to 100 rounds of about 100 ms; false means time ran out or the thread was
        // interrupted, and the caller asserts on it.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The visible texts of the screen, in tree order; buttons are marked [like this]. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Button extends TextView, so buttons are caught here and bracketed; empty texts
                // are left out.
                out.add(view instanceof Button ? "[" + text + "]" : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public Button button(String text) {
        Button found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            // The message lists the visible texts to show what the screen held.
            throw new AssertionError("no button \"" + text + "\" on " + texts());
        }
        return found;
    }

    private static Button find(View view, String text) {
        // Returns the first match in depth-first order; contentEquals compares characters, so a
        // styled text still matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = find(group.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Taps the button with this text (a string resource) and lets the screen settle. */
    public void tap(int textRes) {
        // The string is resolved through the activity, so its locale decides the expected text.
        button(activity.getString(textRes)).performClick();
        settle();
    }

    /** Types into a field (the screen's own EditText) as the user would. */
    public void type(Object field, String text) {
        ((EditText) field).setText(text);
    }

    /** Taps the latest dialog's button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE) and settles. */
    public void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so isShowing is checked as well.
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog on " + texts());
        }
        dialog.getButton(which).performClick();
        settle();
    }

    public void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The first visible text that matches the regex, or an AssertionError. */
    public String find(String regex) {
        for (String t : texts()) {
            // String.matches needs the regex to match the whole text, not just part of it.
            if (t.matches(regex)) {
                return t;
            }
        }
        throw new AssertionError("no text like " + regex + " on " + texts());
    }

    public boolean shows(int textRes) {
        String text = activity.getString(textRes);
        for (String t : texts()) {
            // Accepts the text as a plain label or in its bracketed button form.
            if (t.equals(text) || t.equals("[" + text + "]")) {
                return true;
            }
        }
        return false;
    }
}
