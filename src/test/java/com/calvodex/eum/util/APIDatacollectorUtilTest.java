/*
 * Checks the REST and CSV helpers against a local HTTP server. The fetched body must parse as a
 * JSON object, and the typed getters must read keys that are present and fall back on keys that
 * are absent. A path the server does not serve must give an empty string, and CSV text must become
 * one JSON object per data row, keyed by the header.
 */
package com.calvodex.eum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.url.datacollection.LocalHttpServer;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class APIDatacollectorUtilTest {

	@Test
	void restApiResultAsJson() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			Hashtable<String, Object> config = new Hashtable<>();
			config.put("a", server.url("/api/status"));
			config.put("clientversion", 5);
			JSONObject status = new JSONObject(APIDatacollectorUtil.getRestAPIResult(config));
			assertEquals("UP", APIDatacollectorUtil.getStringfromJSON(status, "status"));
			assertEquals(3, APIDatacollectorUtil.getIntfromJSON(status, "count"));
			assertEquals(-1, APIDatacollectorUtil.getLongfromJSON(status, "missing"));
			// An absent key gives -1 from the long getter. The array getter gives an empty array
			// instead, so length() can be called without a null check.
			assertEquals(0, APIDatacollectorUtil.getJsonArrayfromJSON(status, "missing").length());
			// Only the URL under key a changes, and the /nothing path must come back as an empty
			// result string rather than an exception.
			config.put("a", server.url("/nothing"));
			assertEquals("", APIDatacollectorUtil.getRestAPIResult(config));
		}
	}

	@Test
	void csvRowsKeyedByHeader() {
		// The blank line between the data rows is skipped, so two rows come back, and each cell
		// stays a string, such as "0" rather than the number 0.
		JSONArray rows = APIDatacollectorUtil.CSVtoJSON("pxname,svname,type\nweb,FRONTEND,0\n\nweb,srv1,2\n", 1);
		assertEquals(2, rows.length());
		assertEquals("srv1", rows.getJSONObject(1).getString("svname"));
		assertEquals("0", rows.getJSONObject(0).get("type"));
	}
}
