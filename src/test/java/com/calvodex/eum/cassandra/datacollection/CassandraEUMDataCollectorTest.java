/*
 * Runs the Cassandra collector through DCXml.agentRun against a JmxStandIn that StandInFixture
 * starts with the cassandra profile on a free port, with password authentication on. One test
 * reads keyspace, storage service and JVM attributes; the other checks the error codes for a wrong
 * password.
 */
package com.calvodex.eum.cassandra.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static com.calvodex.eum.util.DCXml.agentRun;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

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

	/**
	 * StandInFixture.config gives the base for the Cassandra type; hostname, port, authreq Yes and
	 * the fixture's USER with the given password are added on top.
	 */
	static Properties cassandraConfig(int port, String password) {
		Properties p = config("Cassandra", port);
		p.setProperty("hostname", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("authreq", "Yes");
		p.setProperty("username", USER);
		p.setProperty("password", password);
		return p;
	}

	static Element run(Properties config) throws Exception {
		// The five names are passed with the config to agentRun, and the returned Element is read
		// as the report root.
		return agentRun(config, "MetricsDetails", "KeySpaceDetails", "RequestDetails", "DatabaseDetails", "InternalDetails");
	}

	@Test
	void collectsStorageServiceAndJvmData() throws Exception {
		Element root = run(cassandraConfig(port, PASSWORD));
		assertEquals("0", root.getAttribute("script_availability"));
		// An empty custom_dc_error_code marks a run without error.
		assertEquals("", root.getAttribute("custom_dc_error_code"));
		assertEquals("standin", cell(table(root, "KeySpace"), "standin", "Name"));
		assertEquals("3.11-standin", root.getAttribute("ReleaseVersion"));
		assertEquals("NORMAL", root.getAttribute("OperationMode"));
		assertEquals("[127.0.0.1]", root.getAttribute("LiveNodes"));
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
	}

	@Test
	void wrongPasswordFails() throws Exception {
		Element root = run(cassandraConfig(port, "wrong"));
		assertEquals("error", root.getAttribute("custom_dc_error_code"));
		assertEquals("12051", root.getAttribute("error_code"));
	}
}
