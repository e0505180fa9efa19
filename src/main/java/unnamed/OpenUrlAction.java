/*
 * A Supplier that keeps a controller and a target string. Each get() call opens the target again
 * and returns UnitValue.ONE.
 */
package unnamed;

/**
 * Opens target through DialogController.openUrl when get() is called, not when the object is built.
 */
public final class OpenUrlAction implements Supplier {
    public final byte kind;
    public final DialogController controller;
    public final String target;

    @Override
    public final Object get() {
        // Both branches call openUrl with target, so kind does not change what happens.
        switch (kind) {

            default: {
                final DialogController settings = controller;
                final String mode = target;
                settings.openUrl(mode);
                // The Supplier contract needs a value, so UnitValue.ONE stands for done.
                return UnitValue.ONE;
            }
            case 0: {
                final DialogController settings = controller;
                final String mode = target;
                settings.openUrl(mode);
                return UnitValue.ONE;
            }
        }
    }

    /**
     * Stores the three values unchecked; a null controller fails only once get() runs.
     */
    public OpenUrlAction(DialogController app, String e, byte b) {
        kind = b;
        controller = app;
        target = e;
    }
}
