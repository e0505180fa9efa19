/*
 * Abstraction over a source that hands out a raw iterator.
 */
package unnamed;

import java.util.Iterator;

public interface ItemSource {
   Iterator iterator();
}
