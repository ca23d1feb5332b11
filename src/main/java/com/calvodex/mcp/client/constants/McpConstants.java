package com.calvodex.mcp.client.constants;

/**
 * Constants used throughout the MCP client SDK
 */
public final class McpConstants {

    /**
     * Standard transport type for tool calling
     */
    public static final String STDIO_TRANSPORT = "stdio";
    /**
     * Transport identifier for MCP servers reached over HTTP instead of stdio.
     */
    public static final String HTTP_TRANSPORT = "http";

}
