/*
 * One shared factory whose fromBuild builds a new empty ItemList on each call.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The package settings this build carries, read by ExtraPanel.refresh through a function reference
 * to fromBuild (PackageRetryTask).
 */
public final class PackageSettingsFactory {
    public static final PackageSettingsFactory FACTORY = new PackageSettingsFactory();

    /** This build pins no package settings, so the list is empty. */
    public final ItemList fromBuild() {
        // A new ArrayList is created on every call rather than shared between calls.
        return new ItemList(new ArrayList());
    }
}
