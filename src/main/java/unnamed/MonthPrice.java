/*
 * Immutable value of an int amount, rub: equality and hash compare only rub, and toString prints
 * it in the form Month(rub=299).
 */
package unnamed;

public final class MonthPrice extends ApiUtils {
    public final int rub;

    public MonthPrice(int rub) {
        this.rub = rub;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof MonthPrice) && this.rub == ((MonthPrice) other).rub;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.rub);
    }

    @Override
    public final String toString() {
        return "Month(rub=" + this.rub + ")";
    }
}
