// Stand-in for the servers the app talks to and that we cannot have: the app's backend
// (RequestManager: /auth/local/device, /validate/..., /api/...), the offerwall/campaign server
// (/campaigns/...: offers, logos, offer redirects to the store, click reports, installs,
// retentions, install pixel), the ad server (/ads), the flash-call service (Sinch: /sinch/...) and
// the SMS gateway behind /validate/sms. One HttpServer on 127.0.0.1, state kept in memory, every
// answer computed from that state and the data files in stubs/backend/*.json.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The backend replacement. Start it with {@link #start()} before the app's RequestManager class
 * loads: it sets the system property "topitup.server" to its base URL.
 *
 * <p>Identity: /auth and /validate read device_id and msisdn from the JSON body; every /api/... and
 * /campaigns/sampleapp/... call is identified by "Authorization: Bearer &lt;token&gt;" (an unknown
 * or missing token answers 401, which makes the app re-authenticate). Numbers are kept in "+" form
 * ("0044..." and "+44..." are the same number).
 *
 * <p>Test-facing methods ("user" is a device id, an msisdn in any form, or a token):
 * <ul>
 * <li>{@code start()}, {@code url()}, {@code reset()} (forget every user, click, code and count).</li>
 * <li>{@code lastSmsCode(msisdn)}: the last code the SMS gateway "sent" there (null if none);
 *     {@code lastFlashCallCli(msisdn)}: the calling number of the pending flash call;
 *     {@code markUnreachable(number)}: SMS and flash calls to it fail (504 / 503).</li>
 * <li>{@code registerUser(deviceId, msisdn)}: registers as a verification would, returns the token;
 *     {@code token(user)}, {@code revokeToken(user)} (a new token: the app's next call gets 401).</li>
 * <li>{@code credits(user)}, {@code setCredits(user, credits)}.</li>
 * <li>{@code addEvent(user, type, credits)}: the user earns credits of a history type (ADWALL, VIDEO,
 *     FACEBOOK, FBINV, FBREF, DAILY, LOYALTY, adw-tree) with its push; returns the transaction id.
 *     {@code settleTopup(transactionId, success)} settles a PENDING top-up.</li>
 * <li>{@code pushes(user)}: the push messages (GCM data: type, name, credits, depth, status, value,
 *     currency, msisdn) the server sent the user, oldest first; {@code gcm(user)}: its push token,
 *     {@code network(user)}: the "mcc/mnc" sent with it.</li>
 * <li>{@code referrerCode(user)}, {@code preferences(user)} (JSON text), {@code rewind(user, millis)}:
 *     moves the user's stored times back, as if that much time had passed (daily rewards, loyalty
 *     rewards, Facebook share).</li>
 * <li>Counts: {@code offerClicks()}, {@code clickReports()}, {@code installs()}, {@code pixels()},
 *     {@code lastClickId()}, {@code lastPixel()}, {@code adReports(action)} and
 *     {@code adReports(action, id)} for tracking / click / open, {@code setAdsAvailable(boolean)},
 *     {@code setOffersAvailable(boolean)}.</li>
 * <li>{@code joinNetwork(user, referrerCode)}: the user joins that referral network;
 *     {@code installOffer(user, adId)}: the user clicked the offer and installed its app (its loyalty
 *     rewards start); returns the click id.</li>
 * </ul>
 * Under Robolectric each sandbox loads its own copy of this class; every copy forwards to the one
 * server of the JVM (the copy of the system class loader), so there is one state per JVM.
 */
public class BackendServer {

    private static final String E164 = "\\+\\d{8,15}";
    private static BackendServer instance;

    private Object peer;
    private HttpServer http;
    private String base;
    private boolean verbose;

    private Map<String, Object> cfg;
    private List<Map<String, Object>> topupOffers;
    private Map<String, Object> topupData;
    private List<Map<String, Object>> offerData;
    private List<Map<String, Object>> adData;

    private final Random random = new Random();
    private int seq;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byCode = new HashMap<>();
    private final Map<String, List<String>> smsOutbox = new HashMap<>();
    private final Map<String, String> smsPending = new HashMap<>();
    private final Map<String, Long> smsSentAt = new HashMap<>();
    private final Map<String, String> flashCalls = new HashMap<>();
    private final Set<String> flashVerified = new HashSet<>();
    private final Set<String> unreachable = new HashSet<>();
    private final Map<String, Integer> offerLeft = new HashMap<>();
    private final Map<String, Click> clicks = new LinkedHashMap<>();
    private final Map<String, Ev> transactions = new HashMap<>();
    private final List<Map<String, String>> pixelLog = new ArrayList<>();
    private final Set<String> receipts = new HashSet<>();
    private final Map<String, Integer> adRotation = new HashMap<>();
    private final Map<String, Integer> adImpressions = new HashMap<>();
    private final List<String[]> adReportLog = new ArrayList<>();
    private boolean adsAvailable = true;
    private boolean offersAvailable = true;
    private int clickReportCount;
    private int installCount;

    private static final class User {
        String msisdn, deviceId, token, code, referrer, gcm, mcc, mnc;
        int credits, dailyConsumed;
        long registeredAt, dailyLast, fbShareLast;
        boolean fbLiked, fbReferred;
        final int[] levelCredits = new int[3];
        final Map<String, Object> prefs = new LinkedHashMap<>();
        final List<Ev> events = new ArrayList<>();
        final List<Map<String, String>> pushes = new ArrayList<>();
        final Set<String> installed = new HashSet<>();
        final List<Retention> retentions = new ArrayList<>();
    }

    /** A history event: its JSON as /api/history sends it, and when it last changed. */
    private static final class Ev {
        User user;
        long updated;
        Map<String, Object> json;
    }

    private static final class Click {
        String id, adId, marketUrl;
        User user;
        long at, loadTime = -1;
        boolean reported, installed;
    }

    private static final class Retention {
        String clickId, pkg, title, minimobId;
        List<Object> rewards;
        long installedAt;
        final List<Long> claims = new ArrayList<>();
    }

    private static final class Req {
        String method, path, token, signature;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new HashMap<>();

        String str(String key) {
            Object v = body.containsKey(key) ? body.get(key) : query.get(key);
            return v == null ? null : v.toString();
        }
    }

    private static final class Res {
        int status;
        String type;
        byte[] bytes;
        String location;
    }

    // ------------------------------------------------------------------ start

