package com.calvodex.mcp.client.api;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.constants.McpErrorCodes;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.wrapper.McpAgentIntegrator;

import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpAgentBridgeImpl implements McpAgentBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(McpAgentBridgeImpl.class.getName());

    // Static map to store Mcp Integrator instances per agent
    private static volatile Map<String, McpAgentIntegrator> mcpAgentIntegratorMap;

    // Static contextValueResolver shared across all agents
    private static java.util.function.BiFunction<String, String, Object> contextValueResolver;

    // Static alwaysKeepFieldPredicate shared across all agents
    private static java.util.function.Predicate<String> alwaysKeepFieldPredicate;

    /**
     * Initializes the MCP integrator with the given server configuration.
     *
     * @param serverConfigPath the path to the configuration file containing the
     * server settings
     */
    @Override
    public JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) {
        JSONObject statusObject = new JSONObject();
        // Start as failure so any path that does not reach the success line below reports failure.
        statusObject.put("status", "failure");
        // The integrator lives only inside this block and is closed on every exit, including the
        // early return for an empty path. Only a McpClientException is caught here; any other
        // exception propagates to the caller.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            if (serverConfigPath == null || serverConfigPath.isEmpty()) {
                LOGGER.warning("Server configuration path is empty");
                return statusObject;
            }
            mcpAgentIntegrator.initialize(serverConfigPath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);
            statusObject.put("status", "success");
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing Mcp Integrator", e);
            // A connection failure defaults to 503. It is raised to 495 only when the message
            // contains the JSSE wording for a certificate whose subject alternative names do not
            // match the host.
            statusObject.put("status_code", McpErrorCodes.MCP_SERVER_UNREACHABLE);
            if (e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", McpErrorCodes.UNTRUSTED_SAN);
            }
        }
        return statusObject;
    }

    /**
     * Returns the available tools of the given MCP server.
     *
     * @param serverName the name of the server
     * @return a map of the available tools
     */
    @Override
    public Map<String, String> getAvailableTools(String serverName) {
        return McpServerConnector.getAvailableTools(serverName);
    }

    /**
     * Initializes the Mcp Integrator for the specified agents.
     *
     * @param agentsVsConfig the HashMap containing the configuration settings for
     * each agent
     */
    @Override
    public void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig) {
        try {
            // The map is created lazily on the first call. Until then, every lookup and removal
            // method treats the null map as "no agents".
            if (mcpAgentIntegratorMap == null) {
                synchronized (McpAgentBridgeImpl.class) {
                    if (mcpAgentIntegratorMap == null) {
                        mcpAgentIntegratorMap = new java.util.concurrent.ConcurrentHashMap<>();
                    }
                }
            }
            for (String agent : agentsVsConfig.keySet()) {
                // An agent that already has an integrator is skipped, so a new config for it is
                // ignored. Change its LLM settings with updateLlmConfiguration, or call
                // removeAgent before re-initializing.
                if (!mcpAgentIntegratorMap.containsKey(agent)) {
                    JSONObject config = agentsVsConfig.get(agent);
                    JSONObject llmConfig = config.optJSONObject("llmConfig");
                    // A missing "llmConfig" or "clientConfig" object, or a missing provider or
                    // apiKey, throws here. The catch below stops the whole loop, so agents
                    // processed earlier stay registered and later ones are not initialized.
                    LlmConfiguration llmConfiguration = convertToLlmConfiguration(llmConfig);
                    JSONObject clientConfig = config.optJSONObject("clientConfig");
                    McpConnectivityConfiguration connectivityConfiguration = convertToClientConfiguration(
                            clientConfig);
                    McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator(connectivityConfiguration,
                            llmConfiguration);
                    // Propagate the shared contextValueResolver to the new integrator
                    mcpAgentIntegrator.setContextValueResolver(contextValueResolver);
                    // Propagate the shared alwaysKeepFieldPredicate to the new integrator
                    mcpAgentIntegrator.setAlwaysKeepFieldPredicate(alwaysKeepFieldPredicate);
                    if (mcpAgentIntegratorMap.putIfAbsent(agent, mcpAgentIntegrator) != null) {
                        mcpAgentIntegrator.close();
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Initialized Mcp Integrator for agent: {0}", agent);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing the Mcp Integrators", e);
        }
    }

    /**
     * Updates LLM configuration for an agent in-place without destroying the integrator.
     *
     * @param agent the agent key
     * @param llmConfig the new LLM configuration in JSONObject format
     */
    @Override
    public void updateLlmConfiguration(String agent, JSONObject llmConfig) {
        if (llmConfig == null) {
            LOGGER.warning("updateLlmConfiguration: llmConfig is null");
            return;
        }
        // Validate before touching the map so a bad config never reaches the integrator. A
        // non-string apiKey passes this check but fails in the conversion below, and that failure
        // is only logged.
        if (llmConfig.optString("provider", "").trim().isEmpty()) {
            LOGGER.warning("updateLlmConfiguration: missing or empty 'provider'");
            return;
        }
        if (!llmConfig.has("apiKey") || llmConfig.isNull("apiKey")) {
            LOGGER.warning("updateLlmConfiguration: missing 'apiKey'");
            return;
        }
        if (mcpAgentIntegratorMap == null) {
            LOGGER.warning("updateLlmConfiguration: mcpAgentIntegratorMap is null");
            return;
        }
        // The null check is required because ConcurrentHashMap.get throws NullPointerException for
        // a null key.
        if (agent == null) {
            LOGGER.warning("updateLlmConfiguration: agent is null");
            return;
        }
        McpAgentIntegrator integrator = mcpAgentIntegratorMap.get(agent);
        if (integrator != null) {
            try {
                LlmConfiguration newConfig = convertToLlmConfiguration(llmConfig);
                // The integrator stays in the map and only its LLM settings change. Open user
                // connections are not closed.
                integrator.updateLlmConfiguration(newConfig);
                LOGGER.log(Level.INFO, "LLM configuration updated in-place for agent: {0}", agent);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to convert LLM config", e);
            }
        } else {
            LOGGER.log(Level.WARNING, "updateLlmConfiguration: no integrator found for agent: {0}", agent);
        }
    }

    /**
     * Removes the Mcp Integrator for the specified agent.
     *
     * @param agent the agent for which the Mcp Integrator should be removed
     */
    @Override
    public void removeAgent(String agent) {
        // The agent's integrator is taken out of the map and closed, which ends its use entirely.
        // closeAgentConnection, by contrast, only disconnects one user session.
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            McpAgentIntegrator agentIntegrator = mcpAgentIntegratorMap.remove(agent);
            agentIntegrator.close();
            LOGGER.log(Level.INFO, "Removed Mcp Integrator for agent: {0}", agent);
        } else {
            LOGGER.log(Level.WARNING, "No Mcp Integrator found for agent: {0}", agent);
        }
    }

    /**
     * Retrieves the Mcp Integrator instance for the specified agent.
     *
     * @param agent the agent for which the Mcp Integrator instance is required
     * @return the Mcp Integrator instance for the specified agent
     */
    private McpAgentIntegrator getMcpAgentIntegrator(String agent) {
        // A null agent makes ConcurrentHashMap.containsKey throw NullPointerException.
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            return mcpAgentIntegratorMap.get(agent);
        }
        // This is an unchecked exception, not a McpClientException. Callers that catch only
        // McpClientException, such as queryLlmWithTools and initializeAgentConnection, let it
        // propagate.
        throw new IllegalArgumentException(
                "Mcp Integrator not initialized for agent: " + agent);
    }

    /**
     * Sends queries to the LLM with the provided tools and returns the response.
     *
     * @param agent the name of the agent responsible for handling the request
     * @param messages the JSONArray containing the conversation history between the user and agent
     * @param context the context to be processed by the LLM
     * @param scopedTools the LLM can have only the given scoped tools for querying
     * @param userId the user ID of the user who sent the message
     * @param isToolFilteringRequired uses LLM for filtering relevant tools
     * @param dynamicPromptFunction the function to dynamically generate system prompt based on filtered tools
     * @return JSONObject containing the response from the LLM
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, boolean isToolFilteringRequired, java.util.function.Function<List<String>, String> dynamicPromptFunction,
            java.util.function.Function<JSONObject, String> dynamicPIIHandlingFunction,
            HashMap<String, String> extraConfig) {
        // With no session given, session 1 is used. This is the same default that
        // initializeAgentConnection and closeAgentConnection use, so single-session callers line
        // up.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, Long.valueOf(1), isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, extraConfig);
    }

    /**
     * Sends queries to the LLM with the provided tools and returns the response.
     *
     * @param agent the name of the agent responsible for handling the request
     * @param messages the JSONArray containing the conversation history between the user and agent
     * @param context the context to be processed by the LLM
     * @param scopedTools the LLM can have only the given scoped tools for querying
     * @param userId the user ID of the user who sent the message
     * @param sessionId the session ID for multi-session support
     * @param isToolFilteringRequired uses LLM for filtering relevant tools
     * @param dynamicPromptFunction the function to dynamically generate system prompt based on filtered tools
     * @return JSONObject containing the response from the LLM
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired, java.util.function.Function<List<String>, String> dynamicPromptFunction,
            java.util.function.Function<JSONObject, String> dynamicPIIHandlingFunction,
            HashMap<String, String> extraConfig) {
        // Defaults: no argument preprocessor, no result postprocessor, no failure interceptor, and
        // SDK PII masking enabled.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, sessionId, isToolFilteringRequired,
                dynamicPromptFunction, dynamicPIIHandlingFunction, null, null, true, extraConfig);
    }

    /**
     * Sends queries to the LLM with the provided tools and returns the response,
     * with support for argument preprocessing and result postprocessing.
     *
     * @param agent the name of the agent responsible for handling the request
     * @param messages the JSONArray containing the conversation history between the user and agent
     * @param context the context to be processed by the LLM
     * @param scopedTools the LLM can have only the given scoped tools for querying
     * @param userId the user ID of the user who sent the message
     * @param sessionId the session ID for multi-session support
     * @param isToolFilteringRequired uses LLM for filtering relevant tools
     * @param dynamicPromptFunction the function to dynamically generate system prompt based on filtered tools
     * @param dynamicPIIHandlingFunction the function to handle PII masking
     * @param argsPreprocessor optional function to preprocess tool arguments before execution
     * @param resultPostprocessor optional function to postprocess tool results after execution
     * @param useSdkPIIMasking whether SDK PII masking is used
     * @return JSONObject containing the response from the LLM
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            java.util.function.Function<List<String>, String> dynamicPromptFunction,
            java.util.function.Function<JSONObject, String> dynamicPIIHandlingFunction,
            java.util.function.BiFunction<String, String, String> argsPreprocessor,
            java.util.function.BiFunction<String, String, String> resultPostprocessor,
            boolean useSdkPIIMasking,
            HashMap<String, String> extraConfig) {
        // Defaults to no tool failure interceptor.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, sessionId, isToolFilteringRequired,
                dynamicPromptFunction, dynamicPIIHandlingFunction, argsPreprocessor, resultPostprocessor, null, useSdkPIIMasking, extraConfig);
    }

    /**
     * Sends queries to the LLM with the provided tools and returns the response,
     * with support for argument preprocessing, result postprocessing, and tool failure interception.
     *
     * @param agent the name of the agent responsible for handling the request
     * @param messages the JSONArray containing the conversation history between the user and agent
     * @param context the context to be processed by the LLM
     * @param scopedTools the LLM can have only the given scoped tools for querying
     * @param userId the user ID of the user who sent the message
     * @param sessionId the session ID for multi-session support
     * @param isToolFilteringRequired uses LLM for filtering relevant tools
     * @param dynamicPromptFunction the function to dynamically generate system prompt based on filtered tools
     * @param dynamicPIIHandlingFunction the function to handle PII masking
     * @param argsPreprocessor optional function to preprocess tool arguments before execution
     * @param resultPostprocessor optional function to postprocess tool results after execution
     * @param toolFailureInterceptor optional interceptor invoked when a tool throws an error
     * @return JSONObject containing the response from the LLM
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            java.util.function.Function<List<String>, String> dynamicPromptFunction,
            java.util.function.Function<JSONObject, String> dynamicPIIHandlingFunction,
            java.util.function.BiFunction<String, String, String> argsPreprocessor,
            java.util.function.BiFunction<String, String, String> resultPostprocessor,
            java.util.function.BiFunction<String, JSONObject, String> toolFailureInterceptor,
            HashMap<String, String> extraConfig) {
        // Defaults to SDK PII masking enabled.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, sessionId, isToolFilteringRequired,
                dynamicPromptFunction, dynamicPIIHandlingFunction, argsPreprocessor, resultPostprocessor,
                toolFailureInterceptor, true, extraConfig);
    }

    /**
     * Sends queries to the LLM with the provided tools and returns the response,
     * with full control over all parameters including SDK PII masking configuration.
     *
     * @param agent the name of the agent responsible for handling the request
     * @param messages the JSONArray containing the conversation history between the user and agent
     * @param context the context to be processed by the LLM
     * @param scopedTools the LLM can have only the given scoped tools for querying
     * @param userId the user ID of the user who sent the message
     * @param sessionId the session ID for multi-session support
     * @param isToolFilteringRequired uses LLM for filtering relevant tools
     * @param dynamicPromptFunction the function to dynamically generate system prompt based on filtered tools
     * @param dynamicPIIHandlingFunction the function to handle PII masking
     * @param argsPreprocessor optional function to preprocess tool arguments before execution
     * @param resultPostprocessor optional function to postprocess tool results after execution
     * @param toolFailureInterceptor optional interceptor invoked when a tool throws an error
     * @param useSdkPIIMasking whether SDK PII masking is used
     * @param extraConfig additional configuration parameters
     * @return JSONObject containing the response from the LLM
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, List<String> scopedTools,
            String userId, Long sessionId, boolean isToolFilteringRequired,
            java.util.function.Function<List<String>, String> dynamicPromptFunction,
            java.util.function.Function<JSONObject, String> dynamicPIIHandlingFunction,
            java.util.function.BiFunction<String, String, String> argsPreprocessor,
            java.util.function.BiFunction<String, String, String> resultPostprocessor,
            java.util.function.BiFunction<String, JSONObject, String> toolFailureInterceptor,
            boolean useSdkPIIMasking,
            HashMap<String, String> extraConfig) {
        List<McpSchema.Tool> toolInfoList = new ArrayList<>();
        try {
            McpAgentIntegrator mcpAgentIntegrator = getMcpAgentIntegrator(agent);
            // A null scopedTools means every tool of the agent is offered. An empty list means no
            // tools are offered. Listed names that the agent does not have are ignored.
            if (scopedTools == null) {
                toolInfoList = mcpAgentIntegrator.getAvailableTools();
            } else {
                // The filtered list keeps the integrator's tool order, not the order of
                // scopedTools.
                for (McpSchema.Tool tool : mcpAgentIntegrator.getAvailableTools()) {
                    if (scopedTools.contains(tool.name())) {
                        toolInfoList.add(tool);
                    }
                }
            }
            return mcpAgentIntegrator.queryLlmWithTools(messages, context, toolInfoList, userId, sessionId, isToolFilteringRequired,
                    dynamicPromptFunction,
                    dynamicPIIHandlingFunction,
                    argsPreprocessor,
                    resultPostprocessor,
                    toolFailureInterceptor,
                    useSdkPIIMasking,
                    extraConfig);
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while querying with tools", e);
        }
        // Returns null only when a McpClientException was caught. Callers must treat null as a
        // failed query.
        return null;

    }

    /**
     * Tries to create a new connection to the server.
     *
     * @param agent the agent for which the connection is to be established
     * @param customHeaders the headers required to authorize the server
     * @param userId the user ID
     * @return JSONObject indicating status and optional error code
     */
    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId) {
        // Defaults to session 1, matching the other overloads without a session parameter.
        return initializeAgentConnection(agent, customHeaders, userId, Long.valueOf(1L));
    }

    /**
     * Tries to create a new connection to the server with a specific session ID.
     *
     * @param agent the agent for which the connection is to be established
     * @param customHeaders the headers required to authorize the server
     * @param userId the user ID
     * @param sessionId the session ID for multi-session support
     * @return JSONObject indicating status and optional error code
     */
    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId) {
        JSONObject statusObject = new JSONObject();
        statusObject.put("status", "failure");
        LOGGER.log(Level.INFO, "Initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
        try {
            // Unknown agents raise IllegalArgumentException, which this catch does not handle.
            getMcpAgentIntegrator(agent).connectToServers(userId, sessionId, customHeaders);
            statusObject.put("status", "success");
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Error initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
            LOGGER.log(Level.SEVERE, "", e);
            statusObject.put("status_code", McpErrorCodes.MCP_SERVER_UNREACHABLE);
            // Same mapping as in initializeAndLoadTools: 503 by default, 495 for a certificate
            // hostname mismatch. Callers may rely on both methods using identical codes.
            if (e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", McpErrorCodes.UNTRUSTED_SAN);
            }
        }
        return statusObject;
    }

    /**
     * Reloads the servers.
     *
     * @param customHeaders the headers required to reload the server
     */
    @Override
    public void reloadServer(Map<String, String> customHeaders) {
        // A temporary integrator is used for the reload and is closed when the block exits. Every
        // exception is caught and logged, so callers get no failure signal.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            mcpAgentIntegrator.connectToServers(true, customHeaders);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when trying to reload the ", e);
        }
    }

    /**
     * Sets a resolver for values that should be decoupled from AI context.
     *
     * @param resolver BiFunction that takes (key, context) and returns the value
     */
    public void setContextValueResolver(java.util.function.BiFunction<String, String, Object> resolver) {
        // The field is static, so this resolver applies to every agent of every bridge instance. A
        // null value is stored and passed on as well.
        contextValueResolver = resolver;
        // Also apply the resolver to all already-initialized integrators
        if (mcpAgentIntegratorMap != null) {
            // Push the resolver to integrators that already exist. Agents created later pick it up
            // in initializeMcpAgents.
            for (McpAgentIntegrator integrator : mcpAgentIntegratorMap.values()) {
                integrator.setContextValueResolver(resolver);
            }
        }
    }

    /**
     * Sets a predicate that identifies fields that must always be kept.
     *
     * @param predicate the predicate to test field names against
     */
    public void setAlwaysKeepFieldPredicate(java.util.function.Predicate<String> predicate) {
        // The field is static, so this predicate applies to every agent of every bridge instance.
        // Agents created later pick it up in initializeMcpAgents.
        alwaysKeepFieldPredicate = predicate;
        // Also apply the predicate to all already-initialized integrators
        if (mcpAgentIntegratorMap != null) {
            for (McpAgentIntegrator integrator : mcpAgentIntegratorMap.values()) {
                integrator.setAlwaysKeepFieldPredicate(predicate);
            }
        }
    }

    /**
     * Closes the connection for the specified agent.
     *
     * @param agent the agent whose connection needs to be closed
     */
    @Override
    public void closeAgentConnection(String agent, String userId) {
        closeAgentConnection(agent, userId, Long.valueOf(1L));
    }

    /**
     * Closes the connection for the specified agent and session.
     *
     * @param agent the agent whose connection needs to be closed
     * @param userId the user ID
     * @param sessionId the session ID for multi-session support
     */
    @Override
    public void closeAgentConnection(String agent, String userId, Long sessionId) {
        // Only the given user and session are disconnected. The integrator stays registered for
        // other sessions.
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            try {
                McpAgentIntegrator mcpAgentIntegrator = mcpAgentIntegratorMap.get(agent);
                mcpAgentIntegrator.disconnectFromServers(userId, sessionId);
                LOGGER.log(Level.INFO, "Closed connection for agent: {0}", agent);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error closing connection for agent: " + agent, e);
            }
        } else {
            LOGGER.log(Level.WARNING, "No active connection found for agent: {0}", agent);
        }
    }

    /**
     * Convert LlmConfig to LlmConfiguration
     */
    private LlmConfiguration convertToLlmConfiguration(JSONObject llmConfig) {
        LlmConfiguration config = new LlmConfiguration();
        // Set basic provider, api key and organization id
        config.setProvider(llmConfig.getString("provider"));
        config.setApiKey(llmConfig.getString("apiKey"));
        if (llmConfig.has("organizationId")) {
            config.setOrganizationId(llmConfig.getString("organizationId"));
        }
        // Handle model if present
        if (llmConfig.has("model")) {
            config.setModel(llmConfig.getString("model"));
        }
        // The key names must match exactly, including the mix of snake_case ("max_tokens",
        // "reasoning_effort") and camelCase. A misspelt key is silently ignored. getInt throws if
        // the value is not numeric.
        if (llmConfig.has("max_tokens")) {
            config.setMaxTokens(llmConfig.getInt("max_tokens"));
        }
        if (llmConfig.has("configPath")) {
            config.setConfigPath(llmConfig.getString("configPath"));
        }
        if (llmConfig.has("reasoning_effort")) {
            config.setReasoningEffort(llmConfig.getString("reasoning_effort"));
        }
        if (llmConfig.has("toolFilterSystemPrompt")) {
            config.setToolFilterSystemPrompt(llmConfig.getString("toolFilterSystemPrompt"));
        }
        return config;
    }

    /**
     * Convert ClientConfig to McpConnectivityConfiguration
     */
    private McpConnectivityConfiguration convertToClientConfiguration(JSONObject clientConfig) {
        // A null clientConfig throws NullPointerException at the first has call. Absent keys leave
        // the builder's defaults in place.
        McpConnectivityConfiguration.Builder builder = new McpConnectivityConfiguration.Builder();
        // Pool sizes
        if (clientConfig.has("defaultPoolSize")) {
            builder.defaultPoolSize(clientConfig.getInt("defaultPoolSize"));
        }
        if (clientConfig.has("maxPoolSize")) {
            builder.maxPoolSize(clientConfig.getInt("maxPoolSize"));
        }
        // Timeout durations (convert from seconds to Duration)
        if (clientConfig.has("idleTimeout")) {
            builder.idleTimeout(Duration.ofSeconds(clientConfig.getInt("idleTimeout")));
        }
        if (clientConfig.has("connectionTimeout")) {
            builder.connectionTimeout(Duration.ofSeconds(clientConfig.getInt("connectionTimeout")));
        }
        if (clientConfig.has("requestTimeout")) {
            builder.requestTimeout(Duration.ofSeconds(clientConfig.getInt("requestTimeout")));
        }
        if (clientConfig.has("initializationTimeout")) {
            builder.initializationTimeout(Duration.ofSeconds(clientConfig.getInt("initializationTimeout")));
        }
        // Other configurations
        if (clientConfig.has("toolTriggerCount")) {
            builder.toolTriggerCount(clientConfig.getInt("toolTriggerCount"));
        }
        return builder.build();
    }
}
