package unnamed;

/**
 * The message is the ErrorCode constant name, so code must not be null. timestamp may be null.
 */
public final class StatusException extends Exception {
    public final ErrorCode code;
    public final Long timestamp;

    public StatusException(ErrorCode code, Long timestamp) {
        super(code.name());
        this.code = code;
        this.timestamp = timestamp;
    }
}
