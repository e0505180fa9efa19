/*
 * Receives the outcome of a platform credential request and turns it into one of two results: a
 * session.apply(id, password) call, or a SaveResult handed to callback.transform. Errors are
 * mapped by their type string to CANCELLED, UNAVAILABLE or FAILED. A successful response with the
 * wrong credential type, or with a missing field, is reported as FAILED.
 */
package unnamed;

import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.OutcomeReceiver;

/**
 * Bridges the platform credential request to a Transformer callback. Only a password credential carrying
 * both id and password reaches session.apply.
 */
public final class CredentialReceiver implements OutcomeReceiver {
    public final Transformer callback;
    public final SearchFunction session;

    public CredentialReceiver(SearchFunction searchFunction, Transformer resultCallback) {
        this.session = searchFunction;
        this.callback = resultCallback;
    }

    public final void onError(Throwable error) {
        // The cast is unconditional, so any Throwable that is not a GetCredentialException raises
        // ClassCastException here.
        String type = ((GetCredentialException) error).getType();
        int hashCode = type.hashCode();
        Transformer resultCallback = this.callback;
        // The hashCode switch narrows the candidates, and the equals check confirms the exact
        // string, since different strings can share a hash. Any type matching neither case falls
        // through to FAILED below.
        switch (hashCode) {
            case 580557411:
                if (type.equals("android.credentials.GetCredentialException.TYPE_USER_CANCELED")) {
                    resultCallback.transform(SaveResult.CANCELLED);
                    return;
                }
                break;
            case 627896683:
                if (type.equals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL")) {
                    resultCallback.transform(SaveResult.UNAVAILABLE);
                    return;
                }
                break;
        }
        resultCallback.transform(SaveResult.FAILED);
    }

    public final void onResult(Object response) {
        Credential credential = ((GetCredentialResponse) response).getCredential();
        // Both fields are read from the credential's data Bundle before the type is checked.
        // Bundle.getString gives null for an absent key, and the condition below routes that case
        // to FAILED.
        String id = credential.getData().getString("androidx.credentials.BUNDLE_KEY_ID");
        String password = credential.getData().getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
        if (VpnHelper.equalsNullSafe(credential.getType(), "android.credentials.TYPE_PASSWORD_CREDENTIAL") && id != null && password != null) {
            this.session.apply(id, password);
        } else {
            this.callback.transform(SaveResult.FAILED);
        }
    }
}
