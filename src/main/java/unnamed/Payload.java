package unnamed;

/**
 * Result of the ru-abroad list fetch: a GivenPayload with the body, or a SentinelValue (NONE for
 * not modified, EMPTY for not found).
 */
public interface Payload {
}
