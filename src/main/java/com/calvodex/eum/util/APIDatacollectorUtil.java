package com.calvodex.eum.util;

import com.calvodex.eum.url.datacollection.URLDataCollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the REST API based collectors: the base URL of a monitored host, one REST call
 * through URLDataCollector, CSV to JSON, and typed reads of JSON values that fall back to a
 * default when the key is missing or of another type.
 */
public class APIDatacollectorUtil {

	/** "http(s)://HostName:Port" of a monitor configuration (ssl=true selects https). */
	public static String getHostPortURL(Properties props) {
		String protocol = "true".equalsIgnoreCase(props.getProperty("ssl")) ? "https" : "http";
		return protocol + "://" + props.getProperty("HostName") + ":" + props.getProperty("Port");
	}

	/** The body of a URLDataCollector run with the given configuration, "" unless the reply is 200. */
	public static String getRestAPIResult(Hashtable<String, Object> config) {
		HashMap result = new URLDataCollector().startDatacollection(config);
		if (Util.checkResponseCode(result) && result.get("htmlresponse") != null) {
			return (String) result.get("htmlresponse");
		}
		EUMLog.log("APIDatacollectorUtil : getRestAPIResult : " + config.get("a") + " : responsecode=" + result.get("responsecode")
				+ " errorCode=" + result.get("errorCode"));
		return "";
	}

	/**
	 * Rows of a CSV text as JSON objects keyed by the column names of the header line (1-based
	 * headerRow); the values stay text.
	 */
	public static JSONArray CSVtoJSON(String csv, int headerRow) {
		JSONArray rows = new JSONArray();
		String[] lines = csv.split("\\r?\\n");
		if (headerRow < 1 || lines.length < headerRow) {
			return rows;
		}
		String[] columns = lines[headerRow - 1].split(",", -1);
		for (int i = headerRow; i < lines.length; i++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			String[] values = lines[i].split(",", -1);
			JSONObject row = new JSONObject();
			for (int c = 0; c < columns.length; c++) {
				row.put(columns[c].trim(), c < values.length ? values[c] : "");
			}
			rows.put(row);
		}
		return rows;
	}

	public static String getStringfromJSON(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key) ? json.get(key).toString() : "";
	}

	public static int getIntfromJSON(JSONObject json, String key) {
		return getIntfromJSON(json, key, -1);
	}

	public static int getIntfromJSON(JSONObject json, String key, int defaultValue) {
		return json.optInt(key, defaultValue);
	}

	public static long getLongfromJSON(JSONObject json, String key) {
		return getLongfromJSON(json, key, -1L);
	}

	public static long getLongfromJSON(JSONObject json, String key, long defaultValue) {
		return json.optLong(key, defaultValue);
	}

	public static double getDoublefromJSON(JSONObject json, String key) {
		return getDoublefromJSON(json, key, -1d);
	}

	public static double getDoublefromJSON(JSONObject json, String key, double defaultValue) {
		return json.optDouble(key, defaultValue);
	}

	public static float getFloatfromJSON(JSONObject json, String key) {
		return json.optFloat(key, -1f);
	}

	public static JSONObject getJsonObjectfromJSON(JSONObject json, String key) {
		JSONObject value = json.optJSONObject(key);
		return value == null ? new JSONObject() : value;
	}

	public static JSONArray getJsonArrayfromJSON(JSONObject json, String key) {
		JSONArray value = json.optJSONArray(key);
		return value == null ? new JSONArray() : value;
	}
}
