/*
 * Immutable record of a device's current key plus optional pending and previous keys, each with an
 * Instant. The main constructor checks every rule up front and throws
 * IllegalArgumentException("Failed requirement.") on the first one broken, so any instance that
 * exists satisfies them all. withPending and the flag constructor also go through it. toString
 * hides all values, while equals and hashCode cover all six fields.
 */
package unnamed;

import java.time.Instant;

public final class DeviceKeys {
    public final String current;
    public final Instant expiresAt;
    public final String pending;
    public final Instant pendingAt;
    public final String previous;
    public final Instant previousExpiresAt;

    public DeviceKeys(String current, Instant expiresAt, String pending, Instant pendingAt, String previous, Instant previousExpiresAt) {
        boolean nullReference;
        boolean noPendingAt;
        boolean notNullReference;
        boolean notNullReference2;
        boolean notNullReference3;
        this.current = current;
        this.expiresAt = expiresAt;
        this.pending = pending;
        this.pendingAt = pendingAt;
        this.previous = previous;
        this.previousExpiresAt = previousExpiresAt;
        // The rules, in order: current passes isValidDeviceKey; pending and previous are each null
        // or valid; pending and pendingAt are both set or both null; previousExpiresAt needs a
        // previous key; no two of the non-null keys are equal.
        boolean validDeviceKey = ApiUtils.isValidDeviceKey(current);
        if (validDeviceKey) {
            if (pending != null) {
                notNullReference3 = true;
            } else {
                notNullReference3 = false;
            }
            if (!notNullReference3 || ApiUtils.isValidDeviceKey(pending)) {
                if (previous != null) {
                    notNullReference2 = true;
                } else {
                    notNullReference2 = false;
                }
                if (!notNullReference2 || ApiUtils.isValidDeviceKey(previous)) {
                    if (pending == null) {
                        nullReference = true;
                    } else {
                        nullReference = false;
                    }
                    if (pendingAt == null) {
                        noPendingAt = true;
                    } else {
                        noPendingAt = false;
                    }
                    // Example: a pending key set with pendingAt null gives false against true
                    // here, so it throws.
                    if (nullReference == noPendingAt) {
                        if (previous != null) {
                            notNullReference = true;
                        } else {
                            notNullReference = false;
                        }
                        if (notNullReference || previousExpiresAt == null) {
                            // Duplicates are found by comparing the count of distinct non-null
                            // keys with their plain count: current "k1" with pending "k1" gives 1
                            // against 2 and throws.
                            if (ListUtil.distinct(ListUtil.listOfNotNull(current, pending, previous)).size() == ListUtil.listOfNotNull(current, pending, previous).size()) {
                                return;
                            }
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
                throw new IllegalArgumentException("Failed requirement.");
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /** Flags 16 and 32 leave out the previous key and its expiry; no pending key is set. */
    public DeviceKeys(String str, Instant instant, String str2, Instant instant2, int i) {
        // Example: flag 16 alone with a non-null instant2 drops previous but keeps
        // previousExpiresAt, which breaks the rule that an expiry needs a previous key; flag 48
        // drops both.
        this(str, instant, null, null, (i & 16) != 0 ? null : str2, (i & 32) != 0 ? null : instant2);
    }

    @Override
    public String toString() {
        return "DeviceKeys(redacted)";
    }

    @Override
    public int hashCode() {
        // current is dereferenced without a null check; each of the other five fields counts as 0
        // when null, and every step multiplies by 31.
        int currenthashCode = this.current.hashCode() * 31;
        Instant expiresAt = this.expiresAt;
        int i = 0;
        int hashCode = (currenthashCode + (expiresAt == null ? 0 : expiresAt.hashCode())) * 31;
        String str = this.pending;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        Instant instant = this.pendingAt;
        int hashCode3 = (hashCode2 + (instant == null ? 0 : instant.hashCode())) * 31;
        String str2 = this.previous;
        int hashCode4 = (hashCode3 + (str2 == null ? 0 : str2.hashCode())) * 31;
        Instant instant2 = this.previousExpiresAt;
        if (instant2 != null) {
            i = instant2.hashCode();
        }
        return hashCode4 + i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceKeys)) {
            return false;
        }
        DeviceKeys deviceKeys = (DeviceKeys) obj;
        // Compares the same six fields as hashCode, null-safely, so equal objects hash alike.
        if (!VpnHelper.equalsNullSafe(this.current, deviceKeys.current) || !VpnHelper.equalsNullSafe(this.expiresAt, deviceKeys.expiresAt) || !VpnHelper.equalsNullSafe(this.pending, deviceKeys.pending) || !VpnHelper.equalsNullSafe(this.pendingAt, deviceKeys.pendingAt) || !VpnHelper.equalsNullSafe(this.previous, deviceKeys.previous) || !VpnHelper.equalsNullSafe(this.previousExpiresAt, deviceKeys.previousExpiresAt)) {
            return false;
        }
        return true;
    }

    /**
     * Keeps current and previous and replaces pending and its time. A null key with a non-null
     * time throws, as does a key equal to current or previous.
     */
    public static DeviceKeys withPending(DeviceKeys keys, String key, Instant at) {
        return new DeviceKeys(keys.current, keys.expiresAt, key, at, keys.previous, keys.previousExpiresAt);
    }
}
