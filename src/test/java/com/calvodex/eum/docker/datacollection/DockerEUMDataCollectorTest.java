package com.calvodex.eum.docker.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the Docker Engine profile of the HTTP stand-in, holding a running and a crashed container. */
class DockerEUMDataCollectorTest {

    static VirtHttpStandIn engine;
    static String web;
    static String batch;

    @BeforeAll
    static void start() throws Exception {
        engine = new VirtHttpStandIn("docker", 0).credentials("docker", "pw").start();
        // addGuest returns the identifier that the tests later use as resourcename, look for in
        // the child XML, and pass to doAction and engine.guest.
        web = engine.addGuest("web", "nginx:1.25", true, 0);
        // false creates the container stopped, with exit code 3; this produces the Crashed count
        // of 1 and the "Exited (3)" message.
        batch = engine.addGuest("batch", "busybox", false, 3);
    }

    @AfterAll
    static void stop() {
        engine.stop();
    }

    static Properties config(int port, String password) {
        Properties c = new Properties();
        c.put("resourceid", "1701");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        c.put("username", "docker");
        c.put("password", password);
        c.put("isSSLEnabled", "false");
        c.put("isProxyEnabled", "false");
        c.put("isCertificateEnabled", "false");
        return c;
    }

    static Element run(String mt, Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance(mt).startDatacollection(p));
    }

    @Test
    void hostCollectsInfoVersionCountsAndContainers() throws Exception {
        Properties c = config(engine.getPort(), "pw");
        // With AddContainers set, the result map also carries xmlResponse and
        // availableChildResourceName, which the test reads straight from the map rather than
        // through DCXml.root.
        c.put("AddContainers", "2");
        HashMap res = ObjectHolder.getDCInstance("Docker").startDatacollection(c);
        Element root = root(res);
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("2", root.getAttribute("Containers"));
        assertEquals("1.41", root.getAttribute("ApiVersion"));
        assertEquals("1", root.getAttribute("Running"));
        assertEquals("1", root.getAttribute("Crashed"));
        // The message begins with the container name with a leading slash, followed by its status
        // and exit code.
        assertTrue(root.getAttribute("CrashedContainersErrorMessage").startsWith("/batch : Exited (3)"));
        String xml = (String) res.get("xmlResponse");
        assertTrue(xml.contains("Docker Container") && xml.contains(web) && xml.contains(batch), xml);
        // Only web, the running container, is checked in the available child list, where it
        // appears wrapped in single quotes.
        assertTrue(((String) res.get("availableChildResourceName")).contains("'" + web + "'"));
    }

    @Test
    void discoveryFilterKeepsMatchingContainersOnly() throws Exception {
        Properties c = config(engine.getPort(), "pw");
        c.put("AddContainers", "3");
        // The filter has the form ATTRIBUTE=value; CONTAINER_STATE=running keeps web and drops the
        // exited batch.
        c.put("DiscoveryFilterRegex", "CONTAINER_STATE=running");
        String xml = (String) ObjectHolder.getDCInstance("Docker").startDatacollection(c).get("xmlResponse");
        assertTrue(xml.contains(web) && !xml.contains(batch), xml);

        // The same properties object is reused, so AddContainers stays at 3; an unknown attribute
        // name yields a script_message key instead of a filtered list.
        c.put("DiscoveryFilterRegex", "CONTAINER_COLOUR=red");
        Element root = run("Docker", c);
        assertEquals("eum.discoveryfilter.invalid.attribute", root.getAttribute("script_message"));
    }

    @Test
    void wrongPasswordAndRefusedPortReportFailure() throws Exception {
        // Against a live engine, a wrong password still gives availability 0, with the 401 reason
        // carried in script_message; the refused port below gives 1 instead.
        Element root = run("Docker", config(engine.getPort(), "bad"));
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("eum.dc.openstack.errorcode.401", root.getAttribute("script_message"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));

        int closed;
        // Binding and closing an ephemeral port leaves a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        root = run("Docker", config(closed, "pw"));
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("error", root.getAttribute("custom_dc_error_code"));
    }

    @Test
    void containerCollectsInspectAndStats() throws Exception {
        Properties c = config(engine.getPort(), "pw");
        c.put("resourcename", web);
        Element root = run("DockerContainer", c);
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("Running", root.getAttribute("State"));
        assertEquals("nginx:1.25", root.getAttribute("Image"));
        // usage and rx_bytes come from the container stats and are only checked to be positive,
        // not exact.
        assertTrue(Long.parseLong(root.getAttribute("usage")) > 0);
        assertTrue(Long.parseLong(root.getAttribute("rx_bytes")) > 0);
        // ProcessorCount is expected to equal the test JVM's processor count, so the value is
        // computed at run time.
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), root.getAttribute("ProcessorCount"));
        assertFalse(root.getAttribute("Block_Total").isEmpty());
    }

    @Test
    void exitedContainerIsDown() throws Exception {
        Properties c = config(engine.getPort(), "pw");
        c.put("resourcename", batch);
        Element root = run("DockerContainer", c);
        // The exited batch container is reported down, with the state Exited and the exit code 3
        // given at setup.
        assertEquals("1", root.getAttribute("script_availability"));
        assertEquals("Exited", root.getAttribute("State"));
        assertEquals("3", root.getAttribute("ExitCode"));
    }

    @Test
    void listAndActions() {
        Properties c = config(engine.getPort(), "pw");
        // With false, only running containers are listed: one row, with the name in column 1 and
        // the state in column 5.
        JSONArray running = DockerUtil.getContainersList(c, false);
        assertEquals(1, running.length());
        assertEquals("web", running.getJSONArray(0).getString(1));
        assertEquals("Running", running.getJSONArray(0).getString(5));

        // Starting a container that is already running returns UNCHANGED; an actual state change
        // returns the SUCESSS string.
        assertEquals("UNCHANGED", DockerUtil.doAction(web, c, "start"));
        assertEquals("SUCESSS", DockerUtil.doAction(web, c, "stop"));
        assertFalse(engine.guest(web).running);
        assertEquals("SUCESSS", DockerUtil.doAction(web, c, "start"));
        assertTrue(engine.guest(web).running);
        // With true and an empty list, stopped containers are included too, so both containers are
        // returned.
        assertEquals(2, DockerUtil.getContainersList(c, true, new ArrayList<>(List.of())).length());
        // Checks that none of the helper calls left an Error entry in the shared properties.
        assertNull(c.get("Error"));
    }
}
