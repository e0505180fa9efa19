/*
 * Pairs a SessionManager with a generation number it expects to still be current. Kind 1 schedules
 * a kind-0 copy, with the same number, through the manager's listener. Kind 0 refreshes the
 * manager only when that number still matches, so a stale request does nothing.
 */
package unnamed;

public final class CounterTask implements Supplier {
    public final int expected;
    public final SessionManager owner;
    public final byte kind;

    public CounterTask(SessionManager sessionManager, int expected, byte b) {
        this.kind = b;
        this.owner = sessionManager;
        this.expected = expected;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // Only refresh if no newer generation has started meanwhile.
                if (this.owner.generation.get() == this.expected) {
                    this.owner.refresh();
                }
                return UnitValue.ONE;
            default:
                SessionManager sessionManager = this.owner;
                int expected = this.expected;
                // The copy carries the same expected value, so the check at kind 0 can detect a
                // newer generation that started between scheduling and running.
                sessionManager.listener.transform(new CounterTask(sessionManager, expected, (byte) 0));
                return UnitValue.ONE;
        }
    }
}
