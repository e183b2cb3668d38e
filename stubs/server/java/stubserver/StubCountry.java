// Test stand-in of the app's server: one country's seed data and the work done on it (areas, vendors, menus, carts).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Seed data of one country (stubs/server/data/CODE.json) with live state kept in the same objects. */
final class StubCountry {
    final String code;
    final StubServer server;
    final JsonObject seed;
    final JsonObject config;
    final List<JsonObject> customers = new ArrayList<>();
    final List<JsonObject> orders = new ArrayList<>();
    final List<JsonObject> reviews = new ArrayList<>();
    final List<JsonObject> groups = new ArrayList<>();
    final List<JsonObject> payments = new ArrayList<>();
    final List<JsonObject> mails = new ArrayList<>();
    int nextId = 1000;

    StubCountry(StubServer server, String code) {
        this.server = server;
        this.code = code;
        seed = load("data/" + code + ".json");
        config = seed.getAsJsonObject("configuration");
        if (!config.has("adyen_encryption_public_key")) {
            config.add("adyen_encryption_public_key", server.common.get("adyen_encryption_public_key"));
        }
        for (String k : new String[] {"customers", "orders", "reviews"}) {
            List<JsonObject> list = k.equals("customers") ? customers : k.equals("orders") ? orders : reviews;
            for (JsonElement e : arr(seed, k)) {
                list.add(e.getAsJsonObject());
            }
        }
    }

