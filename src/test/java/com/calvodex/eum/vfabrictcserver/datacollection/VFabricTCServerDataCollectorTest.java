/*
 * Starts a local JMX server once for the class and runs the VFabricTCServer collector against it.
 * A good login must yield the server attributes and the Tomcat, Spring and JVM tables. A bad
 * password must come back as an unavailable report carrying the authentication message, not as an
 * exception.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class VFabricTCServerDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		// The server and every config built in the tests share this one port.
		port = freePort();
		standIn = start(port, "tcserver");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsTomcatSpringAndJvmData() throws Exception {
		// The collector is looked up by its type name and handed the monitor config, and the XML
		// in its result is parsed for the checks.
		Element root = root(ObjectHolder.getDCInstance("VFabricTCServer").startDatacollection(config("VFabricTCServer", port)));
		assertTrue(root.getAttribute("version").startsWith("Apache Tomcat stand-in"));
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
		assertFalse(root.getAttribute("Uptime").isEmpty());
		assertEquals(2, table(root, "Throughput").size());
		assertEquals(2, table(root, "Web Modules").size());
		assertEquals(2, table(root, "Transaction Manager").size());
		assertEquals("0.00", cell(table(root, "Application Context"), "ctx", "Get Bean Average Execution Time"));
		assertEquals("1", cell(table(root, "Bean Factory"), "bf", "Singleton Beans Created"));
		assertTrue(table(root, "Heap Memory").size() > 1);
	}

	@Test
	void wrongPasswordIsReportedNotThrown() throws Exception {
		Properties bad = config("VFabricTCServer", port);
		// Only the password differs from the working config, so the error comes from
		// authentication alone.
		bad.setProperty("Password", "wrong");
		Element root = root(ObjectHolder.getDCInstance("VFabricTCServer").startDatacollection(bad));
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.host.authentication.text", root.getAttribute("custom_dc_error_message"));
	}
}
