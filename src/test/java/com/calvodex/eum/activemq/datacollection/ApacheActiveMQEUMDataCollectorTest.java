/*
 * Runs the ActiveMQ data collector through agentRun against a real broker started once in-process.
 * The broker's JMX connector listens on a free port and holds a queue with one consumer and a
 * topic. The tests cover reading broker, queue and topic data, failing over when the primary port
 * is refused, no failure when the primary answers, and a refused port.
 */
package com.calvodex.eum.activemq.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static com.calvodex.eum.util.DCXml.agentRun;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import jakarta.jms.Connection;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Against a real ActiveMQ broker run in-process with its JMX connector on 127.0.0.1. */
class ApacheActiveMQEUMDataCollectorTest {

	static int port;
	static BrokerService broker;

	@BeforeAll
	static void startBroker() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		port = freePort();
		broker = new BrokerService();
		broker.setBrokerName("standin");
		// Keeps messages in memory only, so nothing is written to disk.
		broker.setPersistent(false);
		broker.setUseJmx(true);
		broker.getManagementContext().setCreateConnector(true);
		broker.getManagementContext().setConnectorHost("127.0.0.1");
		broker.getManagementContext().setConnectorPort(port);
		broker.addConnector("vm://standin");
		broker.start();
		broker.waitUntilStarted();
		broker.getAdminView().addQueue("orders");
		broker.getAdminView().addTopic("events");
		Connection connection = new ActiveMQConnectionFactory("vm://standin").createConnection();
		connection.start();
		// The consumer on orders must not add a row to QueueDetails, as
		// collectsBrokerQueuesAndTopics checks.
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue("orders"));
		// Waits up to 50 × 100 ms = 5 s for the JMX connector to start. It carries on even if the
		// connector has not started by then.
		for (int i = 0; i < 50 && !broker.getManagementContext().isConnectorStarted(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	static Properties amqConfig(int port) {
		Properties p = config("ApacheActiveMQ", port);
		// Removing the credentials makes the collector connect without authentication.
		p.remove("UserName");
		p.remove("Password");
		return p;
	}

	/** The monitor's run with its three components, failing over to failoverPort when it is above 0. */
	static Element run(int port, int failoverPort) throws Exception {
		Properties p = amqConfig(port);
		if (failoverPort > 0) {
			p.setProperty("failoverEnabled", "true");
			p.setProperty("FailoverHostName", "127.0.0.1");
			p.setProperty("FailoverPort", String.valueOf(failoverPort));
		}
		// Runs the three components named here along with the main collection.
		return agentRun(p, "TopicDetailsValues", "QueueDetailsValues", "SubscriberDetailsValues");
	}

	@Test
	void collectsBrokerQueuesAndTopics() throws Exception {
		Element root = run(port, 0);
		assertEquals("standin", root.getAttribute("BrokerName"));
		// The version is the one the broker library reports.
		assertEquals("6.3.3", root.getAttribute("BrokerVersion"));
		assertEquals("orders", cell(table(root, "QueueDetails"), "orders", "Name"));
		assertEquals(2, table(root, "QueueDetails").size(), "a row for the queue, none for its consumer");
		assertNotNull(cell(table(root, "TopicDetails"), "events", "EnqueueCount"));
		assertTrue(Long.parseLong(root.getAttribute("HeapMemoryUsage_used")) > 0);
	}

	@Test
	void failoverHostAnswersWhenPrimaryIsDown() throws Exception {
		int primary = freePort();
		// The primary port is refused, so the data must come from the live broker on the failover
		// port.
		Element root = run(primary, port);
		assertEquals("standin", root.getAttribute("BrokerName"), "metrics come from the failover broker");
		assertEquals("orders", cell(table(root, "QueueDetails"), "orders", "Name"));
		assertTrue(root.getAttribute("custom_dc_error_message").contains(String.valueOf(primary)), "the failed primary is named");
	}

	@Test
	void aPrimaryThatAnswersWithItsFailoverUpReportsNoFailure() throws Exception {
		// The primary and failover use the same live port, so the primary answers and no error
		// code is set.
		Element root = run(port, port);
		assertEquals("", root.getAttribute("custom_dc_error_code"), root.getAttribute("custom_dc_error_message"));
		assertEquals("orders", cell(table(root, "QueueDetails"), "orders", "Name"));
	}

	@Test
	void refusedPortIsUnableToConnect() throws Exception {
		// A newly taken free port has no listener, so the connection is refused.
		Element root = run(freePort(), 0);
		assertEquals("1", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.agent.unabletoconnect.message", root.getAttribute("custom_dc_error_message"));
	}
}
