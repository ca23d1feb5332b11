package com.calvodex.mcp.client.connection;

import io.modelcontextprotocol.client.McpSyncClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pooled connection wrapper.
 */
public class PooledConnection implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(PooledConnection.class.getName());

    private final McpSyncClient client;
    private final McpStdioConnectionPool parentPool;
    /**
     * Atomic so that closeGracefully runs at most once, even when close is called from several
     * threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final long createdTime;
    /**
     * Volatile because the pool reads it in cleanupIdleConnections while callers update it through
     * getClient.
     */
    private volatile long lastUsed;
    private volatile boolean isActive;

    public PooledConnection(McpSyncClient client, McpStdioConnectionPool parentPool) {
        this.client = client;
        this.parentPool = parentPool;
        this.createdTime = System.currentTimeMillis();
        this.lastUsed = System.currentTimeMillis();
        this.isActive = false;
    }

    /**
     * Gets the underlying MCP client.
     */
    public McpSyncClient getClient() {
        // A closed connection throws rather than exposing its closed client.
        if (closed.get()) {
            throw new IllegalStateException("Connection has been closed");
        }
        // Every getClient call pushes back idle expiry.
        updateLastUsed();
        return client;
    }

    /**
     * Returns this connection to its pool.
     * This is just a convenience method - the pool manages the actual return logic.
     */
    public void returnToPool() {
        // Once closed, the connection is never handed back to the pool.
        if (!closed.get() && parentPool != null) {
            parentPool.returnConnection(this);
        }
    }

    /**
     * Marks this connection as active (in use).
     * Called by the pool when the connection is given to a caller.
     */
    void markAsActive() {
        this.isActive = true;
        updateLastUsed();
    }

    /**
     * Marks this connection as idle (not in use).
     * Called by the pool when the connection is returned.
     */
    void markAsIdle() {
        this.isActive = false;
        updateLastUsed();
    }

    /**
     * Returns true if this connection is currently active (in use).
     */
    public boolean isActive() { return isActive; }

    /**
     * Returns true if this connection has been closed.
     */
    public boolean isClosed() { return closed.get(); }

    /**
     * Gets the timestamp when this connection was last used.
     */
    public long getLastUsed() { return lastUsed; }

    /**
     * Gets the timestamp when this connection was created.
     */
    public long getCreatedTime() { return createdTime; }

    /**
     * Gets the age of this connection in milliseconds.
     */
    public long getAge() { return System.currentTimeMillis() - createdTime; }

    /**
     * Gets the idle time of this connection in milliseconds.
     */
    public long getIdleTime() { return isActive ? 0 : System.currentTimeMillis() - lastUsed; }

    /**
     * Closes this connection and cleans up resources.
     */
    @Override
    public void close() {
        // compareAndSet makes close idempotent. Later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            try {
                if (client != null) client.closeGracefully();
                LOGGER.fine("Closed pooled connection");
            } catch (Exception e) {
                // Errors are logged, not rethrown, so the pool's destroyConnection always goes on
                // to update its counters.
                LOGGER.log(Level.SEVERE, "Error closing pooled connection", e);
            }
        }
    }

    private void updateLastUsed() { this.lastUsed = System.currentTimeMillis(); }

    @Override
    public String toString() {
        return String.format("PooledConnection{active=%s, closed=%s, age=%dms, idle=%dms}",
                isActive, closed.get(), getAge(), getIdleTime());
    }
}
