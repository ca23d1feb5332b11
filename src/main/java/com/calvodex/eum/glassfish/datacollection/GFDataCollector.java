/*
 * Collects JMX metrics into an XML document whose root element is "DC", then turns that document
 * into the map returned to the agent. startDatacollection runs createDocument, getConnection and
 * getData in that order. getData does nothing here, so a run yields only what an overriding
 * getData writes, usually through the thread, JVM, web app and JDBC pool helpers, which read the
 * shared server connection. A failure in that sequence becomes script_* error attributes on the
 * root, and the connector is always closed afterwards. Helper failures are only logged, so one
 * unreadable MBean leaves the other results in place.
 */
package com.calvodex.eum.glassfish.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the JMX collectors: holds the connection and the response document, and hands the
 * agent's startDatacollection(Hashtable) on to the subclasses' Properties entries.
 */
public class GFDataCollector implements DataCollectorInterface {

	/**
	 * Rebuilt by createDocument on each run. While it is null, getReponseInMap returns an empty
	 * map.
	 */
	protected Document doc;
	protected Element rootNode;
	/**
	 * Set only once getMBeanServerConnection succeeds, so every helper that reads it must run
	 * after getConnection.
	 */
	protected MBeanServerConnection server;
	protected JMXConnector jmxcon;

	public HashMap startDatacollection(Hashtable config) {
		Properties props;
		// A Properties is itself a Hashtable and is used as it is. Any other table is copied, but
		// getProperty reads values that are not Strings as null.
		if (config instanceof Properties) {
			props = (Properties) config;
		} else {
			props = new Properties();
			props.putAll(config);
		}
		return startDatacollection(props);
	}

	public HashMap startDatacollection(Properties props) {
		try {
			// The document comes first so that the catch below has a rootNode to write to. The
			// connection comes before getData because the helpers read server.
			createDocument();
			getConnection(props);
			getData();
		} catch (Exception e) {
			EUMLog.log("DEBUG", "GFDataCollector : Error. " + e.getMessage());
			// The error result sets availability to 1 and response time to -1. The message is the
			// exception text, or "null" when the exception has none.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", String.valueOf(e.getMessage()));
			rootNode.setAttribute("custom_dc_error_code", "error");
		} finally {
			// jmxcon stays unset when connecting fails before getConnector returns. A close
			// failure is only logged, so the response is still returned.
			if (jmxcon != null) {
				try {
					jmxcon.close();
				} catch (Exception e) {
					EUMLog.log("DEBUG", "GFDataCollector : Error. " + e.getMessage());
				}
			}
		}
		return getReponseInMap();
	}

	protected void createDocument() {
		try {
			// On failure the error is only logged, and doc and rootNode keep whatever values they
			// held before.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log("DEBUG", "GFDataCollector : Error creating document. " + e.getMessage());
		}
	}

	public void getConnection(Properties props) throws Exception {
		getMBeanServerConnection(props);
	}

	/**
	 * Connects to service:jmx:rmi:///jndi/rmi://HostName:Port/JNDIPath; connection exceptions
	 * reach the caller unchanged.
	 */
	public void getMBeanServerConnection(Properties props) throws Exception {
		String host = props.getProperty("HostName");
		// An IPv6 literal must be bracketed to sit inside the service URL. A host that is already
		// bracketed is left unchanged.
		if (isIPV6Address(host) && !host.startsWith("[")) {
			host = "[" + host + "]";
		}
		String jndiPath = props.getProperty("JNDIPath", "/jmxrmi");
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("TARGETNAME", host);
		// A missing Port throws here, and startDatacollection reports that as the error result.
		p.put("PORTNO", props.getProperty("Port").trim());
		// A path without a leading slash gets one, so "jmxrmi" becomes "/jmxrmi".
		p.put("JNDIPATH", jndiPath.startsWith("/") ? jndiPath : "/" + jndiPath);
		p.put("USERNAME", props.getProperty("UserName"));
		p.put("PASSWORD", props.getProperty("Password"));
		jmxcon = JMXUtil.getConnector(p, true);
		server = jmxcon.getMBeanServerConnection();
	}

	public void getData() {
	}

	protected HashMap getReponseInMap() {
		HashMap map = new HashMap();
		return doc == null ? map : Util.getReponseInMap(doc, map);
	}

	protected void addRowElement(Element row, String text) {
		Element value = doc.createElement("Value");
		// Null text becomes "-", so every cell has content.
		value.appendChild(doc.createTextNode(text != null ? text : "-"));
		row.appendChild(value);
	}

