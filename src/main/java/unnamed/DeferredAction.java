/*
 * Deferred call whose kind picks both the target's type and the action. Kind 0 passes the flag to
 * SessionManager.update with a null second argument. Any other kind starts a MainScreen connection
 * only when the flag is set and the screen is not busy.
 */
package unnamed;

public final class DeferredAction implements Supplier {
    public final boolean flag;
    public final Object target;
    public final byte kind;

    public DeferredAction(Object target, boolean flag, byte kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public Object get() {
        final byte kind = this.kind;
        final boolean flag = this.flag;
        final Object target = this.target;

        switch (kind) {
            case 0: {
                final SessionManager manager = (SessionManager) target;
                manager.update(flag, null);
                return UnitValue.ONE;
            }
            default: {
                MainScreen mainscreen = (MainScreen) target;
                // The break skips connect but still reaches the shared return of UnitValue.ONE.
                if (mainscreen.isBusy()) break;
                if (flag) {
                    mainscreen.connect();
                }
            }
        }
        return UnitValue.ONE;
    }
}
