/*
 * Three shutdown phases; ordinals follow this declaration order.
 */
package unnamed;

public enum ShutdownPhase {
   POST_END,
   CLOSE_SOON,
   NONE;
}
