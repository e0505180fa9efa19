/*
 * Four reply outcomes; their declared order fixes each ordinal.
 */
package unnamed;

public enum ReplyCode {
    COUNTRY,
    UNAVAILABLE,
    ERROR,
    TIMEOUT;
}
