/*
 * Checked exception that carries an ErrorCode, whose name becomes the message, plus an int code
 * and an optional retry delay.
 */
package unnamed;

public final class WpnException extends Exception {
    public final ErrorCode type;
    public final int code;
    public final Long retryDelay;

    public WpnException(final ErrorCode authError, final int code, final Long retryDelay) {
        super(authError.name());
        this.type = authError;
        this.code = code;
        this.retryDelay = retryDelay;
    }

    // Bit 2 of the mask selects the default code of 0.
    public WpnException(final ErrorCode authError, final int code, final int mask) {
        // Example: mask 2 gives code 0 whatever code was passed, mask 0 keeps code, and retryDelay
        // is null in both cases.
        this(authError, (mask & 0x2) != 0x0 ? 0 : code, null);
    }
}
