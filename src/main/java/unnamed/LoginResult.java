/*
 * Immutable holder of the three values from a login reply. Its toString hides all of them.
 */
package unnamed;

import java.time.Instant;

/**
 * The parsed login/code reply: the account number and the device key with its expiry.
 */
public final class LoginResult {
    public final String accountId;
    public final String deviceKey;
    public final Instant expiresAt;

    /**
     * The values are stored as given, and none is checked for null.
     */
    public LoginResult(String accountId, String deviceKey, Instant expiresAt) {
        this.accountId = accountId;
        this.deviceKey = deviceKey;
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        // Keeps the key out of logs.
        return "LoginResult(redacted)";
    }
}
