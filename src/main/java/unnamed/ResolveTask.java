/*
 * Produces the subscription text for a VPN connect. A manual link is returned as given. Otherwise
 * the stored subscription links are read from sealed storage, device headers are built, the
 * primary link is fetched and, in one narrow case, the secondary link. Each failure is reported
 * through the ServiceCallback for this token and yields null.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.WpnVpnService;

public final class ResolveTask implements Supplier {
    public final boolean manualLink;
    public final String link;
    public final WpnVpnService service;
    public final long token;
    public final AtomicReference state;
    public final Map headers;

    public ResolveTask(boolean manualLink, String link, WpnVpnService service, long token, AtomicReference state, Map headers) {
        this.manualLink = manualLink;
        this.link = link;
        this.service = service;
        this.token = token;
        this.state = state;
        this.headers = headers;
    }

    @Override
    public final Object get() {
        ExecutorService executor = WpnVpnService.singleExecutor;
        // A manual link skips storage, headers and network entirely.
        if (this.manualLink) {
            return this.link;
        }
        // Kind 8 hands the headers map back unchanged when the task is called.
        KindedTask headerTask = new KindedTask(this.headers, (byte) 8);
        SubscriptionClient apiClient = new SubscriptionClient(this.service, headerTask, 10);
        String version = WpnVpnService.getVersion();
        StatelessDispatcher encryptor = new StatelessDispatcher((byte) 17);
        ServiceCallback error = new ServiceCallback(this.token, this.service);
        ServiceQuery stop = new ServiceQuery(this.token);
        SubscriptionLinks subscriptionLinks;
        try {
            MobileState mobileState = ((SealedAccountStore) apiClient.transport).read();
            subscriptionLinks = mobileState != null ? mobileState.carrier : null;
        } catch (Exception e) {
            error.transform("secure storage unavailable");
            return null;
        }
        // Missing stored state, missing links and an empty primary link all end as "subscription
        // link missing".
        String primary = subscriptionLinks != null ? subscriptionLinks.primaryLink : "";
        if (primary.length() == 0) {
            error.transform("subscription link missing");
            return null;
        }
        Map deviceHeaders;
        try {
            deviceHeaders = (Map) ((Supplier) apiClient.settings).get();
        } catch (Exception e) {
            error.transform("device identity unavailable");
            return null;
        }
        BooleanHolder metadataFetched = new BooleanHolder();
        BooleanHolder booleanAck = new BooleanHolder();
        AtomicReference httpClient = this.state;
        String subscription = SubscriptionClient.fetchSubscription(stop, error, apiClient, httpClient, version, deviceHeaders, metadataFetched, booleanAck, encryptor, primary);
        // What was fetched counts only while stop, built on this token, returns true; otherwise
        // the result is dropped and null is returned.
        if ((Boolean) stop.get()) {
            // Fall back to the secondary link only when the primary one was acknowledged without metadata
            if (subscription == null && !metadataFetched.value && booleanAck.value) {
                if (subscriptionLinks == null) {
                    return null;
                }
                String secondary = subscriptionLinks.secondaryLink;
                if (secondary == null) {
                    return null;
                }
                // The second fetch reuses the same flags and replaces the result, which may again
                // be null; a missing secondary link gives null with no error report.
                subscription = SubscriptionClient.fetchSubscription(stop, error, apiClient, httpClient, version, deviceHeaders, metadataFetched, booleanAck, encryptor, secondary);
            }
            return subscription;
        }
        return null;
    }
}
