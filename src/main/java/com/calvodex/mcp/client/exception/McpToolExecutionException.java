package com.calvodex.mcp.client.exception;

/**
 * Raised when a tool cannot be found or its call fails.
 */
public class McpToolExecutionException extends McpClientException {

    public McpToolExecutionException(String message) {
        super(message);
    }

    public McpToolExecutionException(Throwable cause) {
        super(cause);
    }
}
