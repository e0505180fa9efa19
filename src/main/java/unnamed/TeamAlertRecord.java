/*
 * Value record for a team alert, with equals and hashCode over time, team and message. All three
 * use plain equals, so a null in any of them makes equals or hashCode throw. toString returns a
 * fixed placeholder, so no field appears in its output.
 */
package unnamed;

import java.time.Instant;

public final class TeamAlertRecord {
    public final Instant time;
    public final String team;
    public final String message;

    /**
     * The constructor takes team, message, time, while equals and hashCode both start from time.
     */
    public TeamAlertRecord(String team, String message, Instant time) {
        this.time = time;
        this.team = team;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof TeamAlertRecord)) {
                return false;
            }
            TeamAlertRecord that = (TeamAlertRecord) other;
            if (!this.time.equals(that.time)) {
                return false;
            }
            if (!this.team.equals(that.team)) {
                return false;
            }
            return this.message.equals(that.message);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds time, team and message with multiplier 31 in the same order equals checks them, so
        // equal alerts hash equally.
        int result = this.time.hashCode();
        int result2 = (result * 31) + this.team.hashCode();
        return (result2 * 31) + this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "TeamAlert(redacted)";
    }
}
