/*
 * Computes a value on the first getValue call and caches it. UnitValue.ZERO marks the value as not
 * yet computed.
 */
package unnamed;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    public final Object lock;
    public Supplier initializer;
    public volatile Object value;

    public LazyValue(Supplier supplier) {
        this.initializer = supplier;
        this.value = UnitValue.ZERO;
        this.lock = this;
    }

    public final Object getValue() {
        Object result;
        Object current = this.value;
        UnitValue unitValue = UnitValue.ZERO;
        // Fast path: reads the volatile field without locking, so only callers that arrive before
        // the value is set contend for the lock.
        if (current != unitValue) {
            return current;
        }
        synchronized (this.lock) {
            result = this.value;
            // Checking again inside the lock keeps two racing threads from both running the
            // initializer.
            if (result == unitValue) {
                Supplier supplier = this.initializer;
                supplier.getClass();
                Object computed = supplier.get();
                this.value = computed;
                // Dropping the initializer after use releases anything it references.
                this.initializer = null;
                result = computed;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // Never triggers the computation. An unset value prints the placeholder text instead.
        return this.value != UnitValue.ZERO ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
