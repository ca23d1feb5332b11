/*
 * Gathers Tomcat and JVM metrics from the platform MBean server of the JVM this code runs in, and
 * writes them as attributes and TABULAR tables into an inherited XML document. Either public entry
 * point first calls getMBeanServer, which fills the mbeanServer field and times the lookup.
 * startDatacollection then stores the DCComponents flags and runs getData, whose collectors share
 * mbeanServer, doc, rootNode and dcComponents. Each table collector attaches its table and header
 * row before querying, so a failed query leaves that table with the rows gathered so far. The web
 * application rows are written last so that servlet totals can be added to them, and the finished
 * document is turned into the returned map by Util.getReponseInMap.
 */
package com.calvodex.eum.tomcat.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

public class APMTomcatDataCollector extends TomcatEUMDataCollector {
    /**
     * Set by getMBeanServer, which both public entry points call first. It stays null until that
     * call, and the collectors read it with no null check of their own, so getData is only reached
     * on the path where it is non-null.
     */
    private MBeanServer mbeanServer = null;

    /**
     * Creates a new instance of APMTomcatDataCollector
     */
    public APMTomcatDataCollector() {
        // Prepared here because every collector writes into doc and rootNode, and none of the
        // methods in this class creates them.
        createDocument();
    }

    /**
     * Method will check whether the platform MBean server could be obtained
     */
    public Properties CheckAuthentication() {
        // The availability value is "1" when the server could not be obtained and "0" when it
        // could; authentication gives the same outcome as text, and only the failure case carries
        // an error message key.
        Properties authProp = new Properties();
        getMBeanServer();
        if (mbeanServer == null) {
            authProp.put("authentication", "failed");
            authProp.setProperty("availability", "1");
            authProp.put("error", "am.webclient.apm.tomcat.connection.error");
        } else {
            authProp.put("authentication", "passed");
            authProp.setProperty("availability", "0");
        }
        return authProp;
    }

    /**
     * Method used calls the method to fetch the performance data
     */
    public HashMap startDatacollection(Properties props) {
        // The returned value is how many milliseconds the lookup took, and it is recorded as the
        // script response time. The same call sets mbeanServer, which the null check below reads.
        long connectiontime = getMBeanServer();
        if (SecurityUtil.isValid(connectiontime)) {
            rootNode.setAttribute("script_responsetime", Long.toString(connectiontime));
        }
        if (mbeanServer == null) {
            // On this path getData is skipped, so the response holds only the error and, when it
            // was valid, the response time.
            Util.setErrorMsg(rootNode, "1", Long.toString(connectiontime), "am.webclient.apm.tomcat.connection.error", "am.webclient.apm.tomcat.connection.error", "error");
            EUMLog.log("DEBUG", "Tomcat Check Server status error message: Could not make connection to APM");
        } else {
            // dcComponents must map every component key the collectors read to a Boolean. It is
            // only set on this path, just before getData reads it.
            dcComponents = (Properties)props.get("DCComponents");
            getData();
        }
        // Runs on both paths, so an error response is converted into tomcatData the same way as
        // collected data.
        Util.getReponseInMap(doc, tomcatData);
        return tomcatData;
    }

