/*
 * Four setup steps, declared in the order SWITCH, CONSENT, APPLY, NONE.
 */
package unnamed;

public enum SetupStep {
    SWITCH,
    CONSENT,
    APPLY,
    NONE,
}
