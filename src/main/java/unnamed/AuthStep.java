/*
 * Names the three signed-out steps that MainScreen can show.
 */
package unnamed;

/** The signed-out step of MainScreen: the welcome screen, the login form or the redeem form. */
public enum AuthStep {
    WELCOME,
    LOGIN,
    REDEEM
}
