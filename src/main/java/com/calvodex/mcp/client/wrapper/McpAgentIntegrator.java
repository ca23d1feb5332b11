/*
 * Runs a tool-using LLM conversation against tools served by MCP servers. It wraps an
 * McpServerConnector, which connects servers, lists tools and runs them, and builds a per-query
 * LlmProvider for the model calls. queryLlmWithTools loops: it masks the history, can ask the
 * model to narrow the tool list, calls the model, and then either returns the final text or
 * repairs each requested tool's arguments against its schema, runs the tools and appends their
 * results before calling again. Numeric identifiers found in the conversation are shielded from
 * SDK masking so later tool calls can reuse them, while a caller hook can take over masking and
 * unmasking instead. Model and tool steps are recorded in an agentSteps array on the returned JSON
 * object, and close releases the connector once.
 */
package com.calvodex.mcp.client.wrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.service.LlmProvider;
import com.calvodex.mcp.client.service.impl.PlatformAIProvider;
import com.calvodex.mcp.client.util.HallucinationHandler;
import com.zoho.platformai.pii.PIIMaskingHandler;

import io.modelcontextprotocol.spec.McpSchema;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so try-with-resources closes the server connector. The tool-description
 * cache and the two callback hooks are instance fields, so every query run on the same instance
 * shares them.
 */
public class McpAgentIntegrator implements AutoCloseable
{
    private static final Logger LOGGER = Logger.getLogger ( McpAgentIntegrator.class.getName ( ) );
    /**
     * Applies only to values taken from JSON id fields; the URL and natural-language patterns
     * enforce the same four-digit minimum in their own regex with \d{4,}. Shorter values such as
     * "id": 7 are not protected and are left to the masking handler.
     */
    private static final int MIN_PROTECTED_ID_LENGTH = 4;

    /**
     * Matches a JSON key named id, or any key ending in _id in any case, whose value is a run of
     * digits. A quoted value lands in group 2 and a bare one in group 3. Example: "asset_id":
     * "12345" yields 12345 and "Id":98765 yields 98765.
     */
    private static final Pattern ID_FIELD_PATTERN = Pattern.compile(
            "\"(id|[a-z_]*_id)\"\\s*:\\s*(?:\"(\\d+)\"|(\\d+))", Pattern.CASE_INSENSITIVE);

    /**
     * Matches runs of four or more digits after ?name= or &name= in a URL. Example: ?page=20 is
     * skipped because it has only two digits, while &group_id=99999 yields 99999.
     */
    private static final Pattern URL_PARAM_ID_PATTERN = Pattern.compile(
            "[?&]\\w+=(\\d{4,})");

    /**
     * Matches the standalone word id, then an optional :, # or =, then four or more digits. The
     * leading word boundary means "valid 12345" does not match, while "ID#12345" and "id 82186"
     * do.
     */
    private static final Pattern NATURAL_ID_PATTERN = Pattern.compile(
            "\\bid\\s*[:#=]?\\s*(\\d{4,})", Pattern.CASE_INSENSITIVE);

    // Lifecycle state
    protected McpServerConnector serverConnector;
    /**
     * Set only by the two-argument constructor. The no-argument constructor passes a default
     * configuration to the connector without storing it here, yet queryLlmWithTools reads the tool
     * call limit from this field.
     */
    protected McpConnectivityConfiguration connectivityConfiguration;
    /**
     * Volatile so a replacement made through updateLlmConfiguration is seen by threads starting a
     * new query. Each query reads it when building its provider and again every time it records an
     * LLM agent step.
     */
    protected volatile LlmConfiguration llmConfiguration;
    
    /**
     * Becomes true once initialize has configured and connected the servers, or right away in the
     * two-argument constructor. initialize returns early when it is already true, and
     * disconnectFromServers refuses to run while it is false.
     */
    protected volatile boolean isInitialized = false;
    /**
     * Set only after the connector closes without an exception, which makes later close calls do
     * nothing.
     */
    protected volatile boolean isShutdown = false;

    private final Map<String, Long> metrics = new ConcurrentHashMap<> ( );

    /**
     * Map of tool name to description that is sent to the filtering model call. toolFiltering
     * rebuilds it when the hash of the current tool-name list differs from cachedToolsHash.
     */
    private JSONObject cachedToolsDescription;

    /**
     * Hash of the ordered tool-name list the cache was built from. -1 only marks the initial
     * state; because a real list hash could also be -1, it is the null check on the cache that
     * forces the first build.
     */
    private int cachedToolsHash = -1;

    /**
     * Optional hook consulted when schema validation reports a missing required property. It
     * receives the query context string and the field name and may return any object, which
     * injectContextValues converts to JSON; returning null leaves the field missing.
     */
    private java.util.function.BiFunction<String, String, Object> contextValueResolver;

    /**
     * Optional test on an argument field name. Fields it accepts are never removed by
     * stripUnrequestedOptionalFields, although their nested objects are still checked for
     * unrequested children.
     */
    private java.util.function.Predicate<String> alwaysKeepFieldPredicate;

    /**
     * Both hooks are plain fields read during each tool call, so replacing one affects the later
     * tool calls of any query running on this instance.
     */
    public void setContextValueResolver (java.util.function.BiFunction<String, String, Object> resolver) {
        this.contextValueResolver = resolver;
    }

    public void setAlwaysKeepFieldPredicate (java.util.function.Predicate<String> predicate) {
        this.alwaysKeepFieldPredicate = predicate;
    }

    /**
     * Marks the instance as initialized without connecting to any server, so a later initialize
     * call only logs a warning; servers are then reached through connectToServers. A null
     * llmConfiguration is accepted here, but queryLlmWithTools throws until updateLlmConfiguration
     * supplies one.
     */
    public McpAgentIntegrator (McpConnectivityConfiguration connectivityConfiguration, LlmConfiguration llmConfiguration)
    {
        if (connectivityConfiguration == null) {
            throw new IllegalArgumentException ( "Configuration cannot be null" );
        }
        this.connectivityConfiguration = connectivityConfiguration;
        this.llmConfiguration = llmConfiguration;
        this.serverConnector = new McpServerConnector(connectivityConfiguration);
        this.isInitialized = true;
        LOGGER.info ( "McpAgentIntegrator initialized with configuration: " + connectivityConfiguration );
    }
    
    /**
     * llmConfiguration stays null after this constructor, so updateLlmConfiguration has to be
     * called before queryLlmWithTools, which rejects a null configuration.
     */
    public McpAgentIntegrator ()
    {
        // Only build the connector; servers are connected later via initialize()
        this.isInitialized = false;
        this.serverConnector = new McpServerConnector ( McpConnectivityConfiguration.defaultConfiguration ( ) );
        LOGGER.info ( "MCP Agent Integrator initialized with default configuration" );
    }
    
    /**
     * Synchronized so that two concurrent callers cannot both pass the isInitialized check. Every
     * failure, including an McpClientException from the connector, is logged and rewrapped in a
     * new McpClientException. isInitialized stays false after a failure, so the call can be
     * repeated.
     */
    public synchronized void initialize(String serverConfigPath,
                                        String appBaseURI,
                                        Map<String, String> customHeaders,
                                        Map<String, Map<String, String>> toolCallHeaders,
                                        Long apiRequestTimeOut) throws McpClientException
    {
        if (isInitialized)
        {
            LOGGER.warning("McpAgentIntegrator is already initialized");
            return;
        }

        try
        {
            LOGGER.info("Initializing MCP Agent Integrator...");

            initializeServers(serverConfigPath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);

            LOGGER.info("MCP Agent Integrator initialized successfully");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to initialize MCP Agent Integrator", e);
            throw new McpClientException(e);
        }
    }

    /**
     * The order matters. The connector is first given the server file, base URI, per-tool headers
     * and timeout, and only then connects with the custom headers. The flag is set last, so only a
     * complete setup counts as initialized.
     */
    private void initializeServers (String serverConfigPath, String appBaseURI, Map<String, String> customHeaders, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut)
            throws McpClientException
    {
        this.serverConnector.initialize(serverConfigPath, appBaseURI, toolCallHeaders, apiRequestTimeOut);
        connectToServers(customHeaders);
        this.isInitialized = true;
    }

    /**
     * Uses the shared, user-independent connect path with no tool reload.
     */
    public void connectToServers (Map<String, String> customHeaders) throws McpClientException {
        connectToServers(null, null, customHeaders);
    }

    /**
     * Takes the per-user connect path unless userId is null, and never forces a tool reload.
     */
    public void connectToServers(String userId, Long sessionId, Map<String, String> customHeaders) throws McpClientException {
        connectToServers(userId, sessionId, false, customHeaders);
    }

    /**
     * Uses the shared connect path and lets the caller ask the connector to reload tools.
     */
    public void connectToServers(boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        connectToServers(null, null, isToolReloadRequired, customHeaders);
    }

