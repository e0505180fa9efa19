package unnamed;

import java.io.Serializable;

/**
 * A pair of ids compared field by field. Either id may be null.
 */
public final class ConnectParams implements Serializable {

    public final Object connectId;
    public final Object startId;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectParams)) {
            return false;
        }
        ConnectParams connectParams = (ConnectParams) other;
        if (!VpnHelper.equalsNullSafe(this.connectId, connectParams.connectId)) {
            return false;
        }
        if (!VpnHelper.equalsNullSafe(this.startId, connectParams.startId)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Prints as (connectId, startId), for example (7, 3).
        StringBuilder sb = new StringBuilder("(");
        sb.append(this.connectId);
        sb.append(", ");
        sb.append(this.startId);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        Object connectId = this.connectId;
        int i = 0;
        // Follows the same fields as equals, so equal pairs hash alike. (null, null) hashes to 0.
        int result = ((connectId == null ? 0 : connectId.hashCode()) * 31);
        Object obj = this.startId;
        if (obj != null) {
            i = obj.hashCode();
        }
        return result + i;
    }

    public ConnectParams(Object connectId2, Object startId2) {
        this.connectId = connectId2;
        this.startId = startId2;
    }
}
