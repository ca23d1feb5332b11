/*
 * Collects monitoring data from an integration server's REST administration API under /apiv2 and
 * writes it into one XML DOM document whose root element is "DC". startDatacollection first calls
 * CheckAuthentication, which stores the host, port, credentials, SSL, proxy and base path in
 * fields that every later request reads; collection goes on only after a 200 reply. It then lists
 * applications, REST APIs and services, and reuses those name lists for the summary, the detail
 * tables and the message-flow tables. Policy, configuration and JVM data follow, with admin-log
 * data only when it is requested. Each section catches and logs its own exceptions, so one failed
 * request leaves that section empty or partial while the rest still runs.
 */
package com.calvodex.ibmace.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The document and root node are built once per instance in the constructor, so each call to
 * startDatacollection adds to the same tree; a second call on one object appends its tables after
 * those of the first.
 */
public class IBMACEServerEUMDataCollector implements DataCollectorInterface {

	private Document doc;
	private Element rootNode;
	private DocumentBuilder docBuilder;
	private String hostName;
	private String userName;
	private String password;
	private String availmess;

	private String serverName;
	/**
	 * Kept as text and parsed in appendEventlogData; a null or non-numeric value makes that parse
	 * throw, which leaves the event-log table with only its header row.
	 */
	private String eventLimit;
	private int port;

 	/**
 	 * Starts at 1. CheckAuthentication sets it to 0 for response codes 200 and 401 and to 1
 	 * otherwise, and reports it as the "availability" property.
 	 */
 	private int availability = Integer.parseInt("1");		//for script availability
	private boolean isSSLEnabled = false;
	private boolean isProxyRequired = false;

	private long resourceId;

	private HashMap<String, HashMap<String, String>> messageFlowMaps = new HashMap<String, HashMap<String,String>>();
	private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
	private Properties proxyProps = new Properties(); 	
	/**
	 * Base path of every request; each section path is built by appending to it.
	 * CheckAuthentication replaces it with "/apiv2/servers/" plus the display name when
	 * PARENTRESID is set.
	 */
	private String url = "/apiv2";
	private HashMap<String, String> serverMap = new HashMap<>();
	public IBMACEServerEUMDataCollector() {
		// The DOM tree must exist before startDatacollection runs, since every append method
		// writes into rootNode; if building it fails, doc and rootNode stay null.
		createDocument();
	}

	@Override
	public HashMap startDatacollection(Hashtable props) {
		long dcStartTime = System.currentTimeMillis();
		
		// props must hold "resourceid" as a numeric string; otherwise parseLong throws and the
		// method ends before any request is made.
		resourceId = Long.parseLong((String) props.get("resourceid"));	
		EUMLog.log("IBMACEServerEUMDataCollector :: " +
				"StartedDataCollection for IBMACE Server for resource id: " +resourceId+ " DC Started Time : " + dcStartTime);


		// The Hashtable passed in must really be a Properties, since it is cast here and again for
		// EventLog. This call also fills the connection fields, so it must come before every other
		// request.
		Properties	properties = CheckAuthentication((Properties) props); 
		// Only the literal "passed", which is set for a 200 reply, lets collection continue. A
		// 401, any other code, or an exception while connecting returns the document with just
		// these failure attributes and no tables.
		if(!("passed".equalsIgnoreCase(properties.getProperty("authentication")))) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_message",FormatUtil.getString("am.webclient.ibmace.server.errormsg"));
			rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.ibmace.server.errormsg"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("ServerName", serverName);		
			rootNode.setAttribute("ServerStatus", "Exited");
			rootNode.setAttribute("script_responsetime", "10");
			rootNode.setAttribute("script_health", "1");
			return Util.getReponseInMap(doc, serverMap);
		}
		
		// Boolean.parseBoolean gives false for a missing value or any value other than "true" in
		// any case, so the admin-log table is added only when EventLog is "true".
		boolean isEventLogEnabled = Boolean.parseBoolean(((Properties)props).getProperty("EventLog"));
		eventLimit = (String)props.get("eventLimit");
		
		ArrayList<Integer> applicationSummary = new ArrayList<Integer>();
		ArrayList<Integer> restAPISummary =   new ArrayList<Integer>();
		ArrayList<Integer> serviceSummary =   new ArrayList<Integer>();

