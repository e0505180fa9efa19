/*
 * Declares an empty abstract subclass of ApiUtils that adds no members of its own.
 */
package unnamed;

public abstract class BaseLink extends ApiUtils {
}
