/*
 * Static entry point to a native library: the static block sets up the Seq runtime and then runs
 * _init, and the native methods behind it take configuration values, byte arrays and callback
 * objects and return strings or handle objects. Callbacks run the other way, through the
 * Protector, Logger, DirectResolver, PackageStore and PackageHTTP interfaces. The nested proxy
 * classes cover the opposite case, where native code implements one of those interfaces and Java
 * holds it only by reference number.
 */
package garledor;

import go.Seq;

public abstract class Garledor {
    /**
     * The class is abstract and its only constructor is private, so it can never be instantiated
     * and serves only as a holder of static members.
     */
    private Garledor() {} // uninstantiable
    
    /**
     * The body is empty, but a call still makes the JVM run the static initializer below; Options,
     * QRPackage and the other handle classes call it so the library is ready before their own
     * native methods run.
     */
    public static void touch() {}
    
    private static native void _init();
    
    static {
        // Seq.touch must come before _init so the Seq runtime is in place before the first native
        // call.
        Seq.touch();
        _init();
    }
    
    /**
     * A static final String constant, so Java inlines this value into any caller at compile time.
     */
    public static final String DefaultAbroadProbeHost = "music.yandex.ru";
    
    public static native void start(String iface, String tunDNS, int mtu, Protector protector, Logger logger);
    
    public static native void stop();
    
    public static native String status();
    
    public static native String probeRoutes(boolean all);
    
    public static native void setNetworkAvailable(boolean available);
    
    public static native void notifyNetworkChanged(boolean available);
    
    public static native String version();
    
    public static native long setMemoryLimit(long mebibytes);
    
    public static native void setDirectResolver(DirectResolver r);

    public static native void setDirectDNS(String server);
    
    public static native void setPackageClock(long unixMillis);
    
    public static native String setAbroadPackage(String channel);
    
    public static native void clearAbroad();
    
    public static native String startTestNode();
    
    public static native void stopTestNodes();
    
    public static native String storedPackage(PackageStore store);
    
    public static native String importPackage(byte[] data, String name, String channel, String mode, PackageStore store);
    
    public static native String checkPackage(byte[] data, String name, String channel, PackageStore store);
    
    public static native String fetchPackage(String route, String name, String channel, String mode, PackageStore store, PackageHTTP http);
    
    public static native String summary(String kind);
    
    public static native String setRuAbroad(byte[] data, String name, String channel, String mode, String source);
    
    public static native String setRuDirect(byte[] data, String name, String channel, String mode, String source);

    public static native String ruDirectStatus();
    
    public static native String verifyUpdateManifest(byte[] data, byte[] signature, long notBeforeSeconds, long notAfterSeconds, String anchorAuthorized);
    
    public static native String currentTunnelInterfaceName();
    
    /**
     * Returns a handle that already wraps a native reference; release it with its close method.
     */
    public static native UpdateRecoveryLease acquireUpdateRecoveryLease();
    
    public static native QRPackage newQRPackage(byte[] data);

    public static native QRReceiver newQRReceiver();
    /**
     * A Java wrapper for a DirectResolver that native code implements. It carries only a reference
     * number, and lookupIP goes straight back to native code; the proxies below follow the same
     * pattern.
     */
    public static final class proxyDirectResolver implements Seq.Proxy, DirectResolver {
        /**
         * Identifies the native object; it is fixed for the wrapper's life and is handed back each
         * time the wrapper crosses into native code.
         */
        private final int refnum;

        /**
         * Adds a native-side reference before returning the number, so the native object stays
         * alive while native code holds it; it returns the same refnum on every call.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers with Seq right away, which ties the native reference to this Java object's
         * lifetime.
         */
        public proxyDirectResolver(int ref) { refnum = ref; Seq.trackGoRef(refnum, this); }

        public native String lookupIP(String host, boolean wantIPv6);
    }
    public static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyLogger(int ref) { refnum = ref; Seq.trackGoRef(refnum, this); }

        public native void log(String line);
    }
    /**
     * Parameters match PackageHTTP.get by position, whatever their names; this override declares
     * no AuthException, which Java allows for an implementing method.
     */
    public static final class proxyPackageHTTP implements Seq.Proxy, PackageHTTP {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyPackageHTTP(int ref) { refnum = ref; Seq.trackGoRef(refnum, this); }

        public native byte[] get(String channel, String route, long offset, long length);
    }
    public static final class proxyPackageStore implements Seq.Proxy, PackageStore {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyPackageStore(int ref) { refnum = ref; Seq.trackGoRef(refnum, this); }

        public native byte[] readState();
        public native void writeState(byte[] state);
    }
    public static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyProtector(int ref) { refnum = ref; Seq.trackGoRef(refnum, this); }

        /**
         * The file descriptor is passed as a plain int, and the boolean comes straight back from
         * native code.
         */
        public native boolean protect(int fd);
    }
}
