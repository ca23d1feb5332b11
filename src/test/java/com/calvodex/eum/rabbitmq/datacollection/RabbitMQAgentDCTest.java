/*
 * Checks the RabbitMQ collector against a live broker through DCReport. A one-time setup uses the
 * management HTTP API to create a queue eumq holding exactly three messages and a second queue
 * named other. Each test builds agent properties with config, runs the collector with run, and
 * reads attributes, tables and rows from the report. The cases cover the overview, node, exchange
 * and queue data, the queue-name discovery filter, and the error attributes for a rejected login
 * and a closed port.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.appservers.DCReport;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Debian rabbitmq-server with its management plugin that .ci/run starts on
 * localhost (management API on 15672, user guest/guest).
 */
class RabbitMQAgentDCTest {

    static final int PORT = 15672;

    @BeforeAll
    static void queueWithMessages() throws Exception {
        // Stops here when nothing answers on the management port, before any API call is made.
        DCReport.requireService("rabbitmq-server management", PORT);
        // %2F is the percent-encoded default virtual host /.
        api("PUT", "/api/queues/%2F/eumq", "{\"durable\":false}");
        // Purging after the PUT leaves exactly the three messages published below, even when the
        // queue survived an earlier run, and the "3" assertion relies on that.
        api("DELETE", "/api/queues/%2F/eumq/contents", null);
        // This second queue's name does not start with eum, so the discovery filter test has a
        // queue to drop.
        api("PUT", "/api/queues/%2F/other", "{\"durable\":false}");
        for (int i = 0; i < 3; i++) {
            // Publishing to amq.default with routing key eumq delivers straight to the queue of
            // that name.
            api("POST", "/api/exchanges/%2F/amq.default/publish", "{\"properties\":{},\"routing_key\":\"eumq\",\"payload\":\"m\",\"payload_encoding\":\"string\"}");
        }
        // the management API's queue figures follow the broker's statistics interval (5 s)
        Thread.sleep(6000);
    }

    /**
     * The response body is discarded and its status is not checked, so a failed call only shows up
     * in later assertions.
     */
    static void api(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)))
                .header("content-type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), java.net.http.HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Builds the collector settings for the given port and password, with SSL and
     * isQueueAppendRequired turned off.
     */
    static Properties config(int port, String password) {
        Properties p = new Properties();
        p.put("mt", "RabbitMQ");
        p.put("HostName", "localhost");
        p.put("Port", String.valueOf(port));
        p.put("sslenabled", "false");
        p.put("UserName", "guest");
        p.put("Password", password);
        p.put("isQueueAppendRequired", "false");
        return p;
    }

    static DCReport run(Properties p) throws Exception {
        return DCReport.agentRun(p, "NETWORK", "CHANNELS", "EXCHANGES", "QUEUES");
    }

    @Test
    void collectsOverviewNodesExchangesAndQueues() throws Exception {
        DCReport r = run(config(PORT, "guest"));
        assertTrue(r.attr("version").matches("\\d+\\.\\d+.*"));
        // This is only a lower bound, while the eumq row below must show exactly 3.
        assertTrue(Integer.parseInt(r.attr("ready")) >= 3);
        Map<String, String> node = r.table("Nodes").get(0);
        assertTrue(node.get("Name").startsWith("rabbit@"));
        assertEquals("true", node.get("Running"));
        assertTrue(r.table("Exchanges").stream().anyMatch(e -> "amq.fanout".equals(e.get("Display name")) && "fanout".equals(e.get("Type"))));
        Map<String, String> q = r.table("Queues").stream().filter(e -> "eumq".equals(e.get("Display name"))).findFirst().orElseThrow();
        assertEquals("3", q.get("Ready"));
        // Name and Display name differ: the collector reports this queue under eumq_default.
        assertEquals("eumq_default", q.get("Name"));
        // Row 0 of the Network table is its header, so this checks the column names and their
        // order, not any connection.
        assertEquals(List.of("Peer Address", "Protocol", "Receive rate", "Send rate", "State"), r.rows("Network").get(0));
    }

    @Test
    void discoveryFilterKeepsMatchingQueuesAndRejectsABadFilter() throws Exception {
        Properties p = config(PORT, "guest");
        p.put("filterEnabled", "true");
        // QUEUE_NAME=^eum keeps only queues whose name starts with eum, so other is dropped while
        // exchanges stay unfiltered.
        p.put("DiscoveryFilterRegex", "QUEUE_NAME=^eum");
        DCReport r = run(p);
        assertEquals(List.of("eumq"), r.table("Queues").stream().map(q -> q.get("Display name")).toList());
        assertTrue(r.table("Exchanges").size() > 1);

        // An unbalanced parenthesis is not a valid pattern, and the run reports it by message key
        // instead of throwing.
        p.put("DiscoveryFilterRegex", "QUEUE_NAME=(");
        assertEquals("eum.discoveryfilter.invalid.regex", run(p).attr("custom_dc_error_message"));
    }

    @Test
    void wrongPasswordAndRefusedPort() throws Exception {
        DCReport r = run(config(PORT, "wrong"));
        // A wrong password is reported as the 401 message key with script_availability 0.
        assertEquals("eum.dc.openstack.errorcode.401", r.attr("custom_dc_error_message"));
        assertEquals("0", r.attr("script_availability"));

        int free;
        // Port 0 lets the system pick a free port, and closing the socket before the run leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        r = run(config(free, "guest"));
        // A refused connection gives script_availability 1 and the error code, unlike the login
        // failure above.
        assertEquals("1", r.attr("script_availability"));
        assertEquals("error", r.attr("custom_dc_error_code"));
    }
}
