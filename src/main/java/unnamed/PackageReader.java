/*
 * Serializes reads of the stored package on a lock object that the caller sets.
 */
package unnamed;

/**
 * Reads the stored package for ExtraPanel.refresh: ActionDispatcher kind 7 builds one over the
 * package store, and fetch runs KindedTask kind 2 (check the stored package, then read its status,
 * routes and reserve) one call at a time.
 */
public final class PackageReader {
    public StateStore stateStore;
    /**
     * Must be set before fetch; a null lock makes synchronized throw NullPointerException.
     */
    public Object lock;

    public final PackageAnswer fetch() {
        synchronized (this.lock) {
            // The cast assumes that KindedTask kind 2 returns a PackageAnswer.
            return (PackageAnswer) new KindedTask(this, (byte) 2).get();
        }
    }
}