    public static synchronized BackendServer start() {
        if (instance != null) {
            return instance;
        }
        BackendServer s = new BackendServer();
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (BackendServer.class.getClassLoader() != system) {
            try {
                Class<?> c = Class.forName(BackendServer.class.getName(), true, system);
                if (c != BackendServer.class) {
                    s.peer = c.getMethod("start").invoke(null);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                s.peer = null;
            }
        }
        if (s.peer == null) {
            s.listen();
        }
        System.setProperty("topitup.server", s.url());
        instance = s;
        return s;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start();
        s.verbose = true;
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    private void listen() {
        cfg = load("backend.json");
        topupData = load("topups.json");
        offerData = maps(load("offers.json").get("offers"));
        adData = maps(load("ads.json").get("ads"));
        topupOffers = new ArrayList<>();
        for (Map<String, Object> country : maps(topupData.get("countries"))) {
            for (Map<String, Object> carrier : maps(country.get("carriers"))) {
                for (Map<String, Object> o : maps(carrier.get("offers"))) {
                    Map<String, Object> offer = new LinkedHashMap<>(o);
                    offer.put("carrier", carrier.get("carrier"));
                    offer.put("country_code", country.get("country_code"));
                    topupOffers.add(offer);
                }
            }
        }
        reset();
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement cannot listen", e);
        }
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it: a daemon
        // starter keeps the server from holding the JVM open after the tests.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static Map<String, Object> load(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing data file stubs/backend/" + name);
            }
            return asMap(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/backend/" + name, e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange x) throws IOException {
        Res res;
        try {
            Req r = read(x);
            synchronized (this) {
                res = route(r);
            }
        } catch (IllegalArgumentException e) {
            res = json(400, "error", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = json(500, "error", e.toString());
        }
        if (verbose) {
            System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + res.status);
        }
        x.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) {
            x.getResponseHeaders().set("Location", res.location);
        }
        x.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
        if (res.bytes.length > 0) {
            x.getResponseBody().write(res.bytes);
        }
        x.close();
    }

    private static Req read(HttpExchange x) throws IOException {
        Req r = new Req();
        r.method = x.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = x.getRequestURI().getPath();
        r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        r.query = form(x.getRequestURI().getRawQuery());
        String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (raw.startsWith("{")) {
            r.body = asMap(Json.parse(raw));
        } else if (!raw.isEmpty()) {
            r.body = new HashMap<>(form(raw));
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            r.token = auth.substring(7).trim();
        }
        r.signature = x.getRequestHeaders().getFirst("signature");
        return r;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private Res route(Req r) {
        String p = r.path;
        String mp = r.method + " " + p;
        if (p.equals("/ads") || p.startsWith("/ads/")) {
            return ads(r);
        }
        if (p.startsWith("/sinch/")) {
            return sinch(r);
        }
        if (p.startsWith("/campaigns/")) {
            return campaigns(r);
        }
        if (r.method.equals("GET") && p.startsWith("/referral/invite_")) {
            return invitation(p.substring("/referral/invite_".length()));
        }
        switch (mp) {
            case "POST /auth/local/device": return auth(r);
            case "POST /validate/sms": return sendSms(r);
            case "POST /validate/flashcall": return flashCall(r);
            case "POST /validate/by/sms": return validateSms(r);
            case "POST /validate/by/flashcall": return validateFlashCall(r);
            default: break;
        }
        if (!p.startsWith("/api/")) {
            return notFound();
        }
        User u = byToken.get(r.token);
        if (u == null) {
            return json(401, "error", "invalid or missing token");
        }
        switch (mp) {
            case "PUT /api/devices":
            case "POST /api/register/gcm": return device(u, r);
            case "GET /api/credits": return json(200, "credits", u.credits);
            case "POST /api/topup": return topup(u, r);
            case "GET /api/topup/countries": return countries();
            case "POST /api/history": return history(u, r);
            case "POST /api/adwall": return adwall(u, r);
            case "GET /api/daily-rewards": return dailyRewards(u);
            case "POST /api/daily-rewards": return claimDailyReward(u);
            case "GET /api/referrals":
            case "GET /api/participants": return referrals(u);
            case "POST /api/referrals": return joinNetwork(u, r);
            case "GET /api/referrer": return json(200, "referrer", u.code);
            case "GET /api/retention": return retentions(u);
            case "POST /api/facebook": return facebookLike(u);
            case "GET /api/facebook/invitation": return facebookShare(u, r);
            case "POST /api/facebook/invitation": return facebookReferrer(u, r);
            case "GET /api/preferences": return json(200, preferencesOf(u));
            case "POST /api/preferences": return savePreferences(u, r);
            case "POST /api/purchase/googleplay": return purchase(u, r);
            default: break;
        }
        if (r.method.equals("GET") && p.startsWith("/api/topup/")) {
            return topupsOf(p.substring("/api/topup/".length()));
        }
        return notFound();
    }

    // ------------------------------------------------------------------ registration

    private Res auth(Req r) {
        String device = r.str("device_id");
        if (device == null || device.isEmpty()) {
            return json(400, "error", "device_id missing");
        }
        String n = number(r.str("msisdn"));
        User u = n == null ? byDevice.get(device) : users.get(n);
        if (u == null || !device.equals(u.deviceId)) {
            // A number verified by flash call (Sinch) registers on its first authentication.
            if (n == null || !flashVerified.contains(n)) {
                return json(401, "error", "device not registered");
            }
            u = register(n, device);
        }
        return json(200, "token", u.token, "credits", u.credits);
    }

    private Res sendSms(Req r) {
        String n = number(r.str("msisdn"));
        if (n == null || !n.matches(E164)) {
            return json(400, "error", "msisdn missing or invalid");
        }
        if (unreachable.contains(n)) {
            return json(504, "error", "SMS gateway: number unreachable");
        }
        int length = num(cfg.get("sms_code_length"));
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < length; k++) {
            code.append(k == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        }
        // This SMS gateway sends nothing. The code is only kept in the outbox and pending maps,
        // where lastSmsCode reads it back; a real SMS gateway would deliver it as a text message
        // to the number.
        smsOutbox.computeIfAbsent(n, k -> new ArrayList<>()).add(code.toString());
        smsPending.put(n, code.toString());
        smsSentAt.put(n, now());
        return json(200, "msisdn", n, "status", "sent", "length", length);
    }

    private Res validateSms(Req r) {
        String n = number(r.str("msisdn"));
        String device = r.str("device_id");
        String code = r.str("code");
        if (n == null || device == null || code == null || code.trim().isEmpty()) {
            return json(400, "error", "msisdn, device_id and code required");
        }
        String expected = smsPending.get(n);
        if (expected == null) {
            return json(400, "error", "no code was sent to this number");
        }
        if (now() - smsSentAt.get(n) > num(cfg.get("sms_code_ttl_millis"))) {
            return json(400, "error", "code expired");
        }
        // A wrong code answers 400 (invalid code): a 401 would only make the app re-authenticate
        // and withhold the failure from the screen.
        if (!expected.equals(code.trim())) {
            return json(400, "error", "wrong code");
        }
        User u = register(n, device);
        return json(200, "token", u.token, "credits", u.credits);
    }

    private Res flashCall(Req r) {
        String n = number(r.str("msisdn"));
        if (n == null || !n.matches(E164)) {
            return json(400, "error", "msisdn missing or invalid");
        }
        if (unreachable.contains(n)) {
            return json(504, "error", "flash call: number unreachable");
        }
        flashCalls.put(n, newCli());
        return json(200, "msisdn", n, "status", "calling");
    }

    private Res validateFlashCall(Req r) {
        String n = number(r.str("msisdn"));
        String device = r.str("device_id");
        String cli = number(r.str("cli"));
        if (n == null || device == null || cli == null) {
            return json(400, "error", "msisdn, device_id and cli required");
        }
        if (!cli.equals(flashCalls.get(n))) {
            return json(400, "error", "wrong cli");
        }
        flashCalls.remove(n);
        User u = register(n, device);
        return json(200, "token", u.token, "credits", u.credits);
    }

    /** The flash-call service side (the Sinch stand-in): call the number, then confirm the call. */
    private Res sinch(Req r) {
        if (!r.method.equals("POST")) {
            return notFound();
        }
        String n = number(r.str("number"));
        if (n == null || !n.matches(E164)) {
            return json(400, "error", "invalid number");
        }
        if (unreachable.contains(n)) {
            return json(503, "error", "number unreachable");
        }
        if (r.path.equals("/sinch/flashcall")) {
            // No call is placed. The calling number is a random one from newCli, kept as the
            // pending flash call and returned in the answer, whereas Sinch's service actually
            // rings the number.
            String cli = newCli();
            flashCalls.put(n, cli);
            return json(200, "cli", cli);
        }
        if (r.path.equals("/sinch/verify")) {
            if (flashCalls.remove(n) == null) {
                return json(404, "error", "no flash call to this number");
            }
            flashVerified.add(n);
            return json(200, "number", n, "status", "verified");
        }
        return notFound();
    }

    private User register(String n, String device) {
        User u = users.get(n);
        if (u == null) {
            u = new User();
            u.msisdn = n;
            u.credits = num(cfg.get("initial_credits"));
            u.registeredAt = now();
            do {
                u.code = Integer.toString(60466176 + random.nextInt(2116316160 - 60466176), 36).toUpperCase(Locale.ROOT);
            } while (byCode.containsKey(u.code));
            u.prefs.put("notifications", Boolean.TRUE);
            users.put(n, u);
            byCode.put(u.code, u);
        }
        if (!device.equals(u.deviceId) || u.token == null) {
            User previous = byDevice.remove(device);
            if (previous != null && previous != u) {
                byToken.remove(previous.token);
                previous.deviceId = null;
                previous.token = null;
            }
            if (u.deviceId != null) {
                byDevice.remove(u.deviceId);
            }
            if (u.token != null) {
                byToken.remove(u.token);
            }
            u.deviceId = device;
            u.token = newToken();
            byDevice.put(device, u);
            byToken.put(u.token, u);
        }
        flashVerified.remove(n);
        smsPending.remove(n);
        return u;
    }

    private Res device(User u, Req r) {
        String gcm = r.str("gcm");
        String mcc = r.str("mcc");
        String mnc = r.str("mnc");
        if (gcm == null && mcc == null && mnc == null) {
            return json(400, "error", "nothing to update");
        }
        u.gcm = gcm != null ? gcm : u.gcm;
        u.mcc = mcc != null ? mcc : u.mcc;
        u.mnc = mnc != null ? mnc : u.mnc;
        return json(200, "device_id", u.deviceId, "msisdn", u.msisdn, "gcm", u.gcm, "mcc", u.mcc, "mnc", u.mnc);
    }

    // ------------------------------------------------------------------ top-up

    private Res countries() {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> country : maps(topupData.get("countries"))) {
            List<Object> carriers = new ArrayList<>();
            for (Map<String, Object> carrier : maps(country.get("carriers"))) {
                carriers.add(carrier.get("carrier"));
            }
            l.add(Json.obj("country_code", country.get("country_code"), "name", country.get("name"), "carriers", carriers));
        }
        return json(200, "countries", l);
    }

