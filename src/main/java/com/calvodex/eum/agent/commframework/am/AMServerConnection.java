/*
 * Registers this agent with a remote server reached over HTTPS at the host and port in properties,
 * then keeps it in touch on a fixed period. A caller builds the object, passes settings to
 * setProperties and calls startAgent. startAgent runs a version check, then retries the
 * updateagent registration every two minutes until it succeeds or a fatal reply sets exitProcess.
 * On success it schedules AMDataThread, which polls with getDetails, and AMReportThread, which
 * pushes reports with startReport, both at pollInterval. agentID, exitProcess, the browser-support
 * flags and conn are shared across these calls, and stop and sendShutdownNotification tear the
 * connection down.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.metrack.util.METrackerUtil;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * One instance serves one server host/port pair, and its inner thread classes read the outer
 * fields (module, agentID, properties), so they must be built through an instance.
 */
public  class AMServerConnection {

	public ObjectHolder objectHolder = ObjectHolder.getInstance();
	/**
	 * Raw settings read through getProperty, including host, port, pollingtime, username and
	 * password; setProperties replaces the whole table.
	 */
	public Hashtable properties = new Hashtable();
	public String status = "";
	boolean isHttps = true;
	/**
	 * Period in milliseconds for both scheduled threads, also sent to the server as pollinterval;
	 * 60 * 1000 gives one minute.
	 */
	long pollInterval = 60 * 1000;
	int maxRetries = 1;
	String httpMethod = "GET";
	String session = "";
	String referer = "";
	String error = "";
	/**
	 * Empty until updateKeysInFileorCache stores the server's AGENTID; getDetails clears it again
	 * when the server no longer knows the agent, and every getDefaultParams call sends its current
	 * value.
	 */
	String agentID = "";
	String agentName = "localhost";
	String agentIP = "";
	Logger log = null;
	Logger reportlog = null;
	String method = "";
	/**
	 * Built in startAgent and reused by sendShutdownNotification, which builds its own only when
	 * startAgent never ran.
	 */
	URLConnector conn = null;

	AMDataThread dataThread = null;
	AMReportThread reportThread = null;

	String module = "AGENT";
	String agentPort = "9999";
	/**
	 * Set by fatal replies (invalid key, admin mapping refused, agent version too high, agent
	 * count exceeded) or by an interrupt in sleep; it ends the registration retry loop in
	 * startAgent.
	 */
	private boolean exitProcess = false;
	/**
	 * Taken from COLLECTMETRACKDATA in the registration reply and passed to METrackerUtil only
	 * after registration succeeds.
	 */
	private boolean collectMetrackData = false;
	
	/**
	 * Both support flags start false, can be set to true by checkChromeandEdgeLaunch, and are sent
	 * in the updateagent request.
	 */
	private boolean isEdgeSupported = false;
	private boolean isChromeSupported =false;

