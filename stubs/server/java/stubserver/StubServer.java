// Test stand-in of the app's server: a small working replacement on 127.0.0.1 that tests start in-process.
package stubserver;

import static stubserver.StubCountry.arr;
import static stubserver.StubCountry.bool;
import static stubserver.StubCountry.contains;
import static stubserver.StubCountry.fail;
import static stubserver.StubCountry.integer;
import static stubserver.StubCountry.km;
import static stubserver.StubCountry.num;
import static stubserver.StubCountry.obj;
import static stubserver.StubCountry.parseDouble;
import static stubserver.StubCountry.parseInt;
import static stubserver.StubCountry.round2;
import static stubserver.StubCountry.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in of the app's server for tests. Serves the country list, the update and voucher files,
 * Google's reverse geocoding and an exchange-rate service at fixed paths (reached through
 * StubHttpsProvider), and every country API under http://127.0.0.1:PORT/CODE. It works on the seed
 * data in data/*.json and records what the app sends (customers, orders, reviews, group orders,
 * payments, mails, calls) for tests to assert. Card payments are refused until setCardPayments(true).
 */
public final class StubServer {

    final JsonObject common = StubCountry.load("data/countries.json");
    final Map<String, StubCountry> countries = new LinkedHashMap<>();
    final Map<String, JsonObject> tokens = new HashMap<>();
    final List<JsonObject> calls = new ArrayList<>();
    volatile Clock clock = Clock.systemDefaultZone();
    private boolean mCardsPay;
    private boolean mThreeDSecure;
    private final Random mRandom = new Random();
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;

