/*
 * One shared instance marks the outcome, and the private constructor stops any others.
 */
package unnamed;

/** The code login was stored. */
public final class LoginCompleted extends ApiUtils {
    public static final LoginCompleted INSTANCE = new LoginCompleted();

    private LoginCompleted() {
    }
}
