/*
 * Transforms its input according to the mode byte. Mode 1 renders an element for a collection's
 * string form, mode 2 enqueues a funnel event and mode 3 caches and decodes a state's region. Mode
 * 0 runs a retried server request and mode 4 copies Settings under a new key. Any other mode opens
 * a validated connection for a URL string. Every Throwable leaves unchanged through rethrow.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.MainActivity;

/**
 * The type of target depends on mode: 0 RuDirectResolver, 1 BaseList, 2 MainActivity, 3
 * StateStore, 4 a String key, any other a ContextWrapper.
 */
public final class MultiFunction implements Transformer {
    public final byte mode;
    public final Object target;

    public MultiFunction(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object transform(Object obj) {
        try {
            Object payload;
            switch (this.mode) {
                case 1:
                    // Follows the collection toString convention: an element that is the list
                    // itself prints as "(this Collection)" instead of recursing without end.
                    payload = obj == (BaseList) this.target ? "(this Collection)" : String.valueOf(obj);
                    break;
                default:
                    ContextWrapper context = (ContextWrapper) this.target;
                    String content = (String) obj;
                    // A malformed string throws MalformedURLException here.
                    URL url = new URL(content);
                    payload = ApiUtils.openValidatedConnection(context, url);
                    break;
                case 2:
                    Context activityContext = (MainActivity) this.target;
                    FunnelEvent event = (FunnelEvent) obj;
                    ExecutorService unusedExecutor = FunnelReporter.executor;
                    // The event is queued against the application context rather than the activity
                    // itself.
                    Context appContext = activityContext.getApplicationContext();
                    FunnelReporter.enqueueOnce(appContext, event);
                    payload = UnitValue.ONE;
                    break;
                case 3:
                    StateStore stateStore = (StateStore) this.target;
                    MobileState state = (MobileState) obj;
                    String region = state.region;
                    // The region is cached and the store marked loaded before decoding. So a null
                    // region still counts as loaded and yields an empty byte array, and if
                    // decoding throws, the region is already cached.
                    stateStore.cachedState = region;
                    stateStore.loaded = true;
                    if (region != null) {
                        ConcurrentHashMap unusedCache = SealedAccountStore.holders;
                        payload = ApiUtils.decodeBase64Strict(region);
                    } else {
                        payload = new byte[0];
                    }
                    break;
                case 0:
                    RuDirectResolver resolver = (RuDirectResolver) this.target;
                    String token = (String) obj;
                    AccountService client = (AccountService) resolver.target;
                    Payload response;
                    // The client's lock is held across the whole retried call, so requests on the
                    // same client run one at a time.
                    synchronized (client.lock) {
                        response = (Payload) client.executeWithRetry(new ServerRequest(client, token, (byte) 0));
                    }
                    payload = response;
                    break;
                case 4:
                    Settings settings = (Settings) obj;
                    String prefKey = (String) this.target;
                    // Returns a copy of the given settings built by Settings.copy, with the target
                    // string passed as the key and fixed values for the other arguments.
                    payload = Settings.copy(settings, false, false, 0L, "empty", prefKey, 0L, 7);
                    break;
            }
            return payload;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions (e.g. from new URL) pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is and no value is
        // ever returned.
        throw (T) thrown;
    }
}
