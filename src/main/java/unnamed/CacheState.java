/*
 * An immutable value for the ru-abroad settings. Changes are made by building a new instance,
 * usually through copy, which takes each field either from an existing state or from its argument
 * according to a bit mask. equals and hashCode cover all six fields, so two states compare equal
 * only when every field matches, the revision included.
 */
package unnamed;

import java.util.Objects;

/**
 * The stored ru-abroad settings (RuAbroadStore): the switch, the last server state seen
 * (disabled, not_paid, pending, ready, limited), why an unavailable state ended the mode, the
 * list's ETag, the consent level given and a revision that each on/off flip or reset moves on.
 */
public final class CacheState {
    public final boolean enabled;
    public final String seen;
    public final StopReason reason;
    public final String etag;
    public final int consent;
    public final int revision;

    public CacheState(boolean enabled, String seen, StopReason reason, String etag, int consent, int revision) {
        this.enabled = enabled;
        this.seen = seen;
        this.reason = reason;
        this.etag = etag;
        this.consent = consent;
        this.revision = revision;
    }

    /** Off, nothing seen, no consent. */
    public CacheState() {
        // Every field gets its zero value, so reason and etag start null and revision starts at 0.
        this(false, null, null, null, 0, 0);
    }

    // Bit i of mask keeps field i of state (0 enabled, 1 seen, 2 reason, 3 etag, 4 consent,
    // 5 revision) instead of the argument.
    public static CacheState copy(CacheState state, boolean enabled, String seen, StopReason reason, String etag, int consent, int revision, int mask) {
        // For example, copy(state, true, null, null, null, 0, 0, 62) has mask 62 = 0b111110, so
        // bits 1 to 5 keep seen, reason, etag, consent and revision from state. Bit 0 is clear, so
        // only enabled becomes true. A mask of 0 takes every field from the arguments.
        return new CacheState((mask & 1) != 0 ? state.enabled : enabled, (mask & 2) != 0 ? state.seen : seen,
                (mask & 4) != 0 ? state.reason : reason, (mask & 8) != 0 ? state.etag : etag,
                (mask & 16) != 0 ? state.consent : consent, (mask & 32) != 0 ? state.revision : revision);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheState)) {
            return false;
        }
        CacheState that = (CacheState) other;
        // reason is an enum and is compared by identity; the two string fields may be null, so
        // they go through Objects.equals.
        return enabled == that.enabled && Objects.equals(seen, that.seen) && reason == that.reason
                && Objects.equals(etag, that.etag) && consent == that.consent && revision == that.revision;
    }

    @Override
    public final int hashCode() {
        // Hashes the same six fields that equals compares, so equal states always give equal
        // hashes.
        return Objects.hash(enabled, seen, reason, etag, consent, revision);
    }
}
