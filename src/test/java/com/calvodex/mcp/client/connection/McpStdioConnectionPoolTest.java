/*
 * Checks McpStdioConnectionPool with stdio servers described through McpServerConfig.fromJsonNode.
 * The first test starts server-everything from its working directory with a one-second idle
 * timeout, waits until the idle connection has been destroyed, and then opens a new connection on
 * demand. The second starts a process that never answers the MCP handshake, expects initialize to
 * throw and polls the process tree until that process is gone, then shows that a connection handed
 * back after shutdown is closed. Each pool is shut down at the end, the first one in a finally
 * block.
 */
package com.calvodex.mcp.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.config.McpServerConfig;
import com.calvodex.mcp.client.exception.McpConnectionException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The stdio pool against server-everything (installed by .ci/run), started from its configured working directory.
 */
class McpStdioConnectionPoolTest {

    /**
     * The install directory of server-everything; it serves as the working directory in both
     * tests.
     */
    private static final Path EVERYTHING_HOME = Path.of(System.getenv().getOrDefault("MCP_EVERYTHING_HOME", "/opt/mcp-everything"));
    /**
     * Relative to EVERYTHING_HOME, so it resolves only when the server process starts in that
     * directory.
     */
    private static final String SCRIPT = "node_modules/@modelcontextprotocol/server-everything/dist/index.js";

    @Test
    void serverStartsInItsWorkingDirectoryAndIdleConnectionsAreClosedOnSchedule() throws Exception {
        boolean installed = Files.exists(EVERYTHING_HOME.resolve(SCRIPT));
        // On CI a missing install fails the test; elsewhere the assumption below skips it.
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
            // initialize opens exactly one connection.
            assertEquals(1, pool.getStats().getTotalConnections());

            // Polls every 200 ms for up to 10 seconds, since idle connections are closed on the
            // pool's own schedule rather than at a known moment.
            long deadline = System.currentTimeMillis() + 10_000;
            while (pool.getStats().getTotalConnections() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            // Checked through the destroyed counter rather than the loop's exit, because the loop
            // also ends when the deadline passes.
            assertEquals(1, pool.getStats().getTotalConnectionsDestroyed());

            // the next request opens a new connection
            PooledConnection connection = pool.getConnection();
            // Listing the tools proves the new connection talks to a live server; returning it
            // keeps it from being counted as held during shutdown.
            assertTrue(connection.getClient().listTools().tools().stream().anyMatch(tool -> "echo".equals(tool.name())));
            connection.returnToPool();
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void serverThatNeverAnswersTheHandshakeIsStoppedAndAConnectionReturnedAfterShutdownIsClosed() throws Exception {
        // a process that starts but never speaks MCP: the handshake times out, and the process must not outlive it
        McpServerConfig silent = McpServerConfig.fromJsonNode("silent", new ObjectMapper().readTree("{\"command\":\"sleep\",\"args\":[\"67\"]}"));
        McpStdioConnectionPool failing = new McpStdioConnectionPool(silent,
                McpConnectivityConfiguration.builder().requestTimeout(Duration.ofSeconds(1)).build());
        // The one-second request timeout bounds how long initialize waits for the handshake before
        // throwing.
        assertThrows(McpConnectionException.class, failing::initialize);
        // The process may take a moment to end after the exception, so the test polls for up to 10
        // seconds before asserting.
        long deadline = System.currentTimeMillis() + 10_000;
        while (silentServerRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(!silentServerRunning(), "the server process outlived its failed handshake");

        boolean installed = Files.exists(EVERYTHING_HOME.resolve(SCRIPT));
        // On CI the test goes on even if the install is missing, so a missing install fails the
        // remaining steps there instead of skipping them.
        assumeTrue(installed || System.getenv("CI") != null, "server-everything is not installed");
        McpServerConfig serverConfig = McpServerConfig.fromJsonNode("everything", new ObjectMapper().readTree(
                "{\"command\":\"node\",\"args\":[\"" + SCRIPT + "\",\"stdio\"],\"workingDirectory\":\"" + EVERYTHING_HOME + "\"}"));
        McpStdioConnectionPool pool = new McpStdioConnectionPool(serverConfig, McpConnectivityConfiguration.defaultConfiguration());
        pool.initialize();
        // a tool call holds its connection while the pool shuts down, then hands it back
        PooledConnection held = pool.getConnection();
        pool.shutdown();
        // Returning a connection to a pool that is already shut down closes it and leaves the pool
        // with no connections.
        held.returnToPool();
        assertTrue(held.isClosed());
        assertEquals(0, pool.getStats().getTotalConnections());
    }

    private static boolean silentServerRunning() {
        // Searches all descendants of the test JVM for a live process whose command ends in
        // "sleep" and whose arguments contain "67"; unknown command or arguments count as empty.
        return ProcessHandle.current().descendants().anyMatch(process -> process.isAlive()
                && process.info().command().orElse("").endsWith("sleep")
                && List.of(process.info().arguments().orElse(new String[0])).contains("67"));
    }
}
