/*
 * Drives the URL helper two ways. A request to a local HTTP server must come back with code 200,
 * passed authentication, the JSON body and its content type header. A connection to a closed local
 * port must come back as a failed-authentication map that carries the connection-refused code and
 * an error text.
 */
package com.calvodex.eum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.url.datacollection.LocalHttpServer;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;

import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class URLDatacollectorUtilTest {

	@Test
	void requestAsCollectorsSendIt() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			HTTPRequest request = new HTTPRequest(new URL(server.url("/api/status")));
			request.setConnectionTimeout(10);
			request.useHTTPClient5();
			HTTPResponse response = new URLDatacollectorUtil().getResponse(request);
			assertEquals(200, response.getResponseCode());
			assertEquals("passed", response.getAuthStatus());
			assertTrue(response.getResponse().contains("\"UP\""));
			assertEquals("application/json; charset=UTF-8", response.getHeaderList().getProperty("Content-type"));
		}
	}

	@Test
	void unreachableHostFailsWithItsErrorMessage() throws Exception {
		int port;
		// Binding port 0 and closing the socket leaves a free port, so nothing is listening on it
		// when getData connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HashMap<String, Object> data = new URLDatacollectorUtil().getData("127.0.0.1", port);
		assertEquals("failed", data.get("authentication"));
		assertEquals(String.valueOf(Constants.DC_CONNECTION_REFUSED), data.get("errorCode"));
		assertTrue(data.get("error") != null);
	}
}