    protected void getData() {
        // The collectors run in this fixed order, and each appends its own table to rootNode, so
        // the table order in the output follows it. A component key missing from dcComponents
        // unboxes null and throws here. The catch below absorbs it, so the collectors after that
        // point in the sequence do not run.
        try {
            collectServerInfo();
            collectTomcatMemoryData();
            if ((Boolean)dcComponents.get("THREAD")) {
                collectTomcatThreadPoolData();
            }
            // One call covers both flags because the servlet pass adds its counts to the web
            // application rows built in the same method.
            if ((Boolean)dcComponents.get("WEBAPP") || (Boolean)dcComponents.get("SERVLET")) {
                collectTomcatApplicationData();
            }
            if ((Boolean)dcComponents.get("GLOBALREQUESTPROCESSOR")) {
                collectTomcatWebData();
            }
            // Server info, memory and JVM data are gathered whatever the flags say; the JVM
            // collector still reads the STUCKTHREADS and GCINFO flags itself.
            collectTomcatJVMData();
            if ((Boolean)dcComponents.get("JDBC")) {
                collectTomcatJDBCData();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void collectServerInfo() {
        String tomcatVersion = "";
        // Each of the three lookups has its own try. One failing leaves only its value as an empty
        // string, and all four attributes are still written below.
        try {
            tomcatVersion = (String) mbeanServer.getAttribute(new ObjectName("Catalina:type=Server"), "serverInfo");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String jdkVersion = "";
        String jdkVendor = "";
        try {
            ObjectName obj = new ObjectName("JMImplementation:type=MBeanServerDelegate");
            jdkVersion = (String) mbeanServer.getAttribute(obj, "ImplementationVersion");
            jdkVendor = (String) mbeanServer.getAttribute(obj, "ImplementationVendor");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String hostOs = "";
        try {
            hostOs = (String) mbeanServer.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "Name");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        rootNode.setAttribute("Tomcat_Version", tomcatVersion);
        rootNode.setAttribute("JVM_Version", jdkVersion);
        rootNode.setAttribute("JVM_Vendor", jdkVendor);
        rootNode.setAttribute("Host_OS", hostOs);
    }

    private void collectTomcatMemoryData() {
        long freeBytes = Runtime.getRuntime().freeMemory();
        long totalBytes = Runtime.getRuntime().totalMemory();
        // Read through Runtime rather than the MBean server, which covers the same JVM. With total
        // 512 MB and free 200 MB, used is 312 MB.
        long usedBytes = totalBytes - freeBytes;

        rootNode.setAttribute("Free_Bytes", String.valueOf(freeBytes));
        rootNode.setAttribute("Total_Bytes", String.valueOf(totalBytes));
        rootNode.setAttribute("Used_Bytes", String.valueOf(usedBytes));

        // The *_Memory attributes are always "0"; only the *_Bytes attributes carry measured
        // values.
        rootNode.setAttribute("Free_Memory", "0");
        rootNode.setAttribute("Total_Memory", "0");
        rootNode.setAttribute("Used_Memory", "0");

        if ((Boolean) dcComponents.get("MEMORYPOOL")) {
            // The table and its header row are attached before any query, so an exception part way
            // through leaves the header and whatever rows came before it.
            Element tabularNodeMemory = doc.createElement("TABULAR");
            tabularNodeMemory.setAttribute("tableName", "MemoryUsage");
            Element memColRow = doc.createElement("Row");
            Util.addRowElement(doc, memColRow, columnNames_MemoryUsage);
            tabularNodeMemory.appendChild(memColRow);
            rootNode.appendChild(tabularNodeMemory);
            try {
                // The heap total comes first as a single "Heap Memory" row, followed by one row
                // per memory pool.
                Set heapMemory = mbeanServer.queryNames(new ObjectName("java.lang:type=Memory"), null);
                Iterator heapItr = heapMemory.iterator();
                while (heapItr.hasNext()) {
                    ObjectName obj = (ObjectName) heapItr.next();
                    String name = "Heap Memory";
                    String type = "Heap";
                    CompositeData data = (CompositeData) mbeanServer.getAttribute(obj, "HeapMemoryUsage");
                    addTomcatMemoryDataInTable(data, tabularNodeMemory, name, type);
                }
                Set names = mbeanServer.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null);
                Iterator itr = names.iterator();
                while (itr.hasNext()) {
                    ObjectName obj = (ObjectName) itr.next();
                    String name = (String) mbeanServer.getAttribute(obj, "Name");
                    String type = (String) mbeanServer.getAttribute(obj, "Type");
                    // Only the exact value NON_HEAP becomes "Non-heap"; every other pool type is
                    // labelled "Heap".
                    type = (type.equals("NON_HEAP") ? "Non-heap" : "Heap");

                    CompositeData data = (CompositeData) mbeanServer.getAttribute(obj, "Usage");
                    addTomcatMemoryDataInTable(data, tabularNodeMemory, name, type);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "TOMCAT :- got error while fetching Memory usage data for default APM tomcat " + ex.getMessage());
            }
        }

    }

    /**
     * Writes one row: name, type, used, free, committed and max, then six zero columns. With a
     * defined max, used 300 and max 1000 give free 700.
     */
    private void addTomcatMemoryDataInTable(CompositeData data, Element tabularNodeMemory, String name, String type) {
        long used = (Long) data.get("used");
        long committed = (Long) data.get("committed");
        long max = (Long) data.get("max");
        // MemoryUsage reports max as -1 when no maximum is defined. Free is then taken against
        // committed instead: used 1000 and committed 1500 give 500.
        long free = (max < 0) ? (committed - used) : (max - used);
        Element jvmRow = doc.createElement("Row");
        Util.addRowElement(doc, jvmRow, new String[]{name, type, ("" + used), ("" + free), ("" + committed), ("" + max), "0", "0", "0", "0", "0", "0"});
        tabularNodeMemory.appendChild(jvmRow);
    }

    /**
     * Logs the name of each attribute the MBean exposes, at DEBUG level. Lookup failures are
     * thrown to the caller rather than caught.
     */
    private void printMBeanAttributes(MBeanServer mbeanServer, ObjectName obj) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        MBeanInfo info = mbeanServer.getMBeanInfo(obj);
        MBeanAttributeInfo[] attrInfo = info.getAttributes();
        EUMLog.log("DEBUG", "Attributes for object: " + obj + ":\n");
        for (MBeanAttributeInfo attr : attrInfo) {
            EUMLog.log("DEBUG", "  " + attr.getName() + "\n");
        }
    }

    private void collectTomcatThreadPoolData() {
        Element tabularNodeThread = doc.createElement("TABULAR");
        tabularNodeThread.setAttribute("tableName", "Thread");
        Element threadColRow = doc.createElement("Row");
        Util.addRowElement(doc, threadColRow, columnNames_THREAD);
        tabularNodeThread.appendChild(threadColRow);
        rootNode.appendChild(tabularNodeThread);
        try {
            Set names = mbeanServer.queryNames(new ObjectName("Catalina:type=ThreadPool,*"), null);
            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                ObjectName obj = (ObjectName) itr.next();

                // ObjectNames carrying a subType key are skipped, so only a pool's own MBean
                // yields a row.
                if (obj != null && obj.toString().contains("subType=")) {
                    continue;
                }
                // The quotes of name="http-nio-8080" are dropped, as the manager's connector names are.
                String connectorName = obj.getKeyProperty("name").replace("\"", "");
                // The row order is name, current, max, busy, then two zero columns, which differs
                // from the order the attributes are read in. Any exception, including a pool
                // without a name key, ends the loop and keeps the rows already appended.
                String currentThreads = "" + ((Integer) mbeanServer.getAttribute(obj, "currentThreadCount")).intValue();
                String busyThreads = "" + ((Integer) mbeanServer.getAttribute(obj, "currentThreadsBusy")).intValue();
                String maxThreads = "" + ((Integer) mbeanServer.getAttribute(obj, "maxThreads")).intValue();
                Element threadRow = doc.createElement("Row");
                Util.addRowElement(doc, threadRow, new String[]{connectorName, currentThreads, maxThreads, busyThreads, "0", "0"});
                tabularNodeThread.appendChild(threadRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "TOMCAT :- got error while fetching Thread pool data for default APM tomcat " + ex.getMessage());
        }

    }

    private void collectTomcatApplicationData() {
        // Keyed by context path. A later Manager with the same context replaces the earlier entry.
        HashMap<String, HashMap<String, String>> webModules = new HashMap<String, HashMap<String, String>>();
        Element tabularNodeWebapp = null;

        if ((Boolean) dcComponents.get("WEBAPP")) {
            tabularNodeWebapp = doc.createElement("TABULAR");
            tabularNodeWebapp.setAttribute("tableName", "WEBAPP");
            Element webappColRow = doc.createElement("Row");
            Util.addRowElement(doc, webappColRow, columnNames_WEBAPP);
            tabularNodeWebapp.appendChild(webappColRow);
            rootNode.appendChild(tabularNodeWebapp);
            try {
                Set names = mbeanServer.queryNames(new ObjectName("Catalina:type=Manager,*"), null);
                Iterator itr = names.iterator();
                while (itr.hasNext()) {
                    HashMap<String, String> webAppAttrs = new HashMap<String, String>();
                    ObjectName obj = (ObjectName) itr.next();
                    String actSessions = "" + ((Integer) mbeanServer.getAttribute(obj, "activeSessions")).intValue();
                    String expSessions = "" + ((Long) mbeanServer.getAttribute(obj, "expiredSessions")).longValue();
                    String rejSessions = "" + ((Integer) mbeanServer.getAttribute(obj, "rejectedSessions")).intValue();
                    String stateName = (String) mbeanServer.getAttribute(obj, "stateName");
                    String context = obj.getKeyProperty("context");
                    webAppAttrs.put("context", context);
                    webAppAttrs.put("stateName", stateName);
                    webAppAttrs.put("activeSessions", actSessions);
                    webAppAttrs.put("expiredSessions", expSessions);
                    webAppAttrs.put("rejectedSessions", rejSessions);
                    webAppAttrs.put("stateName", stateName);
                    // The three counters start at "0" so the servlet pass below can parse them and
                    // add to them.
                    webAppAttrs.put("processingTime", "0");
                    webAppAttrs.put("requestCount", "0");
                    webAppAttrs.put("errorCount", "0");
                    webModules.put(context, webAppAttrs);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "TOMCAT :- got error while fetching web application data for default APM tomcat " + ex.getMessage());
            }
        }

        // When WEBAPP is off, webModules stays empty, so servlet counts go only into the servlet
        // table and are not summed anywhere.
        if ((Boolean) dcComponents.get("SERVLET")) {
            Element tabularNodeServlet = doc.createElement("TABULAR");
            tabularNodeServlet.setAttribute("tableName", "Servlet");
            Element servletColRow = doc.createElement("Row");
            Util.addRowElement(doc, servletColRow, columnNames_SERVLET);
            tabularNodeServlet.appendChild(servletColRow);
            rootNode.appendChild(tabularNodeServlet);
            try {

                Set names = mbeanServer.queryNames(new ObjectName("Catalina:j2eeType=Servlet,*"), null);
                Iterator itr = names.iterator();

                while (itr.hasNext()) {
                    ObjectName oname = (ObjectName) itr.next();
                    String uri = oname.getKeyProperty("name");
                    String context = oname.getKeyProperty("WebModule");
                    // Keeps the text from the last slash onward, so a WebModule value of
                    // //localhost/examples becomes /examples for the lookup in webModules. A value
                    // with no slash gives index -1, which makes substring throw and ends the loop.
                    context = context.substring(context.lastIndexOf("/"), context.length());

                    // The counts are read as Number and narrowed to int, while processingTime must
                    // be a Long or the cast throws.
                    int totRequests = ((Number) mbeanServer.getAttribute(oname, "requestCount")).intValue();
                    long totRespTime = (Long) mbeanServer.getAttribute(oname, "processingTime");
                    int totFailedRequest = ((Number) mbeanServer.getAttribute(oname, "errorCount")).intValue();
                    // The servlet row name joins servlet name and context, such as
                    // default_/examples.
                    String name = uri + "_" + context;


                    // Only servlets whose context matches a Manager entry are added to it. Two
                    // servlets in /examples with 10 and 5 requests leave that entry's requestCount
                    // at 15, and processingTime and errorCount are summed the same way.
                    if (webModules.containsKey(context)) {
                        int requestCounter = 0;
                        int errorCounter = 0;
                        long respTimeCounter = 0L;
                        requestCounter = Integer.parseInt(webModules.get(context).get("requestCount")) + totRequests;
                        respTimeCounter = Long.parseLong(webModules.get(context).get("processingTime")) + totRespTime;
                        errorCounter = Integer.parseInt(webModules.get(context).get("errorCount")) + totFailedRequest;
                        webModules.get(context).put("requestCount", "" + requestCounter);
                        webModules.get(context).put("processingTime", "" + respTimeCounter);
                        webModules.get(context).put("errorCount", "" + errorCounter);
                    }

                    Element servletRow = doc.createElement("Row");
                    Util.addRowElement(doc, servletRow, new String[]{name, uri, context, "" + totRespTime, "" + totRequests, "" + totFailedRequest, "0", "0", "0", "0", "0", "0"});
                    tabularNodeServlet.appendChild(servletRow);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "TOMCAT :- got error while fetching servlet data for default APM tomcat " + ex.getMessage());
            }
        }

        // Web application rows are written only after the servlet pass so that they carry the
        // summed totals; their order follows HashMap iteration and is unspecified. Each row has 17
        // columns: context, state, the three totals, seven zeros, the three session counts and two
        // zeros.
        if (tabularNodeWebapp != null && !webModules.isEmpty()) {
            for (HashMap<String, String> webModule : webModules.values()) {
                Element webappRow = doc.createElement("Row");
                Util.addRowElement(doc, webappRow, new String[]{webModule.get("context"),
                                                                webModule.get("stateName"),
                                                                webModule.get("processingTime"),
                                                                webModule.get("requestCount"),
                                                                webModule.get("errorCount"),
                                                                "0", "0", "0", "0", "0", "0", "0",
                                                                webModule.get("activeSessions"),
                                                                webModule.get("expiredSessions"),
                                                                webModule.get("rejectedSessions"),"0","0"});
                tabularNodeWebapp.appendChild(webappRow);
            }
        }
    }

    private void collectTomcatWebData() {
        Element tabularNodeWeb = doc.createElement("TABULAR");
        tabularNodeWeb.setAttribute("tableName", "WEB");
        Element webColRow = doc.createElement("Row");
        Util.addRowElement(doc, webColRow, columnNames_WEB);
        tabularNodeWeb.appendChild(webColRow);
        rootNode.appendChild(tabularNodeWeb);
        // Running totals across all request processors. They are written to rootNode after the
        // try, so they hold partial sums if a later processor fails.
        long totRequests = 0;
        long totResTime = 0;
        long totBytes = 0;
        long success = 0;
        long error = 0;
        try {
            Set names = mbeanServer.queryNames(new ObjectName("Catalina:type=GlobalRequestProcessor,*"), null);
            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                ObjectName oname = (ObjectName) itr.next();
                // Quotes are dropped from the name key in the same way as for the thread pool
                // names.
                String name = oname.getKeyProperty("name").replace("\"", "");
                long bytesSent = (Long) mbeanServer.getAttribute(oname, "bytesSent");
                String bytesReceived = "" + ((Long) mbeanServer.getAttribute(oname, "bytesReceived")).longValue();
                long processingTime = (Long) mbeanServer.getAttribute(oname, "processingTime");
                // Tomcat exposes these counts as Integer or Long by version; they are summed as long.
                long errorCount = ((Number) mbeanServer.getAttribute(oname, "errorCount")).longValue();
                long requestCount = ((Number) mbeanServer.getAttribute(oname, "requestCount")).longValue();

                totRequests += requestCount;
                totResTime += processingTime;
                totBytes += bytesSent;
                error += errorCount;
                // Recomputed from the running totals on each pass, so after the loop it equals all
                // requests minus all errors. Processors with 100 requests and 5 errors and with 40
                // requests and 1 error give 140 requests, 6 errors and 134 successes.
                success = totRequests - error;

                Element webRow = doc.createElement("Row");
                // The row holds this processor's own values: name, requests, errors, processing
                // time, bytes sent and bytes received, then seven zero columns.
                Util.addRowElement(doc, webRow, new String[]{name, "" + requestCount, "" + errorCount, "" + processingTime, "" + bytesSent, bytesReceived, "0", "0", "0", "0", "0", "0", "0"});
                tabularNodeWeb.appendChild(webRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "TOMCAT :- got error while fetching web data for default APM tomcat " + ex.getMessage());
        }

        rootNode.setAttribute("Total_Processing_Time", String.valueOf(totResTime));
        rootNode.setAttribute("Total_Bytes_Send", String.valueOf(totBytes));
        rootNode.setAttribute("Total_Requests", String.valueOf(totRequests));
        // These rate and average attributes are always "0"; only the totals and the success and
        // error counts are measured here.
        rootNode.setAttribute("Processing_Time", "0");
        rootNode.setAttribute("Requests_Count", "0");
        rootNode.setAttribute("Average_Processing_Time", "0");
        rootNode.setAttribute("Average_Bytes_Per_Second", "0");
        rootNode.setAttribute("Average_Requests_Per_Minute", "0");

        rootNode.setAttribute("SuccessCount", String.valueOf(success));
        rootNode.setAttribute("ErrorCount", String.valueOf(error));
        rootNode.setAttribute("Successful_Requests", "0");
        rootNode.setAttribute("Errors", "0");
        rootNode.setAttribute("PercentageFailed", "0");
    }

    private void collectTomcatJVMData() {
        // Class loading and threading each have their own try, and their attributes are set one at
        // a time. A failure keeps any attributes already written and does not stop the other
        // block.
        try {
            ObjectName obj = new ObjectName("java.lang:type=ClassLoading");
            rootNode.setAttribute("LoadedClassCount", "" + ((Integer) mbeanServer.getAttribute(obj, "LoadedClassCount")).intValue());
            rootNode.setAttribute("UnloadedClassCount", "" + ((Long) mbeanServer.getAttribute(obj, "UnloadedClassCount")).longValue());
            rootNode.setAttribute("TotalLoadedClassCount", "" + ((Long) mbeanServer.getAttribute(obj, "TotalLoadedClassCount")).longValue());
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "TOMCAT :- got error while fetching Classloading data for default APM tomcat " + ex.getMessage());
        }

        try {
            ObjectName obj = new ObjectName("java.lang:type=Threading");
            rootNode.setAttribute("DaemonThreadCount", "" + ((Integer) mbeanServer.getAttribute(obj, "DaemonThreadCount")).intValue());
            rootNode.setAttribute("ThreadCount", "" + ((Integer) mbeanServer.getAttribute(obj, "ThreadCount")).intValue());
            rootNode.setAttribute("TotalStartedThreadCount", "" + ((Long) mbeanServer.getAttribute(obj, "TotalStartedThreadCount")).longValue());
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "TOMCAT :- got error while fetching Thread data for default APM tomcat " + ex.getMessage());
        }

        if ((Boolean) dcComponents.get("STUCKTHREADS")) {
            try {
                // The valve is looked up under this one fixed name. If it is absent or the read
                // fails, StuckThreadCount becomes -1 rather than a count.
                ObjectName obj = new ObjectName("Catalina:type=Valve,name=StuckThreadDetectionValve");
                rootNode.setAttribute("StuckThreadCount", "" + ((Integer) mbeanServer.getAttribute(obj, "stuckThreadCount")).intValue());
            } catch (Exception ex) {
                ex.printStackTrace();
                rootNode.setAttribute("StuckThreadCount", "-1");
                EUMLog.log("DEBUG", "TOMCAT :- got error while fetching stuckthread data for default APM tomcat " + ex.getMessage());
            }
        }
        if ((Boolean) dcComponents.get("GCINFO")) {
            // Like the other tables, the GC table and header are attached first, so an exception
            // keeps the rows for collectors already read.
            Element tabularNodeGC = doc.createElement("TABULAR");
            tabularNodeGC.setAttribute("tableName", "GCINFO");
            Element gcColRow = doc.createElement("Row");
            Util.addRowElement(doc, gcColRow, columnNames_GCINFO);
            tabularNodeGC.appendChild(gcColRow);
            rootNode.appendChild(tabularNodeGC);
            try {
                Set names = mbeanServer.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);
                Iterator itr = names.iterator();
                while (itr.hasNext()) {
                    ObjectName oname = (ObjectName) itr.next();
                    String name = (String) mbeanServer.getAttribute(oname, "Name");
                    String collectionCount = "" + ((Long) mbeanServer.getAttribute(oname, "CollectionCount")).longValue();
                    String collectionTime = "" + ((Long) mbeanServer.getAttribute(oname, "CollectionTime")).longValue();
                    Element gcRow = doc.createElement("Row");
                    // Each collector gives its name, collection count and collection time, then
                    // two zero columns.
                    Util.addRowElement(doc, gcRow, new String[]{name, collectionCount, collectionTime, "0", "0"});
                    tabularNodeGC.appendChild(gcRow);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                EUMLog.log("DEBUG", "TOMCAT :- got error while fetching garbage collection data for default APM tomcat " + ex.getMessage());
            }
        }

    }

    private void collectTomcatJDBCData() {
        Element tabularNodeJdbc = doc.createElement("TABULAR");
        tabularNodeJdbc.setAttribute("tableName", "JDBC");
        Element jdbcColRow = doc.createElement("Row");
        Util.addRowElement(doc, jdbcColRow, columnNames_JDBC);
        tabularNodeJdbc.appendChild(jdbcColRow);
        rootNode.appendChild(tabularNodeJdbc);
        try {
            Set names = mbeanServer.queryNames(new ObjectName("Catalina:type=DataSource,*"), null);
            Iterator itr = names.iterator();
            while (itr.hasNext()) {
                ObjectName oname = (ObjectName) itr.next();

                // The JNDI name comes from the name key or, when that is absent, from Name. A
                // missing context key is treated as the root path, so a pool jdbc/Test with no
                // context is named jdbc/Test_/.
                String jndiName = (oname.getKeyProperty("name") != null) ? oname.getKeyProperty("name") : oname.getKeyProperty("Name");
                String context = (oname.getKeyProperty("context") != null) ? oname.getKeyProperty("context") : "/";
                String name = jndiName + "_" + context;

                // Pool sizes must be Integer attributes; a DataSource MBean without them throws
                // and ends the loop, keeping the rows already added.
                String numActive = "" + ((Integer) mbeanServer.getAttribute(oname, "numActive")).intValue();
                String numIdle = "" + ((Integer) mbeanServer.getAttribute(oname, "numIdle")).intValue();
                String maxActive = "" + ((Integer) mbeanServer.getAttribute(oname, "maxActive")).intValue();
                String maxIdle = "" + ((Integer) mbeanServer.getAttribute(oname, "maxIdle")).intValue();

                Element jdbcRow = doc.createElement("Row");
                // Row order is row name, JNDI name, context, active, idle, max active and max
                // idle, then two zero columns.
                Util.addRowElement(doc, jdbcRow, new String[]{name, jndiName, context, numActive, numIdle, maxActive, maxIdle, "0", "0"});
                tabularNodeJdbc.appendChild(jdbcRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DEBUG", "TOMCAT :- got error while fetching JDBC data for default APM tomcat " + ex.getMessage());
        }
    }

    /**
     * Returns the milliseconds the lookup took. The platform MBean server belongs to the JVM
     * running this code, so collection reads that JVM's own Tomcat MBeans. If the lookup throws,
     * mbeanServer keeps its previous value, which is null before any successful call.
     */
    private long getMBeanServer() {
        long startTime = System.currentTimeMillis();
        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        return (endTime - startTime);
    }

    /**
     * True only when resourceid and defaultTomcatResId are both given, both pass
     * SecurityUtil.isValid, the default is not -1, and the two match ignoring case. For example,
     * resourceid 10001 with defaultTomcatResId 10001 gives true, while a missing
     * defaultTomcatResId falls back to -1 and gives false.
     */
    protected static boolean isAPMTomcat(Properties props) {

        String monitorResId = "-1";
        String defMonitorResId = "-1";

        try {
            monitorResId = props.getProperty("resourceid", "-1");
            defMonitorResId = props.getProperty("defaultTomcatResId", "-1");
            if ((SecurityUtil.isValid(monitorResId) && SecurityUtil.isValid(defMonitorResId)) && (!defMonitorResId.equals("-1") && (defMonitorResId.equalsIgnoreCase(monitorResId)))) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
