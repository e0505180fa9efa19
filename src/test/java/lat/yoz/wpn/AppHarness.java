package lat.yoz.wpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import keystore.AndroidKeyStoreProvider;
import server.BackendServer;
import shadows.DeviceNetwork;

/**
 * Runs MainActivity under Robolectric against the backend stand-in: one server per JVM, a fresh
 * key store per launch, and helpers that let the looper and the refresh thread settle, read the
 * screen's texts and tap its buttons.
 */
public final class AppHarness {
    public static final BackendServer SERVER;

    static {
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("wpn.server.keystore", "target/server.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SERVER = BackendServer.start();
        System.setProperty("wpn.base.url", SERVER.baseUrl());
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHarness() {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class);
        DeviceNetwork.giveInternet(controller.get());
        activity = controller.setup().get();
        settle();
    }

    /** Runs the main looper until the refresh thread has posted its results (at most ~5 s). */
    public void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i >= 3 && !activity.controller.loading) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of the screen, in tree order; buttons are marked [like this]. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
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
            throw new AssertionError("no button \"" + text + "\" on " + texts());
        }
        return found;
    }

    private static Button find(View view, String text) {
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
        button(activity.getString(textRes)).performClick();
        settle();
    }

    public boolean shows(int textRes) {
        String text = activity.getString(textRes);
        for (String t : texts()) {
            if (t.equals(text) || t.equals("[" + text + "]")) {
                return true;
            }
        }
        return false;
    }
}
