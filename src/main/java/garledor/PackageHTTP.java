package garledor;

import unnamed.AuthException;

/**
 * Supplied to Garledor.fetchPackage. get may fail with AuthException.
 */
public interface PackageHTTP {
    byte[] get(String url, String authorization, long offset, long limit) throws AuthException;
}