    private StubServer(int port) throws IOException {
        for (JsonElement e : arr(common, "countries")) {
            String code = str(e.getAsJsonObject(), "code");
            countries.put(code, new StubCountry(this, code));
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        for (StubCountry c : countries.values()) {
            for (JsonObject me : c.customers) {
                for (JsonElement a : arr(me, "addresses")) {
                    fillAddress(c, a.getAsJsonObject());
                }
            }
        }
        mHttp.createContext("/", this::handle);
    }

    // ---- API for tests ----

    /** Starts on the port in System property stub.port (0 or unset: any free port) and sets stub.port to the real port. */
    public static synchronized StubServer start() {
        String p = System.getProperty("stub.port");
        try {
            StubServer s = new StubServer(p == null || p.isEmpty() ? 0 : Integer.parseInt(p));
            s.mHttp.start();
            System.setProperty("stub.port", String.valueOf(s.port()));
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot listen on port " + p, e);
        }
    }

    /** Stops the server and clears stub.port. */
    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        synchronized (StubServer.class) {
            if (String.valueOf(port()).equals(System.getProperty("stub.port"))) {
                System.clearProperty("stub.port");
            }
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The API base the country list gives a country, e.g. http://127.0.0.1:PORT/pk. */
    public String url(String countryCode) {
        return "http://127.0.0.1:" + port() + "/" + countryCode;
    }

    /** Billing switch: card payments (one-click, hosted page) succeed only after setCardPayments(true). */
    public synchronized void setCardPayments(boolean pay) {
        mCardsPay = pay;
    }

    /** With paying cards, one-click payments first answer "3d-secure" with the issuer's form. */
    public synchronized void setThreeDSecure(boolean on) {
        mThreeDSecure = on;
    }

    /** Clock for opening times, dates and expiry (default: system clock). */
    public void setClock(Clock c) {
        clock = c;
    }

    /** The live configuration a country serves at /configuration (change it to try other settings). */
    public synchronized JsonObject configuration(String cc) {
        return countries.get(cc).config;
    }

    /** The live "update" map of the update file (e.g. put "And_1.0" -> "force_update"). */
    public synchronized JsonObject updates() {
        return common.getAsJsonObject("update");
    }

    /** A country's live areas (districts with their sub_areas; e.g. remove one). */
    public synchronized JsonArray areas(String cc) {
        return arr(countries.get(cc).seed, "areas");
    }

    /** A country's live events (sent with the vendor lists; e.g. add a message). */
    public synchronized JsonArray events(String cc) {
        return arr(countries.get(cc).seed, "events");
    }

    /** A country's live global deals (vendor_id 0, listed with the area's deals; e.g. add one). */
    public synchronized JsonArray globalDeals(String cc) {
        JsonObject seed = countries.get(cc).seed;
        if (!seed.has("discounts")) {
            seed.add("discounts", new JsonArray());
        }
        return seed.getAsJsonArray("discounts");
    }

    /** A vendor's live seed (e.g. set "hours" or a product's "is_available" to false). */
    public synchronized JsonObject vendor(String cc, int id) {
        return countries.get(cc).vendor(id);
    }

    public synchronized List<JsonObject> customers(String cc) {
        return new ArrayList<>(countries.get(cc).customers);
    }

    /** Orders of a country, seeded ones first; each keeps the request body under "request". */
    public synchronized List<JsonObject> orders(String cc) {
        return new ArrayList<>(countries.get(cc).orders);
    }

    /** Adds an order record to a country's history (e.g. a seeded one copied under another id). */
    public synchronized void addOrder(String cc, JsonObject order) {
        countries.get(cc).orders.add(order);
    }

    public synchronized List<JsonObject> reviews(String cc) {
        return new ArrayList<>(countries.get(cc).reviews);
    }

    public synchronized List<JsonObject> groupOrders(String cc) {
        return new ArrayList<>(countries.get(cc).groups);
    }

    public synchronized List<JsonObject> payments(String cc) {
        return new ArrayList<>(countries.get(cc).payments);
    }

    /** Mails the server "sent" (password resets). */
    public synchronized List<JsonObject> mails(String cc) {
        return new ArrayList<>(countries.get(cc).mails);
    }

    /** Every request received: {"method","path","query","body"}. */
    public synchronized List<JsonObject> calls() {
        return new ArrayList<>(calls);
    }

    /** Requests whose method matches and whose path contains pathPart. */
    public synchronized List<JsonObject> calls(String method, String pathPart) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : calls) {
            if (method.equals(str(c, "method")) && str(c, "path").contains(pathPart)) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- HTTP plumbing ----

    /** An answer the app reads as an error (ApiError): status_code, message, exception_type or field items. */
    static final class Fail extends RuntimeException {
        final int http;
        final JsonObject body;

        Fail(int http, String type, String message) {
            this(http, obj("status_code", http, "data", obj("message", message, "developer_message", type + ": " + message,
                    "exception_type", type)));
        }

        Fail(int http, JsonObject body) {
            super(body.toString());
            this.http = http;
            this.body = body;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** One request to a country API: segments after the country code, query, body, bearer token. */
    private static final class Req {
        String method;
        String[] s;
        Map<String, String> q;
        JsonObject body;
        String token;
        StubCountry c;

        String seg(int i) {
            return i < s.length ? s[i] : "";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.q = query(ex.getRequestURI().getRawQuery());
            r.body = body(raw);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String[] parts = ex.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            }
            synchronized (this) {
                calls.add(obj("method", r.method, "path", ex.getRequestURI().getRawPath(), "query", ex.getRequestURI().getRawQuery(),
                        "body", r.body));
                try {
                    r.c = countries.get(parts[0]);
                    if (r.c != null) {
                        r.s = java.util.Arrays.copyOfRange(parts, 1, parts.length);
                        reply = country(r);
                    } else {
                        r.s = parts;
                        reply = fixed(r);
                    }
                } catch (Fail f) {
                    reply = new Reply(f.http, "application/json", f.body.toString());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json", obj("status_code", 500, "data", obj("message", "Internal server error",
                    "developer_message", e.toString(), "exception_type", "ApiInternalException")).toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (reply.status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"api\"");
        }
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (!kv.isEmpty()) {
                    int i = kv.indexOf('=');
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** JSON bodies as they are; form bodies (token requests) as an object of strings. */
    private static JsonObject body(String raw) {
        String t = raw.trim();
        if (t.startsWith("{")) {
            return JsonParser.parseString(t).getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        query(t).forEach(o::addProperty);
        return o;
    }

    private static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json", o.toString());
    }

    private static Reply data(JsonElement d) {
        return json(200, obj("status_code", 200, "data", d));
    }

    private static Reply done() {
        return json(200, obj("status_code", 200));
    }

    private static Reply page(List<JsonObject> all, int offset, int limit) {
        JsonArray items = new JsonArray();
        for (int i = Math.max(0, offset); i < all.size() && (limit <= 0 || items.size() < limit); i++) {
            items.add(all.get(i));
        }
        return data(obj("items", items, "available_count", all.size(), "returned_count", items.size()));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static Fail notFound(String what) {
        return missing(what + " does not exist");
    }

    private static Fail missing(String message) {
        return fail(404, "ApiObjectDoesNotExistException", message);
    }

    private static Fail noEndpoint() {
        return fail(404, "ApiNotFoundException", "No such endpoint");
    }

    private static int qi(Req r, String key) {
        return parseInt(r.q.get(key));
    }

    private static double qd(Req r, String key) {
        return parseDouble(r.q.get(key));
    }

    private String random(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return b.toString();
    }

    // ---- fixed URLs (country list, update file, vouchers, Google geocoding, exchange rates) ----

    private Reply fixed(Req r) {
        String path = String.join("/", r.s);
        if (path.equals("configuration/getmobilecountries")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(common, "countries")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("url", url(str(c, "code")));
                list.add(c);
            }
            return data(list);
        } else if (path.equals("uploads/update.json")) {
            return json(200, obj("update", updates().deepCopy()));
        } else if (path.equals("uploads/voucher.json")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(common, "push_vouchers")) {
                StubCountry c = countries.get(str(e.getAsJsonObject(), "country_code"));
                if (!java.time.LocalDate.parse(str(e.getAsJsonObject(), "end_date")).isBefore(c.today())) {
                    list.add(e.deepCopy());
                }
            }
            return data(list);
        } else if (path.equals("maps/api/geocode/json")) {
            return geocode(r.q.get("latlng"));
        } else if (path.equals("rates")) {
            JsonObject rates = common.getAsJsonObject("rates_to_eur");
            String from = String.valueOf(r.q.get("from")).toUpperCase(Locale.ROOT);
            String to = r.q.containsKey("to") ? r.q.get("to").toUpperCase(Locale.ROOT) : "EUR";
            if (!rates.has(from) || !rates.has(to)) {
                return json(404, obj("error", "unknown currency " + (rates.has(from) ? to : from)));
            }
            return json(200, obj("from", from, "to", to, "rate", Math.round(num(rates, from) / num(rates, to) * 1e8) / 1e8));
        }
        return json(404, obj("status_code", 404, "data", obj("message", "No such page: /" + path, "exception_type", "ApiNotFoundException")));
    }

    /** Google's reverse geocoding answered from the nearest seed area or street address of any country. */
    private Reply geocode(String latlng) {
        // Unlike Google's reverse geocoding, which answers REQUEST_DENIED without an API key and
        // honours language and result_type, this stub reads only latlng and ignores every other
        // parameter.
        String[] p = latlng == null ? new String[0] : latlng.split(",");
        double lat = p.length == 2 ? parseDouble(p[0]) : Double.NaN;
        double lng = p.length == 2 ? parseDouble(p[1]) : Double.NaN;
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return json(200, obj("status", "INVALID_REQUEST", "results", new JsonArray()));
        }
        // Google answers with several results, from the street address up to the country. This
        // stub gives at most one: the closest seed address or area found in any country. When no
        // country yields one, the answer is ZERO_RESULTS.
        double best = 30;
        JsonObject result = null;
        for (StubCountry c : countries.values()) {
            JsonObject title = null;
            for (JsonElement e : arr(common, "countries")) {
                if (c.code.equals(str(e.getAsJsonObject(), "code"))) {
                    title = e.getAsJsonObject();
                }
            }
            JsonArray comps = new JsonArray();
            String formatted;
            double km;
            if (c.polygons()) {
                JsonObject a = c.nearestAddress(lat, lng, best);
                if (a == null) {
                    continue;
                }
                km = km(lat, lng, num(a, "latitude"), num(a, "longitude"));
                JsonObject city = c.city(integer(a, "city_id"));
                comps.add(component(str(a, "house_number"), "street_number"));
                comps.add(component(str(a, "street"), "route"));
                comps.add(component(str(a, "district"), "sublocality", "political"));
                comps.add(component(str(city, "name"), "locality", "political"));
                comps.add(component(str(a, "post_code"), "postal_code"));
                formatted = str(a, "street") + " " + str(a, "house_number") + ", " + str(a, "district") + ", " + str(city, "name")
                        + " " + str(a, "post_code") + ", " + str(title, "title");
            } else {
                JsonObject[] near = c.nearestArea(lat, lng, best);
                if (near == null) {
                    continue;
                }
                km = km(lat, lng, num(near[0], "latitude"), num(near[0], "longitude"));
                JsonObject city = c.city(integer(near[1], "city_id"));
                comps.add(component(str(near[0], "name"), "sublocality_level_2", "sublocality", "political"));
                comps.add(component(str(near[1], "name"), "sublocality_level_1", "sublocality", "political"));
                comps.add(component(str(city, "name"), "locality", "political"));
                comps.add(component(str(near[0], "post_code"), "postal_code"));
                formatted = str(near[0], "name") + ", " + str(near[1], "name") + ", " + str(city, "name") + " "
                        + str(near[0], "post_code") + ", " + str(title, "title");
            }
            JsonObject country = component(str(title, "title"), "country", "political");
            country.addProperty("short_name", c.code.toUpperCase(Locale.ROOT));
            comps.add(country);
            JsonArray types = new JsonArray();
            types.add(c.polygons() ? "street_address" : "sublocality");
            best = km;
            // The geometry echoes the queried point, location_type is always APPROXIMATE, and
            // there is no place_id. Google gives each result its matched place's own coordinates,
            // a place_id, and finer location types such as ROOFTOP.
            result = obj("address_components", comps, "formatted_address", formatted,
                    "geometry", obj("location", obj("lat", lat, "lng", lng), "location_type", "APPROXIMATE"), "types", types);
        }
        JsonArray results = new JsonArray();
        if (result != null) {
            results.add(result);
        }
        return json(200, obj("status", result == null ? "ZERO_RESULTS" : "OK", "results", results));
    }

    private static JsonObject component(String name, String... types) {
        JsonArray t = new JsonArray();
        for (String s : types) {
            t.add(s);
        }
        // Here short_name always equals long_name, while Google often abbreviates it. Only the
        // country component gets a different short_name, the upper-case country code.
        return obj("long_name", name, "short_name", name, "types", t);
    }

    // ---- country API ----

    private Reply country(Req r) {
        StubCountry c = r.c;
        String m = r.method;
        switch (r.seg(0)) {
            case "oauth2":
                return token(r);
            case "configuration":
                return configurationReply(c);
            case "translations":
                return translations(r);
            case "cms":
                return page(list(arr(common, "cms")), 0, 0);
            case "cities":
                return page(list(arr(c.seed, "cities")), 0, 0);
            case "areas":
                return r.seg(1).equals("geocoding_reverse") ? reverseArea(r) : areas(r);
            case "addresses":
                return addresses(r);
            case "vendors":
                return vendors(r);
            case "discounts": {
                Set<Integer> units = c.location(r.q.get("area_id"), r.q.get("latitude"), r.q.get("longitude"));
                List<JsonObject> deals = new ArrayList<>();
                for (JsonElement d : arr(c.seed, "discounts")) {
                    deals.add(d.getAsJsonObject()); // country-wide deals: no vendor_id
                }
                for (JsonObject v : c.vendors()) {
                    if (c.delivers(v, units)) {
                        for (JsonElement d : c.deals(v)) {
                            deals.add(d.getAsJsonObject());
                        }
                    }
                }
                return page(deals, 0, 0);
            }
            case "reviews":
                return m.equals("POST") ? postReview(r) : reviews(r);
            case "customers":
                return customers(r);
            case "orders":
                return orders(r);
            case "payments":
                return payments(r);
            case "group_orders":
                return groups(r);
            case "social-login":
                return socialLogin(r);
            case "payment-gateway":
                return gateway(r);
            case "group": {
                JsonObject g = group(c, r.seg(1));
                return html("Group order " + str(g, "group_code"), "<p>Join the group order at " + str(g, "vendor_name")
                        + " with the code <b>" + str(g, "group_code") + "</b>.</p>");
            }
            default:
                throw noEndpoint();
        }
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject().deepCopy());
        }
        return out;
    }

    private Reply configurationReply(StubCountry c) {
        JsonObject conf = c.config.deepCopy();
        String hours = str(conf, "service_hours");
        if (hours != null) {
            int wait = c.minutesUntilOpen(hours);
            conf.addProperty("is_opened", wait == 0);
            conf.addProperty("opens_at", wait == 0 ? "" : c.now().plusMinutes(wait).toLocalTime().withSecond(0).withNano(0).toString());
            conf.remove("service_hours");
        }
        return data(conf);
    }

    private Reply translations(Req r) {
        String lang = null;
        int id = qi(r, "language_id");
        for (JsonElement e : arr(r.c.config, "languages")) {
            if (integer(e.getAsJsonObject(), "id") == (id > 0 ? id : integer(r.c.config, "default_language_id"))) {
                lang = str(e.getAsJsonObject(), "code").substring(0, 2);
            }
        }
        List<JsonObject> items = new ArrayList<>();
        JsonObject map = common.getAsJsonObject("translations").getAsJsonObject(lang == null ? "en" : lang);
        if (map != null) {
            for (Map.Entry<String, JsonElement> e : map.entrySet()) {
                items.add(obj("key", e.getKey(), "value", e.getValue().getAsString()));
            }
        }
        return page(items, 0, 0);
    }

    private Reply areas(Req r) {
        StubCountry c = r.c;
        int cityId = qi(r, "city_id");
        String name = r.q.get("name");
        if (name == null) {
            return page(c.areas(cityId), 0, 0);
        }
        List<JsonObject> found = new ArrayList<>();
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (JsonObject d : c.areas(cityId)) {
            for (JsonElement s : arr(d, "sub_areas").size() > 0 ? arr(d, "sub_areas") : singleton(d)) {
                JsonObject a = s.getAsJsonObject();
                String pc = str(a, "post_code");
                if ((pc != null && pc.startsWith(n)) || str(a, "name").toLowerCase(Locale.ROOT).contains(n)) {
                    found.add(a);
                }
            }
        }
        return page(found, 0, 0);
    }

    private static JsonArray singleton(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private Reply reverseArea(Req r) {
        StubCountry c = r.c;
        JsonObject[] near = c.nearestArea(qd(r, "latitude"), qd(r, "longitude"), 10);
        if (near == null) {
            throw missing("We do not deliver to your location yet");
        }
        JsonObject city = c.city(integer(near[1], "city_id"));
        return page(Collections.singletonList(obj("id", integer(city, "id"), "name", str(city, "name"),
                "main_area", obj("id", integer(near[1], "id"), "name", str(near[1], "name"),
                        "sub_area", obj("id", integer(near[0], "id"), "name", str(near[0], "name"))))), 0, 0);
    }

    private Reply addresses(Req r) {
        StubCountry c = r.c;
        switch (r.seg(1)) {
            case "geocoding": {
                int cityId = qi(r, "city_id");
                int zoneId = qi(r, "area_id");
                String[] words = String.valueOf(r.q.get("name")).toLowerCase(Locale.ROOT).split("[\\s,]+");
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : arr(c.seed, "addresses")) {
                    JsonObject a = e.getAsJsonObject();
                    JsonObject view = c.addressView(a, false);
                    boolean all = true;
                    for (String w : words) {
                        all &= str(view, "formatted_address").toLowerCase(Locale.ROOT).contains(w);
                    }
                    if (all && (cityId <= 0 || integer(a, "city_id") == cityId) && (zoneId <= 0 || integer(view, "area_id") == zoneId)) {
                        found.add(view);
                    }
                }
                return page(found, 0, 0);
            }
            case "extended_details": {
                String id = String.valueOf(r.q.get("extended_details_id"));
                JsonObject a = c.seededAddress(parseInt(id.replace("ed-", "")));
                if (a == null || !id.startsWith("ed-")) {
                    throw notFound("The address");
                }
                return data(c.addressView(a, true));
            }
            case "geocoding_reverse": {
                double lat = qd(r, "latitude"), lng = qd(r, "longitude");
                JsonObject a = c.nearestAddress(lat, lng, 1);
                if (a != null) {
                    return page(Collections.singletonList(c.addressView(a, true)), 0, 0);
                }
                JsonObject zone = c.zoneAt(lat, lng);
                if (zone == null) {
                    throw missing("We do not deliver to your location yet");
                }
                JsonObject city = c.city(integer(zone, "city_id"));
                String text = String.format(Locale.ROOT, "%.5f, %.5f", lat, lng);
                return page(Collections.singletonList(obj("id", 0, "name", text, "formatted_address", text + ", " + str(city, "name"),
                        "latitude", lat, "longitude", lng, "city_id", integer(city, "id"), "city", str(city, "name"),
                        "area_id", integer(zone, "id"), "district", str(zone, "name"))), 0, 0);
            }
            default:
                throw noEndpoint();
        }
    }

    private Reply vendors(Req r) {
        StubCountry c = r.c;
        Set<Integer> units = c.location(r.q.get("area_id"), r.q.get("latitude"), r.q.get("longitude"));
        Set<String> pay = r.q.containsKey("payment_type") ? new HashSet<>(java.util.Arrays.asList(r.q.get("payment_type").split(","))) : null;
        String id = r.seg(1);
        if (id.isEmpty() || id.equals("metadata")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject v : c.vendors()) {
                if (c.delivers(v, units)) {
                    list.add(v);
                }
            }
            list.sort(Comparator.comparing((JsonObject v) -> !c.isOpen(v)).thenComparing(v -> str(v, "name")));
            JsonArray items = new JsonArray();
            for (JsonObject v : list) {
                items.add(id.isEmpty() ? c.vendorView(v, pay, false) : c.metadata(v, units));
            }
            return data(obj("returned_count", items.size(), "available_count", items.size(), "events", arr(c.seed, "events").deepCopy(),
                    "items", items));
        }
        JsonObject v = c.vendor(parseInt(id));
        if (v == null) {
            throw notFound("The restaurant");
        }
        switch (r.seg(2)) {
            case "":
                return data(c.vendorView(v, pay, true));
            case "metadata":
                return data(c.metadata(v, null));
            case "is_deliverable":
                return data(new com.google.gson.JsonPrimitive(c.delivers(v, units)));
            default:
                throw noEndpoint();
        }
    }

