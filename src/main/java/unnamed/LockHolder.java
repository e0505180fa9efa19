/*
 * Holds two new Objects: final lock, reassignable gate.
 */
package unnamed;

public final class LockHolder {
    public final Object lock = new Object();
    public Object gate = new Object();

    public LockHolder(){

    }

}
