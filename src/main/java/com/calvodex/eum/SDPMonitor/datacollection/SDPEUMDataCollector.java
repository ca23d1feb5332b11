/*
 * Polls an SDP server's /api/v3/health_status endpoint and records the outcome as attributes and
 * TABULAR tables under a DC root element, which startDatacollection finally flattens into sdpMap.
 * Both entry points, startDatacollection and discover, first call createDocument to get a fresh
 * document and then getConnection. getConnection fills config through setProperties, hands the
 * HTTP request to URLDataCollector, and checks the wrapped response code and any error JSON. Only
 * when that check passes does startDatacollection call getSDPServerStatus, which parses the same
 * reply again for mail fetch, database, backup, memory and thread details. The methods pass data
 * to each other through instance fields (doc, rootNode, config, hm, webContent, responseCode)
 * rather than through parameters.
 */
package com.calvodex.eum.SDPMonitor.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * <code>SDPEUMDataCollector</code> is used to data collect from the sdp monitor based on the parameters.
 * 
 */
public class SDPEUMDataCollector implements DataCollectorInterface {

	/**
	 * Root DC element of the current document; every method writes its results here as attributes
	 * or child elements, so createDocument must run before getConnection or getSDPServerStatus.
	 */
	private Element rootNode;

	private DocumentBuilder docBuilder;

	private Document doc;

	/**
	 * Result map returned by startDatacollection and filled from doc by Util.getReponseInMap; this
	 * instance returns the same map object on every call.
	 */
	private HashMap<String, String> sdpMap = new HashMap<String, String>();

	/**
	 * Request settings handed to URLDataCollector; setProperties puts the same keys on each call,
	 * so it replaces the values of an earlier call.
	 */
	private Hashtable<String, Object> config = new Hashtable<String, Object>();
	/**
	 * Result of URLDataCollector; getConnection reads its xmlResponse and htmlresponse entries.
	 */
	private HashMap<String, Object> hm = new HashMap<String, Object>();

	/**
	 * Reply body taken from the htmlresponse entry; getConnection stores it and checks it for
	 * errors, and getSDPServerStatus parses it again as JSON.
	 */
	private String webContent = new String();
	private String xmlResponse = new String();

	/**
	 * HTTP code read from the XML wrapper; because it is a field, it keeps its earlier value (0 on
	 * a new instance) when that XML cannot be parsed.
	 */
	int responseCode;
	
	/**
	 * Read from the resourceid property and used in log lines so they name the monitor.
	 */
	private String resourceID = "";

	/**
	 * <code>startDatacollection</code> is the Overridden method of
	 * DataCollectorInterface.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		
		try {
			// Runs first so that the catch below has a rootNode to write the error to.
			createDocument();
			Properties properties = new Properties();
	        // The Hashtable must really be a Properties, or this cast throws ClassCastException
	        // and the catch records it; the object created on the line above is replaced at once.
	        properties = (Properties)props;
	        resourceID = (String)properties.get("resourceid");
			// A false result means getConnection has already written its error attributes, so
			// status parsing is skipped.
			boolean connected = getConnection(properties);
			if (connected) {
				getSDPServerStatus(); // Parsing needed attributes from the sdp server response
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			// Any exception that escapes, such as a bad port from setProperties, ends up as
			// script_message and custom_dc_error_message.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_message",exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_code","error");
		}
		
		// Runs after both the success path and the error path, so the map reflects whatever
		// attributes were set on rootNode.
		Util.getReponseInMap(doc, sdpMap);
		return sdpMap;
	}

	/**
	 * trying to connect to the sdp server
	 * 
	 * @param props
	 * @return true or false
	 */
	private boolean getConnection(Properties props) {

		// Runs outside the try below, so a missing or non-numeric port makes Integer.parseInt
		// throw out of getConnection, and the caller's catch handles it.
		setProperties(props);

		// Timing starts after the URL is built, so script_responsetime covers the request plus the
		// XML and JSON checks below, in milliseconds.
		long currTime = System.currentTimeMillis(); // Start Time
		try {
			URLDataCollector urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(config);
			xmlResponse = (String) hm.get("xmlResponse");
			try {
				DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xmlResponse));
				// This local doc shadows the field, so the parse only yields the response code and
				// leaves the output document untouched.
				Document doc = builder.parse(is);
				// A missing responseCode attribute makes parseInt throw; the catch only logs it,
				// and the field keeps its earlier value.
				responseCode = Integer.parseInt(doc.getDocumentElement()
						.getAttribute("responseCode")); // Pulling response
														// code.
			} catch (Exception exp) {
				exp.printStackTrace();
				EUMLog.log("DEBUG", "SDP Monitor error :"+ exp.getMessage()+ " for resourceId : "+resourceID);
			}

