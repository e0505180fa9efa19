/*
 * Holds a device id, server and rule lists, and optional country and region codes as one value.
 * equals and hashCode compare every field, using VpnHelper.equalsNullSafe for the two codes.
 * toString prints only PackageAnswer(redacted).
 */
package unnamed;

import java.util.ArrayList;

public final class PackageAnswer {
    public final String deviceId;
    public final ArrayList serverList;
    public final ArrayList ruleList;
    public final String countryCode;
    public final String regionCode;

    public PackageAnswer(
            String deviceId,
            ArrayList serverList,
            ArrayList ruleList,
            String countryCode,
            String regionCode) {
        this.deviceId = deviceId;
        this.serverList = serverList;
        this.ruleList = ruleList;
        this.countryCode = countryCode;
        this.regionCode = regionCode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PackageAnswer) {
                PackageAnswer otherData = (PackageAnswer) other;
                // The first three fields of this instance are dereferenced directly, so a null
                // deviceId or list throws NullPointerException here and in hashCode.
                if (deviceId.equals(otherData.deviceId) &&
                        serverList.equals(otherData.serverList) &&
                        ruleList.equals(otherData.ruleList) &&
                        VpnHelper.equalsNullSafe(countryCode, otherData.countryCode)) {
                    if (VpnHelper.equalsNullSafe(regionCode, otherData.regionCode)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = deviceId.hashCode();
        hash = hash * 31 + serverList.hashCode();
        hash = hash * 31 + ruleList.hashCode();
        // Null codes add 0; for example, with all three earlier parts hashing to 0 and both codes
        // null the result is 0.
        hash = hash * 31 + (countryCode == null ? 0 : countryCode.hashCode());
        hash = hash * 31 + (regionCode == null ? 0 : regionCode.hashCode());
        return hash;
    }

    @Override
    public final String toString() {
        return "PackageAnswer(redacted)";
    }
}
