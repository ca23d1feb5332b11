/*
 * Collects health, configuration and performance figures from one Elasticsearch node over its REST
 * API and returns them as a flat map. startDatacollection builds a fresh XML document with a "DC"
 * root, then getConnection checks reachability with a request to /_nodes/. Only if that passes
 * does getPerformanceData run: getConfData reads /_nodes/<host> and /_cat/nodes, and then
 * /_nodes/<host>/stats is split into sections that fill responseMap and three TABULAR elements.
 * constructResponseXML copies all of this onto the root, and Util.getReponseInMap turns the
 * document into the returned map. Every request goes through setProperties, which rewrites the
 * shared config and reads the props copy that getConnection makes, so getConnection must run
 * before any other request.
 */
package com.calvodex.eum.elasticSearch.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Elasticsearch DataCollector
 */
public class ElasticSearchEUMDataCollector implements
		DataCollectorInterface {

	/**
	 * Metric name to value for the current run, filled by the section parsers and cleared at the
	 * start of each startDatacollection; constructResponseXML writes each entry as an attribute of
	 * rootNode.
	 */
	private Map<String, Object> responseMap = new HashMap<>();
	/**
	 * The "DC" element of the current document; status attributes (script_availability,
	 * custom_dc_error_message, custom_dc_error_code) and all collected figures end up here.
	 */
	private Element rootNode;
	private DocumentBuilder docBuilder;
	private Document doc;
	/**
	 * The map handed back to the caller; Util.getReponseInMap fills it from doc, and getConnection
	 * also puts the raw responsecode here for status codes that have no specific message.
	 */
	private HashMap<String, String> elasticSearchMap = new HashMap<>();
	/**
	 * Request settings passed to URLDataCollector; setProperties overwrites them before every
	 * request, so they always describe the most recent call.
	 */
	private Hashtable<String, Object> config = new Hashtable<>();
	/**
	 * Reply map of the latest request; the code reads its "responsecode" and "htmlresponse"
	 * entries.
	 */
	private HashMap<String, Object> urlResponse = new HashMap<>();
	/**
	 * Role names of the node joined by commas, built from the /_cat/nodes reply in getConfData.
	 */
	private StringBuilder nodeType = new StringBuilder();
	/**
	 * Body of the most recent successful reply.
	 */
	private String webContent = new String();
	/**
	 * Set to "Yes" by getConfData when the node reports the data role; getIndicesData only parses
	 * indices figures when it is "Yes".
	 */
	private String showTabs="No";
	/**
	 * Status code of the /_nodes/ check; if parsing it fails, the value from the previous run
	 * stays, which is 0 on the first run.
	 */
	int responseCode;
	private String hostportURL="";
	/**
	 * Holds the parsed stats reply in getPerformanceData; the parser methods take a parameter with
	 * the same name, so inside them it is the parameter that changes.
	 */
	private JSONObject jsonObj = null;
	private List esNodes=null, esPorts=null, esDisplayNames=null;
	/**
	 * The three TABULAR tables are rebuilt on each run by getCacheDetails, getThreadDetails and
	 * getBreakerDetails and appended to the root by constructResponseXML.
	 */
	Element cacheDetails;
	Element threadDetails;
	Element breakerDetails;
	/**
	 * Copy of the caller's props taken in getConnection; setProperties reads credentials and proxy
	 * settings from it and may add empty UserName and Password entries.
	 */
	private Properties property;

	/**
	 * Only sets up a new document so that rootNode exists; the props come back unchanged.
	 */
	public Properties discover(Properties props)
	{
		createDocument();
		return props;
	}

	/**
	 * Each call replaces doc and rootNode, so attributes and tables from an earlier run do not
	 * carry into the new one.
	 */
	private void createDocument() {
		try {
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: createDocument(): URL = " + hostportURL
					  + " Exception: " + e.getMessage() + "doc : " +doc.toString()+" rootNode : "+rootNode.toString());
			e.printStackTrace();
		}
	}

	private boolean getConnection(Properties props) {
		// Cloning lets setProperties add default credentials without changing the caller's
		// Properties.
		property = (Properties)props.clone();
		// This call sits outside the try below. A non-numeric Port throws out of this method, and
		// startDatacollection then reports a connectivity error because connected is still false.
		hostportURL = hostURL(props);
		setProperties(hostportURL, "/_nodes/");
		// Start time for script_responsetime, which spans the request and the content check below.
		long currTime = System.currentTimeMillis();
		try {
			URLDataCollector urlDC = new URLDataCollector();
			urlResponse = urlDC.startDatacollection(config);
			try{
				// URLDataCollector returns the status as a String; a missing or non-numeric value
				// is logged and responseCode keeps its previous value.
				responseCode = Integer.parseInt((String) urlResponse.get("responsecode"));
			}catch(Exception exp){
				EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): URL = " + hostportURL
						+"/_nodes/Exception :"+exp.getMessage());
				exp.printStackTrace();
			}
			EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: "+hostportURL+
					"  ResponseCode: "
					+ responseCode);
			// Any status other than 200 ends the check with script_availability "1". 0 and -1 map
			// to the connectivity message, the listed codes map to a per-code key (404 gives
			// am.webclient.elastic.search.errorcode.404), 401 has its own key, and anything else,
			// such as 500, gets the common HTTP message plus the raw code in elasticSearchMap.
			if (responseCode != 200) {
				// Response other than 200 and unknow is discovery failure cases
				if (responseCode == 0 || responseCode == -1) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message",
							"am.webclient.discovery.server.connectivity.error");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
					// Error codes with a specific message
				} else if (Arrays.asList(400, 403, 404, 503, 615).contains(responseCode)) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message",
							"am.webclient.elastic.search.errorcode." + responseCode);
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				} else if (responseCode == 401) { // 401 authentication
					// required
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.server.errorcode.401");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				} else { // Other All server errors treated as
					// unknown
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.common.http.errormsg");
					elasticSearchMap.put("responsecode", String.valueOf(responseCode));
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
			}
			// A 200 status is not enough on its own: the body must mention cluster_name to count
			// as an Elasticsearch reply.
			webContent = (String) urlResponse.get("htmlresponse");
			if (!webContent.contains("cluster_name")) {
				EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: "+hostportURL+
						"ResponseCode: "
						+ responseCode + " | Invalid response from the server!");
				// Here the server answered, so availability is "0", but script_health "1" and the
				// error message flag a reply that is not usable.
				rootNode.setAttribute("script_health", "1");
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
				rootNode.setAttribute("custom_dc_error_code", "error");
				return false;
			}
		} catch (Exception ex) {
			EUMLog.log("ElasticSearchEUMDataCollector: getConnection(): Host: "+hostportURL+
					"Exception:" + ex.getMessage()
					+ " ResponseCode: " + responseCode);
			ex.printStackTrace();
			// Exceptions thrown by the request, such as a null htmlresponse reaching contains, are
			// reported as a connectivity failure.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message",
					"am.webclient.discovery.server.connectivity.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			return false;
		}
		// Elapsed milliseconds, written only on success; for example, a start at 1000 and an end
		// at 1180 give "180".
		long respTime = System.currentTimeMillis() - currTime;
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", "" + respTime);
		return true;
	}

	@Override
	public HashMap startDatacollection(Hashtable props) {
		// connected records whether the connection check passed, so the catch can tell an invalid
		// response apart from an unreachable server.
		boolean connected = false;
			try {
				createDocument();
				// Per-run state is reset here so that figures and tables from an earlier run are
				// not written into this run's document.
				responseMap.clear();
				cacheDetails = null;
				threadDetails = null;
				breakerDetails = null;
				// The cast requires props to be a Properties object; a plain Hashtable throws
				// here, connected stays false, and the catch reports a connectivity error.
				connected= getConnection((Properties)props);
				if(connected){
					getPerformanceData((Properties)props);
				}
		} catch (Exception exc) {
			exc.printStackTrace();
			EUMLog.log("ElasticSearchEUMDataCollector: startDatacollection(): URL = "
					+ hostportURL + "  Exception: "+ exc.getMessage());
			// An exception after a passed check means the server answered but the stats could not
			// be handled, so availability stays "0" and only the response-error message is set.
			if(connected){
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			}else{
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message",
						"am.webclient.discovery.server.connectivity.error");
			}
			rootNode.setAttribute("custom_dc_error_code", "error");
		}
		// These run on success and failure alike, so error attributes also reach the returned map.
		constructResponseXML();
		Util.getReponseInMap(doc, elasticSearchMap);
		return elasticSearchMap;
	}

	/**
	 * Method for datacollection
	 * @param props
	 */
	public void getPerformanceData(Properties props) {
		String ip = (String) props.get("HostName");
		try {
			// Must come before the stats parsing, because it sets showTabs, which getIndicesData
			// checks.
			getConfData(props);
			// getRestAPIResult returns "" for a non-200 status, and parsing "" as a JSONObject
			// throws, so a failed stats call ends in the catch below.
			webContent = getRestAPIResult("/_nodes/" + ip + "/stats");
			jsonObj = new JSONObject(webContent);
			if (jsonObj.has("nodes")) {
				String nodeDetails = jsonObj.optString("nodes");
				jsonObj = new JSONObject(nodeDetails);
				// Only the first key under "nodes" is read; its value is the per-node stats
				// object.
				Iterator keys = jsonObj.keys();
				if (keys.hasNext()) {
					String key = (String) keys.next();
					jsonObj = jsonObj.getJSONObject(key);
					// Each section method catches its own exceptions and falls back to defaults,
					// so a bad section does not stop the ones after it.
					getIndicesData(jsonObj);
					getJVMData(jsonObj);
					getFileSystemDetails(jsonObj);
					getTransportData(jsonObj);
					getSystemData(jsonObj);
					getCacheDetails(jsonObj);
					getBreakerDetails(jsonObj);
					getThreadDetails(jsonObj);
				}
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getPerformanceData() URL : "+hostportURL+
					"/_nodes/" + ip + "/stats | responseMap : " + responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
	}

	/**
	 * Indices details
	 * @param JSONObject jsonobj
	 */
	private void getIndicesData(JSONObject jsonObj) {
		// Times default to -1 and counts to 1, so a section that is missing yields an average of
		// -1.0 instead of a division by zero.
		float percolateTime=-1,warmerTime=-1,flushTime=-1,deletedTime=-1,indexedTime=-1,getTime=-1,refreshTime=-1,mergeTime=-1,fetchTime=-1, queryTime=-1;
		float percolateCount=1,warmerCount=1,flushCount=1,deletedCount=1,indexedCount=1,getMissingCount=1,getExistingCount=1,refreshCount=1,mergeCount=1,fetchCount=1, queryCount=1;
		try { 
			// When the node lacks the data role, every average below comes out as -1.0 and every
			// count as 1.0.
			if(showTabs.equals("Yes") && jsonObj.has("indices")){
				String indices=jsonObj.optString("indices");
				// jsonObj is moved into a nested object while reading each section, so the code
				// parses the indices string again before each one.
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("search")){
					String search=jsonObj.optString("search");
					jsonObj = new JSONObject(search);
					if(jsonObj.has("query_total")){
						// Values are read as strings and converted with Float.valueOf, so a
						// non-numeric value throws and skips the rest of the parsing.
						queryCount=Float.valueOf(jsonObj.optString("query_total"));
					}
					if(jsonObj.has("query_time_in_millis")){
						queryTime=Float.valueOf(jsonObj.optString("query_time_in_millis"));
					}
					if(jsonObj.has("fetch_total")){
						fetchCount=Float.valueOf(jsonObj.optString("fetch_total"));
					}
					if(jsonObj.has("fetch_time_in_millis")){
						fetchTime=Float.valueOf(jsonObj.optString("fetch_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("merges")){
					String merges=jsonObj.optString("merges");
					jsonObj = new JSONObject(merges);
					if(jsonObj.has("total")){
						mergeCount=Float.valueOf(jsonObj.optString("total"));
					}
					if(jsonObj.has("total_time_in_millis")){
						mergeTime=Float.valueOf(jsonObj.optString("total_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("refresh")){
					String refresh=jsonObj.optString("refresh");
					jsonObj = new JSONObject(refresh);
					if(jsonObj.has("total")){
						refreshCount=Float.valueOf(jsonObj.optString("total"));
					}
					if(jsonObj.has("total_time_in_millis")){
						refreshTime=Float.valueOf(jsonObj.optString("total_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("get")){
					String get=jsonObj.optString("get");
					jsonObj = new JSONObject(get);
					if(jsonObj.has("exists_total")){
						getExistingCount=Float.valueOf(jsonObj.optString("exists_total"));
					}
					if(jsonObj.has("missing_total")){
						getMissingCount=Float.valueOf(jsonObj.optString("missing_total"));
					}
					if(jsonObj.has("time_in_millis")){
						getTime=Float.valueOf(jsonObj.optString("time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("indexing")){
					String indexing=jsonObj.optString("indexing");
					jsonObj = new JSONObject(indexing);
					if(jsonObj.has("index_total")){
						indexedCount=Float.valueOf(jsonObj.optString("index_total"));
					}
					if(jsonObj.has("index_time_in_millis")){
						indexedTime=Float.valueOf(jsonObj.optString("index_time_in_millis"));
					}
					if(jsonObj.has("delete_total")){
						deletedCount=Float.valueOf(jsonObj.optString("delete_total"));
					}
					if(jsonObj.has("delete_time_in_millis")){
						deletedTime=Float.valueOf(jsonObj.optString("delete_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("flush")){
					String flush=jsonObj.optString("flush");
					jsonObj = new JSONObject(flush);
					if(jsonObj.has("total")){
						flushCount=Float.valueOf(jsonObj.optString("total"));
					}
					if(jsonObj.has("total_time_in_millis")){
						flushTime=Float.valueOf(jsonObj.optString("total_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("warmer")){
					String warmer=jsonObj.optString("warmer");
					jsonObj = new JSONObject(warmer);
					if(jsonObj.has("total")){
						warmerCount=Float.valueOf(jsonObj.optString("total"));
					}
					if(jsonObj.has("total_time_in_millis")){
						warmerTime=Float.valueOf(jsonObj.optString("total_time_in_millis"));
					}
				}
				jsonObj = new JSONObject(indices);
				if(jsonObj.has("percolate")){
					String percolate=jsonObj.optString("percolate");
					jsonObj = new JSONObject(percolate);
					if(jsonObj.has("total")){
						percolateCount=Float.valueOf(jsonObj.optString("total"));
					}
					if(jsonObj.has("time_in_millis")){
						percolateTime=Float.valueOf(jsonObj.optString("time_in_millis"));
					}
				} 
			}
		}
		catch (Exception ex) {
			EUMLog.log("ElasticSearchEUMDataCollector: getIndicesData(): Exception : "+
					ex.getMessage()+ " Host: "+hostportURL+" | responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
		// Average per operation in milliseconds; for example, query_total 200 and
		// query_time_in_millis 50 give "0.25". A zero count gives "0".
		responseMap.put("avgQueryTime", queryCount==0?"0":""+(queryTime/queryCount));
		responseMap.put("avgFetchTime", fetchCount==0?"0":""+(fetchTime/fetchCount));
		responseMap.put("avgMergeTime", mergeCount==0?"0":""+(mergeTime/mergeCount));
		responseMap.put("avgRefreshTime", refreshCount==0?"0":""+(refreshTime/refreshCount));
		// Get operations are averaged over hits and misses together; for example, 30 exists and 10
		// missing with 80 ms give "2.0".
		responseMap.put("avgGetTime", (getMissingCount+getExistingCount)==0?"0":""+(getTime/(getExistingCount+getMissingCount)));
		responseMap.put("getExistingCount", ""+getExistingCount);
		responseMap.put("getMissingCount", ""+getMissingCount);
		responseMap.put("avgIndexTime", indexedCount==0?"0":""+(indexedTime/indexedCount));
		responseMap.put("avgDeleteTime", deletedCount==0?"0":""+(deletedTime/deletedCount));
		responseMap.put("indexedCountTotal", ""+indexedCount);
		responseMap.put("deletedCountTotal", ""+deletedCount);
		responseMap.put("avgFlushTime", flushCount==0?"0":""+(flushTime/flushCount));
		responseMap.put("avgWarmerTime", warmerCount==0?"0":""+(warmerTime/warmerCount));
		responseMap.put("avgPercolateTime", percolateCount==0?"0":""+(percolateTime/percolateCount));
	}

	/**
	 * JVM details
	 * @param JSONObject jsonobj
	 */
	private void getJVMData(JSONObject jsonObj) {
		// Everything defaults to 0 except the two maxima, which default to 1, so a missing mem
		// section gives 0.0 used and 1.0 free.
		float countMapped = 0, countDirect = 0,usedMapped = 0,usedDirect = 0,gcOldCollectionTime=0,gcOldCollectionCount=0,gcYoungCollectionTime=0,gcYoungCollectionCount=0  ;
		float usedNonHeap = 0, usedHeap = 0, maxNonHeap=1, maxHeap=1;
		try {
			if(jsonObj.has("jvm")){
				String jvm=jsonObj.optString("jvm");
				jsonObj = new JSONObject(jvm);
				if(jsonObj.has("mem")){
					String mem=jsonObj.optString("mem");
					jsonObj = new JSONObject(mem);
					if(jsonObj.has("heap_used_in_bytes")){
						usedHeap=Float.valueOf(jsonObj.optString("heap_used_in_bytes"));
					}
					if(jsonObj.has("heap_max_in_bytes")){
						maxHeap=Float.valueOf(jsonObj.optString("heap_max_in_bytes"));
					}
					if(jsonObj.has("non_heap_used_in_bytes")){
						usedNonHeap=Float.valueOf(jsonObj.optString("non_heap_used_in_bytes"));
					}
					if(jsonObj.has("non_heap_committed_in_bytes")){
						// The committed non-heap size serves as the non-heap maximum in the ratios
						// below.
						maxNonHeap=Float.valueOf(jsonObj.optString("non_heap_committed_in_bytes"));
					}
				}
				// Parsing the jvm string again resets jsonObj after it moved into mem.
				jsonObj = new JSONObject(jvm);
				if(jsonObj.has("gc")){
					String gc=jsonObj.optString("gc");
					jsonObj = new JSONObject(gc);
					if(jsonObj.has("collectors")){
						String collectors=jsonObj.optString("collectors");
						jsonObj = new JSONObject(collectors);
						if(jsonObj.has("young")){
							String young=jsonObj.optString("young");
							jsonObj = new JSONObject(young);
							if(jsonObj.has("collection_count")){
								gcYoungCollectionCount=Float.valueOf(jsonObj.optString("collection_count"));
							}
							if(jsonObj.has("collection_time_in_millis")){
								gcYoungCollectionTime=Float.valueOf(jsonObj.optString("collection_time_in_millis"));
							}
						}
						// Parsing collectors again resets jsonObj after it moved into young.
						jsonObj = new JSONObject(collectors);
						if(jsonObj.has("old")){
							String old=jsonObj.optString("old");
							jsonObj = new JSONObject(old);
							if(jsonObj.has("collection_count")){
								gcOldCollectionCount=Float.valueOf(jsonObj.optString("collection_count"));
							}
							if(jsonObj.has("collection_time_in_millis")){
								gcOldCollectionTime=Float.valueOf(jsonObj.optString("collection_time_in_millis"));
							}
						}
					}
				}
				jsonObj = new JSONObject(jvm);
				if(jsonObj.has("buffer_pools")){
					String bufferPools=jsonObj.optString("buffer_pools");
					jsonObj = new JSONObject(bufferPools);
					if(jsonObj.has("direct")){
						String direct=jsonObj.optString("direct");
						jsonObj = new JSONObject(direct);
						if(jsonObj.has("count")){
							countDirect=Float.valueOf(jsonObj.optString("count"));
						}
						if(jsonObj.has("used_in_bytes")){
							usedDirect=Float.valueOf(jsonObj.optString("used_in_bytes"));
						}
					}
					jsonObj = new JSONObject(bufferPools);
					if(jsonObj.has("mapped")){
						String mapped=jsonObj.optString("mapped");
						jsonObj = new JSONObject(mapped);
						if(jsonObj.has("count")){
							countMapped=Float.valueOf(jsonObj.optString("count"));
						}
						if(jsonObj.has("used_in_bytes")){
							usedMapped=Float.valueOf(jsonObj.optString("used_in_bytes"));
						}
					} 
				} 
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getJVMData(): Exception : "+ex.getMessage()+" Host: "+hostportURL+
					" | responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
		// The percent values are fractions, not multiplied by 100; for example, 512 MiB used of
		// 1024 MiB gives "0.5", and free gives "0.5".
		responseMap.put("usedHeapPercent", maxHeap==0?"0":""+(usedHeap/maxHeap));
		responseMap.put("freeHeapPercent", maxHeap==0?"0":""+((maxHeap-usedHeap)/maxHeap));
		responseMap.put("usedNonHeapPercent", maxNonHeap==0?"0":""+(usedNonHeap/maxNonHeap));
		responseMap.put("freeNonHeapPercent", maxNonHeap==0?"0":""+((maxNonHeap-usedNonHeap)/maxNonHeap));
		responseMap.put("gcYoungCollectionTime", ""+gcYoungCollectionTime);
		responseMap.put("gcOldCollectionTime", ""+gcOldCollectionTime);
		responseMap.put("gcYoungCollectionCount", ""+gcYoungCollectionCount);
		responseMap.put("gcOldCollectionCount", ""+gcOldCollectionCount);
		responseMap.put("usedDirect", ""+usedDirect);
		responseMap.put("usedMapped", ""+usedMapped);
		responseMap.put("countDirect", ""+countDirect);
		responseMap.put("countMapped", ""+countMapped);
	} 

	/**
	 *  Disk size and count details
	 * @param JSONObject jsonobj 
	 */
	private void getFileSystemDetails(JSONObject jsonObj) {
		// Values stay 0 when fs.total or a field in it is missing, or when parsing fails before
		// that field is read.
		float diskWriteSize = 0, diskReadSize = 0, diskWriteCount = 0 ,diskReadCount = 0;
		try {
			if(jsonObj.has("fs")){
				String fs=jsonObj.optString("fs");
				jsonObj = new JSONObject(fs);
				if(jsonObj.has("total")){
					String total=jsonObj.optString("total");
					jsonObj = new JSONObject(total);
					if(jsonObj.has("disk_reads")){
						diskReadCount=Float.valueOf(jsonObj.optString("disk_reads"));
					}
					if(jsonObj.has("disk_writes")){
						diskWriteCount=Float.valueOf(jsonObj.optString("disk_writes"));
					}
					if(jsonObj.has("disk_read_size_in_bytes")){
						diskReadSize=Float.valueOf(jsonObj.optString("disk_read_size_in_bytes"));
					}
					if(jsonObj.has("disk_write_size_in_bytes")){
						diskWriteSize=Float.valueOf(jsonObj.optString("disk_write_size_in_bytes"));
					}
				}
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getFileSystemDetails(): Exception : "+
					ex.getMessage()+" Host: "+hostportURL+
					" | responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
		// Bytes are converted to KB; for example, 2048 bytes become "2.0". This runs after the
		// catch, so defaults are also stored.
		diskReadSize=diskReadSize/1024;
		diskWriteSize=diskWriteSize/1024;
		responseMap.put("diskReadCount", ""+diskReadCount);
		responseMap.put("diskWriteCount", ""+diskWriteCount);
		responseMap.put("diskReadSize", ""+diskReadSize); //to KB
		responseMap.put("diskWriteSize", ""+diskWriteSize); //to KB
	}

	/**
	 * Transport and HTTP details
	 * @param JSONObject jsonobj
	 */
	private void getTransportData(JSONObject jsonObj) {
		// All values default to 0; network.tcp, http and transport are read independently.
		float countReceived = 0, countTransmitted = 0,bytesReceived = 0,bytesTransmitted = 0,httpTotal=0,httpCurrent=0,tcpPassive=0,tcpActive=0;
		try {
			// nodeObj keeps the node object, so each section below can start from it after
			// jsonObj has moved into a nested object.
			JSONObject nodeObj = jsonObj;
			if(jsonObj.has("network")){
				String network=jsonObj.optString("network");
				jsonObj = new JSONObject(network);
				if(jsonObj.has("tcp")){
					String tcp=jsonObj.optString("tcp");
					jsonObj = new JSONObject(tcp);
					if(jsonObj.has("active_opens")){
						tcpActive=Float.valueOf(jsonObj.optString("active_opens"));
					}
					if(jsonObj.has("passive_opens")){
						tcpPassive=Float.valueOf(jsonObj.optString("passive_opens"));
					}
				}
			}

			jsonObj=nodeObj;
			if(jsonObj.has("http")){
				String http=jsonObj.optString("http");
				jsonObj = new JSONObject(http);
				if(jsonObj.has("current_open")){
					httpCurrent=Float.valueOf(jsonObj.optString("current_open"));
				}
				if(jsonObj.has("total_opened")){
					httpTotal=Float.valueOf(jsonObj.optString("total_opened"));
				}
			}

			jsonObj=nodeObj;
			if(jsonObj.has("transport")){
				String transport=jsonObj.optString("transport");
				jsonObj = new JSONObject(transport);
				if(jsonObj.has("rx_count")){
					countReceived=Float.valueOf(jsonObj.optString("rx_count"));
				}
				if(jsonObj.has("rx_size_in_bytes")){
					bytesReceived=Float.valueOf(jsonObj.optString("rx_size_in_bytes"));
				}
				if(jsonObj.has("tx_count")){
					countTransmitted=Float.valueOf(jsonObj.optString("tx_count"));
				}
				if(jsonObj.has("tx_size_in_bytes")){
					bytesTransmitted=Float.valueOf(jsonObj.optString("tx_size_in_bytes"));
				}
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getTransportData(): Exception : "+ex.getMessage()+" Host: "+hostportURL+
					" | responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
		// Byte totals are converted to KB; for example, 1536 bytes become "1.5".
		bytesTransmitted=bytesTransmitted/1024;
		bytesReceived=bytesReceived/1024;
		responseMap.put("tcpActive", ""+tcpActive);
		responseMap.put("tcpPassive", ""+tcpPassive);
		responseMap.put("httpCurrent", ""+httpCurrent);
		responseMap.put("httpTotal", ""+httpTotal);
		responseMap.put("bytesTransmitted", ""+bytesTransmitted);//to KB
		responseMap.put("bytesReceived", ""+bytesReceived);//to KB
		responseMap.put("countTransmitted", ""+countTransmitted);
		responseMap.put("countReceived", ""+countReceived);
	}

	/**
	 * Configuration Details
	 * @param Properties props
	 */
	private void getConfData(Properties props) {
		String javaVendor = "", javaVersion = "";
		String totalProcessors = "";
		String esHome = "", esPort = "", esVersion = "", host = "", nodeName = "",clusterName="", nodeStats="";
		JSONObject  jsonObj=new JSONObject();
		// filter_path limits the reply to these fields, and nodes.* matches whichever node id the
		// server returns.
		String attributesNeeded="cluster_name,nodes.*.name,nodes.*.version,nodes.*.settings.path.home,nodes.*.os.available_processors,nodes.*.jvm.version,nodes.*.jvm.vm_vendor";
		try { 
			host = (String) props.get("HostName");
			esPort = (String) props.get("Port");
			// A failed request returns "", which makes the JSONObject constructor throw, so every
			// field below stays "".
			nodeStats = getRestAPIResult("/_nodes/" + host + "?filter_path="+attributesNeeded);
			jsonObj = new JSONObject(nodeStats);
			if(jsonObj.has("cluster_name")){
				clusterName=jsonObj.getString("cluster_name");
			}if(jsonObj.has("nodes")){
				String nodeDetails=jsonObj.optString("nodes");
				jsonObj = new JSONObject(nodeDetails);
				Iterator keys = jsonObj.keys();
				if (keys.hasNext()) {					
					String key = (String) keys.next();
					JSONObject nodeObj=jsonObj.getJSONObject(key);
					// nodeObj is kept so that jsonObj can be reset to the node before the os and
					// jvm sections are read.
					jsonObj=nodeObj;
					if( jsonObj.has("name")){
						nodeName=jsonObj.getString("name");
					}
					if( jsonObj.has("version")){
						esVersion=jsonObj.getString("version");
					}
					if(jsonObj.has("settings")){
						String settings=jsonObj.optString("settings");
						jsonObj = new JSONObject(settings);
						if(jsonObj.has("path")){
							String path=jsonObj.optString("path");
							jsonObj = new JSONObject(path);
							if(jsonObj.has("home")){
								esHome=jsonObj.getString("home");
							}
						}
					}
					jsonObj=nodeObj;
					if(jsonObj.has("os")){
						String os=jsonObj.optString("os");
						jsonObj = new JSONObject(os);
						if( jsonObj.has("available_processors")){
							totalProcessors=jsonObj.optString("available_processors");
						}
					}
					jsonObj=nodeObj;
					if(jsonObj.has("jvm")){
						String jvm=jsonObj.optString("jvm");
						jsonObj = new JSONObject(jvm);
						if(jsonObj.has("version")){
							javaVersion=jsonObj.getString("version");
						}
						if(jsonObj.has("vm_vendor")){
							javaVendor=jsonObj.getString("vm_vendor");
						}
					}
				}
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getConfData() URL : "+hostportURL+
					"/_nodes/" + host +"/?filter_path="+attributesNeeded+"  NodeStats: "+nodeStats+" Exception: "+ex.getMessage()+"\n"+ ex.getMessage());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
		} 
		// The role lookup has its own try, so it runs even when the first request failed.
		try {
			nodeType = new StringBuilder();
			nodeStats = getRestAPIResult("/_cat/nodes?h=ip,role,master");
			String[] nodes = nodeStats.split("\n");
			for(int i=0; i<nodes.length; i++) {
				// Only the line whose first column equals HostName plus a space matches, so a
				// HostName that is not the node's IP matches no line and leaves nodeType empty.
				if(nodes[i].startsWith(host + " ")) {
					String[] nodesDetails = nodes[i].split(" ", 2);
					if(nodesDetails[1].contains("*") || nodes[i].contains("m")){
						nodeType.append("Master,");
					}
					if(nodesDetails[1].contains("d")){
						nodeType.append("Data,");
						showTabs="Yes";
					}
					if(nodesDetails[1].contains("i")){
						nodeType.append("Ingest,");
					}
					if(nodesDetails[1].contains("c")){
						nodeType.append("Client,");
					}
				}
			}
		} catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getConfData() URL : "+hostportURL+
					"/_cat/nodes?h=ip,role,master"+"  NodeStats: "+nodeStats+" Exception: "+ex.getMessage()
					+" responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
		// Removes the trailing comma: "Master,Data,Ingest," becomes "Master,Data,Ingest".
		if(nodeType.length()>0){
			nodeType=new StringBuilder(nodeType.substring(0, nodeType.length()-1));
		}
		responseMap.put("clusterName", clusterName);
		responseMap.put("nodeName", nodeName);
		// Stored as a StringBuilder; constructResponseXML converts it with string concatenation.
		responseMap.put("nodeType", nodeType);
		responseMap.put("host", host);
		responseMap.put("esVersion", esVersion);
		responseMap.put("esPort", esPort);
		responseMap.put("esHome", esHome);
		responseMap.put("totalProcessors", totalProcessors);
		responseMap.put("javaVersion", javaVersion);
		responseMap.put("javaVendor", javaVendor);
		responseMap.put("showTabs", showTabs);
	}

	/**
	 * Cache details
	 * @param JSONObject jsonObj
	 */
	private void getCacheDetails(JSONObject jsonObj) {
		// Only the names present in indices produce a row, so the table may have just the header
		// row.
		String[] cacheName= {"filter_cache","id_cache","fielddata","query_cache","request_cache"};
		try {
			cacheDetails=doc.createElement("TABULAR");
			cacheDetails.setAttribute("tableName", "cache");
			// The first row holds the column names; the data rows after it follow the same column
			// order.
			Element cacheRow = doc.createElement("Row");
			Util.addRowElement(doc,cacheRow,"cacheName");
			Util.addRowElement(doc,cacheRow,"totalSize");
			Util.addRowElement(doc,cacheRow,"evictions");
			cacheDetails.appendChild(cacheRow); 
			if(jsonObj.has("indices")){
				String indices = jsonObj.optString("indices");
				jsonObj = new JSONObject(indices);
				for(int i=0; i<cacheName.length; i++) {
					// indices is parsed again on each pass because the previous pass moved jsonObj
					// into a cache object.
					jsonObj = new JSONObject(indices);	
					if(jsonObj.has(cacheName[i])) {
						long totalSize=0; 
						int evictions=0;
						String cache= jsonObj.optString(cacheName[i]);
						jsonObj = new JSONObject(cache);
						if(jsonObj.has("memory_size_in_bytes")){
							totalSize=jsonObj.getLong("memory_size_in_bytes");
						}
						if(jsonObj.has("evictions")){
							evictions=jsonObj.getInt("evictions");
						}

						cacheRow=doc.createElement("Row");
						Util.addRowElement(doc, cacheRow, cacheName[i]);
						// Integer division to whole MiB, truncated; for example, 3,000,000 bytes
						// become "2".
						Util.addRowElement(doc, cacheRow, ""+(totalSize/1048576));	
						Util.addRowElement(doc, cacheRow, ""+evictions);
						cacheDetails.appendChild(cacheRow);
					}
				}
			}
		}
		catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getCacheDetails() Exception : "+ex.getMessage()+" Host: "+hostportURL+
					" cacheDetails : "+cacheDetails.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
	}

	/**
	 * Thread details
	 * @param JSONObject jsonObj
	 */
	private void getThreadDetails(JSONObject jsonObj) {
		// A single try covers the whole table, so an exception aborts all remaining cache rows;
		// the thread table below instead uses an inner try per pool.
		try {
			threadDetails=doc.createElement("TABULAR");
			threadDetails.setAttribute("tableName", "thread");
			Element threadRow = doc.createElement("Row");
			Util.addRowElement(doc,threadRow,"threadName");
			Util.addRowElement(doc,threadRow,"current");
			Util.addRowElement(doc,threadRow,"queue");
			Util.addRowElement(doc,threadRow,"active");
			Util.addRowElement(doc,threadRow,"rejected");
			Util.addRowElement(doc,threadRow,"largest");
			threadDetails.appendChild(threadRow); 
			if(jsonObj.has("thread_pool")){
				String threadPool = jsonObj.optString("thread_pool");
				jsonObj = new JSONObject(threadPool);
				// Each key under thread_pool becomes a row, in the key order of the parsed object.
				Iterator keys = jsonObj.keys();
				while(keys.hasNext()) {
					String key =(String) keys.next(); 
					// This call sits outside the inner try, so a pool value that is not an object
					// ends the whole loop in the outer catch.
					JSONObject poolObj=jsonObj.getJSONObject(key);
					try {
						// Missing counters stay 0; getInt throws on values it cannot convert, and
						// then only that pool's row is skipped.
						int current=0,queue=0,active=0,rejected=0,largest=0;
						if(poolObj.has("threads")){
							current=poolObj.getInt("threads");
						}
						if(poolObj.has("queue")){
							queue=poolObj.getInt("queue");
						}
						if(poolObj.has("active")){
							active=poolObj.getInt("active");
						}
						if(poolObj.has("rejected")){
							rejected=poolObj.getInt("rejected");
						}
						if(poolObj.has("largest")){
							largest=poolObj.getInt("largest");
						}

						threadRow=doc.createElement("Row");
						Util.addRowElement(doc, threadRow, key);
						Util.addRowElement(doc, threadRow, ""+current);
						Util.addRowElement(doc, threadRow, ""+queue);	
						Util.addRowElement(doc, threadRow, ""+active);
						Util.addRowElement(doc, threadRow, ""+rejected);
						Util.addRowElement(doc, threadRow, ""+largest);
						threadDetails.appendChild(threadRow);
					}
					catch (Exception ex) {
						EUMLog.log("Exception in ElasticSearchEUMDataCollector: getThreadDetails() Exception : "+ex.getMessage()
						+" Host: "+hostportURL+" | threadDetails : "+threadDetails.toString());
						rootNode.setAttribute("script_availability", "0");
						rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
						rootNode.setAttribute("custom_dc_error_code", "error");
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getThreadDetails() Exception : "+ex.getMessage()
			+" Host: "+hostportURL+" | threadDetails : "+threadDetails.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
	}

	/**
	 * Breaker details
	 * @param JSONObject jsonObj
	 */
	private void getBreakerDetails(JSONObject jsonObj) {
		// These four breaker names are looked up; any that are absent produce no row.
		String[] breakerName= {"fielddata","request","parent","in_flight_requests"};
		try {
			breakerDetails=doc.createElement("TABULAR");
			breakerDetails.setAttribute("tableName", "breaker");
			Element breakerRow = doc.createElement("Row");
			Util.addRowElement(doc,breakerRow,"breakerName");
			Util.addRowElement(doc,breakerRow,"limitSize");
			Util.addRowElement(doc,breakerRow,"usedSize");
			Util.addRowElement(doc,breakerRow,"tripped");
			breakerDetails.appendChild(breakerRow); 
			if(jsonObj.has("breakers")){
				String breakers = jsonObj.optString("breakers");
				jsonObj = new JSONObject(breakers);
				for(int i=0; i<breakerName.length; i++) {
					// Each breaker has its own try, so one bad entry skips only its own row.
					try { 
						// The breakers string is parsed again because the previous pass moved
						// jsonObj into one breaker.
						jsonObj = new JSONObject(breakers);	
						if(jsonObj.has(breakerName[i])) {
							float limitSize=0;
							float usedSize=0;
							float tripped=0;
							String breaker= jsonObj.optString(breakerName[i]);
							jsonObj = new JSONObject(breaker);
							if(jsonObj.has("limit_size_in_bytes")){
								limitSize=Float.valueOf(jsonObj.optString("limit_size_in_bytes"));
							}
							if(jsonObj.has("estimated_size_in_bytes")){
								usedSize=Float.valueOf(jsonObj.optString("estimated_size_in_bytes"));
							}
							if(jsonObj.has("tripped")){
								tripped=Float.valueOf(jsonObj.optString("tripped"));
							}

							breakerRow=doc.createElement("Row");
							Util.addRowElement(doc, breakerRow, breakerName[i]);
							// Sizes are converted to MiB as floats; for example, 1,572,864 bytes
							// become "1.5".
							Util.addRowElement(doc, breakerRow, ""+(limitSize/1048576));	
							Util.addRowElement(doc, breakerRow, ""+(usedSize/1048576));
							Util.addRowElement(doc, breakerRow, ""+tripped);
							breakerDetails.appendChild(breakerRow);
						}
					}
					catch (Exception ex) {
						EUMLog.log("Exception in ElasticSearchEUMDataCollector: getBreakerDetails() Exception : "+ex.getMessage() 
						+" Host: "+hostportURL+" | breakerDetails : "+breakerDetails.toString());
						rootNode.setAttribute("script_availability", "0");
						rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
						rootNode.setAttribute("custom_dc_error_code", "error");
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getBreakerDetails() Exception : "+ex.getMessage()+
					" Host: "+hostportURL+" | breakerDetails : "+breakerDetails.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			ex.printStackTrace();
		}
	}

	/**
	 * Add all the data collected from the machine to root node
	 */
	private void constructResponseXML() {
		try{
			Iterator it = responseMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				// Null values become empty attributes; every other value is converted with string
				// concatenation.
				rootNode.setAttribute(pair.getKey() + "", (pair.getValue()!=null ? (pair.getValue() + "") : ""));
			}
			// The tables go after the attributes, so an exception while appending leaves the
			// attributes already written.
			rootNode.appendChild(cacheDetails);
			rootNode.appendChild(threadDetails);
			rootNode.appendChild(breakerDetails); 
		}catch(Exception ex){
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: constructResponseXML(): Host: "+hostportURL+
					" rootNode : "+rootNode.toString()+"\n"+ex.getMessage());
		}
	}

	/**
	 * Method used to retrieve the rest api details from Elasticsearch server.
	 * @param restAPI
	 */
	private String getRestAPIResult(String restAPI) {
		URLDataCollector urlDC = new URLDataCollector();
		// config is shared and rewritten here, so each call replaces the target URL. urlResponse and
		// webContent are also overwritten with this reply.
		setProperties(hostportURL, restAPI);
		urlResponse = urlDC.startDatacollection(config);
		// Any status other than "200" yields "", and webContent keeps the previous body. A reply
		// map without responsecode throws here, and the caller's catch handles it.
		if (!urlResponse.get("responsecode").toString().equals("200")) {
			EUMLog.log("INFO", "ElasticSearchClusterEUMDataCollector: getRestAPIResult(String): Host: "+
					hostportURL+ " API Failed!");
			return "";
		}
		webContent = (String) urlResponse.get("htmlresponse");
		return webContent;
	}

	/**
	 * The method returns HostURL.
	 * @param props
	 */
	private String hostURL(Hashtable props) {

		String hostName = (String) props.get("HostName");
		// Port must be numeric: "9200" passes, and a non-numeric value throws
		// NumberFormatException to the caller.
		int port = Integer.parseInt((String) props.get("Port"));
		String protocol = "http";
		if(props.get("ssl")!=null && props.get("ssl").toString().equalsIgnoreCase("true")) {
			protocol = "https";
		}
		return protocol+"://"+hostName+":"+port;
	}
	
	/**
	 * The method set the required parameter needed to open the connection.
	 * @param hosturl
	 * @param restApiURL
	 */
	private void setProperties(String hosturl,String restApiURL) {
		String esURI= hosturl+restApiURL;
		// config is a Hashtable, which rejects null values, so each value put here must be
		// non-null.
		config.put("mt", "URL");
		config.put("mn", "es");
		config.put("a", esURI);
		config.put("hn", "esHeader");
		config.put("hv", "esValue");
		config.put("webContent", "yes");
		config.put("returnRespStr", "true");
		// Only UserName is checked; when it is absent, both credentials are set to empty strings
		// in the private copy.
		if((String) property.get("UserName")==null){
			property.setProperty("UserName", "");
			property.setProperty("Password", "");
		}
		config.put("un", (String) property.get("UserName"));
		config.put("ps", (String) property.get("Password"));
		// Boolean.parseBoolean returns false for null, so proxy settings are added only when
		// isProxyRequired is the text "true".
		boolean isProxyRequired=Boolean.parseBoolean((String) property.get("isProxyRequired"));
		if(isProxyRequired){
			config.put("isProxyRequired",String.valueOf(Boolean.TRUE));
			config.put("proxyHost", property.getProperty("proxyHost"));
			config.put("proxyPort", property.getProperty("proxyPort"));
			config.put("proxyUsername", property.getProperty("proxyUsername", ""));
			config.put("proxyPassword", property.getProperty("proxyPassword", ""));
		}
		config.put("clientversion", 5);
		// Overwrites the "mt" value set above, so the request goes out with "ElasticSearchNode".
		config.put("mt", "ElasticSearchNode");
	}
	
	/**
	 * Fetch OS and CPU Utilization details from Elasticsearch
	 * @param JSONObject jsonObj
	 */
	private void getSystemData(JSONObject jsonObj) {
		try {
			// Defaults are stored first so that they remain when data is missing or parsing fails
			// part way.
			responseMap.put("osLoad_1", "-");
			responseMap.put("osLoad_5", "-");
			responseMap.put("osLoad_15", "-");
			responseMap.put("showOSLoad", "No");
			responseMap.put("cpuPercent", "-");
			responseMap.put("showCpuPercent", "No");
			if (jsonObj != null) {
				JSONArray load;
				if (jsonObj.has("os")) {
					JSONObject os = jsonObj.getJSONObject("os");
					load = APIDatacollectorUtil.getJsonArrayfromJSON(os, "load_average");
					// The load values fill the 1, 5 and 15 minute slots in order; for example,
					// [1.2, 0.8] gives 1.2, 0.8 and "-".
					if (load.length() > 0) {
						responseMap.put("osLoad_1", load.get(0));
						responseMap.put("osLoad_5", load.length() >= 2 ? load.get(1) : "-");
						responseMap.put("osLoad_15", load.length() >= 3 ? load.get(2) : "-");
						responseMap.put("showOSLoad", "Yes");
					} else {
						EUMLog.log("ElasticSearchEUMDataCollector | No OS Load Data for Host: " + hostportURL);
					}
				} else {
					EUMLog.log("ElasticSearchEUMDataCollector | No OS Load Data for Host: " + hostportURL);
				}
				if (jsonObj.has("process")) {
					JSONObject cpu = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj.getJSONObject("process"), "cpu");
					int cpuPercent = APIDatacollectorUtil.getIntfromJSON(cpu, "percent");
					// A negative percent leaves the "-" and "No" defaults in place.
					if (cpuPercent > -1) {
						responseMap.put("cpuPercent", cpuPercent);
						responseMap.put("showCpuPercent", "Yes");
					} else {
						EUMLog.log("ElasticSearchEUMDataCollector | Invalid CPU Utilization Data for Host: " + hostportURL);
					}
				} else {
					EUMLog.log("ElasticSearchEUMDataCollector | No CPU Utilization Data for Host: " + hostportURL);
				}

			} else {
				EUMLog.log("ElasticSearchEUMDataCollector | No node data for Host: "+hostportURL);
			}
		} catch (Exception e) {
			EUMLog.log("Exception in ElasticSearchEUMDataCollector: getJVMData(): Exception : "+e.getMessage()+" Host: "+hostportURL+
					" | responseMap : "+responseMap.toString());
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.elastic.search.response.error");
			rootNode.setAttribute("custom_dc_error_code", "error");
			e.printStackTrace();
		}
	}
	
}
