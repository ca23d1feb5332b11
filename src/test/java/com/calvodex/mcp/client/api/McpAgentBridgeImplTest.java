/*
 * Tests McpAgentBridgeImpl end to end. start launches HelpdeskApiStandIn, then McpServerStarter in
 * a child JVM on the test classpath, and waits up to 60 seconds for a stdout line containing
 * "/mcp/live" to learn the server's URL. It then writes an mcp-config.json into a temporary
 * directory with the "sdp" HTTP server, a disabled "off" server and, when installed, the stdio
 * "everything" server, and McpClientExample.start builds the shared bridge from it. Each test
 * sends one user message through queryLlmWithTools and inspects the "agentSteps" of the response
 * by stepType. stop closes the user session, removes the agent, then ends the server process and
 * the API.
 */
package com.calvodex.mcp.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.mcp.stubs.HelpdeskApiStandIn;
import com.calvodex.mcp.stubs.McpClientExample;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client against the MCP server started in its own JVM (as McpServerStarter runs it), which calls the
 * helpdesk API stand-in, and against the stdio server-everything installed by .ci/run.
 */
class McpAgentBridgeImplTest {

    private static final String AGENT = McpClientExample.AGENT;
    /**
     * The four tools the "sdp" server must expose; tests also pass them as the tool scope of each
     * query.
     */
    private static final List<String> HELPDESK_TOOLS = List.of("get_all_requests", "get_request", "create_request", "update_request");
    /**
     * Location of server-everything's script, under MCP_EVERYTHING_HOME when that variable is set.
     */
    private static final Path EVERYTHING = Path.of(System.getenv().getOrDefault("MCP_EVERYTHING_HOME", "/opt/mcp-everything"),
            "node_modules/@modelcontextprotocol/server-everything/dist/index.js");

    private static HelpdeskApiStandIn api;
    private static Process mcpServer;
    /**
     * Set once in start; checks that need the stdio server are skipped or left out when it is
     * false.
     */
    private static boolean stdioAvailable;
    private static McpAgentBridgeImpl bridge;

