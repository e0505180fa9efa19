/*
 * Holds a server reply: a status code, the raw body bytes and two optional strings. Two replies
 * are compared by content, not by reference, and the text form hides all of them.
 */
package unnamed;

import java.util.Arrays;

public final class ApiResponse {
    public final byte[] body;
    public final String channel;
    public final String msg;
    public final int code;

    public ApiResponse(int code, byte[] body, String channel, String msg) { this.code = code; this.body = body; this.channel = channel; this.msg = msg; }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
        if (!(other instanceof ApiResponse)) {
            return false;
         } else {
            ApiResponse response = (ApiResponse) other;
            if (this.code != response.code) {
               return false;
            } else if (!Arrays.equals(this.body, response.body)) {
               return false;
            } else if (!VpnHelper.equalsNullSafe(this.channel, response.channel)) {
               return false;
            } else {
               return VpnHelper.equalsNullSafe(this.msg, response.msg);
            }
         }
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      int codeHash = Integer.hashCode(this.code);
      // Arrays.hashCode keeps the hash consistent with the content-based equals. A null body
      // hashes to 0.
      int bodyHash = Arrays.hashCode(this.body);
      String text = this.channel;
      int msgHash = 0;
      int channelHash;
      if (text == null) {
         channelHash = 0;
      } else {
         channelHash = text.hashCode();
      }

      text = this.msg;
      if (text != null) {
         msgHash = text.hashCode();
      }

      // Combines code, body, channel and msg in that order, using multiplier 31.
      return ((codeHash * 31 + bodyHash) * 31 + channelHash) * 31 + msgHash;
   }

   @Override
   public final String toString() {
      // The text never includes the body, channel or message, so logging a response does not print
      // them.
      return "APIResponse(redacted)";
   }
}
