package unnamed;

/**
 * The GET ru-direct result: RedactedPayload (a new list with its ETag), DirectNotModified or
 * DirectNotFound.
 */
public interface SecretValue {
}
