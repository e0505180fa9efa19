/*
 * AbroadState variant carrying a reason string; two instances are equal when their reasons match,
 * reason must be non-null, and toString shows it, e.g. Unavailable(timeout).
 */
package unnamed;

public final class UnavailableState implements AbroadState {
  public final String reason;
  public UnavailableState(String reason) { this.reason = reason; }
  @Override public final boolean equals(Object o) { return o instanceof UnavailableState && ((UnavailableState) o).reason.equals(reason); }
  @Override public final int hashCode() { return reason.hashCode(); }
  @Override public final String toString() { return "Unavailable(" + reason + ")"; }
}
