/*
 * Outcomes of a tracked update. The tracker returns KEPT, CLEARED or STALE.
 */
package unnamed;

public enum UpdateResult {
   SHOWN,
   KEPT,
   CLEARED,
   STALE;
}
