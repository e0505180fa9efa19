package unnamed;

/** GET ru-direct answered 304 to the ETag we sent: the stored list stays. */
public final class DirectNotModified implements SecretValue {
    public static final DirectNotModified INSTANCE = new DirectNotModified();

    private DirectNotModified() {
    }
}
