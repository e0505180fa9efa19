/*
 * Java handle for a native object made from a byte array, which exposes a frame count and each
 * frame by index as a string until close releases it. Equality and hashing ignore all state.
 */
package garledor;

import go.Seq;

import java.util.Arrays;

public final
class QRPackage implements Seq.Proxy {
    static { Garledor.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The byte array goes to native code, which creates the object, and Seq then tracks the new
     * reference.
     */
    public QRPackage(byte[] data) { this.refnum = __NewQRPackage(data); Seq.trackGoRef(refnum, this); }

    private static native int __NewQRPackage(byte[] data);

    /**
     * Wraps an existing reference, such as the one Garledor.newQRPackage returns.
     */
    public QRPackage(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native int count();

    /**
     * Which values of i are valid is decided natively; count gives how many frames there are.
     */
    public native String frame(int i);

    public native void close();

    /**
     * Compares no state, so any two QRPackage objects are equal; hashCode always returns 1, the
     * hash of an empty array, which keeps it consistent with this.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof QRPackage)) {
            return false;
        }
        QRPackage that = (QRPackage)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    /**
     * Always yields QRPackage{}, because no fields are printed.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("QRPackage").append("{");
        return b.append("}").toString();
    }

}
