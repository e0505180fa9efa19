/*
 * Holds one immutable request description (method, url, token, body, headers, etag and channel)
 * with value equality over all seven fields. The constructor applies the defaults in the bit mask.
 * toString never reveals any field, so logging a request shows no token or body.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;

public final class ApiRequest {
    public final String method;
    public final String url;
    public final String token;
    public final byte[] body;
    public final Map headers;
    public final String etag;
    public final String channel;

    /**
     * i is a bit mask of defaults. Bit 16 replaces headers with an empty map and bit 32 sets
     * etag to null, so i=48 does both. Other bits have no effect here.
     */
    public ApiRequest(String url, String method, String token, byte[] bArr, Map headers, String etag, String channel, int i) {
        // Holds the etag value that is actually stored: null when bit 32 is set, otherwise the
        // argument.
        String str;
        if ((i & 16) != 0) {
            headers = EmptyMapHolder.EMPTY;
        }
        if ((i & 32) != 0) {
            str = null;
        } else {
            str = etag;
        }
        this.method = method;
        this.url = url;
        this.token = token;
        this.body = bArr;
        this.headers = headers;
        this.etag = str;
        this.channel = channel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ApiRequest) {
                ApiRequest apiRequest = (ApiRequest) obj;
                // method, url and headers are dereferenced directly, so equals throws if any of
                // them is null; the other four fields go through the null-safe helper.
                if (this.method.equals(apiRequest.method) && this.url.equals(apiRequest.url) && VpnHelper.equalsNullSafe(this.token, apiRequest.token) && VpnHelper.equalsNullSafe(this.body, apiRequest.body) && this.headers.equals(apiRequest.headers) && VpnHelper.equalsNullSafe(this.etag, apiRequest.etag) && VpnHelper.equalsNullSafe(this.channel, apiRequest.channel)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier chain runs over the fields in equals order, and each null field
        // adds 0. The body is hashed with Arrays.hashCode, so the result depends on the array's
        // contents, not on its identity.
        int i = ((this.method.hashCode() * 31) + this.url.hashCode()) * 31;
        String str = this.token;
        int i2 = 0;
        int result = (i + (str != null ? str.hashCode() : 0)) * 31;
        byte[] bArr = this.body;
        int result2 = (((result + (bArr != null ? Arrays.hashCode(bArr) : 0)) * 31) + this.headers.hashCode()) * 31;
        String str2 = this.etag;
        int result3 = (result2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.channel;
        if (str3 != null) {
            i2 = str3.hashCode();
        }
        return result3 + i2;
    }

    @Override
    public final String toString() {
        return "APIRequest(redacted)";
    }
}
