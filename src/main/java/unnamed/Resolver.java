package unnamed;

import java.io.File;

public final class Resolver {
    public boolean syncFailed;
    public final KindedTask source;
    public final MultiFunction resolver;
    public final RuAbroadStore config;

    public Resolver(KindedTask source, MultiFunction resolver, RuAbroadStore config) {
        this.source = source;
        this.resolver = resolver;
        this.config = config;
    }

    /**
     * Loads the connect parameters, optionally resolves the list, then verifies the fence.
     */
    public final ConnectParams resolve() {
        try {
            ConnectParams params = (ConnectParams) this.source.get();
            AbroadState status = (AbroadState) params.first;
            AbroadKeyFence fence = (AbroadKeyFence) params.second;
            PatternHolder pattern = new PatternHolder((byte) 0);
            boolean ready = status instanceof ReadyState;
            Exception resolveError = null;
            // Resolution runs only for a ReadyState with settings enabled. The resolver gets the list's
            // stored ETag to send as If-None-Match; when ru-abroad.list is
            // missing from the directory, the resolver receives null.
            if (ready) {
                RuAbroadStore store = this.config;
                if (store.getSettings().enabled) {
                    String list = new File(store.directory, CacheKey.LIST.fileName).exists() ? store.getSettings().etag : null;
                    try {
                        pattern.pattern = this.resolver.transform(list);
                    } catch (Exception e) {
                        // The error is held instead of thrown, so fence verification still runs.
                        resolveError = e;
                    }
                }
            }

            BooleanHolder flag = new BooleanHolder();
            try {
                fence.verify(new Completion(status, flag, this, pattern));
            } catch (Exception e) {
                // A resolution failure takes precedence over the fence failure.
                throw resolveError == null ? e : resolveError;
            }

            // Even when the fence passes, a held resolution error still fails the call.
            if (resolveError != null) {
                throw resolveError;
            }
            Boolean value = flag.value;
            return new ConnectParams(status, value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
