/*
 * Collects Apache Geronimo server metrics over JMX and returns them as a map built from an XML
 * document. startDatacollection first runs CheckAuthentication, which opens the inherited
 * connection, turns any failure into error text and a script_availability flag, and probes for the
 * Geronimo Deployer MBean. Only when that probe succeeds does getServerData call the per-area
 * collectors. Each collector queries MBeans through the inherited server connection and writes
 * either attributes on rootNode or a TABULAR element whose first Row holds column names and whose
 * later Rows hold one bean each. The host, jmxPort and resourceId fields feed every log line, and
 * the port found by isServerUp is later written out by getRuntimeConfData.
 */
package com.calvodex.eum.geronimo.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

public class GeronimoEUMDataCollector extends GFDataCollector {
    /**
     * Host name from the caller's HostName property; it is written as the HostName attribute and
     * appended to every log line.
     */
    private String host = null;
    /**
     * Port parsed from the Deployer MBean's remoteDeployAddress by isServerUp, not the port the
     * caller passed in; it stays null until a server check succeeds and is then written as the
     * Port attribute by getRuntimeConfData.
     */
    private String port = null;
    /**
     * Port text from the caller's Port property; it is used in log messages and, when adding a new
     * monitor, must parse as an integer.
     */
    private String jmxPort = null;
    /**
     * Defaults to "-1" when no resourceid property is given; it is used only as log context.
     */
    private String resourceId = null;

    public GeronimoEUMDataCollector() {
        // Each collector instance calls the inherited createDocument once, at construction, before
        // any collection method writes to doc or rootNode.
        createDocument();
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
        HashMap<String, String> geronimoMap = new HashMap<String, String>();
        boolean connectionEstablished = false;

        try {
            // The Hashtable must really be a Properties object; any other Hashtable fails this
            // cast, and because the try has no catch the exception leaves the method after the
            // finally block has run.
            Properties gerProps = (Properties) props;
            // Passing false keeps CheckAuthentication from closing the connection, so
            // getServerData can still use it; closing is left to the finally block below.
            Properties connProperties = CheckAuthentication(gerProps, false);
            // In this mode every path through CheckAuthentication sets script_availability, so the
            // attribute is always written, "0" when the server answered or the failure was a JNDI
            // or login error, "1" otherwise.
            rootNode.setAttribute("script_availability", connProperties.getProperty("script_availability"));

            // connectionEstablished is set only when getConnection succeeded and isServerUp found
            // the Deployer MBean, so no metrics are read from a server that failed the probe.
            if ("true".equals(connProperties.getProperty("connectionEstablished")))
                getServerData(props);

            // Any failure message from CheckAuthentication is copied into the custom error
            // attributes and marks script_health as "1"; a successful check never sets the error
            // key, so these attributes are skipped.
            if (null != connProperties.getProperty("error")) {
                rootNode.setAttribute("custom_dc_error_message", connProperties.getProperty("error"));
                rootNode.setAttribute("custom_dc_error_code", "error");
                rootNode.setAttribute("script_health", "1");
            }
        } finally {
            // This close also runs when getServerData throws, so the connection opened by
            // CheckAuthentication is released on every path that reached it; a failed close is
            // only logged.
            if (null != jmxcon) {
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    log("Apache Geronimo : Error while Closing JMX Connection. Message =", ex.getMessage());
                }
            }
        }