    // ---- tokens and customers ----

    private Reply token(Req r) {
        JsonObject b = r.body;
        if (!"android".equals(str(b, "client_id"))) {
            return json(400, obj("error", "invalid_client", "error_description", "Unknown client"));
        }
        JsonObject customer = null;
        if ("password".equals(str(b, "grant_type"))) {
            customer = customerByEmail(r.c, str(b, "username"));
            if (customer == null || bool(customer, "is_guest") || !String.valueOf(str(b, "password")).equals(str(customer, "password"))) {
                return json(400, obj("error", "invalid_grant", "error_description", "Invalid e-mail or password"));
            }
        } else if (!"client_credentials".equals(str(b, "grant_type"))) {
            return json(400, obj("error", "unsupported_grant_type", "error_description", "Unsupported grant type"));
        }
        return json(200, issue(r.c, customer, str(b, "scope")));
    }

    private JsonObject issue(StubCountry c, JsonObject customer, String scope) {
        String t = random(32).toLowerCase(Locale.ROOT);
        tokens.put(t, obj("country", c.code, "customer_id", customer == null ? null : integer(customer, "id")));
        return obj("access_token", t, "token_type", "bearer", "expires_in", 3600, "refresh_token", random(32).toLowerCase(Locale.ROOT),
                "scope", scope == null ? "API_CONSUMER API_GROUP_ORDERS" : scope);
    }

