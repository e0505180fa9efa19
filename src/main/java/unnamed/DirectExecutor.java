/*
 * An executor with no thread and no queue. execute returns only after the task has finished, and
 * any exception from the task reaches the caller.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread (the DnsResolver answers on its own thread, and
 * the caller waits on a latch).
 */
public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
