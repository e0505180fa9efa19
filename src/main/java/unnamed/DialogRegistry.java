/*
 * Process-wide singleton that maps AlertDialogs to Suppliers in insertion order. register is
 * synchronized on the instance, and lastShown is a nullable flag kept next to the map.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.LinkedHashMap;

public final class DialogRegistry {
    public static final DialogRegistry INSTANCE = new DialogRegistry();
    public Boolean lastShown;
    public final LinkedHashMap dialogs = new LinkedHashMap<>();

    public final synchronized void register(AlertDialog dialog, Supplier supplier) {
        dialogs.put(dialog, supplier);
    }
}
