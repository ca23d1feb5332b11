package com.calvodex.mcp.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.config.McpServerConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The stdio pool against server-everything (installed by .ci/run), started from its configured working directory.
 */
class McpStdioConnectionPoolTest {

    private static final Path EVERYTHING_HOME = Path.of(System.getenv().getOrDefault("MCP_EVERYTHING_HOME", "/opt/mcp-everything"));
    private static final String SCRIPT = "node_modules/@modelcontextprotocol/server-everything/dist/index.js";

    @Test
    void serverStartsInItsWorkingDirectoryAndIdleConnectionsAreClosedOnSchedule() throws Exception {
        boolean installed = Files.exists(EVERYTHING_HOME.resolve(SCRIPT));
        if (System.getenv("CI") != null) {
            assertTrue(installed, "server-everything is missing: " + EVERYTHING_HOME.resolve(SCRIPT));
        }
        assumeTrue(installed, "server-everything is not installed");
        // the script path is relative: it resolves only inside the working directory
        McpServerConfig serverConfig = McpServerConfig.fromJsonNode("everything", new ObjectMapper().readTree(
                "{\"command\":\"node\",\"args\":[\"" + SCRIPT + "\",\"stdio\"],\"workingDirectory\":\"" + EVERYTHING_HOME + "\"}"));
        McpStdioConnectionPool pool = new McpStdioConnectionPool(serverConfig,
                McpConnectivityConfiguration.builder().idleTimeout(Duration.ofSeconds(1)).build());
        try {
            pool.initialize();
            assertEquals(1, pool.getStats().getTotalConnections());

            long deadline = System.currentTimeMillis() + 10_000;
            while (pool.getStats().getTotalConnections() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(1, pool.getStats().getTotalConnectionsDestroyed());

            // the next request opens a new connection
            PooledConnection connection = pool.getConnection();
            assertTrue(connection.getClient().listTools().tools().stream().anyMatch(tool -> "echo".equals(tool.name())));
            connection.returnToPool();
        } finally {
            pool.shutdown();
        }
    }
}
