package unnamed;

/**
 * The message is the AuthError constant name, so code must not be null. timestamp may be null.
 */
public final class StatusException extends Exception {
    public final AuthError code;
    public final Long timestamp;

    public StatusException(AuthError code, Long timestamp) {
        super(code.name());
        this.code = code;
        this.timestamp = timestamp;
    }
}
