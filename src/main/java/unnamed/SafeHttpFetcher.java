/*
 * Fetches a small HTTPS resource with GET under a hard overall deadline and a byte cap, and
 * returns the body bytes. A supplier adds extra headers, and a transformer opens the connection. A
 * shared scheduler disconnects the connection if the deadline passes while a call is blocked.
 * Every check that fails, and every error, ends as AuthException code 2. A 403 response with the
 * device-limit header also sets a shared flag.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import garledor.PackageHTTP;

public final class SafeHttpFetcher implements PackageHTTP {
   /**
    * A single daemon thread shared by all instances, which only runs the deadline disconnect
    * tasks.
    */
   public static final ScheduledExecutorService timeoutScheduler = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory((byte)2));
   public final Transformer connector;
   public final Supplier headersSource;

   public SafeHttpFetcher(Context context) {
      ContextSupplier headers = new ContextSupplier(context, (byte)5);
      ActionFunction opener = new ActionFunction(context, (byte)2);
      this.headersSource = headers;
      this.connector = opener;
   }

   // Milliseconds left until the given System.nanoTime() deadline, at least 1; fails once it has passed.
   public static final int remainingMillis(long deadline) throws AuthException {
      long remaining = deadline - System.nanoTime();
      if(remaining <= 0L) {
         throw new AuthException((byte)2);
      } else {
         // For example, 2,500,000 ns left gives 2 ms, and 500,000 ns left rounds down to 0 but is
         // raised to 1, so a timeout of 0 (infinite) is never passed on.
         return Math.max(1, (int)(remaining / 1000000L));
      }
   }

   @Override
   public final byte[] get(String url, String userAgent, long timeoutMillis, long maxBytes) throws AuthException {
      // A null url or user agent throws NullPointerException here, outside the try, so it is not
      // turned into AuthException.
      url.getClass();
      userAgent.getClass();
      try {
         // The request is refused unless the URL passes the HTTPS check and no default
         // CookieHandler is installed. The timeout must be 1 to 10000 ms, maxBytes 1 to 65565, and
         // the agent exactly "wpn".
         if(!ApiUtils.isValidHttpsUrl(url) || CookieHandler.getDefault() != null || 1L > timeoutMillis || timeoutMillis >= 10001L || 1L > maxBytes || maxBytes >= 65566L || !userAgent.equals("wpn")) {
            throw new AuthException((byte)2);
         }

         // Computed once, so the connect, each read and the scheduled disconnect all draw on the
         // same time budget.
         long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
         Map headers = (Map)this.headersSource.get();
         HttpURLConnection connection = (HttpURLConnection)this.connector.transform(new URL(url));
         Future future = null;
         try {
            // Disconnects the connection when the overall deadline passes.
            future = timeoutScheduler.schedule(new DisconnectTask(connection, (byte)1), (long)remainingMillis(deadline), TimeUnit.MILLISECONDS);
            connection.setRequestMethod("GET");
            // A redirect is not followed; its 3xx code then fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(remainingMillis(deadline));
            connection.setReadTimeout(remainingMillis(deadline));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Connection", "close");
            // Supplied headers are set last, so one with the same name replaces User-Agent or
            // Connection.
            for(Map.Entry entry : (Set<Map.Entry>)headers.entrySet()) {
               connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
            }

            // Only records that the device limit was reached; the 403 still fails the status check
            // that follows.
            if(connection.getResponseCode() == 403 && VpnHelper.equalsNullSafe(connection.getHeaderField("x-hwid-max-devices-reached"), "true")) {
               AccountState state = AccountState.INSTANCE;
               AccountState.deviceLimitReached = true;
            }

            // An unknown length is -1 and passes here; the read loop enforces the cap for such
            // bodies.
            if(connection.getResponseCode() != 200 || connection.getContentLengthLong() > maxBytes) {
               throw new AuthException((byte)2);
            }

            // Fails before opening the stream if the deadline has already passed.
            remainingMillis(deadline);
            InputStream input = connection.getInputStream();

            byte[] body;
            try {
               ByteArrayOutputStream output = new ByteArrayOutputStream();
               byte[] buffer = new byte[8192];

               while(true) {
                  connection.setReadTimeout(remainingMillis(deadline));
                  // Asks for at most one byte past the cap so that going over can be seen. For
                  // example, with maxBytes 100 and 100 bytes read, it requests 1 byte; if that
                  // byte arrives, the size is 101 and the request fails.
                  int read = input.read(buffer, 0, (int)Math.min((long)buffer.length, maxBytes + 1L - (long)output.size()));
                  remainingMillis(deadline);
                  if(read < 0) {
                     body = output.toByteArray();
                     break;
                  }

                  output.write(buffer, 0, read);
                  if((long)output.size() > maxBytes) {
                     throw new AuthException((byte)2);
                  }
               }
            } catch (Throwable error) {
               // Closes the stream, keeping any close failure as suppressed on the original error,
               // then rethrows it.
               VpnHelper.closeWithSuppressed(input, error);
               throw error;
            }

            input.close();
            return body;
         } finally {
            // Cancelling without interrupting stops a late disconnect; the connection is then
            // disconnected here on every path.
            if(future != null) {
               future.cancel(false);
            }

            connection.disconnect();
         }
      } catch (Exception error) {
         // Every exception from inside, including its own AuthExceptions and a disconnect by the
         // timer, is replaced by a new code 2 AuthException.
         throw new AuthException((byte)2);
      }
   }
}
