/*
 * Runs the NoSql data collector against a JMX endpoint started once on a free port with the
 * "nosql" profile. One test reads the admin, store, replication node and thread values. The other
 * changes only the password and checks for the authentication message key.
 */
package com.calvodex.eum.NoSql.datacollection;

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

class NoSqlEUMDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = start(port, "nosql");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsAdminStorageNodeAndRepNodes() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("NoSql").startDatacollection(config("NoSql", port)));
		assertEquals("1", root.getAttribute("AdminId"));
		assertEquals("kvstore", root.getAttribute("StoreName"));
		List<List<String>> rep = table(root, "RepNode");
		// Finds the column by its header name in row 0 rather than by a fixed index.
		assertEquals("MASTER", rep.get(1).get(rep.get(0).indexOf("ReplicationState")));
		assertTrue(Integer.parseInt(root.getAttribute("ThreadCount")) > 0);
	}

	@Test
	void wrongPasswordIsAnAuthenticationError() throws Exception {
		Properties bad = config("NoSql", port);
		// The shared config uses the key "Password", so that is the key overridden here.
		bad.setProperty("Password", "wrong");
		Element root = root(ObjectHolder.getDCInstance("NoSql").startDatacollection(bad));
		assertEquals("am.webclient.discovery.host.authentication.text", root.getAttribute("custom_dc_error_message"));
	}
}