		// The three name lists feed both the detail tables and the message-flow lookups below, so
		// they must be fetched first. Each child is requested once here for its state and again
		// later for its table row.
		serverDetails();		
		ArrayList<String> applicationList = fetchSummaryDetails("applications" , applicationSummary);
		ArrayList<String> restAPIList = fetchSummaryDetails("rest-apis" , restAPISummary);
		ArrayList<String> serviceList = fetchSummaryDetails("services" , serviceSummary);
		
		Util.appendSummaryDetails(rootNode, applicationSummary, restAPISummary, serviceSummary);
		
		fetchTabularModuleDatas(applicationList,"applications" ,"ApplicationDetails" , Constants.APPLICATION_DISPLAYNAMES);
		fetchTabularModuleDatas(restAPIList, "rest-apis", "RestApiDetails", Constants.RESTAPI_DISPLAYNAMES);
		fetchTabularModuleDatas(serviceList, "services", "ServicesDetails", Constants.SERVICE_DISPLAYNAMES);
		
		ArrayList<String> policyList = fetchPolicyData();
		appendPolicyDetails(policyList);
		
		appendConfigData();
		appendJVMResourceData();	
		if(isEventLogEnabled) {
			appendEventlogData();
		}
		

		// Each call makes one request per name in the list and returns entries keyed
		// "parent,flow".
		HashMap<String, String> messageFlowApplicationMap = getData(applicationList, "applications", "messageflows");
		HashMap<String, String> messageFlowRestAPIMap = getData(restAPIList, "rest-apis", "messageflows");
		HashMap<String, String> messageFlowServiceMap = getData(serviceList, "services", "messageflows");

		appendMessageFlowData(messageFlowApplicationMap, "AppMessageFlowDetails", Constants.RESTAPIMESSAGEFLOW_TABLENAMES, "applications");
		appendMessageFlowData(messageFlowRestAPIMap,"RestMessageFlowDetails", Constants.MESSAGEFLOW_TABLENAMES, "rest-apis");
		appendMessageFlowData(messageFlowServiceMap, "MessageFlowsServices", Constants.SERVICEMESSAGEFLOW_DISPLAYNAMES, "services");


		// script_responsetime is the response time of the single authentication request.
		// totalResponseTime is only written to the log.
		rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.ibmace.server.running"));

		long totalResponseTime = System.currentTimeMillis() - dcStartTime ;

		EUMLog.log("IBMACEServerEUMDataCollector :: startDatacollection() :: "
				+ "Data collection completed for resource id :" + resourceId+" with response time :: " + totalResponseTime  + " ms");

