/*
 * Tests the Geronimo collector against a JMX server that StandInFixture starts once for the class
 * on a free port, reading results from the DOM root with the table and cell helpers. One test
 * checks server attributes and several tables. The other shows that a wrong password still gives
 * script_availability 0 and reports the failure as a message key.
 */
package com.calvodex.eum.geronimo.datacollection;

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

class GeronimoEUMDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "geronimo");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsServerData() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("Geronimo").startDatacollection(config("Geronimo", port)));
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("2.2-standin", root.getAttribute("GerVersion"));
		assertEquals("8080", root.getAttribute("Port"));
		// cell looks up a row by its first value and reads the named column, so each assertion
		// pins one known entry.
		assertEquals("1", cell(table(root, "DataSource"), "jdbc/standin", "ActiveConnections"));
		assertFalse(table(root, "BufferPool").isEmpty());
		assertEquals("0", cell(table(root, "ActiveMQBroker"), "standin", "MessageCount"));
		// a pool without invocation data still gets its row, next to the one that has it
		List<List<String>> ejb = table(root, "EJB");
		assertEquals("", cell(ejb, "TimerBean", "InvocationCount"));
		assertNotNull(cell(ejb, "CalcBean", "InvocationCount"));
	}

	@Test
	void wrongPasswordIsAnAuthenticationError() throws Exception {
		Properties bad = config("Geronimo", port);
		bad.setProperty("Password", "wrong");
		Element root = root(ObjectHolder.getDCInstance("Geronimo").startDatacollection(bad));
		// A wrong password is not counted as a script failure; the error travels only in
		// custom_dc_error_message.
		assertEquals("0", root.getAttribute("script_availability"));
		assertEquals("am.webclient.geronimo.error.message.autherror", root.getAttribute("custom_dc_error_message"));
	}
}
