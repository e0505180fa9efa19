/*
 * Besides close, the native methods report whether the lease is still current and block for up to
 * timeoutMillis waiting for it to be invalidated, returning a boolean.
 */
package garledor;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle to a native lease. Obtain it from Garledor.acquireUpdateRecoveryLease or the
 * constructors, and release it with close.
 */
public final
class UpdateRecoveryLease implements Seq.Proxy {
    static { Garledor.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Asks native code for a new lease record through __New, then tracks it with Seq.
     */
    public UpdateRecoveryLease() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Wraps a reference made elsewhere, such as the one Garledor.acquireUpdateRecoveryLease
     * returns.
     */
    public UpdateRecoveryLease(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void close();

    public native boolean current();

    public native boolean awaitInvalidation(long timeoutMillis);

    /**
     * No lease state is compared, so any two UpdateRecoveryLease objects are equal and hashCode
     * always returns 1, the hash of an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof UpdateRecoveryLease)) {
            return false;
        }
        UpdateRecoveryLease that = (UpdateRecoveryLease)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    /**
     * Always yields UpdateRecoveryLease{}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("UpdateRecoveryLease").append("{");
        return b.append("}").toString();
    }

}
