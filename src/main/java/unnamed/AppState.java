/*
 * Holds process-wide state: the lazily created account store, the current session manager, flags
 * polled during a connection, and three single-thread executors that each run their tasks one at a
 * time in submission order. getStore creates the store once, and both isEnabled and reset go
 * through it. download performs a bounded HTTPS GET whose deadline task runs on timer. reset
 * clears external and stored state, then notifies any live session manager.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

public abstract class AppState {
    public static volatile SessionManager sessionManager;
    public static volatile RuAbroadStore accountStore;
    public static volatile boolean initialized;
    /**
     * Monitor taken only for the first creation of accountStore in getStore; because the field is
     * volatile, later callers skip it.
     */
    public static final Object lock = new Object();

    public static final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor();

    public static final ExecutorService fetchExecutor =
            Executors.newSingleThreadExecutor();

    public static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory((byte) 0));

    public static ConnectParams stats = new ConnectParams();
    public static long lastRefreshed = -1L;
    public static final UnitValue unit = new UnitValue((byte) 2);
    /** A transfer_warning confirm is due on the screen; StatusPoller shows it once and clears it. */
    public static volatile boolean transferWarning;

    /** Clears the per-connection flags of the status poll when the service tears down. */
    public static void resetState() {
        initialized = false;
        WpnVpnService.directTaskStarted = false;
    }

    /** Fetches a small HTTPS document of at most 64 KiB; null on any failure or empty body. */
    public static byte[] download(Context context, String str) {
        try {
            // Only https URLs are fetched, and the method also returns null whenever a default
            // CookieHandler is installed.
            if (!str.startsWith("https://") || CookieHandler.getDefault() != null) return null;
            HttpURLConnection c = ApiUtils.openValidatedConnection(context, new URL(str));
            // A DisconnectTask for this connection is scheduled on timer to run after 20 seconds;
            // the finally cancels it without interrupting, so it can only run for a request still
            // open at that point.
            Future sf = timer.schedule(new DisconnectTask(c, (byte) 0), 20000, TimeUnit.MILLISECONDS);
            try {
                c.setRequestMethod("GET");
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(20000);
                c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "wpn");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Connection", "close");
                if (c.getResponseCode() != 200) return null;
                // An announced length over 64 KiB is refused before reading; -1 (unknown length)
                // passes and is capped by the loop instead.
                if (c.getContentLengthLong() > 65536) return null;
                InputStream in = c.getInputStream();
                byte[] byteArray;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] bArr = new byte[8192];
                    while (true) {
                        int read = in.read(bArr);
                        if (read < 0) break;
                        baos.write(bArr, 0, read);
                        // The cap is checked after each write, so a body of exactly 65536 bytes is
                        // kept while 65537 throws out of the loop.
                        if (baos.size() > 65536)
                            throw new AuthException((byte) 2);
                    }
                    byteArray = baos.toByteArray();
                } catch (Throwable th) {
                    // Closes the stream with the original throwable attached, then rethrows it to
                    // the outer handler.
                    VpnHelper.closeWithSuppressed(in, th);
                    throw th;
                }
                if (byteArray.length == 0) byteArray = null;
                in.close();
                return byteArray;
            } finally {
                // Runs on every path, including the early null returns, so the scheduled task is
                // cancelled and the connection dropped whatever happens.
                sf.cancel(false);
                c.disconnect();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isEnabled(Context context) {
        if (getStore(context).getSettings().enabled) {
            return true;
        }
        return false;
    }

    public static RuAbroadStore getStore(Context context) {
        // Reads the volatile once; the second read inside the lock picks up a store that another
        // thread created in the meantime.
        RuAbroadStore appState = accountStore;
        if (appState == null) {
            synchronized (lock) {
                appState = accountStore;
                if (appState == null) {
                    File noBackupFilesDir = context.getApplicationContext().getNoBackupFilesDir();
                    Objects.requireNonNull(noBackupFilesDir);
                    accountStore = new RuAbroadStore(noBackupFilesDir);
                    appState = accountStore;
                }
            }
        }
        return appState;
    }

    public static void reset(Context context) {
        try {
            // Any Throwable from Garledor.clearAbroad is swallowed so that the stored state is
            // still cleared.
            Garledor.clearAbroad();
        } catch (Throwable ignored) {
        }
        try {
            AppState.getStore(context).clearAll();
        } finally {
            SessionManager manager = AppState.sessionManager;
            if (manager != null) {
                manager.generation.incrementAndGet();
                manager.listener.transform(
                        new VpnStateAction(manager, (byte) 1));
            }
        }
    }
}
