package com.calvodex.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mcp.stubs.HelpdeskApiStandIn;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class McpServerStarterTest {

    private static HelpdeskApiStandIn api;
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        api = new HelpdeskApiStandIn(0).start();
        Map<String, Map<String, String>> toolCallHeaders = new HashMap<>();
        // authtoken marked dynamic is taken from each client's request: with "token-1" the API
        // answers, without it the tests expect a 401.
        toolCallHeaders.put("authtoken", Map.of("is_dynamic", "true"));
        tomcat = McpServerStarter.start(0, "conf/mcp", api.baseURI(), toolCallHeaders, 10L);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        api.stop();
    }

    /**
     * A null token builds a client that sends no authtoken header at all.
     */
    private static McpSyncClient client(String authToken) {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
        if (authToken != null) {
            requestBuilder.header("authtoken", authToken);
        }
        // Tomcat was started on port 0, so the port actually bound is read from its connector.
        McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport
                .builder("http://localhost:" + tomcat.getConnector().getLocalPort())
                .endpoint("/mcp/live").requestBuilder(requestBuilder).build())
                .requestTimeout(Duration.ofSeconds(20)).build();
        // The MCP handshake must complete before listTools or callTool can be sent.
        client.initialize();
        return client;
    }

    private static String text(McpSchema.CallToolResult result) {
        // Assumes the first content item is text; any other kind fails the cast.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    @Test
    void toolsFromTheSchemaCallTheApi() {
        try (McpSyncClient client = client("token-1")) {
            List<String> names = client.listTools().tools().stream().map(McpSchema.Tool::name).toList();
            // Sorted first, since the server's listing order is not part of what is checked.
            assertEquals(List.of("create_request", "get_all_requests", "get_request", "update_request"), names.stream().sorted().toList());

            McpSchema.CallToolResult created = client.callTool(new McpSchema.CallToolRequest("create_request",
                    Map.of("subject", "Printer down", "description", "Floor 2 & 3")));
            assertFalse(created.isError(), text(created));
            JSONObject request = new JSONObject(text(created)).getJSONObject("request");
            assertEquals("Floor 2 & 3", request.getString("description"));
            // The id the API assigned chains the create into the update and the filtered list
            // below.
            long id = request.getLong("id");

            McpSchema.CallToolResult updated = client.callTool(new McpSchema.CallToolRequest("update_request",
                    Map.of("request_id", id, "status", "Closed")));
            assertFalse(updated.isError(), text(updated));

            McpSchema.CallToolResult listed = client.callTool(new McpSchema.CallToolRequest("get_all_requests", Map.of("status", "Closed")));
            // Filtering by Closed is expected to return the request just closed as the first
            // entry.
            assertEquals(id, new JSONObject(text(listed)).getJSONArray("requests").getJSONObject(0).getLong("id"));
        }
    }

    @Test
    void callsTheApiRefusesComeBackAsErrors() {
        try (McpSyncClient client = client("token-1")) {
            // Request id 1 is expected not to exist, so the API's 404 must come back as a tool
            // error whose text starts with the HTTP status, not as an exception.
            McpSchema.CallToolResult missing = client.callTool(new McpSchema.CallToolRequest("get_request", Map.of("request_id", 1)));
            assertTrue(missing.isError());
            assertTrue(text(missing).startsWith("HTTP Status: 404"), text(missing));
        }
        try (McpSyncClient client = client(null)) {
            McpSchema.CallToolResult unauthorized = client.callTool(new McpSchema.CallToolRequest("get_all_requests", Map.of()));
            assertTrue(unauthorized.isError());
            assertTrue(text(unauthorized).startsWith("HTTP Status: 401"), text(unauthorized));
        }
    }
}
