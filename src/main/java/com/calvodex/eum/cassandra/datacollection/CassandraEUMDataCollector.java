/*
 * Collects monitoring data from a Cassandra node over JMX and returns it as an indented XML
 * document. It can also check whether the node is reachable and which peers it sees.
 * startDatacollection builds a DOM document with a DC root element and connects through
 * getConnection. It then runs getData's chain of populate methods, which read MBean attributes
 * into root attributes or TABULAR/Row tables, stamps request properties with setProperties, and
 * serialises the document into the map from getReponseInMap. Per-second rates compare current raw
 * counters with the previous probe run's values, kept in the static lastCollectedData map under
 * the monitor id. The JMX connector is shared instance state, opened lazily and closed and cleared
 * at the end of every startDatacollection and discover call.
 */
package com.calvodex.eum.cassandra.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collector for one Cassandra JMX endpoint per call. Each startDatacollection or discover call
 * rebuilds doc and rootNode through createDocument, and every populate method writes into these
 * shared fields and reads through the shared mbeanSC. The instance therefore holds the state of
 * one run at a time. Only lastCollectedData, being static, carries values from one run to the
 * next, keyed by monitor id.
 */
public class CassandraEUMDataCollector implements DiscoveryInterface {

	/**
	 * An instance of DocumentBuilderFactory
	 */

	private DocumentBuilderFactory docFactory;

	/**
	 * An instance of DocumentBuilder
	 */

	private DocumentBuilder docBuilder;

	/**
	 * An instance of Document
	 */

	private Document doc;

	/**
	 * An instance of Element
	 */
	private Element rootNode;

	/**
	 * An instance of HashMap
	 */
	private HashMap<String, String> cassandraMap = new HashMap<String, String>();
	/**
	 * An instance of HashMap
	 */
	public static HashMap lastCollectedData = new HashMap();

	/**
	 * An instance of ArrayList
	 */
	private ArrayList nodeList = new ArrayList();

	/**
	 * IP address text resolved from the configured hostname in getConnection. discover uses it to
	 * leave this node out of the child resources, and populateStorageService uses it to drop this
	 * node from nodeList and to match loadMap keys. It starts null and keeps its earlier value if
	 * resolution fails.
	 */
	private String thisNode = null;
	/**
	 * Hostname exactly as given in the properties, not resolved. populateEndpointSnitchInfo passes
	 * it to the getRack and getDatacenter operations.
	 */
	private String host = null;
	/**
	 * Read from the properties at the start of startDatacollection. Used only inside the log
	 * messages of getValue, getCount and getAttr, so that a failed attribute read can be traced to
	 * a resource.
	 */
	private String hostname;
	private String resourceid;
	/**
	 * An instance of JMXConnector
	 */
	private JMXConnector connector = null;

	/**
	 * An instance of MBeanServerConnection
	 */

	private MBeanServerConnection mbeanSC = null;

	/**
	 * Pattern "#.##" keeps at most two decimals and drops trailing zeros: 3.14159 becomes "3.14"
	 * and 2.0 becomes "2". Locale.ROOT fixes the decimal separator to '.', which lets
	 * Double.valueOf parse the formatted text back in the populate methods whatever the default
	 * locale is.
	 */
	DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/**
	 * Key under which this monitor's counters are saved in, and read back from, lastCollectedData.
	 * It is also written to the log. "-1" is used when the properties give no "mid".
	 */
	private String monitorid = "-1";
	/**
	 * Log category passed to EUMLog.log by startDatacollection and doDataConversion.
	 */
	private String module = "default";

	/**
	 * Time of this run in milliseconds, taken from the "ct" property or the current clock.
	 * doDataConversion and getCompletedPerSec subtract the previous run's prevCollectionTime from
	 * it, and updateLastCollectedValue saves it for the next run.
	 */
	private long collectionTime;

	/**
	 * Entry point for one collection run. It always returns the map from getReponseInMap, whose
	 * "xmlResponse" entry holds either collected data or error attributes on the DC root.
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {

		monitorid = Util.getProperty(props, "mid", monitorid + "");
		// "ct" must parse as a long. This line runs before the try block, so a non-numeric value
		// throws out of the method instead of being recorded as an error attribute.
		collectionTime = Long.parseLong(Util.getProperty(props, "ct", System.currentTimeMillis() + ""));

		HashMap returnProps = new HashMap();
		HashMap previous_value = new HashMap();
		HashMap oldData = new HashMap();
		// Both "hostname" and "resourceid" must be present. They are read with toString outside
		// the try block and are used only for log context.
		hostname = props.get("hostname").toString();
		resourceid = props.get("resourceid").toString();
		try {
			// Must come first. getConnection and every populate method write attributes onto
			// rootNode, which createDocument creates afresh for this run.
			createDocument();
			// getConnection returns null after writing failure attributes, or "" on success. The
			// result only decides whether getData runs.
			String conn = getConnection(props);
			try {
				// Counters saved by the previous probe run for this monitor id. HashMap.get yields
				// null when none exist; doDataConversion and getCompletedPerSec treat null as a
				// first run and leave their rates at the zero placeholders.
				oldData = (HashMap) lastCollectedData.get(monitorid);
				EUMLog.log(module, "Last collected data for Cassandra Monitor :" + oldData);
			} catch (NullPointerException e) {
				EUMLog.log(module, "Last collected data is null for Cass Monitor :" + monitorid);
			} catch (Exception e) {
				EUMLog.log(module, "Exception while getting Last collected data for Cass MonitorID :" + monitorid);
			}
			// A failed connection skips all collection, so the response carries only the
			// availability and error attributes set in getConnection.
			if (conn != null) {
				getData(props, previous_value, oldData);
			}
		} catch (Exception exc) {
			// An exception escaping the steps above is written HTML-encoded as script_message and
			// custom_dc_error_message, with the connection-refused error code. The XML response
			// therefore still carries the failure reason.
			exc.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", IAMEncoder.encodeHTML(exc.getMessage()));
			rootNode.setAttribute("custom_dc_error_message", IAMEncoder.encodeHTML(exc.getMessage()));
			rootNode.setAttribute("custom_dc_error_code", "error");
			rootNode.setAttribute("error_code",String.valueOf(Constants.CASSANDRA_CONNECTION_REFUSED));
		}finally {
			try{
				// Closing and then nulling the connector is required: getConnection only connects
				// when connector is null. Without this, the next run would reuse a connection this
				// run already closed.
				if(connector != null){
					connector.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			connector = null;
		}

		// Runs after collection so that availability and responseTime can be derived from the
		// script_* attributes that getConnection or the catch above left on rootNode.
		setProperties(props);
		return getReponseInMap(props);

	}

	/*
	 * Create document
	 */

