/*
 * Immutable record of one Android Network together with its validated and metered flags as passed
 * in.
 */
package unnamed;

import android.net.Network;

public final class NetworkSnapshot {
    public final Network network;
    public final boolean validated;
    public final boolean metered;

    public NetworkSnapshot(Network network, boolean validated, boolean metered) {
        this.network = network;
        this.validated = validated;
        this.metered = metered;
    }
}
