/*
 * Collects health and performance metrics from an Apache Solr server over its HTTP admin API and
 * returns them as a map built from an XML document whose root "DC" element carries the
 * entity-level values as attributes. startDatacollection creates the document, probes the cores
 * endpoint in getConnection, and on success runs getPerformanceData. getPerformanceData detects
 * the deployment mode, fills coreNodesMap with one metric map per core, runs the per-core and
 * node-level collectors, then calls constructResponseXML to turn responseMap into root attributes
 * and coreNodesMap into "cores" and "cache" tables. Every request goes through one shared config
 * Hashtable that setProperties rewrites, and each step overwrites the shared webContent and
 * jsonObj fields. CPU usage is computed against the previous sample for the same resource id, held
 * in a static map that outlives each collector instance.
 */
package com.calvodex.eum.apacheSolr.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

// this class is used for data collection for apache solr. it collects all the required information of apche solr using
// apache solr rest api's
public class ApacheSolrEUMDataCollector implements DataCollectorInterface {

	/**
	 * Entity-level values keyed by attribute name; constructResponseXML copies every entry onto
	 * rootNode, turning null values into "".
	 */
	private Map<String, Object> responseMap = new HashMap();
	/**
	 * The "DC" root element that createDocument builds; getConnection and the collectors write
	 * availability, response-time and error-key attributes on it, and Util.getReponseInMap later
	 * reads the whole document.
	 */
	private Element rootNode;
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	/**
	 * Replaced on each createDocument call, so attributes from an earlier run on the same instance
	 * are not carried into the new result.
	 */
	private Document doc;
	/**
	 * The map returned to the plugin; getConnection adds "responsecode" only for unlisted HTTP
	 * errors, and Util.getReponseInMap adds the document contents after collection ends.
	 */
	private HashMap<String, String> apacheSolrMap = new HashMap();
	/**
	 * One request configuration reused for every REST call; setProperties overwrites the URL and
	 * credential keys each time, and keys written once, such as the proxy entries, stay present
	 * for later calls on the same instance.
	 */
	private Hashtable<String, Object> config = new Hashtable();
	/**
	 * Result of the most recent URLDataCollector call; getConnection reads its "xmlResponse" entry
	 * for the status and the collectors read "htmlresponse" for the body.
	 */
	private HashMap<String, Object> urlResponse = new HashMap<String, Object>();
	private Map<String, String> coresMap = new HashMap<String, String>();

	/**
	 * Body of the most recent response; each REST call overwrites it, so methods that parse one
	 * body twice first copy it into a local variable.
	 */
	private String webContent = new String();
	private String xmlResponse = new String();
	/**
	 * Parsed from the responseCode attribute of the XML summary; if that parse fails the field
	 * keeps its earlier value, which is 0 on a fresh instance and so lands in the
	 * connectivity-error branch.
	 */
	int responseCode;
	private String hostportURL = "";
	/**
	 * Set by getJVMMemUtilizationInfo from jvm.processors and later read by getCPUPercentage and
	 * getSystemConfigurationInfo; stays "" when no core responded.
	 */
	private String avlProcessors = "";
	
	/**
	 * Stored from the "resourceid" property; getCPUPercentage reads the id from the properties
	 * directly rather than from this field.
	 */
	private String resourceID = "";

	private JSONArray jsonAry = null;
	/**
	 * Scratch object that nearly every collector reassigns while walking down a response, so its
	 * value is only meaningful inside the method that just set it.
	 */
	private JSONObject jsonObj = null;
	private JSONObject objects = null;
	/**
	 * Hand-off between getReplicationData, which resets it to "0" and fills it for one core, and
	 * getQueryHandlerInfo, which copies it into that core's map.
	 */
	private String replicationRequest = "0";
	
	/**
	 * "cloud" or "standalone" from getDeployementMode; it stays "" if that call fails, and
	 * getCores then takes the standalone branch because only "cloud" is checked.
	 */
	private String solrDeployementMode = "";
	
	/**
	 * TABULAR elements built by createTable and appended to rootNode once all rows are added.
	 */
	Element coresNode;
	Element cacheNode;
	/**
	 * Collector shared by getRestAPIResult; getConnection, getConfigurationData,
	 * getSolrConfigurationInfo and getJVMConfigurationInfo create their own local instance
	 * instead.
	 */
	URLDataCollector urlDC = new URLDataCollector();
	/**
	 * Core counters written to responseMap by getCores; the standalone branch resets them to 0
	 * before counting, while the cloud branch adds to their current values.
	 */
	private int totalCore = 0;
	private int activeCore = 0;
	private int leadCore = 0;
	
	/**
	 * Names of cloud cores whose replica entry has a "leader" key, whatever its value.
	 */
	private List<String> leadCoreList = new ArrayList<String>();
	/**
	 * Core name to that core's metric map; getCores seeds "state" and "leader", the per-core
	 * collectors add the rest, and createTable reads it back by fixed key names. The first key in
	 * its iteration order is the core used for the node-wide system calls.
	 */
	private Map<String, Map<String, String>> coreNodesMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * Static, so it is shared by all instances and survives between collections; maps each
	 * resource id to the ProcessCpuTime and CollectionTime of its last sample.
	 */
	private static HashMap<String, HashMap> oldData = new HashMap<String, HashMap>();
	
	/**
	 * Connection properties stored by getConnection; setProperties reads credentials and proxy
	 * settings from it, so getConnection must run before any other request is configured.
	 */
	private Properties property;

	// this function is used for discover
	public Properties discover(Properties props) {
		// Only checks that the server answers with a JSON body; no metrics are gathered. The
		// passed props object is itself updated with "authentication" and, on failure, "error" and
		// "responsecode", then returned.
		try {
			createDocument();
			boolean conn = getConnection(props);

			if (!conn) {
				EUMLog.log("ApacheSolrEUMDataCollector:discover() Authentication got failed. URL = "+props.get("HostName") + ":" + props.get("Port") + "/solr/admin/cores?wt=json");
				props.put("authentication", "failed");
				props.put("error", rootNode.getAttribute("custom_dc_error_message"));
				props.put("responsecode", String.valueOf(responseCode));
				
				return props;
			}
			props.put("authentication", "passed");
		} catch (Exception e) {
			EUMLog.log("Exception in discover()." + "URL = "+props.get("HostName") + ":" + props.get("Port") + "/solr/admin/cores?wt=json" + "  Exception msg = " + e.getMessage());
			e.printStackTrace();
			props.put("authentication", "failed");
			// A failure thrown before getConnection sets an attribute, such as a bad Port value in
			// hostURL, leaves the error attribute unset, and getAttribute then returns an empty
			// string.
			props.put("error", rootNode.getAttribute("custom_dc_error_message"));
			props.put("responsecode", String.valueOf(responseCode));
		}
		return props;
	}

	// this function is used to create the xml document of data
	private void createDocument() {
		try {
			// SecurityUtil supplies the builder; a new document and root element are created on
			// each call, replacing the previous ones.
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: Exception in createDocument(). Exception msg = " + e.getMessage());
			e.printStackTrace();
		}
	}

	// this function is used for getting the connection with apache solr
	private boolean getConnection(Properties props) {
		// hostURL runs outside the try below, so a missing or non-numeric Port throws to the
		// caller's catch instead of being reported here.
		this.property = props;
		hostportURL = hostURL(props);
		
		setProperties(hostportURL, "/solr/admin/cores?wt=json");
		// The start time taken here covers the request and the checks below, and feeds
		// script_responsetime on success.
		long currTime = System.currentTimeMillis();
		
		try {
			URLDataCollector urlDC = new URLDataCollector();
			config.put("clientversion", 5);
			config.put("mt", "ApacheSolr");
			urlResponse = urlDC.startDatacollection(config);
			// The collector reports the HTTP outcome as an XML string whose root element carries a
			// responseCode attribute, parsed below.
			xmlResponse = (String) urlResponse.get("xmlResponse");
			/** To get the Response code **/
			try {
	            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
	            InputSource is = new InputSource(new StringReader(xmlResponse));

	            Document doc = builder.parse(is);

	            // Extract the XML value from the main node
	            responseCode = Integer.parseInt(doc.getDocumentElement().getAttribute("responseCode"));
			} catch(Exception exp) {
				exp.printStackTrace();
				EUMLog.log("ApacheSolrEUMDataCollector: getConnection() URL = " + hostportURL + "/solr/admin/cores?wt=json | Exception :" + exp.getMessage());
			}
			EUMLog.log("ApacheSolrEUMDataCollector: getConnection() : response code returned for URL : "+hostportURL + "/solr/admin/cores?wt=json is " + responseCode);
			
			/** Set the error attributes based on the response code */
			if (responseCode != 200) {
				// A code of 0 or -1 gets the generic connectivity message key rather than an
				// HTTP-specific one.
				if (responseCode == 0 || responseCode == -1) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}

				// For 400 or 404 the message key carries the code, so 404 gives
				// "am.webclient.apache.solr.errorcode.404".
				List<Integer> responseCodeList = Arrays.asList(new Integer[] {400,404});

				if (responseCodeList.contains(responseCode)) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.solr.errorcode." + responseCode);
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}

				// 401 uses the "apache.server" prefix, giving
				// "am.webclient.apache.server.errorcode.401".
				if (responseCode == 401) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.server.errorcode." + responseCode);
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				
				// Any other non-200 code, such as 500, gets the common HTTP message and is also
				// stored in apacheSolrMap under "responsecode".
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.solr.common.http.errormsg");
				apacheSolrMap.put("responsecode", String.valueOf(responseCode));
				rootNode.setAttribute("custom_dc_error_code", "error");
				
				return false;
			}

			
			/** Getting the JSON response body */
			webContent = (String) urlResponse.get("htmlresponse");
			
