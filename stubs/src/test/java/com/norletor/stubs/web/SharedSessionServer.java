package com.norletor.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the shared-session and board-usage web service that kapp.webinterface calls: an
 * HTTP server on the loopback address (com.sun.net.httpserver) serving the v2 session, user,
 * message and reserved-session endpoints and the board usage endpoint with the JSON bodies the
 * client sends and reads. Sessions, user tokens, message groups and board usage live in memory.
 */
public class SharedSessionServer {
    private static final long SESSION_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_USER_COUNT = 50;

    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> boardUsage = new HashMap<>();

    private static class Session {
        String id;
        String name;
        String password;
        String refId;
        String ownerToken;
        long expiry;
        JSONObject board;
        JSONObject canvas;
        JSONObject viewPort;
        Set<String> userTokens = new HashSet<>();
        List<JSONObject> groups = new ArrayList<>();
    }

    private static class Reply {
        final int status;
        final String body;
        String authorization;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : body.toString();
        }
    }

    public SharedSessionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service address, in the http://address:port form. */
    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                        query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(400, null);
        }
        if (reply.authorization != null) {
            exchange.getResponseHeaders().set("Authorization", reply.authorization);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** path is the request path split at '/', so path[1] is its first segment. */
    private Reply route(String method, String[] path, Map<String, String> query, String token, String body)
            throws JSONException {
        if (path.length == 3 && path[1].equals("board")) {
            return board(method, path[2], body);
        }
        if (path.length < 3 || !path[1].equals("v2")) {
            return new Reply(404, null);
        }
        if (path.length == 3 && path[2].equals("reserved_session") && method.equals("POST")) {
            return new Reply(201, new JSONObject().put("id", UUID.randomUUID().toString()));
        }
        if (!path[2].equals("session")) {
            return new Reply(404, null);
        }
        if (path.length == 3) {
            return method.equals("POST") ? create(new JSONObject(body)) : new Reply(405, null);
        }
        Session session = sessions.get(path[3]);
        if (session == null) {
            return new Reply(404, null);
        }
        String action = path.length > 4 ? path[4] : "";
        if (action.equals("users") && method.equals("POST")) {
            return join(session, new JSONObject(body));
        }
        if (!session.userTokens.contains(token)) {
            return new Reply(401, null);
        }
        switch (method + " " + action) {
            case "GET ":
                return new Reply(200, describe(session));
            case "DELETE ":
                if (!token.equals(session.ownerToken)) {
                    return new Reply(401, null);
                }
                sessions.remove(session.id);
                return new Reply(204, null);
            case "DELETE user":
                session.userTokens.remove(token);
                return new Reply(204, null);
            case "POST messages":
                JSONArray messages = new JSONArray(body);
                if (messages.length() > 0) {
                    session.groups.add(new JSONObject().put("seq", session.groups.size()).put("messages", messages));
                }
                return new Reply(201, null);
            case "GET messages":
                int from = Math.min(Integer.parseInt(query.get("sequenceId")), session.groups.size());
                int to = Math.min(session.groups.size(), from + Integer.parseInt(query.get("limit")));
                return new Reply(200, new JSONArray(session.groups.subList(from, to)));
            default:
                return new Reply(405, null);
        }
    }

    private Reply create(JSONObject request) throws JSONException {
        Session session = new Session();
        session.id = UUID.randomUUID().toString().substring(0, 8);
        session.name = request.getString("sessionName");
        session.password = request.optString("password", null);
        session.refId = request.optString("sessionRefId", null);
        session.board = request.getJSONObject("kappBoard");
        session.canvas = request.optJSONObject("canvas");
        session.viewPort = request.optJSONObject("viewPort");
        session.expiry = System.currentTimeMillis() + SESSION_LIFETIME_MS;
        session.ownerToken = UUID.randomUUID().toString();
        session.userTokens.add(session.ownerToken);
        sessions.put(session.id, session);
        Reply reply = new Reply(201, describe(session));
        reply.authorization = session.ownerToken;
        return reply;
    }

    private Reply join(Session session, JSONObject request) throws JSONException {
        if (!Objects.equals(session.password, request.optString("password", null))) {
            return new Reply(401, null);
        }
        if (session.userTokens.size() >= MAX_USER_COUNT) {
            return new Reply(403, null);
        }
        String token = UUID.randomUUID().toString();
        session.userTokens.add(token);
        return new Reply(201, new JSONObject()
                .put("authToken", token)
                .put("sessionId", session.id)
                .put("sessionName", session.name)
                .put("kappBoard", session.board)
                .putOpt("canvas", session.canvas)
                .putOpt("viewPort", session.viewPort));
    }

    private JSONObject describe(Session session) throws JSONException {
        return new JSONObject()
                .put("sessionId", session.id)
                .put("sessionName", session.name)
                .put("expiry", session.expiry)
                .put("userCount", session.userTokens.size())
                .put("maxUserCount", MAX_USER_COUNT)
                .putOpt("sessionRefId", session.refId);
    }

    private Reply board(String method, String boardId, String body) throws JSONException {
        if (method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            boardUsage.put(boardId, new JSONObject()
                    .put("isConnected", request.getBoolean("isConnected"))
                    .putOpt("sessionId", request.optString("sessionId", null)));
            return new Reply(200, null);
        }
        JSONObject usage = boardUsage.get(boardId);
        return usage == null ? new Reply(404, null) : new Reply(200, usage);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return result;
    }
}
