/*
 * Immutable value holding a referral link and seven integer counters. Equality, hashing and the
 * text form all cover the same eight fields, so two referrals with equal fields are
 * interchangeable as map keys.
 */
package unnamed;

public final class Referral {
   public final int connected;
   public final int days;
   public final int friendTrialDays;
   public final String link;
   public final int paid;
   public final int paidBonusDays;
   public final int joinBonusDays;
   public final int invited;

   /**
    * Arguments are stored as given with no range checks. The link must be non-null, because equals
    * and hashCode call methods on it.
    */
   public Referral(String link, int friendTrialDays, int joinBonusDays, int paidBonusDays, int invited, int connected, int paid, int days) {
      this.link = link;
      this.friendTrialDays = friendTrialDays;
      this.joinBonusDays = joinBonusDays;
      this.paidBonusDays = paidBonusDays;
      this.invited = invited;
      this.connected = connected;
      this.paid = paid;
      this.days = days;
   }

   @Override
   public final boolean equals(Object other) {
      if(this != other) {
         if(other instanceof Referral) {
            Referral referral = (Referral)other;
            // Link is compared by content and the counters by value; the first field that differs
            // decides false.
            if(!this.link.equals(referral.link) || this.friendTrialDays != referral.friendTrialDays || this.joinBonusDays != referral.joinBonusDays || this.paidBonusDays != referral.paidBonusDays || this.invited != referral.invited || this.connected != referral.connected || this.paid != referral.paid || this.days != referral.days) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      int linkHash = this.link.hashCode();
      int friendTrialHash = Integer.hashCode(this.friendTrialDays);
      int joinBonusHash = Integer.hashCode(this.joinBonusDays);
      int paidBonusHash = Integer.hashCode(this.paidBonusDays);
      int invitedHash = Integer.hashCode(this.invited);
      int connectedHash = Integer.hashCode(this.connected);
      int paidHash = Integer.hashCode(this.paid);
      // Folds the fields with factor 31 in the order link, friendTrialDays, joinBonusDays,
      // paidBonusDays, invited, connected, paid, days. With every counter 0 and a link hash h, the
      // result is h*31^7 in wrapping int arithmetic.
      return (paidHash + (connectedHash + (invitedHash + (paidBonusHash + (joinBonusHash + (friendTrialHash + linkHash * 31) * 31) * 31) * 31) * 31) * 31) * 31 + Integer.hashCode(this.days);
   }

   @Override
   public final String toString() {
      // Gives, for example, "Referral(link=X, friendTrialDays=3, joinBonusDays=1, paidBonusDays=7,
      // invited=0, connected=0, paid=0, days=0)".
      StringBuilder builder = new StringBuilder("Referral(link=");
      builder.append(this.link);
      builder.append(", friendTrialDays=");
      builder.append(this.friendTrialDays);
      builder.append(", joinBonusDays=");
      builder.append(this.joinBonusDays);
      builder.append(", paidBonusDays=");
      builder.append(this.paidBonusDays);
      builder.append(", invited=");
      builder.append(this.invited);
      builder.append(", connected=");
      builder.append(this.connected);
      builder.append(", paid=");
      builder.append(this.paid);
      builder.append(", days=");
      builder.append(this.days);
      builder.append(")");
      return builder.toString();
   }
}
