/*
 * Immutable result of one package refresh. Its error field is derived from status when the result
 * is built.
 */
package unnamed;

/**
 * What ExtraPanel.refresh found in the stored package: the server config (null when unusable),
 * the package status that connect records ("none", "fresh", "update", or "error" when reading
 * failed), whether it came from a loaded package, and the store and server entry it was read
 * under, so that a later connect can check that they are still current.
 */
public final class RefreshResult {
    public final String config;
    public final String status;
    public final boolean fromPackage;
    public final StateStore store;
    public final ServerEntry server;
    /** Non-null when the package could not be read; such a result goes the account path. */
    public final String error;

    public RefreshResult(String config, String status, boolean fromPackage, StateStore store, ServerEntry server) {
        this.config = config;
        this.status = status;
        this.fromPackage = fromPackage;
        this.store = store;
        this.server = server;
        // error is set only when status equals "error". Calling equals on the literal means a null
        // status gives a null error instead of throwing; e.g. "fresh" gives null and "error" gives
        // "error".
        this.error = "error".equals(status) ? status : null;
    }
}
