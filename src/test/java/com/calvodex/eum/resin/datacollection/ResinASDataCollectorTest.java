package com.calvodex.eum.resin.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ResinASDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "resin");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsResinAndJvmData() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("ResinAS").startDatacollection(config("ResinAS", port)));
		assertEquals("ACTIVE", root.getAttribute("ResinState"));
		assertTrue(Integer.parseInt(root.getAttribute("ResinThreadCount")) > 0);
		assertEquals("256", root.getAttribute("ThreadMax"));
		assertNotEquals("-", root.getAttribute("Uptime"));
		// cell finds the row whose first cell is the context path and returns its State column; it
		// returns null when no row matches.
		assertEquals("ACTIVE", cell(table(root, "WebApps"), "/standin", "State"));
		assertEquals("8", cell(table(root, "ConnectionPool Details"), "name=jdbc/standin", "MaxConnections"));
		assertTrue(table(root, "HeapMemory Details").size() >= 3, "heap row and Eden/Survivor/Tenured rows");
		assertTrue(table(root, "GarbageCollector Details").size() > 1);
	}

	@Test
	void wrongPasswordIsAnAuthenticationError() throws Exception {
		Properties bad = config("ResinAS", port);
		bad.setProperty("Password", "wrong");
		Element root = root(ObjectHolder.getDCInstance("ResinAS").startDatacollection(bad));
		// A rejected login still yields a report: it carries script_availability 0 and the
		// authentication message key in place of data.
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.host.authentication.text", root.getAttribute("custom_dc_error_message"));
	}
}
