package com.calvodex.mcp.server.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.mcp.client.McpServerConnector;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Keeps one streamable HTTP transport and one sync MCP server, built lazily on first use and torn
 * down by close().
 */
public class MCPServerHolder {

    private static final Logger LOGGER = Logger.getLogger(MCPServerHolder.class.getName());
    
    private static final String MCP_ENDPOINT = "/mcp/live";

    private static HttpServletStreamableServerTransportProvider transport;
    private static McpSyncServer syncServer;
    private static MCPServerHolder instance = null;
    
    private MCPServerHolder() {}
    
    
    /**
     * Returns the single holder, creating the sync MCP server on first call.
     */
    public static synchronized MCPServerHolder getInstance(HttpServletRequest request) {
        // Synchronized so that concurrent first requests build only one server. The request
        // argument is not read here.
        if(instance == null) {
            instance = new MCPServerHolder();
            try {

                // Configure the Streamable HTTP transport and bind it to MCPServlet
                transport = HttpServletStreamableServerTransportProvider.builder().objectMapper(new ObjectMapper()).mcpEndpoint(MCP_ENDPOINT).contextExtractor(new CustomMcpTransportContextExtractor()).build();

                LOGGER.info("Binded " + MCP_ENDPOINT + " endpoint to MCPServlet through MCPServerHolder");

                // Create the MCP server with metadata and capabilities
                syncServer = McpServer.sync(transport)
                        .serverInfo("SDP MCP Server", "0.0.1")
                        .capabilities(McpSchema.ServerCapabilities.builder().tools(true).resources(false, false).prompts(false).build())
                        .build();

                // Register all tools from the OpenAPI schema file
                RegisterTools.getInstance().loadToolsFromOpenAPISpec(syncServer,true,McpServerConnector.mcpHomePath);
                LOGGER.info("MCP Server registered in Streamable HTTP transport.");

            }catch (Exception e) {
                LOGGER.severe("Failed to initialize MCPServerHolder: " + e.getMessage());
                // Releases what was built so that the next request runs the full setup again.
                close();
                throw new IllegalStateException("Failed to initialize MCPServerHolder", e);
            }
        }
        return instance;
    }

    /**
     * Returns the MCPServerTransport. This gets used in MCPServlet to process the http request lifecycle.
     */
    public static HttpServletStreamableServerTransportProvider getTransport() {
        return transport;
    }

    /**
     * Resource cleanup.
     */
    public static void close() {
        // The server is closed before its transport. The fields are nulled so that a later
        // getInstance builds everything again.
        if (syncServer != null) {
            syncServer.closeGracefully();
            syncServer = null;
        }
        if (transport != null) {
            transport.close();
            transport = null;
        }
        // Clearing instance lets the next getInstance call run the full setup again.
        instance = null;
    }

}
