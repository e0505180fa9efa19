/*
 * Three plural categories: one, few and many.
 */
package unnamed;

public enum PluralForm {
    ONE,
    FEW,
    MANY
}
