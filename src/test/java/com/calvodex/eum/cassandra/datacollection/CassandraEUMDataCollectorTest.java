package com.calvodex.eum.cassandra.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static com.calvodex.eum.util.DCXml.agentRun;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.stubs.jmx.JmxStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class CassandraEUMDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "cassandra");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	/** The monitor as the central server sends it: its configuration and its five components. */
	static String uc(int port, String password) {
		StringBuilder components = new StringBuilder();
		for (String c : new String[] { "MetricsDetails", "KeySpaceDetails", "RequestDetails", "DatabaseDetails", "InternalDetails" }) {
			components.append("<COMPONENT name=\"").append(c).append("\" DefaultPollInterval=\"1\"/>");
		}
		return "<UC mid=\"1001\" mt=\"Cassandra\" locid=\"1\" pollinterval=\"60\" dctimeout=\"60\" ut=\"1\"><Cassandra hostname=\"127.0.0.1\" port=\""
				+ port + "\" resourceid=\"1001\" authreq=\"Yes\" username=\"" + USER + "\" password=\"" + password + "\"/><DCCOMPONENTS>"
				+ components + "</DCCOMPONENTS></UC>";
	}

	@Test
	void collectsStorageServiceAndJvmData() throws Exception {
		Element root = agentRun(uc(port, PASSWORD));
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("", root.getAttribute("custom_dc_error_code"));
		assertEquals("standin", cell(table(root, "KeySpace"), "standin", "Name"));
		assertEquals("3.11-standin", root.getAttribute("ReleaseVersion"));
		assertEquals("NORMAL", root.getAttribute("OperationMode"));
		assertEquals("[127.0.0.1]", root.getAttribute("LiveNodes"));
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
	}

	@Test
	void wrongPasswordFails() throws Exception {
		Element root = agentRun(uc(port, "wrong"));
		assertEquals("error", root.getAttribute("custom_dc_error_code"));
		assertEquals("12051", root.getAttribute("error_code"));
	}
}
