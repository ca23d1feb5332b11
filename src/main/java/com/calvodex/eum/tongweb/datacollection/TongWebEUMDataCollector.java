/*
 * Collects one snapshot of a TongWeb server over JMX and returns it as a "DC" XML document. Each
 * pass first rebuilds the document, then calls CheckAuthentication, which opens the connection and
 * confirms the TONGWEB domain exists. On success, seven collectors read JVM and TongWeb MBeans,
 * writing scalar values as attributes on the root element and lists as TABULAR tables beneath it.
 * The connection, document and root element are shared fields, so the collectors must run after
 * createDocument and after the connection is opened. closeConnection then clears the cached
 * connection so the next pass reconnects.
 */
package com.calvodex.eum.tongweb.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.JMXUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects TongWeb and JVM metrics over JMX into one "DC" XML document. A fresh document is built
 * at the start of every collection pass, and that pass writes into its root element. The JMX
 * connection is opened during the authentication check and closed at the end of each pass.
 */
public class TongWebEUMDataCollector implements DataCollectorInterface {
    /**
     * Cached connection: while non-null, getMBeanServerConnection returns it without reconnecting,
     * and closeConnection sets it back to null after every pass.
     */
    private MBeanServerConnection server;
    /**
     * Connector that supplies server; closing it ends the session that server uses, so the two
     * fields are always cleared together.
     */
    private JMXConnector jmxcon;
    /**
     * Replaced on each createDocument call; every collector creates its elements from this
     * document, so they must belong to the same pass as rootNode.
     */
    private Document doc;
    /**
     * The "DC" element that receives all attributes and TABULAR tables for the current pass.
     */
    private Element rootNode;
    private DocumentBuilder docBuilder;
    /**
     * Handed to Util.getReponseInMap together with doc on both the failure and the normal return
     * path.
     */
    private HashMap<String, String> tongWebData = new HashMap<>();

    /**
     * Builds a document at construction so doc and rootNode are non-null before the first pass,
     * even though each pass builds a new one.
     */
    public TongWebEUMDataCollector() {
	createDocument();
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
	createDocument();
	long dcStartTime = System.currentTimeMillis();
	try {
	    // A missing or non-numeric "resourceid" throws NumberFormatException into the catch below,
	    // so the pass returns the empty DC document after closing the connection.
	    long resourceId = Long.parseLong((String) props.get("resourceid"));
	    EUMLog.log("TongWebEUMDataCollector :: DataCollection started for TongWeb resource id: " + resourceId
		    + ":: DC Started Time : " + dcStartTime);
	    // The Hashtable must really be a Properties, or the ClassCastException skips collection
	    // entirely.
	    Properties properties = CheckAuthentication((Properties) props);
	    // A failed check marks availability and health as "1" and copies the error text into two
	    // attributes. The return still runs the finally block, so a connection opened during the
	    // check is closed.
	    if ("failed".equalsIgnoreCase(properties.getProperty("authentication"))) {
		rootNode.setAttribute("script_availability", "1");
		rootNode.setAttribute("script_message", properties.getProperty("error"));
		rootNode.setAttribute("script_responsetime", "0");
		rootNode.setAttribute("custom_dc_error_message", properties.getProperty("error"));
		rootNode.setAttribute("custom_dc_error_code", "error");
		rootNode.setAttribute("script_health", "1");
		return Util.getReponseInMap(doc, tongWebData);
	    }
	    // Each collector catches its own exceptions, so one failing section leaves the later ones
	    // unaffected. Tables are appended in the order the collectors are called.
	    getClassLoadingDetails();
	    getSystemConfigDetails();
	    getThreadPoolDetails();
	    getGlobalRequestProcessor();
	    getGarbageDetails();
	    getMemoryPoolDetails();
	    getWebAppDetails();
	    // The reported response time is the connection time measured in CheckAuthentication, not
	    // the full pass time, which is only logged.
	    rootNode.setAttribute("script_availability", "0");
	    rootNode.setAttribute("script_message", "am.webclient.tongweb.running");
	    rootNode.setAttribute("script_responsetime", properties.getProperty("script_responsetime"));
	    long totalResponseTime = System.currentTimeMillis() - dcStartTime;
	    EUMLog.log("TongWebEUMDataCollector :: startDatacollection() :: Data collection completed for TongWeb resource id : "
		    + resourceId + "with response time :" + totalResponseTime + "ms");
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: StartDatacollection() :: Error while Data Collection: " + e.getMessage());
	    e.printStackTrace();
	} finally {
	    closeConnection();
	}
	return Util.getReponseInMap(doc, tongWebData);
    }

