/*
 * Holds the process-wide account and connect state as static fields, so the VPN service, the
 * screens and the API layer read and write the same values. getAccountService builds the single
 * AccountService lazily, with a volatile fast path and a recheck under the lock on INSTANCE. A
 * local reset (ContextSupplier kind 4) clears the connect flags and the service field, so the next
 * getAccountService call builds a fresh service. appContext survives that reset, and the reset
 * reads it to reach the settings.
 */
package unnamed;

import android.content.Context;

/**
 * The app-wide account and connect state that the service, the screen and the API layer share.
 * One field per value; the fields are static, INSTANCE only loads the class.
 */
public final class AccountState {
    public static final AccountState INSTANCE = new AccountState();

    /** The single pending connect request: granted by the screen, taken by the service. */
    public static final SequenceCounter sequence = new SequenceCounter();

    /** The core's last status line ("" when stopped, "error" after a failed start). */
    public static volatile String lastStatus = "";
    public static volatile boolean debugNeedsApply;

    /** The subscription answered 404: the account moved elsewhere. */
    public static volatile boolean accountMoved;
    /** The subscription or package answered 403 with x-hwid-max-devices-reached. */
    public static volatile boolean deviceLimitReached;

    /** A new account whose number and secret are still to be shown for backup. */
    public static volatile NewAccount currentAccount;
    /** A created device invite waiting to be shown on the invite screen. */
    public static volatile DeviceInvite pendingInvite;
    /** A code login for another account, waiting for the user's confirmation. */
    public static volatile ConfirmEvent pendingConfirm;

    public static volatile boolean active;
    /**
     * ContextSupplier kind 4 clears connected, checked and pending together on a local reset, but
     * it leaves active as it was.
     */
    public static volatile boolean connected;
    public static volatile boolean checked;
    public static volatile boolean pending;

    /** The account service, made once per process by getAccountService; a local reset drops it. */
    public static volatile AccountService accountService;
    /**
     * Set only inside getAccountService, always to the application context, and never cleared by
     * the reset in ContextSupplier kind 4.
     */
    public static volatile Context appContext;

    /**
     * The account service over the sealed store in ctx. Clearing its session stops the VPN
     * (VpnTask 11) and drops the abroad cache (VpnTask 4).
     */
    public final AccountService getAccountService(Context ctx) {
        // Reads the volatile field once, so the common case returns without taking the lock.
        AccountService manager = accountService;
        if (manager != null) {
            return manager;
        }
        // The lock is INSTANCE, the only object this method is ever called on.
        synchronized (this) {
            // Checked again under the lock, because another thread may have built the service
            // while this one waited, and a second build would give the process two services.
            if (accountService == null) {
                // The application context is kept so the store and appContext do not hold an
                // activity alive.
                Context app = ctx.getApplicationContext();
                appContext = app;
                accountService = new AccountService(new SubscriptionClient(), new SealedAccountStore(app),
                        new VpnTask((byte) 4), new VpnTask((byte) 11));
            }
            return accountService;
        }
    }
}
