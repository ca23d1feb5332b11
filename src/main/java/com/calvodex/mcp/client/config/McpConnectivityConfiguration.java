/*
 * Holds immutable client-wide connection settings: two pool sizes, four timeouts and a tool
 * trigger count, all built through the nested Builder. The Builder starts from the class defaults.
 * Each setter rejects a non-positive count or a null duration as soon as it is called. build()
 * then checks that the maximum pool size is not below the default before copying every field into
 * the instance. The stdio pool reads the pool sizes and the idle, connection and request timeouts
 * from it.
 */
package com.calvodex.mcp.client.config;

import java.time.Duration;
import java.util.Objects;

public final class McpConnectivityConfiguration {

    // Pool sizes
    private static final int DEFAULT_POOL_SIZE = 1;
    /**
     * With the defaults, 1 <= 10, so a Builder with no setters called always passes the check in
     * build().
     */
    private static final int DEFAULT_MAX_POOL_SIZE = 10;

    // Timeouts
    private static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration DEFAULT_IDLE_TIMEOUT = Duration.ofMinutes(10);
    private static final int DEFAULT_TOOL_TRIGGER_COUNT = 5;
    private static final Duration DEFAULT_INITIALIZATION_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Every field is final and set once from the Builder, so an instance never changes after
     * build().
     */
    private final int defaultPoolSize;
    private final int maxPoolSize;
    private final Duration idleTimeout;
    private final Duration connectionTimeout;
    private final Duration requestTimeout;
    private final Duration initializationTimeout;
    private final int toolTriggerCount;

    // Private constructor to prevent direct instantiation
    private McpConnectivityConfiguration(Builder builder) {
        // Values are copied without further checks, relying on the setters and build() having
        // validated them.
        this.defaultPoolSize = builder.defaultPoolSize;
        this.maxPoolSize = builder.maxPoolSize;
        this.idleTimeout = builder.idleTimeout;
        this.connectionTimeout = builder.connectionTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.toolTriggerCount = builder.toolTriggerCount;
        this.initializationTimeout = builder.initializationTimeout;
    }

    /**
     * Yields pool 1, max 10, connection 30 s, request 60 s, idle 10 min, initialization 30 s and
     * trigger count 5.
     */
    public static McpConnectivityConfiguration defaultConfiguration() {
        return new Builder().build();
    }

    /**
     * Each call returns a fresh Builder preloaded with the defaults, so callers set only what they
     * want to change.
     */
    public static Builder builder() {
        return new Builder();
    }

    // Getters
    public int getDefaultPoolSize() { return defaultPoolSize; }
    public int getMaxPoolSize() { return maxPoolSize; }
    public Duration getIdleTimeout() { return idleTimeout; }
    public Duration getConnectionTimeout() { return connectionTimeout; }
    public Duration getRequestTimeout() { return requestTimeout; }

    public int getToolTriggerCount() { return toolTriggerCount; }

    public Duration getInitializationTimeout() { return initializationTimeout; }

    // Builder class
    public static class Builder {
        /**
         * A setter left uncalled keeps the class default shown here.
         */
        private int defaultPoolSize = DEFAULT_POOL_SIZE;
        private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
        private Duration idleTimeout = DEFAULT_IDLE_TIMEOUT;
        private Duration connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        private Duration requestTimeout = DEFAULT_REQUEST_TIMEOUT;
        private int toolTriggerCount = DEFAULT_TOOL_TRIGGER_COUNT;
        private Duration initializationTimeout = DEFAULT_INITIALIZATION_TIMEOUT;

        public Builder defaultPoolSize(int defaultPoolSize) {
            // Only the sign is checked here; the relation to maxPoolSize is checked in build(), so
            // the two setters may be called in either order.
            if (defaultPoolSize <= 0) {
                throw new IllegalArgumentException("Default pool size must be positive");
            }
            this.defaultPoolSize = defaultPoolSize;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("Max pool size must be positive");
            }
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        /**
         * The duration setters reject only null; zero or negative durations are accepted as given.
         */
        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = Objects.requireNonNull(idleTimeout, "Idle timeout cannot be null");
            return this;
        }

        public Builder connectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = Objects.requireNonNull(connectionTimeout, "Connection timeout cannot be null");
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = Objects.requireNonNull(requestTimeout, "Request timeout cannot be null");
            return this;
        }

        public Builder initializationTimeout(Duration initializationTimeout) {
            this.initializationTimeout = Objects.requireNonNull(initializationTimeout, "Initialization timeout cannot be null");
            return this;
        }

        public Builder toolTriggerCount(int toolTriggerCount) {
            if (toolTriggerCount <= 0) {
                throw new IllegalArgumentException("Tool trigger count must be positive");
            }
            this.toolTriggerCount = toolTriggerCount;
            return this;
        }

        public McpConnectivityConfiguration build() {
            // Example: defaultPoolSize(20) with the default max of 10 fails here, while
            // defaultPoolSize(20).maxPoolSize(20) passes because equal values are allowed.
            if (maxPoolSize < defaultPoolSize) {
                throw new IllegalArgumentException("Max pool size cannot be less than default pool size");
            }
            // The ints and immutable Durations are copied, so later calls on this Builder do not
            // change the built instance.
            return new McpConnectivityConfiguration(this);
        }
    }
}
