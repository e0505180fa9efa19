/*
 * Keeps a single shared UnitValue, created with byte 3, as FALLBACK.
 */
package unnamed;

public final class ConstantsHolder {
    public static final UnitValue FALLBACK = new UnitValue((byte) 3);
}