    /**
     * A null userId selects connectAndRegisterToolsFromServers and ignores sessionId; otherwise
     * the connector's per-user connectToServers is used. Every failure is logged and rethrown
     * wrapped in McpClientException, so callers see a single exception type.
     */
    public void connectToServers (String userId, Long sessionId, boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException
    {
        try
        {
            LOGGER.info("Connecting to MCP servers...");
            if (userId == null) {
                this.serverConnector.connectAndRegisterToolsFromServers(isToolReloadRequired, customHeaders);
            }
            else {
                this.serverConnector.connectToServers(userId, sessionId, isToolReloadRequired, customHeaders);
            }
            LOGGER.info("Connected to all MCP servers successfully");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to connect to initialized MCP servers", e);
            throw new McpClientException(e);
        }
    }

    /**
     * Unlike connecting, failures here are logged and swallowed, so the caller cannot tell from
     * this method whether the disconnect succeeded.
     */
    public void disconnectFromServers(String userId, Long sessionId)
    {
        if (!isInitialized)
        {
            LOGGER.warning("McpAgentIntegrator is not initialized, cannot disconnect");
            return;
        }

        try
        {
            LOGGER.info("Disconnecting from MCP servers...");
            this.serverConnector.disconnectFromServers(userId, sessionId);
            LOGGER.info("Disconnected from all MCP servers successfully");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to disconnect from MCP servers", e);
        }
    }

    /**
     * Returns a new list built from the connector's tool map values, so callers can change it
     * without touching the connector. The order follows that map's iteration order.
     */
    public List<McpSchema.Tool> getAvailableTools () throws McpClientException
    {
        try
        {
            return new ArrayList<>(this.serverConnector.getAvailableTools().values());
        }
        catch (Exception e )
        {
            LOGGER.log(Level.SEVERE, "Failed to retrieve available tools", e);
            throw new McpClientException ( "Failed to retrieve tools", e );
        }
    }

    /**
     * Only McpClientException is caught, logged and rethrown unchanged; unchecked exceptions from
     * the connector pass through without being logged here. queryLlmWithTools passes the repaired
     * and preprocessed argument JSON as parameters.
     */
    public McpSchema.CallToolResult executeTool (String toolName, String parameters, String userId, Long sessionId)
            throws McpClientException
    {
        try
        {
            LOGGER.fine("Executing tool: " + toolName + " with parameters: " + parameters);

            McpSchema.CallToolResult result = serverConnector.executeTool(toolName, parameters, userId, sessionId);

            LOGGER.fine("Tool execution completed successfully: " + toolName);
            return result;
        }
        catch (McpClientException e )
        {
            LOGGER.log(Level.SEVERE, "Failed to execute tool: " + toolName, e);
            throw e;
        }
    }

    /**
     * Convenience form that turns SDK masking on and supplies no argument preprocessor, result
     * postprocessor or failure interceptor.
     */
    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools, String userId,
            Long sessionId, boolean filterTools, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig) throws McpClientException
    {
        return queryLlmWithTools(messages, context, tools, userId, sessionId, filterTools, dynamicPromptFunction,
                dynamicPIIHandlingFunction, null, null, true, extraConfig);
    }

