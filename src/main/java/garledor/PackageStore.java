package garledor;

import unnamed.AuthException;

/**
 * Supplied to the Garledor package calls. Both reads and writes may fail with AuthException.
 */
public interface PackageStore {
    byte[] readState() throws AuthException;
    void writeState(byte[] data) throws AuthException;
}
