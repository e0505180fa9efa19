/*
 * The private constructor keeps INSTANCE as the only value of this type.
 */
package unnamed;

/** The ru-abroad state is still being prepared; the scheduler polls again. */
public final class PendingState implements AbroadState {
    public static final PendingState INSTANCE = new PendingState();

    private PendingState() {
    }
}
