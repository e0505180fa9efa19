/*
 * An immutable holder for one fetched package. The byte array is stored as given, not copied, so a
 * caller that changes it later also changes this entry.
 */
package unnamed;

/**
 * A downloaded abroad package with the store version and stamp it was fetched against, so a
 * package for a changed store is not applied.
 */
public final class CacheEntry {
    public final byte[] data;
    public final int version;
    public final long timestamp;

    public CacheEntry(byte[] data, int version, long timestamp) {
        this.data = data;
        this.version = version;
        this.timestamp = timestamp;
    }
}
