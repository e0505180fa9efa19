/*
 * PackageStore whose state reads and writes both go through owner.submitTransform, with this store
 * as the first argument. readState wraps the store in MultiFunction tag 3 and casts the result to
 * byte[]. writeState wraps the store and the bytes in ActionDispatcher tag 8. ready starts true.
 */
package unnamed;

import garledor.PackageStore;

public final class StateStore implements PackageStore {
    public boolean loaded;
    public String cachedState;
    public final SealedAccountStore owner;
    public final Object lock;
    public final Guard options;
    public boolean ready;

    public StateStore(SealedAccountStore owner, Object lock, Guard options) {
        this.owner = owner;
        this.lock = lock;
        this.options = options;
        this.ready = true;
    }

    @Override
    public final byte[] readState() throws AuthException {
        MultiFunction multiFunction = new MultiFunction(this, (byte) 3);
        return (byte[]) this.owner.submitTransform(this, multiFunction);
    }

    @Override
    public final void writeState(byte[] value) throws AuthException {
        ActionDispatcher actionDispatcher = new ActionDispatcher(this, value, (byte) 8);
        this.owner.submitTransform(this, actionDispatcher);
    }
}
