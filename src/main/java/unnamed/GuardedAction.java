/*
 * Runs a supplier only while the TokenGate is armed and still at the generation captured at
 * construction. Otherwise it throws an AuthException built with 2. The gate's monitor is held
 * until the supplier returns, so code that locks the gate waits until then.
 */
package unnamed;

public final class GuardedAction implements Guard {
   public final TokenGate generation;
   public final long expected;

   public GuardedAction(TokenGate generation, long expected) {
      this.generation = generation;
      this.expected = expected;
   }

   @Override
   public final Object invoke(Supplier supplier) throws AuthException {
      TokenGate gate = this.generation;
      long expectedGeneration = this.expected;
      synchronized (gate) {
         if (!gate.armed || gate.generation != expectedGeneration) {
            throw new AuthException((byte) 2);
         }

         return supplier.get();
      }
   }
}
