/*
 * Four states a toggle can report: down, on, off or failed.
 */
package unnamed;

public enum ToggleState {
    DOWN,
    ON,
    OFF,
    FAILED
}
