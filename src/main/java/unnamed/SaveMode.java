package unnamed;

/**
 * What a code login does with the stored session. SessionManager2.fetchLinks switches on the
 * ordinal, so the order stays SAVE, REPLACE, CONFIRM.
 */
public enum SaveMode {
    SAVE,
    REPLACE,
    CONFIRM,
}
