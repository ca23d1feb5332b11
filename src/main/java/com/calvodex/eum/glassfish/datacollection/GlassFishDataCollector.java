package com.calvodex.eum.glassfish.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.net.ssl.SSLHandshakeException;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * GlassFish JMX Data Collector — queries AMX MBeans exposed by the domain-admin server.
 * If the AMX MBeans are not yet registered, bootAMX is invoked via
 * amx-support:type=boot-amx before any amx:* MBeans are queried.
 */
public class GlassFishDataCollector extends GFDataCollector implements DiscoveryInterface {

    @Override
    public HashMap discover(Hashtable hashTable) {
        return checkAvailability(hashTable);
    }

    private HashMap checkAvailability (Hashtable hashTable) {
        PortDataCollector pDC = new PortDataCollector();
        // A new PortDataCollector is created on every call; discovery is decided solely by its
        // result.
        return pDC.discover(hashTable);
    }

    private static final String SCRIPT_AVAILABILITY = "script_availability";
    private static final String SCRIPT_RESPONSE_TIME = "script_responsetime";
    private static final String SCRIPT_MESSAGE = "script_message";
    private static final String CUSTOM_DC_ERROR_MESSAGE = "custom_dc_error_message";
    private static final String CUSTOM_DC_ERROR_CODE = "custom_dc_error_code";
    private static final String ERROR = "error";

	// i18n keys used for user-facing error details, resolved via FormatUtil.getString.
	private static final String I18N_UNABLE_TO_CONNECT = "am.webclient.discovery.agent.unabletoconnect.message";
	private static final String I18N_AUTH_FAILED = "am.webclient.discovery.host.authentication.text";
	private static final String I18N_JNDI_ERROR = "am.webclient.discovery.jndierror.message";

	// Config keys shared by validateConfig and getServerConnection.
	private static final String CFG_HOST_NAME = "HostName";
	private static final String CFG_PORT = "Port";
	private static final String CFG_JNDI_PATH = "JNDIPath";
	private static final String CFG_USER_NAME = "UserName";
	private static final String CFG_PASSWORD = "Password";

	private String operationStatus = "SUCCESS";

    /**
     * Per-dc-cycle accumulator for table rows. Key = table name, value = rows in
     * arrival order. Rows are flushed as {@code <TABULAR>} blocks by
     * {@link #flushPendingTables()} at the end of each cycle.
     */
    private final LinkedHashMap<String, List<Map<String, String>>> pendingTables = new LinkedHashMap<>();


    // Reset state at the start of every data-collection cycle so pending table rows
    // and operationStatus are not leaked from a prior run.
    private void resetState() {
        operationStatus = "SUCCESS";
        pendingTables.clear();
    }

    private void setDCError(String scriptAvailability, String i18nKey, int errorCode, String rawMessage) {
        operationStatus = "FAILED";
        // If createDocument itself fails, rootNode can be null here. In that case only
        // operationStatus records the failure and getResponseInMap skips the node.
        if (rootNode == null) {
            // rootNode is assigned only in createDocument(); if that has not happened,
            // log for diagnostics and skip the attribute writes.
            EUMLog.log("DEBUG", "GlassFish: setDCError called but rootNode is null    "
                    + "cannot record error attributes [" + errorCode + "] " + rawMessage);
            return;
        }
        rootNode.setAttribute("availability", String.valueOf(0));
        rootNode.setAttribute(SCRIPT_AVAILABILITY, scriptAvailability);
        rootNode.setAttribute(SCRIPT_RESPONSE_TIME, "-1");
        // Exception messages may be null, so an empty string is written in that case.
        rootNode.setAttribute(SCRIPT_MESSAGE, rawMessage != null ? rawMessage : "");
        rootNode.setAttribute(CUSTOM_DC_ERROR_MESSAGE, FormatUtil.getString(i18nKey));
        rootNode.setAttribute(CUSTOM_DC_ERROR_CODE, ERROR);
        rootNode.setAttribute("error_code", String.valueOf(errorCode));
	}

	// Copy a config value onto the XML root node only if it is present and non-blank.
	private void setOptionalAttribute(Hashtable hashTable, String configKey, String attrName) {
		if (hashTable == null) {
			return;
		}
		Object value = hashTable.get(configKey);
		if (value == null) {
			return;
		}
		String stringValue = value.toString();
		if (stringValue.trim().isEmpty()) {
			return;
		}
		rootNode.setAttribute(attrName, stringValue);
	}

	@Override
	public HashMap startDatacollection(Hashtable hashTable) {
		try {
			// State is reset before createDocument so that rows and status from an earlier cycle
			// never reach this cycle's document.
			resetState();
			createDocument();
			// Availability starts at 1. It is overwritten to 0 only by setDCError, because getData
			// catches its own exceptions and never changes the status.
			rootNode.setAttribute("availability", String.valueOf(1));
			// The optional identifiers are written before validation, so a 6207 response still
			// carries ct, mid, locid and mt.
			setOptionalAttribute(hashTable, "ct", "ct");
			setOptionalAttribute(hashTable, "mid", "mid");
			setOptionalAttribute(hashTable, "locid", "locid");
			setOptionalAttribute(hashTable, "mt", "mt");
			// Validation runs before the Properties copy. A null configuration therefore becomes a
			// 6207 error instead of failing inside putAll.
			validateConfig(hashTable);
			Properties props = new Properties();
			props.putAll(hashTable);
			GFDataCollector gfDataCollector = this;
			gfDataCollector.getConnection(props);
			gfDataCollector.getData();
		} catch (GlassFishDCException exc) {
			EUMLog.log("DEBUG", "GlassFish: DC failed [" + exc.getErrorCode() + "]. " + exc.getMessage());
			setDCError(exc.getScriptAvailability(), exc.getI18nKey(),
					exc.getErrorCode(), exc.getMessage());
		} catch (Exception exc) {
			EUMLog.log("DEBUG", "GlassFish: Unexpected exception during data collection. " + exc.getMessage());
			// Generic unknown failure — use the 6200 umbrella code.
			// The raw exception message is kept for diagnostics but is NOT
			// used as the i18n key, so the UI still gets a proper formatted sentence.
			setDCError("1", I18N_UNABLE_TO_CONNECT, Constants.GLASSFISH_CONNECTION_FAILURE, exc.getMessage());
		} finally {
			// The connection is closed on success and on every failure before the response is
			// built. The response XML therefore never depends on a live connection.
			closeConnection();
		}
		// The response is built after the finally block, so it reflects the status set by
		// setDCError on failure.
		return getResponseInMap();
	}

