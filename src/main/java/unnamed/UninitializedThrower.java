/*
 * Throws an AppRuntimeException saying a status property was never initialized. Its stack trace is
 * trimmed to begin just after the last VpnHelper frame, and it is thrown without being wrapped.
 */
package unnamed;

import java.util.Arrays;

public final class UninitializedThrower implements Runnable {
    public UninitializedThrower() {
    }

    @Override
    public final void run() {
        try {
            Throwable error = new AppRuntimeException("lateinit property status has not been initialized");
            String helperName = VpnHelper.class.getName();
            StackTraceElement[] stackTrace = error.getStackTrace();
            int length = stackTrace.length;
            // With no VpnHelper frame, lastIndex goes from -1 to 0 and the whole trace is kept.
            // Example: VpnHelper frames at indexes 0 and 2 of 5 leave only frames 3 and 4.
            int lastIndex = -1;
            for (int index = 0; index < length; index++) {
                if (helperName.equals(stackTrace[index].getClassName())) {
                    lastIndex = index;
                }
            }
            lastIndex++;
            // Drop the helper's own frames from the reported stack trace.
            error.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
            throw error;
        } catch (Throwable thrown) {
            // Rethrows the AppRuntimeException unchanged, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
