// Stand-in for the company's dispatch servers, on loopback: the company-code SOAP service (over TLS), the
// company REST API with its image and file GETs, the center API, the SignalR hub (HubServer) and a
// few dispatcher routes through which a run plays the dispatcher. Its data starts from data.json.
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DispatchServer {
    public static final int HTTP_PORT = 4820;
    public static final int HUB_PORT = 4009;
    /** The company-code SOAP service, over TLS with tls.p12 beside the data file (password "dispatch"). */
    public static final int HTTPS_PORT = 4821;
    /** Average city speed for computed routes, in meters per second (about 30 km/h). */
    private static final double ROUTE_SPEED = 8.33;

    private static DispatchServer sRunning;

    private final JsonObject data;
    private final HttpServer http;
    private final HttpsServer https;
    private final HubServer hub;
    private final AtomicLong ids = new AtomicLong(1000);
    /** Drivers by unit number: the data file's profile plus token, position, busy flag and what they sent. */
    private final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    private final Map<String, JsonObject> jobs = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<JsonObject> signUps = new ArrayList<>();

    /** Starts the servers once per process; later calls return the running ones. */
    public static synchronized DispatchServer start(Path dataFile) throws IOException {
        if (sRunning == null) sRunning = new DispatchServer(dataFile);
        return sRunning;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/server/data.json"));
        System.out.println("Dispatch servers on 127.0.0.1:" + HTTP_PORT + " (TLS " + HTTPS_PORT + ") and hub on 127.0.0.1:" + HUB_PORT);
    }

    private DispatchServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement d : data.getAsJsonArray("drivers")) {
            JsonObject driver = d.getAsJsonObject().deepCopy();
            driver.add("events", new JsonArray());
            drivers.put(driver.get("driver_no").getAsString(), driver);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 50);
        http.createContext("/", this::route);
        java.util.concurrent.ExecutorService requests = java.util.concurrent.Executors.newCachedThreadPool();
        http.setExecutor(requests);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(dataFile.resolveSibling("tls.p12"))));
        https.createContext("/", this::route);
        https.setExecutor(requests);
        https.start();
        hub = new HubServer(this, HUB_PORT);
    }

    private static SSLContext tls(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "dispatch".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "dispatch".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        String method;
        String path;
        boolean secure;
        Map<String, String> query;
        Map<String, String> headers = new HashMap<>();
        byte[] body;

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        /** The parts of a multipart body, by name: text for fields, bytes for files. */
        Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = headers.getOrDefault("content-type", "");
            int b = type.indexOf("boundary=");
            if (b < 0) return parts;
            byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headerStart = start + boundary.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, boundary, headerStart);
                if (headerEnd < 0 || next < 0) break;
                String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int n = partHeaders.indexOf("name=\"");
                if (n >= 0) {
                    String name = partHeaders.substring(n + 6, partHeaders.indexOf('"', n + 6));
                    parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                }
                start = next;
            }
            return parts;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void route(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.secure = exchange instanceof com.sun.net.httpserver.HttpsExchange;
        r.path = exchange.getRequestURI().getPath();
        r.query = HubServer.query(exchange.getRequestURI().getRawQuery());
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        try (InputStream in = exchange.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            // The reply is written out under the lock too, as hub threads change the same state
            synchronized (this) {
                Object result = handle(r);
                if (result == null) {
                    status = 404;
                    reply = "{}".getBytes(StandardCharsets.UTF_8);
                } else if (result instanceof byte[]) {
                    reply = (byte[]) result;
                    type = "application/octet-stream";
                } else if (result instanceof String) {
                    reply = ((String) result).getBytes(StandardCharsets.UTF_8);
                    type = "application/soap+xml; charset=utf-8";
                } else {
                    reply = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = ("{\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Returns a JsonElement, a String (SOAP), bytes (files) or null for 404. */
    private Object handle(Request r) {
        String p = r.path;
        // The company password is taken over TLS only
        if (p.equals("/vdwbservice.asmx") && r.secure) return companyLogin(new String(r.body, StandardCharsets.UTF_8));
        if (p.startsWith("/center/")) return center(p.substring(8), r.json());
        if (p.startsWith("/dispatcher/")) return dispatcher(p.substring(12), r);
        if (p.equals("/api/v2/drv/fileData") || p.startsWith("/api/v2/drv/images/") || p.startsWith("/api/v2/psg/images/")) {
            return files.get(r.query.getOrDefault("id", r.query.getOrDefault("fileName", "")));
        }
        JsonObject driver = driverOf(r);
        switch (p) {
            case "/api/v2/drv/profile/login":
                return profileLogin(r.json());
            case "/api/v2/drv/sms/list":
                return ok().add("items", data.get("sms"));
            case "/api/v2/drv/route/distance": {
                JsonObject q = r.json();
                double meters = distance(q.get("from_lat").getAsDouble(), q.get("from_lon").getAsDouble(),
                        q.get("to_lat").getAsDouble(), q.get("to_lon").getAsDouble());
                return ok().num("meters", meters).num("seconds", Math.round(meters / ROUTE_SPEED));
            }
            case "/api/v2/psg/trip/estimate":
                return estimate(r.json());
            case "/api/v2/drv/profile/upload-sign-up-image":
                return ok().str("path", store(r.parts().get("file")));
            case "/api/v2/drv/profile/signUp":
                signUps.add(r.json());
                return ok();
            case "/api/v2/drv/feedback/create": {
                JsonObject f = r.json();
                f.addProperty("id", "FB-" + ids.incrementAndGet());
                feedback.add(f);
                return ok().str("id", f.get("id").getAsString());
            }
        }
        if (driver == null) return refuse(1000, "Unknown driver or token");
        log(driver, p, new JsonArray());
        switch (p) {
            case "/api/v2/drv/profile/update": {
                JsonObject q = r.json();
                driver.add("name", q.get("name"));
                driver.add("phone", q.get("phone"));
                return ok();
            }
            case "/api/v2/drv/profile/upload-avatar": {
                String name = store(r.parts().get("avatar"));
                driver.addProperty("avatar", name);
                return ok().str("avatar", name);
            }
            case "/api/v2/drv/profile/upload-signature": {
                String name = store(r.parts().get("signature"));
                driver.addProperty("signature", name);
                return ok().str("signature", name);
            }
            case "/trips/SignatureUpload": {
                JsonObject job = jobs.get(r.query.get("jobguid"));
                if (job == null) return new Reply().bool("success", false);
                job.addProperty("signature", store(r.parts().get("file")));
                return new Reply().bool("success", true);
            }
            case "/api/v2/drv/fileData/create":
                return ok().str("id", store(r.parts().get("avatar")));
            case "/api/v2/drv/scheduledTrip/list":
                return ok().add("trips", scheduledTrips(driver, r.query.get("date")));
            case "/api/v2/drv/scheduledTrip/accept":
                return acceptScheduledTrip(driver, r.json());
            case "/api/v2/drv/scheduledTrip/confirmWillAccept": {
                JsonObject q = r.json();
                JsonObject trip = scheduledTrip(q.get("id").getAsString());
                if (trip == null) return refuse(1002, "No such trip");
                willAccept(trip).addProperty(driver.get("driver_no").getAsString(), q.get("accept").getAsBoolean());
                return ok();
            }
            case "/api/v1/drivers/NearCars": {
                JsonArray cars = new JsonArray();
                for (JsonObject other : drivers.values()) {
                    if (other != driver && other.has("lat")) {
                        cars.add(new Reply().str("DriverNo", other.get("driver_no").getAsString())
                                .add("Lat", other.get("lat")).add("Lon", other.get("lon")).json);
                    }
                }
                return new Reply().add("data", cars);
            }
        }
        return null;
    }

    /** A tiny builder for JSON replies. */
    private static final class Reply {
        final JsonObject json = new JsonObject();

        Reply str(String k, String v) {
            json.addProperty(k, v);
            return this;
        }

        Reply num(String k, Number v) {
            json.addProperty(k, v);
            return this;
        }

        Reply bool(String k, boolean v) {
            json.addProperty(k, v);
            return this;
        }

        Reply add(String k, JsonElement v) {
            json.add(k, v == null ? JsonNull.INSTANCE : v);
            return this;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    private static Reply ok() {
        return new Reply().num("code", 1);
    }

    private static Reply refuse(int code, String message) {
        return new Reply().num("code", code).str("message", message);
    }

    private String store(byte[] content) {
        String id = "F" + ids.incrementAndGet();
        files.put(id, content == null ? new byte[0] : content);
        return id;
    }

    private JsonObject driverOf(Request r) {
        JsonObject driver = drivers.get(r.headers.getOrDefault("drv_no", ""));
        if (driver == null || !driver.has("token")) return null;
        return driver.get("token").getAsString().equals(r.headers.get("access_token")) ? driver : null;
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    // ---------------------------------------------------------------- company code and driver login

    private String companyLogin(String soap) {
        int from = soap.indexOf("<mypassw>");
        int to = soap.indexOf("</mypassw>");
        String code = from < 0 || to < 0 ? "" : soap.substring(from + 9, to).trim();
        String line = "false|Unknown company code";
        for (JsonElement c : data.getAsJsonArray("companies")) {
            JsonObject company = c.getAsJsonObject();
            if (company.get("code").getAsString().equalsIgnoreCase(code)) {
                line = "true|" + company.get("name").getAsString() + "|1|" + company.get("hubHost").getAsString() + "|"
                        + company.get("hubPort").getAsInt() + "|" + company.get("url").getAsString();
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><validateTB2Response xmlns=\"http://www.vidispatch.com/DispatchService/\"><validateTB2Result>"
                + line + "</validateTB2Result></validateTB2Response></soap12:Body></soap12:Envelope>";
    }

    private Reply profileLogin(JsonObject request) {
        String code = request.has("code") ? request.get("code").getAsString() : "";
        for (JsonObject driver : drivers.values()) {
            if (driver.get("code").getAsString().equals(code)) {
                driver.addProperty("token", UUID.randomUUID().toString());
                Reply reply = ok().str("access_token", driver.get("token").getAsString());
                for (String k : new String[]{"driver_no", "tlc", "name", "phone", "base_lic", "avatar", "signature", "company_format"}) {
                    if (driver.has(k)) reply.add(k, driver.get(k));
                }
                return reply;
            }
        }
        return refuse(1002, "Unknown driver code");
    }

    // ---------------------------------------------------------------- scheduled trips and estimates

    private JsonObject scheduledTrip(String id) {
        for (JsonElement t : data.getAsJsonArray("scheduledTrips")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) return t.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject willAccept(JsonObject trip) {
        if (!trip.has("willAccept")) trip.add("willAccept", new JsonObject());
        return trip.getAsJsonObject("willAccept");
    }

    /** A scheduled trip's departure is given in minutes from the server's start. */
    private final OffsetDateTime startedAt = OffsetDateTime.now(ZoneOffset.UTC);

    private JsonObject wire(JsonObject trip, String driverNo) {
        JsonObject t = trip.deepCopy();
        t.remove("in_minutes");
        t.remove("willAccept");
        t.remove("acceptedBy");
        t.addProperty("departure_time", startedAt.plusMinutes(trip.get("in_minutes").getAsLong()).toString());
        JsonElement will = willAccept(trip).get(driverNo);
        if (will != null) t.add("confirm_will_accept", will);
        return t;
    }

    private JsonArray scheduledTrips(JsonObject driver, String date) {
        String driverNo = driver.get("driver_no").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("scheduledTrips")) {
            JsonObject trip = e.getAsJsonObject();
            OffsetDateTime departure = startedAt.plusMinutes(trip.get("in_minutes").getAsLong());
            boolean sameDay = date == null
                    || departure.atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate().equals(LocalDate.parse(date));
            if (sameDay && !trip.has("acceptedBy")) list.add(wire(trip, driverNo));
        }
        return list;
    }

    /** The accepted trip becomes the driver's job, so its progress can be notified like any other. */
    private Reply acceptScheduledTrip(JsonObject driver, JsonObject request) {
        JsonObject trip = scheduledTrip(request.get("id").getAsString());
        if (trip == null || trip.has("acceptedBy")) return new Reply().add("trip", null);
        String driverNo = driver.get("driver_no").getAsString();
        trip.addProperty("acceptedBy", driverNo);
        JsonObject job = new JsonObject();
        job.add("id", trip.get("id"));
        job.add("from", trip.get("from_address"));
        job.add("to", trip.get("to_address"));
        job.addProperty("assignedTo", driverNo);
        job.add("minutesToPickup", request.get("minutesToPickup"));
        jobs.put(trip.get("id").getAsString(), job);
        return new Reply().add("trip", wire(trip, driverNo));
    }

    private Reply estimate(JsonObject request) {
        double meters = request.has("to_lat")
                ? distance(request.get("from_lat").getAsDouble(), request.get("from_lon").getAsDouble(),
                request.get("to_lat").getAsDouble(), request.get("to_lon").getAsDouble())
                : 0;
        JsonObject fare = data.getAsJsonObject("fare");
        double price = Math.round((fare.get("base").getAsDouble() + fare.get("perKm").getAsDouble() * meters / 1000) * 100) / 100.0;
        JsonArray results = new JsonArray();
        for (JsonElement id : request.getAsJsonArray("vehicle_type_ids")) {
            results.add(new Reply().add("vehicle_type_id", id).num("price", price).json);
        }
        return ok().add("results", results);
    }

    // ---------------------------------------------------------------- hub

    private JsonObject hubDriver(HubServer.Session session) {
        if (session.driverNo == null) throw new IllegalStateException("Not logged in");
        return drivers.get(session.driverNo);
    }

    private static void log(JsonObject driver, String method, JsonArray args) {
        driver.getAsJsonArray("events").add(new Reply().str("M", method).add("A", args).str("at", now()).json);
    }

    private JsonObject job(JsonArray args) {
        JsonElement first = args.get(0);
        String id = first.isJsonObject() ? first.getAsJsonObject().get("JobId").getAsString() : first.getAsString();
        return jobs.get(id);
    }

    private static boolean isDrivers(JsonObject job, JsonObject driver) {
        return job != null && job.has("assignedTo") && job.get("assignedTo").getAsString().equals(driver.get("driver_no").getAsString());
    }

    synchronized JsonElement hubInvoke(HubServer.Session session, String method, JsonArray args) {
        if (method.equals("Login")) {
            JsonObject login = args.get(0).getAsJsonObject();
            JsonObject driver = drivers.get(login.has("DriverNo") ? login.get("DriverNo").getAsString() : "");
            boolean valid = driver != null && driver.has("token") && login.has("AccessToken")
                    && driver.get("token").getAsString().equals(login.get("AccessToken").getAsString());
            if (!valid) return new com.google.gson.JsonPrimitive(false);
            session.driverNo = driver.get("driver_no").getAsString();
            driver.addProperty("busy", login.has("IsBusy") && login.get("IsBusy").getAsBoolean());
            log(driver, method, args);
            JsonObject result = driver.getAsJsonObject("settings").deepCopy();
            for (String k : new String[]{"name", "phone", "avatar", "signature"}) {
                if (driver.has(k)) result.add(Character.toUpperCase(k.charAt(0)) + k.substring(1), driver.get(k));
            }
            result.addProperty("CenterAddress", data.get("centerUrl").getAsString());
            result.addProperty("CenterAccessToken", driver.get("token").getAsString());
            session.event("OnAuthenticationSuccessWithResult", result);
            return new com.google.gson.JsonPrimitive(true);
        }
        JsonObject driver = hubDriver(session);
        log(driver, method, args);
        JsonObject job;
        switch (method) {
            case "Update": {
                JsonObject u = args.get(0).getAsJsonObject();
                if (u.has("Lat") && u.has("Lon")) {
                    driver.add("lat", u.get("Lat"));
                    driver.add("lon", u.get("Lon"));
                }
                if (u.has("IsBusy")) driver.add("busy", u.get("IsBusy"));
                return null;
            }
            case "UpdateLocation":
                driver.add("lat", args.get(0));
                driver.add("lon", args.get(1));
                return null;
            case "RequestDriverDetails": {
                JsonObject details = new JsonObject();
                for (String k : new String[]{"avatar", "phone", "name"}) {
                    if (driver.has(k)) details.add(Character.toUpperCase(k.charAt(0)) + k.substring(1), driver.get(k));
                }
                for (String k : new String[]{"Amount", "BaseFeeType", "WorkAmt"}) {
                    details.add(k, driver.getAsJsonObject("settings").get(k));
                }
                session.event("OnDriverDetailsChange", details);
                return null;
            }
            case "JobSelect3":
                job = job(args);
                // An open job is offered to the first driver who takes it.
                if (job != null && !job.has("assignedTo") && !job.has("offeredTo")) {
                    job.add("offeredTo", driver.get("driver_no"));
                    send(driver, "JTA", job, null);
                }
                return null;
            case "jobAssignConfirm2":
            case "jobAssignConfirm": {
                job = job(args);
                JsonElement a = args.get(0).isJsonObject() ? args.get(0).getAsJsonObject().get("Accept") : args.get(1);
                boolean offered = job != null && job.has("offeredTo") && job.get("offeredTo").equals(driver.get("driver_no"));
                if (offered) job.remove("offeredTo");
                if (offered && a.getAsBoolean()) {
                    job.add("assignedTo", driver.get("driver_no"));
                    return new com.google.gson.JsonPrimitive(true);
                }
                return new com.google.gson.JsonPrimitive(false);
            }
            case "JobNotify4":
                job = job(args);
                if (!isDrivers(job, driver)) return new com.google.gson.JsonPrimitive(false);
                for (Map.Entry<String, JsonElement> e : args.get(0).getAsJsonObject().entrySet()) {
                    if (e.getKey().endsWith("At")) job.add(e.getKey(), e.getValue());
                }
                return new com.google.gson.JsonPrimitive(true);
            case "JobComplete4": {
                job = job(args);
                if (!isDrivers(job, driver)) return new com.google.gson.JsonPrimitive(false);
                JsonObject c = args.get(0).getAsJsonObject();
                job.addProperty("status", "completed");
                job.add("completedPrice", c.get("Price"));
                job.add("completedComment", c.get("Comment"));
                job.add("completedRate", c.get("Rate"));
                return new com.google.gson.JsonPrimitive(true);
            }
            case "ChatPostMessage4": {
                JsonObject m = args.get(0).getAsJsonObject();
                return new com.google.gson.JsonPrimitive(m.has("VoiceFileDataId") && files.containsKey(m.get("VoiceFileDataId").getAsString()));
            }
            case "JobDetails": {
                job = job(args);
                JsonObject d = new JsonObject();
                if (job != null) {
                    d.add("PaidAmount", job.get("paid_amount"));
                    d.add("PriceByDriver", job.get("completedPrice"));
                }
                return d;
            }
            default:
                // KeyUp, Sms, PNRegister: recorded above
                return null;
        }
    }

    // ---------------------------------------------------------------- center API

    private Reply center(String path, JsonObject request) {
        JsonObject job = null;
        JsonObject driver = null;
        for (JsonObject j : jobs.values()) {
            if (j.has("id_on_center") && j.get("id_on_center").equals(request.get("job_id"))) job = j;
        }
        for (JsonObject d : drivers.values()) {
            if (d.has("token") && d.get("token").equals(request.get("access_token"))) driver = d;
        }
        if (job == null || driver == null) return new Reply().num("code", 404).str("message", "Unknown job or token");
        JsonArray args = new JsonArray();
        args.add(request);
        log(driver, "center/" + path, args);
        switch (path) {
            case "job/select":
                if (!job.has("assignedTo") && !job.has("offeredTo")) {
                    job.add("offeredTo", driver.get("driver_no"));
                    send(driver, "JTA", job, null);
                }
                return new Reply().num("code", 200);
            case "job/confirmAssign": {
                boolean offered = job.has("offeredTo") && job.get("offeredTo").equals(driver.get("driver_no"));
                job.remove("offeredTo");
                if (offered && request.get("is_accepted").getAsBoolean()) {
                    job.add("assignedTo", driver.get("driver_no"));
                    return new Reply().num("code", 200);
                }
                return new Reply().num("code", 409).str("message", "Not assigned");
            }
            case "job/notify":
            case "job/complete":
                if (!isDrivers(job, driver)) return new Reply().num("code", 409).str("message", "Not your job");
                for (Map.Entry<String, JsonElement> e : request.entrySet()) job.add(e.getKey(), e.getValue());
                if (path.equals("job/complete")) job.addProperty("status", "completed");
                return new Reply().num("code", 200);
            case "job/details":
                return new Reply().num("code", 200).add("paid_amount", job.get("paid_amount")).add("price_by_driver", job.get("price"));
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatcher

    /**
     * Sends a dispatch message to a driver through the hub's HandleRawJsonMessage, with a unique id,
     * sent_at and a future expired_at. The job, when given, is the server's own job state.
     */
    private JsonObject send(JsonObject driver, String type, JsonObject job, JsonObject alert) {
        JsonObject message = new JsonObject();
        message.addProperty("id", "M" + ids.incrementAndGet());
        message.addProperty("type", type);
        message.addProperty("version", 1);
        message.addProperty("sent_at", now());
        message.addProperty("expired_at", OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(30).toString());
        JsonObject to = new JsonObject();
        to.add("id", driver.get("driver_no"));
        to.add("unit_number", driver.get("driver_no"));
        message.add("to_mobile", to);
        if (job != null) {
            JsonObject wire = job.deepCopy();
            for (String k : new String[]{"assignedTo", "offeredTo", "status", "signature"}) wire.remove(k);
            message.add("job", wire);
        }
        if (alert != null) message.add("alert", alert);
        if (driver.has("token")) {
            JsonObject centerInfo = new JsonObject();
            centerInfo.add("AccessToken", driver.get("token"));
            message.add("center_info", centerInfo);
        }
        for (HubServer.Session s : hub.sessions.values()) {
            if (driver.get("driver_no").getAsString().equals(s.driverNo)) {
                s.event("HandleRawJsonMessage", new com.google.gson.JsonPrimitive(message.toString()));
            }
        }
        return message;
    }

    private JsonElement dispatcher(String path, Request r) {
        if (path.equals("driver")) {
            return drivers.get(r.query.get("no"));
        }
        if (path.equals("job")) {
            return jobs.get(r.query.get("id"));
        }
        if (path.equals("scheduled")) {
            return scheduledTrip(r.query.get("id"));
        }
        if (path.equals("feedback")) {
            return new Gson().toJsonTree(feedback);
        }
        if (path.equals("signups")) {
            return new Gson().toJsonTree(signUps);
        }
        if (path.equals("file")) {
            return new Reply().str("id", store(r.body)).json;
        }
        JsonObject q = r.json();
        JsonObject driver = drivers.get(q.get("to").getAsString());
        if (driver == null) return null;
        if (path.equals("chat")) {
            JsonObject chat = q.getAsJsonObject("chat");
            chat.addProperty("CreateAt", now());
            for (HubServer.Session s : hub.sessions.values()) {
                if (driver.get("driver_no").getAsString().equals(s.driverNo)) s.event("OnReceiveDispatcherChatMessage", chat);
            }
            return chat;
        }
        if (!path.equals("send")) return null;
        String type = q.get("type").getAsString();
        JsonObject job = null;
        if (q.has("job")) {
            JsonObject given = q.getAsJsonObject("job");
            String id = given.has("id") ? given.get("id").getAsString() : "J" + ids.incrementAndGet();
            job = jobs.computeIfAbsent(id, k -> new JsonObject());
            for (Map.Entry<String, JsonElement> e : given.entrySet()) job.add(e.getKey(), e.getValue());
            job.addProperty("id", id);
            switch (type) {
                case "JA":
                    job.add("assignedTo", driver.get("driver_no"));
                    job.remove("offeredTo");
                    break;
                case "JTA":
                case "JTAWA":
                    job.add("offeredTo", driver.get("driver_no"));
                    break;
                case "JC":
                    job.addProperty("status", "cancelled");
                    job.remove("assignedTo");
                    break;
                default:
                    break;
            }
        }
        return send(driver, type, job, q.has("alert") ? q.getAsJsonObject("alert") : null);
    }
}
