package unnamed;

/**
 * Result of a code login: LoginCompleted, or a ConfirmEvent when it would replace another account.
 */
public abstract class LoginOutcome {
}