    static JsonObject load(String resource) {
        try (InputStreamReader in = new InputStreamReader(
                StubCountry.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    // ---- small JSON helpers shared with StubServer ----

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static double num(JsonObject o, String k) {
        try {
            String s = str(o, k);
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int integer(JsonObject o, String k) {
        return (int) num(o, k);
    }

    static boolean bool(JsonObject o, String k) {
        return "true".equalsIgnoreCase(str(o, k));
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) kv[i], v.toString());
            }
        }
        return o;
    }

    static StubServer.Fail fail(int http, String type, String message) {
        return new StubServer.Fail(http, type, message);
    }

    // ---- time ----

    ZoneId zone() {
        return ZoneId.of(str(config, "timezone"));
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(server.clock.withZone(zone()));
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    /** Minutes until "HH:mm-HH:mm" opens, 0 when open now; "24:00" ends the day, an end before the start runs past midnight. */
    int minutesUntilOpen(String hours) {
        if (hours == null || !hours.contains("-")) {
            return -1;
        }
        String[] p = hours.split("-");
        int start = minutes(p[0]);
        int end = minutes(p[1]);
        LocalTime t = now().toLocalTime();
        int m = t.getHour() * 60 + t.getMinute();
        boolean open = start < end ? m >= start && m < end : m >= start || m < end;
        return open ? 0 : (start - m + 1440) % 1440;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    boolean isOpen(JsonObject vendor) {
        return minutesUntilOpen(str(vendor, "hours")) == 0;
    }

    // ---- cities, areas, zones, addresses ----

    JsonObject city(int id) {
        for (JsonElement e : arr(seed, "cities")) {
            if (integer(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    boolean polygons() {
        return "polygon".equals(str(config, "location_group_type"));
    }

    /** Top-level areas of a city (districts with their sub-areas), or the delivery zones of a polygon country. */
    List<JsonObject> areas(int cityId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(seed, polygons() ? "zones" : "areas")) {
            JsonObject a = e.getAsJsonObject();
            if (cityId <= 0 || integer(a, "city_id") == cityId) {
                out.add(areaView(a, null));
            }
        }
        return out;
    }

    /** The Area JSON the app parses; a sub-area carries its district as parent. */
    JsonObject areaView(JsonObject a, JsonObject parent) {
        JsonObject city = city(integer(parent != null ? parent : a, "city_id"));
        JsonObject o = obj("id", integer(a, "id"), "name", str(a, "name"), "city_id", integer(city, "id"), "city", str(city, "name"),
                "post_code", str(a, "post_code"), "latitude", a.get("latitude"), "longitude", a.get("longitude"),
                "area_id", integer(parent != null ? parent : a, "id"), "district", parent != null ? str(parent, "name") : str(a, "name"));
        if (a.has("polygon")) {
            double[] c = centre(a.getAsJsonArray("polygon"));
            o.addProperty("latitude", round6(c[0]));
            o.addProperty("longitude", round6(c[1]));
        }
        if (a.has("sub_areas")) {
            JsonArray subs = new JsonArray();
            for (JsonElement s : a.getAsJsonArray("sub_areas")) {
                subs.add(areaView(s.getAsJsonObject(), a));
            }
            o.add("sub_areas", subs);
        }
        return o;
    }

    private static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    /** Sub-area (or zone) by id, with its district in [1]; null when unknown. */
    JsonObject[] unit(int id) {
        for (JsonElement e : arr(seed, "zones")) {
            if (integer(e.getAsJsonObject(), "id") == id) {
                return new JsonObject[] {e.getAsJsonObject(), null};
            }
        }
        for (JsonElement e : arr(seed, "areas")) {
            JsonObject d = e.getAsJsonObject();
            if (integer(d, "id") == id) {
                return new JsonObject[] {d, null};
            }
            for (JsonElement s : arr(d, "sub_areas")) {
                if (integer(s.getAsJsonObject(), "id") == id) {
                    return new JsonObject[] {s.getAsJsonObject(), d};
                }
            }
        }
        return null;
    }

    JsonObject seededAddress(int id) {
        for (JsonElement e : arr(seed, "addresses")) {
            if (integer(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    static boolean inPolygon(JsonArray poly, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = poly.get(i).getAsJsonArray().get(0).getAsDouble(), xi = poly.get(i).getAsJsonArray().get(1).getAsDouble();
            double yj = poly.get(j).getAsJsonArray().get(0).getAsDouble(), xj = poly.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    static double[] centre(JsonArray poly) {
        double lat = 0, lng = 0;
        for (JsonElement p : poly) {
            lat += p.getAsJsonArray().get(0).getAsDouble();
            lng += p.getAsJsonArray().get(1).getAsDouble();
        }
        return new double[] {lat / poly.size(), lng / poly.size()};
    }

    /** Nearest sub-area of an area country within maxKm: {sub-area, district}, or null. */
    JsonObject[] nearestArea(double lat, double lng, double maxKm) {
        JsonObject[] best = null;
        double bestKm = maxKm;
        for (JsonElement e : arr(seed, "areas")) {
            JsonObject d = e.getAsJsonObject();
            for (JsonElement s : arr(d, "sub_areas")) {
                JsonObject a = s.getAsJsonObject();
                double k = km(lat, lng, num(a, "latitude"), num(a, "longitude"));
                if (k < bestKm) {
                    bestKm = k;
                    best = new JsonObject[] {a, d};
                }
            }
        }
        return best;
    }

    JsonObject nearestAddress(double lat, double lng, double maxKm) {
        JsonObject best = null;
        double bestKm = maxKm;
        for (JsonElement e : arr(seed, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            double k = km(lat, lng, num(a, "latitude"), num(a, "longitude"));
            if (k < bestKm) {
                bestKm = k;
                best = a;
            }
        }
        return best;
    }

    JsonObject zoneAt(double lat, double lng) {
        for (JsonElement e : arr(seed, "zones")) {
            if (inPolygon(e.getAsJsonObject().getAsJsonArray("polygon"), lat, lng)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A seeded street address as the app's Area; details add coordinates, a search row names its details id instead. */
    JsonObject addressView(JsonObject a, boolean details) {
        JsonObject city = city(integer(a, "city_id"));
        JsonObject zone = zoneAt(num(a, "latitude"), num(a, "longitude"));
        String line = str(a, "street") + " " + str(a, "house_number");
        String formatted = line + ", " + str(a, "district") + ", " + str(city, "name") + " " + str(a, "post_code");
        JsonObject o = obj("id", integer(a, "id"), "name", line, "street", str(a, "street"), "house_number", str(a, "house_number"),
                "district", str(a, "district"), "post_code", str(a, "post_code"), "city", str(city, "name"), "city_id", integer(city, "id"),
                "area_id", zone == null ? 0 : integer(zone, "id"), "formatted_address", formatted,
                "short_formatted_address", line + ", " + str(a, "district"));
        if (details) {
            o.add("latitude", a.get("latitude"));
            o.add("longitude", a.get("longitude"));
        } else {
            o.addProperty("extended_details_id", "ed-" + integer(a, "id"));
        }
        return o;
    }

    /** Delivery units (sub-area or zone ids) a query's area_id, or latitude and longitude, stand for; null when it names none. */
    Set<Integer> location(String areaId, String latitude, String longitude) {
        Set<Integer> units = new HashSet<>();
        int id = parseInt(areaId);
        if (id > 0) {
            JsonObject[] u = unit(id);
            JsonObject address = seededAddress(id);
            if (u != null) {
                units.add(id);
                for (JsonElement s : arr(u[0], "sub_areas")) {
                    units.add(integer(s.getAsJsonObject(), "id"));
                }
            } else if (address != null) {
                return location(null, str(address, "latitude"), str(address, "longitude"));
            } else {
                throw new StubServer.Fail(404, obj("status_code", 404, "data", obj("message", "The selected area does not exist",
                        "developer_message", "ApiObjectDoesNotExistException: no area with area_id " + id,
                        "exception_type", "ApiObjectDoesNotExistException")));
            }
            return units;
        }
        double lat = parseDouble(latitude), lng = parseDouble(longitude);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return null;
        }
        if (polygons()) {
            JsonObject zone = zoneAt(lat, lng);
            if (zone != null) {
                units.add(integer(zone, "id"));
            }
        } else {
            JsonObject[] near = nearestArea(lat, lng, 10);
            if (near != null) {
                units.add(integer(near[0], "id"));
            }
        }
        return units;
    }

    /** The location object of a cart ({"location_type":"area","area_id"} or {"location_type":"polygon",latitude,longitude}). */
    Set<Integer> location(JsonObject loc) {
        if (loc == null) {
            return null;
        }
        return "area".equals(str(loc, "location_type")) ? location(str(loc, "area_id"), null, null)
                : location(null, str(loc, "latitude"), str(loc, "longitude"));
    }

    static int parseInt(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double parseDouble(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // ---- vendors ----

    List<JsonObject> vendors() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(seed, "vendors")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    JsonObject vendor(int id) {
        for (JsonObject v : vendors()) {
            if (integer(v, "id") == id) {
                return v;
            }
        }
        return null;
    }

    boolean delivers(JsonObject vendor, Set<Integer> units) {
        if (units == null) {
            return true;
        }
        for (JsonElement e : arr(vendor, "delivers")) {
            if (units.contains(e.getAsInt())) {
                return true;
            }
        }
        return false;
    }

    private static final Set<String> INTERNAL = new HashSet<>(java.util.Arrays.asList(
            "payment", "delivers", "hours", "groups", "menus", "discounts", "pickup", "city_id"));

    /** Vendor JSON as the app parses it; full adds menus and deals. payFilter: payment codes the app asked for (null: all). */
    JsonObject vendorView(JsonObject v, Set<String> payFilter, boolean full) {
        JsonObject o = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> e : v.entrySet()) {
            if (!INTERNAL.contains(e.getKey())) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonObject city = city(integer(v, "city_id"));
        o.add("city", obj("id", integer(city, "id"), "name", str(city, "name")));
        int count = 0;
        double sum = 0;
        for (JsonObject r : reviews) {
            if (integer(r, "vendor_id") == integer(v, "id")) {
                count++;
                sum += num(r, "rating");
            }
        }
        o.addProperty("rating", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
        o.addProperty("review_number", count);
        JsonArray pays = new JsonArray();
        for (JsonElement p : arr(server.common, "payment_types")) {
            String c = str(p.getAsJsonObject(), "code");
            if (contains(arr(v, "payment"), c) && (payFilter == null || payFilter.contains(c))) {
                pays.add(p.deepCopy());
            }
        }
        o.add("payment_types", pays);
        if (full) {
            o.add("menus", menusView(v));
            o.add("discounts", deals(v));
        }
        return o;
    }

    static boolean contains(JsonArray a, String s) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** Deals of a vendor that have not ended. */
    JsonArray deals(JsonObject v) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(v, "discounts")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            String end = str(d, "end_date");
            if (end == null || !LocalDate.parse(end).isBefore(today())) {
                d.addProperty("vendor_id", integer(v, "id"));
                d.addProperty("file_name", "deal_" + integer(d, "id"));
                out.add(d);
            }
        }
        return out;
    }

    JsonObject metadata(JsonObject v, Set<Integer> units) {
        int wait = minutesUntilOpen(str(v, "hours"));
        String hours = str(v, "hours");
        JsonObject m = obj("has_discount", deals(v).size() > 0, "is_delivery_available", wait == 0 && delivers(v, units),
                "is_pickup_available", wait == 0 && bool(v, "pickup"),
                "opening_times", "00:00-24:00".equals(hours) ? "Open 24 hours" : "Daily " + hours, "timezone", str(config, "timezone"));
        if (arr(seed, "events").size() > 0) {
            m.add("events", arr(seed, "events").deepCopy());
        }
        return obj("id", integer(v, "id"), "metadata", m);
    }

    /** A variation found in a vendor's menus: {menu, category, product, variation}. */
    JsonObject[] variation(JsonObject v, int variationId) {
        for (JsonElement m : arr(v, "menus")) {
            for (JsonElement c : arr(m.getAsJsonObject(), "menu_categories")) {
                for (JsonElement p : arr(c.getAsJsonObject(), "products")) {
                    for (JsonElement pv : arr(p.getAsJsonObject(), "product_variations")) {
                        if (integer(pv.getAsJsonObject(), "id") == variationId) {
                            return new JsonObject[] {m.getAsJsonObject(), c.getAsJsonObject(), p.getAsJsonObject(), pv.getAsJsonObject()};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Vendor owning a variation id. */
    JsonObject vendorOfVariation(int variationId) {
        for (JsonObject v : vendors()) {
            if (variation(v, variationId) != null) {
                return v;
            }
        }
        return null;
    }

    /** Price of a variation after the product, category or menu deals of its vendor. */
    double dealPrice(JsonObject v, JsonObject[] found) {
        double price = num(found[3], "price");
        for (JsonElement e : deals(v)) {
            JsonObject d = e.getAsJsonObject();
            String type = str(d, "condition_type");
            int target = integer(d, "condition_object");
            int idx = "productvariation".equals(type) ? 3 : "product".equals(type) ? 2 : "menucategory".equals(type) ? 1 : "menu".equals(type) ? 0 : -1;
            if (idx >= 0 && integer(found[idx], "id") == target) {
                price = "percentage".equals(str(d, "discount_type")) ? price * (1 - num(d, "discount_amount") / 100)
                        : Math.max(0, price - num(d, "discount_amount"));
            }
        }
        return round2(price);
    }

    /** Choice groups of a variation ("choices" or "toppings"), resolved from the vendor's named groups. */
    List<JsonObject> groupsOf(JsonObject v, JsonObject variation, String kind) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject named = v.getAsJsonObject("groups");
        for (JsonElement e : arr(variation, kind)) {
            out.add(named.getAsJsonObject(e.getAsString()));
        }
        return out;
    }

    JsonObject choiceView(JsonObject g) {
        JsonObject o = obj("id", integer(g, "id"), "name", str(g, "name"), "quantity_minimum", integer(g, "quantity_minimum"),
                "quantity_maximum", integer(g, "quantity_maximum"), "is_half_half_applicable", bool(g, "is_half_half_applicable"));
        JsonArray opts = new JsonArray();
        for (JsonElement e : arr(g, "options")) {
            JsonObject op = e.getAsJsonObject();
            opts.add(obj("id", integer(op, "id"), "name", str(op, "name"), "price", num(op, "price"),
                    "price_before_discount", num(op, "price"), "description", ""));
        }
        o.add("options", opts);
        return o;
    }

    JsonArray menusView(JsonObject v) {
        JsonArray menus = new JsonArray();
        for (JsonElement me : arr(v, "menus")) {
            JsonObject m = me.getAsJsonObject();
            JsonObject mo = obj("id", integer(m, "id"), "name", str(m, "name"), "description", str(m, "description"),
                    "opening_time", str(m, "opening_time"), "closing_time", str(m, "closing_time"));
            JsonArray cats = new JsonArray();
            for (JsonElement ce : arr(m, "menu_categories")) {
                JsonObject c = ce.getAsJsonObject();
                JsonArray products = new JsonArray();
                for (JsonElement pe : arr(c, "products")) {
                    JsonObject p = pe.getAsJsonObject();
                    JsonObject po = productBase(p);
                    JsonArray vars = new JsonArray();
                    for (JsonElement ve : arr(p, "product_variations")) {
                        JsonObject pv = ve.getAsJsonObject();
                        JsonObject vo = obj("id", integer(pv, "id"), "name", str(pv, "name"),
                                "price", dealPrice(v, new JsonObject[] {m, c, p, pv}), "price_before_discount", num(pv, "price"));
                        for (String kind : new String[] {"choices", "toppings"}) {
                            JsonArray gs = new JsonArray();
                            for (JsonObject g : groupsOf(v, pv, kind)) {
                                gs.add(choiceView(g));
                            }
                            vo.add(kind, gs);
                        }
                        vars.add(vo);
                    }
                    po.add("product_variations", vars);
                    products.add(po);
                }
                cats.add(obj("id", integer(c, "id"), "name", str(c, "name"), "products", products));
            }
            mo.add("menu_categories", cats);
            menus.add(mo);
        }
        return menus;
    }

    static JsonObject productBase(JsonObject p) {
        return obj("id", integer(p, "id"), "name", str(p, "name"), "description", str(p, "description"),
                "file_path", str(p, "file_path"), "half_type", str(p, "half_type") == null ? "" : str(p, "half_type"),
                "is_available", !p.has("is_available") || bool(p, "is_available"));
    }

    /** Option of a variation by id, with the group it belongs to; null when the variation has no such option. */
    JsonObject[] option(JsonObject v, JsonObject variation, int optionId) {
        for (String kind : new String[] {"choices", "toppings"}) {
            for (JsonObject g : groupsOf(v, variation, kind)) {
                for (JsonElement e : arr(g, "options")) {
                    if (integer(e.getAsJsonObject(), "id") == optionId) {
                        return new JsonObject[] {e.getAsJsonObject(), g};
                    }
                }
            }
        }
        return null;
    }

    // ---- cart ----

    /**
     * Prices a cart body (ShoppingCart.toJson, also the base of an order) and answers ShoppingCartResponse3.
     * customer (may be null) is used for once-per-customer vouchers. Throws Fail for what the app must show.
     */
    JsonObject calculate(JsonObject cart, JsonObject customer) {
        JsonArray lines = arr(cart, "products");
        if (lines.size() == 0) {
            throw fail(422, "ApiEmptyCartException", "Your basket is empty");
        }
        JsonObject first = lines.get(0).getAsJsonObject();
        JsonObject v = first.has("vendor_id") ? vendor(integer(first, "vendor_id")) : vendorOfVariation(integer(first, "variation_id"));
        if (v == null) {
            throw fail(404, "ApiObjectDoesNotExistException", "The restaurant does not exist");
        }
        boolean delivery = !"pickup".equals(str(cart, "expedition_type"));
        double subtotal = 0, before = 0, container = 0, own = 0;
        JsonArray products = new JsonArray();
        for (JsonElement le : lines) {
            JsonObject line = le.getAsJsonObject();
            if (line.has("vendor_id") && integer(line, "vendor_id") != integer(v, "id")) {
                throw fail(422, "ApiMultipleVendorsException", "All products must come from the same restaurant");
            }
            JsonObject[] found = variation(v, integer(line, "variation_id"));
            if (found == null || !productBase(found[2]).get("is_available").getAsBoolean()) {
                throw fail(422, "ApiProductNotAvailableException", "A product in your basket is no longer available");
            }
            int qty = Math.max(1, integer(line, "quantity"));
            double unit = dealPrice(v, found), unitBefore = num(found[3], "price");
            JsonArray optOut = new JsonArray(), choiceOut = new JsonArray();
            java.util.Map<Integer, Integer> perGroup = new java.util.HashMap<>();
            for (String kind : new String[] {"choices", "toppings"}) {
                for (JsonElement oe : arr(line, kind)) {
                    JsonObject sel = oe.getAsJsonObject();
                    JsonObject[] op = option(v, found[3], integer(sel, "id"));
                    if (op == null) {
                        throw fail(422, "ApiProductNotAvailableException", "An option of " + str(found[2], "name") + " is no longer available");
                    }
                    String pos = str(sel, "type") == null ? "full" : str(sel, "type");
                    double price = num(op[0], "price") * ("full".equals(pos) ? 1 : 0.5);
                    unit += price;
                    unitBefore += price;
                    perGroup.merge(integer(op[1], "id"), 1, Integer::sum);
                    ("choices".equals(kind) ? choiceOut : optOut).add(obj("id", integer(op[0], "id"), "name", str(op[0], "name")));
                }
            }
            for (String kind : new String[] {"choices", "toppings"}) {
                for (JsonObject g : groupsOf(v, found[3], kind)) {
                    int n = perGroup.getOrDefault(integer(g, "id"), 0);
                    int max = integer(g, "quantity_maximum") * (bool(g, "is_half_half_applicable") ? 2 : 1);
                    if (n < integer(g, "quantity_minimum") || (max > 0 && n > max)) {
                        throw fail(422, "ApiInvalidProductOptionsException",
                                "Please choose " + str(g, "name").toLowerCase(Locale.ROOT) + " for " + str(found[2], "name"));
                    }
                }
            }
            double total = round2(unit * qty);
            subtotal += total;
            before += unitBefore * qty;
            container += num(found[2], "container_price") * qty;
            if (!line.has("group_order_user_code")) {
                own += total;
            }
            products.add(obj("product_variation_id", integer(found[3], "id"), "total_price", total,
                    "total_price_before_discount", round2(unitBefore * qty), "quantity", qty, "name", str(found[2], "name"),
                    "variation_name", str(found[3], "name"), "group_order_user_name", str(line, "group_order_user_name"),
                    "group_order_user_code", str(line, "group_order_user_code"), "toppings", optOut, "choices", choiceOut));
        }
        subtotal = round2(subtotal);
        double vendorDiscount = 0;
        String discountText = "";
        for (JsonElement e : deals(v)) {
            JsonObject d = e.getAsJsonObject();
            if ("vendor".equals(str(d, "condition_type")) && subtotal >= num(d, "minimum_order_value")) {
                vendorDiscount += "percentage".equals(str(d, "discount_type")) ? subtotal * num(d, "discount_amount") / 100 : num(d, "discount_amount");
                discountText = str(d, "discount_text");
            }
        }
        double afterDiscount = round2(Math.max(0, subtotal - vendorDiscount));
        double fee = delivery ? num(v, "minimum_delivery_fee") : 0;
        double voucherTotal = 0, feeDiscount = 0;
        JsonArray vouchers = new JsonArray();
        JsonArray codes = arr(cart, "vouchers");
        if (codes.size() > 0) {
            JsonObject voucher = voucher(codes.get(0).getAsString(), v, afterDiscount, delivery, customer);
            String type = str(voucher, "type");
            if ("delivery_fee".equals(type)) {
                feeDiscount = fee;
            } else if ("percentage".equals(type)) {
                voucherTotal = round2(afterDiscount * num(voucher, "value") / 100);
            } else if ("amount".equals(type)) {
                voucherTotal = Math.min(afterDiscount, num(voucher, "value"));
            }
            JsonObject out = voucher.deepCopy();
            out.remove("once_per_customer");
            out.addProperty("value_type", type);
            out.addProperty("customer_code", customer == null ? "" : String.valueOf(integer(customer, "id")));
            vouchers.add(out);
        }
        double base = afterDiscount - voucherTotal;
        double serviceFee = bool(v, "is_service_fee_enabled") ? round2(base * num(v, "service_fee_percentage_amount") / 100) : 0;
        double serviceTax = bool(v, "is_service_tax_enabled") ? round2(base * num(v, "service_tax_percentage_amount") / 100) : 0;
        double vat = bool(v, "is_vat_disabled") ? 0 : round2(base * num(v, "vat_percentage_amount") / 100);
        double missing = delivery ? round2(Math.max(0, num(v, "minimum_order_amount") - afterDiscount)) : 0;
        boolean payDifference = !"deny_bellow_minimum".equalsIgnoreCase(str(config, "minimum_order_value"));
        container = round2(container);
        double total = round2(base + fee - feeDiscount + serviceFee + serviceTax + vat + container + (payDifference ? missing : 0));
        JsonObject totals = obj("subtotal", subtotal, "subtotal_before_discount", round2(before), "subtotal_after_discount", afterDiscount,
                "subtotal_after_discount_and_delivery_fee", round2(afterDiscount + fee - feeDiscount),
                "subtotal_after_discount_and_service_fee", round2(afterDiscount + serviceFee),
                "subtotal_after_discount_and_delivery_fee_and_service_fee", round2(afterDiscount + fee - feeDiscount + serviceFee),
                "total_value", total, "container_charge", container, "delivery_fee", fee, "vat_total", vat, "voucher_total", voucherTotal,
                "delivery_fee_discount", feeDiscount, "service_tax_total", serviceTax, "service_fee_total", serviceFee,
                "discount_total", round2(before - afterDiscount));
        JsonObject vendorCart = totals.deepCopy();
        vendorCart.addProperty("vendor_id", integer(v, "id"));
        vendorCart.addProperty("minimum_order_amount", num(v, "minimum_order_amount"));
        vendorCart.addProperty("minimum_order_amount_difference", missing);
        vendorCart.addProperty("discount_text", discountText);
        vendorCart.add("products", products);
        JsonArray vendorCarts = new JsonArray();
        vendorCarts.add(vendorCart);
        totals.addProperty("group_joiner_total", round2(own));
        totals.add("voucher", vouchers);
        totals.add("vendorCart", vendorCarts);
        return totals;
    }

    /** Checks a voucher code against dates, vendor, order value and earlier use; the voucher or a Fail the basket shows. */
    JsonObject voucher(String code, JsonObject v, double value, boolean delivery, JsonObject customer) {
        JsonObject found = null;
        for (JsonElement e : arr(seed, "vouchers")) {
            if (code.equalsIgnoreCase(str(e.getAsJsonObject(), "code"))) {
                found = e.getAsJsonObject();
            }
        }
        if (found == null) {
            throw fail(422, "ApiVoucherDoesNotExistException", "The voucher " + code + " does not exist");
        }
        if (LocalDate.parse(str(found, "end_date")).isBefore(today())) {
            throw fail(422, "ApiVoucherExpiredException", "The voucher " + code + " has expired");
        }
        if (LocalDate.parse(str(found, "start_date")).isAfter(today())) {
            throw fail(422, "ApiVoucherNotYetValidException", "The voucher " + code + " is not valid yet");
        }
        if (!bool(v, "is_voucher_enabled")) {
            throw fail(422, "ApiVoucherNotAllowedForVendorException", str(v, "name") + " does not accept vouchers");
        }
        if ("delivery_fee".equals(str(found, "type")) && !delivery) {
            throw fail(422, "ApiVoucherNotApplicableException", "The voucher " + code + " is for delivery orders only");
        }
        if (value < num(found, "minimum_order_value")) {
            throw fail(422, "ApiVoucherMinimumOrderValueException", "Spend at least " + str(config, "currency_symbol") + " "
                    + (long) num(found, "minimum_order_value") + " to use the voucher " + code);
        }
        if (customer != null && bool(found, "once_per_customer")) {
            for (JsonObject o : orders) {
                if (integer(o, "customer_id") == integer(customer, "id") && code.equalsIgnoreCase(str(o, "voucher"))
                        && !"replaced".equals(str(o, "status"))) {
                    throw fail(422, "ApiVoucherAlreadyUsedException", "You have already used the voucher " + code);
                }
            }
        }
        return found;
    }

    // ---- reorder ----

    /** A past order as Reorder3, checked against today's menus, opening times and the given location. */
    JsonObject reorderView(JsonObject order, Set<Integer> units) {
        JsonObject v = vendor(integer(order, "vendor_id"));
        int wait = minutesUntilOpen(str(v, "hours"));
        boolean deliverable = delivers(v, units);
        JsonObject vo = obj("id", integer(v, "id"), "name", str(v, "name"), "logo", str(v, "logo"), "is_available", true,
                "is_delivery_available", wait == 0 && deliverable, "is_pickup_available", wait == 0 && bool(v, "pickup"),
                "available_in", Math.max(0, wait), "error_message", deliverable ? null : str(v, "name") + " does not deliver to this area");
        JsonArray products = new JsonArray();
        for (JsonElement le : arr(order, "products")) {
            JsonObject line = le.getAsJsonObject();
            JsonObject[] found = variation(v, integer(line, "variation_id"));
            if (found == null) {
                continue;
            }
            JsonObject p = productBase(found[2]);
            boolean available = p.get("is_available").getAsBoolean();
            JsonObject pv = obj("id", integer(found[3], "id"), "name", str(found[3], "name"), "quantity", integer(line, "quantity"),
                    "is_available", available, "error_message", available ? null : str(found[2], "name") + " is sold out");
            for (String kind : new String[] {"choices", "toppings"}) {
                JsonArray opts = new JsonArray();
                for (JsonElement oe : arr(line, kind)) {
                    JsonObject sel = oe.getAsJsonObject();
                    JsonObject[] op = option(v, found[3], integer(sel, "id"));
                    opts.add(op == null ? obj("id", integer(sel, "id"), "name", "", "price", 0, "is_available", false, "position", str(sel, "type"))
                            : obj("id", integer(op[0], "id"), "name", str(op[0], "name"), "price", num(op[0], "price"),
                            "price_before_discount", num(op[0], "price"), "description", "", "is_available", true, "position", str(sel, "type")));
                }
                pv.add(kind, opts);
            }
            p.add("product_variation", pv);
            products.add(p);
        }
        vo.add("products", products);
        JsonArray vendors = new JsonArray();
        vendors.add(vo);
        return obj("id", integer(order, "id"), "date", str(order, "date"), "vendors", vendors);
    }
}
