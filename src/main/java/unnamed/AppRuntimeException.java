/*
 * Unchecked exception type carrying an optional message and no extra state.
 */
package unnamed;

public final class AppRuntimeException extends RuntimeException {
    public AppRuntimeException() {
        super();
    }

    public AppRuntimeException(String message) {
        super(message);
    }
}
