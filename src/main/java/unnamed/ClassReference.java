package unnamed;

/**
 * A reference to a Java class, as KotlinClassRef and PlainClassRef hold one. Nothing calls
 * through it; it only types the two together.
 */
public interface ClassReference {
}
