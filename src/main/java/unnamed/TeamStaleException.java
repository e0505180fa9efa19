package unnamed;

/**
 * The team reply belongs to a device key that is no longer stored, so it is dropped.
 */
public final class TeamStaleException extends RuntimeException {
    public TeamStaleException(String message) {
        super(message);
    }
}
