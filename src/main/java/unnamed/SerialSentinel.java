/*
 * Exposes one shared, stateless, serializable instance as INSTANCE.
 */
package unnamed;

import java.io.Serializable;

public final class SerialSentinel implements Serializable {
    public static final SerialSentinel INSTANCE = new SerialSentinel();
}
