/*
 * Unchecked, so writeState can throw it without declaring it. The message is fixed and does not
 * contain the size.
 */
package unnamed;

/** A package-store state that is empty or over 1 MiB, refused by StateStore.writeState. */
public final class InvalidPayloadException extends RuntimeException {
    public InvalidPayloadException() {
        super("invalid package state size");
    }
}
