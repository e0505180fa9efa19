/*
 * Enumerates four expiry states: fine, soon, overdue, and a catch-all other.
 */
package unnamed;

public enum ExpiryStatus {
    OK, SOON, OVERDUE, OTHER
}
