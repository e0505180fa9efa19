/*
 * One-method interface: invoke runs a supplier or refuses it by throwing the checked
 * AuthException.
 */
package unnamed;

/**
 * Runs a supplier under a condition: GuardedAction only while its gate is still at the expected
 * generation; UnitValue always.
 */
public interface Guard {
    Object invoke(Supplier supplier) throws AuthException;
}
