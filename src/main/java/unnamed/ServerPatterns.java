/*
 * Holds a pattern whose first group captures the word-character value of a JSON "mode" field, for
 * example "auto" from "mode":"auto".
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class ServerPatterns {
   public static final PatternHolder modePattern = new PatternHolder("\"mode\":\"(\\w+)\"");

   static {
      Pattern.compile("\"selected\":\"([a-z0-9-]+)\"").getClass();
      Pattern.compile("\\{\"tag\":\"([a-z0-9-]+)\",\"label\":\"([a-z0-9-]+)\",\"kind\":\"(\\w+)\",\"reserve\":(true|false),\"alive\":(true|false|null)").getClass();
   }
}