	private void createDocument() {

		// Builds a new empty document whose root element is DC and stores both in fields. Earlier
		// results are discarded on every run. If creation throws, the error is only printed and
		// doc and rootNode keep their previous values, null on the first call.
		try {

			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Opens the JMX connection and records availability and response time on rootNode. It returns
	 * "" when a connection exists or was made, and null when connecting failed; callers test only
	 * for null. The DOM document must already exist.
	 */
	private String getConnection(Hashtable props) {

		// A connector left open is reused. In that case the method returns "" at once and sets no
		// availability or response-time attributes.
		if (connector == null) {

			String hostName = (String) props.get("hostname");
			host = hostName;
			
			try {
				thisNode = InetAddress.getByName(hostName).getHostAddress();
				
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			// Start of the response-time measurement. It covers building the URL, connecting and
			// obtaining the MBean server connection.
			long currTime = System.currentTimeMillis();
			
			// The port must be numeric. The parse sits outside the try below, so
			// NumberFormatException leaves this method rather than becoming an error attribute.
			int port = Integer.parseInt((String) props.get("port"));

			String[] credentials = null;

			try {
				JMXServiceURL jmxurl = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", hostName, port));
				Map env = new HashMap();

				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");

				// Credentials are sent only when "authreq" is exactly "Yes" or "true". The
				// comparison is case-sensitive.
				if (props.get("authreq") != null && (props.get("authreq").equals("Yes") || props.get("authreq").equals("true"))) {

					String user = (String) props.get("username");
					String pass = (String) props.get("password");

					// If either the user name or the password is missing, the connection is
					// attempted without credentials rather than failing here.
					if (user != null && pass != null) {
						credentials = new String[] { user, pass };
						env.put(JMXConnector.CREDENTIALS, credentials);
					}

				}

				connector = JMXConnectorFactory.connect(jmxurl,env);
				// A null connector is reported as an authentication failure. script_availability
				// "1" is later turned into availability "0" by setProperties.
				if (connector == null) {

					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("script_responsetime", "-1");
					rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
					rootNode.setAttribute("custom_dc_error_code", "error");
					rootNode.setAttribute("error_code",String.valueOf(Constants.CASSANDRA_AUTHENTICATION_FAILURE));

					return null;
				}

				// Every populate method and discover read MBeans through this connection. It is
				// valid only until the connector is closed at the end of the run.
				mbeanSC = connector.getMBeanServerConnection();

			} catch(IOException ioe) {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime", "-1");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text2"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code",String.valueOf(Constants.CASSANDRA_CONNECTION_REFUSED));

				return null;				
			} catch (Exception e) {

				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("script_responsetime", "-1");
				rootNode.setAttribute("custom_dc_error_message",IAMEncoder.encodeHTML(e.getMessage()));
				rootNode.setAttribute("custom_dc_error_code", "error");
				rootNode.setAttribute("error_code",String.valueOf(Constants.CASSANDRA_CONNECTION_REFUSED));

				return null;
			}

			// Elapsed milliseconds from the start time to a ready MBean server connection. For
			// example, starting at 1000 and ending at 1045 gives 45.
			long respTime = System.currentTimeMillis() - currTime;

			// script_availability "0" marks success. setProperties inverts it into availability
			// "1" and copies script_responsetime into responseTime.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", "" + respTime);
			return "";

		}
		return "";
	}

	/**
	 * Connectivity and topology check for discovery. It returns a map with "authentication" set to
	 * passed or failed, the request properties, any error message and code, LiveNodes, and, when
	 * asked, child-resource XML for the peer nodes. The connector is closed in finally whatever
	 * happens.
	 */
	public HashMap discover(Hashtable props) {

		HashMap returnProps = null;
		
			try {

				returnProps = new HashMap();

				// A fresh document is needed because getConnection writes its error attributes
				// there, and setProperties copies them into the returned map.
				createDocument();
				String conn = getConnection(props);
				// Copying happens before the null check, so a failure result also carries
				// availability, custom_dc_error_message and error_code.
				setProperties(props, returnProps);

				if (conn == null) {
					
					returnProps.put("authentication", "failed");
					// The error text is whatever getConnection stored as custom_dc_error_message:
					// a localised message or the encoded exception message.
					returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
					return returnProps;

				}

				// Also writes into the caller's own props table, so the caller sees the passed
				// state there as well as in the returned map.
				props.put("authentication", "passed");
				returnProps.put("authentication", "passed");

				try {

					ObjectName name = new ObjectName("org.apache.cassandra.db:type=StorageService");
					
					// LiveNodes of the StorageService MBean: a list of node address strings,
					// returned as-is under "LiveNodes".
					List liveNodes = (List) getValue(mbeanSC, name, "LiveNodes");
					returnProps.put("LiveNodes", liveNodes);
					
					String discoverCluster = (String)props.get("discoverclusternodes"); 
					
					// The flag is compared case-insensitively, so "YES", "yes", "True" and "true"
					// all enable child discovery.
					if("Yes".equalsIgnoreCase(discoverCluster) || "true".equalsIgnoreCase(discoverCluster)) {//No I18N
						
						String childxml = "";
						for(int i = 0; i < liveNodes.size(); i++) {
							// This node is left out by comparing each live node with the resolved
							// IP address held in thisNode.
							if(!thisNode.equals(liveNodes.get(i))) {
								 childxml = childxml + "<CASSANDRA hostname=\""+liveNodes.get(i)+"\" displayname=\""+liveNodes.get(i)+"_CASSANDRA\" childResource=\"true\" />";//No I18N
							}
						}
						returnProps.put("childResources", childxml);//No I18N
					}

					
				} catch (Exception e) {
					// Any failure while reading the cluster view turns the result into a failed
					// authentication with the encoded message, even though the connection itself
					// succeeded.
					returnProps.put("authentication", "failed");// NO I18N
					returnProps.put("error", IAMEncoder.encodeHTML(e.getMessage()));
				}

			} finally {
				try{
					if(connector != null){
						connector.close();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared so that the next call on this instance opens a new connection in
				// getConnection.
				connector = null;
			}
			return returnProps;
		
	}

	/**
	 * Delegates a plain port check to PortDataCollector.discover with the same configuration
	 * table, and returns its map unchanged.
	 */
	private HashMap checkAvailability(Hashtable config) {

		PortDataCollector checkPort = new PortDataCollector();
		return checkPort.discover(config);
	}

	/**
	 * Standalone reachability test. It uses a local connector, leaves all fields untouched, and
	 * returns true only when JMXConnectorFactory.connect yields a non-null connector. The
	 * connector is always closed in finally.
	 */
	public boolean checkConnection(String hostname, String port, Properties props) {

		int portNumber = 0;

		try {
			// A non-numeric port gives false at once, without a connection attempt.
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return false;
		}

		JMXConnector testConnector = null;
		String[] credentials = null;
		try {

			JMXServiceURL jmxurl = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", hostname, portNumber));
			Map env = new HashMap();
			// "java.naming.factory.initial" is the same key as Context.INITIAL_CONTEXT_FACTORY
			// used in getConnection.
			env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
			// Here only the exact value "Yes" enables credentials; getConnection also accepts
			// "true".
			if (props.get("authreq") != null && props.getProperty("authreq").equals("Yes")) {

				String user = props.getProperty("username");
				String pass = props.getProperty("password");

				if (user != null && pass != null) {
					credentials = new String[] { user, pass };
					env.put(JMXConnector.CREDENTIALS, credentials);
				}
			}

			testConnector = JMXConnectorFactory.connect(jmxurl, env);

			if (testConnector == null) {
				return false;
			}
			
			// Returns true before finally runs. The test connector is closed before the caller
			// receives the result.
			return true;

		}  catch (Exception ee) {
			ee.printStackTrace();
			return false;
		}finally {
			try {
				if(testConnector!=null) {
					testConnector.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/*-
	 * get Data from Mbean start here
	 */
	private void getData(Hashtable props, HashMap previous_value, HashMap oldData) {

		// The order matters. populateOSDetails, populateStorageProxy and populateTimeoutDetails
		// store raw counters and zero placeholders for derived values on rootNode.
		// doDataConversion, at the end, reads those raw values and overwrites the placeholders.
		// Each populate method catches its own failures, so one missing MBean does not stop the
		// others.
		populateOSDetails();
		populateMemoryDetails();
		populateRuntimeDetails();
		populateStorageService();
		populateStorageProxy();
		populateMsgService();
		// Receives both maps because it computes its own per-second completed-task rates from
		// oldData and records this run's counters into previous_value.
		populateStageCounters(previous_value, oldData);
		populateEndpointSnitchInfo();
		populateCommitlog();
		populateCompaction();
		populateConfigFromColumnFamilies();
		populateDynamicEndpointSnitch();
		populateBloomFilter();
		populateMemInfo();
		populateClientDetails();
		populateTimeoutDetails();
		populatemetrics_cachedetails();
		populateheap_Details();
		// DCComponents must be a Properties table holding the MetricsDetails and KeySpaceDetails
		// flags, plus the flags read by get_all_attributevalues. Calling toString on a missing
		// flag throws out of getData, and startDatacollection records that as an error.
		java.util.Properties dcComponents = (java.util.Properties) props.get("DCComponents");
		if("true".equals(dcComponents.get("MetricsDetails").toString())) {
			populatemetrics_CQLdetails();
			populatemetrics_client_request_details();
			populatemetrics_CommitLog_details();
			populatemetrics_Compaction_details();
			populatemetrics_DroppedMessage_details();
		}
		if("true".equals(dcComponents.get("KeySpaceDetails").toString())) {
			populatekeyspace_details();
		}
			
		// Reads the request, database and internal attribute groups that the DCComponents flags
		// enable.
		get_all_attributevalues(dcComponents); // To get values dynamically
		
		// Rates are derived only in probe mode. Otherwise the raw counters and zero placeholders
		// are sent as collected, and nothing is saved for the next run.
		if (ObjectHolder.isProbe()) {
			// Takes the snapshot first. previous_value must hold this run's raw values, while
			// doDataConversion compares them with oldData from the previous run.
			updateLastCollectedValue(previous_value);
			doDataConversion(oldData);
			// Replaces the saved entry for this monitor. The next run reads it back as oldData.
			// The map is static, so the entry outlives this instance.
			lastCollectedData.put(monitorid, previous_value);
		}
	}

	/**
	 * Builds the KeySpace table: a header row with Name and 21 metric columns, then one row per
	 * keyspace found through the metrics MBeans. Each row is assembled in full before it is
	 * appended.
	 */
	public void populatekeyspace_details() {
		try {
			Element tableNode = addTabluarNode(doc, rootNode, "KeySpace"); //No I18N
			ArrayList header = new ArrayList();
			// The column order here must match the order of the reads in the loop below. Adding a
			// column means adding its read at the same position.
			String[] data = { "ReadLatency", "ReadLatency99", "WriteLatency", "WriteLatency99", "ReadTotalLatency", "WriteTotalLatency", "LiveDiskSpaceUsed","LiveScannedHistogram", "SSTablesPerReadHistogram", "SSTablesPerReadHistogram99", "TombstoneScannedHistogram", "AllMemtablesOffHeapDataSize",  "AllMemtablesOnHeapDataSize", "MemtableLiveDataSize", "MemtableColumnsCount","MemtableOffHeapDataSize", "MemtableOnHeapDataSize", "MemtableSwitchCount", "BloomFilterDiskSpaceUsed","BloomFilterOffHeapMemoryUsed", "IndexSummaryOffHeapMemoryUsed" };

			header.add("Name");
			for (int i = 0; i < data.length; i++) {
				header.add(data[i]);
			}
			addRowToTableNode(doc, tableNode, header);
			
			// The pattern matches one MBean per keyspace and metric name, so each keyspace name
			// appears many times in the result set.
			Set<ObjectName> objList = mbeanSC.queryNames(new ObjectName("org.apache.cassandra.metrics:type=Keyspace,*"), null);
			List<String> temp = new ArrayList<>();
				for (ObjectName object : objList) {
					String keytemp = object.getKeyProperty("keyspace").toString();
					// Removes the repeats while keeping the order in which keyspaces first appear.
					// Each keyspace then gets exactly one row.
					if (temp.isEmpty() || !temp.contains(keytemp)) {
						temp.add(keytemp);
					}
				}
			
				for (String keyspace : temp) {
				String oname = null;
				try {
					// A failure in any single read throws before addRowToTableNode, so only this
					// keyspace's row is dropped and the loop goes on to the next keyspace.
					ArrayList arrList = new ArrayList();
					arrList.add(keyspace);
					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=ReadLatency"; //No I18N
					// Latency metrics give two columns each: the Count attribute, then
					// 99thPercentile. This matches the header's ReadLatency and ReadLatency99
					// pair.
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "99thPercentile").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=WriteLatency"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "99thPercentile").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=ReadTotalLatency"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=WriteTotalLatency"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=LiveDiskSpaceUsed"; //No I18N
					// Gauge metrics such as LiveDiskSpaceUsed are read through their Value
					// attribute instead of Count.
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=LiveScannedHistogram"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=SSTablesPerReadHistogram";//No I18N 
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "99thPercentile").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=TombstoneScannedHistogram"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Count").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=AllMemtablesOffHeapDataSize"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=AllMemtablesOnHeapDataSize"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=MemtableLiveDataSize"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=MemtableColumnsCount"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=MemtableOffHeapDataSize"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=MemtableOnHeapDataSize"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=MemtableSwitchCount"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=BloomFilterDiskSpaceUsed"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=BloomFilterOffHeapMemoryUsed"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					oname = "org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=IndexSummaryOffHeapMemoryUsed"; //No I18N
					arrList.add(mbeanSC.getAttribute(new ObjectName(oname), "Value").toString());

					addRowToTableNode(doc, tableNode, arrList);

				} catch (Exception exe) {
					EUMLog.log("Cassandra Datacollector : Error in Table Data Collection." + exe.getMessage()); //No I18N
					exe.printStackTrace();
				}

			}
		} catch (Exception exe) {
			// A failure in the query or while listing names ends the method. The table may then
			// hold only its header or the rows added so far.
			EUMLog.log("Cassandra Datacollector : Key Space Detail not available"); //No I18N
		}
		
	}
	
	/**
	 * Static helper that appends a TABULAR element named by the "tableName" attribute to the given
	 * root, and returns it so that rows can be added.
	 */
	public static Element addTabluarNode(Document doc, Element rootNode, String tableName) {
		Element tabularNode = doc.createElement("TABULAR"); //No I18N
		tabularNode.setAttribute("tableName", tableName); //No I18N
		rootNode.appendChild(tabularNode);
		return tabularNode;
	}
	
	
	/**
	 * Appends one ROW element with a Value child per list entry, in list order, using each entry's
	 * toString. Row width equals the list size, so it must match the header row's width.
	 */
	public static void addRowToTableNode(Document doc, Element tableNode, ArrayList<Object> values) {
		Element row = doc.createElement("ROW"); //No I18N
		for (int i = 0; i < values.size(); i++) {
			addRowElement(doc, row, values.get(i).toString());
		}
		tableNode.appendChild(row);
	}
	
	/**
	 * Static form that takes the Document explicitly. The instance overload further down uses the
	 * field doc instead.
	 */
	public static void addRowElement(Document doc, Element row, String text) {
		Element value = doc.createElement("Value"); // No I18N
		org.w3c.dom.Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}
	
	
		/**
		 * Copies selected OperatingSystem, Threading and Runtime attributes onto the root under
		 * their own MBean attribute names, such as ThreadCount or VmName. It then expands the heap
		 * and non-heap usage composites into attributes like HeapMemoryUsage_used.
		 */
		private void populateheap_Details() {

		try {
			String[] operatingSystem = { "FreePhysicalMemorySize", "FreeSwapSpaceSize", "TotalPhysicalMemorySize", "TotalSwapSpaceSize", "CommittedVirtualMemorySize" }; //No I18N
			String[] Threading = { "DaemonThreadCount", "PeakThreadCount", "ThreadCount", "TotalStartedThreadCount" }; //No I18N
			String[] runTime = { "BootClassPath", "ClassPath", "SpecVendor", "SpecVersion", "VmName", "VmVendor" }; //No I18N
			String[] data = { "committed", "init", "max", "used" }; //No I18N
			String[] memories = { "HeapMemoryUsage", "NonHeapMemoryUsage" }; //No I18N
			getAttributes("java.lang:type=OperatingSystem", operatingSystem); //No I18N
			getAttributes("java.lang:type=Threading", Threading); //No I18N
			getAttributes("java.lang:type=Runtime", runTime); //No I18N
			collectCompositedata(data, memories, new ObjectName("java.lang:type=Memory")); //No I18N
			
		} catch (Exception exe) {
			EUMLog.log("Cassandra Datacollector : Error occured while collecting Memory detail Message =" + exe.getMessage()); //No I18N
				
		}
	}
	
	/**
	 * Reads several attributes of one MBean in a single call. Standard JMX getAttributes returns
	 * only the attributes it could read, so missing ones simply produce no root attribute. Each
	 * value is written under its attribute name. The list is returned, or null when the whole call
	 * or the ObjectName failed.
	 */
	public AttributeList getAttributes(String objectName, String[] attrs) {
		AttributeList list = null;
		try {
			ObjectName obj = new ObjectName(objectName);
				list = mbeanSC.getAttributes(obj, attrs);
				for (int i = 0; i < list.size(); i++) {
					try {
						// Per-attribute try: a null value fails on toString and is logged, while
						// the other attributes in the list are still written.
						Attribute att = (Attribute) list.get(i);
						rootNode.setAttribute(att.getName(),att.getValue().toString());
					} catch (Exception e) {
						EUMLog.log("Cassandra Datacollector : Error in Getting Particular Attribute value. Message = " + e.getMessage() + ", ObjectName="+ objectName + ", Attributes=" + Arrays.asList(attrs)); //No I18N
					}
				}
			}catch (Exception e) {
				EUMLog.log("Cassandra Datacollector : Error in Getting Attributes. Message = " + e.getMessage() + ", ObjectName="+ objectName + ", Attributes=" + Arrays.asList(attrs)); 	//No I18N
			}
		return list;
	}
	/**
	 * For every memories entry, reads a CompositeData attribute and writes each data key as an
	 * attribute named memory_key. For example, "HeapMemoryUsage" with "max" becomes
	 * "HeapMemoryUsage_max". A failure fetching one composite skips the remaining composites,
	 * while a failure on one key skips only that key.
	 */
	public void collectCompositedata(String[] data, String[] memories, ObjectName obj){
		try{
		for (int i = 0; i < memories.length; i++) {
			CompositeData composite = (CompositeData) mbeanSC.getAttribute(obj,memories[i]);
			for (int j = 0; j < data.length; j++) {
				try{
					rootNode.setAttribute(memories[i]+"_"+data[j],composite.get(data[j]).toString());
				}catch(Exception e){
					EUMLog.log("Cassandra DataCollector : Datacollection error while getting Composite data Exception =" + e.getMessage()); //No I18N
				}
			}
		}
		}catch(Exception e){
			EUMLog.log("Cassandra DataCollector : Datacollection failed while retrieving JVM Data Exception =" + e.getMessage()); //No I18N
		}
	}



	/**
	 * Records this run's time and raw counters from rootNode under fixed keys, for the next run's
	 * doDataConversion. collectionTime is autoboxed to Long, which doDataConversion and
	 * getCompletedPerSec cast back. Its type must stay Long.
	 */
	private void updateLastCollectedValue(HashMap previous_value) {		
		try {
			previous_value.put("prevCollectionTime", this.collectionTime);
			
			previous_value.put("ProcessCPUTime", Util.fetchLongValueFromRootNode(rootNode, "ProcessCPUTime"));
			previous_value.put("RangeOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "RangeOperationsRaw"));
			previous_value.put("ReadOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "ReadOperationsRaw"));
			previous_value.put("WriteOperationsRaw", Util.fetchLongValueFromRootNode(rootNode, "WriteOperationsRaw"));
			
			previous_value.put("TotalTimeouts", Util.fetchLongValueFromRootNode(rootNode, "TotalTimeouts"));
			previous_value.put("ReadTimeout", Util.fetchLongValueFromRootNode(rootNode, "ReadTimeout"));
			previous_value.put("WriteTimeout", Util.fetchLongValueFromRootNode(rootNode, "WriteTimeout"));
			previous_value.put("RangeTimeout", Util.fetchLongValueFromRootNode(rootNode, "RangeTimeout"));
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Turns raw counters into per-second rates and per-interval differences by comparing rootNode
	 * values with those the previous run saved in oldData. Results overwrite the zero placeholders
	 * set by the populate methods.
	 */
	private void doDataConversion(HashMap oldData) {
		
		int interval = 1000;
		
		try {
				
			// No previous run means nothing to compare with, so the zero placeholders stay in the
			// response.
			if(oldData == null || oldData.isEmpty()) {
				return ;
			}
			
			Long prevCt = (Long)oldData.get("prevCollectionTime");
			if(prevCt == null || prevCt.equals("")) {
				return ;
			}
			
			// Milliseconds are turned into whole seconds: a previous time of 100000 and a current
			// time of 160000 give 60. Runs less than 1000 ms apart give 0, so the first division
			// throws ArithmeticException and the catch leaves the remaining placeholders in place.
			long timeinterval = (this.collectionTime - prevCt)/interval;
			
			long processCpuTime = Util.fetchLongValueFromRootNode(rootNode, "ProcessCPUTime");
			// Difference between this run's and the previous run's CPU time. A negative result is
			// reported as -1 instead of being divided.
			processCpuTime = Util.getDiffLongValue(processCpuTime, Long.parseLong(""+ oldData.get("ProcessCPUTime")));
			// CPU time gained per second of wall time. For example, a difference of 30000000000
			// over 60 seconds gives 500000000.
			long cpuRate = processCpuTime < 0 ? -1 : processCpuTime/timeinterval;
			rootNode.setAttribute("CPURate",""+cpuRate);
			
			long availableProcessors = Util.fetchLongValueFromRootNode(rootNode, "AvailableProcessors");
			double cpuUsage = cpuRate/(availableProcessors*1000000);
			rootNode.setAttribute("CPUUsage",""+cpuUsage);
			
			long rangeOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "RangeOperationsRaw");
			rangeOperationsRaw = Util.getDiffLongValue(rangeOperationsRaw, Long.parseLong(""+ oldData.get("RangeOperationsRaw")));
			// Range operations per second: 1200 more operations over 60 seconds give 20. A
			// negative difference gives -1.
			long rangeOperations =  rangeOperationsRaw < 0 ? -1 : rangeOperationsRaw/timeinterval;
			rootNode.setAttribute("RangeOperations", ""+rangeOperations);
			// The raw difference is also sent, as RangeDiff, next to the per-second rate.
			rootNode.setAttribute("RangeDiff", ""+rangeOperationsRaw);
			
			
			long readOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "ReadOperationsRaw");
			readOperationsRaw = Util.getDiffLongValue(readOperationsRaw, Long.parseLong(""+ oldData.get("ReadOperationsRaw")));
			// Same scheme as the range operations: the difference divided by the elapsed seconds,
			// or -1 when the difference is negative.
			long readOperations = readOperationsRaw < 0 ? -1 : readOperationsRaw/timeinterval;
			rootNode.setAttribute("ReadOperations",  ""+readOperations);
			rootNode.setAttribute("ReadDiff", ""+readOperationsRaw);
			
			
			long writeOperationsRaw = Util.fetchLongValueFromRootNode(rootNode, "WriteOperationsRaw");
			writeOperationsRaw = Util.getDiffLongValue(writeOperationsRaw, Long.parseLong(""+ oldData.get("WriteOperationsRaw")));
			// Same scheme for writes. WriteDiff carries the raw difference.
			long writeOperations = writeOperationsRaw < 0 ? -1 : writeOperationsRaw/timeinterval;
			rootNode.setAttribute("WriteOperations",  ""+writeOperations);
			rootNode.setAttribute("WriteDiff", ""+writeOperationsRaw);
			
			
			long recentRangeLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentRangeLatency");
			long avgRangeLatency = 0;
			// The zero check keeps the average at 0 when no operations happened in the interval,
			// and avoids a division by zero.
			if(rangeOperationsRaw != 0) {
				// Long arithmetic truncates. A recent latency of 3 and 1200 operations give
				// 3*1000/1200 = 2.
				avgRangeLatency =  ((recentRangeLatency * 1000) / rangeOperationsRaw);
			}
			rootNode.setAttribute("AvgRangeLatency", ""+avgRangeLatency);
			
			
			long recentReadLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentReadLatency");
			long avgReadLatency = 0;
			if(readOperationsRaw != 0) {
				avgReadLatency = ((recentReadLatency*1000)/readOperationsRaw);
			}
			rootNode.setAttribute("AvgReadLatency",""+avgReadLatency);
			
			
			long recentWriteLatency = Util.fetchLongValueFromRootNode(rootNode, "RecentWriteLatency");
			long avgWriteLatency = 0;
			if(writeOperationsRaw != 0) {
				avgWriteLatency =  ((recentWriteLatency*1000)/writeOperationsRaw);
			}
			rootNode.setAttribute("AvgWriteLatency",""+avgWriteLatency );
			
			
			
			// The timeout attributes are differences over the interval, not per-second rates. For
			// example, 15 total timeouts now and 12 before give RecentTotalTimeouts 3.
			long recentTotalTimeOuts = Util.fetchLongValueFromRootNode(rootNode, "TotalTimeouts");
			recentTotalTimeOuts = Util.getDiffLongValue(recentTotalTimeOuts, Long.parseLong(""+ oldData.get("TotalTimeouts")));
			rootNode.setAttribute("RecentTotalTimeouts", ""+recentTotalTimeOuts);
			
			long recentReadTimeOut = Util.fetchLongValueFromRootNode(rootNode,"ReadTimeout");
			recentReadTimeOut = Util.getDiffLongValue(recentReadTimeOut, Long.parseLong(""+ oldData.get("ReadTimeout")));
			rootNode.setAttribute("RecentReadTimeout", ""+recentReadTimeOut);
			
			long recentWriteTimeOut = Util.fetchLongValueFromRootNode(rootNode,"WriteTimeout");
			recentWriteTimeOut = Util.getDiffLongValue(recentWriteTimeOut, Long.parseLong(""+ oldData.get("WriteTimeout")));
			rootNode.setAttribute("RecentWriteTimeout", ""+recentWriteTimeOut);
			
			long recentRangeTimeOut = Util.fetchLongValueFromRootNode(rootNode,"RangeTimeout");
			recentRangeTimeOut = Util.getDiffLongValue(recentRangeTimeOut, Long.parseLong(""+ oldData.get("RangeTimeout")));
			rootNode.setAttribute("RecentRangeTimeout", ""+recentRangeTimeOut);
			
		} catch(Exception e) {
			// Whatever was derived before the exception stays on rootNode. The later derived
			// attributes keep the placeholders written by the populate methods.
			e.printStackTrace();
			EUMLog.log(module,"<======= Exception occured in do data conversion for CASS ======>>");
		} 
	}

	/* Get attribute value from the MBeanServerConnection */

	private Object getValue(MBeanServerConnection mbeanSC, ObjectName oname, String attrName) {

		Object toRet = null;

		try {
			toRet = mbeanSC.getAttribute(oname, attrName);
		} catch (Exception ee) {
			EUMLog.log(ee.getMessage());
			return toRet;
		} catch(Error err) {
			EUMLog.log(err.getMessage());
			return toRet;
		}

		return toRet;

	}

	/* Get the available instance of the mbean */

	private ObjectName getInstanceValue(MBeanServerConnection mbeanSC, ObjectName oname) {

		try {
			Set mbeans = mbeanSC.queryMBeans(oname, null);
			Iterator it = mbeans.iterator();
			if (!it.hasNext()) {
				return oname;
			}
			ObjectInstance ois = (ObjectInstance) it.next();
			ObjectName name = ois.getObjectName();
			return name;
		}catch(Exception ee) {
			EUMLog.log(ee.getMessage());
			return oname;
		} catch(Error err) {
			EUMLog.log(err.getMessage());
			return oname;
		}
	}

	/* Populate OS specific parameters */

	private void populateOSDetails() {
		try {
			// The OperatingSystem MBean supplies the process CPU time and the processor count that
			// doDataConversion uses for CPURate and CPUUsage.
			javax.management.ObjectName name = new javax.management.ObjectName("java.lang:type=OperatingSystem");
			java.lang.Long cpuTimeLong = (java.lang.Long) getValue(mbeanSC, name, "ProcessCpuTime");
			Integer procCountInt = (Integer) getValue(mbeanSC, name, "AvailableProcessors");
			long cpuTime = -1;
			int procCount = -1;
			if (cpuTimeLong != null) {
				cpuTime = cpuTimeLong.longValue();
			}
			if (procCountInt != null) {
				procCount = procCountInt.intValue();
			}
			// CPURate and CPUUsage are seeded with "0" so that they appear even when
			// doDataConversion has no previous run and returns early.
			if (cpuTime != -1) {
				rootNode.setAttribute("ProcessCPUTime", ""+cpuTime);
				rootNode.setAttribute("CPURate", "0");
				rootNode.setAttribute("CPUUsage", "0");
			}
			if (procCount != -1) {
				rootNode.setAttribute("AvailableProcessors", ""+procCount);
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}
	
	
	/* Populate Mem parameters */

	private void populateMemoryDetails() {

		try {
			javax.management.ObjectName name = new javax.management.ObjectName("java.lang:type=Memory");
			// HeapMemoryUsage is a composite. Its "max" and "used" entries are in bytes.
			javax.management.openmbean.CompositeDataSupport cds = (CompositeDataSupport) getValue(mbeanSC, name, "HeapMemoryUsage");
			Long maxLong = null;
			Long usedLong = null;
			if (cds != null) {
				maxLong = (Long) cds.get("max");
				usedLong = (Long) cds.get("used");
			}

			long max = -1;
			long used = -1;
			if (maxLong != null) {
				max = maxLong.longValue();
			}
			if (usedLong != null) {
				used = usedLong.longValue();
			}
			double maxMB = -1;
			double usedMB = -1;
			if (max != -1) {
				// Bytes become megabytes: a max of 2147483648 gives 2048. Formatting with twoDForm
				// and parsing back yields 2048.0.
				maxMB = max / (1024 * 1024);
				maxMB = Double.valueOf(twoDForm.format(maxMB));
				rootNode.setAttribute("TotalMemory", ""+maxMB);
			}
			if (used != -1) {
				usedMB = used / (1024 * 1024);
				usedMB = Double.valueOf(twoDForm.format(usedMB));
				rootNode.setAttribute("UsedMemory", ""+usedMB);
			}
			// Free memory and the percentages are written only when both sizes are known and
			// positive. For example, 512 MB used of 2048 MB gives UsedMemoryinper 25.0 and
			// FreeMemoryinper 75.0.
			if (maxMB > 0 && usedMB > 0) {

				rootNode.setAttribute("FreeMemory", ""+(maxMB - usedMB));
				double usedMemInPer = 0;
				usedMemInPer = (usedMB * 100) / maxMB;
				usedMemInPer = Double.valueOf(twoDForm.format(usedMemInPer));
				double freeMemInPer = 100 - usedMemInPer;
				rootNode.setAttribute("UsedMemoryinper", ""+usedMemInPer);
				rootNode.setAttribute("FreeMemoryinper", ""+freeMemInPer);
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	

	/* Populate Runtime parameters */

	private void populateRuntimeDetails() {

		try {
			ObjectName name = new ObjectName("java.lang:type=Runtime");

			Long upTimeLong = (Long) getValue(mbeanSC, name, "Uptime");
			long upTime = -1;
			if (upTimeLong != null) {
				upTime = upTimeLong.longValue();
			}
			if (upTime != -1) {
				// Uptime comes in milliseconds and is sent in whole seconds: 125000 becomes 125.
				long uptimeSec = upTime / 1000;
				rootNode.setAttribute("Uptime", ""+uptimeSec);
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate Storage service parameters */

	private void populateStorageService() {

		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=StorageService");

			Double load = (Double) getValue(mbeanSC, name, "Load");
			if (load != null) {
				// Load is divided by 1073741824, the number of bytes in a gibibyte: 5368709120.0
				// gives 5.0, then it is rounded to two decimals.
				double loadInGB = load.doubleValue() / (1024 * 1024 * 1024);
				loadInGB = Double.valueOf(twoDForm.format(loadInGB));
				rootNode.setAttribute("Load", ""+loadInGB);
			}

			Integer exception = (Integer) getValue(mbeanSC, name, "ExceptionCount");
			if (exception != null) {
				rootNode.setAttribute("Exception", ""+exception.intValue());
			}

			Integer genNo = (Integer) getValue(mbeanSC, name, "CurrentGenerationNumber");
			if (genNo != null) {
				rootNode.setAttribute("GenerationNumber", ""+genNo.intValue());
			}

			Integer compactionThroughput = (Integer)getValue(mbeanSC, name, "CompactionThroughputMbPerSec");
			if (compactionThroughput != null) {
				rootNode.setAttribute("CompactionMBPerSec", ""+compactionThroughput.intValue());
			}

			Integer streamMBPerSec = (Integer) getValue(mbeanSC, name, "StreamThroughputMbPerSec");
			if (streamMBPerSec != null) {
				rootNode.setAttribute("StreamMBPerSec", ""+streamMBPerSec.intValue());
			}

			String loadString = (String) getValue(mbeanSC, name, "LoadString");
			if (loadString != null) {
				rootNode.setAttribute("LoadString", loadString);
			}

			String token = (String) getValue(mbeanSC, name, "Token");
			if (token != null) {
				rootNode.setAttribute("Token", token);
			}

			Boolean strgInit = (Boolean) getValue(mbeanSC, name, "Initialized");
			if (strgInit != null) {
				rootNode.setAttribute("StorageInitialized", strgInit.toString());
			}

			Boolean rpcServRun = (Boolean) getValue(mbeanSC, name, "RPCServerRunning");
			if (rpcServRun != null) {
				rootNode.setAttribute("RPCServerRunning", rpcServRun.toString());
			}

			String[] dataFileLoc = (String[]) getValue(mbeanSC, name, "AllDataFileLocations");
			if (dataFileLoc != null) {
				
				String dataFileLocations = "";
				// Joins the locations in array order with nothing between them. For example, "/a"
				// and "/b" become "/a/b".
				for(int ii=0; ii < dataFileLoc.length ; ii++){
					dataFileLocations = dataFileLocations + dataFileLoc[ii] ;
				}
				rootNode.setAttribute("DataFileLocation", dataFileLocations);
			}

			String commitLogLoc = (String) getValue(mbeanSC, name, "CommitLogLocation");
			if (commitLogLoc != null) {
				rootNode.setAttribute("CommitLogLocation", commitLogLoc);
			}

			String savedCachesLoc = (String) getValue(mbeanSC, name, "SavedCachesLocation");
			if (savedCachesLoc != null) {
				rootNode.setAttribute("SavedCachesLocation", savedCachesLoc);
			}

			Boolean joined = (Boolean) getValue(mbeanSC, name, "Joined");
			if (joined != null) {
				rootNode.setAttribute("Joined", joined.toString());
			}

			String releaseVersion = (String) getValue(mbeanSC, name, "ReleaseVersion");
			if (releaseVersion != null) {
				rootNode.setAttribute("ReleaseVersion", releaseVersion);
			}

			String operMode = (String) getValue(mbeanSC, name, "OperationMode");
			if (operMode != null) {
				rootNode.setAttribute("OperationMode", operMode);
			}

			String remStat = (String) getValue(mbeanSC, name, "RemovalStatus");
			if (remStat != null) {
				rootNode.setAttribute("RemovalStatus", remStat);
			}

			String drainProg = (String) getValue(mbeanSC, name, "DrainProgress");
			if (drainProg != null) {
				rootNode.setAttribute("DrainProgress", drainProg);
			}

			List keySpaces = (List) getValue(mbeanSC, name, "Keyspaces");
			if (keySpaces != null) {
				rootNode.setAttribute("KeySpaces", keySpaces.toString());
			}

			List leavingNodes = (List) getValue(mbeanSC, name, "LeavingNodes");
			if (leavingNodes != null) {
				rootNode.setAttribute("LeavingNodes", leavingNodes.toString());
			}

			List movingNodes = (List) getValue(mbeanSC, name, "MovingNodes");
			if (movingNodes != null) {
				rootNode.setAttribute("MovingNodes", movingNodes.toString());
			}


			List joiningNodes = (List) getValue(mbeanSC, name, "JoiningNodes");
			if (joiningNodes != null) {
				rootNode.setAttribute("JoiningNodes", joiningNodes.toString());
			}

			List liveNodes = (List) getValue(mbeanSC, name, "LiveNodes");
			if (liveNodes != null) {
				rootNode.setAttribute("LiveNodes", liveNodes.toString());
				// nodeList keeps the live peers other than this node; it is used to pick rows for
				// the ClusterNodeDetails table below. If LiveNodes cannot be read, nodeList keeps
				// whatever it held before.
				nodeList = new ArrayList(liveNodes);
				if(thisNode != null) {
					nodeList.remove(thisNode);
				}
			}

			List unreachableNodes = (List) getValue(mbeanSC, name, "UnreachableNodes");
			if (unreachableNodes != null) {
				rootNode.setAttribute("UnreachableNodes", unreachableNodes.toString());
			}
			
			Map loadMap = (Map) getValue(mbeanSC, name, "LoadMap");
			
			ObjectName failureDetectorName = new ObjectName("org.apache.cassandra.net:type=FailureDetector");
			// SimpleStates of the FailureDetector maps node names to state strings. It gives the
			// third column of the table below.
			Map stateMap = (Map) getValue(mbeanSC, failureDetectorName,"SimpleStates");
			
			// The cluster table is built only when both the load map and the state map were read.
			if(loadMap != null && stateMap != null){
				Element tabularNode = doc.createElement("TABULAR"); // NO I18N
				tabularNode.setAttribute("tableName", "ClusterNodeDetails"); // NO I18N
				rootNode.appendChild(tabularNode);
				// Header row. Each data row below adds name, load and state in this same order.
				Element row = doc.createElement("Row"); // NO I18N
				addRowElement(row,"ClusterNodeName");
				addRowElement(row, "ClusterNodeLoad");
				addRowElement(row, "ClusterNodeState");
				tabularNode.appendChild(row);
				
				Set s = loadMap.keySet();
				Iterator it = s.iterator();
				while(it.hasNext()){
					String k = (String) it.next();
					String v = (String) loadMap.get(k);
					// Only this node and its live peers get a row. Nodes that appear in loadMap
					// but are not live are skipped.
					if(nodeList.contains(k) || thisNode.equals(k)){
						Element row1 = doc.createElement("Row"); // NO I18N
						addRowElement(row1,k);
						addRowElement(row1, v);
						Set s1 = stateMap.keySet();
						Iterator it1 = s1.iterator();
						while(it1.hasNext()){
							String k1 = (String)it1.next();
							String v1 = (String)stateMap.get(k1);
							if(k1.equals(k) || k1.endsWith("/" + k)){
								addRowElement(row1, v1);
								break;
							}
						}
						tabularNode.appendChild(row1);
					}
				}
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}
	
	
	/**
	 * Instance overload that creates the Value element and its text through the field doc, so the
	 * document must already exist.
	 */
	private void addRowElement(Element row, String text) {
		Element value = doc.createElement("Value"); // No I18N
		org.w3c.dom.Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	
	/* Populate Storage proxy parameters */

	private void populateStorageProxy() {

		try {
			javax.management.ObjectName name = new javax.management.ObjectName("org.apache.cassandra.db:type=StorageProxy");
			java.lang.Boolean hhoff = (Boolean) getValue(mbeanSC, name, "HintedHandoffEnabled");
			if (hhoff != null) {
				rootNode.setAttribute("HintedHandoffEnabled", hhoff.toString());
			}

			java.lang.Long rpcTimeout = (Long) getValue(mbeanSC, name, "RpcTimeout");
			if (rpcTimeout != null) {
				rootNode.setAttribute("RpcTimeout", ""+rpcTimeout.intValue());
			}

			java.lang.Integer maxHintWindow = (Integer) getValue(mbeanSC, name, "MaxHintWindow");
			if (maxHintWindow != null) {
				rootNode.setAttribute("MaxHintWindow", ""+maxHintWindow.intValue());
			}

			java.lang.Integer maxHintsInProg = (Integer) getValue(mbeanSC, name, "MaxHintsInProgress");
			if (maxHintsInProg != null) {
				rootNode.setAttribute("MaxHintsInProgress", ""+maxHintsInProg.intValue());
			}

			// Raw counters are stored here; per-second rates are derived in doDataConversion
			java.lang.Long rangeOper = (Long) getValue(mbeanSC, name, "RangeOperations");
			if (rangeOper != null) {
				rootNode.setAttribute("RangeOperationsRaw", ""+rangeOper.longValue());
				rootNode.setAttribute("RangeOperations", "0");
				rootNode.setAttribute("RangeDiff", "0");
			}

			java.lang.Long readOper = (Long) getValue(mbeanSC, name, "ReadOperations");
			if (readOper != null) {
				rootNode.setAttribute("ReadOperationsRaw", ""+readOper.longValue());
				rootNode.setAttribute("ReadOperations", "0");
				rootNode.setAttribute("ReadDiff", "0");
			}

			java.lang.Long writeOper = (Long) getValue(mbeanSC, name, "WriteOperations");
			if (writeOper != null) {
				rootNode.setAttribute("WriteOperationsRaw", ""+writeOper.longValue());
				rootNode.setAttribute("WriteOperations", "0");
				rootNode.setAttribute("WriteDiff", "0");
			}

			// The microsecond value is divided by 1000 and rounded: 2500.0 becomes 2.5.
			// AvgRangeLatency is seeded with "0" for doDataConversion to overwrite.
			java.lang.Double recentRangeLatency = (Double) getValue(mbeanSC, name, "RecentRangeLatencyMicros");
			if (recentRangeLatency != null) {
				try{
					double recentRange = recentRangeLatency.doubleValue();
					double recentRangeInSec = recentRange / 1000;
					recentRangeInSec = Double.valueOf(twoDForm.format(recentRangeInSec));
					rootNode.setAttribute("RecentRangeLatency", ""+recentRangeInSec);
					rootNode.setAttribute("AvgRangeLatency", "0");
				}catch(Exception exep){
					EUMLog.log(exep.getMessage());
				}
			}

			java.lang.Double recentReadLatency = (Double) getValue(mbeanSC, name, "RecentReadLatencyMicros");
			if (recentReadLatency != null) {
				try{
					double recentRead = recentReadLatency.doubleValue();
					double recentReadInSec = recentRead / 1000;
					recentReadInSec = Double.valueOf(twoDForm.format(recentReadInSec));
					rootNode.setAttribute("RecentReadLatency", ""+recentReadInSec);
					rootNode.setAttribute("AvgReadLatency", "0");
				}catch(Exception exep){
					EUMLog.log(exep.getMessage());
				}
			}

			java.lang.Double recentWriteLatency = (Double) getValue(mbeanSC, name, "RecentWriteLatencyMicros");
			if (recentWriteLatency != null) {
				try{
					double recentWrite = recentWriteLatency.doubleValue();
					double recentWriteInSec = recentWrite / 1000;
					recentWriteInSec = Double.valueOf(twoDForm.format(recentWriteInSec));
					rootNode.setAttribute("RecentWriteLatency", ""+recentWriteInSec);
					rootNode.setAttribute("AvgWriteLatency", "0");
				}catch(Exception exep){
					EUMLog.log(exep.getMessage());
				}
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	
	/* Populate Message Service parameters */

	private void populateMsgService() {

		// Command and response pending tasks

		try {
			javax.management.ObjectName name = new javax.management.ObjectName("org.apache.cassandra.net:type=MessagingService");

			// Both maps hold pending task counts keyed by peer. Each is reduced to one total
			// below.
			java.util.Map cmdPendingMap = (Map) getValue(mbeanSC, name, "CommandPendingTasks");
			java.util.Map rspPendingMap = (Map) getValue(mbeanSC, name, "ResponsePendingTasks");
			

			if (cmdPendingMap != null) {
				long val = 0;
				Set keys = cmdPendingMap.keySet();
				Iterator itt = keys.iterator();
				// Adds up every entry: counts of 3 and 2 give Commands_PendingTasks 5.
				while (itt.hasNext()) {
					String k = (String) itt.next();
					Integer v = (Integer) cmdPendingMap.get(k);
					val += v.longValue();
				}
				rootNode.setAttribute("Commands_PendingTasks", ""+val);
			} else {
				// "-" marks that the map could not be read, as opposed to zero pending tasks.
				rootNode.setAttribute("Commands_PendingTasks", "-");
			}

			if (rspPendingMap != null) {
				long val = 0;
				Set keys = rspPendingMap.keySet();
				Iterator itt = keys.iterator();
				while (itt.hasNext()) {
					String k = (String) itt.next();
					Integer v = (Integer) rspPendingMap.get(k);
					val += v.longValue();
				}
				rootNode.setAttribute("Responses_PendingTasks", ""+val);
			} else {
				rootNode.setAttribute("Responses_PendingTasks", "-");
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}

		// Dropped and Recent dropped messages
		try {
			javax.management.ObjectName name = new javax.management.ObjectName("org.apache.cassandra.net:type=MessagingService");

			java.util.Map dropMsgMap = (Map) getValue(mbeanSC, name, "DroppedMessages");
			java.util.Map recentDropMsgMap = (Map) getValue(mbeanSC, name, "RecentlyDroppedMessages");
			
			// An unreadable map is replaced by "-" placeholders for the six message types used in
			// the table, so the rows below still have values.
			if(dropMsgMap == null){
				dropMsgMap = new HashMap();
				dropMsgMap.put("READ_REPAIR", "-");
				dropMsgMap.put("RANGE_SLICE", "-");
				dropMsgMap.put("REQUEST_RESPONSE", "-");
				dropMsgMap.put("MUTATION", "-");
				dropMsgMap.put("BINARY", "-");
				dropMsgMap.put("READ", "-");
			}
			if(recentDropMsgMap == null){
				recentDropMsgMap = new HashMap();
				recentDropMsgMap.put("READ_REPAIR", "-");
				recentDropMsgMap.put("RANGE_SLICE", "-");
				recentDropMsgMap.put("REQUEST_RESPONSE", "-");
				recentDropMsgMap.put("MUTATION", "-");
				recentDropMsgMap.put("BINARY", "-");
				recentDropMsgMap.put("READ", "-");
			}
			
			// DroppedMsgsState always has these six fixed rows, whatever other message types the
			// maps contain.
			Element tabularNode = doc.createElement("TABULAR"); // NO I18N
			tabularNode.setAttribute("tableName", "DroppedMsgsState"); // NO I18N
			rootNode.appendChild(tabularNode);
			
			Element row = doc.createElement("Row"); // NO I18N
			addRowElement(row,"MessageType");
			addRowElement(row, "Dropped");
			addRowElement(row, "RecentlyDropped");
			tabularNode.appendChild(row);
			
			Element row1 = doc.createElement("Row"); // NO I18N
			addRowElement(row1,"READ_REPAIR");
			// String concatenation turns a type absent from a returned map into the text "null".
			addRowElement(row1, ""+dropMsgMap.get("READ_REPAIR"));
			addRowElement(row1, ""+recentDropMsgMap.get("READ_REPAIR"));
			tabularNode.appendChild(row1);
			
			Element row2 = doc.createElement("Row"); // NO I18N
			addRowElement(row2,"RANGE_SLICE");
			addRowElement(row2, ""+dropMsgMap.get("RANGE_SLICE"));
			addRowElement(row2, ""+recentDropMsgMap.get("RANGE_SLICE"));
			tabularNode.appendChild(row2);
			
			Element row3 = doc.createElement("Row"); // NO I18N
			addRowElement(row3,"REQUEST_RESPONSE");
			addRowElement(row3, ""+dropMsgMap.get("REQUEST_RESPONSE"));
			addRowElement(row3, ""+recentDropMsgMap.get("REQUEST_RESPONSE"));
			tabularNode.appendChild(row3);
			
			Element row4 = doc.createElement("Row"); // NO I18N
			addRowElement(row4,"MUTATION");
			addRowElement(row4, ""+dropMsgMap.get("MUTATION"));
			addRowElement(row4, ""+recentDropMsgMap.get("MUTATION"));
			tabularNode.appendChild(row4);
			
			Element row5 = doc.createElement("Row"); // NO I18N
			addRowElement(row5,"BINARY");
			addRowElement(row5, ""+dropMsgMap.get("BINARY"));
			addRowElement(row5, ""+recentDropMsgMap.get("BINARY"));
			tabularNode.appendChild(row5);
			
			Element row6 = doc.createElement("Row"); // NO I18N
			addRowElement(row6,"READ");
			addRowElement(row6, ""+dropMsgMap.get("READ"));
			addRowElement(row6, ""+recentDropMsgMap.get("READ"));
			tabularNode.appendChild(row6);
			
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}

	}

	
	/* Populate Thread counters */

	private void populateStageCounters(HashMap previous_value, HashMap oldData) {
		
		try {

			// populateCounters always returns a map with all five keys: a value read from the
			// MBean, or "-".
			HashMap mutationMap = populateCounters("org.apache.cassandra.request:type=MutationStage");
			
			HashMap readRepairMap = populateCounters("org.apache.cassandra.request:type=ReadRepairStage");
	      
	        HashMap readMap = populateCounters("org.apache.cassandra.request:type=ReadStage");
	        
			HashMap replicateMap = populateCounters("org.apache.cassandra.request:type=ReplicateOnWriteStage");
			
			HashMap reqRespMap = populateCounters("org.apache.cassandra.request:type=RequestResponseStage");
			
			HashMap antiEntropyMap = populateCounters("org.apache.cassandra.internal:type=AntiEntropyStage");
			
			HashMap flushWriterMap = populateCounters("org.apache.cassandra.internal:type=FlushWriter");
			
			HashMap gossipMap = populateCounters("org.apache.cassandra.internal:type=GossipStage");
			
			HashMap hhoffMap = populateCounters("org.apache.cassandra.internal:type=HintedHandoff");
			
			HashMap intRespMap = populateCounters("org.apache.cassandra.internal:type=InternalResponseStage");
			
			HashMap mtpfMap = populateCounters("org.apache.cassandra.internal:type=MemtablePostFlusher");
			
			HashMap migrationMap = populateCounters("org.apache.cassandra.internal:type=MigrationStage");
			
			HashMap miscMap = populateCounters("org.apache.cassandra.internal:type=MiscStage");

			Element tabularNode = doc.createElement("TABULAR"); // NO I18N
			tabularNode.setAttribute("tableName", "ThreadPoolStats"); // NO I18N
			rootNode.appendChild(tabularNode);
			
			// Header row. Each pool row below follows the same order: name, completed per second,
			// active, pending, literal "0", currently blocked, total blocked.
			Element row = doc.createElement("Row"); // NO I18N
			
			addRowElement(row, "PoolName");
			addRowElement(row,"CompletedRaw");
			addRowElement(row,"Active");
			addRowElement(row,"Pending");
			addRowElement(row,"Completed");
			addRowElement(row,"Blocked");
			addRowElement(row,"AllTimeBlocked");
			
			tabularNode.appendChild(row);

			Element row1 = doc.createElement("Row"); // NO I18N
			
			// Per-pool pattern: parse the raw completed count, turn it into a per-second rate
			// against oldData, then save the raw count under a fixed key for the next run.
			long completed = Long.parseLong("" + mutationMap.get("CompletedTasks"));
			long completedPerSec = getCompletedPerSec(oldData, "mutationCompleted", completed);
			// This key must equal the key passed to getCompletedPerSec, since the next run looks
			// up the saved count by that name.
			previous_value.put("mutationCompleted", completed);
			
			
			addRowElement(row1, "MutationStage");
			
			addRowElement(row1,""+completedPerSec);
			addRowElement(row1, ""+mutationMap.get("ActiveCount"));
			addRowElement(row1, ""+mutationMap.get("PendingTasks"));
			// The fifth column is always the literal "0".
			addRowElement(row1, "0");
			addRowElement(row1, ""+mutationMap.get("CurrentlyBlockedTasks"));
			addRowElement(row1, ""+mutationMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row1);
			
			
			Element row2 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + readRepairMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "readRepairCompleted", completed);
			previous_value.put("readRepairCompleted", completed);
			
			addRowElement(row2, "ReadRepairStage");
			
			addRowElement(row2,""+completedPerSec);
			addRowElement(row2, ""+readRepairMap.get("ActiveCount"));
			addRowElement(row2, ""+readRepairMap.get("PendingTasks"));
			addRowElement(row2, "0");
			addRowElement(row2, ""+readRepairMap.get("CurrentlyBlockedTasks"));
			addRowElement(row2, ""+readRepairMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row2);
			
			Element row3 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + readMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "readCompleted", completed);
			previous_value.put("readCompleted", completed);
			
			addRowElement(row3, "ReadStage");
			
			addRowElement(row3,""+completedPerSec);
			addRowElement(row3, ""+readMap.get("ActiveCount"));
			addRowElement(row3, ""+readMap.get("PendingTasks"));
			addRowElement(row3, "0");
			addRowElement(row3, ""+readMap.get("CurrentlyBlockedTasks"));
			addRowElement(row3, ""+readMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row3);
			
			
			Element row4 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + replicateMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "replicateCompleted", completed);
			previous_value.put("replicateCompleted", completed);
			
			addRowElement(row4, "ReplicateOnWriteStage");
			
			addRowElement(row4,""+completedPerSec);
			addRowElement(row4, ""+replicateMap.get("ActiveCount"));
			addRowElement(row4, ""+replicateMap.get("PendingTasks"));
			addRowElement(row4, "0");
			addRowElement(row4, ""+replicateMap.get("CurrentlyBlockedTasks"));
			addRowElement(row4, ""+replicateMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row4);
			
			Element row5 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + reqRespMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "requestResponseCompleted", completed);
			previous_value.put("requestResponseCompleted", completed);
			
			addRowElement(row5, "RequestResponseStage");
			
			addRowElement(row5,""+completedPerSec);
			addRowElement(row5, ""+reqRespMap.get("ActiveCount"));
			addRowElement(row5, ""+reqRespMap.get("PendingTasks"));
			addRowElement(row5, "0");
			addRowElement(row5, ""+reqRespMap.get("CurrentlyBlockedTasks"));
			addRowElement(row5, ""+reqRespMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row5);
			
			Element row6 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + antiEntropyMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "antiEntropyCompleted", completed);
			previous_value.put("antiEntropyCompleted", completed);
			
			addRowElement(row6, "AntiEntropyStage");
			
			addRowElement(row6,""+completedPerSec);
			addRowElement(row6, ""+antiEntropyMap.get("ActiveCount"));
			addRowElement(row6, ""+antiEntropyMap.get("PendingTasks"));
			addRowElement(row6, "0");
			addRowElement(row6, ""+antiEntropyMap.get("CurrentlyBlockedTasks"));
			addRowElement(row6, ""+antiEntropyMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row6);
			
			Element row7 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + flushWriterMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "flushWriterCompleted", completed);
			previous_value.put("flushWriterCompleted", completed);
			
			addRowElement(row7, "FlushWriter");
			
			addRowElement(row7,""+completedPerSec);
			addRowElement(row7, ""+flushWriterMap.get("ActiveCount"));
			addRowElement(row7, ""+flushWriterMap.get("PendingTasks"));
			addRowElement(row7, "0");
			addRowElement(row7, ""+flushWriterMap.get("CurrentlyBlockedTasks"));
			addRowElement(row7, ""+flushWriterMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row7);
			
			Element row8 = doc.createElement("Row"); // NO I18N
			completed = Long.parseLong("" + gossipMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "gossipCompleted", completed);
			previous_value.put("gossipCompleted", completed);
			
			addRowElement(row8, "GossipStage");
			
			addRowElement(row8,""+completedPerSec);
			addRowElement(row8, ""+gossipMap.get("ActiveCount"));
			addRowElement(row8, ""+gossipMap.get("PendingTasks"));
			addRowElement(row8, "0");
			addRowElement(row8, ""+gossipMap.get("CurrentlyBlockedTasks"));
			addRowElement(row8, ""+gossipMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row8);
			
			
			Element row9 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + hhoffMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "hintedHandoffCompleted", completed);
			previous_value.put("hintedHandoffCompleted", completed);
			
			addRowElement(row9, "HintedHandoff");
			
			addRowElement(row9,""+completedPerSec);
			addRowElement(row9, ""+hhoffMap.get("ActiveCount"));
			addRowElement(row9, ""+hhoffMap.get("PendingTasks"));
			addRowElement(row9, "0");
			addRowElement(row9, ""+hhoffMap.get("CurrentlyBlockedTasks"));
			addRowElement(row9, ""+hhoffMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row9);
			
			Element row10 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + intRespMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "internalResponseCompleted", completed);
			previous_value.put("internalResponseCompleted", completed);
			
			addRowElement(row10, "InternalResponseStage");
			
			addRowElement(row10,""+completedPerSec);
			addRowElement(row10, ""+intRespMap.get("ActiveCount"));
			addRowElement(row10, ""+intRespMap.get("PendingTasks"));
			addRowElement(row10, "0");
			addRowElement(row10, ""+intRespMap.get("CurrentlyBlockedTasks"));
			addRowElement(row10, ""+intRespMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row10);
			
			
			Element row11 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + mtpfMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "memtablePostFlusherCompleted", completed);
			previous_value.put("memtablePostFlusherCompleted", completed);
			
			addRowElement(row11, "MemtablePostFlusher");
			
			addRowElement(row11,""+completedPerSec);
			addRowElement(row11, ""+mtpfMap.get("ActiveCount"));
			addRowElement(row11, ""+mtpfMap.get("PendingTasks"));
			addRowElement(row11, "0");
			addRowElement(row11, ""+mtpfMap.get("CurrentlyBlockedTasks"));
			addRowElement(row11, ""+mtpfMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row11);
			
			
			Element row12 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + migrationMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "migrationCompleted", completed);
			previous_value.put("migrationCompleted", completed);
			
			addRowElement(row12, "MigrationStage");
			
			addRowElement(row12,""+completedPerSec);
			addRowElement(row12, ""+migrationMap.get("ActiveCount"));
			addRowElement(row12, ""+migrationMap.get("PendingTasks"));
			addRowElement(row12, "0");
			addRowElement(row12, ""+migrationMap.get("CurrentlyBlockedTasks"));
			addRowElement(row12, ""+migrationMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row12);
			
			Element row13 = doc.createElement("Row"); // NO I18N
			
			completed = Long.parseLong("" + miscMap.get("CompletedTasks"));
			completedPerSec = getCompletedPerSec(oldData, "miscStageCompleted", completed);
			previous_value.put("miscStageCompleted", completed);
			
			addRowElement(row13, "MiscStage");
			
			addRowElement(row13,""+completedPerSec);
			addRowElement(row13, ""+miscMap.get("ActiveCount"));
			addRowElement(row13, ""+miscMap.get("PendingTasks"));
			addRowElement(row13, "0");
			addRowElement(row13, ""+miscMap.get("CurrentlyBlockedTasks"));
			addRowElement(row13, ""+miscMap.get("TotalBlockedTasks"));
			
			tabularNode.appendChild(row13);
			
			
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}
	
	
	/**
	 * Completed tasks per second since the previous run. For example, 5000 now and 3800 before,
	 * with 60 seconds elapsed, give 20. It returns 0 when there is no previous value for the key,
	 * and -1 when the difference is negative.
	 */
	private long getCompletedPerSec(HashMap oldData, String key, long currentValue) {
		long completedPerSec = 0;
		try {
			if (oldData!=null && oldData.get(key)!=null) {
				long diff = Util.getDiffLongValue(currentValue,Long.parseLong("" + oldData.get(key)));
				// Less than 1000 ms between runs gives elapsedSec 0. The division then throws
				// ArithmeticException, the catch prints it, and the method returns 0.
				long elapsedSec = (this.collectionTime - (Long) oldData.get("prevCollectionTime")) / 1000;
				completedPerSec = diff < 0 ? -1 : diff / elapsedSec;
			}
		} catch (Exception e) {				
				e.printStackTrace();
		}
		return completedPerSec;
	}

	private HashMap populateCounters(String oname) {

		// The placeholders guarantee every key exists. A value that cannot be read stays "-".
		HashMap cMap = new HashMap();
		cMap.put("ActiveCount", "-");
		cMap.put("PendingTasks", "-");
		cMap.put("CompletedTasks", "-");
		cMap.put("CurrentlyBlockedTasks", "-");
		cMap.put("TotalBlockedTasks", "-");

		try {
			javax.management.ObjectName name = new javax.management.ObjectName(oname);

			java.lang.Integer ac = (Integer) getValue(mbeanSC, name, "ActiveCount");
			if (ac != null) {
				// Integer counts are widened to long, so all values in the map are Long or the "-"
				// string.
				cMap.put("ActiveCount", ac.longValue());
			}

			java.lang.Long pt = (Long) getValue(mbeanSC, name, "PendingTasks");
			if (pt != null) {
				cMap.put("PendingTasks", pt.longValue());
			}

			java.lang.Long ct = (Long) getValue(mbeanSC, name, "CompletedTasks");
			if (ct != null) {
				cMap.put("CompletedTasks", ct.longValue());
			}

			java.lang.Integer cbt = (Integer) getValue(mbeanSC, name, "CurrentlyBlockedTasks");
			if (cbt != null) {
				cMap.put("CurrentlyBlockedTasks", cbt.longValue());
			}

			java.lang.Integer tbt = (Integer) getValue(mbeanSC, name, "TotalBlockedTasks");
			if (tbt != null) {
				cMap.put("TotalBlockedTasks", tbt.longValue());
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}

		return cMap;
	}

	/* Populate Snitch parameters */

	private void populateEndpointSnitchInfo() {

		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=EndpointSnitchInfo");
			// getRack and getDatacenter are operations, not attributes. They are invoked with the
			// configured hostname and a single String signature.
			Object ret = mbeanSC.invoke(name, "getRack", new Object[] { host }, new String[] { java.lang.String.class.getName() });
			if (ret != null) {
				rootNode.setAttribute("RackName", ret.toString());
			}

			Object ret1 = mbeanSC.invoke(name, "getDatacenter", new Object[] { host }, new String[] { java.lang.String.class.getName() });
			if (ret1 != null) {
				rootNode.setAttribute("DataCenterName", ret1.toString());
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate Commit log parameters */

	private void populateCommitlog() {
		// Pending Tasks for Commit Log
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=Commitlog");
			java.lang.Long pending = (Long) getValue(mbeanSC, name, "PendingTasks");
			if (pending != null) {
				rootNode.setAttribute("Commitlog_PendingTasks", ""+pending.longValue());
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}

	}

	/* Populate Compaction parameters */

	private void populateCompaction() {
		// Pending Tasks For Compaction
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=CompactionManager");
			java.lang.Integer pending = (Integer) getValue(mbeanSC, name, "PendingTasks");
			if (pending != null) {
				rootNode.setAttribute("Compaction_PendingTasks", ""+pending.longValue());
			}
		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate compaction thresholds, compaction strategy and cache save settings */

	private void populateConfigFromColumnFamilies() {
		// Min Compaction Threshold
		try {
			// Compaction thresholds and strategy come from this one fixed table MBean and are sent
			// as node-level attributes.
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=ColumnFamilies,keyspace=system,columnfamily=schema_columnfamilies");

			java.lang.Integer minCompThreshold = (Integer) getValue(mbeanSC, name, "MinimumCompactionThreshold");
			if (minCompThreshold != null) {
				rootNode.setAttribute("MinCompactionThreshold", ""+minCompThreshold.longValue());
			}

			java.lang.Integer maxCompThreshold = (Integer) getValue(mbeanSC, name, "MaximumCompactionThreshold");
			if (maxCompThreshold != null) {
				rootNode.setAttribute("MaxCompactionThreshold", ""+maxCompThreshold.longValue());
			}

			String compStratClass = (String) getValue(mbeanSC, name, "CompactionStrategyClass");
			if (compStratClass != null) {
				rootNode.setAttribute("CompactionStrategyClass", compStratClass);
			}

			// Cache save periods and the row cache key count come from the separate Caches MBean.
			name = new ObjectName("org.apache.cassandra.db:type=Caches");
			java.lang.Integer keyCacheSavePeriod = (Integer) getValue(mbeanSC, name, "KeyCacheSavePeriodInSeconds");
			if (keyCacheSavePeriod != null) {
				rootNode.setAttribute("KeyCacheSavePeriod", ""+keyCacheSavePeriod.longValue());
			}

			java.lang.Integer rowCacheSavePeriod = (Integer) getValue(mbeanSC, name, "RowCacheSavePeriodInSeconds");
			if (rowCacheSavePeriod != null) {
				rootNode.setAttribute("RowCacheSavePeriod", ""+rowCacheSavePeriod.longValue());
			}

			java.lang.Integer rowCacheKeysToSave = (Integer) getValue(mbeanSC, name, "RowCacheKeysToSave");
			if (rowCacheKeysToSave != null) {
				rootNode.setAttribute("RowCacheKeysToSave", ""+rowCacheKeysToSave.longValue());
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate Subsnitch parameters */

	private void populateDynamicEndpointSnitch() {
		try {
			// The wildcard pattern is resolved to a concrete MBean name first, because
			// getAttribute needs a name without wildcards.
			ObjectName name = new ObjectName("org.apache.cassandra.db:type=DynamicEndpointSnitch,*");
			ObjectName instance = getInstanceValue(mbeanSC, name);

			// Read from the resolved instance. If resolution failed, getValue returns null and the
			// attribute is left out.
			java.lang.Double badnessThresh = (Double) getValue(mbeanSC, instance, "BadnessThreshold");
			if (badnessThresh != null) {
				double bTh = badnessThresh.doubleValue();
				bTh = Double.valueOf(twoDForm.format(bTh));
				rootNode.setAttribute("EndpointSnitch_BadnessThreshold", ""+bTh);
			}

			java.lang.Integer ri = (Integer) getValue(mbeanSC, instance, "ResetInterval");
			if (ri != null) {
				rootNode.setAttribute("EndpointSnitch_ResetInterval", ""+ri.longValue());
			}

			java.lang.Integer ui = (Integer) getValue(mbeanSC, instance, "UpdateInterval");
			if (ui != null) {
				rootNode.setAttribute("EndpointSnitch_UpdateInterval", ""+ui.longValue());
			}

			String className = (String) getValue(mbeanSC, instance, "SubsnitchClassName");
			if (className != null) {
				rootNode.setAttribute("EndpointSnitch_ClassName", className);
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}

	}

	/* Populate Bloom filter parameters */

	private void populateBloomFilter() {
		// Bloom Filter - False Positive
		try {
			// Three ColumnFamily metrics read through their Value attribute: false positive count,
			// false ratio and disk space used.
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterFalsePositives");
			java.lang.Long fp = (Long) getValue(mbeanSC, name, "Value");
			if (fp != null) {
				rootNode.setAttribute("BloomFilterFalsePositive", ""+fp.longValue());
			}

			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterFalseRatio");
			java.lang.Double r = (Double) getValue(mbeanSC, name, "Value");
			if (r != null) {
				rootNode.setAttribute("BloomFilterFalseRatio", ""+r.doubleValue());
			}

			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=BloomFilterDiskSpaceUsed");
			fp = (Long) getValue(mbeanSC, name, "Value");
			if (fp != null) {
				rootNode.setAttribute("BloomFilterDiskSpaceUsed", ""+fp.longValue());
			}

		} catch (Exception e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate memtable parameters */

	private void populateMemInfo() {

		try {
			// Memtable gauges read through their Value attribute. Null results are left out.
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableColumnsCount");
			java.lang.Long val = (Long) getValue(mbeanSC, name, "Value");
			if (val != null) {
				rootNode.setAttribute("MemtableColumnsCount", ""+val);
			}

			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableDataSize");
			val = (Long) getValue(mbeanSC, name, "Value");
			if (val != null) {
				rootNode.setAttribute("MemtableDataSize", ""+val);
			}

			name = new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,name=MemtableSwitchCount");
			val = (Long) getValue(mbeanSC, name, "Value");
			if (val != null) {
				rootNode.setAttribute("MemtableSwitchCount", ""+val);
			}
		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}
	}

	/* Populate client details like native or thrift clients */

	private void populateClientDetails() {

		try {
			ObjectName name = new ObjectName("org.apache.cassandra.metrics:type=Client,name=connectedNativeClients");
			java.lang.Integer val = (Integer) getValue(mbeanSC, name, "Value");
			// Unlike the methods above, the attribute is written even when getValue returns null,
			// as the text "null".
			rootNode.setAttribute("NativeClients", ""+val);

			name = new ObjectName("org.apache.cassandra.metrics:type=Client,name=connectedThriftClients");
			val = (Integer) getValue(mbeanSC, name, "Value");
			rootNode.setAttribute("ThriftClients", ""+val);
		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}

	}

	/* Populate Timeout counters */

	private void populateTimeoutDetails() {
		try {
			ObjectName name = new ObjectName("org.apache.cassandra.net:type=MessagingService");
			// Each raw timeout total is written as it is, and its Recent* partner is seeded with
			// "0" for doDataConversion to replace with the difference.
			java.lang.Long value = (Long) getValue(mbeanSC, name, "TotalTimeouts");
			rootNode.setAttribute("TotalTimeouts", ""+value);
			rootNode.setAttribute("RecentTotalTimeouts", "0");

			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Timeouts");
			value = (Long) getValue(mbeanSC, name, "Count");
			rootNode.setAttribute("ReadTimeout", ""+value);
			rootNode.setAttribute("RecentReadTimeout", "0");

			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Timeouts");
			value = (Long) getValue(mbeanSC, name, "Count");
			rootNode.setAttribute("WriteTimeout", ""+value);
			rootNode.setAttribute("RecentWriteTimeout", "0");

			name = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=Timeouts");
			value = (Long) getValue(mbeanSC, name, "Count");
			rootNode.setAttribute("RangeTimeout", ""+value);
			rootNode.setAttribute("RecentRangeTimeout", "0");

		} catch (MalformedObjectNameException e) {
			EUMLog.log(e.getMessage());
		} catch (NullPointerException e) {
			EUMLog.log(e.getMessage());
		}
	}

	private String getReponseInXml(Hashtable props) {

		StringWriter sw = new StringWriter();

		try {

			
			// In probe mode, Util.formatTabularData is applied to the document before
			// serialisation. The check reads the "agent.probe" system property, ignoring case.
			String isProbe = System.getProperty("agent.probe");
			if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
				Util.formatTabularData(doc, props);
			}

			// The transformer comes from SecurityUtil.createTransformerFactory and serialises the
			// DOM with indentation.
			TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
			Transformer transformer = factory.newTransformer();
			
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);

			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, whatever was written to the StringWriter so far is returned, possibly an
			// empty string.
			return sw.toString();
		}

	}

	private HashMap<String, String> getReponseInMap(Hashtable props)
	{
		

		// The same instance map is returned on every call, with "xmlResponse" replaced each time.
		cassandraMap.put("xmlResponse", getReponseInXml(props));
		return cassandraMap;
	}

	/**
	 * Copies mid, locid, ct and mt onto the root and derives the public availability and
	 * responseTime from getConnection's script_* attributes. Values must be Strings; otherwise the
	 * cast throws and the remaining steps are skipped after the stack trace is printed.
	 */
	private void setProperties(Hashtable props) {

		try {

			if (props.containsKey("mid")) {
				rootNode.setAttribute("mid", (String) props.get("mid"));
			}

			if (props.containsKey("locid")) {
				rootNode.setAttribute("locid", (String) props.get("locid"));
			}

			if (props.containsKey("ct")) {
				rootNode.setAttribute("ct", (String) props.get("ct"));
			}

			if (props.containsKey("mt")) {
				rootNode.setAttribute("mt", (String) props.get("mt"));
			}

			if (rootNode.hasAttribute("script_availability")) {
				// Inverts the internal flag: script_availability "1" (failure) gives availability
				// "0", and any other value gives "1".
				rootNode.setAttribute("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");
			}

			if (rootNode.hasAttribute("script_responsetime")) {
				rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copying as the overload above, but into discover's result map. It also carries the
	 * error message and code that getConnection left on rootNode.
	 */
	private void setProperties(Hashtable props, HashMap returnprops) {

		try {

			if (props.containsKey("mid")) {
				returnprops.put("mid", (String) props.get("mid"));
			}

			if (props.containsKey("locid")) {
				returnprops.put("locid", (String) props.get("locid"));
			}

			if (props.containsKey("ct")) {
				returnprops.put("ct", (String) props.get("ct"));
			}

			if (props.containsKey("mt")) {
				returnprops.put("mt", (String) props.get("mt"));
			}

			if (rootNode.hasAttribute("script_availability")) {
				returnprops.put("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");
			}

			if (rootNode.hasAttribute("custom_dc_error_message")) {
				returnprops.put("custom_dc_error_message", rootNode.getAttribute("custom_dc_error_message"));
			}
			if (rootNode.hasAttribute("error_code")) {
				returnprops.put("error_code", rootNode.getAttribute("error_code"));
			}
			// Marks the map as a discovery result whatever the outcome of the connection.
			returnprops.put("discovery", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/******************************************************************* COllect Metrics data ************************************************************************************************/
	public void populatemetrics_CQLdetails() {
		// CQL metrics: gauges go through getValue, which reads "Value", and counters through
		// getCount, which reads "Count". One failure does not stop the next, because both helpers
		// catch their own errors.
		try {
			ObjectName PreparedStatementsCount = new ObjectName("org.apache.cassandra.metrics:type=CQL,name=PreparedStatementsCount");
			getValue(PreparedStatementsCount, "CQL_PreparedStatementsCount");
			ObjectName PreparedStatementsRatio = new ObjectName("org.apache.cassandra.metrics:type=CQL,name=PreparedStatementsRatio");
			getValue(PreparedStatementsRatio, "CQL_PreparedStatementsRatio");
			ObjectName PreparedStatementsEvicted = new ObjectName("org.apache.cassandra.metrics:type=CQL,name=PreparedStatementsEvicted");
			getCount(PreparedStatementsEvicted, "CQL_PreparedStatementsEvicted");
			ObjectName PreparedStatementsExecuted = new ObjectName("org.apache.cassandra.metrics:type=CQL,name=PreparedStatementsExecuted");
			getCount(PreparedStatementsExecuted, "CQL_PreparedStatementsExecuted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void populatemetrics_cachedetails() {
		try {
			// Each cache scope gives six attributes named scope_metric. Capacity, Entries, HitRate
			// and Size are read as Value, and Hits and Requests as Count.
			ObjectName CounterCacheCapacity = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Capacity");
			getValue(CounterCacheCapacity, "CounterCache_Capacity");
			ObjectName CounterCacheEntries = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Entries");
			getValue(CounterCacheEntries, "CounterCache_Entries");
			ObjectName CounterCacheHitRate = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=HitRate");
			getValue(CounterCacheHitRate, "CounterCache_HitRate");
			ObjectName CounterCacheHits = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Hits");
			getCount(CounterCacheHits, "CounterCache_Hits");
			ObjectName CounterCacheRequests = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Requests");
			getCount(CounterCacheRequests, "CounterCache_Requests");
			ObjectName CounterCacheSize = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=CounterCache,name=Size");
			getValue(CounterCacheSize, "CounterCache_Size");
		
			ObjectName KeyCacheCapacity = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Capacity");
			getValue(KeyCacheCapacity, "KeyCache_Capacity");
			ObjectName KeyCacheEntries = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Entries");
			getValue(KeyCacheEntries, "KeyCache_Entries");

			ObjectName KeyCacheHitRate = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=HitRate");
			getValue(KeyCacheHitRate, "KeyCache_HitRate");

			ObjectName KeyCacheHits = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Hits");
			getCount(KeyCacheHits, "KeyCache_Hits");

			ObjectName KeyCacheRequests = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Requests");
			getCount(KeyCacheRequests, "KeyCache_Requests");

			ObjectName KeyCacheSize = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=KeyCache,name=Size");
			getValue(KeyCacheSize, "KeyCache_Size");

			
			
			ObjectName RowCacheCapacity = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Capacity");
			getValue(RowCacheCapacity, "RowCache_Capacity");

			ObjectName RowCacheEntries = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Entries");
			getValue(RowCacheEntries, "RowCache_Entries");

			ObjectName RowCacheHitRate = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=HitRate");
			getValue(RowCacheHitRate, "RowCache_HitRate");

			ObjectName RowCacheHits = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Hits");
			getCount(RowCacheHits, "RowCache_Hits");

			ObjectName RowCacheRequests = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Requests");
			getCount(RowCacheRequests, "RowCache_Requests");

			ObjectName RowCacheSize = new ObjectName("org.apache.cassandra.metrics:type=Cache,scope=RowCache,name=Size");
			getValue(RowCacheSize, "RowCache_Size");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void populatemetrics_client_request_details() {
		try {
			// Client request metrics for the CAS, range slice, read and write scopes are all read
			// through their Count attribute and named scope_metric.
			ObjectName CASRead_ConditionNotMet = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=ConditionNotMet");
			getCount(CASRead_ConditionNotMet, "CASRead_ConditionNotMet");
			ObjectName CASRead_ContentionHistogram = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=ContentionHistogram");
			getCount(CASRead_ContentionHistogram, "CASRead_ContentionHistogram");
		
			ObjectName CASRead_Latency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=Latency");
			getCount(CASRead_Latency, "CASRead_Latency");

			ObjectName CASRead_Timeouts = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=Timeouts");
			getCount(CASRead_Timeouts, "CASRead_Timeouts");

			ObjectName CASRead_TotalLatency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=TotalLatency");
			getCount(CASRead_TotalLatency, "CASRead_TotalLatency");

			ObjectName CASRead_Unavailables = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=Unavailables");
			getCount(CASRead_Unavailables, "CASRead_Unavailables");

			ObjectName CASRead_UnfinishedCommit = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASRead,name=UnfinishedCommit");
			getCount(CASRead_UnfinishedCommit, "CASRead_UnfinishedCommit");

			ObjectName CASWrite_ConditionNotMet = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=ConditionNotMet");
			getCount(CASWrite_ConditionNotMet, "CASWrite_ConditionNotMet");

			ObjectName CASWrite_ContentionHistogram = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=ContentionHistogram");
			getCount(CASWrite_ContentionHistogram, "CASWrite_ContentionHistogram");

			ObjectName CASWrite_Latency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=Latency");
			getCount(CASWrite_Latency, "CASWrite_Latency");

			ObjectName CASWrite_Timeouts = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=Timeouts");
			getCount(CASWrite_Timeouts, "CASWrite_Timeouts");

			ObjectName CASWrite_TotalLatency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=TotalLatency");
			getCount(CASWrite_TotalLatency, "CASWrite_TotalLatency");

			ObjectName CASWrite_Unavailables = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=Unavailables");
			getCount(CASWrite_Unavailables, "CASWrite_Unavailables");

			ObjectName CASWrite_UnfinishedCommit = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=CASWrite,name=UnfinishedCommit");
			getCount(CASWrite_UnfinishedCommit, "CASWrite_UnfinishedCommit");

			ObjectName RangeSlice_Latency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=Latency");
			getCount(RangeSlice_Latency, "RangeSlice_Latency");

			ObjectName RangeSlice_Timeouts = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=Timeouts");
			getCount(RangeSlice_Timeouts, "RangeSlice_Timeouts");

			ObjectName RangeSlice_TotalLatency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=TotalLatency");
			getCount(RangeSlice_TotalLatency, "RangeSlice_TotalLatency");

			ObjectName RangeSlice_Unavailables = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=RangeSlice,name=Unavailables");
			getCount(RangeSlice_Unavailables, "RangeSlice_Unavailables");

			ObjectName Read_Latency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Latency");
			getCount(Read_Latency, "Read_Latency");

			ObjectName Read_Timeouts = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Timeouts");
			getCount(Read_Timeouts, "Read_Timeouts");

			ObjectName Read_TotalLatency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency");
			getCount(Read_TotalLatency, "Read_TotalLatency");

			ObjectName Read_Unavailables = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Unavailables");
			getCount(Read_Unavailables, "Read_Unavailables");

			ObjectName Write_Latency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Latency");
			getCount(Write_Latency, "Write_Latency");

			ObjectName Write_Timeouts = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Timeouts");
			getCount(Write_Timeouts, "Write_Timeouts");

			ObjectName Write_TotalLatency = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency");
			getCount(Write_TotalLatency, "Write_TotalLatency");

			ObjectName Write_Unavailables = new ObjectName("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Unavailables");
			getCount(Write_Unavailables, "Write_Unavailables");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void populatemetrics_CommitLog_details() {
		try {
			// Commit log metrics: CompletedTasks, PendingTasks and TotalCommitLogSize are gauges,
			// and the two waiting metrics are read as Count.
			ObjectName CommitLog_CompletedTasks = new ObjectName("org.apache.cassandra.metrics:type=CommitLog,name=CompletedTasks");
			getValue(CommitLog_CompletedTasks, "CommitLog_CompletedTasks");
			ObjectName CommitLog_PendingTasks = new ObjectName("org.apache.cassandra.metrics:type=CommitLog,name=PendingTasks");
			getValue(CommitLog_PendingTasks, "CommitLog_PendingTasks");
			ObjectName CommitLog_TotalCommitLogSize = new ObjectName("org.apache.cassandra.metrics:type=CommitLog,name=TotalCommitLogSize");
			getValue(CommitLog_TotalCommitLogSize, "CommitLog_TotalCommitLogSize");
			ObjectName CommitLog_WaitingOnCommit = new ObjectName("org.apache.cassandra.metrics:type=CommitLog,name=WaitingOnCommit");
			getCount(CommitLog_WaitingOnCommit, "CommitLog_WaitingOnCommit");
			ObjectName CommitLog_WaitingOnSegmentAllocation = new ObjectName("org.apache.cassandra.metrics:type=CommitLog,name=WaitingOnSegmentAllocation");
			getCount(CommitLog_WaitingOnSegmentAllocation, "CommitLog_WaitingOnSegmentAllocation");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void populatemetrics_Compaction_details() {
		try {
			// Compaction metrics: BytesCompacted and TotalCompactionsCompleted are read as Count,
			// and the task metrics as Value.
			ObjectName Compaction_BytesCompacted = new ObjectName("org.apache.cassandra.metrics:type=Compaction,name=BytesCompacted");
			getCount(Compaction_BytesCompacted, "Compaction_BytesCompacted");
			ObjectName Compaction_CompletedTasks = new ObjectName("org.apache.cassandra.metrics:type=Compaction,name=CompletedTasks");
			getValue(Compaction_CompletedTasks, "Compaction_CompletedTasks");
			ObjectName Compaction_PendingTasks = new ObjectName("org.apache.cassandra.metrics:type=Compaction,name=PendingTasks");
			getValue(Compaction_PendingTasks, "Compaction_PendingTasks");
			ObjectName Compaction_TotalCompactionsCompleted = new ObjectName("org.apache.cassandra.metrics:type=Compaction,name=TotalCompactionsCompleted");
			getCount(Compaction_TotalCompactionsCompleted, "Compaction_TotalCompactionsCompleted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void populatemetrics_DroppedMessage_details() {
		try {
			// Dropped message counts for each message type scope, written as DroppedMessage_TYPE
			// attributes.
			ObjectName DroppedMessage_BINARY = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=BINARY,name=Dropped");
			getCount(DroppedMessage_BINARY, "DroppedMessage_BINARY");
			
			ObjectName DroppedMessage_COUNTER_MUTATION = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=COUNTER_MUTATION,name=Dropped");
			getCount(DroppedMessage_COUNTER_MUTATION, "DroppedMessage_COUNTER_MUTATION");

			ObjectName DroppedMessage_MUTATION = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=MUTATION,name=Dropped");
			getCount(DroppedMessage_MUTATION, "DroppedMessage_MUTATION");

			ObjectName DroppedMessage_PAGED_RANGE = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=PAGED_RANGE,name=Dropped");
			getCount(DroppedMessage_PAGED_RANGE, "DroppedMessage_PAGED_RANGE");

			ObjectName DroppedMessage_RANGE_SLICE = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=RANGE_SLICE,name=Dropped");
			getCount(DroppedMessage_RANGE_SLICE, "DroppedMessage_RANGE_SLICE");

			ObjectName DroppedMessage_READ = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=READ,name=Dropped");
			getCount(DroppedMessage_READ, "DroppedMessage_READ");

			ObjectName DroppedMessage_READ_REPAIR = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=READ_REPAIR,name=Dropped");
			getCount(DroppedMessage_READ_REPAIR, "DroppedMessage_READ_REPAIR");

			ObjectName DroppedMessage_REQUEST_RESPONSE = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=REQUEST_RESPONSE,name=Dropped");
			getCount(DroppedMessage_REQUEST_RESPONSE, "DroppedMessage_REQUEST_RESPONSE");

			// The scope is queried as "_TRACE" while the attribute is named DroppedMessage_TRACE.
			ObjectName DroppedMessage_TRACE = new ObjectName("org.apache.cassandra.metrics:type=DroppedMessage,scope=_TRACE,name=Dropped");
			getCount(DroppedMessage_TRACE, "DroppedMessage_TRACE");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the "Value" attribute of the given MBean and writes it under attr. A "NaN" result, in
	 * any letter case, or an empty result becomes "0"; an unreadable MBean only logs and leaves
	 * attr unset. Same name as the three-argument getValue, but this one returns nothing and
	 * writes the root itself.
	 */
	public void getValue(ObjectName obj,String attr){
		try{
			String c  = "Value";
			String get = (mbeanSC.getAttribute(obj, c)).toString();
			if (!"NaN".equalsIgnoreCase(get)) {
				if(!"".equals(get) && get!= null){
						rootNode.setAttribute(attr, get);
				}else{
					rootNode.setAttribute(attr, "0");
				}
			} else {
				rootNode.setAttribute(attr, "0");
			}
		}catch(Exception exe){
			EUMLog.log("Cassandra DataCollector : while getting attribute" + attr + " error Message =" + exe.getMessage() + ", Host Name =" + hostname + ", ResourceId =" + resourceid);
		}
	}
	
	/**
	 * Same scheme as the two-argument getValue, but it reads the "Count" attribute. For example, a
	 * Hits count of 42 becomes attribute value "42".
	 */
	public void getCount(ObjectName obj,String attr){
		try{
			String c  = "Count";
			String get = (mbeanSC.getAttribute(obj, c)).toString();
			if (!"NaN".equalsIgnoreCase(get)) {
				if(!"".equals(get) && get!= null){
						rootNode.setAttribute(attr, get);
				}else{
					rootNode.setAttribute(attr, "0");
				}
			} else {
				rootNode.setAttribute(attr, "0");
			}
		}catch(Exception exe){
			EUMLog.log("Cassandra DataCollector : while getting attribute" + attr + " error Message =" + exe.getMessage() + ", Host Name =" + hostname + ", ResourceId =" + resourceid);
		}
	}
	
	/**
	 * Each enabled group, selected by the "true" flags RequestDetails, DatabaseDetails and
	 * InternalDetails, sends its key to ObjectName map from CassandraConstants through getAttr.
	 * Every flag must be present in dc, since toString is called on each.
	 */
	public void get_all_attributevalues(Properties dc){
		 
		new CassandraConstants();
		 
		if("true".equals(dc.get("RequestDetails").toString()) ){
			HashMap HM = CassandraConstants.requestDetails;
			for(int i=0; i < HM.size(); i++){
				try{
					getAttr(CassandraConstants.requestDetails);
				}catch(Exception exe){
					EUMLog.log("Cassandra DataCollector : while getting Executing get_all_attributevalues Message =" + exe.getMessage() + " , Cause="+exe.getCause());
				}
			}
		}
		 
		if("true".equals(dc.get("DatabaseDetails").toString()) ){
			HashMap HM = CassandraConstants.databaseDetails;
			for(int i=0; i < HM.size(); i++){
				try{
					getAttr(CassandraConstants.databaseDetails);
				}catch(Exception exe){
					EUMLog.log("Cassandra DataCollector : while getting Executing get_all_attributevalues Message =" + exe.getMessage() + " , Cause="+exe.getCause());
				}
			}
		}
			
		if("true".equals(dc.get("InternalDetails").toString()) ){
			HashMap HM = CassandraConstants.internalDetails;
			for(int i=0; i < HM.size(); i++){
				try{
					getAttr(CassandraConstants.internalDetails);
				}catch(Exception exe){
					EUMLog.log("Cassandra DataCollector : while getting Executing get_all_attributevalues Message =" + exe.getMessage() + " , Cause="+exe.getCause());
				}
			}
		}
	}
	
	/**
	 * Writes one root attribute per map entry: the key is the attribute name, and the MBean
	 * attribute read is taken from the end of the key. A failure on one key is logged and the loop
	 * goes on with the rest.
	 */
	private void getAttr(HashMap<String, ObjectName> hashDetails){
		ArrayList<HashMap<String, ObjectName>> listCount = new ArrayList();
		listCount.add(hashDetails);
		String c ="";
		String get = "";
		for (HashMap<String, ObjectName> entry:listCount) {
		    Set<String> keys = entry.keySet();
		    for (String key : keys){ 
		        try{
		        	ObjectName attr = entry.get(key);
		        	// The MBean attribute name is the part of the key after the last underscore
		        	c = key.substring(key.lastIndexOf("_")+1,key.length());
		        	// For example, key "ReadStage_PendingTasks" reads attribute "PendingTasks". A
		        	// key with no underscore gives lastIndexOf -1, start index 0, so the whole key
		        	// is used.
		        	get = mbeanSC.getAttribute(attr, c).toString();
		        	// "NaN", in any letter case, and empty strings are written as "0". Any other
		        	// value is written as read.
		        	if (!"NaN".equalsIgnoreCase(get) && !"".equals(get) && get!= null) {
		    			rootNode.setAttribute(key, get);
		    		} else {
		    			rootNode.setAttribute(key, "0");
		    		}
		        }catch(Exception exe){
		        	// The log includes the derived attribute name c, so a wrong key suffix shows
		        	// up in the message.
		        	EUMLog.log("Cassandra DataCollector : while getting attribute" + key + " error Message =" + exe.getMessage() + "Value of C ="+c+", Host Name =" + hostname + ", ResourceId =" + resourceid);
				}
		     }
		}
	}
	
}
