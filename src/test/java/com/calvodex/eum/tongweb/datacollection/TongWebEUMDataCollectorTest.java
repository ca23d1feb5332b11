package com.calvodex.eum.tongweb.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class TongWebEUMDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "tongweb");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	static Properties tongWebConfig(int port) {
		Properties p = config("TongWeb", port);
		p.setProperty("jndiurl", "jmxrmi");
		return p;
	}

	@Test
	void collectsTongWebTables() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("TongWeb").startDatacollection(tongWebConfig(port)));
		assertEquals("0", root.getAttribute("script_availability"));
		// The size counts the header row too, so 2 means one header and one data row.
		assertEquals(2, table(root, "ThreadPoolDetails").size());
		assertEquals(2, table(root, "GlobalRequestProcessor").size());
		// get(1) is the first data row after the header, and its index 1 is the second column.
		assertEquals("STARTED", table(root, "WebModuleDetails").get(1).get(1));
		assertFalse(table(root, "MemoryPoolDetails").isEmpty());
	}

	@Test
	void wrongPasswordFails() throws Exception {
		Properties bad = tongWebConfig(port);
		bad.setProperty("Password", "wrong");
		Element root = root(ObjectHolder.getDCInstance("TongWeb").startDatacollection(bad));
		// Unlike the Resin collector, a failed login here reports script_availability 1 and a
		// script_message that begins with Authentication failed.
		assertEquals("1", root.getAttribute("script_availability"));
		assertTrue(root.getAttribute("script_message").startsWith("Authentication failed"));
	}
}
