/*
 * Holds a list of items as a value whose equality and hash depend only on that list's contents.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        // Identical references are equal without comparing contents, and for two different objects
        // element-wise list equality decides.
        if (this != other) {
            if (!(other instanceof ItemList)) {
                return false;
            }
            ArrayList arrayList = this.items;
            ArrayList arrayList2 = ((ItemList) other).items;
            if (!arrayList.equals(arrayList2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Adds a fixed offset to the list hash, and equal lists still give equal hashes, as the
        // equals/hashCode contract requires.
        return this.items.hashCode() + 269489877;
    }

    @Override
    public final String toString() {
        // Renders only the list's own toString, such as [a, b].
        return "" + this.items + "";
    }
}
