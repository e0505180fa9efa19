package garledor;

/**
 * Implementations go to Garledor.setDirectResolver, and native code calls lookupIP through them.
 */
public interface DirectResolver {
    String lookupIP(String host, boolean ipv6);
}
