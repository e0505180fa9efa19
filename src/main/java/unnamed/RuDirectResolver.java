/*
 * Implements the engine's DirectResolver and Protector callbacks, runs HTTPS API requests, and
 * manages a ru-abroad package and list kept in a RuAbroadStore. One class fills these roles
 * through kind and target: each constructor fixes target, and every method casts it to the type it
 * needs. A method therefore works only on an instance built by the matching constructor; otherwise
 * the cast throws ClassCastException. fetchPackage produces the CacheEntry that applyPackage
 * checks through the engine and stores. reloadAbroad rebuilds the engine's abroad state from the
 * stored files and writes back the list state the engine returns.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lat.yoz.wpn.WpnVpnService;

import garledor.DirectResolver;
import garledor.Protector;
import garledor.Garledor;

public final class RuDirectResolver implements DirectResolver, Protector {
    /**
     * Executor on which DnsResolver delivers query callbacks; it is shared by every instance.
     */
    public static final DirectExecutor executor = new DirectExecutor();

    /**
     * Role tag set by each constructor; only toString reads it, printing a fixed label for kind 3.
     */
    public final byte kind;

    /**
     * Role-specific object: ConnectParams for lookupIP, RuAbroadStore for the package and list
     * methods, WpnVpnService for protect, and a Transformer for execute.
     */
    public final Object target;

    /**
     * Generic constructor for roles whose target is built by the caller, such as the service or a
     * Transformer.
     */
    public RuDirectResolver(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Store-backed role (kind 2) used by applyPackage, fetchPackage and reloadAbroad.
     */
    public RuDirectResolver(RuAbroadStore ruDirectStore, UnitValue unitValue) {
        this.kind = (byte) 2;
        this.target = ruDirectStore;
    }

    public RuDirectResolver(Context context, DnsResolver resolver) {
        this.kind = (byte) 0;
        // ContextSupplier yields the Network to query and SearchFunction carries the DnsResolver;
        // lookupIP reads both back.
        this.target = new ConnectParams(new ContextSupplier(context, (byte) 6), new SearchFunction(resolver, (byte) 1));
    }

    @Override
    public boolean protect(int fd) {
        return ((WpnVpnService) this.target).protect(fd);
    }

    @Override
    public String lookupIP(String host, boolean ipv6) {
        ConnectParams pair = (ConnectParams) this.target;
        Object network = ((ContextSupplier) pair.first).get();
        if (network == null) {
            return "";
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference atomicReference = new AtomicReference(Empty.INSTANCE);
        CancellationSignal cancellationSignal;
        try {
            SearchFunction searchFunction = (SearchFunction) pair.second;
            // Receives the result slot and the latch; the wait below ends early only when the
            // callback path counts that latch down.
            ActionDispatcher actionDispatcher = new ActionDispatcher(atomicReference, countDownLatch, (byte) 11);
            DnsResolver dnsResolver = (DnsResolver) searchFunction.source;
            cancellationSignal = new CancellationSignal();
            // query type 28 is AAAA, 1 is A
            dnsResolver.query((Network) network, host, ipv6 ? 28 : 1, 0, executor, cancellationSignal, new DnsCallback(actionDispatcher));
        } catch (Exception ignored) {
            return "";
        }
        boolean done = false;
        try {
            // An interrupt is treated like a timeout: done stays false and the query is cancelled.
            done = countDownLatch.await(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        if (done) {
            PatternHolder reasonPattern = RuDirectCodec.reasonPattern;
            List addresses = (List) atomicReference.get();
            ArrayList matching = new ArrayList();
            for (Object item : addresses) {
                InetAddress inetAddress = (InetAddress) item;
                // Keeps only addresses of the requested family, since the answer list may hold
                // both families.
                if (ipv6 ? inetAddress instanceof Inet6Address : inetAddress instanceof Inet4Address) {
                    matching.add(item);
                }
            }
            ArrayList hostAddresses = new ArrayList();
            for (Object item : matching) {
                String hostAddress = ((InetAddress) item).getHostAddress();
                // drop the scope id of link-local addresses
                String plainAddress = hostAddress != null ? StringUtils.substringBefore(hostAddress, '%') : null;
                if (plainAddress != null) {
                    hostAddresses.add(plainAddress);
                }
            }
            return ListUtil.joinToString(ListUtil.distinct(hostAddresses), ",", null, 62);
        }
        // On timeout or interrupt the pending query is cancelled; errors from cancelling are
        // ignored.
        try {
            cancellationSignal.cancel();
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                return "Arrival(redacted)";
            default:
                return super.toString();
        }
    }

    /**
     * Kind 5, with a StatelessDispatcher as its target.
     */
    public RuDirectResolver() {
        this.kind = (byte) 5;
        StatelessDispatcher actionDispatcher2 = new StatelessDispatcher((byte) 12);
        this.target = actionDispatcher2;
    }

    /**
     * Checks a fetched package by loading it into the engine and keeps it only if the engine
     * reports accepted. Then calls onChange when something was stored or a requested refresh
     * applies.
     */
    public void applyPackage(CacheEntry cacheEntry, boolean refresh, boolean forceRefresh, Supplier onChange) {
        CacheKey key = CacheKey.PACKAGE;
        RuAbroadStore ruDirectStore = (RuAbroadStore) this.target;
        byte[] data = cacheEntry.data;
        boolean stored = false;
        if (data != null) {
            int version = cacheEntry.version;
            long timestamp = cacheEntry.timestamp;
            byte[] previous = null;
            try {
                // A failed read counts as no stored package.
                previous = ruDirectStore.readFile(key);
            } catch (Exception ignored) {
            }
            // An unchanged package is neither reloaded nor rewritten.
            if (previous == null || !Arrays.equals(previous, data)) {
                Set validStates = NetworkParsers.VALID_STATES;
                Charset charset = StandardCharsets.UTF_8;
                // The engine returns a status text; group 1 of statusPattern must read accepted
                // for the package to be kept.
                String result = Garledor.setAbroadPackage(new String(data, charset));
                MatchResultImpl match = PatternHolder.find(NetworkParsers.statusPattern, result);
                boolean accepted = VpnHelper.equalsNullSafe(match != null ? (String) ((GroupOrReversedList) match.groups()).get(1) : null, "accepted");
                if (accepted) {
                    try {
                        // Written with the entry's timestamp and version. If the write throws, the
                        // engine is reloaded with the previous package so that the engine and the
                        // store agree.
                        ruDirectStore.writeIfMatches(key, data, timestamp, version);
                        stored = true;
                    } catch (Exception ignored) {
                        // restore the previously stored package
                        Garledor.setAbroadPackage(previous != null ? new String(previous, charset) : "");
                    }
                } else {
                    // A rejected package is undone by reloading the previous one, or "" when none
                    // was stored.
                    Garledor.setAbroadPackage(previous != null ? new String(previous, charset) : "");
                }
            }
        }
        Set validStates = NetworkParsers.VALID_STATES;
        boolean enabled = ruDirectStore.getSettings().enabled;
        // For example, refresh with the feature disabled calls onChange only if forceRefresh is
        // also true; a stored package always calls it. The Boolean that onChange returns is
        // ignored.
        if (stored || (refresh && (enabled || forceRefresh))) {
            ((Boolean) onChange.get()).booleanValue();
        }
    }

    /**
     * Sends one HTTPS request through the Transformer target and returns the status, a body of up
     * to 64 KiB, the ETag and Retry-After. Non-2xx statuses are returned, not thrown.
     */
    public ApiResponse execute(ApiRequest request) throws IOException, IllegalAccessException, InvocationTargetException, WpnException {
        String url = request.url;
        // Non-HTTPS or malformed URLs fail before any connection is opened.
        if (!ApiUtils.isValidHttpsUrl(url)) {
            throw new WpnException(ErrorCode.NOT_CONFIGURED, 0, 6);
        }
        // Refuses to run while a process-wide CookieHandler is installed, since HttpURLConnection
        // consults that default handler for cookies.
        if (CookieHandler.getDefault() != null) {
            throw new WpnException(ErrorCode.UNAVAILABLE, 0, 6);
        }
        HttpURLConnection connection = (HttpURLConnection) ((Transformer) this.target).transform(url);
        try {
            connection.setRequestMethod(request.method);
            // Redirects are not followed, so a 3xx status comes back as its own response.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Connection", "close");
            // Caller headers are set after the defaults, so they can replace Accept, Cache-Control
            // or Connection. Authorization, If-None-Match and X-Wpn-Channel are set afterwards and
            // win over caller headers of the same name.
            for (Object item : request.headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            String token = request.token;
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            String etag = request.etag;
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            String channel = request.channel;
            if (channel != null) {
                // An invalid channel label is dropped without failing the request.
                if (!InputSanitizer.isValidLabel(channel)) {
                    channel = null;
                }
                if (channel != null) {
                    connection.setRequestProperty("X-Wpn-Channel", channel);
                }
            }
            byte[] body = request.body;
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the Content-Length up front instead of buffering
                // the whole body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(body);
                } catch (Throwable th) {
                    // Closes the stream with the write error attached as suppressed, then rethrows
                    // the original error.
                    VpnHelper.closeWithSuppressed(outputStream, th);
                    throw th;
                }
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            // Other statuses read from getErrorStream, which may return null when there is no
            // body; that case becomes an empty array.
            if (200 <= responseCode && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            byte[] responseBody;
            if (inputStream == null) {
                responseBody = new byte[0];
            } else {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // responses are capped at 64 KiB
                        if (byteArrayOutputStream.size() + read > 65536) {
                            // Exactly 65536 bytes pass; the first read that would go past that
                            // throws BAD_RESPONSE before copying anything.
                            throw new WpnException(ErrorCode.BAD_RESPONSE, 0, 6);
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    responseBody = byteArrayOutputStream.toByteArray();
                } catch (Throwable th) {
                    VpnHelper.closeWithSuppressed(inputStream, th);
                    throw th;
                }
                inputStream.close();
            }
            String responseEtag = connection.getHeaderField("ETag");
            String retryAfter = connection.getHeaderField("Retry-After");
            return new ApiResponse(responseCode, responseBody, responseEtag, retryAfter);
        } finally {
            // Disconnects on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Fetches the package JSON only when the settings say enabled and the base URL validates;
     * otherwise data stays null.
     */
    public CacheEntry fetchPackage(String baseUrl, Transformer fetcher) {
        CacheState state = ((RuAbroadStore) this.target).getSettings();
        // The store version is read before the fetch, so the entry carries the store state as it
        // was when the request began.
        long stamp = ((RuAbroadStore) this.target).state.version;
        byte[] data = null;
        String normalizedUrl;
        if (baseUrl != null) {
            normalizedUrl = NetworkParsers.validateUrl(baseUrl);
        } else {
            normalizedUrl = null;
        }
        if (state.enabled && normalizedUrl != null) {
            Set validStates = NetworkParsers.VALID_STATES;
            // Trailing '/' characters are trimmed before "/json" is appended, so a validated URL
            // ending in "/api/" becomes one ending in "/api/json".
            data = (byte[]) fetcher.transform(StringUtils.trimEnd(normalizedUrl, '/') + "/json");
        }
        return new CacheEntry(data, state.revision, stamp);
    }

    /**
     * Rebuilds the engine's abroad state from the stored list, the previous list state and the
     * package. Returns false only when the feature is disabled, and true otherwise, even if a step
     * failed.
     */
    public boolean reloadAbroad(ContextSupplier probeTask) {
        CacheKey key = CacheKey.LIST_STATE;
        // Clearing first means every early return leaves the engine without abroad data; only the
        // final path reloads the package.
        Garledor.clearAbroad();
        if (!((RuAbroadStore) this.target).getSettings().enabled) {
            return false;
        }
        // Read before any file access and passed to writeIfMatches for the state file.
        long stamp = ((RuAbroadStore) this.target).state.version;
        byte[] list = null;
        try {
            list = ((RuAbroadStore) this.target).readFile(CacheKey.LIST);
        } catch (Exception ignored) {
        }
        // probeTask runs only when a list is stored.
        String probe = list != null ? (String) probeTask.get() : null;
        if (list != null && probe != null) {
            byte[] stateBytes;
            try {
                stateBytes = ((RuAbroadStore) this.target).readFile(key);
            } catch (Exception ignored) {
                // A failed state read abandons the reload with the engine still cleared.
                return true;
            }
            String previousState = stateBytes != null ? new String(stateBytes, StandardCharsets.UTF_8) : "";
            Set validStates = NetworkParsers.VALID_STATES;
            // The engine takes the list, the previous state and the probe result and returns text;
            // group 1 of statePattern holds the new state as an escaped string.
            String result = Garledor.setRuAbroad(list, previousState, "", "", probe);
            MatchResultImpl match = PatternHolder.find(NetworkParsers.statePattern, result);
            String newState = null;
            // undo JSON string escapes; any malformed escape leaves newState null
            unescape:
            if (match != null) {
                String raw = (String) ((GroupOrReversedList) match.groups()).get(1);
                if (raw == null) {
                    break unescape;
                }
                StringBuilder builder = new StringBuilder(raw.length());
                int i = 0;
                while (i < raw.length()) {
                    char ch = raw.charAt(i);
                    if (ch != '\\') {
                        builder.append(ch);
                        i++;
                        continue;
                    }
                    if (i + 1 >= raw.length()) {
                        break unescape;
                    }
                    char escaped = raw.charAt(i + 1);
                    if (escaped == '"' || escaped == '/' || escaped == '\\') {
                        builder.append(escaped);
                    } else if (escaped == 'b') {
                        builder.append('\b');
                    } else if (escaped == 'f') {
                        builder.append('\f');
                    } else if (escaped == 'n') {
                        builder.append('\n');
                    } else if (escaped == 'r') {
                        builder.append('\r');
                    } else if (escaped == 't') {
                        builder.append('\t');
                    } else if (escaped == 'u') {
                        if (i + 6 > raw.length()) {
                            break unescape;
                        }
                        String hex = raw.substring(i + 2, i + 6);
                        ApiUtils.checkRadix(16);
                        Integer code = null;
                        // signed hexadecimal parse that yields null on any invalid input
                        parse:
                        {
                            int length = hex.length();
                            if (length == 0) {
                                break parse;
                            }
                            char first = hex.charAt(0);
                            int limit = -Integer.MAX_VALUE;
                            int start;
                            boolean negative;
                            if (first < '0') {
                                if (length == 1) {
                                    break parse;
                                }
                                if (first == '+') {
                                    negative = false;
                                    start = 1;
                                } else if (first == '-') {
                                    negative = true;
                                    limit = Integer.MIN_VALUE;
                                    start = 1;
                                } else {
                                    break parse;
                                }
                            } else {
                                negative = false;
                                start = 0;
                            }
                            int limitBeforeMul = -59652323;
                            int value = 0;
                            // Uses the same negative accumulation as parseLong, in base 16 with
                            // int limits; "0041" runs 0, 0, -4, -65 and gives 65.
                            for (int k = start; k < length; k++) {
                                int digit = Character.digit((int) hex.charAt(k), 16);
                                if (digit < 0) {
                                    break parse;
                                }
                                if (value < limitBeforeMul) {
                                    if (limitBeforeMul != -59652323) {
                                        break parse;
                                    }
                                    limitBeforeMul = limit / 16;
                                    if (value < limitBeforeMul) {
                                        break parse;
                                    }
                                }
                                value *= 16;
                                if (value < limit + digit) {
                                    break parse;
                                }
                                value -= digit;
                            }
                            code = negative ? value : -value;
                        }
                        if (code == null) {
                            break unescape;
                        }
                        builder.append((char) code.intValue());
                        i += 6;
                        continue;
                    } else {
                        break unescape;
                    }
                    i += 2;
                }
                newState = builder.toString();
            }
            // Only a changed, fully unescaped state is written; an unchanged or malformed one
            // leaves the file as it is.
            if (newState != null && !newState.equals(previousState)) {
                try {
                    RuAbroadStore ruDirectStore = (RuAbroadStore) this.target;
                    byte[] bytes = newState.getBytes(StandardCharsets.UTF_8);
                    ruDirectStore.writeIfMatches(key, bytes, stamp, null);
                } catch (Exception ignored) {
                    // A failed write clears the engine again and skips loading the package.
                    Garledor.clearAbroad();
                    return true;
                }
            }
        }
        byte[] packageBytes = null;
        try {
            packageBytes = ((RuAbroadStore) this.target).readFile(CacheKey.PACKAGE);
        } catch (Exception ignored) {
        }
        // Loaded after the list work whether or not the state changed; a failed read skips it.
        if (packageBytes != null) {
            Garledor.setAbroadPackage(new String(packageBytes, StandardCharsets.UTF_8));
        }
        return true;
    }
}
