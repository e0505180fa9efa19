/*
 * Immutable value record for a device entry, with equals, hashCode and toString based on its
 * values. id, kind and addedAt are compared with plain equals and hashed directly, so a null in
 * any of them makes equals or hashCode throw NullPointerException. platform, osVersion and model
 * may be null: they go through VpnHelper.equalsNullSafe and hash as 0.
 */
package unnamed;

import java.time.Instant;

public final class DeviceRecord {
    public final String id;
    public final String kind;
    public final String platform;
    public final String osVersion;
    public final String model;
    public final Instant addedAt;

    public DeviceRecord(String id, String kind, String platform, String osVersion, String model, Instant addedAt) {
        this.id = id;
        this.kind = kind;
        this.platform = platform;
        this.osVersion = osVersion;
        this.model = model;
        this.addedAt = addedAt;
    }

    /**
     * Compares field by field in declaration order and returns false at the first mismatch; the
     * same instance is equal without any checks.
     */
    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof DeviceRecord)) {
                return false;
            }
            DeviceRecord that = (DeviceRecord) other;
            if (!this.id.equals(that.id)) {
                return false;
            }
            if (!this.kind.equals(that.kind)) {
                return false;
            }
            if (!VpnHelper.equalsNullSafe(this.platform, that.platform)) {
                return false;
            }
            if (!VpnHelper.equalsNullSafe(this.osVersion, that.osVersion)) {
                return false;
            }
            if (!VpnHelper.equalsNullSafe(this.model, that.model)) {
                return false;
            }
            return this.addedAt.equals(that.addedAt);
        }
        return true;
    }

    /**
     * Folds the same six fields equals uses as
     * ((((id*31+kind)*31+platform)*31+osVersion)*31+model)*31+addedAt, with null strings counted
     * as 0. int overflow wraps silently, and equal records get equal hashes.
     */
    @Override
    public final int hashCode() {
        int result = this.id.hashCode();
        int result2 = (result * 31) + this.kind.hashCode();
        String str = this.platform;
        int result3 = (result2 * 31) + (str == null ? 0 : str.hashCode());
        String str2 = this.osVersion;
        int result4 = (result3 * 31) + (str2 == null ? 0 : str2.hashCode());
        String str3 = this.model;
        return (((result4 * 31) + (str3 != null ? str3.hashCode() : 0)) * 31) + this.addedAt.hashCode();
    }

    /**
     * Prints every field, with null ones written as "null".
     */
    @Override
    public final String toString() {
        return "Device(id=" + this.id + ", kind=" + this.kind + ", platform=" + this.platform + ", osVersion=" + this.osVersion + ", model=" + this.model + ", addedAt=" + this.addedAt + ")";
    }
}
