/*
 * Runs an HTTPS server that answers the app's API paths under /api/ from JSON files in the data
 * folder and from in-memory state. handle merges query, form, JSON-body and multipart fields into
 * one map, logs it for received(), then calls route under the class lock, so state changes one
 * request at a time. Registration issues keys that token, profile and prize calls must present;
 * send calls draw ids from one counter, and uploads are accepted only when the file name carries
 * such an id. set() overrides some replies or marks a path down; reset() clears logs, state and
 * settings.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the broadcaster's API server, used by the tests and by the README start command.
 * It listens on https://127.0.0.1:443 (the app reaches it as https://ap.broadcaster.example/api/...
 * through -Djdk.net.hosts.file=stubs/hosts) with the self-signed certificate in stubs/stub.p12,
 * answers the API paths the app requests from the data files in stubs/data/, and keeps what the
 * app sends (users, push tokens, messages, contributions, uploads, prize entries, points, steps) in
 * memory to answer later requests from it.
 */
public final class StubServer {

    /** Folder holding stub.p12 and data/ (system property stub.dir, default "stubs"). */
    static final File DIR = new File(System.getProperty("stub.dir", "stubs"));
    static final int PORT = Integer.getInteger("stub.port", 443);

    private static HttpsServer server;
    private static final List<Object[]> RECEIVED = new ArrayList<>(); // {path, params}
    private static final Map<String, String> SETTINGS = new HashMap<>();

