package unnamed;

import android.content.Context;

import lat.yoz.wpn.MainActivity;

public final class MainActivityTask implements Supplier {
    public final byte kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        byte kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                AccountState state = AccountState.INSTANCE;
                Context applicationContext = activity.getApplicationContext();
                applicationContext.getClass();
                return state.getSessionManager(applicationContext);
            case 1:
                Context app = activity.getApplicationContext();
                app.getClass();
                // Starts as "error" so that every exception below, including the missing account,
                // is reported as "error".
                String outcome = "error";
                try {
                    SealedAccountStore store = new SealedAccountStore(app);
                    // The account check and the capture of the current state happen under the
                    // store lock, so the panel is built from the same state that was checked.
                    StateStore packageState = (StateStore) new MultiTask(store, AppState.unit, (byte) 6).get();
                    ExtraPanel request = new ExtraPanel(packageState,
                            new MethodReference(0, PackageSettingsFactory.FACTORY, PackageSettingsFactory.class, "fromBuild",
                                    "fromBuild()Llat/yoz/wpn/PackageSettings;", 0, (byte) 3),
                            new ActionDispatcher(packageState, app, (byte) 7));
                    String message;
                    try {
                        RefreshResult result = request.refresh(new VpnTask((byte) 12));
                        // Empty when no package was loaded, "error" when loaded without a config
                        message = result.needsRetry ? result.account != null ? result.id : "error" : "";
                    } finally {
                        // The panel is closed even when refresh throws.
                        request.resetPending();
                    }
                    outcome = message;
                } catch (Exception e) {
                }
                return outcome;
            default:
                // The locator always receives the application context, never the activity.
                ServiceLocator locator = ServiceLocator.INSTANCE;
                Context appContext = activity.getApplicationContext();
                appContext.getClass();
                locator.initialize(appContext);
                return UnitValue.ONE;
        }
    }
}
