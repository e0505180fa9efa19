/*
 * Value object holding a primary link, three other links and an autoRenew flag. The constructor
 * throws IllegalArgumentException when validation fails, so every instance that exists has passed
 * ApiUtils.isValidHttpsUrl. equals and hashCode cover all five fields. toString prints no link
 * text.
 */
package unnamed;

import java.util.ArrayList;

public final class SubscriptionLinks {
    public final String primaryLink;
    public final String secondaryLink;
    public final String tertiaryLink;
    public final String fallbackLink;
    public final boolean autoRenew;

    public SubscriptionLinks(String primaryLink, String secondaryLink, String tertiaryLink, String fallbackLink, boolean autoRenew) {
        this.primaryLink = primaryLink;
        this.secondaryLink = secondaryLink;
        this.tertiaryLink = tertiaryLink;
        this.fallbackLink = fallbackLink;
        this.autoRenew = autoRenew;
        // The primary link and every other link that is given must be valid.
        if (ApiUtils.isValidHttpsUrl(primaryLink)) {
            ArrayList links = ListUtil.listOfNotNull(new String[]{secondaryLink, tertiaryLink, fallbackLink});
            boolean allValid = true;
            // Stops at the first invalid link, since one failure is enough to reach the throw.
            for (Object link : links) {
                if (!ApiUtils.isValidHttpsUrl((String) link)) {
                    allValid = false;
                    break;
                }
            }
            if (allValid) {
                return;
            }
        }
        // Reached when the primary link fails, or when any collected link fails. The fields are
        // already assigned, but the object never leaves the constructor.
        throw new IllegalArgumentException("Failed requirement.");
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            // The three other links are compared with equalsNullSafe. primaryLink is compared with
            // a direct equals call.
            return (other instanceof SubscriptionLinks) && this.primaryLink.equals(((SubscriptionLinks) other).primaryLink) && VpnHelper.equalsNullSafe(this.secondaryLink, ((SubscriptionLinks) other).secondaryLink) && VpnHelper.equalsNullSafe(this.tertiaryLink, ((SubscriptionLinks) other).tertiaryLink) && VpnHelper.equalsNullSafe(this.fallbackLink, ((SubscriptionLinks) other).fallbackLink) && this.autoRenew == ((SubscriptionLinks) other).autoRenew;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, using 0 for a null link, so
        // equal instances hash equally. With only the primary link set, the result is p*31^4 +
        // Boolean.hashCode(autoRenew), which is 1231 for true and 1237 for false. Overflow wraps
        // silently.
        int result = this.primaryLink.hashCode() * 31;
        String secondary = this.secondaryLink;
        int withSecondary = (result + (secondary == null ? 0 : secondary.hashCode())) * 31;
        String tertiary = this.tertiaryLink;
        int withTertiary = (withSecondary + (tertiary == null ? 0 : tertiary.hashCode())) * 31;
        String fallback = this.fallbackLink;
        return Boolean.hashCode(this.autoRenew) + ((withTertiary + (fallback != null ? fallback.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        return "SubscriptionLinks(redacted)";
    }
}
