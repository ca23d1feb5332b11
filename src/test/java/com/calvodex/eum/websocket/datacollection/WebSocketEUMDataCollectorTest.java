/*
 * Runs the WebSocket collector and discovery against an echo server that is started once on a free
 * loopback port. The server prefixes each text message with "echo: " and delays the handshake of
 * any path starting with /slow by 300 ms. This lets the tests check payload matching, the keyword
 * check, how the handshake time enters the response time, and the error code for a refused
 * connection.
 */
package com.calvodex.eum.websocket.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WebSocket monitor against an in-process Java-WebSocket echo server on localhost. */
class WebSocketEUMDataCollectorTest {

    private static WebSocketServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 yields a free port, and the probe is closed so the server can bind it.
        // setReuseAddr below lets that bind succeed right after the probe's close.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake request) throws InvalidDataException {
                // Only /slow handshakes wait, so the handshake time measured there is at least 300
                // ms. An interrupt ends the wait early and sets the thread's interrupt flag again.
                if (request.getResourceDescriptor().startsWith("/slow")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // The default handling then completes the handshake as usual.
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                conn.send("echo: " + message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        server.setReuseAddr(true);
        server.start();
        // start runs the server on its own thread, so this pause gives it time to bind before the
        // first test connects.
        Thread.sleep(500);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(1000);
    }

    /**
     * Builds one monitor config for the given port: path /feed, payload hello, and contains naming
     * the keyword looked for in the reply. ct is the current time in millis as a string.
     */
    private static Hashtable<String, Object> config(int port, String contains) {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("resourceid", "505");
        config.put("ct", "" + System.currentTimeMillis());
        config.put("WebSocketURL", "ws://127.0.0.1:" + port + "/feed");
        config.put("timeout", "5");
        config.put("payLoad", "hello");
        config.put("pt", "5");
        config.put("contains", contains);
        return config;
    }

    @Test
    void payloadReplyMatches() {
        HashMap result = ObjectHolder.getDCInstance("WebSocket").startDatacollection(config(port, "echo"));
        assertEquals("1", result.get("availability"), result.toString());
        // 101 is the HTTP status of a successful WebSocket upgrade.
        assertEquals("101", result.get("responseCode"), result.toString());
        assertEquals("0", result.get("errorCode"), result.toString());
        assertEquals("1", result.get("keyword_status"), result.toString());
        assertTrue(Long.parseLong((String) result.get("wshandshakeTime")) >= 0, result.toString());
    }

    @Test
    void handshakeTimeIsCountedOnceInTheResponseTime() {
        Hashtable<String, Object> config = config(port, "echo");
        config.put("WebSocketURL", "ws://127.0.0.1:" + port + "/slow");
        HashMap result = ObjectHolder.getDCInstance("WebSocket").startDatacollection(config);
        long connection = Long.parseLong((String) result.get("connectionTime"));
        long ping = Long.parseLong((String) result.get("pingTime"));
        assertTrue(Long.parseLong((String) result.get("wshandshakeTime")) >= 300, result.toString());
        // The response time must equal the connection time plus the ping time, with a negative
        // ping counted as 0. So the 300 ms handshake is not added a second time on top.
        assertEquals(connection + Math.max(ping, 0), Long.parseLong((String) result.get("responseTime")), result.toString());
    }

    @Test
    void missingKeywordIsReported() {
        HashMap result = ObjectHolder.getDCInstance("WebSocket").startDatacollection(config(port, "absent"));
        // The keyword is missing from "echo: hello", yet the report still shows availability 1. A
        // missing keyword is reported through failedString, not as downtime.
        assertEquals("absent is not present in the response", result.get("failedString"));
        assertTrue(((String) result.get("xmlResponse")).contains("script_availability=\"1\""));
    }

    @Test
    void refusedPort() throws Exception {
        int closed;
        try (ServerSocket probe = new ServerSocket(0)) {
            closed = probe.getLocalPort();
        }
        // Nothing listens on the closed probe port, so the connection is refused. Discovery must
        // report availability 0 with error code 5301.
        HashMap result = ObjectHolder.getDiscoveryInstance("WebSocket").discover(config(closed, "echo"));
        assertEquals("0", result.get("availability"));
        assertEquals("5301", result.get("errorCode"));
    }
}
