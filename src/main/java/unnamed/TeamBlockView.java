/*
 * Immutable display value whose equality covers all six fields. hashCode folds the same fields
 * with factor 31, counting a null subtitle or footer as 0, so equal instances hash alike. toString
 * hides every field value.
 */
package unnamed;

public final class TeamBlockView {
  public final String id;
  public final String name;
  public final String subtitle;
  public final String footer;
  public final ExpiryStatus role;
  public final boolean active;
  public TeamBlockView(String id, String name, String subtitle, String footer, ExpiryStatus role, boolean active) { this.id = id; this.name = name; this.subtitle = subtitle; this.footer = footer; this.role = role; this.active = active; }
  /**
   * id, name and role must be non-null. subtitle and footer may be null and are compared with
   * VpnHelper.equalsNullSafe.
   */
  @Override public final boolean equals(Object o) { return this == o || (o instanceof TeamBlockView && id.equals(((TeamBlockView) o).id) && name.equals(((TeamBlockView) o).name) && VpnHelper.equalsNullSafe(subtitle, ((TeamBlockView) o).subtitle) && VpnHelper.equalsNullSafe(footer, ((TeamBlockView) o).footer) && ((TeamBlockView) o).role == role && ((TeamBlockView) o).active == active); }
  /**
   * Expands to id·31^5 + name·31^4 + subtitle·31^3 + footer·31^2 + role·31 + active, with active
   * adding Boolean.hashCode (1231 or 1237).
   */
  @Override public final int hashCode() { return 31 * (31 * (31 * (31 * (31 * id.hashCode() + name.hashCode()) + (subtitle == null ? 0 : subtitle.hashCode())) + (footer == null ? 0 : footer.hashCode())) + role.hashCode()) + Boolean.hashCode(active); }
  @Override public final String toString() { return "TeamBlock.View(redacted)"; }
}
