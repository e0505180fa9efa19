/*
 * Runs an activation code through an AccountService passed in as input, in one of two ways chosen
 * by mode. Mode 0 logs in with the code, keeps a confirmation result for later or else posts a
 * screen update to the owner's main handler, and returns null. Any other mode fetches a new
 * account under the session lock, replaces the stored session with its keys, and returns the
 * account. Both paths call startLogin on the owner's state store before any request. Every
 * throwable leaves transform unwrapped.
 */
package unnamed;

public final class ActivationStep implements Transformer {
   public final byte mode;
   public final MainScreen owner;
   public final String code;

   public ActivationStep(MainScreen owner, String code, byte mode) {
      this.mode = mode;
      this.owner = owner;
      this.code = code;
   }

   @Override
   public final Object transform(Object input) {
      try {
         switch(this.mode) {
         case 0: {
            MainScreen owner = this.owner;
            String code = this.code;
            AccountService session = (AccountService)input;
            // A null input fails here with NullPointerException, before startLogin changes any
            // state.
            session.getClass();
            owner.stateStore.startLogin();
            StatusException codeError = null;
            ApiUtils result;
            try {
               result = session.loginWithCode(code);
            } catch (WpnException error) {
               PatternHolder codePattern = ActivationCodes.CODE_PATTERN;
               ErrorCode type = error.type;
               // Only an invalid code or rate limiting becomes an StatusException carrying
               // the retry delay. Other errors are rethrown unchanged.
               if(type == ErrorCode.INVALID_CODE || type == ErrorCode.RATE_LIMITED) {
                  codeError = new StatusException(type, error.retryDelay);
               }

               throw codeError != null ? codeError : (Exception)error;
            }

            // A ConfirmEvent is kept in the shared AccountState for a later step, and no screen
            // update is posted; any other result posts update 4 to the main thread.
            if(result instanceof ConfirmEvent) {
               AccountState state = AccountState.INSTANCE;
               AccountState.pendingConfirm = (ConfirmEvent)result;
            } else {
               owner.mainHandler.post(new ScreenUpdateTask(owner, (byte)4));
            }

            return null;
         }
         default: {
            MainScreen owner = this.owner;
            String code = this.code;
            AccountService session = (AccountService)input;
            session.getClass();
            owner.stateStore.startLogin();
            NewAccount account;
            // Holding the session lock across the fetch and the store write means no other holder
            // of the lock sees the old session cleared before the new keys are written.
            synchronized(session.lock) {
               SubscriptionClient apiClient = session.apiClient;
               StatusRequest request = new StatusRequest(apiClient, code, (byte)0);

               try {
                  account = (NewAccount)request.get();
               } catch (Exception error) {
                  // WpnExceptions pass through unchanged; anything else, including a
                  // ClassCastException when the response is not a NewAccount, becomes
                  // BAD_RESPONSE.
                  if(error instanceof WpnException) {
                     throw error;
                  }

                  throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
               }

               try {
                  // A failure in either the clear or the write becomes
                  // AccountKeyNotSavedException, which carries the fetched account so the caller
                  // still has its secret.
                  session.clearSession();
                  session.store.write(new MobileState(new DeviceKeys(account.secret, account.createdAt, null, null, 60), 62));
               } catch (Exception error) {
                  throw new AccountKeyNotSavedException(account);
               }
            }

            return account;
         }
         }
      } catch (Throwable thrown) {
         // Passes checked exceptions such as StatusException out of transform as they are, without
         // wrapping them.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception through a method that does not declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
