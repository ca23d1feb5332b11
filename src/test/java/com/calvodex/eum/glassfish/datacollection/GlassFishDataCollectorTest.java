/*
 * Tests the GlassFish collector against a JMX server started once for the class on a free port. It
 * covers the success path, error codes for a wrong password, a refused port and an out-of-range
 * port, and, through an anonymous GFDataCollector subclass, the base class's helpers.
 * startDatacollection returns a map holding OperationStatus beside the response that root parses.
 */
package com.calvodex.eum.glassfish.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GlassFishDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "glassfish");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsAmxMetricsAndTables() throws Exception {
		// The map is kept as well as the parsed root, because OperationStatus lives in the map,
		// not in the XML.
		HashMap map = ObjectHolder.getDCInstance("GlassFish").startDatacollection(config("GlassFish", port));
		Element root = root(map);
		assertEquals("SUCCESS", map.get("OperationStatus"));
		assertEquals("1", root.getAttribute("availability"));
		assertTrue(root.getAttribute("ApplicationServerFullVersion").startsWith("GlassFish stand-in"));
		assertTrue(Long.parseLong(root.getAttribute("loadedclasscount")) > 1000);
		assertTrue(Long.parseLong(root.getAttribute("totalmemory")) > 0);
		assertTrue(Integer.parseInt(root.getAttribute("threadcount")) > 0);
		assertEquals("1", root.getAttribute("activeapplicationsdeployedcount"));
		List<List<String>> pools = table(root, "Threadpool");
		assertEquals(2, pools.size(), "the thread-pool aggregate row is dropped");
		assertNotNull(table(root, GFMetricConfig.WEBAPP_NODE));
		assertEquals("8", cell(table(root, GFMetricConfig.JDBC_NODE), "DerbyPool", "numconnfree"));
		assertFalse(table(root, "Garbage collector").isEmpty());
		assertTrue(Long.parseLong(root.getAttribute("totalRequests")) > 0);
	}

	@Test
	void wrongPasswordAndRefusedPortGiveErrorCodes() throws Exception {
		Properties bad = config("GlassFish", port);
		bad.setProperty("Password", "wrong");
		HashMap map = ObjectHolder.getDCInstance("GlassFish").startDatacollection(bad);
		assertEquals("FAILED", map.get("OperationStatus"));
		// A wrong password marks the operation FAILED and puts error_code 6203 in the document.
		assertEquals("6203", root(map).getAttribute("error_code"));

		// A second free port has nothing listening, so the connection is refused: availability 0
		// and script_availability 1.
		HashMap refused = ObjectHolder.getDCInstance("GlassFish").startDatacollection(config("GlassFish", freePort()));
		assertEquals("0", root(refused).getAttribute("availability"));
		assertEquals("1", root(refused).getAttribute("script_availability"));
	}

	/** The base's shared rules: Hashtable forwarded as Properties, response map, heap and thread data. */
	@Test
	void baseForwardsConnectsAndReadsHeapAndThreads() throws Exception {
		// The subclass overrides getData to call only the base helpers getHeapInfo, getThreadData
		// and getJVMData, which write into rootNode. Checked exceptions are wrapped so getData
		// keeps its signature.
		GFDataCollector base = new GFDataCollector() {
			@Override
			public void getData() {
				try {
					Object[] heap = getHeapInfo();
					rootNode.setAttribute("heapKind", heap[0].getClass().getSimpleName());
					getThreadData();
					getJVMData();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// The Properties are copied into a plain Hashtable, so collection starts from that type
		// instead of Properties.
		Hashtable<Object, Object> plain = new Hashtable<Object, Object>(config("GlassFish", port));
		Element root = root(base.startDatacollection(plain));
		// The first heap entry arrives as JMX open data, a CompositeDataSupport.
		assertEquals("CompositeDataSupport", root.getAttribute("heapKind"));
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
		assertEquals("0", root.getAttribute("DeadlockedThreadCount"));
		assertFalse(root.getAttribute("Uptime").isEmpty());
		assertTrue(Integer.parseInt(root.getAttribute("LoadedClassCount")) > 0);
		// A collector that has not run holds no document, so its response map is empty.
		assertTrue(new GFDataCollector().getReponseInMap().isEmpty(), "no document, no xmlResponse");
	}

	@Test
	void invalidConfigurationIs6207() throws Exception {
		Properties noPort = config("GlassFish", port);
		// 70000 is above the largest TCP port, 65535, so the configuration is rejected with 6207.
		noPort.setProperty("Port", "70000");
		assertEquals("6207", root(ObjectHolder.getDCInstance("GlassFish").startDatacollection(noPort)).getAttribute("error_code"));
	}
}
