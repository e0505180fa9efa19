/*
 * Immutable new-account record of a code, an id, a secret and a creation Instant, with a redacted
 * toString and value-based equals and hashCode over all four fields.
 */
package unnamed;

import java.time.Instant;
import java.util.regex.Pattern;

public final class NewAccount {
    public final String code;
    public final String id;
    public final String secret;
    public final Instant createdAt;

    public NewAccount(String code, String id, String secret, Instant createdAt) {
        boolean right;
        this.code = code;
        this.id = id;
        this.secret = secret;
        this.createdAt = createdAt;
        // Requires code to be four space-separated groups of four digits, for example "1234 5678
        // 9012 3456". Requires id to be 26 characters drawn from digits and capitals other than I,
        // L, O and U. id is tested only once code passes.
        Pattern compile = Pattern.compile("[0-9]{4}( [0-9]{4}){3}");
        boolean match = compile.matcher(code).matches();
        if (match) {
            Pattern compile2 = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
            right = compile2.matcher(id).matches();
        } else {
            right = match;
        }
        if (!right) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public String toString() {
        return "NewAccount(redacted)";
    }

    @Override
    public int hashCode() {
        // The constructor does not check secret or createdAt, so a null in either throws
        // NullPointerException here or in equals.
        return (((((this.code.hashCode() * 31) + this.id.hashCode()) * 31) + this.secret.hashCode()) * 31) + this.createdAt.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NewAccount)) {
                return false;
            } else {
                NewAccount newAccount = (NewAccount) obj;
                if (!this.code.equals(newAccount.code) || !this.id.equals(newAccount.id) || !this.secret.equals(newAccount.secret) || !this.createdAt.equals(newAccount.createdAt)) {
                    return false;
                }
            }
        }
        return true;
    }
}
