package com.calvodex.mcp.client.exception;

/**
 * Checked exception raised by the MCP client for connection, tool and LLM failures.
 */
public class McpClientException extends Exception {

    public McpClientException(String message) {
        super(message);
    }

    public McpClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public McpClientException(Throwable cause) {
        super(cause);
    }
}
