// Stand-in for the host program that embeds the MCP client (no host in this project creates it): it creates
// McpAgentBridgeImpl, loads the tools of the MCP servers named in <mcpHome>/mcp-config.json, sets up one agent
// (its language model is the com.zoho.platformai stand-in) with one user session, runs one prompt through the
// language-model loop and prints the agent's steps and the final answer.
// Usage: McpClientExample mcpHome mcpServerBaseURI prompt
//   mcpServerBaseURI: where McpServerStarter listens (the http servers without a url; /mcp/live is appended)
package com.calvodex.mcp.stubs;

import com.calvodex.mcp.client.api.McpAgentBridgeImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpClientExample {

    public static final String AGENT = "helpdesk";
    public static final String USER = "user-1";
    // sent to the MCP server, which forwards it to the helpdesk API (authtoken is dynamic in its tool-call headers)
    private static final Map<String, String> HEADERS = Map.of("authtoken", "token-1");

    public static McpAgentBridgeImpl start(String mcpHome, String mcpServerBaseURI) {
        McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();
        // the tool-call headers and API timeout are the MCP server's settings, used only when it runs in this JVM
        JSONObject loaded = bridge.initializeAndLoadTools(mcpHome, mcpServerBaseURI, HEADERS, new HashMap<>(), 30L);
        if (!"success".equals(loaded.getString("status"))) {
            throw new IllegalStateException("Loading the tools failed: " + loaded);
        }
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put(AGENT, new JSONObject()
                .put("llmConfig", new JSONObject().put("provider", "openai").put("apiKey", "key-1").put("model", "gpt-4.1").put("max_tokens", 1000))
                .put("clientConfig", new JSONObject().put("toolTriggerCount", 2).put("requestTimeout", 20)));
        bridge.initializeMcpAgents(agents);
        JSONObject connected = bridge.initializeAgentConnection(AGENT, HEADERS, USER);
        if (!"success".equals(connected.getString("status"))) {
            throw new IllegalStateException("Connecting the agent failed: " + connected);
        }
        return bridge;
    }

    public static void main(String[] args) {
        McpAgentBridgeImpl bridge = start(args[0], args[1]);
        try {
            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", args[2]));
            // every loaded tool is offered; the model first picks the ones that fit the prompt
            JSONObject response = bridge.queryLlmWithTools(AGENT, messages, "You are a helpdesk agent.", null, USER, true, null, null, new HashMap<>());
            for (Object step : response.getJSONArray("agentSteps")) {
                System.out.println(step);
            }
            System.out.println("Answer: " + response.getString("outputString"));
        } finally {
            bridge.closeAgentConnection(AGENT, USER);
            bridge.removeAgent(AGENT);
        }
    }
}
