/*
 * Writes to version and accountNumber go through the object's lock; current() and the volatile
 * fields are read without it.
 */
package unnamed;

/**
 * The screen's account state shared through ServiceLocator.store. version moves on at every login
 * start and every clear, so a refresh that read an older version does not store its account number
 * over a newer state.
 */
public final class UiStateStore {
    public volatile long version;
    /** The account number of the last refresh whose version still matched. */
    public volatile String accountNumber;

    /** Starts a new login: later results of older refreshes no longer match. */
    public final synchronized long startLogin() {
        // The lock makes the increment atomic; volatile alone would let two concurrent logins get
        // the same version.
        version += 1L;
        return version;
    }

    public final synchronized void reset() {
        accountNumber = null;
        version += 1L;
    }

    public final void clear() {
        reset();
    }

    public final String current() {
        return accountNumber;
    }
}
