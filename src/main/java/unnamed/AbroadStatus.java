/*
 * Ten card states with no fields or methods; screens pick by ordinal, so inserting or removing a
 * constant shifts every later one.
 */
package unnamed;

/**
 * The abroad card's state, from DialogController.computeState. The order matters: MainScreen picks
 * the status text and colour by ordinal (0 and 5 share the preparing text, 4 and 9 the paid-only
 * text).
 */
public enum AbroadStatus {
    PREPARING,
    OFF,
    ON,
    SERVER_UNAVAILABLE,
    PAID_ONLY,
    UNANSWERED,
    FAILED,
    ENDED,
    STOPPED,
    LIMITED
}
