/*
 * Checks, under a shared lock, that the captured account name is still in the list from
 * accountsProvider, and only then passes a FenceHandle to the caller's Completion. The check and
 * the completion run in one synchronized block, so code that locks the same object cannot change
 * the list between them. Any failure, checked or not, leaves verify unwrapped.
 */
package unnamed;

import java.util.List;
import java.util.Set;

public final class AbroadKeyFence {
    public final Object lock;
    public final String account;
    public final StatusSupplier accountsProvider;
    public final StatusSupplier extraProvider;
    public final ApiAction keyFetcher;

    public AbroadKeyFence(Object lock, String account, StatusSupplier accountsProvider, StatusSupplier extraProvider, ApiAction keyFetcher) {
        account.getClass();
        this.lock = lock;
        this.account = account;
        this.accountsProvider = accountsProvider;
        this.extraProvider = extraProvider;
        this.keyFetcher = keyFetcher;
    }

    public final void verify(Completion completion) {
        try {
            synchronized (this.lock) {
                Set validStates = NetworkParsers.VALID_STATES;
                String current = this.account;
                List accounts = (List) this.accountsProvider.get();
                current.getClass();
                // The account must still be among the known accounts.
                if (current.length() <= 0 || accounts == null || !accounts.contains(current)) {
                    throw new AuthException("ABROAD_ACCOUNT_CHANGED");
                }

                // The completion runs while the lock is still held, so it must not wait on another
                // thread that needs this lock.
                completion.transform(new FenceHandle(this));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String toString() {
        return "AbroadKeyFence(redacted)";
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
