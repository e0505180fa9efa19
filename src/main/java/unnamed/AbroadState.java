package unnamed;

/**
 * The ru-abroad state that GET ru-abroad reports: ReadyState, UnavailableState or
 * PendingState.INSTANCE.
 */
public interface AbroadState {
}
