/*
 * A plain shared holder for the stores on one directory. cached is volatile, so a write to it is
 * seen by other threads without taking lock; version has no such mark.
 */
package unnamed;

/**
 * What every RuAbroadStore on one directory shares: the lock, the version that update and clearAll
 * move on (writeIfMatches checks it), and the cached settings.
 */
public final class StoreState {
    /**
     * Created once per holder, so every store sharing this holder synchronizes on the same object.
     */
    public final Object lock = new Object();
    public long version;
    public volatile CacheState cached;
}
