/*
 * Runs a named tool on a caller-supplied synchronous MCP client and turns its result into plain
 * text. executeTool parses the JSON argument string, sends the call, logs timing and outcome, and
 * wraps every exception, including one from malformed arguments, in McpToolExecutionException.
 * getToolResultContentAsString then joins the text parts of a returned result. The class holds no
 * state besides its logger, so one instance can serve any number of clients.
 */
package com.calvodex.mcp.client.service;

import com.calvodex.mcp.client.exception.McpToolExecutionException;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Service for tool execution and result handling
 * Focused responsibility for all tool-related operations
 */
public class McpToolService {
    
    private static final Logger LOGGER = Logger.getLogger(McpToolService.class.getName());

    /**
     * Execute a tool using the provided function name and arguments
     */
    public McpSchema.CallToolResult executeTool(McpSyncClient mcpSyncClient, String functionName, String argumentsString) throws McpToolExecutionException {
        final long startTime = System.currentTimeMillis();
        try {
            LOGGER.log(Level.FINE, "Executing tool: {0} with arguments: {1}", new Object[]{functionName, argumentsString});
            
            // Text that is not a JSON object throws here, and the catch below wraps that
            // exception.
            JSONObject arguments = new JSONObject(argumentsString);
            McpSchema.CallToolRequest toolRequest = new McpSchema.CallToolRequest(functionName, arguments.toMap());
            McpSchema.CallToolResult result = mcpSyncClient.callTool(toolRequest);
            long executionTime = System.currentTimeMillis() - startTime;
            
            // A tool-side error is returned to the caller, not thrown; only exceptions become
            // McpToolExecutionException.
            if (Boolean.TRUE.equals(result.isError())) {
                LOGGER.info("Tool execution returned error: " + functionName + " in " + executionTime + "ms");
            } else {
                if (result.content() != null) {
                    LOGGER.log(Level.FINE, "Tool execution completed successfully: {0} in {1}ms", 
                               new Object[]{functionName, executionTime});
                } else {
                    LOGGER.log(Level.WARNING, "Tool execution returned null or empty result: {0}", functionName);
                }
            }
            return result;
        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.SEVERE, "Tool execution failed: " + functionName + " in " + executionTime + "ms", e);
            throw new McpToolExecutionException(e);
        }
    }

    public String getToolResultContentAsString(McpSchema.CallToolResult result) {
        // Only TextContent parts are kept; other content kinds are dropped, and a result with no
        // text parts yields an empty string.
        List<McpSchema.TextContent> resultContent = result.content().stream().filter((item) -> item instanceof McpSchema.TextContent).map((item) -> (McpSchema.TextContent) item).toList();
        if (resultContent.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Parts are joined with a newline between them and none after the last, so texts "a" and
        // "b" give "a\nb".
        boolean first = true;
        for (McpSchema.TextContent textContent : resultContent) {
            if (!first) {
                sb.append("\n");
            }
            first = false;
            sb.append(textContent.text());
        }
        return sb.toString();
    }
}
