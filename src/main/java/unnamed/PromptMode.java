/*
 * Declares three constant choices, NONE, ASK and CLEAR, carrying no data.
 */
package unnamed;

public enum PromptMode {
    NONE,
    ASK,
    CLEAR;

    PromptMode() {}
}
