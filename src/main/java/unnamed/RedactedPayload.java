/*
 * Holds a byte array and a label as a Payload whose toString always returns a fixed placeholder,
 * so converting it to a string never shows either value.
 */
package unnamed;

public final class RedactedPayload implements Payload {
    public final byte[] data;
    public final String label;

    public RedactedPayload(byte[] data, String label) {
        this.data = data;
        this.label = label;
    }

    @Override
    public final String toString() {
        return "Given(redacted)";
    }
}