    private void getWebAppDetails() {
	// Start times are formatted in this JVM's default zone, for example "05-03-2024 14:07:09".
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
	try {
	    ObjectName webModulePattern = new ObjectName("TONGWEB:j2eeType=WebModule,*");
	    Set<ObjectName> webModuleMBeans = server.queryNames(webModulePattern, null);

	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "WebModuleDetails");

	    Element headerRow = doc.createElement("Row");
	    Util.addRowElement(doc, headerRow, "WebModuleName");
	    Util.addRowElement(doc, headerRow, "WebStateName");
	    Util.addRowElement(doc, headerRow, "WebStartTime");
	    Util.addRowElement(doc, headerRow, "WebRequestCount");
	    Util.addRowElement(doc, headerRow, "WebActiveSessions");
	    Util.addRowElement(doc, headerRow, "WebExpiredSessions");
	    Util.addRowElement(doc, headerRow, "WebRejectedSessions");
	    tabularNode.appendChild(headerRow);

	    // Rows are built in the set's iteration order, so the table rows have no guaranteed order.
	    for (ObjectName webModuleBean : webModuleMBeans) {
		try {
		    String name = webModuleBean.getKeyProperty("name");
		    if (name == null || name.isEmpty())
			continue;
		    // A name such as "//server/myapp" splits into ["", "", "server", "myapp"], giving host
		    // "server" at index 2 and application "myapp" at index 3. Names with fewer than four
		    // parts are skipped.
		    String[] nameParts = name.split("/");
		    if (nameParts.length < 4)
			continue;
		    String hostOrServerName = nameParts[2];
		    String appName = nameParts[3];
		    // Only modules under the "server" or "admin" host become rows.
		    if (!"server".equals(hostOrServerName) && !"admin".equals(hostOrServerName))
			continue;
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, appName);
		    // A null attribute throws here, and the per-row catch drops the row. Any cells already
		    // added to that row are discarded because the row is never appended.
		    String stateName = server.getAttribute(webModuleBean, "stateName").toString().trim();
		    Long startTimeLong = (Long) server.getAttribute(webModuleBean, "startTime");
		    String requestCount = server.getAttribute(webModuleBean, "requestCount").toString().trim();
		    // startTime is epoch milliseconds; the cast requires a Long, and a null value fails on
		    // unboxing and drops the row.
		    LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimeLong),
			    ZoneId.systemDefault());
		    Util.addRowElement(doc, row, stateName);
		    Util.addRowElement(doc, row, dateTime.format(formatter));
		    Util.addRowElement(doc, row, requestCount);
		    // Session counts come from a separate Manager MBean addressed by host and context
		    // path, for example "TONGWEB:type=Manager,host=server,context=/myapp". If that MBean
		    // is absent, the whole row is dropped.
		    ObjectName sessionBean = new ObjectName(
			    "TONGWEB:type=Manager,host=" + hostOrServerName + ",context=/" + appName);
		    String activeSessions = server.getAttribute(sessionBean, "activeSessions").toString().trim();
		    String expiredSessions = server.getAttribute(sessionBean, "expiredSessions").toString().trim();
		    String rejectedSessions = server.getAttribute(sessionBean, "rejectedSessions").toString().trim();
		    Util.addRowElement(doc, row, activeSessions);
		    Util.addRowElement(doc, row, expiredSessions);
		    Util.addRowElement(doc, row, rejectedSessions);
		    tabularNode.appendChild(row);
		} catch (Exception e) {
		    EUMLog.log("DEBUG",
			    "TongWebEUMDataCollector :: getWebAppDetails() :: Error processing WebModuleBean: "
				    + e.getMessage());
		    e.printStackTrace();
		}
	    }

	    // The header row counts as one, so the table is attached only when at least one data row
	    // was added.
	    if (tabularNode.getElementsByTagName("Row").getLength() > 1) {
		rootNode.appendChild(tabularNode);
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getWebAppDetails() :: Error fetching Web App details: "
			    + e.getMessage());
	    e.printStackTrace();
	}
    }

    private void getMemoryPoolDetails() {
	try {
	    ObjectName memoryPoolPattern = new ObjectName("java.lang:type=MemoryPool,name=*");
	    Set<ObjectName> mbeans = server.queryNames(memoryPoolPattern, null);

	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "MemoryPoolDetails");

	    Element headerRow = doc.createElement("Row");
	    Util.addRowElement(doc, headerRow, "MemoryPoolName");
	    Util.addRowElement(doc, headerRow, "MemoryUsed");
	    Util.addRowElement(doc, headerRow, "MemoryCommitted");
	    Util.addRowElement(doc, headerRow, "MemoryMax");
	    Util.addRowElement(doc, headerRow, "FreeMemory");
	    Util.addRowElement(doc, headerRow, "MemoryUtilizationPercentage");
	    tabularNode.appendChild(headerRow);

	    for (ObjectName mbean : mbeans) {
		try {
		    String name = mbean.getKeyProperty("name");
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, name);
		    // Usage is read as composite data with used, committed and max in bytes.
		    CompositeDataSupport coData = (CompositeDataSupport) server.getAttribute(mbean, "Usage");
		    long usedBytes = ((Number) coData.get("used")).longValue();
		    long committedBytes = ((Number) coData.get("committed")).longValue();
		    long maxBytes = ((Number) coData.get("max")).longValue();
		    // Integer division truncates, so 1.5 MB of usage is reported as 1.
		    long usedMB = usedBytes / Constants.ONE_MB_IN_BYTES;
		    long committedMB = committedBytes / Constants.ONE_MB_IN_BYTES;
		    // A max of -1 means the pool has no defined limit and is reported as 0. A max under
		    // one MB also truncates to 0, and both cases then yield free 0 and utilization "0".
		    long maxMB = (maxBytes == -1) ? 0 : maxBytes / Constants.ONE_MB_IN_BYTES;
		    // Example: used 300 MB and max 1024 MB give free 724 and utilization round(300 * 100.0
		    // / 1024) = round(29.3) = "29". Both values are computed from the truncated MB
		    // figures.
		    long freeMB = (maxMB > 0) ? maxMB - usedMB : 0;
		    String utilizationPercent = (maxMB > 0)
			    ? String.valueOf(Math.round((usedMB * 100.0) / maxMB))
			    : "0";
		    Util.addRowElement(doc, row, String.valueOf(usedMB));
		    Util.addRowElement(doc, row, String.valueOf(committedMB));
		    Util.addRowElement(doc, row, String.valueOf(maxMB));
		    Util.addRowElement(doc, row, String.valueOf(freeMB));
		    Util.addRowElement(doc, row, utilizationPercent);
		    tabularNode.appendChild(row);
		} catch (Exception e) {
		    EUMLog.log("DEBUG",
			    "TongWebEUMDataCollector :: getMemoryPoolDetails() :: Error processing MBean: "
				    + e.getMessage());
		    e.printStackTrace();
		}
	    }

	    // Attached only if at least one pool row follows the header.
	    if (tabularNode.getElementsByTagName("Row").getLength() > 1) {
		rootNode.appendChild(tabularNode);
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getMemoryPoolDetails() :: Error fetching Memory Pool details: "
			    + e.getMessage());
	    e.printStackTrace();
	}
    }

    private void getGarbageDetails() {
	try {
	    ObjectName gcPattern = new ObjectName("java.lang:type=GarbageCollector,name=*");
	    Set<ObjectName> garbageCollectors = server.queryNames(gcPattern, null);

	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "GarbageCollectionDetails");

	    Element headerRow = doc.createElement("Row");
	    Util.addRowElement(doc, headerRow, "GarbageName");
	    Util.addRowElement(doc, headerRow, "GcCollectionCount");
	    Util.addRowElement(doc, headerRow, "GcCollectionTime");
	    tabularNode.appendChild(headerRow);

	    Iterator<ObjectName> iterator = garbageCollectors.iterator();
	    while (iterator.hasNext()) {
		try {
		    ObjectName mbeanName = iterator.next();
		    String name = mbeanName.getKeyProperty("name");
		    // Re-addresses the collector by type and name only, taken from the queried name's
		    // "name" key.
		    ObjectName gcMBean = new ObjectName(
			    "java.lang:type=GarbageCollector,name=" + name);
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, name);
		    // Both counts must arrive as Long; any other type throws ClassCastException, which
		    // drops this collector's row.
		    Long collectionCount = (Long) server.getAttribute(gcMBean, "CollectionCount");
		    Util.addRowElement(doc, row, collectionCount.toString());
		    Long collectionTime = (Long) server.getAttribute(gcMBean, "CollectionTime");
		    Util.addRowElement(doc, row, collectionTime.toString());
		    tabularNode.appendChild(row);
		} catch (Exception e) {
		    EUMLog.log("DEBUG",
			    "TongWebEUMDataCollector :: getGarbageDetails() :: Error processing GarbageCollector MBean: "
				    + e.getMessage());
		    e.printStackTrace();
		}
	    }

	    // Requires at least one collector row besides the header.
	    if (tabularNode.getElementsByTagName("Row").getLength() > 1) {
		rootNode.appendChild(tabularNode);
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getGarbageDetails() :: Error fetching Garbage details: "
			    + e.getMessage());
	    e.printStackTrace();
	}
    }

    private void getGlobalRequestProcessor() {
	try {
	    ObjectName requestProcessorPattern = new ObjectName("TONGWEB:type=GlobalRequestProcessor,name=*");
	    Set<ObjectName> requestProcessors = server.queryNames(requestProcessorPattern, null);

	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "GlobalRequestProcessor");

	    Element headerRow = doc.createElement("Row");
	    Util.addRowElement(doc, headerRow, "ProcessorName");
	    Util.addRowElement(doc, headerRow, "BytesReceived");
	    Util.addRowElement(doc, headerRow, "BytesSent");
	    Util.addRowElement(doc, headerRow, "ErrorCount");
	    Util.addRowElement(doc, headerRow, "MaxTime");
	    Util.addRowElement(doc, headerRow, "RequestCount");
	    tabularNode.appendChild(headerRow);

	    Iterator<ObjectName> iterator = requestProcessors.iterator();
	    while (iterator.hasNext()) {
		try {
		    ObjectName mbeanName = iterator.next();
		    String name = mbeanName.getKeyProperty("name");
		    ObjectName requestProcessorMBean = new ObjectName(
			    "TONGWEB:type=GlobalRequestProcessor,name=" + name);
		    Element row = doc.createElement("Row");
		    Util.addRowElement(doc, row, name);
		    // The casts fix the expected types: bytesReceived, bytesSent and maxTime as Long,
		    // errorCount and requestCount as Integer. A mismatch drops only this processor's row.
		    Long bytesReceived = (Long) server.getAttribute(requestProcessorMBean, "bytesReceived");
		    Util.addRowElement(doc, row, bytesReceived.toString());
		    Long bytesSent = (Long) server.getAttribute(requestProcessorMBean, "bytesSent");
		    Util.addRowElement(doc, row, bytesSent.toString());
		    Integer errorCount = (Integer) server.getAttribute(requestProcessorMBean, "errorCount");
		    Util.addRowElement(doc, row, errorCount.toString());
		    Long maxTime = (Long) server.getAttribute(requestProcessorMBean, "maxTime");
		    Util.addRowElement(doc, row, maxTime.toString());
		    Integer requestCount = (Integer) server.getAttribute(requestProcessorMBean, "requestCount");
		    Util.addRowElement(doc, row, requestCount.toString());
		    tabularNode.appendChild(row);
		} catch (Exception e) {
		    EUMLog.log("DEBUG",
			    "TongWebEUMDataCollector :: getGlobalRequestProcessor() :: Error processing MBean: "
				    + e.getMessage());
		    e.printStackTrace();
		}
	    }

	    // Attached only when a processor row exists.
	    if (tabularNode.getElementsByTagName("Row").getLength() > 1) {
		rootNode.appendChild(tabularNode);
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getGlobalRequestProcessor() :: Error fetching Global Request Processor details: "
			    + e.getMessage());
	    e.printStackTrace();
	}
    }

    private void getThreadPoolDetails() {
	try {
	    ObjectName threadPoolNamePattern = new ObjectName("TONGWEB:type=ThreadPool,name=*");
	    Set<ObjectName> threadPoolMBeans = server.queryNames(threadPoolNamePattern, null);

	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "ThreadPoolDetails");

	    Element headerRow = doc.createElement("Row");
	    Util.addRowElement(doc, headerRow, "ThreadName");
	    Util.addRowElement(doc, headerRow, "CurrentThreadCount");
	    Util.addRowElement(doc, headerRow, "CurrentThreadsHang");
	    Util.addRowElement(doc, headerRow, "CurrentThreadsBusy");
	    Util.addRowElement(doc, headerRow, "ThreadUtilizationPercentage");
	    tabularNode.appendChild(headerRow);

	    Iterator<ObjectName> iterator = threadPoolMBeans.iterator();
	    while (iterator.hasNext()) {
		try {
		    ObjectName mbeanName = iterator.next();
		    // Only pool names that SecurityUtil.isValid accepts produce a row; the others are
		    // skipped silently.
		    if (SecurityUtil.isValid(mbeanName)) {
			String name = mbeanName.getKeyProperty("name");
			ObjectName specificThreadPoolMBean = new ObjectName("TONGWEB:type=ThreadPool,name=" + name);
			Element row = doc.createElement("Row");
			Util.addRowElement(doc, row, name);
			Integer currentThreadCount = (Integer) server.getAttribute(specificThreadPoolMBean,
				"currentThreadCount");
			Util.addRowElement(doc, row, currentThreadCount.toString());
			Integer currentThreadsHang = (Integer) server.getAttribute(specificThreadPoolMBean,
				"currentThreadsHang");
			Util.addRowElement(doc, row, currentThreadsHang.toString());
			Integer currentThreadsBusy = (Integer) server.getAttribute(specificThreadPoolMBean,
				"currentThreadsBusy");
			Util.addRowElement(doc, row, currentThreadsBusy.toString());
			// Busy threads are divided by threads that are not hung, then truncated to an int
			// percentage. Example: count 10, hang 2 and busy 4 give 4 / 8 = 0.5, which becomes 50.
			int threadUtilization = (int) (((double) currentThreadsBusy
				/ (currentThreadCount - currentThreadsHang)) * 100);
			Util.addRowElement(doc, row, String.valueOf(threadUtilization));
			tabularNode.appendChild(row);
		    }
		} catch (Exception e) {
		    EUMLog.log("DEBUG",
			    "TongWebEUMDataCollector :: getThreadPoolDetails() :: Error processing ThreadPool MBean: "
				    + e.getMessage());
		    e.printStackTrace();
		}
	    }

	    // Attached only if some pool passed the filter and was read fully.
	    if (tabularNode.getElementsByTagName("Row").getLength() > 1) {
		rootNode.appendChild(tabularNode);
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getThreadPoolDetails() :: Error fetching Thread Pool details: "
			    + e.getMessage());
	    e.printStackTrace();
	}
    }

    private void getSystemConfigDetails() {
	try {
	    // The six values are read in one call; a null map skips every root attribute this method
	    // sets.
	    Map<String, Object> attributes = JMXUtil.getAttributesAsMap(server,
		    new ObjectName("java.lang:type=OperatingSystem"),
		    new String[] { "FreePhysicalMemorySize", "TotalPhysicalMemorySize", "SystemCpuLoad", "Arch",
			    "Version", "Name" });
	    if (attributes != null) {
		// SystemCpuLoad is a fraction, so 0.25 becomes "25.0". A missing value fails on unboxing,
		// and because every attribute is set only after all the arithmetic, such a failure leaves
		// none of the five attributes set.
		double rawSystemCpuLoad = (double) attributes.get("SystemCpuLoad");
		double systemCpuLoadPercent = rawSystemCpuLoad * 100.0;
		long totalMemory = (long) attributes.get("TotalPhysicalMemorySize");
		long freeMemory = (long) attributes.get("FreePhysicalMemorySize");
		long usedMemory = totalMemory - freeMemory;
		// Example: total 8000 and free 2000 bytes give used 6000 and 6000 / 8000 * 100 = 75.0.
		double memoryUtilizationPercent = ((double) usedMemory / totalMemory) * 100.0;

		rootNode.setAttribute("CpuUtilizationPercentage", String.valueOf(systemCpuLoadPercent));
		rootNode.setAttribute("MemoryUsedPercentage", String.valueOf(memoryUtilizationPercent));
		rootNode.setAttribute("Architecture", (String) attributes.get("Arch"));
		rootNode.setAttribute("Version", (String) attributes.get("Version"));
		rootNode.setAttribute("PlatformName", (String) attributes.get("Name"));
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getSystemConfigDetails() :: Error fetching System Configuration details: "
			    + e.getMessage());
	    e.printStackTrace();
	}

    }

    private void getClassLoadingDetails() {
	try {
	    ObjectName classLoadingMBean = new ObjectName("java.lang:type=ClassLoading");
	    // Unlike the tables, these three counts become attributes on the root element.
	    Map<String, Object> attributes = JMXUtil.getAttributesAsMap(server, classLoadingMBean, new String[] {
		    "LoadedClassCount", "TotalLoadedClassCount", "UnloadedClassCount" });
	    if (attributes != null) {
		// String.valueOf turns an absent attribute into the text "null" rather than throwing.
		rootNode.setAttribute("LoadedClassCount", String.valueOf(attributes.get("LoadedClassCount")));
		rootNode.setAttribute("TotalLoadedClassCount",
			String.valueOf(attributes.get("TotalLoadedClassCount")));
		rootNode.setAttribute("UnloadedClassCount", String.valueOf(attributes.get("UnloadedClassCount")));
	    }
	} catch (Exception e) {
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getClassLoadingDetails :: Error fetching class loading details: "
			    + e.getMessage());
	    e.printStackTrace();
	}

    }

    private MBeanServerConnection getMBeanServerConnection(Properties props) throws Exception {
	// Connects only when no connection is cached. Within a pass, CheckAuthentication opens it and
	// the collectors reuse it.
	if (server == null) {
	    String host = props.getProperty("HostName");
	    String port = props.getProperty("Port");
	    String username = props.getProperty("UserName");
	    String password = props.getProperty("Password");
	    String jndiPath = props.getProperty("jndiurl");
	    // An unbracketed host containing ":" is treated as IPv6 and wrapped in brackets, for
	    // example "::1" becomes "[0:0:0:0:0:0:0:1]". Hosts already starting with "[" are passed
	    // through unchanged.
	    if (host != null && host.indexOf(":") != -1 && !host.startsWith("[")) {
		InetAddress address = InetAddress.getByName(host);
		host = "[" + address.getHostAddress() + "]";
	    }
	    Properties connProps = new Properties();
	    connProps.put("TARGETNAME", host);
	    connProps.put("PORTNO", port);
	    // A leading slash is ensured, so "jmxrmi" becomes "/jmxrmi".
	    connProps.put("JNDIPATH", jndiPath.startsWith("/") ? jndiPath : "/" + jndiPath);
	    // Credentials are sent only for a non-blank user name; the password itself is not checked
	    // here.
	    if (username != null && !username.trim().isEmpty()) {
		connProps.put("USERNAME", username);
		connProps.put("PASSWORD", password);
	    }
	    jmxcon = JMXUtil.getConnector(connProps, false);
	    // Both fields are set together, so closeConnection can release them as a pair.
	    server = jmxcon.getMBeanServerConnection();
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: getMBeanServerConnection :: Connected to " + host + ":" + port);
	}
	return server;
    }

    private void closeConnection() {
	// Nothing happens when no connection was opened, for example when the pass failed before
	// authentication.
	if (jmxcon != null) {
	    try {
		jmxcon.close();
	    } catch (Exception ex) {
		EUMLog.log("DEBUG",
			"TongWebEUMDataCollector :: closeConnection :: Error closing connection: " + ex.getMessage());
	    }
	    // Cleared even when close throws, so the next pass always opens a new connection instead
	    // of reusing a broken one.
	    jmxcon = null;
	    server = null;
	}

    }

    /**
     * Always returns "authentication", "availability" and "script_responsetime", plus "error"
     * whenever authentication stays "failed". It is also the step that opens the connection, so
     * any caller must close it afterwards, as startDatacollection's finally does.
     */
    public Properties CheckAuthentication(Properties props) {
	// Stays 0 when the connection attempt throws before the timing completes.
	long connTime = 0;
	String availability = "1";
	Properties returnProps = new Properties();
	String authentication = "failed";
	try {
	    String host = props.getProperty("HostName");
	    // The port is parsed only for the log line; the connection uses the raw string. A
	    // non-numeric value throws into the generic catch and produces the error4 message.
	    int port = Integer.parseInt(props.getProperty("Port"));
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: CheckAuthentication :: Attempting connection to " + host + ":" + port);
	    long startTime = System.currentTimeMillis();
	    getMBeanServerConnection(props);
	    // Measures only the connect step; with a cached connection this is close to 0.
	    connTime = System.currentTimeMillis() - startTime;
	    // An exception from this remote call lands in the catch blocks below, so a session that
	    // connects but cannot query still counts as failed.
	    server.queryNames(new ObjectName("*:*"), null);
	    Set<String> domains = new HashSet<>(Arrays.asList(server.getDomains()));
	    // A server that connects but lacks the TONGWEB domain stays "failed" with the error3
	    // message, and its connection is still left open for the caller to close.
	    if (domains.contains("TONGWEB")) {
		EUMLog.log("DEBUG",
			"TongWebEUMDataCollector :: CheckAuthentication :: Connection successful in " + connTime + "ms");
		authentication = "passed";
		availability = "0";
	    } else {
		returnProps.put("error", FormatUtil.getString("am.webclient.tongweb.error3"));
	    }
	} catch (SecurityException se) {
	    // The exception text follows a fixed prefix instead of being mapped to a resource key.
	    returnProps.setProperty("error", "Authentication failed: " + se.getMessage());
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: CheckAuthentication :: Authentication failed: " + se.getMessage());
	} catch (Exception e) {
	    String message = e.getMessage();
	    // Naming failures are recognized by exception class names in the message text. A
	    // service-unavailable failure maps to error1, a name-not-found failure to error2, and
	    // anything else to error4.
	    if (message != null && message.contains("javax.naming.ServiceUnavailableException")) {
		returnProps.setProperty("error", FormatUtil.getString("am.webclient.tongweb.error1"));
	    } else if (message != null && message.contains("javax.naming.NameNotFoundException")) {
		returnProps.setProperty("error", FormatUtil.getString("am.webclient.tongweb.error2"));
	    } else {
		returnProps.setProperty("error", FormatUtil.getString("am.webclient.tongweb.error4"));
	    }
	    EUMLog.log("DEBUG",
		    "TongWebEUMDataCollector :: CheckAuthentication :: Connection failed: " + e.getMessage());
	}
	returnProps.setProperty("authentication", authentication);
	returnProps.setProperty("availability", availability);
	// Response time is kept as milliseconds in string form and reused as the document's
	// script_responsetime on success.
	returnProps.setProperty("script_responsetime", String.valueOf(connTime));
	return returnProps;
    }

    private void createDocument() {
	try {
	    // A new builder and document are made on every call. If any step throws, doc and rootNode
	    // keep the values from the previous call, or stay null in the constructor.
	    docBuilder = SecurityUtil.getDocumentBuilder();
	    doc = docBuilder.newDocument();
	    // The root is named "DC"; collectors add both attributes and TABULAR children to it.
	    rootNode = doc.createElement("DC");
	    doc.appendChild(rootNode);
	} catch (Exception e) {
	    EUMLog.log(" TongWebEUMDataCollector :: Error occured while creating DC document  :: Message :: "
		    + e.getMessage());
	    e.printStackTrace();
	}
    }

}
