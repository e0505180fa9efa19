/*
 * Enumerates eleven navigation destinations, and their ordinals follow declaration order from
 * BACKUP to HOME.
 */
package unnamed;

public enum Destination {
    BACKUP,
    SPLASH,
    DISCLOSURE,
    BOT,
    LOGIN,
    REDEEM,
    WELCOME,
    INVITE,
    DEVICES,
    REFERRAL,
    HOME;

    Destination() {
    }
}
