/*
 * Lists the six states of the ru-direct card, from hidden to abroad mode on.
 */
package unnamed;

/**
 * The ru-direct card's state, from ExtraPanel.getState. The order matters: buildView picks the
 * status line by ordinal (ON 2, LIST_MISSING 3, STRICT_DNS 4, ABROAD_ON 5).
 */
public enum DirectCardState {
    HIDDEN,
    OFF,
    ON,
    LIST_MISSING,
    STRICT_DNS,
    ABROAD_ON
}
