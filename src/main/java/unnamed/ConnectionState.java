/*
 * Lists the five connection states: off, connecting, on, held and failed.
 */
package unnamed;

public enum ConnectionState {
    OFF,
    CONNECTING,
    ON,
    HELD,
    FAILED
}
