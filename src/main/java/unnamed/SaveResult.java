/*
 * Outcomes of a credential save. ActionDispatcher kind 6 shows a toast for each outcome except
 * CANCELLED.
 */
package unnamed;

public enum SaveResult {
    SAVED,
    CANCELLED,
    UNAVAILABLE,
    FAILED
}
