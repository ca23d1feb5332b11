/*
 * Reads a list of MCP servers from a JSON file, connects to them, keeps the tools they announce in
 * a registry shared by every instance, and sends each tool call to the server that announced the
 * tool. initialize loads mcp-config.json into the static server configs and has to run before the
 * connect methods, since they only iterate whatever that static map holds. Servers with a command
 * run over stdio through one connection pool per server, shared by all sessions. HTTP servers are
 * held per user and session in a nested user, session and server map; without a user, a client is
 * opened only to list tools and then closed. A read-write lock keeps reloads, stdio connection and
 * shutdown apart from concurrent session connects and disconnects.
 */
package com.calvodex.mcp.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.config.McpServerConfig;
import com.calvodex.mcp.client.connection.McpStdioConnectionPool;
import com.calvodex.mcp.client.constants.McpConstants;
import com.calvodex.mcp.client.connection.PooledConnection;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.exception.McpConnectionException;
import com.calvodex.mcp.client.exception.McpToolExecutionException;
import com.calvodex.mcp.client.service.McpToolService;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.ListToolsResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * MCP Server Connector
 * 
 * Follows Model Context Protocol specification for communication between
 * LLM applications and external servers that provide context and tools.
 * 
 * This connector manages connections to MCP servers and provides
 * tool discovery and execution capabilities.
*/

