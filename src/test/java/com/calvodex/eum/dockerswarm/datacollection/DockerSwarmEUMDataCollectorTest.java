package com.calvodex.eum.dockerswarm.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static com.calvodex.eum.util.DCXml.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.VirtHttpStandIn;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Runs against the Docker Engine profile of the HTTP stand-in, made a swarm manager. */
class DockerSwarmEUMDataCollectorTest {

    static Properties config(int port, String password) {
        Properties c = new Properties();
        c.put("resourceid", "1001");
        c.put("HostName", "127.0.0.1");
        c.put("Port", String.valueOf(port));
        // Unlike the Docker host collector, this one takes its credentials under the UserName and
        // Password keys.
        c.put("UserName", "docker");
        c.put("Password", password);
        c.put("isSSLEnabled", "false");
        return c;
    }

    static Element run(Properties p) throws Exception {
        return root(ObjectHolder.getDCInstance("DockerSwarm").startDatacollection(p));
    }

    @Test
    void collectsNodesContainersServicesAndSettings() throws Exception {
        // Each test owns its engine, so the swarm mode enabled here cannot leak into the
        // plain-engine test.
        VirtHttpStandIn engine = new VirtHttpStandIn("docker", 0).credentials("docker", "pw").enableSwarm().start();
        try {
            engine.addGuest("web.1", "nginx:1.25", true, 0);
            engine.addGuest("job.1", "busybox", false, 1);
            engine.addSwarmService("web", "nginx:1.25", 3);
            Element root = run(config(engine.getPort(), "pw"));
            assertEquals("0", root.getAttribute("script_availability"));
            assertEquals("1", root.getAttribute("TotalNodes"));
            assertEquals("1", root.getAttribute("TotalManagers"));
            assertEquals("2", root.getAttribute("TotalContainers"));
            assertEquals("1", root.getAttribute("TotalRunningContainers"));
            assertEquals("default", root.getAttribute("ConfigSwarmName"));
            assertEquals("4789", root.getAttribute("DataPathPort"));

            List<List<String>> nodes = rows(root, "DockerSwarmNodeTable");
            // Every row width is tied to a DockerSwarmUtil display-name array, so a column added
            // there must appear in each row.
            assertEquals(DockerSwarmUtil.DS_NODE_DISPLAYNAME.length, nodes.get(1).size());
            assertEquals("manager(Leader)", nodes.get(1).get(1));
            List<List<String>> services = rows(root, "DockerSwarmServiceTable");
            assertEquals(DockerSwarmUtil.DS_SERVICE_DISPLAYNAME.length, services.get(1).size());
            assertEquals(engine.getPort() + ":80/TCP", services.get(1).get(6));
            assertEquals("0", services.get(1).get(9));
            assertEquals(DockerSwarmUtil.DS_CONTAINER_DISPLAYNAME.length, rows(root, "DockerSwarmContainerTable").get(1).size());

            Properties c = config(engine.getPort(), "pw");
            // Same filter syntax as the Docker host collector: keeping only running containers
            // drops TotalContainers from 2 to 1.
            c.put("DiscoveryFilterRegex", "CONTAINER_STATE=running");
            root = run(c);
            assertEquals("1", root.getAttribute("TotalContainers"));
        } finally {
            engine.stop();
        }
    }

    @Test
    void plainEngineAndWrongPasswordAreRejected() throws Exception {
        VirtHttpStandIn engine = new VirtHttpStandIn("docker", 0).credentials("docker", "pw").start();
        try {
            Element root = run(config(engine.getPort(), "pw"));
            // Without swarm mode, collection is reported down with a non-empty health message and
            // no TotalNodes attribute; DOM getAttribute returns an empty string for an absent
            // attribute.
            assertEquals("1", root.getAttribute("script_availability"));
            assertTrue(root.getAttribute("script_health_message").length() > 0);
            assertEquals("", root.getAttribute("TotalNodes"));

            // A wrong password gives availability 0 with script_health 1, the opposite pairing
            // from the plain-engine case above.
            root = run(config(engine.getPort(), "bad"));
            assertEquals("0", root.getAttribute("script_availability"));
            assertEquals("1", root.getAttribute("script_health"));
        } finally {
            engine.stop();
        }
    }
}
