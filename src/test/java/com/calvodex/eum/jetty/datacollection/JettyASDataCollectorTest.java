/*
 * Runs the JettyAS collector from ObjectHolder against a JmxStandIn started with the jetty profile
 * on a free port. The StandInFixture helpers build the settings, parse the XML and look up table
 * cells. One test checks version, thread pool, web app and heap values; the other points at a port
 * where no server runs.
 */
package com.calvodex.eum.jetty.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.resin.datacollection.ResinASDataCollector;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class JettyASDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "jetty");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsThreadPoolSessionsAndMemory() throws Exception {
		Properties p = config("JettyAS", port);
		// A distinct resourceid lets the test find this monitor's entry in
		// ResinASDataCollector.oldData afterwards.
		p.setProperty("resourceid", "2002");
		Element root = root(ObjectHolder.getDCInstance("JettyAS").startDatacollection(p));
		assertEquals("9", root.getAttribute("JettyVersion"));
		assertEquals("STARTED", cell(table(root, "ThreadPool Details"), "qtp-standin", "State"));
		assertEquals("0", cell(table(root, "WebApps"), "standin", "SessionActiveCount"));
		assertNotNull(cell(table(root, "HeapMemory Details"), "Heap Memory", "UsedMemory"));
		// the CPU baseline is kept under the monitor's own resourceid
		assertTrue(ResinASDataCollector.oldData.containsKey("2002"));
	}

	@Test
	void refusedPortIsUnableToConnect() throws Exception {
		// A second freePort call gives a port the JmxStandIn isn't listening on, so the connection
		// fails and availability is 1.
		Element root = root(ObjectHolder.getDCInstance("JettyAS").startDatacollection(config("JettyAS", freePort())));
		assertEquals("1", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.rmiservererror.message", root.getAttribute("custom_dc_error_message"));
	}
}
