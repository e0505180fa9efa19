/*
 * Tracks failures for one generation of cached TeamRecord data. The two synchronized methods act
 * only when the caller's generation equals the current one; otherwise they return STALE and change
 * nothing. A confirm resets the strike count. Two failures in a row drop the cached record, and
 * CLEARED is reported only when something was actually removed.
 */
package unnamed;

public final class StrikeTracker {
   public Long pending;
   public boolean dirty;
   /**
    * Volatile so that it can be set outside these methods and still be seen by them; the
    * synchronized methods only read it.
    */
   public volatile long generation;
   public volatile TeamRecord cached;
   public int strikes;

   /**
    * On a matching generation, clears dirty and strikes and returns KEPT.
    */
   public final synchronized UpdateResult confirmGeneration(long requested) {
      UpdateResult result;
      if(requested != this.generation) {
         result = UpdateResult.STALE;
      } else {
         this.dirty = false;
         this.strikes = 0;
         result = UpdateResult.KEPT;
      }

      return result;
   }

   public final synchronized UpdateResult recordFailure(long requested) {
      UpdateResult result;
      if(requested != this.generation) {
         result = UpdateResult.STALE;
      } else {
         this.dirty = false;
         // Capped at 2. For example, the first failure gives 1 and KEPT; the second gives 2 and
         // clears the cache; later failures stay at 2 and return KEPT once the cache is empty.
         this.strikes = Math.min(this.strikes + 1, 2);
         if(this.strikes < 2) {
            result = UpdateResult.KEPT;
         } else {
            boolean hadCached = this.cached != null;
            this.cached = null;
            if(hadCached) {
               result = UpdateResult.CLEARED;
            } else {
               result = UpdateResult.KEPT;
            }
         }
      }

      return result;
   }
}
