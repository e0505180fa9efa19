/*
 * Stand-in for the app's backend service (the mobile API under /api/mobile/v1/ and the
 * subscription, package and abroad-package downloads it links to). A small HTTPS server on
 * loopback (the JDK's com.sun.net.httpserver) that keeps accounts, device keys, devices, invites
 * and codes in memory and issues and checks keys for real. Billing answers unpaid: a new account
 * has access "none" with a trial available; paid access, a team plan, a referral, a bot-code
 * login, an abroad state and the like exist only when a test calls the setters below.
 *
 * TLS: it loads the PKCS12 key store named by the system property wpn.server.keystore
 * (default target/server.p12, alias server, password changeit, made by keytool in the build).
 * Clients trust it through javax.net.ssl.trustStore pointing at the same file. The app reads
 * baseUrl() from the system property wpn.base.url. Nothing here calls the outside world.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final String API = "/api/mobile/v1/";
    // Crockford base 32: the alphabet of secrets and of invite and bot codes (no I, L, O, U).
    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final String BOT = "example_vpn_bot";
    private static final Duration TRIAL = Duration.ofDays(3), GRACE = Duration.ofDays(3);
    // Routes that need a device key; any other unknown route is a plain 404.
    private static final Set<String> AUTHED = Set.of("GET me", "GET referral", "GET devices",
            "POST device-invites", "GET ru-abroad", "GET ru-abroad/list", "GET ru-direct", "POST trial",
            "GET subscription", "POST subscription", "POST logout", "DELETE account", "POST web-login",
            "POST telegram-link", "POST device-key/rotate", "GET team");

    static final class Account {
        final String id, number, secret;
        String access = "none";
        Instant until;
        boolean trialUsed, trialEnded, reissued, telegramLinked;
        Integer deviceLimit = 5, telegramBonus, offerRub;
        Instant offerUntil;
        String subToken, abroadToken, abroad = "disabled";
        List<Object> referral;
        Team team;
        final List<Device> devices = new ArrayList<>();

        Account(String id, String number, String secret) {
            this.id = id;
            this.number = number;
            this.secret = secret;
        }
    }

    static final class Session {
        final Account account;
        final boolean limited;
        String key, oldKey;
        Instant expiresAt;
        Device device;

        Session(Account account, boolean limited) {
            this.account = account;
            this.limited = limited;
        }
    }

    static final class Device {
        final String id, kind;
        final Instant addedAt;
        String platform, osVersion, model, hwid;
        Session session;

        Device(String id, String kind, Instant addedAt) {
            this.id = id;
            this.kind = kind;
            this.addedAt = addedAt;
        }
    }

    static final class Team {
        final Instant dueAt;
        final boolean payInCabinet;
        final String seatState;

        Team(Instant dueAt, boolean payInCabinet, String seatState) {
            this.dueAt = dueAt;
            this.payInCabinet = payInCabinet;
            this.seatState = seatState;
        }
    }

    /** A one-time code or token bound to an account until it expires. */
    static final class Code {
        final Account account;
        final Instant expiresAt;

        Code(Account account, Instant expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** An HTTP answer; thrown to leave a handler early with an error. */
    static final class Reply extends RuntimeException {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // http on 127.0.0.1; http6 on ::1 at the same port, for the abroad links (see abroadUrl).
    private final HttpsServer http, http6;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    // Keyed by every key that is accepted: a session's current key and, until the new key is
    // first used, the key it was rotated from.
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> revokedKeys = new HashSet<>();
    private final Map<String, Code> deviceInvites = new HashMap<>(), botCodes = new HashMap<>(),
            webTokens = new HashMap<>();
    private final Set<String> signupInvites = new HashSet<>();
    private final Map<String, long[]> attempts = new HashMap<>();
    private final Map<String, Reply> failures = new HashMap<>();
    private final List<String> funnel = new ArrayList<>(), requests = new ArrayList<>();
    private Duration offset = Duration.ZERO, keyLifetime = Duration.ofDays(365);
    private Integer monthRub = 299;
    private boolean inviteRequired, accountsClosed;
    private List<String> ruDirect = List.of("ru", "su", "xn--p1ai", "yandex.net", "vk.com", "mail.ru");
    private List<String> ruAbroad = List.of("ru", "su", "xn--p1ai", "gosuslugi.ru", "kinopoisk.ru");
    private Instant ruDirectIssued = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    private BackendServer(SSLContext tls) throws IOException {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        http6 = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("::1"), port()), 0);
        http6.setHttpsConfigurator(new HttpsConfigurator(tls));
        http6.setExecutor(pool);
        http6.createContext("/", this::handle);
        http6.start();
    }

    public static BackendServer start() {
        try {
            char[] password = System.getProperty("wpn.server.keystore.password", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("wpn.server.keystore", "target/server.p12"))) {
                store.load(in, password);
            }
            // SunJSSE is named so that a provider installed by the test runtime is not picked.
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keys.getKeyManagers(), null, null);
            return new BackendServer(tls);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Runs the server alone until killed, for manual use with curl. */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What the app takes as wpn.base.url. */
    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        http6.stop(0);
        pool.shutdownNow();
    }

    // ---- setters and probes for tests -------------------------------------------------------

    /** A new account as if created by the app; returns {number, secret}. */
    public synchronized String[] createAccount() {
        Account a = newAccount();
        return new String[]{a.number, a.secret};
    }

    public synchronized void setPaid(String number, Instant until) {
        setAccess(number, "paid", until);
    }

    /** Any access state (none, trial, paid, grace, expired, revoked) with its end or null. */
    public synchronized void setAccess(String number, String state, Instant until) {
        Account a = account(number);
        a.access = state;
        a.until = until;
    }

    public synchronized void setTeam(String number, Instant dueAt, boolean payInCabinet, String seatState) {
        account(number).team = dueAt == null ? null : new Team(dueAt, payInCabinet, seatState);
    }

    public synchronized void setReferral(String number, int friendTrialDays, int joinBonusDays, int paidBonusDays,
            int invited, int connected, int paid, int days) {
        account(number).referral = Arrays.asList("https://t.me/" + BOT + "?start=r_" + token().substring(0, 11),
                friendTrialDays, joinBonusDays, paidBonusDays, invited, connected, paid, days);
    }

    /** A pending bot-code login for the account, valid 10 minutes; returns the code. */
    public synchronized String addBotCode(String number) {
        // The app takes bot codes from [A-HJ-NP-Z2-9] only: no 0 or 1.
        String code;
        do code = code(); while (code.matches(".*[01].*"));
        botCodes.put(code, new Code(account(number), now().plus(Duration.ofMinutes(10))));
        return code;
    }

    /** The ru-abroad state: ready, pending, not_paid or disabled (the default). */
    public synchronized void setAbroad(String number, String state) {
        Account a = account(number);
        a.abroad = state;
        if (a.abroadToken == null) a.abroadToken = token();
    }

    public synchronized void setOffer(String number, Integer rub, Instant until) {
        Account a = account(number);
        a.offerRub = rub;
        a.offerUntil = until;
    }

    /** Offers bonus days for linking Telegram (shown by GET me until linked). */
    public synchronized void setTelegramBonus(String number, Integer days) {
        account(number).telegramBonus = days;
    }

    /** What the bot does once the user opens the link: the account is linked, bonus days added. */
    public synchronized void completeTelegramLink(String number) {
        Account a = account(number);
        settle(a);
        a.telegramLinked = true;
        if (a.telegramBonus != null && a.until != null) a.until = a.until.plus(Duration.ofDays(a.telegramBonus));
    }

    public synchronized void setDeviceLimit(String number, Integer limit) {
        account(number).deviceLimit = limit;
    }

    /** The regular monthly price, or null for none. */
    public synchronized void setMonthRub(Integer rub) {
        monthRub = rub;
    }

    public synchronized void requireInvite(boolean required) {
        inviteRequired = required;
    }

    /** A one-time invite code for creating an account while invites are required. */
    public synchronized String addSignupInvite() {
        String code = code();
        signupInvites.add(code);
        return code;
    }

    public synchronized void closeAccounts(boolean closed) {
        accountsClosed = closed;
    }

    /** New subscription links; the old ones answer 404 and the next reply says reissued. */
    public synchronized void reissueSubscription(String number) {
        Account a = account(number);
        a.subToken = token();
        a.reissued = true;
    }

    public synchronized void setKeyLifetime(Duration lifetime) {
        keyLifetime = lifetime;
    }

    /** Moves the server's clock forward, so trials, plans, keys and codes run out. */
    public synchronized void advance(Duration by) {
        offset = offset.plus(by);
    }

    /** The ru-direct domain list, or null for none (404). */
    public synchronized void setRuDirect(List<String> domains) {
        ruDirect = domains;
        ruDirectIssued = now();
    }

    public synchronized void setRuAbroadList(List<String> domains) {
        ruAbroad = domains;
    }

    /**
     * The next request to this API path (e.g. "subscription"), or to the subscription download
     * ("/sub"), fails with status and error.
     */
    public synchronized void failNext(String path, int status, String error) {
        Reply r = error(status, error);
        if (status == 429) r.header("Retry-After", "30");
        failures.put(path, r);
    }

    /** "METHOD /path" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> funnelEvents() {
        return new ArrayList<>(funnel);
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readNBytes(65536);
            synchronized (this) {
                try {
                    r = route(ex, body);
                } catch (Reply e) {
                    r = e;
                }
            }
        } catch (RuntimeException e) {
            r = error(500, "internal");
        }
        Headers h = ex.getResponseHeaders();
        r.headers.forEach(h::set);
        if (r.type != null) h.set("Content-Type", r.type);
        h.set("Cache-Control", "no-store");
        // Said outright: a JDK client that is not told keeps the socket for its next request and
        // then finds it closed, since the client's own requests ask for close.
        h.set("Connection", "close");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length != 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] raw) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        requests.add(method + " " + path);
        if (path.startsWith(API)) return api(ex, method, path.substring(API.length()), raw);
        String[] p = path.split("/");
        if (method.equals("GET") && p.length == 3 && p[1].equals("sub")) return subscriptionFile(ex, p[2]);
        if (method.equals("GET") && p.length == 3 && p[1].equals("pkg")) return packageFile(ex, p[2]);
        if (method.equals("GET") && p.length == 4 && p[1].equals("abroad") && p[3].equals("json")) {
            return abroadPackage(p[2]);
        }
        if (method.equals("GET") && path.equals("/login/app")) return cabinet(ex.getRequestURI().getRawQuery());
        throw error(404, "not_found");
    }

    private Reply api(HttpExchange ex, String method, String path, byte[] raw) {
        Reply injected = failures.remove(path);
        if (injected != null) throw injected;
        Map<String, Object> body = body(raw);
        String route = method + " " + path;
        switch (route) {
            case "POST accounts": return createAccount(body);
            case "POST login": return login(body);
            case "POST login/code": return loginCode(body);
            case "POST device-invites/redeem": return redeem(body);
            case "POST funnel": {
                String event = str(body, "event");
                if (event == null || !event.matches("[a-z0-9_]{1,64}")) throw error(400, "bad_request");
                funnel.add(event);
                return empty();
            }
        }
        boolean deleteDevice = method.equals("DELETE") && path.startsWith("devices/");
        if (!AUTHED.contains(route) && !deleteDevice) throw error(404, "not_found");
        Session s = auth(ex);
        Account a = s.account;
        settle(a);
        if (deleteDevice) return deleteDevice(s, path.substring("devices/".length()));
        switch (route) {
            case "GET me": return json(200, me(s));
            case "GET devices": {
                List<Object> list = new ArrayList<>();
                for (Device d : a.devices) {
                    Map<String, Object> m = obj("id", d.id, "kind", d.kind, "addedAt", d.addedAt);
                    if (d.platform != null) m.put("platform", d.platform);
                    if (d.osVersion != null) m.put("osVersion", d.osVersion);
                    if (d.model != null) m.put("model", d.model);
                    list.add(m);
                }
                return json(200, obj("limit", a.deviceLimit, "devices", list));
            }
            case "GET team": return team(a);
            case "GET ru-direct": {
                if (ruDirect == null) throw error(404, "not_found");
                // The core takes the list as valid until expiresAt (unix seconds).
                return conditional(ex, Json.write(obj("version", 1,
                        "expiresAt", ruDirectIssued.plus(Duration.ofDays(7)).getEpochSecond(), "domains", ruDirect)),
                        "application/json");
            }
            case "POST logout": {
                drop(s, false);
                return empty();
            }
            case "POST device-key/rotate": return rotate(s, str(body, "newKey"));
            case "GET subscription": {
                // A device that joined by invite has no links of its own and takes the config here.
                if (!valid(a)) throw error(409, "no_access");
                if (!s.limited && a.subToken == null) throw error(404, "not_found");
                seen(ex, a, s);
                return new Reply(200, "text/plain; charset=utf-8", config(a).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The rest is for the account's owner devices, not for a device that joined by invite.
        if (s.limited) throw error(403, "limited");
        switch (route) {
            case "GET referral": {
                if (a.referral == null) throw error(404, "not_found");
                List<Object> r = a.referral;
                return json(200, obj("link", r.get(0), "friendTrialDays", r.get(1), "joinBonusDays", r.get(2),
                        "paidBonusDays", r.get(3), "invited", r.get(4), "connected", r.get(5), "paid", r.get(6),
                        "days", r.get(7)));
            }
            case "POST device-invites": {
                if (!valid(a)) throw error(409, "no_access");
                Instant now = now();
                long open = deviceInvites.values().stream().filter(c -> c.account == a && c.expiresAt.isAfter(now)).count();
                if (open >= 3) throw error(409, "too_many_invites");
                String code = code();
                Code c = new Code(a, now.plus(Duration.ofHours(24)));
                deviceInvites.put(code, c);
                return json(201, obj("code", code, "expiresAt", c.expiresAt));
            }
            case "GET ru-abroad": {
                switch (a.abroad) {
                    case "ready": {
                        Map<String, Object> m = obj("state", "ready", "url", abroadUrl(a));
                        if (a.until != null) m.put("until", a.until);
                        return json(200, m);
                    }
                    case "pending": return json(200, obj("state", "pending"));
                    default: return json(200, obj("state", "unavailable", "reason", a.abroad));
                }
            }
            case "GET ru-abroad/list": {
                if (!a.abroad.equals("ready") || ruAbroad == null) throw error(404, "not_found");
                return conditional(ex, String.join("\n", ruAbroad) + "\n", "text/plain; charset=utf-8");
            }
            case "POST trial": {
                if (!a.access.equals("none") || a.trialUsed) throw error(409, "trial_used");
                a.access = "trial";
                a.until = now().plus(TRIAL);
                a.trialUsed = true;
                return json(201, links(a));
            }
            case "POST subscription": {
                if (!valid(a)) throw error(409, "no_access");
                return json(200, links(a));
            }
            case "DELETE account": {
                if (!"delete".equals(str(body, "confirm"))) throw error(400, "bad_request");
                if (a.team != null && a.team.seatState != null) throw error(409, "team_seat_held");
                accounts.remove(digits(a.number));
                for (Session other : new ArrayList<>(sessions.values())) {
                    if (other.account == a) drop(other, false);
                }
                deviceInvites.values().removeIf(c -> c.account == a);
                botCodes.values().removeIf(c -> c.account == a);
                return empty();
            }
            case "POST web-login": {
                String t = token();
                webTokens.put(t, new Code(a, now().plus(Duration.ofMinutes(10))));
                String next = a.access.equals("paid") || a.access.equals("grace") ? "/cabinet" : "/cabinet/buy";
                return json(201, obj("url", baseUrl() + "/login/app?t=" + t + "&next=" + next));
            }
            case "POST telegram-link": {
                if (a.telegramLinked) throw error(409, "already_linked");
                return json(201, obj("url", "https://t.me/" + BOT + "?start=link_" + token()));
            }
            default: throw error(404, "not_found");
        }
    }

    // ---- sign-in ----------------------------------------------------------------------------

    private Reply createAccount(Map<String, Object> body) {
        if (accountsClosed) throw error(403, "accounts_closed");
        if (inviteRequired) {
            checkRate("accounts");
            String invite = normalizeCode(str(body, "invite"));
            if (invite == null || !signupInvites.remove(invite)) throw failed("accounts", error(403, "invite"));
        }
        Account a = newAccount();
        Session s = newSession(a, false);
        return json(201, obj("number", a.number, "secret", a.secret, "deviceKey", s.key,
                "deviceKeyExpiresAt", s.expiresAt));
    }

    private Reply login(Map<String, Object> body) {
        checkRate("login");
        String number = str(body, "number"), secret = str(body, "secret");
        Account a = number == null ? null : accounts.get(digits(number));
        if (a == null || secret == null || !a.secret.equals(secret.replaceAll("[ \\u00a0-]", "").toUpperCase(Locale.ROOT))) {
            throw failed("login", error(401, "invalid_credentials"));
        }
        attempts.remove("login");
        Session s = newSession(a, false);
        return json(200, obj("number", a.number, "deviceKey", s.key, "deviceKeyExpiresAt", s.expiresAt));
    }

    private Reply loginCode(Map<String, Object> body) {
        checkRate("login/code");
        String code = normalizeCode(str(body, "code"));
        Code c = code == null ? null : botCodes.remove(code);
        if (c == null || !c.expiresAt.isAfter(now()) || !accounts.containsValue(c.account)) {
            throw failed("login/code", error(404, "invalid_code"));
        }
        attempts.remove("login/code");
        Session s = newSession(c.account, false);
        return json(200, obj("number", c.account.number, "deviceKey", s.key, "deviceKeyExpiresAt", s.expiresAt));
    }

    private Reply redeem(Map<String, Object> body) {
        checkRate("redeem");
        String code = normalizeCode(str(body, "code"));
        Code c = code == null ? null : deviceInvites.get(code);
        if (c == null || !c.expiresAt.isAfter(now())) throw failed("redeem", error(404, "invalid_code"));
        attempts.remove("redeem");
        Account a = c.account;
        settle(a);
        if (!valid(a)) throw error(409, "no_access");
        if (a.deviceLimit != null && a.devices.size() >= a.deviceLimit) throw error(409, "no_place");
        deviceInvites.remove(code);
        Session s = newSession(a, true);
        Device d = new Device(token().substring(0, 22), "app", now());
        d.platform = str(body, "platform");
        d.osVersion = str(body, "osVersion");
        d.model = str(body, "model");
        d.session = s;
        s.device = d;
        a.devices.add(d);
        return json(201, obj("deviceKey", s.key, "deviceKeyExpiresAt", s.expiresAt));
    }

    /** The session of the bearer key; a revoked key gets 403 revoked, any other bad one 401. */
    private Session auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String key = h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
        if (key != null && revokedKeys.contains(key)) throw error(403, "revoked");
        Session s = key == null ? null : sessions.get(key);
        if (s == null || !s.expiresAt.isAfter(now())) throw error(401, "unauthorized");
        // The key rotated from stays good until the new one is used, as the client may not
        // have seen the rotation's reply.
        if (key.equals(s.key) && s.oldKey != null) {
            sessions.remove(s.oldKey);
            s.oldKey = null;
        }
        return s;
    }

    private Reply rotate(Session s, String newKey) {
        if (newKey == null || !validKey(newKey)) throw error(400, "bad_request");
        // The same rotation again, sent with the old key after a lost reply.
        if (newKey.equals(s.key)) return json(200, obj("deviceKeyExpiresAt", s.expiresAt));
        if (sessions.containsKey(newKey) || revokedKeys.contains(newKey)) throw error(400, "bad_request");
        if (s.oldKey != null) sessions.remove(s.oldKey);
        s.oldKey = s.key;
        s.key = newKey;
        s.expiresAt = now().plus(keyLifetime);
        sessions.put(newKey, s);
        return json(200, obj("deviceKeyExpiresAt", s.expiresAt));
    }

    private Reply deleteDevice(Session s, String id) {
        if (s.limited) throw error(403, "limited");
        Device d = null;
        for (Device x : s.account.devices) if (x.id.equals(id)) d = x;
        if (d == null) throw error(404, "not_found");
        s.account.devices.remove(d);
        // A device that joined by invite loses its key: it then gets 403 revoked.
        if (d.session != null) drop(d.session, true);
        return empty();
    }

    /** Ends a session (logout, account deletion, or revocation of its device). */
    private void drop(Session s, boolean revoke) {
        for (String k : new String[]{s.key, s.oldKey}) {
            if (k != null && sessions.remove(k) != null && revoke) revokedKeys.add(k);
        }
        if (s.device != null) s.account.devices.remove(s.device);
    }

    // ---- account state ----------------------------------------------------------------------

    private Map<String, Object> me(Session s) {
        Account a = s.account;
        Map<String, Object> m = obj("access", obj("state", a.access, "until", a.until),
                "trialAvailable", a.access.equals("none") && !a.trialUsed, "number", a.number, "limited", s.limited);
        if (monthRub != null) m.put("monthRub", monthRub);
        if (a.offerRub != null && a.offerUntil != null && a.offerUntil.isAfter(now())) {
            m.put("offer", obj("monthRub", a.offerRub, "until", a.offerUntil));
        }
        if (a.telegramBonus != null && !a.telegramLinked) m.put("telegramLink", obj("bonusDays", a.telegramBonus));
        if (a.trialEnded) m.put("trialEnded", true);
        return m;
    }

    /** Lets time act: a trial runs out, paid access goes into grace, grace runs out. */
    private void settle(Account a) {
        if (a.until == null || a.until.isAfter(now())) return;
        switch (a.access) {
            case "trial":
                a.access = "expired";
                a.until = null;
                a.trialEnded = true;
                break;
            case "paid":
                a.access = "grace";
                a.until = a.until.plus(GRACE);
                break;
            case "grace":
                a.access = "expired";
                a.until = null;
                break;
        }
    }

    private static boolean valid(Account a) {
        return a.access.equals("trial") || a.access.equals("paid") || a.access.equals("grace");
    }

    private Map<String, Object> links(Account a) {
        if (a.subToken == null) a.subToken = token();
        boolean reissued = a.reissued;
        a.reissued = false;
        String alt = "https://127.0.0.1:" + port();
        return obj("subscriptionUrl", baseUrl() + "/sub/" + a.subToken,
                "fallbackSubscriptionUrl", alt + "/sub/" + a.subToken,
                "packageUrl", baseUrl() + "/pkg/" + a.subToken,
                "fallbackPackageUrl", alt + "/pkg/" + a.subToken,
                "reissued", reissued);
    }

    /** The servers the plan gives: a trial two, paid access four, a team plan one more. */
    private List<String> servers(Account a, String... tags) {
        List<String> names = new ArrayList<>(Arrays.asList(tags));
        if (tags.length == 0) {
            names.addAll(List.of("nl-1", "de-1"));
            if (!a.access.equals("trial")) names.addAll(List.of("fi-1", "us-1"));
            if (a.team != null) names.add("team-1");
        }
        String user = UUID.nameUUIDFromBytes(("wpn:" + a.id).getBytes(StandardCharsets.UTF_8)).toString();
        List<String> lines = new ArrayList<>();
        for (String tag : names) {
            String host = tag + ".nodes.example";
            lines.add("vless://" + user + "@" + host + ":443?type=tcp&security=tls&sni=" + host + "#"
                    + tag.toUpperCase(Locale.ROOT));
        }
        return lines;
    }

    private String config(Account a) {
        return String.join("\n", servers(a)) + "\n";
    }

    private String abroadUrl(Account a) {
        // The client accepts only an IPv6 literal host here.
        return "https://[::1]:" + port() + "/abroad/" + a.abroadToken;
    }

    private Reply team(Account a) {
        Team t = a.team;
        if (t == null) throw error(404, "not_found");
        Instant now = now();
        String date = t.dueAt.toString().substring(0, 10);
        boolean overdue = !t.dueAt.isAfter(now);
        String level = overdue ? "overdue" : t.dueAt.minus(Duration.ofDays(3)).isAfter(now) ? "ok" : "soon";
        List<Object> notes = new ArrayList<>();
        for (int days : new int[]{3, 1, 0}) {
            Instant at = t.dueAt.minus(Duration.ofDays(days));
            if (at.isAfter(now)) {
                notes.add(obj("at", at, "title", "Team plan payment",
                        "text", days == 0 ? "The team plan is due today" : "The team plan is due on " + date));
            }
        }
        Map<String, Object> m = obj("reminder", obj("title", "Team plan", "text", "Paid until " + date),
                "payment", obj("level", level, "text", (overdue ? "Overdue since " : "Next payment ") + date,
                        "notifications", notes),
                "payInCabinet", t.payInCabinet);
        if (t.seatState != null) m.put("seat", obj("state", t.seatState, "text", "Your seat is " + t.seatState));
        return json(200, m);
    }

    // ---- downloads the API links to ---------------------------------------------------------

    private Account bySubToken(String token) {
        for (Account a : accounts.values()) if (token.equals(a.subToken)) return a;
        // Old or unknown links: the client reads 404 as "account moved".
        throw error(404, "not_found");
    }

    private Reply subscriptionFile(HttpExchange ex, String token) {
        Reply injected = failures.remove("/sub");
        if (injected != null) throw injected;
        Account a = bySubToken(token);
        settle(a);
        if (!valid(a)) throw error(403, "no_access");
        seen(ex, a, null);
        return new Reply(200, "text/plain; charset=utf-8", config(a).getBytes(StandardCharsets.UTF_8));
    }

    private Reply packageFile(HttpExchange ex, String token) {
        Account a = bySubToken(token);
        settle(a);
        if (!valid(a)) throw error(403, "no_access");
        seen(ex, a, null);
        return json(200, obj("version", 1, "expiresAt", now().plus(Duration.ofDays(1)).getEpochSecond(),
                "routes", servers(a), "reserve", servers(a, "reserve-1")));
    }

    private Reply abroadPackage(String token) {
        for (Account a : accounts.values()) {
            if (token.equals(a.abroadToken) && a.abroad.equals("ready")) {
                return json(200, obj("version", 1, "expiresAt", now().plus(Duration.ofDays(1)).getEpochSecond(),
                        "routes", servers(a, "ru-1", "ru-2")));
            }
        }
        throw error(404, "not_found");
    }

    private Reply cabinet(String query) {
        String t = query == null ? "" : query.replaceAll("^t=([A-Za-z0-9_-]{43}).*", "$1");
        Code c = webTokens.remove(t);
        if (c == null || !c.expiresAt.isAfter(now())) throw error(404, "not_found");
        String page = "<!doctype html><title>Cabinet</title><p>Account " + c.account.number + "</p>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Records the device a download comes from (x-hwid and the device headers). A new device past
     * the account's limit is refused with the header the client looks for.
     */
    private void seen(HttpExchange ex, Account a, Session s) {
        Headers h = ex.getRequestHeaders();
        String hwid = h.getFirst("x-hwid");
        if (hwid == null) return;
        Device d = null;
        for (Device x : a.devices) if (hwid.equals(x.hwid)) d = x;
        if (d == null && s != null && s.device != null && s.device.hwid == null) d = s.device;
        if (d == null) {
            if (a.deviceLimit != null && a.devices.size() >= a.deviceLimit) {
                throw error(403, "device_limit").header("x-hwid-max-devices-reached", "true");
            }
            String ua = h.getFirst("User-Agent");
            d = new Device(token().substring(0, 22), ua != null && ua.startsWith("wpn") ? "app" : "client", now());
            a.devices.add(d);
        }
        d.hwid = hwid;
        if (h.getFirst("x-device-os") != null) d.platform = h.getFirst("x-device-os");
        if (h.getFirst("x-ver-os") != null) d.osVersion = h.getFirst("x-ver-os");
        if (h.getFirst("x-device-model") != null) d.model = h.getFirst("x-device-model");
    }

    /** 200 with an ETag of the content, or 304 when the client already holds that ETag. */
    private Reply conditional(HttpExchange ex, String content, String type) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String etag;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            etag = "\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 22) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            return new Reply(304, null, new byte[0]).header("ETag", etag);
        }
        return new Reply(200, type, bytes).header("ETag", etag);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Instant now() {
        return Instant.now().plus(offset).truncatedTo(ChronoUnit.SECONDS);
    }

    private Account newAccount() {
        String number;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 16; i++) b.append(i > 0 && i % 4 == 0 ? " " : "").append(random.nextInt(10));
            number = b.toString();
        } while (accounts.containsKey(digits(number)));
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 26; i++) secret.append(CROCKFORD.charAt(random.nextInt(32)));
        Account a = new Account(token().substring(0, 22), number, secret.toString());
        accounts.put(digits(number), a);
        return a;
    }

    private Session newSession(Account a, boolean limited) {
        Session s = new Session(a, limited);
        s.key = token();
        s.expiresAt = now().plus(keyLifetime);
        sessions.put(s.key, s);
        return s;
    }

    private Account account(String number) {
        Account a = accounts.get(digits(number));
        if (a == null) throw new IllegalArgumentException("no account " + number);
        return a;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    /** 32 random bytes, URL-safe Base64 without padding: the 43-character form of device keys. */
    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean validKey(String key) {
        if (!key.matches("[A-Za-z0-9_-]{43}")) return false;
        byte[] b = Base64.getUrlDecoder().decode(key);
        return b.length == 32 && Base64.getUrlEncoder().withoutPadding().encodeToString(b).equals(key);
    }

    /** An invite or bot code: XXXX-XXXX-XXXX in Crockford base 32. */
    private String code() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 12; i++) b.append(i > 0 && i % 4 == 0 ? "-" : "").append(CROCKFORD.charAt(random.nextInt(32)));
        return b.toString();
    }

    /** A code as typed: separators dropped, look-alike letters read as digits. */
    private static String normalizeCode(String code) {
        if (code == null) return null;
        String c = code.replaceAll("[ \\u00a0-]", "").toUpperCase(Locale.ROOT)
                .replace('O', '0').replace('I', '1').replace('L', '1');
        if (!c.matches("[0-9A-Z]{12}")) return null;
        return c.substring(0, 4) + "-" + c.substring(4, 8) + "-" + c.substring(8);
    }

    /** At most five failed tries per route in ten minutes, then 429 with Retry-After. */
    private void checkRate(String route) {
        long[] a = attempts.get(route);
        long now = now().toEpochMilli();
        if (a != null && now - a[1] > 600_000) {
            attempts.remove(route);
        } else if (a != null && a[0] >= 5) {
            throw error(429, "rate_limited").header("Retry-After", Long.toString((a[1] + 600_000 - now) / 1000 + 1));
        }
    }

    private Reply failed(String route, Reply r) {
        attempts.computeIfAbsent(route, k -> new long[]{0, now().toEpochMilli()})[0]++;
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(byte[] raw) {
        if (raw.length == 0) return new HashMap<>();
        try {
            Object v = Json.parse(new String(raw, StandardCharsets.UTF_8));
            if (v instanceof Map) return (Map<String, Object>) v;
        } catch (RuntimeException e) {
            // falls through to 400
        }
        throw error(400, "bad_request");
    }

    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty() {
        return new Reply(204, null, new byte[0]);
    }

    private static Reply error(int status, String code) {
        return json(status, obj("error", code));
    }
}
