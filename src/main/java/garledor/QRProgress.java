/*
 * Java handle to a native progress record; its native methods report received and count, a status
 * string and the bytes from takeBytes, or drop them with discard.
 */
package garledor;

import go.Seq;

import java.util.Arrays;

public final
class QRProgress implements Seq.Proxy {
    static { Garledor.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Asks native code for a fresh record through __New before Seq tracks it.
     */
    public QRProgress() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Wraps a reference made elsewhere, as QRReceiver.add and snapshot return.
     */
    public QRProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native int received();

    public native int count();

    public native String status();

    public native byte[] takeBytes();

    public native void discard();

    /**
     * Any two QRProgress objects are equal, since no state is compared; hashCode always returns 1,
     * the hash of an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof QRProgress)) {
            return false;
        }
        QRProgress that = (QRProgress)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }

    /**
     * Always yields QRProgress{}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("QRProgress").append("{");
        return b.append("}").toString();
    }

}
