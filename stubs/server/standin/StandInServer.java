// Stand-in for the app's REST server (see the README): an in-memory HTTP server that answers every
// request BuildingWebApi sends and serves the files the app downloads (charges-list PDF, update
// APK, printable migration guide). Basic-auth credentials are ignored.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import standin.Model.*;

public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Session EMPTY = new Session();
    private static final int READ = 0, WRITE = 1, ADMIN = 2, OWNER = 3;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int seq, dayShift;
    private Integer updateVersionCode;
    private boolean updateMandatory;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Building> buildings = new LinkedHashMap<>();
    private final Map<Integer, Unit> units = new LinkedHashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Manager> managers = new LinkedHashMap<>();
    private final Map<Integer, Calc> calcs = new LinkedHashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Txn> txns = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private StandInServer(int port) throws IOException {
        // Binding the loopback address lets only clients on this machine connect, unlike a server
        // that phones reach over the network.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static StandInServer start() {
        try {
            return new StandInServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For example "http://127.0.0.1:PORT/v1/"; the app appends the api name to it. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- for tests

    /** The last activation code issued for the number, or null. */
    public synchronized String lastActivationCode(String number) { return lastCodes.get(number); }

    /** The server id of the building with this title, or -1. */
    public synchronized int buildingId(String title) { Building b = byTitle(title); return b == null ? -1 : b.id; }

    /** The code residents type to join the building with this title, or -1. */
    public synchronized int buildingCode(String title) { Building b = byTitle(title); return b == null ? -1 : b.code; }

    /** The id of the unit with this title in the building with this title, or -1. */
    public synchronized int unitId(String buildingTitle, String unitTitle) {
        return units.values().stream().filter(u -> u.buildingId == buildingId(buildingTitle) && u.title.equals(unitTitle)).mapToInt(u -> u.id).findFirst().orElse(-1);
    }

    /** Whether the building has an expense or income with this title. */
    public synchronized boolean hasItem(String buildingTitle, String title) {
        return items.values().stream().anyMatch(i -> i.buildingId == buildingId(buildingTitle) && i.title.equals(title));
    }

    /** The building's expense or income with this title as the server sends it, or null. */
    public synchronized Map<String, Object> item(String buildingTitle, String title) {
        return items.values().stream().filter(i -> i.buildingId == buildingId(buildingTitle) && i.title.equals(title)).map(this::json).findFirst().orElse(null);
    }

    /** The role code ("0", "4", "5") of a building's manager entry with this number, or null. */
    public synchronized String managerRole(String buildingTitle, String number) {
        return managers.values().stream().filter(m -> m.buildingId == buildingId(buildingTitle) && m.number.equals(number)).map(m -> m.role).findFirst().orElse(null);
    }

    /** Whether the building's notice board holds a message with this title. */
    public synchronized boolean hasMessage(String buildingTitle, String title) {
        return messages.values().stream().anyMatch(m -> m.buildingId == buildingId(buildingTitle) && title.equals(m.title));
    }

    /** Whether a support ticket with this title was received. */
    public synchronized boolean hasTicket(String title) { return tickets.stream().anyMatch(t -> title.equals(t.title)); }

    /** The status ("2" calculated, "3" announced) of the building's latest calculation, or null. */
    public synchronized String calculationStatus(String buildingTitle) {
        Calc c = byTitle(buildingTitle) == null ? null : latestCalc(byTitle(buildingTitle));
        return c == null ? null : c.status;
    }

    /** The statuses ("1" waiting, "9" settled) of the building's transactions, oldest first. */
    public synchronized List<String> transactionStatuses(String buildingTitle) {
        return txns.stream().filter(t -> t.buildingId == buildingId(buildingTitle)).map(t -> t.status).collect(Collectors.toList());
    }

    /** Makes responses advertise an update (headers update-version-code / update-mandatory). */
    public synchronized void setUpdate(int versionCode, boolean mandatory) { updateVersionCode = versionCode; updateMandatory = mandatory; }

    /** Moves the server's calendar forward (deadlines, delays and fines follow it). */
    public synchronized void shiftDays(int days) { dayShift += days; }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A result whose response.body.text is set too. */
    private static final class Reply {
        final Object data;
        final String body;
        Reply(Object data, String body) { this.data = data; this.body = body; }
    }

    private static Fail fail(String message) {
        return new Fail(200, message);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith("/v1/")) {
                send(ex, 404, envelope(null, null, "Not found"), "application/json; charset=utf-8");
                return;
            }
            String[] s = path.substring(4).split("/");
            for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
            String method = ex.getRequestMethod().toUpperCase();
            if (method.equals("GET") && s.length >= 2 && (s[0].equals("files") || s[0].equals("pay") || s[0].equals("guide"))) {
                download(ex, s);
                return;
            }
            int code = 200;
            String json;
            try {
                Map<String, Object> p = params(ex);
                Object r;
                synchronized (this) {
                    r = api(method, s, p);
                }
                json = r instanceof Reply ? envelope(((Reply) r).data, ((Reply) r).body, null) : envelope(r, null, null);
            } catch (Fail f) {
                code = f.code;
                json = envelope(null, null, f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                json = envelope(null, null, "Server error: " + e);
            }
            String vc = updateVersionCode != null ? String.valueOf(updateVersionCode) : ex.getRequestHeaders().getFirst("app-version-code");
            if (vc != null) {
                ex.getResponseHeaders().set("update-version-code", vc);
                ex.getResponseHeaders().set("update-mandatory", String.valueOf(updateVersionCode != null && updateMandatory));
            }
            send(ex, code, json, "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static String envelope(Object data, String body, String error) {
        Map<String, Object> response = jsonObject("status", error == null);
        if (error != null) response.put("message", jsonObject("title", "Error", "text", error, "type", "danger"));
        if (body != null) response.put("body", jsonObject("text", body));
        return GSON.toJson(jsonObject("data", data, "response", response));
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Query parameters plus the body (a JSON object as the app sends, or a form). */
    private static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonArray()) {
                        List<String> list = new ArrayList<>();
                        v.getAsJsonArray().forEach(x -> list.add(x.isJsonPrimitive() ? x.getAsString() : x.toString()));
                        p.put(e.getKey(), list);
                    } else if (v.isJsonPrimitive())
                        p.put(e.getKey(), v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean() : v.getAsString());
                    else if (!v.isJsonNull()) p.put(e.getKey(), v.toString());
                }
            } catch (RuntimeException e) {
                throw new Fail(400, "The request body is not valid JSON");
            }
        } else
            form(body, p);
        return p;
    }

    private static void form(String raw, Map<String, Object> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> jsonObject(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String str(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v == null || v instanceof List ? null : v.toString();
    }

    private static String req(Map<String, Object> p, String k, String what) {
        String v = str(p, k);
        if (v == null || v.trim().isEmpty()) throw fail("Enter " + what + ".");
        return v.trim();
    }

    private static int num(Map<String, Object> p, String k, int def) {
        String v = str(p, k);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return new BigDecimal(v.trim()).intValue();
        } catch (NumberFormatException e) {
            throw fail("'" + v + "' is not a valid number for " + k + ".");
        }
    }

    private static long money(Map<String, Object> p, String k) {
        String v = str(p, k);
        v = v == null ? "" : v.replace(",", "").trim();
        if (v.isEmpty()) return 0;
        try {
            return new BigDecimal(v).longValue();
        } catch (NumberFormatException e) {
            throw fail("'" + v + "' is not a valid amount.");
        }
    }

    private static boolean bool(Map<String, Object> p, String k, boolean def) {
        String v = str(p, k);
        return v == null ? def : v.equalsIgnoreCase("true") || v.equals("1");
    }

    private static String oneOf(Map<String, Object> p, String k, String def, String... allowed) {
        String v = str(p, k);
        v = v == null || v.trim().isEmpty() ? def : v.trim();
        for (String a : allowed)
            if (a.equals(v)) return v;
        throw fail("Invalid " + k + ": " + v);
    }

    private static int id(String segment) {
        return Integer.parseInt(segment);
    }

    private int nextId() {
        return ++seq;
    }

    private String newKey() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private String issue(Session s) {
        String token = newKey();
        sessions.put(token, s);
        return token;
    }

    private LocalDate today() {
        return LocalDate.now().plusDays(dayShift);
    }

    private String now() {
        return Docs.dateTime(LocalDateTime.now().plusDays(dayShift));
    }

    // ---------------------------------------------------------------- routing

    private Object api(String method, String[] s, Map<String, Object> p) {
        StringBuilder k = new StringBuilder(method).append(' ');
        for (int i = 0; i < s.length; i++) k.append(i > 0 ? "/" : "").append(s[i].matches("-?\\d+") ? "*" : s[i]);
        String key = k.toString().replace("/incomes", "/expenses");
        if (key.equals("POST users")) return register(p);
        if (key.equals("POST users/*/activate")) return activate(id(s[1]), p);
        if (key.equals("GET service/update_link")) return updateLink(p);
        if (key.equals("POST buildings/login"))
            return jsonObject("building", json(byCode(req(p, "building_code", "the building code"))));
        if (key.equals("POST buildings/*/units/*/login")) return unitLogin(id(s[3]), p);
        Session t = session(p);
        Building b;
        switch (key) {
            case "GET buildings":
                return jsonObject("buildings", buildings.values().stream().filter(x -> managerEntry(x, user(t)) != null).map(this::json).collect(Collectors.toList()));
            case "POST buildings": return saveBuilding(null, t, p);
            case "GET buildings/*":
                return jsonObject("building", json(resident(t) ? ctx(t, s[1], "0").b : managedBuilding(t, s[1], READ)));
            case "PUT buildings/*": return saveBuilding(managedBuilding(t, s[1], ADMIN), t, p);
            case "DELETE buildings/*": return deleteBuilding(managedBuilding(t, s[1], OWNER));
            case "GET buildings/*/units": return listUnits(t, s[1]);
            case "POST buildings/*/units": return saveUnit(managedBuilding(t, s[1], WRITE), null, p);
            case "PUT buildings/*/units/*": b = managedBuilding(t, s[1], WRITE); return saveUnit(b, unitOf(b, s[3]), p);
            case "DELETE buildings/*/units/*": b = managedBuilding(t, s[1], WRITE); return deleteUnit(b, unitOf(b, s[3]));
            case "GET buildings/*/info": return managerOverview(managedBuilding(t, s[1], READ));
            case "GET buildings/*/units/*/info": return jsonObject("info", residentFigures(ctx(t, s[1], s[3]), false));
            case "GET buildings/*/units/*/pay": return pay(ctx(t, s[1], s[3]));
            case "GET buildings/*/units/*/bills": return bills(ctx(t, s[1], s[3]), p);
            case "GET buildings/*/units/*/charges": b = managedBuilding(t, s[1], READ); return unitCharges(b, unitOf(b, s[3]));
            case "POST buildings/*/units/*/charges/*/settle": b = managedBuilding(t, s[1], WRITE); return settle(b, unitOf(b, s[3]), id(s[5]));
            case "GET buildings/*/units/*/messages": return listMessages(t, s[1]);
            case "POST buildings/*/units/*/contact": return contact(t, s[1], s[3], p);
            case "GET buildings/*/expenses": {
                int id = managedBuilding(t, s[1], READ).id;
                boolean income = s[2].equals("incomes");
                return jsonObject(s[2], items.values().stream().filter(i -> i.buildingId == id && i.income == income).map(this::json).collect(Collectors.toList()));
            }
            case "POST buildings/*/expenses": return saveItem(managedBuilding(t, s[1], WRITE), s[2].equals("incomes"), null, p);
            case "PUT buildings/*/expenses/*": b = managedBuilding(t, s[1], WRITE); return saveItem(b, s[2].equals("incomes"), itemOf(b, s[2], s[3]), p);
            case "DELETE buildings/*/expenses/*": b = managedBuilding(t, s[1], WRITE); return deleteItem(itemOf(b, s[2], s[3]));
            case "GET buildings/*/managers": {
                int id = managedBuilding(t, s[1], READ).id;
                return jsonObject("managers", managers.values().stream().filter(x -> x.buildingId == id).map(x -> json(x, t)).collect(Collectors.toList()));
            }
            case "POST buildings/*/managers":
            case "PUT buildings/*/managers/*":
            case "DELETE buildings/*/managers/*":
                return manager(method, managedBuilding(t, s[1], ADMIN), t, s.length > 3 ? s[3] : null, p);
            case "POST buildings/*/messages": return postMessage(managedBuilding(t, s[1], WRITE), p);
            case "DELETE buildings/*/messages/*": {
                b = managedBuilding(t, s[1], WRITE);
                Message msg = messages.get(id(s[3]));
                if (msg == null || msg.buildingId != b.id) throw fail("This message no longer exists.");
                messages.remove(msg.id);
                return null;
            }
            case "GET buildings/*/calculate": return calculation(managedBuilding(t, s[1], READ));
            case "POST buildings/*/calculate": return calculate(managedBuilding(t, s[1], WRITE), p);
            case "DELETE buildings/*/calculate/*": return removeCalc(calcOf(managedBuilding(t, s[1], WRITE), s[3]));
            case "POST buildings/*/calculate/*/announce": return announce(calcOf(managedBuilding(t, s[1], WRITE), s[3]), p);
            case "GET buildings/*/charges": return charges(managedBuilding(t, s[1], READ));
            case "GET buildings/*/transactions": return transactions(t, s[1]);
            case "GET buildings/*/print/charges": {
                boolean any = latestCalc(managedBuilding(t, s[1], READ)) != null;
                return jsonObject("can_export_pdf", any, "text", any ? "The list shows what each unit's landlord and tenant still owe."
                        : "Calculate a charge first; the list is made from the calculated charges.");
            }
            case "POST buildings/*/print/charges": return printCharges(managedBuilding(t, s[1], READ), bool(p, "debtor", false));
            default:
                throw new Fail(404, "Unknown request: " + key);
        }
    }

    // ---------------------------------------------------------------- tokens and access

    /** null: no token; EMPTY: token ""; a token this server never issued answers 401. */
    private Session session(Map<String, Object> p) {
        String token = str(p, "token");
        if (token == null) return null;
        if (token.isEmpty()) return EMPTY;
        Session s = sessions.get(token);
        if (s == null) throw new Fail(401, "Your login is not valid any more.");
        return s;
    }

    private static boolean resident(Session t) {
        return t != null && t != EMPTY && !t.manager;
    }

    private User user(Session t) {
        if (t == null || t == EMPTY || !t.manager)
            throw fail("Only a building's managers can do this; log in as a manager first.");
        return users.get(t.userId);
    }

    private Manager managerEntry(Building b, User u) {
        return managers.values().stream().filter(m -> m.buildingId == b.id && m.number.equals(u.number)).findFirst().orElse(null);
    }

    /** The building in the path, for a manager token allowed at the given level. */
    private Building managedBuilding(Session t, String segment, int level) {
        User u = user(t);
        Building b = buildings.get(id(segment));
        if (b == null) throw fail("This building no longer exists.");
        Manager m = managerEntry(b, u);
        if (m == null) throw fail("You are not a manager of this building.");
        if (level >= WRITE && m.role.equals("5")) throw fail("Observers can only view the building.");
        if (level >= ADMIN && !m.role.equals("0")) throw fail("Only the building's manager can do this.");
        if (level >= OWNER && b.ownerId != u.id) throw fail("Only the building's owner can delete it.");
        return b;
    }

    private static final class Ctx {
        Building b;
        Unit u;
        int role;
        boolean manager;
    }

    /** A resident token decides the building, unit and role (the path's ids are not trusted). */
    private Ctx ctx(Session t, String b, String u) {
        Ctx c = new Ctx();
        if (resident(t)) {
            c.b = buildings.get(t.buildingId);
            c.u = units.get(t.unitId);
            c.role = t.role;
            if (c.b == null || c.u == null) throw fail("Your unit was removed from the building; join it again.");
        } else {
            c.b = managedBuilding(t, b, READ);
            c.u = unitOf(c.b, u);
            c.role = 2;
            c.manager = true;
        }
        return c;
    }

    private Building byTitle(String title) {
        return buildings.values().stream().filter(b -> b.title.equals(title)).findFirst().orElse(null);
    }

    private Building byCode(String code) {
        return buildings.values().stream().filter(b -> String.valueOf(b.code).equals(code.trim())).findFirst()
                .orElseThrow(() -> fail("No building has the code " + code + "."));
    }

    private Unit unitOf(Building b, String segment) {
        Unit u = units.get(id(segment));
        if (u == null || u.buildingId != b.id) throw fail("This unit no longer exists.");
        return u;
    }

    private Item itemOf(Building b, String kind, String segment) {
        Item i = items.get(id(segment));
        if (i == null || i.buildingId != b.id || i.income != kind.equals("incomes"))
            throw fail("This item no longer exists.");
        return i;
    }

    private Calc calcOf(Building b, String segment) {
        Calc c = calcs.get(id(segment));
        if (c == null || c.buildingId != b.id) throw fail("This calculation no longer exists.");
        return c;
    }

    private List<Unit> unitsOf(Building b) {
        return units.values().stream().filter(u -> u.buildingId == b.id)
                .sorted(Comparator.comparingInt((Unit u) -> u.floor).thenComparingInt(u -> u.id)).collect(Collectors.toList());
    }

    private Calc latestCalc(Building b) {
        return calcs.values().stream().filter(c -> c.buildingId == b.id).max(Comparator.comparingInt(c -> c.id)).orElse(null);
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> json(Building b) {
        return jsonObject("id", b.id, "title", b.title, "code", b.code, "address", b.address, "description", b.description,
                "first_name", b.firstName, "last_name", b.lastName, "iban", b.iban, "fixed_charge", b.fixed);
    }

    private Map<String, Object> json(Unit u, boolean full) {
        Map<String, Object> j = jsonObject("id", u.id, "title", u.title, "landlord_name", u.landlordName, "occupant_name", u.occupantName,
                "floor", u.floor, "area", u.area, "residents", u.residents, "parking", u.parking, "warehouse", u.warehouse,
                "empty", u.empty, "type", u.type);
        if (full)
            j.putAll(jsonObject("landlord_paya_id", u.landlordPaya, "occupant_paya_id", u.occupantPaya,
                    "landlord_fixed_charge", String.valueOf(u.landlordFixed), "occupant_fixed_charge", String.valueOf(u.occupantFixed),
                    "landlord_number", u.landlordNumber, "occupant_number", u.occupantNumber, "description", u.description));
        return j;
    }

    private Map<String, Object> json(Item i) {
        Map<String, Object> j = jsonObject("id", i.id, "title", i.title, "value", String.valueOf(i.value), "target_unit_type", i.target,
                "specific_units", i.specific, "type", i.type, "assign", i.assign, "fixed_charge", i.fixed);
        if (!i.income) j.put("use_fund", i.useFund);
        j.putAll(jsonObject("description", i.description, "timestamp", i.timestamp, "editable", i.editable));
        return j;
    }

    private Map<String, Object> json(Manager x, Session caller) {
        User u = users.values().stream().filter(y -> y.number.equals(x.number)).findFirst().orElse(null);
        return jsonObject("id", x.id, "number", x.number, "role_id", x.role, "building_id", x.buildingId, "user_id", u == null ? 0 : u.id,
                "editable", !x.owner && !x.number.equals(users.get(caller.userId).number));
    }

    private static Map<String, Object> json(Message x, boolean editable) {
        return jsonObject("id", x.id, "title", x.title, "text", x.text, "sender", x.sender, "timestamp", x.timestamp, "editable", editable);
    }

    // ---------------------------------------------------------------- account

    private Object register(Map<String, Object> p) {
        String number = req(p, "number", "your mobile number");
        User u = users.values().stream().filter(x -> x.number.equals(number)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = nextId();
            u.number = number;
            users.put(u.id, u);
        }
        u.code = String.valueOf(10000 + random.nextInt(90000));
        lastCodes.put(number, u.code);
        return jsonObject("user_id", u.id, "activation_code", u.code);
    }

    private Object activate(int userId, Map<String, Object> p) {
        User u = users.get(userId);
        if (u == null) throw fail("This number is not registered; register again.");
        String number = str(p, "number");
        if (number != null && !number.equals(u.number)) throw fail("The number does not match the registered one.");
        String code = str(p, "activation_code");
        if (u.code == null || code == null || !u.code.equals(code.trim())) throw fail("The activation code is wrong.");
        u.code = null;
        Session s = new Session();
        s.manager = true;
        s.userId = u.id;
        return jsonObject("token", issue(s));
    }

    private Object updateLink(Map<String, Object> p) {
        if (!"apk".equals(str(p, "file"))) throw fail("Unknown file.");
        int vc = updateVersionCode != null ? updateVersionCode : 1;
        byte[] apk;
        try {
            apk = Docs.apk(vc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = "quatalor-" + vc + ".apk";
        files.put(name, apk);
        return jsonObject("info", jsonObject("file_name", name, "file_size", String.valueOf(apk.length), "link", base + "files/" + name, "version_code", vc));
    }

    // ---------------------------------------------------------------- buildings and units

    private Object saveBuilding(Building b, Session t, Map<String, Object> p) {
        User u = user(t);
        String title = req(p, "title", "the building's title");
        if (b == null) {
            b = new Building();
            b.id = nextId();
            b.ownerId = u.id;
            int[] code = new int[1];
            do
                code[0] = 1000 + random.nextInt(buildings.size() < 4000 ? 9000 : 999000);
            while (buildings.values().stream().anyMatch(x -> x.code == code[0]));
            b.code = code[0];
            buildings.put(b.id, b);
            managers.put(nextId(), new Manager(seq, b.id, u.number, "0", true));
        }
        b.title = title;
        b.address = str(p, "address");
        b.description = str(p, "description");
        b.firstName = str(p, "first_name");
        b.lastName = str(p, "last_name");
        b.iban = str(p, "iban");
        b.fixed = bool(p, "fixed_charge", false);
        rebuildOpen(b);
        return jsonObject("building", json(b));
    }

    private Object deleteBuilding(Building b) {
        buildings.remove(b.id);
        units.values().removeIf(x -> x.buildingId == b.id);
        items.values().removeIf(x -> x.buildingId == b.id);
        managers.values().removeIf(x -> x.buildingId == b.id);
        rows.removeIf(r -> calcs.get(r.calcId).buildingId == b.id);
        calcs.values().removeIf(x -> x.buildingId == b.id);
        messages.values().removeIf(x -> x.buildingId == b.id);
        txns.removeIf(x -> x.buildingId == b.id);
        return null;
    }

    private Object listUnits(Session t, String segment) {
        Building b;
        boolean full = false;
        if (t == null || t == EMPTY) {
            // a resident who joined by code and has not picked a unit yet: nothing but the path names the building
            b = buildings.get(id(segment));
            if (b == null) throw fail("This building no longer exists.");
        } else if (!t.manager)
            b = ctx(t, segment, "0").b;
        else {
            b = managedBuilding(t, segment, READ);
            full = true;
        }
        final boolean f = full;
        return jsonObject("units", unitsOf(b).stream().map(u -> json(u, f)).collect(Collectors.toList()));
    }

    private Object saveUnit(Building b, Unit old, Map<String, Object> p) {
        Unit u = new Unit();
        u.title = req(p, "title", "the unit's title");
        u.description = str(p, "description");
        u.landlordName = str(p, "landlord_name");
        u.landlordNumber = str(p, "landlord_number");
        u.landlordPaya = str(p, "landlord_paya_id");
        u.occupantName = str(p, "occupant_name");
        u.occupantNumber = str(p, "occupant_number");
        u.occupantPaya = str(p, "occupant_paya_id");
        int[] n = {num(p, "floor", 0), num(p, "area", 0), num(p, "residents", 0), num(p, "parking", 0), num(p, "warehouse", 0)};
        u.floor = n[0]; u.area = n[1]; u.residents = n[2]; u.parking = n[3]; u.warehouse = n[4];
        u.empty = bool(p, "empty", false);
        u.type = oneOf(p, "type", "1", "0", "1", "2", "3");
        u.landlordFixed = money(p, "landlord_fixed_charge");
        u.occupantFixed = money(p, "occupant_fixed_charge");
        u.id = old == null ? nextId() : old.id;
        u.buildingId = b.id;
        units.put(u.id, u);
        rebuildOpen(b);
        return jsonObject("unit", json(u, true));
    }

    private Object deleteUnit(Building b, Unit u) {
        units.remove(u.id);
        rows.removeIf(r -> r.unitId == u.id);
        rebuildOpen(b);
        return null;
    }

    private Object unitLogin(int unitId, Map<String, Object> p) {
        // unit ids are unique server-wide, so the unit names its building whatever the path's building id is
        Unit u = units.get(unitId);
        if (u == null) throw fail("This unit no longer exists.");
        Session s = new Session();
        s.buildingId = u.buildingId;
        s.unitId = u.id;
        s.role = Integer.parseInt(oneOf(p, "role_id", null, "1", "2", "3"));
        return jsonObject("token", issue(s));
    }

    // ---------------------------------------------------------------- expenses, incomes, managers, messages

    private Object saveItem(Building b, boolean income, Item i, Map<String, Object> p) {
        if (i != null && !i.editable) throw fail("This item belongs to an announced charge and can't be changed.");
        String title = req(p, "title", "a title");
        long value = money(p, "value");
        if (value <= 0) throw fail("Enter an amount greater than zero.");
        String target = oneOf(p, "target_unit_type", "1", "0", "1", "2", "3");
        List<Integer> specific = null;
        if (target.equals("0")) {
            Object v = p.get("specific_units");
            specific = new ArrayList<>();
            for (Object x : v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v.toString().split(","))) {
                Unit u = units.get(id(x.toString().trim()));
                if (u == null || u.buildingId != b.id) throw fail("Unit " + x + " is not in this building.");
                specific.add(u.id);
            }
            if (specific.isEmpty()) throw fail("Choose at least one unit.");
        }
        Item old = i;
        i = new Item();
        i.title = title;
        i.value = value;
        i.target = target;
        i.specific = specific;
        i.type = oneOf(p, "type", "0", "0", "1", "2", "3");
        i.assign = oneOf(p, "assign", "0", "0", "1");
        i.fixed = bool(p, "fixed_charge", true);
        i.useFund = !income && bool(p, "use_fund", false);
        i.description = str(p, "description");
        i.id = old == null ? nextId() : old.id;
        i.buildingId = b.id;
        i.income = income;
        i.timestamp = old == null ? Docs.date(today()) : old.timestamp;
        i.calcId = old == null ? null : old.calcId;
        items.put(i.id, i);
        rebuildOpen(b);
        return jsonObject(income ? "income" : "expense", json(i));
    }

    private Object deleteItem(Item i) {
        if (!i.editable) throw fail("This item belongs to an announced charge and can't be deleted.");
        items.remove(i.id);
        rebuildOpen(buildings.get(i.buildingId));
        return null;
    }

    private Object manager(String method, Building b, Session t, String segment, Map<String, Object> p) {
        Manager x;
        String role = method.equals("DELETE") ? null : oneOf(p, "role_id", null, "0", "4", "5");
        if (method.equals("POST")) {
            String number = req(p, "number", "the manager's number");
            if (managers.values().stream().anyMatch(y -> y.buildingId == b.id && y.number.equals(number)))
                throw fail("This number is already a manager of the building.");
            managers.put(nextId(), x = new Manager(seq, b.id, number, null, false));
        } else {
            x = managers.get(id(segment));
            if (x == null || x.buildingId != b.id) throw fail("This manager no longer exists.");
            if (!(Boolean) json(x, t).get("editable"))
                throw fail("The building's owner and your own entry can't be changed or removed.");
            if (method.equals("DELETE")) {
                managers.remove(x.id);
                return null;
            }
        }
        x.role = role;
        return jsonObject("manager", json(x, t));
    }

    private Object postMessage(Building b, Map<String, Object> p) {
        Message x = new Message();
        x.title = str(p, "title");
        x.text = str(p, "text");
        needText(x.title, x.text);
        x.id = nextId();
        x.buildingId = b.id;
        x.sender = "Manager";
        x.timestamp = now();
        messages.put(x.id, x);
        return jsonObject("message", json(x, true));
    }

    private static void needText(String title, String text) {
        if ((title == null || title.trim().isEmpty()) && (text == null || text.trim().isEmpty())) throw fail("Write a title or a text.");
    }

    private Object listMessages(Session t, String b) {
        List<Object> list = new ArrayList<>();
        if (b.equals("0")) {
            User u = user(t);
            for (int i = tickets.size() - 1; i >= 0; i--) {
                Ticket k = tickets.get(i);
                if (k.userId == u.id)
                    list.add(jsonObject("id", k.id, "title", k.title, "text", k.text, "sender", "You (support ticket)", "timestamp", k.timestamp, "editable", false));
            }
        } else {
            Building bb;
            boolean editable = false;
            if (resident(t)) bb = ctx(t, b, "0").b;
            else {
                bb = managedBuilding(t, b, READ);
                editable = !managerEntry(bb, user(t)).role.equals("5");
            }
            for (Message x : messages.values())
                if (x.buildingId == bb.id) list.add(0, json(x, editable));
        }
        return jsonObject("messages", list);
    }

    private Object contact(Session t, String b, String u, Map<String, Object> p) {
        Ticket k = new Ticket();
        if (b.equals("0")) k.userId = user(t).id;
        else if (resident(t)) {
            Ctx c = ctx(t, b, u);
            k.buildingId = c.b.id;
            k.unitId = c.u.id;
        } else {
            k.buildingId = managedBuilding(t, b, READ).id;
            k.userId = t.userId;
            k.unitId = id(u);
        }
        k.title = str(p, "title");
        k.text = str(p, "text");
        needText(k.title, k.text);
        k.id = nextId();
        k.email = str(p, "email");
        k.clientId = str(p, "client_id");
        k.timestamp = now();
        tickets.add(k);
        return null;
    }

    // ---------------------------------------------------------------- calculation

    private Object calculation(Building b) {
        Calc last = latestCalc(b);
        List<Item> pending = items.values().stream().filter(i -> i.buildingId == b.id && i.calcId == null).collect(Collectors.toList());
        long exp = pending.stream().filter(i -> !i.income).mapToLong(i -> i.value).sum();
        long inc = pending.stream().filter(i -> i.income).mapToLong(i -> i.value).sum();
        Object lastInfo = null;
        String text = last == null ? "Not calculated yet" : "Ready for a new calculation";
        if (last != null && last.status.equals("2")) {
            lastInfo = jsonObject("id", last.id, "status", "2");
            text = "Calculated on " + Docs.date(last.created) + ", not announced yet";
        } else if (last != null && pending.isEmpty() && Docs.jalali(last.announced)[1] == Docs.jalali(today())[1]
                && Docs.jalali(last.announced)[0] == Docs.jalali(today())[0]) {
            lastInfo = jsonObject("id", last.id, "status", "3");
            text = "Announced on " + Docs.date(last.announced) + ", due " + Docs.date(last.due);
        }
        return new Reply(jsonObject("title", last != null && last.status.equals("2") ? last.title : "Charge of " + Docs.monthTitle(today()),
                "last_calculate", lastInfo, "has_bill", !pending.isEmpty(), "can_send_sms", false, "fixed_charge", b.fixed,
                "total_value", String.valueOf(exp - inc), "total_expenses", String.valueOf(exp), "total_incomes", String.valueOf(inc),
                "send_sms_tip", "This server sends no SMS."), text);
    }

    private Object calculate(Building b, Map<String, Object> p) {
        if (calcs.values().stream().anyMatch(c -> c.buildingId == b.id && c.status.equals("2")))
            throw fail("A calculated charge waits to be announced or removed.");
        if (unitsOf(b).isEmpty()) throw fail("Add the building's units first.");
        List<Item> pending = items.values().stream().filter(i -> i.buildingId == b.id && i.calcId == null).collect(Collectors.toList());
        if (!b.fixed && pending.isEmpty()) throw fail("There are no new expenses or incomes to calculate.");
        Calc c = new Calc();
        c.id = nextId();
        c.buildingId = b.id;
        c.status = "2";
        c.created = today();
        c.title = "Charge of " + Docs.monthTitle(today());
        // The app asks "insert bill?" only for a fixed-charge building without new items, and sends false otherwise.
        c.fixedBilled = !pending.isEmpty() || bool(p, "insert_bill", false);
        calcs.put(c.id, c);
        pending.forEach(i -> i.calcId = c.id);
        build(c);
        return null;
    }

    private Object removeCalc(Calc c) {
        if (c.status.equals("3")) throw fail("An announced charge can't be removed.");
        items.values().stream().filter(i -> i.calcId != null && i.calcId == c.id).forEach(i -> i.calcId = null);
        rows.removeIf(r -> r.calcId == c.id);
        calcs.remove(c.id);
        return null;
    }

    private Object announce(Calc c, Map<String, Object> p) {
        if (!c.status.equals("2")) throw fail("This charge is already announced.");
        String pf = str(p, "percent_fines");
        BigDecimal fines;
        try {
            fines = new BigDecimal(pf == null || pf.trim().isEmpty() ? "0" : pf.trim());
        } catch (NumberFormatException e) {
            throw fail("Invalid fine percent: " + pf);
        }
        int days = num(p, "deadline", 0);
        if (fines.signum() < 0 || fines.compareTo(BigDecimal.valueOf(100)) > 0 || days < 0)
            throw fail("The fine must be 0-100% and the deadline 0 days or more.");
        String title = str(p, "title");
        if (title != null && !title.trim().isEmpty()) c.title = title.trim();
        c.percentFines = fines.signum() == 0 ? "0" : fines.stripTrailingZeros().toPlainString();
        c.status = "3";
        c.announced = today();
        c.due = today().plusDays(days);
        for (Row r : rows)
            if (r.calcId == c.id) {
                r.status = r.value > 0 ? "1" : "2";
                r.paidDate = r.value > 0 ? null : today();
            }
        items.values().stream().filter(i -> i.calcId != null && i.calcId == c.id).forEach(i -> i.editable = false);
        return null;
    }

    /** Rebuilds the unit charges of the building's not yet announced calculation. */
    private void rebuildOpen(Building b) {
        calcs.values().stream().filter(c -> c.buildingId == b.id && c.status.equals("2")).forEach(this::build);
    }

    private void build(Calc c) {
        Building b = buildings.get(c.buildingId);
        rows.removeIf(r -> r.calcId == c.id);
        Map<Integer, Row> landlord = new LinkedHashMap<>(), tenant = new LinkedHashMap<>();
        List<Unit> us = unitsOf(b);
        for (Unit u : us) {
            landlord.put(u.id, new Row(nextId(), c.id, u.id, 1, b.fixed && c.fixedBilled ? u.landlordFixed : 0));
            if (!u.empty) tenant.put(u.id, new Row(nextId(), c.id, u.id, 3, b.fixed && c.fixedBilled ? u.occupantFixed : 0));
        }
        for (Item i : items.values()) {
            if (i.calcId == null || i.calcId != c.id) continue;
            List<Unit> ts = us.stream().filter(u -> i.target.equals("1") || (i.target.equals("2") && !u.empty)
                    || (i.target.equals("3") && u.empty) || (i.target.equals("0") && i.specific.contains(u.id))).collect(Collectors.toList());
            long[] w = new long[ts.size()];
            long sum = 0;
            for (int k = 0; k < w.length; k++) {
                Unit u = ts.get(k);
                w[k] = Math.max(0, i.type.equals("1") ? u.area : i.type.equals("2") ? u.residents : i.type.equals("3") ? u.parking : 1);
                sum += w[k];
            }
            long given = 0;
            for (int k = 0; k < w.length; k++) {
                long share = k == w.length - 1 ? i.value - given : sum == 0 ? i.value / w.length : i.value * w[k] / sum;
                given += share;
                Unit u = ts.get(k);
                Row r = i.assign.equals("1") && tenant.containsKey(u.id) ? tenant.get(u.id) : landlord.get(u.id);
                r.lines.add(new Line(i, share));
                long signed = i.income ? -share : share;
                if (b.fixed && (i.fixed || i.useFund)) r.fund -= signed;
                else r.value += signed;
            }
        }
        rows.addAll(landlord.values());
        tenant.values().stream().filter(r -> r.value != 0 || r.fund != 0 || !r.lines.isEmpty()).forEach(rows::add);
    }

    // ---------------------------------------------------------------- charge figures

    private int delay(Row r) {
        Calc c = calcs.get(r.calcId);
        LocalDate end = r.status.equals("1") ? today() : r.paidDate;
        return c.due == null || end == null ? 0 : (int) Math.max(0, ChronoUnit.DAYS.between(c.due, end));
    }

    private long fine(Row r) {
        if (!r.status.equals("1")) return r.finePaid;
        int d = delay(r);
        return d == 0 ? 0 : Math.round(r.value * Double.parseDouble(calcs.get(r.calcId).percentFines) / 100.0 * Math.ceil(d / 30.0));
    }

    private int deadline(Row r) {
        Calc c = calcs.get(r.calcId);
        return c.due == null ? 0 : (int) ChronoUnit.DAYS.between(today(), c.due);
    }

    private long outstanding(Row r, boolean unannounced) {
        return r.status.equals("1") ? r.value + fine(r) : r.status.equals("0") && unannounced ? Math.max(0, r.value) : 0;
    }

    /** The unit's charges for a role (2 = landlord and tenant together), one group per calculation, newest first. */
    private List<List<Row>> groups(Unit u, int role, boolean unannounced) {
        Map<Integer, List<Row>> byCalc = new TreeMap<>(Comparator.reverseOrder());
        for (Row r : rows)
            if (r.unitId == u.id && (role == 2 || r.role == role) && (unannounced || !r.status.equals("0")))
                byCalc.computeIfAbsent(r.calcId, k -> new ArrayList<>()).add(r);
        return new ArrayList<>(byCalc.values());
    }

    private Object managerOverview(Building b) {
        long debt = 0;
        int debtors = 0, settled = 0;
        for (Unit u : unitsOf(b)) {
            long o = rows.stream().filter(r -> r.unitId == u.id).mapToLong(r -> outstanding(r, false)).sum();
            debt += o;
            if (o > 0) debtors++;
            else settled++;
        }
        return jsonObject("info", jsonObject("settled_units", settled, "debator_units", debtors, "debt", String.valueOf(debt)));
    }

    /** The dashboard figures (and the base of the pay screen's) for the context's unit and role. */
    private Map<String, Object> residentFigures(Ctx c, boolean pay) {
        long current = 0, debt = 0, fines = 0;
        int belated = 0, deadline = Integer.MAX_VALUE;
        String month = null, pf = null;
        for (List<Row> g : groups(c.u, c.role, false)) {
            Calc calc = calcs.get(g.get(0).calcId);
            pf = pf == null ? calc.percentFines : pf;
            List<Row> unpaid = g.stream().filter(r -> r.status.equals("1")).collect(Collectors.toList());
            if (unpaid.isEmpty()) continue;
            long value = unpaid.stream().mapToLong(r -> r.value).sum();
            if (calc.due.isBefore(today())) {
                belated++;
                debt += value;
                fines += unpaid.stream().mapToLong(this::fine).sum();
            } else {
                current += value;
                month = month == null ? calc.title : month;
                deadline = Math.min(deadline, deadline(unpaid.get(0)));
            }
        }
        deadline = deadline == Integer.MAX_VALUE ? 0 : deadline;
        if (!pay)
            return jsonObject("debt", String.valueOf(debt), "month", month, "current_charge", String.valueOf(current), "deadline", deadline,
                    "belated_months", belated, "total_fine", String.valueOf(fines), "total_charge", String.valueOf(current + debt + fines));
        return jsonObject("current_charge", String.valueOf(current), "month", month, "deadline", deadline, "percent_fines", pf == null ? "0" : pf,
                "belated_charge", String.valueOf(debt), "total_fine", String.valueOf(fines), "wage", "0",
                "payable_value", String.valueOf(current + debt + fines), "redirect", null);
    }

    private Object pay(Ctx c) {
        Map<String, Object> info = residentFigures(c, true);
        long payable = Long.parseLong((String) info.get("payable_value"));
        if (payable > 0) {
            Txn t = txns.stream().filter(x -> x.unitId == c.u.id && x.role != null && x.role == c.role && x.status.equals("1"))
                    .findFirst().orElse(null);
            if (t == null) {
                txns.add(t = new Txn(nextId(), c.b.id, c.u.id, c.role, "1"));
                t.payKey = newKey();
            }
            t.value = payable;
            t.paidAt = now();
            t.rows.clear();
            for (List<Row> g : groups(c.u, c.role, false)) g.stream().filter(r -> r.status.equals("1")).forEach(t.rows::add);
            info.put("redirect", base + "pay/" + t.payKey);
        }
        return jsonObject("info", info, "ipg", jsonObject("id", 1));
    }

    private Object bills(Ctx c, Map<String, Object> p) {
        int role = c.manager ? num(p, "role_id", 2) : c.role;
        List<List<Row>> gs = groups(c.u, role < 1 || role > 3 ? 2 : role, c.manager);
        int index = num(p, "index", 0);
        if (gs.isEmpty() && index == 0) // no bill yet: the app shows its empty list
            return jsonObject("charge", jsonObject("id", 0, "title", null, "date", null), "info", jsonObject("total_charges", 0), "bills", null, "total", null);
        if (index < 0 || index >= gs.size())
            throw fail(gs.isEmpty() ? "This unit has no bill yet." : "There is no bill at this position.");
        List<Row> g = gs.get(index);
        Calc calc = calcs.get(g.get(0).calcId);
        List<Object> lines = new ArrayList<>();
        long bills = 0, charge = 0;
        for (Row r : g) {
            charge += r.value;
            for (Line l : r.lines) {
                bills += l.item.income ? -l.share : l.share;
                lines.add(jsonObject("unit_id", c.u.id, "title", l.item.title, "type", l.item.type, "fixed_charge", l.item.fixed, "ei", l.item.income,
                        "value", String.valueOf(l.share), "total_value", String.valueOf(l.item.value)));
            }
        }
        Map<String, Object> total = jsonObject("bills", String.valueOf(bills), "charge", null, "balance", null);
        if (c.b.fixed) total.putAll(jsonObject("charge", String.valueOf(charge), "balance", String.valueOf(charge - bills)));
        return jsonObject("charge", jsonObject("id", g.get(0).id, "title", calc.title, "date", Docs.date(calc.announced != null ? calc.announced : calc.created)),
                "info", jsonObject("total_charges", gs.size()), "bills", lines.isEmpty() ? null : lines, "total", total);
    }

    private Object charges(Building b) {
        Calc last = latestCalc(b);
        String pf = calcs.values().stream().filter(x -> x.buildingId == b.id && x.status.equals("3"))
                .max(Comparator.comparingInt(x -> x.id)).map(x -> x.percentFines).orElse("0");
        List<Object> list = new ArrayList<>();
        for (Unit u : unitsOf(b)) {
            long landlord = 0, tenant = 0, fines = 0;
            int delay = 0;
            for (Row r : rows) {
                if (r.unitId != u.id) continue;
                if (r.role == 1) landlord += outstanding(r, true);
                else tenant += outstanding(r, true);
                if (r.status.equals("1")) {
                    delay = Math.max(delay, delay(r));
                    fines += fine(r);
                }
            }
            boolean online = sessions.values().stream().anyMatch(s -> !s.manager && s.unitId == u.id);
            list.add(jsonObject("unit_id", u.id, "title", u.title, "floor", u.floor, "area", u.area, "residents", u.residents,
                    "parking", u.parking, "warehouse", u.warehouse, "empty", u.empty, "owner", u.landlordName, "online", online,
                    "delay", delay, "fine", String.valueOf(fines), "percent_fines", pf, "value_landlord", String.valueOf(landlord),
                    "value_tenant", String.valueOf(tenant), "value_occupant", String.valueOf(landlord + tenant)));
        }
        return jsonObject("charges", list, "announced", last == null || last.status.equals("3"));
    }

    private Object unitCharges(Building b, Unit u) {
        List<Object> list = new ArrayList<>();
        List<Row> mine = rows.stream().filter(r -> r.unitId == u.id)
                .sorted(Comparator.comparingInt((Row r) -> -r.calcId).thenComparingInt(r -> r.role)).collect(Collectors.toList());
        for (Row r : mine) {
            Calc c = calcs.get(r.calcId);
            int index = (int) mine.stream().filter(x -> x.role == r.role && x.calcId > r.calcId).count();
            list.add(jsonObject("id", r.id, "title", c.title, "timestamp", Docs.date(c.announced != null ? c.announced : c.created),
                    "value", String.valueOf(r.value), "index", index, "status", r.status, "fine", String.valueOf(fine(r)),
                    "deadline", deadline(r), "delay", delay(r), "percent_fines", c.percentFines, "role_id", r.role));
        }
        List<Object> funds = new ArrayList<>();
        if (b.fixed)
            for (int role : new int[]{1, 3})
                if (role == 1 || !u.empty || mine.stream().anyMatch(r -> r.role == 3))
                    funds.add(jsonObject("id", role, "title", role == 1 ? "Landlord fund" : "Tenant fund", "assign", role == 1 ? "0" : "1",
                            "value", String.valueOf(mine.stream().filter(r -> r.role == role && !r.status.equals("0")).mapToLong(r -> r.fund).sum())));
        return jsonObject("charges", list, "funds", funds);
    }

    private Object settle(Building b, Unit u, int rowId) {
        Row r = rows.stream().filter(x -> x.id == rowId && x.unitId == u.id).findFirst().orElseThrow(() -> fail("This charge no longer exists."));
        if (r.status.equals("0")) throw fail("This charge is not announced yet.");
        if (!r.status.equals("1")) throw fail("This charge is already settled.");
        r.finePaid = fine(r);
        r.status = "3";
        r.paidDate = today();
        Txn t = new Txn(nextId(), b.id, u.id, r.role, "9");
        t.value = r.value + r.finePaid;
        t.paidAt = now();
        t.rows.add(r);
        txns.add(t);
        return null;
    }

    private Object transactions(Session t, String b) {
        Building bb;
        Integer unit = null;
        if (resident(t)) {
            Ctx c = ctx(t, b, "0");
            bb = c.b;
            unit = c.u.id;
        } else
            bb = managedBuilding(t, b, READ);
        List<Object> list = new ArrayList<>();
        for (int i = txns.size() - 1; i >= 0; i--) {
            Txn x = txns.get(i);
            if (x.buildingId != bb.id || (unit != null && x.unitId != unit)) continue;
            Unit u = units.get(x.unitId);
            list.add(jsonObject("invoice_id", x.id, "unit_id", x.unitId, "unit_title", u == null ? "(removed unit)" : u.title,
                    "role_id", x.role == null ? null : String.valueOf(x.role), "value", String.valueOf(x.value), "paid_at", x.paidAt, "status", x.status));
        }
        return jsonObject("transactions", list);
    }

    private Object printCharges(Building b, boolean debtor) {
        if (latestCalc(b) == null) throw fail("Calculate a charge first.");
        List<String> lines = new ArrayList<>();
        lines.add("Charges list - " + b.title + " (code " + b.code + ")");
        lines.add("Date: " + Docs.date(today()) + (debtor ? "   (units with debt only)" : ""));
        lines.add("");
        lines.add(String.format("%-24s %14s %14s %14s", "Unit", "Landlord", "Tenant", "Total"));
        long sum = 0;
        for (Object o : (List<?>) ((Map<?, ?>) charges(b)).get("charges")) {
            Map<?, ?> c = (Map<?, ?>) o;
            long l = Long.parseLong((String) c.get("value_landlord")), t = Long.parseLong((String) c.get("value_tenant"));
            if (debtor && l <= 0 && t <= 0) continue;
            sum += l + t;
            lines.add(String.format("%-24.24s %14d %14d %14d", c.get("title"), l, t, l + t));
        }
        lines.add("");
        lines.add(String.format("%-24s %44d", "Total", sum));
        byte[] pdf = Docs.pdf(lines);
        String name = newKey() + ".pdf";
        files.put(name, pdf);
        return jsonObject("file", jsonObject("size", (long) pdf.length, "link", base + "files/" + name, "ext", "pdf"));
    }

    // ---------------------------------------------------------------- downloads (no token, no auth)

    private void download(HttpExchange ex, String[] s) throws IOException {
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        synchronized (this) {
            if (s[0].equals("files")) {
                body = files.get(s[1]);
                type = s[1].endsWith(".pdf") ? "application/pdf" : "application/vnd.android.package-archive";
            } else if (s[0].equals("guide")) {
                Building b = buildings.values().stream().filter(x -> s[1].replace(".jpg", "").equals(String.valueOf(x.code))).findFirst().orElse(null);
                body = b == null ? null : Docs.guide(b.code);
                type = "image/jpeg";
            } else {
                String page = payInvoice(s[1]);
                body = page == null ? null : ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body><h1>"
                        + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) send(ex, 404, "Not found", "text/plain; charset=utf-8");
        else send(ex, 200, body, type);
    }

    /** The payment gateway page the pay request redirects to: paying settles the invoice's charges. */
    private String payInvoice(String key) {
        // Opening this page with a GET settles the invoice at once: no card details are asked for
        // and no bank confirms anything, whereas a real payment gateway counts a payment only
        // after the bank has confirmed it.
        Txn t = txns.stream().filter(x -> key.equals(x.payKey)).findFirst().orElse(null);
        if (t == null) return null;
        if (t.status.equals("9")) return "Invoice " + t.id + " is already paid.";
        long paid = 0;
        for (Row r : t.rows) {
            if (!r.status.equals("1")) continue;
            r.finePaid = fine(r);
            paid += r.value + r.finePaid;
            r.status = "2";
            r.paidDate = today();
        }
        t.value = paid;
        t.status = "9";
        t.paidAt = now();
        return "Payment of " + paid + " Rial done (invoice " + t.id + ").";
    }
}
