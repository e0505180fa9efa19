/*
 * Names the steps of a consent flow, each with its declaration ordinal.
 */
package unnamed;

public enum ConsentStep {
    CONSENT,
    ACCOUNT,
    SETTINGS,
    STORAGE,
    MOVE,
    OTHER
}
