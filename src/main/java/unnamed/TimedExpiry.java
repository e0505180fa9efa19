/*
 * Immutable value pairing an int first with an optional Integer then. equals compares both fields,
 * with then compared null-safely, and hashCode uses a 31 multiplier where a null then adds 0. For
 * example, (3, null) prints as Offer(first=3, then=null).
 */
package unnamed;

public final class TimedExpiry extends ApiUtils {

    public final int first;
    public final Integer then;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimedExpiry)) {
            return false;
        }
        TimedExpiry other = (TimedExpiry) o;
        if (this.first != other.first) {
            return false;
        }
        if (!VpnHelper.equalsNullSafe(this.then, other.then)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.first) * 31;
        Integer then2 = this.then;
        return result + (then2 == null ? 0 : then2.hashCode());
    }

    @Override
    public final String toString() {
        return "Offer(first=" + this.first + ", then=" + this.then + ')';
    }

    public TimedExpiry(int i, Integer then2) {
        this.first = i;
        this.then = then2;
    }
}
