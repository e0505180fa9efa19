/*
 * Holds a token whose value toString hides behind a fixed string.
 */
package unnamed;

public final class ReadyState implements AbroadState {
    public final String token;

    public ReadyState(String token) {
        this.token = token;
    }

    @Override
    public final String toString() {
        return "Ready(redacted)";
    }
}
