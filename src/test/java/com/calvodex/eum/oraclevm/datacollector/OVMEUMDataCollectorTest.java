/*
 * Starts the ovm profile of VirtHttpStandIn with admin/pw and two guests, one added as running and
 * one as stopped. Their ids and the host id are kept in static fields that the tests pass as
 * resourcename. Both the OVMServer and OVMVirtualMachine collectors come from ObjectHolder. Tests
 * read attributes from the parsed root, and for nested tables or the VM list they search the raw
 * xmlResponse text of a second run.
 */
package com.calvodex.eum.oraclevm.datacollector;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs the Oracle VM server and virtual machine collectors against the OVM Manager profile of the HTTPS stand-in. */
class OVMEUMDataCollectorTest {

    /**
     * Shared by all tests; the three id fields below come from it in start.
     */
    static VirtHttpStandIn manager;
    static String running;
    static String stopped;
    static String serverId;

    @BeforeAll
    static void start() throws Exception {
        manager = new VirtHttpStandIn("ovm", 0).credentials("admin", "pw").start();
        // addGuest returns the new guest's id, which the VM tests use as resourcename.
        running = manager.addGuest("app-vm", "LINUX", true, 0);
        stopped = manager.addGuest("old-vm", "WINDOWS", false, 0);
        serverId = manager.hostId;
    }

    @AfterAll
    static void stop() {
        manager.stop();
    }

    static Properties config(String resource, String password) {
        Properties c = new Properties();
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(manager.getPort()));
        c.put("UserName", "admin");
        c.put("Password", password);
        c.put("resourcename", resource);
        // AddVMS "1" makes the server run also report its guests, which is why its text must
        // contain both VM ids under OVMVirtualMachine.
        c.put("AddVMS", "1");
        return c;
    }

    static Element run(String mt, Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance(mt).startDatacollection(p));
    }

    @Test
    void serverCollectsConfigStatsTablesAndVms() throws Exception {
        Element root = run("OVMServer", config(serverId, "pw"));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("RUNNING", root.getAttribute("Status"));
        assertEquals("127.0.0.1", root.getAttribute("IPAddress"));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), root.getAttribute("CPUCount"));
        assertEquals("1", root.getAttribute("CPUSockets"));
        assertTrue(Long.parseLong(root.getAttribute("rx_bytes")) > 0);
        assertEquals("Domain-0", root.getAttribute("domainName"));
        // A second run gives the raw XML text, so nested sections and ids can be found by
        // substring search.
        String text = (String) ObjectHolder.getDCInstance("OVMServer").startDatacollection(config(serverId, "pw")).get("xmlResponse");
        assertTrue(text.contains("OVMVirtualMachine") && text.contains(running) && text.contains(stopped), text);
        assertTrue(text.contains("DiskDetails") && text.contains("NetworkIntf"), text);
    }

    @Test
    void virtualMachineCollectsConfigStatsAndTables() throws Exception {
        Element root = run("OVMVirtualMachine", config(running, "pw"));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("127.0.0.1", root.getAttribute("IPAddress"));
        assertTrue(Double.parseDouble(root.getAttribute("MemUtil")) > 0);
        String text = (String) ObjectHolder.getDCInstance("OVMVirtualMachine").startDatacollection(config(running, "pw")).get("xmlResponse");
        assertTrue(text.contains("DiskDetails") && text.contains("NetworkInterface"), text);

        // The stopped guest is expected to fail with script_availability "1" and a message naming
        // its STOPPED state.
        root = run("OVMVirtualMachine", config(stopped, "pw"));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("Virtual Machine is in STOPPED state", root.getAttribute("script_message"));
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        // A wrong password gives availability "1", some non-empty message and no Status attribute,
        // which getAttribute shows as "".
        Element root = run("OVMServer", config(serverId, "bad"));
        assertEquals("1", root.getAttribute("script_availability"));
        assertTrue(root.getAttribute("script_message").length() > 0);
        assertEquals("", root.getAttribute("Status"));
    }
}
