// Stand-in for the device's network under Robolectric, whose default network lacks
// NET_CAPABILITY_INTERNET: gives the active network the capabilities of a working, non-VPN link.
package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class DeviceNetwork {
    private DeviceNetwork() {}

    public static void giveInternet(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Unlike a real device, a network with no capabilities gets a fresh set here, so every
        // call leaves the active network validated and non-VPN.
        if (caps == null) caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }
}
