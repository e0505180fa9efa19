/*
 * Static array helpers that slice and join fixed-layout buffers; each method checks its arguments
 * and then copies into a new or given array.
 */
package unnamed;

import java.util.Arrays;

public abstract class ArrayUtils extends VpnHelper {
    public static final void copyArray(Object[] source, Object[] dest, int start, int startIndex, int endIndex) {
        // getClass() only forces a NullPointerException on a null source or destination before any
        // copy starts.
        source.getClass();
        dest.getClass();
        System.arraycopy(source, startIndex, dest, start, endIndex - startIndex);
    }

    public static byte[] sliceBytes(byte[] bytes, int fromIndex, int toIndex) {
        int length = bytes.length;
        // Arrays.copyOfRange would pad with zeros past the end, so an oversized toIndex is
        // rejected instead.
        if (toIndex > length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + length + ").");
        }
        byte[] copyOfRange = Arrays.copyOfRange(bytes, fromIndex, toIndex);
        copyOfRange.getClass();
        return copyOfRange;
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        int size = first.length;
        int secondSize = second.length;
        // The result is sized for both arrays and already holds first. For example, 1 version byte
        // plus a 12-byte IV gives 13, and second fills the tail.
        byte[] result = Arrays.copyOf(first, size + secondSize);
        System.arraycopy(second, 0, result, size, secondSize);
        return result;
    }
}