    /**
     * Same as the full form, but without a tool failure interceptor.
     */
    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools, String userId,
            Long sessionId, boolean filterTools, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction,
            java.util.function.BiFunction<String, String, String> argsPreprocessor,
            java.util.function.BiFunction<String, String, String> resultPostprocessor,
            boolean useSdkPIIMasking,
            HashMap<String, String> extraConfig) throws McpClientException
    {
        return queryLlmWithTools(messages, context, tools, userId, sessionId, filterTools, dynamicPromptFunction,
                dynamicPIIHandlingFunction, argsPreprocessor, resultPostprocessor, null, useSdkPIIMasking, extraConfig);
    }

    /**
     * Runs the agent loop and returns one shared response object. The provider fills in status,
     * message and callUsage, and this method adds agentSteps and outputString. Argument checks,
     * provider creation and a failing PII hook before the first model call end the method with an
     * exception. Most later errors, including unparseable tool arguments, are caught at the end
     * and set outputString to "Error". The caller's messages array is copied through toList, so
     * the assistant and tool messages appended here stay local to this call.
     */
    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools, String userId,
            Long sessionId, boolean filterTools, Function<List<String>, String> dynamicPromptFunction,
            Function<JSONObject, String> dynamicPIIHandlingFunction,
            java.util.function.BiFunction<String, String, String> argsPreprocessor,
            java.util.function.BiFunction<String, String, String> resultPostprocessor,
            java.util.function.BiFunction<String, org.json.JSONObject, String> toolFailureInterceptor,
            boolean useSdkPIIMasking,
            HashMap<String, String> extraConfig) throws McpClientException
    {
        // Starts as failure, so the tool-filtering step reports FAILURE unless the provider writes
        // a success status during that call.
        JSONObject queryLlmWithToolsResponse = new JSONObject ().put("status", "failure" );
        String outputString = null;
        if (llmConfiguration == null) {
            throw new IllegalArgumentException ( "LLM configuration cannot be null" );
        }

        // An empty array is also rejected, because filtering later reads the last message of the
        // history.
        if (messages == null || messages.isEmpty())
        {
            throw new IllegalArgumentException ( "Messages cannot be null or empty" );
        }
        LOGGER.fine ( "Querying LLM with tools. Provider: " + llmConfiguration.getProvider ( ) +
                ", Model: " + llmConfiguration.getModel ( ) );

        // Get the ai utils for the configured provider
        LlmProvider provider = getLlmProvider(extraConfig);

        // Insertion order decides the order in which maskMessages numbers the protected markers.
        // The set keeps growing as tool results are scanned later in the loop.
        Set<String> protectedValues = new LinkedHashSet<>();

        // PHASE 1: Collect protected values from ALL messages BEFORE any masking
        // This ensures first-round protection matches iteration 2+ behavior
        if (useSdkPIIMasking) {
            // Scans the result contents of tool messages, the content of every other message, and
            // the argument strings of assistant tool calls. This way an identifier seen anywhere
            // in the history is already shielded in the first masking pass.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                String role = msg.optString("role", "");
                if ("tool".equalsIgnoreCase(role)) {
                    JSONArray toolResults = msg.optJSONArray("tool_results");
                    if (toolResults != null) {
                        for (int j = 0; j < toolResults.length(); j++) {
                            String content = toolResults.getJSONObject(j).optString("content", "");
                            collectIdFieldValues(content, protectedValues);
                        }
                    }
                } else {
                    String content = msg.optString("content", "");
                    collectIdFieldValues(content, protectedValues);
                    if ("assistant".equalsIgnoreCase(role)) {
                        JSONArray toolCalls = msg.optJSONArray("tool_calls");
                        if (toolCalls != null) {
                            for (int j = 0; j < toolCalls.length(); j++) {
                                JSONObject call = toolCalls.getJSONObject(j);
                                JSONObject function = call.optJSONObject("function");
                                if (function != null) {
                                    String args = function.optString("arguments", "");
                                    collectIdFieldValues(args, protectedValues);
                                }
                            }
                        }
                    }
                }
            }
        }

        // PHASE 2: Create masked copy of ALL messages for the first LLM call
        JSONArray tempMessages = new JSONArray(messages.toList());
        // Both branches mask the whole copied history before the first model call. SDK masking
        // shields the collected identifiers, while the hook path hands the entire array to the
        // caller's function.
        if (useSdkPIIMasking) {
            // maskMessages returns the same JSON type it was given, so a JSONArray comes back and
            // the cast holds.
            tempMessages = (JSONArray) maskMessages(tempMessages, protectedValues);
            LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());
        } else {
            // PII masking is mandatory when the SDK's built-in masking is off; the only other
            // path that masks is the client-supplied dynamicPIIHandlingFunction. If neither is
            // configured, refuse to ship raw, un-scrubbed messages to the LLM.
            if (dynamicPIIHandlingFunction == null) {
                throw new IllegalArgumentException(
                        "PII masking is required but neither useSdkPIIMasking nor dynamicPIIHandlingFunction is configured. "
                                + "Either enable useSdkPIIMasking or supply a dynamicPIIHandlingFunction.");
            }
            tempMessages = maskMessagesViaHook(tempMessages, dynamicPIIHandlingFunction);
            LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());
        }
        // Transcript of user messages and plain assistant replies. It is built once from the
        // masked history and reused as context for every tool-filtering query; tool calls and tool
        // results are left out.
        JSONArray userAssistantMessages = new JSONArray ();
        for (int i = 0; i < tempMessages.length(); i++) {
            JSONObject messageObj = tempMessages.getJSONObject(i);
            String role = messageObj.getString("role");
            if ("user".equalsIgnoreCase(role) || ("assistant".equalsIgnoreCase(role) && !messageObj.has("tool_calls"))) {
                userAssistantMessages.put(messageObj);
            }
        }
        // Created before the loop because addAgentStep appends to this array and only logs a
        // warning when the array is missing.
        queryLlmWithToolsResponse.put("agentSteps", new JSONArray());
        // Counts tool calls handled so far, including blocked, failed and schema-rejected calls
        // but not calls skipped at the limit; it does not count loop passes. Example: with a limit
        // of 3 and two batches of two calls, the first three calls run and the fourth is skipped.
        int iterationCount = 0;
        int toolCallLimit = connectivityConfiguration.getToolTriggerCount();
        // Text of the last schema error sent back to the model. Seeing the same text again is
        // treated as a sign that another retry will not change anything.
        String lastHallucinationError = null;
        // Set after a schema error has been returned, so that the next pass skips filtering and
        // offers the same tools again.
        boolean isHallucinationRetry = false;
        java.util.List<McpSchema.Tool> previousFilteredTools = new ArrayList<>();
        java.util.List<String> previousFilteredToolNames = new ArrayList<>();
        // Per-tool count of failed results since that tool's last success, used to escalate the
        // instruction telling the model to stop retrying.
        Map<String, Integer> consecutiveToolFailures = new HashMap<>();
        // Holds keys made of tool name plus final arguments that have already succeeded. An
        // identical later call is blocked instead of executed.
        Set<String> toolSuccessKeys = new HashSet<>();
        // Once a failure interceptor returns text, the loop ends after the current batch and that
        // text becomes the output.
        boolean isFailureHandledByInterceptor = false;

        try
        {
            // The loop is left only through a break: a failure status, a final text answer
            // (possibly the fallback), or an interceptor response. Exceptions jump to the outer
            // catch.
            while (true)
            {
                // Skip masking on first iteration (already masked above); apply on subsequent iterations
                if (iterationCount > 0 && useSdkPIIMasking) {
                    tempMessages = (JSONArray) maskMessages(tempMessages, protectedValues);
                    LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());
                } else if (iterationCount > 0 && dynamicPIIHandlingFunction != null) {
                    tempMessages = maskMessagesViaHook(tempMessages, dynamicPIIHandlingFunction);
                    LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());
                }

                java.util.List<McpSchema.Tool> filteredTools = new ArrayList<>();
                java.util.List<String> filteredToolNames = new ArrayList<>();
                // Filtering runs only when requested and not right after a schema error. The query
                // depends on the last message: for a tool message it is the result contents
                // prefixed by the transcript, for a user message it is the transcript alone, and
                // otherwise it is empty, as after the appended continuation prompt.
                if (filterTools && !isHallucinationRetry)
                {
                    JSONObject lastMsg = tempMessages.getJSONObject(tempMessages.length() - 1);
                    String role = lastMsg.getString("role");

                    String query = "";

                    if ("tool".equalsIgnoreCase(role)) {
                        JSONArray toolResultsArray = lastMsg.getJSONArray("tool_results");
                        for (int i = 0; i < toolResultsArray.length(); i++) {
                            query += toolResultsArray.getJSONObject(i).getString("content") + "\n";
                        }
                        if (!query.isEmpty()) {
                            query = userAssistantMessages + "\n" + query;
                        }
                    } else if ("user".equalsIgnoreCase(role)) {
                        query = userAssistantMessages.toString();
                    }
                    long filterLlmStartTime = System.currentTimeMillis ( );
                    // toolFiltering records its outcome in the shared response, and the step
                    // status below reads it from there.
                    filteredTools = toolFiltering(query, provider, queryLlmWithToolsResponse);
                    long filterLlmEndTime = System.currentTimeMillis ( );
                    String filterStatus = "success".equalsIgnoreCase ( queryLlmWithToolsResponse.optString ( "status" ) ) ? "SUCCESS" : "FAILURE";
                    addAgentStep ( queryLlmWithToolsResponse, "LLM_EXECUTION", filterLlmStartTime, filterLlmEndTime,
                            new JSONObject ( )
                                    .put ( "llmDecision", "TOOL_FILTER" )
                                    .put ( "stepStatus", filterStatus )
                    );
                }
                else if (isHallucinationRetry && !previousFilteredTools.isEmpty())
                {
                    // Reuses both the tools and their names, so the dynamic prompt still applies.
                    // A retry with no saved tools falls through to the full tool list below.
                    LOGGER.info ( "Skipping tool filter on hallucination retry, reusing previous tool list" );
                    filteredTools = previousFilteredTools;
                    filteredToolNames = new ArrayList<>(previousFilteredToolNames);
                }
                // Cleared here so that only the single pass right after a schema error skips
                // filtering.
                isHallucinationRetry = false;
                // An empty filter result, or filtering being off, sends the caller's full tools
                // list.
                if (filteredTools.isEmpty()) {
                    filteredTools = tools;
                }
                else if (filteredToolNames.isEmpty()) {
                    // Keeps only the filtered tools that also appear in the caller's tools list,
                    // taking the caller's Tool objects and collecting their names. Example: a
                    // filter result of A, B and C against caller tools A and C sends A and C. This
                    // branch is skipped on a retry, where the names are already set.
                    java.util.List<McpSchema.Tool> newfilteredTools = new ArrayList<>();
                    // Effectively final alias so that the lambda can append to filteredToolNames.
                    java.util.List<String> namesAccumulator = filteredToolNames;
                    filteredTools.forEach(tool -> {
                        String toolName = tool.name();
                        for (McpSchema.Tool toolInfo : tools) {
                            if (toolInfo.name().equals(toolName)) {
                                newfilteredTools.add(toolInfo);
                                namesAccumulator.add(toolName);
                            }
                        }
                    });
                    LOGGER.info("Tools are filtered based on the query and scope. Tools sent to LLM:::" + filteredToolNames);
                    filteredTools = newfilteredTools;
                }
                // Saved for a possible schema-error retry. The names are copied so that later
                // edits to one list do not change the other.
                previousFilteredTools = filteredTools;
                previousFilteredToolNames = new ArrayList<>(filteredToolNames);

                // Add dynamic prompt if function is provided and we have filtered tools
                if (dynamicPromptFunction != null && !filteredToolNames.isEmpty()) {
                    String dynamicPrompt = dynamicPromptFunction.apply(filteredToolNames);
                    // The contains check stops context from growing on every pass: a prompt
                    // appended on an earlier pass is not added again. Names exist only when
                    // filtering produced a list, so runs without filtering never call the
                    // function.
                    if (dynamicPrompt != null && !dynamicPrompt.trim().isEmpty() && !context.contains(dynamicPrompt)) {
                        context += "\n" + dynamicPrompt;
                    }
                }
                // Convert tools to LLM format
                JSONArray toolsToUse = provider.convertToolsToLLMFormat(filteredTools);

                // Call the provider's query method
                long llmStartTime = System.currentTimeMillis ( );
                // The provider writes its outcome into the response object instead of returning
                // it; status, message and callUsage are read from there below.
                provider.queryWithTools(tempMessages, context, toolsToUse, queryLlmWithToolsResponse);
                long llmEndTime = System.currentTimeMillis ( );
                if (useSdkPIIMasking) {
                    // unmaskMessages builds a new object, so the variable must be reassigned.
                    // agentSteps and every other field are carried over with their strings
                    // unmasked.
                    queryLlmWithToolsResponse = (JSONObject) unmaskMessages(queryLlmWithToolsResponse);
                }
                String status = queryLlmWithToolsResponse.getString ( "status" );

                // On failure, message holds error text rather than a message object.
                if ("failure".equalsIgnoreCase(status))
                {
                    outputString = queryLlmWithToolsResponse.getString("message");
                    addAgentStep ( queryLlmWithToolsResponse, "LLM_EXECUTION", llmStartTime, llmEndTime,
                            new JSONObject()
                                    .put("llmDecision", "ERROR" )
                                    .put("responseText", outputString )
                                    .put("stepStatus", "FAILURE" )
                    );
                    break;
                }
                JSONObject messageObject = queryLlmWithToolsResponse.getJSONObject ( "message" );
                // The presence of tool_calls alone decides between a final answer and a round of
                // tool calls.
                boolean isToolCall = messageObject.has ( "tool_calls" );
                LOGGER.log ( Level.INFO, "Is the response a tool call? {0}", isToolCall );

                if (!isToolCall)
                {
                    // Reasoning blocks are removed before the empty check, so a reply holding only
                    // a think block counts as empty and gets the fallback.
                    outputString = stripThinkTags ( messageObject.getString ( "content" ) );
                    if (outputString == null || outputString.trim ( ).isEmpty ( ))
                    {
                        LOGGER.warning ( "LLM returned empty response. Setting fallback message." );
                        // The fallback is recorded as a FAILURE step and still returned as the
                        // output.
                        outputString = "I'm sorry, I couldn't process your request. Please try again.";
                        addAgentStep ( queryLlmWithToolsResponse, "LLM_EXECUTION", llmStartTime, llmEndTime,
                                new JSONObject ( )
                                        .put ( "llmDecision", "FINAL_RESPONSE" )
                                        .put ( "responseText", outputString )
                                        .put ( "stepStatus", "FAILURE" )
                        );
                        break;
                    }

                    // If dynamic PII handler is used to mask the messages(only that can reveal actual data) then final output should be unmasked to see actual data
                    if (!useSdkPIIMasking && dynamicPIIHandlingFunction != null) {
                        // The hook receives the operation unmask_finalOutput along with the text.
                        // A null or empty reply keeps the masked text.
                        JSONObject unmaskFinalOutput = new JSONObject().put("operation", "unmask_finalOutput").put("output", outputString);
                        String unmaskedOutput = dynamicPIIHandlingFunction.apply(unmaskFinalOutput);
                        if (unmaskedOutput != null && !unmaskedOutput.isEmpty()) {
                            outputString = unmaskedOutput;
                        }
                    }

                    addAgentStep ( queryLlmWithToolsResponse, "LLM_EXECUTION", llmStartTime, llmEndTime,
                            new JSONObject ( )
                                    .put ( "llmDecision", "FINAL_RESPONSE" )
                                    .put ( "responseText", outputString )
                                    .put ( "stepStatus", "SUCCESS" )
                    );
                    break;
                }

                addAgentStep ( queryLlmWithToolsResponse, "LLM_EXECUTION", llmStartTime, llmEndTime,
                        new JSONObject ( )
                                .put ( "llmDecision", "TOOL_CALL" )
                                .put ( "stepStatus", "SUCCESS" )
                );
                // Normalizes the serialized message text. It removes tab, newline and
                // carriage-return escapes, turns an escaped backslash followed by n into a space,
                // and collapses runs of spaces, including inside string values. The
                // double-backslash pattern has to run before the single one; otherwise the single
                // pattern would consume its last backslash and the n and leave a stray backslash.
                JSONObject cleanMessageObject = new JSONObject(messageObject.toString().replaceAll("\\\\t", "")
                        .replaceAll("\\\\\\\\n", " ")
                        .replaceAll("\\\\n", "")
                        .replaceAll("\\\\r", "")
                        .replaceAll(" +", " ")
                        .trim());
                JSONArray toolCalls = cleanMessageObject.getJSONArray ( "tool_calls" );
                // The assistant tool-call message enters the history before its results, so the
                // tool message appended after the batch follows it.
                tempMessages.put ( cleanMessageObject );

                JSONArray toolResultArray = new JSONArray ();
                boolean isMaxToolcallReached = false;
                for (Object toolCall : toolCalls)
                {
                    JSONObject toolCallJson = ( JSONObject ) toolCall;
                    String functionName = toolCallJson.getJSONObject ( "function" ).getString ( "name" );
                    // Once the limit is reached, every remaining call in the batch gets a skipped
                    // result, because iterationCount no longer grows.
                    if (iterationCount >= toolCallLimit)
                    {
                        isMaxToolcallReached = true;
                        long skippedTime = System.currentTimeMillis ( );
                        addAgentStep ( queryLlmWithToolsResponse, "TOOL_EXECUTION", skippedTime, skippedTime,
                                new JSONObject ( )
                                        .put ( "toolName", functionName )
                                        .put ( "skippedReason", "MAX_ITERATIONS_REACHED" )
                                        .put ( "stepStatus", "SKIPPED" )
                        );
                        JSONObject toolResultNode = new JSONObject();
                        // Skipped results still carry the call's id, so every requested call has
                        // an answer in the tool message.
                        toolResultNode.put("id", toolCallJson.getString ( "id" ));
                        toolResultNode.put("type", "function" );
                        toolResultNode.put("content", "Tool Call Skipped: Maximum tool call iterations reached");
                        toolResultNode.put("name", functionName );
                        toolResultNode.put("is_success", false);
                        toolResultArray.put ( toolResultNode );
                    }
                    if (!isMaxToolcallReached)
                    {
                        LOGGER.fine ( "Going to call tool with the following details: " + toolCallJson.toString ( ) );
                        String argumentsString = toolCallJson.getJSONObject("function").getString("arguments");
                        String preUnmaskArguments = null;
                        // In hook mode the model only saw masked values, so the hook may return
                        // the real arguments for execution. The masked original is kept so that
                        // the history shown to the model stays masked.
                        if (!useSdkPIIMasking && dynamicPIIHandlingFunction != null) {
                            JSONObject unmaskRequest = new JSONObject()
                                    .put("operation", "unmask_tool_arguments")
                                    .put("function_name", functionName)
                                    .put("tool_arguments", argumentsString);
                            String unmaskedData = dynamicPIIHandlingFunction.apply(unmaskRequest);
                            if (unmaskedData != null && !unmaskedData.isEmpty()) {
                                preUnmaskArguments = argumentsString;  // save LLM's original masked args
                                argumentsString = unmaskedData;
                            }
                        }
                        // Appends closing braces when the model's arguments look cut off. Example:
                        // {"a":{"b":1} has two opening and one closing brace, so one } is added.
                        // Braces inside string values are counted as well, and surplus closing
                        // braces are left alone.
                        long open = argumentsString.chars().filter(c -> c == '{').count();
                        long close = argumentsString.chars().filter(c -> c == '}').count();
                        long missing = open - close;
                        if (missing > 0)
                        {
                            argumentsString = argumentsString + "}".repeat((int) missing);
                        }
                        ObjectMapper mapper = new ObjectMapper();
                        String schemaStr = "";
                        // Looks up the tool's parameter schema in the provider-formatted list by
                        // case-insensitive name, reading function.parameters. If no entry matches,
                        // schemaStr stays empty.
                        for (int i = 0; i < toolsToUse.length(); i++) {
                            JSONObject funcObj = toolsToUse.getJSONObject(i).getJSONObject("function");
                            if (funcObj.getString("name").equalsIgnoreCase(functionName)) {
                                schemaStr = funcObj.getJSONObject("parameters").toString();
                                break;
                            }
                        }
                        // A parse error here is not caught locally and ends the whole query
                        // through the outer catch.
                        JsonNode argsJsonNode = mapper.readTree(argumentsString);
                        JsonNode schemaJsonNode = mapper.readTree(schemaStr);

                        // Re-serializes through Jackson so that the string used later is compact
                        // JSON, even if no cleaning step replaces it.
                        argumentsString = argsJsonNode.toString();

                        // structureJson returns a node holding an errors array and a repaired json
                        // node. The steps below try stronger fixes one after another before asking
                        // the model again.
                        JsonNode cleanResult = HallucinationHandler.structureJson(schemaJsonNode, argsJsonNode);
                        if (cleanResult.get("errors").isEmpty()) {
                            LOGGER.info ( "JSON cleaning process is done successfully." );
                            argumentsString = cleanResult.get("json").toString();
                            lastHallucinationError = null;  // Reset on success
                        } else {
                            // Strip additional properties and retry before falling back to LLM retry
                            JsonNode attemptedJson = cleanResult.get("json");
                            // Removes keys the schema does not declare, in place on the attempted
                            // JSON, and then validates again.
                            stripAdditionalProperties(attemptedJson, schemaJsonNode);
                            cleanResult = HallucinationHandler.structureJson(schemaJsonNode, attemptedJson);
                            if (cleanResult.get("errors").isEmpty()) {
                                LOGGER.info("Post Stripping Addtn properties: JSON cleaning process is done successfully.");
                                argumentsString = cleanResult.get("json").toString();
                                lastHallucinationError = null;  // Reset on success
                            } else {
                                ArrayNode errors = (ArrayNode) cleanResult.get("errors");
                                boolean fixedByContext = false;

                                // Try resolving missing required fields from context values via registered resolver
                                if (contextValueResolver != null) {
                                    try {
                                        // Only missing required top-level properties can be filled
                                        // this way, and the schema is parsed afresh for the new
                                        // validation.
                                        boolean contextInjected = injectContextValues(attemptedJson,
                                                errors, context, mapper);
                                        if (contextInjected) {
                                            cleanResult = HallucinationHandler.structureJson(
                                                    mapper.readTree(schemaStr), attemptedJson);
                                            if (cleanResult.get("errors").isEmpty()) {
                                                LOGGER.info("JSON fixed by context value injection for tool: " + functionName);
                                                argumentsString = cleanResult.get("json").toString();
                                                lastHallucinationError = null;
                                                fixedByContext = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOGGER.log(Level.WARNING,
                                                "Context value resolver failed for tool: " + functionName, e);
                                    }
                                }

                                if (!fixedByContext) {
                                    LOGGER.info("JSON cleaning process FAILED!");
                                    LOGGER.fine("Going to use the attempted cleaned JSON: " + cleanResult.get("json").toPrettyString());

                                    ArrayNode jsonErrorMsgs = (ArrayNode) cleanResult.get("errors");
                                    StringBuilder errorContent = new StringBuilder();
                                    // The error text goes back to the model as this call's tool
                                    // result, so the model can call again with corrected
                                    // arguments.
                                    errorContent.append("[HALLUCINATION FIX FAILED] The arguments provided for tool '").append(functionName).append("' could not be validated against its schema. Validation errors:\n");

                                    jsonErrorMsgs.forEach(errorMsg -> {
                                        errorContent.append("- ").append(errorMsg.asText()).append("\n");
                                    });
                                    errorContent.append("Please correct the arguments strictly according to the tool schema and call the tool again.");
                                    String currentError = errorContent.toString();

                                    // The same error text twice in a row means the model did not
                                    // change its arguments, so the best-effort JSON is executed
                                    // instead of retrying again. A different error replaces the
                                    // stored text and is sent back.
                                    if (!currentError.equals(lastHallucinationError)) {
                                        lastHallucinationError = currentError;

                                        LOGGER.warning("Hallucination handler failed for tool: " + functionName + ". Errors: " + currentError);

                                        JSONObject hallucinationErrorResultNode = new JSONObject();
                                        hallucinationErrorResultNode.put("id", toolCallJson.getString("id"));
                                        hallucinationErrorResultNode.put("type", "function");
                                        hallucinationErrorResultNode.put("name", functionName);
                                        hallucinationErrorResultNode.put("content", currentError);
                                        hallucinationErrorResultNode.put("is_success", false);

                                        toolResultArray.put(hallucinationErrorResultNode);

                                        long hallucinationTime = System.currentTimeMillis();
                                        addAgentStep(queryLlmWithToolsResponse, "TOOL_EXECUTION", hallucinationTime, hallucinationTime,
                                                new JSONObject().put("toolName", functionName).put("inputParams", argumentsString).put("skippedReason", currentError).put("stepStatus", "SKIPPED"));

                                        // The rejected call counts toward the limit, and the flag
                                        // makes the next pass reuse the current tool list.
                                        // continue moves on to the next call in the batch, so the
                                        // error result is sent together with the others once the
                                        // batch ends.
                                        iterationCount++;
                                        isHallucinationRetry = true;
                                        continue; // Sent as tool_results, LLM gets one chance to fix
                                    }
                                    else {
                                        LOGGER.warning("Hallucination fix converged with same errors for tool: " + functionName + ". Proceeding with best-effort JSON.");
                                        argumentsString = cleanResult.get("json").toString();
                                        lastHallucinationError = null;
                                    }
                                }
                            }
                        }

                        // Strip optional fields that the user's queries don't mention
                        String allUserQueries = getAllUserQueries(tempMessages);
                        // Optional fields that no user message mentions are removed before
                        // execution; the user text comes from the masked history. Errors here are
                        // only logged at FINE and leave the arguments unchanged.
                        if (allUserQueries != null && !allUserQueries.isEmpty()) {
                            try {
                                ObjectNode argsForStripping = (ObjectNode) mapper.readTree(argumentsString);
                                JsonNode schemaForStripping = mapper.readTree(schemaStr);
                                if (stripUnrequestedOptionalFields(argsForStripping, schemaForStripping, allUserQueries.toLowerCase(), alwaysKeepFieldPredicate)) {
                                    argumentsString = argsForStripping.toString();
                                    LOGGER.info("Stripped unrequested optional fields from tool args for: " + functionName);
                                }
                            } catch (Exception e) {
                                LOGGER.log(java.util.logging.Level.FINE, "Error stripping unrequested optional fields", e);
                            }
                        }

                        // Let caller adjust tool args before execution
                        if (argsPreprocessor != null) {
                            // A null from the preprocessor keeps the current arguments.
                            String processedArgs = argsPreprocessor.apply(functionName, argumentsString);
                            if (processedArgs != null) {
                                argumentsString = processedArgs;
                            }
                        }

                        // The history keeps the masked arguments when the hook unmasked them, and
                        // otherwise the final executed arguments.
                        toolCallJson.getJSONObject("function").put("arguments", preUnmaskArguments != null ? preUnmaskArguments : argumentsString);
                        JSONObject toolResultNode = new JSONObject();
                        // The key uses the arguments actually executed, so the same call with even
                        // slightly different JSON text is not blocked.
                        String toolCallKey = functionName + "::" + argumentsString;
                        String toolStatus = "SUCCESS";
                        long toolStartTime = System.currentTimeMillis ( );

                        // A blocked call never reaches the server. It is reported to the model as
                        // unsuccessful, with an instruction to stop, and recorded as a BLOCKED
                        // step.
                        if (toolSuccessKeys.contains(toolCallKey)) {
                            // Same tool + same args already succeeded in this conversation — block it
                            LOGGER.warning("Blocking duplicate tool call '" + functionName + "' with same arguments. Skipping execution.");
                            toolResultNode.put("content", "[TOOL BLOCKED] This tool '" + functionName + "' has already been executed successfully in this conversation. Execution skipped. Do not retry. Produce your final response now.");
                            toolResultNode.put("is_success", false);
                            toolStatus = "BLOCKED";
                        } else {
                        try
                        {
                            McpSchema.CallToolResult toolResult = executeTool(functionName, argumentsString, userId, sessionId);
                            // The connector turns the result into text before any masking or hook
                            // is applied.
                            String toolResultString = serverConnector.getToolResultContentAsString(toolResult);

                            // Identifiers are collected from the raw result before it is masked,
                            // so they survive this masking pass and every later one.
                            if (useSdkPIIMasking) {
                                collectIdFieldValues(toolResultString, protectedValues);
                                toolResultString = (String) maskMessages(toolResultString, protectedValues);
                            }

                            // Logic to pass the tool related information to the client and it handles the dynamic/client side pii masking
                            if (Boolean.TRUE.equals(toolResult.isError())) {
                                // A null isError counts as success. On error, the first content
                                // item is read as text for both the interceptor and the message.
                                toolStatus = "FAILURE";
                                // The interceptor receives the tool name and a JSON object with
                                // arguments and error. A non-null reply ends the conversation with
                                // that reply as the output. Exceptions from the interceptor are
                                // logged, and the failure is then handled the normal way.
                                if (toolFailureInterceptor != null) {
                                    try {
                                        JSONObject failureContext = new JSONObject();
                                        failureContext.put("arguments", argumentsString);
                                        failureContext.put("error", ((McpSchema.TextContent) toolResult.content().get(0)).text());
                                        String interceptorResponse = toolFailureInterceptor.apply(functionName, failureContext);
                                        if (interceptorResponse != null) {
                                            LOGGER.info("Tool failure interceptor handled the failure of tool '" + functionName + "'. Ending the LLM turn with the interceptor response.");
                                            outputString = interceptorResponse;
                                            isFailureHandledByInterceptor = true;
                                        }
                                    } catch (Exception e) {
                                        LOGGER.log(Level.WARNING, "Tool failure interceptor failed for tool: " + functionName, e);
                                    }
                                }
                                if (!isFailureHandledByInterceptor) {
                                    // merge starts the count at 1 and adds 1 for each later
                                    // failure, while a success removes the entry. Example: a
                                    // second failure in a row gives 2, which appends the
                                    // do-not-retry instruction.
                                    int failCount = consecutiveToolFailures.merge(functionName, 1, Integer::sum);
                                    String errorContent = "[TOOL FAILURE] The tool produced a failed response. Reason: " + ((McpSchema.TextContent) toolResult.content().get(0)).text()
                                            + "\nPlease review the error and do not assume success.";
                                    if (failCount >= 2) {
                                        errorContent += "\nThis tool has failed " + failCount + " consecutive times. Do NOT retry this tool. Inform the user about the error and suggest alternatives.";
                                        LOGGER.warning("Tool '" + functionName + "' failed " + failCount + " consecutive times. Instructing LLM to stop retrying.");
                                    }
                                    toolResultNode.put("content", errorContent);
                                    toolResultNode.put("is_success", false);
                                }
                            } else {
                                // Runs in either masking mode whenever a hook is set. The hook
                                // gets the operation mask_tool_result with the name, result and
                                // arguments, and an empty reply keeps the current result.
                                if (dynamicPIIHandlingFunction != null) {
                                    JSONObject toolCallResultForPIIHandling = new JSONObject();
                                    toolCallResultForPIIHandling.put("operation", "mask_tool_result");
                                    toolCallResultForPIIHandling.put("function_name", functionName);
                                    toolCallResultForPIIHandling.put("tool_call_result", toolResultString);
                                    toolCallResultForPIIHandling.put("tool_arguments", argumentsString);

                                    String piiHandledToolResult = dynamicPIIHandlingFunction.apply(toolCallResultForPIIHandling);
                                    if (piiHandledToolResult != null && !piiHandledToolResult.trim().isEmpty()) {
                                        toolResultString = piiHandledToolResult;
                                    }
                                }
                                // The postprocessor sees the result after masking; a null return
                                // keeps the result unchanged.
                                if (resultPostprocessor != null) {
                                    String enrichedResult = resultPostprocessor.apply(functionName, toolResultString);
                                    if (enrichedResult != null) {
                                        toolResultString = enrichedResult;
                                    }
                                }
                                // A success resets this tool's failure streak and records the call
                                // key used for duplicate blocking.
                                consecutiveToolFailures.remove(functionName);
                                toolSuccessKeys.add(toolCallKey);
                                // The [TOOL SUCCESS] prefix differs from the marker
                                // trimResolvedErrorPairs looks for, so successful results are
                                // never trimmed from the history.
                                toolResultNode.put("content", "[TOOL SUCCESS] " + toolResultString + "\n Please review the response whether the tool has executed successfully and the response is valid.");
                                toolResultNode.put("is_success", true);
                                // Drops earlier history entries that only carried schema errors
                                // for this tool, now that the tool has succeeded.
                                trimResolvedErrorPairs(tempMessages, functionName);
                            }
                        }
                        catch (McpClientException e)
                        {
                            toolStatus = "FAILURE";
                            String toolResultString = "Error executing tool: " + e.getMessage ( );
                            // An McpClientException from executeTool is reported to the model as a
                            // failed result instead of ending the loop. A wrapped ConnectException
                            // only changes the wording.
                            if (e.getCause() instanceof ConnectException)
                            {
                                toolResultString = "Connection error while executing tool: " + e.getMessage ( );
                            }
                            LOGGER.log(Level.SEVERE, toolResultString, e);
                            toolResultNode.put("content", toolResultString);
                            toolResultNode.put("is_success", false);
                        }
                        } // end else - not a duplicate tool call
                        long toolEndTime = System.currentTimeMillis ( );
                        JSONObject toolExtra = new JSONObject()
                                .put("toolName", functionName)
                                .put("inputParams", argumentsString)
                                .put("stepStatus", toolStatus);
                        // Blocked steps carry the block message as skippedReason, so the step
                        // record explains why nothing ran.
                        if ("BLOCKED".equals(toolStatus)) {
                            toolExtra.put("skippedReason", toolResultNode.optString("content"));
                        }
                        addAgentStep ( queryLlmWithToolsResponse, "TOOL_EXECUTION", toolStartTime, toolEndTime, toolExtra );

                        toolResultNode.put("id", toolCallJson.getString("id"));
                        toolResultNode.put("type", "function");
                        toolResultNode.put("name", functionName);

                        toolResultArray.put(toolResultNode);
                        // Incremented alike for executed, failed and blocked calls.
                        iterationCount++;
                    }
                }
                // The interceptor's text is already in outputString, so no tool message is
                // appended and the model is not called again.
                if (isFailureHandledByInterceptor) break;
                JSONObject toolMessageNode = new JSONObject();
                toolMessageNode.put("role", "tool");
                toolMessageNode.put("tool_results", toolResultArray);
                // All results of the batch go into one tool message, each matched to its call by
                // id.
                tempMessages.put ( toolMessageNode );
                // When the limit was reached, an assistant-role prompt asks the next model call to
                // summarize progress and ask the user whether to continue. Any further tool calls
                // are skipped the same way, because the count stays at or above the limit.
                if (isMaxToolcallReached) {
                    JSONObject confirmationRequest = new JSONObject();
                    confirmationRequest.put("role", "assistant");
                    confirmationRequest.put("content", "You have more tool calls to execute. Please provide a brief summary of what has been done so far and what actions remain. Ask the user if they want to continue with the remaining actions.");
                    tempMessages.put ( confirmationRequest );
                }
            }
        }
        catch (Exception e) {
            // Any exception not handled inside the loop ends the query with outputString set to
            // Error. Agent steps recorded so far are kept in the response.
            outputString = "Error";
            LOGGER.log(Level.SEVERE, "Error while querying with tools", e);
        }
        LOGGER.info ( "LLM query completed successfully" );
        LOGGER.log ( Level.FINE, "Final output from LLM: {0}", outputString );
        queryLlmWithToolsResponse.put ( "outputString", outputString );
        // callUsage holds only the latest call's usage and has already been copied into each LLM
        // step, so it is removed from the returned object.
        queryLlmWithToolsResponse.remove ( "callUsage" );
        return queryLlmWithToolsResponse;
    }

    /**
     * Pulls the property name out of a validation message such as required property 'user_id' not
     * found, which yields user_id; any other message returns null. The pattern is compiled on
     * every call.
     */
    private String extractFieldNameFromError(String errorMsg) {
        if (errorMsg == null) return null;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "required property ['\"]([^'\"]+)['\"] not found").matcher(errorMsg);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Changes argsNode in place. Example: with schema properties name and tags,
     * {"name":"a","extra":1} loses extra. Non-object arguments, or a schema without a properties
     * object, are left alone.
     */
    private void stripAdditionalProperties(JsonNode argsNode, JsonNode schemaNode) {
        if (argsNode == null || schemaNode == null || !argsNode.isObject()) return;
        JsonNode propertiesNode = schemaNode.get("properties");
        if (propertiesNode == null || !propertiesNode.isObject()) return;

        ObjectNode objectNode = (ObjectNode) argsNode;

        // Collect top-level fields not in schema properties
        java.util.List<String> fieldsToRemove = new ArrayList<>();
        // Names are collected first and removed after the loop, because removing fields while
        // iterating their names would disturb the iterator.
        Iterator<String> fieldNames = objectNode.fieldNames();
        while (fieldNames.hasNext()) {
            String field = fieldNames.next();
            if (!propertiesNode.has(field)) {
                fieldsToRemove.add(field);
            }
        }
        for (String field : fieldsToRemove) {
            objectNode.remove(field);
            LOGGER.log(Level.INFO, "Stripped additional property not in schema: {0}", field);
        }

        // Recurse into nested objects and arrays
        Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
        // Recursion follows the schema's properties for object values and the items schema for
        // array values, and only touches array elements that are objects.
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode childSchema = propertiesNode.get(entry.getKey());
            if (childSchema != null && entry.getValue().isObject()) {
                stripAdditionalProperties(entry.getValue(), childSchema);
            } else if (childSchema != null && entry.getValue().isArray() && childSchema.has("items")) {
                JsonNode itemSchema = childSchema.get("items");
                for (JsonNode arrayElement : entry.getValue()) {
                    if (arrayElement.isObject()) {
                        stripAdditionalProperties(arrayElement, itemSchema);
                    }
                }
            }
        }
    }

    /**
     * Joins the non-empty content of every user message with spaces. Returns null when there is
     * none, which turns optional-field stripping off.
     */
    private static String getAllUserQueries(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if ("user".equalsIgnoreCase(msg.optString("role"))) {
                String content = msg.optString("content", "");
                if (!content.isEmpty()) sb.append(content).append(" ");
            }
        }
        return sb.length() > 0 ? sb.toString().trim() : null;
    }

    /**
     * Recursively strips optional fields from tool arguments that the user didn't explicitly ask for.
     * Only checks non-required (optional) fields — required fields are always kept.
     * A field is kept if the user mentioned its name, its string value, or that field has children the user mentioned.
     */
    private static boolean stripUnrequestedOptionalFields(ObjectNode args, JsonNode schema,
                                                           String userQueryLower,
                                                           java.util.function.Predicate<String> keepPredicate) {
        // Returns false and strips nothing when the schema has no properties or no non-empty
        // required list, so a schema without required fields keeps all of its arguments.
        if (args == null || schema == null) return false;
        JsonNode propertiesNode = schema.get("properties");
        if (propertiesNode == null || !propertiesNode.isObject()) return false;

        JsonNode requiredNode = schema.get("required");
        if (requiredNode == null || !requiredNode.isArray() || requiredNode.isEmpty()) return false;

        java.util.Set<String> requiredFields = new java.util.HashSet<>();
        for (JsonNode r : requiredNode) {
            requiredFields.add(r.asText());
        }

        boolean stripped = false;
        java.util.List<String> fieldsToRemove = new ArrayList<>();

        Iterator<java.util.Map.Entry<String, JsonNode>> fields = args.fields();
        while (fields.hasNext()) {
            java.util.Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            JsonNode propSchema = propertiesNode.get(key);

            // Required fields are always kept — just recurse into objects
            if (requiredFields.contains(key)) {
                if (value.isObject() && propSchema != null) {
                    stripped |= stripUnrequestedOptionalFields((ObjectNode) value, propSchema, userQueryLower, keepPredicate);
                }
                continue;
            }

            // Check if this optional field is always kept
            if (keepPredicate != null && keepPredicate.test(key)) {
                // Still recurse into nested objects in case they have their own optional fields the user didn't ask for
                if (value.isObject() && propSchema != null) {
                    stripped |= stripUnrequestedOptionalFields((ObjectNode) value, propSchema, userQueryLower, keepPredicate);
                }
                continue;
            }

            // Check if user mentioned this optional field's name or its string value
            boolean userMentioned = isFieldMentionedByUser(key, value, userQueryLower);

            // Example: for the lowercased query set priority to high, an optional priority of high
            // is kept, while an optional status of open is removed because neither status nor open
            // appears in the query.
            if (userMentioned) {
                // Field is kept — but still recurse into objects to check their children
                if (value.isObject() && propSchema != null) {
                    stripped |= stripUnrequestedOptionalFields((ObjectNode) value, propSchema, userQueryLower, keepPredicate);
                }
            } else {
                // Optional field not mentioned by user — mark for removal
                fieldsToRemove.add(key);
            }
        }

        // Removal is deferred until after the loop for the same iterator reason as in
        // stripAdditionalProperties. Each removal marks the result as changed.
        for (String field : fieldsToRemove) {
            args.remove(field);
            LOGGER.log(java.util.logging.Level.INFO, "Stripped unrequested optional field: {0}", field);
            stripped = true;
        }

        return stripped;
    }

    /**
     * Matching is a plain substring search in the lowercased query. Field names and text values
     * are lowercased, numbers are matched as written, booleans and nulls count only through the
     * field name, and arrays only through their text elements. A short name such as id matches any
     * query containing those letters, like valid.
     */
    private static boolean isFieldMentionedByUser(String fieldName, JsonNode value, String userQueryLower) {
        // Check field name
        if (userQueryLower.contains(fieldName.toLowerCase())) return true;
        // Check string values
        if (value.isTextual()) {
            return userQueryLower.contains(value.asText().toLowerCase());
        }
        // Check numeric values
        if (value.isNumber()) {
            return userQueryLower.contains(value.asText());
        }
        // Recurse into objects — field is kept if any descendant is mentioned
        if (value.isObject()) {
            Iterator<java.util.Map.Entry<String, JsonNode>> fields = value.fields();
            while (fields.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = fields.next();
                if (isFieldMentionedByUser(entry.getKey(), entry.getValue(), userQueryLower)) return true;
            }
        }
        // For arrays, check each element
        if (value.isArray()) {
            for (JsonNode item : value) {
                if (item.isTextual() && userQueryLower.contains(item.asText().toLowerCase())) return true;
            }
        }
        return false;
    }

    private boolean injectContextValues(JsonNode json, ArrayNode errors, String context, ObjectMapper mapper) {
        // Works only when the root is an object, and only fills properties that are still absent.
        // The resolver is called once for each matching error message.
        if (contextValueResolver == null || !(json instanceof ObjectNode objectNode)) return false;

        boolean injected = false;
        Iterator<JsonNode> errorIt = errors.iterator();
        while (errorIt.hasNext()) {
            String errorMsg = errorIt.next().asText();
            String fieldName = extractFieldNameFromError(errorMsg);
            if (fieldName != null && !json.has(fieldName)) {
                Object value = contextValueResolver.apply(context, fieldName);
                if (value != null) {
                    // valueToTree turns whatever the resolver returned, such as a number, string
                    // or map, into a JSON node.
                    objectNode.set(fieldName, mapper.valueToTree(value));
                    LOGGER.info("Auto-injected context value for missing required property: " + fieldName);
                    injected = true;
                }
            }
        }
        return injected;
    }

    /**
     * Walks the history from the end. A tool message is removed only when every result in it
     * belongs to functionName and carries the schema-error marker; a message that mixes other
     * tools or real results stays.
     */
    private void trimResolvedErrorPairs(JSONArray tempMessages, String functionName) {
        for (int i = tempMessages.length() - 1; i >= 0; i--) {
            JSONObject msg = tempMessages.getJSONObject(i);
            String role = msg.optString("role", "");
            if (!"tool".equalsIgnoreCase(role) || !msg.has("tool_results")) continue;

            JSONArray toolResults = msg.getJSONArray("tool_results");
            boolean hasOnlyErrors = true;
            boolean matchesFunction = false;
            for (int j = 0; j < toolResults.length(); j++) {
                JSONObject result = toolResults.getJSONObject(j);
                if (functionName.equals(result.optString("name", ""))) {
                    matchesFunction = true;
                    String content = result.optString("content", "");
                    if (!content.contains("[HALLUCINATION FIX FAILED]")) {
                        hasOnlyErrors = false;
                    }
                } else {
                    hasOnlyErrors = false;
                }
            }

            if (matchesFunction && hasOnlyErrors) {
                tempMessages.remove(i);
                LOGGER.info("Trimmed resolved hallucination error message at index " + i + " for tool: " + functionName);
                // Also remove the preceding hallucinated tool_call assistant message if it exists
                if (i > 0) {
                    // The assistant message just before a removed error message is removed too if
                    // it made tool calls, so the removed results do not leave that message without
                    // a reply.
                    JSONObject preceding = tempMessages.getJSONObject(i - 1);
                    if ("assistant".equalsIgnoreCase(preceding.optString("role", "")) && preceding.has("tool_calls")) {
                        tempMessages.remove(i - 1);
                        LOGGER.info("Trimmed resolved hallucination tool_call message at index " + (i - 1) + " for tool: " + functionName);
                    }
                }
            }
        }
    }

    /**
     * Fetches the full tool list from the connector regardless of the caller's tools, then sends
     * name and description pairs to the provider's filter call. It drops duplicate names and maps
     * each remaining name back to the matching Tool objects; names the model invents are ignored.
     */
    public List<McpSchema.Tool> toolFiltering (String query, LlmProvider provider, JSONObject resultObject) throws McpClientException
    {
        List<McpSchema.Tool> availableTools = getAvailableTools(); // THIS FETCHES EVERYTHING
        // The cache key is the hash of the ordered name list, so a changed description under the
        // same names does not rebuild the cache.
        int currentHash = availableTools.stream().map(McpSchema.Tool::name).toList().hashCode();
        if (cachedToolsDescription == null || currentHash != cachedToolsHash) {
            cachedToolsDescription = new JSONObject();
            availableTools.forEach(tool -> cachedToolsDescription.put(tool.name(), tool.description()));
            cachedToolsHash = currentHash;
            LOGGER.info("Rebuilt cached tool descriptions (" + availableTools.size() + " tools)");
        }
        JSONArray filteredToolsFromLLM = provider.filterToolsForQuery(query, cachedToolsDescription, resultObject);
        LOGGER.log(Level.INFO, "Tools filtered by LLM for given query: {0}", filteredToolsFromLLM);
        // Duplicates are removed so that a tool the model names twice is not sent twice.
        filteredToolsFromLLM = new JSONArray(filteredToolsFromLLM.toList().stream().distinct().toList());
        List<McpSchema.Tool> filteredTools = new ArrayList<>();
        filteredToolsFromLLM.forEach(tool -> {
            String toolName = tool.toString();
            for (McpSchema.Tool toolInfo : availableTools) {
                if (toolInfo.name().equals(toolName)) {
                    filteredTools.add(toolInfo);
                }
            }
        });
        return filteredTools;
    }

    /**
     * Builds a fresh PlatformAIProvider on every call. Any construction failure is rewrapped, with
     * the configured provider name in the message.
     */
    public LlmProvider getLlmProvider(HashMap<String, String> extraConfig) throws McpClientException
    {
        try
        {
            return new PlatformAIProvider(this.llmConfiguration,extraConfig);
        }
        catch (Exception e)
        {
            throw new McpClientException ( "Failed to get LLM provider: " + llmConfiguration.getProvider ( ), e );
        }
    }

    /**
     * Synchronized and guarded by isShutdown, so only the first successful call closes the
     * connector. If closing throws, the error is logged, isShutdown stays false, and a later call
     * tries again.
     */
    @Override
    public synchronized void close ()
    {
        if (isShutdown)
        {
            return;
        }

        try
        {
            LOGGER.info("Shutting down MCP Agent Integrator...");

            if (serverConnector != null)
            {
                serverConnector.close ( );
            }

            isShutdown = true;
            LOGGER.info("MCP Agent Integrator shutdown completed");

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error during shutdown", e);
        }
    }

    /**
     * Each step records its start, end and duration in milliseconds. LLM steps also copy the token
     * counts currently in callUsage, plus the vendor and model from the current configuration.
     * Detail keys are written last and override base fields with the same name. Failures are
     * logged, never thrown, so recording a step cannot end a query.
     */
    private void addAgentStep (JSONObject response, String stepType, long startTime, long endTime, JSONObject stepDetails)
    {
        try
        {
            JSONObject step = new JSONObject ( );
            step.put ( "stepType", stepType );
            step.put ( "stepStartTime", startTime );
            step.put ( "stepEndTime", endTime );
            step.put ( "durationMs", endTime - startTime );

            if ("LLM_EXECUTION".equals ( stepType ))
            {
                JSONObject callUsage = response.optJSONObject ( "callUsage" );
                if (callUsage != null)
                {
                    // Missing counters default to 0 rather than being left out.
                    step.put ( "tokensIn", callUsage.optLong ( "tokensIn", 0 ) );
                    step.put ( "tokensOut", callUsage.optLong ( "tokensOut", 0 ) );
                    step.put ( "totalTokens", callUsage.optLong ( "totalTokens", 0 ) );
                }
                if (llmConfiguration != null)
                {
                    step.put ( "llmVendor", llmConfiguration.getProvider ( ) );
                    step.put ( "llmModel", llmConfiguration.getModel ( ) );
                }
            }

            if (stepDetails != null)
            {
                for (String key : stepDetails.keySet ( ))
                {
                    step.put ( key, stepDetails.get ( key ) );
                }
            }

            response.getJSONArray ( "agentSteps" ).put ( step );
        }
        catch (Exception e )
        {
            LOGGER.log ( Level.WARNING, "Failed to record agent step: " + stepType, e );
        }
    }

    /**
     * Calls the static McpServerConnector.clearStaticData, which does not depend on this instance
     * or its connector.
     */
    public void clearStaticData () {
        McpServerConnector.clearStaticData();
    }

    /**
     * Updates the LLM configuration at runtime, allowing provider/model changes
     * without recreating the McpAgentIntegrator instance.
     *
     * @param newLlmConfig The new LLM configuration to apply
     */
    public void updateLlmConfiguration(LlmConfiguration newLlmConfig) {
        // A null is logged and ignored, so the previous configuration stays in use. A query
        // already running keeps the provider it built, but its later agent steps report the new
        // vendor and model.
        if (newLlmConfig == null) {
            LOGGER.warning("Attempted to update llmConfiguration with null; rejecting");
            return;
        }
        this.llmConfiguration = newLlmConfig;
    }

    /**
     * Builds a space-padded marker such as " __Q0__ " and raises the counter until the marker does
     * not occur in text. Example: if text already contains " __Q0__ ", the result is " __Q1__ ".
     * Different identifiers keep markers built from the same text apart.
     */
    private static String generateUniquePlaceholder(String identifier, String text) {
        int placeholderCounter = 0;
        String placeholder;
        do {
            placeholder = " __" + identifier + placeholderCounter++ + "__ ";
        } while (text.contains(placeholder));
        return placeholder;
    }

    /**
     * Adds numeric identifiers found by three patterns to output: JSON id fields with at least
     * MIN_PROTECTED_ID_LENGTH digits, URL query values, and id phrases. Example: {"user_id":
     * 123456, "id": 12} adds only 123456. Null or empty text adds nothing.
     */
    private static void collectIdFieldValues(String text, Set<String> output) {
        if (text == null || text.isEmpty()) return;
        Matcher matcher = ID_FIELD_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            if (value != null && value.length() >= MIN_PROTECTED_ID_LENGTH) {
                output.add(value);
            }
        }
        // URL query params like ?asset_id=12345, &group_id=99999
        Matcher urlMatcher = URL_PARAM_ID_PATTERN.matcher(text);
        while (urlMatcher.find()) {
            output.add(urlMatcher.group(1));
        }
        // Natural language like "id 12345", "Id: 82186", "ID = 56789"
        Matcher naturalMatcher = NATURAL_ID_PATTERN.matcher(text);
        while (naturalMatcher.find()) {
            output.add(naturalMatcher.group(1));
        }
    }

    private static Object maskMessages(Object messageToBeMasked) {
        return maskMessages(messageToBeMasked, null);
    }

    /**
     * Serializes the input to text, hides protected identifiers and JSON punctuation behind
     * markers, masks the text with PIIMaskingHandler.maskPII, restores the markers, and parses the
     * result back into the input's type. Strings, JSONObjects and JSONArrays are handled; anything
     * else is returned unchanged. The reparse requires the restored text to still be valid JSON.
     */
    private static Object maskMessages(Object messageToBeMasked, Set<String> protectedValues) {

        String textToBeMasked;
        boolean isString = false;
        boolean isObject = false;

        // Determining the type of masked message
        if (messageToBeMasked instanceof String) {
            textToBeMasked = (String) messageToBeMasked;
            isString = true;
        } else if (messageToBeMasked instanceof JSONObject) {
            textToBeMasked = messageToBeMasked.toString();
            isObject = true;
        } else if (messageToBeMasked instanceof JSONArray) {
            textToBeMasked = messageToBeMasked.toString();
        } else {
            LOGGER.log(Level.INFO, "No masking applied. Unsupported type: {0}", messageToBeMasked.getClass().getName());
            return messageToBeMasked;
        }

        LOGGER.log(Level.FINE, "Original Text (without masking and placeholder replacement): {0}", textToBeMasked);

        // ID fields are protected before any masking or preload replacement.
        // They stay visible to the LLM in the original message, but their values
        // are hidden from masking so later tool calls can reuse them.
        Map<String, String> protectedPlaceholders = new LinkedHashMap<>();
        if (protectedValues != null && !protectedValues.isEmpty()) {
            int protectedCounter = 0;
            for (String protectedValue : protectedValues) {
                // Each protected value present in the text gets its own marker, replaced only at
                // word boundaries. Example: with 12345 protected, "id":12345 becomes "id":
                // __PID00__  (marker with its padding spaces), while 9123456 is left untouched.
                if (protectedValue != null && !protectedValue.isEmpty() && textToBeMasked.contains(protectedValue)) {
                    String placeholder = generateUniquePlaceholder("PID" + protectedCounter++, textToBeMasked);
                    protectedPlaceholders.put(placeholder, protectedValue);
                    textToBeMasked = Pattern.compile("\\b" + Pattern.quote(protectedValue) + "\\b")
                            .matcher(textToBeMasked)
                            .replaceAll(Matcher.quoteReplacement(placeholder));
                }
            }
        }

        // Generate unique placeholders
        String quotePlaceholder = generateUniquePlaceholder("Q", textToBeMasked);
        // These markers are generated from the text after the identifier markers were inserted, so
        // each one is absent from the text it will be placed into.
        String colonPlaceholder = generateUniquePlaceholder("C", textToBeMasked);
        String greaterThanPlaceholder = generateUniquePlaceholder("OA", textToBeMasked);
        String lessThanPlaceholder = generateUniquePlaceholder("CA", textToBeMasked);
        String mailtoPlaceholder = generateUniquePlaceholder("MC", textToBeMasked);

        // Punctuation is swapped for space-padded markers before masking and swapped back
        // afterwards, so the masking handler never sees or rewrites the JSON quotes, colons or
        // angle brackets themselves.
        textToBeMasked = textToBeMasked.replace("\"", quotePlaceholder);
        textToBeMasked = textToBeMasked.replace(":", colonPlaceholder);
        textToBeMasked = textToBeMasked.replace(">", greaterThanPlaceholder);
        textToBeMasked = textToBeMasked.replace("<", lessThanPlaceholder);
        textToBeMasked = textToBeMasked.replace("mailto:", mailtoPlaceholder);

        // Mask using PII-Shield Integration
        String maskedText = PIIMaskingHandler.maskPII(textToBeMasked);

        // To handle issue with formatting of special JSON body
        String finalResult = maskedText.replace(quotePlaceholder, "\"");
        finalResult = finalResult.replace(colonPlaceholder, ":");
        finalResult = finalResult.replace(greaterThanPlaceholder, ">");
        finalResult = finalResult.replace(lessThanPlaceholder, "<");
        finalResult = finalResult.replace(mailtoPlaceholder, "mailto:");

        // Restore protected identifiers after masking so they remain unchanged.
        for (Map.Entry<String, String> entry : protectedPlaceholders.entrySet()) {
            // Runs after the punctuation is restored and replaces the whole marker, padding spaces
            // included, so each identifier returns exactly where it was.
            finalResult = finalResult.replace(entry.getKey(), entry.getValue());
        }

        Object finalResultObj;
        if (isString) {
            finalResultObj = finalResult;
        } else if (isObject) {
            // Reparsing builds a new JSONObject or JSONArray, so callers must use the return
            // value.
            finalResultObj = new JSONObject(finalResult);
        } else {
            finalResultObj = new JSONArray(finalResult);
        }

        LOGGER.log(Level.FINE, "Final Result (with masking): {0}", finalResultObj);
        return finalResultObj;
    }

    private static String decodeJsonUnicodeEscapes(String input) {
        if (input == null || input.indexOf('\\') == -1) return input;
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\\' && i + 5 < input.length() && input.charAt(i + 1) == 'u') {
                String hex = input.substring(i + 2, i + 6);
                try {
                    int codePoint = Integer.parseInt(hex, 16);
                    sb.append((char) codePoint);
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not a valid unicode escape, fall through
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The hook receives the operation mask_messages with the whole array and must return the
     * masked array as JSON text. A reply that cannot be parsed also ends up in the generic catch.
     */
    private static JSONArray maskMessagesViaHook(JSONArray messages,
            Function<JSONObject, String> dynamicPIIHandlingFunction) throws McpClientException {
        // Fail closed: an exception here must abort the LLM call. Sending the original
        // (unmasked) messages on failure would silently leak PII to the model.
        try {
            JSONObject maskRequest = new JSONObject()
                    .put("operation", "mask_messages")
                    .put("messages", messages);
            String masked = dynamicPIIHandlingFunction.apply(maskRequest);
            if (masked == null || masked.trim().isEmpty()) {
                throw new McpClientException("PII Dynamic Handler mask_messages returned null or empty; refusing to send unmasked messages");
            }
            return new JSONArray(masked);
        } catch (McpClientException e) {
            throw e;
        } catch (Exception e) {
            throw new McpClientException("PII Dynamic Handler -  mask_messages operation failed", e);
        }
    }

    private static Object unmaskMessages(Object messageObjToBeUnmasked) {
        if (messageObjToBeUnmasked instanceof JSONObject) {
           JSONObject jsonObject = (JSONObject) messageObjToBeUnmasked;
           JSONObject result = new JSONObject();
           for (String key : jsonObject.keySet()) {
               Object value = jsonObject.get(key);
               result.put(key, unmaskMessages(value)); // Recursively unmasked each value
           }
           LOGGER.log(Level.FINE, "Final Result (without masking): {0}", result);
           return result;
        }
        else if (messageObjToBeUnmasked instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) messageObjToBeUnmasked;
            JSONArray result = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.put(unmaskMessages(jsonArray.get(i)));
            }
            LOGGER.log(Level.FINE, "Final Result (without masking): {0}", result);
            return result;
        }
        else if (messageObjToBeUnmasked instanceof String) {
            // Decoding first means unmaskPII sees the same characters whether the provider
            // delivered them escaped or not.
            String decoded = decodeJsonUnicodeEscapes((String) messageObjToBeUnmasked);
            return PIIMaskingHandler.unmaskPII(decoded);
        }
        else{
            LOGGER.log(Level.FINE, "No unmasking applied. Unsupported type: {0}",
                    messageObjToBeUnmasked != null ? messageObjToBeUnmasked.getClass().getName() : "null");
            return messageObjToBeUnmasked;
        }
    }

    /**
     * Strips <think>...</think> reasoning blocks from LLM responses,
     * keeping only the text after the closing tag.
     */
    private String stripThinkTags(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // Example: "<think>plan</think> Hello" gives "Hello". Text without tags is only trimmed,
        // and null or empty input is returned as it is.
        String result = content.trim();

        // Take everything AFTER the last </think>
        if (result.contains("</think>")) {
            int thinkEndIndex = result.lastIndexOf("</think>");
            result = result.substring(thinkEndIndex + 8).trim(); // 8 = length of "</think>"
        }

        // After removing closing tag, check if it still starts with opening tag
        if (result.startsWith("<think>")) {
            int thinkStartEnd = result.indexOf("</think>");
            if (thinkStartEnd != -1) {
                result = result.substring(thinkStartEnd + 8).trim();
            }
        }

        return result;
    }
}
