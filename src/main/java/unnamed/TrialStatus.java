/*
 * Two plain constants, with no fields or methods of their own.
 */
package unnamed;

/**
 * The trial banner state from SubscriptionRules.endingState: the trial ends within a day, or has
 * ended. No banner is null.
 */
public enum TrialStatus {
    ENDING,
    ENDED
}
