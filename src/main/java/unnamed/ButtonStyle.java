/*
 * Enumerates six visual styles a button can take, from primary to danger.
 */
package unnamed;

public enum ButtonStyle {
    PRIMARY, TONAL, OUTLINE, TEXT, ROW, DANGER
}
