/*
 * Value record for a team, with equals and hashCode over all eight fields. id, username, domain,
 * host and members must be non-null for these to work, while note and token may be null. toString
 * returns a fixed placeholder, so neither the token nor any other field shows in string output.
 */
package unnamed;

import java.util.List;

public final class TeamRecord {
    public final String id;
    public final String username;
    public final String domain;
    public final String host;
    public final List members;
    public final boolean enabled;
    public final String note;
    public final String token;

    public TeamRecord(String id, String username, String domain, String host, List members, boolean enabled, String note, String token) {
        this.id = id;
        this.username = username;
        this.domain = domain;
        this.host = host;
        this.members = members;
        this.enabled = enabled;
        this.note = note;
        this.token = token;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof TeamRecord)) {
                return false;
            }
            TeamRecord that = (TeamRecord) other;
            if (!this.id.equals(that.id)) {
                return false;
            }
            if (!this.username.equals(that.username)) {
                return false;
            }
            if (!this.domain.equals(that.domain)) {
                return false;
            }
            if (!this.host.equals(that.host)) {
                return false;
            }
            // members is compared with List.equals, so both element order and element equality
            // matter.
            if (!this.members.equals(that.members)) {
                return false;
            }
            if (this.enabled != that.enabled) {
                return false;
            }
            if (!VpnHelper.equalsNullSafe(this.note, that.note)) {
                return false;
            }
            return VpnHelper.equalsNullSafe(this.token, that.token);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode();
        int result2 = (result * 31) + this.username.hashCode();
        int result3 = (result2 * 31) + this.domain.hashCode();
        int result4 = (result3 * 31) + this.host.hashCode();
        int result5 = (result4 * 31) + this.members.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int result6 = (result5 * 31) + Boolean.hashCode(this.enabled);
        String str = this.note;
        // A null note or token adds 0 at its step.
        int result7 = (result6 * 31) + (str == null ? 0 : str.hashCode());
        String str2 = this.token;
        return (result7 * 31) + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Team(redacted)";
    }
}
