package unnamed;

/** GET ru-direct answered 404: there is no list for this account. */
public final class DirectNotFound implements SecretValue {
    public static final DirectNotFound INSTANCE = new DirectNotFound();

    private DirectNotFound() {
    }
}
