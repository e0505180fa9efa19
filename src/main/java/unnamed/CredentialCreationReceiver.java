/*
 * Turns the outcome of a platform credential-creation request into a SaveResult and passes it to
 * the ActionDispatcher given at construction. Success always reports SAVED, and each error is
 * sorted by its type string into CANCELLED, UNAVAILABLE or FAILED.
 */
package unnamed;

import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.os.OutcomeReceiver;

public final class CredentialCreationReceiver implements OutcomeReceiver {
    public final ActionDispatcher callback;

    public CredentialCreationReceiver(ActionDispatcher callback) {
        this.callback = callback;
    }

    public final void onError(Throwable th) {
        // The cast fails with ClassCastException for any other throwable, and the getClass call
        // below throws on null, so in either case no result reaches the callback.
        CreateCredentialException exception = (CreateCredentialException) th;
        exception.getClass();
        String type = exception.getType();
        int hashCode = type.hashCode();
        SaveResult result;
        // Each branch checks the type string's hash first and then confirms the full string with
        // equals, so a type that matches neither known constant becomes FAILED, even when its hash
        // collides with one of them.
        if (hashCode != -2055374133) {
            if (hashCode == 2131915191
                    && type.equals("android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS")) {
                result = SaveResult.UNAVAILABLE;
            } else {
                result = SaveResult.FAILED;
            }
        } else if (type.equals("android.credentials.CreateCredentialException.TYPE_USER_CANCELED")) {
            result = SaveResult.CANCELLED;
        } else {
            result = SaveResult.FAILED;
        }
        this.callback.transform(result);
    }

    /**
     * The response content is never read, so any response counts as a successful save.
     */
    @Override
    public final void onResult(Object credential) {
        ((CreateCredentialResponse) credential).getClass();
        this.callback.transform(SaveResult.SAVED);
    }
}
