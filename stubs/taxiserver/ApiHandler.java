/*
 * Stand-in for the taxi company's server (not a rebuild of it): its HTTP API at
 * http://127.0.0.1:18080/ (usersApi/, taxiApi/, operationApi/, tripApi/) and the geocoding
 * reply at /maps/api/geocode/json in Google's format.
 * Parameters are read as the app sends them: the query of a GET (values URL-encoded, the login
 * and signup data as JSON in a "json" field, addresses as single-quoted JSON-like text) or the
 * form body of a POST. Replies carry "status" 100 on success, else the codes the app's screens read.
 */
package taxiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApiHandler implements HttpHandler {

    // Status codes (UserFragmentActivity.ERR_MESSAGES and the screens)
    static final int OK = 100;
    static final int SESSION_EXPIRED = 1;      // the app logs in again and retries
    static final int EDIT_EMPTY = 5;
    static final int INVALID_ADDRESS = 9;
    static final int FORGOT_EMPTY_MAIL = 14;
    static final int FORGOT_UNKNOWN_USER = 15;
    static final int SAVE_USER = 101;
    static final int NULL_MAIL = 108;
    static final int EMAIL_TAKEN = 109;
    static final int LOGIN_INVALID = 104;
    static final int LOGIN_EMPTY_MAIL = 113;
    static final int NO_OPERATION = 121;
    static final int NOT_YOUR_OPERATION = 125;
    static final int TRIP_UNEXPECTED = 123;
    static final int EMPTY_ADDRESS_FROM = 126;

    static final int PAGE_SIZE = 10;

    private final TaxiServer server;

    ApiHandler(TaxiServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/maps/api/geocode/json")) {
                sendJson(ex, geocode(p));
                return;
            }
            String call = trim(path);
            switch (call) {
                case "usersApi/login": sendJson(ex, login(p)); break;
                case "usersApi/createUserMinimal": sendJson(ex, createUser(p)); break;
                case "usersApi/isAvailable": sendJson(ex, isAvailable(p)); break;
                case "usersApi/forgotPasswordChangePass": sendJson(ex, forgotPassword(p)); break;
                case "usersApi/editSettings": sendJson(ex, editSettings(p)); break;
                case "usersApi/getPhoto": getPhoto(ex, p); break;
                case "usersApi/uploadPhoto": sendJson(ex, uploadPhoto(p)); break;
                case "usersApi/version": sendJson(ex, version()); break;
                case "taxiApi/displayDriverLogoByEmail": driverPhoto(ex, p); break;
                case "taxiApi/getInfoForTransaction": sendJson(ex, infoForTransaction(p)); break;
                case "operationApi/createTrip": sendJson(ex, createTrip(p, false)); break;
                case "operationApi/programmedTrip": sendJson(ex, createTrip(p, true)); break;
                case "operationApi/createTripWithFavorite": sendJson(ex, createTripWithFavorite(p)); break;
                case "operationApi/calificateTrip": sendJson(ex, calificateTrip(p)); break;
                case "operationApi/confirmAmount": sendJson(ex, confirmAmount(p)); break;
                case "operationApi/getMilles": sendJson(ex, miles(p)); break;
                case "tripApi/getOperationHistory": sendJson(ex, history(p, false)); break;
                case "tripApi/getOperationScheduled": sendJson(ex, history(p, true)); break;
                default: send(ex, 404, "text/plain", ("No such call: " + call).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- usersApi ----

    private JsonObject login(Map<String, String> p) {
        JsonObject req = parseJson(p.get("json"));
        String email = str(req, "email");
        String password = str(req, "password");
        String rtaxi = str(req, "rtaxi");
        if (empty(email)) return status(LOGIN_EMPTY_MAIL);
        TaxiServer.Account a = server.account(email);
        if (a == null || !a.password.equals(password) || (a.rtaxi != null && rtaxi != null && !a.rtaxi.equals(rtaxi))) {
            return status(LOGIN_INVALID);
        }
        if (a.loginRefusal != 0) return status(a.loginRefusal);
        JsonObject r = status(OK);
        r.addProperty("id", a.id);
        r.addProperty("token", server.newSession(a));
        r.addProperty("firstName", a.firstName);
        r.addProperty("lastName", a.lastName);
        r.addProperty("phone", a.phone);
        r.addProperty("email", a.email);
        addCompany(r);
        r.addProperty("is_cc", a.isCC);
        r.addProperty("is_required_zone", a.destinationRequired);
        r.addProperty("has_mobile_payment", a.mobilePayments);
        r.addProperty("lat", server.companyLat);
        r.addProperty("lng", server.companyLng);
        r.addProperty("companyPhone", server.companyPhone);
        return r;
    }

    private JsonObject createUser(Map<String, String> p) {
        JsonObject req = parseJson(p.get("json"));
        String email = str(req, "email");
        String password = str(req, "password");
        String name = str(req, "name");
        String lastName = str(req, "lastName");
        String phone = str(req, "phone");
        if (empty(email)) return status(NULL_MAIL);
        if (server.account(email) != null) return status(EMAIL_TAKEN);
        if (empty(password) || empty(name) || empty(lastName) || empty(phone)) return status(SAVE_USER);
        TaxiServer.Account a = server.addAccount(email, password, name, lastName, phone);
        a.rtaxi = str(req, "rtaxi");
        JsonObject r = status(OK);
        r.addProperty("id", a.id);
        r.addProperty("token", server.newSession(a));
        r.addProperty("password", a.password);
        addCompany(r);
        r.addProperty("is_required_zone", a.destinationRequired);
        r.addProperty("has_mobile_payment", a.mobilePayments);
        return r;
    }

    private void addCompany(JsonObject r) {
        r.addProperty("rtaxiId", server.rtaxiId);
        r.addProperty("lang", server.lang);
        r.addProperty("currency", server.currency);
        r.addProperty("country", server.country);
        r.addProperty("country_code", server.countryCode);
        r.addProperty("admin_code", server.adminCode);
        r.addProperty("useAdminCode", false);
        r.addProperty("time_zone", server.timeZone);
    }

    private JsonObject isAvailable(Map<String, String> p) {
        String email = p.get("email");
        if (empty(email)) return status(NULL_MAIL);
        return status(server.account(email) == null ? OK : EMAIL_TAKEN);
    }

    /** Gives the account a new password (kept in Account.password: the stand-in sends no mail). */
    private JsonObject forgotPassword(Map<String, String> p) {
        String email = p.get("email");
        if (empty(email)) return status(FORGOT_EMPTY_MAIL);
        TaxiServer.Account a = server.account(email);
        if (a == null) return status(FORGOT_UNKNOWN_USER);
        a.password = UUID.randomUUID().toString().substring(0, 8);
        return status(OK);
    }

    private JsonObject editSettings(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        String first = p.get("firstName"), last = p.get("lastName"), phone = p.get("phone");
        if (empty(first) || empty(last) || empty(phone)) return status(EDIT_EMPTY);
        a.firstName = first;
        a.lastName = last;
        a.phone = phone;
        return status(OK);
    }

    private void getPhoto(HttpExchange ex, Map<String, String> p) throws IOException {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) {
            send(ex, 401, "text/plain", new byte[0]);
        } else if (a.photo == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "image/jpeg", a.photo);
        }
    }

    private JsonObject uploadPhoto(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        String image = p.get("image");
        if (empty(image)) return status(EDIT_EMPTY);
        try {
            a.photo = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            return status(EDIT_EMPTY);
        }
        return status(OK);
    }

    private JsonObject version() {
        JsonObject r = new JsonObject();
        r.addProperty("version_code", server.versionCode());
        r.addProperty("content", server.versionContent());
        return r;
    }

    // ---- taxiApi ----

    private void driverPhoto(HttpExchange ex, Map<String, String> p) throws IOException {
        TaxiServer.Driver d = server.driverByEmail(p.get("email"));
        byte[] photo = d == null ? null : d.photo;
        if (photo == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "image/png", photo);
        }
    }

    private JsonObject infoForTransaction(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        TaxiServer.Trip t = server.trip(parseLong(p.get("id")));
        if (t == null) return status(NO_OPERATION);
        if (!t.passengerId.equals(a.id)) return status(NOT_YOUR_OPERATION);
        JsonObject r = status(OK);
        r.addProperty("opid", t.id);
        r.addProperty("state", t.status);
        TaxiServer.Driver d = t.driver;
        if (d != null) {
            r.addProperty("firstName", d.firstName);
            r.addProperty("lastName", d.lastName);
            r.addProperty("email", d.email);
            r.addProperty("driverNumber", d.driverNumber);
            r.addProperty("plate", d.plate);
            r.addProperty("phoneToCall", d.phone);
            r.addProperty("taxiLat", t.taxiLat);
            r.addProperty("taxiLng", t.taxiLng);
            r.addProperty("timeEstimated", String.valueOf(t.minutes));
        }
        return r;
    }

    // ---- operationApi ----

    private JsonObject createTrip(Map<String, String> p, boolean scheduled) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        Map<String, String> from = parseLoose(p.get("addressFrom"));
        Map<String, String> to = parseLoose(p.get("addressTo"));
        if (!hasPoint(from)) return status(EMPTY_ADDRESS_FROM);
        if (a.destinationRequired && !hasPoint(to)) return status(INVALID_ADDRESS);
        String executionTime = null;
        if (scheduled) {
            executionTime = p.get("executionTime");
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setLenient(false);
                f.parse(executionTime == null ? "" : executionTime);
            } catch (ParseException e) {
                return status(TRIP_UNEXPECTED);
            }
        }
        Double estimate = empty(p.get("amount")) ? null : parseDouble(p.get("amount"));
        TaxiServer.Trip t = server.newTrip(a.id, from, to, parseLoose(p.get("options")), parseLoose(p.get("device")),
                p.get("comments"), estimate, p.get("payment_reference"), executionTime);
        JsonObject r = status(OK);
        r.addProperty("opId", String.valueOf(t.id));
        return r;
    }

    /** "Order again": a new trip, to go now, copied from one of the passenger's trips. */
    private JsonObject createTripWithFavorite(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        TaxiServer.Trip old = server.trip(parseLong(p.get("id")));
        if (old == null) return status(NO_OPERATION);
        if (!old.passengerId.equals(a.id)) return status(NOT_YOUR_OPERATION);
        Map<String, String> device = new LinkedHashMap<>();
        device.put("userType", p.get("dev"));
        device.put("deviceKey", p.get("keyValue"));
        TaxiServer.Trip t = server.newTrip(a.id, old.from, old.to, old.options, device, old.comments, old.estimate, "NONE", null);
        JsonObject r = status(OK);
        r.addProperty("opId", String.valueOf(t.id));
        return r;
    }

    private JsonObject calificateTrip(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        TaxiServer.Trip t = server.trip(parseLong(p.get("opId")));
        if (t == null) return status(NO_OPERATION);
        if (!t.passengerId.equals(a.id)) return status(NOT_YOUR_OPERATION);
        t.rating = (int) parseLong(p.get("rating"));
        return status(OK);
    }

    private JsonObject confirmAmount(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        TaxiServer.Trip t = server.trip(parseLong(p.get("opId")));
        if (t == null) return status(NO_OPERATION);
        if (!t.passengerId.equals(a.id)) return status(NOT_YOUR_OPERATION);
        t.fareConfirmed = (int) parseLong(p.get("confirmed"));
        return status(OK);
    }

    /** Miles travelled on the passenger's completed trips (straight line, from the addresses). */
    private JsonObject miles(Map<String, String> p) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        double km = 0;
        for (TaxiServer.Trip t : server.trips()) {
            if (t.passengerId.equals(a.id) && t.status.equals("COMPLETED") && hasPoint(t.from) && hasPoint(t.to)) {
                km += Streets.distanceKm(lat(t.from), lng(t.from), lat(t.to), lng(t.to));
            }
        }
        JsonObject r = status(OK);
        r.addProperty("miles", String.valueOf((long) Math.floor(km / 1.609344)));
        return r;
    }

    // ---- tripApi ----

    /** A page (0, 1, ...) of the passenger's trips, newest first; scheduledOnly: pending scheduled trips. */
    private JsonObject history(Map<String, String> p, boolean scheduledOnly) {
        TaxiServer.Account a = server.bySession(p.get("token"));
        if (a == null) return status(SESSION_EXPIRED);
        int page = (int) Math.max(0, parseLong(p.get("page")));
        List<TaxiServer.Trip> mine = new ArrayList<>();
        for (TaxiServer.Trip t : server.trips()) {
            if (!t.passengerId.equals(a.id)) continue;
            if (scheduledOnly && !(t.isScheduled() && t.status.equals("PENDING"))) continue;
            mine.add(t);
        }
        Collections.reverse(mine);
        JsonArray rows = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(mine.size(), (page + 1) * PAGE_SIZE); i++) {
            TaxiServer.Trip t = mine.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("id", t.id);
            row.add("placeFrom", place(t.from));
            row.add("placeTo", place(t.to));
            row.addProperty("createdDate", t.created);
            Double amount = t.fare != null ? t.fare : t.estimate;
            row.addProperty("amount", amount == null ? 0 : amount);
            JsonObject user = new JsonObject();
            user.addProperty("firstName", a.firstName);
            user.addProperty("lastName", a.lastName);
            user.addProperty("isCC", a.isCC);
            row.add("user", user);
            if (t.executionTime != null) row.addProperty("executionTime", t.executionTime);
            row.addProperty("status", t.status);
            rows.add(row);
        }
        JsonObject r = status(OK);
        r.addProperty("page", page);
        r.addProperty("total", mine.size());
        r.add("rows", rows);
        return r;
    }

    private static JsonObject place(Map<String, String> address) {
        JsonObject o = new JsonObject();
        o.addProperty("street", streetText(address));
        o.addProperty("lat", hasPoint(address) ? lat(address) : 0);
        o.addProperty("lng", hasPoint(address) ? lng(address) : 0);
        return o;
    }

    /** "Street Number", or "" when the address has no street. */
    static String streetText(Map<String, String> address) {
        String street = address.get("street");
        if (empty(street)) return "";
        String number = address.get("number");
        return empty(number) ? street : street + " " + number;
    }

    // ---- geocoding (Google's reply format) ----

    private JsonObject geocode(Map<String, String> p) {
        // Only latlng is read: unlike Google's Geocoding API, which looks up an address parameter
        // and answers REQUEST_DENIED without a valid key, this stub needs no key and answers
        // INVALID_REQUEST to an address-only request.
        JsonObject r = new JsonObject();
        JsonArray results = new JsonArray();
        r.add("results", results);
        String latlng = p.get("latlng");
        double lat, lng;
        try {
            String[] parts = latlng.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        // Google may give several results or ZERO_RESULTS; this stub builds exactly one result
        // from Streets.nearest and, once the point parses, always answers OK.
        Streets.Match m = Streets.nearest(lat, lng);
        JsonArray components = new JsonArray();
        components.add(component(String.valueOf(m.number), String.valueOf(m.number), "street_number"));
        components.add(component(m.longName, m.shortName, "route"));
        components.add(component(Streets.LOCALITY, Streets.LOCALITY, "locality", "political"));
        components.add(component(Streets.ADMIN_AREA, Streets.ADMIN_AREA_SHORT, "administrative_area_level_1", "political"));
        components.add(component(Streets.COUNTRY, Streets.COUNTRY_SHORT, "country", "political"));
        JsonObject entry = new JsonObject();
        entry.add("address_components", components);
        entry.addProperty("formatted_address", m.shortName + " " + m.number + ", " + Streets.LOCALITY + ", " + Streets.COUNTRY);
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        // The geometry holds only location, which echoes the requested point; Google's results
        // give the found address's own coordinates and also carry location_type, viewport and a
        // place_id, none of which this stub sends.
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        entry.add("geometry", geometry);
        JsonArray types = new JsonArray();
        types.add("street_address");
        entry.add("types", types);
        results.add(entry);
        r.addProperty("status", "OK");
        return r;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray t = new JsonArray();
        for (String type : types) t.add(type);
        c.add("types", t);
        return c;
    }

    // ---- helpers (also used by SocketHttpHandler) ----

    static JsonObject status(int status) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        return r;
    }

    /** The query's and, for a POST, the form body's parameters, decoded. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern LOOSE_PAIR = Pattern.compile("'(\\w+)'\\s*:\\s*'(.*?)'(?=\\s*,\\s*'\\w+'\\s*:|\\s*\\}\\s*$)", Pattern.DOTALL);

    /**
     * Reads the app's single-quoted, JSON-like text ({'street':'Main','lat':'-34.6',...}); the
     * values are not escaped, so a value may hold a quote. The text null becomes a missing value.
     */
    static Map<String, String> parseLoose(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        Matcher matcher = LOOSE_PAIR.matcher(text.trim());
        while (matcher.find()) {
            String value = matcher.group(2);
            if (!value.equals("null")) m.put(matcher.group(1), value);
        }
        return m;
    }

    /** The app sends 0.0, 0.0 for an address left unset (a fresh TripAddress). */
    static boolean hasPoint(Map<String, String> address) {
        try {
            return Double.parseDouble(address.get("lat")) != 0 || Double.parseDouble(address.get("lng")) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static double lat(Map<String, String> address) {
        return Double.parseDouble(address.get("lat"));
    }

    static double lng(Map<String, String> address) {
        return Double.parseDouble(address.get("lng"));
    }

    static JsonObject parseJson(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "{}" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String trim(String path) {
        String s = path;
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static void sendJson(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
