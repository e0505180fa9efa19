/*
 * Each constant names one file. ENTRIES holds them in declaration order, the same order that
 * values() gives.
 */
package unnamed;

import java.util.List;

/** The files RuAbroadStore keeps in its directory. */
public enum CacheKey {
    SETTINGS("ru-abroad.settings"),
    LIST("ru-abroad.list"),
    LIST_STATE("ru-abroad.list-state"),
    PACKAGE("ru-abroad.package");

    /**
     * List.of makes ENTRIES unmodifiable, so callers cannot add or remove keys through it.
     */
    public static final List ENTRIES = List.of(values());
    public final String fileName;

    CacheKey(String fileName) {
        this.fileName = fileName;
    }
}
