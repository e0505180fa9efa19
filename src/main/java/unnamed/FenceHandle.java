/*
 * Wraps a fence whose account check has passed. AbroadKeyFence.verify hands it to the completion.
 */
package unnamed;

public final class FenceHandle {
   public final AbroadKeyFence fence;

   public FenceHandle(AbroadKeyFence fence) {
      this.fence = fence;
   }
}
