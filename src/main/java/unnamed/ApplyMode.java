/*
 * Names the four outcomes a tap on the abroad switch can lead to, from a prompt to nothing
 * further.
 */
package unnamed;

/**
 * What a tap on the abroad switch, or a dialog after it, leads to. The order matters:
 * AbroadSwitchListener dispatches on the ordinal (0 the switch-over dialog, 1 the consent dialog,
 * 2 and 3 DialogController.maybePromptConnect).
 */
public enum ApplyMode {
    SWITCH,
    CONSENT,
    APPLY,
    NONE
}
