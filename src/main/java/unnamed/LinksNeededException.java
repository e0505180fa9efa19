/*
 * Checked exception, so callers must catch or declare it. It carries only a message.
 */
package unnamed;

/**
 * The API has no subscription for this account yet (GET subscription answered 404).
 */
public final class LinksNeededException extends Exception {
    public LinksNeededException(String message) {
        super(message);
    }
}
