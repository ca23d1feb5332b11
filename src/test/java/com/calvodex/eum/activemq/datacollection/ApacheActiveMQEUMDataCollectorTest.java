package com.calvodex.eum.activemq.datacollection;

import static com.calvodex.eum.stubs.jmx.StandInFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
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
		p.remove("UserName");
		p.remove("Password");
		Properties dc = new Properties();
		dc.put("TopicDetailsValues", Boolean.TRUE);
		dc.put("QueueDetailsValues", Boolean.TRUE);
		dc.put("SubscriberDetailsValues", Boolean.TRUE);
		p.put("DCComponents", dc);
		return p;
	}

	@Test
	void collectsBrokerQueuesAndTopics() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("ApacheActiveMQ").startDatacollection(amqConfig(port)));
		assertEquals("standin", root.getAttribute("BrokerName"));
		assertEquals("6.3.3", root.getAttribute("BrokerVersion"));
		assertEquals("orders", cell(table(root, "QueueDetails"), "orders", "Name"));
		assertNotNull(cell(table(root, "TopicDetails"), "events", "EnqueueCount"));
		assertTrue(Long.parseLong(root.getAttribute("HeapMemoryUsage_used")) > 0);
	}

	@Test
	void failoverHostAnswersWhenPrimaryIsDown() throws Exception {
		Properties p = amqConfig(freePort());
		p.setProperty("failoverEnabled", "true");
		p.setProperty("FailoverHostName", "127.0.0.1");
		p.setProperty("FailoverPort", String.valueOf(port));
		Element root = root(ObjectHolder.getDCInstance("ApacheActiveMQ").startDatacollection(p));
		assertEquals("standin", root.getAttribute("BrokerName"), "metrics come from the failover broker");
		assertEquals("orders", cell(table(root, "QueueDetails"), "orders", "Name"));
		assertTrue(root.getAttribute("custom_dc_error_message").contains(p.getProperty("Port")), "the failed primary is named");
	}

	@Test
	void refusedPortIsUnableToConnect() throws Exception {
		Element root = root(ObjectHolder.getDCInstance("ApacheActiveMQ").startDatacollection(amqConfig(freePort())));
		assertEquals("1", root.getAttribute("script_availability"));
		assertEquals("am.webclient.discovery.agent.unabletoconnect.message", root.getAttribute("custom_dc_error_message"));
	}
}
