package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend API, which can't be had here: a small HTTP server on 127.0.0.1 that the
 * start command and the tests run. It answers in the app's envelope {"code":0,"msg":"","data":...}, keeps
 * its state in memory, seeded from the JSON files in stubs/server/data, and does the real work of each
 * endpoint. Log-in is phone + SMS code; the code it "sends" is written to its log (standard output). The
 * session is the cookie {@value #COOKIE}. Each area's endpoints are registered by its own class.
 */
public final class ApiServer {

    public static final String COOKIE = "remember_token";

    private static ApiServer running;

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    final Store store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new HashMap<>();
    private String lastSms;
    private final Map<String, Long> sessions = new HashMap<>();

    /** One endpoint: returns the envelope's data, or throws {@link Fail}. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A refusal: the envelope's code and msg. */
    public static final class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A body that is sent as it is, not in the envelope (e.g. the captcha image). */
    public static final class Raw {
        final String type;
        final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** A success that also carries a message for the envelope's msg (shown by some screens). */
    public static final class Msg {
        final String msg;
        final Object data;

        public Msg(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    /**
     * Starts the server once for this JVM (port from -Dcard.api.port, else a free one) and points the app
     * at it through the system property card.api.url. Returns that URL.
     */
    public static synchronized String ensureStarted() throws IOException {
        String url = System.getProperty("card.api.url");
        // Each Robolectric sandbox (e.g. a test class in another graphics mode) loads this class anew:
        // it gets its own server unless the URL names one started elsewhere or the port is fixed.
        boolean ours = Boolean.getBoolean("card.api.started-here") && Integer.getInteger("card.api.port", 0) == 0;
        if (running == null && (url == null || ours)) {
            running = new ApiServer(Integer.getInteger("card.api.port", 0),
                    new File(System.getProperty("card.api.data", "stubs/server/data")));
            url = "http://127.0.0.1:" + running.http.getAddress().getPort() + "/";
            System.setProperty("card.api.url", url);
            System.setProperty("card.api.started-here", "true");
        }
        return url;
    }

    /** The server of this JVM, for tests that look at its state (e.g. the SMS code it sent). */
    public static ApiServer get() {
        return running;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("card.api.port", args.length > 0 ? args[0] : "8003");
        System.out.println("[api] listening at " + ensureStarted());
    }

    ApiServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        registerSession();
        Areas.registerAll(this);
        http.start();
    }

    /** Registers a handler for a path; "{}" stands for one path segment (read with req.arg(i)). */
    public void route(String path, Handler handler) {
        routes.put(normalise(path), handler);
    }

    /** The URL this server answers at, ending with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The last SMS code sent to a phone, or null. */
    /** Back to the seeded state, with no sessions and no SMS codes: tests start from here. */
    public synchronized void reset() {
        store.reset();
        sessions.clear();
        smsCodes.clear();
        lastSms = null;
    }

    /** The server's data, for tests that look at what a request changed. */
    public Store store() {
        return store;
    }

    /** Copies of the rows of one table of the state (e.g. "follows"), for tests that check what the app stored. */
    public List<JSONObject> rows(String table) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : Util.rows(store, table, null)) {
            out.add(r.clone());
        }
        return out;
    }

    /** The last SMS code sent to any phone, or null. */
    public synchronized String lastSmsCode() {
        return lastSms;
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void registerSession() {
        route("send-sms-code", req -> {
            String phone = req.param("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail(1001, "手机号码格式不正确");
            }
            String code = String.format("%04d", random.nextInt(10000));
            synchronized (this) {
                smsCodes.put(phone, code);
                lastSms = code;
            }
            System.out.println("[api] SMS code for " + phone + ": " + code);
            return null;
        });
        route("client/login", req -> {
            String phone = req.param("phone");
            String code;
            synchronized (this) {
                code = smsCodes.get(phone);
            }
            if (code == null || !code.equals(req.param("sms_code"))) {
                throw new Fail(1002, "验证码错误");
            }
            synchronized (this) {
                smsCodes.remove(phone);
            }
            JSONObject user = store.userByPhone(phone);
            long uid = user.getLongValue("uid");
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            synchronized (this) {
                sessions.put(token, user.getLong("uid"));
            }
            req.setCookie = COOKIE + "=" + token + "; Path=/";
            // the app reads the logged-in user from the answer
            return Users.info(store, user, uid);
        });
        route("client/logout", req -> {
            synchronized (this) {
                sessions.remove(req.cookie(COOKIE));
            }
            return null;
        });
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req(this, ex);
        Object out;
        int status = 200;
        try {
            Handler h = find(req);
            if (h == null) {
                status = 404;
                throw new Fail(404, "no such endpoint: " + req.path);
            }
            Object data = h.handle(req);
            if (data instanceof Msg) {
                out = envelope(0, ((Msg) data).msg, ((Msg) data).data);
            } else {
                out = data instanceof Raw ? data : envelope(0, "", data);
            }
        } catch (Fail f) {
            out = envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            status = 500;
            out = envelope(500, "server error: " + e, null);
            e.printStackTrace();
        }
        byte[] body;
        if (out instanceof Raw) {
            ex.getResponseHeaders().set("Content-Type", ((Raw) out).type);
            body = ((Raw) out).bytes;
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        }
        if (req.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", req.setCookie);
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Handler find(Req req) {
        Handler h = routes.get(req.path);
        if (h != null) {
            return h;
        }
        String[] segs = req.path.split("/");
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] pat = e.getKey().split("/");
            if (pat.length != segs.length) {
                continue;
            }
            List<String> args = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < pat.length && ok; i++) {
                if (pat[i].equals("{}")) {
                    args.add(segs[i]);
                } else {
                    ok = pat[i].equals(segs[i]);
                }
            }
            if (ok) {
                req.args = args;
                return e.getValue();
            }
        }
        return null;
    }

    private static JSONObject envelope(int code, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }

    /** Path without leading/trailing '/' and surrounding blanks (one client path ends with a space). */
    static String normalise(String path) {
        String p = path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.trim();
    }

    synchronized Long sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** One request: its path arguments, its query and form parameters together, and its session. */
    public static final class Req {
        private final ApiServer server;
        final String path;
        final String method;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        private final String cookies;
        List<String> args = new ArrayList<>();
        String setCookie;

        Req(ApiServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            this.path = normalise(URLDecoder.decode(raw, "UTF-8"));
            this.cookies = ex.getRequestHeaders().getFirst("Cookie");
            parse(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, files);
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        /** The i-th "{}" segment of the route. */
        public String arg(int i) {
            return args.get(i);
        }

        public long argLong(int i) {
            try {
                return Long.parseLong(arg(i).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数错误");
            }
        }

        /** A parameter's value, "" when absent. */
        public String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        public List<String> params(String name) {
            List<String> v = params.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        public boolean has(String name) {
            return !param(name).isEmpty();
        }

        public long longParam(String name, long def) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        public double doubleParam(String name, double def) {
            try {
                return Double.parseDouble(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        String cookie(String name) {
            if (cookies == null) {
                return null;
            }
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
            return null;
        }

        /** The logged-in user's id, or null. */
        public Long userId() {
            return server.sessionUser(cookie(COOKIE));
        }

        /** The logged-in user, or a refusal with code 401. */
        public JSONObject user() {
            Long uid = userId();
            if (uid == null) {
                throw new Fail(401, "请先登录");
            }
            return server.store.user(uid);
        }

        public Store store() {
            return server.store;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static JSONArray readArray(File f) throws IOException {
        return f.exists() ? JSON.parseArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONArray();
    }
}