	/**
	 * Reads the agent name and IP once, so later changes to ObjectHolder are not seen by this
	 * instance.
	 */
	public AMServerConnection() {
		try {
			agentName = ObjectHolder.getAgentName();
			agentIP = ObjectHolder.getAgentIP();

			agentPort = System.getProperty("eum.http.port");

			// True when eum.http.port is missing or empty, which falls back to port 9999.
			if (!(agentPort != null && !agentPort.equalsIgnoreCase(""))) {
				agentPort = "9999";
			} else {
				try {
					// Parsing only validates the value; the original string is kept, so "8080"
					// stays "8080" while "80a" or " 8080" become "9999".
					Integer.parseInt(agentPort);
				} catch (Exception e) {
					agentPort = "9999";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the parameter string sent with most requests, e.g.
	 * "agentname=N&agentip=I&...&agentport=9999&" followed by the mailid pair when a toAddress is
	 * configured.
	 */
	public String getDefaultParams() {
		String mail = "";
		if (objectHolder.getMailServerProps() != null && objectHolder.getMailServerProps().containsKey("toAddress")) {
			mail = getEncodedKeyValues("mailid", objectHolder.getMailServerProps().getProperty("toAddress"));
		}
		// With no mail address the string ends in "&", and callers append further pairs after it
		// without adding another separator.
		return getEncodedKeyValues("agentname", agentName) + "&" + getEncodedKeyValues("agentip", agentIP) + "&" + getEncodedKeyValues("agentversion", FormatUtil.getProductVersion())
				+ "&" + getEncodedKeyValues("agentbuildnumber", FormatUtil.getBuildNumber()) + "&" + getEncodedKeyValues("ppmcheck", "" + ObjectHolder.getPpmUpdationCheck()) + "&"
				+ getEncodedKeyValues("agentid", agentID) + "&" + getEncodedKeyValues("agentport", agentPort) + "&" + mail;
	}

	/**
	 * Joins key and value with "=" exactly as given, e.g. ("method", "updateagent") gives
	 * "method=updateagent"; callers that need escaping, such as startReport and login, run
	 * URLEncoder first.
	 */
	public String getEncodedKeyValues(String key, String value) {
		return key + "=" + value;
	}

	/**
	 * Must run before startAgent, which copies properties and reads pollInterval.
	 */
	public void setProperties(Hashtable prop) {
		properties = prop;
		// A missing or empty pollingtime keeps the current interval.
		if (getProperty("pollingtime") != null && !getProperty("pollingtime").equalsIgnoreCase("")) {
			try {
				pollInterval = Long.parseLong(getProperty("pollingtime"));
			} catch (Exception e) {
				EUMLog.log(module, "[ AMServerConnection ] [ setProperties ] " + "[ Exception : Pollinterval not a long value ]" + "[ Value : " + getProperty("pollingtime")
						+ "]");
				// A non-numeric value such as "1m" is logged and the interval resets to one
				// minute.
				pollInterval = 60 * 1000;
			}
		}
	}

	/**
	 * Concatenating with "" turns any stored value into its string form; an absent key returns
	 * null, which getUrl would print as "null".
	 */
	public String getProperty(String key) {
		if (properties.containsKey(key)) {
			return "" + properties.get(key);
		}
		return null;
	}

	/**
	 * Runs on the caller's thread and blocks there until registration succeeds, a fatal reply sets
	 * exitProcess, or an interrupt stops the retries.
	 */
	public void startAgent() {
		registerForShutDown();
		// The HashMap copy is what the connector and both scheduled threads hold, so later
		// setProperties calls do not reach them.
		HashMap prop = new HashMap();
		prop.putAll(properties);
		conn = new URLConnector(prop, "AGENT", "STARTAGENT");
		boolean updateDone = false;

		EUMLog.log("CONFIG", " POLLING INTERVAL  =  " + pollInterval);
		EUMLog.log("CONFIG", " APM URL = https://" + Util.getHostname() + ":" + Util.getPortNo());

		try {
			// The version check sends agentid -1 and ppmcheck=true with only the build number,
			// before the agent has an ID.
			String reqParams = getEncodedKeyValues("method", "checkforupdate") + "&" + getEncodedKeyValues("ppmcheck", "true") + "&" + getEncodedKeyValues("agentid", "-1") + "&"
					+ getEncodedKeyValues("agentbuildnumber", FormatUtil.getBuildNumber());
			EUMLog.log(module, "Version compatibility check | reqParams: " + reqParams);
			conn.setMethod("POST");
			String response = conn.send(getUrl("Agent"), reqParams);
			EUMLog.log(module, "Version compatibility check | response: " + response);

			// A null or empty reply skips error handling, so registration is still attempted.
			if (response != null && response.length() > 0) {
				handleStartupErrors(response);
			}
		} catch (Exception e) {
			EUMLog.log(module, "Exception while performing version compatibility check : " + e.getMessage());
			EUMLog.log(module, "" + Util.getStackTrace(e));
		}

		// A fatal reply to the version check skips registration entirely and leads straight to the
		// METRACKER shutdown below.
		if (!exitProcess) {
			do {

				// Register the agent with APM to get its agent ID and keys; retry every 2 minutes until done or told to stop
				if (updateAgentInServer(conn, getEncodedKeyValues("method", "updateagent"))) {
					// The connectivity time is recorded before it is stored as the first-startup
					// value, so both use the same timestamp.
					METrackerUtil.setApmConnectivityTime(System.currentTimeMillis());
					METrackerUtil.updateFirstStartupDetails("apmFirstConnectivityTime", String.valueOf(METrackerUtil.getApmConnectivityTime()), true);
					METrackerUtil.setCollectMETrackData(collectMetrackData);
					updateDone = true;
					scheduleAgentThreads(prop);
				} else if(!exitProcess){
						updateDone = false;
						EUMLog.log(module, "[ Update Agent Connection Failed ][ Waiting for 2 min to retry ] ");
						// sleep sets exitProcess on interrupt, which ends this loop after the
						// current pass.
						sleep(120000L);
					}
			} while (!updateDone && !exitProcess);
		}

		// Reached after any fatal reply or interrupt before registration succeeded.
		if(!updateDone) {
			EUMLog.log("METRACK", "AMServerConnection :: Agent not mapped to AppManager hence stopping METRACKER data push!");
			METrackerUtil.setCollectMETrackData(Boolean.FALSE);
		}

	}
	
	/**
	 * An interrupt ends the wait early, restores the interrupt status and stops the retry loop.
	 */
	private void sleep(Long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            EUMLog.log("console", Util.getStackTrace(e));
            Thread.currentThread().interrupt();
            exitProcess = true;
        }
    }
	
	/**
	 * Only the invalid key, admin mapping and version-too-high cases set exitProcess; a license
	 * error marks the server unreachable but lets registration proceed.
	 */
	private void handleStartupErrors(String response) {
		try {
			Hashtable props = null;
			// This case needs the reply to be exactly "INVALID KEY", while the two checks after it
			// match text anywhere in the reply.
			if (response.equals("INVALID KEY")) {
				EUMLog.log(module, "[AMServerConnection ] [ Invalid API Key ]");
				Util.setErrorMessage("eum.login.error.invalid.key");
				exitProcess = true;
			} else if (response.contains("AGENT MAPPING NOT ALLOWED TO ENTERPRISE ADMIN")) {
				EUMLog.log(module,"[AMServerConnection] [Admin Server not supported]");
				Util.setErrorMessage("eum.notsupported.admin.error.message");
				exitProcess = true;
			} else if (response.contains("ADDON NOT PRESENT License Error")) {
				Util.setErrorMessage("eum.license.error.message");
				Util.setAPMReachable(false);
			} else {
				ArrayList nodes = XMLParser.parse(response);
				if (nodes.size() > 0) {
					// Only the first parsed node's "properties" table is examined.
					props = (Hashtable) ((HashMap) nodes.get(0)).get("properties");
				} else if (response.indexOf("ERROR") == -1) {
					Util.setAPMReachable(true);
				}
			}
			// Applies only when XML properties were parsed; e.g. UPDATEAGENT=agentversion_higher
			// also matches, since the comparison ignores case.
			if (props != null && props.containsKey("UPDATEAGENT") && "AGENTVERSION_HIGHER".equalsIgnoreCase("" + props.get("UPDATEAGENT"))) {
				EUMLog.log(module, "[AMServerConnection ] [ Agent version is higher than APM's compatible version ] Agent version: " 
						+ FormatUtil.getProductVersion());
				Util.setErrorMessage("eum.notsupported.higher.version.message");
				exitProcess = true;
			}
		}  catch (Exception e) {
			EUMLog.log(module, " " + AMServerConnection.class.getSimpleName() + " :: handleVersionCheckErrors() :: Exception while handling version check errors :: Message - "
					+ e.getMessage());
			EUMLog.log("console",Util.getStackTrace(e));
		}
	}

	/**
	 * Method to schedule Agent Data Thread and Agent Report Thread
	 * 
	 * @param prop
	 */
	private void scheduleAgentThreads(HashMap prop) {
		// The threads are created before scheduling, so stop can still shut them down if
		// scheduling throws.
		dataThread = new AMDataThread(prop);
		reportThread = new AMReportThread(prop);
		try {

			// Both tasks start at delay 0 with the same period, on the schedule manager looked up
			// by host and port, the same one stop shuts down.
			ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).scheduleTask(dataThread, 0, pollInterval);
			ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).scheduleTask(reportThread, 0, pollInterval);

		} catch (Exception e) {
			EUMLog.log(module, " " + AMServerConnection.class.getSimpleName() + " ::scheduleAgentandReportThreads() :: Exception while scheduling threads :: Message - " + e.getMessage());
			EUMLog.log("console",Util.getStackTrace(e));
		}

	}

	/**
	 * Sends one poll request and dispatches on the reply; the first matching branch wins, so their
	 * order decides how a reply that matches several is handled.
	 */
	public void getDetails(URLConnector connector, String report, boolean fetchMetrackKey) {
		try {
			// Reachability and the error message are reset before each request, so a branch below
			// that sets them reflects only this reply.
			Util.setAPMReachable(true);
			Util.setErrorMessage("");
			connector.setMethod("POST");
			String response = connector.send(getUrl("Agent"), report);

			// Resends only when "ERROR=" appears after the start, e.g. "ERROR: x ERROR=y"; a reply
			// of "ERROR=y" has index 0, so it falls through to the later branches.
			if (response != null && response.startsWith("ERROR") && response.indexOf("ERROR=") > 0) {
				EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : " + getUrl("Agent") + " ]");
				Util.setAPMReachable(false);
				// The single resend's reply is not examined further.
				response = connector.send(getUrl("Agent"), report);
			} else if (response != null && response.equals("INVALID KEY")) {
				EUMLog.log(module, "[ Error ] [ Invalid API Key ]");
				Util.setAPMReachable(false);
			} else if (response != null && response.contains("ADDON NOT PRESENT License Error")) {
				Util.setErrorMessage("eum.license.error.message");
				Util.setAPMReachable(false);
			} else if (response != null && response.indexOf("METHOD=\"UPDATEAGENT\"") > 0) {
				EUMLog.log(module, "[DataThread - CheckForUpdate - Update the Agent ] --> " + response);
				updateAgentInServer(connector, "", false, response);
				report = "method=checkforupdate&" + getDefaultParams();
			} else if (response != null && response.indexOf("AGENT_NOT_EXISTS_IN_APPMANAGER") > 0) {
				EUMLog.log(module, "[ Error ] [ " + response + " ] ");
				ObjectHolder.setErrorMessage("PROBLEM IN CONNECTING APPMANAGER- Error : Agent not Exist in AppManager - May be Deleted/Edited the ip");
				// Clearing the ID makes later polls send an empty agentid, and METrackerUtil gets
				// "-1".
				agentID  =  "";
				METrackerUtil.setAgentId("-1");
				Util.sendShutDownNotificationMail(
								null,
								FormatUtil
										.getString("eum.error.inagentexistence"),
								"",
								FormatUtil
										.getString("eum.error.inconnecting.apm"));
			} else {
				// A reply of a single space or an empty string is ignored.
				if (!response.equals(" ") && response.length() > 0) {
			        if (fetchMetrackKey) {
			        	METrackerUtil.parseResponseForMetrackerKey(response);
			        }
					
					// If the configuration parse does not report SUCCESS, the resource IDs still
					// lacking configuration are requested once more with method getconfig. The
					// nested getconfig call does not ask again when its own parse also fails.
					String status = objectHolder.getMonitorConfDetails().checkAndUpdateMonitor(response, getProperty("host"), getProperty("port"), "APPSERVER",
								new ArrayList());
						EUMLog.log(module, "STATUS OF PARSING: " + status);
						if (!status.startsWith("SUCCESS") && !report.startsWith("method=getconfig")) {
							// These IDs are the resources that the failed parse left without
							// configuration, keyed by host and port.
							ArrayList mids = objectHolder.getMonitorConfDetails().getNoConfigList(getProperty("host") + "_" + getProperty("port"));
							String resids = "";
							// Each ID gets a leading comma, e.g. IDs 101 and 205 give ",101,205".
							if (mids.size() > 0) {
								for (int i = 0; i < mids.size(); i++) {
									resids = resids + "," + mids.get(i);
								}
							}
							// The list is cleared before the getconfig request, so a failing
							// nested call cannot resend the same IDs.
							objectHolder.getMonitorConfDetails().removeNoConfigList(getProperty("host") + "_" + getProperty("port"));
							report = "method=getconfig&resids=" + resids + "&" + getDefaultParams();
							getDetails(connector, report, false);
						} else {
							report = "method=checkforupdate&" + getDefaultParams();
						}

					}
				}
		} catch (Exception e) {
			EUMLog.log(module, "" + Util.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Pushes pending reports for this server once per run; the report thread passes its own
	 * connector and config.
	 */
	public void startReport(URLConnector connector, HashMap props) {
		try {
			ReportCollector collector = ReportCollector.getInstance();
			// An empty string means no report is waiting for APPSERVER_0 on this host_port key.
			String report = collector.getReportForHost("APPSERVER_0", getProperty("host") + "_" + getProperty("port"));
			if (!report.equalsIgnoreCase("")) {
				// The report XML is URL-encoded because it travels as a form value in the POST
				// body.
				report = "method=updatereport&reportxml=" + URLEncoder.encode(report, "UTF-8");
				report = getDefaultParams() + "&" + report;
				EUMLog.log(module, "[REPORTTHREAD ] [ Available Report ] \n " + report);
				// Builds a connector from props when the caller passes null.
				if (connector == null) {
					connector = new URLConnector(props, "AGENT", "REPORTTHREAD");
				}
				connector.setMethod("POST");
				String response = connector.send(getUrl("Agent"), report);
				// Unlike getDetails, any reply starting with "ERROR" is resent once here.
				if (response != null && response.startsWith("ERROR")) {
					EUMLog.log(module, "[ Error ] [ " + response + " ] [ RESENDING THE REQUEST ] [ URL  : " + getUrl("Agent") + " ]");
					response = connector.send(getUrl("Agent"), report);
				} else if (response != null && response.equals("INVALID KEY")) {
					EUMLog.log(module, "[ Error ] [ Invalid API Key ]");
				} else if (!response.equals(" ") && response.length() > 0) {

					EUMLog.log(module, "[Update Report Response ] : " + response + "]");
				}

			} else {
				EUMLog.log(module, "[ No Reports Available  for " + getProperty("host") + "_" + getProperty("port") + " ]");
			}
		} catch (Exception e) {
			EUMLog.log(module, "" + Util.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Each step's reply is ignored; only an exception makes this return false and set error to
	 * LOGIN_FAILED.
	 */
	public boolean login(URLConnector connector) {
		try {
			ObjectHolder.setPpmUpdationCheck(true);
			// The first GET runs before the credentials are posted; the Referer set next points at
			// the Agent URL for the j_security_check POST.
			connector.setMethod("GET");
			connector.send(getUrl("Agent"), " ");
			connector.setMethod("POST");
			connector.setReferer(getUrl("Agent"));
			// An absent username or password is sent as the text "null", because of the "" +
			// prefix.
			connector.send(getUrl("j_security_check"), "j_username=" + URLEncoder.encode("" + getProperty("username"), "UTF-8") + "&j_password=" + URLEncoder.encode("" + getProperty("password"), "UTF-8"));
			connector.setMethod("GET");
			connector.send(getUrl("Agent"), "test=test");
			connector.setMethod("POST");
			connector.send(getUrl("Agent"), "test=test");
			return true;
		} catch (Exception e) {
			error = "LOGIN_FAILED";
			EUMLog.log(module, "LOGIN_FAILED\"" + Util.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Sends a fresh registration request built from rep.
	 */
	public boolean updateAgentInServer(URLConnector connector, String rep) {
		return updateAgentInServer(connector, rep, true, "");
	}

	/**
	 * With sendReq false, resp is parsed as the reply and nothing is sent; otherwise rep is
	 * extended and posted.
	 */
	public boolean updateAgentInServer(URLConnector connector, String rep, boolean sendReq, String resp) {
		ArrayList nodes = null;
		Hashtable props = null;

		String response = resp;
		try {
			// The browser checks below run on every registration attempt, so each two-minute retry
			// starts new processes.
			if (sendReq) {
				String osName = System.getProperty("os.name");
				if (osName == null) {
					osName = "";
				}
				String osArch = System.getProperty("os.arch");
				if (osArch == null) {
					osArch = "";
				}
				String osVer = System.getProperty("os.version");
				if(osVer == null){
				   osVer = "";
				}
				boolean isWindows =false;

				if(osName !=""){
					isWindows = osName.toLowerCase().contains("windows") ? true :false;
				}

				// The display variable is needed before the browser checks, because
				// checkChromeLaunch passes it to its script on non-Windows hosts.
				checkandGetDisplayVariable(isWindows);
				checkChromeandEdgeLaunch(osName, isWindows);


				// e.g. rep "method=updateagent" becomes
				// "method=updateagent&pollinterval=60000&agentdescription=osname -Linux&" plus the
				// default params and the three browser flags, with isFirefoxSupported fixed at
				// "true".
				rep = rep + "&" + getEncodedKeyValues("pollinterval", "" + pollInterval) + "&"
						+ getEncodedKeyValues("agentdescription", "osname -" + osName) + "&" + getDefaultParams() + "&"
						+ getEncodedKeyValues("isEdgeSupported", Boolean.toString(isEdgeSupported))
						+ "&" + getEncodedKeyValues("isFirefoxSupported", "true")
						+ "&" + getEncodedKeyValues("isChromeSupported", Boolean.toString(isChromeSupported));
				
                  
				connector.setMethod("POST");
				response = connector.send(getUrl("Agent"), rep);
			}
			// An empty reply is a connectivity failure that lets startAgent retry.
			if (response == null || response.length() == 0) {
				Util.setErrorMessage("eum.connectivity.error.message");
				EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response);
				return false;
			} else if (response.equals("INVALID KEY")) {
				EUMLog.log(module, "[AMServerConnection ] [ Invalid API Key ] Agent details not updated in AppManager");
				Util.setErrorMessage("eum.login.error.invalid.key");
				exitProcess = true;
				return false;
			} else if (response.equals("ADDON NOT PRESENT License Error")) {
				Util.setErrorMessage("eum.license.error.message");
				Util.setAPMReachable(false);
				return false;
			} else {
				nodes = XMLParser.parse(response);
				// An empty node list makes get(0) throw, and the catch below reports that as a
				// connectivity failure.
				props = ((Hashtable) ((HashMap) nodes.get(0)).get("properties"));
				// A true result means the reply is an error, so no keys are stored.
				if(handleAgentUpdateInAPMErrors(props, response)) {
					return false;
				}


				// Reached only when the reply holds an AGENTID.
				updateKeysInFileorCache(props);

			}
		} catch (Exception e) {
			Util.setErrorMessage("eum.connectivity.error.message");
			EUMLog.log(module, "ERROR in updating the Agent Details ");
			EUMLog.log(module, "" + Util.getStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * Returns true when registration failed; the checks run in order, so a version-too-high reply
	 * is caught before any ERROR text is looked at.
	 */
	private boolean handleAgentUpdateInAPMErrors(Hashtable props, String response) {
		String errorMessage = "eum.connectivity.error.message";
		try {
			if (props == null) {
				EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] " + response);
				Util.setErrorMessage(errorMessage);
				return true;
			} else if (props.containsKey("UPDATEAGENT") && "AGENTVERSION_HIGHER".equalsIgnoreCase("" + props.get("UPDATEAGENT"))) {
				EUMLog.log(module, "[AMServerConnection ] [ Agent version is higher than APM's compatible version ] Agent version: " + FormatUtil.getProductVersion());
				Util.setErrorMessage("eum.notsupported.higher.version.message");
				exitProcess = true;
				return true;
			} else if (!props.containsKey("AGENTID") && props.containsKey("ERROR") && props.get("ERROR") != null) {
				// Only the agent-count case sets exitProcess; any other error message allows a
				// retry.
				if (((String) props.get("ERROR")).contains("ALLOWED AGENT COUNT EXCEEDED")) {
					errorMessage = "eum.license.limit.exceeded.message";
					Util.setAPMReachable(false);
					exitProcess = true;
				}
				EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] ERROR : " + props.get("ERROR"));
				Util.setErrorMessage(errorMessage);
				return true;
			} else if (!props.containsKey("AGENTID")) {
				EUMLog.log(module, "[AMServerConnection ] [ Problem in UpdateAgent ] ERROR : " + props.get("ERROR"));
				Util.setErrorMessage(errorMessage);
				return true;
			} else if (props.containsKey("SHOWUPDATEAGENTMESSAGE") && "AGENTVERSION_LOWER".equalsIgnoreCase("" + props.get("SHOWUPDATEAGENTMESSAGE"))) {
				EUMLog.log(module, "[AMServerConnection ] [ Agent version is Lower than APM's compatible version ] Agent version: " + FormatUtil.getProductVersion());
				 Util.setAgentLowerVersionMsg("eum.lower.version.message");
			} 
			return false;
		} catch (Exception ex) {
			EUMLog.log(module, "[AMServerConnection] :: handleEUMandAPMMappingErrors() :: Exception in handling errors : Message - " + ex.getMessage());
			EUMLog.log(module, "" + Util.getStackTrace(ex));
			// Any exception in these checks is treated as a failed registration.
			return true;
		}
	
	}
	
	private void updateKeysInFileorCache(Hashtable props) {
		try {
			// The agent ID is stored first, so a later exception in this method does not lose it.
			agentID = "" + props.get("AGENTID");
			METrackerUtil.setAgentId(agentID);
			if (props.containsKey("COLLECTMETRACKDATA")) {
				EUMLog.log("METRACK", "AMServerConnection :: Collect metrack data key found :: Key value :: " + props.get("COLLECTMETRACKDATA"));
				collectMetrackData = Boolean.parseBoolean(props.get("COLLECTMETRACKDATA").toString());
			}
			// KEY and IV go to conf/AppServer.xml under eum.home; useRunTime is written by a
			// separate call with null key and IV.
			if (props.containsKey("KEY")) {
				EUMLog.log(module, "[ AMServerConnection ] :: File encrypt Key found :: Going to write it in the Appserver.xml ");
				        // First  argument is Config file path
						// Second argument is Key
						// Third  argument is IV
				// Fourth argument is RunTime Key which is using for Script run in Invocation Mode or not
				XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml", "" + props.get("KEY"),
						"" + props.get("IV"), null);
			}
			if (props.containsKey("useRunTime")) {
				EUMLog.log(module, "[ AMServerConnection ] :: Global Conf key to run script in invocation mode Found :: Going to write it in Appserver.xml ");
				// First  argument is Config file path
				// Second argument is Key - null
				// Third  argument is IV - null
				// Fourth argument is RunTime Key which is using for Script run in Invocation Mode or not
				XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml",null, 
						null, "" + props.get("useRunTime"));
			}
			if (props.containsKey("APMBUILDNO")) {
				EUMLog.log(module, "[ AMServerConnection ] :: APM Build NO = " + props.get("APMBUILDNO"));				
				EUMLog.log("CONFIG", " APM Version = " + props.get("APMBUILDNO"));
				// A non-numeric APMBUILDNO throws here, and the catch only logs it after the
				// earlier values are already stored.
				Util.setApmBuildNo(Integer.parseInt(props.get("APMBUILDNO").toString()));
			}
		} catch (Exception ex) {
			EUMLog.log(module, "[AMServerConnection] [updateKeysInFileorCache] ERROR in Keys in file.. ");
			EUMLog.log(module, "" + Util.getStackTrace(ex));
		}
	}
	
	private void checkandGetDisplayVariable(boolean isWindows) {
		// ":0" is used only when the script step throws before its output is read; it is then
		// stored below.
		String displayVariable = ":0";
		// Only on non-Windows systems when no display variable is known yet
		if (!isWindows && Constants.getDisplayVariable().isEmpty()) {
			try {
				String path = Constants.UNIX_SHELL_PATH;
				List<String> scriptArgs = new ArrayList<>();
				String eumHome = System.getProperty("eum.home");
				String scriptPath = eumHome + File.separator
						+ "bin" + File.separator
						+ "getDisplayVariable.sh";
				// The script path is given to the shell with "-c", and stderr is merged into the
				// output read back.
				scriptArgs.add("-c");
				scriptArgs.add(scriptPath);
				ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, null, 20);
				pb.setRedirectErrorStream(true);
				pb.setDoNotUseRuntime(true);
				pb.setReadIOStream(true);
				StringBuffer sb = new StringBuffer();
				// When the process fails, the buffer stays empty, so the trimmed value is empty
				// and nothing is stored.
				if(pb.runProcess()){
					sb = pb.getOutputBuff();
				}
				displayVariable = sb.toString().trim();
				EUMLog.log(module, "Response from Script to get display variable :: "
						+ displayVariable);
			} catch (Exception e) {
				EUMLog.log(module, "AMServerConnection :: "
						 + "getDisplayVariable() :: Failed to get display variable :: Exception Notified:: "
						+ e.getMessage());
			}
			// Once a value is stored, Constants.getDisplayVariable is no longer empty and later
			// calls skip the script.
			if(displayVariable != null && (!displayVariable.isEmpty())){
				Constants.setDisplayVariable(displayVariable);
			}
		}
	}
	
	/**
	 * Sets the browser support flags and one driver suggestion; checking for a driver that is
	 * installed happens only on Windows hosts.
	 */
	private void checkChromeandEdgeLaunch(String osName, boolean isWindows) {
		// Check MicrosoftEdge launch using driver
		if (isWindows) {
			EUMLog.log(module, "Checking for EdgeDriver presence at the path: "
					+ Constants.getEdgeDriverPath());
			// The driver check needs a non-empty configured path and an existing file before any
			// launch is tried.
			if ((Constants.getEdgeDriverPath() != null)
					&& (!"".equals(Constants.getEdgeDriverPath()))) {
				File f = new File(Constants.getEdgeDriverPath());
				// Checking EdgeStatus only if driver present
				if((f.exists())
						&& (checkEdgeLaunchUsingDriver())){
					isEdgeSupported = true;
				} 
				else {
					if(!f.exists()){
						EUMLog.log(module, "EdgeDriver not present at the specified path - "
								+ Constants.getEdgeDriverPath());
					} 
				}
			}
		}

		// Check Chrome launch using driver, only if the driver is present
		boolean isChromeInstalled = true;
		EUMLog.log(module, "Checking for ChromeDriver presence at the path: "
				+ Constants.getChromeDriverPath());
		// The isChromeSupported check runs on every OS but needs a configured driver path.
		if ((Constants.getChromeDriverPath() != null)
				&& (!"".equals(Constants.getChromeDriverPath()))) {
			Properties chromeDetails = null;
			File f = new File(Constants.getChromeDriverPath());
			if (f.exists()) {
				chromeDetails = checkChromeLaunch(osName);
				// checkChromeLaunch returns an empty Properties on failure, whose missing status
				// reads as "null" and so is not true.
				if (String.valueOf(true).equalsIgnoreCase(
						String.valueOf(chromeDetails.get("status")))) {
					isChromeSupported = true;
				}
			} else {
				EUMLog.log(module, "ChromeDriver not present at the specified path - "
						+ Constants.getChromeDriverPath());
			}
			// Stays null when the driver file is missing, which leaves isChromeInstalled true.
			if (chromeDetails != null
					&& String.valueOf(false).equalsIgnoreCase(
					String.valueOf(chromeDetails
							.get("isBrowserInstalled")))) {
				isChromeInstalled = false;
				Util.setChromeSuggestion("eum.helpcard.chrome.error.text");
			}
		}

		// To set the Suggestions as Info case in APM UI if the (fetch/launch) method is not supported
		if ((isWindows) && (!isEdgeSupported) && (!isChromeSupported) && isChromeInstalled) {
			// e.g. Windows, neither flag set and the browser installed gives the enable
			// suggestion; Windows with only isChromeSupported set gives the edge suggestion; a
			// non-Windows host with no support but the browser installed gives the chrome
			// suggestion.
			Util.setDriverSuggestion("eum.helpcard.driver.enable.suggestion");
		}		
		else if (isWindows
				&& (!isEdgeSupported)) {
			Util.setDriverSuggestion("eum.helpcard.driver.edge.suggestion");
		} else if ((!isChromeSupported) && isChromeInstalled) {
			Util.setDriverSuggestion("eum.helpcard.driver.chrome.suggestion");
		}
		
	}
	
	/**
	 * This method executes a batch file to check whether Edge can be invoked using the Driver.
	 * @return boolean
	 */
	private boolean checkEdgeLaunchUsingDriver(){
		// If the process or parse throws, this stays empty and the method returns false.
		Properties edgeDetails = new Properties();
		try {
			String path = "cmd.exe";
			List<String> scriptArgs = new ArrayList<String>();
			String batchPath =  Constants.EDGE_TEST_BATCH_PATH;
			// Runs the test batch through cmd.exe with "/c", passing the driver path as its
			// argument.
			scriptArgs.add("/c");
			scriptArgs.add(batchPath);
			scriptArgs.add(Constants.getEdgeDriverPath());
			
			// Command to check if Edge can be invoked using the Driver
			EUMLog.log(module, "Executing the following command to check if Edge browser is invoked using the Driver: "+batchPath);
			ProcessBuilderUtil pb = new ProcessBuilderUtil(
					path, scriptArgs, null, 50);
			pb.setAddWindowsPath(true);
			pb.setRedirectErrorStream(true);
			pb.setDoNotUseRuntime(true);
			pb.setReadIOStream(true);
			// runProcess's result is ignored here, so whatever output was collected is parsed
			// anyway.
			pb.runProcess();
			String[] msgs  = pb.getOutputBuff().toString().split("\n");
			EUMLog.log(module, "Response after executing the command: ");
			edgeDetails = processPbOutput(msgs);
		}
		catch (Exception e) {
			EUMLog.log(module, "Exception while executing command to check if Edge browser is invoked: "+e.getMessage());
			EUMLog.log(module, "Exception while executing command to check if Edge browser is invoked: "+Util.getStackTrace(e));
		}
		if(String.valueOf(true).equalsIgnoreCase(String.valueOf(edgeDetails.get("status")))){
			EUMLog.log(module, "MicrosoftEdge is successfully invoked using the command using WebDriverTestRun.");
			return true;
		}else {
			return false;
		}
	}

	/**
	 * This method executes a script to check whether chrome browser can be
	 * invoked using the Driver
	 * 
	 * @return Properties with the "status" and "isBrowserInstalled" values
	 */
	private Properties checkChromeLaunch(String osName) {
		// Stays empty when the process fails or throws, so callers see no status.
		Properties chromeDetails = new Properties();
		String path = "";
		List<String> scriptArgs = new ArrayList<String>();
		try {

			// Command to check if Chrome can be invoked using the Driver
			if (osName.toLowerCase().contains("windows")) {
				String winCmd = Constants.CHROME_TEST_BATCH_PATH;
				path = ProcessBuilderUtil.DEFAULT_WINDOWS_PATH + "cmd.exe";
				scriptArgs.add("/c");
				scriptArgs.add(winCmd);
				// The driver path is quoted for cmd so spaces in it survive.
				scriptArgs.add("\"" + Constants.getChromeDriverPath() + "\"");
			} else{
				path = Constants.UNIX_SHELL_PATH;
				// The test script is given straight to the shell with the driver path and the
				// display variable as arguments.
				scriptArgs.add(Constants.CHROME_TEST_SCRIPT_PATH);
				scriptArgs.add(Constants.getChromeDriverPath());
				scriptArgs.add(Constants.getDisplayVariable());
			}			

			ProcessBuilderUtil pb = new ProcessBuilderUtil(
					path, scriptArgs, null, 50);
			pb.setStreamType("inputstream");
			pb.setRedirectErrorStream(true);
			pb.setDoNotUseRuntime(true);
			pb.setReadIOStream(true);
			EUMLog.log(module,
					"Executing the following command in " + osName
							+ " to check if Chrome browser is invoked using the Driver: ");
			// Output is parsed only when runProcess reports success; otherwise the error message
			// is logged.
			if (pb.runProcess()) {
				StringBuffer sb = pb.getOutputBuff();
				EUMLog.log(module, "Response after executing the command: ");
				String[] msgs = new String(sb).split("\n");
				chromeDetails = processPbOutput(msgs);
			}else {
				EUMLog.log(module,"Error while executing command to check if Chrome browser is invoked: "
						+ pb.getErrorMsg());
			}
		} catch (Exception e) {
			EUMLog.log(module,
					"Exception while executing command to check if Chrome browser is invoked: "
							+ e.getMessage());
			EUMLog.log(module,
					"Exception while executing command to check if Chrome browser is invoked: "
							+ Util.getStackTrace(e));
		}
		if (String.valueOf(true).equalsIgnoreCase(
				String.valueOf(chromeDetails.get("status")))) {
			EUMLog.log(module,
					"Google Chrome is successfully invoked using the command using WebDriverTestRun.");
		}
		return chromeDetails;

	}

	/**
	 * To process the output from the command execution.
	 * 
	 * @param pbOutput
	 *            Response of command.
	 * @return Properties with "status" (true when the final response code is 7001)
	 *         and "isBrowserInstalled"
	 */
	private Properties processPbOutput(String[] pbOutput) {
		// Scans every output line of a browser test run and derives two flags from them; it also
		// raises update or prerequisite messages in Util as a side effect.
		boolean status = false;
		boolean browserInstalled = true;
		int statusCode = -1;
		for (String line : pbOutput) {
			EUMLog.log(module, line);
			// A null entry ends the scan early.
			if(null == line){
				break;
			}
			if (line.toLowerCase().contains("this version of msedgedriver only supports msedge version")) {
				Util.setShowEdgeUpdateMsg(true);
			}
			else  if(line.toLowerCase().indexOf("this version of chromedriver only supports chrome version")!=-1){
				Util.setShowChromeUpdateMsg(true);
			}
			// The prerequisite message applies only when the services system property is "true"
			// and the session failure is not a driver/browser version mismatch.
			if ((line.indexOf("org.openqa.selenium.SessionNotCreatedException") != -1) && ("true".equals(System.getProperty("services")))
					&& !line.toLowerCase().contains("this version of msedgedriver only supports msedge version")
					&& !line.toLowerCase().contains("this version of microsoft edge webdriver only supports microsoft edge version")
					&& !(line.toLowerCase().indexOf("this version of chromedriver only supports chrome version")!=-1)) {
				Util.setShowServicePrerequisiteMsg(true);
			}
			// Only this text marks the browser as missing; without it browserInstalled stays true.
			if (line.contains("cannot find Chrome binary")) {
				browserInstalled = false;
			} 
			// If several lines carry a final code, the last one wins.
			if (line.startsWith("FINAL_RESPONSE_CODE=")) {
				try{
					// Set first so that a bad value such as "FINAL_RESPONSE_CODE=abc" leaves
					// GENERIC_ERROR rather than an earlier code.
					statusCode = WebDriverTestRun.GENERIC_ERROR;
					statusCode = Integer.parseInt(line.substring("FINAL_RESPONSE_CODE=".length()));
				} catch (Exception e) {
					EUMLog.log(module,"Exception while executing command to check if Chrome browser is invoked: "+ e.getMessage());
					EUMLog.log(module,"Exception while executing command to check if Chrome browser is invoked: "+ Util.getStackTrace(e));
				}
			}
		}
		// With no final code line, statusCode stays -1 and status stays false.
		if (statusCode == WebDriverTestRun.GENERIC_SUCCESS) {
			status = true;
		}
		
		Properties browserProps = new Properties();
		browserProps.put("status", status);
		browserProps.put("isBrowserInstalled", browserInstalled);
		return browserProps;
	}

	public String getUrl(String uri) {
		return "https://" + getProperty("host") + ":" + getProperty("port") + "/" + uri;
	}

	/**
	 * Both threads exist only after startAgent registered successfully; before that there is
	 * nothing to stop but the scheduler.
	 */
	public void stop() {
		// Checking dataThread alone is enough, because scheduleAgentThreads creates both threads
		// together.
		if (dataThread != null) {
			dataThread.shutDown();
			reportThread.shutDown();
		}

		try {
			// Uses the same host/port lookup as scheduleAgentThreads, so it reaches the manager
			// that holds both tasks.
			ObjectHolder.getInstance().getAMScheduleManager(getProperty("host"), getProperty("port")).shutDownAllThreads();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers a shutdown hook with the runtime each time it is called; startAgent calls it once
	 * at its start.
	 */
	public void registerForShutDown() {

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
			}
		});
	}

	/**
	 * Tells the server the agent is stopping, then closes the connector; failures are printed and
	 * not thrown.
	 */
	public void sendShutdownNotification() {
		try {
			EUMLog.log(module, "Sending Request regarding the Shutdown of Agent for " + agentID + " Name : " + agentName);
			// Builds a connector from the current properties when startAgent never created one.
			if (conn == null) {
				HashMap prop = new HashMap();
				prop.putAll(properties);
				conn = new URLConnector(prop, "AGENT","SHUTDOWN");

			}
			// The shutdown flag is set before sending, so the connector handles this last request
			// in shutdown mode.
			conn.shutdown = true;
			conn.send(getUrl("Agent"), "method=shutdownagent&" + getDefaultParams());
			conn.shutDown();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Periodic poll task: each run sends checkforupdate through getDetails with its own connector.
	 * isCompleted always returns false and getStatus always returns 1.
	 */
	public class AMDataThread implements SchedulerInterface, Runnable {
		HashMap config = null;
		URLConnector connector = null;
		Thread t = null;
		long starttime = 0;
		long endTime = 0;

		/**
		 * The connector is built once here and reused by every run.
		 */
		public AMDataThread(HashMap cnf) {
			config = cnf;
			connector = new URLConnector(config, "AGENT", "DATATHREAD");
			EUMLog.log(module, "[ AMDataThread ] [Thread for Connecting AMP ] [ STARTING ] ");
		}

		/**
		 * Reports the current time on each call rather than the stored starttime.
		 */
		public long getStartTime() {
			return System.currentTimeMillis();
		}

		public long getEndTime() {
			return 1000001L;
		}

		public long getTimeout() {
			return 1000 * 100;
		}

		public boolean isCompleted() {

			return false;
		}

		public int getStatus() {
			return 1;
		}

		/**
		 * Closes the connector before interrupting the thread recorded by the last run; any
		 * exception, such as when no run has happened yet, is swallowed.
		 */
		public void shutDown() {
			try {
				EUMLog.log(module, "[ AMDataThread ] [ SHUTDOWN CALLED ]");
				connector.shutDown();
				connector = null;
				t.interrupt();
				t = null;
			} catch (Exception e) {

			}
		}

		public Thread getRunningThread() {
			return t;
		}

		/**
		 * Records its thread first so shutDown can interrupt it.
		 */
		public void run() {
			t = Thread.currentThread();
			Thread.currentThread().setName("AMDataThread");
			starttime = System.currentTimeMillis();
			//report is overridden every time.
			String report = "method=checkforupdate&" + getDefaultParams();
			// Passes true so the METRACKER key is read from a successful reply; the report string
			// is rebuilt on every run, so the latest agentID is sent.
			getDetails(connector, report, true);

			endTime = System.currentTimeMillis();

		}
	}

	/**
	 * Periodic report task with the same structure as AMDataThread, but it sends reports through
	 * startReport.
	 */
	public class AMReportThread implements SchedulerInterface, Runnable {
		HashMap config = null;
		URLConnector connector = null;
		Thread t = null;
		long starttime = 0;
		long endTime = 0;

		public AMReportThread(HashMap cnf) {
			config = cnf;
			connector = new URLConnector(config, "AGENT", "REPORTTHREAD");
			EUMLog.log(module, "[ AMReportThread ] [Thread for Connecting AMP to Update Report ] [ STARTING ] ");
		}

		public long getStartTime() {
			return System.currentTimeMillis();
		}

		public long getEndTime() {
			return 100000L;
		}

		public long getTimeout() {
			return 1000 * 1000000;
		}

		public boolean isCompleted() {

			return false;
		}

		public int getStatus() {
			return 1;
		}

		/**
		 * Same order as AMDataThread.shutDown: close the connector, clear it, then interrupt the
		 * thread.
		 */
		public void shutDown() {
			try {
				EUMLog.log(module, "[ AMReportThread ] [ SHUTDOWN CALLED ] ");
				connector.shutDown();
				connector = null;
				t.interrupt();
				t = null;
			} catch (Exception e) {

			}
		}

		public Thread getRunningThread() {
			return t;
		}

		public void run() {
			t = Thread.currentThread();
			Thread.currentThread().setName("AMReportThread");
			starttime = System.currentTimeMillis();
			// A connector cleared by shutDown is rebuilt here from the saved config, so a run
			// after shutDown still has a connector.
			if (connector == null) {
				connector = new URLConnector(config, "AGENT", "REPORTTHREAD");

			}

			// Sends at most one report batch and its single possible resend per run.
			startReport(connector, config);

			endTime = System.currentTimeMillis();

		}
	}


}
