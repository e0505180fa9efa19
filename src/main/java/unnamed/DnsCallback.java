/*
 * Turns the two DnsResolver outcomes into a single call on the dispatcher: the answer list on
 * success, or null on error. The dispatcher therefore sees exactly one value for each finished
 * query.
 */
package unnamed;

import android.net.DnsResolver;

import java.util.List;

/**
 * Hands a DnsResolver answer to RuDirectResolver.lookupIP through its ActionDispatcher (kind 11),
 * which stores the addresses and releases the waiting lookup. An error hands over null, so the
 * lookup is released with no addresses.
 */
public final class DnsCallback implements DnsResolver.Callback<List> {
    public final ActionDispatcher target;

    public DnsCallback(ActionDispatcher target) {
        this.target = target;
    }

    @Override
    public final void onAnswer(List answer, int rcode) {
        // rcode is not checked, so a response with an error code still passes its answer list on
        // as received.
        target.transform(answer);
    }

    @Override
    public final void onError(DnsResolver.DnsException error) {
        target.transform(null);
    }
}
