/*
 * Applies one account state to the local cache, branching on the state's type. For an unavailable
 * account it records whether any data exists, runs a settings update and passes null to the key
 * fetcher. For a pending account it saves settings marked "pending". For a ready account it pushes
 * a changed token, syncs the LIST file with the current payload and saves settings marked "ready".
 * flag.value ends up true whenever something changed or a step failed, and resolver.syncFailed
 * records failures. The method always returns UnitValue.ONE.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class Completion implements Transformer {
    public final AbroadState account;
    public final BooleanHolder flag;
    public final Resolver resolver;
    public final PatternHolder patterns;

    public Completion(AbroadState account, BooleanHolder flag, Resolver resolver, PatternHolder patterns) {
        this.account = account;
        this.flag = flag;
        this.resolver = resolver;
        this.patterns = patterns;
    }

    @Override
    public final Object transform(Object obj) {
        FenceHandle handle = (FenceHandle) obj;
        String mimeType = null;
        boolean fetched = false;
        if (this.account instanceof UnavailableState) {
            boolean hasData;
            // A non-null value from extraProvider counts as existing data before any cache file is
            // checked.
            if (((String) handle.fence.extraProvider.get()) != null) {
                hasData = true;
            } else {
                hasData = false;
                RuAbroadStore cache = this.resolver.config;
                List cacheKeys = CacheKey.ENTRIES;
                if (cacheKeys == null || !cacheKeys.isEmpty()) {
                    ReadOnlyIterator it = new ReadOnlyIterator(cacheKeys, (byte) 0);
                    while (it.hasNext()) {
                        CacheKey key = (CacheKey) it.next();
                        // Any cached file other than the settings counts as existing data.
                        if (key != CacheKey.SETTINGS && new File(cache.directory, key.fileName).exists()) {
                            hasData = true;
                            break;
                        }
                    }
                }
            }
            // flag starts out as "data existed" before the update and key steps run.
            this.flag.value = hasData;
            try {
                this.resolver.config.update(new ActionDispatcher(this.flag, this.account, (byte) 0));
            } catch (Exception e) {
                this.resolver.syncFailed = true;
            }
            // The token is cleared even if sync threw. Each failure only sets resolver.syncFailed, so
            // both steps are always attempted.
            try {
                handle.fence.keyFetcher.transform(null);
            } catch (Exception e2) {
                this.resolver.syncFailed = true;
            }
            // A failure in either step forces flag to true, whatever data was found.
            if (this.resolver.syncFailed) {
                this.flag.value = true;
            }
        } else if (VpnHelper.equalsNullSafe(this.account, PendingState.INSTANCE)) {
            RuAbroadStore cache = this.resolver.config;
            // The lock is held across getSettings and saveSettings, so no other settings change
            // under the same lock can slip in between the read and the write.
            synchronized (cache.state.lock) {
                cache.saveSettings(CacheState.copy(cache.getSettings(), false, "pending", null, null, 0, 0, 61));
            }
        } else {
            if (!(this.account instanceof ReadyState)) {
                // Any account type other than the three handled ones throws.
                throw new AppRuntimeException();
            }
            String old = (String) handle.fence.extraProvider.get();
            ReadyState ready = (ReadyState) this.account;
            // Only a token that differs from the stored one is pushed to the key fetcher, and
            // pushing it counts as a change.
            if (!VpnHelper.equalsNullSafe(old, ready.token)) {
                handle.fence.keyFetcher.transform(ready.token);
                this.flag.value = true;
            }
            Payload pattern = (Payload) this.patterns.pattern;
            // GivenPayload rewrites LIST only when its bytes differ and supplies the mimeType.
            // SentinelValue.EMPTY writes null for LIST only when a file is stored. Any other
            // pattern leaves LIST alone and fetched stays false.
            if (pattern instanceof GivenPayload) {
                GivenPayload payload = (GivenPayload) pattern;
                RuAbroadStore cache = this.resolver.config;
                if (!Arrays.equals(payload.data, cache.readFile(CacheKey.LIST))) {
                    this.resolver.config.writeIfMatches(CacheKey.LIST, payload.data, null, null);
                    this.flag.value = true;
                }
                mimeType = payload.mimeType;
                fetched = true;
            } else if (VpnHelper.equalsNullSafe(pattern, SentinelValue.EMPTY)) {
                if (this.resolver.config.readFile(CacheKey.LIST) != null) {
                    this.resolver.config.writeIfMatches(CacheKey.LIST, null, null, null);
                    this.flag.value = true;
                }
                fetched = true;
            }
            RuAbroadStore cache = this.resolver.config;
            synchronized (cache.state.lock) {
                CacheState settings = cache.getSettings();
                // When fetched is false, the existing settings.etag is passed through unchanged.
                // Otherwise mimeType is passed in its place, which is null for EMPTY.
                cache.saveSettings(CacheState.copy(settings, false, "ready", null, fetched ? mimeType : settings.etag, 0, 0, 49));
            }
        }
        return UnitValue.ONE;
    }
}
