// Stand-in for the system's credential service (the password manager behind CredentialManager),
// which Robolectric takes requests for and never answers: it keeps the password credentials that
// create is given in memory and hands the saved one back to get. It serves password credentials
// only, with no picker and no provider.
package shadows;

import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.GetCredentialResponse;
import android.credentials.ICreateCredentialCallback;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.Bundle;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public final class PasswordManager {
    private static final String PASSWORD = Credential.TYPE_PASSWORD_CREDENTIAL;
    private static final String ID = "androidx.credentials.BUNDLE_KEY_ID";
    private static final String SECRET = "androidx.credentials.BUNDLE_KEY_PASSWORD";

    /** The last saved id and password, or null before anything is saved. */
    private Bundle saved;

    private PasswordManager() {}

    /** Serves a new, empty password manager as the "credential" system service. */
    public static void install() {
        PasswordManager manager = new PasswordManager();
        ICredentialManager service = (ICredentialManager) Proxy.newProxyInstance(
                ICredentialManager.class.getClassLoader(), new Class<?>[]{ICredentialManager.class},
                (proxy, method, args) -> manager.call(method.getName(), args));
        ShadowServiceManager.addBinderService("credential", ICredentialManager.class, service);
    }

    private synchronized Object call(String method, Object[] args) throws Exception {
        switch (method) {
            case "executeCreateCredential": {
                CreateCredentialRequest request = (CreateCredentialRequest) args[0];
                ICreateCredentialCallback callback = (ICreateCredentialCallback) args[1];
                Bundle data = request.getCredentialData();
                if (!PASSWORD.equals(request.getType()) || data.getString(ID) == null || data.getString(SECRET) == null) {
                    callback.onError("android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS", null);
                    return null;
                }
                saved = new Bundle();
                saved.putString(ID, data.getString(ID));
                saved.putString(SECRET, data.getString(SECRET));
                callback.onResponse(new CreateCredentialResponse(new Bundle()));
                return null;
            }
            case "executeGetCredential": {
                // The request in args[0] is ignored, so any get, whatever types or options it asks
                // for, is answered with the one saved password, unlike the real service, which
                // matches the request's options against providers.
                IGetCredentialCallback callback = (IGetCredentialCallback) args[1];
                if (saved == null) {
                    callback.onError("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", null);
                } else {
                    callback.onResponse(new GetCredentialResponse(new Credential(PASSWORD, new Bundle(saved))));
                }
                return null;
            }
            default:
                // Any other call on ICredentialManager throws here instead of reaching a provider
                // as it would on a device.
                throw new UnsupportedOperationException(method);
        }
    }
}
