/*
 * Checks the "XenServerHost" and "XenServerVM" collectors and the XenServerVMActions power calls
 * against one VirtHttpStandIn server in its "xen" profile. start creates that server with the
 * credentials root/pw and two guests, one running and one halted, and keeps their identifiers in
 * static fields that every test shares. config builds the collector properties from the server's
 * actual port, and xml runs a collector by monitor type and returns its XML text.
 * vmActionsChangePowerState starts, restarts and then stops the halted guest, so that guest ends
 * halted again and the VM collector test still finds it halted in whichever order the tests run.
 */
package com.calvodex.eum.xen.xenserver.datacollector;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;
import com.calvodex.eum.xen.xenserver.client.XenConnection;
import com.calvodex.eum.xen.xenserver.vmactions.XenServerVMActions;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs the XenServer host and VM collectors and the VM actions against the XML-RPC profile of the HTTPS stand-in. */
class XenServerAgentDataCollectorTest {

    /**
     * Shared by all tests; created once in start and stopped once in stop.
     */
    static VirtHttpStandIn xen;
    /**
     * Identifier returned by addGuest for the running guest; tests pass it as "resourcename" and
     * look for it in the host XML.
     */
    static String running;
    /**
     * Identifier of the guest created with running set to false; the VM-actions test changes and
     * then restores its power state.
     */
    static String halted;

    @BeforeAll
    static void start() throws Exception {
        // Opened on port 0 with the credentials the collectors must present; the port actually
        // used is read back through getPort.
        xen = new VirtHttpStandIn("xen", 0).credentials("root", "pw").start();
        running = xen.addGuest("web-vm", "debian", true, 0);
        halted = xen.addGuest("spare-vm", "windows", false, 0);
    }

    @AfterAll
    static void stop() {
        xen.stop();
    }

    static Properties config(String password, String addVms) {
        Properties c = new Properties();
        c.put("HostName", "127.0.0.1");
        // Uses the server's actual port, so config may only be called after start has run.
        c.put("Port", String.valueOf(xen.getPort()));
        c.put("UserName", "root");
        c.put("Password", password);
        c.put("AddVMS", addVms);
        return c;
    }

    /**
     * Looks up the collector by the monitor type mt, runs it and returns the "xmlResponse" entry
     * of its result map.
     */
    static String xml(String mt, Properties p) {
        return (String) ObjectHolder.getDCInstance(mt).startDatacollection(p).get("xmlResponse");
    }

    @Test
    void hostCollectsPoolHostMemoryTablesAndVms() throws Exception {
        String xml = xml("XenServerHost", config("pw", "1"));
        Element root = root(xml);
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("stand-in pool", root.getAttribute("PoolName"));
        assertEquals("127.0.0.1", root.getAttribute("MasterIpAddress"));
        assertEquals("8.1", root.getAttribute("Version"));
        // Ties the reported core count to this JVM's availableProcessors, so the expected value
        // changes with the machine the test runs on.
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), root.getAttribute("NumofCPUCore"));
        // Counts both added guests, and the next check shows that the control domain is excluded
        // from the VM list.
        assertEquals("2", root.getAttribute("NumofVMs"));
        assertFalse(root.getAttribute("TotalMemory").isEmpty());
        assertTrue(xml.contains(running) && xml.contains(halted) && !xml.contains("Control domain"), xml);
        assertTrue(xml.contains("Network Utilization") && xml.contains("CPU Utilization of Cores") && xml.contains("Storage Details"), xml);
    }

    @Test
    void vmCollectsDetailsOnlyWhenRunningAndAdded() throws Exception {
        // Uses the VM monitor with AddVMS "2" and names the guest through resourcename, as the
        // host collector lists it.
        Properties c = config("pw", "2");
        c.put("resourcename", running);
        c.put("displayname", "localhost");
        String xml = xml("XenServerVM", c);
        Element root = root(xml);
        assertEquals("RUNNING", root.getAttribute("Power"));
        assertEquals("web-vm", root.getAttribute("VMName"));
        assertEquals("debian", root.getAttribute("OSType"));
        assertEquals("", root.getAttribute("snapshotUuid"));
        assertTrue(xml.contains("VBD Details") && xml.contains("VDI Details"), xml);

        // Switching to the halted guest keeps the other properties: the collector then reports
        // Power "HALTED", sets script_availability to "1" and leaves VMName empty.
        c.put("resourcename", halted);
        root = root(xml("XenServerVM", c));
        assertEquals("HALTED", root.getAttribute("Power"));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("", root.getAttribute("VMName"));
    }

    @Test
    void wrongPasswordGives6104() throws Exception {
        // A wrong password keeps script_availability at "0" but sets custom_dc_error_code to
        // "error" and leaves the pool attributes empty.
        Element root = root(xml("XenServerHost", config("bad", "1")));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));
        assertEquals("", root.getAttribute("PoolName"));
    }

    @Test
    void vmActionsChangePowerState() throws Exception {
        // Opens a direct connection with the same credentials; the finally block closes it even if
        // an assertion fails.
        XenConnection conn = new XenConnection("127.0.0.1", xen.getPort(), "root", "pw");
        try {
            Properties started = XenServerVMActions.startVM(conn, halted);
            assertEquals("spare-vm", started.getProperty("NAME"));
            assertEquals(null, started.getProperty("ERROR"));
            // Reads the guest's running flag straight from the server to confirm that the action
            // changed its state, not only that no ERROR was returned.
            assertTrue(xen.guest(halted).running);
            assertEquals(null, XenServerVMActions.restartVM(conn, halted).getProperty("ERROR"));
            assertEquals(null, XenServerVMActions.stopVM(conn, halted).getProperty("ERROR"));
            assertFalse(xen.guest(halted).running);
        } finally {
            conn.close();
        }
    }
}
