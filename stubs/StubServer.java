// Stand-in for the two hosts Gain talks to, which can't be had here:
//   - the sync server behind Cloud.API (https://app.example/Gain/api/sync.php), served at /Gain/api/sync.php:
//     put / get / del (and revoke) as Cloud calls them, blobs kept in memory per fingerprint per day, latest 7 days;
//   - the update host behind Update.MANIFEST (https://updates.example/Gain/app.json), served at /Gain/app.json
//     from stubs/app.json (read from the working directory at start).
// JDK only. Run from the project root:  java stubs/StubServer.java [PORT]   (0 or none = any free port)
// It listens on 127.0.0.1 and prints the bound port alone on its first line, then the two settings:
//   -Dgain.api=http://127.0.0.1:PORT/Gain/api/sync.php  -Dgain.manifest=http://127.0.0.1:PORT/Gain/app.json
// In-process: StubServer.start(port) returns the running HttpServer (stop(0) to take it down; state stays).
// For tests, PUT /Gain/app.json replaces the served manifest in memory; an empty PUT makes it answer 503.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StubServer {
    static final int LIMIT = 1_048_576 * 14 / 10; // Cloud.MAX_BLOB * 14 / 10 characters of Base64
    static final int DAYS = 7;
    static final Map<String, TreeMap<String, String>> blobs = new HashMap<>(); // h -> day -> b64
    static final Set<String> revoked = new HashSet<>();
    static byte[] manifest;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getAddress().getPort();
        System.out.println(port);
        System.out.println("gain.api=http://127.0.0.1:" + port + "/Gain/api/sync.php");
        System.out.println("gain.manifest=http://127.0.0.1:" + port + "/Gain/app.json");
        System.out.flush();
    }

    public static HttpServer start(int port) throws IOException {
        synchronized (StubServer.class) {
            if (manifest == null) manifest = Files.readAllBytes(Path.of("stubs", "app.json"));
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/Gain/api/sync.php", StubServer::sync);
        s.createContext("/Gain/app.json", StubServer::manifest);
        s.start();
        return s;
    }

    static void sync(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String a = q.getOrDefault("a", ""), method = x.getRequestMethod();
        try {
            synchronized (StubServer.class) {
                if (a.equals("get") && method.equals("GET")) get(x, q.getOrDefault("h", ""));
                else if (a.equals("put") && method.equals("POST")) put(x, new Reader(body(x)).object());
                else if (a.equals("del") && method.equals("POST")) del(x, new Reader(body(x)).object());
                else send(x, 400, "{\"err\":\"bad-request\"}");
            }
        } catch (RuntimeException e) {
            send(x, 400, "{\"err\":\"bad-request\"}");
        }
    }

    // POST ?a=put {h, b64}: b64 becomes h's snapshot of today (replacing an earlier one of today).
    static void put(HttpExchange x, Map<String, String> f) throws IOException {
        String h = f.getOrDefault("h", ""), b64 = f.get("b64");
        if (h.isEmpty() || b64 == null) { send(x, 400, "{\"err\":\"bad-request\"}"); return; }
        if (revoked.contains(h)) { send(x, 410, "{\"revoked\":1}"); return; }
        if (b64.length() > LIMIT) { send(x, 413, "{\"err\":\"too-large\"}"); return; }
        TreeMap<String, String> days = blobs.computeIfAbsent(h, k -> new TreeMap<>());
        days.put(LocalDate.now().toString(), b64);
        while (days.size() > DAYS) days.pollFirstEntry();
        send(x, 200, "{\"ok\":1}");
    }

    // GET ?a=get&h=: the newest snapshot and the days held, newest first.
    static void get(HttpExchange x, String h) throws IOException {
        if (revoked.contains(h)) { send(x, 410, "{\"revoked\":1}"); return; }
        TreeMap<String, String> days = blobs.get(h);
        if (days == null || days.isEmpty()) { send(x, 404, "{\"err\":\"not-found\"}"); return; }
        StringBuilder out = new StringBuilder("{\"b64\":").append(quote(days.lastEntry().getValue())).append(",\"days\":[");
        for (String d : days.descendingKeySet()) out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"day\":").append(quote(d)).append('}');
        send(x, 200, out.append("]}").toString());
    }

    // POST ?a=del {h[, revoke:1]}: drops h's snapshots; with revoke also refuses h from now on.
    static void del(HttpExchange x, Map<String, String> f) throws IOException {
        String h = f.getOrDefault("h", "");
        if (h.isEmpty()) { send(x, 400, "{\"err\":\"bad-request\"}"); return; }
        TreeMap<String, String> days = blobs.remove(h);
        if ("1".equals(f.get("revoke"))) revoked.add(h);
        send(x, 200, "{\"ok\":true,\"deleted\":" + (days == null ? 0 : days.size()) + "}");
    }

    static void manifest(HttpExchange x) throws IOException {
        byte[] m;
        synchronized (StubServer.class) {
            if (x.getRequestMethod().equals("PUT")) manifest = x.getRequestBody().readAllBytes();
            m = manifest;
        }
        if (x.getRequestMethod().equals("PUT")) send(x, 200, "{\"ok\":1}");
        else if (m.length == 0) send(x, 503, "{\"err\":\"unavailable\"}");
        else send(x, 200, m);
    }

    static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void send(HttpExchange x, int status, String json) throws IOException {
        send(x, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // Reads the members of a small flat JSON object: strings unescaped, numbers and literals as written.
    static final class Reader {
        final String s;
        int i;

        Reader(String s) { this.s = s; }

        Map<String, String> object() {
            Map<String, String> m = new HashMap<>();
            expect('{');
            if (peek() == '}') return m;
            do {
                String k = string();
                expect(':');
                m.put(k, peek() == '"' ? string() : literal());
            } while (next() == ',');
            return m;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // \" \\ \/
                }
            }
            return b.toString();
        }

        String literal() {
            int st = i;
            while (",}".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(st, i).trim();
        }

        char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        char next() {
            char c = peek();
            i++;
            return c;
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c);
        }
    }
}
