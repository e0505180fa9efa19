/*
 * Immutable pair of a state and an optional reason with value equality: equals compares both
 * fields null-safely, and hashCode is the state's hash times 31 plus the reason's hash, where a
 * null reason adds 0.
 */
package unnamed;

public final class CoreStatus {
    public final String state;
    public final String reason;

    public CoreStatus(String str, String str2) {
        this.state = str;
        this.reason = str2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreStatus)) {
            return false;
        }
        CoreStatus coreStatus = (CoreStatus) obj;
        if (!VpnHelper.equalsNullSafe(this.state, coreStatus.state)) {
            return false;
        }
        return VpnHelper.equalsNullSafe(this.reason, coreStatus.reason);
    }

    public final int hashCode() {
        int hashCode = this.state.hashCode() * 31;
        String str = this.reason;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "Core(state=" + this.state + ", reason=" + this.reason + ")";
    }
}
