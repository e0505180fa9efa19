/*
 * Seven access states whose only behaviour is the active test, which also decides whether an end
 * date is required.
 */
package unnamed;

import java.util.List;

/**
 * Access state of the account, as GET me reports it in access.state (the lower-case name). The
 * order matters: screens switch on the ordinal.
 */
public enum Tier {
    NONE,
    TRIAL,
    PAID,
    GRACE,
    EXPIRED,
    REVOKED,
    UNKNOWN;

    /**
     * Immutable list of all states in declaration order, so a state's index equals its ordinal.
     */
    public static final List entries = List.of(values());

    /** Trial, paid and grace periods give access. */
    public final boolean isActive() {
        return this == TRIAL || this == PAID || this == GRACE;
    }

    /** A state that gives access runs until a date, which GET me must send. */
    public final boolean requiresUntil() {
        return isActive();
    }
}