    private Res topupsOf(String countryCode) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> o : topupOffers) {
            if (countryCode.equalsIgnoreCase((String) o.get("country_code"))) {
                l.add(Json.obj("id", o.get("id"), "carrier", o.get("carrier"), "country_code", o.get("country_code"),
                        "value", o.get("value"), "currency", o.get("currency"), "credits", o.get("credits")));
            }
        }
        // A country without offers is a normal answer with no top-ups (the app then says so).
        return json(200, "topups", l);
    }

    private Res topup(User u, Req r) {
        Map<String, Object> offer = null;
        for (Map<String, Object> o : topupOffers) {
            if (o.get("id").equals(r.str("topup_id"))) {
                offer = o;
            }
        }
        if (offer == null) {
            return json(400, "error", "unknown topup_id");
        }
        String to = number(r.str("msisdn"));
        if (to == null || !to.matches("\\+?\\d{6,15}")) {
            return json(400, "error", "msisdn missing or invalid");
        }
        if (list(topupData.get("blocked_msisdns")).contains(to)) {
            return json(400, "error", "msisdn blocked");
        }
        String outcome = offer.containsKey("outcome") ? (String) offer.get("outcome") : "SUCCESS";
        if (outcome.equals("ERROR")) {
            return json(500, "error", "operator error, nothing was charged");
        }
        int cost = num(offer.get("credits"));
        if (u.credits < cost) {
            return json(403, "error", "insufficient credits", "credits", u.credits, "required", cost);
        }
        u.credits -= cost;
        Ev e = event(u, "TOPUP", "PENDING", cost);
        e.json.put("msisdn", to);
        e.json.put("value", offer.get("value"));
        e.json.put("currency", offer.get("currency"));
        e.json.put("carrier", offer.get("carrier"));
        e.json.put("country_code", offer.get("country_code"));
        e.json.put("topup_id", offer.get("id"));
        if (!outcome.equals("PENDING")) {
            settle(e, outcome.equals("SUCCESS"));
        }
        return json(200, "id", e.json.get("id"), "status", e.json.get("status"), "credits", u.credits);
    }

    private void settle(Ev e, boolean success) {
        e.json.put("status", success ? "SUCCESS" : "FAIL");
        e.json.put("success", success);
        e.updated = now();
        if (!success) {
            e.user.credits += num(e.json.get("credits"));
        }
        push(e.user, "type", "topup", "status", success ? "success" : "failed", "value", e.json.get("value"),
                "currency", e.json.get("currency"), "msisdn", e.json.get("msisdn"));
    }

    // ------------------------------------------------------------------ history and credits

    private Ev event(User u, String type, String status, int credits) {
        Ev e = new Ev();
        e.user = u;
        e.updated = now();
        e.json = Json.obj("id", "tx-" + (++seq), "type", type, "status", status, "success", status.equals("SUCCESS"),
                "date", iso(e.updated), "credits", credits);
        u.events.add(e);
        transactions.put((String) e.json.get("id"), e);
        return e;
    }

    /** The user earns credits: history event and the push the app's push service handles. */
    private Ev reward(User u, String type, int credits, String name, int depth) {
        u.credits += credits;
        Ev e = event(u, type, "SUCCESS", credits);
        if (name != null) {
            e.json.put("name", name);
        }
        switch (type) {
            case "ADWALL":
                push(u, "type", "offer", "name", name, "credits", credits, "depth", 0);
                break;
            case "FACEBOOK":
                push(u, "type", "offer", "name", "facebook", "credits", credits, "depth", 0);
                break;
            case "adw-tree":
                u.levelCredits[depth - 1] += credits;
                push(u, "type", "referral", "name", name, "credits", credits, "depth", depth);
                break;
            case "VIDEO": push(u, "type", "video", "credits", credits); break;
            case "DAILY": push(u, "type", "daily_reward", "credits", credits); break;
            case "FBINV": push(u, "type", "facebook_invitation", "credits", credits); break;
            case "FBREF": push(u, "type", "facebook_referral", "credits", credits); break;
            default: break;
        }
        return e;
    }

    /** Offer and video earnings give each of the three referrer levels its percentage. */
    private void shareWithNetwork(User earner, int credits) {
        List<Object> percent = list(cfg.get("referral_percent"));
        User up = byCode.get(earner.referrer);
        for (int depth = 1; depth <= 3 && up != null; depth++) {
            int share = credits * num(percent.get(depth - 1)) / 100;
            if (share > 0) {
                reward(up, "adw-tree", share, earner.code, depth);
            }
            up = byCode.get(up.referrer);
        }
    }

    private void push(User u, Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1] == null ? null : String.valueOf(kv[k + 1]));
        }
        u.pushes.add(m);
    }

    private Res history(User u, Req r) {
        long since = parseTime(r.str("since"));
        List<Ev> events = new ArrayList<>(u.events);
        events.sort(Comparator.comparingLong(e -> e.updated));
        List<Object> l = new ArrayList<>();
        for (Ev e : events) {
            if (e.updated >= since) {
                l.add(e.json);
            }
        }
        return json(200, "events", l);
    }

    private Res adwall(User u, Req r) {
        String name = r.str("name");
        int credits;
        try {
            credits = (int) Double.parseDouble(String.valueOf(r.str("credits")));
        } catch (NumberFormatException e) {
            credits = 0;
        }
        if (name == null || name.isEmpty() || credits < 1 || credits > num(cfg.get("adwall_max_credits"))) {
            return json(400, "error", "name and credits (1.." + cfg.get("adwall_max_credits") + ") required");
        }
        boolean video = list(cfg.get("video_networks")).contains(name.toLowerCase(Locale.ROOT));
        Ev e = reward(u, video ? "VIDEO" : "ADWALL", credits, name, 0);
        shareWithNetwork(u, credits);
        return json(200, "id", e.json.get("id"), "credits", credits, "total", u.credits);
    }

    // ------------------------------------------------------------------ daily rewards

    private long day() {
        return ((Number) cfg.get("day_millis")).longValue();
    }

    /** The streak as of now: a missed day, or a day after the fifth reward, starts it again. */
    private long dailyNext(User u) {
        int slots = list(cfg.get("daily_rewards")).size();
        if (u.dailyConsumed > 0 && (now() >= u.dailyLast + 2 * day()
                || (u.dailyConsumed >= slots && now() >= u.dailyLast + day()))) {
            u.dailyConsumed = 0;
        }
        return u.dailyLast == 0 ? u.registeredAt : u.dailyLast + day();
    }

    private Res dailyRewards(User u) {
        long next = dailyNext(u);
        List<Object> slots = new ArrayList<>();
        List<Object> credits = list(cfg.get("daily_rewards"));
        for (int k = 0; k < credits.size(); k++) {
            slots.add(Json.obj("credits", credits.get(k), "consumed", k < u.dailyConsumed));
        }
        return json(200, "daily_rewards", slots, "available_at", next);
    }

    private Res claimDailyReward(User u) {
        long next = dailyNext(u);
        List<Object> credits = list(cfg.get("daily_rewards"));
        if (u.dailyConsumed >= credits.size() || now() < next) {
            return json(403, "error", "daily reward not available yet", "available_at", next);
        }
        int c = num(credits.get(u.dailyConsumed));
        u.dailyConsumed++;
        u.dailyLast = now();
        reward(u, "DAILY", c, null, 0);
        return json(200, "credits", c, "day", u.dailyConsumed, "total", u.credits, "available_at", u.dailyLast + day());
    }

    // ------------------------------------------------------------------ referrals, Facebook

    private int[] people(User u) {
        int[] counts = new int[3];
        Set<String> level = Collections.singleton(u.code);
        for (int d = 0; d < 3; d++) {
            Set<String> next = new HashSet<>();
            for (User x : users.values()) {
                if (x.referrer != null && level.contains(x.referrer)) {
                    next.add(x.code);
                }
            }
            counts[d] = next.size();
            level = next;
        }
        return counts;
    }

    private Res referrals(User u) {
        int[] p = people(u);
        return json(200, "participants", List.of(p[0], p[1], p[2]),
                "people1", p[0], "people2", p[1], "people3", p[2],
                "credits1", u.levelCredits[0], "credits2", u.levelCredits[1], "credits3", u.levelCredits[2]);
    }

    private User referrerOf(Req r) {
        String code = r.str("referrer");
        return code == null ? null : byCode.get(code.replace("topitapp_", "").trim().toUpperCase(Locale.ROOT));
    }

    private Res joinNetwork(User u, Req r) {
        User ref = referrerOf(r);
        if (ref == null) {
            return json(404, "error", "unknown referrer");
        }
        if (u.referrer != null) {
            return json(403, "error", "user already referred");
        }
        for (User up = ref; up != null; up = byCode.get(up.referrer)) {
            if (up == u) {
                return json(400, "error", "a user cannot join his own network");
            }
        }
        u.referrer = ref.code;
        return json(200, "referrer", ref.code, "status", "joined");
    }

    private Res facebookLike(User u) {
        if (u.fbLiked) {
            return json(403, "error", "facebook like already rewarded");
        }
        u.fbLiked = true;
        int c = num(cfg.get("facebook_like_credits"));
        reward(u, "FACEBOOK", c, "facebook", 0);
        return json(200, "credits", c, "total", u.credits);
    }

    private Res facebookShare(User u, Req r) {
        if (!"true".equals(r.query.get("confirm"))) {
            return json(400, "error", "confirm=true required");
        }
        if (u.fbShareLast != 0 && now() < u.fbShareLast + day()) {
            return json(403, "error", "share already rewarded today", "available_at", u.fbShareLast + day());
        }
        u.fbShareLast = now();
        int c = num(cfg.get("facebook_share_credits"));
        reward(u, "FBINV", c, null, 0);
        return json(200, "credits", c, "total", u.credits, "available_at", u.fbShareLast + day());
    }

    private Res facebookReferrer(User u, Req r) {
        User ref = referrerOf(r);
        if (ref == null) {
            return json(404, "error", "unknown referrer");
        }
        if (ref == u) {
            return json(400, "error", "a user cannot refer himself");
        }
        if (u.fbReferred) {
            return json(403, "error", "user already referred");
        }
        u.fbReferred = true;
        int c = num(cfg.get("facebook_referrer_credits"));
        reward(ref, "FBREF", c, null, 0);
        return json(200, "referrer", ref.code, "credits", c);
    }

    private Res invitation(String code) {
        User ref = byCode.get(code.toUpperCase(Locale.ROOT));
        if (ref == null) {
            return html(404, "Invitation", "<p>This invitation is not valid.</p>");
        }
        return redirect("market://details?id=" + cfg.get("app_package") + "&referrer=" + enc("topitapp_" + ref.code));
    }

    // ------------------------------------------------------------------ preferences, billing

    private Map<String, Object> preferencesOf(User u) {
        Map<String, Object> p = new LinkedHashMap<>(u.prefs);
        int[] people = people(u);
        for (int d = 0; d < 3; d++) {
            p.put("people" + (d + 1), people[d]);
            p.put("credits" + (d + 1), u.levelCredits[d]);
        }
        return p;
    }

    private Res savePreferences(User u, Req r) {
        Object given = r.body.containsKey("preferences") ? r.body.get("preferences") : r.body;
        Map<String, Object> prefs = given instanceof String ? asMap(Json.parse((String) given)) : asMap(given);
        for (Map.Entry<String, Object> e : prefs.entrySet()) {
            String k = e.getKey();
            if (k.equals("device_id") || k.equals("msisdn") || k.matches("(people|credits)\\d?")) {
                continue;  // identity and computed values are the server's own
            }
            Object v = e.getValue();
            u.prefs.put(k, k.equals("notifications") ? (Object) Boolean.valueOf(String.valueOf(v)) : v);
        }
        return json(200, preferencesOf(u));
    }

    /** Google Play billing: this server holds no store key, so no receipt is ever accepted. */
    private Res purchase(User u, Req r) {
        Object token = r.body.containsKey("purchaseToken") ? r.body.get("purchaseToken") : r.body.get("orderId");
        if (r.signature == null || r.signature.isEmpty() || token == null) {
            return json(400, "status", "invalid", "error", "receipt data or signature missing");
        }
        if (!receipts.add(token.toString())) {
            return json(403, "status", "refused", "error", "receipt already used");
        }
        return json(400, "status", "refused", "error", "receipt not verified, nothing granted", "credits", u.credits);
    }

    // ------------------------------------------------------------------ offerwall / campaigns

    private Res campaigns(Req r) {
        String p = r.path;
        boolean get = r.method.equals("GET");
        User u = byToken.get(r.token);
        if (get && p.startsWith("/campaigns/sampleapp/logo/")) {
            return logo(p.substring("/campaigns/sampleapp/logo/".length()).replace(".png", ""));
        }
        if (get && p.equals("/campaigns/sampleapp/pixel")) {
            return pixel(r);
        }
        if (get && p.startsWith("/campaigns/topitapp/offers/")) {
            return startClick(u, p.substring("/campaigns/topitapp/offers/".length()));
        }
        if (get && p.equals("/campaigns/topitapp/click")) {
            return toStore(r.query.get("clickid"));
        }
        if (r.method.equals("POST") && (p.equals("/campaigns/topitapp/install") || p.equals("/campaigns/sampleapp/install")
                || p.equals("/campaigns/sampleapp/click"))) {
            return r.str("click_id") != null ? install(u, r.str("click_id")) : clickReport(u, r);
        }
        if (!get || !p.startsWith("/campaigns/sampleapp/")) {
            return notFound();
        }
        if (u == null) {
            return json(401, "error", "invalid or missing token");
        }
        if (p.equals("/campaigns/sampleapp/offers")) {
            return offers(u);
        }
        if (p.equals("/campaigns/sampleapp/retentions")) {
            return retentions(u);
        }
        if (p.startsWith("/campaigns/sampleapp/retentions/")) {
            return claimRetention(u, p.substring("/campaigns/sampleapp/retentions/".length()));
        }
        return notFound();
    }

    private Map<String, Object> offer(String adId) {
        for (Map<String, Object> o : offerData) {
            if (o.get("ad_id").equals(adId)) {
                return o;
            }
        }
        return null;
    }

    private Res offers(User u) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> o : offerData) {
            String id = (String) o.get("ad_id");
            int left = offerLeft.get(id);
            if (!offersAvailable || left <= 0 || u.installed.contains((String) o.get("pkg_id"))) {
                continue;
            }
            l.add(Json.obj("ad_id", id, "pkg_id", o.get("pkg_id"), "title", o.get("title"), "description", o.get("description"),
                    "logo", base + "/campaigns/sampleapp/logo/" + id + ".png",
                    "credits", String.valueOf(o.get("credits")), "left", String.valueOf(left)));
        }
        return json(200, "offers", l);
    }

    private Res logo(String adId) {
        Map<String, Object> o = offer(adId);
        if (o == null) {
            return notFound();
        }
        return png(96, 96, color(o.get("color")), true);
    }

    /** The offer URL the app builds: a click is made and the chain goes on to the store. */
    private Res startClick(User u, String adId) {
        Map<String, Object> o = offer(adId);
        if (o == null || offerLeft.get(adId) <= 0) {
            return html(404, "Offer", "<p>This offer is no longer available.</p>");
        }
        Click c = new Click();
        c.id = "clk" + (++seq) + Integer.toHexString(0x1000 + random.nextInt(0xefff));
        c.adId = adId;
        c.user = u;
        c.at = now();
        clicks.put(c.id, c);
        return redirect(base + "/campaigns/topitapp/click?clickid=" + c.id);
    }

    private Res toStore(String clickId) {
        Click c = clickId == null ? null : clicks.get(clickId);
        if (c == null) {
            return html(404, "Offer", "<p>Unknown click.</p>");
        }
        Map<String, Object> o = offer(c.adId);
        String query = "id=" + o.get("pkg_id");
        if (!Boolean.FALSE.equals(o.get("referrer"))) {
            query += "&referrer=" + enc("utm_source=topitapp&utm_campaign=" + c.adId + "&clickid=" + c.id);
        }
        c.marketUrl = "web".equals(o.get("store"))
                ? "https://play.google.com/store/apps/details?" + query
                : "search".equals(o.get("store")) ? "https://play.google.com/store/search?q=" + o.get("pkg_id")
                : "market://details?" + query;
        return redirect(c.marketUrl);
    }

    private Res clickReport(User u, Req r) {
        String id = r.str("clickID");
        Click c = id == null ? null : clicks.get(id);
        if (c == null) {
            return json(404, "error", "unknown click");
        }
        c.reported = true;
        c.marketUrl = r.str("marketURL") != null ? r.str("marketURL") : c.marketUrl;
        try {
            c.loadTime = Long.parseLong(String.valueOf(r.str("loadtime")));
        } catch (NumberFormatException e) {
            c.loadTime = -1;
        }
        c.user = c.user != null ? c.user : u;
        clickReportCount++;
        return json(200, "status", "ok", "clickID", c.id);
    }

    /** The clicked app was installed and opened: the user earns the offer. */
    private Res install(User u, String clickId) {
        Click c = clicks.get(clickId);
        if (c == null) {
            return json(404, "error", "unknown click");
        }
        User owner = c.user != null ? c.user : u;
        if (owner == null) {
            return json(401, "error", "invalid or missing token");
        }
        if (c.installed) {
            return json(403, "error", "install already rewarded");
        }
        Map<String, Object> o = offer(c.adId);
        if (offerLeft.get(c.adId) <= 0) {
            return json(403, "error", "campaign finished");
        }
        c.installed = true;
        installCount++;
        offerLeft.merge(c.adId, -1, Integer::sum);
        owner.installed.add((String) o.get("pkg_id"));
        int credits = num(o.get("credits"));
        reward(owner, "ADWALL", credits, (String) o.get("title"), 0).json.put("campaign", c.adId);
        shareWithNetwork(owner, credits);
        if (o.containsKey("retention")) {
            Retention rt = new Retention();
            rt.clickId = c.id;
            rt.pkg = (String) o.get("pkg_id");
            rt.title = (String) o.get("title");
            rt.minimobId = (String) o.get("minimob_id");
            rt.rewards = list(o.get("retention"));
            rt.installedAt = now();
            owner.retentions.add(rt);
        }
        return json(200, "status", "ok", "credits", credits, "total", owner.credits);
    }

    /** When the next loyalty reward of an install can be claimed; -1 once all are claimed. */
    private long retentionNext(Retention rt) {
        int k = rt.claims.size();
        if (k >= rt.rewards.size()) {
            return -1;
        }
        return (k == 0 ? rt.installedAt : rt.claims.get(k - 1)) + day();
    }

    private Res retentions(User u) {
        List<Object> l = new ArrayList<>();
        for (Retention rt : u.retentions) {
            long next = retentionNext(rt);
            List<Object> days = new ArrayList<>();
            for (int j = 0; j < rt.rewards.size(); j++) {
                boolean done = j < rt.claims.size();
                long at = done ? rt.claims.get(j) : next + (j - rt.claims.size()) * day();
                days.add(Json.obj("credits", rt.rewards.get(j), "consumed", done, "available_at", String.valueOf(at)));
            }
            l.add(Json.obj("pkg_id", rt.pkg, "click_id", rt.clickId, "title", rt.title, "minimob_id", rt.minimobId,
                    "available_at", next, "rewards", days));
        }
        return json(200, "retentions", l);
    }

    private Res claimRetention(User u, String clickId) {
        Retention rt = null;
        for (Retention x : u.retentions) {
            if (x.clickId.equals(clickId)) {
                rt = x;
            }
        }
        if (rt == null) {
            return json(404, "error", "unknown click");
        }
        long next = retentionNext(rt);
        if (next == -1) {
            return json(403, "error", "all loyalty rewards claimed");
        }
        if (now() < next) {
            return json(403, "error", "loyalty reward not available yet", "available_at", next);
        }
        int c = num(rt.rewards.get(rt.claims.size()));
        rt.claims.add(now());
        reward(u, "LOYALTY", c, rt.title, 0);
        return json(200, "credits", c, "total", u.credits, "available_at", retentionNext(rt));
    }

    private Res pixel(Req r) {
        String device = r.query.get("device_id");
        if (device == null || device.isEmpty()) {
            return json(400, "error", "device_id missing");
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("device_id", device);
        m.put("country_id", r.query.get("country_id"));
        m.put("carrier_id", r.query.get("carrier_id"));
        m.put("referrer", r.query.get("referrer"));
        String decoded = r.query.get("referrer") == null ? "" : URLDecoder.decode(r.query.get("referrer"), StandardCharsets.UTF_8);
        m.put("clickid", form(decoded).get("clickid"));
        pixelLog.add(m);
        return json(200, "status", "ok");
    }

    // ------------------------------------------------------------------ ad server

    private Res ads(Req r) {
        String p = r.path;
        if (r.method.equals("POST") && p.equals("/ads")) {
            return adAction(r);
        }
        if (!r.method.equals("GET")) {
            return notFound();
        }
        String id = p.substring(p.lastIndexOf('/') + 1).replaceAll("\\.(html|png)$", "");
        Map<String, Object> ad = null;
        for (Map<String, Object> a : adData) {
            if (a.get("messageid").equals(id)) {
                ad = a;
            }
        }
        if (ad == null) {
            return notFound();
        }
        String title = esc(String.valueOf(ad.getOrDefault("title", "Offer " + id)));
        String text = esc(String.valueOf(ad.getOrDefault("text", "")));
        String style = "margin:0;background:" + ad.get("color") + ";color:#fff;font-family:sans-serif";
        if (p.startsWith("/ads/banner/")) {
            return html(200, title, "<a href=\"" + esc(absolute((String) ad.get("url"))) + "\" style=\"color:#fff;"
                    + "text-decoration:none;display:block;padding:6px\"><b>" + title + "</b><br>" + text + "</a>", style);
        }
        if (p.startsWith("/ads/image/")) {
            return png(num(ad.getOrDefault("width", 320L)), num(ad.getOrDefault("height", 50L)), color(ad.get("color")), false);
        }
        if (p.startsWith("/ads/landing/")) {
            return html(200, title, "<h1>" + title + "</h1><p>" + text + "</p><p>Offer " + id + "</p>", style);
        }
        if (p.startsWith("/ads/pushbox/")) {
            return html(200, title, pushBoxPage(ad, title, text), style);
        }
        return notFound();
    }

    /** The push box page of an ad (AdActivity): its buttons call the app's window.PushBox object. */
    private String pushBoxPage(Map<String, Object> ad, String title, String text) {
        String url = absolute((String) ad.get("url"));
        StringBuilder b = new StringBuilder("<div style=\"padding:12px\"><h2>" + title + "</h2><p>" + text + "</p>");
        switch (String.valueOf(ad.get("adtype"))) {
            case "call": pushBoxButton(b, "Call", "dial", ad.get("phonenumber"), ad.get("messageid")); break;
            case "sms": pushBoxButton(b, "Text", "action", "sms", ad.get("phonenumber"), ad.get("smsbody"), null); break;
            case "market": pushBoxButton(b, "Install", "action", "market", url.replaceFirst(".*[?&]id=", ""), null, null); break;
            default: break;
        }
        if (url.startsWith("http")) {
            pushBoxButton(b, "Open", "openUrl", url);
        }
        pushBoxButton(b, "Details", "postMessage", ad.getOrDefault("title", "Offer " + ad.get("messageid")), ad.getOrDefault("text", ""));
        pushBoxButton(b, "Close", "close");
        return b.append("</div>").toString();
    }

    /** A button whose onclick is window.PushBox.method('arg', ..., null). */
    private static void pushBoxButton(StringBuilder b, String label, String method, Object... args) {
        StringBuilder call = new StringBuilder("window.PushBox." + method + "(");
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i] == null ? "null"
                    : "'" + String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        b.append("<button onclick=\"").append(esc(call + ")")).append("\">").append(label).append("</button> ");
    }

    private Res adAction(Req r) {
        String action = r.str("action");
        if (action == null) {
            return json(400, "status", "error", "error", "action missing");
        }
        switch (action) {
            case "getmessage":
            case "getdemomessage":
                return adMessage(String.valueOf(r.str("deviceid")), action.equals("getdemomessage"), r.str("adchannel"));
            case "tracking": return adReport(action, r.str("creativeid"));
            case "click": return adReport(action, r.str("trackingid"));
            case "open": return adReport(action, r.str("payload"));
            default: return json(400, "status", "error", "error", "unknown action " + action);
        }
    }

    private Res adMessage(String device, boolean demo, String channel) {
        String host = base + "/ads";
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> a : adData) {
            int cap = num(a.getOrDefault("cap", 0L));
            if (Boolean.TRUE.equals(a.get("demo")) == demo
                    && (cap == 0 || adImpressions.getOrDefault(device + "|" + a.get("creativeid"), 0) < cap)) {
                pool.add(a);
            }
        }
        if (!adsAvailable || pool.isEmpty() || !"banner".equals(channel)) {
            return json(200, "nextmessagecheck", String.valueOf(cfg.get("ad_none_nextmessagecheck")), "host", host, "adchannel", "none");
        }
        int turn = adRotation.merge(device + (demo ? "|demo" : ""), 1, Integer::sum) - 1;
        Map<String, Object> a = pool.get(turn % pool.size());
        adImpressions.merge(device + "|" + a.get("creativeid"), 1, Integer::sum);
        String id = (String) a.get("messageid");
        boolean optin = Boolean.TRUE.equals(a.get("optin"));
        Map<String, Object> m = Json.obj("adchannel", a.get("adchannel"), "messageid", id,
                "nextmessagecheck", String.valueOf(a.get("nextmessagecheck")),
                "expirytime", String.valueOf(now() + num(cfg.get("ad_ttl_seconds")) * 1000L), "host", host,
                "showoptindialog", String.valueOf(optin), "adtype", a.get("adtype"), "creativeid", a.get("creativeid"),
                "url", absolute((String) a.get("url")));
        if (optin) {
            m.put("optindialogtext", a.get("optintext"));
        }
        if ("banner".equals(a.get("adchannel"))) {
            m.put("bannerurl", host + "/banner/" + id + ".html");
        } else {
            m.put("bannerimageurl", host + "/image/" + id + ".png");
            m.put("bannerwidth", String.valueOf(a.get("width")));
            m.put("bannerheight", String.valueOf(a.get("height")));
        }
        for (String k : new String[] {"phonenumber", "direct", "smsbody"}) {
            if (a.containsKey(k)) {
                m.put(k, a.get(k));
            }
        }
        return json(200, m);
    }

    private Res adReport(String action, String id) {
        adReportLog.add(new String[] {action, id});
        return json(200, "status", "ok");
    }

    // ------------------------------------------------------------------ answers

    private static Res res(int status, String type, byte[] bytes) {
        Res r = new Res();
        r.status = status;
        r.type = type;
        r.bytes = bytes;
        return r;
    }

    private static Res json(int status, Object... kv) {
        return json(status, Json.obj(kv));
    }

    private static Res json(int status, Map<String, Object> m) {
        return res(status, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    private static Res html(int status, String title, String body) {
        return html(status, title, body, "font-family:sans-serif");
    }

    private static Res html(int status, String title, String body, String style) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body style=\"" + style + "\">"
                + body + "</body></html>";
        return res(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Res redirect(String location) {
        Res r = html(302, "Redirect", "<p>Redirecting to <a href=\"" + esc(location) + "\">" + esc(location) + "</a></p>");
        r.location = location;
        return r;
    }

    private static Res notFound() {
        return json(404, "error", "not found");
    }

    /** A PNG drawn in code: the colour, with a light disc (logos) or a light band (banners). */
    private static Res png(int w, int h, int rgb, boolean disc) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2;
                int dy = y - h / 2;
                boolean light = disc ? dx * dx + dy * dy < w * w / 9 : y > h / 3 && y < 2 * h / 3 && x > h / 3 && x < w / 3;
                int c = light ? (rgb & 0xfefefe) / 2 + 0x7f7f7f : rgb;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, w);
        putInt(header, 4, h);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return res(200, "image/png", out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        putInt(head, 0, data.length);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        byte[] tail = new byte[4];
        putInt(tail, 0, (int) crc.getValue());
        out.writeBytes(head);
        out.writeBytes(data);
        out.writeBytes(tail);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    // ------------------------------------------------------------------ small helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** "since" as milliseconds or as an ISO date such as the events carry; none or unreadable = all. */
    private static long parseTime(String s) {
        if (s == null || s.trim().isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (s.trim().matches("\\d+")) {
            return Long.parseLong(s.trim());
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            return f.parse(s.trim().replace("Z", "+0000")).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /** A phone number in "+" form: spaces, dashes and brackets dropped, "00" read as "+". */
    private static String number(String s) {
        if (s == null) {
            return null;
        }
        String n = s.replaceAll("[\\s\\-().]", "");
        if (n.startsWith("00")) {
            n = "+" + n.substring(2);
        }
        return n.isEmpty() ? null : n;
    }

    private String newCli() {
        return "+4420" + (10000000 + random.nextInt(90000000));
    }

    private String newToken() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    private String absolute(String url) {
        return url != null && url.startsWith("/") ? base + url : url;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int color(Object hex) {
        return Integer.parseInt(String.valueOf(hex).replace("#", ""), 16);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("a JSON object is expected");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return (List<Map<String, Object>>) (List<?>) list(o);
    }

    private User user(String key) {
        User u = key == null ? null : users.get(number(key));
        u = u != null ? u : byDevice.get(key);
        u = u != null ? u : byToken.get(key);
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + key);
        }
        return u;
    }

    /** Calls the same method of the JVM's one server (this copy sits in another class loader). */
    private Object fwd(String name, Object... args) {
        for (Method m : peer.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(peer, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    // ------------------------------------------------------------------ test-facing methods

    public String url() {
        return peer != null ? (String) fwd("url") : base;
    }

    /** Forgets every user, code, click, count and report; the data files stay loaded. */
    public synchronized void reset() {
        if (peer != null) {
            fwd("reset");
            return;
        }
        for (Map<?, ?> m : List.of(users, byDevice, byToken, byCode, smsOutbox, smsPending, smsSentAt, flashCalls,
                clicks, transactions, adRotation, adImpressions)) {
            m.clear();
        }
        flashVerified.clear();
        unreachable.clear();
        pixelLog.clear();
        receipts.clear();
        adReportLog.clear();
        adsAvailable = true;
        offersAvailable = true;
        clickReportCount = 0;
        installCount = 0;
        offerLeft.clear();
        for (Map<String, Object> o : offerData) {
            offerLeft.put((String) o.get("ad_id"), num(o.get("left")));
        }
    }

    public synchronized String lastSmsCode(String msisdn) {
        if (peer != null) {
            return (String) fwd("lastSmsCode", msisdn);
        }
        List<String> sent = smsOutbox.get(number(msisdn));
        return sent == null || sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    public synchronized String lastFlashCallCli(String msisdn) {
        return peer != null ? (String) fwd("lastFlashCallCli", msisdn) : flashCalls.get(number(msisdn));
    }

    public synchronized void markUnreachable(String number) {
        if (peer != null) {
            fwd("markUnreachable", number);
            return;
        }
        unreachable.add(number(number));
    }

    /** Registers the device with the number as a verification would; returns the user's token. */
    public synchronized String registerUser(String deviceId, String msisdn) {
        return peer != null ? (String) fwd("registerUser", deviceId, msisdn) : register(number(msisdn), deviceId).token;
    }

    public synchronized String token(String user) {
        return peer != null ? (String) fwd("token", user) : user(user).token;
    }

    /** Gives the user a new token, so the app's next call with the old one gets 401. */
    public synchronized void revokeToken(String user) {
        if (peer != null) {
            fwd("revokeToken", user);
            return;
        }
        User u = user(user);
        byToken.remove(u.token);
        u.token = newToken();
        byToken.put(u.token, u);
    }

    public synchronized int credits(String user) {
        return peer != null ? (Integer) fwd("credits", user) : user(user).credits;
    }

    public synchronized void setCredits(String user, int credits) {
        if (peer != null) {
            fwd("setCredits", user, credits);
            return;
        }
        user(user).credits = credits;
    }

    /** The user earns credits of a history type, with its event and push; returns the transaction id. */
    public synchronized String addEvent(String user, String type, int credits) {
        if (peer != null) {
            return (String) fwd("addEvent", user, type, credits);
        }
        User u = user(user);
        String name = type.equals("ADWALL") || type.equals("VIDEO") || type.equals("LOYALTY") ? "test " + type : null;
        return (String) reward(u, type, credits, type.equals("adw-tree") ? u.code : name, 1).json.get("id");
    }

    public synchronized void settleTopup(String transactionId, boolean success) {
        if (peer != null) {
            fwd("settleTopup", transactionId, success);
            return;
        }
        Ev e = transactions.get(transactionId);
        if (e == null || !"PENDING".equals(e.json.get("status"))) {
            throw new IllegalArgumentException("no pending top-up " + transactionId);
        }
        settle(e, success);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, String>> pushes(String user) {
        if (peer != null) {
            return (List<Map<String, String>>) fwd("pushes", user);
        }
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : user(user).pushes) {
            l.add(new LinkedHashMap<>(m));
        }
        return l;
    }

    public synchronized String gcm(String user) {
        return peer != null ? (String) fwd("gcm", user) : user(user).gcm;
    }

    /** The MCC and MNC the app last sent with its push token, as "mcc/mnc" (e.g. "234/10"). */
    public synchronized String network(String user) {
        return peer != null ? (String) fwd("network", user) : user(user).mcc + "/" + user(user).mnc;
    }

    public synchronized String referrerCode(String user) {
        return peer != null ? (String) fwd("referrerCode", user) : user(user).code;
    }

    public synchronized String preferences(String user) {
        return peer != null ? (String) fwd("preferences", user) : Json.write(preferencesOf(user(user)));
    }

    /** Moves the user's stored times back by millis, as if that much time had passed. */
    public synchronized void rewind(String user, long millis) {
        if (peer != null) {
            fwd("rewind", user, millis);
            return;
        }
        User u = user(user);
        u.registeredAt -= millis;
        u.dailyLast = u.dailyLast == 0 ? 0 : u.dailyLast - millis;
        u.fbShareLast = u.fbShareLast == 0 ? 0 : u.fbShareLast - millis;
        for (Retention rt : u.retentions) {
            rt.installedAt -= millis;
            rt.claims.replaceAll(t -> t - millis);
        }
    }

    public synchronized int offerClicks() {
        return peer != null ? (Integer) fwd("offerClicks") : clicks.size();
    }

    public synchronized String lastClickId() {
        if (peer != null) {
            return (String) fwd("lastClickId");
        }
        String last = null;
        for (String id : clicks.keySet()) {
            last = id;
        }
        return last;
    }

    public synchronized int clickReports() {
        return peer != null ? (Integer) fwd("clickReports") : clickReportCount;
    }

    public synchronized int installs() {
        return peer != null ? (Integer) fwd("installs") : installCount;
    }

    public synchronized int pixels() {
        return peer != null ? (Integer) fwd("pixels") : pixelLog.size();
    }

    /** The last install pixel: device_id, country_id, carrier_id, referrer and the clickid in it. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> lastPixel() {
        if (peer != null) {
            return (Map<String, String>) fwd("lastPixel");
        }
        return pixelLog.isEmpty() ? null : new LinkedHashMap<>(pixelLog.get(pixelLog.size() - 1));
    }

    /** How many ad reports of the action (tracking, click, open) arrived. */
    public synchronized int adReports(String action) {
        return adReports(action, null);
    }

    /** How many ad reports of the action arrived for the id (creativeid, trackingid or payload). */
    public synchronized int adReports(String action, String id) {
        if (peer != null) {
            return (Integer) fwd("adReports", action, id);
        }
        int n = 0;
        for (String[] r : adReportLog) {
            if (r[0].equals(action) && (id == null || id.equals(r[1]))) {
                n++;
            }
        }
        return n;
    }

    /** With false the ad server has no ad to serve (adchannel "none"). */
    public synchronized void setAdsAvailable(boolean available) {
        if (peer != null) {
            fwd("setAdsAvailable", available);
            return;
        }
        adsAvailable = available;
    }

    /** With false the offerwall server has no campaign running: the offer list is empty. */
    public synchronized void setOffersAvailable(boolean available) {
        if (peer != null) {
            fwd("setOffersAvailable", available);
            return;
        }
        offersAvailable = available;
    }

    /** The user joins the referral network of the code's owner, as POST /api/referrals does. */
    public synchronized void joinNetwork(String user, String referrerCode) {
        if (peer != null) {
            fwd("joinNetwork", user, referrerCode);
            return;
        }
        Req r = new Req();
        r.body.put("referrer", referrerCode);
        Res res = joinNetwork(user(user), r);
        if (res.status != 200) {
            throw new IllegalStateException("join refused: " + new String(res.bytes, StandardCharsets.UTF_8));
        }
    }

    /** The user clicked the offer and its app was installed and opened (offerwall); returns the click id. */
    public synchronized String installOffer(String user, String adId) {
        if (peer != null) {
            return (String) fwd("installOffer", user, adId);
        }
        User u = user(user);
        startClick(u, adId);
        String clickId = lastClickId();
        Res res = install(u, clickId);
        if (res.status != 200) {
            throw new IllegalStateException("install refused: " + new String(res.bytes, StandardCharsets.UTF_8));
        }
        return clickId;
    }
}
