/*
 * Collects Couchbase cluster, node and bucket metrics over the server's REST API and writes them
 * into an XML DOM rooted at a "DC" element, which is then flattened into couchMap by
 * Util.getReponseInMap. startDatacollection probes the configured host with CheckServerStatus and,
 * if that fails, tries each entry of "nodeDetails" in turn; getData then reads /pools/default for
 * cluster attributes and the node table, and /pools/default/buckets plus each bucket's stats URI
 * for the bucket table. Every request goes through the shared httpRequest field, so
 * setURLConnection must run before any getJsonResponse call, and the finally blocks shut that
 * request down. CheckAuthentication is a separate single-request check that reports its outcome in
 * a Properties object.
 */
package com.calvodex.eum.couchbase.datacollection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CouchbaseEUMDataCollector implements DataCollectorInterface
{
	/**
	 * Filled from the DOM in the finally blocks of startDatacollection and CheckAuthentication and
	 * returned by startDatacollection; the same map instance is reused across calls on one
	 * collector.
	 */
	private HashMap<String,String> couchMap = new HashMap<String,String>(); 
	/**
	 * The DOM objects are built only in the constructor, so repeated collections on one instance
	 * keep adding tables and attributes to the same tree.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;
	/**
	 * Null until setURLConnection builds it and reset to null after shutdown; getJsonResponse
	 * dereferences it, so a request made without a prior setURLConnection fails.
	 */
	private HTTPRequest httpRequest = null;
	/**
	 * Holds the latest response; CheckServerStatus reads its response time right after
	 * getJsonResponse has replaced it.
	 */
	private HTTPResponse httpResponse = null;
	private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();

	public CouchbaseEUMDataCollector()
	{
		// The root element must exist before any error message or attribute is written, including
		// those written when collection fails early.
		this.createDocument();
	}

	private void createDocument()
	{
		// A failure here is only printed, leaving doc and rootNode null for every later method.
		try
		{
			this.docFactory = DocumentBuilderFactory.newInstance();
			this.docBuilder = docFactory.newDocumentBuilder();
			this.doc = docBuilder.newDocument();
			this.rootNode = doc.createElement("DC");
			this.doc.appendChild(rootNode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Expects props to be a Properties holding "hostname", "port", optional "username"/"password"
	 * and an ArrayList of "host:port" strings under "nodeDetails". It returns couchMap in every
	 * case, carrying error entries when collection fails.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props)
	{

		String host = null;
		String port = null;
		Properties configProps = null;
		// Stays 1 when an exception skips the timing at the end of the try block.
		long dcTime = 1;
		try {
			boolean isServerUp = false;
			configProps = (Properties) props;
			host = configProps.getProperty("hostname");
			port = configProps.getProperty("port");
			long starttime = System.currentTimeMillis();
			String apiUrl = "http://" + host + ":" + port;

			// Written into the caller's table because setURLConnection reads "apiurl" from there,
			// so it must be set before CheckServerStatus.
			props.put("apiurl", apiUrl);
			isServerUp = CheckServerStatus(props);

			EUMLog.log("DEBUG", "startDatacollection : method server status for " + apiUrl + " is =" + isServerUp);
			// If getData throws here, reason1 is recorded but isServerUp stays true, so the
			// generic failure below is not added as well.
			if(isServerUp)
			{
				try
				{
					this.getData(apiUrl);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					EUMLog.log("DEBUG","Couchbase datacollection failed for "+host+":"+port+" due to "+ex.getMessage());
					String errorMsg = "couchbase.datacollection.failed.reason1";
					Util.setErrorMsg(rootNode,"1","-1",errorMsg, errorMsg,"error");
				}
			}

			else
			{
				// Primary host is down, try the other cluster nodes one by one
				ArrayList<String> nodeUrls = (ArrayList<String>) configProps.get("nodeDetails");
				// A missing "nodeDetails" entry makes size() throw, which lands in the outer catch
				// and records the generic failure message.
				int size = nodeUrls.size();
				for (int i = 0; i < size; i++)
				{
					String hostandPort = nodeUrls.get(i);
					String hostUrl = "http://" + hostandPort;
					props.put("apiurl", hostUrl);
					// Each check builds a new httpRequest for this node, so the following getData
					// talks to it.
					isServerUp = CheckServerStatus(props);

					if (isServerUp) {
						try {
							this.getData(hostUrl);
							// The loop stops only after a successful getData; when it runs to the
							// end, isServerUp holds the result for the last node probed, so the
							// error below fires only if that node was down.
							break;
						} catch (Exception ex) {
							EUMLog.log("DEBUG","Couchbase datacollection failed else part for "+hostUrl+" due to "+ex.getMessage());
							ex.printStackTrace();
						}
					}
				}
			}
			// Also reached with an empty node list, where isServerUp keeps the primary host's
			// false.
			if(!isServerUp)
			{
				EUMLog.log("DEBUG","Couchbase datacollection failed for "+host+":"+port);
				String errorMsg = "couchbase.datacollection.failed.reason";
				Util.setErrorMsg(rootNode,"1","-1",errorMsg, errorMsg,"error");
			}
			long endtime = System.currentTimeMillis();
			dcTime = endtime - starttime;
		}catch(Exception e)
		{
			e.printStackTrace();
			EUMLog.log("DEBUG","Couchbase datacollection failed for "+host+":"+port+" due to "+e.getMessage());
			String errorMsg = "couchbase.datacollection.failed.reason";
			Util.setErrorMsg(rootNode,"1","-1",errorMsg, errorMsg,"error");
		}
		finally{
			try{
				
				EUMLog.log("DEBUG","DataCollection time for Couchbase host : "+host+" & port : "+port+" dctime = "+dcTime);
				// The map is filled before shutdown so that a failing shutdown, such as on a null
				// httpRequest, cannot lose the collected data; that failure is caught and logged
				// just below.
				Util.getReponseInMap(doc,couchMap);
				httpRequest.shutdown();
				httpRequest=null;
			}catch(Exception ex){ 
				ex.printStackTrace();
				EUMLog.log("DEBUG","Couchbase exception in shutdown http connection for "+host+":"+port+" due to ::"+ex.getMessage());
			}
		}
		return couchMap;
	}    

	/**
	 * url is used only in log text; requests go to whatever host the current httpRequest was built
	 * for.
	 */
	private void getData(String url) throws Exception
	{
		String jsonResponse = this.getJsonResponse("/pools/default");
		JSONObject couchResponse = new JSONObject(jsonResponse);
		String response = "";

		if(couchResponse.has("response"))
			response =  couchResponse.getString("response");
		// "nodata" is the sentinel getJsonResponse returns when the request fails or the body is
		// missing.
		if( "nodata".equals(response))
		{
			EUMLog.log("DEBUG","Couchbase datacollection failed for "+url);
			rootNode.setAttribute("script_health","0");
			rootNode.setAttribute("script_health_message","am.couchbase.addition.failed.reason.4");
		}
		else
		{
			// Must run before getNodeDetails, which reads the QuotaPerNode attribute set here.
			getClusterDetails(url,couchResponse);
			// A missing "nodes" array is only logged, and bucket collection still runs.
			try {
				JSONArray nodeDetails = couchResponse.getJSONArray("nodes");
				getNodeDetails(url,nodeDetails);
			} catch(Exception ex){
				EUMLog.log("DEBUG","Cannot get Nodelist for "+url+" error message "+ex.getMessage());
				ex.printStackTrace();
			}
			getBucketDetails(url);
		}
	}

	/**
	 * Builds the CouchbaseBuckets table: a header row of 29 column names, then one row per bucket
	 * whose 29 values follow the same order.
	 */
	private void getBucketDetails(String url)
	{
		try
		{
			String jsonResponse = this.getJsonResponse("/pools/default/buckets");
			// The table is created only after this parse succeeds, so a non-array response leaves
			// no bucket table at all.
			JSONArray bucketList = new JSONArray(jsonResponse);
			int bucketSize = bucketList.length();
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","CouchbaseBuckets");
			this.rootNode.appendChild(tabularNode);
			Element row = doc.createElement("Row");
			this.addRowElement(row,"BucketName");
			this.addRowElement(row,"Type");
			this.addRowElement(row,"Nodes");
			this.addRowElement(row,"ItemCount");
			this.addRowElement(row,"OpsPerSec");
			this.addRowElement(row,"DiskFetchesPerSec");
			this.addRowElement(row,"UsedRamQuota");
			this.addRowElement(row,"RamQuota");
			this.addRowElement(row,"MemoryUtilization");
			this.addRowElement(row,"DataUsage");
			this.addRowElement(row,"DiskUsage");
			this.addRowElement(row,"CurrentConnections");
			this.addRowElement(row,"CacheMissRatio");
			this.addRowElement(row,"ResidentItemRatio");
			this.addRowElement(row,"TotalDiskDrainRate");
			this.addRowElement(row,"MemoryHeadroom");
			this.addRowElement(row,"GetsPerSec");
			this.addRowElement(row,"TotalGetsPerSec");
			this.addRowElement(row,"SetsPerSec");
			this.addRowElement(row,"DeletesPerSec");
			this.addRowElement(row,"CASPerSec");
			this.addRowElement(row,"OOMPerSec");
			this.addRowElement(row,"DiskCreatePerSec");
			this.addRowElement(row,"DiskUpdatePerSec");
			this.addRowElement(row,"DiskReadPerSec");
			this.addRowElement(row,"DiskWriteQueue");
			this.addRowElement(row,"DiskWriteFailures");
			this.addRowElement(row,"DiskReadFailures");
			this.addRowElement(row,"DocsFragmentations");
			tabularNode.appendChild(row);
			for(int i = 0 ; i < bucketSize ; i++)
			{
				// Declared outside the try so the per-bucket catch can include it in the log.
				String statsUri = null;
				try
				{
					JSONObject bucketDetails = bucketList.getJSONObject(i);
					String name = bucketDetails.getString("name");
					String type = bucketDetails.getString("bucketType");
					// "-" is shown when basicStats is absent; the byte counters stay 0 because
					// optLong yields 0 for missing keys.
					String itemCount = "-";
					String ops = "-";
					String diskfetch = "-";
					long diskUsed = 0;
					long dataUsed = 0;
					long memUsed = 0;
					if(bucketDetails.optJSONObject("basicStats") != null)
					{
						JSONObject statistics = bucketDetails.getJSONObject("basicStats");
						itemCount = statistics.optString("itemCount","-");
						ops = statistics.optString("opsPerSec","-");
						diskfetch = statistics.optString("diskFetches","-");
						diskUsed = statistics.optLong("diskUsed");
						dataUsed = statistics.optLong("dataUsed");
						memUsed = statistics.optLong("memUsed");
					}
					JSONObject ramQuota = bucketDetails.optJSONObject("quota");
					long quota = 0;
					double bucketMemoryUtilization = 0.0;
					if(ramQuota != null)
					{
						quota = ramQuota.optLong("ram");
						// Float division then scaling, e.g. memUsed 52428800 over quota 104857600
						// gives 50.0; a zero quota gives 0.0 instead of dividing.
						bucketMemoryUtilization = quota == 0 ? 0.0 : ((float) memUsed / (float) quota) * 100;
					}
					// getJSONArray and getJSONObject throw when the key is missing, which drops
					// only this bucket's row through the per-bucket catch while later buckets are
					// still processed.
					JSONArray nodeList = bucketDetails.getJSONArray("nodes");
					int nodes = nodeList.length();
					JSONObject bucketStats = bucketDetails.getJSONObject("stats");
					statsUri = bucketStats.getString("uri");
					// The stats URI is a server-supplied path set on the same httpRequest, so it
					// is fetched from the host already in use.
					String bucketStatDetails = this.getJsonResponse(statsUri);
					JsonParser parser = new JsonParser();
					JsonElement statsElement = parser.parse(bucketStatDetails);
					JsonObject statsObject = statsElement.getAsJsonObject();
					// A stats document without an "op" object leaves opStats null, so the has call
					// below throws and this bucket's row is dropped.
					JsonObject opStats = statsObject.getAsJsonObject("op");
					EUMLog.log("gson :"+ opStats );
					// These are the values reported when a sample key is absent; some start at 1
					// and others at 0.
					long curr_connections = 1;
					double cacheMissRatio =0.0;
					long vb_active_resident_items_ratio = 1;
					double ep_diskqueue_drain= 0.0;
					long memHeadRoom = 1;
					long bg_fetched = 1;
					long cmd_lookup = 0;
					long cmd_gets = 0;
					long cmd_set= 0;
					long delete_hits = 0;
					long cas_hits = 0;
					long ep_tmp_oom_errors = 0;
					long disk_create = 0;
					long disk_update = 0;
					long  disk_reads = 0;
					long  disk_write_queue = 0;
					long  disk_read_failures = 0;
					long disk_write_failures = 0;
					long couch_docs_fragmentation = 0; 
					// Each sample is an array over time and only its last element is used, parsed
					// as a double and rounded to a long, e.g. [3.0, 4.6] gives 5. An empty array
					// makes index -1 throw and drops the row.
					if(opStats.has("samples"))
					{
						JsonObject metrics = (JsonObject)opStats.get("samples") ;
						if(metrics.has("curr_connections")){
							JsonArray currentConnections = metrics.getAsJsonArray("curr_connections");
							int connectionsCount = currentConnections.size();
							curr_connections = Math.round(Double.parseDouble(currentConnections.get(connectionsCount-1).toString()));
						}
						if(metrics.has("ep_bg_fetched")){
							JsonArray bg_fetched_Array = metrics.getAsJsonArray("ep_bg_fetched");
							int bg_fetched_count = bg_fetched_Array.size();
							bg_fetched = Math.round(Double.parseDouble(bg_fetched_Array.get(bg_fetched_count-1).toString()));
						}

						if(metrics.has("cmd_get")){
							JsonArray cmd_get_Array = metrics.getAsJsonArray("cmd_get");
							int cmd_get_count = cmd_get_Array.size();
							long cmd_get = Math.round(Double.parseDouble(cmd_get_Array.get(cmd_get_count-1).toString()));
							// Uses bg_fetched read just above, or its default 1 when absent.
							// Example: bg_fetched 3 and cmd_get 7 give 300/7 = 42.857…, rounded up
							// to 42.86; a cmd_get of 0 keeps 0.0.
							if(cmd_get > 0){
							BigDecimal bgfetched = new BigDecimal(bg_fetched*100);
							BigDecimal cmdget = new BigDecimal(cmd_get);
							cacheMissRatio = bgfetched.divide(cmdget,2,RoundingMode.CEILING).doubleValue();
							}
						}
						if(metrics.has("vb_active_resident_items_ratio")){
							JsonArray vb_active_resident_items_ratio_Array = metrics.getAsJsonArray("vb_active_resident_items_ratio");
							int vb_active_resident_items_ratio_count = vb_active_resident_items_ratio_Array.size();
							vb_active_resident_items_ratio = Math.round(Double.parseDouble(vb_active_resident_items_ratio_Array.get(vb_active_resident_items_ratio_count-1).toString()));
						}
						if(metrics.has("ep_diskqueue_drain")){
							JsonArray ep_diskqueue_drain_Array = metrics.getAsJsonArray("ep_diskqueue_drain");
							int ep_diskqueue_drain_count = ep_diskqueue_drain_Array.size();
							// Taken with getAsDouble, so unlike the other samples it keeps its
							// fraction.
							ep_diskqueue_drain = ep_diskqueue_drain_Array.get(ep_diskqueue_drain_count-1).getAsDouble();
						}

						if(metrics.has("ep_mem_high_wat")){
							JsonArray ep_mem_high_wat_Array = metrics.getAsJsonArray("ep_mem_high_wat");
							int ep_mem_high_wat_count = ep_mem_high_wat_Array.size();
							long ep_mem_high_wat = Math.round(Double.parseDouble(ep_mem_high_wat_Array.get(ep_mem_high_wat_count-1).toString()));
							if(metrics.has("mem_used")){
								JsonArray mem_used_Array = metrics.getAsJsonArray("mem_used");
								int mem_used_count = mem_used_Array.size();
								long mem_used = Math.round(Double.parseDouble(mem_used_Array.get(mem_used_count-1).toString()));
								// Computed only when both samples exist, otherwise 1; it can go
								// negative. E.g. 209715200 − 157286400 = 52428800 bytes, shown
								// later as "50.00" MB.
								memHeadRoom = ep_mem_high_wat - mem_used;
							}
						}

						// getBucketStatsValue applies the same last-sample rule and yields 0 for
						// missing keys.
						cmd_gets = getBucketStatsValue(metrics,"cmd_get");
						cmd_lookup = getBucketStatsValue(metrics,"cmd_lookup");
						cmd_set = getBucketStatsValue(metrics,"cmd_set");
						delete_hits = getBucketStatsValue(metrics,"delete_hits");
						cas_hits = getBucketStatsValue(metrics,"cas_hits");
						ep_tmp_oom_errors = getBucketStatsValue(metrics,"ep_tmp_oom_errors");
						long vb_active_ops_create = getBucketStatsValue(metrics,"vb_active_ops_create");
						long vb_replica_ops_create = getBucketStatsValue(metrics,"vb_replica_ops_create");
						long vb_pending_ops_create = getBucketStatsValue(metrics,"vb_pending_ops_create");
						// Sums creates across active, replica and pending vbuckets; updates below
						// are summed the same way.
						disk_create = vb_active_ops_create + vb_replica_ops_create + vb_pending_ops_create;
						long vb_active_ops_update = getBucketStatsValue(metrics,"vb_active_ops_update");
						long vb_replica_ops_update = getBucketStatsValue(metrics,"vb_replica_ops_update");
						long vb_pending_ops_update = getBucketStatsValue(metrics,"vb_pending_ops_update");
						disk_update = vb_active_ops_update + vb_replica_ops_update + vb_pending_ops_update;
						// Same sample as bg_fetched, but defaults to 0 instead of 1 when absent.
						disk_reads = getBucketStatsValue(metrics,"ep_bg_fetched");
						long ep_queue_size = getBucketStatsValue(metrics,"ep_queue_size");
						long ep_flusher_todo = getBucketStatsValue(metrics,"ep_flusher_todo");
						disk_write_queue = ep_queue_size + ep_flusher_todo;
						disk_write_failures = getBucketStatsValue(metrics,"ep_data_write_failed");
						disk_read_failures = getBucketStatsValue(metrics,"ep_data_read_failed");
						couch_docs_fragmentation = getBucketStatsValue(metrics,"couch_docs_fragmentation");
					}

					else{
						// A row is still added below, carrying the default values.
						EUMLog.log("DEBUG","Bucket statistics cannot be retrived for " + url + statsUri+" bucketsamples="+opStats);
					}
					// Values must stay in the header row's order; adding or removing a column
					// means changing both lists.
					Element row1 = doc.createElement("Row");
					addRowElement(row1,name);
					addRowElement(row1,type);
					addRowElement(row1,nodes+"");
					addRowElement(row1,itemCount);
					addRowElement(row1,ops);
					addRowElement(row1,diskfetch);
					addRowElement(row1,convertBytesToValue(memUsed,"mb"));
					addRowElement(row1,convertBytesToValue(quota,"mb"));
					// Written as a raw double, e.g. "50.0", without the two-decimal formatting
					// used for sizes.
					addRowElement(row1,bucketMemoryUtilization+"");
					addRowElement(row1,convertBytesToValue(dataUsed,"mb"));
					addRowElement(row1,convertBytesToValue(diskUsed,"mb"));
					addRowElement(row1,curr_connections+"");
					addRowElement(row1,cacheMissRatio+"");
					addRowElement(row1,vb_active_resident_items_ratio+"");
					addRowElement(row1,ep_diskqueue_drain+"");
					addRowElement(row1,convertBytesToValue(memHeadRoom,"mb"));
					addRowElement(row1,String.valueOf(cmd_gets));
					addRowElement(row1,String.valueOf(cmd_lookup));
					addRowElement(row1,String.valueOf(cmd_set));
					addRowElement(row1,String.valueOf(delete_hits));
					addRowElement(row1,String.valueOf(cas_hits));
					addRowElement(row1,String.valueOf(ep_tmp_oom_errors));
					addRowElement(row1,String.valueOf(disk_create));
					addRowElement(row1,String.valueOf(disk_update));
					addRowElement(row1,String.valueOf(disk_reads));
					addRowElement(row1,String.valueOf(disk_write_queue));
					addRowElement(row1,String.valueOf(disk_write_failures));
					addRowElement(row1,String.valueOf(disk_read_failures));
					addRowElement(row1,String.valueOf(couch_docs_fragmentation));
					tabularNode.appendChild(row1);
				}
				catch(Exception ex)
				{
					EUMLog.log("DEBUG","Problem in getting individual bucket statistics for " + url + statsUri+" due to "+ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			EUMLog.log("DEBUG","Problem in getting bucket details for " + url + " due to "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the last element of the array under key, rounded to a long, or 0 when the key is
	 * absent. A non-array value fails the cast and an empty array fails at index -1; both
	 * exceptions reach the caller.
	 */
	private long getBucketStatsValue(JsonObject metrics, String key){
		long toReturn = 0;
		if(metrics.has(key)){
			JsonArray metricsValue = (JsonArray)metrics.get(key);
			int Count = metricsValue.size();
			toReturn = Math.round(Double.parseDouble(metricsValue.get(Count-1).toString()));
		}

		return toReturn;
	}

	/**
	 * "gb" divides by 2^30 and any other format by 2^20, and "#.00" keeps two decimals: 1572864 as
	 * "mb" gives "1.50", while values under one unit lose the leading zero, e.g. 524288 gives
	 * ".50" and 0 gives ".00".
	 */
	private String convertBytesToValue(long value,String format)
	{
		DecimalFormat df = new DecimalFormat("#.00");
		double converted = 0.0;
		try
		{
			int convertValue = 1048576;
			if("gb".equals(format))
				convertValue = 1073741824;
			converted = (float) value / convertValue;

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return df.format(converted);
	}


	/**
	 * Each cell is a Value element wrapping a text node, appended in call order.
	 */
	private void addRowElement(Element row,String text)
	{
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	/**
	 * Builds the CouchbaseNode table with 15 columns; down nodes get placeholder rows, and healthy
	 * nodes get metrics from systemStats and, when active, interestingStats.
	 */
	private void getNodeDetails(String url,JSONArray couchNodes)
	{
		try{

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","CouchbaseNode");
			this.rootNode.appendChild(tabularNode);
			// Set by getClusterDetails; if it was never set the parse fails and quotaPerNode stays
			// 1.
			String perNodeValue = this.rootNode.getAttribute("QuotaPerNode");
			long quotaPerNode = 1;
			try{
				quotaPerNode = Long.valueOf(perNodeValue);
			}catch(NumberFormatException num){
				EUMLog.log("DEBUG","not able to get QuotaPerNode value from Cluster statistics "+ url);
				num.printStackTrace();
			}
			Element row = doc.createElement("Row");
			addRowElement(row,"ClusterNodeName");
			addRowElement(row,"ClusterNodePort");
			addRowElement(row,"MemoryUtilization");
			addRowElement(row,"SwapMemoryUtilization");
			addRowElement(row,"CPUUtilization");
			addRowElement(row,"DataUsage");
			addRowElement(row,"DiskUsage");
			addRowElement(row,"NodeMemoryUtilization");
			addRowElement(row,"ActiveItems");
			addRowElement(row,"ReplicaItems");
			addRowElement(row,"ClusterMembership");
			addRowElement(row,"BackgroundFetches");
			addRowElement(row,"NodeDiskUsage");
			addRowElement(row,"custom_row_availability");
			addRowElement(row,"custom_row_message");
			tabularNode.appendChild(row);
			int count = couchNodes.length();
			DecimalFormat df = new DecimalFormat("#.00");
			for(int i = 0 ; i < count ; i++)
			{
				// availability becomes 1 only for a status equal to "healthy", ignoring case.
				int availability = 0;
				JSONObject nodeDetails = couchNodes.getJSONObject(i);
				String hostPort = nodeDetails.optString("hostname");
				String status = nodeDetails.optString("status");
				if("healthy".equalsIgnoreCase(status) )
					availability = 1;
				// A hostname without a colon makes host[1] throw; the catch sits outside the loop,
				// so the remaining nodes are skipped too.
				String[] host = hostPort.split(":");
				String hostname = host[0];
				String port = host[1];
				// Non-healthy nodes get only the host name, dashes, availability 0 and a message
				// key, filling the same 15 columns.
				if(availability == 0)
				{
					Element row1 = doc.createElement("Row");
					addRowElement(row1,hostname);
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,"-");
					addRowElement(row1,availability+"");
					addRowElement(row1,"am.webclient.couchbase.node.availability.down.text");
					tabularNode.appendChild(row1);
				}else{

					JSONObject systemInfo = nodeDetails.optJSONObject("systemStats");
					double cpuUtilization = 0.0  ;
					double swapUtilization = 0.0;
					double memUtilization = 0.0;
					if(systemInfo != null)
					{
						cpuUtilization = systemInfo.optDouble("cpu_utilization_rate",0);
						long swapTotal = systemInfo.optLong("swap_total");
						long swapUsed = systemInfo.optLong("swap_used");
						// Example: 1 GB used out of 4 GB of swap gives 25.0; a zero total gives
						// 0.0.
						swapUtilization = swapTotal == 0 ? 0.0 : ((float) swapUsed / (float) swapTotal) * 100;
						long memTotal = systemInfo.optLong("mem_total");
						long memFree = systemInfo.optLong("mem_free");
						// Used memory is total minus free, e.g. total 8000 and free 2000 give
						// 75.0.
						memUtilization = memTotal == 0 ? 0.0 : ((float) (memTotal -  memFree) / (float) memTotal) * 100;
					}
					String bg_fetches = "";
					long nodeDiskUsage = 0;
					String activeItems = "-";
					String replicaItems = "-";
					long docsDiskSize = 0;
					long docsDataSize = 0;
					long memoryUsed = 0;
					// getString throws when the key is missing, ending the table through the outer
					// catch.
					String membership = nodeDetails.getString("clusterMembership");
					// Only active nodes read interestingStats; inactive ones keep "-" and zero
					// sizes.
					if(membership.equalsIgnoreCase("active")){
						membership = "Active";
						JSONObject nodeStats = nodeDetails.optJSONObject("interestingStats");
						if(nodeStats != null && nodeStats.length() > 0)
						{
							activeItems = nodeStats.optString("curr_items","-");
							replicaItems = nodeStats.optString("vb_replica_curr_items","-");
							bg_fetches = nodeStats.optString("ep_bg_fetched");
							// Same value as docsDiskSize, shown here in GB for NodeDiskUsage and
							// as MB for DiskUsage.
							nodeDiskUsage = nodeStats.optLong("couch_docs_actual_disk_size");
							docsDiskSize =  nodeStats.optLong("couch_docs_actual_disk_size");
							docsDataSize = nodeStats.optLong("couch_docs_data_size");
							memoryUsed =  nodeStats.optLong("mem_used");
						}
					}else
						membership = "Inactive";
					// E.g. mem_used 536870912 with QuotaPerNode 1073741824 gives 50.0; with a
					// quota of 0 the float division yields NaN or Infinity rather than throwing.
					double nodeMemoryUtilization = ((float) memoryUsed/ (float)quotaPerNode) * 100;
					Element row1 = doc.createElement("Row");
					addRowElement(row1,hostname);
					addRowElement(row1,port);
					addRowElement(row1,df.format(memUtilization));
					addRowElement(row1,df.format(swapUtilization));
					addRowElement(row1,df.format(cpuUtilization));
					addRowElement(row1,convertBytesToValue(docsDataSize,"mb"));
					addRowElement(row1,convertBytesToValue(docsDiskSize,"mb"));
					addRowElement(row1,""+nodeMemoryUtilization);
					addRowElement(row1,activeItems);
					addRowElement(row1,replicaItems);
					addRowElement(row1,membership);
					addRowElement(row1,bg_fetches);
					addRowElement(row1,convertBytesToValue(nodeDiskUsage,"gb"));
					addRowElement(row1,""+availability);
					// Healthy rows leave the message cell empty.
					addRowElement(row1,"");
					tabularNode.appendChild(row1);
				}
			}
		}
		catch(Exception ex)
		{
			EUMLog.log("DEBUG","Problem in getting node details for " + url + " due to "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Copies storageTotals into root attributes; when storageTotals is missing nothing is set, and
	 * getNodeDetails falls back to a per-node quota of 1.
	 */
	private void getClusterDetails(String url,JSONObject couchDetails)
	{
		try
		{
			JSONObject storageDetails = couchDetails.getJSONObject("storageTotals");
			if(storageDetails.has("ram"))
			{
				JSONObject ramDetails = storageDetails.getJSONObject("ram");
				long totalMemory = ramDetails.optLong("quotaTotal");
				long usedMemory = ramDetails.optLong("usedByData");
				// Free memory is derived as quota minus data usage, not read from the response.
				long freeMemory = totalMemory - usedMemory;
				long totalPerNode = ramDetails.optLong("quotaTotalPerNode");
				this.rootNode.setAttribute("TotalMemory",convertBytesToValue(totalMemory,"mb"));
				this.rootNode.setAttribute("UsedMemory",convertBytesToValue(usedMemory,"mb"));
				this.rootNode.setAttribute("FreeMemory",convertBytesToValue(freeMemory,"mb"));
				// Kept in raw bytes rather than converted, because getNodeDetails parses it as a
				// long.
				this.rootNode.setAttribute("QuotaPerNode",""+totalPerNode);
				// total − free equals used, so this is used/total × 100: 1024 MB used of 4096 MB
				// gives 25.0, and 75.0 free. A zero quota gives NaN or Infinity from float
				// division.
				double memUtilization = ((float) (totalMemory -  freeMemory) / (float) totalMemory) * 100;
				double freeMemoryUtilization = (100.0 - memUtilization) ;
				this.rootNode.setAttribute("MemoryUtilization",""+memUtilization);
				this.rootNode.setAttribute("FreeMemoryUtilization",""+freeMemoryUtilization);
			}
			if(storageDetails.has("hdd"))
			{
				// Disk totals are converted to GB, unlike the RAM values above.
				JSONObject diskDetails = storageDetails.getJSONObject("hdd");
				long totalDiskSpace = diskDetails.optLong("quotaTotal");
				long otherData = diskDetails.optLong("used");
				long usedData = diskDetails.optLong("usedByData");
				long usabeFreeSpace = diskDetails.optLong("free");
				this.rootNode.setAttribute("TotalClusterSpace",convertBytesToValue(totalDiskSpace,"gb"));
				this.rootNode.setAttribute("ClusterUsedDiskSpace",convertBytesToValue(usedData,"gb"));
				this.rootNode.setAttribute("ClusterUsableFreeSpace",convertBytesToValue(usabeFreeSpace,"gb"));
				this.rootNode.setAttribute("ClusterUsedOtherSpace",convertBytesToValue(otherData,"gb"));
			}
		}
		catch(Exception ex)
		{
			EUMLog.log("DEBUG","Problem in getting cluster details for " + url + " due to "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	private String getJsonResponse(String url) throws Exception
	{
		// Passing null means the body-reading branch below always runs.
		return getJsonResponse(url,null);
	}

	/**
	 * With returnProps and status 200 it only records timings and returns ""; otherwise it returns
	 * the body. A null body, a body of "null" or any request failure yields the
	 * {"response":"nodata"} sentinel.
	 */
	private String getJsonResponse(String url,Properties returnProps) throws Exception
	{
		String jsonResponse = "";
		try
		{
			// url is only a path; host, port and credentials come from the request built by
			// setURLConnection.
			this.httpRequest.setUrlpath(url);
			this.httpResponse = new URLDatacollectorUtil().getResponse(this.httpRequest);
			int status = this.httpResponse.getResponseCode();
			try
			{
				if(returnProps != null && status == 200)
				{
					long responsetime = this.httpResponse.getResponsetime();
					long connectiontime = this.httpResponse.getConnectiontime();
					returnProps.setProperty("responseTime", ""+responsetime);
					returnProps.setProperty("connectiontime", ""+connectiontime);
					this.rootNode.setAttribute("script_availability", "0");
					// CheckServerStatus later overwrites this with the response time.
					this.rootNode.setAttribute("script_responsetime", ""+connectiontime);
				}
				else
				{
					jsonResponse = this.httpResponse.getData()!=null ? new String(httpResponse.getData()) : "null";
					if(jsonResponse.equals("null"))
					{
						jsonResponse = "{\"response\":\"nodata\"}";
					}
					else
					{
						ObjectMapper objectMapper = new ObjectMapper(); 
						JsonNode jsonObject = objectMapper.readTree(jsonResponse);
						// Round-trips through Jackson to return compact JSON; if parsing fails the
						// inner catch leaves the raw text already assigned above.
						jsonResponse = objectMapper.writeValueAsString(jsonObject);
						EUMLog.log("CouchbaseEUMDataCollector :: getJsonResponse "+jsonResponse);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			EUMLog.log("DEBUG","Couchbase "+url+" cannot get jsonresponse "+e.getMessage());
			e.printStackTrace();
			jsonResponse = "{\"response\":\"nodata\"}";
		}
		return jsonResponse;
	}
	/**
	 * Builds a fresh request from "apiurl" and fetches its path in probe mode; the server counts
	 * as up only when responseTime was recorded, which happens only for status 200.
	 */
	private boolean CheckServerStatus(Hashtable props)
	{
		long connectiontime = -1;
		Properties returnProps = new Properties();
		boolean returnValue = false;
		String url=null;
		try
		{
			url =  (String) props.get("apiurl");
			setURLConnection(props);
			System.currentTimeMillis();
			java.net.URL apiurl = new URL(url);
			String path = apiurl.getPath();
			getJsonResponse(path ,returnProps);
			System.currentTimeMillis();
			if(returnProps != null && returnProps.containsKey("responseTime"))
			{
				try
				{
					// Reads the response that getJsonResponse just stored in the field.
					connectiontime = this.httpResponse.getResponsetime(); 
					rootNode.setAttribute("script_availability", "0");
					rootNode.setAttribute("script_responsetime", ""+connectiontime);
					returnValue = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}catch(Exception exp){
			EUMLog.log("DEBUG","Cannot get response for the url "+ url +" due to "+exp.getMessage());
			exp.printStackTrace();
		}
		return returnValue;
	}
	/**
	 * Adds "/pools/default" to the caller's "apiurl", sends one request and reports
	 * ConnectionTime, authentication, availability ("0" passed, "1" failed), an error key and
	 * errormessage; codes of 400 and above count as an authentication failure, and other non-zero
	 * codes pass.
	 */
	public Properties CheckAuthentication(Properties props){
		String host = "";
		String port = "";

		host = props.getProperty("hostname");
		port = props.getProperty("port");

		Properties propsAt = new Properties();
		try{
			String url = "http://" + host + ":" + port; 
			props.put("apiurl",url+ "/pools/default");
			setURLConnection(props);
			this.httpResponse = new URLDatacollectorUtil().getResponse(this.httpRequest);
			int responsecode = this.httpResponse.getResponseCode();
			System.currentTimeMillis();
			EUMLog.log("DEBUG","Couchbase "+url+" Authentication success & connectiontime = "+String.valueOf(this.httpResponse.getConnectiontime())+" & statuscode = "+responsecode);
			propsAt.setProperty("ConnectionTime", String.valueOf(this.httpResponse.getConnectiontime()));
			// A code of 0 lands in this branch, so it is checked separately before treating the
			// request as passed.
			if(!(responsecode >= 400)){
				if(responsecode == 0){ // implies server is not UP
					propsAt.setProperty("ConnectionTime", String.valueOf(this.httpResponse.getConnectiontime()));
					propsAt.setProperty("availability", "1");
					propsAt.put("authentication", "failed");
					propsAt.put("error", "am.couchbase.addition.failed.reason.1");
					String errormessage = this.httpResponse.getErrorMsg();
			 		if(errormessage == null)
			 		errormessage="";
			 		propsAt.put("errormessage", errormessage);
				}else{
					propsAt.put("authentication", "passed");
					propsAt.setProperty("availability", "0");
				}
			}else{ //Authentication failed
				EUMLog.log("DEBUG","Couchbase "+url+" Status Code = "+responsecode);
				propsAt.put("authentication", "failed");
				propsAt.setProperty("availability", "1");
				propsAt.put("error", "am.couchbase.addition.failed.reason.2");
				propsAt.put("errormessage", "Status Code "+responsecode);
			}
		}catch(Exception exp){
			exp.printStackTrace();
			EUMLog.log("DEBUG","Couchbase addition failed for host = "+host+" Port = "+port);
			// The response may be null if the exception came before any request, or left over from
			// an earlier call on this instance.
			if(this.httpResponse != null)
				propsAt.setProperty("ConnectionTime", String.valueOf(this.httpResponse.getConnectiontime()));
			propsAt.put("authentication", "failed");
			propsAt.setProperty("availability", "1");
			propsAt.put("error", "am.couchbase.addition.failed.reason.3");
			String errormessage = exp.getMessage();
		 	if(errormessage == null)
		 	errormessage="";
		 	propsAt.put("errormessage", errormessage);
		}finally{
			try{
				// Shuts down the request built above even when the check failed; couchMap also
				// receives whatever the DOM holds at this point.
				Util.getReponseInMap(doc,couchMap);
				httpRequest.shutdown();
				httpRequest=null;
			}catch(Exception ex){ 
				ex.printStackTrace();
				EUMLog.log("DEBUG","Couchbase exception in shutdown http connection for "+host+":"+port+" due to ::"+ex.getMessage());
			}
		}
		 

		return propsAt;
	}

	private void setURLConnection(Hashtable props)
	{
		try
		{
			String hostname = "";
			int port = -1;
			String portPart = "";
			String[] hostPort;
			String apiurl =  (String) props.get("apiurl");
			String[] hosts = apiurl.split("//");
			hostPort = hosts[1].split(":");
			hostname = hostPort[0];
			portPart = hostPort[1].split("/")[0];
			port = Integer.valueOf(portPart);
			URL url = new URL(apiurl);
			String path = url.getPath();
			String username = "";
			String password = "";
			// Credentials are used only when both are present; otherwise empty strings are passed.
			if(props.get("username") !=null && props.get("password") != null)
			{
				username = (String) props.get("username");
				password = (String) props.get("password");
			}
			// A new request replaces the shared field on every call; its context is tagged with
			// the current thread id.
			httpRequest = new HTTPRequest(hostname, port,false);
			httpRequest.setConnectionTimeout(60);
			httpRequest.setReadSocketTimeout(60);
			httpRequest.setResponseType("J");
			httpRequest.setURLResponseLevel(false);
			httpRequest.setAuthCredentials(username, password);
			httpRequest.setContext("Couchbase_"+Thread.currentThread().getId());
			httpRequest.setUrlpath(String.valueOf(path));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
