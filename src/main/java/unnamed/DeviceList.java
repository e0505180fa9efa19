/*
 * Value object pairing an optional device limit with a device list, with equality, hashing and
 * text built from both fields.
 */
package unnamed;

import java.util.ArrayList;

public final class DeviceList {
    public final Integer limit;
    public final ArrayList devices;

    public DeviceList(Integer limit, ArrayList devices) {
        this.limit = limit;
        this.devices = devices;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof DeviceList) {
            DeviceList that = (DeviceList)other;
            // The limit is compared null-safely, but devices is dereferenced directly, so equals
            // and hashCode need a non-null devices list.
            return VpnHelper.equalsNullSafe(this.limit, that.limit) && this.devices.equals(that.devices);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        Integer limit = this.limit;
        // A null limit hashes as 0; for example, limit 5 gives 155, which is then added to the
        // devices hash.
        int hash = (limit == null ? 0 : limit.hashCode()) * 31;
        return this.devices.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "DeviceList(limit=" + this.limit + ", devices=" + this.devices + ")";
    }
}
