/*
 * Creates daemon threads named by kind: 0 gives "abroad-timer", 1 gives "wpn-funnel", and any
 * other value gives "package-timeout". Because they are daemons, these threads never keep the JVM
 * alive on their own.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final byte kind;

    public NamedDaemonThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "abroad-timer");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "wpn-funnel");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "package-timeout");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