		return Util.getReponseInMap(doc,serverMap);
	}
	
	/**
	 * Fetches the base path and sets ServerName, ServerStatus and ServerStartUpTime on the root.
	 * On a failed response code nothing is set; on a missing key, the attributes set before it
	 * stay.
	 */
	public void serverDetails() {
		HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url,
				isProxyRequired, proxyProps, true);
		if (Util.checkResponseCode(nodeResponse)) {
			try {
				JSONObject root = new JSONObject((String) nodeResponse.get("htmlresponse"));
				// This local shadows the serverName field, so the field keeps the value it got in
				// CheckAuthentication.
				String serverName = root.getString("name");
				org.json.JSONObject active = root.getJSONObject("active");
				String serverStatus = active.getString("state");
				// Any state other than "stopped", compared without case, is reported as Running.
				serverStatus = serverStatus.equalsIgnoreCase("stopped") ? "Exited" : "Running";
				
				rootNode.setAttribute("ServerName", serverName);
				rootNode.setAttribute("ServerStatus", serverStatus);
				rootNode.setAttribute("ServerStartUpTime", Util.dateFormat(active.getString("startupTime")));

			} catch (Exception e) {
				EUMLog.log("IBMACEServerEUMDataCollector :: serverDetails() :: Exception while appendServerDetails :: "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * This makes one list request, then one request per child. The summary gets [total, running,
	 * total-running] over the children that could be read; 5 children with 3 "started" give [5, 3, 2].
	 * Any state other than "started" counts as not running.
	 */
	public ArrayList<String> fetchSummaryDetails(String type ,  ArrayList<Integer>  summary){

		int total = 0;
		int running = 0;
		ArrayList<String> list = new ArrayList<>();
		HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/" +type+"/",
				isProxyRequired, proxyProps, true);
		if (Util.checkResponseCode(nodeResponse)) {
			try {
				org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
				org.json.JSONArray applications = response.getJSONArray("children");
				for(int i =0; i < applications.length(); i++) {
					try {

					org.json.JSONObject application = applications.getJSONObject(i);
					String name = application.getString("name");
					HashMap<String, Object> appResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
							url+"/"+ type +"/"+ name,
							isProxyRequired, proxyProps, true);
					// This response's code is not checked. A failed child request throws here and
					// that child is skipped.
					JSONObject appResponseJson = new JSONObject((String) appResponse.get("htmlresponse"));
					org.json.JSONObject appStatus = appResponseJson.getJSONObject("active");
					// The name is added before the state is read. A child whose state can't be
					// read is still returned in the list, while it is left out of the summary counts.
					list.add(name);
					if(appStatus.getString("state").equalsIgnoreCase("started")) {
						running++;
					}
					total++;
					} catch (Exception e) {
						EUMLog.log("IBMACEServerEUMDataCollector :: fetchSummaryDetails() :: Exception while fetching child of "+ type+" :: "
								+ e.getMessage());
					}
				}
				// These three values are added only when the list request succeeded and its JSON
				// parsed. Otherwise summary stays empty and the returned list is empty.
				summary.add(total);
				summary.add(running);
				summary.add(total-running);
			}
			catch (Exception e) {
				EUMLog.log("IBMACEServerEUMDataCollector :: fetchSummaryDetails() :: Exception while fetching summary of "+ type+" :: "
						+ e.getMessage());
				e.printStackTrace();
			}
			
		}
		return list;
	}

	/**
	 * Builds one TABULAR table: a header row from displayNames, then one row per name, filled by
	 * appendResponseData from a fresh request.
	 */
	public void fetchTabularModuleDatas(ArrayList<String> list, String type, String tableName,String []displayNames) {
		Element tabularNode =  doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", tableName);

		Element row =  doc.createElement("Row");
		for (String columnName : displayNames) {
			Util.addRowElement(doc,row, columnName);
		}
		tabularNode.appendChild(row);

		try {
			for(String name : list) {

				row =  doc.createElement("Row");
				HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/"+type+"/" + name,
						isProxyRequired, proxyProps, true);
				// appendResponseData returns the row unchanged when the response fails or a field
				// is missing, so such a name still gets a row, with no cells.
				row = appendResponseData(nodeResponse ,row , name);
				tabularNode.appendChild(row);
			}
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector :: fetchTabularModuleDatas() :: Exception while getting applicationdetails :: "+ e.getMessage());
			e.printStackTrace();
		}
		rootNode.appendChild(tabularNode);
	}

	/**
	 * Returns the names under the "children" of /policies in response order. A failed response
	 * gives an empty list, and a parse error midway keeps the names read before it.
	 */
	private ArrayList<String> fetchPolicyData() {

		ArrayList<String> policyList = new ArrayList<>();

		HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/policies",
				isProxyRequired, proxyProps, true);
		if(Util.checkResponseCode(nodeResponse)) {
			try {
				org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
				org.json.JSONArray policies = response.getJSONArray("children");
				for(int i = 0;i<policies.length(); i++) {
					org.json.JSONObject policy = policies.getJSONObject(i);
					String policyName = policy.getString("name");
					policyList.add(policyName);
				}

			} catch (Exception e) {
				EUMLog.log("IBMACEServerEUMDataCollector ::fetchPolicyData()  " +
						"Exception while fetching details  :: " +e.getMessage());
				e.printStackTrace();
			}

		}
		return policyList;
	}
	
	private void appendPolicyDetails( ArrayList<String> policyList) {
		
			Element tabularNode =  doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "PolicyDetails");

			Element row =  doc.createElement("Row");
			for (String columnName : Constants.POLICY_DISPLAYNAMES) {
				Util.addRowElement(doc,row, columnName);
			}
			tabularNode.appendChild(row);
			
			for(int i =0 ; i < policyList.size(); i++) {

				row =  doc.createElement("Row");
				// One request per policy. Unlike fetchTabularModuleDatas, a policy whose response
				// fails or whose fields can't be read gets no row, and the loop goes on with the
				// next policy.
				HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/policies/"+ policyList.get(i),
						isProxyRequired, proxyProps, true);
				try {
					if(Util.checkResponseCode(nodeResponse)) {
						org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
						org.json.JSONObject  properties = response.getJSONObject("properties");
						org.json.JSONObject descriptiveProps = response.getJSONObject("descriptiveProperties");
						
						// Each age takes the text before the first space of its timestamp and
						// parses it as an ISO yyyy-MM-dd date; any other form throws and the
						// policy is skipped. The count is in whole days up to today, so a policy
						// deployed yesterday shows 1.
						long daysSinceLastDeployed = ChronoUnit.DAYS.between(  LocalDate.parse(descriptiveProps.getString("deployTimestamp").split(" ")[0]) , LocalDate.now());
						long daysSinceLastModified = ChronoUnit.DAYS.between(LocalDate.parse(descriptiveProps.getString("lastModified").split(" ")[0]),LocalDate.now());
						
						String lastModified = descriptiveProps.getString("lastModified");
						String deployTimestamp = descriptiveProps.getString("deployTimestamp");
						
						lastModified = Util.getFormattedTimeStamp(lastModified);
						deployTimestamp = Util.getFormattedTimeStamp(deployTimestamp);
						
						// These six cells must stay in the same order as the columns of
						// Constants.POLICY_DISPLAYNAMES written in the header row.
						Util.addRowElement(doc,row, policyList.get(i));
						Util.addRowElement(doc,row, properties.getString("type"));
						Util.addRowElement(doc,row, deployTimestamp);
						Util.addRowElement(doc,row, String.valueOf(daysSinceLastDeployed));
						Util.addRowElement(doc,row, lastModified);
						Util.addRowElement(doc,row, String.valueOf(daysSinceLastModified));

						tabularNode.appendChild(row);
					}
				}   catch (Exception e) {
					EUMLog.log("IBMACEServerEUMDataCollector ::fetchPolicyData()  "
							+ "Exception while appending details  :: " + e.getMessage());
					e.printStackTrace();
				}
		
			}
		rootNode.appendChild(tabularNode);
	}

	/**
	 * Requests the same base path as serverDetails but reads properties and descriptiveProperties.
	 * Attributes are set one at a time, so a missing key stops the method at that point and leaves
	 * the earlier attributes set.
	 */
	public void appendConfigData(){
		try {
			HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url,
					isProxyRequired, proxyProps, true);
			if(Util.checkResponseCode(nodeResponse)) {

				JSONObject root = new JSONObject((String) nodeResponse.get("htmlresponse"));
				org.json.JSONObject  properties = root.getJSONObject("properties");
				org.json.JSONObject descriptiveProps = root.getJSONObject("descriptiveProperties");
				// The value goes through toString before parseBoolean, so both a JSON true and the
				// string "true" in any case give Allowed; anything else gives Not Allowed.
				boolean allowBARRegeneration = Boolean.parseBoolean(properties.get("allowBARRegeneration").toString());
				String allowBar = (allowBARRegeneration) ? "Allowed" : "Not Allowed";
				
				// Written as "serverName" with a lower-case s, which is a separate attribute from
				// the "ServerName" set by serverDetails.
				rootNode.setAttribute("serverName", root.getString("name"));
				rootNode.setAttribute("AllowBARRegeneration", allowBar);
				rootNode.setAttribute("BrokerDefaultCCSID", properties.get("brokerDefaultCCSID").toString());
				rootNode.setAttribute("DefaultQueueManager", properties.getString("defaultQueueManager"));
				rootNode.setAttribute("BuildLevel", descriptiveProps.getString("buildLevel"));
				rootNode.setAttribute("PlatformName", descriptiveProps.getString("platformName"));
				rootNode.setAttribute("PlatformArchitecture", descriptiveProps.getString("platformArchitecture"));
				rootNode.setAttribute("PlatformVersion", descriptiveProps.getString("platformVersion"));
				rootNode.setAttribute("Version", descriptiveProps.getString("version"));
				
			}
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector ::appendConfigData()  "
					+ "Exception while appending configuration details  :: " + e.getMessage());
			e.printStackTrace();
		}
	}
	public void appendJVMResourceData() {
		try {
			HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/resource-managers/jvm-manager",
					isProxyRequired, proxyProps, true);

			if(Util.checkResponseCode(nodeResponse)){
			
				org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
				org.json.JSONObject  properties = response.getJSONObject("properties");
				org.json.JSONObject  active =  response.getJSONObject("active");
				org.json.JSONObject statistics =  active.getJSONObject("statistics");
				org.json.JSONObject summary = statistics.getJSONObject("summary");

				// Heap sizes come in bytes and are cut down to whole MiB, so 268435456 gives 256.
				int jvmMaxHeapMem  = (int) (Long.parseLong(properties.get("jvmMaxHeapSize").toString())/Constants.ONE_MB_IN_BYTES);
				int jvmMinHeapMem = (int) (Long.parseLong(properties.get("jvmMinHeapSize").toString())/Constants.ONE_MB_IN_BYTES);

				// The memory figures are already in MB and are passed through as text.
				String usedMem = summary.get("UsedMemoryInMB").toString();
				String commitedMem = summary.get("CommittedMemoryInMB").toString();
				// Truncated percentage of committed memory in use: 150 used of 200 committed gives
				// 75. A committed value of 0 doesn't throw; the double division yields Infinity or
				// NaN, which the int cast turns into Integer.MAX_VALUE or 0.
				int usedPercentage = (int) ((Double.parseDouble(usedMem)/Double.parseDouble(commitedMem))* 100);
				
				rootNode.setAttribute("JvmCommittedMemory", commitedMem);
				rootNode.setAttribute("JvmUsedMemory", usedMem);
				rootNode.setAttribute("UsedPercentage", String.valueOf(usedPercentage));
				rootNode.setAttribute("JvmInitialMemory", summary.get("InitialMemoryInMB").toString());
				rootNode.setAttribute("JvmMaxHeapSize", String.valueOf(jvmMaxHeapMem));
				rootNode.setAttribute("JvmMinHeapSize", String.valueOf(jvmMinHeapMem));

			}
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector :: appendJVMResourceData() ::"
					+ "Exception while fetching JVM Resource Details :: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Adds one row per entry of a map built by getData, requesting each flow under its parent's
	 * messageflows path. A failed response gives no row. An exception stops the remaining entries,
	 * but the table is still attached. HashMap order is unspecified, so row order need not follow
	 * the parent list.
	 */
	private void appendMessageFlowData( HashMap<String, String> messageFlows, String displayname , String [] columnNames, String type) {
		
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", displayname);

		Element row = doc.createElement("Row");
		for (String columnName : columnNames) {
			Util.addRowElement(doc, row, columnName);
		}
		tabularNode.appendChild(row);
		
		try {
			
			for(Map.Entry<String, String> flow : messageFlows.entrySet()) {

				row =  doc.createElement("Row");
				// Recovers the parent from a "parent,flow" key by cutting the flow name and its
				// comma from the end. For "OrderApp,Flow1" with value "Flow1", 14 - 5 - 1 = 8
				// gives "OrderApp". Cutting from the end keeps a parent whole even if it contains
				// commas.
				String parent = flow.getKey().substring(0, flow.getKey().length() - flow.getValue().length() - 1);
				HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/"+type+"/"+parent+"/messageflows/"+flow.getValue(),
						isProxyRequired, proxyProps, true);
				if(Util.checkResponseCode(nodeResponse)) {
					org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
					org.json.JSONObject properties = response.getJSONObject("properties");
					org.json.JSONObject active = response.getJSONObject("active");
					String status = active.getString("state");
					status = (status.equalsIgnoreCase("stopped")) ? "Exited" : "Running";
					
					// The ten cells must stay in the order of the columnNames written in the
					// header row.
					Util.addRowElement(doc, row, flow.getKey());
					Util.addRowElement(doc, row,flow.getValue());
					Util.addRowElement(doc, row,status);
					Util.addRowElement(doc, row, type);
					Util.addRowElement(doc, row, parent);
					Util.addRowElement(doc, row, properties.get("commitCount").toString());
					Util.addRowElement(doc, row, properties.get("maximumRateMsgsPerSec").toString());
					Util.addRowElement(doc, row, active.get("threadsInUse").toString());
					Util.addRowElement(doc, row, active.get("threadsCapacity").toString());
					Util.addRowElement(doc, row, active.get("threadsDemanded").toString());
					tabularNode.appendChild(row);

				}

			}
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector ::appendMessageFlowData() "
					+ "Exception while appending message flow details :: " + e.getMessage());
			e.printStackTrace();
		}
		rootNode.appendChild(tabularNode);
	}
	
	/**
	 * Each parent name costs one request. The result is keyed by parent and flow name, with one
	 * entry per message flow of each application, REST API or service.
	 */
	public HashMap<String, String> getData(ArrayList<String> list, String type , String msgflow){
		HashMap<String, String> map = new HashMap<>();
		
		try {
			// getMessageFlowData catches its own errors and returns an empty map for a failed
			// parent, so one bad parent doesn't stop the others. Keys from different parents can't
			// collide, since each key includes its parent.
			for(int i=0 ; i < list.size();i++) {
				
				map.putAll(getMessageFlowData(list.get(i) , type , msgflow));
			}
			
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector ::getData() :: "
					+ "Exception while fetching messageflow list for type"+ type +" :: " + e.getMessage());
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Requests type/name/msgflow under the base path and maps each child's name. A failed response
	 * or a parse error returns what was mapped so far, possibly nothing.
	 */
	public HashMap<String, String> getMessageFlowData(String name, String type , String msgflow){
		
		HashMap<String,String> map =  new HashMap<>();
		try {

			HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/"+type+"/"+name+"/"+msgflow,
					isProxyRequired, proxyProps, true);
			if(Util.checkResponseCode(nodeResponse)){
				org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
				org.json.JSONArray messageFlows = response.getJSONArray("children");
				for(int j = 0; j < messageFlows.length(); j++) {
					org.json.JSONObject messageFlow = messageFlows.getJSONObject(j);
					String messageFlowName = messageFlow.getString("name");
					
					// The map is keyed by parent and flow name joined with a comma, so a parent
					// with several message flows keeps an entry for each.
					map.put(name + "," + messageFlowName, messageFlowName);
				}
			}
		}
		catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector ::getMessageFlowData() :: "
					+ "Exception while fetching messageflow list for type"+ type +" :: " + e.getMessage());
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Writes seven cells in a fixed order that must match the header columns passed to
	 * fetchTabularModuleDatas; minutes and days are written as decimal text.
	 */
	private Element addRowElements(Document doc, Element row, String appName, String status, String startuptime, long minutes,
			String deployTimeStamp, long days, String barFileName) {
		Util.addRowElement(doc, row, appName);
		Util.addRowElement(doc, row, status);
		Util.addRowElement(doc, row, startuptime);
		Util.addRowElement(doc, row, String.valueOf(minutes));
		Util.addRowElement(doc, row, deployTimeStamp);
		Util.addRowElement(doc, row, String.valueOf(days));
		Util.addRowElement(doc, row, barFileName);
		return row;
	}
	
	/**
	 * Fills the row from one detail response. All values are read before addRowElements is called,
	 * so on a failed response or a missing field the row comes back with no cells rather than a
	 * partial set.
	 */
	public Element appendResponseData (HashMap<String, Object> nodeResponse, Element row, String name) {
	try {

		if(Util.checkResponseCode(nodeResponse)){

			org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
			org.json.JSONObject  descriptiveProps = response.getJSONObject("descriptiveProperties");
			org.json.JSONObject  active = response.getJSONObject("active");


			String barFileName = descriptiveProps.getString("deployBarfile");
			// Keeps the text after the last backslash, so "dir\sub\app.bar" gives "app.bar". With
			// no backslash, lastIndexOf gives -1 and the whole name is kept.
			barFileName = barFileName.substring(barFileName.lastIndexOf("\\") + 1);

			// Here the match is case-sensitive, so only an exact "stopped" becomes Exited.
			String status = active.getString("state").equals("stopped") ? "Exited" : "Running";
			String startuptime = "-";
			// A stopped item keeps "-" as its start time and 0 minutes.
			long minutes = 0;
			if(status.equalsIgnoreCase("Running"))  {
				startuptime   =	Util.dateFormat(active.getString("startupTime"));
				// The start time from Util.dateFormat is parsed with "d-M-yyyy HH:mm:ss", so that
				// helper's output must match this pattern or the parse throws and the row stays
				// empty. Now is formatted and parsed back the same way to drop fractions of a
				// second; a start at 10:00:00 and now at 11:30:59 give 90 minutes.
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d-M-yyyy HH:mm:ss");
				LocalDateTime startTime = LocalDateTime.parse(startuptime, formatter);
				LocalDateTime endTime  = LocalDateTime.parse(LocalDateTime.now().format(formatter), formatter);
				minutes = ChronoUnit.MINUTES.between(startTime, endTime);
			}
			String deployTimeStamp = descriptiveProps.getString("deployTimestamp");
			deployTimeStamp = Util.getFormattedTimeStamp(deployTimeStamp);
			// As with policies, the age is whole days counted from the date part before the first
			// space of the raw deployTimestamp.
			long days = ChronoUnit.DAYS.between(  LocalDate.parse(descriptiveProps.getString("deployTimestamp").split(" ")[0]) , LocalDate.now());
			row = addRowElements(doc, row, name, status, startuptime, minutes, deployTimeStamp, days, barFileName);
		}
	} catch (Exception e) {
		EUMLog.log("IBMACEServerEUMDataCollector :: appendResponseData() :: "
				+ "Exception while appending response data :: " + e.getMessage());
		e.printStackTrace();
	}
	return row;
}
	/**
	 * Builds the ServerEventLog table from /logs/admin-log, taking at most eventLimit entries from
	 * the start of adminLogEntries.
	 */
	public void appendEventlogData(){
		Element tabularNode =  doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "ServerEventLog");

		Element row =  doc.createElement("Row");
		for (String columnName : Constants.EVENTLOG_DISPLAYNAMES) {
			Util.addRowElement(doc,row, columnName);
		}
		tabularNode.appendChild(row);

		HashMap<String, Object>	nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,url+"/logs/admin-log",
				isProxyRequired, proxyProps, true);
		
		try {
			if(Util.checkResponseCode(nodeResponse)) {
				org.json.JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));	
				org.json.JSONArray adminLogEntries = response.getJSONArray("adminLogEntries");
				int limit = Integer.parseInt(eventLimit) ;
				// The loop stops at whichever runs out first: 50 entries with a limit of 10 give
				// 10 rows, and a limit of 0 or less gives none.
				for(int i=0;i<adminLogEntries.length() && limit > 0 ;i++,limit--) {
					row =  doc.createElement("Row");
					org.json.JSONObject adminLogEntry = adminLogEntries.getJSONObject(i);
					org.json.JSONObject message = adminLogEntry.getJSONObject("message");
					// The id joins the first three characters of source with number and
					// severityCode, so "ABCdef", 12 and "W" give "ABC12W". A source under three
					// characters throws, which ends the loop for the remaining entries.
					String messageId =  message.getString("source").substring(0, 3) + message.get("number").toString() +message.getString("severityCode");
					String messageText = adminLogEntry.getString("text");
					org.json.JSONArray tags = adminLogEntry.getJSONArray("tags");
					String userName = "-";
					// If several tags are named USER, the last one wins; with none, the cell is
					// "-". This local userName shadows the login field.
					for(int j =0 ; j<tags.length();j++) {
						org.json.JSONObject jsonObject = tags.getJSONObject(j);
						String name = jsonObject.getString("name");
						String value = jsonObject.getString("value");
						if("USER".equalsIgnoreCase(name)) {
								userName = value;
						}
					}
					String eventTimeStamp = message.getString("timestamp");
					// Parsing and reformatting with ISO_INSTANT gives UTC text ending in Z. The
					// regex then drops any fractional seconds, such as ".345" before the Z, before
					// Util.dateFormat formats the value.
					String formattedTime = DateTimeFormatter.ISO_INSTANT.format(Instant.parse(eventTimeStamp)).replaceFirst("\\.\\d+Z", "Z");
					formattedTime = Util.dateFormat(formattedTime);
					Util.addRowElement(doc,row, messageId);
					Util.addRowElement(doc,row, formattedTime);
					Util.addRowElement(doc,row, messageText);
					// Angle brackets are removed from the user name before it is written.
					Util.addRowElement(doc, row, userName.replaceAll("[<>]", ""));
					tabularNode.appendChild(row);
				}
			}
		} catch (Exception e) {
			EUMLog.log("IBMACEServerEUMDataCollector ::appendEventlogData() :: "
					+ "Exception while fetching Event logs  :: " + e.getMessage());
			e.printStackTrace();
		}
		rootNode.appendChild(tabularNode);
	}
	/**
	 * Stores the connection settings from props in fields and makes one request to the base path.
	 * Only response code 200 sets authentication to "passed".
	 */
	public Properties CheckAuthentication(Properties props)
	{
		Properties authresult = new Properties();
		String authentication = "failed";
		
	  	// proxyProps is reset on each call, so proxy settings from an earlier call don't carry
	  	// over when isProxyEnabled is false.
	  	proxyProps = new Properties();
		try{
			// A non-empty PARENTRESID points every later request at the named server under
			// /apiv2/servers. Without it the base path stays as it was, which is "/apiv2" on a new
			// instance.
			if((props.getProperty("PARENTRESID") != null) && (!props.getProperty("PARENTRESID").isEmpty())) {
				serverName = props.getProperty("displayname");
				url = "/apiv2/servers/"+serverName;
			}	
			// Port must parse as an int. Otherwise the exception is caught, no request is made,
			// and authentication stays "failed".
			port      = Integer.parseInt(props.getProperty("Port"));
			hostName  = props.getProperty("HostName");		  
			userName  = props.getProperty("UserName");
			password  = props.getProperty("Password");
			isSSLEnabled = Boolean.parseBoolean(props.getProperty("IsSSLEnabled"));

			isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyEnabled"));
			if (isProxyRequired) {
				proxyProps = Util.setProxyProperties(props);
			}
			// The 60-second connection timeout applies to every later request, since the same
			// urlDC instance is reused.
			urlDC.setConnectionTimeout(60*1000);
			urlDC.setURLResponseLevel(false);
			
			HashMap<String, Object> urlDCResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url,
					isProxyRequired, proxyProps, true);
			authresult.setProperty("script_responsetime",String.valueOf(urlDCResponse.get("responsetime")));

			// A missing responsecode makes toString throw, which also leaves authentication as
			// "failed".
			int responseCode = Integer.parseInt(urlDCResponse.get("responsecode").toString());
			if(responseCode == 200) {
				authentication = "passed";
				availmess = FormatUtil.getString("am.vm.discovery.errormsg.authpassed");
				availability = Integer.parseInt("0");
			} 
			else if(responseCode == 401){
				availmess = FormatUtil.getString("eum.dc.openstack.errorcode.401");
				availability = Integer.parseInt("0");
			}
			else {
				availmess = FormatUtil.getString((String) urlDCResponse.get("error"), new String[] { hostName });
				availability = Integer.parseInt("1");
			}
			authresult.setProperty("script_responsetime", String.valueOf(urlDCResponse.get("responsetime")));
		} catch (Exception e){
			EUMLog.log("IBMACEServerEUMDataCollector :: Check Authentication :: "+e.getMessage());
			e.printStackTrace();
		}
		authresult.setProperty("authentication",authentication);
		authresult.setProperty("error", availmess);
		authresult.setProperty("availability",String.valueOf(availability));
		EUMLog.log("IBMACEServerEUMDataCollector :: CheckAuth of IBMACEEUM :: " + authresult);
		return authresult;
	}

	private void createDocument() {
		try {
			// The root element "DC" created below is the node that every section writes into.
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} 
		catch (Exception e) {
			// resourceId is still 0 when this runs from the constructor, since it is only set in
			// startDatacollection, so this log line shows 0.
			EUMLog.log("IBMACEServerEUMDataCollector :: createDocument() :: "
					+ "Error occured while creating DC document for resource id "+ resourceId +":: Message :: " + e.getMessage());
			e.printStackTrace();
		}
	}

}