    // Server state built from what the app sent.
    private static final Map<String, String> users = new HashMap<>();        // rnb_id -> rnb_key
    private static final Map<String, String> tokens = new HashMap<>();       // rnb_id -> token data JSON
    private static final Map<String, Map<String, String>> messages = new HashMap<>();      // message id -> fields
    private static final Map<String, Map<String, String>> contributions = new HashMap<>(); // record id -> fields
    private static final Map<String, List<String>> uploads = new HashMap<>(); // message/record/entry id -> file names
    private static final Map<String, String> prizeEntries = new HashMap<>(); // prize id + "/" + uuid -> entry id
    private static final Map<String, Integer> points = new HashMap<>();      // uuid -> balance
    private static final Set<String> loginBonusDays = new HashSet<>();        // uuid/user_name/yyyy-MM-dd
    private static final Map<String, Map<String, Object>> dailySteps = new HashMap<>(); // uuid -> yyyyMMdd -> steps
    private static final Map<String, Map<String, Object>> detailSteps = new HashMap<>(); // uuid -> epoch ms -> steps
    private static int nextId = 100;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. Its threads do not keep the JVM alive. */
    public static synchronized void start() {
        if (server != null) return;
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                server = create();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server == null) throw new IllegalStateException("stand-in server could not start on port " + PORT, failure[0]);
    }

    private static HttpsServer create() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "stub.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(bindAddress(), PORT), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", StubServer::handle);
        s.start();
        return s;
    }

    /** The address stubs/hosts gives the app's API host (127.0.0.1 in the committed file). */
    private static java.net.InetAddress bindAddress() {
        try {
            return java.net.InetAddress.getByName("ap.broadcaster.example");
        } catch (IOException e) {
            return java.net.InetAddress.getLoopbackAddress();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on https://127.0.0.1:" + PORT + "/api/ (data: " + new File(DIR, "data").getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /**
     * What the app sent to paths ending with pathSuffix, oldest first: query and form parameters,
     * the top-level keys of JSON bodies and JSON parts, and for each multipart file part its name
     * mapped to the file name sent.
     */
    public static List<Map<String, String>> received(String pathSuffix) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (RECEIVED) {
            for (Object[] r : RECEIVED) {
                if (((String) r[0]).endsWith(pathSuffix)) out.add(Collections.unmodifiableMap(castMap(r[1])));
            }
        }
        return out;
    }

    /** Forgets what was received, the server state and the settings; the data files stay. */
    public static synchronized void reset() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
        SETTINGS.clear();
        users.clear();
        tokens.clear();
        messages.clear();
        contributions.clear();
        uploads.clear();
        prizeEntries.clear();
        points.clear();
        loginBonusDays.clear();
        dailySteps.clear();
        detailSteps.clear();
    }

    /**
     * Test settings: "required_version" (number, replaces the data file's value) and
     * "emergency_event" (JSON object text served by get_event.php; null or "" = no event),
     * "menu_1" | "menu_2" | "menu_3" (JSON array text served by get_menu_list.php for that position),
     * "ad_list" (JSON object text served by ad/get_list.php instead of data/ad.json),
     * "information" (JSON array text of notices counted by get_count.php instead of data/information.json),
     * "telop_thumb" (text served as every telop thumbnail under uploads/info_msg/ instead of a PNG),
     * "down" (a path after /api/ answered 503 with no body, as by a server that is down).
     * A null value removes the setting.
     */
    public static synchronized void set(String key, String value) {
        if (value == null) SETTINGS.remove(key);
        else SETTINGS.put(key, value);
    }

    // ------------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=UTF-8",
                (o instanceof String ? (String) o : Json.write(o)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (!path.startsWith("/api/")) {
                r = notFound();
            } else {
                String p = path.substring("/api/".length());
                Map<String, String> params = new LinkedHashMap<>();
                readForm(ex.getRequestURI().getRawQuery(), true, params);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("multipart/form-data")) {
                    readMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).trim(), params);
                } else if (body.length > 0) {
                    String text = new String(body, StandardCharsets.UTF_8);
                    if (text.trim().startsWith("{")) flatten(text, params);
                    else readForm(text, false, params);
                }
                synchronized (RECEIVED) {
                    RECEIVED.add(new Object[]{p, params});
                }
                synchronized (StubServer.class) {
                    r = route(p, params);
                }
            }
        } catch (Exception e) {
            r = new Reply(500, "application/json; charset=UTF-8",
                    Json.write(Json.of("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static Reply route(String p, Map<String, String> q) throws IOException {
        if (p.equals(SETTINGS.get("down"))) return new Reply(503, "text/plain; charset=UTF-8", new byte[0]);
        switch (p) {
            case "version_info_android.json": {
                Map<String, Object> v = Json.obj(data("version_info_android.json"));
                if (SETTINGS.containsKey("required_version")) v.put("required_version", Long.valueOf(SETTINGS.get("required_version")));
                return json(v);
            }
            case "interface/user/reg_user.php": return regUser(q);
            case "interface/user/upd_user.php": {
                boolean ok = known(q.get("id"), q.get("key"));
                return json(Json.of("result", ok ? 1 : -1));
            }
            case "interface/user/reg_android_token.php": {
                boolean ok = known(q.get("user_id"), q.get("user_key")) && !empty(q.get("data"));
                if (ok) tokens.put(q.get("user_id"), q.get("data"));
                return json(Json.of("result", ok ? 1 : -1));
            }
            case "interface/get_pref_list.php": return json(data("pref_list.json"));
            case "interface/get_city_list.php": return json(data("city_list.json"));
            case "interface/weather/get_weather_city_list2.php": return json(data("weather_city_list.json"));
            case "interface/top/get_top_weather.php": {
                Object w = Json.obj(data("top_weather.json")).get(q.getOrDefault("citycode", ""));
                return w == null ? json(Json.of("result", -1)) : json(w);
            }
            case "interface/youtube/get_youtube_list.php": return json(data("youtube_list.json"));
            case "interface/app_menu_new/check_menu_update.php": return json(data("menu_update.json"));
            case "interface/app_menu_new/get_menu_list.php": {
                String pos = q.getOrDefault("position_id", "");
                if (!pos.matches("[123]")) return json("[]");
                return json(SETTINGS.containsKey("menu_" + pos) ? SETTINGS.get("menu_" + pos) : data("menu_" + pos + ".json"));
            }
            case "interface/home_tab/get_home_tab.php": return json(data("home_tab.json"));
            case "interface/emerge_event/get_event.php": {
                String ev = SETTINGS.get("emergency_event");
                return empty(ev) ? new Reply(200, "text/plain", new byte[0]) : json(ev);
            }
            case "interface/information/get_count.php": {
                String after = q.getOrDefault("date", "");
                int n = 0;
                for (Object o : (List<?>) Json.parse(SETTINGS.containsKey("information") ? SETTINGS.get("information") : data("information.json"))) {
                    if (((String) ((Map<?, ?>) o).get("date")).compareTo(after) > 0) n++;
                }
                return json(Json.of("count", n));
            }
            case "interface/info_msg/get_list3.php": return json(data("info_msg.json"));
            case "interface/ad/get_list.php":
                return SETTINGS.containsKey("ad_list") ? json(SETTINGS.get("ad_list")) : json(data("ad.json"));
            case "coupon3/check_coupon_event.php": return json(data("coupon_event.json"));
            case "uploads/news/htb_news.json":
            case "uploads/news/top_news.json": return json(data("news.json"));
            case "uploads/articles/top_articles.json":
            case "uploads/localnews/top_localnews.json": return json(data("articles.json"));
            case "interface/prize/get_prize.php": {
                Object prize = prize(q.get("id"));
                return prize == null ? json(Json.of("result", -1)) : json(prize);
            }
            case "interface/prize/get_prize_check.php": return prizeCheck(q);
            case "interface/prize/send_prize_entry.php": return prizeEntry(q);
            case "interface/prize/upload_prize_pic.php":
                return upload(q, prizeEntries.values(), q.containsKey("movie") ? "movie" : "picture");
            case "interface/contribution/get_program_list.php": return json(data("programs_contribution.json"));
            case "interface/msg/get_program_list.php": return json(data("programs_message.json"));
            case "interface/contribution/send_contribution.php": {
                boolean ok = hasProgram("programs_contribution.json", q.get("pg_id"));
                String id = ok ? store(contributions, q) : "";
                return json("[" + Json.write(Json.of("responseCode", ok ? "0" : "1", "recordId", id)) + "]");
            }
            case "interface/contribution/upload_contribution_mov2.php":
                return upload(q, contributions.keySet(), q.containsKey("movie") ? "movie" : "picture");
            case "interface/msg/send_msg.php": {
                boolean ok = hasProgram("programs_message.json", q.get("programId"));
                String id = ok ? store(messages, q) : "";
                return json(Json.of("responseCode", ok ? "0" : "1", "detail", id));
            }
            case "interface/msg/upload_msg_pic.php": return upload(q, messages.keySet(), "picture");
            case "interface/point/add_point_history.php": return addPoint(q);
            case "interface/point/get_point.php": {
                if (empty(q.get("uuid"))) return json(Json.of("result", -1));
                return json(Json.of("point", points.getOrDefault(q.get("uuid"), 0)));
            }
            case "interface/point/check_point_login.php":
                return json(Json.of("result", empty(q.get("user_name")) || empty(q.get("uuid")) ? "-1" : "1"));
            case "interface/pedometer/add_daily_step.php": return addDailySteps(q);
            case "interface/pedometer/detail_step_log.php": {
                if (empty(q.get("uuid")) || !q.containsKey("daily_steps")) return json(Json.of("result", "-1"));
                detailSteps.computeIfAbsent(q.get("uuid"), k -> new LinkedHashMap<>()).putAll(Json.obj(q.get("daily_steps")));
                return json(Json.of("result", "1"));
            }
            default:
                if (p.startsWith("uploads/") && p.matches(".*\\.(png|jpe?g|gif)")) {
                    // Telop thumbnails are read with URL.getContent(), which must give an InputStream.
                    String type = p.startsWith("uploads/info_msg/") ? "application/octet-stream" : "image/png";
                    if (p.startsWith("uploads/info_msg/") && SETTINGS.containsKey("telop_thumb")) {
                        return new Reply(200, type, SETTINGS.get("telop_thumb").getBytes(StandardCharsets.UTF_8));
                    }
                    return new Reply(200, type, png(p.hashCode()));
                }
                return notFound();
        }
    }

    private static Reply regUser(Map<String, String> q) {
        String id = q.get("id");
        if (empty(id)) return json(Json.of("result", -1, "key", ""));
        String key = UUID.randomUUID().toString().replace("-", "");
        users.put(id, key);
        return json(Json.of("result", 1, "id", id, "key", key));
    }

    private static boolean known(String id, String key) {
        return !empty(id) && key != null && key.equals(users.get(id));
    }

    private static Object prize(String id) throws IOException {
        return id == null ? null : Json.obj(data("prizes.json")).get(id);
    }

    private static Reply prizeCheck(Map<String, String> q) throws IOException {
        Map<?, ?> prize = (Map<?, ?>) prize(q.get("id"));
        if (prize == null) return json(Json.of("has_sent", "0", "status", "0", "hook_url", ""));
        boolean sent = prizeEntries.containsKey(q.get("id") + "/" + q.get("uuid"));
        return json(Json.of("has_sent", sent ? "1" : "0", "status", "1",
                "hook_url", prize.containsKey("hook_url") ? prize.get("hook_url") : "",
                "use_koukoku", prize.get("use_koukoku"), "koukoku_timing", prize.get("koukoku_timing")));
    }

    /**
     * Prize entry (SubscriptionActivity): the JSON part "CT" with the prize "id" and the user's
     * rnb_id/rnb_key. Answers {"responseCode":"0","detail":"<entry id>"}; "1" for an unknown prize
     * or user, "2" for a second entry of the same user.
     */
    private static Reply prizeEntry(Map<String, String> q) throws IOException {
        String id = q.get("id");
        String uuid = q.get("rnb_id");
        if (prize(id) == null || !known(uuid, q.get("rnb_key"))) return json(Json.of("responseCode", "1", "detail", ""));
        String key = id + "/" + uuid;
        if (prizeEntries.containsKey(key)) return json(Json.of("responseCode", "2", "detail", prizeEntries.get(key)));
        String entryId = String.valueOf(nextId++);
        prizeEntries.put(key, entryId);
        return json(Json.of("responseCode", "0", "detail", entryId));
    }

    private static boolean hasProgram(String file, String id) throws IOException {
        for (Object o : (List<?>) Json.parse(data(file))) {
            if (String.valueOf(((Map<?, ?>) o).get("sys_program_id")).equals(id)) return true;
        }
        return false;
    }

    private static String store(Map<String, Map<String, String>> into, Map<String, String> q) {
        String id = String.valueOf(nextId++);
        into.put(id, new LinkedHashMap<>(q));
        return id;
    }

    /**
     * A media part whose file name is {a|b|c|m}<id>.<ext> (after the last '/') for an id the server
     * handed out before. Answers [{"responseCode":"0"}], or "1" for an unknown id or no file.
     */
    private static Reply upload(Map<String, String> q, java.util.Collection<String> ids, String part) {
        String file = q.get(part);
        String code = "1";
        if (!empty(file) && !"0".equals(q.get(part + ".size"))) {
            String name = file.substring(file.lastIndexOf('/') + 1);
            String id = name.replaceAll("^[abcm]?(\\d+)\\..*$", "$1");
            if (ids.contains(id)) {
                uploads.computeIfAbsent(id, k -> new ArrayList<>()).add(name);
                code = "0";
            }
        }
        return json("[" + Json.write(Json.of("responseCode", code)) + "]");
    }

    /** type 1 = daily login (once a day per uuid and user), 3 = contribution, 4 = message; see data/points.json. */
    private static Reply addPoint(Map<String, String> q) throws IOException {
        String uuid = q.get("uuid");
        Map<?, ?> rule = (Map<?, ?>) Json.obj(data("points.json")).get(q.getOrDefault("type", ""));
        if (empty(uuid) || rule == null) return json(Json.of("result", -1, "message", ""));
        if ("1".equals(q.get("type"))) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!loginBonusDays.add(uuid + "/" + q.getOrDefault("user_name", "") + "/" + day)) {
                return json(Json.of("result", 0, "point", points.getOrDefault(uuid, 0), "message", ""));
            }
        }
        int balance = points.getOrDefault(uuid, 0) + ((Number) rule.get("point")).intValue();
        points.put(uuid, balance);
        return json(Json.of("result", 1, "point", balance, "message", rule.get("message")));
    }

    /** Needs uuid and user_name ("-2" = not logged in); asks once per uuid for the detail log of yesterday. */
    private static Reply addDailySteps(Map<String, String> q) {
        String uuid = q.get("uuid");
        if (empty(uuid) || empty(q.get("user_name"))) return json(Json.of("result", "-2"));
        if (!q.containsKey("daily_steps")) return json(Json.of("result", "-1"));
        dailySteps.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).putAll(Json.obj(q.get("daily_steps")));
        boolean needDetail = !detailSteps.containsKey(uuid);
        return json(Json.of("result", "1", "isNeedDetail", needDetail ? "1" : "0", "detailLogDays", 1));
    }

    // ------------------------------------------------------------------------------------------

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(new File(DIR, "data"), name).toPath()), StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object o) {
        return (Map<String, String>) o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** k=v&k=v; the app does not URL-encode form values, so only query strings are decoded. */
    private static void readForm(String text, boolean decode, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode ? decode(k) : k, decode ? decode(v) : v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Top-level keys of a JSON object; nested values as JSON text. */
    private static void flatten(String text, Map<String, String> into) {
        for (Map.Entry<String, Object> e : Json.obj(text).entrySet()) {
            Object v = e.getValue();
            into.put(e.getKey(), v instanceof String ? (String) v : Json.write(v));
        }
    }

    /** Parts: name -> file name (and name.size -> byte count) or text; JSON parts are flattened too. */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> into) {
        String all = new String(body, StandardCharsets.ISO_8859_1); // 1 char per byte
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int headEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = all.substring(start, headEnd);
            byte[] part = new byte[next - headEnd - 4];
            System.arraycopy(body, headEnd + 4, part, 0, part.length);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            String text = new String(part, StandardCharsets.UTF_8);
            if (name != null) {
                into.put(name, file != null ? file : text);
                into.put(name + ".size", String.valueOf(part.length));
            }
            if (text.trim().startsWith("{")) {
                try {
                    flatten(text.trim(), into);
                } catch (RuntimeException ignored) {
                    // not JSON: kept as a file only
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A small solid-colour 16x16 RGB PNG. */
    static byte[] png(int seed) {
        try {
            int w = 16, h = 16;
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int o = y * (1 + w * 3) + 1 + x * 3;
                    raw[o] = (byte) (seed >> 16);
                    raw[o + 1] = (byte) (seed >> 8);
                    raw[o + 2] = (byte) seed;
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            byte[] buf = new byte[raw.length + 64];
            byte[] z = java.util.Arrays.copyOf(buf, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