	// Reject a missing configuration, blank required keys, or an invalid port with error 6207.
	private void validateConfig(Hashtable hashTable) throws GlassFishDCException {
		if (hashTable == null) {
			throw new GlassFishDCException(Constants.GLASSFISH_INVALID_CONFIG, I18N_UNABLE_TO_CONNECT, "1",
					"Configuration is null", null);
		}
		requireNonBlank(hashTable, CFG_HOST_NAME);
		requireNonBlank(hashTable, CFG_JNDI_PATH);
		String portStr = requireNonBlank(hashTable, CFG_PORT);
		// The GlassFishDCException thrown inside this try is not a NumberFormatException, so it
		// passes through the catch unchanged. Example: "8686" and " 8686 " pass, while "0",
		// "70000" and "abc" are rejected with 6207.
		try {
			int port = Integer.parseInt(portStr.trim());
			if (port <= 0 || port > 65535) {
				throw new GlassFishDCException(Constants.GLASSFISH_INVALID_CONFIG, I18N_UNABLE_TO_CONNECT, "1",
						"Port out of range (1-65535): " + portStr, null);
			}
		} catch (NumberFormatException nfe) {
			throw new GlassFishDCException(Constants.GLASSFISH_INVALID_CONFIG, I18N_UNABLE_TO_CONNECT, "1",
					"Port is not a valid number: " + portStr, nfe);
		}
	}

	/**
	 * This returns the value untrimmed; only the blank check trims it. The port is trimmed again
	 * by the callers before parsing.
	 */
	private String requireNonBlank(Hashtable hashTable, String configKey) throws GlassFishDCException {
		Object value = hashTable.get(configKey);
		String stringValue = value == null ? null : value.toString();
		if (stringValue != null && !stringValue.trim().isEmpty()) {
			return stringValue;
		}
		throw new GlassFishDCException(Constants.GLASSFISH_INVALID_CONFIG, I18N_UNABLE_TO_CONNECT, "1",
				"Missing or blank required config key: " + configKey, null);
	}

    @Override
    public void getData() {
	      // Order matters here. formatUptime reads UptimeMillis written by the domain-root query,
	      // the derived class-loading and memory steps read what the preceding queries stored, and
	      // flushPendingTables must run last to emit every table row queued above.
	      try {
	          /** Fetch metrics related to the Domain                   */
            extractJmxMetrics("amx:type=domain-root,*", GFMetricConfig.SYSTEM_METRICS);
            formatUptime();
	          /** Fetch metrics related to the system class-loading Status    */
	          extractJmxMetrics("amx:type=class-loading-system-mon,*", GFMetricConfig.CLASSLOADING_METRICS);
	          /** Rename the class-loading counters to their canonical attribute names */
	          computeDerivedClassLoadingMetrics();
	          /** Fetch metrics related to the deployment status. */
            extractJmxMetrics("amx:type=deployment-mon,*", GFMetricConfig.DEPLOYMENT_STATUS_METRICS);
	          /** Fetch metrics related to the transaction service Status. */
            extractJmxMetrics("amx:type=transaction-service-mon,*", GFMetricConfig.TRANSACTION_SERVICE_METRICS);
	          /** Fetch metrics related to the memory Status */
		      extractJmxMetrics("amx:type=memory-mon,*", GFMetricConfig.MEMORY_METRICS);
              computeDerivedMemoryMetrics();
              getWebAppData();
	          /** Fetch metrics related to the JSP Status */
		      extractJmxMetrics("amx:type=jsp-mon,*", GFMetricConfig.JSP_STATUS_METRICS, false, "JSP");
	          /** Fetch metrics related to the JMS. */
		      extractJmxMetrics("amx:type=connector-connection-pool-mon,*", GFMetricConfig.JMS_CONNECTION_FACTORY_METRICS, false, "JMS Connection Factory");
	          /** Fetch metrics related to the Network Keep Alive Status */
		      extractJmxMetrics("amx:type=keep-alive-mon,*", GFMetricConfig.NETWORK_KEEP_ALIVE_METRICS);
              extractThreadPoolMetrics();
	          /** Fetch metrics related to the Network Connection queue */
		      extractJmxMetrics("amx:type=connection-queue-mon,*", GFMetricConfig.NETWORK_CONNECTION_QUEUE_METRICS);
              /** Fetch metrics related to the file cache */
              extractFileCacheMetrics();
	          /** Fetch metrics related to the Garbage Collector */
		      extractGcMetrics();
          getJDBCConnectionPoolData();
	          /** Fetch metrics related to the Requests */
		      extractRequestMetrics();
	          /** Fetch metrics related to the Thread */
              getThreadData();
	          /** Emit all tables captured this cycle.                    */
	          flushPendingTables();
	      } catch (Exception e) {
	          EUMLog.log("DEBUG", "GlassFish: Exception while fetching Metrics. " + e.getMessage());
	      }
    }

    @Override
    public void getMBeanServerConnection(Properties props) throws GlassFishDCException, Exception {
        String jndiPath = (String) props.get(CFG_JNDI_PATH);
        // The JNDI path is appended directly after host:port in the service URL, so "jmxrmi" is
        // stored as "/jmxrmi". A missing JNDIPath would throw NullPointerException here.
        if (!jndiPath.startsWith("/")) {
            props.setProperty(CFG_JNDI_PATH, "/" + jndiPath);
        }

        // Connect to domain-admin server (620x errors thrown from getServerConnection)
        getServerConnection(props);

        // Boot the AMX subsystem on domain-admin if its MBeans are not registered yet.
        // A missing amx-support MBean is non-fatal.
        // If the user lacks the invoke permission on amx-support:boot-amx, surface a
        // targeted "admin role required" message instead of the generic
        // agent-unabletoconnect bucket.
        try {
            // The pattern amx:type=domain-root,* is checked, so a domain root with extra key
            // properties also matches. bootAMX is invoked only when no such name is registered,
            // and with no parameters and no signature.
            ObjectName checkDomainRoot = new ObjectName("amx:type=domain-root,*");
            if (server.queryNames(checkDomainRoot, null).isEmpty()) {
                ObjectName amxBoot = new ObjectName("amx-support:type=boot-amx");
                server.invoke(amxBoot, "bootAMX", null, null);
                EUMLog.log("DEBUG", "GlassFish: bootAMX invoked successfully, AMX MBeans now available.");
            } else {
                EUMLog.log("DEBUG", "GlassFish: AMX MBeans already registered, skipping bootAMX.");
            }
        } catch (InstanceNotFoundException e) {
            EUMLog.log("DEBUG", "GlassFish: amx-support MBean not found (expected on GF 3.x, AMX already available). "
                    + e.getMessage());
        } catch (SecurityException e) {
            EUMLog.log("DEBUG", "GlassFish: SecurityException while invoking bootAMX    "
                    + "user may lack invoke permission (monitor-only role). " + e.getMessage());
            throw new GlassFishDCException(Constants.GLASSFISH_AMX_BOOT_FAILURE,
                    "am.webclient.discovery.amxbooterror.message", "0",
                    "AMX boot failed: insufficient permissions to invoke bootAMX. "
                            + "Ensure the JMX user has admin role, not just monitor role. "
                            + e.getMessage(), e);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while invoking amx-support. " + e.getMessage());
            throw new GlassFishDCException(Constants.GLASSFISH_AMX_BOOT_FAILURE,
                    "am.webclient.discovery.amxbooterror.message", "0",
                    "AMX boot failed: " + e.getMessage(), e);
        }
    }

