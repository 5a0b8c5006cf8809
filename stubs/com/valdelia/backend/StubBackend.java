/*
 * Stand-in for the carrier's REST backend (the host behind APIConstants.PRODUCTION_HOST_URL).
 * That backend is not to be had here, and no run or test may reach it, so this small server on
 * loopback serves the paths of api/APIConstants that the app calls, with the request and response
 * fields that APIClient, APIHelper, APIDataParser and the controllers write and read. It keeps
 * everything it is sent in memory and answers from that state: sessions and tokens, users,
 * companies and carriers, vehicles, log data (/v3/log_data up and down), documents and their
 * shares, log suggestions, the messages identity token, app config, ELD versions and messages,
 * driver locations, geo locations, remote logs, log print (a PDF) and share.
 *
 * Built on the JDK's com.sun.net.httpserver and Jackson. Start it in-process with
 * new StubBackend(0).start() (port 0 picks a free port; getBaseURL() is the host setting for the
 * app), or by itself with main().
 */
package com.valdelia.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubBackend {

    /** The path the host URL ends in, as in APIConstants.PRODUCTION_HOST_URL. */
    public static final String BASE_PATH = "/api";

    /** A device clock further off than this is refused with 412, the app's own 5 minute rule. */
    static final long DEVICE_TIME_TOLERANCE_MS = 5 * 60 * 1000L;

    /** Log data kinds kept per driver, keyed by the names /v3/log_data uses. */
    static final String[][] LOG_DATA_KINDS = {
            {"logs", "log"}, {"events", "event"}, {"remarks", "remark"}, {"violations", "violation"},
            {"cycle_resets", "cycle_reset"}, {"eld_events", "eld_event"},
            {"driving_periods", "driving_period"}, {"hourly_breadcrumbs", "hourly_breadcrumb"}};

    /** Fixed width, so that the app's string ordering of updated_at is time order. */
    static final DateTimeFormatter STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    final ObjectMapper mapper = new ObjectMapper();
    private final int requestedPort;
    private HttpServer server;

    // ---- state, guarded by this ----
    private int nextId = 1000;
    private long lastStamp = 0;
    final Map<Integer, ObjectNode> users = new LinkedHashMap<>();
    final Map<Integer, String> passwords = new HashMap<>();
    final Map<String, Integer> sessions = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> companies = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> carriers = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> vehicles = new LinkedHashMap<>();
    /** driver id, then kind ("logs", "events", ...), then offline_id. */
    final Map<Integer, Map<String, LinkedHashMap<String, ObjectNode>>> logData = new HashMap<>();
    final Map<Integer, LinkedHashMap<String, ObjectNode>> docs = new HashMap<>();
    final Map<Integer, ObjectNode> logSuggestions = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> eldVersions = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final List<ObjectNode> eldMessages = new ArrayList<>();
    final List<ObjectNode> driverLocations = new ArrayList<>();
    final List<ObjectNode> remoteLogs = new ArrayList<>();
    final List<ObjectNode> shares = new ArrayList<>();
    final List<ObjectNode> invites = new ArrayList<>();
    final List<ObjectNode> cities = new ArrayList<>();
    final ObjectNode appConfig = mapper.createObjectNode();
    final ObjectNode locationSettings = mapper.createObjectNode();

    public StubBackend(int port) {
        this.requestedPort = port;
        appConfig.put("message_poll_interval", 60);
        appConfig.put("max_location_interval", 3600);
        appConfig.put("cached_location_ttl", 1800);
        locationSettings.put("meters", 5000.0);
        locationSettings.put("milliseconds", 300000);
        addCity("Chicago", "IL", "Illinois", 41.8781, -87.6298);
        addCity("Dallas", "TX", "Texas", 32.7767, -96.7970);
        addCity("Los Angeles", "CA", "California", 34.0522, -118.2437);
        addCity("Denver", "CO", "Colorado", 39.7392, -104.9903);
        addCity("Atlanta", "GA", "Georgia", 33.7490, -84.3880);
        addCity("Anchorage", "AK", "Alaska", 61.2181, -149.9003);
    }

    /** Runs the stand-in by itself: java ... com.valdelia.backend.StubBackend [port]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend backend = new StubBackend(port);
        backend.seedDemoData();
        backend.start();
        System.out.println("stub backend listening on " + backend.getBaseURL());
        System.out.println("demo sign-in: driver@example.com / password");
        Thread.currentThread().join();
    }

    public synchronized StubBackend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext(BASE_PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's host setting: http://127.0.0.1:port/api */
    public String getBaseURL() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    // =====================================================================
    // State set up from outside (a fleet's web side: companies, vehicles, edits)
    // =====================================================================

    /** A small fleet for a run by itself: a company with a dispatcher, a carrier, a vehicle, a driver. */
    public synchronized void seedDemoData() {
        int companyID = addCompany("Demo Freight", "1234567", "100 Main St", "Chicago", "IL", "60601");
        addCarrier("Independent Hauling", "7654321", "5 Oak Ave", "Dallas", "TX", "75201");
        addUser("dispatcher@example.com", "password", "Dana", "Dispatch", "dispatcher", companyID);
        addVehicle(companyID, "101");
        ObjectNode driver = addUser("driver@example.com", "password", "Drew", "Driver", "driver", companyID);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        java.util.TimeZone central = java.util.TimeZone.getTimeZone("America/Chicago");
        driver.put("time_zone_abbreviation", central.getDisplayName(central.inDaylightTime(new java.util.Date()), java.util.TimeZone.SHORT, java.util.Locale.US));
        driver.put("carrier_name", "Demo Freight");
    }

    public synchronized int addCompany(String name, String dotID, String street, String city, String state, String zip) {
        ObjectNode c = mapper.createObjectNode();
        int id = nextId++;
        c.put("id", id);
        c.put("name", name);
        c.put("dot_id", dotID);
        c.put("street", street);
        c.put("city", city);
        c.put("state", state);
        c.put("zip", zip);
        c.put("cycle", "70_8");
        c.put("time_zone", "Central Time (US & Canada)");
        c.put("metric_units", false);
        c.put("minute_logs", false);
        c.put("prevent_driver_to_driver_messages", false);
        c.put("vehicles_enabled", true);
        companies.put(id, c);
        return id;
    }

    public synchronized int addCarrier(String name, String dotID, String street, String city, String state, String zip) {
        ObjectNode c = mapper.createObjectNode();
        int id = nextId++;
        c.put("id", id);
        c.put("name", name);
        c.put("dot_id", dotID);
        c.put("physical_street", street);
        c.put("physical_city", city);
        c.put("physical_state", state);
        c.put("physical_zip", zip);
        carriers.put(id, c);
        return id;
    }

    /** A user as the fleet's web side makes one; companyID 0 for none, else an active connection. */
    public synchronized ObjectNode addUser(String email, String password, String firstName, String lastName, String role, int companyID) {
        ObjectNode u = newUser();
        u.put("email", email);
        u.put("first_name", firstName);
        u.put("last_name", lastName);
        u.put("role", role);
        passwords.put(u.get("id").asInt(), password);
        if (companies.containsKey(companyID)) {
            connect(u, companyID, "active");
        }
        return u;
    }

    /** The fleet manager approves a driver's pending company connection. */
    public synchronized void approveConnection(int userID) {
        ObjectNode u = users.get(userID);
        if (u != null && u.get("company_connection") instanceof ObjectNode) {
            ((ObjectNode) u.get("company_connection")).put("status", "active");
            u.put("updated_at", stamp());
        }
    }

    public synchronized int addVehicle(int companyID, String number) {
        ObjectNode v = mapper.createObjectNode();
        int id = nextId++;
        v.put("id", id);
        v.put("number", number);
        v.put("company_id", companyID);
        v.put("status", "active");
        v.put("updated_at", stamp());
        vehicles.put(id, v);
        return id;
    }

    /**
     * Puts an ELD device, running the given published version, in a vehicle; publicKey is the
     * device's RSA public key (PEM), which the app encrypts its login to the device with.
     */
    public synchronized void addELDDevice(int vehicleID, String identifier, String btMac, String publicKey, int eldVersionID) {
        ObjectNode v = vehicles.get(vehicleID);
        ObjectNode device = v.putObject("eld_device");
        device.put("id", nextId++);
        device.put("identifier", identifier);
        device.put("model", "lbb-2");
        device.put("bt_mac", btMac);
        device.put("public_key", publicKey);
        device.put("eld_version_id", eldVersionID);
        device.put("current_sw_pkg_version", eldVersions.get(eldVersionID).get("sw_pkg_version").asInt());
        v.put("updated_at", stamp());
    }

    /**
     * The fleet asks the vehicle's ELD device for an action (type and payload as the device knows
     * them); pending until the device's sra_received and sra_completed messages come in.
     */
    public synchronized int addServerRequestedAction(int vehicleID, String type, String payload) {
        ObjectNode v = vehicles.get(vehicleID);
        ObjectNode action = ((ObjectNode) v.get("eld_device")).putObject("server_requested_action");
        int id = nextId++;
        action.put("id", id);
        action.put("type", type);
        action.put("status", "pending");
        action.put("payload", payload);
        v.put("updated_at", stamp());
        return id;
    }

    public synchronized ObjectNode getServerRequestedAction(int vehicleID) {
        return (ObjectNode) vehicles.get(vehicleID).path("eld_device").path("server_requested_action").deepCopy();
    }

    /** A dispatcher's edit suggestion for a driver's logs; its JSON parts come from the caller. */
    public synchronized int addLogSuggestion(int driverID, ObjectNode suggestion) {
        int id = nextId++;
        suggestion.put("id", id);
        suggestion.put("status", "suggested");
        suggestion.put("suggested_at", stamp());
        suggestion.put("updated_at", stamp());
        if (!suggestion.has("driver_ids")) {
            suggestion.putArray("driver_ids").add(driverID);
        }
        suggestion.putArray("approved_driver_ids");
        logSuggestions.put(id, suggestion);
        return id;
    }

    /** An edit made on the server side (the fleet's web logs): one field of a stored record. */
    public synchronized boolean editLogData(int driverID, String kind, String offlineID, String field, String value) {
        ObjectNode record = logDataFor(driverID).get(kind).get(offlineID);
        if (record == null) {
            return false;
        }
        record.put(field, value);
        record.put("updated_at", stamp());
        return true;
    }

    /** A record made on the server side (the fleet's web logs) for a driver, of one kind ("events", ...). */
    public synchronized ObjectNode addLogData(int driverID, String kind, ObjectNode record) {
        if (!record.hasNonNull("offline_id")) {
            record.put("offline_id", UUID.randomUUID().toString());
        }
        record.put("id", nextId++);
        record.put("updated_at", stamp());
        logDataFor(driverID).get(kind).put(record.get("offline_id").asText(), record);
        return record;
    }

    /** A copy of what the server holds for a driver, of one kind ("logs", "events", ...). */
    public synchronized List<ObjectNode> getLogData(int driverID, String kind) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode n : logDataFor(driverID).get(kind).values()) {
            result.add(n.deepCopy());
        }
        return result;
    }

    public synchronized ObjectNode findUserByEmail(String email) {
        for (ObjectNode u : users.values()) {
            if (u.path("email").asText("").equalsIgnoreCase(email)) {
                return u.deepCopy();
            }
        }
        return null;
    }

    /** True while the user has a session (a token the server takes). */
    public synchronized boolean signedIn(int userID) {
        return sessions.containsValue(userID);
    }

    public synchronized void setAppConfig(String key, String value) {
        appConfig.put(key, value);
    }

    public synchronized List<ObjectNode> getRemoteLogs() {
        return new ArrayList<>(remoteLogs);
    }

    public synchronized List<ObjectNode> getShares() {
        return new ArrayList<>(shares);
    }

    public synchronized List<ObjectNode> getInvites() {
        return new ArrayList<>(invites);
    }

    public synchronized List<ObjectNode> getELDMessages() {
        return new ArrayList<>(eldMessages);
    }

    public synchronized List<ObjectNode> getDriverLocations() {
        return new ArrayList<>(driverLocations);
    }

    public synchronized void addCity(String city, String state, String stateName, double lat, double lon) {
        ObjectNode c = mapper.createObjectNode();
        c.put("id", cities.size() + 1);
        c.put("city", city);
        c.put("state", state);
        c.put("state_name", stateName);
        c.put("country", "US");
        c.put("lat", lat);
        c.put("lon", lon);
        cities.add(c);
    }

    // =====================================================================
    // HTTP
    // =====================================================================

    static class Request {
        String method;
        String[] path;          // segments after BASE_PATH, e.g. {"v2", "users", "12"}
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        JsonNode body;          // JSON body, or an object built from a form body
        Integer userID;         // set once the token is checked
        String host;

        String param(String name) {
            if (body != null && body.has(name) && !body.get(name).isNull()) {
                return body.get(name).asText();
            }
            return query.get(name);
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    static class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request req = read(exchange);
            synchronized (this) {
                response = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = message(500, "Internal server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        byte[] body = response.body == null ? new byte[0] : response.body;
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath().substring(BASE_PATH.length());
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(decode(s));
            }
        }
        req.path = segments.toArray(new String[0]);
        parseForm(exchange.getRequestURI().getRawQuery(), req.query);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        req.host = exchange.getRequestHeaders().getFirst("Host");
        byte[] raw = readAll(exchange.getRequestBody());
        if (raw.length > 0) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                req.body = mapper.readTree(text);
            } else {
                Map<String, String> form = new HashMap<>();
                parseForm(text, form);
                ObjectNode o = mapper.createObjectNode();
                form.forEach(o::put);
                req.body = o;
            }
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Response route(Request req) throws Exception {
        String[] p = req.path;
        String m = req.method;
        String first = p.length >= 2 ? p[0] + "/" + p[1] : (p.length == 1 ? p[0] : "");

        // paths that need no session
        if (p.length > 0 && p[0].equals("files") && m.equals("GET")) {
            return file(req);
        }
        if (first.equals("v4/app_config") && m.equals("GET")) {
            return appConfig(req);
        }
        if (first.equals("v5/sessions") && m.equals("POST")) {
            return authenticate(req);
        }
        if (first.equals("v3/users") && m.equals("POST")) {
            return register(req);
        }
        if (first.equals("v2/sessions") && p.length == 3 && p[2].equals("forgot_password") && m.equals("POST")) {
            return forgotPassword(req);
        }
        if (first.equals("v2/remote_logs") && m.equals("POST")) {
            // taken with or without a session: the app also reports problems while signed out
            req.userID = sessions.get(req.header("X-User-Auth"));
            return remoteLog(req);
        }

        Response refused = checkToken(req);
        if (refused != null) {
            return refused;
        }

        switch (first) {
            case "v2/sessions":
                if (m.equals("DELETE")) return logOut(req);
                break;
            case "v2/users":
                if (p.length == 3 && p[2].equals("current_vehicle") && (m.equals("PUT") || m.equals("POST"))) return currentVehicle(req);
                if (p.length == 3 && p[2].equals("invite") && m.equals("POST")) return invite(req);
                if (p.length == 3 && m.equals("GET")) return getUser(req, p[2]);
                if (p.length == 3 && m.equals("PUT")) return updateUser(req, p[2]);
                break;
            case "v2/companies":
                if (p.length == 2 && m.equals("GET")) return searchCompanies(req);
                if (p.length == 4 && p[3].equals("drivers") && m.equals("GET")) return companyUsers(req, p[2], "driver");
                if (p.length == 4 && p[3].equals("dispatchers") && m.equals("GET")) return companyUsers(req, p[2], "dispatcher");
                if (p.length == 4 && p[3].equals("connections") && m.equals("DELETE")) return deleteConnection(req, p[2]);
                break;
            case "v2/vehicles":
                if (m.equals("GET")) return vehicles(req);
                break;
            case "v3/log_data":
                if (m.equals("GET")) return getLogData(req);
                if (m.equals("POST")) return postLogData(req);
                break;
            case "v2/docs":
                if (p.length == 3 && p[2].equals("shares") && m.equals("POST")) return shareDocs(req);
                if (p.length == 2 && m.equals("GET")) return getDocs(req);
                break;
            case "v2/logs":
                if (p.length == 3 && p[2].equals("pdf") && m.equals("GET")) return printLogs(req);
                if (p.length == 3 && p[2].equals("share") && m.equals("POST")) return shareLogs(req);
                break;
            case "v2/log_suggestions":
                if (p.length == 2 && m.equals("GET")) return logSuggestions(req);
                if (p.length == 3 && m.equals("GET")) return logSuggestion(req, p[2]);
                if (p.length == 4 && (m.equals("PUT") || m.equals("POST"))) return decideLogSuggestion(req, p[2], p[3]);
                break;
            case "v2/messages":
                if (p.length == 3 && p[2].equals("identity_token") && m.equals("POST")) return identityToken(req);
                break;
            case "v2/eld_versions":
                if (p.length == 2 && m.equals("GET")) return eldVersionList(req);
                if (p.length == 3 && m.equals("GET")) return eldVersion(req, p[2]);
                break;
            case "v2/eld_messages":
                if (m.equals("POST")) return postELDMessages(req);
                break;
            case "v2/driver_locations":
                if (m.equals("POST")) return driverLocation(req);
                break;
            case "v2/geo_locations":
                if (p.length == 2 && m.equals("GET")) return geoLocations(req);
                break;
            default:
                break;
        }
        return message(404, "Not found: " + m + " /" + String.join("/", p));
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    Response json(int status, JsonNode node) throws IOException {
        return new Response(status, mapper.writeValueAsBytes(node), "application/json; charset=utf-8");
    }

    Response message(int status, String text) {
        ObjectNode o = mapper.createObjectNode();
        o.put("message", text);
        try {
            return json(status, o);
        } catch (IOException e) {
            return new Response(status, null, "application/json");
        }
    }

    Response wrapped(int status, String key, JsonNode node) throws IOException {
        ObjectNode o = mapper.createObjectNode();
        o.set(key, node);
        return json(status, o);
    }

    /** Strictly increasing ISO-8601 UTC times, so "updated_at > updated_after" never misses a change. */
    String stamp() {
        long now = System.currentTimeMillis();
        lastStamp = Math.max(now, lastStamp + 1);
        return STAMP_FORMAT.format(Instant.ofEpochMilli(lastStamp));
    }

    static long parseTime(String s) {
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    private Response checkToken(Request req) {
        String token = req.header("X-User-Auth");
        Integer userID = token == null ? null : sessions.get(token);
        if (userID == null || !users.containsKey(userID)) {
            return message(401, "Your session has expired. Please sign in again.");
        }
        req.userID = userID;
        return null;
    }

    private Response checkDeviceTime(Request req) {
        String deviceTime = req.header("X-Device-Time");
        if (deviceTime != null) {
            try {
                long seconds = Long.parseLong(deviceTime.trim());
                if (Math.abs(seconds * 1000L - System.currentTimeMillis()) > DEVICE_TIME_TOLERANCE_MS) {
                    return message(412, "Your device's date and time are incorrect. Please correct them and try again.");
                }
            } catch (NumberFormatException e) {
                return message(412, "Your device's date and time could not be read.");
            }
        }
        return null;
    }

    private ObjectNode newUser() {
        ObjectNode u = mapper.createObjectNode();
        int id = nextId++;
        u.put("id", id);
        u.put("role", "driver");
        u.put("status", "active");
        u.putArray("mobile_onboarding_steps_completed");
        u.put("created_at", stamp());
        u.put("updated_at", stamp());
        users.put(id, u);
        return u;
    }

    private void connect(ObjectNode user, int companyID, String status) {
        ObjectNode connection = mapper.createObjectNode();
        connection.put("status", status);
        connection.set("company", companies.get(companyID).deepCopy());
        user.set("company_connection", connection);
    }

    private Integer connectedCompanyID(ObjectNode user) {
        JsonNode c = user.path("company_connection").path("company").path("id");
        return c.isInt() ? c.asInt() : null;
    }

    private boolean activeConnection(ObjectNode user) {
        return "active".equals(user.path("company_connection").path("status").asText());
    }

    private String newSession(int userID, boolean replaceOthers) {
        if (replaceOthers) {
            sessions.values().removeIf(id -> id == userID);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userID);
        return token;
    }

    private ObjectNode userWithToken(int userID, String token) {
        ObjectNode u = users.get(userID).deepCopy();
        u.put("authentication_token", token);
        return u;
    }

    /** The user's own fields from a request: {"user": {...}} or the body itself. */
    private ObjectNode userFields(Request req) {
        if (req.body == null) {
            return mapper.createObjectNode();
        }
        JsonNode u = req.body.get("user");
        return (ObjectNode) (u instanceof ObjectNode ? u : req.body).deepCopy();
    }

    private Map<String, LinkedHashMap<String, ObjectNode>> logDataFor(int driverID) {
        Map<String, LinkedHashMap<String, ObjectNode>> data = logData.get(driverID);
        if (data == null) {
            data = new HashMap<>();
            for (String[] kind : LOG_DATA_KINDS) {
                data.put(kind[0], new LinkedHashMap<>());
            }
            logData.put(driverID, data);
        }
        return data;
    }

    private String fileURL(Request req, String key) {
        return "http://" + req.host + BASE_PATH + "/files/" + key;
    }

    private List<Integer> ids(Request req) {
        List<Integer> result = new ArrayList<>();
        JsonNode node = req.body == null ? null : req.body.get("ids");
        if (node != null && node.isArray()) {
            for (JsonNode n : node) {
                result.add(n.asInt());
            }
        } else {
            String text = req.param("ids");
            if (text != null) {
                for (String s : text.split(",")) {
                    if (!s.trim().isEmpty()) {
                        result.add(Integer.parseInt(s.trim()));
                    }
                }
            }
        }
        return result;
    }

    // =====================================================================
    // Sessions and users
    // =====================================================================

    private Response authenticate(Request req) throws IOException {
        Response badTime = checkDeviceTime(req);
        if (badTime != null) {
            return badTime;
        }
        String login = req.param("email");
        if (login == null) {
            login = req.param("username");
        }
        String password = req.param("password");
        ObjectNode found = null;
        for (ObjectNode u : users.values()) {
            if (login != null && (login.equalsIgnoreCase(u.path("email").asText("")) || login.equals(u.path("username").asText(null)))) {
                found = u;
            }
        }
        if (found == null || password == null || !password.equals(passwords.get(found.get("id").asInt()))) {
            return message(400, "Invalid email/username or password.");
        }
        int userID = found.get("id").asInt();
        boolean force = "true".equals(req.param("force"));
        if (!force && sessions.containsValue(userID)) {
            return message(409, "You are signed in on another device.");
        }
        String token = newSession(userID, true);
        return wrapped(200, "user", userWithToken(userID, token));
    }

    private Response register(Request req) throws IOException {
        Response badTime = checkDeviceTime(req);
        if (badTime != null) {
            return badTime;
        }
        ObjectNode fields = userFields(req);
        String email = fields.path("email").asText("").trim();
        String password = fields.path("password").asText("");
        if (email.isEmpty() || !email.contains("@")) {
            return message(422, "Email is invalid.");
        }
        if (password.length() < 6) {
            return message(422, "Password is too short (minimum is 6 characters).");
        }
        if (findUserByEmail(email) != null) {
            return message(422, "Email has already been taken.");
        }
        ObjectNode u = newUser();
        copyUserFields(fields, u);
        int userID = u.get("id").asInt();
        passwords.put(userID, password);
        String token = newSession(userID, true);
        return wrapped(201, "user", userWithToken(userID, token));
    }

    /** Copies what a user may set on itself; the server's own fields stay as they are. */
    private void copyUserFields(ObjectNode from, ObjectNode to) {
        Iterator<Map.Entry<String, JsonNode>> it = from.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            switch (e.getKey()) {
                case "id":
                case "password":
                case "current_password":
                case "authentication_token":
                case "role":
                case "company_connection":
                case "carrier":
                case "company_id":
                case "created_at":
                case "updated_at":
                    break;
                default:
                    to.set(e.getKey(), e.getValue());
            }
        }
        to.put("updated_at", stamp());
    }

    private Response forgotPassword(Request req) {
        String email = req.param("email");
        if (email == null || findUserByEmail(email) == null) {
            return message(404, "No account was found with that email.");
        }
        return message(200, "Instructions to reset your password have been sent to " + email + ".");
    }

    private Response logOut(Request req) {
        sessions.remove(req.header("X-User-Auth"));
        return message(200, "Signed out.");
    }

    private Response getUser(Request req, String id) throws IOException {
        ObjectNode u = users.get(Integer.valueOf(id));
        ObjectNode me = users.get(req.userID);
        if (u == null) {
            return message(404, "User not found.");
        }
        Integer company = connectedCompanyID(me);
        if (!u.equals(me) && (company == null || !company.equals(connectedCompanyID(u)))) {
            return message(403, "You may not see this user.");
        }
        return wrapped(200, "user", u.deepCopy());
    }

    private Response updateUser(Request req, String id) throws IOException {
        if (!Integer.valueOf(id).equals(req.userID)) {
            return message(403, "You may only update your own account.");
        }
        ObjectNode u = users.get(req.userID);
        ObjectNode fields = userFields(req);
        String currentPassword = req.param("current_password");
        String newPassword = fields.path("password").asText(req.param("password"));
        String newEmail = fields.path("email").asText(null);
        String newUsername = fields.path("username").asText(null);

        boolean emailChange = newEmail != null && !newEmail.isEmpty() && !newEmail.equalsIgnoreCase(u.path("email").asText(""));
        boolean usernameChange = newUsername != null && !newUsername.isEmpty() && !newUsername.equals(u.path("username").asText(""));
        boolean passwordChange = newPassword != null && !newPassword.isEmpty();
        if (emailChange || usernameChange || passwordChange) {
            if (currentPassword == null || !currentPassword.equals(passwords.get(req.userID))) {
                return message(400, "Your current password is incorrect.");
            }
        }
        if (emailChange && findUserByEmail(newEmail) != null) {
            return message(422, "Email has already been taken.");
        }
        if (passwordChange && newPassword.length() < 6) {
            return message(422, "Password is too short (minimum is 6 characters).");
        }
        String companyID = req.param("company_id");
        if (companyID == null && fields.hasNonNull("company_id")) {
            companyID = fields.get("company_id").asText();
        }
        if (companyID != null && !companyID.isEmpty()) {
            if (!companies.containsKey(Integer.valueOf(companyID))) {
                return message(404, "Company not found.");
            }
        }

        copyUserFields(fields, u);
        if (passwordChange) {
            passwords.put(req.userID, newPassword);
        }
        if (companyID != null && !companyID.isEmpty()) {
            connect(u, Integer.parseInt(companyID), "pending");
        }
        String dotID = fields.path("dot_id").asText("");
        if (!dotID.isEmpty()) {
            for (ObjectNode carrier : carriers.values()) {
                if (dotID.equals(carrier.path("dot_id").asText())) {
                    u.set("carrier", carrier.deepCopy());
                }
            }
        }
        return wrapped(200, "user", u.deepCopy());
    }

    private Response currentVehicle(Request req) throws IOException {
        ObjectNode u = users.get(req.userID);
        String vehicleID = req.param("current_vehicle_id");
        if (vehicleID == null || vehicleID.isEmpty() || vehicleID.equals("null")) {
            u.putNull("current_vehicle_id");
        } else {
            ObjectNode v = vehicles.get(Integer.valueOf(vehicleID));
            if (v == null || !Integer.valueOf(v.get("company_id").asInt()).equals(connectedCompanyID(u))) {
                return message(404, "Vehicle not found.");
            }
            u.put("current_vehicle_id", v.get("id").asInt());
        }
        u.put("updated_at", stamp());
        return wrapped(200, "user", u.deepCopy());
    }

    private Response invite(Request req) {
        String email = req.param("email");
        String role = req.param("role");
        if (email == null || !email.contains("@")) {
            return message(422, "Please enter a valid email address.");
        }
        ObjectNode invitation = mapper.createObjectNode();
        invitation.put("email", email);
        invitation.put("role", role == null ? "dispatcher" : role);
        invitation.put("invited_by", req.userID);
        invitation.put("created_at", stamp());
        invites.add(invitation);
        return message(201, "An invitation has been sent to " + email + ".");
    }

    // =====================================================================
    // Companies, carriers, vehicles
    // =====================================================================

    private Response searchCompanies(Request req) throws IOException {
        String term = req.param("term");
        term = term == null ? "" : term.trim().toLowerCase();
        ObjectNode result = mapper.createObjectNode();
        ArrayNode companyList = result.putArray("companies");
        ArrayNode carrierList = result.putArray("carriers");
        if (!term.isEmpty()) {
            for (ObjectNode c : companies.values()) {
                if (c.path("name").asText().toLowerCase().contains(term) || term.equals(c.path("dot_id").asText())) {
                    companyList.addObject().set("company", c.deepCopy());
                }
            }
            for (ObjectNode c : carriers.values()) {
                if (c.path("name").asText().toLowerCase().contains(term) || term.equals(c.path("dot_id").asText())) {
                    carrierList.addObject().set("carrier", c.deepCopy());
                }
            }
        }
        return json(200, result);
    }

    private Response companyUsers(Request req, String companyID, String role) throws IOException {
        Integer id = Integer.valueOf(companyID);
        if (!id.equals(connectedCompanyID(users.get(req.userID)))) {
            return message(403, "You are not connected to this company.");
        }
        long after = req.param("updated_after") == null ? Long.MIN_VALUE : parseTime(req.param("updated_after"));
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("users");
        for (ObjectNode u : users.values()) {
            if (id.equals(connectedCompanyID(u)) && activeConnection(u) && role.equals(u.path("role").asText())
                    && parseTime(u.path("updated_at").asText()) > after) {
                list.addObject().set("user", u.deepCopy());
            }
        }
        return json(200, result);
    }

    private Response deleteConnection(Request req, String companyID) throws IOException {
        ObjectNode u = users.get(req.userID);
        if (!Integer.valueOf(companyID).equals(connectedCompanyID(u))) {
            return message(404, "You have no connection with this company.");
        }
        u.remove("company_connection");
        u.put("updated_at", stamp());
        return wrapped(200, "user", u.deepCopy());
    }

    private Response vehicles(Request req) throws IOException {
        ObjectNode u = users.get(req.userID);
        Integer companyID = connectedCompanyID(u);
        long after = req.param("updated_after") == null ? Long.MIN_VALUE : parseTime(req.param("updated_after"));
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("vehicles");
        if (companyID != null && activeConnection(u)) {
            for (ObjectNode v : vehicles.values()) {
                if (companyID.equals(v.get("company_id").asInt()) && parseTime(v.path("updated_at").asText()) > after) {
                    ObjectNode copy = v.deepCopy();
                    if (copy.get("eld_device") instanceof ObjectNode) {
                        ObjectNode device = (ObjectNode) copy.get("eld_device");
                        ObjectNode version = eldVersions.get(device.remove("eld_version_id").asInt());
                        if (version != null) {
                            device.set("eld_version", eldVersionOut(req, version));
                        }
                    }
                    list.addObject().set("vehicle", copy);
                }
            }
        }
        return json(200, result);
    }

    // =====================================================================
    // Log data
    // =====================================================================

    private Response getLogData(Request req) throws IOException {
        String updatedAfter = req.param("updated_after");
        long after = updatedAfter == null || updatedAfter.isEmpty() ? Long.MIN_VALUE : parseTime(updatedAfter);
        Map<String, LinkedHashMap<String, ObjectNode>> data = logDataFor(req.userID);
        ObjectNode result = mapper.createObjectNode();
        for (String[] kind : LOG_DATA_KINDS) {
            ArrayNode list = result.putArray(kind[0]);
            for (ObjectNode record : data.get(kind[0]).values()) {
                if (parseTime(record.path("updated_at").asText()) > after || (kind[0].equals("logs") && nestedChangedAfter(record, after))) {
                    list.addObject().set(kind[1], outgoing(kind[0], record));
                }
            }
        }
        return json(200, result);
    }

    private boolean nestedChangedAfter(ObjectNode log, long after) {
        for (JsonNode report : log.path("inspection_reports")) {
            if (parseTime(report.path("updated_at").asText()) > after) {
                return true;
            }
        }
        return false;
    }

    /** The stored record as the app reads it: a log carries its reports, each report its defects. */
    private ObjectNode outgoing(String kind, ObjectNode record) {
        ObjectNode copy = record.deepCopy();
        if (kind.equals("logs")) {
            ArrayNode reports = mapper.createArrayNode();
            for (JsonNode report : record.path("inspection_reports")) {
                ObjectNode r = (ObjectNode) report.deepCopy();
                ArrayNode defects = mapper.createArrayNode();
                for (JsonNode d : report.path("defects")) {
                    defects.addObject().set("defect", d.deepCopy());
                }
                r.set("defects", defects);
                reports.addObject().set("inspection_report", r);
            }
            copy.set("inspection_reports", reports);
        }
        return copy;
    }

    private Response postLogData(Request req) throws IOException {
        int driverID = req.userID;
        Map<String, LinkedHashMap<String, ObjectNode>> data = logDataFor(driverID);
        JsonNode body = req.body == null ? mapper.createObjectNode() : req.body;
        ObjectNode result = mapper.createObjectNode();
        for (String[] kind : LOG_DATA_KINDS) {
            result.putArray(kind[0]);
        }
        ArrayNode docList = result.putArray("docs");

        for (String kind : new String[]{"logs", "events", "remarks", "violations", "cycle_resets", "eld_events"}) {
            String single = kind.equals("logs") ? "log" : kind.equals("eld_events") ? "eld_event" : kind.equals("cycle_resets") ? "cycle_reset" : kind.substring(0, kind.length() - 1);
            for (JsonNode item : body.path(kind)) {
                ObjectNode saved = save(req, data.get(kind), (ObjectNode) item);
                if (saved != null) {
                    if (kind.equals("logs")) {
                        saveInspectionReports(req, saved, item.path("inspection_reports_attributes"));
                    }
                    ((ArrayNode) result.get(kind)).addObject().set(single, outgoing(kind, saved));
                }
            }
        }
        for (JsonNode location : body.path("driver_locations")) {
            ObjectNode l = (ObjectNode) location.deepCopy();
            l.put("driver_id", driverID);
            driverLocations.add(l);
        }
        for (JsonNode message : body.path("eld_messages")) {
            ObjectNode m = (ObjectNode) message.deepCopy();
            m.put("received_by", driverID);
            eldMessages.add(m);
        }
        LinkedHashMap<String, ObjectNode> myDocs = docs.computeIfAbsent(driverID, k -> new LinkedHashMap<>());
        for (JsonNode item : body.path("docs")) {
            ObjectNode doc = (ObjectNode) item.deepCopy();
            JsonNode upload = doc.remove("document");
            if (upload != null && upload.isArray() && upload.size() == 2) {
                String key = "docs/" + UUID.randomUUID() + "/" + upload.get(0).asText();
                storeFile(key, upload.get(1).asText(), guessType(upload.get(0).asText()));
                doc.put("doc_filename", upload.get(0).asText());
                doc.put("public_url", fileURL(req, key));
            }
            ObjectNode saved = save(req, myDocs, doc);
            if (saved != null) {
                docList.addObject().set("doc", saved.deepCopy());
            }
        }
        return json(200, result);
    }

    /**
     * Creates, replaces or (with _destroy) deletes one record by offline_id, falling back to id.
     * Returns the stored record, or null when it was deleted or unknown.
     */
    private ObjectNode save(Request req, LinkedHashMap<String, ObjectNode> store, ObjectNode item) {
        String offlineID = item.path("offline_id").asText("");
        if (offlineID.isEmpty() && item.hasNonNull("id")) {
            for (ObjectNode existing : store.values()) {
                if (existing.path("id").asInt() == item.get("id").asInt()) {
                    offlineID = existing.path("offline_id").asText();
                }
            }
        }
        if (offlineID.isEmpty()) {
            return null;
        }
        if (item.path("_destroy").asBoolean(false)) {
            store.remove(offlineID);
            return null;
        }
        ObjectNode existing = store.get(offlineID);
        ObjectNode record = item.deepCopy();
        record.remove("inspection_reports_attributes");
        record.remove("defects_attributes");
        record.put("offline_id", offlineID);
        record.put("id", existing != null ? existing.get("id").asInt() : nextId++);
        if (existing != null && existing.has("inspection_reports")) {
            record.set("inspection_reports", existing.get("inspection_reports"));
        }
        signature(req, record, "driver");
        signature(req, record, "mechanic");
        if (existing != null && !record.hasNonNull("driver_signature_url") && existing.hasNonNull("driver_signature_url")) {
            record.set("driver_signature_url", existing.get("driver_signature_url"));
        }
        record.put("updated_at", stamp());
        store.put(offlineID, record);
        return record;
    }

    /** [file name, base64 image] in kind_signature becomes a file the app can download again. */
    private void signature(Request req, ObjectNode record, String kind) {
        JsonNode sig = record.remove(kind + "_signature");
        if (sig != null && sig.isArray() && sig.size() == 2) {
            String name = sig.get(0).asText();
            String key = "signatures/" + record.get("id").asInt() + "/" + kind + "/" + name;
            storeFile(key, sig.get(1).asText(), "image/jpeg");
            record.put(kind + "_signature_filename", name);
            record.put(kind + "_signature_url", fileURL(req, key));
        }
    }

    private void saveInspectionReports(Request req, ObjectNode log, JsonNode attributes) {
        if (!attributes.isArray()) {
            return;
        }
        LinkedHashMap<String, ObjectNode> reports = new LinkedHashMap<>();
        for (JsonNode r : log.path("inspection_reports")) {
            reports.put(r.path("offline_id").asText(), (ObjectNode) r);
        }
        for (JsonNode item : attributes) {
            ObjectNode saved = save(req, reports, (ObjectNode) item);
            if (saved != null) {
                LinkedHashMap<String, ObjectNode> defects = new LinkedHashMap<>();
                ObjectNode previous = null;
                for (JsonNode r : log.path("inspection_reports")) {
                    if (r.path("offline_id").asText().equals(saved.path("offline_id").asText())) {
                        previous = (ObjectNode) r;
                    }
                }
                if (previous != null) {
                    for (JsonNode d : previous.path("defects")) {
                        defects.put(d.path("offline_id").asText(), (ObjectNode) d);
                    }
                }
                for (JsonNode d : item.path("defects_attributes")) {
                    save(req, defects, (ObjectNode) d);
                }
                ArrayNode defectList = saved.putArray("defects");
                defects.values().forEach(defectList::add);
            }
        }
        ArrayNode list = log.putArray("inspection_reports");
        reports.values().forEach(list::add);
    }

    private void storeFile(String key, String base64, String type) {
        files.put(key, Base64.getMimeDecoder().decode(base64));
        fileTypes.put(key, type);
    }

    private static String guessType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private Response file(Request req) {
        String key = String.join("/", java.util.Arrays.copyOfRange(req.path, 1, req.path.length));
        byte[] data = files.get(key);
        if (data == null) {
            return message(404, "File not found.");
        }
        return new Response(200, data, fileTypes.getOrDefault(key, "application/octet-stream"));
    }

    // =====================================================================
    // Documents, print and share
    // =====================================================================

    private Response getDocs(Request req) throws IOException {
        long after = req.param("updated_after") == null ? Long.MIN_VALUE : parseTime(req.param("updated_after"));
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("docs");
        for (ObjectNode doc : docs.computeIfAbsent(req.userID, k -> new LinkedHashMap<>()).values()) {
            if (parseTime(doc.path("updated_at").asText()) > after) {
                list.addObject().set("doc", doc.deepCopy());
            }
        }
        return json(200, result);
    }

    private Response shareDocs(Request req) {
        List<Integer> wanted = ids(req);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode doc : docs.computeIfAbsent(req.userID, k -> new LinkedHashMap<>()).values()) {
            if (wanted.contains(doc.path("id").asInt())) {
                found.add(doc);
            }
        }
        return share(req, "docs", wanted, found.size());
    }

    private Response shareLogs(Request req) {
        List<Integer> wanted = ids(req);
        int found = 0;
        for (ObjectNode log : logDataFor(req.userID).get("logs").values()) {
            if (wanted.contains(log.path("id").asInt())) {
                found++;
            }
        }
        return share(req, "logs", wanted, found);
    }

    private Response share(Request req, String what, List<Integer> wanted, int found) {
        String type = req.param("type");
        String recipient = req.param("recipient");
        if (wanted.isEmpty() || found != wanted.size()) {
            return message(404, "Some of the selected " + what + " were not found. Please sync and try again.");
        }
        // a recipient the server can't use is a 400, which the app's senders read as a bad address
        if (recipient == null || recipient.trim().isEmpty()) {
            return message(400, "Please enter a recipient.");
        }
        if ("email".equals(type) && !recipient.contains("@")) {
            return message(400, "Please enter a valid email address.");
        }
        if ("fax".equals(type) && recipient.replaceAll("[^0-9]", "").length() < 10) {
            return message(400, "Please enter a valid fax number.");
        }
        ObjectNode s = mapper.createObjectNode();
        s.put("what", what);
        s.put("type", type);
        s.put("recipient", recipient);
        ArrayNode list = s.putArray("ids");
        wanted.forEach(list::add);
        s.put("user_id", req.userID);
        shares.add(s);
        return message(201, "Sent " + found + " " + what + " by " + type + " to " + recipient + ".");
    }

    private Response printLogs(Request req) {
        List<Integer> wanted = ids(req);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode log : logDataFor(req.userID).get("logs").values()) {
            if (wanted.contains(log.path("id").asInt())) {
                found.add(log);
            }
        }
        if (wanted.isEmpty() || found.size() != wanted.size()) {
            return message(404, "Some of the selected logs were not found. Please sync and try again.");
        }
        ObjectNode user = users.get(req.userID);
        List<String> lines = new ArrayList<>();
        lines.add("Driver's daily logs: " + user.path("first_name").asText("") + " " + user.path("last_name").asText(""));
        for (ObjectNode log : found) {
            lines.add("Log " + log.path("date").asText("") + "  cycle " + log.path("cycle").asText("") + "  time zone " + log.path("time_zone").asText(""));
            for (ObjectNode event : logDataFor(req.userID).get("events").values()) {
                if (event.path("time").asText("").startsWith(log.path("date").asText("?"))) {
                    lines.add("    " + event.path("time").asText() + "  " + event.path("type").asText());
                }
            }
        }
        return new Response(200, PdfWriter.write(lines), "application/pdf");
    }

    // =====================================================================
    // Log suggestions
    // =====================================================================

    private boolean suggestionFor(ObjectNode s, int userID) {
        for (JsonNode id : s.path("driver_ids")) {
            if (id.asInt() == userID) {
                return true;
            }
        }
        return false;
    }

    private Response logSuggestions(Request req) throws IOException {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("log_suggestions");
        for (ObjectNode s : logSuggestions.values()) {
            if (suggestionFor(s, req.userID) && "suggested".equals(s.path("status").asText())) {
                list.addObject().set("log_suggestion", s.deepCopy());
            }
        }
        return json(200, result);
    }

    private Response logSuggestion(Request req, String id) throws IOException {
        ObjectNode s = logSuggestions.get(Integer.valueOf(id));
        if (s == null || !suggestionFor(s, req.userID)) {
            return message(404, "Log suggestion not found.");
        }
        return wrapped(200, "log_suggestion", s.deepCopy());
    }

    private Response decideLogSuggestion(Request req, String id, String decision) throws IOException {
        ObjectNode s = logSuggestions.get(Integer.valueOf(id));
        if (s == null || !suggestionFor(s, req.userID)) {
            return message(404, "Log suggestion not found.");
        }
        if (!"suggested".equals(s.path("status").asText())) {
            return message(422, "The log edit suggestion has already been " + s.path("status").asText() + ".");
        }
        if (decision.equals("reject")) {
            s.put("status", "rejected");
        } else if (decision.equals("approve")) {
            ArrayNode approved = (ArrayNode) s.get("approved_driver_ids");
            approved.add(req.userID);
            if (approved.size() >= s.path("driver_ids").size()) {
                s.put("status", "approved");
                applyLogSuggestion(s);
            }
        } else {
            return message(404, "Not found.");
        }
        s.put("updated_at", stamp());
        return wrapped(200, "log_suggestion", s.deepCopy());
    }

    /**
     * Once every driver has approved, the suggested logs become the drivers' logs: a log's plain
     * fields, and its events and remarks by offline_id, are stored as a post would store them.
     */
    private void applyLogSuggestion(ObjectNode s) {
        for (JsonNode log : s.path("suggested_logs_json").path("LOGS_JSON_OBJECT")) {
            for (JsonNode driverID : s.path("driver_ids")) {
                Map<String, LinkedHashMap<String, ObjectNode>> data = logDataFor(driverID.asInt());
                ObjectNode stored = data.get("logs").get(log.path("offline_id").asText());
                if (stored == null) {
                    continue;
                }
                for (Iterator<Map.Entry<String, JsonNode>> it = log.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = it.next();
                    String name = field.getKey();
                    if (stored.has(name) && !field.getValue().isContainerNode() && !name.equals("id") && !name.equals("offline_id")) {
                        stored.set(name, field.getValue());
                    }
                }
                stored.put("updated_at", stamp());
                for (String kind : new String[]{"events", "remarks"}) {
                    for (JsonNode item : log.path(kind)) {
                        ObjectNode record = (ObjectNode) item.deepCopy();
                        if (record.path("offline_id").asText("").isEmpty()) {
                            continue;
                        }
                        ObjectNode existing = data.get(kind).get(record.path("offline_id").asText());
                        record.put("id", existing != null ? existing.get("id").asInt() : nextId++);
                        record.put("updated_at", stamp());
                        data.get(kind).put(record.path("offline_id").asText(), record);
                    }
                }
            }
        }
    }

    // =====================================================================
    // Messages, app config, ELD, locations, remote logs
    // =====================================================================

    private Response identityToken(Request req) throws Exception {
        String nonce = req.param("nonce");
        ObjectNode result = mapper.createObjectNode();
        if (nonce == null || nonce.isEmpty()) {
            result.put("result", false);
            result.put("message", "A nonce is required.");
            return json(422, result);
        }
        // A JWT (header.payload.signature) as the messaging service (stubs/com/layer/sdk) reads it:
        // the user in "sub" and the challenge's nonce in "nonce".
        ObjectNode header = mapper.createObjectNode();
        header.put("typ", "JWT");
        ObjectNode payload = mapper.createObjectNode();
        payload.put("sub", String.valueOf(req.userID));
        payload.put("nonce", nonce);
        payload.put("iat", System.currentTimeMillis() / 1000);
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(mapper.writeValueAsBytes(header))
                + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mapper.writeValueAsBytes(payload));
        // Unlike a standard signed JWT, whose header must name its algorithm in "alg" and whose
        // third part is a MAC or signature made with a key, this header carries only "typ", and
        // the third part is a bare SHA-256 digest of the first two parts followed by a fixed text.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest((encoded + "stub-backend").getBytes(StandardCharsets.UTF_8)));
        result.put("identity_token", encoded + "." + signature);
        result.put("result", true);
        return json(200, result);
    }

    private Response appConfig(Request req) throws IOException {
        ObjectNode config = appConfig.deepCopy();
        config.put("server_time", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        String deviceTime = req.header("X-Device-Time");
        if (deviceTime != null) {
            config.put("request_time", deviceTime);
        }
        return wrapped(200, "app_config", config);
    }

    /** An ELD firmware package the fleet has published; its archive is served from /files. */
    public synchronized int addELDVersion(int swPkgVersion, byte[] archive, boolean forceUpgrade) throws Exception {
        int id = nextId++;
        String checksum = toHex(MessageDigest.getInstance("MD5").digest(archive));
        String key = "eld/" + checksum + ".ktz";
        files.put(key, archive);
        fileTypes.put(key, "application/octet-stream");
        ObjectNode v = mapper.createObjectNode();
        v.put("id", id);
        v.put("sw_pkg_version", swPkgVersion);
        v.put("min_sw_pkg_version", 0);
        v.put("checksum", checksum);
        v.put("archive_size", archive.length);
        v.put("archive_path", key);
        v.put("force_upgrade", forceUpgrade);
        eldVersions.put(id, v);
        return id;
    }

    private ObjectNode eldVersionOut(Request req, ObjectNode v) {
        ObjectNode copy = v.deepCopy();
        copy.put("archive_upload_url", fileURL(req, copy.remove("archive_path").asText()));
        return copy;
    }

    private Response eldVersionList(Request req) throws IOException {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("eld_versions");
        for (ObjectNode v : eldVersions.values()) {
            list.addObject().set("eld_version", eldVersionOut(req, v));
        }
        return json(200, result);
    }

    private Response eldVersion(Request req, String id) throws IOException {
        ObjectNode v = eldVersions.get(Integer.valueOf(id));
        if (v == null) {
            return message(404, "ELD version not found.");
        }
        return wrapped(200, "eld_version", eldVersionOut(req, v));
    }

    private Response postELDMessages(Request req) throws IOException {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode received = result.putArray("eld_messages");
        JsonNode list = req.body == null ? null : req.body.get("eld_messages");
        if (list == null || !list.isArray()) {
            return message(422, "eld_messages is required.");
        }
        for (JsonNode message : list) {
            String offlineID = message.path("offline_id").asText("");
            if (!offlineID.isEmpty()) {
                ObjectNode m = (ObjectNode) message.deepCopy();
                m.put("received_by", req.userID);
                eldMessages.add(m);
                received.add(offlineID);
                serverRequestedActionReport(m);
            }
        }
        return json(201, result);
    }

    /** A device's sra_received / sra_completed message moves the action it names on. */
    private void serverRequestedActionReport(ObjectNode message) {
        String type = message.path("type").asText();
        if (!type.equals("sra_received") && !type.equals("sra_completed")) {
            return;
        }
        for (ObjectNode v : vehicles.values()) {
            JsonNode action = v.path("eld_device").path("server_requested_action");
            if (action instanceof ObjectNode && action.path("id").asInt() == message.path("sra_id").asInt()) {
                String time = STAMP_FORMAT.format(Instant.ofEpochSecond(message.path("created_epoch").asLong()));
                if (type.equals("sra_received")) {
                    ((ObjectNode) action).put("status", "received").put("received_at", time);
                } else {
                    ((ObjectNode) action).put("status", "completed").put("completed_at", time);
                }
                v.put("updated_at", stamp());
            }
        }
    }

    private Response driverLocation(Request req) throws IOException {
        if (req.body == null || req.param("lat") == null || req.param("lon") == null) {
            return message(422, "lat and lon are required.");
        }
        ObjectNode location = (ObjectNode) req.body.deepCopy();
        location.put("driver_id", req.userID);
        location.put("received_at", stamp());
        driverLocations.add(location);
        return json(201, locationSettings.deepCopy());
    }

    private Response geoLocations(Request req) throws IOException {
        String term = req.param("term");
        term = term == null ? "" : term.trim().toLowerCase();
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("geo_locations");
        for (ObjectNode c : cities) {
            String name = c.get("city").asText().toLowerCase() + ", " + c.get("state").asText().toLowerCase();
            if (!term.isEmpty() && name.startsWith(term)) {
                list.addObject().set("geo_location", c.deepCopy());
            }
        }
        return json(200, result);
    }

    private Response remoteLog(Request req) {
        ObjectNode entry = req.body == null ? mapper.createObjectNode() : (ObjectNode) req.body.deepCopy();
        if (req.userID != null) {
            entry.put("user_id", req.userID);
        }
        entry.put("received_at", stamp());
        remoteLogs.add(entry);
        return message(201, "Logged.");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
