/*
 * Checked exception that keeps a NewAccount in detail, with message ACCOUNT_KEY_NOT_SAVED.
 */
package unnamed;

public final class AccountKeyNotSavedException extends Exception {
    public final NewAccount detail;
    public AccountKeyNotSavedException(NewAccount detail) { super("ACCOUNT_KEY_NOT_SAVED"); this.detail = detail; }
}
