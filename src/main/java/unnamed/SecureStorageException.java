/*
 * Checked exception with the fixed message SECURE_STORAGE_FAILED and no cause.
 */
package unnamed;

public final class SecureStorageException extends Exception {
   public SecureStorageException() {
      super("SECURE_STORAGE_FAILED");
   }
}
