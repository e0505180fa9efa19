/*
 * Keeps an in-memory, process-wide log of recent messages, each prefixed with a formatted
 * timestamp and a space. add is synchronized on the instance it is called on, so callers that go
 * through INSTANCE share one lock over the static deque and the SimpleDateFormat, which is not
 * thread-safe.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class DebugLog {
    public static final DebugLog INSTANCE = new DebugLog();
    public static final ArrayDeque entries = new ArrayDeque();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.ROOT);

    public final synchronized void add(String message) {
        SimpleDateFormat simpleDateFormat = timeFormat;
        Date date = new Date();
        entries.addLast(simpleDateFormat.format(date) + " " + message);
        // Keep only the latest 20 entries.
        while (entries.size() > 20) {
            entries.removeFirst();
        }
    }
}
