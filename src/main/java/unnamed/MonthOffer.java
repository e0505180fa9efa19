/*
 * Immutable value pairing the int monthRub with an until Instant; equals and hashCode combine both
 * fields, so until must be non-null, and toString prints both values.
 */
package unnamed;

import java.time.Instant;

public final class MonthOffer {
  public final int monthRub;
  public final Instant until;
  public MonthOffer(int monthRub, Instant until) { this.monthRub = monthRub; this.until = until; }
  @Override public final boolean equals(Object o) { return this == o || (o instanceof MonthOffer && ((MonthOffer) o).monthRub == monthRub && ((MonthOffer) o).until.equals(until)); }
  @Override public final int hashCode() { return 31 * Integer.hashCode(monthRub) + until.hashCode(); }
  @Override public final String toString() { return "MonthOffer(monthRub=" + monthRub + ", until=" + until + ")"; }
}
