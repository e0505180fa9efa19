package garledor;

/**
 * Passed to Garledor.start, and native code calls log through it.
 */
public interface Logger {
    void log(String msg);
}