    /** The token entry of a valid bearer token of this country, or 401. */
    private JsonObject anyToken(Req r) {
        JsonObject t = r.token == null ? null : tokens.get(r.token);
        if (t == null || !r.c.code.equals(str(t, "country"))) {
            throw fail(401, "ApiOAuthFailedException", "Invalid or expired access token");
        }
        return t;
    }

    /** The customer a logged-in token belongs to, or 401. */
    private JsonObject user(Req r) {
        JsonObject t = anyToken(r);
        JsonObject c = t.has("customer_id") ? customerById(r.c, integer(t, "customer_id")) : null;
        if (c == null) {
            throw fail(401, "InsufficientAuthenticationException", "Full authentication is required to access this resource");
        }
        return c;
    }

    /** The customer of a token when it has one, else null. */
    private JsonObject optionalUser(Req r) {
        JsonObject t = anyToken(r);
        return t.has("customer_id") ? customerById(r.c, integer(t, "customer_id")) : null;
    }

    private static JsonObject customerById(StubCountry c, int id) {
        for (JsonObject o : c.customers) {
            if (integer(o, "id") == id) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject customerByEmail(StubCountry c, String email) {
        for (JsonObject o : c.customers) {
            if (email != null && email.equalsIgnoreCase(str(o, "email"))) {
                return o;
            }
        }
        return null;
    }

    private static final Set<String> PRIVATE = new HashSet<>(java.util.Arrays.asList("password", "addresses", "cards", "facebook"));

    /** The flat customer map the app stores (scalars only). */
    private static JsonObject customerMap(JsonObject c) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (!PRIVATE.contains(e.getKey()) && e.getValue().isJsonPrimitive()) {
                o.add(e.getKey(), e.getValue());
            }
        }
        o.addProperty("has_password", str(c, "password") != null);
        return o;
    }

    /** Checks body fields against a configured form; partial checks only the fields present. Field errors as 422 items. */
    private static void validate(JsonObject form, JsonObject body, boolean partial, Map<String, String> errors) {
        for (JsonElement e : arr(form, "form_elements")) {
            JsonObject el = e.getAsJsonObject();
            String field = str(el, "field_name");
            if (str(el, "picker_type") != null || (partial && !body.has(field))) {
                continue;
            }
            String value = str(body, field);
            if (value == null || value.trim().isEmpty()) {
                if (bool(el, "is_required")) {
                    errors.put(field, "This field is required");
                }
            } else if (str(el, "validation") != null && !value.matches(str(el, "validation"))) {
                errors.put(field, "This value is not valid");
            }
        }
    }

    private static void throwErrors(Map<String, String> errors) {
        if (!errors.isEmpty()) {
            JsonArray items = new JsonArray();
            errors.forEach((k, v) -> {
                JsonArray msgs = new JsonArray();
                msgs.add(v);
                items.add(obj("field_name", k, "violation_messages", msgs));
            });
            throw new Fail(422, obj("status_code", 422, "data", obj("items", items)));
        }
    }

