/*
 * Stand-in for the servers the app talks to, which can't be had here: the captive portal
 * (securelogin.arubanetworks.com), the account server (AccountServer/service), the SMS gateway,
 * the self-registration page, the fetchAccount service, the time card web service, the update
 * server (check, download, comment, behavior, messages), the hotspot map server, the geolocation
 * service, the share service and the free-trial registration (regUser/validateCode/regSubmit).
 *
 * Plain JDK only. The app reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every request line holds an absolute URL;
 * requests are dispatched on the path alone and the server never connects anywhere.
 * Run: java stubs/server/HotspotServer.java PORT   (data directory: -Dhotspot.data, default stubs/server)
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class HotspotServer {
    static final String LOGIN_URL = "http://securelogin.arubanetworks.com/cgi-bin/login";
    static final String SERVICE_NUMBER = "18900000000";
    static final String DOMAIN = "wlan.sz.example";
    static final int HEARTBEAT_SECONDS = 60;
    static final String[] TELECOM_PREFIXES = {"133", "149", "153", "173", "177", "180", "181", "189", "199"};
    static final String HTML = "text/html; charset=UTF-8";
    static final String JSON = "application/json; charset=UTF-8";
    static final String TEXT = "text/plain; charset=UTF-8";

    /** An account the services issued: valid at the portal on the day it was issued. */
    record Account(String user, String phone, String kind, String password, LocalDate day) {
    }

    /** A portal session; end is -1 while it is open. */
    static final class Session {
        final String user;
        final long start;
        long end = -1;

        Session(String user, long start) {
            this.user = user;
            this.start = start;
        }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Random random = new SecureRandom();
    private final Path dataDir;

    private final List<Map<String, String>> hotspots = new ArrayList<>();
    private final List<String> hotspotColumns = new ArrayList<>();
    private final Properties releases = new Properties();
    private final List<String[]> messages = new ArrayList<>();

    /**
     * Accounts, device bindings, sessions, texts, trial codes and the kept form posts live only in
     * these in-memory collections, so a restart forgets every account that a real service would
     * still hold.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> devicePhones = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private Session openSession;
    private final Map<String, List<String>> outbox = new LinkedHashMap<>();
    private final List<String[]> inbox = new ArrayList<>();
    private final Map<String, String> trialCodes = new LinkedHashMap<>();
    private final Map<String, LocalDate> trialUsers = new LinkedHashMap<>();
    private String lastCaptcha;
    private int seedCounter;
    private final List<Map<String, String>> comments = new ArrayList<>();
    private final List<Map<String, String>> behaviors = new ArrayList<>();
    private final List<Map<String, String>> shares = new ArrayList<>();

    private HotspotServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("hotspot.data", "stubs/server"));
        loadData();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "hotspot-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static HotspotServer start(int port) {
        try {
            HotspotServer server = new HotspotServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start on port " + port + ": " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HotspotServer server = start(port);
        System.out.println("HotspotServer on 127.0.0.1:" + server.port() + ", data " + server.dataDir.toAbsolutePath());
    }

    public synchronized List<String> smsTo(String phone) {
        return new ArrayList<>(outbox.getOrDefault(phone, List.of()));
    }

    public synchronized void smsFrom(String from, String to, String text) {
        inbox.add(new String[] {from, to, text});
        Matcher m = Pattern.compile("#(\\w+)#").matcher(text == null ? "" : text);
        if (SERVICE_NUMBER.equals(to) && m.find() && devicePhones.containsKey(m.group(1))) {
            devicePhones.put(m.group(1), from);
        }
    }

    /**
     * A real captcha page never gives its code away; here the last code drawn is handed out, and
     * trialImage also prints each code as it draws it.
     */
    public synchronized String captcha() {
        return lastCaptcha;
    }

    /** The form posts kept so far: "comments", "behaviors" or "shares". */
    public synchronized List<Map<String, String>> kept(String name) {
        return new ArrayList<>(name.equals("comments") ? comments : name.equals("behaviors") ? behaviors : shares);
    }

    // ---- data files ----

    private void loadData() throws IOException {
        List<String[]> rows = readTsv(dataDir.resolve("hotspots.tsv"));
        hotspotColumns.addAll(List.of(rows.get(0)));
        for (String[] row : rows.subList(1, rows.size())) {
            Map<String, String> h = new LinkedHashMap<>();
            for (int i = 0; i < hotspotColumns.size(); i++) {
                h.put(hotspotColumns.get(i), i < row.length ? row[i] : "");
            }
            Double.parseDouble(h.get("longitude"));
            Double.parseDouble(h.get("latitude"));
            hotspots.add(h);
        }
        try (Reader r = Files.newBufferedReader(dataDir.resolve("releases.properties"), StandardCharsets.UTF_8)) {
            releases.load(r);
        }
        for (String[] row : readTsv(dataDir.resolve("messages.tsv"))) {
            Long.parseLong(row[1]);
            messages.add(row);
        }
    }

    private static List<String[]> readTsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String url = uri.getScheme() != null ? uri.toString()
                : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                r = route(method, uri, ex.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            r = reply(500, TEXT, e.toString());
        }
        Headers out = ex.getResponseHeaders();
        r.headers().forEach(out::add);
        if (r.type() != null) {
            out.set("Content-Type", r.type());
        }
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body());
        }
        System.out.println(method + " " + url + " " + r.status());
    }

    private Reply route(String method, URI uri, Headers h, String body) throws IOException {
        String path = uri.getPath() == null ? "/" : uri.getPath();
        Map<String, String> q = form(uri.getRawQuery());
        boolean post = "POST".equalsIgnoreCase(method);
        switch (path) {
            case "/cgi-bin/login":
                return post ? portalLogin(form(body)) : reply(200, HTML, page("登录", loginForm()));
            case "/auth/logout.html":
                return portalLogout();
            case "/AccountServer/service":
                return accountServer(q);
            case "/sms":
                return post ? smsIn(form(body)) : smsOut(q);
            case "/sz-telecom-freeQNGS-selfregist.php":
                return post ? selfRegister(form(body)) : notAllowed();
            case "/mobilesz/fetchAccount":
                return fetchAccount(q);
            case "/services/GetChcardUserBalance":
                return post ? timeCard(body) : notAllowed();
            case "/Update/check":
                return updateCheck(h);
            case "/Update/comment":
                return post ? feedback(comments, h, form(body), true) : notAllowed();
            case "/Update/behavior":
                return post ? feedback(behaviors, h, form(body), false) : notAllowed();
            case "/Update/capi":
                return "getMessages".equals(q.get("akaction")) ? getMessages(h) : reply(404, JSON, "{\"error\":\"unknown action\"}");
            case "/wlansipapi/map":
                return q.containsKey("sid") ? hotspotDetail(q.get("sid")) : hotspotBox(q);
            case "/wlanapi/geolocation":
                return post ? geolocate(body) : notAllowed();
            case "/wlanapi/share":
                return post ? share(form(body)) : notAllowed();
            case "/wlan/regUser.jsp":
                return trialForm(h, q);
            case "/wlan/validateCode.jsp":
                return trialImage(h);
            case "/wlan/regSubmit.jsp":
                return post ? trialSubmit(h, form(body)) : notAllowed();
            default:
                if (path.startsWith("/Update/download/")) {
                    return download(path.substring("/Update/download/".length()));
                }
                if (openSession == null) {
                    return new Reply(302, HTML, bytes(page("302", "<a href=\"" + LOGIN_URL + "\">login</a>")),
                            Map.of("Location", LOGIN_URL));
                }
                return reply(404, HTML, page("404", "<p>Not Found</p>"));
        }
    }

    // ---- captive portal ----

    private Reply portalLogin(Map<String, String> f) {
        String user = f.getOrDefault("user", "");
        Account a = accounts.get(user);
        if (a == null || !a.day().equals(LocalDate.now()) || !a.password().equals(f.get("password"))) {
            return reply(200, HTML, page("Login", "<p>errmsg=Authentication failed</p>" + loginForm()));
        }
        long now = System.currentTimeMillis();
        if (openSession != null) {
            openSession.end = now;
        }
        // Unlike a real portal, which keeps a session for each client, there is one session for
        // everyone: a login closes whatever session was open, even another user's, and while any
        // session is open the default branch of route answers unknown paths from any client with
        // 404 instead of the redirect to the login page.
        openSession = new Session(user, now);
        sessions.add(openSession);
        return reply(200, HTML, page("Welcome", "<p>welcome " + esc(user) + "</p><p><a href=\"/auth/logout.html\">Logout</a></p>"));
    }

    private Reply portalLogout() {
        if (openSession != null) {
            openSession.end = System.currentTimeMillis();
            openSession = null;
        }
        return reply(200, HTML, page("Logout", "<p>You have logged out.</p>"));
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"/cgi-bin/login\"><input name=\"user\"><input name=\"password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"cmd\" value=\"authenticate\"><input type=\"submit\" name=\"Login\" value=\"Log In\"></form>";
    }

    // ---- accounts and used time ----

    private Account todays(String kind, String phone) {
        for (Account a : accounts.values()) {
            if (a.kind().equals(kind) && a.phone().equals(phone) && a.day().equals(LocalDate.now())) {
                return a;
            }
        }
        return null;
    }

    private Account issue(String user, String phone, String kind) {
        Account a = new Account(user, phone, kind, String.format("%06d", random.nextInt(1000000)), LocalDate.now());
        accounts.put(user, a);
        return a;
    }

    /**
     * No text leaves the server, unlike a real SMS gateway: each message is only appended to the
     * phone's outbox list, where smsTo and GET /sms read it back.
     */
    private void sendPassword(String phone, Account a) {
        outbox.computeIfAbsent(phone, k -> new ArrayList<>()).add("您的上网账号为" + a.user() + "，密码为:" + a.password()
                + "，密码到期时间为" + a.day() + " 23:59:59");
    }

    static boolean isTelecom(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) {
            return false;
        }
        for (String p : TELECOM_PREFIXES) {
            if (phone.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    static long allowanceSeconds(String phone) {
        return isTelecom(phone) ? 3 * 3600 : 1800;
    }

    private long usedSecondsToday(String user) {
        long now = System.currentTimeMillis();
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long used = 0;
        for (Session s : sessions) {
            if (s.user.equals(user)) {
                long from = Math.max(s.start, midnight);
                long to = s.end < 0 ? now : s.end;
                used += Math.max(0, to - from);
            }
        }
        return used / 1000;
    }

    private long leftSeconds(Account a) {
        return Math.max(0, allowanceSeconds(a.phone()) - usedSecondsToday(a.user()));
    }

    // ---- account server ----

    private Reply accountServer(Map<String, String> q) {
        String method = q.getOrDefault("method", "");
        String id = q.get("id");
        if (method.equals("getId")) {
            String newId;
            do {
                newId = Long.toString(100000000L + random.nextInt(900000000));
            } while (devicePhones.containsKey(newId));
            devicePhones.put(newId, null);
            return reply(200, JSON, "{\"code\":\"1\",\"id\":" + js(newId) + "}");
        }
        if (!method.equals("getAccount") && !method.equals("updateAccountTimeLeft")) {
            return reply(404, JSON, "{\"code\":\"-2\",\"error\":\"unknown method\"}");
        }
        if (id == null || !devicePhones.containsKey(id)) {
            return reply(200, JSON, "{\"code\":\"2\"}");
        }
        long now = System.currentTimeMillis();
        if (method.equals("updateAccountTimeLeft")) {
            return reply(200, JSON, "{\"code\":\"1\",\"systemTime\":" + now + "}");
        }
        String phone = devicePhones.get(id);
        if (phone == null) {
            return reply(200, JSON, "{\"code\":\"0\"}");
        }
        Account a = todays("free", phone);
        if (a == null) {
            a = issue(phone, phone, "free");
        }
        return reply(200, JSON, "{\"code\":\"1\",\"systemTime\":" + now + ",\"totalTime\":" + allowanceSeconds(phone)
                + ",\"timeLeft\":" + leftSeconds(a) + ",\"heartBeatInterval\":" + HEARTBEAT_SECONDS
                + ",\"account\":" + js(a.user()) + ",\"password\":" + js(a.password()) + "}");
    }

    // ---- SMS gateway ----

    private Reply smsIn(Map<String, String> f) {
        if (f.getOrDefault("from", "").isEmpty() || f.getOrDefault("to", "").isEmpty() || !f.containsKey("text")) {
            return reply(400, TEXT, "from, to and text are required\n");
        }
        smsFrom(f.get("from"), f.get("to"), f.get("text"));
        return reply(200, TEXT, "OK\n");
    }

    private Reply smsOut(Map<String, String> q) {
        String to = q.getOrDefault("to", "");
        if (to.isEmpty()) {
            return reply(400, TEXT, "to is required\n");
        }
        StringBuilder sb = new StringBuilder();
        for (String text : outbox.getOrDefault(to, List.of())) {
            sb.append(text).append('\n');
        }
        return reply(200, TEXT, sb.toString());
    }

    // ---- self-registration and fetchAccount ----

    private Reply selfRegister(Map<String, String> f) {
        String phone = f.getOrDefault("username", "").trim();
        if (!phone.matches("1\\d{10}")) {
            return reply(200, HTML, page("自助注册", "<p>手机号码格式不正确，请重新输入。</p>"));
        }
        if (todays("free", phone) != null) {
            return reply(200, HTML, page("自助注册", "<p>您今天已经拥有帐号，请使用短信中的密码登录。</p>"));
        }
        sendPassword(phone, issue(phone, phone, "free"));
        return reply(200, HTML, page("自助注册", "<p>您的账号已经通过短信发到您的手机上，请注意查收。</p>"));
    }

    private Reply fetchAccount(Map<String, String> q) {
        String phone = q.getOrDefault("mobile", "").trim();
        if (!phone.matches("1\\d{10}")) {
            return reply(200, JSON, "{\"code\":2,\"message\":\"invalid mobile\"}");
        }
        if (todays("seed", phone) != null) {
            return reply(200, JSON, "{\"code\":5}");
        }
        String seed = String.format("sz%06d", ++seedCounter);
        Account a = issue(seed + "@" + DOMAIN, phone, "seed");
        sendPassword(phone, a);
        return reply(200, JSON, "{\"code\":0,\"account\":" + js(seed) + ",\"domain\":" + js(DOMAIN) + "}");
    }

    // ---- time card ----

    private Reply timeCard(String body) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?account(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</(?:[\\w-]+:)?account>").matcher(body);
        String user = m.find() ? m.group(1) : "";
        Account a = accounts.get(user);
        if (a == null && !user.contains("@")) {
            a = accounts.get(user + "@" + DOMAIN);
        }
        String result;
        if (a == null || !a.day().equals(LocalDate.now())) {
            result = "<resultCode xsi:type=\"xsd:string\">1</resultCode><resultDesc xsi:type=\"xsd:string\">no such account</resultDesc>";
        } else {
            result = "<resultCode xsi:type=\"xsd:string\">0</resultCode><balance xsi:type=\"xsd:string\">"
                    + String.format(Locale.ROOT, "%.4f", -leftSeconds(a) / 3600.0) + "</balance>";
        }
        return reply(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><GetChcardUserBalanceResponse><return><account xsi:type=\"xsd:string\">" + esc(user)
                + "</account>" + result + "</return></GetChcardUserBalanceResponse></soapenv:Body></soapenv:Envelope>\n");
    }

    // ---- update server ----

    private Reply updateCheck(Headers h) {
        String apid = h.getFirst("APID");
        String latest = apid == null ? null : releases.getProperty(apid + ".version");
        if (latest == null || compareVersions(latest, h.getFirst("VERSION")) <= 0) {
            return reply(200, TEXT, "");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("VERSION", latest);
        String dl = releases.getProperty(apid + ".dl");
        String web = releases.getProperty(apid + ".weburl");
        if (web != null) {
            headers.put("WEBURL", web);
        } else if (dl != null) {
            headers.put("DL", dl);
        }
        return new Reply(200, TEXT, bytes(releases.getProperty(apid + ".notes", "")), headers);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^\\D*(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Reply download(String name) {
        for (String key : releases.stringPropertyNames()) {
            String dl = releases.getProperty(key);
            if (key.endsWith(".dl") && dl.endsWith("/Update/download/" + name)) {
                // Unlike a real update server, no package is served: the body is 6144
                // pseudo-random bytes seeded by the name's hash, so one name always gives the same
                // bytes, with only the zip signature written over the first four.
                byte[] data = new byte[6144];
                new Random(name.hashCode()).nextBytes(data);
                System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, data, 0, 4);
                return new Reply(200, "application/vnd.android.package-archive", data, Map.of());
            }
        }
        return reply(404, TEXT, "no such file\n");
    }

    private Reply feedback(List<Map<String, String>> store, Headers h, Map<String, String> f, boolean needComment) {
        if (needComment && f.getOrDefault("comment", "").trim().isEmpty()) {
            return reply(400, TEXT, "empty comment\n");
        }
        Map<String, String> entry = new LinkedHashMap<>(f);
        for (String k : new String[] {"APID", "VERSION", "CLIENTID"}) {
            if (h.getFirst(k) != null) {
                entry.put(k, h.getFirst(k));
            }
        }
        store.add(entry);
        return reply(200, TEXT, "OK " + store.size() + "\n");
    }

    private Reply getMessages(Headers h) {
        long last;
        try {
            last = Long.parseLong(h.getFirst("LASTMESSAGETS") == null ? "0" : h.getFirst("LASTMESSAGETS").trim());
        } catch (NumberFormatException e) {
            return reply(400, JSON, "{\"error\":\"bad LASTMESSAGETS\"}");
        }
        String apid = h.getFirst("APID");
        long newest = last;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String[] m : messages) {
            long ts = Long.parseLong(m[1]);
            if (ts > last && (apid == null || apid.equals(m[0]))) {
                sb.append(count++ == 0 ? "" : ",").append("{\"endtime\":").append(js(m[2])).append(",\"name\":")
                        .append(js(m[3])).append(",\"content\":").append(js(m[4])).append('}');
                newest = Math.max(newest, ts);
            }
        }
        return reply(200, JSON, "{\"reqts\":" + newest + ",\"count\":" + count + ",\"messages\":[" + sb + "]}");
    }

    // ---- map server and geolocation ----

    private Reply hotspotBox(Map<String, String> q) {
        double lon1, lat1, lon2, lat2;
        try {
            lon1 = Double.parseDouble(q.get("nw_longitude"));
            lat1 = Double.parseDouble(q.get("nw_latitude"));
            lon2 = Double.parseDouble(q.get("se_longitude"));
            lat2 = Double.parseDouble(q.get("se_latitude"));
        } catch (RuntimeException e) {
            return reply(400, JSON, "{\"error\":\"need nw_longitude, nw_latitude, se_longitude, se_latitude\"}");
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> h : hotspots) {
            double lon = Double.parseDouble(h.get("longitude")), lat = Double.parseDouble(h.get("latitude"));
            if (lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2) && lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)) {
                sb.append(sb.length() > 1 ? "," : "").append("{\"sid\":").append(js(h.get("sid"))).append(",\"name\":")
                        .append(js(h.get("name"))).append(",\"longitude\":").append(h.get("longitude")).append(",\"latitude\":")
                        .append(h.get("latitude")).append(",\"address\":").append(js(h.get("address"))).append('}');
            }
        }
        return reply(200, JSON, sb.append(']').toString());
    }

    private Reply hotspotDetail(String sid) {
        for (Map<String, String> h : hotspots) {
            if (h.get("sid").equals(sid)) {
                StringBuilder sb = new StringBuilder("{");
                for (String col : hotspotColumns) {
                    if (!col.equals("bssids")) {
                        boolean number = col.equals("longitude") || col.equals("latitude");
                        sb.append(sb.length() > 1 ? "," : "").append(js(col)).append(':').append(number ? h.get(col) : js(h.get(col)));
                    }
                }
                return reply(200, JSON, sb.append('}').toString());
            }
        }
        return reply(404, JSON, "{\"error\":\"unknown sid\"}");
    }

    /**
     * Unlike a real geolocation service, no cell tower or unknown access point is looked up: only
     * entries whose mac_address matches a bssid in hotspots.tsv count, and the position is the
     * mean of those hotspots weighted by 100 plus the signal (-60 gives 40, a missing signal
     * counts as -70 and gives 30, anything at or below -99 gives 1).
     */
    private Reply geolocate(String body) {
        Matcher tok = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        String token = tok.find() && !tok.group(1).isEmpty() ? tok.group(1) : newToken();
        Pattern mac = Pattern.compile("\"mac_address\"\\s*:\\s*\"([^\"]*)\"");
        Pattern signal = Pattern.compile("\"signal_strength\"\\s*:\\s*(-?\\d+)");
        List<double[]> points = new ArrayList<>();
        Matcher tower = Pattern.compile("\\{[^{}]*\\}").matcher(body);
        while (tower.find()) {
            Matcher mm = mac.matcher(tower.group());
            if (!mm.find()) {
                continue;
            }
            Matcher sm = signal.matcher(tower.group());
            int level = sm.find() ? Integer.parseInt(sm.group(1)) : -70;
            Map<String, String> h = hotspotByBssid(mm.group(1));
            if (h != null) {
                double weight = level < 0 ? Math.max(1, 100 + level) : Math.max(1, level);
                points.add(new double[] {Double.parseDouble(h.get("latitude")), Double.parseDouble(h.get("longitude")), weight});
            }
        }
        if (points.isEmpty()) {
            return reply(404, JSON, "{\"error\":\"no known access point\"}");
        }
        double lat = 0, lon = 0, total = 0;
        for (double[] p : points) {
            lat += p[0] * p[2];
            lon += p[1] * p[2];
            total += p[2];
        }
        lat /= total;
        lon /= total;
        double accuracy = 50;
        for (double[] p : points) {
            // The accuracy is 50 metres or, when larger, the distance to the farthest matched
            // hotspot, taking about 110540 m per degree of latitude and 111320 m times the cosine
            // of the latitude per degree of longitude.
            double dy = (p[0] - lat) * 110540, dx = (p[1] - lon) * 111320 * Math.cos(Math.toRadians(lat));
            accuracy = Math.max(accuracy, Math.sqrt(dx * dx + dy * dy));
        }
        return reply(200, JSON, String.format(Locale.ROOT,
                "{\"access_token\":%s,\"location\":{\"latitude\":%.6f,\"longitude\":%.6f,\"accuracy\":%.1f}}", js(token), lat, lon, accuracy));
    }

    private Map<String, String> hotspotByBssid(String bssid) {
        for (Map<String, String> h : hotspots) {
            for (String b : h.get("bssids").split(",")) {
                if (b.trim().equalsIgnoreCase(bssid.trim())) {
                    return h;
                }
            }
        }
        return null;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.currentTimeMillis());
    }

    // ---- share ----

    private Reply share(Map<String, String> f) {
        if (f.getOrDefault("user", "").isEmpty() || f.getOrDefault("pass", "").isEmpty()) {
            return reply(400, TEXT, "user and pass are required\n");
        }
        shares.add(f);
        return reply(200, TEXT, "OK " + shares.size() + "\n");
    }

    // ---- free-trial registration ----

    private String trialSession(Headers h) {
        Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(String.join(";", h.getOrDefault("Cookie", List.of())));
        return m.find() && trialCodes.containsKey(m.group(1)) ? m.group(1) : null;
    }

    private Reply trialForm(Headers h, Map<String, String> q) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (trialSession(h) == null) {
            String id = newToken().toUpperCase(Locale.ROOT);
            trialCodes.put(id, "");
            headers.put("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        }
        String form = "<form name=\"regForm\" method=\"post\" action=\"/wlan/regSubmit.jsp\">"
                + "<input type=\"hidden\" name=\"flag\" value=\"" + esc(q.getOrDefault("flag", "1")) + "\">"
                + "<input type=\"hidden\" name=\"userNum\" value=\"" + esc(q.getOrDefault("userNum", "")) + "\">"
                + "<p>账号：<input type=\"text\" name=\"userAccount\"></p>"
                + "<p>验证码：<input type=\"text\" name=\"validateCode\"><img src=\"/wlan/validateCode.jsp\"></p>"
                + "<p><input type=\"submit\" value=\"免费体验\"></p></form>";
        return new Reply(200, HTML, bytes(page("免费体验", form)), headers);
    }

    private Reply trialImage(Headers h) throws IOException {
        String session = trialSession(h);
        if (session == null) {
            return reply(403, TEXT, "no session\n");
        }
        String code = String.format("%04d", random.nextInt(10000));
        trialCodes.put(session, code);
        lastCaptcha = code;
        System.out.println("captcha " + session + " " + code);
        return new Reply(200, "image/png", captchaPng(code), Map.of());
    }

    private Reply trialSubmit(Headers h, Map<String, String> f) {
        String session = trialSession(h);
        String user = f.getOrDefault("userAccount", "").trim();
        String code = f.getOrDefault("validateCode", "").trim();
        String message;
        if (session == null || code.isEmpty() || !code.equals(trialCodes.get(session))) {
            message = "验证码错误";
        } else if (user.isEmpty()) {
            message = "请输入账号";
        } else if (LocalDate.now().equals(trialUsers.get(user))) {
            message = "该账号今天已经体验过";
        } else {
            trialUsers.put(user, LocalDate.now());
            if (user.matches("1\\d{10}")) {
                Account a = todays("free", user);
                sendPassword(user, a != null ? a : issue(user, user, "free"));
            }
            message = "体验账号已开通，请查收短信";
        }
        if (session != null) {
            trialCodes.put(session, "");
        }
        return reply(200, HTML, page("免费体验", "<table><tr><td><strong><div style=\"margin-right:15px;\">" + message
                + "</div></strong></td></tr></table>"));
    }

    /** Draws the digits as seven-segment rectangles, so no font is needed. */
    static byte[] captchaPng(String code) throws IOException {
        // Unlike a real captcha, the digits come out plain and evenly spaced, with no noise or
        // distortion.
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage img = new BufferedImage(20 * code.length() + 8, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEE, 0xEE, 0xE0));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x20, 0x30, 0x80));
        for (int i = 0; i < code.length(); i++) {
            int s = segments[code.charAt(i) - '0'], x = 6 + 20 * i, y = 5, w = 12, hh = 22, t = 3;
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, hh / 2}, {x + w - t, y + hh / 2, t, hh / 2},
                    {x, y + hh - t, w, t}, {x, y + hh / 2, t, hh / 2}, {x, y, t, hh / 2}, {x, y + hh / 2 - 1, w, t}};
            for (int b = 0; b < 7; b++) {
                if ((s & (1 << b)) != 0) {
                    g.fillRect(rects[b][0], rects[b][1], rects[b][2], rects[b][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    private static Reply reply(int status, String type, String body) {
        return new Reply(status, type, bytes(body), Map.of());
    }

    private static Reply notAllowed() {
        return reply(405, TEXT, "method not allowed\n");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String page(String title, String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>\n";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (!kv.isEmpty()) {
                    int i = kv.indexOf('=');
                    m.putIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
