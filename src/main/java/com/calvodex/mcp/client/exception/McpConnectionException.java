package com.calvodex.mcp.client.exception;

/**
 * Raised when an MCP server or a pooled connection cannot be reached.
 */
public class McpConnectionException extends McpClientException {

    public McpConnectionException(String message) {
        super(message);
    }

    public McpConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public McpConnectionException(Throwable cause) {
        super(cause);
    }
}
