/*
 * Immutable value holding a source, a carrier, a region, a label and two flags; its constructor
 * rejects a label that NetworkParsers.validateUrl does not return unchanged. copy builds a new
 * instance from an existing one, field by field under a bit mask. equals and hashCode compare all
 * six fields.
 */
package unnamed;

public final class MobileState {
    public final DeviceKeys source;
    public final SubscriptionLinks carrier;
    public final String region;
    public final boolean enabled;

    public final String label;
    public final boolean verified;

    public MobileState(
            DeviceKeys source,
            SubscriptionLinks carrier,
            String region,
            boolean enabled,
            String label,
            boolean verified) {
        this.source = source;
        this.carrier = carrier;
        this.region = region;
        this.enabled = enabled;
        this.label = label;
        this.verified = verified;

        if (label != null) {
            // The label must already be in exactly the form validateUrl returns; a null label
            // skips the check.
            String validated = NetworkParsers.validateUrl(label);
            if (!VpnHelper.equalsNullSafe(validated, label)) throw new IllegalArgumentException("Failed requirement.");
        }
    }

    // Each set bit in mask keeps the current value of that field instead of the given one
    public static MobileState copy(MobileState state, DeviceKeys source, SubscriptionLinks carrier, String region, String label, int mask) {
        // With mask 6, carrier and region are kept, source and label come from the arguments, and
        // enabled becomes true because bit 8 is clear.
        DeviceKeys newSource = (mask & 1) != 0 ? state.source : source;
        SubscriptionLinks newCarrier = (mask & 2) != 0 ? state.carrier : carrier;
        String newRegion = (mask & 4) != 0 ? state.region : region;
        boolean newEnabled = (mask & 8) != 0 ? state.enabled : true;
        String newLabel = (mask & 16) != 0 ? state.label : label;
        // verified has no mask bit and is always carried over.
        boolean newVerified = state.verified;
        state.getClass();
        // Throws NullPointerException when the chosen source is null.
        newSource.getClass();
        return new MobileState(newSource, newCarrier, newRegion, newEnabled, newLabel, newVerified);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return other instanceof MobileState ? VpnHelper.equalsNullSafe(this.source, ((MobileState) other).source) && VpnHelper.equalsNullSafe(this.carrier, ((MobileState) other).carrier) && VpnHelper.equalsNullSafe(this.region, ((MobileState) other).region) && this.enabled == ((MobileState) other).enabled && VpnHelper.equalsNullSafe(this.label, ((MobileState) other).label) && this.verified == ((MobileState) other).verified : false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns a fixed string, so no field value reaches logs or string concatenation.
        return "MobileState(redacted)";
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Fields are combined in the same order as equals with multiplier 31. A null carrier,
        // region or label contributes 0, so equal objects hash equal.
        int hash = this.source.hashCode() * prime;
        hash = (hash + (this.carrier == null ? 0 : this.carrier.hashCode())) * prime;
        hash = (hash + (this.region == null ? 0 : this.region.hashCode())) * prime;
        hash = (Boolean.hashCode(this.enabled) + hash) * prime;
        hash = (hash + (this.label == null ? 0 : this.label.hashCode())) * prime;
        return Boolean.hashCode(this.verified) + hash;
    }

    public MobileState(DeviceKeys source, int mask) {
        // Carrier, region and label start null. Bit 8 clears enabled and bit 32 clears verified,
        // so mask 0 sets both true and mask 40 sets both false.
        this(source, null, null, (mask & 8) == 0, null, (mask & 32) == 0);
    }
}
