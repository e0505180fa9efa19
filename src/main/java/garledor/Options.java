/*
 * Java handle to a native options record. Each getter and setter crosses into native code, so the
 * Java object holds only a reference number and every read sees the current native value.
 * Instances come from the no-argument constructor, which asks native code for a new record, or
 * from an existing reference; both register with Seq. equals, hashCode and toString are built from
 * the same ten getters, so each call makes ten native reads and reflects state at that moment.
 */
package garledor;

import go.Seq;

import java.util.Arrays;

public final
class Options implements Seq.Proxy {
    static { Garledor.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * __New has to return first, because trackGoRef needs the final refnum.
     */
    public Options() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Adopts a reference made elsewhere without creating a new native record, so two wrappers
     * built from one number share a single record.
     */
    public Options(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * MTU and CheckEverySec are longs, while ProbeInterval and ProbeTimeout are carried as
     * strings.
     */
    public final native long getMTU();
    public final native void setMTU(long v);

    public final native String getTunDNS();
    public final native void setTunDNS(String v);

    public final native String getProbeURL();
    public final native void setProbeURL(String v);

    public final native String getProbeInterval();
    public final native void setProbeInterval(String v);

    public final native String getProbeTimeout();
    public final native void setProbeTimeout(String v);

    public final native String getLogLevel();
    public final native void setLogLevel(String v);

    public final native long getCheckEverySec();
    public final native void setCheckEverySec(long v);

    public final native boolean getRuDirect();
    public final native void setRuDirect(boolean v);

    public final native boolean getAbroad();
    public final native void setAbroad(boolean v);

    public final native String getAbroadProbeHost();
    public final native void setAbroadProbeHost(String v);

    /**
     * Any non-Options argument, null included, is unequal. Fields are then compared in declaration
     * order, and the first difference returns false without reading the rest.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Options)) {
            return false;
        }
        Options that = (Options)o;
        // Primitives compare with != directly; for example, MTU 1500 against 1400 returns false
        // here before any string is fetched.
        if (this.getMTU() != that.getMTU())
            return false;
        String thisTunDNS = this.getTunDNS();
        String thatTunDNS = that.getTunDNS();
        // Null-safe string match: two nulls are equal, but null against any non-null string is
        // not.
        if (thisTunDNS == null) {
            if (thatTunDNS != null)
                return false;
        } else if (!thisTunDNS.equals(thatTunDNS))
            return false;
        String thisProbeURL = this.getProbeURL();
        String thatProbeURL = that.getProbeURL();
        if (thisProbeURL == null) {
            if (thatProbeURL != null)
                return false;
        } else if (!thisProbeURL.equals(thatProbeURL))
            return false;
        String thisProbeInterval = this.getProbeInterval();
        String thatProbeInterval = that.getProbeInterval();
        if (thisProbeInterval == null) {
            if (thatProbeInterval != null)
                return false;
        } else if (!thisProbeInterval.equals(thatProbeInterval))
            return false;
        String thisProbeTimeout = this.getProbeTimeout();
        String thatProbeTimeout = that.getProbeTimeout();
        if (thisProbeTimeout == null) {
            if (thatProbeTimeout != null)
                return false;
        } else if (!thisProbeTimeout.equals(thatProbeTimeout))
            return false;
        String thisLogLevel = this.getLogLevel();
        String thatLogLevel = that.getLogLevel();
        if (thisLogLevel == null) {
            if (thatLogLevel != null)
                return false;
        } else if (!thisLogLevel.equals(thatLogLevel))
            return false;
        // CheckEverySec, RuDirect and Abroad are primitives, so they use != like MTU.
        if (this.getCheckEverySec() != that.getCheckEverySec())
            return false;
        if (this.getRuDirect() != that.getRuDirect())
            return false;
        if (this.getAbroad() != that.getAbroad())
            return false;
        String thisAbroadProbeHost = this.getAbroadProbeHost();
        String thatAbroadProbeHost = that.getAbroadProbeHost();
        if (thisAbroadProbeHost == null) {
            if (thatAbroadProbeHost != null)
                return false;
        } else if (!thisAbroadProbeHost.equals(thatAbroadProbeHost))
            return false;
        return true;
    }

    /**
     * Hashes exactly the ten values equals compares, boxed into an Object array, so equal options
     * give equal hashes. The values live natively, so a setter call changes the hash, which breaks
     * lookup if the object sits in a hash-based collection.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{getMTU(), getTunDNS(), getProbeURL(), getProbeInterval(), getProbeTimeout(), getLogLevel(), getCheckEverySec(), getRuDirect(), getAbroad(), getAbroadProbeHost()});
    }

    /**
     * Produces, for example, Options{MTU:1500,TunDNS:null,...,AbroadProbeHost:h,}: every field is
     * followed by a comma, the last one included, and null strings print as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Options").append("{");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("TunDNS:").append(getTunDNS()).append(",");
        b.append("ProbeURL:").append(getProbeURL()).append(",");
        b.append("ProbeInterval:").append(getProbeInterval()).append(",");
        b.append("ProbeTimeout:").append(getProbeTimeout()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("CheckEverySec:").append(getCheckEverySec()).append(",");
        b.append("RuDirect:").append(getRuDirect()).append(",");
        b.append("Abroad:").append(getAbroad()).append(",");
        b.append("AbroadProbeHost:").append(getAbroadProbeHost()).append(",");
        return b.append("}").toString();
    }

}
