// Backend replacement for tests and local runs: an HTTP server on 127.0.0.1 (a free port) that
// answers the paths the app's Api calls. Accounts (hashed passwords, access and refresh tokens),
// usage limits and credits, fridge items, duplicates, pay config and payments are real logic kept
// in memory. Food recognition (Vision) and recipes/translation (Kitchen) are plain stand-ins that
// compute their answer from the request. Billing answers unpaid: a checkout gives a page URL and
// the payment stays pending until a test calls markPaid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    // ---- settings a test may change at any time ----
    public volatile boolean accountsEnabled = true, payEnabled = true, payFails = false;
    public volatile int freePhotos = 10, freeRecipes = 20, photoCost = 5, recipesCost = 1;
    public volatile int globalDailyScans = 1000, signupsPerDevice = 3;
    public volatile long accessTtlMs = 15 * 60_000L, refreshTtlMs = 30L * 24 * 3600_000L;

    /** An account as the server keeps it; tests may read and change the public fields. */
    public static final class Account {
        public final long id;
        public final String email, device;
        public volatile int credits;
        public volatile String status;
        public volatile boolean admin, blocked;
        String salt, hash;
        final List<JSONObject> items = new ArrayList<>();
        Account(long id, String email, String device) { this.id = id; this.email = email; this.device = device; }
    }

    static final class Pay {
        final long id, account; final String kind, amount, created; final int credits; String status = "pending";
        Pay(long id, long account, String kind, int credits, String amount) {
            this.id = id; this.account = account; this.kind = kind; this.credits = credits; this.amount = amount;
            this.created = Instant.now().toString();
        }
    }

    static final class Tok { final long account; long expires; Tok(long a, long e) { account = a; expires = e; } }

    /** An error answer: HTTP status, the code the app maps, a Polish text, optional usage. */
    static final class Fail extends RuntimeException {
        final int status; final String code; final JSONObject usage;
        Fail(int status, String code, String message, JSONObject usage) {
            super(message); this.status = status; this.code = code; this.usage = usage;
        }
        JSONObject body() {
            try {
                JSONObject o = new JSONObject().put("code", code).put("message", getMessage());
                return usage == null ? o : o.put("usage", usage);
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    static Fail fail(int status, String code, String message) { return new Fail(status, code, message, null); }

    static final String[][] TOPUPS = { {"s", "500", "9,99 zł", "", "0"},
        {"m", "1200", "19,99 zł", "popular", "20"}, {"l", "3000", "39,99 zł", "best", "50"} };
    static final int ACTIVATION_GOODIES = 1000;
    static final String ACTIVATION_PRICE = "19,99 zł";

    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Tok> access = new HashMap<>(), refresh = new HashMap<>(), resets = new HashMap<>();
    private final Map<String, String> lastReset = new HashMap<>();
    private final Map<String, int[]> deviceUse = new HashMap<>();
    private final Map<String, Integer> signups = new HashMap<>();
    private final Map<String, Deque<Long>> loginFails = new HashMap<>(), forgotAsks = new HashMap<>();
    private final Map<Long, Pay> pays = new LinkedHashMap<>();
    private final Deque<Long> scanTimes = new ArrayDeque<>();
    private LocalDate scanDay = LocalDate.now(ZoneOffset.UTC);
    private int scansToday;
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();
    private Kitchen kitchen;
    private HttpServer server;
    private ExecutorService pool;

    public static Backend start() {
        Backend b = new Backend();
        try {
            b.kitchen = new Kitchen();
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (Exception e) { throw new IllegalStateException(e); }
        b.pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    // ---- test hooks ----

    /** The account with this e-mail, or null; its public fields may be changed. */
    public synchronized Account account(String email) { return byEmail.get(norm(email)); }

    /** Marks one pending payment paid: credits are added, an activation makes the account active. */
    public synchronized boolean markPaid(long paymentId) {
        Pay p = pays.get(paymentId);
        Account a = p == null ? null : accounts.get(p.account);
        if (a == null || !"pending".equals(p.status)) return false;
        p.status = "paid";
        a.credits += p.credits;
        if ("activation".equals(p.kind)) a.status = "active";
        return true;
    }

    /** Marks every pending payment of the account paid; returns how many. */
    public synchronized int markPaid(String email) {
        Account a = account(email);
        int n = 0;
        if (a != null) for (Pay p : new ArrayList<>(pays.values())) if (p.account == a.id && markPaid(p.id)) n++;
        return n;
    }

    /** Lets every access token (and with refreshToo every refresh and reset token) expire now. */
    public synchronized void expireTokens(boolean refreshToo) {
        for (Tok t : access.values()) t.expires = 0;
        if (refreshToo) { for (Tok t : refresh.values()) t.expires = 0; for (Tok t : resets.values()) t.expires = 0; }
    }

    /** The token of the last reset link mailed to this address, or null. */
    public synchronized String resetToken(String email) { return lastReset.get(norm(email)); }

    // ---- HTTP plumbing ----

    static final class Req {
        String method, path, device, token; Map<String, String> query = new HashMap<>(); byte[] body;
        JSONObject json() throws Exception {
            try { return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)); }
            catch (Exception e) { throw fail(400, "bad_request", "Nieprawidłowe zapytanie."); }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            r.device = ex.getRequestHeaders().getFirst("X-Device-Id");
            if (r.device == null || r.device.isEmpty()) r.device = "-";
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            r.body = readAll(ex.getRequestBody());
            out = route(r);
        } catch (Fail f) {
            status = f.status; out = f.body();
        } catch (Exception e) {
            status = 500; out = new Fail(500, "server", "Błąd serwera: " + e, null).body();
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
            out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    private Object route(Req r) throws Exception {
        String m = r.method, p = r.path;
        if (m.equals("GET") && p.equals("/health")) return health();
        if (m.equals("POST") && p.equals("/scan")) return scan(r);
        if (m.equals("POST") && p.equals("/translate")) return translate(r.json());
        if (m.equals("GET") && p.startsWith("/recipe/")) return kitchen.page(p.substring(8));
        synchronized (this) {
            switch (m + " " + p) {
                case "POST /recipes": return recipes(r);
                case "GET /me": return me(r);
                case "POST /auth/login": return login(r);
                case "POST /auth/signup": return signup(r);
                case "POST /auth/refresh": return refreshSession(r.json());
                case "POST /auth/password": return changePassword(r);
                case "POST /auth/delete": return deleteAccount(r);
                case "POST /auth/forgot": return forgot(r.json());
                case "POST /auth/reset": return reset(r.json());
                case "GET /items": return new JSONObject().put("items", new JSONArray(who(r, true).items));
                case "POST /items": return saveItems(r);
                case "POST /items/duplicates": return duplicates(r);
                case "GET /pay/config": return payConfig();
                case "GET /payments": return payments(r);
                case "POST /checkout": return checkout(r);
                default:
            }
            if (p.startsWith("/items/") && (m.equals("PUT") || m.equals("DELETE"))) return item(r, p.substring(7));
            if (m.equals("GET") && p.startsWith("/pay/")) return payPage(p.substring(5));
        }
        throw fail(404, "not_found", "Nie ma takiej ścieżki: " + p);
    }

    // ---- helpers ----

    static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(); }

    static String str(JSONObject o, String key) { return o.isNull(key) ? null : o.optString(key); }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hash(String password, String salt) {
        try {
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 4000, 256))
                .getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void setPassword(Account a, String password) { a.salt = newToken(); a.hash = hash(password, a.salt); }

    static boolean passwordOk(Account a, String password) { return password != null && hash(password, a.salt).equals(a.hash); }

    /** Counts the events of one key inside the window; records one more when add is set. */
    static int recent(Map<String, Deque<Long>> log, String key, long windowMs, boolean add) {
        Deque<Long> d = log.computeIfAbsent(key, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        while (!d.isEmpty() && d.peekFirst() < now - windowMs) d.pollFirst();
        if (add) d.addLast(now);
        return d.size();
    }

    /** The caller's account from the bearer token; a missing, unknown or expired token gives 401 auth. */
    private Account who(Req r, boolean required) {
        if (r.token == null) {
            if (required) throw fail(401, "auth", "Zaloguj się.");
            return null;
        }
        Tok t = access.get(r.token);
        Account a = t == null ? null : accounts.get(t.account);
        if (a == null || t.expires < System.currentTimeMillis()) throw fail(401, "auth", "Sesja wygasła. Zaloguj się ponownie.");
        if (a.blocked) throw fail(403, "blocked", "Konto jest zablokowane.");
        return a;
    }

    private JSONObject session(Account a) throws Exception {
        String at = newToken(), rt = newToken();
        long now = System.currentTimeMillis();
        access.put(at, new Tok(a.id, now + accessTtlMs));
        refresh.put(rt, new Tok(a.id, now + refreshTtlMs));
        return new JSONObject().put("access_token", at).put("refresh_token", rt);
    }

    private void dropTokens(long accountId) {
        access.values().removeIf(t -> t.account == accountId);
        refresh.values().removeIf(t -> t.account == accountId);
    }

    static JSONObject profile(Account a) throws Exception {
        return new JSONObject().put("id", String.valueOf(a.id)).put("email", a.email).put("credits", a.credits)
            .put("is_admin", a.admin).put("status", a.status);
    }

    /** This month's [photos, recipes] of one device. */
    private int[] used(String device) {
        return deviceUse.computeIfAbsent(device + "|" + YearMonth.now(ZoneOffset.UTC), k -> new int[2]);
    }

    private JSONObject usage(String device, Account a) throws Exception {
        int[] d = used(device);
        JSONObject u = new JSONObject().put("enabled", accountsEnabled).put("photo_cost", photoCost)
            .put("recipes_cost", recipesCost).put("photos_limit", freePhotos)
            .put("photos_left", Math.max(0, freePhotos - d[0])).put("recipes_limit", freeRecipes)
            .put("recipes_left", Math.max(0, freeRecipes - d[1]));
        if (a == null) return u.put("mode", "anon");
        return u.put("credits", a.credits).put("is_admin", a.admin).put("mode", "active".equals(a.status) ? "user" : a.status);
    }

    /** Whether a use of kind 0 (photo) or 1 (recipes) is allowed; throws the limit error when not. */
    private void allow(String device, Account a, int kind) throws Exception {
        int cost = kind == 0 ? photoCost : recipesCost;
        if (a != null && "active".equals(a.status)) {
            if (!a.admin && a.credits < cost) throw new Fail(402, "no_credits", "Brak kredytów.", usage(device, a));
        } else if (used(device)[kind] >= (kind == 0 ? freePhotos : freeRecipes)) {
            if (kind == 1) throw new Fail(429, "limit_device_recipes", "Limit wyszukiwań przepisów w tym miesiącu.", usage(device, a));
            if (a != null) throw new Fail(429, "limit_pending", "Konto czeka na aktywację.", usage(device, a));
            throw new Fail(429, "limit_device", "Limit darmowych zdjęć w tym miesiącu.", usage(device, a));
        }
    }

    private void charge(String device, Account a, int kind) {
        if (a != null && "active".equals(a.status)) {
            if (!a.admin) a.credits = Math.max(0, a.credits - (kind == 0 ? photoCost : recipesCost));
        } else used(device)[kind]++;
    }

    // ---- endpoints ----

    private synchronized JSONObject health() throws Exception {
        long sum = 0;
        for (long t : scanTimes) sum += t;
        long eta = scanTimes.isEmpty() ? 3000 : Math.max(1000, sum / scanTimes.size());
        return new JSONObject().put("ok", true).put("scan_eta_ms", eta);
    }

    /** Synchronized whole, so two photos sent at once can't both pass the limit before either is charged. */
    private synchronized JSONObject scan(Req r) throws Exception {
        Account a = who(r, false);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(scanDay)) { scanDay = today; scansToday = 0; }
        if (scansToday >= globalDailyScans) throw fail(503, "limit_global", "Dzienny limit serwera został wyczerpany.");
        allow(r.device, a, 0);
        long t0 = System.currentTimeMillis();
        JSONObject res = Vision.analyze(r.body);
        scansToday++;
        charge(r.device, a, 0);
        scanTimes.addLast(System.currentTimeMillis() - t0);
        if (scanTimes.size() > 10) scanTimes.pollFirst();
        return res.put("usage", usage(r.device, a));
    }

    private JSONObject recipes(Req r) throws Exception {
        Account a = who(r, false);
        JSONObject j = r.json();
        JSONArray want = j.optJSONArray("ingredients");
        if (want == null || want.length() == 0) throw fail(400, "no_ingredients", "Brak składników.");
        allow(r.device, a, 1);
        JSONArray found = kitchen.match(want, base());
        charge(r.device, a, 1);
        return new JSONObject().put("recipes", found).put("usage", usage(r.device, a));
    }

    private JSONObject translate(JSONObject j) throws Exception {
        JSONArray texts = j.optJSONArray("texts"), out = new JSONArray();
        String from = j.optString("from", "en"), to = j.optString("to", "en");
        for (int i = 0; texts != null && i < texts.length(); i++) out.put(kitchen.translate(texts.optString(i), from, to));
        return new JSONObject().put("texts", out);
    }

    private JSONObject me(Req r) throws Exception {
        Account a = who(r, false);
        return new JSONObject().put("profile", a == null ? JSONObject.NULL : profile(a)).put("usage", usage(r.device, a));
    }

    private JSONObject login(Req r) throws Exception {
        if (!accountsEnabled) throw fail(503, "disabled", "Konta są wyłączone.");
        JSONObject j = r.json();
        String email = norm(j.optString("email"));
        if (recent(loginFails, email, 10 * 60_000L, false) >= 5) throw fail(429, "too_many", "Za dużo prób. Spróbuj za kilka minut.");
        Account a = byEmail.get(email);
        if (a == null || !passwordOk(a, str(j, "password"))) {
            recent(loginFails, email, 10 * 60_000L, true);
            throw fail(401, "auth_failed", "Nieprawidłowy e-mail lub hasło.");
        }
        if (a.blocked) throw fail(403, "blocked", "Konto jest zablokowane.");
        return session(a).put("profile", profile(a)).put("usage", usage(r.device, a));
    }

    private JSONObject signup(Req r) throws Exception {
        if (!accountsEnabled) throw fail(503, "disabled", "Konta są wyłączone.");
        JSONObject j = r.json();
        String email = norm(j.optString("email")), password = j.optString("password");
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$")) throw fail(400, "bad_email", "Nieprawidłowy adres e-mail.");
        if (password.length() < 8) throw fail(400, "weak_password", "Hasło musi mieć co najmniej 8 znaków.");
        if (!j.optBoolean("terms", false)) throw fail(400, "terms_required", "Zaakceptuj regulamin.");
        if (byEmail.containsKey(email)) throw fail(409, "email_taken", "Ten e-mail ma już konto.");
        int n = signups.getOrDefault(r.device, 0);
        if (n >= signupsPerDevice) throw fail(403, "signup_failed", "Nie udało się założyć konta z tego urządzenia.");
        signups.put(r.device, n + 1);
        Account a = new Account(nextId++, email, r.device);
        setPassword(a, password);
        a.status = payEnabled ? "pending" : "active";
        accounts.put(a.id, a);
        byEmail.put(email, a);
        JSONObject res = session(a).put("profile", profile(a)).put("usage", usage(r.device, a));
        if (payEnabled) {
            if (payFails) res.put("pay_error", "pay_failed");
            else res.put("checkout_url", base() + "/pay/" + newPay(a, "activation", ACTIVATION_GOODIES, ACTIVATION_PRICE).id);
        }
        return res;
    }

    private JSONObject refreshSession(JSONObject j) throws Exception {
        Tok t = refresh.remove(j.optString("refresh_token"));
        Account a = t == null ? null : accounts.get(t.account);
        if (a == null || t.expires < System.currentTimeMillis()) throw fail(401, "auth", "Sesja wygasła. Zaloguj się ponownie.");
        if (a.blocked) throw fail(403, "blocked", "Konto jest zablokowane.");
        return session(a);
    }

    private JSONObject changePassword(Req r) throws Exception {
        Account a = who(r, true);
        JSONObject j = r.json();
        String current = j.optString("current"), next = j.optString("new");
        if (!passwordOk(a, current)) throw fail(403, "wrong_password", "Nieprawidłowe hasło.");
        if (next.length() < 8) throw fail(400, "weak_password", "Hasło musi mieć co najmniej 8 znaków.");
        if (next.equals(current)) throw fail(400, "same_password", "Nowe hasło jest takie samo jak obecne.");
        setPassword(a, next);
        dropTokens(a.id);
        return session(a);
    }

    private JSONObject deleteAccount(Req r) throws Exception {
        Account a = who(r, true);
        if (!passwordOk(a, str(r.json(), "password"))) throw fail(403, "wrong_password", "Nieprawidłowe hasło.");
        dropTokens(a.id);
        accounts.remove(a.id);
        byEmail.remove(a.email);
        pays.values().removeIf(p -> p.account == a.id);
        return new JSONObject().put("ok", true);
    }

    /** Answers the same whether the account exists; only an existing one gets a link (kept for resetToken). */
    private JSONObject forgot(JSONObject j) throws Exception {
        String email = norm(j.optString("email"));
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$")) throw fail(400, "bad_email", "Nieprawidłowy adres e-mail.");
        if (recent(forgotAsks, email, 3600_000L, true) > 3) throw fail(429, "too_many", "Za dużo prób. Spróbuj później.");
        Account a = byEmail.get(email);
        if (a != null) {
            String t = newToken();
            resets.put(t, new Tok(a.id, System.currentTimeMillis() + 3600_000L));
            lastReset.put(email, t);
        }
        return new JSONObject().put("ok", true);
    }

    /** The target of the mailed link: sets a new password with a token that lives one hour. */
    private JSONObject reset(JSONObject j) throws Exception {
        Tok t = resets.remove(j.optString("token"));
        Account a = t == null ? null : accounts.get(t.account);
        if (a == null || t.expires < System.currentTimeMillis()) throw fail(410, "reset_expired", "Link wygasł. Poproś o nowy.");
        String password = j.optString("password");
        if (password.length() < 8) throw fail(400, "weak_password", "Hasło musi mieć co najmniej 8 znaków.");
        setPassword(a, password);
        dropTokens(a.id);
        return new JSONObject().put("ok", true);
    }

    static final String[] ITEM_FIELDS = {"name", "name_en", "category", "quantity", "unit", "comment",
        "opened_on", "expires_on", "status", "source"};

    /** Copies the known fields that the body carries onto the item. */
    static void fill(JSONObject item, JSONObject body) throws Exception {
        for (String k : ITEM_FIELDS) if (body.has(k)) item.put(k, body.isNull(k) ? JSONObject.NULL : body.get(k));
    }

    private JSONObject find(Account a, long id) {
        for (JSONObject o : a.items) if (o.optLong("id") == id) return o;
        return null;
    }

    private JSONObject saveItems(Req r) throws Exception {
        Account a = who(r, true);
        JSONArray in = r.json().optJSONArray("items");
        int added = 0, updated = 0;
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject body = in.getJSONObject(i);
            JSONObject into = body.isNull("merge_into") ? null : find(a, body.optLong("merge_into"));
            if (into != null) {
                // Merging adds the quantities when both are known and fills what the saved item lacks.
                if (!body.isNull("quantity") && !into.isNull("quantity"))
                    into.put("quantity", into.optDouble("quantity") + body.optDouble("quantity"));
                for (String k : ITEM_FIELDS) if (into.isNull(k) && body.has(k)) into.put(k, body.get(k));
                updated++;
                continue;
            }
            String name = str(body, "name");
            if (name == null || name.trim().isEmpty()) throw fail(400, "bad_item", "Produkt musi mieć nazwę.");
            JSONObject item = new JSONObject().put("id", nextId++).put("status", "active").put("source", "manual")
                .put("created_at", Instant.now().toString());
            for (String k : ITEM_FIELDS) if (!item.has(k)) item.put(k, JSONObject.NULL);
            fill(item, body);
            item.put("name", name.trim());
            a.items.add(item);
            added++;
        }
        return new JSONObject().put("added", added).put("updated", updated).put("items", new JSONArray(a.items));
    }

    private JSONObject item(Req r, String idText) throws Exception {
        Account a = who(r, true);
        long id;
        try { id = Long.parseLong(idText); } catch (NumberFormatException e) { throw fail(404, "not_found", "Nie ma takiego produktu."); }
        JSONObject item = find(a, id);
        if (item == null) throw fail(404, "not_found", "Nie ma takiego produktu.");
        if (r.method.equals("DELETE")) { a.items.remove(item); return new JSONObject().put("ok", true); }
        fill(item, r.json());
        return item;
    }

    /** Same item = same name or same English name, ignoring case; each sent item gets its first match. */
    private JSONObject duplicates(Req r) throws Exception {
        Account a = who(r, true);
        JSONArray in = r.json().optJSONArray("items"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject o = in.getJSONObject(i);
            String name = norm(str(o, "name")), en = norm(str(o, "name_en"));
            for (JSONObject it : a.items) {
                if (!"active".equals(it.optString("status"))) continue;
                boolean same = !name.isEmpty() && name.equals(norm(str(it, "name")))
                    || !en.isEmpty() && en.equals(norm(str(it, "name_en")));
                if (same) { out.put(new JSONObject().put("index", i).put("item", it)); break; }
            }
        }
        return new JSONObject().put("matches", out);
    }

    private JSONObject payConfig() throws Exception {
        JSONObject o = new JSONObject().put("enabled", payEnabled).put("photo_cost", photoCost).put("free_photos", freePhotos);
        JSONArray topups = new JSONArray();
        if (!payEnabled) return o.put("topups", topups);
        for (String[] t : TOPUPS) topups.put(new JSONObject().put("id", t[0]).put("goodies", Integer.parseInt(t[1]))
            .put("price", t[2]).put("badge", t[3]).put("bonus_pct", Integer.parseInt(t[4])));
        return o.put("topups", topups)
            .put("activation", new JSONObject().put("goodies", ACTIVATION_GOODIES).put("price", ACTIVATION_PRICE))
            .put("topup", new JSONObject().put("goodies", Integer.parseInt(TOPUPS[0][1])).put("price", TOPUPS[0][2]));
    }

    private Pay newPay(Account a, String kind, int credits, String amount) {
        Pay p = new Pay(nextId++, a.id, kind, credits, amount);
        pays.put(p.id, p);
        return p;
    }

    /** Newest first. */
    private JSONObject payments(Req r) throws Exception {
        Account a = who(r, true);
        List<JSONObject> list = new ArrayList<>();
        for (Pay p : pays.values()) if (p.account == a.id) list.add(0, new JSONObject().put("id", p.id)
            .put("kind", p.kind).put("status", p.status).put("credits", p.credits).put("amount", p.amount)
            .put("created_at", p.created).put("test_mode", true)
            .put("receipt_url", "paid".equals(p.status) ? base() + "/pay/" + p.id : JSONObject.NULL));
        return new JSONObject().put("payments", new JSONArray(list));
    }

    private JSONObject checkout(Req r) throws Exception {
        Account a = who(r, true);
        JSONObject j = r.json();
        if (!payEnabled) throw fail(503, "pay_disabled", "Płatności są wyłączone.");
        String kind = j.optString("kind"), pack = str(j, "pack");
        Pay p;
        if (kind.equals("activation")) {
            if ("active".equals(a.status)) throw fail(409, "already_active", "Konto jest już aktywne.");
            if (payFails) throw fail(502, "pay_failed", "Nie udało się rozpocząć płatności.");
            p = newPay(a, kind, ACTIVATION_GOODIES, ACTIVATION_PRICE);
        } else if (kind.equals("topup")) {
            String[] t = null;
            for (String[] x : TOPUPS) if (x[0].equals(pack == null ? TOPUPS[0][0] : pack)) t = x;
            if (t == null || payFails) throw fail(502, "pay_failed", "Nie udało się rozpocząć płatności.");
            p = newPay(a, kind, Integer.parseInt(t[1]), t[2]);
        } else throw fail(400, "pay_failed", "Nieznany rodzaj płatności.");
        return new JSONObject().put("url", base() + "/pay/" + p.id);
    }

    /** The checkout page stand-in: shows the payment; nothing here pays it. */
    private String payPage(String idText) {
        Pay p = null;
        try { p = pays.get(Long.parseLong(idText)); } catch (NumberFormatException ignored) { }
        if (p == null) throw fail(404, "not_found", "Nie ma takiej płatności.");
        return "<!doctype html><meta charset=utf-8><title>Płatność " + p.id + "</title><p>Płatność #" + p.id + " ("
            + p.kind + ", " + p.amount + ", " + p.credits + " kredytów): " + p.status + "</p>";
    }
}
