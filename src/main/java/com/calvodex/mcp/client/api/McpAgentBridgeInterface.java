/*
 * Declares the calls a host application makes to work with MCP servers and LLM agents: loading the
 * tools of a server configuration, registering, reconfiguring and removing agents by name, opening
 * and closing agent connections per user (and optionally per session), and sending a message array
 * to an agent's LLM with a set of tools. Agents are always addressed by their String name, and
 * users by userId plus, in some overloads, a Long sessionId. All five queryLlmWithTools overloads
 * share the same leading parameters and differ only in which extra hooks they accept.
 */
package com.calvodex.mcp.client.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API a host application uses to load MCP tools, manage agents and their user sessions, and run
 * LLM queries with tools.
 */
public interface McpAgentBridgeInterface {

    /**
     * toolCallHeaders maps each name to its own header map. It is kept apart from customHeaders,
     * which is a single flat map.
     */
    JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders,
            Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut);

    Map<String, String> getAvailableTools(String serverName);

    /**
     * agentsVsConfig maps each agent name to its JSON configuration.
     */
    void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig);

    void updateLlmConfiguration(String agent, JSONObject llmConfig);

    void removeAgent(String agent);

    /**
     * Narrowest overload, with no session id and no argument, result or failure hooks.
     * dynamicPromptFunction maps a list of strings to a string. dynamicPIIHandlingFunction maps a
     * JSON object to a string.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig);

    /**
     * Adds a Long sessionId, the same key that the session-scoped initializeAgentConnection and
     * closeAgentConnection overloads take.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig);

    /**
     * Adds argsPreprocessor and resultPostprocessor, each a function from two strings to a string,
     * plus the useSdkPIIMasking flag.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor, boolean useSdkPIIMasking, HashMap<String, String> extraConfig);

    /**
     * Adds toolFailureInterceptor, which takes a string and a JSON object, but has no
     * useSdkPIIMasking flag.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor, BiFunction<String, JSONObject, String> toolFailureInterceptor,
            HashMap<String, String> extraConfig);

    /**
     * Widest overload, taking every hook and the masking flag.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, BiFunction<String, String, String> argsPreprocessor,
            BiFunction<String, String, String> resultPostprocessor, BiFunction<String, JSONObject, String> toolFailureInterceptor,
            boolean useSdkPIIMasking, HashMap<String, String> extraConfig);

    /**
     * A connection is keyed by agent and userId, and the overload below adds sessionId.
     * closeAgentConnection takes the same keys.
     */
    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId);

    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId);

    void reloadServer(Map<String, String> customHeaders);

    void closeAgentConnection(String agent, String userId);

    void closeAgentConnection(String agent, String userId, Long sessionId);
}
