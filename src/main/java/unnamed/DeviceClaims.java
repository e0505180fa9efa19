/*
 * Value pair of platform and model text with null-tolerant, content-based equality and hashing.
 */
package unnamed;

public final class DeviceClaims {
    public final String platform;
    public final String model;

    public DeviceClaims(String platform, String model) {
        this.platform = platform;
        this.model = model;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeviceClaims)) return false;
        DeviceClaims o = (DeviceClaims) other;
        return VpnHelper.equalsNullSafe(platform, o.platform) && VpnHelper.equalsNullSafe(model, o.model);
    }

    public int hashCode() {
        // 803262031 is the hash of the fixed platform name "Android"
        int result = 803262031 * 31;
        result = result + (platform == null ? 0 : platform.hashCode());
        result = result * 31;
        return result + (model == null ? 0 : model.hashCode());
    }

    public String toString() {
        return "DeviceClaims(platform=Android, osVersion=" + platform + ", model=" + model + ")";
    }
}
