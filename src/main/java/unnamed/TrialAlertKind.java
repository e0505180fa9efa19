/*
 * Two constants, ENDING then ENDED; entries lists them in that order for TrialAlertStore.save to
 * walk.
 */
package unnamed;

import java.util.List;

/**
 * The trial alerts. The order matters: the alarm's request code is ordinal + 100 and the
 * notification id ordinal + 101. ENDING fires SubscriptionRules.ENDING_WINDOW before the trial
 * ends, ENDED when it has ended.
 */
public enum TrialAlertKind {
    ENDING,
    ENDED;

    public static final List entries = List.of(values());
}
