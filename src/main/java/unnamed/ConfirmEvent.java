/*
 * Holds a confirmation text with its LoginResult callback; toString prints a fixed placeholder
 * instead of the text.
 */
package unnamed;

public final class ConfirmEvent extends ApiUtils {
    public final LoginResult action;
    public final String text;

    public ConfirmEvent(String str, LoginResult cb) {
        this.text = str;
        this.action = cb;
    }

    @Override
    public final String toString() {
        return "Confirm(redacted)";
    }
}
