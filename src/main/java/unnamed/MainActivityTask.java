/*
 * Runs one of three jobs for MainActivity when get() is called, chosen by kind and each using the
 * application context. Kind 0 returns the account service from AccountState. Kind 1 refreshes an
 * ExtraPanel and returns a status string. Any other kind initializes ServiceLocator and returns
 * UnitValue.ONE.
 */
package unnamed;

import android.content.Context;

import lat.yoz.wpn.MainActivity;

public final class MainActivityTask implements Supplier {
    /**
     * Fixed at construction; 0 and 1 select their own cases, and every other value reaches the
     * default branch.
     */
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
                return state.getAccountService(applicationContext);
            case 1:
                Context app = activity.getApplicationContext();
                app.getClass();
                // Starts as "error", so any exception in the block below, including the
                // SecureStorageException, leaves that as the result.
                String outcome = "error";
                try {
                    UnitValue unit = AppState.unit;
                    SealedAccountStore store = new SealedAccountStore(app);
                    StateStore stateStore;
                    // The account check and the capture of the current state happen under the
                    // store lock, so the state store is built from the same state that was checked.
                    synchronized (store.lock) {
                        // A null read aborts before any state store is built, and the catch below
                        // turns it into "error".
                        if (store.read() == null) {
                            throw new SecureStorageException();
                        }
                        stateStore = new StateStore(store, store.guard.gate, unit);
                    }
                    // The panel shares stateStore with its ActionDispatcher, so both act on the
                    // state captured under the lock.
                    ExtraPanel panel = new ExtraPanel(stateStore,
                            new MethodReference(0, PackageSettingsFactory.FACTORY, PackageSettingsFactory.class, "fromBuild",
                                    "fromBuild()Llat/yoz/wpn/PackageSettings;", 0, (byte) 3),
                            new ActionDispatcher(stateStore, app, (byte) 7));
                    String message;
                    try {
                        RefreshResult result = panel.refresh(new VpnTask((byte) 12));
                        // Empty when no package was loaded, "error" when loaded without a config
                        message = result.fromPackage ? result.config != null ? result.status : "error" : "";
                    } finally {
                        // The panel is closed even when refresh throws.
                        panel.resetPending();
                    }
                    outcome = message;
                } catch (Exception e) {
                }
                // The result is "error", an empty string, or the status from the refresh.
                return outcome;
            default:
                ServiceLocator locator = ServiceLocator.INSTANCE;
                Context appContext = activity.getApplicationContext();
                appContext.getClass();
                locator.initialize(appContext);
                // ONE serves as a plain completion value once initialize has returned.
                return UnitValue.ONE;
        }
    }
}
