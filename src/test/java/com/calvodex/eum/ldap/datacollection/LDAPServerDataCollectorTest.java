/*
 * Runs the LDAP collector and discovery from ObjectHolder against an UnboundID in-memory
 * directory. startServer fills it with a base entry and one user, then listens on a loopback port
 * the system chooses. config sets up a search that must find that user and compare its mail
 * attribute. The tests cover a good bind, an anonymous bind, a refused password, and discovery
 * before and after the listener stops. stopServer shuts the server after all tests; the discovery
 * test reopens the listener itself so that tests running later can still connect.
 */
package com.calvodex.eum.ldap.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LDAP monitor against UnboundID's in-memory directory server on localhost. */
class LDAPServerDataCollectorTest {

    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Extra bind credentials give a login that exists outside the directory tree.
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 makes the listener take a free port, which getListenPort reads later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The base entry is added before the entry beneath it, since the child needs an existing
        // parent.
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
                "sn: Doe", "mail: jdoe@example.com");
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    private static Hashtable<String, String> config(String password) {
        Hashtable<String, String> config = new Hashtable<>();
        config.put("mid", "101");
        config.put("mt", "LDAP");
        config.put("LDAP_Server", "127.0.0.1");
        // The port is read from the running server, so config only works after startServer.
        config.put("LDAP_Server_Port", "" + server.getListenPort());
        config.put("UserName", "cn=Directory Manager");
        config.put("Password", password);
        config.put("Is_Secured", "no");
        config.put("Timeout", "5");
        config.put("Search_Base", "dc=example,dc=com");
        config.put("Search_Filter", "(uid=jdoe)");
        config.put("Filter_Condition", "equals");
        config.put("Matching_Attribute", "mail");
        // This differs from the stored mail only in letter case, yet the first test expects
        // searchmatching success, so an equals match must ignore case.
        config.put("Search_Result", "JDOE@example.com");
        return config;
    }

    @Test
    void bindAndMatchingSearch() {
        String xml = (String) ObjectHolder.getDCInstance("LDAP").startDatacollection(config("secret")).get("xmlResponse");
        assertTrue(xml.contains(" availability=\"1\""), xml);
        assertTrue(xml.contains(" error_code=\"0\""), xml);
        assertTrue(xml.contains(" searchmatching=\"success\""), xml);
        assertTrue(xml.contains(" searchrowcount=\"1\""), xml);
        // The two timings only need to be digits, since their values vary from run to run.
        assertTrue(xml.matches("(?s).* logintime=\"\\d+\".* searchtime=\"\\d+\".*"), xml);
    }

    @Test
    void noUserNameBindsAnonymously() {
        Hashtable<String, String> config = config("secret");
        // With both credentials removed, the bind is anonymous, which the in-memory server
        // accepts.
        config.remove("UserName");
        config.remove("Password");
        String xml = (String) ObjectHolder.getDCInstance("LDAP").startDatacollection(config).get("xmlResponse");
        assertTrue(xml.contains(" availability=\"1\""), xml);
        assertTrue(xml.contains(" error_code=\"0\""), xml);
    }

    @Test
    void wrongPasswordIsUnavailable() {
        String xml = (String) ObjectHolder.getDCInstance("LDAP").startDatacollection(config("wrong")).get("xmlResponse");
        assertTrue(xml.contains(" availability=\"0\""), xml);
        assertTrue(xml.contains(" error_code=\"5201\""), xml);
    }

    @Test
    void discoveryIsThePortCheck() {
        Hashtable<String, String> config = config("secret");
        // Discovery only checks the port, so the open case passes, and after the listener stops it
        // fails with error_code 5309.
        HashMap open = ObjectHolder.getDiscoveryInstance("LDAP").discover(config);
        assertEquals("passed", open.get("authentication"));
        // shutDown(false) closes the listener but keeps the directory's entries, so startListening
        // can reopen it.
        server.shutDown(false);
        try {
            HashMap closed = ObjectHolder.getDiscoveryInstance("LDAP").discover(config);
            assertEquals("failed", closed.get("authentication"));
            assertEquals("5309", closed.get("error_code"));
        } finally {
            try {
                // Reopening in finally keeps the server up for tests that run after this one,
                // whatever the assertions did.
                server.startListening();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
