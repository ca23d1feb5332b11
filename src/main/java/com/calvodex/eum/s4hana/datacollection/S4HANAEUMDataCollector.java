/*
 * Collects health and activity data from an SAP S/4HANA application server through RfcSoapClient
 * calls, and returns it as an XML document. The document's DC root carries scalar attributes and
 * TABULAR child tables. startDatacollection first runs CheckAuthentication, which copies the
 * connection settings into instance fields and makes stateless RFC_SYSTEM_INFO and CVERS calls to
 * reject SAP ECC targets. It then opens one stateful session, runs every collector in a fixed
 * order, and closes the session in a finally block. The collectors share the doc and rootNode
 * fields and one CcmsTreeCache, and each catches its own exceptions, so a failing area only leaves
 * its own attributes or table missing. fetchJobHistory and fetchJobTrace are separate entry points
 * that reload the settings through initRequest and open their own XAL and XBP session.
 */
package com.calvodex.eum.s4hana.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instance fields hold the connection settings and the output document; each entry point
 * overwrites the settings first, and the collectors that follow read them. The only static mutable
 * state is the alert-ID map, which is keyed by resource ID so it outlives any one instance.
 */
public class S4HANAEUMDataCollector implements DataCollectorInterface {
	/**
	 * These defaults hold only until CheckAuthentication or initRequest overwrites them from the
	 * request properties. port also feeds the system number in collectUpdatePerformance, where the
	 * default 44300 gives 44300 % 100 = 0, printed as "00".
	 */
	private String resourceId = "";
	private String hostName = "";
	private int port = 44300;
	/**
	 * Stays "-" until collectSystemInfo reads RFCSYSID. It is then used as SYSTEM_ID and inside
	 * the MTE context name, which is why collectSystemInfo must run before
	 * collectUpdatePerformance.
	 */
	private String systemId = "-";
	private String sapClient = "100";
	private String username = "";
	private String password = "";
	private int timeoutMs = 30000;
	private boolean useSSL = true;
	/**
	 * Sent as LAST_X_MINUTES in the alert request. Only CheckAuthentication changes it, so the ad
	 * hoc job entry points never reset it.
	 */
	private int alertLookbackMinutes = 1440;

	/**
	 * The "DCComponents" entry of the request, read by isDcComponentEnabled. When it is null,
	 * every optional collector runs.
	 */
	private Properties dcComponents;

	/**
	 * Built once by createDocument in the constructor. Every collector writes attributes and
	 * appends TABULAR children to rootNode, and both entry-point returns hand doc to
	 * Util.getReponseInMap.
	 */
	private Document doc;
	private Element rootNode;
	private DocumentBuilder docBuilder;

	/**
	 * Passed unchanged to Util.getReponseInMap together with the document on every return path of
	 * startDatacollection.
	 */
	private final HashMap<String, String> nodeMap = new HashMap<String, String>();
	
	public S4HANAEUMDataCollector() {
		try {
			// createDocument logs its own failures, so a failure here leaves doc and rootNode
			// null. Later writes to rootNode then throw, and the callers' catch blocks absorb the
			// exception.
			createDocument();
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: <init> :: Error: " + e.getMessage());
		}
	}
	
