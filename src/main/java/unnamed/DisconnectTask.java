/*
 * Runnable that disconnects the HttpURLConnection it was given when run; every kind value,
 * including unmatched ones, leads to the same disconnect call, so kind never changes the outcome.
 */
package unnamed;

import java.net.HttpURLConnection;

public final class DisconnectTask implements Runnable {
  public final byte kind;
  public final HttpURLConnection connection;

  public DisconnectTask(HttpURLConnection connection, byte kind) {
    this.kind = kind;
    this.connection = connection;
  }

  @Override
  public final void run() {
    byte which = this.kind;
    var connection = this.connection;
    switch (which) {
      case 0 -> connection.disconnect();
      case 1 -> connection.disconnect();
      default -> connection.disconnect();
    }
  }
}
