/*
 * Routes one argument to one of many small operations picked by kind. They queue a supplier on the
 * I/O executor, convert a string with VpnHelper.toJsonString, call an AccountService, post a
 * funnel event, open a URL connection, copy Settings or test a Garledor summary. Every case runs
 * inside one try, and any Throwable, checked or not, leaves through rethrow unchanged. Results are
 * UnitValue.ONE, null or the value the case builds.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

/**
 * Single-argument callback; the {@code kind} byte selects which branch runs.
 */
public final class StatelessDispatcher implements Transformer {

    /**
     * Fixed at construction. Any value outside 0 to 16, negatives included, reaches the default
     * case.
     */
    public final byte kind;

    public StatelessDispatcher(byte k) { this.kind = k; }

    /**
     * Each case casts arg to the type its branch needs, so a wrong type throws ClassCastException.
     * The getClass() calls make a null arg fail before any work is done.
     */
    @Override public final Object transform(Object arg) {
        // One try covers all cases, so checked exceptions from URI parsing and opening a
        // connection can leave a method that declares none.
        try {
            switch (kind) {
                case 0: {
                    Supplier _p= (Supplier) arg;
                    // Fails at once on a null supplier, before anything is queued.
                    _p.getClass();
                    // Returns at once; the provider's work runs later on the shared I/O executor.
                    AppState.ioExecutor.execute(new ActionRunnable(_p, (byte) 0));
                    return UnitValue.ONE;
                }
                case 1: {
                    String _s = (String) arg;
                    _s.getClass();
                    // Cases 1 and 16 run the same conversion and return its result.
                    Object parsed = VpnHelper.toJsonString(_s);
                    return parsed;
                }
                case 2: {
                    AccountService _s = (AccountService) arg;
                    // The active flag is cleared only after the key refresh returns; if the
                    // refresh throws, the flag is left unchanged.
                    _s.fetchSubscriptionLinks();
                    AccountState s = AccountState.INSTANCE;
                    // This is a static field, so the reset is seen by every reader of
                    // AccountState.
                    AccountState.accountMoved = false;

                    return null;
                }
                case 3: {
                    AccountService _s = (AccountService) arg;
                    // Unlike case 2, no flag is touched after the refresh.
                    _s.fetchSubscriptionLinks();
                    return null;
                }
                // Cases 4 to 8 and 10 only check arg for null and return null; no request is made.
                case 4: {
                    AccountService _s=(AccountService) arg;
                    _s.getClass();
                    return null;
                }
                case 5: {
                    AccountService _s = (AccountService) arg;
                    _s.getClass();
                    return null;
                }
                case 6: {
                    AccountService _s = (AccountService) arg;
                    _s.getClass();
                    return null;
                }
                case 7: {
                    AccountService _s = (AccountService) arg;
                    _s.getClass();
                    return null;
                }
                case 8: {
                    AccountService _s = (AccountService) arg;
                    _s.getClass();
                    return null;
                }
                case 9: {
                    // Start trial (ScreenTask 12): POST trial
                    AccountService _s = (AccountService) arg;
                    // A null arg fails here with NullPointerException, since there is no getClass
                    // check first.
                    _s.startTrial();
                    return null;
                }
                case 10: {
                    AccountService _s = (AccountService) arg;
                    _s.getClass();

                    return null;
                }
                case 11: { // reports a funnel event
                    String e  = (String) arg;
                    e.getClass();

                    // A new client is built for each event.
                    SubscriptionClient client= new SubscriptionClient();

                    // singletonMap gives an immutable map with exactly one entry.
                    java.util.Map<String,String> payload=java.util.Collections.singletonMap("event",e);
                    payload.getClass();

                    // The event goes as a one-entry map under key "event", and 204 is the status
                    // expected back.
                    SubscriptionClient.requestJsonWithDefaults(client,"POST","funnel",204,null,payload,8);

                    // UnitValue.ONE is returned once requestJsonWithDefaults returns.
                    return UnitValue.ONE;
                }
                case 12: { // uri->url->HttpURLConnection
                    String _url = (String) arg;
                    _url.getClass();
                    // The URI is parsed first, so a malformed string fails with
                    // URISyntaxException. A non-HTTP scheme fails on the cast below.
                    java.net.URLConnection c=new java.net.URI(_url).toURL().openConnection();
                    // The connection is checked for null before the cast to HttpURLConnection.
                    c.getClass();
                    HttpURLConnection connection=(HttpURLConnection) c;
                    return connection;
                }
                case 13: {
                    final Settings s = (Settings) arg;
                    // Cases 13, 14 and 15 differ only in the second argument and the trailing int
                    // passed to Settings.copy.
                    Settings cleared = Settings.copy(s,false,false,0L,null,null,0L,56);
                    return cleared;
                }
                case 14: {
                    final Settings s = (Settings) arg;
                    s.getClass();
                    Settings cleared = Settings.copy(s,false,false,0L,null,null,0L,62);
                    return cleared;
                }
                case 15: {
                    final Settings s = (Settings) arg;
                    Settings cleared = Settings.copy(s,true,false,0L,null,null,0L,62);
                    return cleared;
                }
                case 16: {
                    String _s = (String) arg;
                    _s.getClass();
                    Object parsed = VpnHelper.toJsonString(_s);
                    return parsed;
                }
                default: { // function-call: Garledor#summary
                    String s = (String) arg;
                    ExecutorService singleExecutor=WpnVpnService.singleExecutor;
                    s.getClass();
                    String summary=Garledor.summary(s);
                    summary.getClass();
                    // True unless the summary starts with "error". A null summary throws at
                    // getClass() instead.
                    boolean startsWith=!summary.startsWith("error");
                    // Boxed to a Boolean as the Object result; e.g. "error: x" gives false and
                    // "ok" gives true.
                    return (startsWith==true);
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns; its return type only lets this be written as a throw
            // statement.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (from URI/URL handling) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown as it is, with no wrapping.
        throw (T) thrown;
    }
}
