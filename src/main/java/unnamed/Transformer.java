/*
 * A one-method Object-to-Object function interface; ActionFunction and MultiFunction implement it
 * by switching on a mode byte.
 */
package unnamed;

public interface Transformer {
    Object transform(Object input);
}
