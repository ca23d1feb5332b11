/*
 * Starts two loopback UDP sockets once. responder is served by a daemon thread that answers each
 * datagram with "PONG " plus its text, and silent is never read. Tests run the UDPPort collector
 * with command PING and a bracketed list of search strings. They expect success when the reply
 * holds the strings, a timeout against silent, and a failedString naming a string the reply lacks.
 * stopResponder closes both sockets, which also ends the thread's blocking receive.
 */
package com.calvodex.eum.port.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** UDP port monitor against a UDP responder on localhost that answers "PONG <request>". */
class UDPPortDataCollectorTest {

    private static DatagramSocket responder;
    /**
     * Bound but never read, so requests sent to it get no reply and the collector times out.
     */
    private static DatagramSocket silent;

    @BeforeAll
    static void startResponder() throws Exception {
        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // One buffer is reused for every request; getLength bounds the text read from it, so
        // leftovers from a longer earlier datagram are ignored.
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!responder.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    responder.receive(request);
                    // A "PING" request yields "PONG PING", which is exactly the search string the
                    // first test expects.
                    byte[] reply = ("PONG " + new String(request.getData(), 0, request.getLength())).getBytes();
                    responder.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    // Closing the socket makes receive throw, and returning here ends the loop.
                    return;
                }
            }
        });
        // As a daemon the thread cannot keep the JVM alive if a test run stops without closing the
        // socket.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void stopResponder() {
        responder.close();
        silent.close();
    }

    private static Hashtable<String, String> config(int port, String search) {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("resourceid", "303");
        config.put("host", "127.0.0.1");
        config.put("port", "" + port);
        // A timeout of "1" keeps the silent case short.
        config.put("timeout", "1");
        config.put("command", "PING");
        config.put("search", search);
        return config;
    }

    @Test
    void replyHoldsTheExpectedString() {
        HashMap result = ObjectHolder.getDCInstance("UDPPort").startDatacollection(config(responder.getLocalPort(), "[\"PONG PING\"]"));
        String xml = (String) result.get("xmlResponse");
        assertTrue(xml.contains("script_availability=\"0\""), xml);
        assertTrue(xml.matches("(?s).*script_responsetime=\"\\d+\".*"), xml);
    }

    @Test
    void noReplyIsATimeout() {
        String xml = (String) ObjectHolder.getDCInstance("UDPPort").startDatacollection(config(silent.getLocalPort(), "[\"PONG\"]")).get("xmlResponse");
        assertTrue(xml.contains("script_availability=\"1\""), xml);
        // On timeout the response time is reported as -1, together with the read-timeout message
        // key.
        assertTrue(xml.contains("script_responsetime=\"-1\""), xml);
        assertTrue(xml.contains("am.webclient.udp.read.timeout.error"), xml);
    }

    @Test
    void missingStringFailsButDiscoveryPasses() {
        Hashtable<String, String> config = config(responder.getLocalPort(), "[\"PONG\", \"ABSENT\"]");
        HashMap result = ObjectHolder.getDCInstance("UDPPort").startDatacollection(config);
        // The reply "PONG PING" contains "PONG" but not "ABSENT", so the collector names "ABSENT"
        // as the failed string.
        assertEquals("ABSENT", result.get("failedString"));
        assertTrue(((String) result.get("xmlResponse")).contains("script_availability=\"1\""));
        // Discovery with the same settings still passes, so it does not fail on the missing search
        // string.
        assertEquals("passed", ObjectHolder.getDiscoveryInstance("UDPPort").discover(config).get("authentication"));
    }
}
