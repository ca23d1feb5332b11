// Stand-in for the helpdesk application's REST API that the MCP server's tools call (conf/mcp/api-schema.json).
// A JDK HttpServer on localhost keeping requests in memory:
//   GET  /api/v3/requests[?status=..]        list (optionally by status)
//   GET  /api/v3/requests/{id}               one request, 404 if unknown
//   POST /api/v3/requests                    create from a form body (subject required, description), 201
//   PUT  /api/v3/requests/{id}               update subject/description/status from a form body
// Every call needs a non-empty "authtoken" header (401), form bodies need their content type (415).
// Usage: HelpdeskApiStandIn port
package com.calvodex.mcp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpdeskApiStandIn {

    private static final String BASE = "/api/v3/requests";

    private final Map<Long, JSONObject> requests = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(100000);
    private final HttpServer server;

    public HelpdeskApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
    }

    public HelpdeskApiStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseURI() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authToken = exchange.getRequestHeaders().getFirst("authtoken");
            if (authToken == null || authToken.isBlank()) {
                send(exchange, 401, new JSONObject().put("error", "authtoken header is required"));
                return;
            }
            String method = exchange.getRequestMethod();
            String rest = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/|/$", "");
            Long id = null;
            if (!rest.isEmpty()) {
                try {
                    id = Long.parseLong(rest);
                } catch (NumberFormatException e) {
                    send(exchange, 400, new JSONObject().put("error", "Invalid request id: " + rest));
                    return;
                }
            }
            Map<String, String> form = new HashMap<>();
            if ("POST".equals(method) || "PUT".equals(method)) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
                    send(exchange, 415, new JSONObject().put("error", "Expected a form-encoded body"));
                    return;
                }
                form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (exchange.getRequestURI().getRawQuery() != null) {
                form = parseForm(exchange.getRequestURI().getRawQuery());
            }

            if ("GET".equals(method) && id == null) {
                JSONArray list = new JSONArray();
                String status = form.get("status");
                requests.values().stream().filter(r -> status == null || status.equalsIgnoreCase(r.getString("status"))).forEach(list::put);
                send(exchange, 200, new JSONObject().put("requests", list));
            } else if ("POST".equals(method) && id == null) {
                String subject = form.get("subject");
                if (subject == null || subject.isBlank()) {
                    send(exchange, 400, new JSONObject().put("error", "subject is required"));
                    return;
                }
                long newId = ids.incrementAndGet();
                JSONObject request = new JSONObject().put("id", newId).put("subject", subject)
                        .put("description", form.getOrDefault("description", "")).put("status", "Open")
                        .put("created_time", System.currentTimeMillis());
                requests.put(newId, request);
                send(exchange, 201, new JSONObject().put("request", request));
            } else if (id != null && ("GET".equals(method) || "PUT".equals(method))) {
                JSONObject request = requests.get(id);
                if (request == null) {
                    send(exchange, 404, new JSONObject().put("error", "Request " + id + " not found"));
                    return;
                }
                if ("PUT".equals(method)) {
                    for (String field : new String[] {"subject", "description", "status"}) {
                        if (form.containsKey(field)) {
                            request.put(field, form.get(field));
                        }
                    }
                }
                send(exchange, 200, new JSONObject().put("request", request));
            } else {
                send(exchange, 405, new JSONObject().put("error", method + " is not supported on " + exchange.getRequestURI().getPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            form.put(key, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HelpdeskApiStandIn api = new HelpdeskApiStandIn(Integer.parseInt(args[0])).start();
        System.out.println("Helpdesk API stand-in listening on " + api.baseURI() + BASE);
    }
}