    @BeforeAll
    static void start() throws Exception {
        api = new HelpdeskApiStandIn(0).start();
        // Runs the server on the current JVM's executable when its command is known, else "java",
        // and sends its stderr to a temp log file so that output never has to be read from a pipe.
        mcpServer = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
                "com.calvodex.mcp.server.McpServerStarter", "0", "conf/mcp", api.baseURI(), "{\"authtoken\":{\"is_dynamic\":\"true\"}}", "10")
                .redirectError(File.createTempFile("mcp-server", ".log")).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(mcpServer.getInputStream()));
        // The read runs in supplyAsync so that get can bound it to 60 seconds; the loop returns
        // null if stdout ends before the start line or reading fails, and the following
        // assertNotNull then fails.
        String line = CompletableFuture.supplyAsync(() -> {
            try {
                String read;
                while ((read = out.readLine()) != null && !read.contains("/mcp/live")) {
                    // skip anything printed before the start line
                }
                return read;
            } catch (Exception e) {
                return null;
            }
        }).get(60, TimeUnit.SECONDS);
        assertNotNull(line, "MCP server did not start");
        String serverURI = line.substring(line.indexOf("http://"), line.indexOf("/mcp/live"));

        stdioAvailable = Files.exists(EVERYTHING);
        // On CI a missing server-everything fails the setup; elsewhere it only drops the stdio
        // server from the configuration.
        if (System.getenv("CI") != null) {
            assertTrue(stdioAvailable, "server-everything is missing: " + EVERYTHING);
        }
        // The "sdp" entry carries only its type; the URL read from the server's start line is
        // passed to McpClientExample.start separately.
        JSONObject servers = new JSONObject().put("sdp", new JSONObject().put("type", "http"));
        // disabled, so never connected (nothing listens there: a connect would fail the load and the session)
        servers.put("off", new JSONObject().put("type", "http").put("url", "http://localhost:1/mcp").put("enabled", false));
        if (stdioAvailable) {
            servers.put("everything", new JSONObject().put("command", "node").put("args", new JSONArray().put(EVERYTHING.toString()).put("stdio")));
        }
        Path mcpHome = Files.createTempDirectory("mcp-client");
        Files.writeString(mcpHome.resolve("mcp-config.json"), new JSONObject().put("mcpServers", servers).toString());
        // as the host program does: tools loaded, the agent set up and its user session connected (else it throws)
        bridge = McpClientExample.start(mcpHome.toString(), serverURI);
    }

    @AfterAll
    static void stop() {
        // Closes the user's connection before the agent is removed, the reverse of the order in
        // which start set them up.
        bridge.closeAgentConnection(AGENT, McpClientExample.USER);
        bridge.removeAgent(AGENT);
        mcpServer.destroy();
        api.stop();
    }

    private static JSONObject ask(String question, List<String> scopedTools, boolean filterTools) {
        return ask(AGENT, question, scopedTools, filterTools);
    }

    /**
     * Sends a single user message with a fixed system prompt for the shared user, passing the tool
     * scope and whether tools are filtered before each model round.
     */
    private static JSONObject ask(String agent, String question, List<String> scopedTools, boolean filterTools) {
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", question));
        return bridge.queryLlmWithTools(agent, messages, "You are a helpdesk agent.", scopedTools, McpClientExample.USER, filterTools, null, null, new HashMap<>());
    }

    /**
     * Keeps the steps of the given type in their original order; getString throws if a step has no
     * stepType.
     */
    private static List<JSONObject> steps(JSONObject response, String stepType) {
        List<JSONObject> steps = new ArrayList<>();
        response.getJSONArray("agentSteps").forEach(step -> {
            if (stepType.equals(((JSONObject) step).getString("stepType"))) {
                steps.add((JSONObject) step);
            }
        });
        return steps;
    }

    @Test
    void toolsAreLoadedFromTheConfiguredServers() {
        // Both sides are sorted, so the order in which the server lists its tools does not matter.
        assertEquals(HELPDESK_TOOLS.stream().sorted().toList(), bridge.getAvailableTools("sdp").keySet().stream().sorted().toList());
        if (stdioAvailable) {
            assertTrue(bridge.getAvailableTools("everything").containsKey("echo"));
        }
    }

    @Test
    void questionRunsThroughAToolCallToAFinalAnswer() {
        // With filterTools true, a TOOL_FILTER decision comes before every model decision, which
        // the check on the decisions below relies on.
        JSONObject response = ask("Create request with subject \"Printer down, call bob@example.com\"", HELPDESK_TOOLS, true);

        assertEquals("success", response.getString("status"));
        assertTrue(response.getString("outputString").startsWith("create_request returned: {\"request\""), response.getString("outputString"));
        assertTrue(response.getString("outputString").contains("Printer down, call bob@example.com"), response.getString("outputString"));
        List<String> decisions = new ArrayList<>();
        steps(response, "LLM_EXECUTION").forEach(step -> decisions.add(step.getString("llmDecision")));
        // the tools are filtered again for the round after the tool result
        assertEquals(List.of("TOOL_FILTER", "TOOL_CALL", "TOOL_FILTER", "FINAL_RESPONSE"), decisions);
        JSONObject toolStep = steps(response, "TOOL_EXECUTION").get(0);
        assertEquals("SUCCESS", toolStep.getString("stepStatus"));
        assertEquals("create_request", toolStep.getString("toolName"));
        assertTrue(response.getJSONObject("usageStats").getLong("prompt_tokens") > 0);
    }

    @Test
    void wrongArgumentsAreRepairedOrRefused() {
        // "42" comes as text for an integer id: coerced, so the call reaches the API (which knows no such request)
        JSONObject repaired = ask("Get request 42", HELPDESK_TOOLS, false);
        JSONObject step = steps(repaired, "TOOL_EXECUTION").get(0);
        // The stored inputParams show the coerced value: 42 without quotes.
        assertEquals("{\"request_id\":42}", step.getString("inputParams"));
        assertEquals("FAILURE", step.getString("stepStatus"));
        assertTrue(repaired.getString("outputString").contains("HTTP Status: 404"), repaired.getString("outputString"));

        // no id at all: the required property cannot be found, so the call is refused and never executed
        JSONObject refused = ask("Get request abc", HELPDESK_TOOLS, false);
        step = steps(refused, "TOOL_EXECUTION").get(0);
        assertEquals("SKIPPED", step.getString("stepStatus"));
        assertTrue(step.getString("skippedReason").contains("required property 'request_id' not found"), step.getString("skippedReason"));
        assertTrue(refused.getString("outputString").startsWith("get_request failed: The arguments provided"), refused.getString("outputString"));
    }

    @Test
    void repeatedCallsAreBlockedAndToolCallsCapped() {
        // Three tool requests in one question: the first list call succeeds, the identical second
        // one is BLOCKED, and the third is SKIPPED with MAX_ITERATIONS_REACHED, after which the
        // answer asks whether to continue.
        JSONObject response = ask("List all requests. List all requests. Get request 42.", HELPDESK_TOOLS, false);
        List<String> statuses = new ArrayList<>();
        steps(response, "TOOL_EXECUTION").forEach(step -> statuses.add(step.getString("stepStatus")));
        assertEquals(List.of("SUCCESS", "BLOCKED", "SKIPPED"), statuses);
        assertEquals("MAX_ITERATIONS_REACHED", steps(response, "TOOL_EXECUTION").get(2).getString("skippedReason"));
        assertTrue(response.getString("outputString").endsWith("Do you want me to continue?"), response.getString("outputString"));
    }

    @Test
    void providerThatCannotStartSaysWhy() {
        // an empty provider name: the connector is not built, so the query fails with the reason
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put("unnamed", new JSONObject().put("clientConfig", new JSONObject())
                .put("llmConfig", new JSONObject().put("provider", "").put("apiKey", "key-1").put("model", "gpt-4.1")));
        // Registers the extra agent at run time next to the shared one; the finally block removes
        // it so other tests do not see it.
        bridge.initializeMcpAgents(agents);
        try {
            JSONObject response = ask("unnamed", "List all requests", HELPDESK_TOOLS, false);
            assertEquals("failure", response.getString("status"));
            assertEquals("PlatformAI connector is not initialized", response.getString("outputString"));
        } finally {
            bridge.removeAgent("unnamed");
        }
    }

    @Test
    void stdioServerToolIsCalledThroughThePool() {
        // Skips rather than fails when the stdio server is missing, because start already asserts
        // its presence on CI.
        assumeTrue(stdioAvailable, "server-everything is not installed");
        JSONObject response = ask("Echo message \"hello pool\"", List.of("echo"), false);
        assertEquals("SUCCESS", steps(response, "TOOL_EXECUTION").get(0).getString("stepStatus"));
        assertTrue(response.getString("outputString").contains("hello pool"), response.getString("outputString"));
    }
}
