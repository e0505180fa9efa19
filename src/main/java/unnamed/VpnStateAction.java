/*
 * Runs one SessionManager operation picked by the mode byte and always returns UnitValue.ONE. Mode
 * 0 and the default both call awaitReady when the fallback state is ON or FAILED, and the default
 * also does so when the stored settings are enabled. Modes 2 and 4 call update(true, ...) with 1
 * or null, mode 3 refreshes, and mode 1 resets both retry counters before publishIfChanged.
 */
package unnamed;

public final class VpnStateAction implements Supplier {
    public final byte mode;
    public final SessionManager owner;

    public VpnStateAction(SessionManager owner, byte mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object get() {
        ToggleState failed = ToggleState.FAILED;
        ToggleState on = ToggleState.ON;
        SessionManager owner = this.owner;
        UnitValue res;
        switch (this.mode) {
            case 0: {
                ToggleState current = (ToggleState) owner.fallback.get();
                boolean ready = current == on || current == failed;
                if (ready) {
                    owner.awaitReady();
                }
                res = UnitValue.ONE;
                break;
            }

            case 3:
                owner.refresh();
                res = UnitValue.ONE;
                break;

            case 4:
                owner.update(true, null);
                res = UnitValue.ONE;
                break;

            case 2:
                owner.update(true, 1);
                res = UnitValue.ONE;
                break;

            case 1:
                // Both counters are zeroed before publishing, so publishIfChanged runs with zero
                // counts.
                owner.dataRetries = 0;
                owner.pollRetries = 0;
                owner.publishIfChanged();
                res = UnitValue.ONE;
                break;

            default: {
                ToggleState current = (ToggleState) owner.fallback.get();
                boolean stateAllowsTeardown = current == on || current == failed;
                // Unlike mode 0, this also proceeds when the settings are enabled, even if the
                // state is neither ON nor FAILED.
                if (stateAllowsTeardown || owner.store.getSettings().enabled) {
                    owner.awaitReady();
                }
                res = UnitValue.ONE;
                break;
            }
        }
        return res;
    }
}
