/*
 * Untyped two-argument function returning an Object.
 */
package unnamed;

public interface BinaryOp {
    Object apply(Object arg1, Object arg2);
}
