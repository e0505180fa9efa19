/*
 * Enumerates three action kinds, in declaration order: CONNECT, REDEEM, START.
 */
package unnamed;

public enum ActionType {
    CONNECT,
    REDEEM,
    START;
}
