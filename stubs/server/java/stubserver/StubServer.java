/*
 * StubServer: a stand-in for the game's servers, for tests and local runs. It is not the real
 * service. One JDK HttpServer (http) and one HttpsServer (https) on 127.0.0.1 serve every host
 * name the app calls; a request is routed by its Host header and path. Each answer is computed
 * from the request, the in-memory state (push tokens, payments, credited purchases, points and
 * history per session) and the data files in the data directory, in the format the app's code
 * parses, and always carries a Content-Length (NetManager refuses a body without one).
 *
 *   api1.service-portal.example /index_api.php   leafId=PushRegister, RecordLoginLog, AddApp, Push, PushLogin
 *   app-sp.service-portal.example /rpgk/index_rpgk_api.php  leafId=GetCommonFooterData (footer.json, Base64)
 *   pay.service.example /payment/index.php       leafId=AccessStamp, GetItemList, NewInitBuyHistory,
 *       InAppBillingForGoogleVer3, restoreForGoogleVer3, GetBuyHistryList, WritePaymentLog
 *   api.example /index_api.php                   leafId=RecordLoginLog (eko.Browser start log, GET)
 *   any host, GET .../version*.txt              version file for UpdateAppManager (the data file of that
 *                                                name if present, else version.txt)
 *   any other *.example host                     a small HTML page
 *
 * The point catalog is the Play Billing stand-in's file (one product a line:
 * productId TAB points TAB priceText TAB priceMicros TAB bonus), named by -Dstubserver.catalog or
 * found as billing-catalog.txt in the data directory's parent or in the folder above it (stubs/).
 * Run: java stubserver.StubServer [httpPort [httpsPort [keystore.p12 [dataDir]]]]
 * (defaults 80, 443, target/stub.p12 (the build makes it), stubs/server/data; -Dstubserver.storepass=changeit).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String CONNECT_API_HOST = "api1.service-portal.example";
    public static final String APP_HOST = "app-sp.service-portal.example";
    public static final String PAY_HOST = "pay.service.example";
    public static final String EKO_LOG_HOST = "api.example";

    private final File dataDir;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // state, guarded by this
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();     // session -> token
    private final Map<String, Integer> points = new HashMap<>();        // session -> points
    private final Map<String, Payment> payments = new LinkedHashMap<>(); // paymentId -> payment
    private final Map<String, String> credited = new HashMap<>();       // purchaseToken -> paymentId
    private int paymentSeq = 0;

    private static final class Payment {
        String id, session, productCode, productName, nonce, statusId, createDate, orderId;
    }

    private record Reply(int status, String type, String body) {}

    /** A JSON text to be written as it is. */
    private record Raw(String json) {
        @Override public String toString() { return json; }
    }

    private StubServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
    }

    /**
     * Starts the stand-in on 127.0.0.1. A negative port, or a null keystore for https, leaves that
     * server out; port 0 takes a free port (see httpPort()/httpsPort()).
     */
    public static StubServer start(int httpPort, int httpsPort, File keystore, char[] password, File dataDir)
            throws IOException {
        StubServer s = new StubServer(dataDir);
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        try {
            if (httpPort >= 0) {
                s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
                s.http.createContext("/", s::handle);
                s.http.setExecutor(s.executor);
                s.http.start();
            }
            if (httpsPort >= 0 && keystore != null) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keystore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
                s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.executor);
                s.https.start();
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        } catch (Exception e) {
            s.stop();
            throw new IOException("https setup failed: " + e, e);
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int httpPort() { return http == null ? -1 : http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    // ------------------------------------------------------------------ test accessors

    /**
     * Every request so far, oldest first. Keys: host, path, method, endpoint (the leafId, else the
     * path), query, body, cookie (raw header), status, response, and one "param.NAME" per query or
     * form parameter and one "cookie.NAME" per cookie.
     */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose endpoint (leafId or path) is the given one. */
    public synchronized List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : requests) if (endpoint.equals(r.get("endpoint"))) out.add(r);
        return out;
    }

    /** The push token PushRegister kept for a session, or null. */
    public synchronized String pushToken(String session) { return pushTokens.get(session); }

    /** The points a session holds. */
    public synchronized int points(String session) { return points.getOrDefault(session, 0); }

    /** Forgets every request and all state. */
    public synchronized void reset() {
        requests.clear(); pushTokens.clear(); points.clear(); payments.clear(); credited.clear();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Map<String, String> rec = new LinkedHashMap<>();
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
            else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = parseForm(query, new LinkedHashMap<>());
            Map<String, String> p = parseForm(body, new LinkedHashMap<>(q));
            Map<String, String> c = parseCookies(ex.getRequestHeaders().get("Cookie"));
            String endpoint = q.containsKey("leafId") ? q.get("leafId") : path;
            rec.put("host", host);
            rec.put("path", path);
            rec.put("method", ex.getRequestMethod());
            rec.put("endpoint", endpoint);
            rec.put("query", query == null ? "" : query);
            rec.put("body", body);
            rec.put("cookie", c.isEmpty() ? "" : String.join("; ", ex.getRequestHeaders().get("Cookie")));
            p.forEach((k, v) -> rec.put("param." + k, v));
            c.forEach((k, v) -> rec.put("cookie." + k, v));
            synchronized (this) {
                reply = route(host, path, ex.getRequestMethod(), endpoint, p, c);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", "stub error: " + e);
        }
        rec.put("status", String.valueOf(reply.status()));
        rec.put("response", reply.body());
        synchronized (this) {
            requests.add(Collections.unmodifiableMap(rec));
        }
        byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=UTF-8");
        ex.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String host, String path, String method, String leaf, Map<String, String> p,
                        Map<String, String> c) throws IOException {
        if ("GET".equals(method) && path.matches("(?i).*/version[^/]*\\.txt")) return version(path);
        switch (host) {
            case CONNECT_API_HOST:
                if (path.equals("/index_api.php")) return connectApi(leaf, p, c);
                break;
            case APP_HOST:
                if (path.equals("/rpgk/index_rpgk_api.php") && leaf.equals("GetCommonFooterData")) return footer(p);
                break;
            case PAY_HOST:
                if (path.equals("/payment/index.php")) return payment(leaf, p, c);
                break;
            case EKO_LOG_HOST:
                if (path.equals("/index_api.php") && leaf.equals("RecordLoginLog")) {
                    boolean ok = !empty(p.get("connect_app_id")) && !empty(p.get("connect_id"));
                    return result(ok, ok ? obj("connect_id", p.get("connect_id")) : null);
                }
                break;
            default:
                if (host.endsWith(".example")) {
                    return new Reply(200, "text/html",
                            "<html><head><title>stub</title></head><body>stub page " + html(host + path) + "</body></html>");
                }
        }
        return new Reply(404, "application/json", obj("respondFlag", "0", "errorCode", "1").json());
    }

    // ------------------------------------------------------------------ connect API

    private Reply connectApi(String leaf, Map<String, String> p, Map<String, String> c) {
        String session = firstNonEmpty(p.get("connect_session_id"), c.get("connect_session_id"));
        String app = p.get("connect_app_id");
        switch (leaf) {
            case "PushRegister": {
                String token = p.get("token");
                boolean ok = !empty(session) && !empty(token);
                if (ok) pushTokens.put(session, token);
                return result(ok, ok ? obj("connect_session_id", session) : null);
            }
            case "RecordLoginLog":
            case "AddApp": {
                boolean ok = !empty(session) && !empty(app);
                return result(ok, ok ? obj("connect_session_id", session, "connect_app_id", app) : null);
            }
            case "Push":
                return result(!empty(p.get("push_id")), null);
            case "PushLogin":
                return result(!empty(p.get("push_id")) && !empty(session), null);
            default:
                return new Reply(404, "application/json", obj("respondFlag", "0", "errorCode", "1").json());
        }
    }

    /** {"respondFlag":"1","result":true,...} or {"respondFlag":"0","result":false,"errorCode":"1"}. */
    private static Reply result(boolean ok, Raw extra) {
        String json = ok ? obj("respondFlag", "1", "result", true).json() : obj("respondFlag", "0", "result", false,
                "errorCode", "1").json();
        if (extra != null && extra.json().length() > 2) {
            json = json.substring(0, json.length() - 1) + "," + extra.json().substring(1);
        }
        return new Reply(200, "application/json", json);
    }

    // ------------------------------------------------------------------ app host

    /** Base64 of footer.json, with ${param} filled from the request; http links unless convert_https=1. */
    private Reply footer(Map<String, String> p) throws IOException {
        String json = fill(readData("footer.json"), p);
        if (!"1".equals(p.get("convert_https"))) json = json.replace("https://", "http://");
        return new Reply(200, "text/plain", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The data file named as the requested file (version_new.txt), else version.txt: version line,
     * market URL, one line of message JSON.
     */
    private Reply version(String path) throws IOException {
        File f = new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
        String text = f.isFile() ? Files.readString(f.toPath()) : readData("version.txt");
        List<String> lines = new ArrayList<>();
        for (String l : text.split("\r?\n")) if (!l.isEmpty()) lines.add(l);
        return new Reply(200, "text/plain", String.join("\n", lines));
    }

    // ------------------------------------------------------------------ payment API

    private Reply payment(String leaf, Map<String, String> p, Map<String, String> c) throws IOException {
        String session = firstNonEmpty(p.get("connectSessionId"), c.get("connect_session_id"));
        if (empty(p.get("connectAppId"))) return fail("1");
        Properties items = items();
        String typeId = items.getProperty("productTypeId", "2");
        switch (leaf) {
            case "AccessStamp":
                return empty(session) ? fail("3") : ok(obj());
            case "GetItemList": {
                List<Raw> list = new ArrayList<>();
                if (typeId.equals(p.getOrDefault("productTypeId", typeId))) {
                    for (String[] it : catalog()) {
                        int pt = num(it, 1), bonus = num(it, 4);
                        long price = Math.round(numL(it, 3) / 1_000_000.0);
                        if (price == 0 && it.length > 2) price = parseInt(it[2].replaceAll("[^0-9]", ""), 0);
                        list.add(obj("productTypeId", typeId, "productCode", it[0],
                                "productName", itemName(items, it, p.get("locale")), "productPrice", "" + price,
                                "addPoint", "" + pt, "addPointFree", "" + bonus, "addPointTotal", "" + (pt + bonus)));
                    }
                }
                return ok(obj("productTypeId", typeId, "productData", arr(list)));
            }
            case "NewInitBuyHistory": {
                if (empty(session)) return fail("3");
                String[] it = product(p.get("productCode"));
                if (it == null) return fail("1");
                Payment pay = newPayment(session, it, itemName(items, it, p.get("locale")));
                return ok(obj("paymentId", pay.id, "nonce", pay.nonce, "statusId", pay.statusId,
                        "productTypeId", typeId, "productCode", pay.productCode));
            }
            case "InAppBillingForGoogleVer3":
            case "restoreForGoogleVer3":
                return empty(session) ? fail("3") : purchase(session, typeId, items, p);
            case "GetBuyHistryList": {
                if (empty(session)) return fail("3");
                List<Payment> mine = new ArrayList<>();
                for (Payment pay : payments.values()) {
                    if (session.equals(pay.session) && "8".equals(pay.statusId)) mine.add(0, pay);  // newest first
                }
                int offset = Math.max(0, parseInt(p.get("offset"), 0));
                int n = parseInt(p.get("num"), mine.size());
                List<Raw> list = new ArrayList<>();
                for (int i = offset; i < mine.size() && list.size() < n; i++) {
                    Payment pay = mine.get(i);
                    list.add(obj("paymentId", pay.id, "productCode", pay.productCode, "productName", pay.productName,
                            "statusId", pay.statusId, "createDate", pay.createDate, "orderId", pay.orderId));
                }
                return ok(obj("nowPoints", "" + points(session), "paymentData", arr(list)));
            }
            case "WritePaymentLog": {
                Payment pay = payments.get(p.getOrDefault("paymentId", ""));
                if (pay == null) return fail("1");
                if (!"1".equals(p.get("finish")) && "1".equals(pay.statusId)) pay.statusId = "3";
                return ok(obj("paymentId", pay.id, "statusId", pay.statusId));
            }
            default:
                return new Reply(404, "application/json", obj("respondFlag", "0", "errorCode", "1").json());
        }
    }

    /** Credits the product's points once per purchase token; the same purchase again adds nothing. */
    private Reply purchase(String session, String typeId, Properties items, Map<String, String> p)
            throws IOException {
        String json;
        try {
            String data = p.getOrDefault("data", "").replace(' ', '+');
            json = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail("1");
        }
        String productId = jsonField(json, "productId");
        if (productId == null) {
            Matcher m = Pattern.compile("\"productIds\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(json);
            if (m.find()) productId = m.group(1);
        }
        String token = firstNonEmpty(jsonField(json, "purchaseToken"), jsonField(json, "token"));
        String state = jsonField(json, "purchaseState");
        String[] it = product(productId);
        if (it == null || empty(token)) return fail("1");
        if ("4".equals(state)) return fail("4");   // a pending purchase (Play's state 4): nothing to credit
        int pt = num(it, 1), bonus = num(it, 4), add = 0;
        Payment pay = payments.get(credited.getOrDefault(token, ""));
        boolean already = pay != null;
        if (!already) {
            pay = payments.get(firstNonEmpty(jsonField(json, "obfuscatedAccountId"), ""));
            if (pay == null || !(pay.statusId.equals("1") || pay.statusId.equals("3")) || !productId.equals(pay.productCode)) {
                pay = newPayment(session, it, itemName(items, it, p.get("locale")));
            }
            pay.session = session;
            pay.statusId = "8";
            pay.orderId = firstNonEmpty(jsonField(json, "orderId"), "");
            add = pt + bonus;
            points.merge(session, add, Integer::sum);
            credited.put(token, pay.id);
        }
        String now = "" + points(session);
        return ok(obj("productTypeId", typeId, "productId", productId, "productCode", productId,
                "purchaseToken", token, "orderId", pay.orderId, "paymentId", pay.id, "statusId", pay.statusId,
                "alreadyCredited", already ? "1" : "0", "nowPoints", now, "addPoints", "" + add,
                "pointInfo", obj("nowPoints", now, "addPoint", "" + (already ? 0 : pt),
                        "addPointFree", "" + (already ? 0 : bonus), "addPointTotal", "" + add)));
    }

    private Payment newPayment(String session, String[] item, String name) {
        Payment pay = new Payment();
        pay.id = String.valueOf(100000 + ++paymentSeq);
        pay.session = session;
        pay.productCode = item[0];
        pay.productName = name;
        pay.nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        pay.statusId = "1";
        pay.orderId = "";
        pay.createDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT).format(new Date());
        payments.put(pay.id, pay);
        return pay;
    }

    private static Reply ok(Raw fields) {
        String f = fields.json();
        return new Reply(200, "application/json", "{\"respondFlag\":\"1\"" + (f.length() > 2 ? "," + f.substring(1) : "}"));
    }

    private static Reply fail(String errorCode) {
        return new Reply(200, "application/json", obj("respondFlag", "0", "errorCode", errorCode).json());
    }

    // ------------------------------------------------------------------ data files

    private String readData(String name) throws IOException {
        return Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
    }

    private Properties items() throws IOException {
        Properties pr = new Properties();
        File f = new File(dataDir, "items.properties");
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                pr.load(r);
            }
        }
        return pr;
    }

    /** name.LANG (else name) from items.properties with {points}, {bonus}, {total} filled. */
    private static String itemName(Properties items, String[] it, String locale) {
        String lang = locale == null ? "" : locale.split("[_-]")[0].toLowerCase(Locale.ROOT);
        String t = items.getProperty("name." + lang, items.getProperty("name", "{total}"));
        int pt = num(it, 1), bonus = num(it, 4);
        return t.replace("{points}", "" + pt).replace("{bonus}", "" + bonus).replace("{total}", "" + (pt + bonus));
    }

    /** -Dstubserver.catalog, else billing-catalog.txt in the data dir's parent or the one above (stubs/). */
    private File catalogFile() {
        String prop = System.getProperty("stubserver.catalog");
        if (prop != null) return new File(prop);
        File near = new File(dataDir.getParentFile(), "billing-catalog.txt");
        return near.isFile() ? near : new File(dataDir.getParentFile().getParentFile(), "billing-catalog.txt");
    }

    /** The catalog rows: productId, points, priceText, priceMicros, bonus. Read on every call. */
    private List<String[]> catalog() throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = catalogFile();
        if (!f.isFile()) return out;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            if (cols.length >= 2 && cols[1].trim().matches("[0-9]+")) out.add(cols);   // skips a header line
        }
        return out;
    }

    private String[] product(String productId) throws IOException {
        for (String[] it : catalog()) if (it[0].equals(productId)) return it;
        return null;
    }

    // ------------------------------------------------------------------ small helpers

    private static Map<String, String> parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return into;
    }

    private static Map<String, String> parseCookies(List<String> headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers == null) return out;
        for (String h : headers) {
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) out.put(part.substring(0, eq).trim(), decode(part.substring(eq + 1).trim()));
            }
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Replaces ${name} with the request parameter (JSON-escaped; "" when absent). */
    private static String fill(String text, Map<String, String> p) {
        Matcher m = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(esc(p.getOrDefault(m.group(1), ""))));
        return m.appendTail(sb).toString();
    }

    /** A top-level string or scalar field of a flat JSON object (the Play purchase JSON). */
    private static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key)
                + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?[0-9.]+|true|false))").matcher(json);
        if (!m.find()) return null;
        if (m.group(1) == null) return m.group(2);
        return m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static Raw obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(esc(String.valueOf(kv[i]))).append("\":");
            Object v = kv[i + 1];
            if (v instanceof Raw || v instanceof Boolean || v instanceof Number) sb.append(v);
            else sb.append('"').append(esc(v == null ? "" : v.toString())).append('"');
        }
        return new Raw(sb.append('}').toString());
    }

    private static Raw arr(List<Raw> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? "," : "").append(items.get(i));
        return new Raw(sb.append(']').toString());
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean empty(String s) { return s == null || s.isEmpty() || s.equals("null"); }

    private static String firstNonEmpty(String a, String b) { return empty(a) ? b : a; }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static int num(String[] cols, int i) { return cols.length > i ? parseInt(cols[i], 0) : 0; }

    private static long numL(String[] cols, int i) {
        try { return Long.parseLong(cols[i].trim()); } catch (Exception e) { return 0; }
    }

    // ------------------------------------------------------------------ standalone

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(arg(args, 0, "stubserver.httpPort", "80"));
        int httpsPort = Integer.parseInt(arg(args, 1, "stubserver.httpsPort", "443"));
        File ks = new File(arg(args, 2, "stubserver.keystore", "target/stub.p12"));
        File data = new File(arg(args, 3, "stubserver.data", "stubs/server/data"));
        char[] pw = System.getProperty("stubserver.storepass", "changeit").toCharArray();
        if (!ks.isFile()) System.err.println("stubserver: no keystore " + ks + ", https off");
        StubServer s = start(httpPort, httpsPort, ks.isFile() ? ks : null, pw, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stubserver: http 127.0.0.1:" + s.httpPort() + ", https 127.0.0.1:" + s.httpsPort()
                + ", data " + s.dataDir + ", catalog " + s.catalogFile());
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int i, String prop, String def) {
        return args.length > i ? args[i] : System.getProperty(prop, def);
    }
}
