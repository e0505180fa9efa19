// Stand-in for the Java side of the Go bridge runtime (go.Seq): touch() loads the native core
// (libgojni, here the C stand-in in stubs/native/gojni.c) and the proxies of native values
// register their references here. Only the members the garledor classes call.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    // refnum -> the proxy that keeps that native value alive.
    private static final Map<Integer, Object> proxies = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /** Empty on purpose: calling it loads this class, and so the native library. */
    public static void touch() {}

    /** A Java proxy that stands for a native value crossing the bridge. */
    public interface Proxy {
        int incRefnum();
    }

    /** Adds one native-side reference to refnum before its proxy crosses to native code. */
    public static synchronized void incGoRef(int refnum, Object proxy) {
        proxies.put(refnum, proxy);
    }

    /** Registers the proxy of a native value so the value stays alive with it. */
    public static synchronized void trackGoRef(int refnum, Object proxy) {
        proxies.put(refnum, proxy);
    }
}
