/*
 * Gathers Jetty server metrics over a JMX connection and writes them as attributes and TABULAR
 * tables under an XML root node, which is returned as a map. startDatacollection builds the
 * document, connects and collects, then turns any failure into availability and error attributes
 * chosen by the exception message, and always closes the connection. The detected major version in
 * jettyVersion picks which attribute lists are fetched for thread pools and web apps, so the
 * version has to be read before those sections. For versions below 9, setState merges lifecycle
 * booleans into one "state" value so both versions supply that entry.
 */
package com.calvodex.eum.jetty.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.resin.datacollection.ResinASConstants;
import com.calvodex.eum.resin.datacollection.ResinASDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

public class JettyASDataCollector extends ResinASDataCollector implements DataCollectorInterface {


    /**
     * Defaults to 9 and keeps its value when the version can't be read or parsed; any value below
     * 9 switches to the Jetty 8 attribute lists.
     */
    private int jettyVersion = 9;

    @Override
    public HashMap startDatacollection(Properties props) {
	// A missing resourceid becomes "-1".
	resourceid = props.containsKey("resourceid") ? props.getProperty("resourceid") : "-1";

	// Order matters: the document must exist before any attribute is set, and the performance
	// reads need the connection opened first.
	try {
	    createDocument();
	    getConnection(props);
	    getPerformanceData(props);
	} catch (ConnectException exc) {
	    rootNode.setAttribute("script_availability", "1");
	    rootNode.setAttribute("script_responsetime", "-1");
	    rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
	    rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
	    rootNode.setAttribute("custom_dc_error_code", "error");
	} catch (Exception exc) {
	    rootNode.setAttribute("script_responsetime", "-1");
	    rootNode.setAttribute("script_message", exc.getMessage());
	    if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_health", "1");
		rootNode.setAttribute("script_health_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
		rootNode.setAttribute("custom_dc_error_code", "error");
	    } else if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.ServiceUnavailableException")) {
		rootNode.setAttribute("script_availability", "1");
		rootNode.setAttribute("script_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
		rootNode.setAttribute("custom_dc_error_code", "error");
	    } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_health", "1");
		rootNode.setAttribute("script_health_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
		rootNode.setAttribute("custom_dc_error_code", "error");
	    } else {
		rootNode.setAttribute("script_availability", "1");
		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
		rootNode.setAttribute("custom_dc_error_code", "error");
	    }
	} finally {
	    if (jmxcon != null) {
		try {
		    jmxcon.close();
		} catch (Exception ex) {
		    EUMLog.log("DEBUG", "Jetty Application Server : Error. " + ex.getMessage());
		}
	    }
	}
	return getReponseInMap();
    }
    
    /**
     * The version is read before the thread pool and session sections because both choose their
     * attribute lists from jettyVersion.
     */
    @Override
    public void getPerformanceData(Properties props) {

	 // Collect Elements data 
	 getOSInfo();
	 getJVMInfo();
	 getJVMThreadInfo();

	 getJettyServerVersion();
	 getJettyThreadPools();
	 getJettyMemoryInfo();
	 getJettySessionInfo();
    }
    
    /**
     * Takes the text before the first dot of the version attribute as the major version, so a
     * value starting "10." gives 10. A value with no dot or a non-numeric prefix leaves
     * jettyVersion unchanged. The JettyVersion attribute is written only when the server MBean
     * returned values.
     */
    public void getJettyServerVersion(){
	HashMap values = getAttributeValuesInHashMap(JettyASConstants.jetty_SERVER_ONAME,
						     JettyASConstants.JETTY_SERVER_ATTRS);
	if (values != null) {
	    String version = (String) values.get("version");
	    try{
		jettyVersion = Integer.parseInt(version.substring(0,version.indexOf(".")));
	    }catch(Exception e){
		e.printStackTrace();
	    }
	    rootNode.setAttribute("JettyVersion" , ""+jettyVersion );
	}
    }
    
