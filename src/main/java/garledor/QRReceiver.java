/*
 * Java handle to a native receiver. Frames go in as strings through add, and progress comes back
 * as QRProgress handles, either from add or on demand from snapshot, until close releases the
 * receiver.
 */
package garledor;

import go.Seq;

import java.util.Arrays;

public final
class QRReceiver implements Seq.Proxy {
    static { Garledor.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates a native receiver through __NewQRReceiver, just as Garledor.newQRReceiver returns
     * one.
     */
    public QRReceiver() { this.refnum = __NewQRReceiver(); Seq.trackGoRef(refnum, this); }

    private static native int __NewQRReceiver();

    /**
     * Wraps an existing reference, such as the one Garledor.newQRReceiver returns.
     */
    public QRReceiver(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * The returned QRProgress is built on the native side and wraps its own reference.
     */
    public native QRProgress add(String frame);

    public native QRProgress snapshot();

    public native void close();

    /**
     * State is ignored, so any two QRReceiver objects are equal; hashCode always returns 1, the
     * hash of an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof QRReceiver)) {
            return false;
        }
        QRReceiver that = (QRReceiver)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("QRReceiver").append("{");
        return b.append("}").toString();
    }

}
