/*
 * Holds response bytes with an optional type label; toString reveals neither, printing only
 * Given(redacted).
 */
package unnamed;

public final class GivenPayload implements Payload {
    public final byte[] data;
    public final String mimeType;

    public GivenPayload(byte[] data, String mimeType) {
        this.data = data;
        this.mimeType = mimeType;
    }

    @Override
    public final String toString() {
        return "Given(redacted)";
    }
}