    /**
     * Builds a heap table and a non-heap table, each holding a header row, then a total row from
     * the platform memory MBean, then one row per memory pool.
     */
    public void getJettyMemoryInfo() {
	    /* Heap and non heap memory is stored in this variable */
	    try {
		HashMap memvalues = getAttributeValuesInHashMap(ResinASConstants.mbean_JVM_MEMORY, ResinASConstants.MEMORY_ATTRS);
		// A missing usage composite leaves out its total row, but the tables and headers are still
		// added.
		CompositeData heap = memvalues != null && memvalues.get("HeapMemoryUsage") != null ? (CompositeData) memvalues.get("HeapMemoryUsage") : null;
		CompositeData nonheap = memvalues != null && memvalues.get("NonHeapMemoryUsage") != null ? (CompositeData) memvalues.get("NonHeapMemoryUsage") : null;

		/* currently this variable is used for storing Heap and non Heap memory for java app server */
		Element heapTabularNode = doc.createElement("TABULAR");
		heapTabularNode.setAttribute("tableName", "HeapMemory Details");
		rootNode.appendChild(heapTabularNode);
		Element nonHeaptabularNode = doc.createElement("TABULAR");
		nonHeaptabularNode.setAttribute("tableName", "NonHeapMemory Details");
		rootNode.appendChild(nonHeaptabularNode);

		Element row = doc.createElement("Row");
		addRowElement(row, "Name");
		addRowElement(row, "CommitedMemory");
		addRowElement(row, "FreeMemory");
		addRowElement(row, "MaxAllocatedMemory");
		addRowElement(row, "UsedMemory");
		heapTabularNode.appendChild(row);

		row = doc.createElement("Row");
		addRowElement(row, "Name");
		addRowElement(row, "CommitedMemory");
		addRowElement(row, "FreeMemory");
		addRowElement(row, "MaxAllocatedMemory");
		addRowElement(row, "UsedMemory");
		nonHeaptabularNode.appendChild(row);


		getMemoryDataFromCompositeType(heap, heapTabularNode, "Heap Memory");
		getMemoryDataFromCompositeType(nonheap, nonHeaptabularNode, "Non-Heap Memory");


		// Only malformed-name and IO errors are handled here. Any other exception, such as a pool
		// with no Name, leaves the loop through the outer handler, and the remaining pools are
		// skipped.
		try {
		    // Each memory pool gets a row. Code Cache, CodeHeap pools, Compressed Class Space,
		    // Metaspace and Perm Gen pools go to the non-heap table; every other pool goes to the heap table.
		    for (Object o : server.queryNames(new ObjectName(JettyASConstants.jetty_MEMORY_ONAME + ",*"), null)) {
			ObjectName oname = (ObjectName) o;
			HashMap values = getAttributeValuesInHashMap(oname, JettyASConstants.MEMORY_ATTRS);
			Element rowValue = doc.createElement("Row");
			if (values != null && !values.isEmpty()) {
			    String memName = (String) values.get("Name");
			    CompositeData memUsage = (CompositeData) values.get("Usage");

			    Element tabularNode = (memName.equalsIgnoreCase("Code Cache")
				    || memName.startsWith("CodeHeap")
				    || memName.equalsIgnoreCase("Compressed Class Space")
				    || memName.equalsIgnoreCase("Metaspace")
				    || memName.endsWith("Perm Gen") ? nonHeaptabularNode : heapTabularNode);
			    getMemoryDataFromCompositeType(memUsage, tabularNode, memName);
			}
		    }
		} catch (MalformedObjectNameException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
    }

    /**
     * Writes one row in header order: name, committed, free, max and used. Free is derived as max
     * minus used, so max 512 and used 200 give 312.
     */
    private void getMemoryDataFromCompositeType(CompositeData memoryData, Element tabularNode, String memObjName) {
	try {
	    if (memoryData != null) {
		Element memRow = doc.createElement("Row");
		addRowElement(memRow, memObjName);

		/* For some types of memory, "max" returns -1. So using the free memory plus the committed size.*/
		long maxMemory = (long) memoryData.get("max");
		// When max is -1, the freeMemory field plus committed is used instead. For example,
		// freeMemory 50 and committed 100 give 150, and free becomes 150 minus used.
		if (maxMemory == -1) {
		    maxMemory = freeMemory + (Long) memoryData.get("committed");
		}

		addRowElement(memRow, (memoryData != null && memoryData.get("committed") != null ? String.valueOf((Long) memoryData.get("committed")) : "-"));
		addRowElement(memRow, String.valueOf(maxMemory - (Long) memoryData.get("used")));
		addRowElement(memRow, "" + maxMemory);

		addRowElement(memRow, (memoryData != null && memoryData.get("used") != null ? String.valueOf((Long) memoryData.get("used")) : "-"));

		tabularNode.appendChild(memRow);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Lists one row per session-manager MBean whose id key is "0", named after its context key.
     */
    public void getJettySessionInfo() {
	try {
	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "WebApps");
	    rootNode.appendChild(tabularNode);

	    Element row = doc.createElement("Row");
	    addRowElement(row, "Name");
	    addRowElement(row, "SessionActiveCount");
	    addRowElement(row, "SessionState");
	    tabularNode.appendChild(row);

	    // For ":type=hashsessionmanager,context=root,id=0", the lazy context pattern stops at the
	    // next comma and gives "root", while the greedy id pattern takes the rest of the name,
	    // "0". When the context pattern finds no match, the whole object name is used as the name.
	    String pattern = "context=(.*?),";
	    Pattern conTextpattern = Pattern.compile(pattern);
	    pattern = ",id=(.*)";
	    Pattern idpattern = Pattern.compile(pattern);
	    for (Object o : server.queryNames(new ObjectName(JettyASConstants.jetty_SESSION_ONAME + ",*"), null)) {
		// Errors are caught per MBean, so one bad entry does not drop the others.
		try {
		    ObjectName oname = (ObjectName) o;
		    String resourceName = oname.toString();
		    Matcher matcher = idpattern.matcher(oname.toString());
		    String mBeanContainer = matcher.find() ? matcher.group(1) : "";
		    matcher = conTextpattern.matcher(resourceName);
		    String webAppName = matcher.find() ? matcher.group(1) : resourceName;

		    if (mBeanContainer.equals("0")) {
			HashMap values = getAttributeValuesInHashMap(oname, getMbeanAttributes("WEBAPP"));
			Element rowValue = doc.createElement("Row");
			if (values != null && !values.isEmpty()) {
			    addRowElement(rowValue, webAppName);
			    // setState must run before output so that Jetty 8 rows carry the "state" entry
			    // named in SESSION_ATTRS.
			    setState(values);
			    appendDataToOutput(values, JettyASConstants.SESSION_ATTRS, JettyASConstants.SESSION_ATTRSTYPES, rowValue);
			    tabularNode.appendChild(rowValue);
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	} catch (MalformedObjectNameException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Uses the same shape as the session table: a header row in THREADPOOL_ATTRS order, then one
     * row per queued thread pool whose id is "0".
     */
    public void getJettyThreadPools() {
	try {
	    Element tabularNode = doc.createElement("TABULAR");
	    tabularNode.setAttribute("tableName", "ThreadPool Details");
	    rootNode.appendChild(tabularNode);

	    Element row = doc.createElement("Row");
	    addRowElement(row, "Name");
	    addRowElement(row, "CurrentThreads");
	    addRowElement(row, "IdleThreads");
	    addRowElement(row, "MaxThreads");
	    addRowElement(row, "LowOnThreads");
	    addRowElement(row, "State");
	    addRowElement(row, "BusyThreads");
	    addRowElement(row, "QueueSize");
	    tabularNode.appendChild(row);

	    for (Object o : server.queryNames(new ObjectName(JettyASConstants.jetty_THREADPOOL_ONAME + ",*"), null)) {
		try {
		    ObjectName oname = (ObjectName) o;
		    String poolObject = oname.toString();
		    // Relies on the name reading exactly as the fixed prefix followed by the id; any other
		    // key layout gives a different string, and that pool is skipped.
		    String mBeanContainer = poolObject.substring("org.eclipse.jetty.util.thread:type=queuedthreadpool,id=".length(), poolObject.length());
		    if (mBeanContainer.equals("0")) {

			HashMap values = getAttributeValuesInHashMap(oname, getMbeanAttributes("THREADPOOL"));
			if (values != null && !values.isEmpty()) {
			    Element rowValue = doc.createElement("Row");
			    // The Jetty 9 name and type lists are passed even on Jetty 8, which relies on
			    // setState having added "state" first.
			    setState(values);
			    appendDataToOutput(values, JettyASConstants.THREADPOOL_ATTRS, JettyASConstants.THREADPOOL_ATTRSTYPES, rowValue);
			    tabularNode.appendChild(rowValue);
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	} catch (MalformedObjectNameException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Acts only for versions below 9. It checks JETTY_STATES in order and stores the first flag
     * that is present and true, upper-cased, under "state", or "-" if none is true. For example,
     * "started" and "running" both true give "STARTED". A non-Boolean flag value throws, is
     * printed, and leaves "state" unset.
     */
    public void setState(HashMap values) {
	try {
	    if (jettyVersion < 9) {
		String state = "-";
		String[] attrs = JettyASConstants.JETTY_STATES;
		for (int i = 0; i < attrs.length; i++) {
		    if (values.containsKey(attrs[i]) && (boolean) values.get(attrs[i])) {
			state = attrs[i].toUpperCase();
			break;
		    }
		}
		values.put("state", state);
	    } else {
		return;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * "WEBAPP" selects the session lists and any other module string gets the thread pool lists,
     * each in its Jetty 8 form when jettyVersion is below 9.
     */
    public String[] getMbeanAttributes(String module) {
	if (module.equals("WEBAPP")) {
	    return jettyVersion < 9 ? JettyASConstants.SESSION_ATTRS_JETTY8 : JettyASConstants.SESSION_ATTRS;
	} else {
	    return jettyVersion < 9 ? JettyASConstants.THREADPOOL_ATTRS_JETTY8 : JettyASConstants.THREADPOOL_ATTRS;
	}
    }

}
