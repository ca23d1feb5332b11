/*
 * Keeps a bounded queue of idle MCP sync clients for one stdio server, each wrapped in a
 * PooledConnection whose transport starts the server command as a process. initialize() opens the
 * configured number of connections and schedules periodic idle cleanup on a shared daemon thread.
 * getConnection hands out a queued connection, creates one under a lock while the total is below
 * the maximum, or else waits up to the timeout. Callers give connections back through
 * returnConnection, which requeues or closes them. Atomic counters track connections that exist
 * and those lent out, and shutdown() stops cleanup and closes everything still queued.
 */
package com.calvodex.mcp.client.connection;

import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.config.McpServerConfig;
import com.calvodex.mcp.client.exception.McpConnectionException;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpClientTransport;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection pool for MCP STDIO servers using McpSyncClient.
 * Manages connections to a single STDIO MCP server with configurable pool size.
 */
public class McpStdioConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(McpStdioConnectionPool.class.getName());
    // Runs cleanupIdleConnections of every pool; a daemon thread, so it never keeps the JVM alive.
    private static final ScheduledExecutorService IDLE_CLEANUP = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "mcp-stdio-idle-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    private final McpServerConfig serverConfig;
    private final McpConnectivityConfiguration clientConfig;
    /**
     * Number of connections opened by initialize(): the server config's size when set, otherwise
     * the client default.
     */
    private final int poolSize;
    /**
     * Upper bound on totalConnections for on-demand creation, and the capacity of the idle queue.
     */
    private final int maxPoolSize;

    // Pool management
    private final BlockingQueue<PooledConnection> availableConnections;
    /**
     * Connections currently lent to callers: raised on each successful getConnection and lowered
     * in returnConnection.
     */
    private final AtomicInteger activeConnections = new AtomicInteger(0);
    /**
     * Connections that exist, whether lent or queued: raised in createNewConnection after a
     * successful handshake and lowered in destroyConnection.
     */
    private final AtomicInteger totalConnections = new AtomicInteger(0);
    /**
     * Serialises on-demand creation so that two callers cannot both pass the size check and exceed
     * maxPoolSize.
     */
    private final ReentrantLock createConnectionLock = new ReentrantLock();

    // Pool state
    private volatile boolean shutdown = false;
    /**
     * Set by initialize() and cancelled by shutdown(); it stays null if initialize() never reached
     * the scheduling step.
     */
    private volatile ScheduledFuture<?> idleCleanupTask;

    // Statistics
    private final AtomicLong totalConnectionsCreated = new AtomicLong(0);
    private final AtomicLong totalConnectionsDestroyed = new AtomicLong(0);
    private final AtomicLong totalConnectionRequests = new AtomicLong(0);
    private final AtomicLong totalConnectionTimeouts = new AtomicLong(0);

    public McpStdioConnectionPool(McpServerConfig serverConfig, McpConnectivityConfiguration clientConfig) {
        this.serverConfig = serverConfig;
        this.clientConfig = clientConfig;

        // Use server-specific pool size if configured, otherwise use default
        this.poolSize = serverConfig.getPoolSize() != null ? serverConfig.getPoolSize() : clientConfig.getDefaultPoolSize();
        this.maxPoolSize = clientConfig.getMaxPoolSize();

        // Create the pool of connections
        this.availableConnections = new LinkedBlockingQueue<>(maxPoolSize);

        LOGGER.log(Level.INFO, "Created connection pool for server ''{0}'' with pool size {1} and max size {2}",
                new Object[]{serverConfig.getName(), poolSize, maxPoolSize});
    }

    /**
     * Initializes the connection pool with the configured number of connections.
     */
    public void initialize() throws McpConnectionException {
        // A pool that has been shut down cannot be initialised again, because the shutdown flag is
        // never reset.
        if (shutdown) {
            throw new IllegalStateException("Connection pool has been shutdown");
        }

        LOGGER.log(Level.INFO, "Initializing connection pool for server: {0}", serverConfig.getName());

        // Connections are opened one after another; the first failure propagates at once, so no
        // idle cleanup is scheduled.
        for (int i = 0; i < poolSize; i++) {
            try {
                PooledConnection connection = createNewConnection();
                availableConnections.offer(connection);
            } catch (McpConnectionException e) {
                LOGGER.log(Level.SEVERE, "Failed to create initial connection {0} for server: {1}",
                        new Object[]{i + 1, serverConfig.getName()});
                LOGGER.log(Level.SEVERE, "Exception: ", e);
                throw e;
            }
        }

        LOGGER.log(Level.INFO, "Connection pool initialized for server ''{0}'' with {1} connections",
                new Object[]{serverConfig.getName(), availableConnections.size()});
        // The check period equals the idle timeout, floored at 1 ms because scheduleWithFixedDelay
        // rejects a zero delay. A connection can therefore stay idle up to about twice the
        // timeout: with 10 minutes, one that goes idle just after a check is still under the limit
        // at the next check and is closed at the one after that.
        long idleCheckMs = Math.max(1, clientConfig.getIdleTimeout().toMillis());
        idleCleanupTask = IDLE_CLEANUP.scheduleWithFixedDelay(this::cleanupIdleConnections, idleCheckMs, idleCheckMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Gets a pooled connection, creating new ones as needed up to maxPoolSize.
     */
    public PooledConnection getConnection() throws McpConnectionException {
        // Uses the configured connection timeout, 30 seconds by default, as the wait when no
        // connection is free.
        return getConnection(clientConfig.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Gets a pooled connection with custom timeout.
     */
    public PooledConnection getConnection(long timeout, TimeUnit unit) throws McpConnectionException {
        if (shutdown) {
            throw new McpConnectionException("Connection pool has been shutdown");
        }

        // Counted before any outcome, so the request total includes timeouts and failures.
        totalConnectionRequests.incrementAndGet();

        try {
            // Try to get an available connection first
            PooledConnection connection = availableConnections.poll();

            // An invalid queued connection is closed, and the method falls through to creation or
            // waiting rather than polling the queue again.
            if (connection != null) {
                if (isConnectionValid(connection)) {
                    activeConnections.incrementAndGet();
                    connection.markAsActive();
                    return connection;
                } else {
                    // Connection is invalid, destroy it
                    destroyConnection(connection);
                }
            }

            // No available connections, try to create a new one if under max pool size
            if (totalConnections.get() < maxPoolSize) {
                // tryCreateNewConnection rechecks the size under the lock and returns null instead
                // of throwing, so a failed creation falls through to the timed wait.
                connection = tryCreateNewConnection();
                if (connection != null) {
                    activeConnections.incrementAndGet();
                    connection.markAsActive();
                    return connection;
                }
            }

            // Wait for a connection to become available
            connection = availableConnections.poll(timeout, unit);
            // Example: with 10 of 10 connections lent and none returned within 30 seconds, the
            // poll yields null, a timeout is counted and the caller gets an exception.
            if (connection == null) {
                totalConnectionTimeouts.incrementAndGet();
                throw new McpConnectionException("Timeout waiting for connection to server: " + serverConfig.getName());
            }

            // Unlike the first poll, an invalid connection found after waiting is not replaced;
            // the caller gets an exception.
            if (!isConnectionValid(connection)) {
                destroyConnection(connection);
                throw new McpConnectionException("Retrieved invalid connection from pool");
            }

            activeConnections.incrementAndGet();
            connection.markAsActive();
            return connection;

        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the blocking poll cleared, before wrapping the
            // interruption.
            Thread.currentThread().interrupt();
            throw new McpConnectionException("Interrupted while waiting for connection", e);
        }
    }

    /**
     * Returns a connection to the pool.
     */
    public void returnConnection(PooledConnection connection) {
        // A null connection is ignored and no counter changes.
        if (connection == null) {
            return;
        }
        // After shutdown a returned connection is closed instead of requeued, because shutdown()
        // drained the queue only once.
        if (shutdown) {
            activeConnections.decrementAndGet();
            destroyConnection(connection);
            return;
        }

        activeConnections.decrementAndGet();
        // Refreshes lastUsed, the time from which cleanupIdleConnections measures idleness.
        connection.markAsIdle();

        if (isConnectionValid(connection)) {
            // offer() fails only when the queue already holds maxPoolSize idle connections.
            boolean offered = availableConnections.offer(connection);
            if (!offered) {
                destroyConnection(connection);
            }
        } else {
            destroyConnection(connection);
        }
    }

    /**
     * Removes idle connections that have exceeded the idle timeout.
     */
    public void cleanupIdleConnections() {
        if (shutdown) {
            return;
        }

        long idleTimeoutMs = clientConfig.getIdleTimeout().toMillis();
        long currentTime = System.currentTimeMillis();
        int cleaned = 0;

        // Clean up available connections that are idle too long
        PooledConnection connection;
        // Polls from the head, where the longest-queued connections sit, and stops at the first
        // connection still within the timeout, which is requeued at the tail. Example: with a
        // 600000 ms timeout, a head idle for 700000 ms is closed; the next, idle for 200000 ms,
        // goes back to the tail and the scan ends.
        while ((connection = availableConnections.poll()) != null) {
            if (currentTime - connection.getLastUsed() > idleTimeoutMs) {
                destroyConnection(connection);
                cleaned++;
            } else {
                // Not idle enough, put it back and stop checking
                availableConnections.offer(connection);
                break;
            }
        }

        if (cleaned > 0) {
            LOGGER.log(Level.FINE, "Cleaned up {0} idle connections for server: {1}",
                    new Object[]{cleaned, serverConfig.getName()});
        }
    }

    /**
     * Gets current pool statistics.
     */
    public PoolStats getStats() {
        // Each value is read from its own counter, so the snapshot is not atomic across fields
        // while connections are moving.
        return new PoolStats(
                serverConfig.getName(),
                totalConnections.get(),
                activeConnections.get(),
                availableConnections.size(),
                poolSize,
                maxPoolSize,
                totalConnectionsCreated.get(),
                totalConnectionsDestroyed.get(),
                totalConnectionRequests.get(),
                totalConnectionTimeouts.get()
        );
    }

    /**
     * Shuts down the connection pool and all connections.
     */
    public void shutdown() {
        // Repeated calls return at once; the same flag also stops getConnection, returnConnection
        // and cleanup.
        if (shutdown) {
            return;
        }

        LOGGER.log(Level.INFO, "Shutting down connection pool for server: {0}", serverConfig.getName());
        shutdown = true;
        if (idleCleanupTask != null) {
            // cancel(false) lets a cleanup run already in progress finish; that run checks the
            // shutdown flag only when it starts.
            idleCleanupTask.cancel(false);
        }

        // Drain and close all available connections
        PooledConnection connection;
        // Only queued connections are closed here; lent connections are closed when they come back
        // through returnConnection.
        while ((connection = availableConnections.poll()) != null) {
            destroyConnection(connection);
        }

        LOGGER.log(Level.INFO, "Connection pool shutdown completed for server: {0}", serverConfig.getName());
    }

    /**
     * Tries to create a new connection if under max pool size.
     */
    private PooledConnection tryCreateNewConnection() {
        createConnectionLock.lock();

        try {
            // Double-check the pool size under lock
            if (totalConnections.get() >= maxPoolSize) {
                return null;
            }

            return createNewConnection();
        } catch (Exception e) {
            // Failures are logged and mapped to null so getConnection can still wait for a
            // returned connection.
            LOGGER.log(Level.SEVERE, "Failed to create new connection for server: " + serverConfig.getName(), e);
            return null;
        } finally {
            createConnectionLock.unlock();
        }
    }

    /**
     * Creates a new connection to the MCP server.
     */
    private PooledConnection createNewConnection() throws McpConnectionException {
        try {
            LOGGER.log(Level.FINE, "Creating new connection for server: {0}", serverConfig.getName());

            // Create server parameters
            ServerParameters.Builder paramsBuilder =
                    ServerParameters.builder(serverConfig.getCommand());

            // Arguments are passed only when present; the list from getArgs is a copy.
            if (!serverConfig.getArgs().isEmpty()) {
                paramsBuilder.args(serverConfig.getArgs().toArray(new String[0]));
            }

            ServerParameters params = paramsBuilder.build();

            // Create the STDIO transport; the server process starts in the configured working directory, if any
            McpClientTransport transport = new StdioClientTransport(params) {
                @Override
                protected ProcessBuilder getProcessBuilder() {
                    String workingDirectory = serverConfig.getWorkingDirectory();
                    // A null directory makes ProcessBuilder use the current process's working
                    // directory.
                    return super.getProcessBuilder().directory(workingDirectory != null ? new File(workingDirectory) : null);
                }
            };

            // Create the client
            McpSyncClient client = McpClient.sync(transport)
                    .requestTimeout(clientConfig.getRequestTimeout())
                    .build();

            // Initialize the client
            try {
                // Performs the MCP initialize handshake with the spawned server; it must succeed
                // before the connection is counted.
                client.initialize();
            } catch (RuntimeException e) {
                // Closing the client on failure releases its transport before the exception is
                // rethrown and wrapped below.
                client.close();
                throw e;
            }

            // Create a pooled connection wrapper
            PooledConnection pooledConnection = new PooledConnection(client, this);

            // Update statistics
            totalConnections.incrementAndGet();
            // Counters rise only after a successful handshake, so failed attempts never change
            // totalConnections.
            totalConnectionsCreated.incrementAndGet();

            LOGGER.log(Level.FINE, "Successfully created connection for server: {0}", serverConfig.getName());

            return pooledConnection;

        } catch (Exception e) {
            // Every failure, including runtime exceptions from the handshake, is wrapped so
            // callers see one exception type.
            throw new McpConnectionException(
                    "Failed to create connection for server: " + serverConfig.getName(), e);
        }
    }

    /**
     * Checks if a connection is still valid.
     */
    private boolean isConnectionValid(PooledConnection connection) {
        // Validity here means only that the connection is not closed; the server process is not
        // probed.
        return connection != null && !connection.isClosed();
    }

    /**
     * Destroys a connection and updates statistics.
     */
    private void destroyConnection(PooledConnection connection) {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
            // Counters fall only after close() returns; if anything throws, the catch below only
            // logs and totalConnections stays unchanged.
            totalConnections.decrementAndGet();
            totalConnectionsDestroyed.incrementAndGet();

            LOGGER.fine("Destroyed connection for server: " + serverConfig.getName());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error destroying connection for server: " + serverConfig.getName(), e);
        }
    }

    /**
     * Pool statistics data class.
     */
    public static class PoolStats {
        /**
         * Snapshot built by getStats; it holds plain values and no reference back to the pool.
         */
        private final String serverName;
        private final int totalConnections;
        private final int activeConnections;
        private final int availableConnections;
        private final int poolSize;
        private final int maxPoolSize;
        private final long totalConnectionsCreated;
        private final long totalConnectionsDestroyed;
        private final long totalConnectionRequests;
        private final long totalConnectionTimeouts;

        public PoolStats(String serverName, int totalConnections, int activeConnections,
                         int availableConnections, int poolSize, int maxPoolSize,
                         long totalConnectionsCreated, long totalConnectionsDestroyed,
                         long totalConnectionRequests, long totalConnectionTimeouts) {
            this.serverName = serverName;
            this.totalConnections = totalConnections;
            this.activeConnections = activeConnections;
            this.availableConnections = availableConnections;
            this.poolSize = poolSize;
            this.maxPoolSize = maxPoolSize;
            this.totalConnectionsCreated = totalConnectionsCreated;
            this.totalConnectionsDestroyed = totalConnectionsDestroyed;
            this.totalConnectionRequests = totalConnectionRequests;
            this.totalConnectionTimeouts = totalConnectionTimeouts;
        }

        // Getters
        public String getServerName() { return serverName; }
        public int getTotalConnections() { return totalConnections; }
        public int getActiveConnections() { return activeConnections; }
        public int getAvailableConnections() { return availableConnections; }
        public int getPoolSize() { return poolSize; }
        public int getMaxPoolSize() { return maxPoolSize; }
        public long getTotalConnectionsCreated() { return totalConnectionsCreated; }
        public long getTotalConnectionsDestroyed() { return totalConnectionsDestroyed; }
        public long getTotalConnectionRequests() { return totalConnectionRequests; }
        public long getTotalConnectionTimeouts() { return totalConnectionTimeouts; }

        @Override
        public String toString() {
            // Formats every field on one line, in constructor order.
            return String.format("PoolStats{server='%s', total=%d, active=%d, available=%d, "
                            + "poolSize=%d, maxPoolSize=%d, created=%d, destroyed=%d, requests=%d, timeouts=%d}",
                    serverName, totalConnections, activeConnections, availableConnections,
                    poolSize, maxPoolSize, totalConnectionsCreated, totalConnectionsDestroyed,
                    totalConnectionRequests, totalConnectionTimeouts);
        }
    }
}
