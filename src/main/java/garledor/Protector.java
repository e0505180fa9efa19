package garledor;

/**
 * Passed to Garledor.start. protect receives a file descriptor as an int.
 */
public interface Protector {
    boolean protect(int fd);
}
