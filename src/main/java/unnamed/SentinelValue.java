/*
 * Two distinct field-less Payload markers, told apart only by reference identity.
 */
package unnamed;

public final class SentinelValue implements Payload {
   public static final SentinelValue EMPTY = new SentinelValue();
   public static final SentinelValue NONE = new SentinelValue();
}
