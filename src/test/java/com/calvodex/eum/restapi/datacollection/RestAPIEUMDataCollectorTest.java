/*
 * Drives the RESTAPIMonitor collector against the local server's /api/status JSON reply. Each test
 * builds the monitor XML as the agent receives it and checks the availability and response code in
 * the xmlResponse text. One server serves both tests and is closed after them.
 */
package com.calvodex.eum.restapi.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.datacollection.LocalHttpServer;

import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestAPIEUMDataCollectorTest {

	private static LocalHttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LocalHttpServer();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static String report(String contains) {
		// The contains value goes into an XML attribute verbatim, so callers write quotes as
		// &quot; entities, which the parser turns back into quotes.
		String xml = "<MONITORS><UC mid=\"2001\" mt=\"RESTAPIMonitor\" pollinterval=\"5\"><RestAPI resourceid=\"2001\" API=\""
				+ server.url("/api/status") + "\" Method=\"GET\" Timeout=\"10\" isProxyRequired=\"false\" contains=\"" + contains
				+ "\"/></UC></MONITORS>";
		HashMap result = ObjectHolder.getDCInstance("RESTAPIMonitor").startDatacollection(LocalHttpServer.agentConfig(xml));
		return (String) result.get("xmlResponse");
	}

	@Test
	void jsonReplyMatchingItsCheck() {
		String report = report("&quot;status&quot;:&quot;UP&quot;");
		assertTrue(report.contains("script_availability=\"0\"") && report.contains("responseCode=\"200\""), report);
	}

	@Test
	void jsonReplyFailingItsCheck() {
		// The reply says UP, so a check for DOWN fails and script_availability becomes 1.
		String report = report("DOWN");
		assertTrue(report.contains("script_availability=\"1\""), report);
	}
}
