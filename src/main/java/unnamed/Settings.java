/*
 * Holds an immutable snapshot of six settings values with value-based equality. The default is
 * false or zero everywhere, with status "none" and an empty reason. A copy helper mixes fields
 * from an existing instance with new values, chosen by a bit mask.
 */
package unnamed;

public final class Settings {
    public final boolean available;
    public final long checkedAt;
    public final boolean enabled;
    public final long expiresAt;
    public final String reason;
    public final String status;

    public Settings(boolean enabled, boolean available, long checkedAt, String status, String reason, long expiresAt) {
        // getClass() serves as a null check: a null status or reason throws NullPointerException
        // here.
        status.getClass();
        reason.getClass();
        this.enabled = enabled;
        this.available = available;
        this.checkedAt = checkedAt;
        this.status = status;
        this.reason = reason;
        this.expiresAt = expiresAt;
    }

    public Settings() {
        this(false, false, 0L, "none", "", 0L);
    }

    // bits of mask select which values are taken from settings instead of the arguments
    public static Settings copy(Settings settings, boolean enabled, boolean available, long checkedAt, String status, String reason, long expiresAt, int mask) {
        // Bits map in field order, from 1 for enabled to 32 for expiresAt. For example, mask 9 (1
        // + 8) keeps enabled and status from settings and takes the other four from the arguments.
        boolean newEnabled = enabled;
        if ((mask & 1) != 0) {
            newEnabled = settings.enabled;
        }
        boolean newAvailable = available;
        if ((mask & 2) != 0) {
            newAvailable = settings.available;
        }
        long newCheckedAt = checkedAt;
        if ((mask & 4) != 0) {
            newCheckedAt = settings.checkedAt;
        }
        String newStatus = status;
        if ((mask & 8) != 0) {
            newStatus = settings.status;
        }
        String newReason = reason;
        if ((mask & 16) != 0) {
            newReason = settings.reason;
        }
        long newExpiresAt = expiresAt;
        if ((mask & 32) != 0) {
            newExpiresAt = settings.expiresAt;
        }
        // With mask 0, settings is never read above, so this is the only point where a null
        // settings is rejected.
        settings.getClass();
        newStatus.getClass();
        newReason.getClass();
        return new Settings(newEnabled, newAvailable, newCheckedAt, newStatus, newReason, newExpiresAt);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Settings)) {
            return false;
        }
        Settings settings = (Settings) obj;
        if (this.enabled != settings.enabled || this.available != settings.available || this.checkedAt != settings.checkedAt || !VpnHelper.equalsNullSafe(this.status, settings.status) || !VpnHelper.equalsNullSafe(this.reason, settings.reason)) {
            return false;
        }
        return this.expiresAt == settings.expiresAt;
    }

    public final int hashCode() {
        // Combines the same six fields that equals compares, in order from enabled to expiresAt,
        // multiplying by 31 at each step, so equal objects hash equally.
        return Long.hashCode(this.expiresAt) + ((this.reason.hashCode() + ((this.status.hashCode() + ((Long.hashCode(this.checkedAt) + ((Boolean.hashCode(this.available) + (Boolean.hashCode(this.enabled) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Settings(enabled=" + this.enabled + ", available=" + this.available + ", checkedAt=" + this.checkedAt + ", status=" + this.status + ", reason=" + this.reason + ", expiresAt=" + this.expiresAt + ")";
    }
}
