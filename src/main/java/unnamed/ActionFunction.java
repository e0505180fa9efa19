/*
 * Picks its behaviour from the kind byte given at construction. Kinds 0 and 1 both pass a String
 * to AppState.download with the stored Context. Kind 2 opens a connection for a URL through
 * ApiUtils.openValidatedConnection. Kind 3 calls the given Transformer, and any other kind
 * enqueues a FunnelEvent. The input is cast to whatever type the kind expects, so a mismatched
 * input throws ClassCastException.
 */
package unnamed;

import android.content.Context;

import java.net.URL;
import java.util.concurrent.ExecutorService;

public final class ActionFunction implements Transformer {
    public final byte kind;
    public final Context context;

    public ActionFunction(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object transform(Object obj) {
        Object result;
        Context context = this.context;
        switch (this.kind) {
            case 0: {
                String token = (String) obj;
                result = AppState.download(context, token);
                break;
            }

            case 2: {
                URL url = (URL) obj;
                result = ApiUtils.openValidatedConnection(context, url);
                break;
            }

            // The input here is itself a callback. It is called with PlayReply.INSTANCE and its
            // return value is dropped, so this case yields UnitValue.ONE.
            case 3: {
                Transformer then = (Transformer) obj;
                then.transform(PlayReply.INSTANCE);
                result = UnitValue.ONE;
                break;
            }

            case 1: {
                String token = (String) obj;
                result = AppState.download(context, token);
                break;
            }

            // Any kind outside 0 to 3 lands here and is treated as a funnel event, which
            // FunnelReporter.enqueueOnce queues against the stored Context.
            default: {
                FunnelEvent event = (FunnelEvent) obj;
                ExecutorService unused = FunnelReporter.executor;
                FunnelReporter.enqueueOnce(context, event);
                result = UnitValue.ONE;
                break;
            }
        }
        return result;
    }
}
