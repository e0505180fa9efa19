/*
 * Subscription checks based on an AccessInfo. hasPlan tells whether a monthly price or an offer
 * exists. expiryFor picks the price description: an offer that is still running beats the plain
 * monthly price. endingState uses expiryFor as one of its preconditions and decides whether an
 * ended or ending notice applies.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;

public abstract class SubscriptionRules {
    public static final Duration DAY_LENGTH = Duration.ofHours(24L);
    public static final Duration ENDING_WINDOW = Duration.ofHours(3L);

    public static boolean hasPlan(AccessInfo info) {
        if (info != null) {
            // A null AccessInfo, or one with neither a price nor an offer, has no plan.
            if (info.monthRub == null && info.offer == null) {
                return false;
            }

            return true;
        }

        return false;
    }

    public static TrialStatus endingState(AccessInfo info, Instant now, boolean active, boolean muted, boolean enabled) {
        now.getClass();
        // Every condition must hold, and expiryFor must find a price. Otherwise the result is
        // null.
        if (info != null && active && !muted && enabled && expiryFor(info, now) != null) {
            int ordinal = info.tier.ordinal();
            TrialStatus ended = TrialStatus.ENDED;
            if (ordinal != 1) {
                if (ordinal == 4 && info.trialEnded) {
                    return ended;
                }
            } else {
                Instant endsAt = info.validUntil;
                if (endsAt != null) {
                    if (!endsAt.isAfter(now)) {
                        return ended;
                    }
                    // Example: 10 hours left gives ENDING, 30 hours gives null, and exactly 24
                    // hours still counts as ENDING.
                    if (Duration.between(now, endsAt).compareTo(DAY_LENGTH) <= 0) {
                        return TrialStatus.ENDING;
                    }
                }
            }
        }

        return null;
    }

    public static ApiUtils expiryFor(AccessInfo info, Instant now) {
        info.getClass();
        Integer monthlyRub = info.monthRub;
        now.getClass();
        MonthOffer offer = info.offer;
        // An offer whose end time is not after now is dropped.
        if (offer == null || !offer.until.isAfter(now)) {
            offer = null;
        }

        if (offer != null) {
            // The offer price is paired with the monthly price, which may be null.
            return new TimedExpiry(offer.monthRub, monthlyRub);
        } else {
            return monthlyRub != null ? new MonthPrice(monthlyRub.intValue()) : null;
        }
    }
}
