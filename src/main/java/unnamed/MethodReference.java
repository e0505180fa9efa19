/*
 * Stands for a bound call that get() performs. The kind byte picks one of six fixed calls, and the
 * receiver is cast to the type that call needs. Results come back boxed or as UnitValue.ONE. The
 * shorter constructors set kind to -1, so their objects only work through a subclass that
 * overrides get().
 */
package unnamed;

import lat.yoz.wpn.MainActivity;

/**
 * A reference to a method: receiver (or none), owner class, name and signature, as the callers
 * spell them. get() runs the method the kind byte picks; the names only describe it, and no
 * reflection is used. Subclasses (InstantNow, ElapsedClock, CurrentLinkGetter, VpnConnectAction,
 * ElapsedRealtimeRef, ElapsedRealtimeFunction) carry their own call.
 */
public class MethodReference implements Supplier {
    /**
     * get() never reads this; it reads only kind, receiver and name.
     */
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;
    /**
     * 0, 1 and 4 ServiceLocator.shown(), 2 MainActivity.disconnectAccount(), 3
     * PackageSettingsFactory.fromBuild(), 5 UiStateStore.current(); -1 for the subclasses.
     */
    public final byte kind;

    public MethodReference(int arity, Class owner, String name, String signature, int flags) {
        // Gives no receiver and kind -1, so get() here would throw unless overridden.
        this(arity, null, owner, name, signature, flags, (byte) -1);
    }

    public MethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        // Binds a receiver but still uses kind -1, leaving get() to the subclass.
        this(arity, receiver, owner, name, signature, flags, (byte) -1);
    }

    /**
     * Sets every field as given; nothing checks that the receiver matches the type kind expects.
     */
    public MethodReference(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
            case 1:
            case 4:
                // The receiver must be a ServiceLocator. A null receiver throws
                // NullPointerException on the call.
                return Boolean.valueOf(((ServiceLocator) this.receiver).shown());
            case 2:
                ((MainActivity) this.receiver).disconnectAccount();
                // disconnectAccount yields no value, so UnitValue.ONE marks completion.
                return UnitValue.ONE;
            case 3:
                return ((PackageSettingsFactory) this.receiver).fromBuild();
            case 5:
                return ((UiStateStore) this.receiver).current();
            // Any kind outside 0 to 5, including -1, ends here, and name becomes the exception
            // message.
            default:
                // A subclass that names no call of its own has nothing to run.
                throw new UnsupportedOperationException(this.name);
        }
    }
}
