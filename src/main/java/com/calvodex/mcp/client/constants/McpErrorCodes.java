package com.calvodex.mcp.client.constants;

/**
 * Holds only integer codes; each value borrows an existing HTTP or network error number.
 */
public class McpErrorCodes {

    public static final int UNTRUSTED_SAN = 495; // HTTP 495 "SSL Certificate Error", used when the server certificate has an untrusted SAN.
    public static final int MCP_SERVER_UNREACHABLE = 503; // "Service Unavailable", used when the MCP server is unreachable.
    public static final int UNABLE_TO_CONNECT_AI_VENDOR = 12029; // "ERROR_INTERNET_CANNOT_CONNECT", used when connecting to the AI vendor fails.
}