    /**
     * Connect JMX, mapping the typed exception caught from
     * {@code JMXConnectorFactory.connect} to an error code.
     *
     * Mapping:
     *   SocketTimeoutException -> 6201
     *   SSLHandshakeException  -> 6202
     *   SecurityException      -> 6203
     *   NameNotFoundException  -> 6204
     *   other I/O failures     -> 6200 (generic umbrella)
     *
     * A CommunicationException cause triggers one retry over SSL. Other
     * exceptions propagate as-is; the outer handler in startDatacollection
     * wraps them as 6200 with the raw message.
     */
    private void getServerConnection(Properties props) throws Exception {
        String namingHost = (String) props.get(CFG_HOST_NAME);
        int namingPort = Integer.parseInt(((String) props.get(CFG_PORT)).trim());
        String jndiPath = (String) props.get(CFG_JNDI_PATH);
        String username = (String) props.get(CFG_USER_NAME);
        String password = (String) props.get(CFG_PASSWORD);

        // Host names containing an underscore are resolved to an address literal before the URL is
        // built, so the host part of the service URL stays parseable.
        if (namingHost.contains("_")) {
            InetAddress addr = InetAddress.getByName(namingHost.trim());
            namingHost = addr.getHostAddress();
        }
        // Sanitize hostname to avoid URISyntaxException from whitespace
        namingHost = namingHost.trim();
        // Wrap bare IPv6 literals in brackets so JMXServiceURL parses correctly
        // (skip if already bracketed, skip pure hostnames/IPv4)
        if (namingHost.contains(":") && !namingHost.startsWith("[")) {
            namingHost = "[" + namingHost + "]";
        }

        JMXServiceURL url = new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://" + namingHost + ":" + namingPort + jndiPath);

        Map<String, Object> env = new HashMap<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
        // Only attach credentials when both are provided.
        if (username != null && password != null) {
            env.put("jmx.remote.credentials", new String[]{username, password});
        }

        try {
            jmxcon = JMXConnectorFactory.connect(url, env);
            server = jmxcon.getMBeanServerConnection();
        } catch (SocketTimeoutException e) {
            throw new GlassFishDCException(Constants.GLASSFISH_CONNECTION_TIMEOUT,
                    I18N_UNABLE_TO_CONNECT, "1",
                    "Connection timed out: " + e.getMessage(), e);
        } catch (SSLHandshakeException e) {
			throw new GlassFishDCException(Constants.GLASSFISH_SSL_FAILURE,
					I18N_UNABLE_TO_CONNECT, "1",
					"SSL handshake failed: " + e.getMessage(), e);
		} catch (SecurityException e) {
			throw new GlassFishDCException(Constants.GLASSFISH_AUTHENTICATION_FAILURE,
					I18N_AUTH_FAILED, "0",
					"Authentication failed: " + e.getMessage(), e);
        } catch (IOException e) {
            // JSR 160 JMXConnector wraps JNDI failures in IOException whose cause
            // is NameNotFoundException. Surface this as the JNDI path misconfig code.
            Throwable cause = e.getCause();
            if (cause instanceof NameNotFoundException) {
                throw new GlassFishDCException(Constants.GLASSFISH_JNDI_FAILURE,
                        I18N_JNDI_ERROR, "1",
                        "JNDI lookup failed (check JNDIPath): " + e.getMessage(), e);
            }
            // On a CommunicationException cause, the same URL and environment, credentials
            // included, are tried exactly once more with an SSL RMI socket factory added. A retry
            // failure other than authentication or handshake is rethrown unmapped, so a timeout on
            // the retry ends as 6200 in startDatacollection rather than 6201.
            if (cause instanceof CommunicationException) {
                // Retry once over SSL.
                EUMLog.log("DEBUG", "GlassFish: Initial connect failed with CommunicationException, "
                        + "retrying with SSL. " + e.getMessage());
                env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
                try {
                    jmxcon = JMXConnectorFactory.connect(url, env);
                    server = jmxcon.getMBeanServerConnection();
                    return;
                } catch (SecurityException sslAuthEx) {
                    throw new GlassFishDCException(Constants.GLASSFISH_AUTHENTICATION_FAILURE,
                            I18N_AUTH_FAILED, "0",
                            "Authentication failed (SSL): " + sslAuthEx.getMessage(), sslAuthEx);
                } catch (SSLHandshakeException sslEx) {
			throw new GlassFishDCException(Constants.GLASSFISH_SSL_FAILURE,
					I18N_UNABLE_TO_CONNECT, "1",
					"SSL handshake failed on retry: " + sslEx.getMessage(), sslEx);
                } catch (Exception retryEx) {
                    throw retryEx;
                }
            }
            throw new GlassFishDCException(Constants.GLASSFISH_CONNECTION_FAILURE,
                    I18N_UNABLE_TO_CONNECT, "1",
                    "Connection failed: " + e.getMessage(), e);
        } catch (Exception e) {
            // Non-I/O errors are rethrown so the top-level catch can wrap them.
            throw e;
        }
    }

