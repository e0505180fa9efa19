/*
 * Immutable value holding an account's access details: tier, expiry, trial and limit flags,
 * pricing, offer, bonus days and first country. Field-wise equals and hashCode let two instances
 * with the same contents stand in for each other as map keys or in change checks, while toString
 * hides every field.
 */
package unnamed;

import java.time.Instant;

/**
 * Account access value. tier and cardNumber must be non-null because equals and hashCode dereference
 * them; the other reference fields may be null.
 */
public final class AccessInfo {
    /**
     * All fields are public and final, so an instance cannot change after construction; any change
     * means building a new instance.
     */
    public final Tier tier;
    public final Instant validUntil;
    public final boolean trialAvailable;
    public final String cardNumber;
    public final boolean limited;
    public final Integer monthRub;
    public final MonthOffer offer;
    public final Integer bonusDays;
    public final boolean trialEnded;
    public final String firstCountry;

    public AccessInfo(Tier tier, Instant validUntil, boolean trialAvailable, String cardNumber, boolean limited, Integer monthRub, MonthOffer offer, Integer bonusDays, boolean trialEnded, String firstCountry) {
        this.tier = tier;
        this.validUntil = validUntil;
        this.trialAvailable = trialAvailable;
        this.cardNumber = cardNumber;
        this.limited = limited;
        this.monthRub = monthRub;
        this.offer = offer;
        this.bonusDays = bonusDays;
        this.trialEnded = trialEnded;
        this.firstCountry = firstCountry;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccessInfo)) return false;
        AccessInfo o = (AccessInfo) other;
        // tier is compared by reference and cardNumber with a plain equals, so both must be set;
        // the nullable fields go through equalsNullSafe, where two nulls count as equal.
        return tier == o.tier && VpnHelper.equalsNullSafe(validUntil, o.validUntil) && trialAvailable == o.trialAvailable && cardNumber.equals(o.cardNumber) && limited == o.limited && VpnHelper.equalsNullSafe(monthRub, o.monthRub) && VpnHelper.equalsNullSafe(offer, o.offer) && VpnHelper.equalsNullSafe(bonusDays, o.bonusDays) && trialEnded == o.trialEnded && VpnHelper.equalsNullSafe(firstCountry, o.firstCountry);
    }

    public int hashCode() {
        // Standard 31-multiplier fold over the fields in the same order as equals; each null field
        // adds 0, so instances that are equal under equals always get the same hash.
        int result = tier.hashCode() * 31;
        result = result + (validUntil == null ? 0 : validUntil.hashCode());
        result = result * 31 + Boolean.hashCode(trialAvailable);
        result = result * 31 + cardNumber.hashCode();
        result = result * 31 + Boolean.hashCode(limited);
        result = result * 31 + (monthRub == null ? 0 : monthRub.hashCode());
        result = result * 31 + (offer == null ? 0 : offer.hashCode());
        result = result * 31 + (bonusDays == null ? 0 : bonusDays.hashCode());
        result = result * 31 + Boolean.hashCode(trialEnded);
        result = result * 31 + (firstCountry != null ? firstCountry.hashCode() : 0);
        return result;
    }

    /**
     * The fixed text keeps the card number and other account details out of logs and error messages.
     */
    public String toString() {
        return "AccessInfo(redacted)";
    }
}