	/**
	 * Entry point for one collection cycle. Availability is "1" when authentication or session
	 * setup fails, and "0" when every collector returns. The session is closed even when a
	 * collector throws, and the same document is returned on every path.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		long start = System.currentTimeMillis();
		// resourceid is read here for logging and is read again by CheckAuthentication.
		// DCComponents must be a Properties object or null, or the cast throws and the outer catch
		// returns the empty document.
		resourceId = (String) props.get("resourceid");
		dcComponents = (Properties) props.get("DCComponents");
		EUMLog.log("INFO", "S4HANAEUMDataCollector :: startDatacollection() :: RESOURCEID: " + resourceId + " :: Started");

		try {
			// The request Hashtable must really be a Properties instance. Otherwise the cast
			// raises ClassCastException, which the Throwable catch logs before the bare document
			// is returned.
			Properties properties = CheckAuthentication((Properties) props);

			// On failure the root is marked unavailable ("1") and unhealthy, and the
			// CheckAuthentication error text goes into both the script and custom error
			// attributes. script_responsetime falls back to "0" when the check threw before timing
			// the call.
			if (!("passed").equalsIgnoreCase(properties.getProperty("authentication"))) {
				String errorMsg = properties.getProperty("error", "");
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_message", errorMsg);
				rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime", "0"));
				rootNode.setAttribute("custom_dc_error_message", errorMsg);
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("script_health", "1");
				return Util.getReponseInMap(doc, nodeMap);
			}

			// A fresh client is built from the fields that CheckAuthentication just filled. The
			// session wraps it, and every call made through callInSession then shares that
			// server-side session.
			RfcSoapClient rfcClient = new RfcSoapClient(hostName, port, sapClient, username, password, timeoutMs);
			rfcClient.setResourceId(resourceId);
			rfcClient.setUseSSL(useSSL);
			RfcSoapSession session = new RfcSoapSession(rfcClient, username, resourceId);

			// openXalWithRetry is given 5 attempts. The same 5 is passed as the message argument,
			// so the two must be changed together.
			if (!session.openXalWithRetry(5)) {
				String errorMsg = FormatUtil.getString(
						"am.s4hana.error.sessionEstablishFailed",
						new String[]{String.valueOf(5)});
				EUMLog.log("S4HANAEUMDataCollector :: startDatacollection() :: RESOURCEID: " + resourceId
						+ " :: could not establish XAL session after 5 attempts");
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_message", errorMsg);
				rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime", "0"));
				rootNode.setAttribute("script_health", "1");
				return Util.getReponseInMap(doc, nodeMap);
			}

			try {
				// One tree cache is shared by all CCMS collectors and by collectAlerts, so the
				// monitor trees are read through a single object for the whole cycle.
				CcmsTreeCache tree = new CcmsTreeCache(session, resourceId);

				// collectSystemInfo has to come first because it sets systemId, which
				// collectUpdatePerformance puts into its MTE context name. If it fails, systemId
				// keeps "-" or the value from an earlier run on this instance.
				collectSystemInfo(session);
				collectUpdatePerformance(session);
				// Each call maps one CCMS monitor's counters onto root attributes through the
				// [attribute, counter] pairs in S4HANAConstants. Missing counters become "N.D".
				collectCcmsGroup(tree, "Background Processing", S4HANAConstants.BACKGROUND_CCMS_PAIRS);
				collectCcmsGroup(tree, "Buffers", S4HANAConstants.BUFFER_CCMS_PAIRS);
				collectDialogCcms(tree);
				collectCcmsGroup(tree, "Enqueue", S4HANAConstants.ENQUEUE_CCMS_PAIRS);
				collectCcmsGroup(tree, "Performance Overview", S4HANAConstants.PERFORMANCE_CCMS_PAIRS);
				collectOsCcms(tree);
				collectSyslogCcms(tree);
				collectCcmsGroup(tree, "Spool System", S4HANAConstants.SPOOL_CCMS_PAIRS);
				collectBufferTable(tree);
				// From here on, the collectors use RFC calls or table reads instead of the CCMS
				// tree, and each is skipped when its DCComponents flag is Boolean false.
				collectLockEntries(session);
				collectQueueData(session);
				collectQueueScheduler(session);
				collectAlerts(session, tree);
				collectWorkProcesses(session);
				collectProcessChains(session);

				collectTRFCData(session);
				collectIdocData(session);
				collectWorkflowData(session);
				collectBackgroundJobs(session);

				// No collector computes this attribute, so it is written as "N.D" on every run
				// that reaches this point.
				rootNode.setAttribute("AbapErrorInUpdate", "N.D");

				rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime", "0"));
				// Success is recorded once every collector has returned. Because each collector
				// swallows its own errors, a run counts as available even if some tables or
				// attributes are missing.
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_message", "am.datacollection.success");
			} finally {
				// Runs whether the collectors return or throw, so the XAL session is released
				// before the outer catch handles any error.
				session.closeXal();
			}
		} catch (Throwable ex) {
			// Throwable is caught so the method still returns the document. Attributes written
			// before the failure remain, and script_availability is absent if the failure came
			// before the branches above set it.
			EUMLog.log("S4HANAEUMDataCollector :: startDatacollection() :: Exception: " + ex.getMessage());
		}

		EUMLog.log("INFO", "S4HANAEUMDataCollector :: startDatacollection() :: RESOURCEID: " + resourceId
				+ " :: TotalTime: " + (System.currentTimeMillis() - start) + "ms");
		return Util.getReponseInMap(doc, nodeMap);
	}

	/**
	 * Only an explicit Boolean value can switch a component off. A missing key, a null map, a
	 * String such as "false", or any lookup error all count as enabled.
	 */
	private boolean isDcComponentEnabled(String name) {
		try {
			if (dcComponents == null) {
				return true;
			}
			Object value = dcComponents.get(name);
			// Properties.get returns the raw stored object. The Boolean has to have been put into
			// the map directly; text values loaded from a properties file never match here.
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			return true;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: isDcComponentEnabled() :: RESOURCEID: " + resourceId
					+ " :: name=" + name + " :: Error: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Loads the connection fields from props and probes the server with a stateless
	 * RFC_SYSTEM_INFO call. It returns Properties with "authentication" set to "passed" or
	 * "failed", "error" holding a localised message (empty on success), and script_responsetime
	 * once the probe call has finished.
	 */
	public Properties CheckAuthentication(Properties props) {
		EUMLog.log("INFO", "S4HANAEUMDataCollector :: CheckAuthentication() :: ENTRY");
		Properties result = new Properties();
		String authentication = "failed";
		String availmess = "";

		try {
			resourceId = props.getProperty("resourceid", "");
			hostName = props.getProperty("host", "");
			// A non-numeric port or timeout throws into the catch below. Fields after that line
			// keep their previous values, and getReadableErrorMessage turns the
			// NumberFormatException text into the error, usually unchanged because it matches none
			// of its patterns.
			port = Integer.parseInt(props.getProperty("port", String.valueOf(44300)));
			sapClient = props.getProperty("client", "100");
			username = props.getProperty("username", "");
			password = props.getProperty("password", "");
			timeoutMs = Integer.parseInt(props.getProperty("timeout", String.valueOf(30000)));
			// SSL is switched off only by the exact text "false", in any case. A missing or any
			// other value keeps it on.
			useSSL = !"false".equalsIgnoreCase(props.getProperty("SSL"));
			if (!useSSL) {
				EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
						+ " :: SSL disabled — credentials will be sent unencrypted over HTTP");
			}
			alertLookbackMinutes = Integer.parseInt(props.getProperty("alertLookbackMinutes", String.valueOf(1440)));
			// The process-chain row limit and day filter are set only here, so the ad hoc entry
			// points inherit whatever the last collection left.
			maxProcessChainsDisplayed = Integer.parseInt(props.getProperty("maxProcessChainsDisplayed", String.valueOf(50)));
			processChainsFilterDays = Integer.parseInt(props.getProperty("processChainsFilterDays", "0"));

			// The timer covers client construction and the single RFC_SYSTEM_INFO call only, not
			// the CVERS probe that follows.
			long callStart = System.currentTimeMillis();
			RfcSoapClient rfcClient = new RfcSoapClient(hostName, port, sapClient, username, password, timeoutMs);
			rfcClient.setResourceId(resourceId);
			rfcClient.setUseSSL(useSSL);
			RfcSoapClient.RfcSoapResponse rfcResp = rfcClient.call("RFC_SYSTEM_INFO", "");
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
					+ " :: RFC_SYSTEM_INFO on " + hostName + ":" + port + " :: httpCode=" + rfcResp.httpCode);
			result.setProperty("script_responsetime", String.valueOf(System.currentTimeMillis() - callStart));

			// The outcome is chosen by checking these in order: a successful HTTP response and RFC
			// result, then 401/403, then -1 for a transport failure, then any other status. Each
			// branch sets a different localised message key.
			if (rfcResp.isHttpOk() && RfcSoapResponseParser.isSuccess(rfcResp.body)) {
				// Only an SAP ECC result is rejected. "Unknown", which is also returned when the
				// CVERS read fails, still lets authentication pass.
				String systemType = detectSystemTypeStateless(rfcClient);
				if ("SAP ECC".equals(systemType)) {
					availmess = FormatUtil.getString("am.s4hana.error.notS4Hana");
					EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
							+ " :: Rejected :: target system is SAP ECC, not S/4HANA");
				} else {
					authentication = "passed";
					EUMLog.log("INFO", "S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
							+ " :: Passed for " + hostName + " :: SystemType=" + systemType);
				}
			} else if (rfcResp.httpCode == 401 || rfcResp.httpCode == 403) {
				availmess = FormatUtil.getString("am.s4hana.error.authenticationFailed");
				EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
						+ " :: Auth failed :: Code: " + rfcResp.httpCode);
			} else if (rfcResp.httpCode == -1) {
				availmess = FormatUtil.getString("am.s4hana.error.connectionRefused");
				EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
						+ " :: Connection failed (transport error)");
			} else {
				availmess = FormatUtil.getString("am.s4hana.error.serviceUnavailable");
				EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId
						+ " :: Unexpected code: " + rfcResp.httpCode);
			}
		} catch (Exception e) {
			// Exceptions such as a failed port parse or a client error are turned into a
			// user-facing message by matching substrings of their text.
			availmess = getReadableErrorMessage(e);
			EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: RESOURCEID: " + resourceId + " :: Exception: " + e.getMessage());
		}

		EUMLog.log("S4HANAEUMDataCollector :: CheckAuthentication() :: EXIT :: authentication=" + authentication + " error=" + availmess);
		// authentication stays "failed" unless the S/4HANA branch set it, so any exception or
		// non-OK response yields "failed" with a non-empty error in the common cases.
		result.setProperty("authentication", authentication);
		result.setProperty("error", availmess);
		return result;
	}

	/**
	 * For each [attribute, counter] pair, it looks up the current value of that counter under
	 * monitorName and writes it, or "N.D" when the cache returns null. Missing counter names are
	 * gathered into one log line per monitor rather than one per counter.
	 */
	private void collectCcmsGroup(CcmsTreeCache tree, String monitorName, String[][] pairs) {
		try {
			StringBuilder missing = new StringBuilder();
			for (String[] pair : pairs) {
				String attrName = pair[0];
				String counter = pair[1];
				String value = tree.getPerfCurVal(monitorName, counter);
				rootNode.setAttribute(attrName, value != null ? value : "N.D");
				if (value == null) missing.append(counter).append(",");
			}
			if (missing.length() > 0) {
				EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectCcmsGroup() :: RESOURCEID: " + resourceId
						+ " :: monitor=" + monitorName + " :: N.D. counters=[" + missing + "]");
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectCcmsGroup() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * The overview counters come from the shared group helper. The per-server counters are matched
	 * against the configured hostName, so a server listed under a different name gives "N.D" for
	 * every per-server attribute.
	 */
	private void collectDialogCcms(CcmsTreeCache tree) {
		try {
			collectCcmsGroup(tree, "Dialog Overview", S4HANAConstants.DIALOG_OVERVIEW_CCMS_PAIRS);

			for (String[] pair : S4HANAConstants.DIALOG_PER_SERVER_CCMS_PAIRS) {
				Map<String, String> row = tree.findCounterForHost(
						"Dialog per Application Server", pair[1], hostName);
				// When no row matches the host, the value fetch is skipped entirely and the
				// attribute becomes "N.D".
				String value = (row != null) ? tree.fetchValueForRow(row) : null;
				rootNode.setAttribute(pair[0], value != null ? value : "N.D");
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectDialogCcms() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Averages every "Percentage_Used" counter under the Operating System monitor into
	 * DiskUtilization with one decimal. For example, values 40, 60 and an unreadable one give (40
	 * + 60) / 2 = "50.0", and no positive value at all gives "N.D".
	 */
	private void collectOsCcms(CcmsTreeCache tree) {
		try {
			List<Map<String, String>> rows = tree.findAllCounters(
					"Operating System", "Percentage_Used");
			double total = 0;
			int count = 0;
			for (Map<String, String> row : rows) {
				String value = tree.fetchValueForRow(row);
				double pct = parseDoubleSafe(value);
				// parseDoubleSafe returns 0 both for a real zero and for a value it cannot parse,
				// so both are left out of the average and the count.
				if (pct > 0) {
					total += pct;
					count++;
				}
			}
			rootNode.setAttribute("DiskUtilization",
					count > 0 ? String.format("%.1f", total / count) : "N.D");
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectOsCcms() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Reads the single SyslogFreq counter from the Syslog monitor. When the cache has no value, it
	 * writes "N.D".
	 */
	private void collectSyslogCcms(CcmsTreeCache tree) {
		try {
			String value = tree.getPerfCurVal("Syslog", "SyslogFreq");
			rootNode.setAttribute("SyslogFreq", value != null ? value : "N.D");
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectSyslogCcms() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * The field keys of the first Swap row are logged once per instance; the flag stops this
	 * repeating on later cycles.
	 */
	private boolean loggedBufferFieldSample = false;
	private static final String READ_TABLE_DELIMITER = "|";

    /**
     * Builds the BufferInfo table from the Buffers monitor. Swap rows decide which buffers appear,
     * and HitRatio, SpaceUsed and DirectoryUsed are joined to them by OBJECTNAME through three
     * lookup maps. The same maps also fill flat <type>HitRatio, <type>SpaceUsed and
     * <type>DirectoryUsed attributes for each name in BUFFER_TYPE_NAMES.
     */
    private void collectBufferTable(CcmsTreeCache tree)
    {
        try
        {
            List<Map<String, String>> swapRows  = tree.findAllCounters("Buffers", "Swap");
            Element                   tabularNode = createTabularNode("BufferInfo", S4HANAConstants.BUFFER_COLUMNS);

            // The sample is logged only when a row exists, so a cycle with no Swap rows leaves the
            // flag unset for a later cycle.
            if (!swapRows.isEmpty() && !loggedBufferFieldSample)
            {
                loggedBufferFieldSample = true;
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBufferTable() :: RESOURCEID: " + resourceId
                        + " :: Buffers/Swap row field keys=" + swapRows.get(0).keySet()
                        + " :: sample row=" + swapRows.get(0));
            }

            // Each map costs its own findAllCounters pass plus one value fetch per row, so
            // building the table needs three extra passes over the Buffers monitor.
            Map<String, String> hitRatioByBuffer     = indexByObjectName(tree, "HitRatio");
            Map<String, String> spaceUsedByBuffer    = indexByObjectName(tree, "SpaceUsed");
            Map<String, String> directoryUsedByBuffer = indexByObjectName(tree, "DirectoryUsed");

            // Flat attributes use "N.D" when a buffer type has no counter, while the table rows
            // below use "0" for the same gap. Consumers of the two forms see different
            // placeholders.
            for (String bufferType : S4HANAConstants.BUFFER_TYPE_NAMES)
            {
                rootNode.setAttribute(bufferType + "HitRatio", hitRatioByBuffer.getOrDefault(bufferType, "N.D"));
                rootNode.setAttribute(bufferType + "SpaceUsed", spaceUsedByBuffer.getOrDefault(bufferType, "N.D"));
                rootNode.setAttribute(bufferType + "DirectoryUsed", directoryUsedByBuffer.getOrDefault(bufferType, "N.D"));
            }

            int rows = 0;
            // Only buffers that have a Swap counter get a table row, so a buffer reporting
            // HitRatio but no Swap shows up in the flat attributes and not in the table.
            for (Map<String, String> swapRow : swapRows)
            {
                String bufferName  = swapRow.getOrDefault("OBJECTNAME", "-");
                String swap        = tree.fetchValueForRow(swapRow);
                String hitRatio     = hitRatioByBuffer.get(bufferName);
                String spaceUsed    = spaceUsedByBuffer.get(bufferName);
                String directoryUsed = directoryUsedByBuffer.get(bufferName);
                appendTableRow(tabularNode, new String[]{
                    bufferName,
                    swap        != null ? swap        : "0",
                    hitRatio     != null ? hitRatio     : "0",
                    spaceUsed    != null ? spaceUsed    : "0",
                    directoryUsed != null ? directoryUsed : "0"
                });
                rows++;
            }

            rootNode.appendChild(tabularNode);
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBufferTable() :: RESOURCEID: " + resourceId
                    + " :: rows=" + rows);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectBufferTable() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

    /**
     * Maps OBJECTNAME to the fetched value for every counter with this short name under Buffers.
     * Rows without OBJECTNAME share the key "-", and for duplicate names the last row read wins.
     * Any failure gives an empty map, so every lookup then falls back to its default.
     */
    private Map<String, String> indexByObjectName(CcmsTreeCache tree, String counterShortName)
    {
        try
        {
            Map<String, String> byBufferName = new HashMap<>();

            for (Map<String, String> row : tree.findAllCounters("Buffers", counterShortName))
            {
                byBufferName.put(row.getOrDefault("OBJECTNAME", "-"), tree.fetchValueForRow(row));
            }

            return byBufferName;

        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: indexByObjectName() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());

            return new HashMap<>();
        }
    }
    /**
     * Reads the lock table with ENQUE_READ for the configured client and every user ("*"). It
     * writes one LockEntries row per lock, mode totals as root attributes, and a LockedUsers table
     * with per-user counts in first-seen user order.
     */
    private void collectLockEntries(RfcSoapSession session) {
        try {
            if (!isDcComponentEnabled("LockEntries")) {
                return;
            }
            // The client is escaped before being placed inside GCLIENT. The user filter is the
            // fixed wildcard.
            String body = "<GCLIENT>" + escape(sapClient) + "</GCLIENT><GUNAME>*</GUNAME>";
            RfcSoapClient.RfcSoapResponse resp = session.callInSession("ENQUE_READ", body);

            Element tabularNode = createTabularNode("LockEntries", S4HANAConstants.LOCK_COLUMNS);

            // Three checks must pass: HTTP OK, no session error, and RFC success. Any failure
            // takes the else branch, which still appends the empty table and zero counts so the
            // output shape stays the same.
            if(resp.isHttpOk() && !RfcSoapResponseParser.isSessionError(resp.body) && RfcSoapResponseParser.isSuccess(resp.body))
            {
                List<Map<String, String>> rows      = RfcSoapResponseParser.parseItems(resp.body, "ENQ");
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectLockEntries() :: RESOURCEID: " + resourceId
                        + " :: Rows: " + rows.size());
                int exclusive = 0, shared = 0, nonCum = 0, optimistic = 0;
                // per-user counts: [shared, optimistic, exclusive, non-cumulative, total]
                Map<String, int[]> perUser = new LinkedHashMap<>();
                for (Map<String, String> row : rows)
                {
                    String mode = row.getOrDefault("GMODE", "");
                    String user = row.getOrDefault("GUNAME", "-");
                    int bucket;
                    // Modes X, S and E have their own buckets. Any other GMODE, including an empty
                    // one, is counted as optimistic.
                    if ("X".equals(mode))
                    {
                        nonCum++; bucket = 3;
                    }
                    else if ("S".equals(mode))
                    {
                        shared++; bucket = 0;
                    }
                    else if ("E".equals(mode))
                    {
                        exclusive++; bucket = 2;
                    }
                    else
                    {
                        optimistic++; bucket = 1;
                    }
                    // The array is created on first sight of a user, and the LinkedHashMap keeps
                    // that order for the LockedUsers table. A user holding locks in modes E, E and
                    // S ends as [1, 0, 2, 0, 3].
                    int[] userCounts = perUser.computeIfAbsent(user, k -> new int[5]);
                    userCounts[bucket]++;
                    userCounts[4]++;
                    // Dashes and colons are stripped from the date and time so ISO-style values
                    // turn into the compact eight- and six-digit forms that formatSapRawDateTime
                    // accepts; compact values pass through unchanged.
                    appendTableRow(tabularNode, new String[]{
                            user,
                            mode,
                            row.getOrDefault("GNAME", "-"),
                            row.getOrDefault("GARG", "-"),
                            row.getOrDefault("GTCODE", "-"),
                            row.getOrDefault("GTHOST", "-"),
                            formatSapRawDateTime(row.getOrDefault("GTDATE", "").replace("-", ""), row.getOrDefault("GTTIME", "").replace(":", ""))
                    });
                }
                // The total is the number of parsed rows, which equals the sum of the four mode
                // counts because each row falls into exactly one bucket.
                setLockCounts(exclusive, shared, nonCum, optimistic, rows.size());
                rootNode.appendChild(tabularNode);
                Element lockedUsersNode = createTabularNode("LockedUsers", S4HANAConstants.LOCKED_USER_COLUMNS);
                for (Map.Entry<String, int[]> entry : perUser.entrySet())
                {
                    int[] c = entry.getValue();

                    appendTableRow(lockedUsersNode, new String[]{
                            entry.getKey(),
                            String.valueOf(c[0]),
                            String.valueOf(c[1]),
                            String.valueOf(c[2]),
                            String.valueOf(c[3]),
                            String.valueOf(c[4])
                    });
                }
                rootNode.appendChild(lockedUsersNode);
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectLockEntries() :: RESOURCEID: " + resourceId
                        + " :: LockedUsers rows=" + perUser.size());
            }
            else
            {
                // No LockedUsers table is added on this path, only the header-only LockEntries
                // table and zero counts.
                EUMLog.log("S4HANAEUMDataCollector :: collectLockEntries() :: RESOURCEID: " + resourceId
                        + " :: FAILED :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                setLockCounts(0, 0, 0, 0, 0);
                rootNode.appendChild(tabularNode);
            }
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectLockEntries() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Writes the five lock counters as strings. It is called with real counts on success and with
	 * zeros on failure.
	 */
	private void setLockCounts(int exclusive, int shared, int nonCum, int optimistic, int total) {
		try {
			rootNode.setAttribute("ExclusiveLockCount", String.valueOf(exclusive));
			rootNode.setAttribute("SharedLockCount", String.valueOf(shared));
			rootNode.setAttribute("NonCumulativeLockCount", String.valueOf(nonCum));
			rootNode.setAttribute("OptimisticLockCount", String.valueOf(optimistic));
			rootNode.setAttribute("TotalLockCount", String.valueOf(total));
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: setLockCounts() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Outbound rows from TRFCQOUT come first and inbound rows from TRFCQIN second, all in one
	 * QueueData table. A failed read on either side just adds no rows for that side.
	 */
	private void collectQueueData(RfcSoapSession session) {
		try {
			if (!isDcComponentEnabled("QueueData")) return;
			Element tabularNode = createTabularNode("QueueData", S4HANAConstants.QUEUE_COLUMNS);
			appendQueueRows(session, "TRFCQOUT", "Outbound", tabularNode);
			appendQueueRows(session, "TRFCQIN", "Inbound", tabularNode);
			rootNode.appendChild(tabularNode);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectQueueData() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Reads the whole table (row limit 0) with the TRFCQ_FIELDS columns and appends one row per
	 * entry, tagged with the given direction.
	 */
	private void appendQueueRows(RfcSoapSession session, String tableName, String direction,
			Element tabularNode) {
		try {
			List<Map<String, String>> rows = readSapTable(session, tableName, S4HANAConstants.TRFCQ_FIELDS, 0);
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: appendQueueRows() :: RESOURCEID: " + resourceId
					+ " :: table=" + tableName + " :: rows=" + rows.size());
			for (Map<String, String> row : rows) {
				// The client column always shows the configured sapClient, not a value read from
				// the row.
				appendTableRow(tabularNode, new String[]{
						row.getOrDefault("QNAME", "-"),
						direction,
						row.getOrDefault("DEST", "-"),
						row.getOrDefault("QSTATE", "-"),
						sapClient,
						row.getOrDefault("ERRMESS", "-")
				});
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: appendQueueRows() :: RESOURCEID: " + resourceId
					+ " :: table=" + tableName + " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Combines outbound destination settings from QSENDDEST and inbound queue settings from
	 * QIWKTAB in one QueueScheduler table. The row counts returned by both helpers are summed only
	 * for the log line.
	 */
	private void collectQueueScheduler(RfcSoapSession session) {
		try {
			if (!isDcComponentEnabled("QueueScheduler")) return;
			Element tabularNode = createTabularNode("QueueScheduler", S4HANAConstants.QUEUE_SCHEDULER_COLUMNS);
			int rows = 0;
			rows += appendSchedulerRows(session, "QSENDDEST",
					S4HANAConstants.QSENDDEST_FIELDS, "DEST", "Outbound", tabularNode);
			rows += appendSchedulerRows(session, "QIWKTAB",
					S4HANAConstants.QIWKTAB_FIELDS, "QNAME", "Inbound", tabularNode);
			rootNode.appendChild(tabularNode);
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectQueueScheduler() :: RESOURCEID: " + resourceId
					+ " :: rows=" + rows);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectQueueScheduler() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Appends one row per table entry and returns how many rows it added, or 0 on error. nameField
	 * picks the column that names the entry, which is DEST for QSENDDEST and QNAME for QIWKTAB.
	 */
	private int appendSchedulerRows(RfcSoapSession session, String tableName, String[] fields,
			String nameField, String direction, Element tabularNode) {
		try {
			int count = 0;
			for (Map<String, String> row : readSapTable(session, tableName, fields, 0)) {
				String name = row.getOrDefault(nameField, "");
				// Entries with an empty name are skipped and not counted, because they would give
				// a row ID with nothing after the client.
				if (name.isEmpty()) continue;
				String client = row.getOrDefault("MANDT", "-");
				String wkstate = row.getOrDefault("WKSTATE", "");
				if ("A".equals(wkstate)) {
					wkstate = "ACTIVE";
				} else if ("I".equals(wkstate)) {
					wkstate = "INACTIVE";
				}
				// MAXCONN is preferred, with MAX_CONN as the fallback, so either spelling in the
				// configured field list fills the same column.
				String maxconn = row.getOrDefault("MAXCONN", row.getOrDefault("MAX_CONN", ""));
				String maxtime = row.getOrDefault("MAXTIME", "");
				// The row ID joins direction, client and name. Outbound entry D in client 100
				// becomes "Outbound_100_D", which keeps the same name apart across directions and
				// clients.
				appendTableRow(tabularNode, new String[]{
						direction + "_" + client + "_" + name,
						direction,
						name,
						client,
						wkstate.isEmpty() ? "-" : wkstate,
						maxconn.isEmpty() ? "-" : maxconn,
						maxtime.isEmpty() ? "-" : maxtime,
						formatSapRawDateTime(row.getOrDefault("DATUM", ""), row.getOrDefault("UZEIT", ""))
				});
				count++;
			}
			return count;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: appendSchedulerRows() :: RESOURCEID: " + resourceId
					+ " :: table=" + tableName + " :: Error: " + e.getMessage());
			return 0;
		}
	}

	
	/**
	 * The delimiter is quoted because a bare "|" regex matches the empty string and would split a
	 * row between every character.
	 */
	private static final Pattern READ_TABLE_SPLIT_PATTERN = Pattern.compile(Pattern.quote(READ_TABLE_DELIMITER));

	/**
	 * Convenience overload for a read with no WHERE condition. Callers here pass a row limit of 0
	 * or 50, and any failure becomes an empty list.
	 */
	private List<Map<String, String>> readSapTable(RfcSoapSession session, String tableName,
			String[] fields, int rowLimit) {
		try {
			return readSapTable(session, tableName, fields, rowLimit, "");
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: readSapTable() :: RESOURCEID: " + resourceId
					+ " :: table=" + tableName + " :: Error: " + e.getMessage());
			return new ArrayList<Map<String, String>>();
		}
	}

	/**
	 * Runs RFC_READ_TABLE on tableName for the given fields and splits each returned WA line on
	 * "|" into a map keyed by field name. Failures, session errors and parse errors all give an
	 * empty or partial list, never null.
	 */
	private List<Map<String, String>> readSapTable(RfcSoapSession session, String tableName,
			String[] fields, int rowLimit, String condition) {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		try {
			StringBuilder fieldsXml = new StringBuilder("<FIELDS>");
			for (String f : fields) {
				fieldsXml.append("<item><FIELDNAME>").append(f).append("</FIELDNAME></item>");
			}
			fieldsXml.append("</FIELDS>");

			// The condition becomes one OPTIONS line and is XML-escaped. An empty condition sends
			// an empty TEXT element.
			String body = "<QUERY_TABLE>" + tableName + "</QUERY_TABLE>"
					+ "<DELIMITER>" + READ_TABLE_DELIMITER + "</DELIMITER>"
					+ "<ROWCOUNT>" + rowLimit + "</ROWCOUNT>"
					+ fieldsXml + "<OPTIONS><item>"
					+ "<TEXT>" + escape(condition) + "</TEXT></item></OPTIONS><DATA></DATA>";

			RfcSoapClient.RfcSoapResponse resp = session.callInSession("RFC_READ_TABLE", body);

			// HTTP status, session state and RFC result are checked in that order. Any failure
			// gives the empty list and a log line that holds the body length, not the body itself.
			if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
                            || !RfcSoapResponseParser.isSuccess(resp.body))
            {
                String raw       = (resp.body != null) ? resp.body : "";
                EUMLog.log("S4HANAEUMDataCollector :: readSapTable() :: RESOURCEID: " + resourceId + " :: table=" + tableName
                                 + " :: FAILED :: httpCode=" + resp.httpCode
                                 + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body)
                                 + " :: raw body length=" + raw.length() + " chars");
                return records;
            }

            // A successful call can still return no DATA items, which is logged separately so an
            // empty table can be told apart from a failed call.
            List<Map<String, String>> dataRows = RfcSoapResponseParser.parseItems(resp.body, "DATA");

            if (dataRows.isEmpty())
            {
                String raw = (resp.body != null) ? resp.body : "";
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: readSapTable() :: RESOURCEID: " + resourceId + " :: table=" + tableName
                                 + " :: SUCCESS but 0 DATA rows :: RETURN=" + RfcSoapResponseParser.getReturnMessage(resp.body)
                                 + " :: raw body length=" + raw.length() + " chars");
            }

            boolean loggedSample = false;
			for (Map<String, String> rawRow : dataRows) {
				String wa = rawRow.getOrDefault("WA", "");
                // The limit of -1 keeps trailing empty strings, so "a||" splits into three parts
                // and empty last columns still line up with their field names.
                String[] parts = READ_TABLE_SPLIT_PATTERN.split(wa, -1);

                if (!loggedSample)
                {
                    EUMLog.log("INFO", "S4HANAEUMDataCollector :: readSapTable() :: RESOURCEID: " + resourceId + " :: table=" + tableName
                                     + " :: fields=" + fields.length
                                     + " :: sample WA=[" + wa + "] :: splitInto=" + parts.length + " parts");
                    loggedSample = true;
                }

                Map<String, String> record = new HashMap<>();

                // Values are matched to fields by position and trimmed. With fields [A, B, C] and
                // WA "x | y", the record holds A="x" and B="y", and C is absent, so callers'
                // getOrDefault values apply.
                for (int i = 0; i < fields.length && i < parts.length; i++)
                {
                    record.put(fields[i], parts[i].trim());
                }

                records.add(record);
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: readSapTable() :: RESOURCEID: " + resourceId
					+ " :: table=" + tableName + " :: Error: " + e.getMessage());
		}
		return records;
	}

	/**
	 * Both are set from the request in CheckAuthentication. A filter of 0 days means no date
	 * condition, and the display count is used as the RFC_READ_TABLE row limit.
	 */
	private int maxProcessChainsDisplayed = 50;
	private int processChainsFilterDays = 0;

	/**
	 * The order matters, because readSapTable pairs these names with WA columns by position.
	 */
	private static final String[] PROCESS_CHAIN_FIELDS = {
			"CHAIN_ID",
			"LOG_ID",
			"DRAW_TYPE",
			"DRAW_VARIANT",
			"DATUM",
			"ZEIT",
			"ANALYZED",
			"ANALYZED_STATUS",
			"META_REPORTED",
			"SYNCHRONOUS",
			"REPORTED_STATUS",
			"MANUAL_ABORT"
	};

	/**
	 * Reads up to maxProcessChainsDisplayed rows of the process-chain log, optionally limited to
	 * recent dates. Each row's status codes and X flags are turned into readable text before it
	 * goes into the ProcessChains table.
	 */
	private void collectProcessChains(RfcSoapSession session) {
		try {
			if (!isDcComponentEnabled("ProcessChains")) return;

			String condition = "";
			// The cutoff is today minus the given days in the JVM's default time zone, formatted
			// as yyyyMMdd. A filter of 7 keeps rows whose DATUM is on or after the date seven days
			// back.
			if (processChainsFilterDays > 0) {
				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.add(java.util.Calendar.DAY_OF_YEAR, -processChainsFilterDays);
				String cutoffDatum = new java.text.SimpleDateFormat("yyyyMMdd").format(cal.getTime());
				condition = "DATUM >= '" + cutoffDatum + "'";
			}

			List<Map<String, String>> records = readSapTable(
					session, "RSPCLOGCHAIN",
					PROCESS_CHAIN_FIELDS, maxProcessChainsDisplayed, condition);

			Element tabularNode = createTabularNode("ProcessChains", S4HANAConstants.PROCESS_CHAIN_COLUMNS);

			for (Map<String, String> record : records) {
				// The log ID comes first in the table even though CHAIN_ID is first in the field
				// list, so the column order follows PROCESS_CHAIN_COLUMNS, not
				// PROCESS_CHAIN_FIELDS.
				appendTableRow(tabularNode, new String[]{
						record.getOrDefault("LOG_ID", "-"),
						record.getOrDefault("CHAIN_ID", "-"),
						record.getOrDefault("DRAW_TYPE", "-"),
						record.getOrDefault("DRAW_VARIANT", "-"),
						formatSapRawDateTime(
								record.getOrDefault("DATUM", ""),
								record.getOrDefault("ZEIT", "")),
						processChainStatusText(record.getOrDefault("REPORTED_STATUS", "-")),
						processChainStatusText(record.getOrDefault("ANALYZED_STATUS", "-")),
						sapFlagText(record.getOrDefault("ANALYZED", "-")),
						record.getOrDefault("META_REPORTED", "-"),
						sapFlagText(record.getOrDefault("SYNCHRONOUS", "-")),
						sapFlagText(record.getOrDefault("MANUAL_ABORT", "-"))
				});
			}

			rootNode.appendChild(tabularNode);
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectProcessChains() :: RESOURCEID: " + resourceId
					+ " :: rows=" + records.size());
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectProcessChains() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Maps a one-letter chain status to text. Null, empty or "-" give "-", and an unknown code is
	 * returned as given, untrimmed.
	 */
	private static String processChainStatusText(String statusCode) {
		try {
			if (statusCode == null || statusCode.isEmpty() || statusCode.equals("-")) return "-";
			switch (statusCode.trim()) {
				case "A": return "Active";
				case "P": return "Planned";
				case "G": return "Successfully completed";
				case "R": return "Ended with errors";
				case "Q": return "Released";
				case "Y": return "Ready";
				case "J": return "Ended with Error";
				case "F": return "Completed";
				case "X": return "Canceled";
				case "S": return "Skipped at restart";
				default:   return statusCode;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: processChainStatusText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Only the flag value "X" (after trimming) reads as "Yes"; any other non-empty value other
	 * than "-" reads as "No".
	 */
	private static String sapFlagText(String value) {
		try {
			if (value == null || value.isEmpty() || value.equals("-")) return "-";
			return "X".equals(value.trim()) ? "Yes" : "No";
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: sapFlagText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Reads every row of ARFCSSTATE into the TRFCData table. The first column is a synthetic row
	 * ID, and the date and time columns are formatted together.
	 */
	private void collectTRFCData(RfcSoapSession session) {
        try
        {
            if (!isDcComponentEnabled("TRFCData"))
            {
                return;
            }
            List<Map<String, String>> records = readSapTable(session, "ARFCSSTATE", S4HANAConstants.TRFC_FIELDS, 0);
            Element tabularNode = createTabularNode("TRFCData", S4HANAConstants.TRFC_COLUMNS);
            int idx = 0;
            for (Map<String, String> record : records)
            {
                String tidCnt = record.getOrDefault("ARFCTIDCNT", "-");
                String dest = record.getOrDefault("ARFCDEST", "-");
                String datum = record.getOrDefault("ARFCDATUM", "");
                String uzeit = record.getOrDefault("ARFCUZEIT", "");
                // The running index makes each row ID unique even when two calls share counter,
                // destination and timestamp. Counter 5 to destination D gives "5_D_" plus date and
                // time digits plus "_0" for the first row.
                String rowId = tidCnt + "_" + dest + "_" + datum + uzeit + "_" + idx++;
                appendTableRow(tabularNode, new String[] {rowId, tidCnt, dest, record.getOrDefault("ARFCUSER", "-"),
                        record.getOrDefault("ARFCFNAM", "-"), record.getOrDefault("ARFCSTATE", "-"),
                        record.getOrDefault("ARFCTCODE", "-"), formatSapRawDateTime(datum, uzeit),
                        record.getOrDefault("ARFCMSG", "-")});
            }
            rootNode.appendChild(tabularNode);
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectTRFCData() :: RESOURCEID: " + resourceId
                               + " :: rows=" + records.size());
        }
        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: collectTRFCData() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());
        }
    }
    /**
     * Reads every row of EDIDC into the IdocData table, turning status codes and the direction
     * digit into text.
     */
    private void collectIdocData(RfcSoapSession session)
    {
        try
        {
            if (!isDcComponentEnabled("IdocData"))
            {
                return;
            }
            List<Map<String, String>> records = readSapTable(session, "EDIDC", S4HANAConstants.IDOC_FIELDS, 0);
            Element tabularNode = createTabularNode("IdocData", S4HANAConstants.IDOC_COLUMNS);

            for (Map<String, String> record : records)
            {
                String status = record.getOrDefault("STATUS", "");
                String direct = record.getOrDefault("DIRECT", "");
                // Direction "1" shows as Outbound and "2" as Inbound. Any other value is shown
                // raw, and an empty value as "-".
                appendTableRow(tabularNode, new String[] {record.getOrDefault("DOCNUM", "-"),
                        idocStatusText(status), "1".equals(direct) ? "Outbound"
                        : "2".equals(direct) ? "Inbound" : direct.isEmpty() ? "-" : direct,
                        record.getOrDefault("MESTYP", "-"), record.getOrDefault("IDOCTP", "-"), record.getOrDefault("SNDPRN", "-"),
                        record.getOrDefault("RCVPRN", "-"), formatSapRawDateTime(record.getOrDefault("CREDAT", ""), record.getOrDefault("CRETIM", ""))});
            }
            rootNode.appendChild(tabularNode);
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectIdocData() :: RESOURCEID: " + resourceId
                    + " :: rows=" + records.size());
        }
        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: collectIdocData() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());
        }
    }

    /**
     * Lookup from a two-digit IDoc status to its description. An empty code gives "-", and codes
     * not listed are returned as they are.
     */
    private String idocStatusText(String code) {
		try {
			if (code == null || code.isEmpty()) return "-";
			switch (code) {
				case "01": return "IDoc generated";
				case "02": return "Error passed to port OK";
				case "03": return "Data passed to port OK";
				case "04": return "Error within control information of EDI subsystem";
				case "05": return "Error during translation";
				case "06": return "Translation OK";
				case "07": return "Error during syntax check of IDoc (outbound)";
				case "08": return "Syntax check OK";
				case "09": return "Error during interchange handling";
				case "10": return "Interchange handling OK";
				case "11": return "Error during dispatch";
				case "12": return "Dispatch OK";
				case "13": return "Retransmission OK";
				case "14": return "Interchange acknowledgement positive";
				case "15": return "Interchange acknowledgement negative";
				case "16": return "Functional acknowledgement positive";
				case "17": return "Functional acknowledgement negative";
				case "18": return "Triggering EDI subsystem OK";
				case "19": return "Data received for dispatch";
				case "20": return "Processing despite syntax error (outbound)";
				case "21": return "Error passed to application";
				case "22": return "Dispatch OK, acknowledgement still due";
				case "23": return "Error during retransmission";
				case "24": return "Control information of EDI subsystem OK";
				case "25": return "Processing despite inconsistent control record";
				case "26": return "Error during syntax check of IDoc (inbound)";
				case "27": return "Error in dispatch level (ALE service)";
				case "29": return "Error in ALE service";
				case "30": return "IDoc ready for dispatch (ALE service)";
				case "31": return "IDoc was edited";
				case "32": return "IDoc archived";
				case "33": return "Original of an IDoc which was edited";
				case "34": return "Error in control record of IDoc";
				case "35": return "IDoc reloaded from archive";
				case "36": return "Electronic signature not performed (timeout)";
				case "37": return "IDoc added incorrectly";
				case "38": return "IDoc archived after being processed incorrectly";
				case "39": return "IDoc is in the receiving system (ALE service)";
				case "40": return "Application document not created in target system";
				case "41": return "Application document created in target system";
				case "42": return "IDoc was created by test transaction";
				case "43": return "Error during creation of application document";
				case "44": return "IDoc was already logically deleted (ALE service)";
				case "50": return "IDoc added";
				case "51": return "Application document not posted";
				case "52": return "Application document not fully posted";
				case "53": return "Application document posted";
				case "54": return "Error during formal application check";
				case "55": return "Formal application check OK";
				case "56": return "IDoc with errors added";
				case "57": return "Test IDoc: error during application check";
				case "58": return "IDoc copy from R/2 connection";
				case "60": return "Error during syntax check (inbound)";
				case "61": return "Processing despite syntax error (inbound)";
				case "62": return "IDoc passed to application";
				case "63": return "Error passing IDoc to application";
				case "64": return "IDoc marked for deletion";
				case "65": return "Error in ALE service (inbound)";
				case "66": return "IDoc is waiting for predecessor IDoc (serialization)";
				case "68": return "Error - no further processing";
				case "69": return "IDoc was edited";
				case "70": return "Original of an IDoc which was edited";
				case "71": return "IDoc reloaded from archive";
				case "73": return "IDoc archived after being processed incorrectly";
				case "75": return "IDoc is retained in receiver determination";
				default:   return code;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: idocStatusText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Resolves the text for each WI_TYPE value through three dictionary reads: the field's
	 * ROLLNAME from DD03L, that element's DOMNAME from DD04L, then up to 100 language-E value
	 * texts from DD07T. Any empty step returns what has been gathered so far, usually an empty
	 * map.
	 */
	private Map<String, String> fetchWorkflowTypeTexts(RfcSoapSession session) {
		Map<String, String> texts = new HashMap<>();
		try {
			List<Map<String, String>> fieldRows = readSapTable(session,
					"DD03L", new String[]{"ROLLNAME"}, 1,
					"TABNAME = 'SWWWIHEAD' AND FIELDNAME = 'WI_TYPE'");
			// Each of the first two reads asks for one row and uses only the first result,
			// trimmed.
			if (fieldRows.isEmpty()) return texts;
			String rollname = fieldRows.get(0).getOrDefault("ROLLNAME", "").trim();
			if (rollname.isEmpty()) return texts;

			List<Map<String, String>> elementRows = readSapTable(session,
					"DD04L", new String[]{"DOMNAME"}, 1,
					"ROLLNAME = '" + rollname + "'");
			if (elementRows.isEmpty()) return texts;
			String domname = elementRows.get(0).getOrDefault("DOMNAME", "").trim();
			if (domname.isEmpty()) return texts;

			List<Map<String, String>> valueRows = readSapTable(session,
					"DD07T", new String[]{"DOMVALUE_L", "DDTEXT"}, 100,
					"DOMNAME = '" + domname + "' AND DDLANGUAGE = 'E'");
			for (Map<String, String> row : valueRows) {
				String code = row.getOrDefault("DOMVALUE_L", "").trim();
				String text = row.getOrDefault("DDTEXT", "").trim();
				// Pairs with an empty code or text are dropped, so the caller's fallback label
				// applies to them.
				if (!code.isEmpty() && !text.isEmpty()) texts.put(code, text);
			}
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: fetchWorkflowTypeTexts() :: RESOURCEID: " + resourceId
					+ " :: rollname=" + rollname + " :: domname=" + domname + " :: values=" + texts.size());
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchWorkflowTypeTexts() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
		return texts;
	}

	/**
	 * Reads SWWWIHEAD into the WorkflowData table. Type codes are labelled through the dictionary
	 * texts, falling back to fixed labels, and status codes through workflowStatusText. The
	 * decoded pairs are logged once per cycle.
	 */
	private void collectWorkflowData(RfcSoapSession session)
    {
        try
        {
            if (!isDcComponentEnabled("WorkflowData"))
            {
                return;
            }
            List<Map<String, String>> records = readSapTable(session, "SWWWIHEAD", S4HANAConstants.WORKFLOW_FIELDS, 0);
            // The three dictionary reads are made only when there is at least one work item to
            // label.
            Map<String, String> typeTexts =
                    records.isEmpty() ? new HashMap<>() : fetchWorkflowTypeTexts(session);
            Element tabularNode = createTabularNode("WorkflowData", S4HANAConstants.WORKFLOW_COLUMNS);
            StringBuilder rawTypes = new StringBuilder();
            StringBuilder rawStatuses = new StringBuilder();

            for (Map<String, String> record : records)
            {
                String wiType = record.getOrDefault("WI_TYPE", "");
                String wiStat = record.getOrDefault("WI_STAT", "");
                // A text from the dictionary wins. Codes it lacks fall back to workflowTypeLabel,
                // which returns unknown codes unchanged.
                String typeLabel = typeTexts.getOrDefault(wiType, workflowTypeLabel(wiType));
                String statusLabel = workflowStatusText(wiStat);
                rawTypes.append(wiType).append("->").append(typeLabel).append(",");
                rawStatuses.append(wiStat).append("->").append(statusLabel).append(",");
                // The change date WI_AED is passed with an empty time, so it is formatted as a
                // date only.
                appendTableRow(tabularNode, new String[] {record.getOrDefault("WI_ID", "-"), typeLabel, statusLabel,
                        record.getOrDefault("WI_CREATOR", "-"),
                        formatSapRawDateTime(record.getOrDefault("WI_CD", ""), record.getOrDefault("WI_CT", "")),
                        formatSapRawDateTime(record.getOrDefault("WI_AED", ""), ""),
                        record.getOrDefault("WI_TEXT", "-")});
            }
            rootNode.appendChild(tabularNode);
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectWorkflowData() :: RESOURCEID: " + resourceId
                               + " :: rows=" + records.size());
            if (!records.isEmpty())
            {
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectWorkflowData() :: RESOURCEID: " + resourceId
                                   + " :: WI_TYPE decoded=[" + rawTypes + "] :: WI_STAT decoded=[" + rawStatuses + "]");
            }

        }
        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: collectWorkflowData() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());
        }
    }

	/**
	 * Maps a workflow status keyword to title case. An empty code gives "-", and unknown keywords
	 * are returned as they are.
	 */
	private String workflowStatusText(String code) {
		try {
			if (code == null || code.isEmpty()) return "-";
			switch (code) {
				case "CREATED":          return "Created";
				case "WAITING":          return "Waiting";
				case "READY":            return "Ready";
				case "SELECTED":         return "Selected";
				case "STARTED":          return "Started";
				case "COMPLETED":        return "Completed";
				case "CANCELLED":        return "Cancelled";
				case "ERROR":            return "Error";
				case "LOGGED_ACTION":    return "Logged Action";
				case "MISSED_DEADLINE":  return "Missed Deadline";
				case "CHECKED":          return "Checked";
				default:                 return code;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: workflowStatusText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Trimmed values "1", "2" and "3" become Clear, Warning and Critical. Null or empty give "-",
	 * and anything else is returned as given.
	 */
	private String alertSeverityText(String value) {
		try {
			if (value == null) return "-";
			switch (value.trim()) {
				case "1": return "Clear";
				case "2": return "Warning";
				case "3": return "Critical";
				default:  return value.isEmpty() ? "-" : value;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: alertSeverityText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	

	/**
	 * Fixed labels used when the dictionary lookup has no text for a work-item type. An empty code
	 * gives "-".
	 */
	private String workflowTypeLabel(String code) {
		try {
			if (code == null || code.isEmpty()) return "-";
			switch (code) {
				case "W": return "Workflow";
				case "T": return "Task";
				case "S": return "Subworkflow";
				case "F": return "Form";
				default:  return code;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: workflowTypeLabel() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Writes system ID, database type, database host and kernel release from RFC_SYSTEM_INFO
	 * inside the session, then reads up to 50 CVERS rows to set SystemType. The CVERS read runs
	 * even when the first call fails.
	 */
	private void collectSystemInfo(RfcSoapSession session) {
        try
        {
            RfcSoapClient.RfcSoapResponse resp = session.callInSession("RFC_SYSTEM_INFO", "");

            if (resp.isHttpOk() && !RfcSoapResponseParser.isSessionError(resp.body) && RfcSoapResponseParser.isSuccess(resp.body))
            {
                Map<String, String> info = RfcSoapResponseParser.parseStructure(resp.body, "RFCSI_EXPORT");
                // Also stored in the systemId field, which the MTE requests in
                // collectUpdatePerformance need. A missing RFCSYSID stores "-".
                systemId = info.getOrDefault("RFCSYSID", "-");
                rootNode.setAttribute("SystemId", info.getOrDefault("RFCSYSID", "-"));
                rootNode.setAttribute("DatabaseType", info.getOrDefault("RFCDBSYS", "-"));
                rootNode.setAttribute("DatabaseHost", info.getOrDefault("RFCDBHOST", "-"));
                rootNode.setAttribute("KernelRelease", info.getOrDefault("RFCSAPRL", "-"));
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectSystemInfo() :: RESOURCEID: " + resourceId + " :: RFCSYSID=" + info.getOrDefault("RFCSYSID", "-")
                                 + " :: RFCDBSYS=" + info.getOrDefault("RFCDBSYS", "-") + " :: RFCDBHOST=" + info.getOrDefault("RFCDBHOST", "-")
                                 + " :: RFCSAPRL=" + info.getOrDefault("RFCSAPRL", "-"));
            }
            else
            {
                EUMLog.log("S4HANAEUMDataCollector :: collectSystemInfo() :: RESOURCEID: " + resourceId
                        + " :: RFC_SYSTEM_INFO FAILED :: httpCode=" + resp.httpCode + " :: "
                        + RfcSoapResponseParser.getReturnMessage(resp.body));
            }

            // Any S4CORE row wins. A system listing both S4CORE and SAP_APPL is typed "SAP
            // S/4HANA", SAP_APPL alone gives "SAP ECC", and neither gives "Unknown".
            List<Map<String, String>> components = readSapTable(session, "CVERS", S4HANAConstants.CVERS_FIELDS, 50);
            boolean hasS4Core = false;
            boolean hasSapAppl = false;
            for (Map<String, String> row : components)
            {
                String component = row.getOrDefault("COMPONENT", "");
                if ("S4CORE".equalsIgnoreCase(component))
                {
                    hasS4Core = true;
                    // Skipping the SAP_APPL test for this row is harmless, because hasS4Core
                    // already decides the result.
                    continue;
                }
                if ("SAP_APPL".equalsIgnoreCase(component))
                {
                    hasSapAppl = true;
                }
            }
            String systemType = hasS4Core ? "SAP S/4HANA" : (hasSapAppl ? "SAP ECC" : "Unknown");
            rootNode.setAttribute("SystemType", systemType);
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectSystemInfo() :: RESOURCEID: " + resourceId
                               + " :: CVERS rows=" + components.size() + " :: hasS4Core=" + hasS4Core + " :: hasSapAppl=" + hasSapAppl + " :: SystemType=" + systemType);
        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: collectSystemInfo() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());
        }
    }    

	/**
	 * Reads utilisation and response time for the two objects PerformanceU1 and PerformanceU2
	 * through MTE lookups. It uses a context name built from the short host name, the system ID
	 * and a two-digit system number.
	 */
	private void collectUpdatePerformance(RfcSoapSession session) {
		try {
			// The system number is taken from the last two digits of the port. Port 44300 gives
			// "00" and port 8001 gives "01".
			String systemNumber = String.format("%02d", port % 100);

			String shortHost = hostName;
			try {
				// The canonical name is cut at its first dot, so host.domain becomes host. If
				// resolution throws, the raw configured hostName is used unchanged.
				String resolved = InetAddress.getByName(hostName).getCanonicalHostName();
				shortHost = resolved.contains(".") ? resolved.substring(0, resolved.indexOf('.')) : resolved;
			} catch (Exception dnsEx) {
				EUMLog.log("S4HANAEUMDataCollector :: collectUpdatePerformance() :: RESOURCEID: " + resourceId
						+ " :: could not resolve canonical hostname for '" + hostName
						+ "', falling back to raw host :: " + dnsEx.getMessage());
			}

			// With short host h, system ID S and port 44300, the context is "h_S_00".
			String contextName = shortHost + "_" + systemId + "_" + systemNumber;

			// A lookup that finds nothing leaves its attribute unset rather than "N.D", so these
			// four attributes can be absent from the output.
			fetchAndSetMtePerfValue(session, contextName,
					"Utilisation",
					"PerformanceU1",
					"UtilisationUpd1");

			fetchAndSetMtePerfValue(session, contextName,
					"ResponseTime",
					"PerformanceU1",
					"ResponseTimeUpd1");

			fetchAndSetMtePerfValue(session, contextName,
					"Utilisation",
					"PerformanceU2",
					"UtilisationUpd2");

			fetchAndSetMtePerfValue(session, contextName,
					"ResponseTime",
					"PerformanceU2",
					"ResponseTimeUpd2");

		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectUpdatePerformance() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Two RFC calls: the MTE identifier is found by name, then its current value is read. The
	 * value is written only when both calls succeed and return data.
	 */
	private void fetchAndSetMtePerfValue(RfcSoapSession session, String contextName,
			String shortName, String objectName, String attrName) {
		try {
			Map<String, String> tid = fetchMteTid(session, contextName, shortName, objectName);
			// Both null (call failed) and an empty map (no TID structure) stop here without
			// writing the attribute.
			if (tid == null || tid.isEmpty()) {
				return;
			}
			String value = fetchMtePerfValue(session, tid);
			if (value == null) {
				return;
			}
			rootNode.setAttribute(attrName, value);
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: fetchAndSetMtePerfValue() :: RESOURCEID: " + resourceId
					+ " :: shortName=" + shortName + " :: objectName=" + objectName
					+ " :: attr=" + attrName + " :: value=" + value);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchAndSetMtePerfValue() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Asks BAPI_SYSTEM_MTE_GETTIDBYNAME for the identifier of one MTE. It returns the parsed TID
	 * structure, which may be empty, or null when the call fails or throws.
	 */
	private Map<String, String> fetchMteTid(RfcSoapSession session, String contextName,
			String shortName, String objectName) {
		try {
			// MTE_NAME is sent only for a non-empty short name. The external user tag from the
			// session is added to every MTE request.
			String body = "<SYSTEM_ID>" + escape(systemId) + "</SYSTEM_ID>"
					+ "<CONTEXT_NAME>" + escape(contextName) + "</CONTEXT_NAME>"
					+ "<OBJECT_NAME>" + escape(objectName) + "</OBJECT_NAME>"
					+ ((shortName != null && !shortName.isEmpty())
							? "<MTE_NAME>" + escape(shortName) + "</MTE_NAME>"
							: "")
					+ session.externalUserNameTag();

			RfcSoapClient.RfcSoapResponse resp = session.callInSession(
					"BAPI_SYSTEM_MTE_GETTIDBYNAME", body);

			if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
                            || !RfcSoapResponseParser.isSuccess(resp.body))
            {
                EUMLog.log("S4HANAEUMDataCollector :: fetchMteTid() :: RESOURCEID: " + resourceId + " :: shortName=" + shortName + " :: objectName=" + objectName
                                 + " :: FAILED :: httpCode=" + resp.httpCode + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                return null;
            }

            // An empty structure is logged but still returned, and the caller treats it the same
            // as a failure.
            Map<String, String> tid = RfcSoapResponseParser.parseStructure(resp.body, "TID");

            if (tid.isEmpty())
            {
                EUMLog.log("S4HANAEUMDataCollector :: fetchMteTid() :: RESOURCEID: " + resourceId
                                 + " :: shortName=" + shortName + " :: objectName=" + objectName
                                 + " :: empty TID structure");
            }

            return tid;

		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchMteTid() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends the TID fields back as child elements of TID, using each map key as the element name,
	 * and returns CURRENT_VALUE's ALRELEVVAL. It returns null on failure or when that field is
	 * missing.
	 */
	private String fetchMtePerfValue(RfcSoapSession session, Map<String, String> tidFields) {
		try {
			StringBuilder tidXml = new StringBuilder("<TID>");
			// Each value is escaped. The keys come straight from the parsed response, so their
			// names go back to the server as they were received.
			for (Map.Entry<String, String> field : tidFields.entrySet()) {
				tidXml.append('<').append(field.getKey()).append('>')
						.append(escape(field.getValue()))
						.append("</").append(field.getKey()).append('>');
			}
			tidXml.append("</TID>").append(session.externalUserNameTag());

			RfcSoapClient.RfcSoapResponse resp = session.callInSession(
					"BAPI_SYSTEM_MTE_GETPERFCURVAL", tidXml.toString());

			if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
                            || !RfcSoapResponseParser.isSuccess(resp.body))
            {
                EUMLog.log("S4HANAEUMDataCollector :: fetchMtePerfValue() :: RESOURCEID: " + resourceId
                                 + " :: FAILED :: httpCode=" + resp.httpCode
                                 + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                return null;
            }

            Map<String, String> currentValue = RfcSoapResponseParser.parseStructure(resp.body, "CURRENT_VALUE");

            // A successful response without ALRELEVVAL gives null, which the caller treats as no
            // value.
            return currentValue.get("ALRELEVVAL");

		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchMtePerfValue() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Same CVERS check as collectSystemInfo but through a plain client call, because
	 * authentication runs before any session exists. It reads up to 50 rows and returns "SAP
	 * S/4HANA", "SAP ECC" or "Unknown".
	 */
	private String detectSystemTypeStateless(RfcSoapClient rfcClient)
    {
        try
        {
            StringBuilder fieldsXml = new StringBuilder("<FIELDS>");
            for (String f : S4HANAConstants.CVERS_FIELDS)
            {
                fieldsXml.append("<item><FIELDNAME>").append(f).append("</FIELDNAME></item>");
            }
            fieldsXml.append("</FIELDS>");

            String body = "<QUERY_TABLE>CVERS</QUERY_TABLE>" + "<DELIMITER>" + READ_TABLE_DELIMITER + "</DELIMITER>"
                    + "<ROWCOUNT>50</ROWCOUNT>" + fieldsXml + "<OPTIONS><item><TEXT></TEXT></item></OPTIONS><DATA></DATA>";

            // No session-error check follows, since a stateless call has no session that could
            // have expired.
            RfcSoapClient.RfcSoapResponse resp = rfcClient.call("RFC_READ_TABLE", body);

            if (!resp.isHttpOk() || !RfcSoapResponseParser.isSuccess(resp.body))
            {
                EUMLog.log("S4HANAEUMDataCollector :: detectSystemTypeStateless() :: RESOURCEID: " + resourceId
                                 + " :: CVERS read FAILED :: httpCode=" + resp.httpCode + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                return "Unknown";
            }

            boolean hasS4Core = false;
            boolean hasSapAppl = false;
            for (Map<String, String> rawRow : RfcSoapResponseParser.parseItems(resp.body, "DATA"))
            {
                String wa = rawRow.getOrDefault("WA", "");
                String[] parts = READ_TABLE_SPLIT_PATTERN.split(wa, -1);
                // Only the first delimited column is read as the component name, which must
                // therefore stay the first entry of CVERS_FIELDS.
                String component = parts.length > 0 ? parts[0].trim() : "";
                if ("S4CORE".equalsIgnoreCase(component))
                {
                    hasS4Core = true;
                    continue;
                }
                if ("SAP_APPL".equalsIgnoreCase(component))
                {
                    hasSapAppl = true;
                }
            }

            return hasS4Core ? "SAP S/4HANA" : (hasSapAppl ? "SAP ECC" : "Unknown");
        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: detectSystemTypeStateless() :: RESOURCEID: " + resourceId + " :: Error: " + e.getMessage());
            return "Unknown";
        }
    }   

	// alert keys seen in the previous cycle, per resource, used to count new alarms
	private static final java.util.Map<String, java.util.Set<String>> LAST_ALERT_IDS_BY_RESOURCE = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * The job-name list is capped at this size, which also limits the per-job select calls in
	 * collectBackgroundJobs.
	 */
	private static final int MAX_BACKGROUND_JOB_NAMES = 100;
	/**
	 * A date equal to either constant is treated as no date and shown as "-".
	 */
	private static final String SAP_DATS_UNSET = "00000000";
	private static final String SAP_DATS_HIGH_DATE = "99991231";
	/**
	 * Output formats for formatSapRawDateTime: month abbreviation, day, comma, year, then the
	 * 24-hour time.
	 */
	private static final String MATHUTIL_DATETIME_PATTERN = "MMM dd,yyyy HH:mm:ss";
	private static final String MATHUTIL_DATE_ONLY_PATTERN = "MMM dd,yyyy";

	/**
	 * Writes the Alerts table from the alert RFC, with counts by category, plus counts of alerts
	 * not seen in the previous cycle for this resource. If the RFC path returns null, only the
	 * empty table is added: no count attributes are set and the previous-cycle set stays as it
	 * was.
	 */
	private void collectAlerts(RfcSoapSession session, CcmsTreeCache tree) {
        try
        {
            if (!isDcComponentEnabled("Alerts"))
            {
                return;
            }
            List<Map<String, String>> rfcAlerts = tryCollectAlertsRfc(session, tree);
            Element tabularNode = createTabularNode("Alerts", S4HANAConstants.ALERT_COLUMNS);
            if(rfcAlerts != null)
            {
                // Without an earlier cycle, the empty set makes every alert of the first cycle
                // count as new.
                java.util.Set<String> previousAlertIds = LAST_ALERT_IDS_BY_RESOURCE.getOrDefault(resourceId, java.util.Collections.emptySet());
                java.util.Set<String> distinctAlertIds = new java.util.HashSet<>();
                StringBuilder sample = new StringBuilder();
                int shown = 0;
                int totalAlarms = 0;
				int r3syslog = 0;
				int update = 0;
				int r3abap = 0;
				int other = 0;
                int newTotal = 0;
                int newR3syslog = 0;
                int newUpdate = 0;
                int newR3abap = 0;
                int newOther = 0;

				for (Map<String, String> row : rfcAlerts) {
					String alUniqNum = row.getOrDefault("ALUNIQNUM", "-");
					String alIndex = row.getOrDefault("ALINDEX", "-");
					// The key joins the unique number and index, so two alerts that share
					// ALUNIQNUM but differ in ALINDEX are tracked apart.
					String alertKey = alUniqNum + "_" + alIndex;
					String fieldName = row.getOrDefault("FIELDNAME", "-");
					String objectName = row.getOrDefault("OBJECTNAME", "-");
					String severity = alertSeverityText(row.getOrDefault("VALUE", ""));
				    String alertDateTime = (row.getOrDefault("ALERTDATE", "-") + " "
							+ row.getOrDefault("ALERTTIME", "")).trim();

					appendTableRow(tabularNode, new String[]{
							alUniqNum,
							alertDateTime,
							row.getOrDefault("ALSYSID", "-"),
							row.getOrDefault("MSEGNAME", "-"),
							objectName,
							fieldName,
							severity,
							row.getOrDefault("MSG", "-")
					});
                    distinctAlertIds.add(alertKey);
                    // Previous keys {A_1, B_1} and current keys {B_1, C_1} give two total alarms
                    // and one new one. A key repeated within one cycle is counted each time in the
                    // totals but stored once in the set.
                    boolean isNew = !previousAlertIds.contains(alertKey);

					totalAlarms++;
                    if (isNew)
                    {
                        newTotal++;
                    }

					// Categories are tested in order: R3 syslog, update, then R3 ABAP. The first
					// list containing FIELDNAME, ignoring case, wins, and anything unmatched goes
					// to Other, so the four counts add up to the total.
					if (contains(S4HANAConstants.ALARM_CATEGORY_R3SYSLOG, fieldName))
					{
						r3syslog++;
                        if (isNew)
                        {
                            newR3syslog++;
                        }
                    }
					else if (contains(S4HANAConstants.ALARM_CATEGORY_UPDATE, fieldName))
					{
						update++;
                        if (isNew)
                        {
                            newUpdate++;
                        }
                    }
					else if (contains(S4HANAConstants.ALARM_CATEGORY_R3ABAP, fieldName))
					{
						r3abap++;
                        if (isNew)
                        {
                            newR3abap++;
                        }
                    }
					else
					{
						other++;
                        if (isNew)
                        {
                            newOther++;
                        }
                    }

					// Only the first five alerts go into the log sample, so long alert lists do
					// not flood the log.
					if (shown < 5)
					{
                        sample.append("[ALUNIQNUM=").append(alUniqNum).append(" FIELDNAME=").append(fieldName)
								  .append(" OBJECTNAME=").append(objectName).append(" SEVERITY=").append(severity)
								  .append("] ");
						shown++;
					}
				}
                // The set is replaced, not merged, so an alert that drops out for one cycle counts
                // as new again when it comes back.
                LAST_ALERT_IDS_BY_RESOURCE.put(resourceId, distinctAlertIds);

                rootNode.setAttribute("TotalAlarms", String.valueOf(totalAlarms));
				rootNode.setAttribute("R3SyslogAlarms", String.valueOf(r3syslog));
				rootNode.setAttribute("UpdateAlarms", String.valueOf(update));
				rootNode.setAttribute("R3AbapAlarms", String.valueOf(r3abap));
				rootNode.setAttribute("OtherAlarms", String.valueOf(other));

                rootNode.setAttribute("NewTotalAlarms", String.valueOf(newTotal));
                rootNode.setAttribute("NewR3SyslogAlarms", String.valueOf(newR3syslog));
                rootNode.setAttribute("NewUpdateAlarms", String.valueOf(newUpdate));
                rootNode.setAttribute("NewR3AbapAlarms", String.valueOf(newR3abap));
                rootNode.setAttribute("NewOtherAlarms", String.valueOf(newOther));

				EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectAlerts() :: RESOURCEID: " + resourceId
								 + " :: rows=" + rfcAlerts.size()
                                 + " :: distinctAlertIds=" + distinctAlertIds.size()
								 + " :: sample=" + sample);
			}
			rootNode.appendChild(tabularNode);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectAlerts() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}

	}	

	/**
	 * Case-insensitive membership test. A null target never matches, and a null array entry
	 * throws, which the catch turns into false.
	 */
	private static boolean contains(String[] values, String target) {
		try {
			for (String v : values) {
				if (v.equalsIgnoreCase(target)) return true;
			}
			return false;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: contains() :: Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the BAPI_SYSTEM_MT_GETALERTDATA request from the "System Errors" monitor tree: every
	 * node goes into TREE_NODES, and the nodes matching the alarm filter go into ROOT_NODES. It
	 * returns the ALERT_DATA rows, an empty list when the call succeeds without rows, and null
	 * when the tree is empty or the call fails.
	 */
	private List<Map<String, String>> tryCollectAlertsRfc(RfcSoapSession session, CcmsTreeCache tree) {
		try {
			List<Map<String, String>> systemErrorsNodes = tree.getTree("System Errors");

			// Returning null here makes collectAlerts skip its counters and keep the previous
			// alert set.
			if (systemErrorsNodes.isEmpty()) {
				EUMLog.log("S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
						+ " :: \"System Errors\" tree came back empty — cannot build TREE_NODES, skipping");
				return null;
			}

			List<String> shortNameFilter = new ArrayList<>();
			List<String> shortNameObjNameFilter = new ArrayList<>();
			// Filter entries containing "-" are matched against "shortname-objectname" pairs; the
			// others are matched against the short name alone.
			for (String f : S4HANAConstants.ALARM_FILTER) {
				if (f.contains("-")) {
					shortNameObjNameFilter.add(f);
				} else {
					shortNameFilter.add(f);
				}
			}

			StringBuilder treeNodesXml = new StringBuilder("<TREE_NODES>");
			StringBuilder rootNodesXml = new StringBuilder("<ROOT_NODES>");
			int count = 0;
            int matched = 0;

			for (Map<String, String> row : systemErrorsNodes) {
				// At most 5000 nodes are sent. Nodes after the cut are neither serialised nor
				// checked against the filter.
				if (count >= 5000) {
					EUMLog.log("S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
							+ " :: truncated TREE_NODES to 5000"
							+ " of " + systemErrorsNodes.size() + " nodes");
					break;
				}
				treeNodesXml.append("<item>");
				// Every field of the cached node row becomes a child element named after its key,
				// so the request repeats the node exactly as the tree returned it.
				for (Map.Entry<String, String> field : row.entrySet()) {
					String tag = field.getKey();
					treeNodesXml.append('<').append(tag).append('>')
							.append(escape(field.getValue()))
							.append("</").append(tag).append('>');
				}
				treeNodesXml.append("</item>");
				count++;

				String shortname = row.getOrDefault("MTNAMESHRT", "");
				String objname = row.getOrDefault("OBJECTNAME", "");
				String shortNameObjName = shortname + "-" + objname;

				// A filter entry "X-Y" matches a node with MTNAMESHRT X and OBJECTNAME Y. A plain
				// "X" matches any node with short name X.
				if (shortNameFilter.contains(shortname)
						|| shortNameObjNameFilter.contains(shortNameObjName)) {
					// Nodes whose object name is empty or equal to the short name are left out of
					// ROOT_NODES even when they match, and only the seven identifier fields are
					// sent for each root.
					if (!shortname.equals(objname) && !objname.isEmpty()) {
                        rootNodesXml.append("<item>")
								.append("<MTSYSID>").append(escape(row.get("MTSYSID"))).append("</MTSYSID>")
								.append("<MTMCNAME>").append(escape(row.get("MTMCNAME"))).append("</MTMCNAME>")
								.append("<MTNUMRANGE>").append(escape(row.get("MTNUMRANGE"))).append("</MTNUMRANGE>")
								.append("<MTUID>").append(escape(row.get("MTUID"))).append("</MTUID>")
								.append("<MTCLASS>").append(escape(row.get("MTCLASS"))).append("</MTCLASS>")
								.append("<MTINDEX>").append(escape(row.get("MTINDEX"))).append("</MTINDEX>")
								.append("<EXTINDEX>").append(escape(row.get("EXTINDEX"))).append("</EXTINDEX>")
								.append("</item>");
                        matched++;
					}
				}
			}
			treeNodesXml.append("</TREE_NODES>");
			rootNodesXml.append("</ROOT_NODES>");
            EUMLog.log("INFO", "S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
                    + " :: ROOT_NODES matched " + matched + " of " + S4HANAConstants.ALARM_FILTER.length + " whitelist entries");

            // The external user tag comes first, then the lookback window in minutes, both node
            // lists, and an empty ALERT_DATA table for the response.
            String body = session.externalUserNameTag()
					+ "<LAST_X_MINUTES>" + alertLookbackMinutes + "</LAST_X_MINUTES>"
					+ treeNodesXml + rootNodesXml
					+ "<ALERT_DATA></ALERT_DATA>";

			RfcSoapClient.RfcSoapResponse resp = session.callInSession(
					"BAPI_SYSTEM_MT_GETALERTDATA", body);

			if (resp.isHttpOk() && !RfcSoapResponseParser.isSessionError(resp.body)
                            && RfcSoapResponseParser.isSuccess(resp.body))
            {
                List<Map<String, String>> alertRows = RfcSoapResponseParser.parseItems(resp.body, "ALERT_DATA");

                // Both branches of this check return the same empty list. The only difference is
                // the log line saying whether the ALERT_DATA tag appeared in the body.
                if (alertRows.isEmpty())
                {
                    String raw = (resp.body != null) ? resp.body : "";
                    int idx = raw.indexOf("<ALERT_DATA");

                    if (idx >= 0)
                    {
                        EUMLog.log("INFO", "S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
                                         + " :: ALERT_DATA tag FOUND at index " + idx + " :: raw body length=" + raw.length() + " chars");

                        return alertRows;
                    }

                    EUMLog.log("S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
                                    + " :: ALERT_DATA tag NOT FOUND anywhere in response :: raw body length=" + raw.length() + " chars");
                }

                return alertRows;
            }

            EUMLog.log("S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId
                            + " :: FAILED :: nodesSent=" + count + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
            // Returning null rather than an empty list tells collectAlerts that the alert counts
            // for this cycle are unknown, not zero.
            return null;

        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: tryCollectAlertsRfc() :: RESOURCEID: " + resourceId + " :: Error: " + e.getMessage());
            return null;
        }
    }  

	/**
	 * Reads work processes with STUM_WP_SERVER_ACTIVITY and passes them to the table builder with
	 * this RFC's column names and status words. A failed read is passed as an empty list, so every
	 * count attribute is still written, as 0.
	 */
	private void collectWorkProcesses(RfcSoapSession session) {
		try {
			if (!isDcComponentEnabled("WorkProcesses")) {
				return;
			}

			List<Map<String, String>> rfcRows = tryCollectWorkProcessesRfc(session);

			// Arguments are the PID, number, type, status, user, action, table and error columns,
			// then the run, wait, stop and hold status words compared against WP_STATUS.
			buildWorkProcessesTable(
					rfcRows != null ? rfcRows : new ArrayList<Map<String, String>>(),
					"WP_PID", "WP_INDEX", "WP_ITYPE", "WP_STATUS", "WP_BNAME", "WP_ACTION",
					"WP_TABLE", "WP_DUMPS",
					"Running", "Waiting", "Stopped", "Held");

			EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectWorkProcesses() :: RESOURCEID: " + resourceId
					+ " :: rows=" + (rfcRows != null ? rfcRows.size() : 0));
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: collectWorkProcesses() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}

	/**
	 * Returns the WP_INFO rows, an empty list when the call succeeds with none, or null on any
	 * failure. The type and status codes of all rows are logged to help check the mappings in
	 * buildWorkProcessesTable.
	 */
	private List<Map<String, String>> tryCollectWorkProcessesRfc(RfcSoapSession session) {
        try
        {
            RfcSoapClient.RfcSoapResponse resp = session.callInSession("STUM_WP_SERVER_ACTIVITY", "<WP_INFO></WP_INFO>");

            if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body) || !RfcSoapResponseParser.isSuccess(resp.body))
            {
                EUMLog.log("S4HANAEUMDataCollector :: tryCollectWorkProcessesRfc() :: RESOURCEID: " + resourceId + " :: FAILED :: httpCode=" + resp.httpCode
                                 + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                return null;
            }

            List<Map<String, String>> rows = RfcSoapResponseParser.parseItems(resp.body, "WP_INFO");

            if (rows.isEmpty())
            {
                String raw = (resp.body != null) ? resp.body : "";
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: tryCollectWorkProcessesRfc() :: RESOURCEID: " + resourceId
                                 + " :: call succeeded but 0 rows parsed under tag WP_INFO — raw body length=" + raw.length() + " chars");

                return rows;
            }

            StringBuilder types = new StringBuilder();
            StringBuilder statuses = new StringBuilder();

            for (Map<String, String> row : rows)
            {
                types.append(row.getOrDefault("WP_ITYPE", "?")).append(",");
                statuses.append(row.getOrDefault("WP_STATUS", "?")).append(",");
            }

            EUMLog.log("INFO", "S4HANAEUMDataCollector :: tryCollectWorkProcessesRfc() :: RESOURCEID: " + resourceId
                             + " :: rows=" + rows.size()
                             + " :: WP_ITYPE=[" + types + "] :: WP_STATUS=[" + statuses + "]");

            return rows;
        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: tryCollectWorkProcessesRfc() :: RESOURCEID: " + resourceId + " :: Error: " + e.getMessage());
            return null;
        }
    }

	/**
	 * Counts work processes by type code and status, writes one WorkProcesses row per item, and
	 * sets per-type and overall attributes. Field names and status words are parameters, so the
	 * counting does not depend on one response layout.
	 */
	private void buildWorkProcessesTable(List<Map<String, String>> items,
			String pidField, String noField, String typeField, String statusField,
			String userField, String actionField, String tableField,
			String errField,
			String runStatus, String waitStatus, String stopStatus, String holdStatus) {
		try {
			int totalDIA = 0, runDIA = 0, waitDIA = 0, stopDIA = 0;
			int totalBTC = 0, runBTC = 0, waitBTC = 0, stopBTC = 0, errBTC = 0, endBTC = 0;
			int totalSPO = 0, runSPO = 0, waitSPO = 0, errSPO = 0, endSPO = 0;
			int totalUPD = 0, runUPD = 0, waitUPD = 0, stopUPD = 0;
			int totalUP2 = 0, runUP2 = 0, waitUP2 = 0, stopUP2 = 0;
			int totalENQ = 0, runENQ = 0, waitENQ = 0, stopENQ = 0;

			Element tabularNode = createTabularNode("WorkProcesses", S4HANAConstants.WP_COLUMNS);
            StringBuilder rawNos = new StringBuilder();
            int fallbackCount = 0;
            int rowIndex = 0;

			for (Map<String, String> item : items) {
                rowIndex++;
                String typ = item.getOrDefault(typeField, "");
                String status = item.getOrDefault(statusField, "");
                String err = (errField != null) ? item.getOrDefault(errField, "0") : "0";
                // A process has an error when the error column is anything other than "0" or
                // empty, so a count of 2 dumps counts once.
                boolean hasErr = !("0".equals(err) || err.isEmpty());

                // Type codes 1 to 6 are Dialog, Update, Enqueue, Background, Spool and Update2,
                // matching wpTypeLabel. Other codes still get a table row but add to no counter.
                switch (typ) {
                    case "1":
                        totalDIA++;
                        if (runStatus.equalsIgnoreCase(status)) runDIA++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitDIA++;
                        else if (holdStatus.equalsIgnoreCase(status) || stopStatus.equalsIgnoreCase(status)) stopDIA++;
                        break;
                    case "4":
                        totalBTC++;
                        if (runStatus.equalsIgnoreCase(status)) runBTC++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitBTC++;
                        else if (holdStatus.equalsIgnoreCase(status) || stopStatus.equalsIgnoreCase(status)) stopBTC++;
                        if (hasErr) errBTC++;
                        // "Ended" is matched on top of the run and wait test, so an ended
                        // background process can add to both an end count and a status count.
                        if ("Ended".equalsIgnoreCase(status)) endBTC++;
                        break;
                    // Spool processes have no stopped count. They track errors and ended processes
                    // instead.
                    case "5":
                        totalSPO++;
                        if (runStatus.equalsIgnoreCase(status)) runSPO++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitSPO++;
                        if (hasErr) errSPO++;
                        if ("Ended".equalsIgnoreCase(status)) endSPO++;
                        break;
                    case "2":
                        totalUPD++;
                        if (runStatus.equalsIgnoreCase(status)) runUPD++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitUPD++;
                        else if (holdStatus.equalsIgnoreCase(status) || stopStatus.equalsIgnoreCase(status)) stopUPD++;
                        break;
                    case "6":
                        totalUP2++;
                        if (runStatus.equalsIgnoreCase(status)) runUP2++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitUP2++;
                        else if (holdStatus.equalsIgnoreCase(status) || stopStatus.equalsIgnoreCase(status)) stopUP2++;
                        break;
                    case "3":
                        totalENQ++;
                        if (runStatus.equalsIgnoreCase(status)) runENQ++;
                        else if (waitStatus.equalsIgnoreCase(status)) waitENQ++;
                        else if (holdStatus.equalsIgnoreCase(status) || stopStatus.equalsIgnoreCase(status)) stopENQ++;
                        break;
                }

                String wpNo;
                String rawNo = item.get(noField);
                // A missing, empty or "**" number is replaced by the type code and the 1-based row
                // position, so the third row of type "1" becomes "1-3".
                boolean usedFallback = (rawNo == null || rawNo.isEmpty() || "**".equals(rawNo));
                wpNo = usedFallback ? typ + "-" + rowIndex : rawNo;
                if (usedFallback) fallbackCount++;

                rawNos.append(rawNo == null ? "null" : "[" + rawNo + "]").append(",");

                appendTableRow(tabularNode, new String[]{
                        item.getOrDefault(pidField, "0"),
                        wpNo,
                        wpTypeLabel(typ),
                        status,
                        item.getOrDefault(userField, "-"),
                        item.getOrDefault(actionField, "-"),
                        item.getOrDefault(tableField, "-"),
                        item.getOrDefault("WP_SERVER", "-"),
                        item.getOrDefault("WP_WAITINF", "-"),
                        item.getOrDefault("WP_SEM", "-"),
                        item.getOrDefault("WP_RESTART", "-"),
                        err,
                        item.getOrDefault("WP_ELTIME", "-"),
                        item.getOrDefault("WP_REPORT", "-"),
                        typ.isEmpty() ? "-" : typ
                });
            }

			rootNode.setAttribute("TotalDiaWP", String.valueOf(totalDIA));
			rootNode.setAttribute("RunningDiaWP", String.valueOf(runDIA));
			rootNode.setAttribute("WaitingDiaWP", String.valueOf(waitDIA));
			rootNode.setAttribute("StoppedDiaWP", String.valueOf(stopDIA));

			rootNode.setAttribute("NumberOfWpBTC", String.valueOf(totalBTC));
			rootNode.setAttribute("RunningBgWP", String.valueOf(runBTC));
			rootNode.setAttribute("WaitingBgWP", String.valueOf(waitBTC));
			rootNode.setAttribute("StoppedBgWP", String.valueOf(stopBTC));
			rootNode.setAttribute("ErrorsInWpBTC", String.valueOf(errBTC));
			rootNode.setAttribute("EndedWpBTC", String.valueOf(endBTC));
			// The error share is a percentage with one decimal: 1 erroring process out of 4
			// background processes gives "25.0". With no background processes it is "0".
			rootNode.setAttribute("ErrorFreqInWpBTC",
					totalBTC > 0 ? String.format("%.1f", errBTC * 100.0 / totalBTC) : "0");

			rootNode.setAttribute("NumberOfWpSPO", String.valueOf(totalSPO));
			rootNode.setAttribute("RunningSpoWP", String.valueOf(runSPO));
			rootNode.setAttribute("WaitingSpoWP", String.valueOf(waitSPO));
			rootNode.setAttribute("ErrorsInWpSPO", String.valueOf(errSPO));
			rootNode.setAttribute("EndedWpSPO", String.valueOf(endSPO));

			rootNode.setAttribute("TotalUpdWP", String.valueOf(totalUPD));
			rootNode.setAttribute("RunningUpdWP", String.valueOf(runUPD));
			rootNode.setAttribute("WaitingUpdWP", String.valueOf(waitUPD));
			rootNode.setAttribute("StoppedUpdWP", String.valueOf(stopUPD));

			rootNode.setAttribute("TotalUpd2WP", String.valueOf(totalUP2));
			rootNode.setAttribute("RunningUpd2WP", String.valueOf(runUP2));
			rootNode.setAttribute("WaitingUpd2WP", String.valueOf(waitUP2));
			rootNode.setAttribute("StoppedUpd2WP", String.valueOf(stopUP2));

			// The combined update figures add the Update and Update2 counts.
			rootNode.setAttribute("TotalUpdateWP", String.valueOf(totalUPD + totalUP2));
			rootNode.setAttribute("RunningUpdateWP", String.valueOf(runUPD + runUP2));
			rootNode.setAttribute("WaitingUpdateWP", String.valueOf(waitUPD + waitUP2));
			rootNode.setAttribute("StoppedUpdateWP", String.valueOf(stopUPD + stopUP2));

			rootNode.setAttribute("TotalEnqWP", String.valueOf(totalENQ));
			rootNode.setAttribute("RunningEnqWP", String.valueOf(runENQ));
			rootNode.setAttribute("WaitingEnqWP", String.valueOf(waitENQ));
			rootNode.setAttribute("StoppedEnqWP", String.valueOf(stopENQ));

			int totalAll = totalDIA + totalBTC + totalSPO + totalUPD + totalUP2 + totalENQ;
			int runAll = runDIA + runBTC + runSPO + runUPD + runUP2 + runENQ;
			int waitAll = waitDIA + waitBTC + waitSPO + waitUPD + waitUP2 + waitENQ;
			// Spool is missing from the stopped total because spool processes are never counted as
			// stopped.
			int stopAll = stopDIA + stopBTC + stopUPD + stopUP2 + stopENQ;
			rootNode.setAttribute("TotalWP", String.valueOf(totalAll));
			rootNode.setAttribute("RunningWP", String.valueOf(runAll));
			rootNode.setAttribute("WaitingWP", String.valueOf(waitAll));
			rootNode.setAttribute("StoppedWP", String.valueOf(stopAll));

			rootNode.appendChild(tabularNode);
			EUMLog.log("INFO", "S4HANAEUMDataCollector :: buildWorkProcessesTable() :: RESOURCEID: " + resourceId
					+ " :: DIA=" + totalDIA + " BTC=" + totalBTC + " SPO=" + totalSPO
					+ " UPD=" + totalUPD + " UP2=" + totalUP2);
            if (!items.isEmpty())
            {
                EUMLog.log("INFO", "S4HANAEUMDataCollector :: buildWorkProcessesTable() :: RESOURCEID: " + resourceId
                                 + " :: rows=" + items.size() + " :: rows needing synthetic WpNo fallback=" + fallbackCount
                                 + " :: raw " + noField + " values=[" + rawNos + "]");
            }
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: buildWorkProcessesTable() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
		}
	}	

	/**
	 * Maps a work-process type digit to its label and returns unknown codes unchanged.
	 */
	private String wpTypeLabel(String typeCode) {
		try {
			switch (typeCode) {
				case "1": return "Dialog";
				case "2": return "Update";
				case "3": return "Enqueue";
				case "4": return "Background";
				case "5": return "Spool";
				case "6": return "Update2";
				default:  return typeCode;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: wpTypeLabel() :: Error: " + e.getMessage());
			return typeCode;
		}
	}	

	/**
	 * Opens an XBP session, discovers job names across the status filters, reads each job's
	 * history, and reduces it to one summary row per job. The BackgroundJobs table is added only
	 * when at least one summary exists, and the XBP session is closed in the finally block
	 * whenever it was opened.
	 */
	private void collectBackgroundJobs(RfcSoapSession session)
    {
        try
        {
            if (!isDcComponentEnabled("BackgroundJobs"))
            {
                return;
            }

            // If XBP cannot be opened, nothing is read and the method falls through to the "no
            // data" log line after the finally block.
            boolean xbpOk = session.openXbp();

            EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: "  + resourceId + " :: XBP session opened=" + xbpOk);

            try
            {
                if (xbpOk)
                {
                    List<String> jobNames = discoverScheduledJobNames(session);
                    EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                                     + " :: discovered job-name list size=" + jobNames.size() + " :: names=" + jobNames);
                    List<Map<String, String>> summaries = new ArrayList<Map<String, String>>();
                    int totalRawRows = 0;
                    // A one-element array acts as an out-parameter, letting the per-job call
                    // report a dead session back to this loop.
                    boolean[] sessionDied = new boolean[1];

                    for (String jobName : jobNames)
                    {
                        List<Map<String, String>> perJob = tryCollectBackgroundJobsRfc(session, jobName, sessionDied);
                        // Jobs whose select fails or returns no rows are left out of the summaries
                        // instead of getting an empty row.
                        if (perJob != null && !perJob.isEmpty())
                        {
                            totalRawRows += perJob.size();
                            summaries.add(summarizeJobHistory(jobName, perJob));
                        }
                        // Once a session error is seen, the remaining jobs are skipped, because
                        // every further call in that session would fail too.
                        if (sessionDied[0])
                        {
                            EUMLog.log("S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                                    + " :: session died mid-loop, stopping early after " + summaries.size() + " summaries");
                            break;
                        }
                    }

                    EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                                     + " :: reduced " + totalRawRows + " raw JOB_HEAD rows to " + summaries.size() + " per-job summaries");

                    if (!summaries.isEmpty())
                    {
                        Element tabularNode = createTabularNode("BackgroundJobs", S4HANAConstants.JOB_COLUMNS);

                        for (Map<String, String> job : summaries)
                        {
                            appendTableRow(tabularNode, new String[] { job.getOrDefault("RUNTIME", "0"), job.getOrDefault("DELAY", "0"),
                                    job.getOrDefault("JOBNAME", "-"), job.getOrDefault("STATUS", "-"), job.getOrDefault("CURRENTSTATUS", "-"),
                                    job.getOrDefault("LASTRUNDATE", "-"), job.getOrDefault("JOBCOUNT", "0"), job.getOrDefault("AGE", "0") });
                        }

                        rootNode.appendChild(tabularNode);
                        EUMLog.log("INFO", "S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                                           + " :: source=RFC :: rows=" + summaries.size());
                        // Returning inside the try still runs the finally block, so XBP is closed
                        // before the method exits on this path too.
                        return;
                    }
                }
            }
            finally
            {
                if (xbpOk)
                {
                    session.closeXbp();
                }
            }

            EUMLog.log("S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                    + " :: RFC path unavailable/empty — no BackgroundJobs data for this cycle");
        }
        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: collectBackgroundJobs() :: RESOURCEID: " + resourceId
                    + " :: Error: " + e.getMessage());
        }
    }

    /**
     * Reduces all JOB_HEAD rows of one job to a summary. The current state comes from any running,
     * ready, released or scheduled row. The last run is the finished or aborted row with the
     * latest scheduled start, which supplies the status, date, run count, delay and runtime. An
     * exception gives an empty map, whose missing keys the table fills with defaults.
     */
    private Map<String, String> summarizeJobHistory(String jobName, List<Map<String, String>> jobHeadRows) {
		try {
			boolean foundR = false, foundY = false, foundS = false, foundP = false;
			LocalDateTime bestSdlStart = null;
			String lastRunStatus = null;
			String lastRunDate = "-";
			String jobCount = "0";
			long runtimeSec = 0;
			long delaySec = 0;

			for (Map<String, String> row : jobHeadRows) {
				String status = row.getOrDefault("STATUS", "");

				if ("R".equals(status)) { foundR = true; }
				else if ("Y".equals(status)) { foundY = true; }
				else if ("S".equals(status)) { foundS = true; }
				else if ("P".equals(status)) { foundP = true; }

				// Only finished ("F") and aborted ("A") rows can be the last run. Rows in other
				// states only set the found flags above.
				if (!"F".equals(status)
						&& !"A".equals(status)) {
					continue;
				}

				LocalDateTime sdlStart = parseSapDateTime(row.get("SDLSTRTDT"), row.get("SDLSTRTTM"));
				if (sdlStart == null) continue;

				// A later scheduled start replaces the current best. A row with the same start as
				// the best does not, so the first such row read is kept.
				if (bestSdlStart == null || sdlStart.isAfter(bestSdlStart)) {
					bestSdlStart = sdlStart;
					lastRunStatus = status;
					jobCount = row.getOrDefault("JOBCOUNT", "0");

					LocalDateTime strt = parseSapDateTime(row.get("STRTDATE"), row.get("STRTTIME"));
					LocalDateTime end = parseSapDateTime(row.get("ENDDATE"), row.get("ENDTIME"));

					// LocalTime.toString leaves out zero seconds, so a 10:00:00 start prints as
					// "10:00" after the date.
					lastRunDate = sdlStart.toLocalDate() + " " + sdlStart.toLocalTime();

					// A schedule at 10:00:00, a start at 10:00:30 and an end at 10:05:30 give a
					// delay of 30 seconds and a runtime of 300. Without an end time, the runtime
					// keeps the value from the previous best row, or 0.
					if (strt != null) {
						delaySec = Duration.between(sdlStart, strt).getSeconds();
						if (end != null) {
							runtimeSec = Duration.between(strt, end).getSeconds();
						}
					}
				}
			}

			// The current state is chosen by priority: running, then ready, then released, then
			// scheduled. null means no row in any of these states.
			String currentStatus = foundR ? "R"
					: foundY ? "Y"
					: foundS ? "S"
					: foundP ? "P"
					: null;

			// A running job reports Running. Otherwise the last finished or aborted run's status
			// is used, and failing that the current state, so a job with only a released row shows
			// "Released".
			String rawStatus = foundR ? "R"
					: (lastRunStatus != null ? lastRunStatus : currentStatus);

			String finalStatus = rawStatus != null ? statusText(rawStatus) : "-";

			String currentStatusText;
			if ("R".equals(currentStatus)) {
				currentStatusText = "Active";
			} else if ("Y".equals(currentStatus)) {
				currentStatusText = "Waiting for Free WP";
			} else if ("P".equals(currentStatus)) {
				currentStatusText = "Scheduled";
			} else if ("S".equals(currentStatus)) {
				currentStatusText = "Released";
			} else {
				currentStatusText = "No Released Job Exist";
			}

			// Age is the number of whole minutes since the last run's scheduled start, or 0 when
			// no finished or aborted run exists.
			long ageMinutes = bestSdlStart != null
					? Duration.between(bestSdlStart, LocalDateTime.now()).toMinutes()
					: 0;

			Map<String, String> summary = new HashMap<String, String>();
			summary.put("JOBNAME", jobName);
			summary.put("STATUS", finalStatus);
			summary.put("CURRENTSTATUS", currentStatusText);
			// Negative durations, from clock skew or a start time before the schedule, are clamped
			// to 0.
			summary.put("RUNTIME", String.valueOf(Math.max(0, runtimeSec)));
			summary.put("DELAY", String.valueOf(Math.max(0, delaySec)));
			summary.put("LASTRUNDATE", lastRunDate);
			summary.put("JOBCOUNT", jobCount);
			summary.put("AGE", String.valueOf(Math.max(0, ageMinutes)));
			return summary;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: summarizeJobHistory() :: JobName: " + jobName
					+ " :: Error: " + e.getMessage());
			return new HashMap<String, String>();
		}
	}

	/**
	 * Maps a one-letter job status to text. Null gives "-", and unknown codes are returned as they
	 * are.
	 */
	private String statusText(String code) {
		try {
			if (code == null) return "-";
			switch (code) {
				case "R": return "Running";
				case "Y": return "Ready";
				case "S": return "Released";
				case "P": return "Scheduled";
				case "F": return "Finished";
				case "A": return "Aborted";
				default:  return code;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: statusText() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * Each entry is used as an element name set to "X" inside JOB_SELECT_PARAM, giving one select
	 * call per status.
	 */
	private static final String[] BACKGROUND_JOB_STATUS_FLAGS = {
			"SCHEDUL", "RELEASE", "READY", "RUNNING", "FINISHED", "ABORTED"
	};

	/**
	 * Runs one BAPI_XBP_JOB_SELECT per status flag with wildcard job and user names, and gathers
	 * distinct job names in first-seen order up to MAX_BACKGROUND_JOB_NAMES. A failed call for one
	 * flag is logged, and the next flag is still tried.
	 */
	private List<String> discoverScheduledJobNames(RfcSoapSession session) {
		List<String> jobNames = new ArrayList<String>();
		try {
			for (String statusFlag : BACKGROUND_JOB_STATUS_FLAGS) {
				// The cap is checked before each flag's call, so no further calls are made once
				// the list is full.
				if (jobNames.size() >= MAX_BACKGROUND_JOB_NAMES) {
					return jobNames;
				}
				String body = "<JOB_SELECT_PARAM><JOBNAME>*</JOBNAME><USERNAME>*</USERNAME><"
						+ statusFlag + ">X</" + statusFlag + "></JOB_SELECT_PARAM>"
						+ session.externalUserNameTag()
						+ "<SELECTED_JOBS></SELECTED_JOBS><JOB_HEAD></JOB_HEAD>";

				RfcSoapClient.RfcSoapResponse resp = session.callInSession(
						"BAPI_XBP_JOB_SELECT", body);

				if (resp.isHttpOk() && !RfcSoapResponseParser.isSessionError(resp.body)
                            && RfcSoapResponseParser.isSuccess(resp.body))
                {
                    for (Map<String, String> row : RfcSoapResponseParser.parseItems(resp.body, "SELECTED_JOBS"))
                    {
                        String name = row.getOrDefault("JOBNAME", "");
                        // Duplicate names from different status selects are dropped. The inner
                        // break only ends the current flag's rows, and the check above then stops
                        // the remaining flags.
                        if (!name.isEmpty() && !jobNames.contains(name))
                        {
                            if (jobNames.size() >= MAX_BACKGROUND_JOB_NAMES)
                            {
                                EUMLog.log("S4HANAEUMDataCollector :: discoverScheduledJobNames() :: RESOURCEID: " + resourceId
                                                 + " :: truncated job-name list to " + MAX_BACKGROUND_JOB_NAMES);
                                break;
                            }
                            jobNames.add(name);
                        }
                    }
                }
                else
                {
					EUMLog.log("S4HANAEUMDataCollector :: discoverScheduledJobNames() :: RESOURCEID: " + resourceId
							+ " :: status=" + statusFlag
							+ " :: FAILED :: httpCode=" + resp.httpCode
							+ " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
				}
			}
			return jobNames;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: discoverScheduledJobNames() :: RESOURCEID: " + resourceId
					+ " :: Error: " + e.getMessage());
			return jobNames;
		}
	}

	/**
	 * Selects every run of one job by name (any user, any run count) and returns the JOB_HEAD
	 * rows. It returns null on HTTP failure, session error, RFC error or exception, and sets
	 * sessionDied[0] only for a session error.
	 */
	private List<Map<String, String>> tryCollectBackgroundJobsRfc(RfcSoapSession session,
			String jobName, boolean[] sessionDied) {
		try {
			String body = "<JOB_SELECT_PARAM><JOBNAME>" + escape(jobName)
					+ "</JOBNAME><USERNAME>*</USERNAME><JOBCOUNT>*</JOBCOUNT></JOB_SELECT_PARAM>"
					+ session.externalUserNameTag()
					+ "<SELECTED_JOBS></SELECTED_JOBS><JOB_HEAD></JOB_HEAD>";

			RfcSoapClient.RfcSoapResponse resp = session.callInSession(
					"BAPI_XBP_JOB_SELECT", body);

			// An HTTP failure alone does not mark the session dead, so the caller moves on to the
			// next job.
			if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)) {
				if (RfcSoapResponseParser.isSessionError(resp.body)) {
					sessionDied[0] = true;
				}
				EUMLog.log("S4HANAEUMDataCollector :: tryCollectBackgroundJobsRfc() :: RESOURCEID: " + resourceId
						+ " :: jobName=" + jobName + " :: FAILED :: httpCode=" + resp.httpCode);
				return null;
			}
			if (!RfcSoapResponseParser.isSuccess(resp.body)) {
				EUMLog.log("S4HANAEUMDataCollector :: tryCollectBackgroundJobsRfc() :: RESOURCEID: " + resourceId
						+ " :: jobName=" + jobName
						+ " :: BAPI returned error :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
				return null;
			}

			List<Map<String, String>> rows = RfcSoapResponseParser.parseItems(resp.body, "JOB_HEAD");
			// The field keys of the first JOB_HEAD row are logged once per instance, through the
			// flag below.
			if (!rows.isEmpty() && !loggedBgJobFieldSample) {
				loggedBgJobFieldSample = true;
				EUMLog.log("INFO", "S4HANAEUMDataCollector :: tryCollectBackgroundJobsRfc() :: RESOURCEID: " + resourceId
						+ " :: jobName=" + jobName + " :: JOB_HEAD row field keys=" + rows.get(0).keySet()
						+ " :: sample row=" + rows.get(0));
			}
			return rows;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: tryCollectBackgroundJobsRfc() :: RESOURCEID: " + resourceId
					+ " :: jobName=" + jobName + " :: Error: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Instance flag, so each new collector instance logs the sample again on its first job read.
	 */
	private boolean loggedBgJobFieldSample = false;

	/**
	 * Returns up to historyCount finished or aborted runs of one job, newest scheduled start
	 * first, each as a map with the keys jobCount, status, lastRunDate, delay and runtime. Any
	 * failure gives the list built so far, which is usually empty.
	 */
	public java.util.List<Map<String, String>> fetchJobHistory(Properties props, String jobName) {
		java.util.List<Map<String, String>> historyEntries = new java.util.ArrayList<Map<String, String>>();
		EUMLog.log("INFO", "S4HANAEUMDataCollector :: fetchJobHistory() :: JobName: " + jobName);
		try {
			initRequest(props);

			int limit;
			try {
				// A non-numeric count falls back to 10. Zero or a negative count yields an empty
				// history, because the size check below fails at once.
				limit = Integer.parseInt(props.getProperty("historyCount", "10"));
			} catch (NumberFormatException nfe) {
				limit = Integer.parseInt("10");
			}

			RfcSoapSession session = openAdHocXbpSession("fetchJobHistory", "JobName: " + jobName);
			if (session == null) return historyEntries;

			try {
				// The dead-session flag is not needed here, so a throwaway array is passed.
				List<Map<String, String>> rows = tryCollectBackgroundJobsRfc(session, jobName, new boolean[1]);
				if (rows == null || rows.isEmpty()) return historyEntries;

				List<Map.Entry<LocalDateTime, Map<String, String>>> runs =
						new ArrayList<Map.Entry<LocalDateTime, Map<String, String>>>();

				for (Map<String, String> row : rows) {
					String status = row.getOrDefault("STATUS", "");
					if (!"F".equals(status)
							&& !"A".equals(status)) {
						continue;
					}
					LocalDateTime sdlStart = parseSapDateTime(row.get("SDLSTRTDT"), row.get("SDLSTRTTM"));
					if (sdlStart == null) continue;
					runs.add(new AbstractMap.SimpleEntry<LocalDateTime, Map<String, String>>(sdlStart, row));
				}

				// Sorting on the parsed scheduled start, newest first, means the limit keeps the
				// most recent runs.
				runs.sort((a, b) -> b.getKey().compareTo(a.getKey()));

				for (Map.Entry<LocalDateTime, Map<String, String>> entry : runs) {
					if (historyEntries.size() >= limit) break;
					historyEntries.add(buildJobHistoryEntry(entry.getValue()));
				}
			} finally {
				// XBP is closed before XAL, the reverse of the order they were opened in
				// openAdHocXbpSession.
				session.closeXbp();
				session.closeXal();
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchJobHistory() :: JobName: " + jobName
					+ " :: Error: " + e.getMessage());
		}
		return historyEntries;
	}

	/**
	 * Opens XAL with up to 5 attempts and then XBP, using the fields loaded by initRequest. It
	 * returns null on any failure, closing XAL if only XBP failed, so a non-null session must have
	 * both closed by the caller.
	 */
	private RfcSoapSession openAdHocXbpSession(String callerLabel, String logContext) {
		try {
			RfcSoapClient rfcClient = new RfcSoapClient(hostName, port, sapClient, username, password, timeoutMs);
			rfcClient.setResourceId(resourceId);
			rfcClient.setUseSSL(useSSL);
			RfcSoapSession session = new RfcSoapSession(rfcClient, username, resourceId);

			if (!session.openXalWithRetry(5)) {
				EUMLog.log("S4HANAEUMDataCollector :: " + callerLabel + "() :: " + logContext
						+ " :: could not open XAL session");
				return null;
			}
			if (!session.openXbp()) {
				EUMLog.log("S4HANAEUMDataCollector :: " + callerLabel + "() :: " + logContext
						+ " :: could not open XBP session");
				session.closeXal();
				return null;
			}
			return session;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: openAdHocXbpSession() :: " + callerLabel
					+ " :: " + logContext + " :: Error: " + e.getMessage());
			return null;
		}
	}

    /**
     * Turns one JOB_HEAD row into a history entry. Run count and status text are always set. The
     * date is "-" and delay and runtime are 0 when the scheduled start is missing or cannot be
     * parsed.
     */
    private Map<String, String> buildJobHistoryEntry(Map<String, String> row) {
		Map<String, String> entry = new HashMap<String, String>(5);
		try {
			entry.put("jobCount", row.getOrDefault("JOBCOUNT", "0"));
			entry.put("status", statusText(row.getOrDefault("STATUS", "")));

			LocalDateTime sdlStart = parseSapDateTime(row.get("SDLSTRTDT"), row.get("SDLSTRTTM"));
			LocalDateTime strt = parseSapDateTime(row.get("STRTDATE"), row.get("STRTTIME"));
			LocalDateTime end = parseSapDateTime(row.get("ENDDATE"), row.get("ENDTIME"));

			entry.put("lastRunDate", sdlStart != null
					? sdlStart.toLocalDate() + " " + sdlStart.toLocalTime()
					: "-");

			long delaySec = 0;
			long runtimeSec = 0;
			if (sdlStart != null && strt != null) {
				delaySec = Duration.between(sdlStart, strt).getSeconds();
				if (end != null) {
					runtimeSec = Duration.between(strt, end).getSeconds();
				}
			}
			entry.put("delay", String.valueOf(Math.max(0, delaySec)));
			entry.put("runtime", String.valueOf(Math.max(0, runtimeSec)));
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: buildJobHistoryEntry() :: Error: " + e.getMessage());
		}
		return entry;
	}

	/**
	 * Reads the job log of one run through BAPI_XBP_JOB_JOBLOG_READ and returns entries with
	 * dateTime and message keys. Failures give an empty list, and the ad hoc session is closed on
	 * every path that opened it.
	 */
	public java.util.List<Map<String, String>> fetchJobTrace(Properties props, String jobName, String jobRunCount) {
		java.util.List<Map<String, String>> traceEntries = new java.util.ArrayList<Map<String, String>>();

		EUMLog.log("INFO", "S4HANAEUMDataCollector :: fetchJobTrace() :: JobName: " + jobName + " :: RunCount: " + jobRunCount);

		try {
			initRequest(props);
			RfcSoapSession session = openAdHocXbpSession("fetchJobTrace",
					"JobName: " + jobName + " :: RunCount: " + jobRunCount);
			if (session == null) return traceEntries;

			try {
				// Job name and run count are both escaped before being placed into the request
				// elements.
				String body = "<JOBNAME>" + escape(jobName) + "</JOBNAME><JOBCOUNT>" + escape(jobRunCount) + "</JOBCOUNT>"
						+ session.externalUserNameTag() + "<JOB_PROTOCOL></JOB_PROTOCOL>";

				RfcSoapClient.RfcSoapResponse resp = session.callInSession(
						"BAPI_XBP_JOB_JOBLOG_READ", body);

				if (!resp.isHttpOk() || RfcSoapResponseParser.isSessionError(resp.body)
								|| !RfcSoapResponseParser.isSuccess(resp.body))
                {
                    EUMLog.log("S4HANAEUMDataCollector :: fetchJobTrace() :: JobName: " + jobName + " :: RunCount: " + jobRunCount
                                     + " :: FAILED :: httpCode=" + resp.httpCode
                                     + " :: " + RfcSoapResponseParser.getReturnMessage(resp.body));
                    return traceEntries;
                }

                for (Map<String, String> row : RfcSoapResponseParser.parseItems(resp.body, "JOB_PROTOCOL"))
                {
                    Map<String, String> entry = new HashMap<String, String>(2);
                    // Date and time are joined with a space and trimmed, so a row without a time
                    // shows the date alone.
                    entry.put("dateTime", (row.getOrDefault("ENTERDATE", "-") + " " + row.getOrDefault("ENTERTIME", "")).trim());
					entry.put("message", row.getOrDefault("TEXT", "-"));
					traceEntries.add(entry);
				}

				if (traceEntries.isEmpty()) {
					String raw = (resp.body != null) ? resp.body : "";
					EUMLog.log("INFO", "S4HANAEUMDataCollector :: fetchJobTrace() :: JobName: " + jobName
							+ " :: RunCount: " + jobRunCount
							+ " :: call succeeded but 0 rows parsed under tag JOB_PROTOCOL — raw body length=" + raw.length() + " chars");
				}
			} finally {
				session.closeXbp();
				session.closeXal();
			}

			return traceEntries;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: fetchJobTrace() :: JobName: " + jobName
					+ " :: Error: " + e.getMessage());
		}
		return traceEntries;
	}

	/**
	 * This reads only the connection settings, SSL included. alertLookbackMinutes and the
	 * process-chain settings are not touched here, so they keep this instance's last values, or the field
	 * defaults on a fresh one. A parse failure is logged, and fields after the failing one keep
	 * their old values.
	 */
	private void initRequest(Properties props) {
		try {
			resourceId = props.getProperty("resourceid", "");
			hostName = props.getProperty("host", "");
			port = Integer.parseInt(props.getProperty("port", String.valueOf(44300)));
			sapClient = props.getProperty("client", "100");
			username = props.getProperty("username", "");
			password = props.getProperty("password", "");
			timeoutMs = Integer.parseInt(props.getProperty("timeout", String.valueOf(30000)));
			useSSL = !"false".equalsIgnoreCase(props.getProperty("SSL"));
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: initRequest() :: Error: " + e.getMessage());
		}
	}

	/**
	 * Escapes the three characters that would break element text. Ampersands are replaced first so
	 * later entities are not escaped twice: "<" becomes "&lt;", not "&amp;lt;". Null gives an
	 * empty string.
	 */
	private String escape(String value) {
		try {
			if (value == null) return "";
			return value.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;");
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: escape() :: Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Creates a TABULAR element named tableName with one header Row holding the column names. The
	 * caller must append it to rootNode. On failure, a bare unnamed TABULAR element is returned so
	 * callers can still add rows.
	 */
	private Element createTabularNode(String tableName, String[] columnNames) {
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", tableName);
			Element headerRow = doc.createElement("Row");
			for (String col : columnNames) {
				Util.addRowElement(doc, headerRow, col);
			}
			tabularNode.appendChild(headerRow);
			return tabularNode;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: createTabularNode() :: table=" + tableName
					+ " :: Error: " + e.getMessage());
			return doc.createElement("TABULAR");
		}
	}

	/**
	 * Adds one data Row under the table. Null values become "-" and others are sanitized; an error
	 * drops only that row.
	 */
	private void appendTableRow(Element tabularNode, String[] values) {
		try {
			Element row = doc.createElement("Row");
			for (String val : values) {
				Util.addRowElement(doc, row, val != null ? sanitize(val) : "-");
			}
			tabularNode.appendChild(row);
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: appendTableRow() :: Error: " + e.getMessage());
		}
	}

	/**
	 * Replaces pipes and line feeds with spaces and removes carriage returns, so "a|b\r\nc"
	 * becomes "a b c".
	 */
	private String sanitize(String value) {
		try {
			if (value == null) return "-";
			return value.replace("|", " ")
					.replace("\n", " ")
					.replace("\r", "");
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: sanitize() :: Error: " + e.getMessage());
			return "-";
		}
	}

	/**
	 * True when any character is a digit, which is how both date helpers tell real values from
	 * blanks or placeholders.
	 */
	private boolean hasDigit(String s) {
		try {
			if (s == null) return false;
			for (int i = 0; i < s.length(); i++) {
				if (Character.isDigit(s.charAt(i))) { return true; }
			}
			return false;
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: hasDigit() :: Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Formats an eight-digit date and optional six-digit time into the display patterns. Unusable
	 * dates, including the unset and high-date constants, give "-". A parse failure falls back to
	 * the raw date and time joined by a space.
	 */
	private String formatSapRawDateTime(String datum, String zeit) {
        try
        {
            String d = (datum == null) ? "" : datum.trim();

            // The date must be exactly 8 characters and contain a digit, so ISO values with dashes
            // and blank or placeholder dates are rejected here.
            if (d.length() != 8 || !hasDigit(d) || SAP_DATS_UNSET.equals(d) || SAP_DATS_HIGH_DATE.equals(d))
            {
                return "-";
            }

            String t = (zeit == null) ? "" : zeit.trim();
            // A time that is not exactly 6 characters with a digit is ignored, and the date-only
            // pattern is used instead.
            boolean hasValidTime = (t.length() == 6 && hasDigit(t));

            try
            {
                if (hasValidTime)
                {
                    Date parsed = new SimpleDateFormat("yyyyMMddHHmmss").parse(d + t);
                    return new SimpleDateFormat(MATHUTIL_DATETIME_PATTERN).format(parsed);
                }

                Date parsed = new SimpleDateFormat("yyyyMMdd").parse(d);
                return new SimpleDateFormat(MATHUTIL_DATE_ONLY_PATTERN).format(parsed);
            }

            catch (Exception e)
            {
                // The untrimmed zeit is joined here, and the whole result is then trimmed.
                return (d + " " + zeit).trim();
            }
        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: formatSapRawDateTime() :: Error: " + e.getMessage());
            return "-";
        }
    }	

	/**
	 * Parses ISO-style text, "yyyy-MM-dd" for the date and "HH:mm" or "HH:mm:ss" for the time, as
	 * LocalDate.parse and LocalTime.parse require. Compact eight- and six-digit values, blanks and
	 * null all give null.
	 */
	private LocalDateTime parseSapDateTime(String date, String time) {
		try {
			if (!hasDigit(date) || !hasDigit(time)) return null;
			try {
				return LocalDateTime.of(LocalDate.parse(date.trim()), LocalTime.parse(time.trim()));
			} catch (Exception ignored) {
				return null;
			}
		} catch (Exception e) {
			EUMLog.log("S4HANAEUMDataCollector :: parseSapDateTime() :: Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Maps an exception message to a localised error by substring, checking in order:
	 * authentication, connection refused or unknown host, timeout, 404, then 502/503; the first
	 * match wins. Unmatched messages are returned as they are, and a null message becomes "Unknown
	 * error".
	 */
	private String getReadableErrorMessage(Throwable e) {
		try {
			String error = e.getMessage() != null ? e.getMessage() : "Unknown error";
			if (error.contains("401") || error.contains("403") || error.contains("Authentication")) {
				return FormatUtil.getString("am.s4hana.error.authenticationFailed");
			} else if (error.contains("ConnectException") || error.contains("Connection refused") || error.contains("Unknown host")) {
				return FormatUtil.getString("am.s4hana.error.connectionRefused");
			} else if (error.contains("SocketTimeoutException") || error.contains("timed out")) {
				return FormatUtil.getString("am.s4hana.error.connectionTimeout");
			} else if (error.contains("404")) {
				return FormatUtil.getString("am.s4hana.error.serviceNotFound");
			} else if (error.contains("503") || error.contains("502")) {
				return FormatUtil.getString("am.s4hana.error.serviceUnavailable");
			}
			return error;
		} catch (Exception ex) {
			EUMLog.log("S4HANAEUMDataCollector :: getReadableErrorMessage() :: Error: " + ex.getMessage());
			return "Unknown error";
		}
	}

	/**
	 * Returns 0 for null, blank or non-numeric input, so a real zero cannot be told apart from a
	 * bad value.
	 */
	private double parseDoubleSafe(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

    /**
     * Creates the document from SecurityUtil's builder, with an empty DC root element. Failures
     * are only logged, leaving the fields null.
     */
    private void createDocument()
    {
        try
        {
            docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        }

        catch (Exception e)
        {
            EUMLog.log("S4HANAEUMDataCollector :: createDocument() :: Error: " + e.getMessage());
        }
    }
}
