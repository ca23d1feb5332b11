/*
 * Collects monitoring data from an IBM App Connect Enterprise node over its REST API and builds it
 * into one XML document whose root element is DC. startDatacollection sets the order of calls.
 * CheckAuthentication copies the connection settings into fields and probes /apiv2, and only a 200
 * response leads on to the next steps: getServerDetails fills serverNameList with the started
 * servers, fetchSummaryCount runs once for each resource type, then the optional
 * getEventLogDetails and getConfigurationDetails. Every step writes attributes or TABULAR children
 * onto the shared rootNode. Most steps catch and log their own exceptions, so a failed step leaves
 * its part of the document missing instead of ending the run.
 */
package com.calvodex.ibmace.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IBMACEEUMDataCollector implements DataCollectorInterface {

	private String hostName;
	private String userName;
	private String password;
	private String availmess;
	private String discoverIntegrationServers;
	private String discoveryRegPattern;
	private String eventLimit;
	/**
	 * This default is replaced by the Port setting in CheckAuthentication.
	 */
	private int port = 4414;
	/**
	 * Starts at 1, and CheckAuthentication sets it to 0 on a 200 or a 401 response.
	 */
	private int availability = Integer.parseInt("1");
	private boolean isSSLEnabled = false;
	private boolean isProxyRequired = false;
	private boolean monitorIntegrationServers;
	private boolean isEventLogEnabled = false;
	private long resourceId;
	/**
	 * Holds the names of the servers whose state is started. getServerDetails fills it and
	 * fetchSummaryCount reads it. It is never cleared, so a second run on the same instance adds
	 * to it.
	 */
	private ArrayList<String> serverNameList = new ArrayList<String>();
	private DiscoveryFilters discfilter;
	private Properties proxyProps = new Properties();
	private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
	private HashMap<String, String> nodeMap = new HashMap<>();
	/**
	 * The document and its DC root are built once, in the constructor, and every method shares
	 * them. A second run on the same instance keeps adding to the same tree.
	 */
	private Document doc;
	private Element rootNode;
	private DocumentBuilder docBuilder;

	public IBMACEEUMDataCollector() {
		createDocument();
	}

	/**
	 * The Hashtable is cast to Properties for CheckAuthentication, so callers must pass a
	 * Properties instance. resourceid is parsed before the try block, so a missing or non-numeric
	 * value throws to the caller.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		long totalResponseTime = 0;
		long dcStartTime = System.currentTimeMillis();
		resourceId = Long.parseLong((String) props.get("resourceid"));
		EUMLog.log("IBMACEEUMDataCollector :: Started DataCollection for IBMACE Node for resource id: " + resourceId
				+ ":: DC Started Time : " + dcStartTime);

		try {
			Properties properties = CheckAuthentication((Properties) props);
			// Any result other than passed returns an unavailable report at once, without touching
			// the servers. This includes a rejected discovery filter, where no request is made at
			// all.
			if (!"passed".equalsIgnoreCase(properties.getProperty("authentication"))) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.ibmace.errormsg"));
				rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.ibmace.errormsg"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("script_health", "1");
				return Util.getReponseInMap(doc, nodeMap);
			}
			// eventLimit stays a string here and is parsed later in getEventLogDetails. If it is
			// absent it defaults to 20.
			eventLimit = (String) props.getOrDefault("eventLimit", "20");
			isEventLogEnabled = "true".equalsIgnoreCase((String) props.get("EventLog"));
			// This must run before the summary counts, because they only iterate over the started
			// servers it collects.
			getServerDetails();
			ArrayList<Integer> appSummary = fetchSummaryCount("applications");
			ArrayList<Integer> restapiSummary = fetchSummaryCount("rest-apis");
			ArrayList<Integer> serviceSummary = fetchSummaryCount("services");
			// Each list holds three counts in order: total, running and stopped.
			Util.appendSummaryDetails(rootNode, appSummary, restapiSummary, serviceSummary);
			if (isEventLogEnabled) {
				getEventLogDetails();
			}
			getConfigurationDetails();
			rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
			// Availability 0 and the running message are set only if no earlier step in the try
			// block threw. Those steps catch most of their own errors.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.ibmace.node.running"));
		} catch (Exception ex) {
			EUMLog.log("IBMACEEUMDataCollector :: Exception in StartDatacollection" + ex.getMessage());
			ex.printStackTrace();
		}
		totalResponseTime = System.currentTimeMillis() - dcStartTime;
		EUMLog.log("IBMACEEUMDataCollector :: startDatacollection() :: Data collection completed for resource id : "
				+ resourceId + "with response time :" + totalResponseTime + "ms");
		return Util.getReponseInMap(doc, nodeMap);
	}
	
	/**
	 * Returns [total, running, total minus running] for one resource type, summed over all started
	 * servers. It fetches each server's list, then fetches each named child again to read
	 * active.state. A child counts toward total only when its detail call succeeds and parses, and
	 * toward running when its state is started. Example: two servers with 3 and 1 applications, 3
	 * of them started, give [4, 3, 1]. With no started servers every count is 0.
	 */
	public ArrayList<Integer> fetchSummaryCount(String type) {

		int total = 0;
		int running = 0;

		for (int i = 0; i < serverNameList.size(); i++) {
			String serverName = serverNameList.get(i);
			HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
					"/apiv2/servers/" + serverName + "/" + type + "/", isProxyRequired, proxyProps, true);
			try {
				// A failed list call skips that server. A parse failure in the list drops the rest
				// of that server's children.
				if (Util.checkResponseCode(nodeResponse)) {
					JSONObject root = new JSONObject((String) nodeResponse.get("htmlresponse"));
					JSONArray children = root.getJSONArray("children");
					List<String> list = new ArrayList<>();

					for (int j = 0; j < children.length(); j++) {
						JSONObject child = children.getJSONObject(j);
						String applicationName = child.getString("name");
						list.add(applicationName);
						String url = "/apiv2/servers/" + serverName + "/" + type + "/" + applicationName;
						HashMap<String, Object> response = urlDC.getData(hostName, port, isSSLEnabled, userName,
								password, url, isProxyRequired, proxyProps, true);

						if (Util.checkResponseCode(response)) {
							try {
								JSONObject resp = new JSONObject((String) response.get("htmlresponse"));
								JSONObject active = resp.getJSONObject("active");
								String applicationStatus = active.getString("state");
								total++;
								if ("started".equalsIgnoreCase(applicationStatus)) {
									running++;
								}
							} catch (Exception e) {
								EUMLog.log("IBMACEEUMDataCollector :: fetchSummaryCount() - Exception while fetching statusCount for type"
										+ type + ". " + e.getMessage());
								e.printStackTrace();
							}
						}

					}
				}
			} catch (Exception e) {
				EUMLog.log("IBMACEEUMDataCollector :: fetchServerMappingDetails() for type" + type
						+ "  Exception while fetching Details :: " + e.getMessage());
				e.printStackTrace();
			}
		}

		return new ArrayList<Integer>(Arrays.asList(total, running, (total - running)));

	}
	
	/**
	 * Reads node-level settings with depth=1, so the properties and descriptiveProperties objects
	 * come back inline. A missing key throws, and the attributes set before it stay in place.
	 */
	public void getConfigurationDetails() {

		HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
				"/apiv2?depth=1", isProxyRequired, proxyProps, true);

		if (Util.checkResponseCode(nodeResponse)) {

			try {

				JSONObject root = new JSONObject((String) nodeResponse.get("htmlresponse"));
				JSONObject properties = root.getJSONObject("properties");
				JSONObject descriptiveProps = root.getJSONObject("descriptiveProperties");
				
				rootNode.setAttribute("NodeName", root.getString("name"));
				rootNode.setAttribute("HTTPConnectorPort", properties.get("httpConnectorPort").toString());
				rootNode.setAttribute("HTTPSConnectorPort", properties.get("httpsConnectorPort").toString());
				rootNode.setAttribute("NodeVersion", descriptiveProps.getString("version"));
				rootNode.setAttribute("BuildLevel", descriptiveProps.getString("buildLevel"));
				rootNode.setAttribute("Platform", descriptiveProps.getString("platformName"));
				rootNode.setAttribute("PlatformArchitecture", descriptiveProps.getString("platformArchitecture"));
				rootNode.setAttribute("PlatformVersion", descriptiveProps.getString("platformVersion"));
				
			} catch (Exception e) {
				EUMLog.log("IBMACEEUMDataCollector :: getConfigurationDetails()  Exception while fetching Configuration Details :: "
						+ e.getMessage());
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Builds the IBMAppConnectEnterpriseServers child-resource table and the server totals. The
	 * first Row holds the column headers. Each server then gets a Row of eight cells: its name
	 * twice, the monitor flag, false, host, port, status and the event-log flag. AddContainers 0
	 * adds no server rows, 1 or 2 adds them, and 2 also marks them as monitored.
	 */
	public void getServerDetails() {

		int totalServers = 0;
		int totalServersStarted = 0;
		int totalServersStopped = 0;
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "IBMAppConnectEnterpriseServers");
		Element row = doc.createElement("Row");

		for (String columnName : Constants.CHILDRESOURCE_DISPLAYNAME) {
			Util.addRowElement(doc, row, columnName);
		}
		tabularNode.setAttribute("Type", "childresource");
		tabularNode.appendChild(row);
		// discoverIntegrationServers is set by CheckAuthentication, which must run first or this
		// line throws.
		monitorIntegrationServers = discoverIntegrationServers.equalsIgnoreCase("2");
		boolean isValidDiscoveryFilter = isValidDiscoveryFilter(discoveryRegPattern);
		if (isValidDiscoveryFilter) {
			try {
				HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
						"/apiv2/servers", isProxyRequired, proxyProps, true);
				// The response code is not checked here. A body that is not JSON with a children
				// array throws and is caught below. A failure partway through keeps the counts
				// reached so far but leaves the stopped total at 0.
				JSONObject root = new JSONObject((String) nodeResponse.get("htmlresponse"));
				JSONArray children = root.getJSONArray("children");

				for (int i = 0; i < children.length(); i++) {
					Element row1 = doc.createElement("Row");
					totalServers++;
					JSONObject child = children.getJSONObject(i);
					String serverName = child.getString("name");
					JSONObject active = child.getJSONObject("active");
					String serverStatus = active.getString("state");

					// Started servers are relabelled Running and recorded for the summary counts.
					// Any other state string is kept as the server sent it.
					if ("started".equalsIgnoreCase(serverStatus)) {
						serverStatus = "Running";
						totalServersStarted++;
						serverNameList.add(serverName);
					}

					// The filter is tested after counting and after adding to serverNameList. A
					// filtered-out server therefore still counts in the totals and summaries but
					// gets no row.
					if (discoveryRegPattern.length() > 0 && ("1".equals(discoverIntegrationServers)
							|| "2".equals(discoverIntegrationServers))) {
						HashMap<String, String> attributeValues = new HashMap<>();
						attributeValues.put("INTEGRATIONSERVER_NAME", serverName);
						attributeValues.put("INTEGRATIONSERVER_STATUS", serverStatus);
						if (!discfilter.doesDiscoveryPatternMatches("INTEGRATIONSERVER", attributeValues)) {
							continue;
						}
					}
					if (!discoverIntegrationServers.equalsIgnoreCase("0")) {
						Util.addRowElement(doc, row1, serverName);
						Util.addRowElement(doc, row1, serverName);
						Util.addRowElement(doc, row1, String.valueOf(monitorIntegrationServers));
						Util.addRowElement(doc, row1, "false");
						Util.addRowElement(doc, row1, hostName);
						Util.addRowElement(doc, row1, "" + port);
						Util.addRowElement(doc, row1, serverStatus);
						Util.addRowElement(doc, row1, String.valueOf(isEventLogEnabled));
						tabularNode.appendChild(row1);
					}
				}
				// Every server that is not started counts as stopped. Example: 5 servers with 3
				// started gives 2.
				totalServersStopped = totalServers - totalServersStarted;
			} catch (Exception e) {
				EUMLog.log("IBMACEEUMDataCollector :: getServerDetails() - Exception while fetching ServerDetails :: "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
		// The table is appended even when the filter was invalid or the fetch failed. In that case
		// it holds only the header row.
		rootNode.appendChild(tabularNode);
		rootNode.setAttribute("TotalNumberOfServers", String.valueOf(totalServers));
		rootNode.setAttribute("TotalNumberOfServersStarted", String.valueOf(totalServersStarted));
		rootNode.setAttribute("TotalNumberOfServersStopped", String.valueOf(totalServersStopped));
	}

	/**
	 * Builds the EventLog table from admin-log entries, in the order the server returns them. The
	 * first Row holds the column headers, and each entry gives id, time, text and user cells.
	 */
	public void getEventLogDetails() {

		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "EventLog");
		Element row = doc.createElement("Row");

		for (String columnName : Constants.EVENTS_DISPLAYNAME) {
			Util.addRowElement(doc, row, columnName);
		}
		tabularNode.appendChild(row);

		HashMap<String, Object> nodeResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
				"/apiv2/logs/admin-log", isProxyRequired, proxyProps, true);

		// A failed request appends no EventLog table at all. A parse error is different: the table
		// is still appended with the rows built so far.
		if (Util.checkResponseCode(nodeResponse)) {
			try {

				JSONObject response = new JSONObject((String) nodeResponse.get("htmlresponse"));
				JSONArray adminLogEntries = response.getJSONArray("adminLogEntries");
				int limit = Integer.parseInt(eventLimit);
				// Stops after eventLimit rows or at the end of the entries. Example: 30 entries
				// with limit 20 give 20 rows, and 5 entries give 5. A limit of 0 gives no rows. A
				// negative limit never reaches 0, so every entry is taken.
				for (int i = 0; i < adminLogEntries.length() && limit != 0; limit--, i++) {
					Element row1 = doc.createElement("Row");
					JSONObject adminLogEntry = adminLogEntries.getJSONObject(i);
					JSONObject message = adminLogEntry.getJSONObject("message");
					// The message id joins the first three characters of source, the number and
					// the severity code. For example, source ABCXYZ, number 12 and code E give
					// ABC12E. A source shorter than three characters throws and ends the loop.
					String messageId = message.getString("source").substring(0, 3) + message.get("number").toString()
							+ message.getString("severityCode");
					String messageText = adminLogEntry.getString("text");
					JSONArray tags = adminLogEntry.getJSONArray("tags");
					// This local shadows the userName field. It defaults to "-", and if several
					// USER tags exist the last one wins.
					String userName = "-";
					for (int j = 0; j < tags.length(); j++) {
						JSONObject jsonObject = tags.getJSONObject(j);
						String name = jsonObject.getString("name");
						String value = jsonObject.getString("value");
						if ("USER".equalsIgnoreCase(name)) {
							userName = value;
						}
					}
					String eventTimeStamp = message.getString("timestamp");
					// Normalises the time to UTC ISO form and drops the fractional seconds, so a
					// value ending in .123Z ends in Z before Util.dateFormat reformats it.
					String formattedTime = DateTimeFormatter.ISO_INSTANT.format(Instant.parse(eventTimeStamp))
							.replaceFirst("\\.\\d+Z", "Z");
					formattedTime = Util.dateFormat(formattedTime);
					Util.addRowElement(doc, row1, messageId);
					Util.addRowElement(doc, row1, formattedTime);
					Util.addRowElement(doc, row1, messageText);
					Util.addRowElement(doc, row1, userName);
					tabularNode.appendChild(row1);
				}

			} catch (Exception e) {
				EUMLog.log("IBMACEEUMDataCollector :: Exception in appendServerDetails :: " + e.getMessage());
				e.printStackTrace();
			}

			rootNode.appendChild(tabularNode);
		}

	}
	
	/**
	 * Copies the connection and discovery settings into fields that every later request uses, then
	 * probes /apiv2 once. Port must be present and numeric, or the parse throws and the result is
	 * failed. Only a 200 response passes. A 401 sets its own message. Any other code looks up a
	 * message key taken from the response's error entry, with the host as its argument. When the
	 * discovery filter is invalid, no request is made and the message is the filter's error.
	 */
	public Properties CheckAuthentication(Properties props) {

		Properties authresult = new Properties();
		String authentication = "failed";

		try {
			this.hostName = props.getProperty("HostName");
			this.port = Integer.parseInt(props.getProperty("Port"));
			this.userName = props.getProperty("UserName");
			this.password = props.getProperty("Password");
			this.isSSLEnabled = Boolean.parseBoolean(props.getProperty("IsSSLEnabled"));
			this.isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyEnabled"));
			if (isProxyRequired) {
				proxyProps = Util.setProxyProperties(props);
			}
			discoverIntegrationServers = props.getProperty("AddContainers", "");
			discoveryRegPattern = props.getProperty("DiscoveryFilterRegex", "");
			// urlDC is shared, so the timeout and response level set here apply to every later
			// getData call on this instance.
			urlDC.setConnectionTimeout(60000);
			urlDC.setURLResponseLevel(false);

			boolean discoveryFilterPassed = false;
			discoveryFilterPassed = isValidDiscoveryFilter(discoveryRegPattern);

			if (discoveryFilterPassed) {
				HashMap<String, Object> urlDCResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
						"/apiv2", isProxyRequired, proxyProps, true);
				authresult.setProperty("script_responsetime", String.valueOf(urlDCResponse.get("responsetime")));
				int responseCode = Integer.parseInt(urlDCResponse.get("responsecode").toString());
				if (responseCode == 200) {
					authentication = "passed";
					availmess = FormatUtil.getString("am.vm.discovery.errormsg.authpassed");
					availability = Integer.parseInt("0");

				} else if (responseCode == 401) {
					availmess = FormatUtil.getString("eum.dc.openstack.errorcode.401");
					availability = Integer.parseInt("0");
				} else {
					availmess = FormatUtil.getString((String) urlDCResponse.get("error"), new String[] { hostName });
				}
				authresult.setProperty("script_responsetime", String.valueOf(urlDCResponse.get("responsetime")));
			}
		} catch (Exception e) {
			EUMLog.log("IBMACEEUMDataCollector :: Check Authentication :: "
					+ "Exception while checking Auth :: " + e.getMessage());
			e.printStackTrace();
		}

		authresult.setProperty("authentication", authentication);
		authresult.setProperty("error", availmess);
		authresult.setProperty("availability", String.valueOf(availability));
		EUMLog.log("IBMACEEUMDataCollector :: Check Authentication :: " + authresult);
		return authresult;
	}
	
	/**
	 * Decides whether the discovery regex can be used. An AddContainers value other than 1 or 2,
	 * or an empty pattern, always passes. Otherwise the pattern is wrapped in a DiscoveryFilters
	 * over INTEGRATIONSERVER_NAME and INTEGRATIONSERVER_STATUS, and a failed status stores the
	 * filter's error message in availmess. An exception leaves the result false. Both
	 * CheckAuthentication and getServerDetails call this method, so discfilter is rebuilt on each
	 * call.
	 */
	private boolean isValidDiscoveryFilter(final String discoveryRegPattern) {
		boolean isValidFilter = false;
		try {
			if ("1".equals(discoverIntegrationServers) || "2".equals(discoverIntegrationServers)) {
				if (discoveryRegPattern.isEmpty()) {
					isValidFilter = true;
				} else {
					final List<String> discoveryArguments = Arrays.asList("INTEGRATIONSERVER_NAME",
							"INTEGRATIONSERVER_STATUS");
					// getServerDetails matches servers against the discfilter set here. It is only
					// set when the pattern is non-empty, which is the same condition the length
					// check there uses.
					this.discfilter = new DiscoveryFilters(discoveryRegPattern, discoveryArguments);
					final Properties filterProps = discfilter.isValidRegexPattern();
					final String status = filterProps.getProperty("Status");
					if (!"failed".equalsIgnoreCase(status)) {
						isValidFilter = true;
					} else {
						isValidFilter = false;
						this.availmess = FormatUtil.getString(filterProps.getProperty("ErrorMessage") + "\n");
					}
				}
			} else {
				isValidFilter = true;
			}
		} catch (Exception e) {
			EUMLog.log("IBMACEEUMDataCollector :: isValidDiscoveryFilter() :: "
					+ "Exception while validating discovery filter :: Message ::  " + e.getMessage());
			e.printStackTrace();
		}
		return isValidFilter;
	}
	
	/**
	 * If building the document fails, doc and rootNode stay null.
	 */
	private void createDocument() {

		try {
			docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);

		} catch (Exception e) {
			EUMLog.log(" IBMACEEUMDataCollector :: "
					+ "Error occured while creating DC document for Resource ID ::" + resourceId
					+ " Message :: " + e.getMessage());
			e.printStackTrace();
		}

	}

}
