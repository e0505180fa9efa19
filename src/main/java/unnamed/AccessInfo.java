package unnamed;

import java.time.Instant;

/**
 * Account access value. tier and token must be non-null because equals and hashCode dereference
 * them; the other reference fields may be null.
 */
public final class AccessInfo {
    public final Tier tier;
    public final Instant validUntil;
    public final boolean active;
    public final String token;
    public final boolean limited;
    public final Integer deviceLimit;
    public final MonthOffer offer;
    public final Integer daysLeft;
    public final boolean autoRenew;
    public final String label;

    public AccessInfo(Tier tier, Instant validUntil, boolean active, String token, boolean limited, Integer deviceLimit, MonthOffer offer, Integer daysLeft, boolean autoRenew, String label) {
        this.tier = tier;
        this.validUntil = validUntil;
        this.active = active;
        this.token = token;
        this.limited = limited;
        this.deviceLimit = deviceLimit;
        this.offer = offer;
        this.daysLeft = daysLeft;
        this.autoRenew = autoRenew;
        this.label = label;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccessInfo)) return false;
        AccessInfo o = (AccessInfo) other;
        return tier == o.tier && VpnHelper.equalsNullSafe(validUntil, o.validUntil) && active == o.active && token.equals(o.token) && limited == o.limited && VpnHelper.equalsNullSafe(deviceLimit, o.deviceLimit) && VpnHelper.equalsNullSafe(offer, o.offer) && VpnHelper.equalsNullSafe(daysLeft, o.daysLeft) && autoRenew == o.autoRenew && VpnHelper.equalsNullSafe(label, o.label);
    }

    /**
     * Uses the same fields as equals, so equal instances get equal hashes.
     */
    public int hashCode() {
        int result = tier.hashCode() * 31;
        result = result + (validUntil == null ? 0 : validUntil.hashCode());
        result = result * 31 + Boolean.hashCode(active);
        result = result * 31 + token.hashCode();
        result = result * 31 + Boolean.hashCode(limited);
        result = result * 31 + (deviceLimit == null ? 0 : deviceLimit.hashCode());
        result = result * 31 + (offer == null ? 0 : offer.hashCode());
        result = result * 31 + (daysLeft == null ? 0 : daysLeft.hashCode());
        result = result * 31 + Boolean.hashCode(autoRenew);
        result = result * 31 + (label != null ? label.hashCode() : 0);
        return result;
    }

    /**
     * The fixed text keeps the token and other account details out of logs and error messages.
     */
    public String toString() {
        return "AccessInfo(redacted)";
    }
}
