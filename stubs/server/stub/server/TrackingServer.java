/*
 * Stand-in for the tracking server that the app talks to (its real server can't be had here).
 * Runs on the JDK's com.sun.net.httpserver on a loopback port and answers only the calls that the
 * app makes, each computed from the request and its data file (stubs/server/data.json): users with
 * password MD5, devices, track points with parameters, events, zones, statistics, the newest app
 * version with its APK file, and help articles. Dates in the data are day offsets from today.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stub.server.TrackingServer -Dexec.classpathScope=test [-Dserver.port=8080]
 */
package stub.server;

import com.google.gson.Gson;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TrackingServer {
    private final Path folder;
    private final JsonObject data;
    private final HttpServer server;

    public TrackingServer(Path dataFile, int port) throws IOException {
        folder = dataFile.toAbsolutePath().getParent();
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TrackingServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to store in pref_server_address. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Path.of("stubs/server/data.json"),
                Integer.parseInt(System.getProperty("server.port", args.length > 0 ? args[0] : "8080"))).start();
        System.out.println("Stand-in tracking server at " + server.address());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                q.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            switch (path) {
                case "/api/checkuser.php": send(exchange, 200, checkUser(q)); break;
                case "/api/rttinfo.php": send(exchange, 200, accountInfo(q)); break;
                case "/api/regdevice.php": send(exchange, 200, addDevice(q)); break;
                case "/api/checkserver.php": send(exchange, 200, checkServer(q)); break;
                case "/api/events.php": send(exchange, 200, events(q)); break;
                case "/api/track.php": send(exchange, 200, track(q)); break;
                case "/api/trackdays.php": send(exchange, 200, trackDays(q)); break;
                case "/api/zones.php": send(exchange, 200, zones(q)); break;
                case "/api/statobjects.php": send(exchange, 200, statObjects(q)); break;
                case "/api/version.php": send(exchange, 200, version(q, exchange)); break;
                case "/phpb/viewtopic.php": article(exchange, q); break;
                default:
                    JsonObject v = data.getAsJsonObject("version");
                    if (path.equals(v.get("path").getAsString())) {
                        sendBytes(exchange, 200, Files.readAllBytes(folder.resolve(v.get("file").getAsString())));
                    } else {
                        send(exchange, 404, "");
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private void send(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        sendBytes(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private void sendBytes(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length != 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private JsonObject user(String login) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login)) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject device(String imei) {
        for (JsonElement d : data.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("imei").getAsString().equals(imei)) return d.getAsJsonObject();
        }
        return null;
    }

    /** The user with this login and password MD5, or null. */
    private JsonObject auth(String login, String passmd) {
        JsonObject user = user(login == null ? "" : login);
        return user != null && user.get("passmd5").getAsString().equalsIgnoreCase(passmd) ? user : null;
    }

    /** Whether the device belongs to the user. */
    private boolean owns(JsonObject user, String imei) {
        JsonObject device = device(imei);
        return device != null && device.get("owner").getAsString().equals(user.get("login").getAsString());
    }

    /**
     * 1000 good login; 1001 wrong password; 1002 unknown login; 1003 blocked account. A login of
     * digits is a tracker's IMEI: 1103 unknown, 1105 disabled, else its owner's password counts.
     */
    private String checkUser(Map<String, String> q) {
        String login = q.getOrDefault("login", "");
        if (login.matches("\\d+")) {
            JsonObject device = device(login);
            if (device == null) return "1103";
            if (!device.get("enabled").getAsBoolean()) return "1105";
            login = device.get("owner").getAsString();
        }
        JsonObject user = user(login);
        if (user == null) return "1002";
        if (!user.get("passmd5").getAsString().equalsIgnoreCase(q.get("passmd"))) return "1001";
        return user.get("blocked").getAsBoolean() ? "1003" : "1000";
    }

    private String accountInfo(Map<String, String> q) {
        JsonObject user = auth(q.get("login"), q.get("passmd"));
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("result", 1001);
            return answer.toString();
        }
        answer = user.getAsJsonObject("account").deepCopy();
        answer.addProperty("result", 1000);
        int count = 0;
        for (JsonElement d : data.getAsJsonArray("devices")) if (owns(user, d.getAsJsonObject().get("imei").getAsString())) count++;
        answer.addProperty("cdev", count);
        return answer.toString();
    }

    /** 1000 added; 1001 wrong login; 1003 not an IMEI; 1002 already the user's; 1007 another's; 1004 limit reached. */
    private synchronized String addDevice(Map<String, String> q) {
        JsonObject user = auth(q.get("username"), q.get("passmd"));
        if (user == null) return "1001";
        String imei = q.getOrDefault("imei", "");
        if (!imei.matches("\\d{15}")) return "1003";
        JsonObject existing = device(imei);
        if (existing != null) return owns(user, imei) ? "1002" : "1007";
        int count = 0;
        for (JsonElement d : data.getAsJsonArray("devices")) if (owns(user, d.getAsJsonObject().get("imei").getAsString())) count++;
        if (count >= user.get("devicelimit").getAsInt()) return "1004";
        JsonObject device = new JsonObject();
        device.addProperty("imei", imei);
        device.addProperty("name", imei);
        device.addProperty("owner", user.get("login").getAsString());
        device.addProperty("enabled", true);
        data.getAsJsonArray("devices").add(device);
        return "1000";
    }

    /** 1000 this server with a good login; 1002 another host name; 1001 wrong login. */
    private String checkServer(Map<String, String> q) {
        if (!data.get("hostname").getAsString().equalsIgnoreCase(q.getOrDefault("hostname", ""))) return "1002";
        return auth(q.get("username"), q.get("passmd")) == null ? "1001" : "1000";
    }

    private static String date(JsonObject item) {
        return LocalDate.now().plusDays(item.get("day").getAsInt()).toString();
    }

    /** Whether the day lies within the request's start..end (yyyy-MM-dd, both included). */
    private static boolean inPeriod(String day, Map<String, String> q) {
        return day.compareTo(q.getOrDefault("start", "")) >= 0 && day.compareTo(q.getOrDefault("end", "")) <= 0;
    }

    private static JsonArray header(int result) {
        JsonArray array = new JsonArray();
        JsonObject head = new JsonObject();
        head.addProperty("result", result);
        array.add(head);
        return array;
    }

    /** The events of the user's listed trackers in the period, filtered by note type and event codes. */
    private String events(Map<String, String> q) {
        JsonObject user = auth(q.get("login"), q.get("passmd"));
        if (user == null) return header(1001).toString();
        List<String> imeis = Arrays.asList(q.getOrDefault("imei", "").split(","));
        String codes = q.getOrDefault("events", "");
        List<String> wanted = codes.isEmpty() ? null : Arrays.asList(codes.split(","));
        int noteType = Integer.parseInt(q.getOrDefault("notetype", "-1"));
        JsonArray answer = header(1000);
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            String imei = event.get("imei").getAsString();
            String day = date(event);
            if (!imeis.contains(imei) || !owns(user, imei) || !inPeriod(day, q)) continue;
            if (noteType != -1 && event.get("notetype").getAsInt() != noteType) continue;
            if (wanted != null && !wanted.contains(event.get("eventtype").getAsString())) continue;
            JsonObject row = new JsonObject();
            row.addProperty("imei", imei);
            row.addProperty("device", device(imei).get("name").getAsString());
            row.addProperty("d", day);
            row.addProperty("t", event.get("t").getAsString());
            row.addProperty("dEvent", day);
            row.addProperty("tEvent", event.get("t").getAsString());
            row.addProperty("text", event.get("text").getAsString());
            row.addProperty("notetype", event.get("notetype").getAsString());
            row.addProperty("eventtype", event.get("eventtype").getAsString());
            row.addProperty("position", event.get("position").getAsString());
            answer.add(row);
        }
        return answer.toString();
    }

    /** The tracker's points in the period, with the parameters asked for in "params" (";"-joined; all when empty). */
    private String track(Map<String, String> q) {
        JsonObject user = auth(q.get("login"), q.get("passmd"));
        if (user == null) return header(1001).toString();
        String imei = q.getOrDefault("imei", "");
        String params = q.getOrDefault("params", "");
        List<String> asked = params.isEmpty() ? null : Arrays.asList(params.split(";"));
        JsonArray answer = header(1000);
        JsonArray points = data.getAsJsonObject("points").getAsJsonArray(imei);
        if (points == null || !owns(user, imei)) return answer.toString();
        for (JsonElement p : points) {
            JsonObject point = p.getAsJsonObject();
            String day = date(point);
            if (!inPeriod(day, q)) continue;
            JsonObject row = point.deepCopy();
            row.remove("day");
            row.remove("params");
            row.addProperty("d", day);
            JsonArray big = new JsonArray();
            for (Map.Entry<String, JsonElement> param : point.getAsJsonObject("params").entrySet()) {
                if (asked != null && !asked.contains(param.getKey())) continue;
                JsonObject b = param.getValue().getAsJsonObject().deepCopy();
                b.addProperty("id", param.getKey());
                big.add(b);
            }
            row.add("big", big);
            answer.add(row);
        }
        return answer.toString();
    }

    /** The days of the month (1..31) on which the tracker has points. */
    private String trackDays(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        JsonObject user = auth(q.get("login"), q.get("passmd"));
        String imei = q.getOrDefault("imei", "");
        answer.addProperty("result", user == null ? 1001 : 1000);
        TreeSet<Integer> days = new TreeSet<>();
        JsonArray points = data.getAsJsonObject("points").getAsJsonArray(imei);
        if (user != null && points != null && owns(user, imei)) {
            int year = Integer.parseInt(q.get("year"));
            int month = Integer.parseInt(q.get("month"));
            for (JsonElement p : points) {
                LocalDate day = LocalDate.parse(date(p.getAsJsonObject()));
                if (day.getYear() == year && day.getMonthValue() == month) days.add(day.getDayOfMonth());
            }
        }
        answer.add("days", new Gson().toJsonTree(days));
        return answer.toString();
    }

    /** Result 1 with the tracker's zones; 0 for a wrong login or a tracker not the user's. */
    private String zones(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        JsonObject user = auth(q.get("login"), q.get("passmd"));
        String imei = q.getOrDefault("imei", "");
        if (user == null || !owns(user, imei)) {
            answer.addProperty("result", 0);
            return answer.toString();
        }
        answer.addProperty("result", 1);
        JsonArray zones = data.getAsJsonObject("zones").getAsJsonArray(imei);
        answer.add("zones", zones == null ? new JsonArray() : zones);
        return answer.toString();
    }

    private String statObjects(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        boolean ok = auth(q.get("login"), q.get("passmd")) != null;
        answer.addProperty("result", ok ? 1000 : 1001);
        if (ok) answer.add("objects", data.getAsJsonArray("stats"));
        return answer.toString();
    }

    /** The newest version of the app named "app", with its APK's address and size. */
    private String version(Map<String, String> q, HttpExchange exchange) throws IOException {
        JsonObject v = data.getAsJsonObject("version");
        JsonObject answer = new JsonObject();
        if (!v.get("app").getAsString().equals(q.get("app"))) {
            answer.addProperty("result", 1002);
            return answer.toString();
        }
        answer.addProperty("result", 1000);
        answer.addProperty("version", v.get("version").getAsString());
        answer.addProperty("code", v.get("code").getAsInt());
        answer.addProperty("apk", "http://" + exchange.getRequestHeaders().getFirst("Host") + v.get("path").getAsString());
        answer.addProperty("size", Files.size(folder.resolve(v.get("file").getAsString())));
        return answer.toString();
    }

    /** The BBCode text of the article f/t, in windows-1251 as the forum gives it. */
    private void article(HttpExchange exchange, Map<String, String> q) throws IOException {
        for (JsonElement a : data.getAsJsonArray("articles")) {
            JsonObject article = a.getAsJsonObject();
            if (article.get("f").getAsString().equals(q.get("f")) && article.get("t").getAsString().equals(q.get("t"))) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
                sendBytes(exchange, 200, article.get("text").getAsString().getBytes(Charset.forName("windows-1251")));
                return;
            }
        }
        send(exchange, 404, "");
    }
}
