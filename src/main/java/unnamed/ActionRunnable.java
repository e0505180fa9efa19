/*
 * Runs a stored Supplier when the Runnable runs and discards its result. The mode byte picks a
 * switch branch, and both branches call the supplier once.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final byte mode;
    public final Supplier action;

    public ActionRunnable(Supplier supplier, byte kind) {
        this.mode = kind;
        this.action = supplier;
    }

    @Override
    public final void run() {
        byte b = this.mode;
        Supplier supplier = this.action;
        switch (b) {
            case 0:
                supplier.get();
                return;
            default:
                supplier.get();
                return;
        }
    }
}