			/** Validate JSON response body */
			try {
				// The parsed object is discarded; the constructor only confirms the body is JSON,
				// so a 200 reply with an HTML body still counts as a failed connection.
				new JSONObject(webContent);
			} catch(Exception e) {
				EUMLog.log("ApacheSolrEUMDataCollector: getConnection() URL = "+hostportURL + "/solr/admin/cores?wt=json | The response isn't a JSON Response. So returing test credential as false. Exception= "+e.getMessage());
				e.printStackTrace();
				// Unlike the other failures, this one sets script_availability to "0" and marks
				// the problem through script_health instead.
				rootNode.setAttribute("script_health", "1");
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.solr.response.error");
				rootNode.setAttribute("custom_dc_error_code", "error");
				return false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: getConnection() ... with the URL= "+hostportURL + "/solr/admin/cores?wt=json. " + " | Exception :" + ex.getMessage());
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			return false;
		}
		// Elapsed wall time in milliseconds, for example a start at 1,000 and an end at 1,250
		// gives "250".
		long respTime = System.currentTimeMillis()-currTime;
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", ""+respTime);

		return true;
	}

	
	
	// This function is used for data collection, this function will be called by the plugin and it internally calls other required functions.
	@Override
	public HashMap startDatacollection(Hashtable props) {
		
		// Decides which message the catch below reports: a response error once connected, a
		// connectivity error before that.
		boolean connected = false;
		try {
			createDocument();
			Properties args = (Properties) props;
			// props must actually be a Properties. If the cast fails, the exception is caught with
			// connected still false, so a connectivity error is reported.
			resourceID = (String) args.get("resourceid");
			connected = getConnection(args);
			if(connected) {
				// Metric collection runs only after a successful probe; otherwise the document
				// carries just the error attributes set by getConnection.
				getPerformanceData(args);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: startDatacollection() ... after calling all method related for data collection ...URL= "+hostportURL + "/solr/admin/cores?wt=json  | Exception :" + exc.getMessage());
			rootNode.setAttribute("script_availability", "1");
			// Most collectors catch their own exceptions, so this branch is reached mainly by
			// failures that escape getPerformanceData.
			if(connected) {
				rootNode.setAttribute("script_message", "am.webclient.apache.solr.response.error");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.solr.response.error");
			} else {
				rootNode.setAttribute("script_message", "am.webclient.discovery.server.connectivity.error");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
			}
			rootNode.setAttribute("custom_dc_error_code", "error");
		}

		/** adding doc to apacheSolrMap map */
		Util.getReponseInMap(doc, apacheSolrMap);
		EUMLog.log("DEBUG", "ApacheSolrEUMDataCollector: startDatacollection() : ApacheSolrMap : "+apacheSolrMap.toString());
		return apacheSolrMap;
	}
	


	// To construct the table structure for cores and cache diffrent table tags should add to the document node.
	public void createTable() {
		try {
			// The header row names the columns and each value row below must add its cells in the
			// same order; adding a column means adding both a header name and a value line at the
			// matching position.
			coresNode = doc.createElement("TABULAR");
			coresNode.setAttribute("tableName", "cores");
			
			Element coresRow = doc.createElement("Row");
			
			// 39 column names, matching the core name plus the 38 map lookups in each value row
			// below.
			String[] cores_displayNames = new String[] { "coreName", "HostName", "numdocs",
					"maxdocs", "deletedocs", "state", "leader",
					"searcherWarmupTime", "searchAvgResTime", "isMaster", "isSlave",
					"indexSize", "replicationEnabled", "usedMem", "freeMem",
					"Maximum", "committedVirtualMemorySize", "freePhysicalMemorySize", "freeSwapSpaceSize", "processCpuTime", "UsedPer", "FreePer",
					"selectRequest", "selecterror", "selecttimeout", "avgResTime", "replicationRequest",
					"updateRequest", "lukeRequest", "commits", "rollbacks", "optimizes",
					"adddocs", "deletedocsbyid", "deletedocsbyquery", "docsPending", "errors",
					"noOfTransLogs", "transLogsTotalSize" };
			
			// Util.addRowElement adds one cell per call, so the header row carries one cell per
			// name.
			for (String columnName : cores_displayNames) {
				Util.addRowElement(doc, coresRow, columnName);
			}

			coresNode.appendChild(coresRow);

			cacheNode = doc.createElement("TABULAR");
			cacheNode.setAttribute("tableName", "cache");
			
			Element cacheRow = doc.createElement("Row");
			String[] cache_displayNames = new String[] { "coreName", "cacheName", "coreCacheName"
					, "lookups", "hits", "hitRatio", "eviction", "cacheSize" };
			
			for (String columnName : cache_displayNames) {
				Util.addRowElement(doc, cacheRow, columnName);
			}

			cacheNode.appendChild(cacheRow);

			{
				Map<String, String> map = null;
				// One value row per core; HashMap iteration order sets the row order.
				for (String key: coreNodesMap.keySet()) {
					map = coreNodesMap.get(key);
					Element rowValue = doc.createElement("Row");
					
					// The first cell is the core name, taken from the map key rather than from the
					// metric map.
					Util.addRowElement(doc, rowValue, key);
					Util.addRowElement(doc, rowValue, map.get("HostName"));
					Util.addRowElement(doc, rowValue, map.get("numdocs"));
					Util.addRowElement(doc, rowValue, map.get("maxdocs"));
					Util.addRowElement(doc, rowValue, map.get("deletedocs"));
					Util.addRowElement(doc, rowValue, map.get("state"));
					Util.addRowElement(doc, rowValue, map.get("leader"));
					Util.addRowElement(doc, rowValue, map.get("searcherWarmupTime"));
					Util.addRowElement(doc, rowValue, map.get("searchAvgResTime"));
					Util.addRowElement(doc, rowValue, map.get("isMaster"));
					Util.addRowElement(doc, rowValue, map.get("isSlave"));
					Util.addRowElement(doc, rowValue, map.get("indexSize"));
					Util.addRowElement(doc, rowValue, map.get("replicationEnabled"));
					Util.addRowElement(doc, rowValue, map.get("usedMem"));
					Util.addRowElement(doc, rowValue, map.get("freeMem"));
					Util.addRowElement(doc, rowValue, map.get("Maximum"));
					Util.addRowElement(doc, rowValue, map.get("committedVirtualMemorySize"));
			        Util.addRowElement(doc, rowValue, map.get("freePhysicalMemorySize"));
			        Util.addRowElement(doc, rowValue, map.get("freeSwapSpaceSize"));
			        Util.addRowElement(doc, rowValue, map.get("processCpuTime"));
			        Util.addRowElement(doc, rowValue, map.get("UsedPer"));
			        Util.addRowElement(doc, rowValue, map.get("FreePer"));
			        Util.addRowElement(doc, rowValue, map.get("selectRequest"));
			        Util.addRowElement(doc, rowValue, map.get("selecterror"));
			        Util.addRowElement(doc, rowValue, map.get("selecttimeout"));
			        Util.addRowElement(doc, rowValue, map.get("avgResTime"));
					Util.addRowElement(doc, rowValue, map.get("replicationRequest"));
					Util.addRowElement(doc, rowValue, map.get("updateRequest"));
					Util.addRowElement(doc, rowValue, map.get("lukeRequest"));
					
			        Util.addRowElement(doc, rowValue, map.get("commits"));
			        Util.addRowElement(doc, rowValue, map.get("rollbacks"));
			        Util.addRowElement(doc, rowValue, map.get("optimizes"));
			        Util.addRowElement(doc, rowValue, map.get("adddocs"));
			        Util.addRowElement(doc, rowValue, map.get("deletedocsbyid"));
			        Util.addRowElement(doc, rowValue, map.get("deletedocsbyquery"));
			        Util.addRowElement(doc, rowValue, map.get("docsPending"));
			        Util.addRowElement(doc, rowValue, map.get("errors"));
			        Util.addRowElement(doc, rowValue, map.get("noOfTransLogs"));
			        Util.addRowElement(doc, rowValue, map.get("transLogsTotalSize"));
					coresNode.appendChild(rowValue);
				
					// create rows for cache table
					for(int i=1; i<=3; i++) {
						if(map.get("coreCacheName"+i)!=null) {
							Element cacheRowValue = doc.createElement("Row");
							
							Util.addRowElement(doc, cacheRowValue, key);
							Util.addRowElement(doc, cacheRowValue, map.get("cacheName"+i));
							Util.addRowElement(doc, cacheRowValue, map.get("coreCacheName"+i));
							Util.addRowElement(doc, cacheRowValue, map.get("lookups"+i));
							Util.addRowElement(doc, cacheRowValue, map.get("hits"+i));
							Util.addRowElement(doc, cacheRowValue, map.get("hitRatio"+i));
							Util.addRowElement(doc, cacheRowValue, map.get("eviction"+i));
					        Util.addRowElement(doc, cacheRowValue, map.get("cacheSize"+i));	
					        cacheNode.appendChild(cacheRowValue);
						}
					}
				}
			}
			// Both tables are attached only after all rows are built, after the root attributes
			// set by constructResponseXML.
			rootNode.appendChild(coresNode);
			rootNode.appendChild(cacheNode);
			
			EUMLog.log("DEBUG", "ApacheSolrEUMDataCollector: createTable() rootNode: "+rootNode.toString());
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: createTable() Constructing Cores and Cache table. Exception="+e.getMessage());
		}
	}
	

	/**
	 * solr supports two deployment cases 1. cloud 2. standalone
	 * 
	 *   cloud mode reads the cores from the zookeeper cluster state (/solr/admin/zookeeper),
	 *   standalone mode reads them from /solr/admin/cores?wt=json.
	 *    
	 * */   
	private void getCores() {

		// Cloud mode reads the cluster state from ZooKeeper through Solr; standalone mode lists
		// the local cores.
		if (solrDeployementMode.equalsIgnoreCase("cloud")) {
			try {
				// The response wraps the cluster state JSON inside znode.data as a string, which
				// is parsed again below.
				webContent = getRestAPIResult("/solr/admin/zookeeper?wt=json&detail=true&path=%2Fclusterstate.json&view=graph");
				if (StringUtils.isBlank(webContent)) {
					EUMLog.log("ApacheSolrEUMDataCollector: getCores() cloud deployment calling API for solr cloud mode= "+hostportURL + "/solr/admin/zookeeper?wt=json&detail=true&path=%2Fclusterstate.json&view=graph | Webcontent is Empty.");
				} else {
					jsonObj = new JSONObject(webContent);

					// Without "znode" the top-level object itself is walked as the cluster state;
					// without "data", dataContent stays "" and the JSONObject constructor throws,
					// which the catch logs.
					if (jsonObj.has("znode")) {
						String znodeData = jsonObj.optString("znode");
						jsonObj = new JSONObject(znodeData);

						String dataContent = "";
						if (jsonObj.has("data")) {
							dataContent = jsonObj.optString("data");

						}
						jsonObj = new JSONObject(dataContent);
						dataContent = null;
						znodeData = null;
					}

					// Each top-level key is a collection; getTotalCoreAndLeader walks it from
					// depth 0 to reach the replica entries.
					Iterator<String> keys = jsonObj.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject value = jsonObj.getJSONObject(key);
						getTotalCoreAndLeader(value, 0);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("ApacheSolrEUMDataCollector: getCores() cloud deployment calling API for solr cloud mode= "+hostportURL + "/solr/admin/zookeeper?wt=json&detail=true&path=%2Fclusterstate.json&view=graph | Exception="+e.getMessage());
			}
		} else {
			leadCore = 0;
			activeCore = 0;
			totalCore = 0;

			try {
				webContent = getRestAPIResult("/solr/admin/cores?wt=json");

				if (StringUtils.isBlank(webContent)) {
					EUMLog.log("ApacheSolrEUMDataCollector: getCores() | standalone deployment calling API for solr standalone mode= "+hostportURL + "/solr/admin/cores?wt=json | Webcontent is Empty.");
				} else {
					
					// The "status" object has one entry per core, keyed by core name.
					jsonObj = new JSONObject(webContent);
					
					String statusData = "";
					if (jsonObj.has("status")) {
						statusData = jsonObj.optString("status");
						
						jsonObj = new JSONObject(statusData);
						
						Iterator<String> keys = jsonObj.keys();
						while (keys.hasNext()) {
							
							String key = keys.next();
							
							JSONObject value = jsonObj.getJSONObject(key);
							
							// In standalone mode every listed core counts as active, total and
							// leader, so three cores give "3" for all three counters.
							activeCore++;
							totalCore++;
							leadCore++;
							
							// The map key is the "name" field of the core entry; getString throws
							// if it is missing, and the catch then ends the count for the
							// remaining cores.
							String collectionName = value.getString("name");
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("state", "active");
							map.put("leader", "true");
							coreNodesMap.put(collectionName, map);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Metric-level failures throughout set script_availability to "0", the same value
				// a successful connection sets, so they do not mark the server unavailable.
				rootNode.setAttribute("script_availability", "0");
				EUMLog.log("ApacheSolrEUMDataCollector: getCores() | standalone deployment calling API for solr standalone mode= "+hostportURL + "/solr/admin/cores?wt=json | Exception="+e.getMessage());
			}
		}

		// Written even when the request fails, so the counters always appear, possibly as "0".
		responseMap.put("totalCore", "" + totalCore);
		responseMap.put("activeCore", "" + activeCore);
		responseMap.put("leadCore", "" + leadCore);
	}


	// this function is used for getting performance data and it calls other functions
	public void getPerformanceData(Properties props) {
		
		// getDeployementMode must run first because getCores and getJVMConfigurationInfo branch on
		// its result, and getCores must run before any step that iterates coreNodesMap.
		getDeployementMode();
		getJVMThreadInfo();
		getCores();
		
		String hostName = "";
		try{
			StringTokenizer tokens = new StringTokenizer(hostportURL, "//");
			if(tokens.hasMoreTokens()) {
				hostName = tokens.nextToken();
				if(tokens.hasMoreTokens()) {
					hostName = tokens.nextToken();
					 tokens = new StringTokenizer(hostName, ":");
					 if(tokens.hasMoreTokens()) {
						 hostName = tokens.nextToken();
					 }
				}
			}
		} catch(Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: getPerformanceData() "+hostportURL +" | Exception="+e.getMessage());
			e.printStackTrace();
		}
		
		/** JVMMEMOUTILTIZATION INFO common for all the cores. */ 
		getJVMMemUtilizationInfo(props);

		Map<String, String> map = null;
		// Each collector adds its own keys to the same per-core map, which createTable later
		// reads.
		for (String key: coreNodesMap.keySet()) {
			
			map = coreNodesMap.get(key);
			getCoreInfo(key, map, hostName);
			// getReplicationData stores the replication request count in a field, and
			// getQueryHandlerInfo copies that field into the map. It must run first. When a core
			// reports no count, "0" is used.
			getReplicationData(key, map);
			
			getJVMMemUsageInfo(key, map);
			getQueryHandlerInfo(key, map);
			getCacheInfo(key, map);
			getUpdateHandlerInfo(key, map);
			
			coreNodesMap.put(key, map);
		}

		/** JVM_Configuration */
		getJVMConfigurationInfo();
		/** SOLR_Configuration */
		getSolrConfigurationInfo();

		/** SYSTEM INFORMATION common for all the cores. */
		try {
			// getConfigurationData has no catch of its own, so a request failure there is caught
			// here and logged against the first core's system URL.
			getConfigurationData(props);
		} catch(Exception e) {
			e.printStackTrace();
			// The loop logs the first core only; the break ends it after one entry.
			Iterator iterator = coreNodesMap.keySet().iterator();
			while(iterator.hasNext()) {
				String key = (String)iterator.next();
				EUMLog.log("DEBUG","ApacheSolrEUMDataCollector:getPerformanceData()  " + "URL = "+hostportURL + "/solr/" + key + "/admin/system?wt=json" + " | Exception="+e.getMessage());
				break;
			}
		}
		
		for (String key: coreNodesMap.keySet()) {
			EUMLog.log("DEBUG","ApacheSolrEUMDataCollector:getPerformanceData()  " + "coreNodesMap: "+key+"\n"+coreNodesMap.get(key));
		}
		
		// Must come last, since it copies the finished responseMap onto the root and builds the
		// tables from coreNodesMap.
		constructResponseXML();
	}

	
	//This function is used to create a node element with all the tag, after creating the node element we add the node to root node and return the root node with all the details
	private void constructResponseXML() {
		// Each key becomes an attribute name on rootNode, so "totalCore" with value "3" gives
		// totalCore="3".
		Iterator it = responseMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			rootNode.setAttribute(pair.getKey() + "", pair.getValue() != null ? pair.getValue() + "" : "");
		}
		
		createTable();
	}


	/**
	 * Calls the rest api and get the response as per the url.
	 */

	private String getRestAPIResult(String restAPI) {
		
		// Rebuilds the request for the given path, then replaces the "mt" value setProperties
		// wrote; the body also goes into the webContent field. A missing "htmlresponse" entry
		// returns null, which the callers' StringUtils.isBlank checks treat as empty.
		setProperties(hostportURL, restAPI);

		config.put("clientversion", 5);
		config.put("mt", "ApacheSolr");
		urlResponse = urlDC.startDatacollection(config);
		webContent = (String) urlResponse.get("htmlresponse");
		
		return webContent;
	} 
	
	
	/**
	 * @param JSONObject
	 * @param Map
	 * 
	 * put the values of the JSONObject to a map and return the map
	 * nested JSONObjects are walked recursively; when keys repeat in one or more children objects the later value overwrites the earlier one.
	 * 
	 */

	public static Map<String, Object> parseCoreDetails(JSONObject json, Map<String, Object> out) throws JSONException {
		// getJSONObject throws for any value that is not an object, so the catch path stores that
		// value as text; object values are descended instead and their own key is never stored.
		// For example, {"a":{"b":1},"c":"x"} yields b="1" and c="x".
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = null;
			try {
				JSONObject value = json.getJSONObject(key);
				parseCoreDetails(value, out);
			} catch (Exception e) {
				val = json.optString(key);
			}

			if (val != null) {
				out.put(key, val);
			}
		}
		return out;
	}

	/**
	 * @param JSONObject
	 * @param int
	 * to find the total number of cores 
	 * 
	 */
	
	private void getTotalCoreAndLeader(JSONObject json, int i) {
		// Depth i counts object levels below the collection; objects reached at depth 3 are
		// treated as replica entries. For collection, then shards, then shard1, then replicas,
		// then core_node1 holding core c1, state active and leader true, the walk adds 1 each to
		// totalCore, leadCore and activeCore.
		Iterator<String> keys = json.keys();
		
		String key = "";
		try {
			while (keys.hasNext()) {
				key = keys.next();
				Object obj = json.get(key);

				// String, number and array values are skipped at every depth; only nested objects
				// are walked.
				if (obj instanceof JSONObject) {

					JSONObject value = json.getJSONObject(key);

					if (i == 3) {
						// A "replicas" object met at depth 3 is descended without raising the
						// depth, so its children are also read as replica entries.
						if (key.equals("replicas")) {
							getTotalCoreAndLeader(value, i);
						} else {
							Map<String, String> map = new HashMap<String, String>();
							String leader = "false";
							// Entries without a "core" field are ignored and add nothing to the
							// counters or to coreNodesMap.
							if (value.has("core")) {
								String core = value.getString("core");
								
								totalCore++;
								
								if (value.has("leader")) {
									// Only the exact string "true" counts as leader; any other
									// value leaves leader as "false" but still adds the core to
									// leadCoreList.
									if (value.getString("leader").equals("true")) {
										leadCore++;
										leader = value.getString("leader");
										
									}
									leadCoreList.add(core);
								}
								if (value.has("state") && value.getString("state").equals("active")) {
									activeCore++;
								}
								
								// getString throws when "state" is missing; by then totalCore has
								// been incremented, and the catch ends this object's loop while
								// the caller's loop goes on.
								map.put("state", value.getString("state"));
								map.put("leader", leader);
								
								// Keyed by core name, so a core listed twice keeps the later entry
								// but is counted twice.
								coreNodesMap.put(core, map);
							}
							

						}
					} else {
						getTotalCoreAndLeader(value, i + 1);
					}

				}
			}

		} catch (Exception e) {
			EUMLog.log("ApacheSolrEUMDataCollector: getTotalCoreAndLeader() ...  problem in finding total cores and leader cores hostportURL="+hostportURL+ " | Exception="+e.getMessage());
			rootNode.setAttribute("script_availability", "0");
			e.printStackTrace();
		}
	}


	/*
	 * Computes the average response time of /select requests from its stats (totalTime / requests).
	 * 
	*/
	private double getSearchAvgResponseTime(String webContent1) {
		// Reads the webContent field, which getCoreInfo has just set to the same body it passes
		// in.
		double totalTime;
		double requests;

		try {
			JSONObject json = new JSONObject(webContent);

			if (!json.has("solr-mbeans")) {
			return 0.0;
			}
			JSONArray jsonArrayObj = json.getJSONArray("solr-mbeans");
			// solr-mbeans is a flat array alternating a category name with that category's object,
			// so a match at index i takes the object at i + 1. If no QUERY or QUERYHANDLER name is
			// found, json stays the top-level object and the "/select" check returns 0.0.
			for (int i = 0; i < jsonArrayObj.length(); i++) {
			if ("QUERY".equalsIgnoreCase(jsonArrayObj.optString(i)) || "QUERYHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i)))
			{
			json = jsonArrayObj.getJSONObject(i + 1);
			break;
			}
			}

			if (!json.has("/select")) {
				return 0.0;
			}
			String selectData = json.optString("/select");
			json = new JSONObject(selectData);

			if (!json.has("stats")) {
				return 0.0;
			}
			String statsData1 = json.optString("stats");
			json = new JSONObject(statsData1);
			
			totalTime = 0.0;
			requests = 0.0;
			
			// Either the plain stats keys or the prefixed metric keys are read; the prefixed total
			// is divided by 1,000,000 before use.
			if (json.has("totalTime")) {
				totalTime = json.getDouble("totalTime");
			}
			else if (json.has("QUERY./select.totalTime")) {
			// For example, 50,000,000 with 10 requests becomes 50 / 10 = 5.0.
			totalTime = json.getDouble("QUERY./select.totalTime") / 1000000;
			}
			if (json.has("requests")) {
				requests = json.getDouble("requests");
			}
			else if (json.has("QUERY./select.requests")) {
			requests = json.getDouble("QUERY./select.requests");
			}
			// Guards the division at the end; no requests gives 0.0 instead of NaN.
			if (requests == 0.0) {
				return 0.0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getSearchAvgResponseTime() ... hostportURL = "+hostportURL + " | Exception=" + e.getMessage());
			
			return 0.0;
			
		}
		return totalTime/requests ;
	}

	
	/**
	 * @param String
	 * @param Map
	 * @param String
	 * 
	 * to get all the details of the given core and put all the data to the given map
	 * used rest api /solr/corename/admin/mbeans?stats=true&key=/select&key=searcher&wt=json to get details
	 * 
	 */
	private void getCoreInfo(String key, Map<String, String> map, String hostName) {
		
		// state and leader from getCores are read first and written back at the end, alongside the
		// new values.
		String state = map.get("state");
		String leader = map.get("leader");
		
		int numDocs = 0;
		int maxDoc = 0;
		int deletedDocs = 0;
		int warmupTime = 0;
		double searchAvgResTime = 0.0;
		
		try {
			webContent = getRestAPIResult("/solr/" + key + "/admin/mbeans?stats=true&key=/select&key=searcher&wt=json");
			// A separate copy of the body for getSearchAvgResponseTime.
			String anotherWebcontent = new String(webContent);
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getCoreInfo(): RestAPI: /solr/" + key + "/admin/mbeans?stats=true&key=/select&key=searcher&wt=json | Webcontent is Empty.");
			} else {
				
				/**
				 * To find the search average response time
				 */
				searchAvgResTime = getSearchAvgResponseTime(anotherWebcontent);
				
				/**
				 * To find the details like docs, deleted_docs, maxdocs, warmup time
				 */
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("solr-mbeans")) {
				JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

				// Reset to an empty object so that, if no CORE category is found, the "searcher"
				// check fails and the counts stay 0.
				jsonObj = new JSONObject();
				for (int i = 0; i < jsonArrayObj.length(); i++) {
				if ("CORE".equalsIgnoreCase(jsonArrayObj.optString(i)))
				{
				jsonObj = jsonArrayObj.getJSONObject(i + 1);
				break;
				}
				}

				if (jsonObj.has("searcher")) {
				String searcherData = jsonObj.optString("searcher");
				jsonObj = new JSONObject(searcherData);

				if (jsonObj.has("stats")) {
				String statsData = jsonObj.optString("stats");
				jsonObj = new JSONObject(statsData);
				// Each count accepts the plain key or its SEARCHER.searcher prefix; getInt throws
				// on a non-integer, and the catch keeps the values read so far with 0 for the
				// rest.
				if (jsonObj.has("numDocs"))
				{
				numDocs = jsonObj.getInt("numDocs");
				}
				else if (jsonObj.has("SEARCHER.searcher.numDocs"))
				{
				numDocs = jsonObj.getInt("SEARCHER.searcher.numDocs");
				}

				if (jsonObj.has("maxDoc"))
				{
				maxDoc = jsonObj.getInt("maxDoc");
				}
				else if (jsonObj.has("SEARCHER.searcher.maxDoc"))
				{
				maxDoc = jsonObj.getInt("SEARCHER.searcher.maxDoc");
				}

				if (jsonObj.has("deletedDocs"))
				{
				deletedDocs = jsonObj.getInt("deletedDocs");
				}
				else if (jsonObj.has("SEARCHER.searcher.deletedDocs"))
				{
				deletedDocs = jsonObj.getInt("SEARCHER.searcher.deletedDocs");
				}

				if (jsonObj.has("warmupTime"))
				{
				warmupTime = jsonObj.getInt("warmupTime");
				} 
				else if (jsonObj.has("SEARCHER.searcher.warmupTime"))
				{
				warmupTime = jsonObj.getInt("SEARCHER.searcher.warmupTime");
				}
				}

				}

				}


			}
		} catch (Exception e) {

			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			
			EUMLog.log("ApacheSolrEUMDataCollector: getCoreInfo() ...  core specific API:: "+hostportURL + "/solr/" + key + "/admin/mbeans?stats=true&key=/select&key=searcher&wt=json | Exception="+e.getMessage());
			
		}
		
		// Always written, even after a failure, so every core row has these cells; counts default
		// to "0" and the average to "0.0".
		map.put("HostName", hostName);
		map.put("numdocs", ""+numDocs);
		map.put("maxdocs", ""+maxDoc);
		map.put("deletedocs", ""+deletedDocs);
		map.put("state", state);
		map.put("leader", leader);
		map.put("searcherWarmupTime", ""+warmupTime);
		map.put("searchAvgResTime", ""+searchAvgResTime); 
	}
	
	
	private void getReplicationData(String key, Map<String, String> map) {
		// "N.D" marks a value the response did not supply.
		String isMaster = "N.D";
		String isSlave = "N.D";
		
		String indexSize = "N.D";
		String replicationEnabled = "N.D";
		String jsonKey = "";
		// Reset per core so one core's count cannot leak into the next core's map.
		replicationRequest = "0";
		
		try {
			webContent = getRestAPIResult("/solr/" + key + "/admin/mbeans?stats=true&key=/replication&wt=json");

			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getReplicationData(): RestAPI: /solr/" + key + "/admin/mbeans?stats=true&key=/replication&wt=json "+" : Webcontent is Empty.");
			} else {
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("solr-mbeans")) {
					JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

					jsonObj = new JSONObject();
					// Scans every QUERYHANDLER or REPLICATION category for a "/replication" entry;
					// a match without it resets jsonObj and jsonKey so the search continues, and a
					// hit keeps the category name for the prefixed keys below.
					for (int i = 0; i < jsonArrayObj.length(); i++) {
						if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i)) || 
								"REPLICATION".equalsIgnoreCase(jsonArrayObj.optString(i))) {
							jsonObj = jsonArrayObj.getJSONObject(i + 1);
							
							if(!jsonObj.has("/replication")) {
								jsonKey = "";
								jsonObj = new JSONObject();
							} else {
								jsonKey = jsonArrayObj.optString(i);
								break;
							}
						}	
					}
					
					if (jsonObj.has("/replication")) {
						String replicationData = jsonObj.optString("/replication");
						jsonObj = new JSONObject(replicationData);

						if (jsonObj.has("stats")) {

							String statsData1 = jsonObj.optString("stats");
							jsonObj = new JSONObject(statsData1);


							if (jsonObj.has("isMaster"))
							{
								isMaster = jsonObj.optString("isMaster");
							}
							else if (jsonObj.has(jsonKey + "./replication.isMaster"))
							{
								isMaster = jsonObj.optString(jsonKey + "./replication.isMaster");
							}

							if (jsonObj.has("isSlave"))
							{
								isSlave = jsonObj.optString("isSlave");
							}
							else if (jsonObj.has(jsonKey + "./replication.isSlave")) {
								isSlave = jsonObj.optString(jsonKey + "./replication.isSlave");
							}


							if (jsonObj.has("indexSize"))
							{
								indexSize = jsonObj.optString("indexSize");
							}else if (jsonObj.has(jsonKey + "./replication.indexSize")) {
								indexSize = jsonObj.optString(jsonKey + "./replication.indexSize");
							}


							if (jsonObj.has("replicationEnabled"))
							{
								replicationEnabled = jsonObj.optString("replicationEnabled");
							}
							else if (jsonObj.has(jsonKey + "./replication.replicationEnabled"))
							{
								replicationEnabled = jsonObj.optString(jsonKey + "./replication.replicationEnabled");
							}

							// Stored in the field for getQueryHandlerInfo rather than in the map
							// here.
							if(jsonObj.has("requests")) {
								replicationRequest = jsonObj.optString("requests");
							} else if (jsonObj.has(jsonKey + "./replication.requests")) {
								replicationRequest = jsonObj.optString(jsonKey + "./replication.requests");
							}

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getReplicationData() ...  Replication data API:: "+hostportURL + "/solr/" + key + "/admin/mbeans?stats=true&key=/replication&wt=json | Exception="+e.getMessage());
		}
		
		map.put("isMaster", isMaster);
		map.put("isSlave", isSlave);
		map.put("indexSize", indexSize);
		map.put("replicationEnabled", replicationEnabled);
	}
	
	
	/**
	 * This method is used to get deployement mode of solr. (Standalone or SolrCloud.)
	 */
	private void getDeployementMode() {
		try {
			// Same cores endpoint as the connection probe, fetched again so the shared webContent
			// holds it.
			webContent = getRestAPIResult("/solr/admin/cores?wt=json");
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector: getDeployementMode() ... URL = "+hostportURL + "/solr/admin/cores?wt=json  :  Webcontent is Empty.");
			} else {
				jsonObj = new JSONObject(webContent);

				// Throughout this class, nested objects and numbers are fetched as text with
				// optString, and nested objects are parsed again from that JSON text.
				String statusData = jsonObj.optString("status");
				// Any occurrence of the substring "cloud" in the status text, in a key or a value,
				// selects cloud mode.
				if (statusData.contains("cloud")) {
					solrDeployementMode = "cloud";
				} else {
					solrDeployementMode = "standalone";
				}
			}

		} catch (Exception e) {
			EUMLog.log("DEBUG","catch:getDeployementMode() "+"URL = "+hostportURL + "/solr/admin/cores?wt=json"+" | Exception="+e.getMessage());
			rootNode.setAttribute("script_availability", "0");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Get all the information and metrics for JVMThreads
	 */
	private void getJVMThreadInfo() {

		// One counter per thread state, written to responseMap as strings even when the request
		// fails.
		int t_thread_counter = 0;
		int b_thread_counter = 0;
		int r_thread_counter = 0;
		int tw_thread_counter = 0;
		int w_thread_counter = 0;

		String daemon = "N.D";
		String peak = "N.D";
		String current = "N.D";

		String terminated = "N.D";
		String blocked = "N.D";
		String runnable = "N.D";
		String timedWaiting = "N.D";
		String waiting = "N.D";
		
		try {
			webContent = getRestAPIResult("/solr/admin/info/threads?wt=json");
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector: getJVMThreadInfo() ...  calling API for getting thread details:: " + hostportURL + "/solr/admin/info/threads?wt=json  :  Webcontent is Empty.");
			} else {
				jsonObj = new JSONObject(webContent);
				JSONObject systemObj=null;
				if (jsonObj.has("system")) {
					String systemData = jsonObj.optString("system");
					jsonObj = new JSONObject(systemData);
					// A second object from the same text, because jsonObj is narrowed to
					// threadCount before threadDump is read.
					systemObj = new JSONObject(systemData);

					if (jsonObj.has("threadCount")) {
						String threadCountData = jsonObj.optString("threadCount");
						jsonObj = new JSONObject(threadCountData);

						if (jsonObj.has("current")) {
							current = jsonObj.optString("current");
						}
						if (jsonObj.has("peak")) {
							peak = jsonObj.optString("peak");
						}

						if (jsonObj.has("daemon")) {
							daemon = jsonObj.optString("daemon");
						}
					}
					
					if(systemObj.has("threadDump")) {
						String threadDumpData = systemObj.optString("threadDump");
						JSONArray jsonarray = new JSONArray(threadDumpData);
						// Only odd indexes are read, treating them as the thread objects; for a
						// length of 6, indexes 1, 3 and 5. States other than the five listed are
						// not counted.
						for(int i=1; i<jsonarray.length(); i+=2) {
						    JSONObject threadObj = jsonarray.getJSONObject(i);
						    if(threadObj.has("state")) {
						    	String name = threadObj.getString("state");
						    	if(name.equalsIgnoreCase("WAITING")) {
						            w_thread_counter++;
						        } else if (name.equalsIgnoreCase("TIMED_WAITING")){
						        	 tw_thread_counter++;
						        } else if (name.equalsIgnoreCase("RUNNABLE")) {
						        	r_thread_counter++;
						        } else if (name.equalsIgnoreCase("BLOCKED")) {
						        	b_thread_counter++;
						        } else if (name.equalsIgnoreCase("TERMINATED")) {
						        	t_thread_counter++;
						        }
						    }
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMThreadInfo() ...  calling API for getting thread details:: "+hostportURL + "/solr/admin/info/threads?wt=json | Exception="+e.getMessage());
		}
		// current, peak and daemon stay "N.D" when the response lacks them, while the state counts
		// default to "0".
		responseMap.put("wt_Threads", "" + w_thread_counter);
		responseMap.put("timed_wt_Threads", "" + tw_thread_counter);
		responseMap.put("runnable_Threads", "" + r_thread_counter);
		responseMap.put("blocked_Threads", "" + b_thread_counter);
		responseMap.put("terminated_Threads", "" + t_thread_counter);
		
		responseMap.put("currentThread", current);
		responseMap.put("peakThread", peak);
		responseMap.put("daemonThread", daemon);
	}
	

	/**
	 * This function get the used, free, Total memory of individual cores for entity and each core.
	 */
	private void getJVMMemUsageInfo(String key, Map<String, String> map) {
		String maxMem = "N.D";
		String totalMem = "N.D";
		String processCPUTime = "N.D";
		String freeSwapSpaceSize = "N.D";
		String freePhysicalMemSize = "N.D";
		String committedVMSize = "N.D";
		String usedMem = "N.D";
		String freeMem = "N.D";
		// The local variable hides the field here, but getRestAPIResult still overwrites the field
		// too.
		String webContent="";
		String anotherWebContent="";
		
		try {
			
			webContent = getRestAPIResult("/solr/" + key + "/admin/system?wt=json");
			
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getJVMMemUsageInfo(): RestAPI: /solr/" + key + "/admin/system?wt=json  : Webcontent is Empty.");
			} else {
				// Kept for the second parse below, since jsonObj is narrowed to the jvm section
				// first.
				anotherWebContent =  new String(webContent);
				jsonObj = new JSONObject(webContent);

				/** JVM memory details of each solr core available in the entity. */
				if (jsonObj.has("jvm")) {
					String jvmData = jsonObj.optString("jvm");
					jsonObj = new JSONObject(jvmData);

					if (jsonObj.has("memory")) {
						String memoryData = jsonObj.optString("memory");
						jsonObj = new JSONObject(memoryData);

						if (jsonObj.has("raw")) {
							String rawData = jsonObj.optString("raw");
							jsonObj = new JSONObject(rawData);

							if (jsonObj.has("total")) {
								totalMem = jsonObj.optString("total");
							}

							if (jsonObj.has("free")) {
								freeMem = jsonObj.optString("free");
							}

							if (jsonObj.has("max")) {
								maxMem = jsonObj.optString("max");
							}

							if (jsonObj.has("used")) {
								usedMem = jsonObj.optString("used");
							}
						}	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUsageInfo() JVM Memory details  URL= "+hostportURL + "/solr/" + key + "/admin/system?wt=json"+" | Exception="+e.getMessage());
		}


		// A separate try, so a failure while reading the jvm memory section does not skip the
		// system section; if the request itself failed, the copy is still "" and only the
		// empty-body message is logged.
		try {

			if (StringUtils.isBlank(anotherWebContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUsageInfo() System memory details  URL = "+hostportURL + "/solr/" + key + "/admin/system?wt=json  :  Webcontent is Empty.");
			} else {
				jsonObj = new JSONObject(anotherWebContent);

				/** System memory details of each solr core available in the entity. */
				if (jsonObj.has("system")) {

					String systemData = jsonObj.optString("system");
					jsonObj = new JSONObject(systemData);

					if (jsonObj.has("committedVirtualMemorySize")) {
						committedVMSize = jsonObj.optString("committedVirtualMemorySize");
					}

					if (jsonObj.has("freePhysicalMemorySize")) {

						freePhysicalMemSize = jsonObj.optString("freePhysicalMemorySize");
					}

					if (jsonObj.has("freeSwapSpaceSize")) {
						freeSwapSpaceSize = jsonObj.optString("freeSwapSpaceSize");
					}

					if (jsonObj.has("processCpuTime")) {
						processCPUTime = jsonObj.optString("processCpuTime");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUsageInfo() System memory details  URL = "+hostportURL + "/solr/" + key + "/admin/system?wt=json"+" | Exception="+e.getMessage());
		}
		
		map.put("usedMem", usedMem);
		map.put("freeMem", freeMem);
		map.put("Maximum", maxMem);
		map.put("committedVirtualMemorySize", committedVMSize);
		map.put("freePhysicalMemorySize", freePhysicalMemSize);
		map.put("freeSwapSpaceSize", freeSwapSpaceSize);
		map.put("processCpuTime", processCPUTime);
		
		// Both percentages are fixed at "0"; they are not derived from the memory values read
		// above.
		map.put("UsedPer", "0");
		map.put("FreePer", "0");
		// Written once per core, so after the loop the entity-level Total and Maximum come from
		// the last core iterated.
		responseMap.put("Total", totalMem);
		responseMap.put("Maximum", maxMem);
	}
	
	
	private void getConfigurationData(Properties props) {
		// Only the first core's system endpoint is requested; the break ends the loop after one
		// key.
		Iterator iterator = coreNodesMap.keySet().iterator();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			setProperties(hostportURL, "/solr/" + key + "/admin/system?wt=json");
			break;
		}
		
		URLDataCollector urlDC = new URLDataCollector();
		// Overrides the "mt" value setProperties just wrote.
		config.put("clientversion", 5);
		config.put("mt", "ApacheSolr");
		urlResponse = urlDC.startDatacollection(config);
		webContent = (String) urlResponse.get("htmlresponse");
	
		// System Configuration Information including the avl processors etc
		getSystemConfigurationInfo(webContent);
	}
	
	
	private void getJVMMemUtilizationInfo(Properties props) {

		String processCpuTime = "N.D";
		String totalSwapSpaceSize = "N.D";
		String totalPhysicalMemSize = "N.D";
		String freePhysicalMemSize="N.D";
		String committedVMSize = "N.D";
		String webContent = "";
		String anotherWebcontent = "";
		String key1 = "";
		try {
			// Only the first core is queried; node-wide system values are the same for any core,
			// and the break keeps it to one request.
			Iterator iterator = coreNodesMap.keySet().iterator();
			while(iterator.hasNext()) {
				String key = (String) iterator.next();
				key1 = key;
				webContent = getRestAPIResult("/solr/" + key + "/admin/system?wt=json");
				break;
			}
			
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getJVMMemUtilizationInfo(): RestAPI: /solr/" + key1 + "/admin/system?wt=json  :  Webcontent is Empty.");
			} else {
				
				anotherWebcontent = new String(webContent);
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("system")) {

					String systemData = jsonObj.optString("system");
					jsonObj = new JSONObject(systemData);

					if (jsonObj.has("committedVirtualMemorySize")) {
						committedVMSize = jsonObj.optString("committedVirtualMemorySize");
					}

					if (jsonObj.has("freePhysicalMemorySize")) {
						freePhysicalMemSize = jsonObj.optString("freePhysicalMemorySize");
					}
					
					if (jsonObj.has("totalPhysicalMemorySize")) {
						totalPhysicalMemSize = jsonObj.optString("totalPhysicalMemorySize");
					}


					if (jsonObj.has("totalSwapSpaceSize")) {
						totalSwapSpaceSize = jsonObj.optString("totalSwapSpaceSize");
					}
					
					if (jsonObj.has("processCpuTime")) {
						processCpuTime = jsonObj.optString("processCpuTime");
					}
				}
				
				/** Getting available processors count */
				jsonObj = new JSONObject(anotherWebcontent);
				if (jsonObj.has("jvm")) {
					String jvmData = jsonObj.optString("jvm");
					jsonObj = new JSONObject(jvmData);

					if (jsonObj.has("processors")) {
						avlProcessors = jsonObj.optString("processors");
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMMemUtilizationInfo() ...  URL = "+hostportURL + "/solr/" + key1 + "/admin/system?wt=json | Exception="+e.getMessage());
		}
		
		// Values stay "N.D" when the response lacks them or the request fails.
		responseMap.put("totalPhysicalMemorySize", totalPhysicalMemSize);
		responseMap.put("totalSwapSpaceSize", totalSwapSpaceSize);
		responseMap.put("totalPhysicalMemPer", totalPhysicalMemSize);
		responseMap.put("memUtilizationPer",committedVMSize);
		responseMap.put("freePhysicalMemPer", freePhysicalMemSize);
		// Runs even after a failure, with processCpuTime still "N.D"; the CPU step then catches
		// the parse failure and stores 0 as the new sample.
		getCPUPercentage(props, processCpuTime, avlProcessors);
	}

	
	private void getCPUPercentage(Properties props, String processCPTime, String avlProcessors) {
		
		String resourceid = "-1";
		// Resources without an id share the "-1" slot in oldData.
		resourceid = props.containsKey("resourceid") ? props.getProperty("resourceid") : "-1";
		float cpuPercentage = 0;
		// The current CPU time is parsed and stored with every sample, including the first one for
		// a resource. When a previous sample exists and the computation below throws, the parse is
		// skipped and 0 is stored.
		long processCPUTime = 0;
		if (oldData != null && oldData.containsKey(resourceid)) {
			try {
				HashMap prevData = oldData.get(resourceid);
				// A percentage is computed only when the CPU time has grown since the last sample;
				// an equal or lower value, such as after a server restart, leaves it at 0.
				if (StringUtils.isNotBlank(processCPTime) && ((Long) prevData.get("ProcessCpuTime")).longValue() < Long.parseLong(processCPTime)) {
					// The arithmetic is done in long integers before the float store, so fractions
					// are dropped at each step. With a CPU delta of 3,000,000,000, 60,000 ms
					// elapsed and 2 processors: 3,000,000,000 / 1,000,000 = 3,000, times 100 =
					// 300,000, divided by 60,000 = 5, divided by 2 = 2. A zero interval or a
					// non-numeric avlProcessors throws into the catch.
					cpuPercentage = ((Long.parseLong(processCPTime) - ((Long) prevData.get("ProcessCpuTime")).longValue()) / 1000000) * 100 / (System.currentTimeMillis() - ((Long) prevData.get("CollectionTime")).longValue()) / Integer.parseInt(avlProcessors) + 3;
				}
				if (StringUtils.isNotBlank(processCPTime)) {
					processCPUTime = Long.parseLong(processCPTime);
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG","catch:getCPUPercentage HostPort = "+hostportURL+" resourceid="+resourceid+" | Exception="+e.getMessage());
				rootNode.setAttribute("script_availability","0");
				e.printStackTrace();
			}
		} else if (StringUtils.isNotBlank(processCPTime)) {
			try {
				processCPUTime = Long.parseLong(processCPTime);
			} catch (NumberFormatException e) {
				EUMLog.log("DEBUG","catch:getCPUPercentage HostPort = "+hostportURL+" resourceid="+resourceid+" | Exception="+e.getMessage());
			}
		}
		
		responseMap.put("cpuUtilizationPer", String.valueOf(cpuPercentage));
		
		// The current time is taken again here, so the next interval is measured from the end of
		// this collection.
		HashMap currData = new HashMap();
		currData.put("ProcessCpuTime", processCPUTime);
		currData.put("CollectionTime", System.currentTimeMillis());
		// Replaces the previous sample, so each percentage covers only the interval since the last
		// collection.
		oldData.put(resourceid, currData);
	}
	

	/**
	 * Reads the OS name and architecture from the system info response.
	 */

	private void getSystemConfigurationInfo(String webContent) {
		String arch = "N.D";
		String osName = "N.D";
		
		try {
			// An empty body is only logged; the parse below then throws and the catch keeps both
			// values at "N.D".
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector:getSystemConfigurationInfo  |  HostPort = "+hostportURL+" | Webcontent is Empty.");
			}
			
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("system")) {
				String systemData = jsonObj.optString("system");
				jsonObj = new JSONObject(systemData);
				if (jsonObj.has("name")) {
					osName = jsonObj.getString("name");
				}
				if (jsonObj.has("arch")) {
					arch = jsonObj.getString("arch");
				}
			}
			
		} catch (Exception e) {
			EUMLog.log("DEBUG","ApacheSolrEUMDataCollector:getSystemConfigurationInfo | HostPort = "+hostportURL+" | Exception="+e.getMessage());
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
		}
		
		responseMap.put("os_name", osName);
		responseMap.put("arch", arch);
		// Read from the field set earlier by getJVMMemUtilizationInfo.
		responseMap.put("availableProcessor", avlProcessors);
	}
	
	
	// this function is used for getting Query Handler information.
	private void getQueryHandlerInfo(String key, Map<String, String> map) {
		// The body is searched three times, once each for /select, /update and /admin/luke,
		// because each handler can sit under a different category name.
		String selectRequest = "0";
		String selecterror = "0";
		String selecttimeout = "0";
		String updateRequest = "0";
		String lukeRequest = "0";
		String statsData1 = "";
		String jsonKey = "";
		long avgResTime = 0;
		JSONArray jsonArrayObj = null;
		
		try {
			webContent = getRestAPIResult("/solr/" + key + "/admin/mbeans?stats=true&key=/select&key=/update&key=/admin/luke&wt=json");
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getJVMMemUtilizationInfo(): RestAPI: /solr/" + key + "/admin/mbeans?stats=true&key=/select&key=/update&key=/admin/luke&wt=json  : Webcontent is Empty.");
			} else {
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("solr-mbeans")) {
					jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

					jsonObj = new JSONObject();
					for (int i = 0; i < jsonArrayObj.length(); i++) {
						// A matching category without "/select" resets jsonObj and jsonKey so the
						// scan continues; the first category that has it wins.
						if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i))
								|| "QUERY".equalsIgnoreCase(jsonArrayObj.optString(i))) {
							jsonObj = jsonArrayObj.getJSONObject(i + 1);
							
							if (!jsonObj.has("/select")) {
								jsonKey = "";
								jsonObj = new JSONObject();
							} else {
								jsonKey = jsonArrayObj.optString(i);
								break;
							}
						}
					}

					if (jsonObj.has("/select")) {

						String selectData = jsonObj.optString("/select");
						jsonObj = new JSONObject(selectData);

						if (jsonObj.has("stats")) {

							statsData1 = jsonObj.optString("stats");
							jsonObj = new JSONObject(statsData1);

							/**
							 * To get the Search Requests
							 */
							if (jsonObj.has("requests")) {
								selectRequest = jsonObj.optString("requests");
							} else if (jsonObj.has(jsonKey + "./select.requests")) {
								selectRequest = jsonObj.optString(jsonKey + "./select.requests");
							}

							/**
							 * To get the search Error
							 */
							if (jsonObj.has("errors"))
							{
								selecterror = jsonObj.optString("errors");
							}
							else if (jsonObj.has(jsonKey + "./select.errors.count")) {
								selecterror = jsonObj.optString(jsonKey + "./select.errors.count");
							}

							/**
							 * To get the search timeout count
							 */
							if (jsonObj.has("timeouts"))
							{
								selecttimeout = jsonObj.optString("timeouts");
							} 
							else if (jsonObj.has(jsonKey + "./select.timeouts.count")) 
							{
								selecttimeout = jsonObj.optString(jsonKey + "./select.timeouts.count");
							}

							/**
							 * To Find Average time for each key request taken by SOLR server to execute
							 */
							if (jsonObj.has("totalTime") && !"0".equals(selectRequest)) 
							{
								avgResTime = jsonObj.getLong("totalTime") / jsonObj.getInt("requests");
							} 
							else if (jsonObj.has(jsonKey + "./select.totalTime") && !"0".equals(selectRequest)) 
							{
								avgResTime = (jsonObj.getLong(jsonKey + "./select.totalTime")	/ jsonObj.getInt(jsonKey + "./select.requests")) / 1000000;
							}
						}
					}
				}

				// Parsed again because jsonObj was narrowed to the select stats above.
				jsonObj = new JSONObject(webContent);
				if (jsonObj.has("solr-mbeans")) 
				{
					jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

					jsonObj = new JSONObject();
					for (int i = 0; i < jsonArrayObj.length(); i++) 
					{
						if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i))
								|| "UPDATE".equalsIgnoreCase(jsonArrayObj.optString(i))
								|| "UPDATEHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i))) 
						{
							jsonObj = jsonArrayObj.getJSONObject(i + 1);

							if (!jsonObj.has("/update")) 
							{
								jsonKey = "";
								jsonObj = new JSONObject();
							}
							else 
							{
								jsonKey = jsonArrayObj.optString(i);
								break;
							}
						}
					}

					if (jsonObj.has("/update")) 
					{

						String updateData = jsonObj.optString("/update");
						jsonObj = new JSONObject(updateData);

						if (jsonObj.has("stats")) {

							statsData1 = jsonObj.optString("stats");
							jsonObj = new JSONObject(statsData1);

							if (jsonObj.has("requests")) {
								updateRequest = jsonObj.optString("requests");
							} else if (jsonObj.has(jsonKey + "./update.requests"))
							{
								updateRequest = jsonObj.optString(jsonKey + "./update.requests");
							}
						}
					}
				}

				// Third pass over the same body, this time for the /admin/luke handler under
				// QUERYHANDLER or ADMIN.
				jsonObj = new JSONObject(webContent);
				if (jsonObj.has("solr-mbeans")) {
					jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

					jsonObj = new JSONObject();
					for (int i = 0; i < jsonArrayObj.length(); i++) 
					{
						if ("QUERYHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i)) || "ADMIN".equalsIgnoreCase(jsonArrayObj.optString(i))) 
						{
							jsonObj = jsonArrayObj.getJSONObject(i + 1);

							if (!jsonObj.has("/admin/luke")) {
								jsonKey = "";
								jsonObj = new JSONObject();
							} else {
								jsonKey = jsonArrayObj.optString(i);
								break;
							}
						}
					}

					if (jsonObj.has("/admin/luke")) 
					{
						String lukeData = jsonObj.optString("/admin/luke");
						jsonObj = new JSONObject(lukeData);

						if (jsonObj.has("stats")) {

							statsData1 = jsonObj.optString("stats");
							jsonObj = new JSONObject(statsData1);

							if (jsonObj.has("requests")) {
								lukeRequest = jsonObj.optString("requests");
							} else if (jsonObj.has(jsonKey + "./admin/luke.requests"))
							{
								lukeRequest = jsonObj.optString(jsonKey + "./admin/luke.requests");
							}
						}
					}
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getQueryHandlerInfo() ...  URL = "+hostportURL + "/solr/" + key + "/admin/mbeans?stats=true&key=/select&key=/update&key=/admin/luke&wt=json | Exception="+e.getMessage());
		}

		map.put("selectRequest", selectRequest);
		map.put("selecterror", selecterror);
		map.put("selecttimeout", selecttimeout);
		map.put("avgResTime", ""+avgResTime);
		// Set by getReplicationData, which must run first for this core.
		map.put("replicationRequest", replicationRequest);
		map.put("updateRequest", updateRequest);
		map.put("lukeRequest", lukeRequest);
	}
	

	//this function is used for getting Cache information 
	private void getCacheInfo(String key, Map<String, String> map) {
		// Array order gives the indexes passed to getCacheData: documentCache 1, filterCache 2,
		// queryResultCache 3. createTable loops over the same 1 to 3.
		String[] cacheArray = new String[] {"documentCache", "filterCache", "queryResultCache"};
		int i =0;
		try {
			// One request returns all three caches, and the same body is parsed once per cache.
			webContent = getRestAPIResult("/solr/" + key + "/admin/mbeans?stats=true&key=documentCache&key=filterCache&key=queryResultCache&wt=json");
			
			for(String cache : cacheArray) {
				i++;
				getCacheData(cache, i, webContent, key, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getCacheInfo() ...  URL = "+hostportURL + "/solr/"+key+"/admin/mbeans?stats=true&key=documentCache&key=filterCache&key=queryResultCache&wt=json"+" | Exception="+e.getMessage());
		}
	}

	
	/**
	 * Finds the jsonKey and the stats of the given cache type and puts them into the map under index i.
	 */
	private void getCacheData(String cache, int i, String webContent, String key, Map<String, String> map) {
		String lookups = "N.D";
		String hits = "N.D";
		String hitRatio = "N.D";
		String eviction = "N.D";
		String cacheSize = "N.D";
		// Holds the category name of the matching CACHE entry, used to build the prefixed keys
		// below.
		String jsonKey = "N.D";
		
		try {
			if (!StringUtils.isBlank(webContent)) {
				
				jsonObj = new JSONObject(webContent);
				// getJSONArray throws when "solr-mbeans" is missing; the catch then keeps every
				// value at "N.D".
				JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");
				jsonObj = new JSONObject();
				// Takes the first CACHE category that contains this cache; a CACHE category
				// without it resets jsonObj so the scan continues.
				for (int j = 0; j < jsonArrayObj.length(); j++) {
					if ("CACHE".equalsIgnoreCase(jsonArrayObj.optString(j))) {
						jsonObj = jsonArrayObj.getJSONObject(j + 1);
						
						if (jsonObj.has(cache)) {
							jsonKey = jsonArrayObj.optString(j);
							break;
						}else {
							jsonKey = "";
							jsonObj = new JSONObject();
						}
						
					}
				}
				
				if (jsonObj.has(cache)) {
					String particularCacheData = jsonObj.optString(cache);
					jsonObj = new JSONObject(particularCacheData);

					if (jsonObj.has("stats")) {
						String statsData1 = jsonObj.optString("stats");
						jsonObj = new JSONObject(statsData1);

						if (jsonObj.has("lookups")) {
							lookups = jsonObj.optString("lookups");
						} else if (jsonObj.has(jsonKey+".searcher."+cache+".lookups")) {
							lookups = jsonObj.optString(jsonKey+".searcher."+cache+".lookups");
						}

						if (jsonObj.has("hits")) {
							hits = jsonObj.optString("hits");
						} else if (jsonObj.has(jsonKey+".searcher."+cache+".hits")) {
							hits = jsonObj.optString(jsonKey+".searcher."+cache+".hits");
						}

						if (jsonObj.has("hitratio")) {
							hitRatio = jsonObj.optString("hitratio");
						} else if (jsonObj.has(jsonKey+".searcher."+cache+".hitratio")) {
							hitRatio = jsonObj.optString(jsonKey+".searcher."+cache+".hitratio");
						}

						if (jsonObj.has("evictions")) {
							eviction = jsonObj.optString("evictions");
						} else if (jsonObj.has(jsonKey+".searcher."+cache+".evictions")) {
							eviction = jsonObj.optString(jsonKey+".searcher."+cache+".evictions");
						}

						if (jsonObj.has("size")) {
							cacheSize = jsonObj.optString("size");
						} else if (jsonObj.has(jsonKey+".searcher."+cache+".size")) {
							cacheSize = jsonObj.optString(jsonKey+".searcher."+cache+".size");
						}

					}
				}
			} else {
				EUMLog.log("ApacheSolrEUMDataCollector: getCacheData() ...  URL = "+hostportURL + "/solr/"+key+"/admin/mbeans?stats=true&key=documentCache&key=filterCache&key=queryResultCache&wt=json  :  Webcontent is Empty.");
			}

		} catch(Exception ex) {
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getCacheData() ...  URL = "+hostportURL+"/admin/mbeans?stats=true&key=documentCache&key=filterCache&key=queryResultCache&wt=json"+" | Exception="+ex.getMessage());
		}
		
		// Always written, even after a failure, so createTable finds coreCacheName and adds a
		// cache row with "N.D" values.
		map.put("cacheName"+i, cache);
		map.put("coreCacheName"+i, key+"_"+cache);
		map.put("lookups"+i, lookups);
		map.put("hits"+i, hits);
		map.put("hitRatio"+i, hitRatio);
		map.put("eviction"+i, eviction);
		map.put("cacheSize"+i, cacheSize);
	}
	
	
	//this function is used for getting UpdateHandler information of the given core.
	private void getUpdateHandlerInfo(String key, Map<String, String> map) {
		// Defaults of "0" are kept for any stat the response lacks.
		String commits = "0";
		String rollbacks = "0";
		String optimizes = "0";
		String adddocs = "0";
		String deletedocsbyid = "0";
		String deletedocsbyquery = "0";
		String docsPending = "0";
		String errors = "0";
		String noOfTransLogs = "0";
		String transLogsTotalSize = "0";
		String jsonKey = "";
		
		try {
			webContent = getRestAPIResult("/solr/" + key + "/admin/mbeans?stats=true&key=updateHandler&wt=json");

			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector :getUpdateHandlerInfo(): RestAPI: /solr/" + key + "/admin/mbeans?stats=true&key=updateHandler&wt=json  :  WebContent is Empty.");
			} else {
				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("solr-mbeans")) {
					
					JSONArray jsonArrayObj = jsonObj.getJSONArray("solr-mbeans");

					for (int i = 0; i < jsonArrayObj.length(); i++) {

						// Takes the first UPDATEHANDLER or UPDATE category that contains
						// "updateHandler"; a match without it resets jsonObj and the scan
						// continues.
						if ("UPDATEHANDLER".equalsIgnoreCase(jsonArrayObj.optString(i)) || "UPDATE".equalsIgnoreCase(jsonArrayObj.optString(i))) {
							jsonObj = jsonArrayObj.getJSONObject(i + 1);
							
							if(!jsonObj.has("updateHandler")) {
								jsonKey = "";
								jsonObj = new JSONObject();
							} else {
								jsonKey = jsonArrayObj.optString(i);
								break;
							}
						}
					}

					if (jsonObj.has("updateHandler")) {
						String updateHandlerData = jsonObj.optString("updateHandler");
						jsonObj = new JSONObject(updateHandlerData);

						if (jsonObj.has("stats")) {
							String statsData1 = jsonObj.optString("stats");
							jsonObj = new JSONObject(statsData1);

							if (jsonObj.has("commits")) {
								commits = jsonObj.optString("commits");
							} else if (jsonObj.has(jsonKey + ".updateHandler.commits.count")) {
								commits = jsonObj.optString(jsonKey + ".updateHandler.commits.count");
							}

							if (jsonObj.has("rollbacks")) {
								rollbacks = jsonObj.optString("rollbacks");
							} else if (jsonObj.has(jsonKey + ".updateHandler.rollbacks.count")) {
								rollbacks = jsonObj.optString(jsonKey + ".updateHandler.rollbacks.count");
							}

							if (jsonObj.has("optimizes")) {
								optimizes = jsonObj.optString("optimizes");
							} else if (jsonObj.has(jsonKey + ".updateHandler.optimizes.count")) {
								optimizes = jsonObj.optString(jsonKey + ".updateHandler.optimizes.count");
							}

							if (jsonObj.has("adds")) {
								adddocs = jsonObj.optString("adds");
							}else if (jsonObj.has(jsonKey + ".updateHandler.adds")) {
								adddocs = jsonObj.optString(jsonKey + ".updateHandler.adds");
							}

							if (jsonObj.has("deletesById")) {
								deletedocsbyid = jsonObj.optString("deletesById");
							} else if (jsonObj.has(jsonKey + ".updateHandler.deletesById")) {
								deletedocsbyid = jsonObj.optString(jsonKey + ".updateHandler.deletesById");
							}

							if (jsonObj.has("deletesByQuery")) {
								deletedocsbyquery = jsonObj.optString("deletesByQuery");
							}else if (jsonObj.has(jsonKey + ".updateHandler.deletesByQuery")) {
								deletedocsbyquery = jsonObj.optString(jsonKey + ".updateHandler.deletesByQuery");
							}

							if (jsonObj.has("docsPending"))
							{
								docsPending = jsonObj.optString("docsPending");
							} 
							else if (jsonObj.has(jsonKey + ".updateHandler.docsPending"))
							{
								docsPending = jsonObj.optString(jsonKey + ".updateHandler.docsPending");
							}

							if (jsonObj.has("errors"))
							{
								errors = jsonObj.optString("errors");
							}
							else if (jsonObj.has(jsonKey + ".updateHandler.errors"))
							{
								errors = jsonObj.optString(jsonKey + ".updateHandler.errors");
							}

							if (jsonObj.has("transaction_logs_total_number")) {
								noOfTransLogs = jsonObj.optString("transaction_logs_total_number");
							} else if (jsonObj.has(jsonKey + ".updateHandler.transaction_logs_total_number")) {
								noOfTransLogs = jsonObj.optString(jsonKey + ".updateHandler.transaction_logs_total_number");
							}

							if (jsonObj.has("transaction_logs_total_size")) {
								transLogsTotalSize = jsonObj.optString("transaction_logs_total_size");
							} else if (jsonObj.has(jsonKey + ".updateHandler.transaction_logs_total_size")) {
								transLogsTotalSize = jsonObj.optString(jsonKey + ".updateHandler.transaction_logs_total_size");
							}
						}	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getUpdateHandlerInfo() ...  URL = "+hostportURL + "/solr/" + key + "/admin/mbeans?stats=true&key=updateHandler&wt=json | Exception="+e.getMessage());
		}
		
		map.put("commits", commits);
		map.put("rollbacks", rollbacks);
		map.put("optimizes", optimizes);
		map.put("adddocs", adddocs);
		map.put("deletedocsbyid", deletedocsbyid);
		map.put("deletedocsbyquery", deletedocsbyquery);
		map.put("docsPending", docsPending);
		map.put("errors", errors);
		map.put("noOfTransLogs", noOfTransLogs);
		map.put("transLogsTotalSize", transLogsTotalSize);
	}
	
	
	/**
	 * call rest api /solr/<first core>/admin/system?wt=json to get the solr details like mode, solr and lucene versions.
	 * 
	 */
	private void getSolrConfigurationInfo() {

		String key1 = "";
		String deployementMode = "N.D";
		String luceneSpec = "N.D";
		String solrSpec = "N.D";
		try {
			
			// Only the first core's system endpoint is used, as in getConfigurationData.
			Iterator iterator = coreNodesMap.keySet().iterator();
			while(iterator.hasNext()) {
				String key = (String) iterator.next();
				key1 = key;
				setProperties(hostportURL, "/solr/" + key + "/admin/system?wt=json");
				break;
			}
			
			URLDataCollector urlDC = new URLDataCollector();
			config.put("clientversion", 5);
			config.put("mt", "ApacheSolr");
			urlResponse = urlDC.startDatacollection(config);
			webContent = (String) urlResponse.get("htmlresponse");
		
			
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector: getSolrConfigurationInfo() ...  URL = "+hostportURL + "/solr/"+key1+"/admin/system?wt=json  :  Webcontent is Empty.");
			} else {

				jsonObj = new JSONObject(webContent);

				// "mode" is read from the top level of the system response; the spec versions come
				// from its "lucene" section.
				if (jsonObj.has("mode")) {
					deployementMode = jsonObj.getString("mode");
				}

				if (jsonObj.has("lucene")) {
					String luceneData = jsonObj.optString("lucene");
					jsonObj = new JSONObject(luceneData);

					if (jsonObj.has("solr-spec-version")) {
						solrSpec = jsonObj.getString("solr-spec-version");
					}

					if (jsonObj.has("lucene-spec-version")) {
						luceneSpec = jsonObj.getString("lucene-spec-version");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			EUMLog.log("ApacheSolrEUMDataCollector: getSolrConfigurationInfo() ...  URL = "+hostportURL + "/solr/"+key1+"/admin/system?wt=json"+" | Exception="+e.getMessage());
		}
		
		responseMap.put("solr-spec", solrSpec);
		responseMap.put("lucene-spec", luceneSpec);
		// Taken from the system response and separate from solrDeployementMode, so it shows "N.D"
		// when "mode" is absent even if getDeployementMode succeeded.
		responseMap.put("deployementMode", deployementMode);
	}
	
	
	/**
	 * This function is used to get all JVM configuration information like user name, java version, port and jetty details.
	 */
	private void getJVMConfigurationInfo() {
		String userName = "N.D";
		String jettyPort = "N.D";
		String javaVendor = "N.D";
		String javaHome = "N.D";
		String jettyHome = "N.D";
		String zkClientTimeout = "N.D";
		String javaVersion = "N.D";
		String userDir = "N.D";
		
		try {

			// A node-level endpoint, so it needs no core and still works when coreNodesMap is
			// empty.
			setProperties(hostportURL, "/solr/admin/info/properties?wt=json");

			URLDataCollector urlDC = new URLDataCollector();
			config.put("clientversion", 5);
			config.put("mt", "ApacheSolr");
			urlResponse = urlDC.startDatacollection(config);
			webContent = (String) urlResponse.get("htmlresponse");
			if (StringUtils.isBlank(webContent)) {
				EUMLog.log("ApacheSolrEUMDataCollector: getJVMConfigurationInfo() ...  URL = "+hostportURL+ "/solr/admin/info/properties?wt=json");
			} else {

				jsonObj = new JSONObject(webContent);

				if (jsonObj.has("system.properties")) {
					String systemPropertyData = jsonObj.optString("system.properties");
					jsonObj = new JSONObject(systemPropertyData);

					if (jsonObj.has("user.dir")) {
						userDir = jsonObj.optString("user.dir");
					}

					if (jsonObj.has("java.runtime.version")) {
						javaVersion = jsonObj.optString("java.runtime.version");
					}

					// zkClientTimeout and jetty.port are read only in cloud mode; in standalone
					// mode they stay "N.D".
					if(solrDeployementMode.equalsIgnoreCase("cloud")) {
						if (jsonObj.has("zkClientTimeout")) {
							zkClientTimeout = jsonObj.optString("zkClientTimeout");
						}
						if (jsonObj.has("jetty.port")) {
							jettyPort = jsonObj.optString("jetty.port");
						}
					}

					if (jsonObj.has("jetty.home")) {
						jettyHome = jsonObj.optString("jetty.home");
					}

					if (jsonObj.has("java.home")) {
						javaHome = jsonObj.optString("java.home");
					}

					if (jsonObj.has("java.specification.vendor")) {
						javaVendor = jsonObj.optString("java.specification.vendor");
					}

					if (jsonObj.has("user.name")) {
						userName = jsonObj.optString("user.name");
					}
				}
			}

		} catch (Exception e) {
			rootNode.setAttribute("script_availability", "0");
			e.printStackTrace();
			EUMLog.log("ApacheSolrEUMDataCollector: getJVMConfigurationInfo() ...  URL = "+hostportURL + "/solr/admin/info/properties?wt=json | Exception="+e.getMessage());
		}
		
		responseMap.put("user_dir", userDir);
		responseMap.put("version", javaVersion);
		responseMap.put("zkClientTimeout", zkClientTimeout);
		responseMap.put("jetty_home", jettyHome);
		responseMap.put("java_home", javaHome);
		responseMap.put("vendor", javaVendor);
		responseMap.put("jetty_port", jettyPort);
		responseMap.put("host_name", userName);
	}

	
	/**
	 * This function get the host name and port number and returns the hostUrl with protocol information
	 */
	private String hostURL(Hashtable props) {
		String hostName = (String) props.get("HostName");
		int port = Integer.parseInt((String) props.get("Port"));
		String protocol = "http";
		// Only a case-insensitive "true" selects https; a missing or other value keeps http.
		if (props.get("ssl") != null && props.get("ssl").toString().equalsIgnoreCase("true")) {
			protocol = "https";
		}

		return protocol + "://" + hostName + ":" + port;
	}

	
	// this function is used for setting up the configuration required to call the URL data collector
	private void setProperties(String hosturl, String restApiURL) {
		
		// The full request URL is the host prefix plus the REST path and its query string, stored
		// under "a".
		String solrURI = hosturl + restApiURL;
		config.put("mt", "URL");
		config.put("mn", "solr");
		config.put("a", solrURI);
		config.put("hn", "solrHeader");
		config.put("hv", "solrValue");
		config.put("webContent", "yes");
		// Hashtable rejects null values, so a missing UserName is replaced with empty strings for
		// both credentials before they are put into config.
		if((String) property.get("UserName") == null) {
			property.setProperty("UserName","");
			property.setProperty("Password","");
		}
		config.put("un", (String) property.get("UserName"));
        config.put("ps", (String) property.get("Password"));
        // Boolean.parseBoolean returns false for null, so the proxy keys are added only when
        // isProxyRequired is the string "true".
        boolean isProxyRequired = Boolean.parseBoolean((String) property.get("isProxyRequired"));
		if (isProxyRequired) {
			config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
			config.put("proxyHost", property.getProperty("proxyHost"));
			config.put("proxyPort", property.getProperty("proxyPort"));
			config.put("proxyUsername", property.getProperty("proxyUsername"));
			config.put("proxyPassword", property.getProperty("proxyPassword"));
		}
	}

}
