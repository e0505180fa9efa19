/*
 * Schedules a Supplier on AppState.timer to run after a delay given in seconds, returning
 * UnitValue.ONE at once; the static helper throws IndexOutOfBoundsException with its four
 * arguments concatenated.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class ScheduleAction implements BinaryOp {
   public static void throwIndexError(String method, int index, Object param, int total) {
      throw new IndexOutOfBoundsException(new StringBuilder(method).append(index).append(param).append(total).toString());
   }

   @Override
   public Object apply(Object delay, Object action) {
      long delaySeconds = ((Long)delay).longValue();
      Supplier fn = (Supplier)action;
      AppState.timer.schedule(new ActionRunnable(fn, (byte)1), delaySeconds, TimeUnit.SECONDS);
      return UnitValue.ONE;
   }
}
