/*
 * Stand-in for the tracking server that the library syncs to: the real service is outside code
 * that can't be had here. A small working server on the JDK's com.sun.net.httpserver: it stores the
 * location records posted to it, issues access tokens for an org and username, refreshes them for
 * a valid refresh token, answers 401 to an expired or unknown access token, and keeps uploaded logs.
 *
 *   java stubs/tracker/TrackingServer.java [port]        (default 9000, on 127.0.0.1)
 *
 * POST|PUT|PATCH /api/locations   a record or batch (JSON); a Bearer token, when sent, must be valid
 * GET            /api/locations   every body stored so far, as a JSON array
 * POST           /api/auth/token  {"org","username"} → {"access_token","refresh_token","expires"}
 * POST           /api/auth/refresh {"refresh_token"} → a new token, or 401
 * DELETE         /api/auth/token  with its Bearer token: that token is revoked
 * POST           /api/logs        a log (text); GET /api/logs answers them joined
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {
    /** Seconds an access token lives. */
    public static final long TOKEN_TTL = 3600;

    private final HttpServer server;
    private final List<String> records = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /** Access token → expiry (epoch seconds). */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    /** Refresh token → the org/username it was issued for. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/locations", this::locations);
        server.createContext("/api/auth/token", this::token);
        server.createContext("/api/auth/refresh", this::refresh);
        server.createContext("/api/logs", this::logs);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** The stored location bodies, oldest first. */
    public List<String> records() { return new ArrayList<>(records); }

    public List<String> logs() { return new ArrayList<>(logs); }

    /** Makes an issued access token expire now, as time would. */
    public void expire(String accessToken) { accessTokens.computeIfPresent(accessToken, (t, e) -> 0L); }

    private void locations(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, "[" + String.join(",", records) + "]");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !valid(auth)) {
            answer(exchange, 401, "{\"error\":\"invalid or expired token\"}");
            return;
        }
        String body = body(exchange).trim();
        if (!(body.startsWith("{") || body.startsWith("["))) {
            answer(exchange, 400, "{\"error\":\"JSON expected\"}");
            return;
        }
        records.add(body);
        answer(exchange, 200, "{\"stored\":" + records.size() + "}");
    }

    private void token(HttpExchange exchange) throws IOException {
        if ("DELETE".equals(exchange.getRequestMethod())) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean revoked = auth != null && accessTokens.remove(auth.replaceFirst("^Bearer ", "")) != null;
            answer(exchange, revoked ? 200 : 404, "{}");
            return;
        }
        String body = body(exchange);
        String org = field(body, "org");
        String username = field(body, "username");
        if (org == null || username == null) {
            answer(exchange, 400, "{\"error\":\"org and username expected\"}");
            return;
        }
        answer(exchange, 200, issue(org + "/" + username));
    }

    private void refresh(HttpExchange exchange) throws IOException {
        String refreshToken = field(body(exchange), "refresh_token");
        String owner = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (owner == null) {
            answer(exchange, 401, "{\"error\":\"unknown refresh token\"}");
            return;
        }
        answer(exchange, 200, issue(owner));
    }

    private void logs(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, String.join("\n", logs));
            return;
        }
        logs.add(body(exchange));
        answer(exchange, 200, "{\"stored\":" + logs.size() + "}");
    }

    private String issue(String owner) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + TOKEN_TTL;
        accessTokens.put(access, expires);
        refreshTokens.put(refresh, owner);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires\":" + expires + "}";
    }

    private boolean valid(String authorization) {
        Long expires = accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        return expires != null && expires > System.currentTimeMillis() / 1000;
    }

    /** A string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        server.start();
        System.out.println("Tracking server on " + server.url());
    }
}