    /**
     * Parse a single-value attribute off {@code rootNode} as a long, defaulting
     * to {@code 0} for the {@code "-"} placeholder, blank, or
     * non-numeric values rather than throwing {@code NumberFormatException}.
     */
    private long parseLongAttr(String attrName) {
        // An absent attribute, "-", blank, "null", "N/A" and unparsable text all give 0. For
        // example, " 42 " gives 42 and "abc" gives 0.
        String raw = rootNode.getAttribute(attrName);
        if (isBlankPlaceholder(raw)) return 0L;
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException nfe) {
            EUMLog.log("DEBUG", "GlassFish: parseLongAttr: non-numeric '" + raw
                    + "' for attr '" + attrName + "'; defaulting to 0");
            return 0L;
        }
    }

    /**
     * Derive memory-utilization percentages from the byte counts on the root node and
     * expose the sizes in megabytes. Percent free and free memory are clamped at zero.
     *
     * A negative max heap / non-heap size (reported when unlimited) is treated as 0
     * to avoid negative totals distorting the math.
     */
    protected void computeDerivedMemoryMetrics() {
        try {
            long usedHeap = parseLongAttr("usedheapsize-count");
            long usedNonHeap = parseLongAttr("usednonheapsize-count");
            long maxHeap = parseLongAttr("maxheapsize-count");
            long maxNonHeap = parseLongAttr("maxnonheapsize-count");

            if (maxHeap < 0) maxHeap = 0;
            if (maxNonHeap < 0) maxNonHeap = 0;

            // This condition also holds when neither max attribute was collected, because
            // parseLongAttr yields 0 for absent values.
            if (maxHeap == 0 && maxNonHeap == 0) {
                EUMLog.log("DEBUG", "GlassFish: Both maxHeapSize and maxNonHeapSize reported as unlimited (-1). "
                        + "Derived memory metrics will show 0.");
            }

            long usedHeapMB = usedHeap / (1024L * 1024L);
            long usedNonHeapMB = usedNonHeap / (1024L * 1024L);
            long totalMaxMB = (maxHeap + maxNonHeap) / (1024L * 1024L);

            // Percentages use whole megabytes, each floored separately before summing. Example:
            // used heap 268435456, used non-heap 67108864, max heap 1073741824, max non-heap -1
            // (clamped to 0) gives totalMaxMB 1024. That yields 320 * 100 / 1024 = 31 used, 69
            // free and freemem 704.
            long memusedperc = totalMaxMB > 0 ? ((usedHeapMB + usedNonHeapMB) * 100 / totalMaxMB) : 0;
            // memusedperc can exceed 100 when used memory counts a pool whose max was clamped to
            // 0. The clamps keep freememperc and freemem at 0 instead of going negative.
            long freememperc = Math.max(0L, 100L - memusedperc);
            long freemem = Math.max(0L, totalMaxMB - usedHeapMB - usedNonHeapMB);

            rootNode.setAttribute("memusedperc", String.valueOf(memusedperc));
            rootNode.setAttribute("freememperc", String.valueOf(freememperc));
            rootNode.setAttribute("freemem", String.valueOf(freemem));
            rootNode.setAttribute("totalmemory", String.valueOf(totalMaxMB));
            rootNode.setAttribute("usedheap", String.valueOf(usedHeapMB));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception computing derived memory metrics. " + e.getMessage());
        }
    }

    // Replace the raw UptimeMillis value on the root node with its formatted form.
    private void formatUptime() {
        try {
            String uptime = rootNode.getAttribute("UptimeMillis");
            // The value is parsed without trimming. A non-numeric value throws, is logged, and
            // leaves the raw attribute in place.
            if (uptime != null && !uptime.isEmpty() && !"-".equals(uptime)) {
                long millis = Long.parseLong(uptime);
                rootNode.setAttribute("UptimeMillis", Util.format(millis));
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception formatting uptime. " + e.getMessage());
        }
    }

    /**
     * Collect thread counts, per-state thread totals and the deadlocked thread
     * count from the platform Threading MBean.
     */
    @Override
    protected void getThreadData() {
        try {
            ObjectName threadBean = new ObjectName("java.lang:type=Threading");
            try {
                // Counts are written before per-thread states are read, so they survive a failure
                // further down. ThreadCount is stored as "threadcount"; the other names are kept
                // as the MBean reports them.
                AttributeList countList = server.getAttributes(threadBean,
                        new String[]{"ThreadCount", "DaemonThreadCount", "PeakThreadCount", "TotalStartedThreadCount"});
                for (Object obj : countList) {
                    Attribute attribute = (Attribute) obj;
                    if (attribute.getValue() == null) continue;
                    if ("ThreadCount".equals(attribute.getName())) {
                        rootNode.setAttribute("threadcount", String.valueOf(attribute.getValue()));
                        continue;
                    }
                    rootNode.setAttribute(attribute.getName(), String.valueOf(attribute.getValue()));
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception while fetching Thread counts. " + e.getMessage());
            }

            // If AllThreadIds cannot be read, the outer catch skips every state and deadlock
            // attribute below.
            long[] threads = (long[]) server.getAttribute(threadBean, "AllThreadIds");
            int running = 0;
            int blocked = 0;
            int waiting = 0;
            int timedwaiting = 0;
            try {
                CompositeData[] threadinfos = (CompositeData[]) server.invoke(threadBean, "getThreadInfo",
                        new Object[]{threads}, new String[]{long[].class.getName()});
                for (CompositeData threadinfo : threadinfos) {
                    // getThreadInfo returns null entries for threads that ended after AllThreadIds
                    // was read. Those entries, NEW and TERMINATED are not counted.
                    if (threadinfo == null) continue;
                    String state = (String) threadinfo.get("threadState");
                    if (state == null) continue;
                    switch (state) {
                        case "RUNNABLE":
                            running++;
                            break;
                        case "BLOCKED":
                            blocked++;
                            break;
                        case "WAITING":
                            waiting++;
                            break;
                        case "TIMED_WAITING":
                            timedwaiting++;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception while fetching Thread details. " + e.getMessage());
            }

            int deadCount = 0;
            try {
                long[] deadlocked = (long[]) server.invoke(threadBean, "findDeadlockedThreads", new Object[0],
                        new String[0]);
                // findDeadlockedThreads returns null when no thread is deadlocked, which is
                // reported as 0.
                if (deadlocked != null) {
                    deadCount = deadlocked.length;
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception while fetching Deadlock Thread details. " + e.getMessage());
            }

            // State counts are written even when getThreadInfo failed, and then show 0. The
            // BLOCKED count is stored under "blocking".
            rootNode.setAttribute("running", String.valueOf(running));
            rootNode.setAttribute("blocking", String.valueOf(blocked));
            rootNode.setAttribute("waiting", String.valueOf(waiting));
            rootNode.setAttribute("timedwaiting", String.valueOf(timedwaiting));
            rootNode.setAttribute("deadlocked", String.valueOf(deadCount));
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception computing Thread metrics. " + e.getMessage());
        }
    }

    /**
     * Rename the class-loading counters reported by amx:type=class-loading-system-mon
     * to the attribute names used downstream.
     */
    protected void computeDerivedClassLoadingMetrics() {
        try {
            // Each counter is renamed only when present. When a counter is absent, neither the old
            // nor the new name is written.
            String currentClassCount = rootNode.getAttribute("loadedclass-count");
            if (currentClassCount != null && !currentClassCount.isEmpty()) {
                rootNode.setAttribute("loadedclasscount", currentClassCount);
                rootNode.removeAttribute("loadedclass-count");
            }
            String totalUnloadedClassCount = rootNode.getAttribute("unloadedclass-count");
            if (totalUnloadedClassCount != null && !totalUnloadedClassCount.isEmpty()) {
                rootNode.setAttribute("unloadedclasscount", totalUnloadedClassCount);
                rootNode.removeAttribute("unloadedclass-count");
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception computing derived class loading metrics. " + e.getMessage());
        }
    }

    /**
     * "-" stands for any MBean attribute that could not be read.
     * Treat that placeholder like a missing value so it never clobbers a real value.
     * Also treats {@code "null"} / {@code "N/A"} literals as blank so they are
     * not persisted onto the root node over a real value.
     */
    private boolean isBlankPlaceholder(String v) {
        // Examples: null, "", "  ", "-", "NULL" and "n/a" are all blank; "0" is not.
        if (v == null) return true;
        String trimmed = v.trim();
        return trimmed.isEmpty()
                || "-".equals(trimmed)
                || "null".equalsIgnoreCase(trimmed)
                || "N/A".equalsIgnoreCase(trimmed);
    }

    public void extractJmxMetrics(String query, Map<String, String> metricMap) {
        extractJmxMetrics(query, metricMap, true, "");
    }

    /**
     * Run the query and write each MBean's metrics either onto the root node
     * ({@code root == true}) or as a row of the table {@code name}.
     */
    public void extractJmxMetrics(String query, Map<String, String> metricMap, boolean root, String name) {
        try {
            Map<String, Map<String, String>> attrs = runQuery(query, metricMap);
            // attrs is a HashMap. In root mode, several matching MBeans write the same attribute
            // names onto one node in no defined order, and the last real value written wins.
            for (Map.Entry<String, Map<String, String>> entry : attrs.entrySet()) {
                Map<String, String> value = entry.getValue();
                if (value == null) continue;
                if (root) {
                    // In root mode, the resolved name is removed so it is not written as a root
                    // attribute.
                    value.remove("Name");
                    insertToRootNode(value);
                    continue;
                }
                insertChildToRoot(value, name);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception in extractJmxMetrics using " + query + ". " + e.getMessage());
        }
    }

    /**
     * Take the second path segment after {@code server-mon[...]} in an AMX
     * {@code pp} key property as the row label; null when there is none.
     */
    private String extractAmxLabel(String pp) {
        // Example: pp "/mon/server-mon[server]/http-service/http-listener-1" gives
        // "http-listener-1". A tail with only one segment, or nothing after the bracket, gives
        // null.
        if (pp == null || pp.isEmpty()) return null;
        int idx = pp.indexOf("server-mon[");
        if (idx < 0) return null;
        int end = pp.indexOf(']', idx);
        if (end > 0 && end + 1 < pp.length()) {
            String tail = pp.substring(end + 1);
            if (tail.startsWith("/")) {
                tail = tail.substring(1);
            }
            String[] segs = tail.split("/");
            if (segs.length >= 2 && !segs[1].isEmpty()) {
                return segs[1];
            }
            return null;
        }
        return null;
    }

    /**
     * Query MBeans matching {@code query} and read the attributes listed in
     * {@code metricMap}. Each result is keyed by a resolved name taken from the
     * AMX {@code pp} label, the {@code name} key property or the Name attribute,
     * in that order. MBeans without a resolvable name are skipped when the
     * metric map asks for "Name"; otherwise they are keyed by their ObjectName.
     */
    public Map<String, Map<String, String>> runQuery(String query, Map<String, String> metricMap) {
        Map<String, Map<String, String>> attrs = new HashMap<>();
        try {
            EUMLog.log("DEBUG", "GlassFish: Running JMX Query for " + query);
            // metricMap serves twice: its keys are the attributes requested, and its values are
            // the CompositeData keys that getAttributeMap uses to unwrap those attributes.
            String[] attr = metricMap.keySet().toArray(new String[0]);
            Set<ObjectInstance> set = server.queryMBeans(new ObjectName(query), null);
            EUMLog.log("DEBUG", "GlassFish: Run query Successful ");
            Iterator<ObjectInstance> it = set.iterator();
            while (it.hasNext()) {
                // Each MBean is handled in its own try, so one failing MBean is logged and skipped
                // while the rest are kept. A failed query returns an empty map.
                try {
                    ObjectInstance ois = it.next();
                    ObjectName oname = ois.getObjectName();
                    Map<String, String> childAttrs = getAttributeMap(server, oname, attr, metricMap);
                    String keyProp = oname.getKeyProperty("name");
                    String nameVal = childAttrs.get("Name");
                    String pp = oname.getKeyProperty("pp");
                    String ppLabel = pp != null ? extractAmxLabel(pp) : null;
                    String resolved = null;
                    if (ppLabel != null && !ppLabel.isEmpty()) {
                        resolved = ppLabel;
                    } else if (keyProp != null && !keyProp.isEmpty()) {
                        resolved = keyProp;
                    } else if (nameVal != null && !nameVal.isEmpty() && !"-".equals(nameVal)) {
                        resolved = nameVal;
                    }
                    // A row keyed by its ObjectName is given no Name entry, so in table mode it
                    // lacks that column's value.
                    boolean rootLevelSingleton = false;
                    if (resolved == null || resolved.isEmpty()) {
                        if (metricMap.containsKey("Name")) {
                            EUMLog.log("DEBUG", "GlassFish: Skipping MBean with no resolvable Name: " + oname);
                            continue;
                        }
                        resolved = oname.toString();
                        rootLevelSingleton = true;
                    }
                    // A label containing "/" is cut down to its second segment. For example,
                    // "http-service/listener-1/x" becomes "listener-1" and "/web" becomes "web".
                    // The ObjectName string used as the fallback key goes through the same cut.
                    if (resolved.contains("/")) {
                        String[] segs = resolved.split("/");
                        if (segs.length >= 2) {
                            resolved = segs[1];
                        } else {
                            resolved = resolved.substring(resolved.lastIndexOf("/") + 1);
                        }
                    }
                    if (!rootLevelSingleton) {
                        childAttrs.put("Name", resolved);
                    }
                    // Results are keyed by the resolved label, so two MBeans that resolve to the
                    // same label keep only the one put last. The map is a HashMap, so which of
                    // them survives is not defined.
                    attrs.put(resolved, childAttrs);
                } catch (Exception exc) {
                    EUMLog.log("DEBUG", "GlassFish: Exception while Parsing JMX query output. " + exc.getMessage());
                }
            }
        } catch (Exception exc) {
            EUMLog.log("DEBUG", "GlassFish: Exception while Querying JMX query. " + exc.getMessage());
        }
        return attrs;
    }

    /**
     * Copy a single-MBean row onto the XML root node as attributes.
     * A blank or placeholder value never overwrites an existing real value.
     */
    public void insertToRootNode(Map<String, String> map) {
        if (map == null) return;
        for (Map.Entry<String, String> elem : map.entrySet()) {
            String attrName = elem.getKey();
            String attrValue = elem.getValue();
            if (attrName == null) continue;
            // Never clobber a real existing value with a placeholder/blank from a flaky MBean.
            if (isBlankPlaceholder(attrValue) && !isBlankPlaceholder(rootNode.getAttribute(attrName))) {
                continue;
            }
            rootNode.setAttribute(attrName, attrValue != null ? attrValue : "");
        }
    }

    /**
     * Enqueue a row for later emission as a {@code <TABULAR tableName>}
     * block in the response. Null values are stored as "-".
     *
     * @param map       name-keyed attribute values copied off an MBean
     * @param tableNode name used as the {@code tableName} attribute of
     *                  {@code <TABULAR>}; null or empty names are ignored
     */
    public void insertChildToRoot(Map<String, String> map, String tableNode) {
        // Rows without a table name are dropped. pendingTables is a LinkedHashMap, so tables are
        // emitted in the order their first row arrived.
        if (map == null || tableNode == null || tableNode.isEmpty()) return;
        // Defensive copy — callers may reuse / mutate the source map after insert.
        Map<String, String> rowCopy = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() == null) continue;
            rowCopy.put(e.getKey(), e.getValue() != null ? e.getValue() : "-");
        }
        pendingTables.computeIfAbsent(tableNode, tableName -> new ArrayList<Map<String, String>>())
                .add(rowCopy);
    }

    /**
     * Emit every pending table as a {@code <TABULAR tableName="...">}
     * block on {@code rootNode}: a header row of column names followed by one
     * Row per entry. Columns are the union of attribute names across all rows
     * of that table, in insertion order with {@code "Name"} first when present.
     * The queue is cleared afterwards, so a second call in the same cycle is a no-op.
     */
    private void flushPendingTables() {
        for (Map.Entry<String, List<Map<String, String>>> tableEntry : pendingTables.entrySet()) {
            String tableName = tableEntry.getKey();
            List<Map<String, String>> rows = tableEntry.getValue();
            if (rows == null || rows.isEmpty()) continue;
            try {
                // Header order: "Name" first (if present), then remaining columns
                // in insertion order as they were first seen.
                LinkedHashSet<String> headerSet = new LinkedHashSet<String>();
                if (rowsContainKey(rows, "Name")) {
                    headerSet.add("Name");
                }
                // Column order after Name follows each row's iteration order. Rows built from a
                // HashMap therefore have no fixed column order; only the GC rows have one.
                for (Map<String, String> row : rows) {
                    headerSet.addAll(row.keySet());
                }
                List<String> headers = new ArrayList<String>(headerSet);

                // The TABULAR node is attached before its rows are built. A failure midway leaves
                // that table with only the rows built so far, and the other tables are still
                // emitted.
                org.w3c.dom.Element tabularNode = doc.createElement("TABULAR");
                tabularNode.setAttribute("tableName", tableName);
                rootNode.appendChild(tabularNode);

                // Header row — column names.
                org.w3c.dom.Element headerRow = doc.createElement("Row");
                for (String h : headers) {
                    addRowElement(headerRow, h);
                }
                tabularNode.appendChild(headerRow);

                // Data rows — same column order, missing or empty cells rendered as "-".
                for (Map<String, String> row : rows) {
                    org.w3c.dom.Element dataRow = doc.createElement("Row");
                    for (String h : headers) {
                        String v = row.get(h);
                        addRowElement(dataRow, (v == null || v.isEmpty()) ? "-" : v);
                    }
                    tabularNode.appendChild(dataRow);
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "GlassFish: Exception flushing TABULAR for "
                        + tableName + ". " + e.getMessage());
            }
        }
        // The queue is cleared even when individual tables failed, so the rows of one cycle are
        // emitted at most once.
        pendingTables.clear();
    }

    private boolean rowsContainKey(List<Map<String, String>> rows, String key) {
        for (Map<String, String> r : rows) {
            if (r.containsKey(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Row writer: emits {@code <Value>} as a child element containing the text.
     */
    @Override
    protected void addRowElement(org.w3c.dom.Element row, String text) {
        org.w3c.dom.Element value = doc.createElement("Value");
        // The text is added as a text node, so the transformer escapes any markup characters in
        // MBean values.
        value.appendChild(doc.createTextNode(text != null ? text : "-"));
        row.appendChild(value);
    }

    /**
     * Query an AMX MBean type and emit each row accepted by {@code nameFilter}
     * to {@code pendingTables} under the given {@code tableNode} label.
     * Shared by thread-pool and file-cache.
     *
     * @param columnFilter attribute keys to include; {@code null} = include all keys
     * @param nameFilter   test applied to the row's Name; rows failing it are skipped
     */
    private void extractFilteredTableMetrics(String query, Map<String, String> metricMap, String tableNode,
                                              Set<String> columnFilter, Predicate<String> nameFilter) {
        try {
            Map<String, Map<String, String>> rows = runQuery(query, metricMap);
            for (Map<String, String> row : rows.values()) {
                if (row == null) continue;
                String rowName = row.get("Name");
                // The name filter sees the full row before the column filter runs. nameFilter must
                // be non-null, and a columnFilter should keep "Name" or the label column is lost.
                if (!nameFilter.test(rowName)) continue;
                Map<String, String> emit = (columnFilter == null) ? row : filterColumns(row, columnFilter);
                insertChildToRoot(emit, tableNode);
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "GlassFish: " + tableNode + " extraction failed: " + ex.getMessage());
        }
    }

    private static Map<String, String> filterColumns(Map<String, String> row, Set<String> keep) {
        Map<String, String> filtered = new HashMap<String, String>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (keep.contains(e.getKey())) {
                filtered.put(e.getKey(), e.getValue());
            }
        }
        return filtered;
    }

    /**
     * Accepts only real entity names: rejects null, blank or "-" names and
     * the category label itself (the aggregate row).
     */
    private static Predicate<String> notSyntheticRow(String categoryToken) {
        // The category is compared case-insensitively after trimming. For example, "File-Cache"
        // and " - " are rejected, while "file-cache-1" is accepted.
        return rowName -> {
            if (rowName == null) return false;
            String trimmed = rowName.trim();
            if (trimmed.isEmpty() || "-".equals(trimmed)) return false;
            return categoryToken == null || !categoryToken.equalsIgnoreCase(trimmed);
        };
    }

    private void extractFileCacheMetrics() {
        extractFilteredTableMetrics("amx:type=file-cache-mon,*",
                GFMetricConfig.FILE_CACHE_METRICS, "File Cache",
                Set.of("Name", "hits", "misses", "opencacheentries"), notSyntheticRow("file-cache"));
    }

    private void extractThreadPoolMetrics() {
        extractFilteredTableMetrics("amx:type=thread-pool-mon,*",
                GFMetricConfig.THREAD_POOL_METRICS, "Threadpool",
                null, notSyntheticRow("thread-pool"));
    }

    /**
     * Read a string-valued MBean attribute; on failure or an empty value fall back
     * to the {@code name=} key-property on the ObjectName, or the full ObjectName
     * string as a last resort.
     */
    private String readStringAttrWithFallback(ObjectName oname, String attrName, String logLabel) {
        String value = null;
        try {
            Object obj = server.getAttribute(oname, attrName);
            if (obj != null) {
                value = String.valueOf(obj);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: " + logLabel + " " + oname + " " + attrName
                    + " read failed: " + e.getMessage());
        }
        // An empty attribute value falls back to the key property "name", and without one to the
        // full ObjectName string.
        if (value == null || value.isEmpty()) {
            String kp = oname.getKeyProperty("name");
            value = (kp != null) ? kp : oname.toString();
        }
        return value;
    }

    /**
     * Numeric variant of {@link #readStringAttrWithFallback}. Returns
     * {@code defaultVal} on read failure, null attribute, or parse error so the
     * emitted row is always a well-formed numeric string.
     */
    private long readLongAttr(ObjectName oname, String attrName, long defaultVal, String logLabel) {
        try {
            Object obj = server.getAttribute(oname, attrName);
            if (obj == null) return defaultVal;
            try {
                // The value is parsed through its string form, so Integer and Long values work,
                // while a value such as "1.5" gives defaultVal.
                return Long.parseLong(String.valueOf(obj));
            } catch (NumberFormatException nfe) {
                EUMLog.log("DEBUG", "GlassFish: " + logLabel + " " + attrName
                        + " non-numeric value: " + obj);
                return defaultVal;
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: " + logLabel + " " + attrName
                    + " read failed: " + e.getMessage());
            return defaultVal;
        }
    }

    public void extractGcMetrics () {
        try {
            ObjectName gcpattern = new ObjectName("java.lang:type=GarbageCollector,*");
            Set<ObjectInstance> beans = server.queryMBeans(gcpattern, null);
            for (ObjectInstance oi : beans) {
                ObjectName oname = oi.getObjectName();
                // One "Garbage collector" table row per collector: Name / CollectionCount / GcTime.
                Map<String, String> row = new LinkedHashMap<String, String>();
                String collectorName = readStringAttrWithFallback(oname, "Name", "GC");
                row.put("Name", collectorName);
                long collectionCount = readLongAttr(oname, "CollectionCount", 0L, "GC " + collectorName);
                row.put("CollectionCount", String.valueOf(collectionCount));
                long ctMs = readLongAttr(oname, "CollectionTime", 0L, "GC " + collectorName);
                // CollectionTime is in milliseconds; report whole seconds.
                row.put("GcTime", String.valueOf(ctMs / 1000L));
                EUMLog.log("DEBUG", "GlassFish: GC row " + row);
                insertChildToRoot(row, "Garbage collector");
            }

        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while fetching GC metrics. " + e.getMessage());
        }
    }

    public void extractRequestMetrics () {
        try {
            String name = "request";
            Map<String, Map<String , String>> attrs = runQuery("amx:type=request-mon,*",GFMetricConfig.REQUEST_STATUS_METRICS);
            Map<String, String> categorized = Map.ofEntries(
                    Map.entry("totalRequests", "countrequests"),
                    Map.entry("totalerrors", "errorcount"),
                    Map.entry("totalprocessingtime", "processingtime"),
                    Map.entry("totalbytesreceived", "countbytesreceived"),
                    Map.entry("totalbytestransmitted", "countbytestransmitted"),
                    Map.entry("total2xx", "count2xx"),
                    Map.entry("total3xx", "count3xx"),
                    Map.entry("total4xx", "count4xx"),
                    Map.entry("total5xx", "count5xx"),
                    Map.entry("otherRequests", "countother")
            );
            Map<String, Long> totals = new HashMap<String, Long>();
            // Columns emitted in the request table; the totals above are still
            // aggregated from the full row.
            Set<String> tableColumns = Set.of(
                    "Name", "countrequests", "errorcount", "processingtime", "maxtime",
                    "countbytesreceived", "countbytestransmitted", "countopenconnections",
                    "countother", "count2xx", "count3xx", "count4xx", "count5xx");
            for (Map.Entry<String, Map<String, String>> entry : attrs.entrySet()) {
                Map<String, String> metrics = entry.getValue();
                for (Map.Entry<String, String> category : categorized.entrySet()) {
                    String metricKey = category.getValue();
                    String val = metrics.get(metricKey);
                    // Totals are summed across all request-mon MBeans. For example, countrequests
                    // of 10 and 5 gives totalRequests 15. A total key with no parsable value in
                    // any row is not written at all, so the root node keeps its earlier value.
                    if (val != null && !"-".equals(val)) {
                        try {
                            long num = Long.parseLong(val);
                            totals.merge(category.getKey(), num, Long::sum);
                        } catch (NumberFormatException e) {
                            EUMLog.log("DEBUG", "Failed to parse metric " + metricKey + " with value " + val);
                        }
                    }
                }
                // Only the listed columns go into the request table. The totals above were already
                // taken from the unfiltered row.
                Map<String, String> filteredMetrics = new HashMap<String, String>();
                for (Map.Entry<String, String> m : metrics.entrySet()) {
                    if (tableColumns.contains(m.getKey())) {
                        filteredMetrics.put(m.getKey(), m.getValue());
                    }
                }
                insertChildToRoot(filteredMetrics, name);
            }
            Map<String, String> requestSummary = new HashMap<>();
            for (Map.Entry<String, Long> entry : totals.entrySet()) {
                requestSummary.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            insertToRootNode(requestSummary);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "GlassFish: Exception while fetching Request metrics. " + e.getMessage());
        }
    }

    /**
     * Fetch the requested attributes of an MBean with a single getAttributes
     * call. Handles CompositeData values via {@code compositeKeyMap}: the
     * listed attribute is expected to be a CompositeData whose configured
     * key is then used to pull the underlying value. Object arrays are
     * collapsed to element [0]. Attributes not read stay "-".
     */
	protected Map<String, String> getAttributeMap(MBeanServerConnection server, ObjectName o, String[] attrs, Map<String, String> compositeKeyMap) {
        Map<String, String> result = new HashMap<>();
        // Every requested attribute starts as "-". Attributes not returned, returned as null, or
        // failing to unwrap therefore stay "-", which insertToRootNode will not write over a real
        // value.
        for (String attr : attrs) {
            result.put(attr, "-");
        }
        try {
		  AttributeList list = server.getAttributes(o, attrs);
			// Log every requested attribute the MBean did not return. insertToRootNode
			// preserves any existing root value on "-", so a dropped attr never clobbers
			// real data.
			if (list.size() < attrs.length) {
				Set<String> returned = new HashSet<>();
				for (Object obj : list) {
					returned.add(((Attribute) obj).getName());
				}
				List<String> missing = new ArrayList<>();
				for (String a : attrs) {
					if (!returned.contains(a)) missing.add(a);
				}
				EUMLog.log("DEBUG", "GlassFish: MBean " + o + " did not return attrs: " + missing);
			}
		  for (Object object : list) {
            Attribute a = (Attribute) object;
				Object val = a.getValue();
				if (val == null) {
					EUMLog.log("DEBUG", "GlassFish: MBean " + o + " attr '" + a.getName() + "' returned null value");
					continue;
				}
				// Per-attribute try/catch: a single attr that throws during unwrap must
				// not abort the remaining attrs.
				String aName = a.getName();
				try {
					if (val instanceof CompositeData
							&& compositeKeyMap != null && compositeKeyMap.containsKey(aName)) {
						CompositeData cd = (CompositeData) val;
						String cdKey = compositeKeyMap.get(aName);
						String extracted = extractCompositeValue(cd, cdKey);
						if (extracted != null) {
							result.put(aName, extracted);
						} else {
							// Neither the configured key nor any fallback was present. Log
							// the available key set so a schema change can be spotted.
							try {
								EUMLog.log("DEBUG", "GlassFish: CompositeData unwrap failed for "
										+ o + " attr '" + aName + "' configured key='" + cdKey
										+ "' available keys=" + cd.getCompositeType().keySet());
							} catch (Exception ignore) {
								// compType unreadable: stay silent.
							}
						}
					} else if (val.getClass().isArray()) {
						// Object arrays: first element only.
						if (val instanceof Object[]) {
							Object[] arr = (Object[]) val;
							if (arr.length > 0 && arr[0] != null) {
								result.put(aName, arr[0].toString());
							}
						} else {
							// Primitive array (int[], long[]) — stringified as a whole.
							result.put(aName, val.toString());
						}
					} else {
						result.put(aName, val.toString());
					}
				} catch (Exception perAttrEx) {
					EUMLog.log("DEBUG", "GlassFish: Failed to extract attribute '" + aName
							+ "' from " + o + ": " + perAttrEx.getMessage());
				}
		  }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Failed to get attributes from " + o + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Extract a scalar value out of a CompositeData attribute, trying the configured key
     * first and falling back to a list of known "primary-value" keys used by statistic
     * types. Returns null if no candidate key yields a value.
     */
    private String extractCompositeValue(CompositeData cd, String preferredKey) {
        if (cd == null) return null;
        // A LinkedHashSet keeps this order and avoids trying a preferred key twice when it is also
        // a fallback such as "count".
        LinkedHashSet<String> tryOrder = new LinkedHashSet<>();
        if (preferredKey != null && !preferredKey.isEmpty()) tryOrder.add(preferredKey);
        tryOrder.add("count");
        tryOrder.add("totalTime");
        tryOrder.add("maxTime");
        tryOrder.add("minTime");
        tryOrder.add("current");
        tryOrder.add("currentValue");
        tryOrder.add("highWaterMark");
        tryOrder.add("value");

        CompositeType type = cd.getCompositeType();

        for (String k : tryOrder) {
            try {
                // The key is checked first because CompositeData.get throws for a key not in its
                // type.
                if (!type.containsKey(k)) continue;
                Object v = cd.get(k);
                if (v != null) return String.valueOf(v);
            } catch (Exception ignore) {
                // try next
            }
        }
        return null;
    }

    /**
	 * This method converts the node document into String and returns the string value.
     */
    protected String getResponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				return sw.toString();
			} catch (Exception e) {
				EUMLog.log("DEBUG", "Exception while converting doc to XML string " + e.getMessage());
				// On failure, whatever had already been written is returned, possibly empty or
				// partial XML.
				return sw.toString();
      }
    }


    /**
     * Wraps the XML response in a HashMap with structured keys for downstream processing.
     * @return HashMap containing OperationStatus and xmlResponse
     */
    protected HashMap<String, String> getResponseInMap() {
        HashMap<String, String> gfMap = new HashMap<String, String>();
        gfMap.put("OperationStatus", operationStatus);
        if (rootNode != null) {
            // The status is also written onto the root node before serialization, so the XML and
            // the map report the same value.
            rootNode.setAttribute("OperationStatus", operationStatus);
        }
        String xml = getResponseInXml();
        EUMLog.log("DEBUG", "GlassFish: Final response XML (status=" + operationStatus + "): " + xml);
        gfMap.put("xmlResponse", xml);
        return gfMap;
    }

    /**
     * It closes the connection to which the glassfish is connected as well as empty the variables to which the values were set.
     */
    public void closeConnection() {
        if (jmxcon != null) {
            try {
                jmxcon.close();
            } catch (Exception exc) {
				EUMLog.log("DEBUG", "GlassFish: Exception while closing JMX connection. " + exc.getMessage());
            }
        }
        // Both references are cleared even when close throws, so no later call can reuse a
        // half-closed connection.
        jmxcon = null;
        server = null;
    }
}
