/*
 * Tests the Hadoop collector in JMX mode for versions 2.x and 1.x, and in REST mode for 2.x.
 * NameNode and JobTracker/ResourceManager both point at one JmxStandIn, which serves JMX on one
 * free port and the /jmx servlet over HTTP on another. Both servers start once for the class and
 * stop after it, the HTTP one first. jmxConfig builds JMX-mode properties with the same host and
 * port for both roles and no credential keys.
 */
package com.calvodex.eum.hadoop.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** NameNode and ResourceManager/JobTracker on one stand-in: JMX, and the REST "/jmx" servlet over HTTP. */
class HadoopEUMDataCollectorTest {

	static int port;
	static int httpPort;
	static JmxStandIn standIn;
	static com.sun.net.httpserver.HttpServer http;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		httpPort = freePort();
		standIn = new JmxStandIn(port, null, null, "hadoop");
		// startHttp adds the HTTP side on its own port; REST mode reads from it, JMX mode from
		// port.
		http = standIn.startHttp(httpPort);
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		// stop(0) closes the HTTP server without waiting for open exchanges to finish.
		http.stop(0);
		standIn.stop();
	}

	static Properties jmxConfig(String version, int port) {
		Properties p = new Properties();
		p.setProperty("mt", "Hadoop");
		p.setProperty("ModeOfMonitoring", "JMX");
		p.setProperty("Version", version);
		p.setProperty("NameNodeHost", "127.0.0.1");
		p.setProperty("NameNodeJMXPort", String.valueOf(port));
		p.setProperty("NameNodeJNDIPath", "/jmxrmi");
		p.setProperty("JobTrackerHost", "127.0.0.1");
		p.setProperty("JobTrackerJMXPort", String.valueOf(port));
		p.setProperty("JNDIPath", "/jmxrmi");
		return p;
	}

	@Test
	void v2OverJmxWithoutCredentialKeys() throws Exception {
		// With Version 2.x the v2 tables are read: DataNode details keyed by host:port and
		// NodeManager details keyed by host.
		Element root = root(ObjectHolder.getDCInstance("Hadoop").startDatacollection(jmxConfig("2.x", port)));
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("2.10-standin", root.getAttribute("Version"));
		assertEquals("1", root.getAttribute("NumLiveDataNodes"));
		assertEquals("Live", cell(table(root, "v2 DataNode Details"), "127.0.0.1:9866", "Status"));
		assertEquals("RUNNING", cell(table(root, "NodeManager Details"), "127.0.0.1", "State"));
	}

	@Test
	void v1OverJmx() throws Exception {
		// The same JMX endpoint with Version 1.x yields the 1.x data instead: the JobTracker host,
		// TaskTracker details and queue details.
		Element root = root(ObjectHolder.getDCInstance("Hadoop").startDatacollection(jmxConfig("1.x", port)));
		assertEquals("127.0.0.1", root.getAttribute("JTHostName"));
		assertEquals("OK", cell(table(root, "TaskTracker Details"), "127.0.0.1", "Health"));
		assertEquals("running", cell(table(root, "Queue Details"), "default", "State"));
	}

	@Test
	void v2OverRest() throws Exception {
		// REST mode uses the web ports instead of JMX ports, with SSL off and SimpleAuth, which
		// takes only a user name for each role.
		Properties p = new Properties();
		p.setProperty("mt", "Hadoop");
		p.setProperty("ModeOfMonitoring", "RESTAPI");
		p.setProperty("Version", "2.x");
		p.setProperty("NameNodeHost", "127.0.0.1");
		p.setProperty("NameNodeWebPort", String.valueOf(httpPort));
		p.setProperty("NameNodeSSLEnabled", "no");
		p.setProperty("NameNodeWebAuthType", "SimpleAuth");
		p.setProperty("NameNodeUserName", "hdfs");
		p.setProperty("JobTrackerHost", "127.0.0.1");
		p.setProperty("JobTrackerWebPort", String.valueOf(httpPort));
		p.setProperty("JobTrackerSSLEnabled", "no");
		p.setProperty("JobTrackerWebAuthType", "SimpleAuth");
		p.setProperty("UserName", "yarn");
		Element root = root(ObjectHolder.getDCInstance("Hadoop").startDatacollection(p));
		assertEquals("0", root.getAttribute("script_availability"));
		List<List<String>> dataNodes = table(root, "v2 DataNode Details");
		assertEquals("Live", cell(dataNodes, "127.0.0.1:9866", "Status"));
		assertEquals("1", root.getAttribute("NumActiveNMs"));
		assertEquals("RUNNING", cell(table(root, "NodeManager Details"), "127.0.0.1", "State"));
	}

	@Test
	void refusedNameNodePortIsReported() throws Exception {
		// The NameNode port has nothing listening and JobTrackerHost is empty, so collection fails
		// with script_availability 1. The error message carries the two codes joined by a comma.
		Properties p = jmxConfig("2.x", freePort());
		p.setProperty("JobTrackerHost", "");
		Element root = root(ObjectHolder.getDCInstance("Hadoop").startDatacollection(p));
		assertEquals("1", root.getAttribute("script_availability"));
		assertEquals("7000,5101", root.getAttribute("custom_dc_error_message"));
	}
}
