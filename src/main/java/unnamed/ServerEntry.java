/*
 * Pairs a server store with a tag. A null server throws at construction, while the tag may be
 * null.
 */
package unnamed;

public final class ServerEntry {
   public final StateStore server;
   public final String tag;

   public ServerEntry(StateStore server, String tag) {
      server.getClass();
      this.server = server;
      this.tag = tag;
   }
}
