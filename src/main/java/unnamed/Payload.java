package unnamed;

/**
 * Result of the ru-abroad list and ru-direct fetches: a GivenPayload or RedactedPayload with the
 * body, or a SentinelValue (NONE for not modified, EMPTY for not found).
 */
public interface Payload {
}