public class McpServerConnector implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(McpServerConnector.class.getName());

    /**
     * Runs the actual tool call on a chosen client and turns a result into text; executeTool and
     * getToolResultContentAsString hand their work to it.
     */
    private final McpToolService toolService;
    /**
     * Only used to parse mcp-config.json in loadServerConfigurations.
     */
    private final ObjectMapper objectMapper;
    /**
     * Passed to each stdio pool and supplies the request and initialization timeouts for HTTP
     * clients.
     */
    private final McpConnectivityConfiguration connectivityConfiguration;
    
    // Connection management - Thread-safe
    private final Map<String, McpStdioConnectionPool> stdioConnectionPools = new ConcurrentHashMap<>();
    /**
     * User id maps to session id, which maps to server name and then to an initialized HTTP
     * client. The inner maps are plain HashMaps, so the code that adds to or removes from them
     * synchronizes on this outer map.
     */
    private final Map<String, Map<Long, Map<String, McpSyncClient>>> userToHTTPConnections = new ConcurrentHashMap<>();

    /**
     * Assigned by initialize and static, so every instance sees the value from the latest call;
     * used as the HTTP URL when a server config gives none.
     */
    public static String appServerBaseURI = null;
    public static String mcpHomePath = null;
    public static Map<String, Map<String, String>> toolCallHeaders = new HashMap();
    public static Long apiRequestTimeOut = null;

    // Tool registry - Thread-safe
    private static final Map<String, McpSchema.Tool> AVAILABLE_TOOLS = new ConcurrentHashMap<>();
    /**
     * Tool name to the name of the server that announced it; a name announced by two servers stays
     * mapped to whichever registered last, because put overwrites.
     */
    private static final Map<String, String> TOOL_TO_SERVER_MAPPING = new ConcurrentHashMap<>();
    /**
     * Keyed by the field names under mcpServers in the config file; filled by
     * loadServerConfigurations and emptied only by clearStaticData.
     */
    private static final Map<String, McpServerConfig> SERVER_CONFIGS = new HashMap<>();

    // Thread safety
    private final ReadWriteLock connectionLock = new ReentrantReadWriteLock();

    // Shutdown state
    private volatile boolean isShutdown = false;
    
    // Statistics
    private volatile long totalToolExecutions = 0;
    /**
     * These connection counters go up once per connect attempt, for stdio and HTTP alike; cleanup
     * does not reset them.
     */
    private volatile long failedConnections = 0;
    private volatile long successfulConnections = 0;

    /**
     * Default constructor using the default configuration
     */
    public McpServerConnector() {
        this(McpConnectivityConfiguration.defaultConfiguration());
    }

    /**
     * Constructor with custom configuration
     */
    public McpServerConnector(McpConnectivityConfiguration connectivityConfiguration) {
        // Rejected up front because later pool creation and HTTP client timeouts read this object.
        if (connectivityConfiguration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        
        this.connectivityConfiguration = connectivityConfiguration;
        this.objectMapper = new ObjectMapper();
        this.toolService = new McpToolService();
        LOGGER.info("MCP Server Connector initialized with configuration: " + connectivityConfiguration);
    }
    /**
     * Replaces all state with the servers listed in mcpHomePath/mcp-config.json and records the
     * base URI and request settings for later connects.
     */
    public void initialize(String mcpHomePath, String appServerBaseURI, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) throws McpClientException {
        validateNotShutdown();

        LOGGER.info("Initializing MCP Server Connector with config: " + mcpHomePath);

        // Clean up any existing connections
        connectionLock.writeLock().lock();
        // Under the write lock, open pools and HTTP clients are closed before the static
        // registries are wiped. This way no session connect, which holds the read lock, sees a
        // half-cleared state.
        try {
            cleanup();
            // Clears tools and configs held in static maps, so reinitializing one instance also
            // empties the registry that any other instance reads.
            clearStaticData();

            // Load server configurations
            loadServerConfigurations(mcpHomePath);
        } finally {
            connectionLock.writeLock().unlock();
        }

        // Set only after loading succeeds; if loading throws, the old values stay while configs
        // and tools are already cleared.
        McpServerConnector.mcpHomePath = mcpHomePath;
        McpServerConnector.toolCallHeaders = toolCallHeaders;
        McpServerConnector.appServerBaseURI = appServerBaseURI;
        McpServerConnector.apiRequestTimeOut = apiRequestTimeOut;

        LOGGER.info("MCP Server Connector initialization completed.");
    }

    /**
     * Connects the configured servers without tying HTTP clients to a user: stdio servers get a
     * lasting pool, and HTTP servers are opened only to list their tools. The whole loop holds the
     * write lock, and connectToStdioServer takes it again, which the reentrant lock allows. An
     * exception from one server ends the loop, so servers after it stay unconnected.
     */
    public void connectAndRegisterToolsFromServers(boolean isToolReloadRequired, final Map<String, String> customHeaders) throws McpConnectionException {
        connectionLock.writeLock().lock();

        try {
            for (McpServerConfig serverConfig : SERVER_CONFIGS.values()) {
                String transportType = serverConfig.getType();
                // Entries whose type is "http", in any letter case, are connected over HTTP;
                // entries with a command are started over stdio. Any other entry is skipped.
                if (transportType != null && transportType.equalsIgnoreCase("http")) {
                    // With no user or session, the client is closed in connectToHTTPServer's
                    // finally block once tools are registered.
                    connectToHTTPServer(serverConfig, isToolReloadRequired, customHeaders);
                } else if (serverConfig.getCommand() != null) {
                    connectToStdioServer(serverConfig);
                }
            }
        } finally {
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * Connect to all configured HTTP MCP servers for a user session
     */
    public void connectToServers(String userId, Long sessionId, boolean isToolReloadRequired, final Map<String, String> customHeaders) throws McpConnectionException {
        // Throws IllegalStateException after shutdown, before anything is connected.
        validateNotShutdown();
        // Stdio pools are shared by all sessions of this connector. They are started before the
        // read lock is taken, because connectToStdioServer takes the write lock.
        for (McpServerConfig serverConfig : SERVER_CONFIGS.values()) {
            // Here a command only counts when the type is not the HTTP transport constant, so a
            // config with both a command and an http type is left to the HTTP loop below.
            if (serverConfig.getCommand() != null && !McpConstants.HTTP_TRANSPORT.equalsIgnoreCase(serverConfig.getType())) {
                connectToStdioServer(serverConfig);
            }
        }
        // The read lock lets many sessions connect at once while keeping out initialize, shutdown
        // and stdio pool creation.
        connectionLock.readLock().lock();

        try {
            for (McpServerConfig serverConfig : SERVER_CONFIGS.values()) {
                String transportType = serverConfig.getType();
                if (transportType != null && transportType.equalsIgnoreCase("http")) {
                    // Each user and session gets its own HTTP client per server; a pair that
                    // already has one is skipped inside connectToHTTPServer.
                    connectToHTTPServer(serverConfig, userId, sessionId, isToolReloadRequired, customHeaders);
                }
            }
            LOGGER.info("Connected to " + stdioConnectionPools.size() + " STDIO servers, " + AVAILABLE_TOOLS.size() + " total tools available");
            
        } finally {
            connectionLock.readLock().unlock();
        }
    }

    /**
     * Creates at most one pool per server name, registers it and lists the server's tools through
     * one borrowed connection.
     */
    public void connectToStdioServer(McpServerConfig serverConfig) throws McpConnectionException {
        validateNotShutdown();
        Objects.requireNonNull(serverConfig, "Server configuration cannot be null");
        
        if (!serverConfig.isEnabled()) {
            LOGGER.info("Skipping disabled server: " + serverConfig.getName());
            return;
        }
        
        // A quick check without the lock avoids waiting when the pool exists; it is repeated under
        // the write lock because another thread may have created the pool in between.
        if (stdioConnectionPools.containsKey(serverConfig.getName())) {
            LOGGER.info("Server " + serverConfig.getName() + " already has an active connection");
            return;
        }
        
        connectionLock.writeLock().lock();
        try {
            if (stdioConnectionPools.containsKey(serverConfig.getName())) {
                LOGGER.info("Server " + serverConfig.getName() + " already has an active connection");
                return;
            }
            LOGGER.info("Connecting to MCP server: " + serverConfig.getName());
            
            // Create connection pool for server
            McpStdioConnectionPool pool = new McpStdioConnectionPool(serverConfig, connectivityConfiguration);
            // If initialization throws, the pool is never put into the map and the catch below
            // reports the failure.
            pool.initialize();
            stdioConnectionPools.put(serverConfig.getName(), pool);
            
            // Discover and register tools
            PooledConnection connection = null;
            try {
                connection = pool.getConnection();
                McpSyncClient client = connection.getClient();

                // Discover available tools from server
                if(AVAILABLE_TOOLS.isEmpty() || !TOOL_TO_SERVER_MAPPING.containsValue(serverConfig.getName()))
                    discoverAndRegisterTools(serverConfig.getName(), client);
                
            } finally {
                if (connection != null) {
                    // The borrowed connection goes back to the pool even when tool discovery
                    // throws.
                    connection.returnToPool();
                }
            }
            
            successfulConnections++;
            LOGGER.info("Successfully connected to MCP server: " + serverConfig.getName());
            
        } catch (Exception e) {
            failedConnections++;
            LOGGER.log(Level.SEVERE, "Failed to connect to MCP server: " + serverConfig.getName(), e);
            throw new McpConnectionException("Failed to connect to server: " + serverConfig.getName(), e);
        } finally {
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * Connect to a specific MCP server using HTTP transport
     */
    public void connectToHTTPServer(McpServerConfig serverConfig, boolean isToolReloadRequired, final Map<String, String> customHeaders) throws McpConnectionException {
        // A null user and session mean the client is used only for tool discovery and then closed.
        connectToHTTPServer(serverConfig, null, null, isToolReloadRequired, customHeaders);
    }

    /**
     * Opens an HTTP MCP client for one server and, when a user is given, stores it under that user
     * and session. Otherwise it lists the server's tools and closes the client again.
     */
    public void connectToHTTPServer(McpServerConfig serverConfig, String userId, Long sessionId, boolean isToolReloadRequired, final Map<String, String> customHeaders) throws McpConnectionException {
        validateNotShutdown();
        Objects.requireNonNull(serverConfig, "Server configuration cannot be null");

        if (!serverConfig.isEnabled()) {
            LOGGER.info("Skipping disabled server: " + serverConfig.getName());
            return;
        }
        
        // Returns early when this user's session already holds a client for the server, so
        // repeated connects do not open a second client.
        if(userId != null && userToHTTPConnections.containsKey(userId)) {
            Map<Long, Map<String, McpSyncClient>> sessionMap = userToHTTPConnections.get(userId);
            
            if(sessionMap.containsKey(sessionId)) {
                Map<String, McpSyncClient> connections = sessionMap.get(sessionId);

                if(connections.containsKey(serverConfig.getName())) {
                    LOGGER.info("User " + userId + " with session ID " + sessionId + " already has an active HTTP connection to server: " + serverConfig.getName());
                    return;
                }
            }
        }

        McpSyncClient client = null;
        boolean stored = false;
        try {
            LOGGER.info("Connecting to MCP server: " + serverConfig.getName());
            String url = serverConfig.getURL();
            
            // A missing or empty URL in the config falls back to appServerBaseURI from initialize.
            if(url == null || url.isEmpty()) {
                url = appServerBaseURI;
                LOGGER.log(Level.INFO, "Using default app base URI since no URL is specified in server config: {0}", url);
            }

            // Create HTTP transport
            HttpClientStreamableHttpTransport.Builder httpBuilder = HttpClientStreamableHttpTransport.builder(url);
            
            // NORMAL follows redirects except from HTTPS to HTTP.
            HttpClient.Builder clientBuilder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();

            // A server reached at the app base URI gets the endpoint path /mcp/live. For example,
            // a config without a URL resolves to appServerBaseURI, matches here, and uses that
            // endpoint.
            if(url.equals(appServerBaseURI)) {
                httpBuilder.endpoint("/mcp/live");
            }

            httpBuilder.clientBuilder(clientBuilder);

            // Custom headers go onto the request template that the transport uses for its
            // requests.
            if(customHeaders != null) {
                for(String header: customHeaders.keySet()) {
                    requestBuilder.header(header, customHeaders.get(header));
                }
            }

            // header adds a value rather than replacing one, so an app-base-uri entry in
            // customHeaders would be sent next to this resolved URL.
            requestBuilder.header("app-base-uri", url);

            httpBuilder.requestBuilder(requestBuilder);
            
            McpClientTransport transport = httpBuilder.build();

            // Pass transport to the client builder
            client = McpClient.sync(transport)
                    .requestTimeout(connectivityConfiguration.getRequestTimeout())
                    .initializationTimeout(connectivityConfiguration.getInitializationTimeout())
                    .build();
            
            // Initialize connection
            client.initialize();

            // Map user to client for future requests
            if(userId != null) {

                // The nested levels are created as needed. For example, the first connect of user
                // u1 in session 7 to server s builds {u1: {7: {s: client}}}, and a later server
                // for the same session is added to the existing inner map.
                synchronized (userToHTTPConnections) {
                    if(userToHTTPConnections.containsKey(userId)) {
                        Map<Long, Map<String, McpSyncClient>> sessionMap = userToHTTPConnections.get(userId);

                        if(sessionMap.containsKey(sessionId)) {
                            Map<String, McpSyncClient> connections = sessionMap.get(sessionId);
                            connections.put(serverConfig.getName(), client);
                        } else {
                            Map<String, McpSyncClient> connections = new HashMap();
                            connections.put(serverConfig.getName(), client);

                            sessionMap.put(sessionId, connections);
                        }

                    } else {
                        Map<String, McpSyncClient> connections = new HashMap();
                        connections.put(serverConfig.getName(), client);

                        Map<Long, Map<String, McpSyncClient>> sessionMap = new HashMap();
                        sessionMap.put(sessionId, connections);

                        userToHTTPConnections.put(userId, sessionMap);
                    }
                }
                // Marks the client as owned by the session map so the finally block leaves it
                // open.
                stored = true;
            }
            
            // Discover and register tools
            if(AVAILABLE_TOOLS.isEmpty() || !TOOL_TO_SERVER_MAPPING.containsValue(serverConfig.getName()) || isToolReloadRequired) {
                if(isToolReloadRequired)
                    deleteExistingTools(serverConfig.getName());
                
                discoverAndRegisterTools(serverConfig.getName(), client);
            }
            
            successfulConnections++;
            LOGGER.info("Successfully connected to MCP server: " + serverConfig.getName());
            
        } catch (Exception e) {
            failedConnections++;
            LOGGER.log(Level.SEVERE, "Failed to connect to MCP server: " + serverConfig.getName(), e);
            
            // Only the direct cause is examined; a missing subject alternative name is rethrown
            // with the SSL exception as its cause, without the server name message.
            if (e.getCause() != null && e.getCause() instanceof SSLException && e.getCause().getMessage().contains("No subject alternative")) {
                LOGGER.log(Level.SEVERE, "SSLException: The server's SSL certificate does not include {0} in its Subject Alternative Names (SAN).", appServerBaseURI);
                
                throw new McpConnectionException(e.getCause());
            }
            
            throw new McpConnectionException("Failed to connect to server: " + serverConfig.getName(), e);
        }
        finally {
            // Close client if it was not stored for a user, as we don't need to keep the connection open
            if(!stored && client != null) {
                try {
                    client.closeGracefully();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error closing client connection for server: " + serverConfig.getName(), e);
                }
            }
        }
    }

    /**
     * Removes every registry entry whose server matches the name, ignoring letter case.
     */
    private void deleteExistingTools(String serverName) {
        // Iterates over a copy of the tool names so entries can be removed from the live map
        // during the loop.
        Set<String> toolsList = new HashSet(TOOL_TO_SERVER_MAPPING.keySet());

        for(String tool : toolsList) {
            String toolServer = TOOL_TO_SERVER_MAPPING.get(tool);
            
            if(toolServer.equalsIgnoreCase(serverName)) {
                TOOL_TO_SERVER_MAPPING.remove(tool);
                AVAILABLE_TOOLS.remove(tool);
            }
        }

        LOGGER.log(Level.INFO, "Deleted existing tools for server: {0}", serverName);
    }

    /**
     * Disconnect all HTTP connections of a user session
     */
    public void disconnectFromServers(String userId, Long sessionId) {
        // Throws IllegalStateException after shutdown. An unknown user or session changes nothing,
        // although the final log line is still written.
        validateNotShutdown();
        connectionLock.readLock().lock();

        try {
            // The read lock keeps this apart from initialize and shutdown; the monitor keeps it
            // apart from concurrent session connects that change the same inner maps.
            synchronized (userToHTTPConnections) {
                if(userToHTTPConnections.containsKey(userId)) {
                    Map<Long, Map<String, McpSyncClient>> sessionMap = userToHTTPConnections.get(userId);

                    if(sessionMap.containsKey(sessionId)) {
                        Map<String, McpSyncClient> connections = sessionMap.get(sessionId);

                        // A client that fails to close is logged and skipped, so the remaining
                        // servers of the session are still closed.
                        for(String serverName : connections.keySet()) {
                            try {
                                connections.get(serverName).closeGracefully();
                                LOGGER.log(Level.INFO, "Disconnected HTTP connection for user: {0}, server: {1}", new Object[]{userId, serverName});
                            } catch (Exception e) {
                                LOGGER.log(Level.WARNING, "Error disconnecting HTTP connection for user: {0}, server: {1}", new Object[]{userId, serverName});
                                LOGGER.log(Level.WARNING, "", e);
                            }
                        }
                        sessionMap.remove(sessionId);

                        // The user entry is dropped once its last session is gone, so later
                        // connects for that user start a fresh session map.
                        if(sessionMap.isEmpty())
                            userToHTTPConnections.remove(userId);
                    }
                }
            }

            LOGGER.log(Level.INFO, "Disconnected from all MCP servers for user: {0}", userId);
            
        }
        finally {
            connectionLock.readLock().unlock();
        }
    }

    /**
     * Execute a tool using the appropriate server connection
     */
    public CallToolResult executeTool(String functionName, String arguments, String userId, Long sessionId) throws McpClientException {
        // Runs a tool by name for a user session and returns the raw result. No lock or shutdown
        // check is made here, so after shutdown the cleared maps cause a not-found exception
        // instead.
        try {
            LOGGER.fine("Executing tool: " + functionName + " with arguments: " + arguments);
            
            String serverName = TOOL_TO_SERVER_MAPPING.get(functionName);
            if (serverName == null) {
                throw new McpToolExecutionException("Tool not found: " + functionName);
            }

            // A stdio pool for the tool's server takes precedence; only servers without a pool are
            // looked up in the caller's HTTP connections.
            if(!stdioConnectionPools.containsKey(serverName)) {
                if(!userToHTTPConnections.containsKey(userId)) {
                    // The three checks below find the client by user, session and server name, and
                    // name the level that failed in the exception message.
                    throw new McpToolExecutionException("No active connection found for user: " + userId + " to server: " + serverName);
                }

                Map<Long, Map<String, McpSyncClient>> sessionMap = userToHTTPConnections.get(userId);

                if(sessionMap.containsKey(sessionId) == false) {
                    throw new McpToolExecutionException("No active connection found for user: " + userId + " with session ID: " + sessionId + " to server: " + serverName);
                }

                Map<String, McpSyncClient> connections = sessionMap.get(sessionId);

                if(connections.containsKey(serverName) == false) {
                    throw new McpToolExecutionException("No active HTTP connection found for user: " + userId + " to server: " + serverName);
                }

                McpSyncClient client = connections.get(serverName);
                
                CallToolResult result = toolService.executeTool(client, functionName, arguments);
                // Counts only calls that returned; a call that throws does not increment it.
                totalToolExecutions++;
                LOGGER.fine("Tool execution completed: " + functionName);
                return result;

            }
            
            McpStdioConnectionPool pool = stdioConnectionPools.get(serverName);
            // Covers a pool removed by cleanup between the containsKey check above and this
            // lookup.
            if (pool == null) {
                throw new McpToolExecutionException("Server connection pool not available: " + serverName);
            }
            
            PooledConnection pooledConnection = pool.getConnection();
            try {
                McpSyncClient client = pooledConnection.getClient();
                CallToolResult result = toolService.executeTool(client, functionName, arguments);
                totalToolExecutions++;
                LOGGER.fine("Tool execution completed: " + functionName);
                return result;
            } finally {
                // Returns the borrowed connection whether the tool call succeeds or throws.
                pooledConnection.returnToPool();
            }
            
        } catch (McpToolExecutionException e) {
            // Only McpToolExecutionException is logged here; other exceptions pass through without
            // this log entry.
            LOGGER.log(Level.SEVERE, "Tool execution failed: " + functionName, e);
            throw e;
        }
    }

    /**
     * Get content from tool execution result
     */
    public String getToolResultContentAsString(CallToolResult result) {
        return toolService.getToolResultContentAsString(result);
    }

    /**
     * Get all available tools
     */
    public Map<String, Tool> getAvailableTools() {
        validateNotShutdown();
        // A snapshot copy, so tools registered later do not appear in a map already returned.
        return new HashMap<>(AVAILABLE_TOOLS);
    }

    /**
     * Get connected server names
     */
    public Set<String> getConnectedServerNames() {
        validateNotShutdown();
        // Lists only servers with stdio pools; HTTP servers held by sessions are not included.
        return new HashSet<>(stdioConnectionPools.keySet());
    }

    /**
     * Check if server is connected
     */
    public boolean isServerConnected(String serverName) {
        validateNotShutdown();
        // True only for servers with a stdio pool; an HTTP server is reported as not connected
        // even while sessions hold clients to it.
        return stdioConnectionPools.containsKey(serverName);
    }

    /**
     * Get connection pool statistics for a server
     */
    public McpStdioConnectionPool.PoolStats getPoolStats(String serverName) {
        validateNotShutdown();
        McpStdioConnectionPool pool = stdioConnectionPools.get(serverName);
        // Returns null for a name without a stdio pool.
        return pool != null ? pool.getStats() : null;
    }

    /**
     * Get statistics for all connection pools
     */
    public Map<String, McpStdioConnectionPool.PoolStats> getAllPoolStats() {
        validateNotShutdown();
        Map<String, McpStdioConnectionPool.PoolStats> stats = new HashMap<>();
        for (Map.Entry<String, McpStdioConnectionPool> entry : stdioConnectionPools.entrySet()) {
            stats.put(entry.getKey(), entry.getValue().getStats());
        }
        return stats;
    }

    /**
     * Close all connections and clean up resources
     */
    @Override
    public void close() {
        // Lets try-with-resources shut the connector down.
        shutdown();
    }

    /**
     * Shutdown the connector and all associated resources
     */
    public void shutdown() {
        // A repeated call returns at once, so shutdown runs its cleanup only once.
        if (isShutdown) {
            return;
        }
        
        LOGGER.info("Shutting down MCP Server Connector...");
        
        connectionLock.writeLock().lock();

        try {
            // Set under the write lock, so no initialize or stdio connect that holds the lock
            // overlaps with shutdown. Later public calls that check the flag throw
            // IllegalStateException; the static tool registry and configs are left in place.
            isShutdown = true;
            
            // Cleanup resources
            cleanup();
            
            LOGGER.info("MCP Server Connector shutdown completed");
            
        } finally {
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * Load server configurations from file
     */
    private void loadServerConfigurations(String configPath) throws McpClientException {
        try {
            // The file name is appended to the directory; for example, a directory of /opt/mcp
            // gives /opt/mcp/mcp-config.json on a system using / as separator.
            Path configFilePath = Path.of(configPath + File.separator + "mcp-config.json");
            JsonNode config = objectMapper.readTree(configFilePath.toFile());
            JsonNode serversNode = config.get("mcpServers");
            
            // The check runs before any entry is read, so an invalid file adds no configs.
            if (serversNode == null || !serversNode.isObject()) {
                throw new McpClientException("Invalid configuration: mcpServers section not found or not an object");
            }
            
            serversNode.fieldNames().forEachRemaining(serverName -> {
                JsonNode serverNode = serversNode.get(serverName);
                // Each entry under mcpServers becomes a config keyed by its field name, and that
                // name is the server name used in all other maps.
                SERVER_CONFIGS.put(serverName, McpServerConfig.fromJsonNode(serverName, serverNode));
            });
            
        } catch (IOException e) {
            throw new McpClientException("Failed to load server configurations from: " + configPath, e);
        }
    }

    /**
     * Discover and register tools from a server
     */
    private void discoverAndRegisterTools(String serverName, McpSyncClient client) {
        try {
            // Asks the server for its tools with the given client, which has to be initialized
            // already.
            ListToolsResult toolsResult = client.listTools();
            
            if (toolsResult != null && toolsResult.tools() != null) {
                for (Tool tool : toolsResult.tools()) {
                    // Both maps are written together, and a tool of the same name from another
                    // server is overwritten in both.
                    AVAILABLE_TOOLS.put(tool.name(), tool);
                    TOOL_TO_SERVER_MAPPING.put(tool.name(), serverName);
                    LOGGER.fine("Registered tool: " + tool.name() + " from server: " + serverName);
                }
                LOGGER.info("Discovered " + toolsResult.tools().size() + " tools from server: " + serverName);
            } else {
                LOGGER.warning("No tools available on server: " + serverName);
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to discover tools from server: " + serverName, e);
        }
    }

    /**
     * Get all available tools for a specific server
     */
    public static Map<String, String> getAvailableTools(String serverName) {
        // Static, so it reads the shared registry without an instance; the server name matches
        // ignoring letter case, and the result maps tool name to description.
        Map<String, String> tools = new HashMap(AVAILABLE_TOOLS.size());

        for(Tool tool : AVAILABLE_TOOLS.values()) {
            String toolName = tool.name();
            String toolServer = TOOL_TO_SERVER_MAPPING.get(toolName);

            if(toolServer.equalsIgnoreCase(serverName))
                tools.put(toolName, tool.description());
        }

        return tools;
    }

    /**
     * Clean up all resources
     */
    private void cleanup() {
        // Every pool is shut down and errors are only logged, so one failing pool does not stop
        // the others from closing.
        for (Map.Entry<String, McpStdioConnectionPool> entry : stdioConnectionPools.entrySet()) {
            try {
                entry.getValue().shutdown();
                LOGGER.fine("Shutdown connection pool for server: " + entry.getKey());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error shutting down connection pool for server: " + entry.getKey(), e);
            }
        }

        // HTTP clients of every user and session are closed before both maps are cleared; the
        // static tool registry stays unchanged here.
        for(Map.Entry<String, Map<Long, Map<String, McpSyncClient>>> entry : userToHTTPConnections.entrySet()) {
            Map<Long, Map<String, McpSyncClient>> sessionMap = entry.getValue();

            for(Map.Entry<Long, Map<String, McpSyncClient>> sessionEntry : sessionMap.entrySet()) {
                Map<String, McpSyncClient> connections = sessionEntry.getValue();

                for(String serverName : connections.keySet()) {
                    try {
                        McpSyncClient client = connections.get(serverName);
                        client.closeGracefully();
                        LOGGER.log(Level.INFO, "Shutdown HTTP connection for user: {0},session id: {1}, server: {2}", new Object[]{entry.getKey(), sessionEntry.getKey(), serverName});
                        
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Error shutting down HTTP connection for user: {0},session id: {1}, server: {2}", new Object[]{entry.getKey(), sessionEntry.getKey(), serverName});
                        LOGGER.log(Level.WARNING, "", e);
                    }
                }
            }
        }
        stdioConnectionPools.clear();
        userToHTTPConnections.clear();
    }

    /**
     * Public and static; it empties the tool registry and server configs for every instance, so
     * connect methods find no servers until initialize runs again.
     */
    public static void clearStaticData() {
        AVAILABLE_TOOLS.clear();
        TOOL_TO_SERVER_MAPPING.clear();
        SERVER_CONFIGS.clear();

        LOGGER.info("Cleared MCP Server Connector state");
    }

    /**
     * Validate that connector is not shutdown
     */
    private void validateNotShutdown() {
        // Throws an unchecked IllegalStateException, so callers of the guarded methods need no
        // throws clause for it.
        if (isShutdown) {
            throw new IllegalStateException("MCP Server Connector has been shutdown");
        }
    }
}
