// Stand-in for the app's HTTP server (<server>/xxapi/index.php?act=X&op=Y, /upload.php), which
// can't be had: a small loopback server that keeps what the app sends and answers from it in the
// reply shape the client parses. Used by the tests and by the start command (main).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Routes: POST/GET /xxapi/index.php?act=X&op=Y (form or JSON body) → the Action for act/op;
 * POST /upload.php (multipart, part "file") → keeps the file, answers {"result":"0","datas":{"ori_url":...}};
 * GET /files/&lt;name&gt; → an uploaded file; /update/checkversion.php → {"update":"0"} (no newer build).
 * <p>
 * Action lookup for act=X&op=Y: register("act=X&op=Y"), register("act=X"), class
 * server.actions.A_X_Y, class server.actions.A_X; else an op containing "syn", a seeded table "X.Y"
 * or one of Store.LIST_SYNCS is answered from the Store's table "X.Y" (citems/ditems pages, or
 * the whole list for LIST_SYNCS / "list" tables); else result 1 "no action".
 * <p>
 * Tests: {@code StubServer server = StubServer.shared();} starts it once (free port), points the
 * app at it (system property xunxin.server, read by app.config.ServerConfig) and resets it to the seed.
 */
public class StubServer {

    public static final String SERVER_PROPERTY = "xunxin.server";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static StubServer shared;

    private final HttpServer http;
    private final Store store;
    private final Map<String, Action> actions = new ConcurrentHashMap<>();

    public StubServer(int port, Store store) throws IOException, JSONException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        store.servedAt(url());
    }

    /** Loads the seed file (JSON) into a new Store. */
    public static Store loadStore(String seedPath) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8);
        return new Store(new JSONObject(text));
    }

    /**
     * The one server of this JVM for tests: started on first use on a free port (or the
     * xunxin.stub.port property) from the seed (xunxin.stub.seed property, default
     * stubs/server/seed.json); each call resets it to the seed and sets xunxin.server to it.
     */
    public static synchronized StubServer shared() {
        try {
            if (shared == null) {
                int port = Integer.parseInt(System.getProperty("xunxin.stub.port", "0"));
                shared = new StubServer(port, loadStore(System.getProperty("xunxin.stub.seed", DEFAULT_SEED)));
            }
            shared.store.reset();
            shared.actions.clear();
            System.setProperty(SERVER_PROPERTY, shared.url());
            return shared;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8765 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    /** Answers requests "act=X&op=Y" (or all ops of "act=X") with action, before any class found by name. */
    public void register(String key, Action action) {
        actions.put(key, action);
    }

    public void stop() {
        http.stop(0);
    }

    // ---- routing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data = store.file(path.substring("/files/".length()));
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
                return;
            }
            Request req = parse(ex, path);
            Reply reply;
            try {
                if (path.endsWith("/upload.php")) {
                    reply = upload(req);
                } else if (path.endsWith("/index.php")) {
                    reply = dispatch(req);
                } else if (path.endsWith("/checkversion.php")) {
                    // The update check: the stub holds no newer build than the one asking.
                    reply = Reply.ok(new JSONObject()).with("update", "0").with("version", req.param("version", ""));
                } else {
                    send(ex, 404, new byte[0], "text/plain");
                    return;
                }
            } finally {
                // Listed once its action has run, so what the action changed is there when it shows.
                store.log(req);
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private Reply dispatch(Request req) throws JSONException {
        Action a = actions.get("act=" + req.act + "&op=" + req.op);
        if (a == null) a = actions.get("act=" + req.act);
        if (a == null) a = byName("A_" + ident(req.act) + "_" + ident(req.op));
        if (a == null) a = byName("A_" + ident(req.act));
        if (a != null) {
            return a.handle(req, store);
        }
        String table = req.act + "." + req.op;
        if (req.op.toLowerCase().contains("syn") || Store.LIST_SYNCS.contains(table) || store.hasTable(table)) {
            return store.sync(table, req.version());
        }
        return Reply.error(1, "stub server: no action for act=" + req.act + "&op=" + req.op);
    }

    private static String ident(String s) {
        return s.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static Action byName(String simpleName) {
        try {
            Class<?> c = Class.forName("server.actions." + simpleName);
            return (Action) c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps each uploaded file and answers with the address it is served at (the first file's). */
    private Reply upload(Request req) throws JSONException {
        if (req.files.isEmpty()) {
            return Reply.error(1, "no file");
        }
        String first = null;
        for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
            String name = store.saveFile(req.fileNames.get(f.getKey()), f.getValue());
            if (first == null) first = name;
        }
        JSONObject datas = new JSONObject();
        datas.put("ori_url", url() + "/files/" + first);
        datas.put("file_name", first);
        Reply r = Reply.ok(datas);
        r.json.put("result", "0");
        return r;
    }

    // ---- parsing ----

    private static Request parse(HttpExchange ex, String path) throws IOException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> fileNames = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, params);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject json = null;
        if (type.startsWith("application/json")) {
            json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                params.put(k, String.valueOf(json.get(k)));
            }
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), params, files, fileNames);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        return new Request(path, params, json, files, fileNames, headers);
    }

    private static void form(String s, Map<String, String> params) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(k, v);
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> params,
                                  Map<String, byte[]> files, Map<String, String> fileNames) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            int end = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                files.put(name, data);
                fileNames.put(name, fileName);
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        String marker = key + "=\"";
        int i = head.indexOf("; " + marker);
        if (i < 0) return null;
        i += 2 + marker.length();
        int j = head.indexOf('"', i);
        return j < 0 ? null : head.substring(i, j);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    /** Start command: StubServer [port, default 8765] [seed file, default stubs/server/seed.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        StubServer s = new StubServer(port, loadStore(seed));
        System.out.println("stub server on " + s.url() + " (seed " + seed + ")");
    }
}
