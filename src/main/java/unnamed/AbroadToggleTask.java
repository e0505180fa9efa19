/*
 * Wraps one abroad-mode change as a Supplier so it can run later; get forwards the stored flag to
 * the owner's update.
 */
package unnamed;

/**
 * Turns abroad mode on or off through SessionManager.update, off the main thread (posted through
 * the manager's listener by AbroadSwitchListener).
 */
public final class AbroadToggleTask implements Supplier {
    public final SessionManager owner;
    public final boolean enabled;
    public final byte kind;

    public AbroadToggleTask(SessionManager owner, boolean enabled, byte kind) {
        this.owner = owner;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        // The result is always UnitValue.ONE, whatever update did; a failure shows only as an
        // exception leaving get.
        owner.update(enabled, null);
        return UnitValue.ONE;
    }
}
