/*
 * Runs the ADMP data collector from ObjectHolder against a JMX endpoint that start(port) opens
 * once for the class on a free port. The tests check that uptime, processors, memory and threads
 * are read from it. They also check that a wrong password gives the authentication message key.
 */
package com.calvodex.eum.ADMPMonitor.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The collector reads platform MBeans only: any JVM with remote JMX is its host. */
class ADMPEUMDataCollectorTest {

	static int port;
	static JmxStandIn jvm;

	@BeforeAll
	static void startJvm() throws Exception {
		port = freePort();
		jvm = start(port);
	}

	@AfterAll
	static void stopJvm() throws Exception {
		jvm.stop();
	}

	/**
	 * Adds the connection keys this collector reads on top of the shared config. Only the password
	 * changes between tests.
	 */
	static Properties admpConfig(int port, String password) {
		Properties p = config("ADMP", port);
		p.setProperty("hostname", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("username", USER);
		p.setProperty("password", password);
		return p;
	}

	@Test
	void collectsJvmData() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("ADMP").startDatacollection(admpConfig(port, PASSWORD)));
		assertNotEquals("-", root.getAttribute("Uptime"));
		assertTrue(Integer.parseInt(root.getAttribute("AvailableProcessors")) > 0);
		// Three rows: a header row and two memory rows, one of them Non-Heap Memory.
		assertEquals(3, table(root, "MemoryUsage").size());
		// Java 17 reports the non-heap maximum as -1 while metaspace is unbounded: no max, no free memory.
		if (java.lang.management.ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax() < 0) {
			// "-" is how the collector writes a value it cannot compute.
			assertEquals("-", cell(table(root, "MemoryUsage"), "Non-Heap Memory", "FreeMemory"));
			assertEquals("-", cell(table(root, "MemoryUsage"), "Non-Heap Memory", "MaxAllocatedMemory"));
		}
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
	}

	@Test
	void wrongPasswordIsAnAuthenticationError() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("ADMP").startDatacollection(admpConfig(port, "wrong")));
		assertEquals("am.webclient.discovery.host.authentication.text", root.getAttribute("custom_dc_error_message"));
	}
}
