/*
 * Holds the counter names in the same order as Referral's constructor arguments after link. It
 * also holds a pattern for a Telegram bot start link that carries an r_ token of 11 characters.
 */
package unnamed;

import java.util.List;

public abstract class ReferralPatterns {
   public static final List referralFields = ListUtil.listOf(new String[]{"friendTrialDays", "joinBonusDays", "paidBonusDays", "invited", "connected", "paid", "days"});
   public static final PatternHolder linkPattern = new PatternHolder("https://t\\.me/[A-Za-z0-9_]{5,32}\\?start=r_[A-Za-z0-9_-]{11}");
}
