/*
 * Wraps the platform CredentialManager, available from API 34, to save and fetch password
 * credentials. Both public calls first get the manager through getCredentialManager and send
 * SaveResult.UNAVAILABLE to the callback when it is null. Otherwise they build request bundles
 * under the androidx.credentials keys. The result is delivered to a receiver object on the
 * activity's main executor.
 */
package unnamed;

import android.app.Activity;
import android.credentials.CreateCredentialRequest;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.ArrayList;

import lat.yoz.wpn.MainActivity;

public abstract class CredentialHelper {

    /**
     * Builds a password-type create request whose data bundle holds the id, the password and a
     * display-info bundle that names the id as the user. The candidate query bundle stays empty,
     * and the outcome reaches callback through CredentialCreationReceiver.
     */
    public static void createPassword(MainActivity activity, String id, String password, final ActionDispatcher callback) {
        CredentialManager credentialManager = getCredentialManager(activity);
        if (credentialManager == null) {
            callback.transform(SaveResult.UNAVAILABLE);
            return;
        }
        Bundle creds = new Bundle();
        creds.putString("androidx.credentials.BUNDLE_KEY_ID", id);
        creds.putString("androidx.credentials.BUNDLE_KEY_PASSWORD", password);
        Bundle displayInfo = new Bundle();
        displayInfo.putCharSequence("androidx.credentials.BUNDLE_KEY_USER_ID", id);
        creds.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayInfo);
        Bundle candidateQueryData = new Bundle();
        CreateCredentialRequest createRequest = new CreateCredentialRequest
                .Builder("android.credentials.TYPE_PASSWORD_CREDENTIAL", creds, candidateQueryData)
                .setAlwaysSendAppInfoToProvider(true)
                .build();

        credentialManager.createCredential(activity, createRequest, new CancellationSignal(), activity.getMainExecutor(), new CredentialCreationReceiver(callback));
    }

    public static void getPassword(MainActivity activity, SearchFunction sessionHolder, final Transformer callback) {
        CredentialManager credentialManager = getCredentialManager(activity);
        if (credentialManager == null) {
            callback.transform(SaveResult.UNAVAILABLE);
            return;
        }

        Bundle creds = new Bundle();
        // The request asks only for password credentials, with an empty allowed-user-ids list. A
        // copy of the same bundle serves as both the request data and the candidate query data.
        ArrayList<String> allowedUserIds = new ArrayList<>();
        creds.putStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS", allowedUserIds);
        CredentialOption passwordOption = new CredentialOption.Builder("android.credentials.TYPE_PASSWORD_CREDENTIAL", creds, new Bundle(creds))
                .build();

        GetCredentialRequest getRequest = new GetCredentialRequest.Builder(new Bundle())
                .addCredentialOption(passwordOption)
                .build();

        // The chosen credential reaches callback through CredentialReceiver, which also gets
        // sessionHolder.
        credentialManager.getCredential(activity, getRequest, new CancellationSignal(), activity.getMainExecutor(), new CredentialReceiver(sessionHolder, callback));
    }

    /**
     * Returns null below API 34, where the platform class does not exist, and getSystemService
     * itself may also return null.
     */
    public static CredentialManager getCredentialManager(Activity activity) {
        return Build.VERSION.SDK_INT >= 34 ? (CredentialManager) activity.getSystemService(CredentialManager.class) : null;
    }
}
