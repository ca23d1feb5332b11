/*
 * Sends chat and tool-filtering requests to a language model through AIClientConnector and
 * converts MCP tool definitions into the function-calling schema those requests carry. The
 * constructor sets up the connector once. Both queryWithTools overloads funnel into the
 * message-array version, which builds the token and chat objects, calls the connector and writes
 * status, message, error fields and token counts into a caller-owned result object that can be
 * reused across calls. filterToolsForQuery builds its own prompt, runs it through that same method
 * and parses the reply into tool names checked against the supplied descriptions.
 * convertToolsToLLMFormat caches its last conversion, keyed by tool names.
 */
package com.calvodex.mcp.client.service.impl;

import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.constants.McpErrorCodes;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.service.LlmProvider;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.platformai.ai.constants.PlatformAIConstants;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlatformAI implementation of the LlmProvider interface.
 * 
 * This provider sends chat requests through the PlatformAI AIClientConnector.
 * It supports:
 * - Function calling (tools) for MCP server interaction
 * - Intelligent tool filtering based on user queries
 * - Error reporting in the result object
 * - Token usage tracking
 * 
 * Configuration must contain:
 * - apiKey: Access token for the provider
 * - model: Model to use
 * - maxTokens: Maximum tokens per request
 * 
 * Optional configuration:
 * - toolFilterSystemPrompt: Custom system prompt for tool filtering
 */
