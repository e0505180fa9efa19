/*
 * Immutable value pairing a code string with its expiry Instant; equals and hashCode use both
 * fields, which must be non-null, and toString prints no field values.
 */
package unnamed;

import java.time.Instant;

public final class DeviceInvite {
  public final String code;
  public final Instant expiresAt;
  public DeviceInvite(String code, Instant expiresAt) { this.code = code; this.expiresAt = expiresAt; }
  @Override public final boolean equals(Object o) { return this == o || (o instanceof DeviceInvite && ((DeviceInvite) o).code.equals(code) && ((DeviceInvite) o).expiresAt.equals(expiresAt)); }
  @Override public final int hashCode() { return 31 * code.hashCode() + expiresAt.hashCode(); }
  @Override public final String toString() { return "DeviceInvite(redacted)"; }
}
