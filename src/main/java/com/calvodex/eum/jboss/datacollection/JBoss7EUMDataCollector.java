/*
 * Collects monitoring data from a JBoss 7 style server through its HTTP management interface and
 * builds an XML DOM tree of attributes and TABULAR tables, which is then copied into the returned
 * map. startDatacollection drives the run: gethostURL fills the connection fields from the
 * properties, CheckServerStatus probes the server and checks launch type and host state, and
 * getData calls the configuration, memory, web, transaction, datasource, JMS and deployment
 * collectors, each adding to the shared "DC" root element. Every HTTP call goes through
 * getJsonResponse, which reuses the one httpRequest built by setURLDataConnection, so that setup
 * must run before any fetch. Failed or non-JSON replies become a "No Data Available" marker or an
 * empty string, and each collector checks for that before reading fields.
 */
package com.calvodex.eum.jboss.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JBoss7EUMDataCollector implements DataCollectorInterface
{
	/**
	 * Map returned by startDatacollection. Util.getReponseInMap fills it from doc, and the same
	 * map instance is returned on every call.
	 */
	private HashMap<String, String> jbossMap = new HashMap();
	/**
	 * When true, each collector also logs the recursive raw resource of its area through logData
	 * after collecting.
	 */
	private boolean dumpLog = false;
	/**
	 * Parser objects and the DOM tree are built once in the constructor. Every collector adds
	 * attributes and TABULAR children to rootNode, so all output of one instance lands in this
	 * single tree.
	 */
	private DocumentBuilderFactory docFactory;
	private DocumentBuilder docBuilder;
	private Document doc;
	private Element rootNode;

	/**
	 * Base "http(s)://host:port/management", set by gethostURL or getDomainControllerName. Calls
	 * at the management root use it without the server path, and getJsonResponse sends only the
	 * part from "/management" on.
	 */
	private String mgtUrl = "";
	private String host = "";
	/**
	 * Set from the isProxyRequired property by setURLDataConnection; when true the request gets
	 * proxy settings from Util.setProxyProperties.
	 */
	private boolean isProxyRequired = false;
	/**
	 * Controller and server names come from the properties in gethostURL. HostController and
	 * ServerName default to "", and DomainController is taken as given.
	 */
	private String hostCtrlName = "";
	private String domainCtrlName = "";
	private String serverName = "";
	/**
	 * Mode flags set by gethostURL. isHostController means a managed server named by
	 * HostController plus ServerName. isDomainController means the domain controller host itself.
	 * In standalone mode neither flag is set.
	 */
	private boolean isDomain = false;
	private boolean isDomainController = false;
	private boolean isHostController = false;

	/**
	 * Fallback for getMaxPoolSize when the max-pool-size read comes back empty.
	 */
	private final int default_POOL_SIZE = 20;

	/**
	 * Header of the MemoryUsage table. The rows built in getMemoryUsage must give one value per
	 * name in this order: type, used, free, committed, max, and then "0" for both percentage
	 * columns.
	 */
	private final String[] columnNames_MemoryUsage = { "Type", "HeapUsed", "HeapFree", "Committed", "Maximum", "UsedPer", "FreePer" };
	/**
	 * Header of the WEB table with 13 columns. Each connector row supplies the name and six read
	 * counters and then six "0" values for the rate, diff and percentage columns, which makes 13.
	 */
	private final String[] columnNames_WEB = { "Name","RequestCount","ErrorCount","MaxTime","ProcessingTime","BytesSent","BytesReceived","BytesReceivedPerSecond",
												"BytesSentPerSecond","RequestCountDiff","ErrorCountDiff","ProcessingTimeDiff","RequestsFailedPercentage" };
	/**
	 * Header of the JDBC table with 20 columns. Rows put ActiveCount under InUseConnectionCount,
	 * fill the five diff, ratio and percentage columns with "0", and end with blocking time,
	 * creation time and wait count.
	 */
	private final String[] columnNames_JDBC = { "Name","AvailableCount","InUseConnectionCount","ConnectionCreatedCount","ConnectionDestroyedCount","MaxUsedCount","TimedOut",
												"IdleTimeoutMinutes","CurrentSize","HitCount","MissCount","MaxPoolSize","HitCountDiff","MissCountDiff","HitRatio",
												"ActivePercentage","MaxUsedPercentage","TotalBlockingTime","TotalCreationTime","WaitCount" };
	/**
	 * JMS headers: queue rows have 8 values ending in a "0" percentage, and topic rows have 12
	 * ending in three "0" values.
	 */
	private final String[] columnNames_JMSQueue = { "Name","MessagesCount","InDelivery","MessagesAdded","MessagesScheduled","ConsumerCount","IsPaused",
													"DeliveringPercentage" };
	private final String[] columnNames_JMSTopic = { "Name","MessagesCount","InDelivery","MessagesAdded","DurableMessagesCount","NonDurableMessagesCount",
													"Subscriptions","DurableSubscribersCount","NonDurableSubscribersCount","DeliveringPercentage","DurableMessages","NonDurableMessages" };
	/**
	 * Header of the WEBAPP table with 17 columns. Deployment rows end with four "0" diff values
	 * after the average session alive time.
	 */
	private final String[] columnNames_WEBAPP = { "Name","Enabled","RuntimeName","Context","Status","SubDeployments","Servlets","Created","Active","Expired",
												"Rejected","Duplicates","AvgSessionAlive","CreatedDiff","ExpiredDiff","RejectedDiff","DuplicatedDiff" };
	/**
	 * Header of the JPA table with 32 columns. getJPAMetrics fills the first 16 from one
	 * persistence unit (SlowQuery gets the slowest query text) and writes "0" into the remaining
	 * 16.
	 */
	private final String[] columnNames_JPA = { "Name","SessionsOpened","SessionsClosed","ConnectionsRequested","CompletedTransactions","SuccessfulTransactions",
												"QueryCached","QueryCacheHits","QueryCacheMissed","QueryExecuted","ExecMaxTime","SlowQuery",
												"SecondlevelCached","SecondlevelHits","SecondlevelMissed","StatisticsEnabled","SessionOpenedDiff","SessionClosedDiff",
												"ConnectionsDiff","CompletedDiff","SuccessfulDiff","PutCountDiff","HitCountDiff","MissCountDiff","QueryExecutionCountDiff",
												"SecondlevelPutCount","SecondlevelHitCount","SecondlevelMissCount","PercentageClosed",
												"TransSucceededPercentage","QueryCachehitRatio","SecondLevelHitRatio" };
	/**
	 * EJB and SERVLET headers. These tables are added to the tree only when the matching
	 * DCComponents flag is true.
	 */
	private final String[] columnNames_EJB = { "Name","EJB","WebModule","Type","CreateCount","RemoveCount","PassiveCount","MessageCount","ReadyCount",
												"MethodReadyCount","PooledCount" };
	private final String[] columnNames_SERVLET = { "Name","Servlet","WebModule","InvocationTotalCount","ExecutionTimeTotal","ExecutionTimeHigh","ExecutionTimeLow",
												"ExecutionTimeAverage" };
	/**
	 * Component switches read from the DCComponents entry in startDatacollection.
	 * getDeploymentMetrics casts the "EJB" and "SERVLET" values to Boolean, so both keys must hold
	 * Boolean values.
	 */
	private Properties dcComponents = null;
	/**
	 * Shared per-instance HTTP state: setURLDataConnection replaces httpRequest, and each fetch
	 * reassigns httpResponse, so calls on one instance must not overlap.
	 */
	private HTTPRequest httpRequest = null;
	private HTTPResponse httpResponse = null;
	private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();

	/**
	 * Builds the empty DOM with its "DC" root before any collection method can add to it.
	 */
	public JBoss7EUMDataCollector() {
		createDocument();
	}
	/**
	 * If parser setup throws, the stack trace is printed and doc and rootNode stay null.
	 */
	private void createDocument()
	{
		try {
			this.docFactory = DocumentBuilderFactory.newInstance();
			this.docBuilder = this.docFactory.newDocumentBuilder();
			this.doc = this.docBuilder.newDocument();
			this.rootNode = this.doc.createElement("DC");
			this.doc.appendChild(this.rootNode);
		} catch (Exception e) {
    		e.printStackTrace();
	    }
	}

	public String gethostURL(Properties props)
	{
		String host = "";
		String port = "";
		String serverPath = "";
		String hostPath = "";
		String sslenabled = "false";

		host = props.getProperty("host");
		port = props.getProperty("port");
		this.domainCtrlName = props.getProperty("DomainController");
		// The "" defaults matter because the domain branch below tests these two names for
		// emptiness.
		this.hostCtrlName = props.getProperty("HostController") != null ? props.getProperty("HostController") : "";
		this.serverName = props.getProperty("ServerName") != null ? props.getProperty("ServerName") : "";
		sslenabled = props.getProperty("sslenabled");

		this.mgtUrl = "http://" + host + ":" + port + "/management";
		// Only the exact lowercase text "true" in sslenabled switches the scheme to https.
		if ("true".equals(sslenabled)) this.mgtUrl = "https://" + host + ":" + port + "/management";
		// LaunchType is matched without regard to case. isDomain is set only to true here and is
		// not reset on a later call.
		if ("domain".equalsIgnoreCase(props.getProperty("LaunchType"))) this.isDomain = true;

		if (this.isDomain) {
			// Both names present selects a managed server under its host controller. Otherwise the
			// domain controller host is addressed by its DomainController name.
			if (!"".equalsIgnoreCase(this.hostCtrlName) && !"".equalsIgnoreCase(this.serverName))	{
				this.isHostController = true;
				serverPath = "/host/" + this.hostCtrlName + "/server/" + this.serverName;
			}
			else {
				this.isDomainController = true;
				serverPath = "/host/" + this.domainCtrlName;
			}
		}
		EUMLog.log("DEBUG", "JBOSS7 gethostURL :: " + this.mgtUrl + serverPath);
		// mgtUrl keeps the bare management base, while the returned value carries the server path
		// that CheckServerStatus probes.
		return this.mgtUrl + serverPath;
	}

  @Override
  public HashMap startDatacollection(Hashtable props)
  {
	Properties jbProps = null;
	try {
		String host = "";
		String port = "";
		String serverPath = "";
		String hostPath = "";
		String sslenabled = "false";
		boolean isServerUp = false;

		jbProps = (Properties)props;
		String jbossUrl = this.gethostURL(jbProps);
		isServerUp = this.CheckServerStatus(jbossUrl, jbProps);
		if (isServerUp) {
			// DCComponents is read only for a reachable server, and getDeploymentMetrics later
			// depends on it.
			this.dcComponents = (Properties)props.get("DCComponents");

			getData();
		}
		//关键代码 标准化返回格式
		Util.getReponseInMap(this.doc, this.jbossMap);
	}
	catch (Exception e)
	{
		e.printStackTrace();
		// On any exception the root gets availability "1", response time "-1" and a localized
		// message that carries the exception text as its parameter.
		String errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[] { e.getMessage() });
		Util.setErrorMsg(this.rootNode, "1", "-1", errorMsg, errorMsg, "error");
		Util.getReponseInMap(this.doc, this.jbossMap);
  	}
	return this.jbossMap;
  }

	/**
	 * Tests whether the configured credentials reach the management root. Returns new Properties
	 * with authentication "passed" or "failed", availability "0" or "1", ConnectionTime in
	 * milliseconds (-1 when no reply arrived) and an error text on failure. On success it also
	 * sets showCustomAttribute to "false" in the caller's props.
	 */
	public Properties CheckAuthentication(Properties props)
 	{
		String host = "";
		String user = "";
		String pass = "";
		String port = "";
		String sslenabled = "false";
		long connectiontime = -1L;

		host = props.getProperty("host");
		user = props.getProperty("username");
		port = props.getProperty("port");
		sslenabled = props.getProperty("sslenabled");

		Properties propsAt = new Properties();
		try
		{
			// This local URL is used only for logging and as the base of follow-up reads.
			// getJsonResponse cuts it down to the path from "/management", while host and port
			// come from httpRequest.
			String url = "http://" + host + ":" + port + "/management";
			if ("true".equals(sslenabled)) url = "https://" + host + ":" + port + "/management";
			EUMLog.log("DEBUG", "JBOSS7 In Check Authentication --->" + url + user + " for host:port" + host + ":" + port);

			// Timing starts before setURLDataConnection, so ConnectionTime covers request setup as
			// well as the round trip.
			long starttime = System.currentTimeMillis();
			setURLDataConnection(props);
			this.httpRequest.setUrlpath("/management");
			try {
				this.httpResponse = this.urlDC.getResponse(this.httpRequest);
			}catch (Exception exp){
				exp.printStackTrace();
				EUMLog.log("DEBUG","JBOSS7 In Check Authentication caught in Exception"+exp.getMessage());
				propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));
				propsAt.setProperty("availability", "1");
				propsAt.put("authentication", "failed");
				propsAt.put("error", (exp.getMessage() != null) ? exp.getMessage() : "Could not get JBoss server connection, please check the monitor configurations provided");
				return propsAt;
			}
			EUMLog.log("DEBUG","JBOSS7 In Check Authentication got response");
			int status = this.httpResponse.getResponseCode();
			// The body text is used only in the log line, with the word null standing in for a
			// missing body.
			String respString = this.httpResponse.getData() != null ? new String(this.httpResponse.getData()) : "null";

			long endtime = System.currentTimeMillis();
			connectiontime = endtime - starttime;
			EUMLog.log("DEBUG","JBOSS7 Check Authentication - response code "+status +" took "+connectiontime+" ms. Response "+respString);
			propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));

			// Any status below 400 counts as reachable with accepted credentials. A status of 400
			// or above fails with message reason.7.
			if (status < 400)
			{
				String launchType = getJsonResponse(url + "?operation=attribute&name=launch-type", false);
				// The launch-type attribute arrives as a quoted JSON string, so the quotes are
				// stripped. STANDALONE is mapped to "False" so that it matches a configured
				// LaunchType of "false" without regard to case. Example: "\"STANDALONE\"" becomes
				// "False", and a configured "domain" matches a reply of "DOMAIN".
				launchType = launchType.replaceAll("\"", "");
				launchType = launchType.equals("STANDALONE") ? "False" : launchType;
				// A missing LaunchType property throws here, and the outer catch then reports
				// failure.
				if (!props.getProperty("LaunchType").equalsIgnoreCase(launchType)) {
					propsAt.put("authentication", "failed");
					propsAt.setProperty("availability", "1");
					propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.8"));
					EUMLog.log("DEBUG", "JBOSS7 Check Authentication - jboss server lauchtype not same : " + launchType + " for props " + props.getProperty("LaunchType"));
				} else {
					propsAt.put("authentication", "passed");
					propsAt.setProperty("availability", "0");
					props.setProperty("showCustomAttribute", "false");
					try {
					  // Deep discovery runs only when isFromDiscovery parses as true. Its failures
					  // are printed and leave the passed result unchanged.
					  boolean fromDisc = Boolean.valueOf(props.getProperty("isFromDiscovery", "false")).booleanValue();
					  if (fromDisc)
						  propsAt.put("DeepDiscoveryProps", getJdbcConnectionDetails(url));
					}
					catch (Exception ex) {
					  ex.printStackTrace();
					}
				}
			} else {
				propsAt.put("authentication", "failed");
				propsAt.setProperty("availability", "1");
				propsAt.put("error", FormatUtil.getString("jboss.datacollection.failed.reason.7"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			propsAt.setProperty("ConnectionTime", Long.toString(connectiontime));
			propsAt.put("authentication", "failed");
			propsAt.setProperty("availability", "1");
			propsAt.put("error", (exp.getMessage() != null) ? exp.getMessage() : "Could not add JBoss server, please check the credentials provided");
		}
		return propsAt;
	}
	
	/**
	 * Status check that writes its outcome only to the DOM root.
	 */
	private boolean CheckServerStatus(String url, Properties props)
	{
		return CheckServerStatus(url,props,null);
	}
	/**
	 * Probes the given URL and decides whether collection may proceed. Each outcome is written as
	 * script_availability, response time and message attributes on rootNode, and, when hm is not
	 * null, under the same values through setErrorMsg. Returns true only if the reply is non-empty
	 * and not "{}", the launch type matches the configuration, and, in domain mode with a domain
	 * controller name, the host state is neither STOPPED nor empty.
	 */
	public boolean CheckServerStatus(String url, Properties props, HashMap hm)
	{
		String host = "";
		String user = "";
		String port = "";
		String pass = "";
		String servername = "";
		String errorMsg = "";
		String hostController = "";
		String domainController = "";
		long connectiontime = -1L;
		
		host = props.getProperty("host");
		user = props.getProperty("username");
		port = props.getProperty("port");
		servername = props.getProperty("ServerName");
		
		Properties returnProps = new Properties();
		try {
			EUMLog.log("DEBUG", "JBOSS7 In Check Server status --->" + url + "\t user : " + user + " for host-port:" + host + ":" + port + " server "+servername);
           
			// The request object must be rebuilt from props before the first getJsonResponse,
			// which uses it.
			setURLDataConnection(props);
			long starttime = System.currentTimeMillis();
			// returnProps collects responseTime and connectiontime from the HTTP response. When
			// responseTime parses, it replaces the wall-clock measurement, and a parse failure
			// keeps the measured value.
			String serverresponse = getJsonResponse(url, false, returnProps);

			long endtime = System.currentTimeMillis();
			connectiontime = endtime - starttime;
			if(returnProps != null && returnProps.containsKey("responseTime")){
				try{
 					long responseTime = Long.parseLong(returnProps.getProperty("responseTime"));
 					connectiontime = responseTime;
				}catch(Exception e){
	 				e.printStackTrace();
 				}
			}
			// A failed read comes back as "" (returnJson is false), so "" and an empty object "{}"
			// both count as an unreachable server and go to message reason.7.
			if ((serverresponse != null) && (!serverresponse.equals("")) && (!serverresponse.equals("{}"))) {
				EUMLog.log("DEBUG", "JBOSS7 launchType url :" + this.mgtUrl + "?operation=attribute&name=launch-type");
				// Launch type is read at the management root rather than under the server path,
				// because the attribute belongs to the whole process.
				String launchType = getJsonResponse(this.mgtUrl + "?operation=attribute&name=launch-type", false);
				launchType = launchType.replaceAll("\"", "");
				launchType = launchType.equals("STANDALONE") ? "False" : launchType;
				if (!props.getProperty("LaunchType").equalsIgnoreCase(launchType))
				{
					errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.8");
					Util.setErrorMsg(this.rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
					if(hm!= null){
						setErrorMsg(hm, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
					}
					EUMLog.log("DEBUG", "JBOSS7 Check Server status - jboss server lauchtype not same : " + launchType + " for props " + props.getProperty("LaunchType"));
					return false;
				}
				if (launchType.equalsIgnoreCase("DOMAIN")) {
					// In domain mode with no domain controller name, the method returns true at
					// once, skipping the host-state check and the success attributes below.
					if (SecurityUtil.isEmpty(this.domainCtrlName)) {
						return true;
					}
					// The host state is read on the host controller's host. With an empty
					// serverName (the domain controller case) the domain controller host is used
					// instead, e.g. "/management/host/master?operation=attribute&name=host-state"
					// when DomainController is "master".
					String serverStateUrl = this.mgtUrl + "/host/" + this.hostCtrlName + "?operation=attribute&name=host-state";
					if("".equals(this.serverName)){
						serverStateUrl = this.mgtUrl + "/host/" + this.domainCtrlName + "?operation=attribute&name=host-state";
					}
					String serverstate = getJsonResponse(serverStateUrl, false);
					serverstate = serverstate.replaceAll("\"", "");
				    // STOPPED in any case, or an empty string from a failed read, gives message
				    // reason.9 and false.
				    if ((serverstate.equalsIgnoreCase("STOPPED")) || (serverstate.equals("")))
				    {
				    	errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.9");
				    	Util.setErrorMsg(this.rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
				    	if(hm!= null){
							setErrorMsg(hm, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
						}
				    	EUMLog.log("DEBUG", "JBOSS7 Check Server status - Server has been stopped :: " + servername);
				    	return false;
				    }
				}
			    // Success marks availability "0" with the measured time, and the optional map gets
			    // the localized success text with code "information".
			    this.rootNode.setAttribute("script_availability", "0");
			    this.rootNode.setAttribute("script_responsetime", ""+connectiontime);
			    if(hm!= null){
					setErrorMsg(hm, "0", Long.toString(connectiontime), FormatUtil.getString("am.datacollection.success"), FormatUtil.getString("am.datacollection.success"), "information");
				}
			    return true;
			}

			// Reached when the probe reply was empty or "{}".
			errorMsg = FormatUtil.getString("jboss.datacollection.failed.reason.7");
			Util.setErrorMsg(this.rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
			if(hm!= null){
				setErrorMsg(hm, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
			}
			EUMLog.log("DEBUG", "JBOSS7 Check Server status response: " + serverresponse);
			return false;
		} catch (Exception exp) {
			exp.printStackTrace();
			// Exceptions record a localized failure carrying the exception text and fall through
			// to return false.
			errorMsg = FormatUtil.getString("jboss.datacollection.failed", new String[] { exp.getMessage() });
			Util.setErrorMsg(this.rootNode, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
			if(hm!= null){
				setErrorMsg(hm, "1", Long.toString(connectiontime), errorMsg, errorMsg, "error");
			}
		}
		return false;
	}
	
	/**
	 * Builds a new HTTPRequest from the host, port and sslenabled properties, adds proxy settings
	 * when isProxyRequired is "true", and sets the username and password credentials. port must
	 * parse as an int. Otherwise the exception is printed and httpRequest keeps whatever it held
	 * before.
	 */
	private void setURLDataConnection(Properties props)
	{
		try
		{
			String url = null;
			String ssl = "";

			String host = "";
			String port = "";

			String user = "admin";
			String pass = "admin";
			ssl = props.getProperty("sslenabled");
			port = props.getProperty("port");
			host = props.getProperty("host");
			// A missing property parses as false, so no proxy is set up.
			this.isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyRequired"));
			this.httpRequest =  new HTTPRequest(host, Integer.parseInt(port), Boolean.parseBoolean(ssl));
			if(isProxyRequired){
				Properties p = Util.setProxyProperties(props);
				this.httpRequest.setProxyProps(p);
			}
			this.httpRequest.setResponseType("J");
			this.httpRequest.setURLResponseLevel(false);
			this.httpRequest.setAuthCredentials(props.getProperty("username"), props.getProperty("password"));
			this.httpRequest.setURLResponseLevel(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects all metrics for the current target. Configuration attributes are always read first.
	 * The memory, web, transaction, datasource, JMS and deployment groups follow only for a
	 * standalone server or a managed server under a host controller, so a domain controller gets
	 * configuration only.
	 */
	private void getData()
	{
		String serverPath = "";
		try
		{
			// Rebuilds the same server path that gethostURL returned, using the mode flags it set.
			if (this.isDomain) {
				HashMap hostControllerMap = new HashMap();
				String serverGroup = "";
				if (this.isDomainController) {
					serverPath = "/host/" + this.domainCtrlName;
				} else
					serverPath = "/host/" + this.hostCtrlName + "/server/" + this.serverName;
			}
			EUMLog.log("DEBUG", "getData() : JBOSS7 URL :" + this.mgtUrl + serverPath);

			getJbossConf(this.mgtUrl + serverPath);
			// For a standalone server isDomain is false, and for a managed server
			// isDomainController is false, so both enter this block.
			if ((!this.isDomain) || (!this.isDomainController))
			{	//sets all jbossserver data members based on standalone or host controller
				EUMLog.log("DEBUG", "getData() : JBOSS7 Collecting data for standalone and hostcontroller servers. ");
				getMemoryUsage(this.mgtUrl + serverPath);
				getWebMetrics(this.mgtUrl + serverPath);
				getTransactionsMetrics(this.mgtUrl + serverPath);
				getDatasourcesMetrics(this.mgtUrl + serverPath);
				getJMSMetrics(this.mgtUrl + serverPath);
				getDeploymentMetrics(this.mgtUrl + serverPath);
			}
		} catch (Exception e) {
			// A failure in any group is caught inside that group's method. This catch only covers
			// path building and unexpected errors.
			EUMLog.log("DEBUG", "JBOSS7 : getData() ::DC Error for " + this.mgtUrl + serverPath + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads server configuration attributes one at a time and returns them as strings keyed by
	 * attribute name. Every single-attribute read uses returnJson false, so a failed read yields
	 * "" and quoted JSON strings have their quotes stripped. Errors stop further reads but the
	 * entries gathered so far are still returned.
	 */
	public HashMap getJbossConfData(String url)
	{
		HashMap<String, String> configmap = new HashMap();
		try {
			String osName = "";
			String launchType = "";
			String servername = "";
			String productName = "";
			String processType = "";
			String version = "";
			String codename = "";
			String serverstate = "";
			String runningmode = "";
			String hostname = "";
			String socBindGroup = "";
			
			// Defaults survive when their reads are skipped: the remoting port when its lookup
			// throws, and the suspend state for a domain controller, which never reads it.
			String remotingPort = "4447";
			String availableProcessors = "";
			String suspendState = "RUNNING";
			
			// Launch type comes from the management root, as in CheckServerStatus.
			launchType = getJsonResponse(this.mgtUrl + "?operation=attribute&name=launch-type", false);
			launchType = launchType.replaceAll("\"", "");
			version = getJsonResponse(url + "?operation=attribute&name=product-version", false);
			// When product-version is empty, release-version is tried instead.
			if ((version == null) || (version.isEmpty())) version = getJsonResponse(url + "?operation=attribute&name=release-version", false);
			version = version.replaceAll("\"", "");
			codename = getJsonResponse(url + "?operation=attribute&name=release-codename", false);
			codename = codename.replaceAll("\"", "");
			
			runningmode = getJsonResponse(url + "?operation=attribute&name=running-mode", false);
			runningmode = runningmode.replaceAll("\"", "");
			productName = getJsonResponse(url + "?operation=attribute&name=product-name", false);
			// An empty product-name falls back to the localized "JBoss" text.
			if ((productName != null) && (!productName.isEmpty())) {
				productName = productName.replaceAll("\"", "");
			}
			else {
				productName = FormatUtil.getString("JBoss");
			}
			servername = getJsonResponse(url + "?operation=attribute&name=name", false);
			servername = servername.replaceAll("\"", "");
			// First value of ServerName. The host-controller branch below replaces it with the
			// configured serverName.
			configmap.put("ServerName", servername);

			availableProcessors = getJsonResponse(url + "/core-service/platform-mbean/type/operating-system?operation=attribute&name=available-processors", false);
		 	availableProcessors = availableProcessors.replaceAll("\"", "");
			osName = getJsonResponse(url + "/core-service/platform-mbean/type/operating-system?operation=attribute&name=name", false);
			osName = osName.replaceAll("\"", "");
			try {
				// A domain controller reports its host name from host-environment, while servers
				// use server-environment.
				if ((this.isDomain) && (this.isDomainController)) {
					hostname = getJsonResponse(url + "/core-service/host-environment?operation=attribute&name=host-name", false);
				} else {
					hostname = getJsonResponse(url + "/core-service/server-environment?operation=attribute&name=host-name", false);
				}
				hostname = hostname.replaceAll("\"", "");
			}
			catch (Exception e) {
					EUMLog.log("DEBUG", "JBOSS7 Error while getting jboss server HostName details due to :" + e.getMessage());
			}
			// Chooses the remoting port for JMX. A host controller reads the
			// use-management-endpoint flag from its host's jmx subsystem, and other targets read
			// it from the url resource. The first socket-binding-group child names the group. When
			// the flag is not "true" and the product name does not contain "WildFly", bound-port
			// is read, and otherwise the configured port. Any exception, for example when no
			// socket-binding-group child exists, restores "4447".
			try {
				String mgtNativeForJmx = "false";
				if(this.isHostController){
					mgtNativeForJmx = getJsonResponse(this.mgtUrl +"/host/" + this.hostCtrlName + "/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint", false);
				}else{
				 	mgtNativeForJmx = getJsonResponse(url +"/subsystem/jmx/remoting-connector/jmx?operation=attribute&name=use-management-endpoint", false);
				}
				String temp = getJsonResponse(url + "?read-resource&include-runtime=true", true);
				JSONArray childArr = getChildNames(temp,"socket-binding-group");
				socBindGroup = childArr.get(0).toString();
				if((!"true".equals(mgtNativeForJmx)) && (productName.indexOf("WildFly") == -1)){
					remotingPort = getJsonResponse(url +"/socket-binding-group/"+socBindGroup+"/socket-binding/remoting?operation=attribute&name=bound-port", false);
				}else{
					remotingPort = getJsonResponse(url +"/socket-binding-group/"+socBindGroup+"/socket-binding/remoting?operation=attribute&name=port", false);
				}
			} catch(Exception e) {
				remotingPort = "4447";
				EUMLog.log("DEBUG", "JBOSS7 Error while getting jboss server remoting port details due to :" + e.getMessage());
			}
			if (this.isDomain)
			{
				String hostCtrlHost = "";
				String isMaster = "";
				String serverGroupslist = "";
				// Domain controller: process type and server groups come from the management root,
				// and host-state and master come from the domain controller host. Server groups
				// are joined with commas, e.g. "main-server-group,other-server-group".
				if (this.isDomainController) {
					processType = getJsonResponse(this.mgtUrl + "?operation=attribute&name=process-type", false);
					serverstate = getJsonResponse(this.mgtUrl + "/host/" + this.domainCtrlName + "?operation=attribute&name=host-state", false);
					isMaster = getJsonResponse(this.mgtUrl + "/host/" + this.domainCtrlName + "?operation=attribute&name=master", false);

					// For a domain controller this records the name attribute read above from the
					// url resource.
					configmap.put("DomainControllerName", servername);
					String managementattr = getJsonResponse(this.mgtUrl + "?read-resource&include-runtime=true", true);

					JSONArray servergroups = getChildNames(managementattr, "server-group");
					serverGroupslist = convertJsonArrayToString(servergroups);
				}
				else
				{
					// Managed server: process type, server group and suspend state come from the
					// server resource, and host-state and master come from its host controller.
					processType = getJsonResponse(url + "?operation=attribute&name=process-type", false);
					serverstate = getJsonResponse(this.mgtUrl + "/host/" + this.hostCtrlName + "?operation=attribute&name=host-state", false);
					isMaster = getJsonResponse(this.mgtUrl + "/host/" + this.hostCtrlName + "?operation=attribute&name=master", false);
					serverGroupslist = getJsonResponse(url + "?operation=attribute&name=server-group", false);
					serverGroupslist = serverGroupslist.replaceAll("\"", "");
					suspendState = getJsonResponse(url + "?operation=attribute&name=suspend-state", false);
					suspendState = suspendState.replaceAll("\"", "");
					
					configmap.put("HostControllerName", this.hostCtrlName);
					configmap.put("ServerName", this.serverName);
				}
				
				// ServerGroup and IsMaster are put only in domain mode, so getJbossConf reads them
				// only there.
				configmap.put("ServerGroup", serverGroupslist);
				processType = processType.replaceAll("\"", "");
				serverstate = serverstate.replaceAll("\"", "");

				isMaster = isMaster.replaceAll("\"", "");
				configmap.put("IsMaster", isMaster);
			}
			else
			{
				// A standalone server reports server-state instead of host-state.
				processType = getJsonResponse(url + "?operation=attribute&name=process-type", false);
				processType = processType.replaceAll("\"", "");
				serverstate = getJsonResponse(url + "?operation=attribute&name=server-state", false);
				serverstate = serverstate.replaceAll("\"", "");
				suspendState = getJsonResponse(url + "?operation=attribute&name=suspend-state", false);
				suspendState = suspendState.replaceAll("\"", "");
				
			}
			// Keys shared by all modes are put last, after the mode-specific ones.
			configmap.put("LaunchType", launchType);
			configmap.put("ProcessType", processType);
			configmap.put("Version", version);
			configmap.put("ReleaseCodename", codename);
			configmap.put("ServerState", serverstate);
			configmap.put("RunningMode", runningmode);
			configmap.put("HostName", hostname);
			configmap.put("JMXPort", remotingPort);
			configmap.put("ProductName", productName);
			configmap.put("AvailableProcessors", availableProcessors);
			configmap.put("osName", osName);
			configmap.put("SuspendState", suspendState);
			
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting jboss server configuration details due to :" + e.getMessage());
			e.printStackTrace();
		}
		return configmap;
	}
	/**
	 * Copies the map from getJbossConfData into rootNode attributes. Which keys are copied depends
	 * on the mode: DomainControllerName for a domain controller, HostControllerName and
	 * SuspendState for a managed server, SuspendState for standalone, and IsMaster and ServerGroup
	 * for both domain modes.
	 */
	private void getJbossConf(String url)
	{
		try {
			HashMap<String, String> configmap = getJbossConfData(url);
			this.rootNode.setAttribute("JMXPort", configmap.get("JMXPort"));
			if (this.isDomain)
			{
				if (this.isDomainController) {
					this.rootNode.setAttribute("DomainControllerName", configmap.get("DomainControllerName"));
				}
				else {
					this.rootNode.setAttribute("HostControllerName", configmap.get("HostControllerName"));
				    this.rootNode.setAttribute("SuspendState", configmap.get("SuspendState"));
				}
				this.rootNode.setAttribute("IsMaster", configmap.get("IsMaster"));
				this.rootNode.setAttribute("ServerGroup", configmap.get("ServerGroup"));
			}
			else
			{
				this.rootNode.setAttribute("SuspendState", configmap.get("SuspendState"));
			}
			this.rootNode.setAttribute("LaunchType", configmap.get("LaunchType"));
			this.rootNode.setAttribute("ProcessType", configmap.get("ProcessType"));
			this.rootNode.setAttribute("Version", configmap.get("Version"));
			this.rootNode.setAttribute("ReleaseCodename", configmap.get("ReleaseCodename"));
			this.rootNode.setAttribute("ServerState", configmap.get("ServerState"));

			this.rootNode.setAttribute("RunningMode", configmap.get("RunningMode"));
			this.rootNode.setAttribute("ServerName", configmap.get("ServerName"));
			this.rootNode.setAttribute("HostName", configmap.get("HostName"));
			this.rootNode.setAttribute("AvailableProcessors", configmap.get("AvailableProcessors"));
			this.rootNode.setAttribute("osName", configmap.get("osName"));
			this.rootNode.setAttribute("ProductName", configmap.get("ProductName"));
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting jboss server configuration details due to :" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads JVM memory, thread and class-loading data from the platform-mbean resources. Heap and
	 * non-heap go into root attributes and the MemoryUsage table, followed by one table row per
	 * memory pool. Threads and class loading each go into root attributes. Each of the three
	 * blocks is skipped when its reply is the "No Data Available" marker. A missing key inside a
	 * block throws to the outer catch, which skips every block after it.
	 */
	private void getMemoryUsage(String url)
	{
		try
		{
			String memory = "";
			String threadusage = "";
			String classloading = "";

			int objPenFin = 0;
			long used = 0L; long hfreePer = 0L; long hinit = 0L; long hused = 0L; long hcommitted = 0L;
			long hmax = 0L; long nhinit = 0L; long nhused = 0L; long nhcommitted = 0L; long nhmax = 0L;
			long hfree = 0L; long nhfree = 0L; long minit = 0L; long mused = 0L; long mcommitted = 0L;
			long mmax = 0L; long mfree = 0L;

			// getJsonResponse with returnJson true always gives parseable JSON: either the
			// resource or the marker object.
			memory = getJsonResponse(url + "/core-service/platform-mbean/type/memory?read-resource&include-runtime=true", true);
			JSONObject memObj = new JSONObject(memory);
			if ((memObj.has("response")) && (memObj.get("response").equals("No Data Available"))) {
				EUMLog.log("DEBUG", "JBOSS7 Memory Usage not available : " + memObj);
			} else {
				objPenFin = memObj.getInt("object-pending-finalization-count");
				JSONObject heapInfo = memObj.getJSONObject("heap-memory-usage");
				JSONObject nonheapInfo = memObj.getJSONObject("non-heap-memory-usage");

				// Sizes are converted to whole MB. Negative inputs, which the JSON may give for
				// undefined sizes, become -1.
				hinit = convertBytestoMB(heapInfo.getLong("init"));
				// HeapSizeCurrent uses the raw byte count, while the other figures are in MB.
				used = heapInfo.getLong("used");
				hused = convertBytestoMB(heapInfo.getLong("used"));
				hcommitted = convertBytestoMB(heapInfo.getLong("committed"));
				hmax = convertBytestoMB(heapInfo.getLong("max"));
				// Free heap is max minus used, and -1 when used is unknown. Example: hmax 1024 and
				// hused 300 give hfree 724 and hfreePer 724*100/1024 = 70, because long division
				// drops the fraction.
				hfree = hused < 0L ? -1L : hmax - hused;
				hfreePer = hfree * 100L / hmax;

				nhinit = convertBytestoMB(nonheapInfo.getLong("init"));
				nhused = convertBytestoMB(nonheapInfo.getLong("used"));

				nhcommitted = convertBytestoMB(nonheapInfo.getLong("committed"));
				nhmax = convertBytestoMB(nonheapInfo.getLong("max"));
				nhfree = nhused < 0L ? -1L : nhmax - nhused;

				this.rootNode.setAttribute("ObjectPendingFinalization", "" + objPenFin);
				this.rootNode.setAttribute("HeapSizeCurrent", "" + used);
				this.rootNode.setAttribute("MAXFREEMEMORY", "" + hfree);
				this.rootNode.setAttribute("MAXFREEMEMORYPERCENTAGE", "" + hfreePer);

				// The table is added to the root before its rows. The header row comes first and
				// the Heap, Non-Heap and pool rows follow in that order.
				Element tabularNodeJvm = this.doc.createElement("TABULAR");
				tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
				Element row = this.doc.createElement("Row");
				Util.addRowElement(this.doc, row, this.columnNames_MemoryUsage);
				tabularNodeJvm.appendChild(row);
				this.rootNode.appendChild(tabularNodeJvm);

				Element heapRow = this.doc.createElement("Row");
				// Negative MB values are shown as "-" through checkAndGetLongValueAsString, and
				// both percentage columns are "0".
				String[] heapData = {"Heap", checkAndGetLongValueAsString(hused), checkAndGetLongValueAsString(hfree), checkAndGetLongValueAsString(hcommitted), checkAndGetLongValueAsString(hmax), "0", "0" };
				Util.addRowElement(this.doc, heapRow, heapData);
				tabularNodeJvm.appendChild(heapRow);

				Element nonheapRow = this.doc.createElement("Row");
				String[] nonheapData = {"Non-Heap", checkAndGetLongValueAsString(nhused), checkAndGetLongValueAsString(nhfree), checkAndGetLongValueAsString(nhcommitted), checkAndGetLongValueAsString(nhmax), "0", "0" };
				Util.addRowElement(this.doc, nonheapRow, nonheapData);
				tabularNodeJvm.appendChild(nonheapRow);

				String memoryPools = getJsonResponse(url + "/core-service/platform-mbean/type/memory-pool?read-resource&include-runtime=true", true);
				// Pool names are the keys under "name". Each pool is fetched separately, and a
				// pool whose reply is the marker gets no row.
				JSONArray memoryPoolArr = getChildNames(memoryPools, "name");
				for (int c = 0; c < memoryPoolArr.length(); c++) {
					String memoryPool = getJsonResponse(url + "/core-service/platform-mbean/type/memory-pool/name/" + memoryPoolArr.getString(c) + "?read-resource&include-runtime=true", true);

					JSONObject memPoolObj = new JSONObject(memoryPool);
					if ((!memPoolObj.has("response")) || (!memPoolObj.get("response").equals("No Data Available")))
					{
						JSONObject metaUsage = memPoolObj.getJSONObject("usage");
						minit = convertBytestoMB(metaUsage.getLong("init"));
						mused = convertBytestoMB(metaUsage.getLong("used"));
						mcommitted = convertBytestoMB(metaUsage.getLong("committed"));
						mmax = convertBytestoMB(metaUsage.getLong("max"));
						mfree = mused < 0L ? -1L : mmax - mused;

						Element metaSpaceRow = this.doc.createElement("Row");
						// The row type is the pool name itself, with free computed the same way as
						// for the heap.
						String[] metaData = {memoryPoolArr.getString(c), checkAndGetLongValueAsString(mused), checkAndGetLongValueAsString(mfree), checkAndGetLongValueAsString(mcommitted), checkAndGetLongValueAsString(mmax), "0", "0" };

						Util.addRowElement(this.doc, metaSpaceRow, metaData);
						tabularNodeJvm.appendChild(metaSpaceRow);
					}

				}

			}

			// Thread counts are read from the threading resource. getInt and getLong throw if a
			// key is absent, which lands in the outer catch.
			int livethcount = 0; int peakthcount = 0; int daemonthcount = 0; long totstartedth = 0L;
			threadusage = getJsonResponse(url + "/core-service/platform-mbean/type/threading?read-resource&include-runtime=true", true);
			JSONObject threadObj = new JSONObject(threadusage);
			if ((threadObj.has("response")) && (threadObj.get("response").equals("No Data Available"))) {
				EUMLog.log("DEBUG", "JBOSS7 Thread Usage not available : " + threadObj);
			} else {
				livethcount = threadObj.getInt("thread-count");
				peakthcount = threadObj.getInt("peak-thread-count");
				totstartedth = threadObj.getLong("total-started-thread-count");
				daemonthcount = threadObj.getInt("daemon-thread-count");

				this.rootNode.setAttribute("LiveThreadCount", "" + livethcount);
				this.rootNode.setAttribute("DaemonThreadCount", "" + daemonthcount);
				this.rootNode.setAttribute("PeakThreadCount", "" + peakthcount);
				this.rootNode.setAttribute("TotalStartedThreadCount", "" + totstartedth);
			}

			int loadedclasscount = 0; int totloadedclasscount = 0; int unloadedclasscount = 0;
			classloading = getJsonResponse(url + "/core-service/platform-mbean/type/class-loading?read-resource&include-runtime=true", true);
			JSONObject classloadObj = new JSONObject(classloading);
			if ((classloadObj.has("response")) && (classloadObj.get("response").equals("No Data Available"))) {
				EUMLog.log("DEBUG", "JBOSS7 Class loading metrics not available : " + classloadObj);
			} else {
				loadedclasscount = classloadObj.getInt("loaded-class-count");
				totloadedclasscount = classloadObj.getInt("total-loaded-class-count");
				unloadedclasscount = classloadObj.getInt("unloaded-class-count");

				this.rootNode.setAttribute("LoadedClassCount", "" + loadedclasscount);
				this.rootNode.setAttribute("TotalLoadedClassCount", "" + totloadedclasscount);
				this.rootNode.setAttribute("UnloadedClassCount", "" + unloadedclasscount);
			}
			// The optional dump covers the whole platform-mbean tree recursively.
			if (this.dumpLog) {
				try {
					logData(url + "/core-service/platform-mbean?read-resource&include-runtime=true&recursive", "Core-Platform_mbean");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting memory usage metrics due to :" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats a size for a table cell: negative values, used here for unknown sizes, become "-".
	 * Example: -1 gives "-" and 0 gives "0".
	 */
	private String checkAndGetLongValueAsString(long value){
		try{
			if(value < 0){
				return "-";
			}else{
				return ""+value;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return "-";
		}
	}
	/**
	 * Converts bytes to MB by long division by Constants.ONE_MB_IN_BYTES, so remainders are
	 * dropped and values below one MB give 0. Negative inputs give -1, which
	 * checkAndGetLongValueAsString later shows as "-".
	 */
	private long convertBytestoMB(long value){
		try{
			if(value < 0){
				return -1;
			}else{
				return (value/Constants.ONE_MB_IN_BYTES);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
	}
	/**
	 * Fills the WEB table from either the "web" subsystem, whose connectors report camelCase
	 * counters, or the "undertow" subsystem, whose servers hold ajp, http and https listeners with
	 * dashed counter names. The header row and table are added first, so the table exists even
	 * when neither subsystem is present.
	 */
	private void getWebMetrics(String url)
	{
		try
		{
			String connector = "";
			JSONArray connectorarr = new JSONArray();
			
			Element tabularNodeWeb = this.doc.createElement("TABULAR");
			tabularNodeWeb.setAttribute("tableName", "WEB");
			Element row = this.doc.createElement("Row");
			Util.addRowElement(this.doc, row, this.columnNames_WEB);
			
			tabularNodeWeb.appendChild(row);
			this.rootNode.appendChild(tabularNodeWeb);
			// The server resource is read only to learn which web subsystem exists, and "web" is
			// tried before "undertow".
			String serverResource = getJsonResponse(url + "?read-resource&include-runtime=true", true);

			JSONObject serverObj = new JSONObject(serverResource);
			JSONObject subsys = new JSONObject();
			// isNull is true for an absent key as well, so subsys stays an empty object and
			// neither branch runs.
			if (!serverObj.isNull("subsystem")) {
				subsys = serverObj.getJSONObject("subsystem");
			}
			String name = "";
			String webconnectorName = "web";
			long requestCount = 0L; long errorCount = 0L; long maxTime = 0L;
			long processingTime = 0L; long bytesSent = 0L; long bytesRecieved = 0L;
			if (subsys.has("web")) {
	        connector = getJsonResponse(url + "/subsystem/web?read-resource&include-runtime=true", true);
	        connectorarr = getChildNames(connector, "connector");
	        for (int c = 0; c < connectorarr.length(); c++) {
	        	String webconnector = getJsonResponse(url + "/subsystem/web/connector/" + connectorarr.getString(c) + "?read-resource&include-runtime=true", true);

	        	JSONObject webObj = new JSONObject(webconnector);
	        	if ((!webObj.has("response")) || (!webObj.get("response").equals("No Data Available")))
	        	{
	        		// Each counter has its own try, so one missing field is printed and skipped
	        		// without dropping the others.
	        		try {
	        			name = webObj.getString("name");
	        			try
	        			{
	        				requestCount = webObj.getLong("requestCount");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			try
	        			{
	        				errorCount = webObj.getLong("errorCount");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			try
	        			{
	        				maxTime = webObj.getLong("maxTime");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			try
	        			{
	        				processingTime = webObj.getLong("processingTime");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			try
	        			{
	        				bytesSent = webObj.getLong("bytesSent");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        			try
	        			{
	        				bytesRecieved = webObj.getLong("bytesReceived");
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	        		} catch (Exception ex) {
	        			EUMLog.log("DEBUG", "JBOSS7 Problem while iterating web metrics due to :" + ex.getMessage());
	        			ex.printStackTrace();
	        		}

	        		// A connector gets a row only when a non-blank name was read.
	        		if (!name.trim().equals("")) {
	        			Element webRow = this.doc.createElement("Row");
	        			String[] webData = { name, "" + requestCount, "" + errorCount, "" + maxTime, "" + processingTime, "" + bytesSent, "" + bytesRecieved, "0", "0", "0", "0", "0", "0" };
	        			Util.addRowElement(this.doc, webRow, webData);
	        			tabularNodeWeb.appendChild(webRow);
	        		}
	        	}
	      }
	    }
	    else if (subsys.has("undertow")){

	    	// Remembered only so that the dump below logs the matching subsystem.
	    	webconnectorName = "undertow";
	    	String[] webListners = {"ajp-listener","http-listener","https-listener"};
	    	String undertowdata = getJsonResponse(url + "/subsystem/undertow?read-resource&include-runtime=true", true);
	    	JSONArray undertowServerarr = getChildNames(undertowdata, "server");

	    	for (int c = 0; c < undertowServerarr.length(); c++) {
	        	String undertowconnector = getJsonResponse(url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "?read-resource&include-runtime=true", true);
	        	JSONObject undertowConObj = new JSONObject(undertowconnector);
	        	// For each undertow server, every listener of each of the three kinds becomes a
	        	// row named by the listener alone. Example: "default" under "http-listener"
	        	// becomes a row named "default".
	        	for(int i =0; i<webListners.length; i++){
	        		connectorarr = getChildNames(undertowconnector, webListners[i]);
	        		for(int a = 0; a<connectorarr.length(); a++){
	    	        	String webconnector = getJsonResponse(url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "/"+webListners[i] + "/" +connectorarr.getString(a)+ "?read-resource&include-runtime=true", true);
	    	        	EUMLog.log("DEBUG", url + "/subsystem/undertow/server/" + undertowServerarr.getString(c) + "/"+webListners[i] + "/" +connectorarr.getString(a)+ "?read-resource&include-runtime=true");
	    	        	JSONObject webObj = new JSONObject(webconnector);
	    	        	if ((!webObj.has("response")) || (!webObj.get("response").equals("No Data Available")))
	    	        	{
	    	        		try {
	    	        			name = connectorarr.getString(a);
	    	        			try
	    	        			{
	    	        				requestCount = webObj.getLong("request-count");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        			try
	    	        			{
	    	        				errorCount = webObj.getLong("error-count");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        			try
	    	        			{
	    	        				maxTime = webObj.getLong("max-processing-time");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        			try
	    	        			{
	    	        				processingTime = webObj.getLong("processing-time");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        			try
	    	        			{
	    	        				bytesSent = webObj.getLong("bytes-sent");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        			try
	    	        			{
	    	        				bytesRecieved = webObj.getLong("bytes-received");
	    	        			} catch (Exception e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        		} catch (Exception ex) {
	    	        			EUMLog.log("DEBUG", "JBOSS7 Problem while iterating web metrics due to :" + ex.getMessage());
	    	        			ex.printStackTrace();
	    	        		}

	    	        		if (!name.trim().equals("")) {
	    	        			Element webRow = this.doc.createElement("Row");
	    	        			String[] webData = { name, "" + requestCount, "" + errorCount, "" + maxTime, "" + processingTime, "" + bytesSent, "" + bytesRecieved, "0", "0", "0", "0", "0", "0" };
	    	        			Util.addRowElement(this.doc, webRow, webData);
	    	        			tabularNodeWeb.appendChild(webRow);
	    	        		}
	    	        	}
	    			}
	        	}
	      }
	    }
	    if (this.dumpLog) {
	          try {
	        	  if(!"undertow".equalsIgnoreCase(webconnectorName)){
	                logData(url + "/subsystem/web/connector?read-resource&include-runtime=true&recursive", "Web Connector");
	        	  }else{
	        		  logData(url + "/subsystem/undertow?read-resource&include-runtime=true&recursive", "undertow Connector");
	        	  }
	          } catch (Exception e) {
	              e.printStackTrace(); }
	      }
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting web metrics due to :" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes nine transaction counters from the transactions subsystem as root attributes. The
	 * Current_* and percentage attributes are written as fixed "0" values. A marker reply leaves
	 * all of them unset, and a missing counter key throws to the catch, so none of the attributes
	 * are written.
	 */
	private void getTransactionsMetrics(String url)
	{
		try
		{
			String trans = "";
			trans = getJsonResponse(url + "/subsystem/transactions?read-resource&include-runtime=true", true);
			long total = 0L; long commited = 0L; long aborted = 0L; long timedOut = 0L; long applications = 0L;
			long resources = 0L; long nested = 0L; long heuristics = 0L; long inflight = 0L;

			JSONObject transObj = new JSONObject(trans);
			if ((transObj.has("response")) && (transObj.get("response").equals("No Data Available"))) {
				EUMLog.log("DEBUG", "JBOSS7 Transactions metrics not available : " + transObj);
			} else {
				total = transObj.getLong("number-of-transactions");
	        commited = transObj.getLong("number-of-committed-transactions");
	        aborted = transObj.getLong("number-of-aborted-transactions");
	        timedOut = transObj.getLong("number-of-timed-out-transactions");
	        applications = transObj.getLong("number-of-application-rollbacks");
	        resources = transObj.getLong("number-of-resource-rollbacks");
	        nested = transObj.getLong("number-of-nested-transactions");
	        heuristics = transObj.getLong("number-of-heuristics");
	        inflight = transObj.getLong("number-of-inflight-transactions");

	        this.rootNode.setAttribute("Total", "" + total);
	        this.rootNode.setAttribute("Commited", "" + commited);
	        this.rootNode.setAttribute("Aborted", "" + aborted);
	        this.rootNode.setAttribute("TimedOut", "" + timedOut);
	        this.rootNode.setAttribute("Nested", "" + nested);
	        this.rootNode.setAttribute("Heuristics", "" + heuristics);
	        this.rootNode.setAttribute("Inflight", "" + inflight);
	        this.rootNode.setAttribute("Applications", "" + applications);
	        this.rootNode.setAttribute("Resources", "" + resources);

	        this.rootNode.setAttribute("Current_Total", "0");
	        this.rootNode.setAttribute("Current_Commited", "0");
	        this.rootNode.setAttribute("Current_Aborted", "0");
	        this.rootNode.setAttribute("Current_TimedOut", "0");
	        this.rootNode.setAttribute("Current_Nested", "0");
	        this.rootNode.setAttribute("Current_Heuristics", "0");
	        this.rootNode.setAttribute("Current_Inflight", "0");
	        this.rootNode.setAttribute("Current_Applications", "0");
	        this.rootNode.setAttribute("Current_Resources", "0");

	        this.rootNode.setAttribute("CommitedPercentage", "0");
	        this.rootNode.setAttribute("AbortedPercentage", "0");
	        this.rootNode.setAttribute("TimedOutPercentage", "0");
			}
			if (this.dumpLog) {
				try {
					logData(url + "/subsystem/transactions?read-resource&include-runtime=true&recursive", "Transactions");
				} catch (Exception e) {
					e.printStackTrace(); }  }
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting transaction metrics due to :" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The max-pool-size read for a data source or XA data source. A plain integer is used as is,
	 * and an empty read gives default_POOL_SIZE. A value that is not an integer is handled as an
	 * expression object. EXPRESSION_VALUE with "$" removed is parsed again as lenient JSON, and
	 * one fixed key is read. For example ${datasource.personal.max-pool-size:20} becomes
	 * {datasource.personal.max-pool-size:20}, which reads as 20. Without that key it is 0.
	 */
	private int getMaxPoolSize(String url, String dsname, String maxSize)
	{
		try{
			// A numeric text is used as is, e.g. "50" gives 50, and null or "" gives 20.
			return (maxSize != null) && (maxSize.length() > 0) ? Integer.parseInt(maxSize) : default_POOL_SIZE;
		}catch(Exception ex){
			// If maxSize is not JSON either, the exception from this line is not caught in this
			// method and reaches the caller's outer catch.
			JSONObject dsmaxsizeObj = new JSONObject(maxSize);
			String maxSz = dsmaxsizeObj.getString("EXPRESSION_VALUE");
			maxSz = maxSz.trim().startsWith("$") ? maxSz.replace("$",""):maxSz;
			EUMLog.log("DEBUG", "JBOSS7 jdbcpool metrics JSON url::" + url + " dsname::"+dsname+" maxSz::"+maxSz);
			try{
				return new JSONObject(maxSz).getInt("datasource.personal.max-pool-size");
			}catch(Exception e){
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Fills the JDBC table with one row per plain data source and then one per XA data source,
	 * using the same steps for each. Pool and JDBC statistics are read separately, and each is
	 * skipped on a marker reply, leaving its counts at 0. The max pool size is read only when pool
	 * statistics are present.
	 */
	private void getDatasourcesMetrics(String url)
	{
    try
    {
      String datasources = "";
      JSONArray datasourcesarr = new JSONArray();
      JSONArray xadatasourcesarr = new JSONArray();

      Element tabularNodeJdbc = this.doc.createElement("TABULAR");
      tabularNodeJdbc.setAttribute("tableName", "JDBC");
      Element row = this.doc.createElement("Row");
      Util.addRowElement(this.doc, row, this.columnNames_JDBC);
      tabularNodeJdbc.appendChild(row);
      this.rootNode.appendChild(tabularNodeJdbc);
      datasources = getJsonResponse(url + "/subsystem/datasources?read-resource&include-runtime=true", true);
      datasourcesarr = getChildNames(datasources, "data-source");
      xadatasourcesarr = getChildNames(datasources, "xa-data-source");

      for (int ds = 0; ds < datasourcesarr.length(); ds++) {
        String dsname = "";
        String idleTimeOutInMins = "0l";
        long averageBlockingTime = 0L; long averageCreationTime = 0L;
        long maxCreationTime = 0L; long maxWaitTime = 0L; long totalBlockingTime = 0L;
        long totalCreationTime = 0L; long addCount = 0L; long accessCount = 0L;
        long delCount = 0L; long cachehitratio = 0L;

        int maxPoolSize = 0; int activeCount = 0;
        int availableCount = 0; int createdCount = 0;
        int destroyedCount = 0; int maxUsedCount = 0;
        int timedOut = 0; int currentSize = 0;
        int missCount = 0; int hitCount = 0; int waitCount = -1;

        String encodedDsName = datasourcesarr.getString(ds);
        // Only names containing "/" are escaped, with ":" becoming "%3A" and "/" becoming "%2F".
        // Example: "java:/jdbc/Orders" is sent as "java%3A%2Fjdbc%2FOrders". The row keeps the
        // unescaped name.
        encodedDsName = encodedDsName.contains("/") ? encodedDsName.replaceAll(":", "%3A").replaceAll("/", "%2F") : encodedDsName;
        String datasourcepool = getJsonResponse(url + "/subsystem/datasources/data-source/" + encodedDsName + "/statistics/pool?read-resource&include-runtime=true", true);
        String datasourcejdbc = getJsonResponse(url + "/subsystem/datasources/data-source/" + encodedDsName + "/statistics/jdbc?read-resource&include-runtime=true", true);
        idleTimeOutInMins = getJsonResponse(url + "/subsystem/datasources/data-source/" + encodedDsName + "?operation=attribute&name=idle-timeout-minutes", false);
        // A failed idle-timeout read gives "", which is stored as "0".
        if (idleTimeOutInMins.length() < 1) { idleTimeOutInMins = "0"; }
        JSONObject dspoolObj = new JSONObject(datasourcepool);
        JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);

        dsname = datasourcesarr.getString(ds);
        if ((!dspoolObj.has("response")) || (!dspoolObj.get("response").equals("No Data Available")))
        {
          availableCount = dspoolObj.getInt("AvailableCount");
          activeCount = dspoolObj.getInt("ActiveCount");
          averageBlockingTime = dspoolObj.getLong("AverageBlockingTime");
          averageCreationTime = dspoolObj.getLong("AverageCreationTime");
          createdCount = dspoolObj.getInt("CreatedCount");
          destroyedCount = dspoolObj.getInt("DestroyedCount");
          maxCreationTime = dspoolObj.getLong("MaxCreationTime");
          maxUsedCount = dspoolObj.getInt("MaxUsedCount");
          maxWaitTime = dspoolObj.getLong("MaxWaitTime");
          timedOut = dspoolObj.getInt("TimedOut");
          totalBlockingTime = dspoolObj.getLong("TotalBlockingTime");
          totalCreationTime = dspoolObj.getLong("TotalCreationTime");
          // WaitCount is optional. When it is absent the -1 default is shown as "-" in the last
          // column.
          if(dspoolObj.has("WaitCount")){
        	  waitCount = dspoolObj.getInt("WaitCount");
          }
          String maxSize = getJsonResponse(url + "/subsystem/datasources/data-source/" + encodedDsName + "?operation=attribute&name=max-pool-size", false);
          maxPoolSize = getMaxPoolSize(url, encodedDsName, maxSize);
          EUMLog.log("DEBUG", "JBOSS7 jdbcpool metrics JSON url::" + url + " dsname1::"+encodedDsName+" maxSize::"+maxSize+" maxPoolSize::"+maxPoolSize);
        }

        if ((!dsjdbcObj.has("response")) || (!dsjdbcObj.get("response").equals("No Data Available")))
        {
          currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
          missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
          hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
          addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
          accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
          delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
        }

        Element dsRow = this.doc.createElement("Row");
        // Row order follows columnNames_JDBC, with ActiveCount under InUseConnectionCount and five
        // "0" values for the diff, ratio and percentage columns.
        String[] dsData = { dsname, "" + availableCount, "" + activeCount, "" + createdCount, "" + destroyedCount, "" + maxUsedCount, "" + timedOut, "" + idleTimeOutInMins, "" + currentSize, "" + hitCount, "" + missCount, "" + maxPoolSize, "0", "0", "0", "0", "0", "" + totalBlockingTime, "" + totalCreationTime, ""+(waitCount == -1?"-":waitCount)};
        Util.addRowElement(this.doc, dsRow, dsData);
        tabularNodeJdbc.appendChild(dsRow);
      }

      // Same steps for XA data sources, with the "xa-data-source" path segment, and these rows
      // follow the plain ones in the same table.
      for (int ds = 0; ds < xadatasourcesarr.length(); ds++)
      {
        String dsname = "";
        String idleTimeOutInMins = "0l";
        long averageBlockingTime = 0L; long averageCreationTime = 0L;
        long maxCreationTime = 0L; long maxWaitTime = 0L; long totalBlockingTime = 0L;
        long totalCreationTime = 0L; long addCount = 0L; long accessCount = 0L;
        long delCount = 0L; long cachehitratio = 0L;

        int maxPoolSize = 0; int activeCount = 0;
        int availableCount = 0; int createdCount = 0;
        int destroyedCount = 0; int maxUsedCount = 0;
        int timedOut = 0; int currentSize = 0;
        int missCount = 0; int hitCount = 0; int waitCount = -1;

        String encodedDsName = xadatasourcesarr.getString(ds);
        encodedDsName = encodedDsName.contains("/") ? encodedDsName.replaceAll(":", "%3A").replaceAll("/", "%2F") : encodedDsName;
        String datasourcepool = getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + encodedDsName + "/statistics/pool?read-resource&include-runtime=true", true);
        String datasourcejdbc = getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + encodedDsName + "/statistics/jdbc?read-resource&include-runtime=true", true);
        idleTimeOutInMins = getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + encodedDsName + "?operation=attribute&name=idle-timeout-minutes", false);
        if (idleTimeOutInMins.length() < 1) { idleTimeOutInMins = "0"; }
        JSONObject dspoolObj = new JSONObject(datasourcepool);
        JSONObject dsjdbcObj = new JSONObject(datasourcejdbc);

        dsname = xadatasourcesarr.getString(ds);
        if ((!dspoolObj.has("response")) || (!dspoolObj.get("response").equals("No Data Available")))
        {
          availableCount = dspoolObj.getInt("AvailableCount");
          activeCount = dspoolObj.getInt("ActiveCount");
          averageBlockingTime = dspoolObj.getLong("AverageBlockingTime");
          averageCreationTime = dspoolObj.getLong("AverageCreationTime");
          createdCount = dspoolObj.getInt("CreatedCount");
          destroyedCount = dspoolObj.getInt("DestroyedCount");
          maxCreationTime = dspoolObj.getLong("MaxCreationTime");
          maxUsedCount = dspoolObj.getInt("MaxUsedCount");
          maxWaitTime = dspoolObj.getLong("MaxWaitTime");
          timedOut = dspoolObj.getInt("TimedOut");
          totalBlockingTime = dspoolObj.getLong("TotalBlockingTime");
          totalCreationTime = dspoolObj.getLong("TotalCreationTime");
          if(dspoolObj.has("WaitCount")){
        	  waitCount = dspoolObj.getInt("WaitCount");
          }
          String maxSize = getJsonResponse(url + "/subsystem/datasources/xa-data-source/" + encodedDsName + "?operation=attribute&name=max-pool-size", false);
          maxPoolSize = getMaxPoolSize(url, encodedDsName, maxSize);
        }

        if ((!dsjdbcObj.has("response")) || (!dsjdbcObj.get("response").equals("No Data Available")))
        {
          currentSize = dsjdbcObj.getInt("PreparedStatementCacheCurrentSize");
          missCount = dsjdbcObj.getInt("PreparedStatementCacheMissCount");
          hitCount = dsjdbcObj.getInt("PreparedStatementCacheHitCount");
          addCount = dsjdbcObj.getLong("PreparedStatementCacheAddCount");
          accessCount = dsjdbcObj.getLong("PreparedStatementCacheAccessCount");
          delCount = dsjdbcObj.getLong("PreparedStatementCacheDeleteCount");
        }

        Element xadsRow = this.doc.createElement("Row");
        String[] xadsData = { dsname, "" + availableCount, "" + activeCount, "" + createdCount, "" + destroyedCount, "" + maxUsedCount, "" + timedOut, "" + idleTimeOutInMins, "" + currentSize, "" + hitCount, "" + missCount, "" + maxPoolSize, "0", "0", "0", "0", "0", "" + totalBlockingTime, "" + totalCreationTime, ""+(waitCount == -1?"-":waitCount)};
        Util.addRowElement(this.doc, xadsRow, xadsData);
        tabularNodeJdbc.appendChild(xadsRow);
      }

      if (this.dumpLog) {
        try {
          logData(url + "/subsystem/datasources?read-resource&include-runtime=true&recursive", "Data Sources");
        } catch (Exception e) {
          e.printStackTrace(); }  }
    }
    catch (Exception e) {
      EUMLog.log("DEBUG", "JBOSS7 Problem while getting datasources metrics due to :" + e.getMessage());
      e.printStackTrace();
    }
  }

	/**
	 * Fills the JMSQueue and JMSTopic tables. It reads the default server under two messaging
	 * subsystem paths, and jmsURL[i] is the path of jmsdestinations[i]. A subsystem that is absent
	 * returns the marker, so getChildNames gives no names and that pass adds no rows.
	 */
	private void getJMSMetrics(String url)
	{
		try
		{
			String[] jmsdestinations = {"",""};
			JSONArray jmsqueuesarr = new JSONArray();
			JSONArray jmstopicsarr = new JSONArray();

			Element tabularNodeJmsQ = this.doc.createElement("TABULAR");
			tabularNodeJmsQ.setAttribute("tableName", "JMSQueue");
			Element row1 = this.doc.createElement("Row");
			Util.addRowElement(this.doc, row1, this.columnNames_JMSQueue);
			tabularNodeJmsQ.appendChild(row1);
			this.rootNode.appendChild(tabularNodeJmsQ);

			Element tabularNodeJmsTopic = this.doc.createElement("TABULAR");
			tabularNodeJmsTopic.setAttribute("tableName", "JMSTopic");
			Element row2 = this.doc.createElement("Row");
			Util.addRowElement(this.doc, row2, this.columnNames_JMSTopic);
			tabularNodeJmsTopic.appendChild(row2);
			this.rootNode.appendChild(tabularNodeJmsTopic);

			jmsdestinations[0] = getJsonResponse(url + "/subsystem/messaging/hornetq-server/default?read-resource&include-runtime=true", true);
			jmsdestinations[1] = getJsonResponse(url + "/subsystem/messaging-activemq/server/default?read-resource&include-runtime=true", true);

			String[] jmsURL = {"/subsystem/messaging/hornetq-server/default/","/subsystem/messaging-activemq/server/default/"};
			
			for(int i=0; i<jmsdestinations.length; i++) {
				jmsqueuesarr = getChildNames(jmsdestinations[i], "jms-queue");
				jmstopicsarr = getChildNames(jmsdestinations[i], "jms-topic");
				for (int jq = 0; jq < jmsqueuesarr.length(); jq++){
					String jqname = "";
					long msgsCount = 0L; long msgsAdded = 0L; long msgsScheduled = 0L;
					int deliveryCount = 0; int consumerCount = 0; boolean isPaused = false;
					String jmsqueue = getJsonResponse(url + jmsURL[i] + "jms-queue/" + jmsqueuesarr.getString(jq) + "?read-resource&include-runtime=true", true);
					JSONObject jqueObj = new JSONObject(jmsqueue);

					jqname = jmsqueuesarr.getString(jq);
					// A marker reply keeps the zero counts, but the queue still gets a row under
					// its name.
					if (jqueObj.has("response") && jqueObj.get("response").equals("No Data Available")) {
					} else {
						msgsCount = jqueObj.getLong("message-count");
						deliveryCount = jqueObj.getInt("delivering-count");
						msgsAdded = jqueObj.getLong("messages-added");
						msgsScheduled = jqueObj.getLong("scheduled-count");
						consumerCount = jqueObj.getInt("consumer-count");
						isPaused = jqueObj.getBoolean("paused");
					}

					Element jmsqRow = this.doc.createElement("Row");
					String[] jqData = { jqname, "" + msgsCount, "" + deliveryCount, "" + msgsAdded, "" + msgsScheduled, "" + consumerCount, "" + isPaused, "0" };
					Util.addRowElement(this.doc, jmsqRow, jqData);
					tabularNodeJmsQ.appendChild(jmsqRow);
				}

				for (int jt = 0; jt < jmstopicsarr.length(); jt++) {
					String jtname = "";
					long msgsCount = 0L; long msgsAdded = 0L;
					int deliveryCount = 0; int durableCount = 0; int nondurableCount = 0;
					int subscriptCount = 0; int durableSubsCount = 0; int nondurableSubsCount = 0;
					String jmstopic = getJsonResponse(url + jmsURL[i] + "jms-topic/" + jmstopicsarr.getString(jt) + "?read-resource&include-runtime=true", true);

					JSONObject jtopicObj = new JSONObject(jmstopic);
					jtname = jmstopicsarr.getString(jt);
					// Topics follow the same rule: the row is always written, and the counters are
					// filled only from a real reply.
					if ((!jtopicObj.has("response")) || (!jtopicObj.get("response").equals("No Data Available")))
					{
						msgsCount = jtopicObj.getLong("message-count");
						deliveryCount = jtopicObj.getInt("delivering-count");
						msgsAdded = jtopicObj.getLong("messages-added");
						durableCount = jtopicObj.getInt("durable-message-count");
						nondurableCount = jtopicObj.getInt("non-durable-message-count");
						subscriptCount = jtopicObj.getInt("subscription-count");
						durableSubsCount = jtopicObj.getInt("durable-subscription-count");
						nondurableSubsCount = jtopicObj.getInt("non-durable-subscription-count");
						nondurableCount = jtopicObj.getInt("non-durable-message-count");
					}

					Element jmstrow = this.doc.createElement("Row");
					String[] jtData = { jtname, "" + msgsCount, "" + deliveryCount, "" + msgsAdded, "" + durableCount, "" + nondurableCount, "" + subscriptCount, "" + durableSubsCount, "" + nondurableSubsCount, "0", "0", "0" };
					Util.addRowElement(this.doc, jmstrow, jtData);
					tabularNodeJmsTopic.appendChild(jmstrow);
		      }

		    }

		    if (this.dumpLog) {
		        try {
		          // The optional dump logs only the first messaging subsystem path.
		          logData(url + "/subsystem/messaging?read-resource&include-runtime=true&recursive", "Messaging");
		        } catch (Exception e) {
		          e.printStackTrace(); }  }
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting jms messaging metrics due to :" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fills the WEBAPP, JPA, EJB and SERVLET tables from each deployment. WEBAPP and JPA are
	 * always added. EJB and SERVLET tables join the tree only when their DCComponents flag is
	 * true, and their rows are added only then. Each readable deployment gets a WEBAPP row, plus
	 * session and servlet data from its web subsystem, and JPA and EJB rows from itself and its
	 * subdeployments. A DCComponents flag that is missing fails the unboxing cast and ends the
	 * method through the outer catch.
	 */
	private void getDeploymentMetrics(String url)
	{
		try
		{
			String webapp = "";
			JSONArray webapparr = new JSONArray();

			Element tabularNodeDep = this.doc.createElement("TABULAR");
			tabularNodeDep.setAttribute("tableName", "WEBAPP");
			Element row1 = this.doc.createElement("Row");
			Util.addRowElement(this.doc, row1, this.columnNames_WEBAPP);
			tabularNodeDep.appendChild(row1);
			this.rootNode.appendChild(tabularNodeDep);

			Element tabularNodeJpa = this.doc.createElement("TABULAR");
			tabularNodeJpa.setAttribute("tableName", "JPA");
			Element row2 = this.doc.createElement("Row");
			Util.addRowElement(this.doc, row2, this.columnNames_JPA);
			tabularNodeJpa.appendChild(row2);
			this.rootNode.appendChild(tabularNodeJpa);

			Element tabularNodeServlet = this.doc.createElement("TABULAR");
			Element tabularNodeEjb = this.doc.createElement("TABULAR");

			tabularNodeEjb.setAttribute("tableName", "EJB");
			tabularNodeServlet.setAttribute("tableName", "SERVLET");
			// The EJB and SERVLET elements are created either way, so later appends have a target
			// even when the table stays out of the tree.
			if ((Boolean)this.dcComponents.get("EJB"))
			{
				Element row3 = this.doc.createElement("Row");
				Util.addRowElement(this.doc, row3, this.columnNames_EJB);
				tabularNodeEjb.appendChild(row3);
				this.rootNode.appendChild(tabularNodeEjb);
			}

			if ((Boolean)this.dcComponents.get("SERVLET"))
			{
				Element row4 = this.doc.createElement("Row");
				Util.addRowElement(this.doc, row4, this.columnNames_SERVLET);
				tabularNodeServlet.appendChild(row4);
				this.rootNode.appendChild(tabularNodeServlet);
			}

			// Deployment names are the keys under "deployment" in the server resource.
			webapp = getJsonResponse(url + "?read-resource&include-runtime=true", true);
			webapparr = getChildNames(webapp, "deployment");
			for (int dep = 0; dep < webapparr.length(); dep++){
				String depname = "";
				String depStatus = "";
				String depruntimeName = "";
				String webModule = "-";
				boolean depEnabled = false;
				int subdeployments = 0; int servletsCount = 0; int expSession = 0;
				int rejSession = 0; int maxActiveSession = 0; int created = 0;
				int active = 0; int duplicates = 0; int avgSessionAliveTime = 0;

				String depmetrics = getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "?read-resource&include-runtime=true", true);
				JSONObject depObj = new JSONObject(depmetrics);
				JSONObject subsysObj = new JSONObject();
				JSONArray subsysarr = new JSONArray();
				JSONArray subdeparr = new JSONArray();
				// Deployments whose reply is the marker get no row of any kind.
				if ((!depObj.has("response")) || (!depObj.get("response").equals("No Data Available")))
				{
					depname = webapparr.getString(dep);
					depEnabled = depObj.getBoolean("enabled");
					depStatus = depObj.getString("status");
					depruntimeName = depObj.getString("runtime-name");
					// The default context drops the last extension. Example: "shop.war" gives
					// "/shop" and "app" gives "/app". It is replaced by context-root when web
					// session data exists.
					webModule = depname.contains(".") ? "/" + depname.substring(0, depname.lastIndexOf(".")) : "/" + depname;
					if (!depObj.isNull("subdeployment"))
					{
						// The subdeployment count is the number of keys under "subdeployment".
						subdeployments = depObj.getJSONObject("subdeployment").length();
						subdeparr = getChildNames(depmetrics, "subdeployment");
					}
					else {
						subdeployments = 0;
					}
					if (!depObj.isNull("subsystem")) {
						subsysObj = depObj.getJSONObject("subsystem");
						subsysarr = getChildNames(depmetrics, "subsystem");
					}

					// When both subsystems are listed, "web" is used.
					if ((subsysObj.has("web"))||(subsysObj.has("undertow")))
					{
						try {
							String webSubsystem = "web";
							if(subsysObj.has("web")) {
						
							} else if (subsysObj.has("undertow")) {
								webSubsystem = "undertow";
							}
							String webSub = getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/"+webSubsystem+"?read-resource&include-runtime=true", true);
							JSONObject webObj = new JSONObject(webSub);
							JSONArray servletsarr = new JSONArray();
							// Session data is read only when the reply has "active-sessions". A
							// missing duplicated-session-ids gives -1.
							if(webObj.has("active-sessions")) {
								webModule = ""+webObj.getString("context-root");
								expSession = webObj.getInt("expired-sessions");
								rejSession = webObj.getInt("rejected-sessions");
								maxActiveSession = webObj.getInt("max-active-sessions");
								created = webObj.getInt("sessions-created");
								active = webObj.getInt("active-sessions");
								duplicates = webObj.has("duplicated-session-ids")?webObj.getInt("duplicated-session-ids"):-1;
								avgSessionAliveTime = webObj.getInt("session-avg-alive-time");
								if (!webObj.isNull("servlet"))
								{
									webModule = ""+webObj.getString("context-root");
									servletsCount = webObj.getJSONObject("servlet").length();
									servletsarr = getChildNames(webSub, "servlet");
									if ((Boolean)this.dcComponents.get("SERVLET"))
									{
										for (int ser = 0; ser < servletsarr.length(); ser++) {
											int invocationCount = 0; long execTimeTot = 0L; long execTimeHigh = 0L; long execTimeLow = 0L; long execTimeAvg = 0L;
											String servletName = "";
											String servlet = getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/"+webSubsystem+"/servlet/" + servletsarr.getString(ser) + "?read-resource&include-runtime=true", true);
											JSONObject servletObj = new JSONObject(servlet);
											if ((!servletObj.has("response")) || (!servletObj.get("response").equals("No Data Available")))
											{
												servletName = servletsarr.getString(ser);
												// Servlet counters use the camelCase keys when
												// present and the dashed keys otherwise. A value of
												// Long.MAX_VALUE for max or min time is recorded as
												// 0. Example: servlet "Faces" in context "/shop"
												// gets the row name "Faces_/shop".
												invocationCount = servletObj.has("requestCount")?servletObj.getInt("requestCount"):servletObj.getInt("request-count");
												execTimeTot = servletObj.has("processingTime")?servletObj.getLong("processingTime"):servletObj.getLong("total-request-time");
												execTimeHigh = servletObj.has("maxTime")?servletObj.getLong("maxTime"):servletObj.getLong("max-request-time");
												execTimeHigh = execTimeHigh == Long.MAX_VALUE?0:execTimeHigh;
												execTimeLow = servletObj.has("min-time")?servletObj.getLong("min-time"):servletObj.getLong("min-request-time");
												execTimeLow = execTimeLow == Long.MAX_VALUE?0:execTimeLow;

												Element servletRow = this.doc.createElement("Row");

												String[] servletData = { servletName + "_" + webModule, servletName, webModule, "" + invocationCount, "" + execTimeTot, "" + execTimeHigh, "" + execTimeLow, "" + execTimeAvg };

												Util.addRowElement(this.doc, servletRow, servletData);
												tabularNodeServlet.appendChild(servletRow);
											}
										}
									}
								}
							}
							else
							{
								EUMLog.log("DEBUG", "JBOSS7 sessions and servlets metrics not available for deployment: " + depname);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					Element depRow = this.doc.createElement("Row");
					String[] depData = { depname, "" + depEnabled, depruntimeName, webModule, depStatus, "" + subdeployments, "" + servletsCount, "" + created, "" + active, "" + expSession, 
					"" + rejSession, "" + duplicates, "" + avgSessionAliveTime, "0", "0", "0", "0" };

					Util.addRowElement(this.doc, depRow, depData);
					tabularNodeDep.appendChild(depRow);

					if (subsysObj.has("jpa"))
					{
						// getJPAMetrics returns one row or null, and null only produces a log
						// line.
						Element jpaDepRow = getJPAMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/jpa");
						if (jpaDepRow != null)
							tabularNodeJpa.appendChild(jpaDepRow);
						else {
							EUMLog.log("DEBUG", "JBOSS7 JPA not available for deployment: " + depname);
						}
					}

					if (subsysObj.has("ejb3"))
					{
						Element ejbDepRow = getEJBMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/ejb3", webapparr.getString(dep));
						// getEJBMetrics returns a "Rows" container. appendChild moves each node,
						// so getFirstChild advances until the container is empty and every bean
						// row ends up in the EJB table.
						if ((ejbDepRow != null) && ((Boolean)this.dcComponents.get("EJB"))) {
							while (ejbDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbDepRow.getFirstChild());
						} else {
							EUMLog.log("DEBUG", "JBOSS7 EJB3 not available for deployment: " + depname);
						}
					}

					// Subdeployments are checked for jpa and ejb3 in the same way. Their EJB rows
					// use the parent deployment name as module.
					if (!depObj.isNull("subdeployment"))
					{
						for (int subdep = 0; subdep < subdeparr.length(); subdep++)
						{
							String subdepmetrics = getJsonResponse(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "?read-resource&include-runtime=true", true);
							JSONObject subdepObj = new JSONObject(subdepmetrics);

							if ((!subdepObj.isNull("subsystem")) && (subdepObj.getJSONObject("subsystem").has("jpa"))) {
								Element jpaSubDepRow = getJPAMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "/subsystem/jpa");
								if (jpaSubDepRow != null)
									tabularNodeJpa.appendChild(jpaSubDepRow);
								else {
									EUMLog.log("DEBUG", "JBOSS7 JPA not available for sub deployment: " + depname + ":" + subdeparr.getString(subdep));
								}
							}
							if ((!subdepObj.isNull("subsystem")) && (subdepObj.getJSONObject("subsystem").has("ejb3"))) {
								Element ejbSubDepRow = getEJBMetrics(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "/subsystem/ejb3", webapparr.getString(dep));
								if ((ejbSubDepRow != null) && ((Boolean)this.dcComponents.get("EJB"))) {
									while (ejbSubDepRow.getFirstChild() != null) tabularNodeEjb.appendChild(ejbSubDepRow.getFirstChild());
								} else
									EUMLog.log("DEBUG", "JBOSS7 EJB3 not available for deployment: " + depname);
							}
						}
					}
				}
				// The dump logs subsystems when present, and subdeployments only when the
				// deployment has no subsystem entry.
				if (this.dumpLog) {
					try {
						if (!depObj.isNull("subsystem")) {
							for (int sub = 0; sub < subsysarr.length(); sub++) {
								logData(url + "/deployment/" + webapparr.getString(dep) + "/subsystem/" + subsysarr.getString(sub) + "?read-resource&include-runtime=true&recursive", "Subsystem_" + webapparr.getString(dep) + "_" + subsysarr.getString(sub));
							}
						} else if (!depObj.isNull("subdeployment")) {
							for (int subdep = 0; subdep < subdeparr.length(); subdep++) {
								logData(url + "/deployment/" + webapparr.getString(dep) + "/subdeployment/" + subdeparr.getString(subdep) + "?read-resource&include-runtime=true&recursive", "SubDeployment_" + webapparr.getString(dep) + "_" + subdeparr.getString(subdep));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting deployment metrics due to :" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the JPA subsystem at url and builds a JPA table row from a persistence unit under
	 * "hibernate-persistence-unit". jpaRow is reassigned for each unit with data, so the returned
	 * element is the row of the last such unit, and null when none had data or the read failed.
	 */
	private Element getJPAMetrics(String url)
	{
		Element jpaRow = null;
		try {
			int connectCount = 0; int scloseCount = 0; int sopenCount = 0;
			int transCompleted = 0; int transSuccessful = 0; int qputCount = 0;
			int qhitCount = 0; int qmissCount = 0; int qexecCount = 0;
			int qexecmaxtime = 0; int cacheputCount = 0; int cachehitCount = 0;
			int cachemissCount = 0; boolean statisticsEnabled = false;
			String qexecmaxtimeQry = "";
			String jpaSub = getJsonResponse(url + "?read-resource&include-runtime=true", true);
			JSONObject jpaPU = new JSONObject(jpaSub);
			if ((!jpaPU.has("response")) || (!jpaPU.get("response").equals("No Data Available")))
			{
				JSONArray jpaArr = jpaPU.getJSONObject("hibernate-persistence-unit").names();
				for (int i = 0; i < jpaArr.length(); i++)
				{
					String puName = jpaArr.getString(i);
					// "#" in a unit name is escaped as "%23" in the URL. Example:
					// "shop.war#orders" is sent as "shop.war%23orders". The row keeps the
					// unescaped name.
					puName = puName.contains("#") ? puName.replaceAll("#", "%23") : puName;
					String jpa = getJsonResponse(url + "/hibernate-persistence-unit/" + puName + "?read-resource&include-runtime=true", true);
					JSONObject jpaObj = new JSONObject(jpa);
					if ((!jpaObj.has("response")) || (!jpaObj.get("response").equals("No Data Available")))
					{
						statisticsEnabled = jpaObj.getBoolean("enabled");
						sopenCount = jpaObj.getInt("session-open-count");
						scloseCount = jpaObj.getInt("session-close-count");
						connectCount = jpaObj.getInt("connect-count");
						transCompleted = jpaObj.getInt("completed-transaction-count");
						transSuccessful = jpaObj.getInt("successful-transaction-count");
						qputCount = jpaObj.getInt("query-cache-put-count");
						qhitCount = jpaObj.getInt("query-cache-hit-count");
						qmissCount = jpaObj.getInt("query-cache-miss-count");
						qexecCount = jpaObj.getInt("query-execution-count");
						qexecmaxtime = jpaObj.getInt("query-execution-max-time");
						qexecmaxtimeQry = jpaObj.get("query-execution-max-time-query-string").toString();
						// A JSON null converts to the text "null", which is shown as "-".
						if (qexecmaxtimeQry.equals("null"))
							qexecmaxtimeQry = "-";
						cacheputCount = jpaObj.getInt("second-level-cache-put-count");
						cachehitCount = jpaObj.getInt("second-level-cache-hit-count");
						cachemissCount = jpaObj.getInt("second-level-cache-miss-count");

						jpaRow = this.doc.createElement("Row");
						String[] jpaData = { jpaArr.getString(i), "" + sopenCount, "" + scloseCount, "" + connectCount, "" + transCompleted, "" + transSuccessful, "" + qputCount, "" + qhitCount, "" + qmissCount, "" + qexecCount, 
						"" + qexecmaxtime, "" + qexecmaxtimeQry, "" + cacheputCount, "" + cachehitCount, "" + cachemissCount, "" + statisticsEnabled, "0", "0", "0", "0", "0", "0", 
						"0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };

						Util.addRowElement(this.doc, jpaRow, jpaData);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting jpa persistance unit metrics due to :" + e.getMessage());
		}
		return jpaRow;
	}

	/**
	 * Returns an element holding one Row per bean for the EJB table, or null. The deployment name is used as the module
	 * for every bean.
	 */
	private Element getEJBMetrics(String url, String deployment)
	{
		// ejbRow holds each new row only until it is appended, and ejbRows is the container that
		// gets returned.
		Element ejbRow = null;
		Element ejbRows = null;
		try {
			String ejb3 = getJsonResponse(url + "?read-resource&include-runtime=true", true);
			JSONObject ejb3Sub = new JSONObject(ejb3);
			if ((!ejb3Sub.has("response")) || (!ejb3Sub.get("response").equals("No Data Available")))
			{
				String ejbData = "";
				String ejbModule = "";
				int createcount = 0;
				int removeCount = 0; int passiveCount = 0; int messageCount = 0;
				int readyCount = 0; int methodreadyCount = 0; int pooledCount = 0;
				ejbModule = deployment;

				String[] ejbTypes = { "stateless-session-bean", "stateful-session-bean", "entity-bean", "message-driven-bean" };
				String[] ejbTypesApm = {"Stateless Session Bean","Stateful Session Bean","Entity Bean","Message Driven Bean"};
				for (String type : ejbTypes)
					if (!ejb3Sub.isNull(type)) {
						String ejbName = "";String name = "";String ejbType = "";
						// The display label is the entry at the same index in ejbTypesApm, e.g.
						// "stateless-session-bean" gives "Stateless Session Bean".
						ejbType = ejbTypesApm[Arrays.asList(ejbTypes).indexOf(type)];
	        // The counts are set to -1 for each bean type. Only the create and remove counts are
	        // read below, so the other columns show -1.
	        createcount = -1; removeCount = -1; passiveCount = -1;
	        messageCount = -1; readyCount = -1; methodreadyCount = -1;
	        pooledCount = -1;
                    JSONArray ejbarr = ejb3Sub.getJSONObject(type).names();
                    for (int e = 0; e < ejbarr.length(); e++){
                        try {
						    ejbData = getJsonResponse(url + "/" + type + "/" + ejbarr.getString(e) + "?read-resource&include-runtime=true", true);
						    ejbName = ejbarr.getString(e);
						    JSONObject ejb = new JSONObject(ejbData);
						    // Only beans whose reply has pool-create-count get a row, and other
						    // beans are just logged.
						    if(ejb.has("pool-create-count")){
						    	EUMLog.log("DEBUG", "JBOSS7 EJB3 metrics JSON url::" + url + " type::"+type+" ejbarr.getString(e)::"+ejbarr.getString(e)+" ejb:::"+ejb);
						    	try{
							    	// A JSON null or the text null gives -1. A read error is
							    	// printed and leaves that count as it was.
							    	createcount = !ejb.isNull("pool-create-count") && !ejb.get("pool-create-count").toString().equals("null") ? ejb.getInt("pool-create-count") : -1;
							    	removeCount = !ejb.isNull("pool-remove-count") && !ejb.get("pool-remove-count").toString().equals("null") ? ejb.getInt("pool-remove-count") : -1;
						    	}catch(Exception exc){
						    		exc.printStackTrace();
						    	}

							    name = ejbName + "_" + ejbModule;

							    ejbRow = this.doc.createElement("Row");
							    String[] rowData = { name, ejbName, ejbModule, ejbType, "" + createcount, "" + removeCount, "" + passiveCount, "" + messageCount, "" + readyCount, "" + methodreadyCount, "" + pooledCount };
							    Util.addRowElement(this.doc, ejbRow, rowData);
							    // The container is created on the first row, so a subsystem
							    // without qualifying beans returns null.
							    if (ejbRows == null) ejbRows = this.doc.createElement("Rows");
							    ejbRows.appendChild(ejbRow);
						    }else{
						    	EUMLog.log("DEBUG", "JBOSS7 EJB3 metrics not available for ejb "+ejbName+" -deployment: " + deployment);
						    }
                        }catch(Exception ex){
                        	ex.printStackTrace();
                        }
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting ejb metrics due to :" + e.getMessage());
		}
		return ejbRows;
	}

	/**
	 * Returns the key names of the object under forParent. Example:
	 * {"deployment":{"a.war":{},"b.war":{}}} with "deployment" gives ["a.war","b.war"]. An empty
	 * array is returned for a marker reply, a missing or null parent, or text that does not parse.
	 */
	private JSONArray getChildNames(String jsonStr, String forParent)
	{
		JSONArray childNames = new JSONArray();
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			  // && binds tighter than ||, so this reads as (marker reply) or (parent missing or
			  // null).
			  if ((jobj.has("response")) && (jobj.get("response").equals("No Data Available")) || (jobj.isNull(forParent))) {
			    EUMLog.log("DEBUG", "JBOSS7 get child names not present for parent: " + forParent + " in " + jsonStr);
			  } else {
			    childNames = ((JSONObject)jobj.get(forParent)).names();
			    EUMLog.log("DEBUG", "JBOSS7 get child names : " + childNames + " for parent:" + forParent);
			  }
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 get child names failed for parent: " + forParent + " in " + jsonStr + " due to " + e.getMessage());
			e.printStackTrace();
		}
		return childNames;
	}

	/**
	 * Fetch without timing capture.
	 */
	private String getJsonResponse(String url, boolean returnJson)
	{
		return getJsonResponse(url,returnJson,null);
	}
	private String getJsonResponse(String url, boolean returnJson,Properties returnProps)
	{
		String jsonResponse = "";
		try {
			boolean isfailed = false;
			url = url.replaceAll(" ", "%20");
			
			String query = url.indexOf("/management") != -1 ? url.substring(url.indexOf("/management"), url.length()) : url;
		  	this.httpRequest.setUrlpath(query);
		    this.httpResponse =  this.urlDC.getResponse(this.httpRequest);
	        int status =  this.httpResponse.getResponseCode();
	        try{
		          // Response and connection times are copied only when a Properties object is
		          // passed in, as CheckServerStatus does.
		          if(this.httpResponse != null && returnProps != null){
		            long responsetime = this.httpResponse.getResponsetime();
		            long connectiontime = this.httpResponse.getConnectiontime();
		            returnProps.setProperty("responseTime", ""+responsetime);
		            returnProps.setProperty("connectiontime", ""+connectiontime);
		          }
	          }catch(Exception e){ e.printStackTrace();}
		    jsonResponse = this.httpResponse.getData() != null ? new String(this.httpResponse.getData()) : "null";
			if (jsonResponse.equals("null"))
		    {
		    	// A missing body is replaced by a failure object, so it takes the failed path
		    	// below.
		    	jsonResponse = "{'outcome' : 'failed', 'failure-description' : 'Dummy: null returned', 'rolled-back' : true}";
		    }
			if (jsonResponse.startsWith("{"))
			{
				JSONObject checkResponse = new JSONObject(jsonResponse);
				if ((checkResponse.has("failure-description")) || (checkResponse.has("rolled-back"))) {
					isfailed = true;
				}
				if ((isfailed) && (returnJson))
				{
					EUMLog.log("DEBUG", "JBOSS7 respones failed for url 1: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
					// The marker uses an unquoted value, which lenient org.json parsing reads as
					// the string "No Data Available". Every caller compares the "response" field
					// against that string.
					jsonResponse = "{'response':No Data Available}";
				} else if ((isfailed) && (!returnJson))
				{
					EUMLog.log("DEBUG", "JBOSS7 respones failed for url 2: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
					jsonResponse = "";
				}
			}
			else if (returnJson)
			{
				EUMLog.log("DEBUG", "JBOSS7 respones failed for url 3: " + url + " and the response is: " + jsonResponse + " responsecode:" + status);
				jsonResponse = "{'response':No Data Available}";
			}

		}
		catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 respones failed for url 4: " + url + " Err:" + e.getMessage());
			e.printStackTrace();
			if (returnJson) {
				jsonResponse = "{'response':No Data Available}";
			} else {
				jsonResponse = "";
			}
		}
		return jsonResponse;
	}

	/**
	 * Maps each host name under the management root to the list of its server-config names. It
	 * uses mgtUrl and httpRequest as they stand, so one of gethostURL with setURLDataConnection,
	 * or getDomainControllerName, must have run first.
	 */
	public Map getHostControllerAndServersList(String jbossUrl, Properties returnProps) {
		Map<String, ArrayList> hcServersList = new HashMap();
		try{
		 	String managementattr = getJsonResponse(this.mgtUrl + "?read-resource&include-runtime=true", true);
		    JSONArray hostarr = getChildNames(managementattr, "host");
		    for (int h = 0; h < hostarr.length(); h++) 
		    {
		    	String hostattr = getJsonResponse(this.mgtUrl + "/host/" + hostarr.getString(h) + "?read-resource&include-runtime=true", true);
		    	JSONArray serverconfig = getChildNames(hostattr, "server-config");
		    	ArrayList serverList = new ArrayList();
		        for (int s = 0; s < serverconfig.length(); s++) {
		        	serverList.add(serverconfig.getString(s));
		        }
		        hcServersList.put(hostarr.getString(h), serverList);
		    }
		}catch(Exception e) {
		    EUMLog.log("DEBUG", "JBOSS7 Problem while getting jboss host controller Server details due to :" + e.getMessage());
		    e.printStackTrace();
		}
		return hcServersList;
	}

	/**
	 * Logs the reply for url, fetched with returnJson true, framed by a banner line that names the
	 * management URL, server, host controller and title.
	 */
	public void logData(String url, String title)
    {
    	try 
    	{
    		String jsonResponse = "";
    		String headerFooter = "******************|MgtUrl-" + this.mgtUrl + "|S-" + this.serverName + "|HC-" + this.hostCtrlName + "|MDL-" + title + "|***********************************";
    		jsonResponse = getJsonResponse(url, true);
    		EUMLog.log("DEBUG", "\n" + headerFooter + "\n" + jsonResponse + "\n" + headerFooter);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Collects the connection-url of each plain data source for discovery. XA data sources are not
     * read. A data source whose reply lacks the field is skipped. The list is stored with put
     * under JDBCConnectionUrl, so the Properties value is a List and not a String.
     */
    private Properties getJdbcConnectionDetails(String url)
    {
	List<String> connections = new ArrayList();
	try {
	  String connectionUrl = "";
	  String datasources = "";
	  JSONArray datasourcesarr = new JSONArray();

	  datasources = getJsonResponse(url + "/subsystem/datasources?read-resource&include-runtime=true", true);
	  datasourcesarr = getChildNames(datasources, "data-source");

	  for (int ds = 0; ds < datasourcesarr.length(); ds++) 
	  {
	    try {
	    	String dsname = datasourcesarr.getString(ds);
	    	// Names are escaped the same way as in getDatasourcesMetrics before being put in the
	    	// path.
	    	dsname = dsname.contains("/") ? dsname.replaceAll(":", "%3A").replaceAll("/", "%2F") : dsname;
	    	JSONObject datasourceDetails = new JSONObject(getJsonResponse(url + "/subsystem/datasources/data-source/" + dsname + "?read-resource&include-runtime=true", true));
	    	connectionUrl = datasourceDetails.getString("connection-url");
	    	connections.add(connectionUrl);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	  }
	}
	catch (Exception ex)
	{
	  ex.printStackTrace();
	}

  	Properties deepDiscoveryProps = new Properties();
  	deepDiscoveryProps.put("JDBCConnectionUrl", connections);
  	EUMLog.log("DEBUG", "#ADDM DeepDiscovery# JBOSS Deep Discovery Process Result-" + deepDiscoveryProps);

  	return deepDiscoveryProps;
	}

	/**
	 * Finds the domain controller by asking each host under the management root for its master
	 * attribute and returns the first host that answers "true", or "" when none does. As a side
	 * effect it sets mgtUrl and rebuilds httpRequest from props, which later calls such as
	 * getHostControllerAndServersList reuse.
	 */
	public String getDomainControllerName(Properties props)
	{
		String host = "";
		String port = "";
		String sslenabled = "false";
		String domainControllerName = "";
	
		host = props.getProperty("host");
		port = props.getProperty("port");
		sslenabled = props.getProperty("sslenabled");

		this.mgtUrl = ("http://" + host + ":" + port + "/management");
		if ("true".equals(sslenabled)) this.mgtUrl = ("https://" + host + ":" + port + "/management");

		setURLDataConnection(props);
		try {
			String managementattr = getJsonResponse(this.mgtUrl + "?read-resource&include-runtime=true", true);
			JSONArray hostarr = getChildNames(managementattr, "host");
			for (int h = 0; h < hostarr.length(); h++) {
				EUMLog.log("DEBUG", "JBOSS7  isMaster URL   :" + this.mgtUrl + "/host/" + hostarr.getString(h) + "?operation=attribute&name=master");
				String serverRole = getJsonResponse(this.mgtUrl + "/host/" + hostarr.getString(h) + "?operation=attribute&name=master", false);
				serverRole = serverRole.replaceAll("\"", "");
				EUMLog.log("DEBUG", "JBOSS7  serverRole   :" + serverRole + " for host :" + hostarr.getString(h));
				if ("true".equalsIgnoreCase(serverRole)) {
					domainControllerName = hostarr.getString(h);
					break;
				}
			}	
		} catch (Exception e) {
			EUMLog.log("DEBUG", "JBOSS7 Problem while getting jboss Domain controller Name due to :" + e.getMessage());
			e.printStackTrace();
		}
		EUMLog.log("DEBUG", "JBOSS7 Domain controller Name   :" + domainControllerName);
		return domainControllerName;
	}

	/**
	 * Joins the array with commas, e.g. ["main","other"] gives "main,other". A null array gives
	 * "", and an error also gives "".
	 */
	private String convertJsonArrayToString(JSONArray servergroups) {
		try {
			StringBuilder servergroupsList = new StringBuilder();
			if (servergroups != null) {
				for(int i=0;i<servergroups.length();i++){
					if(i == 0){
						servergroupsList.append(servergroups.getString(i));
					}else {
						servergroupsList.append(",").append(servergroups.getString(i));
					}
				}
			}
		return servergroupsList.toString();
		}catch (Exception e) {
		e.printStackTrace();
		}
	return "";
	}
	/**
	 * Writes the same five values that the calls pass to Util.setErrorMsg into a plain map under
	 * fixed keys, for callers of CheckServerStatus that supply hm.
	 */
	public static void setErrorMsg(HashMap hm, String scriptAvailability, String responseTime, String scriptMsg, String customeErrmsg, String errorCode) {
		hm.put("script_availability",scriptAvailability);
		hm.put("script_responsetime", responseTime);
		hm.put("script_message", scriptMsg);
		hm.put("custom_dc_error_message",customeErrmsg);
		hm.put("custom_dc_error_code",errorCode);
	}
}
