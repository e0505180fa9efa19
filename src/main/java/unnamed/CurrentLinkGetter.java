/*
 * Wraps a method reference as a Supplier, and the shared CURRENT_LINK instance returns
 * ApiUtils.getConnectionState() each time get is called.
 */
package unnamed;

public final class CurrentLinkGetter extends MethodReference implements Supplier {
    public static final CurrentLinkGetter CURRENT_LINK = new CurrentLinkGetter(0, ApiUtils.class, "currentLink", "currentLink()Llat/yoz/wpn/Link;", 1);

    @Override
    public final Object get() {
        return ApiUtils.getConnectionState();
    }

    /**
     * The arity, owner class, name, descriptor string and flags go unchanged to MethodReference.
     */
    public CurrentLinkGetter(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
