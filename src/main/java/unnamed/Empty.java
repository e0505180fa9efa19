/*
 * Holds a single shared immutable empty list, so callers do not need to build new empty lists.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The shared empty read-only list.
 */
public final class Empty {
    public static final List INSTANCE = Collections.emptyList();

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Empty() {
    }
}
