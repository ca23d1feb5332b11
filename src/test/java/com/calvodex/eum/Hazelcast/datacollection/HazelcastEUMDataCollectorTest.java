/*
 * Runs the Hazelcast data collector against a JMX endpoint started once on a free port with the
 * "hazelcast" profile. One test reads the group, member, partition, heap and iMap values. The
 * other points at an unused port and checks for the unable-to-connect result.
 */
package com.calvodex.eum.Hazelcast.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.jmx.JmxStandIn;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class HazelcastEUMDataCollectorTest {

	static int port;
	static JmxStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		// The "hazelcast" profile supplies the group dev, one member, 271 partitions and the map
		// imap1.
		standIn = start(port, "hazelcast");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void collectsInstanceMembersAndStructures() throws Exception {
		Properties p = config("Hazelcast", port);
		// The host goes in under the key "temp", and HostList reports it back.
		p.setProperty("temp", "127.0.0.1");
		Element root = root(ObjectHolder.getDCInstance("Hazelcast").startDatacollection(p));
		assertEquals("dev", root.getAttribute("groupName"));
		assertEquals("1", root.getAttribute("memberCount"));
		assertEquals("271", root.getAttribute("partitionCount"));
		// Row 0 is the header, so row 1 is the first member, and its column 1 holds address:port.
		assertEquals("127.0.0.1:5701", table(root, "MemberDetails").get(1).get(1));
		assertEquals("127.0.0.1", root.getAttribute("HostList"));
		assertEquals("imap1", table(root, "iMap").get(1).get(14));
		assertTrue(Long.parseLong(root.getAttribute("HeapMemoryUsage_used")) > 0);
	}

	@Test
	void refusedPortOnEveryHostIsUnableToConnect() throws Exception {
		// A newly taken free port has no listener, so the connection is refused.
		Element root = root(ObjectHolder.getDCInstance("Hazelcast").startDatacollection(config("Hazelcast", freePort())));
		assertEquals("1", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.agent.unabletoconnect.message", root.getAttribute("custom_dc_error_message"));
	}
}