        // The document passed here holds everything written to rootNode during this run, both
        // metrics and error attributes.
        Util.getReponseInMap(doc, geronimoMap);
        return geronimoMap;
    }

    /**
     * Checks that the server can be reached and returns the outcome as string properties:
     * authentication ("passed" or "failed"), error text, script_availability and, when the server
     * is up in collection mode, connectionEstablished. With isAddNewMonitor true the connection is
     * closed before returning; with false it is left open for the caller.
     */
    public Properties CheckAuthentication(Properties props, boolean isAddNewMonitor) {
        Properties propsAt = new Properties();
        // These reads come before the try, so a HostName or Port value that is not a String throws
        // ClassCastException out of this method instead of becoming an error property.
        host = (String) props.get("HostName");
        jmxPort = (String) props.get("Port");
        resourceId = props.getProperty("resourceid", "-1");

        try {
            // The integer check on Port runs only when adding a new monitor. Integer.parseInt
            // throws NumberFormatException for "80a" and for a missing (null) value alike, and the
            // method then returns early without trying to connect.
            if (isAddNewMonitor) {
                try {
                    Integer.parseInt((String) props.get("Port"));
                } catch (NumberFormatException exc) {
                    exc.printStackTrace();
                    propsAt.put("authentication", "failed");
                    propsAt.put("error",
                            FormatUtil.getString("am.webclient.geronimo.error.message.numberformat"));
                    log("Apache Geronimo :  Number Format Exception. Message=", exc.getMessage());
                    return propsAt;
                }
            }

            // The connection must be opened before isServerUp, because that check queries MBeans
            // through it; any exception here skips straight to the catch blocks that classify the
            // failure.
            getConnection(props);
            propsAt.put("authentication", "passed");
            // availability is always "0" on this path; no failure path sets it.
            propsAt.setProperty("availability", "0");

            // With isAddNewMonitor true the || short-circuits, so isServerUp is never called,
            // connectionEstablished is never set and the port field is not updated; only in
            // collection mode does a missing Deployer MBean give script_availability "1".
            if (isAddNewMonitor || !isServerUp()) {
                propsAt.put("script_availability", "1");
            } else {
                propsAt.put("script_availability", "0");
                propsAt.put("connectionEstablished", "true");
            }
        } catch (ConnectException exc) {
            exc.printStackTrace();
            propsAt.put("authentication", "failed");
            propsAt.put("error", FormatUtil.getString("am.webclient.geronimo.error.message.rmifailed"));
            propsAt.put("script_availability", "1");
            log("Apache Geronimo :  RMI Connection Exception. Message=", exc.getMessage());
        } catch (Exception exc) {
            exc.printStackTrace();
            propsAt.put("authentication", "failed");
            propsAt.put("error", exc.getMessage());

            // A message that starts with this RMIServer stub / NameNotFoundException text gets the
            // JNDI error message and script_availability "0", even though authentication is
            // recorded as failed. The null check comes first because getMessage may return null.
            if (null != exc.getMessage() && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
                log("Apache Geronimo :  JNDI Error. Message=", exc.getMessage());
                propsAt.put("error",
                        FormatUtil.getString("am.webclient.geronimo.error.message.jndierror"));
                propsAt.put("script_availability", "0");
            } else {
                // Any other message containing "Authentication failed" is treated as a login
                // error, also with script_availability "0"; messages that match neither test,
                // including a null message, fall to the generic connection error with "1".
                if (exc.getMessage() != null && exc.getMessage().indexOf("Authentication failed") != -1) {
                    log("Apache Geronimo  Login Failure Exception. Message=", exc.getMessage());
                    propsAt.put("script_availability", "0");
                    propsAt.put("error",
                            FormatUtil.getString("am.webclient.geronimo.error.message.autherror"));
                } else {
                    log("Apache Geronimo : Unable to Connect Exception. Message=", exc.getMessage());
                    propsAt.put("script_availability", "1");
                    propsAt.put("error",
                            FormatUtil.getString("am.webclient.geronimo.error.message.connerror"));
                }
            }
        } finally {
            // The connection is closed here only when adding a new monitor; in collection mode
            // startDatacollection closes it after metrics have been read.
            if (null != jmxcon && isAddNewMonitor) {
                try {
                    jmxcon.close();
                } catch (IOException e) {
                    log("Apache Geronimo : Error While closing connection. Message = ", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return propsAt;
    }

    /**
     * The collectors run in this order, and since each table is appended to rootNode when its
     * header is written, the order here is the order of the tables in the document.
     * getConfigurationData comes last and relies on the port that isServerUp stored during
     * CheckAuthentication.
     */
    private void getServerData(Hashtable props) {
        getTransactionsData();
        getJVMDetails();
        getWebData();
        getDataSourcesData();
        getEJBData();
        getActiveMqData();
        getJUDDIData();
        getCacheData();
        getConfigurationData();
    }

    private void getJVMDetails() {
        getClassLoadingData();
        getThreadUsage();
        getGCInfo();
        getMemoryInfo();
        getBufferData();
    }

    private void getWebData() {
        getWebAppsData();
        getGlobalReqProcessorData();
    }

    /**
     * Builds the DataSource table with one row per JCAConnectionManager MBean: its name key,
     * connectionCount and idleConnectionCount.
     */
    private void getDataSourcesData() {
        String name = "-";
        String activeConnections = "-";
        String idleConnections = "-";
        String[] dataSourceInfo = null;

        Element dataSourceNode = doc.createElement("TABULAR");
        // The table is attached to rootNode together with its header row before any query, so a
        // failed query still leaves a header-only table in the document.
        addTabularHeaderRow(dataSourceNode, "DataSource", GeronimoConstants.COL_DATASOURCE);

        try {
            Set names = server.queryNames(new ObjectName("geronimo:j2eeType=JCAConnectionManager,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    activeConnections = checkAndGetValueAsString(server.getAttribute(objName, "connectionCount"));
                    idleConnections = checkAndGetValueAsString(server.getAttribute(objName, "idleConnectionCount"));
                    dataSourceInfo = new String[]{name, activeConnections, idleConnections};
                    addTabularRow(dataSourceNode, dataSourceInfo);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    dataSourceInfo = new String[]{name, activeConnections, idleConnections};
                    addTabularRow(dataSourceNode, dataSourceInfo);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting Data source metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads transaction counters from the first JTAResource MBean only, because an if is used
     * rather than a loop. queryNames returns a Set with no defined order, so with several such
     * beans which one is used is not fixed.
     */
    private void getTransactionsData() {
        try {
            String activeCount = "";
            String committed = "";
            String rollbacks = "";

            Set names = server.queryNames(new ObjectName("geronimo:j2eeType=JTAResource,*"), null);

            Iterator itr = names.iterator();
            if (itr.hasNext()) {
                ObjectName name = (ObjectName) itr.next();
                activeCount = checkAndGetValueAsString(server.getAttribute(name, "activeCount"));
                committed = checkAndGetValueAsString(server.getAttribute(name, "totalCommits"));
                rollbacks = checkAndGetValueAsString(server.getAttribute(name, "totalRollbacks"));
                // The three attributes are set only after all three reads succeed; any failure
                // leaves none of them on rootNode.
                rootNode.setAttribute("ActiveCount", activeCount);
                rootNode.setAttribute("Committed", committed);
                rootNode.setAttribute("Rollbacks", rollbacks);
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting transaction metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Invocation data is gathered first and passed in, so each pool row can be joined with the
     * invocation figures of the bean with the same name.
     */
    private void getEJBData() {
        Map<String, Map<String, String>> invocData = getEJBInvocationData();
        getEJBPoolData(invocData);
    }

    private void getActiveMqData() {
        getActiveMqBrokerData();
        getActiveMqTopicData();
    }

    /**
     * Builds the Cache table from Catalina Cache MBeans, naming each row by its context key or,
     * failing that, its path key. hitRatio is never computed here and is sent as "0".
     */
    private void getCacheData() {
        String name = "-";
        String maxSize = "";
        String size = "";
        String accessCount = "";
        String hitCount = "";
        String hitRatio = "0";
        String[] cacheData = null;

        Element cacheNode = doc.createElement("TABULAR");
        addTabularHeaderRow(cacheNode, "Cache", GeronimoConstants.COL_CACHE);

        try {
            Set names = server.queryNames(new ObjectName("Catalina:type=Cache,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                ObjectName objName = (ObjectName) itr.next();
                // When a bean has neither a context nor a path key, the row reuses the previous
                // bean's name, or "-" for the first bean.
                if (null != objName.getKeyProperty("context")) {
                    name = objName.getKeyProperty("context");
                } else if (null != objName.getKeyProperty("path")) {
                    name = objName.getKeyProperty("path");
                }

                try {
                    maxSize = checkAndGetValueAsString(server.getAttribute(objName, "cacheMaxSize"));
                    size = checkAndGetValueAsString(server.getAttribute(objName, "cacheSize"));
                    accessCount = checkAndGetValueAsString(server.getAttribute(objName, "accessCount"));
                    hitCount = checkAndGetValueAsString(server.getAttribute(objName, "hitsCount"));
                    cacheData = new String[]{name, maxSize, size, accessCount, hitCount, hitRatio};
                    addTabularRow(cacheNode, cacheData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    cacheData = new String[]{name, maxSize, size, accessCount, hitCount, hitRatio};
                    addTabularRow(cacheNode, cacheData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting cache metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the server version and runtime attributes, then records whether any MBean domain name
     * contains "Catalina".
     */
    private void getConfigurationData() {
        getServerVersion();
        getRuntimeConfData();
        String isCatalinaAvailable = "No";

        try {
            String[] domains = server.getDomains();
            // The domains are joined into one string and searched for the text, so
            // ["JMImplementation", "Catalina"] becomes "[JMImplementation, Catalina]" and gives
            // "Yes"; any domain whose name merely contains Catalina matches too.
            if (Arrays.toString(domains).contains("Catalina")) {
                isCatalinaAvailable = "Yes";
            }
        } catch (IOException e) {
            log("Apache Geronimo : Error while getting domains :", e.getMessage());
        }

        rootNode.setAttribute("CatalinaAvailable", isCatalinaAvailable);
    }

    /**
     * Copies the three class-loading counters of the standard ClassLoading MXBean onto rootNode.
     * All three are written only if every read succeeds.
     */
    private void getClassLoadingData() {
        String loadedClassCount = "";
        String unloadedClassCount = "";
        String totalLoadedClassCount = "";

        try {
            ObjectName classLoadingBean = new ObjectName("java.lang:type=ClassLoading");
            loadedClassCount = checkAndGetValueAsString(server.getAttribute(classLoadingBean, "LoadedClassCount"));
            unloadedClassCount = checkAndGetValueAsString(server.getAttribute(classLoadingBean, "UnloadedClassCount"));
            totalLoadedClassCount = checkAndGetValueAsString(server.getAttribute(classLoadingBean, "TotalLoadedClassCount"));

            rootNode.setAttribute("LoadedClassCount", loadedClassCount);
            rootNode.setAttribute("UnloadedClassCount", unloadedClassCount);
            rootNode.setAttribute("TotalLoadedClassCount", totalLoadedClassCount);
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting classloading metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the standard Threading MXBean counters onto rootNode; the ThreadCount attribute is
     * stored under the name LiveThreadCount.
     */
    private void getThreadUsage() {
        String daemonThreadCount = "";
        String liveThreadCount = "";
        String peakThreadCount = "";
        String totalStartedThread = "";

        try {
            ObjectName threadBean = new ObjectName("java.lang:type=Threading");
            daemonThreadCount = checkAndGetValueAsString(server.getAttribute(threadBean, "DaemonThreadCount"));
            liveThreadCount = checkAndGetValueAsString(server.getAttribute(threadBean, "ThreadCount"));
            peakThreadCount = checkAndGetValueAsString(server.getAttribute(threadBean, "PeakThreadCount"));
            totalStartedThread = checkAndGetValueAsString(server.getAttribute(threadBean, "TotalStartedThreadCount"));

            rootNode.setAttribute("DaemonThreadCount", daemonThreadCount);
            rootNode.setAttribute("LiveThreadCount", liveThreadCount);
            rootNode.setAttribute("PeakThreadCount", peakThreadCount);
            rootNode.setAttribute("TotalStartedThread", totalStartedThread);
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting thread usage metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the GCINFO table with one row per GarbageCollector MXBean. The two rate columns are
     * not computed here and are always "0".
     */
    private void getGCInfo() {
        String[] gcInfo = null;
        String name = "-";
        String collectionCount = "";
        String gcCollectionTime = "";
        String collectionCountRate = "0";
        String gcCollectionTimeRate = "0";

        Element gcInfoNode = doc.createElement("TABULAR");
        addTabularHeaderRow(gcInfoNode, "GCINFO", GeronimoConstants.COL_GCINFO);

        try {
            Set names = server.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    collectionCount = checkAndGetValueAsString(server.getAttribute(objName, "CollectionCount"));
                    gcCollectionTime = checkAndGetValueAsString(server.getAttribute(objName, "CollectionTime"));
                    gcInfo = new String[]{name, collectionCount, gcCollectionTime, collectionCountRate, gcCollectionTimeRate};
                    addTabularRow(gcInfoNode, gcInfo);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    gcInfo = new String[]{name, collectionCount, gcCollectionTime, collectionCountRate, gcCollectionTimeRate};
                    addTabularRow(gcInfoNode, gcInfo);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting garbage collection metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds a Heap row and then a NonHeap row. The heap row is added before the non-heap read, so a
     * failure there leaves only the heap row in the table.
     */
    private void getMemoryInfo() {
        Element memInfoNode = doc.createElement("TABULAR");
        addTabularHeaderRow(memInfoNode, "MemoryUsage", GeronimoConstants.COL_MEMORY_USAGE);

        try {
            ObjectName memoryBean = new ObjectName("java.lang:type=Memory");
            CompositeData heapData = (CompositeData) server.getAttribute(memoryBean, "HeapMemoryUsage");
            addTabularRow(memInfoNode, getMemoryDetails(heapData, "Heap"));

            CompositeData nonHeapData = (CompositeData) server.getAttribute(memoryBean, "NonHeapMemoryUsage");
            addTabularRow(memInfoNode, getMemoryDetails(nonHeapData, "NonHeap"));
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting JVM memory metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns one MemoryUsage composite into a row of type, used, free, committed, max and two
     * percentage columns. Exceptions from the casts or the OperatingSystem lookup are passed to
     * getMemoryInfo, which logs them.
     */
    private String[] getMemoryDetails(CompositeData data, String type) throws Exception {
        // The casts unbox the composite's long values; a missing key gives null and a
        // NullPointerException on unboxing.
        long usedMem = (Long) data.get("used");
        long maxMem = (Long) data.get("max");
        long commitedMem = (Long) data.get("committed");

        // An undefined maximum is approximated by committed plus free physical memory
        if (maxMem == -1L) {
            ObjectName osBean = new ObjectName("java.lang:type=OperatingSystem");
            long freeMemory = (Long) server.getAttribute(osBean, "FreePhysicalMemorySize");
            maxMem = commitedMem + freeMemory;
        }

        String used = checkAndGetValueAsString(usedMem);
        String committed = checkAndGetValueAsString(commitedMem);
        String max = checkAndGetValueAsString(maxMem);
        // Free is max minus used, after any substitution above. With used 200, committed 300, max
        // -1 and 1000 bytes of free physical memory, max becomes 1300 and free becomes 1100.
        String free = checkAndGetValueAsString(maxMem - usedMem);
        // The percentage columns are not computed here and are always "0".
        String usedPer = "0";
        String freePer = "0";
        return new String[]{type, used, free, committed, max, usedPer, freePer};
    }

    /**
     * Builds the BufferPool table with one row per java.nio BufferPool MXBean: count, memory used
     * and total capacity.
     */
    private void getBufferData() {
        String[] bufferData = null;
        String name = "-";
        String bufferCount = "";
        String usedSpace = "";
        String totalSpace = "";

        Element bufferNode = doc.createElement("TABULAR");
        addTabularHeaderRow(bufferNode, "BufferPool", GeronimoConstants.COL_BUFFER_POOL);

        try {
            Set names = server.queryNames(new ObjectName("java.nio:type=BufferPool,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    bufferCount = checkAndGetValueAsString(server.getAttribute(objName, "Count"));
                    usedSpace = checkAndGetValueAsString(server.getAttribute(objName, "MemoryUsed"));
                    totalSpace = checkAndGetValueAsString(server.getAttribute(objName, "TotalCapacity"));
                    bufferData = new String[]{name, bufferCount, usedSpace, totalSpace};
                    addTabularRow(bufferNode, bufferData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    bufferData = new String[]{name, bufferCount, usedSpace, totalSpace};
                    addTabularRow(bufferNode, bufferData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting buffer metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the WEBAPP table with one row per Catalina session Manager MBean, holding session
     * counts, alive times and create/expire rates.
     */
    private void getWebAppsData() {
        String[] webAppData = null;
        String context = "-";
        String active = "";
        String expired = "";
        String rejected = "";
        String duplicates = "";
        String avgSessionAlive = "";
        String maxSessionAlive = "";
        String createRate = "";
        String expireRate = "";

        Element webAppNode = doc.createElement("TABULAR");
        addTabularHeaderRow(webAppNode, "WEBAPP", GeronimoConstants.COL_WEBAPP);

        try {
            Set names = server.queryNames(new ObjectName("Catalina:type=Manager,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                ObjectName objName = (ObjectName) itr.next();
                // The row is named by the context key, then the path key; a bean with neither
                // reuses the previous bean's name, or "-" for the first bean.
                if (null != objName.getKeyProperty("context")) {
                    context = objName.getKeyProperty("context");
                } else if (null != objName.getKeyProperty("path")) {
                    context = objName.getKeyProperty("path");
                }

                try {
                    active = checkAndGetValueAsString(server.getAttribute(objName, "activeSessions"));
                    expired = checkAndGetValueAsString(server.getAttribute(objName, "expiredSessions"));
                    rejected = checkAndGetValueAsString(server.getAttribute(objName, "rejectedSessions"));
                    duplicates = checkAndGetValueAsString(server.getAttribute(objName, "duplicates"));
                    avgSessionAlive = checkAndGetValueAsString(server.getAttribute(objName, "sessionAverageAliveTime"));
                    maxSessionAlive = checkAndGetValueAsString(server.getAttribute(objName, "sessionMaxAliveTime"));
                    createRate = checkAndGetValueAsString(server.getAttribute(objName, "sessionCreateRate"));
                    expireRate = checkAndGetValueAsString(server.getAttribute(objName, "sessionExpireRate"));
                    webAppData = new String[]{context, active, expired, rejected, duplicates, avgSessionAlive, maxSessionAlive, createRate, expireRate};
                    addTabularRow(webAppNode, webAppData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    webAppData = new String[]{context, active, expired, rejected, duplicates, avgSessionAlive, maxSessionAlive, createRate, expireRate};
                    addTabularRow(webAppNode, webAppData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting web app metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the WEB table with one row per Catalina GlobalRequestProcessor MBean. Only the five
     * raw counters are read; the per-minute, difference and percentage columns are not computed
     * here and are always "0".
     */
    private void getGlobalReqProcessorData() {
        String[] reqProcData = null;
        String name = "-";
        String requestCount = "";
        String errorCount = "";
        String processingTime = "";
        String bytesSent = "";
        String bytesReceived = "";
        String bytesSentPerMin = "0";
        String bytesReceivedPerMin = "0";
        String requestCountDiff = "0";
        String errorCountDiff = "0";
        String processingTimeDiff = "0";
        String successfulRequestsPer = "0";
        String failedRequestsPer = "0";

        Element reqProcessorNode = doc.createElement("TABULAR");
        addTabularHeaderRow(reqProcessorNode, "WEB", GeronimoConstants.COL_WEB);

        try {
            Set names = server.queryNames(new ObjectName("Catalina:type=GlobalRequestProcessor,*"), null);
            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    requestCount = checkAndGetValueAsString(server.getAttribute(objName, "requestCount"));
                    errorCount = checkAndGetValueAsString(server.getAttribute(objName, "errorCount"));
                    processingTime = checkAndGetValueAsString(server.getAttribute(objName, "processingTime"));
                    bytesSent = checkAndGetValueAsString(server.getAttribute(objName, "bytesSent"));
                    bytesReceived = checkAndGetValueAsString(server.getAttribute(objName, "bytesReceived"));
                    reqProcData = new String[]{name, requestCount, errorCount, processingTime, bytesSent, bytesReceived, bytesSentPerMin,
                            bytesReceivedPerMin, requestCountDiff, errorCountDiff, processingTimeDiff, successfulRequestsPer, failedRequestsPer};

                    addTabularRow(reqProcessorNode, reqProcData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    reqProcData = new String[]{name, requestCount, errorCount, processingTime, bytesSent, bytesReceived, bytesSentPerMin,
                            bytesReceivedPerMin, requestCountDiff, errorCountDiff, processingTimeDiff, successfulRequestsPer, failedRequestsPer};

                    addTabularRow(reqProcessorNode, reqProcData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting GRP metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Collects OpenEJB invocation figures into a map keyed by each bean's name key, with inner
     * keys invocationCount, invocationTime and monitoredMethods. If the query fails, whatever was
     * gathered so far is returned, possibly an empty map.
     */
    private Map<String, Map<String, String>> getEJBInvocationData() {
        Map<String, Map<String, String>> invocData = new HashMap<String, Map<String, String>>();
        String name = "-";
        String invocationCount = "";
        String invocationTime = "";
        String monitoredMethods = "";

        try {
            Set names = server.queryNames(new ObjectName("openejb.management:J2EEServer=openejb,j2eeType=Invocations,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                // A fresh inner map per bean keeps entries from sharing one map; beans with the
                // same name key overwrite each other, and the one iterated last wins.
                Map<String, String> data = new HashMap<String, String>();
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    invocationCount = checkAndGetValueAsString(server.getAttribute(objName, "InvocationCount"));
                    invocationTime = checkAndGetValueAsString(server.getAttribute(objName, "InvocationTime"));
                    monitoredMethods = checkAndGetValueAsString(server.getAttribute(objName, "MonitoredMethods"));
                    data.put("invocationCount", invocationCount);
                    data.put("invocationTime", invocationTime);
                    data.put("monitoredMethods", monitoredMethods);
                    invocData.put(name, data);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    data.put("invocationCount", invocationCount);
                    data.put("invocationTime", invocationTime);
                    data.put("monitoredMethods", monitoredMethods);
                    invocData.put(name, data);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting EJB Invocation metrics due to :", e.getMessage());
            e.printStackTrace();
        }

        return invocData;
    }

    /**
     * Builds the EJB table from OpenEJB Pool MBeans, joining each pool's instance counters with
     * the invocation figures of the same name from invocData.
     */
    private void getEJBPoolData(Map<String, Map<String, String>> invocData) {
        String[] ejbPoolData = null;
        Element ejbPoolNode = doc.createElement("TABULAR");
        addTabularHeaderRow(ejbPoolNode, "EJB", GeronimoConstants.COL_EJB);
        String name = "-";
        String instancesActive = "";
        String instancesIdle = "";
        String instancesInitializing = "";
        String instancesPooled = "";
        String accessTimeouts = "";
        String aged = "";
        String flushed = "";
        String garbageCollected = "";
        String invocationCount = "";
        String invocationTime = "";
        String monitoredMethods = "";

        try {
            Set names = server.queryNames(new ObjectName("openejb.management:J2EEServer=openejb,j2eeType=Pool,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("name");
                    instancesActive = checkAndGetValueAsString(server.getAttribute(objName, "InstancesActive"));
                    instancesIdle = checkAndGetValueAsString(server.getAttribute(objName, "InstancesIdle"));
                    instancesInitializing = checkAndGetValueAsString(server.getAttribute(objName, "InstancesInitializing"));
                    instancesPooled = checkAndGetValueAsString(server.getAttribute(objName, "InstancesPooled"));
                    accessTimeouts = checkAndGetValueAsString(server.getAttribute(objName, "AccessTimeouts"));
                    aged = checkAndGetValueAsString(server.getAttribute(objName, "Aged"));
                    flushed = checkAndGetValueAsString(server.getAttribute(objName, "Flushed"));
                    garbageCollected = checkAndGetValueAsString(server.getAttribute(objName, "GarbageCollected"));
                    // A pool with no matching invocation entry gets empty strings for the three
                    // invocation columns; for example, pool "OrderBean" with no "OrderBean" key in
                    // invocData yields "", "", "".
                    Map<String, String> data = invocData.getOrDefault(name, Map.of("invocationCount", "", "invocationTime", "", "monitoredMethods", ""));
                    invocationCount = data.get("invocationCount");
                    invocationTime = data.get("invocationTime");
                    monitoredMethods = data.get("monitoredMethods");
                    ejbPoolData = new String[]{name, invocationCount, invocationTime, monitoredMethods, instancesActive, instancesIdle,
                            instancesInitializing, instancesPooled, accessTimeouts, aged, flushed, garbageCollected};
                    addTabularRow(ejbPoolNode, ejbPoolData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    ejbPoolData = new String[]{name, invocationCount, invocationTime, monitoredMethods, instancesActive, instancesIdle,
                            instancesInitializing, instancesPooled, accessTimeouts, aged, flushed, garbageCollected};
                    addTabularRow(ejbPoolNode, ejbPoolData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting EJB Pool metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the JUDDI table from every MBean in the apache.juddi domain and records on rootNode
     * whether any such bean exists. The two percentage columns are always "0".
     */
    private void getJUDDIData() {
        String[] juddiData = null;
        String name = "-";
        String failedAPIQueries = "";
        String successAPIQueries = "";
        String totalAPIQueries = "";
        String failedPercentage = "0";

        String successPercentage = "0";
        // Starts as "Yes" and becomes "No" only when the query succeeds and finds nothing; an
        // exception escaping the loop skips the check below and leaves "Yes".
        String isJUDDIAvailable = "Yes";

        Element juddiNode = doc.createElement("TABULAR");
        addTabularHeaderRow(juddiNode, "JUDDI", GeronimoConstants.COL_JUDDI);

        try {
            Set names = server.queryNames(new ObjectName("apache.juddi:*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    // Rows are named by the counter key property rather than name.
                    name = objName.getKeyProperty("counter");
                    // These attribute names contain spaces and must match the MBean's names
                    // exactly.
                    failedAPIQueries = checkAndGetValueAsString(server.getAttribute(objName, "Failed API Queries"));
                    successAPIQueries = checkAndGetValueAsString(server.getAttribute(objName, "Successful API Queries"));
                    totalAPIQueries = checkAndGetValueAsString(server.getAttribute(objName, "Total API Queries"));
                    juddiData = new String[]{name, failedAPIQueries, successAPIQueries, totalAPIQueries, failedPercentage, successPercentage};
                    addTabularRow(juddiNode, juddiData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    juddiData = new String[]{name, failedAPIQueries, successAPIQueries, totalAPIQueries, failedPercentage, successPercentage};
                    addTabularRow(juddiNode, juddiData);
                }
            }

            if (null == names || names.isEmpty()) {
                isJUDDIAvailable = "No";
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting JUDDI metrics due to :", e.getMessage());
            e.printStackTrace();
        }
        rootNode.setAttribute("JUDDIAvailable", isJUDDIAvailable);
    }

    /**
     * Builds the ActiveMQBroker table with one row per Broker MBean, named by its BrokerName key
     * and holding usage percentages and total message counters.
     */
    private void getActiveMqBrokerData() {
        String[] activeMqData = null;
        String name = "-";
        String memoryPercentUsage = "";
        String dequeueCount = "";
        String enqueueCount = "";
        String consumerCount = "";
        String messageCount = "";
        String tempPercentUsage = "";
        String storePercentUsage = "";

        Element activeMqNode = doc.createElement("TABULAR");
        addTabularHeaderRow(activeMqNode, "ActiveMQBroker", GeronimoConstants.COL_ACTIVE_MQ_BROKER);

        try {
            Set names = server.queryNames(new ObjectName("org.apache.activemq:Type=Broker,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("BrokerName");
                    memoryPercentUsage = checkAndGetValueAsString(server.getAttribute(objName, "MemoryPercentUsage"));
                    dequeueCount = checkAndGetValueAsString(server.getAttribute(objName, "TotalDequeueCount"));
                    enqueueCount = checkAndGetValueAsString(server.getAttribute(objName, "TotalEnqueueCount"));
                    consumerCount = checkAndGetValueAsString(server.getAttribute(objName, "TotalConsumerCount"));
                    messageCount = checkAndGetValueAsString(server.getAttribute(objName, "TotalMessageCount"));
                    tempPercentUsage = checkAndGetValueAsString(server.getAttribute(objName, "TempPercentUsage"));
                    storePercentUsage = checkAndGetValueAsString(server.getAttribute(objName, "StorePercentUsage"));
                    activeMqData = new String[]{name, memoryPercentUsage, dequeueCount, enqueueCount, consumerCount, messageCount,
                            tempPercentUsage, storePercentUsage};
                    addTabularRow(activeMqNode, activeMqData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    activeMqData = new String[]{name, memoryPercentUsage, dequeueCount, enqueueCount, consumerCount, messageCount,
                            tempPercentUsage, storePercentUsage};
                    addTabularRow(activeMqNode, activeMqData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting ActiveMq broker metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the ActiveMQTopics table with one row per Topic MBean, named by its Destination key.
     */
    private void getActiveMqTopicData() {
        String[] activeMqData = null;
        String name = "-";
        String queueSize = "";
        String dequeueCount = "";
        String enqueueCount = "";
        String dispatchCount = "";
        String expiredCount = "";
        String inFlightCount = "";
        String consumerCount = "";
        String producerCount = "";
        String avgEnqueueTime = "";
        String maxEnqueueTime = "";
        String minEnqueueTime = "";
        String memoryPercentUsage = "";

        Element activeMqNode = doc.createElement("TABULAR");
        addTabularHeaderRow(activeMqNode, "ActiveMQTopics", GeronimoConstants.COL_ACTIVE_MQ_TOPICS);

        try {
            Set names = server.queryNames(new ObjectName("org.apache.activemq:Type=Topic,*"), null);

            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                try {
                    ObjectName objName = (ObjectName) itr.next();
                    name = objName.getKeyProperty("Destination");
                    queueSize = checkAndGetValueAsString(server.getAttribute(objName, "QueueSize"));
                    dequeueCount = checkAndGetValueAsString(server.getAttribute(objName, "DequeueCount"));
                    enqueueCount = checkAndGetValueAsString(server.getAttribute(objName, "EnqueueCount"));
                    dispatchCount = checkAndGetValueAsString(server.getAttribute(objName, "DispatchCount"));
                    expiredCount = checkAndGetValueAsString(server.getAttribute(objName, "ExpiredCount"));
                    inFlightCount = checkAndGetValueAsString(server.getAttribute(objName, "InFlightCount"));
                    consumerCount = checkAndGetValueAsString(server.getAttribute(objName, "ConsumerCount"));
                    producerCount = checkAndGetValueAsString(server.getAttribute(objName, "ProducerCount"));
                    avgEnqueueTime = checkAndGetValueAsString(server.getAttribute(objName, "AverageEnqueueTime"));
                    maxEnqueueTime = checkAndGetValueAsString(server.getAttribute(objName, "MaxEnqueueTime"));
                    minEnqueueTime = checkAndGetValueAsString(server.getAttribute(objName, "MinEnqueueTime"));
                    memoryPercentUsage = checkAndGetValueAsString(server.getAttribute(objName, "MemoryPercentUsage"));

                    // In the row, the max and min enqueue times come before the average, unlike
                    // the read order above; this array sets the column order.
                    activeMqData = new String[]{name, queueSize, dequeueCount, enqueueCount, dispatchCount, expiredCount, inFlightCount,
                            consumerCount, producerCount, maxEnqueueTime, minEnqueueTime, avgEnqueueTime, memoryPercentUsage};

                    addTabularRow(activeMqNode, activeMqData);
                } catch (AttributeNotFoundException e) {
                    log("Apache Geronimo : Attribute Not Found :", e.getMessage());
                    activeMqData = new String[]{name, queueSize, dequeueCount, enqueueCount, dispatchCount, expiredCount, inFlightCount,
                            consumerCount, producerCount, maxEnqueueTime, minEnqueueTime, avgEnqueueTime, memoryPercentUsage};

                    addTabularRow(activeMqNode, activeMqData);
                }
            }
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting ActiveMq topics metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the serverVersion attribute of the Geronimo J2EEServer MBean; a non-String value fails
     * the cast and is logged like any other error.
     */
    private void getServerVersion() {
        try {
            ObjectName objName = new ObjectName("geronimo:name=geronimo,j2eeType=J2EEServer");
            String version = (String) server.getAttribute(objName, "serverVersion");
            rootNode.setAttribute("GerVersion", version);
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting Server version due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes host, port, OS, JVM specification vendor and version, and an installation directory
     * derived from the class path. All six attributes are set together only after every read
     * succeeds, so one failed read leaves all of them unset.
     */
    private void getRuntimeConfData() {
        String hostOs = "-";
        String installDir = "-";
        String jvmVendor = "-";
        String jvmVersion = "-";
        String classPath = "-";

        try {
            ObjectName osBean = new ObjectName("java.lang:type=OperatingSystem");
            // Operating system name and version are joined with a space, for example "Linux" and
            // "5.4" give "Linux 5.4".
            hostOs = (String) server.getAttribute(osBean, "Name") + " " + (String) server.getAttribute(osBean, "Version");

            ObjectName runtimeBean = new ObjectName("java.lang:type=Runtime");
            jvmVendor = (String) server.getAttribute(runtimeBean, "SpecVendor");
            jvmVersion = (String) server.getAttribute(runtimeBean, "SpecVersion");

            classPath = (String) server.getAttribute(runtimeBean, "ClassPath");

            // The installation directory is derived from the part of the class path before lib or bin
            if (null != classPath && classPath.contains("\\lib")) {
                // indexOf takes the first occurrence, so "C:\ger\lib\a.jar;C:\ger\bin\b.jar" gives
                // "C:\ger"; the backslash forms are tried before the slash forms, and a class path
                // with none of the four markers keeps "-".
                installDir = classPath.substring(0, classPath.indexOf("\\lib"));
            } else if (null != classPath && classPath.contains("/lib")) {
                installDir = classPath.substring(0, classPath.indexOf("/lib"));
            } else if (null != classPath && classPath.contains("\\bin")) {
                installDir = classPath.substring(0, classPath.indexOf("\\bin"));
            } else if (null != classPath && classPath.contains("/bin")) {
                installDir = classPath.substring(0, classPath.indexOf("/bin"));
            }

            // A class path beginning with a separator, such as ";C:\ger\lib\a.jar", would
            // otherwise give ";C:\ger"; stripping the first character gives "C:\ger".
            if (installDir.startsWith(";")) {
                installDir = installDir.substring(1);
            }

            rootNode.setAttribute("HostName", host);
            rootNode.setAttribute("Port", port);
            rootNode.setAttribute("HostOs", hostOs);
            rootNode.setAttribute("JVMVendor", jvmVendor);
            rootNode.setAttribute("JVMVersion", jvmVersion);
            rootNode.setAttribute("InstallationDirectory", installDir);
        } catch (Exception e) {
            log("Apache Geronimo : Error while getting runtime config metrics due to :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Names the table, writes the column names as its first Row in the same format as data rows,
     * and attaches the table to rootNode at once; later rows still show because the same element
     * is kept and appended to.
     */
    private void addTabularHeaderRow(Element tabularNode, String tableName, String[] columnNames) {
        tabularNode.setAttribute("tableName", tableName);
        addTabularRow(tabularNode, columnNames);
        rootNode.appendChild(tabularNode);
    }

    /**
     * Each call creates one Row element holding columnData and appends it after the rows already
     * in the table.
     */
    private void addTabularRow(Element tabularNode, String[] columnData) {
        Element row = doc.createElement("Row");
        Util.addRowElement(doc, row, columnData);
        tabularNode.appendChild(row);
    }

    /**
     * Converts only Integer, Long and Double values to text, for example 42L gives "42" and 0.5
     * gives "0.5". Any other type, such as String, Float, Short or Boolean, and null all give "".
     */
    private String checkAndGetValueAsString(Object obj) {
        String stringValue = "";

        if (null != obj) {
            if (Integer.class.equals(obj.getClass())) {
                stringValue = (obj != null) ? obj + "" : "";
            } else if (Long.class.equals(obj.getClass())) {
                stringValue = (obj != null) ? obj + "" : "";
            } else if (Double.class.equals(obj.getClass())) {
                stringValue = (obj != null) ? obj + "" : "";
            }
        }

        return stringValue;
    }

    /**
     * Probes for the Geronimo Deployer MBean: a non-empty result counts as the server being up. As
     * a side effect it stores in the port field the text after the last colon of
     * remoteDeployAddress, so "host:8080" gives "8080". A null address throws
     * NullPointerException, which CheckAuthentication reports as a connection error.
     */
    private boolean isServerUp() throws Exception {
        Set names = server.queryNames(new ObjectName("geronimo:J2EEServer=geronimo,name=Deployer,j2eeType=Deployer,*"), null);

        if (null != names && !(names.isEmpty())) {
            Iterator itr = names.iterator();
            if (itr.hasNext()) {
                ObjectName objName = (ObjectName) itr.next();
                String remoteDeployAddress = (String) server.getAttribute(objName, "remoteDeployAddress");
                port = remoteDeployAddress.substring(remoteDeployAddress.lastIndexOf(':') + 1, remoteDeployAddress.length());
            }
            return true;
        }
        return false;
    }

    /**
     * Appends the connection context to each message, for example "... Message =timeout, Host Name
     * =srv1, Port =9999, Resource ID =-1"; fields not yet set print as "null".
     */
    private void log(String message, String errorMessage) {
        EUMLog.log(message + errorMessage + ", Host Name =" + host + ", Port =" + jmxPort + ", Resource ID =" + resourceId);
    }

}
