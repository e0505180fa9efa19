package unnamed;

/** Confirmed login with a number and a secret: POST login (ApiTask kind 3) through a refresh. */
public final class TransferTask implements Supplier {
    public final MainScreen screen;
    public final String number;
    public final String secret;
    public final byte kind;

    public TransferTask(MainScreen screen, String number, String secret, byte kind) {
        this.screen = screen;
        this.number = number;
        this.secret = secret;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        screen.refreshWith(new ApiTask(screen, number, secret, (byte) 3));
        return UnitValue.ONE;
    }
}
