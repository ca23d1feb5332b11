/*
 * Runs the URL collector against the shared local server, building one monitor per run from the
 * Url attributes inside a fixed UC wrapper. Tests read the returned map's flat keys and its
 * xmlResponse. They cover content checks, form and multipart posts, errors, redirects, read
 * timeouts and Basic authentication. One test skips the collector and calls HttpConnection5
 * directly.
 */
package com.calvodex.eum.url.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class URLDataCollectorTest {

	private static LocalHttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LocalHttpServer();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * urlAttributes goes into the XML verbatim, so an & or a quote inside a value must be written
	 * as &amp; or &quot;.
	 */
	private static HashMap run(String urlAttributes) {
		Hashtable config = LocalHttpServer.agentConfig("<MONITORS><UC mid=\"1001\" mt=\"URL\" locid=\"1\" pollinterval=\"1\" dctimeout=\"30000\">"
				+ "<Url " + urlAttributes + "/></UC></MONITORS>");
		return ObjectHolder.getDCInstance("URL").startDatacollection(config);
	}

	@Test
	void getWithMatchingContentCheck() {
		// acc holds text that the page must contain; the quoted phrase is on /page, so
		// availability is 1.
		HashMap result = run("a=\"" + server.url("/page") + "\" m=\"G\" t=\"10\" acc=\"&quot;Hello monitor&quot;\"");
		assertEquals("200", result.get("responsecode"));
		assertEquals("1", result.get("availability"));
		assertTrue(Long.parseLong((String) result.get("responsetime")) >= 0);
		String report = (String) result.get("xmlResponse");
		assertTrue(report.startsWith("<DC mid=\"1001\" responseCode=\"200\" availability=\"1\""), report);
	}

	@Test
	void getWithFailingContentCheck() {
		HashMap result = run("a=\"" + server.url("/page") + "\" m=\"G\" t=\"10\" acc=\"Goodbye\"");
		assertEquals("200", result.get("responsecode"));
		assertEquals("0", result.get("availability"));
		assertEquals("Goodbye", result.get("availableFailedString"));
	}

	@Test
	void postWithFormParameters() {
		// &amp; decodes to & in the form data, and the space in "a b" is sent form-encoded as +,
		// as the echo shows.
		HashMap result = run("a=\"" + server.url("/echo") + "\" m=\"P\" t=\"10\" PD=\"name=sample&amp;pwd=a b\"");
		assertEquals("200", result.get("responsecode"));
		assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 name=sample&pwd=a+b", result.get("htmlresponse"));
	}

	@Test
	void postWithFormFieldsAndAFile() throws Exception {
		File upload = File.createTempFile("upload", ".txt");
		upload.deleteOnExit();
		Files.writeString(upload.toPath(), "file text");
		HttpConnection5 con = new HttpConnection5(server.url("/echo"));
		// These setters run before Post, and the context name set here is the one that shutdown
		// releases afterwards.
		con.setConnectionProperties(new java.util.Properties());
		con.setTimeout(10000);
		con.setContext("default");
		// The NVPair names the form field and the file path; with a file present the body is sent
		// as multipart/form-data with a boundary instead of url-encoding.
		String echo = new String(con.Post("/echo", "name=sample", new NVPair[] {new NVPair("upload", upload.getPath())}, new NVPair[0]).getData());
		con.shutdown("default");
		assertTrue(echo.startsWith("POST multipart/form-data;") && echo.contains("boundary="), echo);
		assertTrue(echo.contains("name=\"name\"") && echo.contains("sample") && echo.contains("name=\"upload\"") && echo.contains("file text"), echo);
	}

	@Test
	void missingPageIsDown() {
		HashMap result = run("a=\"" + server.url("/nothing") + "\" m=\"G\" t=\"10\"");
		assertEquals("404", result.get("responsecode"));
		assertEquals("0", result.get("availability"));
	}

	@Test
	void refusedConnectionReportsError() throws Exception {
		int port;
		// The socket is closed before the run, so nothing listens on the port and the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HashMap result = run("a=\"http://127.0.0.1:" + port + "/\" m=\"G\" t=\"5\"");
		// A refused connection gives response code 0 and errorCode
		// Constants.DC_CONNECTION_REFUSED, and the same code appears as error_code in the report.
		assertEquals("0", result.get("responsecode"));
		assertEquals("0", result.get("availability"));
		assertEquals(String.valueOf(Constants.DC_CONNECTION_REFUSED), result.get("errorCode"));
		assertTrue(((String) result.get("xmlResponse")).contains("error_code=\"" + Constants.DC_CONNECTION_REFUSED + "\""));
	}

	@Test
	void redirectIsFollowedAndTimed() {
		HashMap result = run("a=\"" + server.url("/redirect") + "\" m=\"G\" t=\"10\"");
		assertEquals("200", result.get("responsecode"));
		assertTrue(((String) result.get("refererUrl")).endsWith("/page"));
		// refererUrl ends in /page once the 302 is followed, and redirectiontime holds the time
		// for that hop.
		assertTrue(Long.parseLong((String) result.get("redirectiontime")) >= 0);
	}

	@Test
	void readTimeoutIsReportedAs613() {
		// sotimeout stays under the server's three-second delay on /slow, so the read times out
		// and the collector reports response code 613.
		HashMap result = run("a=\"" + server.url("/slow") + "\" m=\"G\" t=\"10\" sotimeout=\"1\"");
		assertEquals("613", result.get("responsecode"));
		assertEquals("0", result.get("availability"));
	}

	@Test
	void contentCheckRules() {
		String page = "a=\"" + server.url("/page") + "\" m=\"G\" t=\"10\" ";
		HashMap found = run(page + "ucc=\"monitor\"");
		// ucc holds text that must not appear; "monitor" is on the page, so availability is 0 and
		// the text goes into unAvailableFailedString.
		assertEquals("0", found.get("availability"));
		assertEquals("monitor", found.get("unAvailableFailedString"));
		// The pattern Hel+o\s\d needs a digit after "Hello ", but the page has "monitor" there, so
		// availability is 0 and the report sets regex_check.
		HashMap regex = run(page + "regex=\"Hel+o\\s\\d\"");
		assertEquals("0", regex.get("availability"));
		assertTrue(((String) regex.get("xmlResponse")).contains("regex_check=\"true\""));
		// Lowercase "hello" differs in case from the page's "Hello"; with keyword_case 1 and
		// avail_alert 2, availability is still 1 while "hello" is reported as the failed string.
		HashMap caseSensitive = run(page + "acc=\"hello\" keyword_case=\"1\" avail_alert=\"2\"");
		assertEquals("1", caseSensitive.get("availability"));
		assertEquals("hello", caseSensitive.get("availableFailedString"));
	}

	@Test
	void basicAuthenticationOnChallenge() {
		// Without un and ps the challenge ends in a 401; with them the collector answers it with
		// Basic credentials and gets the 200 welcome body.
		assertEquals("401", run("a=\"" + server.url("/secure") + "\" m=\"G\" t=\"10\"").get("responsecode"));
		HashMap result = run("a=\"" + server.url("/secure") + "\" m=\"G\" t=\"10\" un=\"admin\" ps=\"secret\"");
		assertEquals("200", result.get("responsecode"));
		assertEquals("welcome", result.get("htmlresponse"));
	}
}