	/** Values in AttributeList order, or null when the read fails. */
	protected Object[] getAttributes(MBeanServerConnection server, ObjectName oname, String[] attrs) {
		try {
			// JMX getAttributes leaves out attributes it could not read, so the returned array can
			// be shorter than attrs. Its indexes then no longer line up with attrs.
			AttributeList list = server.getAttributes(oname, attrs);
			Object[] values = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				values[i] = ((Attribute) list.get(i)).getValue();
			}
			return values;
		} catch (Exception e) {
			EUMLog.log("DEBUG", "GFDataCollector : Error reading " + oname + ". " + e.getMessage());
		}
		return null;
	}

	/** A table row: the list's values in the order of attrs; an attribute the list lacks is "-". */
	protected static ArrayList<Object> valuesInOrder(AttributeList list, String[] attrs) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (String attr : attrs) {
			// "-" stands for an attribute the list lacks. If a name appears twice, the later value
			// wins.
			Object value = "-";
			for (Object o : list) {
				if (((Attribute) o).getName().equals(attr)) {
					value = ((Attribute) o).getValue();
				}
			}
			values.add(value);
		}
		return values;
	}

	/** {HeapMemoryUsage, NonHeapMemoryUsage} of java.lang:type=Memory. */
	protected Object[] getHeapInfo() throws Exception {
		// Returns null when the read fails. A malformed ObjectName would throw, which is why the
		// method declares Exception.
		return getAttributes(server, new ObjectName("java.lang:type=Memory"), new String[] { "HeapMemoryUsage", "NonHeapMemoryUsage" });
	}

	/** Thread counts of java.lang:type=Threading onto the root node. */
	protected void getThreadData() {
		try {
			ObjectName threadBean = new ObjectName("java.lang:type=Threading");
			AttributeList list = server.getAttributes(threadBean,
					new String[] { "ThreadCount", "DaemonThreadCount", "PeakThreadCount", "TotalStartedThreadCount" });
			for (Object obj : list) {
				Attribute a = (Attribute) obj;
				rootNode.setAttribute(a.getName(), String.valueOf(a.getValue()));
			}
			// The MBean answers null when no thread is deadlocked, and that is counted as 0.
			long[] deadlocked = (long[]) server.invoke(threadBean, "findDeadlockedThreads", new Object[0], new String[0]);
			rootNode.setAttribute("DeadlockedThreadCount", String.valueOf(deadlocked == null ? 0 : deadlocked.length));
		} catch (Exception e) {
			EUMLog.log("DEBUG", "GFDataCollector : Error reading thread data. " + e.getMessage());
		}
	}

	/** Uptime and class loading counts of the JVM onto the root node. */
	public void getJVMData() {
		try {
			Object[] rt = getAttributes(server, new ObjectName("java.lang:type=Runtime"), new String[] { "Uptime" });
			// If the Uptime read fails, Uptime is skipped and the class loading counts are still
			// read.
			if (rt != null && rt.length > 0) {
				// The Runtime MBean gives uptime in milliseconds, which Util.format turns into the
				// stored text.
				rootNode.setAttribute("Uptime", Util.format((Long) rt[0]));
			}
			AttributeList list = server.getAttributes(new ObjectName("java.lang:type=ClassLoading"),
					new String[] { "LoadedClassCount", "TotalLoadedClassCount", "UnloadedClassCount" });
			for (Object obj : list) {
				Attribute a = (Attribute) obj;
				rootNode.setAttribute(a.getName(), String.valueOf(a.getValue()));
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "GFDataCollector : Error reading JVM data. " + e.getMessage());
		}
	}

	/** TABULAR "Webapp Monitoring" from the AMX web module monitors. */
	protected void getWebAppData() {
		writeTable(GFMetricConfig.WEBAPP_NODE, "amx:type=web-module-virtual-server-mon,*", new String[] { "activesessionscurrent",
				"sessionstotal", "expiredsessionstotal", "rejectedsessionstotal", "activeservletsloadedcount", "servletprocessingtimes" });
	}

	/** TABULAR "JDBC Pool Monitoring" from the AMX JDBC connection pool monitors. */
	protected void getJDBCConnectionPoolData() {
		writeTable(GFMetricConfig.JDBC_NODE, "amx:type=jdbc-connection-pool-mon,*", new String[] { "numconnused", "numconnfree",
				"numconnacquired", "numconnreleased", "numconncreated", "numconndestroyed", "numconntimedout", "waitqueuelength" });
	}

	// One row per MBean: its name key (or pp label) and each attribute, CompositeData read by its
	// "count" or "current" key.
	private void writeTable(String tableName, String query, String[] attrs) {
		try {
			Element table = null;
			// The table is created with the first matching MBean, so a query that matches nothing
			// adds no TABULAR element at all.
			for (ObjectName oname : server.queryNames(new ObjectName(query), null)) {
				if (table == null) {
					table = doc.createElement("TABULAR");
					table.setAttribute("tableName", tableName);
					Element header = doc.createElement("Row");
					addRowElement(header, "Name");
					for (String attr : attrs) {
						addRowElement(header, attr);
					}
					table.appendChild(header);
					rootNode.appendChild(table);
				}
				HashMap<String, String> values = new HashMap<String, String>();
				for (Object obj : server.getAttributes(oname, attrs)) {
					Attribute a = (Attribute) obj;
					Object v = a.getValue();
					if (v instanceof javax.management.openmbean.CompositeData) {
						javax.management.openmbean.CompositeData cd = (javax.management.openmbean.CompositeData) v;
						// For a CompositeData statistic, "count" is taken first, then "current".
						// With neither key, the value is null and is stored as the text "null".
						v = cd.containsKey("count") ? cd.get("count") : cd.containsKey("current") ? cd.get("current") : null;
					}
					values.put(a.getName(), String.valueOf(v));
				}
				String name = oname.getKeyProperty("name");
				String pp = oname.getKeyProperty("pp");
				Element row = doc.createElement("Row");
				// The row label is the name key. Failing that, it is the last segment of pp, so
				// "a/b/c" gives "c". Failing both, it is the full ObjectName.
				addRowElement(row, name != null ? name : pp != null ? pp.substring(pp.lastIndexOf('/') + 1) : oname.toString());
				for (String attr : attrs) {
					// Attributes that getAttributes left out are shown as "-".
					addRowElement(row, values.containsKey(attr) ? values.get(attr) : "-");
				}
				table.appendChild(row);
			}
		} catch (Exception e) {
			// A failure stops the table part way through, and rows already appended remain in the
			// document.
			EUMLog.log("DEBUG", "GFDataCollector : Error reading " + tableName + ". " + e.getMessage());
		}
	}

	protected boolean isIPV6Address(String host) {
		return Util.isIPV6Address(host);
	}
}
