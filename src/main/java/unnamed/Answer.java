/*
 * Holds a key, a value, a timestamp and an optional extra string. Equality and hashing cover all
 * four fields, but toString shows only the key and the value.
 */
package unnamed;

public final class Answer {
    public final String key;
    public final String value;
    public final long timestamp;
    public final String extra;

    public Answer(String key, String value, long timestamp, String extra) { this.key = key; this.value = value; this.timestamp = timestamp; this.extra = extra; }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
        if (!(other instanceof Answer)) {
            return false;
         } else {
            Answer answer = (Answer) other;
            // The key and value are compared by calling equals on this object's fields, so these
            // two must not be null. Only extra may be null.
            if (!this.key.equals(answer.key)) {
               return false;
            } else if (!this.value.equals(answer.value)) {
               return false;
            } else if (this.timestamp != answer.timestamp) {
               return false;
            } else {
               return VpnHelper.equalsNullSafe(this.extra, answer.extra);
            }
         }
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      int timestampHash = Long.hashCode(this.timestamp);
      String extra = this.extra;
      int extraHash;
      if (extra == null) {
         extraHash = 0;
      } else {
         extraHash = extra.hashCode();
      }

      // Combines key, value, timestamp and extra in that order, using multiplier 31. A null extra
      // adds 0.
      return ((this.value.hashCode() + this.key.hashCode() * 31) * 31 + timestampHash) * 31 + extraHash;
   }

   @Override
   public final String toString() {
      // The timestamp and extra are left out of the text.
      return "Answer(" + this.key + ", " + this.value + ")";
   }
}
