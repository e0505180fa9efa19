package unnamed;

/**
 * What one screen tick found in the abroad session (StatusPoller kind 0). The poller acts on the
 * ordinal: 1 redraws the screen, 2 signs out.
 */
public enum SessionEvent {
    NONE,
    SHOW,
    SIGNED_OUT
}
