/*
 * A checked exception that carries either a byte group code or a message. The message constructor
 * always sets kind to 0, so kind 0 marks an exception built from text rather than from a group.
 */
package unnamed;

/**
 * A stale or failed store, fetch or package step, handed back to the core through PackageStore and
 * PackageHTTP. kind tells the throwing site's group (1 = abroad cache, 2 = account and package).
 */
public final class AuthException extends Exception {
    public final byte kind;

    public AuthException(byte kind) {
        super();
        this.kind = kind;
    }

    public AuthException(String message) {
        super(message);
        this.kind = 0;
    }
}
