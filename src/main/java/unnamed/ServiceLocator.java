package unnamed;

import android.content.Context;

public final class ServiceLocator {
    public static final ServiceLocator INSTANCE = new ServiceLocator();
    public static final UiStateStore store = new UiStateStore();
    /** The application context, kept by initialize for shown(). */
    public static volatile Context appContext;
    public static volatile UnitValue sharedInstance;

    /**
     * Double-checked set-up: sharedInstance is volatile, so other threads see it only once fully
     * built. The first call wins, and later contexts are ignored.
     */
    public final void initialize(Context context) {
        // Only the application context is kept, so no activity is held.
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        if (sharedInstance == null) {
            synchronized (this) {
                if (sharedInstance == null) {
                    // loads the elapsed-time function reference class
                    int flags = ElapsedRealtimeRef.DEFAULT_FLAGS;
                    sharedInstance = new UnitValue(new ContextSupplier(applicationContext, (byte) 8), new ActionFunction(applicationContext, (byte) 3), new ContextSupplier(applicationContext, (byte) 9), new MethodReference(0, store, UiStateStore.class, "current", "current()Ljava/lang/String;", 0, (byte) 5), new ActionFunction(applicationContext, (byte) 4));
                }
            }
        }
    }

    /**
     * Whether the paid and commercial parts of the screen may show: only where the SIM or the
     * network country is Russia (ContextSupplier kind 9 reads both). False before initialize.
     */
    public final boolean shown() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectParams countries = (ConnectParams) new ContextSupplier(context, (byte) 9).get();
        return "ru".equalsIgnoreCase((String) countries.first) || "ru".equalsIgnoreCase((String) countries.second);
    }
}
