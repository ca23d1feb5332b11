/*
 * Checks that the RESTAPISequence collector feeds values from one step's JSON reply into the next.
 * Step 3002 uses ${token} and ${user.id}, which the login reply supplies as abc123 and 7. Results
 * come back keyed by each step's mid, with the parent's result under mid 3000.
 */
package com.calvodex.eum.url.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class RESTAPISequenceEUMDataCollectorTest {

	@Test
	void secondStepUsesValuesOfTheFirstReply() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			String xml = "<MONITORS><UC mid=\"3000\" mt=\"RESTAPISequence\" dcTimeout=\"30000\" refreshToken=\"false\">"
					+ "<Url mid=\"3001\" a=\"" + server.url("/api/login") + "\" m=\"P\" rbc=\"J\" stepName=\"login\" RespType=\"J\"><PD>{\"user\":\"u\"}</PD></Url>"
					+ "<Url mid=\"3002\" a=\"" + server.url("/api/orders?user=${user.id}") + "\" m=\"G\" stepName=\"orders\" RespType=\"J\" sendHeaders=\"true\">"
					+ "<CH hn=\"Authorization\" hv=\"Bearer ${token}\"/></Url></UC></MONITORS>";
			HashMap result = ObjectHolder.getDCInstance("RESTAPISequence").startDatacollection(LocalHttpServer.agentConfig(xml));
			assertEquals("200", ((HashMap) result.get("3001")).get("responsecode"));
			assertEquals("200", ((HashMap) result.get("3002")).get("responsecode"));
			assertEquals("orders", ((HashMap) result.get("3002")).get("stepName"));
			// The parent's availability is the int 0, while the steps' response codes are Strings.
			assertEquals(0, ((HashMap) result.get("3000")).get("script_availability"));
		}
	}
}