			// Failures at the connection level set script_availability to 1 and return false,
			// while errors the server reports further down set it to 0 together with script_health
			// 1.
			if (responseCode != 200) {
				if (responseCode == 400) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message","am.webclient.discovery.sdp.error400");
					rootNode.setAttribute("custom_dc_error_code","error");
					return false;
				} else if (responseCode == 404) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message","am.webclient.discovery.sdp.error404");
					rootNode.setAttribute("custom_dc_error_code","error");
					return false;
				} else {
					// Any other code lands here, including 0 when the XML could not be parsed on a
					// new instance.
					rootNode.setAttribute("script_availability", "1");
					rootNode
							.setAttribute("custom_dc_error_message","am.webclient.discovery.agent.unabletoconnect.message");
					rootNode.setAttribute("custom_dc_error_code","error");
					return false;
				}
			}
			webContent = (String) hm.get("htmlresponse");

			String msg = "";


			// A body that is not a JSON object throws here and ends in the generic catch at the
			// bottom.
			JSONObject jsonObj_webContent = new JSONObject(webContent);

			if (jsonObj_webContent.has("response_status") || jsonObj_webContent.has("database_connection_details")) {
				if(jsonObj_webContent.has("response_status")){
					JSONObject jsonObj_responseStatus = jsonObj_webContent
							.getJSONObject("response_status");
					// The first message entry that has a message key is reported, because the
					// method returns inside the loop; status_code 401 puts the invalidRestAPIKey
					// text key in the health message, while custom_dc_error_message still gets the
					// raw text.
					if (jsonObj_responseStatus.has("status")&& "Failed".equalsIgnoreCase(jsonObj_responseStatus
									.getString("status"))){
						if(jsonObj_responseStatus.has("messages")) {
							JSONArray jsonAry = null;
							JSONObject messageObj = null ;
							jsonAry = jsonObj_responseStatus.getJSONArray("messages");
							for(int i = 0; i < jsonAry.length() ;i++){
								messageObj = jsonAry.getJSONObject(i);
								if (messageObj.has("message")) {
									msg = messageObj.getString("message");
									// getString throws if that entry has no status_code, which
									// sends control to the outer catch.
									String status_code = messageObj.getString("status_code");
									if("401".equalsIgnoreCase(status_code)){
										rootNode.setAttribute("script_health_message","ServiceDeskConfiguration.invalidRestAPIKey");
									}else{
										rootNode.setAttribute("script_health_message", msg);
									}
									rootNode.setAttribute("script_health", "1");
									rootNode.setAttribute("script_availability","0");
									rootNode.setAttribute("custom_dc_error_message",msg);
									rootNode.setAttribute("custom_dc_error_code","error");
									return false;
								}
							}

						}
					}
				}
				if (jsonObj_webContent.has("database_connection_details")) {
					JSONObject jsonObj_healthStatus = jsonObj_webContent;

					if (jsonObj_healthStatus.has("database_connection_details")) {
						JSONObject jsonObj_data = jsonObj_healthStatus.getJSONObject("database_connection_details");
						// A top-level DBConStatusMsg counts as a failure whatever its text, even
						// an empty one.
						if (jsonObj_data.has("DBConStatusMsg")) {
							msg = jsonObj_data.get("DBConStatusMsg").toString();
							rootNode.setAttribute("script_health","1");
							rootNode.setAttribute("script_availability","0");
							rootNode.setAttribute("script_health_message",msg);
							rootNode.setAttribute("custom_dc_error_message",msg);
							rootNode.setAttribute("custom_dc_error_code","error");
							return false;
						}
					}
				}
		}

		} catch (Exception ex) {
			// Any exception after the request, such as malformed JSON, is reported with the
			// authentication text key and availability 1.
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message","am.webclient.discovery.host.authentication.text2");
			rootNode.setAttribute("custom_dc_error_code","error");
			return false;
		}

		long respTime = System.currentTimeMillis() - currTime;

		// Reached only when no check above returned false.
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", "" + respTime);

		return true;
	}

	/**
	 * Setting the URI for sdp monitor. Gets hostname, port number, rest api key
	 * and ssl flag from the properties.
	 * 
	 * @param props
	 */
	private void setProperties(Hashtable props) {

		String hostName = (String) props.get("hostname");
		int port = Integer.parseInt((String) props.get("port"));
		String apiKey = (String) props.get("restapiKey");
		String sdpStatusURL = "/api/v3/health_status";
		String protocol = "http";
		String sslenabled = (String) props.get("ssl");
		if ("yes".equalsIgnoreCase(sslenabled)|| "true".equalsIgnoreCase(sslenabled)) {
			protocol = "https";
		}
		String sdpURI = protocol + "://" + hostName + ":" + port+ sdpStatusURL;
		EUMLog.log("DEBUG", "SDP Monitor : " + "Url to collect data :" + sdpURI+ " for resourceId : "+resourceID);

		config.put("mt", "URL");
		config.put("mn", "sdp");
		config.put("a", sdpURI);
		// The header name string, the header value string and the separate hd entry all use the
		// literal _sep_.
		config.put("hn", "sdpHeader_sep_TECHNICIAN_KEY");
		config.put("hv", "sdpValue_sep_" + apiKey);
		config.put("hd", "_sep_");

		config.put("webContent", "yes");
	}

	/**
	 * discover sdp monitor
	 * 
	 * @param props
	 * @return Properties
	 */
	public Properties discover(Properties props) {
		// Runs the same connection check as startDatacollection but reports the outcome in the
		// passed Properties: authentication is passed or failed, and on failure error holds
		// rootNode's error text.
		try {
			createDocument();
			boolean conn = getConnection(props);
			if (!conn) {

				props.put("authentication", "failed");
				props.put("error",rootNode.getAttribute("custom_dc_error_message"));
				return props;
			}
			props.put("authentication", "passed");
		} catch (Exception e) {
			EUMLog.log("Exception in discover()..." + e.getMessage());
			e.printStackTrace();
			props.put("authentication", "failed");
			// When getConnection threw before setting an error, such as on a bad port,
			// getAttribute returns an empty string.
			props.put("error", rootNode.getAttribute("custom_dc_error_message"));
		}
		return props;
	}

	/**
	 * Parsing the json response from the sdp server and
	 * getting the needed attributes from it.
	 */
	private void getSDPServerStatus() {

		Properties props = new Properties();
		
		String message = "";
		String PerformedBy = "-";
		// These are the defaults for an entry without database_connection_details; the locals are
		// not reset between health_status entries, so a later entry that lacks the details keeps
		// an earlier entry's values.
		String DBConStatus = "SUCCESS";
		String DBConStatusMsg = "";
		String currentTime = "-1";
		String BackupScheduleErrorMsg = "";
		String LastBackupScheduledTime = "";
		String errorOccuredAt = "";
		String LastMailFetchRunStatus = "";
		String noOfDays = "0";
		JSONObject jsonObj_time = null;
		JSONObject jsonObj_data = null;
		boolean MailFetchingStatus = true;

		boolean ServiceDeskServerRunning = false;
		try {
			JSONObject jsonObj_webContent = new JSONObject(webContent);
			if (jsonObj_webContent.has("health_status")) {
				JSONArray jsonObj_output;
				try{
					// health_status may be an array of entries or a single object; getJSONArray
					// throws on an object, and the catch copies its keys into a map wrapped in a
					// one-element array, so the loop below handles both shapes.
					jsonObj_output  = jsonObj_webContent.getJSONArray("health_status");
				}catch(Exception e){
					// health_status given as a single object: wrap it into an array
					JSONObject jsonObj_singleOutput  = jsonObj_webContent.getJSONObject("health_status");
					 Iterator keys = jsonObj_singleOutput.keys();
				        jsonObj_output = new JSONArray();
				        HashMap healthStatusMap = new HashMap();
				        while(keys.hasNext()){
				            String key = (String) keys.next();
				            healthStatusMap.put(key,jsonObj_singleOutput.get(key));      
				        }
				        jsonObj_output.put(healthStatusMap);
				}
			    
				

				// Updating mail fetch state considering portal as dimension
				for(int i =0; i<jsonObj_output.length();i++){
				// Attributes set on rootNode in this loop are overwritten by each later entry, so
				// with several entries the last one decides them, while TABULAR nodes pile up per
				// entry.
				JSONObject jsonObj_healthStatus = jsonObj_output.getJSONObject(i);
				if (jsonObj_healthStatus.has("mail_fetching_details")) {
					Object mailFetchObject = jsonObj_healthStatus.get("mail_fetching_details");
					// Each entry with mail details adds its own MailFetch table: a header row of
					// column names, then one value row per portal.
					Element tabularNode = doc.createElement("TABULAR");
					tabularNode.setAttribute("tableName", "MailFetch");
					rootNode.appendChild(tabularNode);
					Element row = doc.createElement("Row");
					String[] mail_fetch_displayNames = new String[] {"Portal","MAILFETCHSTATE", "PerformedBy","LASTMAILFETCHRUNSTATUS","MailFetchStatusMsg"};
					for (String columnName : mail_fetch_displayNames) {
						Util.addRowElement(doc, row, columnName);
					}
					tabularNode.appendChild(row);
					if(mailFetchObject instanceof JSONObject){
						Element mailFetch = addMailFetchNode((JSONObject) mailFetchObject);
						tabularNode.appendChild(mailFetch);
						// A single object means one portal; in an array, each element must hold a
						// mail_fetch_detail object, or getJSONObject throws into the outer catch.
						rootNode.setAttribute("MultiplePortalsPresent", "false");
					} else if (mailFetchObject instanceof JSONArray) {
						rootNode.setAttribute("MultiplePortalsPresent", "true");
						JSONArray mailFetchArray = (JSONArray) mailFetchObject;
						for (int j = 0; j < mailFetchArray.length(); j++) {
							JSONObject mailFetchDetail = mailFetchArray.getJSONObject(j);
							JSONObject portalMailFetchObject = mailFetchDetail.getJSONObject("mail_fetch_detail");
							Element mailFetch = addMailFetchNode(portalMailFetchObject);
							tabularNode.appendChild(mailFetch);
						}
						
					}

				}

				if (jsonObj_healthStatus.has("database_connection_details")) 
				{
					jsonObj_data = jsonObj_healthStatus.getJSONObject("database_connection_details");

					if(jsonObj_data.has("DBConStatus")) 
					{
						DBConStatus = jsonObj_data.get("DBConStatus").toString();
					}
					
					if(jsonObj_data.has("DBConStatusMsg")) 
					{
						DBConStatusMsg = jsonObj_data.get("DBConStatusMsg").toString();
					}
				}

				// Written for every entry, falling back to SUCCESS and an empty message when no
				// details were seen.
				rootNode.setAttribute("DATABASECONSTATUS", DBConStatus);
				rootNode.setAttribute("DatabaseConStatusMsg", DBConStatusMsg);

				if (jsonObj_healthStatus.has("backup_schedule_details")) 
				{

					boolean backUpScheduleStatus = true;
					jsonObj_data = jsonObj_healthStatus.getJSONObject("backup_schedule_details");

					if(jsonObj_data.has("enabled")) 
					{
						// enabled defaults to true when absent; any text other than true, ignoring
						// case, parses as false.
						backUpScheduleStatus = Boolean.parseBoolean(jsonObj_data.get("enabled").toString());
					}

					// A JSON null prints as the string null, so this test skips explicit nulls as
					// well as absent keys.
					if (jsonObj_data.has("error_message")
							&& !"null".equals(jsonObj_data.get("error_message").toString())){
						BackupScheduleErrorMsg = jsonObj_data.get("error_message").toString();
					}

					if (jsonObj_data.has("last_scheduled_time")
							&& !jsonObj_data.isNull("last_scheduled_time")) 
					{
						// getJSONObject throws if the value is not an object, which sends control
						// to the outer catch; error_occured_at below follows the same rule.
						jsonObj_time = jsonObj_data.getJSONObject("last_scheduled_time");

						if (jsonObj_time.has("display_value")) 
						{
							LastBackupScheduledTime = jsonObj_time.getString("display_value");
						}
					}

					rootNode.setAttribute("LastBackupScheduledTime", LastBackupScheduledTime);

					if (jsonObj_data.has("error_occured_at")&& !"null".equals(jsonObj_data.get("error_occured_at").toString())) 
					{
						jsonObj_time = jsonObj_data.getJSONObject("error_occured_at");

						if (jsonObj_time.has("display_value")) 
						{
							errorOccuredAt = jsonObj_time.getString("display_value");
						}
					}
					if (jsonObj_data.has("no_of_days_since_backup_taken")) 
					{
						noOfDays = jsonObj_data.get("no_of_days_since_backup_taken").toString();
					}

					rootNode.setAttribute("BackupScheduleErrorMsg", BackupScheduleErrorMsg);
					rootNode.setAttribute("ErrorOccuredAt", errorOccuredAt);
					rootNode.setAttribute("noOfDays", noOfDays);

					// BACKUPSCHEDULE follows only the error message: any non-empty error_message
					// marks it FAILED, even when the schedule is enabled.
					if (!"".equals(BackupScheduleErrorMsg)) 
					{
						rootNode.setAttribute("BACKUPSCHEDULE", "FAILED");
					} 
					else 
					{
						rootNode.setAttribute("BACKUPSCHEDULE", "SUCCESS");
					}

					if (backUpScheduleStatus) 
					{
						rootNode.setAttribute("BACKUPSCHEDULESTATUS", "ENABLED");
					} 
					else 
					{
						rootNode.setAttribute("BACKUPSCHEDULESTATUS", "DISABLED");
					}
				}

				if (jsonObj_healthStatus.has("memory_details")) {
					// -1 marks a value missing from memory_details.
					long maxMem = -1, freeMem = -1, usedMem = -1;

					long maxNonHeap = -1, freeNonHeap = -1, usedNonHeap = -1;
					long freeHeapper = 0;
					long usedHeapper = 0;
					long freeNonHeapper = 0;
					long usedNonHeapper = 0;

					jsonObj_data = jsonObj_healthStatus
							.getJSONObject("memory_details");

					if (jsonObj_data.has("non_heap_max")) 
					{
						maxNonHeap = Long.valueOf(jsonObj_data.get("non_heap_max").toString());
					}

					if (jsonObj_data.has("non_heap_free")) 
					{
						freeNonHeap = Long.valueOf(jsonObj_data.get("non_heap_free").toString());
					}

					if (jsonObj_data.has("non_heap_used")) 
					{
						usedNonHeap = Long.valueOf(jsonObj_data.get("non_heap_used").toString());
					}

					if (jsonObj_data.has("heap_max")) 
					{
						maxMem = Long.valueOf(jsonObj_data.get("heap_max").toString());
					}

					if (jsonObj_data.has("heap_free")) 
					{
						freeMem = Long.valueOf(jsonObj_data.get("heap_free").toString());
					}

					if (jsonObj_data.has("heap_used")) 
					{
						usedMem = Long.valueOf(jsonObj_data.get("heap_used").toString());
					}

					// Percentages truncate: free 300 of max 1024 gives 30000/1024 = 29, so used is
					// 71. A heap_max of 0 throws ArithmeticException into the outer catch, and a
					// missing heap_max leaves -1, which negates the result.
					freeHeapper = (freeMem * 100) / maxMem;
					usedHeapper = 100 - freeHeapper;

					// Non-heap percentages stay 0 unless a positive non_heap_max is given.
					if (maxNonHeap > 0) {
						freeNonHeapper = (freeNonHeap * 100) / maxNonHeap;
						usedNonHeapper = 100 - freeNonHeapper;
					}

					Element tabularNode = doc.createElement("TABULAR");
					tabularNode.setAttribute("tableName", "MemoryUsage");
					rootNode.appendChild(tabularNode);
					Element row = doc.createElement("Row");
					String[] heapMem_displayNames = new String[] {"Type","MaxMem","UsedMem","FreeMem","UsedPer","FreePer"};
					for (String columnName : heapMem_displayNames) 
					{
						Util.addRowElement(doc, row, columnName);
					}

					tabularNode.appendChild(row);

					Element rowValue = doc.createElement("Row");
					Util.addRowElement(doc, rowValue, "Heap Memory");
					// Bytes are written in MB. Example: 536870912 becomes 512.
					Util.addRowElement(doc, rowValue, "" + maxMem / (1024 * 1024));
					Util.addRowElement(doc, rowValue, "" + usedMem / (1024 * 1024));
					Util.addRowElement(doc, rowValue, "" + freeMem / (1024 * 1024));
					Util.addRowElement(doc, rowValue, "" + usedHeapper);
					Util.addRowElement(doc, rowValue, "" + freeHeapper);
					tabularNode.appendChild(rowValue);

					Element nonHeapRowValue = doc.createElement("Row");
					Util.addRowElement(doc, nonHeapRowValue, "Non Heap Memory");
					// A missing value of -1 prints as 0 MB, since -1 / 1048576 truncates to 0 in
					// integer division.
					Util.addRowElement(doc, nonHeapRowValue, ""+ (maxNonHeap / (1024 * 1024)));
					Util.addRowElement(doc, nonHeapRowValue, "" + usedNonHeap / (1024 * 1024));
					Util.addRowElement(doc, nonHeapRowValue, "" + freeNonHeap / (1024 * 1024));
					Util.addRowElement(doc, nonHeapRowValue, "" + usedNonHeapper);
					Util.addRowElement(doc, nonHeapRowValue, "" + freeNonHeapper);
					tabularNode.appendChild(nonHeapRowValue);
				}

				if (jsonObj_healthStatus.has("thread_details")) 
				{
					jsonObj_data = jsonObj_healthStatus.getJSONObject("thread_details");

					if (jsonObj_data.has("total_thread_count")) 
					{
						// Each count is parsed as a long and written back as text, so a
						// non-numeric value throws into the outer catch.
						long totalthreadcount = Long.valueOf(jsonObj_data.get("total_thread_count").toString());
						rootNode.setAttribute("totalThreadCount", "" + totalthreadcount);
					}

					if (jsonObj_data.has("thread_count")) 
					{
						long threadcount = Long.valueOf(jsonObj_data.get("thread_count").toString());
						rootNode.setAttribute("threadCount", "" + threadcount);
					}

					if (jsonObj_data.has("blocked_count")) 
					{
						long blockedCount = Long.valueOf(jsonObj_data.get("blocked_count").toString());
						rootNode.setAttribute("blockedCount", "" + blockedCount);
					}

					if (jsonObj_data.has("deadlock_count")) 
					{
						long deadlockCount = Long.valueOf(jsonObj_data.get("deadlock_count").toString());
						rootNode.setAttribute("deadlockCount", "" + deadlockCount);
					}

					if (jsonObj_data.has("cpu_usage_percentage")) 
					{
						// cpu_usage_percentage must be an integer string; a value such as 12.5
						// makes parseInt throw into the outer catch.
						int cpuUsagePer = Integer.parseInt(jsonObj_data.get("cpu_usage_percentage").toString());
						rootNode.setAttribute("cpuUsagePer", "" + cpuUsagePer);
					}

				}

				

				// Collects the messages that mark the server unhealthy, joined with ||; for
				// example, DBConStatusMsg down and backup error disk full give down||disk full,
				// with script_health 1 and script_availability 0.
				String scriptMessage = "";

				if (!"".equals(DBConStatusMsg)) 
				{
					rootNode.setAttribute("script_health", "1");
					scriptMessage = DBConStatusMsg;
					rootNode.setAttribute("script_availability", "0");
				}

				if (!"".equals(message)&& !"sdp103".equals(message) && !"sdp102".equals(message)) 
				{
					rootNode.setAttribute("script_health", "1");

					if (!"".equals(scriptMessage)) 
					{

						scriptMessage = scriptMessage + "||" + message;
					} 
					else 
					{
						scriptMessage = message;
					}

					rootNode.setAttribute("script_availability", "0");
				}

				if (!"".equals(BackupScheduleErrorMsg))
				{
					rootNode.setAttribute("script_health", "1");

					if (!"".equals(scriptMessage)) 
					{
						scriptMessage = scriptMessage + "||"+ BackupScheduleErrorMsg;
					} 
					else 
					{
						scriptMessage = BackupScheduleErrorMsg;
					}

					rootNode.setAttribute("script_availability", "0");
				}

				if (!"".equals(scriptMessage)) 
				{
					// The list and its delimiter are written only when at least one message was
					// collected.
					rootNode.setAttribute("script_hmessage_list", scriptMessage);
					rootNode.setAttribute("script_hmessage_list_delimiter","||");
				}
				}
				
			}
			else if(jsonObj_webContent.has("response_status"))
			{
				// With no health_status, a Failed response_status marks the server unhealthy; each
				// message entry overwrites custom_dc_error_message, so the last one remains.
				JSONObject jsonObj_responseStatus = jsonObj_webContent
						.getJSONObject("response_status");
				if (jsonObj_responseStatus.has("status")&& "Failed".equalsIgnoreCase(jsonObj_responseStatus
								.getString("status"))){
					if(jsonObj_responseStatus.has("messages")) {
						JSONArray jsonAry = null;
						JSONObject messageObj = null ;
						jsonAry = jsonObj_responseStatus.getJSONArray("messages");
						for(int i = 0; i < jsonAry.length() ;i++){
							messageObj = jsonAry.getJSONObject(i);
							if (messageObj.has("message")) {
								String msg = messageObj.getString("message");
								rootNode.setAttribute("script_health", "1");
								rootNode.setAttribute("script_availability","0");
								rootNode.setAttribute("custom_dc_error_message", msg);
								rootNode.setAttribute("custom_dc_error_code", "error");
							}

						}
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("Exception in getSDPServerStatus(). webContent : " + webContent +". Error Message : "+ e.getMessage());
			// org.json's error for text that does not start as a JSON object is only logged; other
			// errors are written to rootNode, as in startDatacollection.
			if(!(e.getMessage().indexOf("JSONObject text must begin with ")!=-1)) {
				e.printStackTrace();
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_message", e.getMessage());
				rootNode.setAttribute("custom_dc_error_message", e.getMessage()); 
				rootNode.setAttribute("custom_dc_error_code","error"); }
		}

	}

	/**
	 * creating xml docment for storing datas
	 */
	private void createDocument() {
		// Each call replaces doc and rootNode, which discards the attributes of any earlier run;
		// if building fails, the exception is only printed.
		try {
			docBuilder = SecurityUtil.getDocumentBuilder();
			this.doc = docBuilder.newDocument();
			this.rootNode = this.doc.createElement("DC");
			this.doc.appendChild(this.rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creating the mailfetch node in the configuration xml.
	 * 
	 * @param jsonObj_data
	 * @return mRowValue
	 * @throws Exception
	 */
	private Element addMailFetchNode(JSONObject jsonObj_data) throws Exception {
		// Builds one Row whose five values follow the MailFetch header order: portal, state,
		// performed by, last run status and error message.
		String message = "", lastMailFetchRunStatus = "";
		JSONObject jsonObj = null;
		String performedBy = "";
		// portal_name defaults to default, and mail_fetching_status defaults to false, so a
		// missing flag gives STOPPED.
		String portalName = "default";
		boolean mailFetchingStatus = false;

		if (jsonObj_data.has("mail_fetching_status"))
			mailFetchingStatus = Boolean.parseBoolean(jsonObj_data.get("mail_fetching_status").toString());

		if (jsonObj_data.has("error_message")
				&& !"null".equals(jsonObj_data.get("error_message").toString()))
			message = jsonObj_data.get("error_message").toString();

		if (jsonObj_data.has("last_mail_fetch_run_status"))
			lastMailFetchRunStatus = jsonObj_data.get("last_mail_fetch_run_status").toString();

		if (jsonObj_data.has("performed_by")
				&& !"null".equals(jsonObj_data.get("performed_by").toString())) {
			// performed_by must be an object when it is present and not null, or getJSONObject
			// throws to the caller.
			jsonObj = jsonObj_data.getJSONObject("performed_by");

			if (jsonObj.has("name"))
				performedBy = jsonObj.getString("name");
		}
		
		if (jsonObj_data.has("portal_name") )
			portalName = jsonObj_data.get("portal_name").toString();

		String mailFetchState = "RUNNING";

		if (!mailFetchingStatus)
			mailFetchState = "STOPPED";

		Element mRowValue = doc.createElement("Row");
		Util.addRowElement(doc, mRowValue, portalName);
		Util.addRowElement(doc, mRowValue, mailFetchState);
		Util.addRowElement(doc, mRowValue, performedBy);
		Util.addRowElement(doc, mRowValue, lastMailFetchRunStatus);
		Util.addRowElement(doc, mRowValue, message);

		return mRowValue;
	}

}
