/*
 * Enumerates two stop reasons, in declaration order: ENDED, STOPPED.
 */
package unnamed;

public enum StopReason {
    ENDED,
    STOPPED;
}
