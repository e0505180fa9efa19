// Stand-in for Network.openConnection(URL, Proxy) under Robolectric, where the framework's own
// version fails (NoSuchMethodError on InetAddress.getAllByNameOnNet): it opens through the JVM.
package shadows;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Unlike Android, the connection is not bound to this Network, and the JVM routes it.
        return url.openConnection(proxy);
    }
}
