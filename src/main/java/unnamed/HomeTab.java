/*
 * Names the four tabs that the signed-in main screen can show.
 */
package unnamed;

/** The signed-in tab of MainScreen. INVITE shows the created invite, or the device list until one exists. */
public enum HomeTab {
    HOME,
    DEVICES,
    INVITE,
    REFERRAL
}
