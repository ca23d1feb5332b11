/*
 * Starts the OpenStack profile of VirtHttpStandIn once, with credentials demo/pw, one image named
 * cirros and two guests built from it. The OpenStack collector from ObjectHolder then runs against
 * it with Keystone v3 settings. The local rows helper drops each table's header, so sizes count
 * data rows only. The success test checks every service table and then a second run with the same
 * settings, and the failure test checks the 401 message and an empty Instance table.
 */
package com.calvodex.eum.openstack.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;
import com.calvodex.eum.util.DCXml;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the OpenStack profile of the HTTP stand-in (Keystone v3, Nova, Glance, Neutron, Cinder v3). */
class OpenStackEUMDataCollectorTest {

    /**
     * Shared by both tests: started in start and stopped in stop.
     */
    static VirtHttpStandIn cloud;

    @BeforeAll
    static void start() throws Exception {
        cloud = new VirtHttpStandIn("openstack", 0).credentials("demo", "pw").start();
        // addImage returns the image's id, which both guests are created from. The Instance rows
        // later show its name, cirros, in column 4.
        String image = cloud.addImage("cirros");
        cloud.addGuest("vm1", image, true, 0);
        cloud.addGuest("vm2", image, false, 0);
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    static Properties config(String resourceId, String password) {
        Properties c = new Properties();
        c.put("resourceid", resourceId);
        c.put("baseAuthURL", "http://127.0.0.1:" + cloud.getPort() + "/");
        c.put("authVersion", "3");
        c.put("authURL", "http://127.0.0.1:" + cloud.getPort() + "/v3");
        c.put("tenantName", "demo");
        c.put("username", "demo");
        c.put("password", password);
        c.put("isProjectScopedToken", "true");
        c.put("isProxyRequired", "false");
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("OpenStack").startDatacollection(p));
    }

    static List<List<String>> rows(Element root, String table) {
        List<List<String>> all = DCXml.rows(root, table);
        // A table that is absent, as after a failed login, comes back empty and is returned as is,
        // since subList(1, 0) would throw.
        return all.isEmpty() ? all : all.subList(1, all.size());
    }

    @Test
    void collectsEveryServiceTable() throws Exception {
        Element root = run(config("1101", "pw"));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("", root.getAttribute("custom_dc_error_message"));
        assertEquals(6, rows(root, "Service").size());
        // Column 5 of every Service row must read "200", and the full table is shown on failure.
        assertTrue(rows(root, "Service").stream().allMatch(r -> "200".equals(r.get(5))), rows(root, "Service").toString());
        List<List<String>> instances = rows(root, "Instance");
        assertEquals(2, instances.size());
        assertTrue(instances.stream().allMatch(r -> "cirros".equals(r.get(4))));
        // The first column of a Hypervisors row is "1_" followed by its second column. For
        // example, a hypervisor in column 1 named "h" would be "1_h" in column 0.
        assertEquals("1_" + rows(root, "Hypervisors").get(0).get(1), rows(root, "Hypervisors").get(0).get(0));
        assertEquals(3, rows(root, "Compute Services").size());
        assertEquals("cirros", rows(root, "Image").get(0).get(1));
        assertEquals("true", rows(root, "Network Agents").get(0).get(3));
        assertEquals(2, rows(root, "Cinder Services").size());

        // the second run reuses the cached token
        root = run(config("1101", "pw"));
        // The second run must still see both guests.
        assertEquals(2, rows(root, "Instance").size());
    }

    @Test
    void wrongPasswordFailsAuthentication() throws Exception {
        Element root = run(config("1102", "bad"));
        // A rejected password surfaces as the 401 message key rather than as an exception.
        assertEquals("eum.dc.openstack.errorcode.401", root.getAttribute("custom_dc_error_message"));
        assertTrue(rows(root, "Instance").isEmpty());
    }
}
