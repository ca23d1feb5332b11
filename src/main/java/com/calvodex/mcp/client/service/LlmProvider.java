package com.calvodex.mcp.client.service;

import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface for LLM (Large Language Model) providers
 * Provides abstraction for different LLM services
 */
public interface LlmProvider {

    /**
     * Query LLM with a list of messages and available tools
     * @param messages Array of message objects with role and content
     * @param context Additional context information
     * @param availableTools Array of available tools in LLM-specific format
     * @param resultObject JSONObject to store the response from the LLM. Contains status, response content, error message and usage stats
     * @throws McpClientException if the query fails
     */
    void queryWithTools(JSONArray messages, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException;

    /**
     * Query LLM with a single message and available tools
     * @param message Single message to send to the LLM
     * @param context Additional context information
     * @param availableTools Array of available tools in LLM-specific format
     * @param resultObject JSONObject to store the response from the LLM. Contains status, response content, error message and usage stats
     * @throws McpClientException if the query fails
     */
    void queryWithTools(String message, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException;

    /**
     * Get current configuration
     */
    LlmConfiguration getConfiguration();

    /**
     * Update configuration
     */
    void setConfiguration(LlmConfiguration configuration);

    /**
     * Get provider name
     */
    String getProviderName();

    /**
     * Check if the provider is configured and ready to use
     */
    boolean isConfigured();

    /**
     * Convert MCP tools to LLM-specific format
     * @param tools List of MCP tools
     * @return JSONArray of tools in LLM-specific format
     */
    JSONArray convertToolsToLLMFormat(List<McpSchema.Tool> tools);

    /**
     * Filter tools based on query
     * @param query User query
     * @param toolsDescription JSONObject of all available tool descriptions, keyed by tool name
     * @param resultObject JSONObject to store the response from the LLM. Contains status, response content, error message and usage stats
     * @return JSONArray of filtered tools in an array in the format: ["tool_name1", "tool_name2", ...]
     * @throws McpClientException if the query fails
     */
    JSONArray filterToolsForQuery(String query, JSONObject toolsDescription, JSONObject resultObject) throws McpClientException;

    /**
     * Close the provider and cleanup external resources
     */
    void close();
}
