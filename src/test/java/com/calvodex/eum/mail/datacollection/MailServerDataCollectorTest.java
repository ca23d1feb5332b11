/*
 * Drives the MAIL collector from ObjectHolder against a GreenMail server started once for the
 * class: a message goes out over SMTP and is fetched back over POP3 or IMAP, depending on
 * fetchType. Each test builds its settings through config, which reads the live ports from the
 * shared GreenMail, so config only works after startServer has run. The collector returns a
 * HashMap of string values. Tests check availability, response times and error codes, and pass the
 * whole map as the failure message so a failing run shows everything it returned.
 */
package com.calvodex.eum.mail.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mail monitor (SMTP send, then POP3 or IMAP fetch) against GreenMail on localhost. */
class MailServerDataCollectorTest {

    /**
     * Shared by every test. It is set in startServer and stopped in stopServer, and config reads
     * its ports, so it must be started before any config call.
     */
    private static GreenMail greenMail;

    @BeforeAll
    static void startServer() {
        // dynamicPort keeps the SMTP, POP3 and IMAP setups but lets each bind a free port, which
        // is why config asks the running servers for their ports instead of using fixed numbers.
        ServerSetup[] setups = ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP);
        greenMail = new GreenMail(setups);
        greenMail.start();
        // The mailbox address is config's toAddress, so the sent message lands here. The login
        // "monitor" with "secret" is what config's fsUserName and the correct fsPassword must
        // match.
        greenMail.setUser("monitor@localhost", "monitor", "secret");
    }

    @AfterAll
    static void stopServer() {
        greenMail.stop();
    }

    /**
     * Only fetchType and the fetch password vary between calls; tests that need other values
     * overwrite keys in the returned table.
     */
    private static Hashtable<String, String> config(String fetchType, String fsPassword) {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("mid", "202");
        config.put("mt", "MAIL");
        config.put("a", "127.0.0.1");
        config.put("port", "" + greenMail.getSmtp().getPort());
        config.put("sslEnabled", "no");
        config.put("authRequired", "no");
        config.put("fromAddress", "agent@localhost");
        config.put("toAddress", "monitor@localhost");
        config.put("timeout", "10");
        config.put("fetchEnabled", "yes");
        config.put("fetchType", fetchType);
        config.put("fsHost", "127.0.0.1");
        // Fetch type "1" selects the POP3 port and any other value the IMAP port. For example,
        // config("2", …) puts the IMAP server's port under fsport.
        config.put("fsport", "" + ("1".equals(fetchType) ? greenMail.getPop3() : greenMail.getImap()).getPort());
        config.put("fsSSLEnabled", "no");
        config.put("fsTLSEnabled", "no");
        config.put("fsUserName", "monitor");
        config.put("fsPassword", fsPassword);
        return config;
    }

    @Test
    void sendThenFetchOverPop3() {
        HashMap result = ObjectHolder.getDCInstance("MAIL").startDatacollection(config("1", "secret"));
        assertEquals("1", result.get("availability"), result.toString());
        // Response times come back as strings and must parse as longs of zero or more. A missing
        // key makes the cast yield null and parseLong throw, failing the test.
        assertTrue(Long.parseLong((String) result.get("smtpRespTime")) >= 0, result.toString());
        assertTrue(Long.parseLong((String) result.get("popRespTime")) >= 0, result.toString());
    }

    @Test
    void sendThenFetchOverImap() {
        HashMap result = ObjectHolder.getDCInstance("MAIL").startDatacollection(config("2", "secret"));
        assertEquals("1", result.get("availability"), result.toString());
        assertTrue(Long.parseLong((String) result.get("imapRespTime")) >= 0, result.toString());
        // Error code "0" accompanies a successful send and fetch.
        assertEquals("0", result.get("error_code"), result.toString());
    }

    @Test
    void wrongFetchPasswordIsAnAuthenticationError() {
        // With the wrong fetch password the SMTP step still has a working server, so the expected
        // 5502 is tied to the fetch login. The same code is expected for POP3 here and IMAP below.
        HashMap pop = ObjectHolder.getDCInstance("MAIL").startDatacollection(config("1", "wrong"));
        assertEquals("0", pop.get("availability"), pop.toString());
        assertEquals("5502", pop.get("error_code"), pop.toString());
        HashMap imap = ObjectHolder.getDCInstance("MAIL").startDatacollection(config("2", "wrong"));
        assertEquals("5502", imap.get("error_code"), imap.toString());
    }

    @Test
    void smtpRefusedAndUnknownType() {
        Hashtable<String, String> config = config("1", "secret");
        // The SMTP port is pointed at port 1, where the connection is expected to be refused,
        // giving availability "0" and error 5309.
        config.put("port", "1");
        HashMap result = ObjectHolder.getDCInstance("MAIL").startDatacollection(config);
        assertEquals("0", result.get("availability"), result.toString());
        assertEquals("5309", result.get("error_code"), result.toString());
        config.put("mt", "OTHER");
        // With mt changed to "OTHER", a freshly built collector returns an empty map, so the
        // collector only acts on the MAIL monitor type.
        assertTrue(new MailServerDataCollector().startDatacollection(config).isEmpty());
    }
}
