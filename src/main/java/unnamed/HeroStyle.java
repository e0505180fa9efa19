/*
 * The three looks of the power button; the enum carries nothing but its constants.
 */
package unnamed;

/**
 * Look of the round power button (ViewFactory.createHeroButton): ON is the accent ring shown while
 * connected, BUSY the grey one while connecting, READY the filled one that invites a tap.
 */
public enum HeroStyle {
    ON,
    BUSY,
    READY
}
