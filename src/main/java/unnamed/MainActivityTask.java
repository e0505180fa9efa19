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
                    UnitValue unit = UnitValue.ONE;
                    SealedAccountStore store = new SealedAccountStore(app);
                    AccountSession session;
                    // The account check and the capture of the current state happen under the
                    // store lock, so the session is built from the same state that was checked.
                    synchronized (store.lock) {
                        if (store.read() == null) {
                            throw new NotSignedInException();
                        }
                        session = new AccountSession(store, store.state.current, unit);
                    }
                    AccountRequest request = new AccountRequest(session,
                            new MethodReference(0, PackageSettingsFactory.FACTORY, PackageSettingsFactory.class, "fromBuild",
                                    "fromBuild()Llat/yoz/wpn/PackageSettings;", 0, (byte) 3),
                            new AccountAction(session, app, (byte) 7));
                    String message;
                    try {
                        RequestResult result = request.execute(new ResultMapper((byte) 12));
                        // Empty when not completed, "error" when completed without a value
                        message = result.completed ? result.value != null ? result.message : "error" : "";
                    } finally {
                        // The request is closed even when execute throws.
                        request.close();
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
