// A plain stand-in for the KingID sign-in server, for tests and tries on this machine; it is not that server.
// It keeps what it issues in memory. Start it with:
//   java stubs/kingid/stub/SignInServer.java <port> <client_id> <client_secret>
// and point the SDK at it with the system property kingid.server=http://127.0.0.1:<port>.
package kingid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves an authorization-code sign-in flow from memory on 127.0.0.1. /sdk/authorize shows a plain
 * form until a username is given, then signs that name in with no password check, keeps one random
 * id per name for this object's lifetime and redirects to redirect_uri with a single-use code.
 * /sdk/token exchanges that code for a bearer token when the client id, secret, redirect_uri and
 * grant_type all match. /sdk/userinfo returns the stored profile for that token, and issued tokens
 * are never removed. /sdk/device records the posted form when its token is known and its sign
 * equals the SHA-256 hex of its fields wrapped in fixed text.
 */
public class SignInServer {

    static final String INVALID_APP = "https://login.auth.example/sdk/notice/invalidApp";

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The device logins recorded, each the form that was posted. */
    public final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<>());

    public SignInServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/authorize", this::authorize);
        server.createContext("/sdk/token", this::token);
        server.createContext("/sdk/userinfo", this::userInfo);
        server.createContext("/sdk/device", this::device);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SignInServer stub = new SignInServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("sign-in stand-in on http://127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (!clientId.equals(query.get("client_id"))) {
            redirect(exchange, INVALID_APP);
            return;
        }
        String username = query.get("username");
        if (username == null || username.isEmpty()) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/sdk/authorize\">");
            for (String hidden : new String[]{"client_id", "redirect_uri", "response_type"}) {
                form.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(query.getOrDefault(hidden, "").replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
            for (String field : new String[]{"username", "fullname", "email", "mobile"}) {
                form.append("<p>").append(field).append(" <input name=\"").append(field).append("\"></p>");
            }
            send(exchange, 200, "text/html", form.append("<button>Đăng nhập</button></form></body></html>").toString());
            return;
        }
        String id = userIds.computeIfAbsent(username, name -> UUID.randomUUID().toString());
        Map<String, String> user = new HashMap<>();
        user.put("id", id);
        user.put("name", username);
        user.put("fullname", query.getOrDefault("fullname", ""));
        user.put("avatar", "");
        user.put("email", query.getOrDefault("email", ""));
        user.put("mobile", query.getOrDefault("mobile", ""));
        users.put(id, user);
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{id, query.get("redirect_uri")});
        redirect(exchange, query.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.get("code");
        String[] issued = code == null ? null : codes.get(code);
        if (issued == null || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                || !issued[1].equals(form.get("redirect_uri")) || !"authorization_code".equals(form.get("grant_type"))
                || codes.remove(code) == null) {
            send(exchange, 400, "application/json", "{\"error\": \"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, issued[0]);
        send(exchange, 200, "application/json", "{\"access_token\": \"" + token + "\"}");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String id = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (id == null) {
            send(exchange, 401, "application/json", "{\"error\": \"invalid_token\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"user_info\": {");
        for (Map.Entry<String, String> field : users.get(id).entrySet()) {
            json.append(json.charAt(json.length() - 1) == '{' ? "" : ", ").append('"').append(field.getKey()).append("\": \"")
                    .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        send(exchange, 200, "application/json", json.append("}}").toString());
    }

    private void device(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String expected = sha256("CheckSession" + form.get("device_info") + form.get("access_token") + form.get("client_id")
                + form.get("app_name") + form.get("created_at") + form.get("app_version") + form.get("os_version") + "EndCheckToken");
        if (!tokens.containsKey(String.valueOf(form.get("access_token"))) || !expected.equals(form.get("sign"))) {
            send(exchange, 400, "application/json", "{\"error\": \"invalid_sign\"}");
            return;
        }
        devices.add(form);
        send(exchange, 200, "application/json", "{\"status\": \"ok\"}");
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", location);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
