/*
 * Mutable holder pairing an integer value with a DirectCardState entry.
 */
package unnamed;

public final class SubscriptionStatus {
    public int value;
    public DirectCardState entry;
}