public class PlatformAIProvider implements LlmProvider {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIProvider.class.getName());
    /**
     * Replaced by setConfiguration, but the connector built in the constructor keeps the provider
     * it was created with.
     */
    private LlmConfiguration configuration;  
    /**
     * Holds the last converted tool list; null means nothing has been cached yet.
     */
    private JSONArray cachedLLMFormatTools;
    /**
     * Hash of the ordered tool-name list that produced the cached conversion; it is -1 until the
     * first conversion, and the null check on the cache covers that start.
     */
    private int cachedToolListHash = -1;
    private static final String DEFAULT_MODEL = "gpt-4.1";

    /**
     * Used when no custom filter prompt is configured; besides the response format, it carries
     * entity-lookup rules for names given instead of IDs.
     */
    private static final String DEFAULT_TOOL_FILTER_SYSTEM_PROMPT = 
        "You are a helpful tool identification assistant that can understand the user's query and pick up a set of tools from the list of tools given to you. " +
        "IMPORTANT RULES: " +
        "1) Identify ALL tools required to fulfill the user's request completely. " +
        "2) If the user references any entity by name/title/subject instead of ID (e.g., 'change server firmware upgrade', 'request about printer issue', 'task Verify backup', 'note Customer confirmed'), you MUST include the appropriate 'get_all_*' or 'search_*' tool to fetch the ID of that entity first. " +
        "3) For nested entities (e.g., 'task in request', 'note in change', 'comment on task'), include lookup tools for EACH parent entity referenced by name. " +
        "4) Always include dependent tools in the correct execution order: lookup tools first, then the main operation tool. " + 
        "5) When user reports issues or wants to create requests, suggest create_request and rag_solution_search tools. " + 
        "You should return the tool names as a JSONArray like this: [\"tool_1\", \"tool_2\"]. " +
        "Do not include any explanation or thinking process in your response, just return the JSONArray.";
 
    /**
     * Used as the base when a custom filter prompt is set: the custom text is appended after these
     * rules, so the JSON-array response format is still requested.
     */
    private static final String MANDATORY_TOOL_FILTER_RULES = 
        "You are a helpful tool identification assistant that can understand the user's query and pick up a set of tools from the list of tools given to you. " +
        "IMPORTANT RULES: " +
        "1) Identify ALL tools required to fulfill the user's request completely. " +
        "2) Always include dependent tools in the correct execution order: lookup tools first, then the main operation tool. " +
        "RESPONSE FORMAT: " +
        "You should return the tool names as a JSONArray like this: [\"tool_1\", \"tool_2\"]. " +
        "Do not include any explanation or thinking process, just return the JSONArray.";
    /**
     * Stays null when initialization fails. Queries then report a failure status and message.
     */
    private AIClientConnector clientConnector = null;

    public PlatformAIProvider(LlmConfiguration configuration, HashMap<String, String> extraConfig) {
        this.configuration = configuration;
        try {
            // Library-wide initialization runs first; if it throws, the property and connector
            // below are skipped, the exception is only logged, and the constructor still returns
            // normally.
            AIClientConnector.initialize(configuration.getConfigPath(), extraConfig, true);
            // This is a JVM-wide system property, built from the config path followed by conf,
            // PlatformAI, zpii and nerfinder, joined with the platform file separator.
            System.setProperty("zpii.dir",
                configuration.getConfigPath() + File.separator + "conf" + File.separator + "PlatformAI" + File.separator + "zpii" + File.separator + "nerfinder");
            clientConnector = new AIClientConnector(configuration.getProvider());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize AIClientConnector for PlatformAI", e);
        }
    }
    
    @Override
    public void queryWithTools(JSONArray messages, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException {
        // Remove error-related fields from previous queries to ensure clean state
        resultObject.remove("errorCode");
        resultObject.remove("apiError");
        resultObject.remove("callUsage");
        resultObject.remove("status_code");
        // The stale fields are cleared before this check, so even a rejected call leaves them
        // removed. usageStats is not removed, so token counts accumulate across calls on the same
        // result object.
        if (messages == null || messages.isEmpty()) {
            throw new IllegalArgumentException("Messages cannot be null or empty");
        }
        
        if (clientConnector != null) {
            JSONObject tokenObj = new JSONObject();
            // Credentials and model settings are read from the current configuration on every
            // call, so one swapped in by setConfiguration takes effect on the next request.
            tokenObj.put("access_token", configuration.getApiKey());
            tokenObj.put("organization_id", configuration.getOrganizationId());

            JSONObject chatObj = new JSONObject();
            chatObj.put("messages", messages);
            chatObj.put("context", context);
            chatObj.put("model", configuration.getModel());
            chatObj.put("max_tokens", configuration.getMaxTokens());
            chatObj.put("reasoning_effort", configuration.getReasoningEffort());

            // A null or empty tool array leaves out the tools key entirely, which is how
            // filterToolsForQuery sends a plain chat request.
            if (availableTools != null && !availableTools.isEmpty()) {
                chatObj.put("tools", availableTools);
            }
            chatObj.put("category", PlatformAIConstants.ModelType.CHAT.getModelLabel());
            LOGGER.log(Level.FINE, "Querying OpenAI with chatObj: {0}", chatObj.toString());
            try {
                // Errors reported by the connector come back under error in the response;
                // exceptions thrown here or while reading the reply go to the catch below.
                JSONObject response = clientConnector.generatePAIFormatData(tokenObj, chatObj);
                if (response.has("error")) {
                    JSONObject error = response.getJSONObject("error");
                    if(error.has("code")) {
                        resultObject.put("errorCode", error.getInt("code"));
                    }
                    if(error.has("api_error")) {
                        // When api_error is present, error is rebound to it, so the message is
                        // read from the nested object: error {code: 400, api_error {message:
                        // "bad"}} stores errorCode 400, that apiError object and message "bad".
                        error = error.getJSONObject("api_error");
                        resultObject.put("apiError", error);
                    }
                    String errorMessage = error.optString("message", "Unknown error occurred");
                    LOGGER.log(Level.SEVERE, "Error in LLM response: {0}", errorMessage);
                    resultObject.put("status", "failure");
                    resultObject.put("message", errorMessage);
                } else {
                    JSONObject responseOutput = response.getJSONObject("data");
                    // Only the first reply message is stored, as a JSONObject under message;
                    // filterToolsForQuery reads its content from there.
                    JSONObject messageObject = responseOutput.getJSONArray("messages").getJSONObject(0);
                    resultObject.put("message", messageObject);

                    JSONObject usageStats = new JSONObject();
                    long promptTokens = 0, completionTokens = 0;
                    // Initialize from previous usageStats if present
                    if (resultObject.has("usageStats")) {
                        usageStats = resultObject.getJSONObject("usageStats");
                        // A usageStats left by an earlier call must hold both keys as numbers,
                        // since getLong throws otherwise and the catch then reports a connection
                        // failure.
                        promptTokens = usageStats.getLong("prompt_tokens");
                        completionTokens = usageStats.getLong("completion_tokens");
                    }
                    JSONObject usageStatsObject = responseOutput.optJSONObject("usage");
                    if(usageStatsObject != null) {
                        JSONObject aistats = usageStatsObject.getJSONObject("ai_stats");
                        // Adds to running totals: prompt_tokens 100 from an earlier call plus
                        // input_tokens 40 now gives 140, and the same stats object is updated and
                        // stored back.
                        promptTokens += aistats.getInt("input_tokens");
                        completionTokens += aistats.getInt("output_tokens");
                        usageStats.put("prompt_tokens", promptTokens);
                        usageStats.put("completion_tokens", completionTokens);
                        resultObject.put("usageStats", usageStats);
                        int callTokensIn = aistats.optInt("input_tokens", 0);
                        int callTokensOut = aistats.optInt("output_tokens", 0);
                        // callUsage holds only this call's counts, so 40 in and 15 out give
                        // totalTokens 55, and it is removed again at the start of the next call.
                        resultObject.put("callUsage", new JSONObject()
                                                            .put("tokensIn", callTokensIn)
                                                            .put("tokensOut", callTokensOut)
                                                            .put("totalTokens", callTokensIn + callTokensOut));
                        resultObject.put("status", "success");
                    } else {
                        // A reply without usage still counts as success; usageStats stays as it
                        // was and no callUsage is written.
                        resultObject.put("status", "success");
                    }
                }
            } catch (Exception e) {
                // Any exception, from the call or from reading the reply, is reported under
                // status_code as UNABLE_TO_CONNECT_AI_VENDOR, not under errorCode.
                String exceptionMessage = e.getMessage();
                resultObject.put("status", "failure");
                resultObject.put("status_code", McpErrorCodes.UNABLE_TO_CONNECT_AI_VENDOR);
                resultObject.put("message", exceptionMessage);
            }
        } else {
            // Without a connector no request is made, and this failure carries neither errorCode
            // nor status_code.
            resultObject.put("status", "failure");
            resultObject.put("message", "PlatformAI connector is not initialized");
        }

    }

    @Override
    public void queryWithTools(String message, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException {
        // Whitespace-only text is rejected; otherwise the text becomes one user message, so "hi"
        // gives [{role: user, content: "hi"}].
        if (message == null || message.trim().isEmpty()) {
            throw new IllegalArgumentException("Message cannot be null or empty");
        }
        
        // Wrap the single message into a messages array
        JSONArray messages = new JSONArray();
        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", message);
        messages.put(userMessage);
        
        queryWithTools(messages, context, availableTools, resultObject);

    }
    
    @Override
    public LlmConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(LlmConfiguration configuration) {
        // Only a non-null configuration is accepted; the connector is not rebuilt, so a new
        // provider value changes getProviderName, schema cleanup and request fields but not the
        // connector instance.
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        this.configuration = configuration;
    }

    @Override
    public String getProviderName() {
        return configuration.getProvider();
    }

    @Override
    public boolean isConfigured() {
        // Checks only that apiKey and model are non-blank; whether the connector was created is
        // not considered.
        return configuration != null 
                && configuration.getApiKey() != null 
                && !configuration.getApiKey().trim().isEmpty()
                && configuration.getModel() != null 
                && !configuration.getModel().trim().isEmpty();
    }
    
    @Override
    public JSONArray convertToolsToLLMFormat(List<McpSchema.Tool> mcpTools) {
        // Check if we can use cached tools
        int currentHash = mcpTools.stream().map(McpSchema.Tool::name).toList().hashCode();
        if (cachedLLMFormatTools != null && currentHash == cachedToolListHash) {
            LOGGER.fine("Returning cached LLM format tools, tool list unchanged");
            // A rebuilt copy is returned, so a caller that edits the array cannot change what
            // later cache hits return.
            return new JSONArray(cachedLLMFormatTools.toList());
        }
        
        // Cache is invalid or missing, regenerate
        JSONArray openAITools = new JSONArray();
        
        for (McpSchema.Tool tool : mcpTools) {
            JSONObject openAITool = new JSONObject();
            openAITool.put("type", "function");
            
            JSONObject function = new JSONObject();
            function.put("name", tool.name());
            function.put("description", tool.description());
            
            // Convert input schema if present
            if (tool.inputSchema() != null) {
                try {
                    // Get properties from MCP tool
                    JSONObject properties;
                    // Only the properties map is copied from the MCP schema; the new schema's type
                    // is set to object here and in the fallback below.
                    properties =  new JSONObject(tool.inputSchema().properties());
                    
                    // Some providers do not accept additionalProperties in tool schemas
                    if(shouldRemoveAdditionalProperties()) {
                        removeAdditionalPropertiesForIncompatibleProviders(properties);
                    }

                    JSONObject inputSchema = new JSONObject();
                    inputSchema.put("type", "object");
                    inputSchema.put("properties", properties);
                    
                    // Add required fields
                    List<String> requiredFields = tool.inputSchema().required();
                    // required is added only when the list is non-empty.
                    if (requiredFields != null && !requiredFields.isEmpty()) {
                        inputSchema.put("required", new JSONArray(requiredFields));
                    }
                    
                    function.put("parameters", inputSchema);
                    
                } catch (Exception e) {
                    // Any failure while building the schema falls back to an object with no
                    // properties, so one bad tool does not stop the rest of the list from
                    // converting.
                    LOGGER.log(Level.WARNING, "Failed to parse input schema for tool {0}: {1}", 
                              new Object[]{tool.name(), e.getMessage()});
                    
                    // Fallback to basic schema
                    JSONObject basicSchema = new JSONObject();
                    basicSchema.put("type", "object");
                    basicSchema.put("properties", new JSONObject());
                    
                    function.put("parameters", basicSchema);
                }
            }
            
            openAITool.put("function", function);            
            openAITools.put(openAITool);
        }
        
        // Cache the result for future use
        cachedLLMFormatTools = new JSONArray(openAITools.toList());
        cachedToolListHash = currentHash;
        return openAITools;
    }
    
    /**
     * Recursively removes additionalProperties from a JSONObject for LLM compatibility.
     * 
     * @param jsonObject the JSONObject to process recursively
     */
    private void removeAdditionalPropertiesForIncompatibleProviders(JSONObject jsonObject) {
        // Removes the key at this level first, then walks every value: nested objects recurse
        // directly, and objects inside arrays are processed one array level deep; arrays nested
        // inside arrays are not descended.
        if (jsonObject == null) {
            return;
        }
        
        // Remove additionalProperties from current object
        if (jsonObject.has("additionalProperties")) {
            jsonObject.remove("additionalProperties");
            LOGGER.log(Level.FINE, "Removed additionalProperties for {0} compatibility", getProviderName());
        }
        
        // Recursively process all values in the object
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            
            if (value instanceof JSONObject) {
                // Recursively process nested JSONObject
                removeAdditionalPropertiesForIncompatibleProviders((JSONObject) value);
            } else if (value instanceof JSONArray) {
                // Process JSONArray elements
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.get(i);
                    if (item instanceof JSONObject) {
                        // Recursively process JSONObject items in array
                        removeAdditionalPropertiesForIncompatibleProviders((JSONObject) item);
                    }
                }
            }
        }
    }

    /**
     * Checks if additionalProperties should be removed for the current LLM provider.
     * Ollama and Google AI providers don't get additionalProperties in function calling.
     * 
     * @return true if additionalProperties should be removed, false otherwise
     */
    private boolean shouldRemoveAdditionalProperties() {
        // Matches the provider name case-insensitively, so "Ollama" or "GOOGLE_AI" also trigger
        // removal; a missing configuration or provider keeps the schema unchanged.
        if(configuration != null && configuration.getProvider() != null) {
            String provider = configuration.getProvider();
            return provider.equalsIgnoreCase("ollama")
                || provider.equalsIgnoreCase("google_ai");
        }
        return false;
    }

    
    @Override
    public JSONArray filterToolsForQuery(String query, JSONObject toolsDescription, JSONObject resultObject) throws McpClientException {
        
        JSONArray filteredTools = new JSONArray();
        JSONArray messages = new JSONArray();
        
        // A non-blank custom prompt is appended to the mandatory rules after an ADDITIONAL
        // INSTRUCTIONS label; otherwise the default prompt is used as is.
        String customPrompt = configuration.getToolFilterSystemPrompt();
        String systemPrompt;
        if (customPrompt != null && !customPrompt.trim().isEmpty()) {
            systemPrompt = MANDATORY_TOOL_FILTER_RULES + "\n\nADDITIONAL INSTRUCTIONS: " + customPrompt;
        } else {
            systemPrompt = DEFAULT_TOOL_FILTER_SYSTEM_PROMPT;
        }
        
        messages.put(new JSONObject()
            .put("role", "assistant")
            .put("content", systemPrompt));
        
        // The query and the serialized tool descriptions travel together in a single user message,
        // with no tool definitions attached to the request.
        query = "User query: " + query + "\nAvailable tools (each tool is a JSON object with name and description):" + toolsDescription.toString();
        
        messages.put(new JSONObject()
            .put("role", "user")
            .put("content", query));
        
        // Context and tools are both null, so the request carries only the two prompt messages,
        // and the outcome is written into resultObject like any other query.
        queryWithTools( messages, null, null, resultObject);
        
        // On success, message is the reply object; on the failure paths, queryWithTools stores a
        // plain string there, which then goes through the same text parsing below.
        Object messageObj = resultObject.opt("message");
        String responseContent = null;
        
        if (messageObj instanceof JSONObject response) {            
            // Handle message object: content as string, array or object
            if (response.has("content")) {
                Object contentObj = response.get("content");
                if (contentObj instanceof String) {
                    responseContent = (String) contentObj;
                } else if (contentObj instanceof JSONArray) {
                    // A content array, or an object holding tools or tool_names, is returned as is
                    // without the name check applied to text replies; an object with neither key
                    // falls through to the empty result.
                    return (JSONArray) contentObj;
                } else if (contentObj instanceof JSONObject contentJson) {
                    // If it's a JSONObject, try to extract tools array
                    if (contentJson.has("tools")) {
                        return contentJson.getJSONArray("tools");
                    } else if (contentJson.has("tool_names")) {
                        return contentJson.getJSONArray("tool_names");
                    }
                }
            }
        } else if (messageObj instanceof String) {
            responseContent = (String) messageObj;
        }
        
        // An absent or empty reply yields the empty array and logs the status left by the query.
        if (responseContent == null || responseContent.isEmpty()) {
            String status = resultObject.optString("status", "unknown");
            LOGGER.log(Level.SEVERE, "No valid content in LLM response. Status: {0}", status);
            return filteredTools;
        }
        
        // Clean up the response content
        responseContent = responseContent.trim();
        
        // Remove thinking tags if present (for reasoning models)
        if (responseContent.contains("</think>")) {
            // Everything up to and including the last </think> tag is dropped, 8 being the tag's
            // length: "<think>x</think> ["a"]" becomes ["a"].
            int thinkEndIndex = responseContent.lastIndexOf("</think>");
            responseContent = responseContent.substring(thinkEndIndex + 8).trim();
        }
        
        // Remove markdown code block markers
        if (responseContent.startsWith("```json")) {
            // 7 and 3 are the lengths of the opening fences ```json and ```; a closing fence is
            // stripped separately below.
            responseContent = responseContent.substring(7);
        } else if (responseContent.startsWith("```")) {
            responseContent = responseContent.substring(3);
        }
        
        if (responseContent.endsWith("```")) {
            responseContent = responseContent.substring(0, responseContent.length() - 3);
        }
        
        responseContent = responseContent.trim();
        
        // Try to extract JSON array from the response
        int startIndex = responseContent.indexOf('[');
        int endIndex = responseContent.lastIndexOf(']');
        
        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
            String jsonArrayStr = responseContent.substring(startIndex, endIndex + 1);
            try {
                // A parse failure leaves filteredTools as the empty array created at the start.
                filteredTools = new JSONArray(jsonArrayStr);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to parse JSON array from LLM response: {0}", jsonArrayStr);
                // Keep the empty array on parse failure
            }
        } else {
            LOGGER.log(Level.WARNING, "No valid JSON array found in LLM response: {0}", responseContent);
        }

        // Validate that filtered tools exist in the original tool list
        JSONArray validatedTools = new JSONArray();
        // Keeps, in reply order and with duplicates, only names that are keys of toolsDescription:
        // ["get_x", 5, "gone"] with only get_x described gives ["get_x"].
        for (int i = 0; i < filteredTools.length(); i++) {
            // Each element must be a string; a non-string entry is skipped.
            Object item = filteredTools.opt(i);
            if (!(item instanceof String toolName)) {
                LOGGER.log(Level.WARNING, "Filter LLM returned a non-string tool entry: {0}, skipping", item);
                continue;
            }
            if (toolsDescription.has(toolName)) {
                validatedTools.put(toolName);
            } else {
                LOGGER.log(Level.WARNING, "Filter LLM returned unavailable tool: {0}, skipping", toolName);
            }
        }
        filteredTools = validatedTools;
        LOGGER.info("Filtered tools for query: " + filteredTools.toString());

        return filteredTools;
    }
    
    @Override
    public void close() {
        // Only logs; the connector and the tool cache are left as they are.
        LOGGER.fine("OpenAI provider closed");
    }
}
