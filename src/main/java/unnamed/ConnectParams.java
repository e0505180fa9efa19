package unnamed;

import java.io.Serializable;

/**
 * A pair (first, second) compared field by field. Either value may be null. The fields are
 * mutable: some callers keep a pair of timers or pending values in one and update it in place.
 */
public final class ConnectParams implements Serializable {

    public Object first;
    public Object second;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectParams)) {
            return false;
        }
        ConnectParams connectParams = (ConnectParams) other;
        if (!VpnHelper.equalsNullSafe(this.first, connectParams.first)) {
            return false;
        }
        if (!VpnHelper.equalsNullSafe(this.second, connectParams.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Prints as (first, second), for example (7, 3).
        StringBuilder sb = new StringBuilder("(");
        sb.append(this.first);
        sb.append(", ");
        sb.append(this.second);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        Object connectId = this.first;
        int i = 0;
        // Follows the same fields as equals, so equal pairs hash alike. (null, null) hashes to 0.
        int result = ((connectId == null ? 0 : connectId.hashCode()) * 31);
        Object obj = this.second;
        if (obj != null) {
            i = obj.hashCode();
        }
        return result + i;
    }

    public ConnectParams() {
    }

    public ConnectParams(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