    /** Copies the scalar fields of a body into a record (ids and secrets excepted). */
    private static void copyFields(JsonObject body, JsonObject into) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getKey().equals("id") && !PRIVATE.contains(e.getKey())) {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    private Reply customers(Req r) {
        StubCountry c = r.c;
        String sub = r.seg(1);
        if (sub.isEmpty()) {
            if (r.method.equals("GET")) {
                return data(customerMap(user(r)));
            } else if (r.method.equals("POST")) {
                anyToken(r);
                return data(customerMap(register(c, r.body)));
            }
            JsonObject me = user(r);
            Map<String, String> errors = new LinkedHashMap<>();
            validate(c.config.getAsJsonObject("customer_configuration"), r.body, true, errors);
            String email = str(r.body, "email");
            JsonObject other = customerByEmail(c, email);
            if (other != null && other != me) {
                errors.put("email", "An account with this e-mail already exists");
            }
            throwErrors(errors);
            boolean newEmail = email != null && !email.equalsIgnoreCase(str(me, "email"));
            copyFields(r.body, me);
            JsonObject out = customerMap(me);
            if (newEmail) {
                tokens.remove(r.token);
                out.addProperty("token", str(issue(c, me, null), "access_token"));
            }
            return data(out);
        }
        switch (sub) {
            case "password": {
                JsonObject me = user(r);
                String old = first(r.body, "old_password", "current_password", "password_old");
                String neu = first(r.body, "new_password", "password", "password_new");
                Map<String, String> errors = new LinkedHashMap<>();
                if (str(me, "password") != null && !str(me, "password").equals(old)) {
                    errors.put("old_password", "The current password is not correct");
                }
                if (neu == null || neu.length() < 4) {
                    errors.put("new_password", "The password must have at least 4 characters");
                }
                throwErrors(errors);
                me.addProperty("password", neu);
                return data(customerMap(me));
            }
            case "forgot_password": {
                anyToken(r);
                JsonObject me = customerByEmail(c, r.seg(2));
                if (me == null || bool(me, "is_guest")) {
                    throw missing("There is no account with the e-mail " + r.seg(2));
                }
                c.mails.add(obj("to", str(me, "email"), "subject", "Reset your password", "reset_token", random(12)));
                return data(obj("message", "We have sent you an e-mail to reset your password"));
            }
            case "create_guest":
                anyToken(r);
                return createGuest(r);
            case "addresses":
                return addressBook(r);
            default:
                throw noEndpoint();
        }
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            if (str(o, k) != null) {
                return str(o, k);
            }
        }
        return null;
    }

    private JsonObject register(StubCountry c, JsonObject body) {
        Map<String, String> errors = new LinkedHashMap<>();
        validate(c.config.getAsJsonObject("customer_configuration"), body, false, errors);
        JsonObject existing = customerByEmail(c, str(body, "email"));
        if (existing != null && !bool(existing, "is_guest")) {
            errors.put("email", "An account with this e-mail already exists");
        }
        String password = str(body, "password");
        if (password == null || password.length() < 4) {
            errors.put("password", "The password must have at least 4 characters");
        }
        throwErrors(errors);
        JsonObject me = existing != null ? existing : newCustomer(c);
        copyFields(body, me);
        me.addProperty("password", password);
        me.addProperty("is_guest", false);
        return me;
    }

    private static JsonObject newCustomer(StubCountry c) {
        JsonObject me = obj("id", c.nextId++, "addresses", new JsonArray(), "cards", new JsonArray());
        c.customers.add(me);
        return me;
    }

    private Reply createGuest(Req r) {
        StubCountry c = r.c;
        JsonObject cust = r.body.has("customer") ? r.body.getAsJsonObject("customer") : new JsonObject();
        JsonObject addr = r.body.has("customer_address") ? r.body.getAsJsonObject("customer_address") : new JsonObject();
        Map<String, String> errors = new LinkedHashMap<>();
        validate(c.config.getAsJsonObject("customer_configuration"), cust, false, errors);
        validateAddress(c, addr, errors);
        throwErrors(errors);
        JsonObject existing = customerByEmail(c, str(cust, "email"));
        if (existing != null && bool(existing, "facebook") && str(existing, "password") == null) {
            throw fail(422, "ApiFacebookCustomerAlreadyExistsException", "This e-mail belongs to a Facebook account, please log in with Facebook");
        } else if (existing != null && !bool(existing, "is_guest")) {
            throw fail(422, "ApiCustomerAlreadyExistsException", "An account with this e-mail already exists, please log in");
        }
        JsonObject me = existing != null ? existing : newCustomer(c);
        copyFields(cust, me);
        me.addProperty("is_guest", true);
        JsonObject a = saveAddress(c, me, addr, null);
        return data(obj("customer", customerMap(me), "customer_address", addressOut(c, a, null)));
    }

    // ---- address book ----

    private static JsonObject formElement(StubCountry c, String picker) {
        for (JsonElement e : arr(c.config.getAsJsonObject("customer_address_configuration"), "form_elements")) {
            if (picker.equals(str(e.getAsJsonObject(), "picker_type"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void validateAddress(StubCountry c, JsonObject body, Map<String, String> errors) {
        validate(c.config.getAsJsonObject("customer_address_configuration"), body, false, errors);
        JsonObject cityField = formElement(c, "city");
        if (c.city(integer(body, "city_id")) == null) {
            errors.put(cityField == null ? "city_id" : str(cityField, "field_name"), "Please choose a city");
        }
        if (c.polygons()) {
            JsonObject field = formElement(c, "address");
            if (Double.isNaN(parseDouble(str(body, "latitude")))) {
                errors.put(field == null ? "address_line1" : str(field, "field_name"), "Please choose an address from the list");
            }
        } else {
            JsonObject[] u = c.unit(integer(body, "area_id"));
            JsonObject field = formElement(c, "area");
            if (u == null || u[1] == null || integer(u[1], "city_id") != integer(body, "city_id")) {
                errors.put(field == null ? "area_id" : str(field, "field_name"), "Please choose an area");
            }
        }
    }

    /** Stores an address body under a customer (new when existing is null) and fills coordinates, post code and names. */
    private static JsonObject saveAddress(StubCountry c, JsonObject me, JsonObject body, JsonObject existing) {
        JsonObject a = existing != null ? existing : obj("id", c.nextId++);
        copyFields(body, a);
        fillAddress(c, a);
        if (existing == null) {
            me.getAsJsonArray("addresses").add(a);
        }
        return a;
    }

    /** Coordinates, zone or area, post code and district of a stored address, from its area or street. */
    private static void fillAddress(StubCountry c, JsonObject a) {
        a.addProperty("city_id", integer(a, "city_id"));
        a.addProperty("area_id", integer(a, "area_id"));
        if (c.polygons()) {
            a.addProperty("latitude", num(a, "latitude"));
            a.addProperty("longitude", num(a, "longitude"));
            JsonObject zone = c.zoneAt(num(a, "latitude"), num(a, "longitude"));
            a.addProperty("area_id", zone == null ? 0 : integer(zone, "id"));
        } else {
            JsonObject[] u = c.unit(integer(a, "area_id"));
            a.add("latitude", u[0].get("latitude"));
            a.add("longitude", u[0].get("longitude"));
            a.addProperty("post_code", str(u[0], "post_code"));
            a.addProperty("district_id", integer(u[1], "id"));
        }
    }

    /** An address as the app reads it: ids, coordinates, both post code keys, names under the form's picker fields. */
    private static JsonObject addressOut(StubCountry c, JsonObject a, JsonObject vendor) {
        JsonObject o = a.deepCopy();
        JsonObject city = c.city(integer(a, "city_id"));
        List<String> parts = new ArrayList<>();
        for (String k : new String[] {"address_line1", "address_line2", "house_flat"}) {
            if (str(a, k) != null && !str(a, k).isEmpty()) {
                parts.add(str(a, k));
            }
        }
        String[][] pickers = {{"city", str(city, "name")}, {"district", null}, {"area", null}};
        if (!c.polygons()) {
            JsonObject[] u = c.unit(integer(a, "area_id"));
            pickers[1][1] = str(u[1], "name");
            pickers[2][1] = str(u[0], "name");
            parts.add(str(u[0], "name"));
        }
        parts.add(str(city, "name"));
        for (String[] p : pickers) {
            JsonObject field = formElement(c, p[0]);
            if (field != null && p[1] != null) {
                o.addProperty(str(field, "field_name"), p[1]);
            }
        }
        if (c.polygons() && str(o, "post_code") == null) {
            JsonObject near = c.nearestAddress(num(a, "latitude"), num(a, "longitude"), 0.5);
            o.addProperty("post_code", near == null ? "" : str(near, "post_code"));
        }
        o.addProperty("postcode", str(o, "post_code"));
        o.addProperty("formatted_customer_address", String.join(", ", parts));
        o.addProperty("is_delivery_available", vendor == null || c.delivers(vendor, addressUnits(c, a)));
        return o;
    }

    private static Set<Integer> addressUnits(StubCountry c, JsonObject a) {
        return c.polygons() ? c.location(null, str(a, "latitude"), str(a, "longitude")) : c.location(str(a, "area_id"), null, null);
    }

    private static JsonObject address(StubCountry c, JsonObject me, int id) {
        for (JsonElement e : arr(me, "addresses")) {
            if (integer(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        throw missing("The address does not exist");
    }

    private Reply addressBook(Req r) {
        StubCountry c = r.c;
        JsonObject me = user(r);
        int id = parseInt(r.seg(2));
        if (r.method.equals("GET")) {
            JsonObject vendor = r.q.containsKey("vendor_id") ? c.vendor(qi(r, "vendor_id")) : null;
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : arr(me, "addresses")) {
                out.add(addressOut(c, e.getAsJsonObject(), vendor));
            }
            return page(out, 0, 0);
        } else if (r.method.equals("DELETE")) {
            me.getAsJsonArray("addresses").remove(address(c, me, id));
            return done();
        }
        JsonObject existing = r.method.equals("PUT") ? address(c, me, id) : null;
        JsonObject merged = existing == null ? r.body : existing.deepCopy();
        if (existing != null) {
            copyFields(r.body, merged);
        }
        Map<String, String> errors = new LinkedHashMap<>();
        validateAddress(c, merged, errors);
        throwErrors(errors);
        return data(addressOut(c, saveAddress(c, me, r.body, existing), null));
    }

    // ---- reviews ----

    private Reply reviews(Req r) {
        anyToken(r);
        int vendorId = qi(r, "vendor_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : r.c.reviews) {
            if (integer(o, "vendor_id") == vendorId) {
                list.add(obj("customer_name", str(o, "customer_name"), "comment", str(o, "comment"), "rating", num(o, "rating"),
                        "title", str(o, "title"), "date", str(o, "date")));
            }
        }
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "date")).reversed());
        return page(list, qi(r, "offset"), r.q.containsKey("limit") ? qi(r, "limit") : 10);
    }

    private Reply postReview(Req r) {
        JsonObject me = user(r);
        JsonObject v = r.c.vendor(integer(r.body, "vendor_id"));
        if (v == null) {
            throw notFound("The restaurant");
        }
        int rating = integer(r.body, "rating");
        Map<String, String> errors = new LinkedHashMap<>();
        if (rating < 1 || rating > 5) {
            errors.put("rating", "Please rate from 1 to 5 stars");
        }
        throwErrors(errors);
        String name = str(r.body, "customer_name");
        r.c.reviews.add(obj("vendor_id", integer(v, "id"), "customer_id", integer(me, "id"),
                "customer_name", name == null || name.isEmpty() ? str(me, "first_name") : name, "rating", rating,
                "title", str(r.body, "title"), "comment", str(r.body, "comment"), "date", r.c.today().toString()));
        return json(200, obj("status_code", 201));
    }

    // ---- orders ----

    private Reply orders(Req r) {
        StubCountry c = r.c;
        String sub = r.seg(1);
        if (sub.equals("calculate")) {
            return data(c.calculate(r.body, optionalUser(r)));
        } else if (sub.equals("reorder")) {
            JsonObject me = user(r);
            Set<Integer> units = c.location(r.q.get("area_id"), r.q.get("latitude"), r.q.get("longitude"));
            List<JsonObject> list = new ArrayList<>();
            for (int i = c.orders.size() - 1; i >= 0; i--) {
                JsonObject o = c.orders.get(i);
                if (integer(o, "customer_id") == integer(me, "id") && !"replaced".equals(str(o, "status"))
                        && !"pending_payment".equals(str(o, "status"))) {
                    list.add(c.reorderView(o, units));
                }
            }
            return page(list, qi(r, "offset"), qi(r, "limit"));
        } else if (sub.equals("guest_order")) {
            anyToken(r);
            JsonObject me = customerById(c, integer(r.body, "customer_id"));
            if (me == null || !String.valueOf(str(r.body, "customer_mail")).equalsIgnoreCase(str(me, "email"))) {
                throw fail(422, "ApiInvalidCustomerException", "The guest customer is not valid");
            }
            return data(placeOrder(c, me, r.body));
        } else if (sub.isEmpty() && r.method.equals("POST")) {
            return data(placeOrder(c, user(r), r.body));
        } else if (r.seg(2).equals("payment")) {
            JsonObject o = orderByCode(c, sub);
            return data(obj("id", o.has("payment_id") ? integer(o, "payment_id") : 0, "status", payStatus(o)));
        }
        throw noEndpoint();
    }

    private static JsonObject orderByCode(StubCountry c, String code) {
        for (JsonObject o : c.orders) {
            if (code.equals(str(o, "code"))) {
                return o;
            }
        }
        throw missing("The order " + code + " does not exist");
    }

    private static String payStatus(JsonObject o) {
        String s = str(o, "payment_status");
        return "paid".equals(s) || "not_required".equals(s) ? "successful" : "canceled".equals(s) ? "canceled" : "error";
    }

    private JsonObject placeOrder(StubCountry c, JsonObject me, JsonObject body) {
        JsonObject calc = c.calculate(body, me);
        JsonObject vc = calc.getAsJsonArray("vendorCart").get(0).getAsJsonObject();
        JsonObject v = c.vendor(integer(vc, "vendor_id"));
        boolean delivery = !"pickup".equals(str(body, "expedition_type"));
        JsonObject payType = null;
        for (JsonElement e : arr(common, "payment_types")) {
            if (integer(e.getAsJsonObject(), "id") == integer(body, "payment_type_id")) {
                payType = e.getAsJsonObject();
            }
        }
        if (payType == null || !contains(arr(v, "payment"), str(payType, "code"))) {
            throw fail(422, "ApiPaymentTypeNotAllowedException", "Please choose a payment method " + str(v, "name") + " accepts");
        }
        if (!c.isOpen(v)) {
            throw fail(422, "ApiVendorClosedException", str(v, "name") + " is closed at the moment");
        }
        JsonObject addr = null;
        if (delivery) {
            addr = address(c, me, integer(body, "customer_address_id"));
            Set<Integer> units = c.location(body.getAsJsonObject("location"));
            if (!c.delivers(v, units != null ? units : addressUnits(c, addr))) {
                throw fail(422, "ApiVendorNotDeliveringException", str(v, "name") + " does not deliver to this address");
            }
            if (num(vc, "minimum_order_amount_difference") > 0 && "deny_bellow_minimum".equals(str(c.config, "minimum_order_value"))) {
                throw fail(422, "ApiMinimumOrderValueNotReachedException", "The minimum order value of " + str(v, "name") + " is "
                        + str(c.config, "currency_symbol") + " " + (long) num(v, "minimum_order_amount"));
            }
        }
        JsonObject g = null;
        if (str(body, "group_code") != null) {
            g = openGroup(c, str(body, "group_code"));
            if (!String.valueOf(str(body, "owner_code")).equals(str(g, "owner_code"))) {
                throw fail(403, "ApiInvalidOwnerCodeException", "Only the owner can order for the group");
            }
            if (integer(body, "group_order_version") != integer(g, "version")) {
                throw fail(422, "ApiGroupOrderOutdatedException", "Someone in your group changed their order, please check the basket");
            }
        }
        double expected = num(body, "expected_total_amount");
        if (expected > 0 && Math.abs(expected - num(calc, "total_value")) > 0.01) {
            throw fail(422, "ApiExpectedTotalAmountMismatchException", "The basket total has changed, please review your order");
        }
        if (str(body, "outdated_order_code") != null) {
            for (JsonObject o : c.orders) {
                if (str(body, "outdated_order_code").equals(str(o, "code")) && integer(o, "customer_id") == integer(me, "id")
                        && !"paid".equals(str(o, "payment_status"))) {
                    o.addProperty("status", "replaced");
                }
            }
        }
        String pay = str(payType, "code");
        int id = c.nextId++;
        JsonObject order = obj("id", id, "code", c.code.toUpperCase(Locale.ROOT) + "-" + (100000 + id), "customer_id", integer(me, "id"),
                "vendor_id", integer(v, "id"), "date", c.today().toString(), "status", pay.equals("cod") ? "confirmed" : "pending_payment",
                "payment_type", pay, "payment_status", pay.equals("cod") ? "not_required" : "pending", "expedition_type", delivery ? "delivery" : "pickup",
                "customer_address_id", addr == null ? null : integer(addr, "id"), "total_value", num(calc, "total_value"),
                "products", arr(body, "products").deepCopy(), "voucher", arr(body, "vouchers").size() > 0 ? arr(body, "vouchers").get(0).getAsString() : null,
                "customer_comment", str(body, "customer_comment"), "group_code", g == null ? null : str(g, "group_code"),
                "request", body.deepCopy(), "calculation", calc);
        c.orders.add(order);
        if (g != null) {
            g.addProperty("status", "ordered");
        }
        int count = 0;
        for (JsonObject o : c.orders) {
            count += integer(o, "customer_id") == integer(me, "id") && !"replaced".equals(str(o, "status")) ? 1 : 0;
        }
        JsonObject out = obj("code", str(order, "code"), "total_value", num(calc, "total_value"), "delivery_fee", num(calc, "delivery_fee"),
                "gross_profit", round2(num(calc, "subtotal_after_discount") * 0.15),
                "expected_delivery_duration", integer(v, delivery ? "minimum_delivery_time" : "minimum_pickup_time"),
                "number_of_orders", count, "customer", customerMap(me));
        if (pay.equals("adyen_hpp")) {
            out.addProperty("external_payment_url", url(c.code) + "/payment-gateway/hpp?order=" + str(order, "code"));
        }
        return out;
    }

    // ---- card payments (billing stand-in) ----

    private Reply payments(Req r) {
        StubCountry c = r.c;
        if (!r.seg(1).equals("adyen")) {
            throw noEndpoint();
        }
        if (r.seg(2).equals("cards")) {
            JsonObject me = user(r);
            if (r.method.equals("DELETE")) {
                for (JsonElement e : arr(me, "cards")) {
                    if (integer(e.getAsJsonObject(), "id") == parseInt(r.seg(3))) {
                        me.getAsJsonArray("cards").remove(e);
                        return done();
                    }
                }
                throw missing("The card does not exist");
            }
            List<JsonObject> cards = new ArrayList<>();
            for (JsonElement e : arr(me, "cards")) {
                JsonObject card = e.getAsJsonObject().deepCopy();
                card.addProperty("cvc", "");
                cards.add(card);
            }
            return page(cards, 0, 0);
        }
        if (!r.seg(2).startsWith("payment_one_click")) {
            throw noEndpoint();
        }
        boolean guest = r.seg(2).equals("payment_one_click_guest");
        JsonObject me = guest ? customerById(c, integer(r.body, "customer_id")) : user(r);
        if (guest) {
            anyToken(r);
        }
        JsonObject o = orderByCode(c, String.valueOf(str(r.body, "order_code")));
        if (me == null || integer(o, "customer_id") != integer(me, "id")
                || (guest && !String.valueOf(str(r.body, "customer_email")).equalsIgnoreCase(str(me, "email")))) {
            throw missing("The order " + str(o, "code") + " does not exist");
        }
        if ("paid".equals(str(o, "payment_status"))) {
            throw fail(422, "ApiOrderAlreadyPaidException", "The order is already paid");
        }
        if (!"adyen".equals(str(o, "payment_type"))) {
            throw fail(422, "ApiPaymentTypeMismatchException", "The order is not paid by card");
        }
        if (Math.abs(num(r.body, "amount") - num(o, "total_value")) > 0.01) {
            throw fail(422, "ApiPaymentAmountMismatchException", "The amount does not match the order total");
        }
        String encrypted = str(r.body, "encrypted_payment_data");
        String cardId = str(r.body, "credit_card_id");
        boolean known = false;
        for (JsonElement e : arr(me, "cards")) {
            known |= String.valueOf(integer(e.getAsJsonObject(), "id")).equals(cardId);
        }
        if ((cardId != null && !known) || (cardId == null && encrypted == null)) {
            throw fail(422, "ApiPaymentDataMissingException", "Please enter your card details");
        }
        int payId = c.nextId++;
        o.addProperty("payment_id", payId);
        JsonObject result;
        if (!mCardsPay) {
            result = obj("id", payId, "status", "refused");
            o.addProperty("payment_status", "refused");
        } else if (mThreeDSecure) {
            String action = url(c.code) + "/payment-gateway/3ds";
            result = obj("id", payId, "status", "3d-secure", "customer_security_check_form", "<html><body><form method=\"GET\" action=\"" + action
                    + "\"><input type=\"hidden\" name=\"order\" value=\"" + str(o, "code") + "\"/><input type=\"submit\" value=\"Continue to your bank\"/>"
                    + "</form><script>document.forms[0].submit();</script></body></html>");
            o.addProperty("payment_status", "3ds_pending");
        } else {
            result = obj("id", payId, "status", "successful");
            settle(c, o, "paid");
        }
        if (mCardsPay && encrypted != null && bool(r.body, "is_credit_card_store_active") && !guest) {
            me.getAsJsonArray("cards").add(card(c, encrypted));
        }
        c.payments.add(obj("id", payId, "order_code", str(o, "code"), "amount", num(r.body, "amount"), "status", str(result, "status"),
                "card_id", cardId, "stored", bool(r.body, "is_credit_card_store_active")));
        return data(result);
    }

    /** A stored card from the payment data; readable JSON (plain or base64) gives its number and expiry. */
    private static JsonObject card(StubCountry c, String encrypted) {
        JsonObject plain = new JsonObject();
        for (String s : new String[] {encrypted, encrypted.substring(encrypted.lastIndexOf('$') + 1)}) {
            try {
                plain = JsonParser.parseString(s.trim().startsWith("{") ? s : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                break;
            } catch (RuntimeException ignored) {
                // not readable: an opaque client-side encrypted blob
            }
        }
        String number = String.valueOf(str(plain, "number"));
        return obj("id", c.nextId++, "brand", number.startsWith("4") ? "visa" : number.startsWith("5") ? "mc" : "card",
                "expiry_month", integer(plain, "expiryMonth"), "expiry_year", integer(plain, "expiryYear"),
                "holder_name", str(plain, "holderName"), "number", number.length() >= 4 ? number.substring(number.length() - 4) : "");
    }

    private static void settle(StubCountry c, JsonObject o, String status) {
        o.addProperty("payment_status", status);
        if ("paid".equals(status)) {
            o.addProperty("status", "confirmed");
        }
    }

    /** The payment provider's hosted page, 3-D Secure page and their completion URLs (WebView pages). */
    private Reply gateway(Req r) {
        StubCountry c = r.c;
        JsonObject o = orderByCode(c, String.valueOf(r.q.get("order")));
        String base = url(c.code) + "/payment-gateway/";
        String code = str(o, "code");
        String amount = str(c.config, "currency_symbol") + " " + String.format(Locale.ROOT, "%.2f", num(o, "total_value"));
        switch (r.seg(1)) {
            case "hpp":
                return html("Pay " + amount + " for order " + code, "<p><a id=\"pay\" href=\"" + base + "complete-web-flow-payment?order=" + code
                        + "&result=ok\">Pay now</a></p><p><a id=\"cancel\" href=\"" + base + "complete-web-flow-payment?order=" + code
                        + "&result=cancel\">Cancel</a></p>");
            case "3ds":
                return html("Confirm " + amount + " with your bank", "<p><a id=\"authorize\" href=\"" + base + "3d-secure-complete-redirect?order="
                        + code + "&result=ok\">Authorize</a></p><p><a id=\"cancel\" href=\"" + base + "3d-secure-complete-redirect?order=" + code
                        + "&result=cancel\">Cancel</a></p>");
            case "complete-web-flow-payment":
            case "3d-secure-complete-redirect": {
                boolean ok = "ok".equals(r.q.get("result"));
                String status = !ok ? "canceled" : mCardsPay ? "paid" : "refused";
                if (!"paid".equals(str(o, "payment_status"))) {
                    if (!o.has("payment_id")) {
                        o.addProperty("payment_id", c.nextId++);
                    }
                    settle(c, o, status);
                    c.payments.add(obj("order_code", code, "amount", num(o, "total_value"), "status", status, "page", r.seg(1)));
                }
                return html("Payment " + str(o, "payment_status"), "<p>You can return to the app.</p>");
            }
            default:
                throw fail(404, "ApiNotFoundException", "No such page");
        }
    }

    // ---- group orders ----

    private JsonObject group(StubCountry c, String code) {
        for (JsonObject g : c.groups) {
            if (str(g, "group_code").equalsIgnoreCase(code)) {
                return g;
            }
        }
        throw missing("The group order " + code + " does not exist");
    }

    private JsonObject openGroup(StubCountry c, String code) {
        JsonObject g = group(c, code);
        if (!"open".equals(str(g, "status")) || c.now().toEpochSecond() >= (long) num(g, "expires_at")) {
            throw fail(422, "ApiGroupClosedException", "The group order is closed");
        }
        return g;
    }

    private JsonObject groupView(StubCountry c, JsonObject g, JsonObject participant, boolean owner) {
        return obj("group_code", str(g, "group_code"), "group_name", str(g, "group_name"), "owner_code", owner ? str(g, "owner_code") : null,
                "user_code", str(participant, "user_code"), "deeplink", str(g, "deeplink"),
                "landing_page", url(c.code) + "/group/" + str(g, "group_code"), "expires_at", (long) num(g, "expires_at"));
    }

    private JsonObject participant(JsonObject g, String userCode) {
        for (JsonElement e : arr(g, "participants")) {
            if (str(e.getAsJsonObject(), "user_code").equals(userCode)) {
                return e.getAsJsonObject();
            }
        }
        throw missing("You are not part of this group order");
    }

    private Reply groups(Req r) {
        StubCountry c = r.c;
        anyToken(r);
        if (r.seg(1).isEmpty()) {
            JsonObject v = c.vendor(integer(r.body, "vendor_id"));
            if (v == null) {
                throw notFound("The restaurant");
            }
            String name = String.valueOf(str(r.body, "user_name"));
            JsonObject owner = obj("user_code", random(8), "user_name", name, "owner", true, "products", new JsonArray());
            JsonArray people = new JsonArray();
            people.add(owner);
            JsonObject g = obj("group_code", random(6), "group_name", name + "'s group at " + str(v, "name"), "owner_code", random(10),
                    "vendor_id", integer(v, "id"), "vendor_name", str(v, "name"), "deeplink", str(r.body, "deeplink"),
                    "expires_at", c.now().plusHours(2).toEpochSecond(), "status", "open", "version", 1, "participants", people);
            c.groups.add(g);
            return data(groupView(c, g, owner, true));
        }
        String sub = r.seg(2);
        if (sub.equals("cart")) {
            JsonObject g = openGroup(c, r.seg(1));
            if (!String.valueOf(r.q.get("owner_code")).equals(str(g, "owner_code"))) {
                throw fail(403, "ApiInvalidOwnerCodeException", "Only the owner can see the group basket");
            }
            JsonArray products = new JsonArray();
            for (JsonElement e : arr(g, "participants")) {
                JsonObject p = e.getAsJsonObject();
                for (JsonElement l : arr(p, "products")) {
                    JsonObject line = l.getAsJsonObject().deepCopy();
                    line.addProperty("vendor_id", integer(g, "vendor_id"));
                    line.addProperty("group_order_user_code", str(p, "user_code"));
                    line.addProperty("group_order_user_name", str(p, "user_name"));
                    products.add(line);
                }
            }
            return data(obj("group_order_version", integer(g, "version"), "products", products));
        }
        if (r.method.equals("DELETE")) {
            JsonObject g = group(c, r.seg(1));
            if (r.seg(3).equals(str(g, "owner_code"))) {
                g.addProperty("status", "abandoned");
            } else {
                openGroup(c, r.seg(1));
                g.getAsJsonArray("participants").remove(participant(g, r.seg(3)));
                g.addProperty("version", integer(g, "version") + 1);
            }
            return done();
        }
        JsonObject g = openGroup(c, r.seg(1));
        if (r.seg(4).equals("cart")) {
            JsonObject p = participant(g, r.seg(3));
            for (JsonElement e : arr(r.body, "products")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject v = c.vendor(integer(g, "vendor_id"));
                if ((line.has("vendor_id") && integer(line, "vendor_id") != integer(g, "vendor_id")) || c.variation(v, integer(line, "variation_id")) == null) {
                    throw fail(422, "ApiProductNotAvailableException", "The group orders from " + str(g, "vendor_name") + " only");
                }
            }
            p.add("products", arr(r.body, "products").deepCopy());
            g.addProperty("version", integer(g, "version") + 1);
            return done();
        }
        JsonObject joiner = obj("user_code", random(8), "user_name", String.valueOf(str(r.body, "user_name")), "owner", false,
                "products", new JsonArray());
        g.getAsJsonArray("participants").add(joiner);
        g.addProperty("version", integer(g, "version") + 1);
        return data(groupView(c, g, joiner, false));
    }

    // ---- social login (accepts the Facebook stand-in's token) ----

    private Reply socialLogin(Req r) {
        StubCountry c = r.c;
        anyToken(r);
        JsonObject fb = common.getAsJsonObject("facebook");
        if (!"facebook".equals(str(r.body, "platform")) || !str(fb, "token").equals(str(r.body, "social_token"))) {
            throw fail(422, "ApiSocialLoginFailedException", "Facebook did not confirm this login");
        }
        JsonObject me = customerByEmail(c, str(fb, "email"));
        if (me != null && !bool(me, "facebook") && !bool(me, "is_guest")) {
            throw fail(422, "ApiSocialUnverifiedAccountException", "This e-mail already has an account with a password");
        }
        if (me == null) {
            me = newCustomer(c);
        }
        for (String k : new String[] {"email", "first_name", "last_name"}) {
            me.add(k, fb.get(k));
        }
        me.addProperty("facebook", true);
        me.addProperty("is_guest", false);
        JsonObject out = customerMap(me);
        out.add("token", issue(c, me, null));
        return data(out);
    }
}
