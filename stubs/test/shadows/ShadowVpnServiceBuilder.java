// Stand-in for the system's VPN service under Robolectric, which has no shadow for
// VpnService.Builder: establish() hands back a real descriptor (the read end of a pipe), and the
// String forms of addAddress, addRoute and addDnsServer parse their literal through the JVM, since
// the framework's InetAddress.parseNumericAddress does not exist there.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads on the returned descriptor reach end of stream at once,
        // unlike a real tun interface, which delivers the device's outgoing packets.
        pipe[1].close();
        return pipe[0];
    }

    // An address literal only, never a host name to look up, like parseNumericAddress.
    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9A-Fa-f:.]+")) throw new IllegalArgumentException("Not a numeric address: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
