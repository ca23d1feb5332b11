/*
 * Collects ActiveMQ broker and JVM metrics over JMX into a DOM document and returns what
 * getReponseInMap builds from it. startDatacollection first opens the JMX connection. With
 * failover enabled it chooses between a primary and a failover node by the broker's Slave
 * attribute. It then calls getPerformanceData, which writes scalar attributes onto rootNode and
 * adds TABULAR child nodes for topics, queues and subscribers, and its finally block closes both
 * connectors. All collection methods share the inherited server, doc and rootNode fields, so
 * createDocument and a connection must come before them. Most errors are logged and swallowed per
 * attribute or per row, so a partial document is still returned.
 */
package com.calvodex.eum.activemq.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.glassfish.datacollection.JMXUtil;
import com.calvodex.eum.util.EUMLog;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ApacheActiveMQEUMDataCollector extends GFDataCollector{
	
	
	public String resourceid="-1"; 
	MBeanServerConnection secondaryServer = null;
	JMXConnector secondaryConnector = null;
	/**
	 * Subscription MBean names shared between the two ways of finding them: getTableAttributes
	 * fills it while building TopicDetails, loadSubscriberDetails fills it otherwise, and
	 * getSubscriberAttributes reads it to build one row per entry.
	 */
	List <ObjectName> subscriptionNames = new ArrayList<ObjectName> ();
	int subscriber = 0;
	/**
	 * Returns the response map in every case; connection and collection failures become error
	 * attributes on rootNode instead of exceptions.
	 */
	public HashMap startDatacollection(Properties props){
		
		// Properties.get returns Object, so a non-String resourceid value would throw
		// ClassCastException here, before the try block.
		this.resourceid = props.get("resourceid") != null ? (String)props.get("resourceid") : "-1";
		// The failover node's settings are built only for a failover monitor.
		Properties failoverProps = "true".equalsIgnoreCase(props.getProperty("failoverEnabled")) ? failoverProperties(props) : new Properties();
		try
		{
			createDocument();
			String errorMessage=new String();
			// primaryPass means the primary node connected, secondaryPass means the failover node
			// connected, and primary means the primary connected and did not report itself a
			// slave.
			boolean primaryPass=false;
			boolean secondaryPass=false;
			boolean primary = false;
			Properties tempProps=null;
			if (!"true".equalsIgnoreCase(props.getProperty("failoverEnabled")))
			{
				getConnection(props);
			}
			else
			{
				try
				{
					getConnection(props);
					primaryPass=true;
					// A failed Slave lookup makes isSlave return false, so a reachable primary
					// whose Slave flag cannot be read is treated as the master.
					if(!isSlave()){
						primary = true;
					}
				}
				catch(Exception e)
				{
					errorMessage= e.getMessage();
					EUMLog.log("Apache ActiveMQ Datacollector : Primary Node Failed. Hence going to try collecting data with Secondary Node Host ="+props.getProperty("HostName")+", Port = "+props.getProperty("Port")+" Resource ID ="+props.get("resourceid")+", Message ="+errorMessage);
					// If the failover node also fails here, the exception leaves this inner catch
					// and is handled by the outer catch blocks below, so the broker is reported
					// unreachable rather than degraded.
					getConnection(failoverProps);
					secondaryServer = server;
					secondaryPass = true;
					tempProps = failoverProps;
					EUMLog.log("Apache ActiveMQ Datacollector : Primary Node Failed. Got connection from Failover Host Name ="+failoverProps.get("HostName")+",Failover Port ="+failoverProps.get("Port")+", Primary Host ="+props.getProperty("HostName")+", Port = "+props.getProperty("Port")+" Resource ID ="+props.get("resourceid"));

				}
				// Reached only when the primary connected; the failover node is still probed, both
				// to report it if it is down and to have secondaryServer ready in case the primary
				// is a slave.
				if (!secondaryPass){
					
					try
					{
						getMBeanServerConnectionforFailover(failoverProps);
						secondaryPass = true;
						// tempProps is only set in the primary-failure path, and secondaryPass is
						// already true there, so this branch does not run after that path.
						if(tempProps !=null){
							tempProps = failoverProps;
						}
					}
					catch(Exception e)
					{
						errorMessage= e.getMessage();
						EUMLog.log("Apache ActiveMQ Datacollector : Secondary Node Failed. Failed Node = "+failoverProps.get("HostName")+",Failover Port ="+failoverProps.get("Port")+", Resource ID ="+props.get("resourceid")+", Message ="+errorMessage);
						e.printStackTrace();
					}

				}
				// server is replaced by secondaryServer whenever primary stayed false, meaning the primary
				// failed or reported itself a slave.
				if(!primary){
					server = secondaryServer;
				}
				Properties failedProps = null ; 
				// The primary's failure is reported in preference to the secondary's; only when
				// the primary connected and the failover probe failed are the failover host and
				// port named.
				if (!primaryPass){
					failedProps = props;
				}else if (!secondaryPass){
					failedProps = failoverProps;
				}
				if( failedProps != null)
				{
					// A single failed node in failover mode still lets collection go on from the
					// other node; these attributes only flag the lost node, while errorMessage
					// holds the last recorded failure text.
					rootNode.setAttribute("script_availability", "0");
					rootNode.setAttribute("script_health", "1");
					rootNode.setAttribute("script_health_message", "ActiveMQ Host ="+failedProps.getProperty("HostName").toString()+", Port = "+failedProps.getProperty("Port").toString()+" connection Failed , Error message = "+errorMessage);
					rootNode.setAttribute("custom_dc_error_message", "ActiveMQ Host ="+failedProps.getProperty("HostName").toString()+", Port = "+failedProps.getProperty("Port").toString()+" connection Failed , Error message = "+errorMessage);
					rootNode.setAttribute("custom_dc_error_code", "error");
					EUMLog.log("Apache ActiveMQ Datacollector : Master Failed. Connection lost for Host Name ="+failedProps.get("HostName")+",Failover Port ="+failedProps.get("Port")+", Resource ID ="+props.get("resourceid"));

				}
			}

			// Collects from whatever server now holds: the one set by getConnection, or
			// secondaryServer after the swap above.
			getPerformanceData(props);
		}
		catch(ConnectException exc)
		{
			// RMI ConnectException is caught ahead of the generic handler and is the only case
			// that also sets script_responsetime to -1.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Apache ActiveMQ Datacollector : RMI Server Exception. Message ="+exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
		}
		catch(Exception exc)
		{
			// Failure causes are told apart only by matching text in the exception message; a null
			// message always falls to the last branch.
			if(exc.getMessage()!=null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException"))
			{
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Apache ActiveMQ Datacollector : RMI Server Stub JNDI path Exception. Message ="+exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));

			}
			else if(exc.getMessage()!=null && (exc.getMessage().indexOf("LoginException")!=-1 || exc.getMessage().indexOf("Authentication failed")!=-1))
			{
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Apache ActiveMQ Datacollector : Login Exception. Message ="+exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
			}
			else
			{
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Apache ActiveMQ Datacollector : Unable to Connect Exception. Message ="+exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
			}
		}
		finally 
		{
			// Runs after success and failure alike, so both the primary connector and the failover
			// probe connector are closed before the map is built.
			if(jmxcon != null) 
			{
				try 
				{
					jmxcon.close();
				} 
				catch (Exception ex) 
				{
					EUMLog.log("Apache ActiveMQ Datacollector : Error while Closing JMX Connection. Message ="+ex.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
				}
			}
			if(secondaryConnector != null) 
			{
				try 
				{
					secondaryConnector.close();
				} 
				catch (Exception ex) 
				{
					EUMLog.log("Apache ActiveMQ Datacollector : Error while Closing JMX Connection. Message ="+ex.getMessage()+", Host Name ="+failoverProps.get("HostName")+", Port ="+failoverProps.get("Port")+", Resource ID ="+props.get("resourceid"));
				}
			}
		}	
		return getReponseInMap();
	}
	
	
	/**
	 * Builds connection settings for the failover node from the primary's settings: same JNDI path
	 * and credentials, with FailoverHostName and FailoverPort as HostName and Port. Properties
	 * rejects null values, so JNDIPath, FailoverHostName and FailoverPort must be present, and
	 * Password must be present whenever UserName is.
	 */
	public Properties failoverProperties(Properties props){
		Properties p = new Properties();
		p.setProperty("JNDIPath",props.getProperty("JNDIPath"));
		// Because an empty string is non-null, the second test never changes the outcome;
		// credentials are copied exactly when UserName is present.
		if(props.getProperty("UserName")!=null || "".equals(props.getProperty("UserName")))
		{
			p.setProperty("UserName",props.getProperty("UserName"));
			p.setProperty("Password",props.getProperty("Password"));
		}
		p.setProperty("HostName",props.getProperty("FailoverHostName"));
		p.setProperty("Port",props.getProperty("FailoverPort"));
		return p;
	}
	/**
	 * Reads the Slave attribute of the broker MBean on the current server; for example a value of
	 * true gives true. Any failure, including a missing attribute or no connection, gives false.
	 */
	public boolean isSlave(){
		try{
			ObjectName obj = new ObjectName("org.apache.activemq:type=Broker"+","+"brokerName="+getBrokerName());
			return Boolean.parseBoolean(server.getAttribute(obj, "Slave").toString()); 
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
		
	}
	private void getPerformanceData(Properties props) {
			
		try {
			
			
				// Each attribute the broker MBean returns is written onto rootNode under its own
				// name, for example QueueSize-style counters such as TotalMessageCount.
				String[] adminAttrs = { "BrokerVersion", "BrokerId", "BrokerName", "AverageMessageSize",
						"CurrentConnectionsCount", "JobSchedulerStoreLimit", "JobSchedulerStorePercentUsage",
						"MaxMessageSize", "MemoryLimit", "MemoryPercentUsage", "MinMessageSize",
						"TotalConnectionsCount", "TotalConsumerCount", "TotalDequeueCount", "TotalEnqueueCount",
						"TotalMessageCount", "TotalProducerCount", "StoreLimit", "StorePercentUsage",
						"TempPercentUsage" };
				getAttributes("org.apache.activemq:type=Broker"+","+"brokerName="+getBrokerName(), adminAttrs);

			
			    
				String[] operatingSystem = { "FreePhysicalMemorySize", "FreeSwapSpaceSize", "TotalPhysicalMemorySize",
						"TotalSwapSpaceSize", "CommittedVirtualMemorySize" };
				String[] threading = { "DaemonThreadCount", "PeakThreadCount", "ThreadCount",
						"TotalStartedThreadCount" };
				String[] runTime = { "BootClassPath", "ClassPath", "SpecVendor", "SpecVersion", "VmName", "VmVendor",
						"Uptime" };
				String[] data = { "committed", "init", "max", "used" };
				String[] memories = { "HeapMemoryUsage", "NonHeapMemoryUsage" };

				
				getAttributes("java.lang:type=OperatingSystem", operatingSystem);
				getAttributes("java.lang:type=Threading", threading);
				getAttributes("java.lang:type=Runtime", runTime);
				
				
				// DCComponents must be a nested Properties holding Boolean values for
				// TopicDetailsValues, QueueDetailsValues and SubscriberDetailsValues. A missing
				// key unboxes null and throws NullPointerException, which the
				// MalformedObjectNameException catch below does not handle, so it reaches the
				// generic catch in startDatacollection.
				Properties dcComponents = (Properties) props.get("DCComponents");
				
				if((boolean)dcComponents.get("TopicDetailsValues"))
				{
					String[] topicAttrs = { "Name","AverageBlockedTime", "EnqueueCount", "AverageMessageSize", "BlockedSends",
							"ConsumerCount", "DequeueCount", "DispatchCount", "ExpiredCount", "InFlightCount",
							"MemoryPercentUsage", "MemoryUsageByteCount", "ProducerCount", "QueueSize",
							"TotalBlockedTime" };
					// destinationName=* is a key-value wildcard, so the pattern matches every
					// topic MBean of this broker; the MBean names are not included in the rows,
					// only the returned attributes such as Name.
					getTableAttributes("TopicDetails", "org.apache.activemq:type=Broker" + "," + "brokerName=" + getBrokerName()
					+ "," + "destinationType=Topic" + "," + "destinationName=*", topicAttrs);
				}
				if((boolean)dcComponents.get("QueueDetailsValues"))
				{
					String[] queueAttrs = { "Name","CursorFull", "AverageBlockedTime", "AverageEnqueueTime", "AverageMessageSize",
							"BlockedProducerWarningInterval", "CacheEnabled", "CursorPercentUsage", "DequeueCount",
							"DispatchCount", "EnqueueCount", "ExpiredCount", "MemoryLimit", "MemoryPercentUsage",
							"QueueSize", "InFlightCount", "ConsumerCount" };
					getTableAttributes("QueueDetails", "org.apache.activemq:type=Broker" + "," + "brokerName=" + getBrokerName()
					+ "," + "destinationType=Queue" + "," + "destinationName=*", queueAttrs);
				}
					// Writes eight attributes, one for each memory bean and field pair, for
					// example HeapMemoryUsage_used and NonHeapMemoryUsage_max.
					collectCompositedata(data, memories, new ObjectName("java.lang:type=Memory"));
				
					
				// This runs after the topic table on purpose. When TopicDetailsValues is on,
				// getTableAttributes has already filled subscriptionNames with each topic's subscriptions, so
				// getSubscriberAttributes skips its own lookup and lists no subscription twice.
				if((boolean)dcComponents.get("SubscriberDetailsValues"))
				{
					String[] subscriberDetail = {"SubscriptionName","CursorPercentUsage","DestinationName", "DequeueCounter", "EnqueueCounter",
							"MaximumPendingMessageLimit", "MessageCountAwaitingAcknowledge", "PendingQueueSize" };
					// The Boolean argument tells getSubscriberAttributes whether subscriptionNames
					// is already filled.
					getSubscriberAttributes("Subscriber",subscriberDetail,(boolean)dcComponents.get("TopicDetailsValues"));
				}
				
		
		}
		catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the Subscriber table from subscriptionNames: a header row of subscriberDetail, then
	 * one row per subscription MBean. An MBean whose getAttributes call fails gets no row; one
	 * whose values cannot be ordered gets an empty row.
	 */
	private void getSubscriberAttributes(String tableName, String[] subscriberDetail,Boolean isTopicDetailsEnabled) {
		try
		{
			// When topic details are on, subscriptionNames was already filled while the TopicDetails table was
			// built. Loading it again here would add each subscription a second time.
			if(!isTopicDetailsEnabled){
				loadSubscriberDetails();
			}
			EUMLog.log("Subscriber Attrs ="+subscriptionNames);
			Element tableNode = addTabluarNode(doc, rootNode, tableName);
			ArrayList<Object> header = new ArrayList<Object>();
			for (String value:subscriberDetail){
				header.add(value);
			}
			addRowToTableNode(doc, tableNode, header);
			for (ObjectName object:subscriptionNames){
				try 
				{
					// Returned attributes are put in header order by valuesInOrder, so columns
					// line up with the header row built just above.
					AttributeList list = server.getAttributes(object, subscriberDetail);
					ArrayList<Object> arrList = new ArrayList<Object>();
					try
					{
						arrList.addAll(valuesInOrder(list, subscriberDetail));
					}
					catch(Exception exe)
					{
						EUMLog.log("Apache ActiveMQ Datacollector : Error in Table Data Collection Problem Getting Attribute Value. Table Name="+tableName+" ObjectPattern="+object+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(subscriberDetail));
						exe.printStackTrace();
					}
					addRowToTableNode(doc, tableNode, arrList);
				}
				catch(Exception exe)
				{
					EUMLog.log("Apache ActiveMQ Datacollector : Error in Table Data Collection Problem Getting Attribute Name. Table Name="+tableName+" ObjectPattern="+object+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(subscriberDetail));
					exe.printStackTrace();
				}
			}
		}
		catch (Exception exe)
		{
			exe.printStackTrace();
			EUMLog.log("Apache ActiveMQ DataCollector : Datacollection error while getting Subscriber data Exception ="+exe.getMessage());
		}
		
		
	}
	
	
	
	/**
	 * For each attribute name in memories, reads a CompositeData from obj and writes each field in
	 * data as memories[i]_data[j]. For example, HeapMemoryUsage with field used becomes
	 * HeapMemoryUsage_used. A missing field is logged and skipped, while a failed attribute read
	 * ends the whole loop.
	 */
	public void collectCompositedata(String[] data, String[] memories,ObjectName obj) {
		try {
			for (int i = 0; i < memories.length; i++) {
				CompositeData composite = (CompositeData) server.getAttribute(obj, memories[i]);
				for (int j = 0; j < data.length; j++) {
					try{
					rootNode.setAttribute(memories[i] + "_" + data[j], composite.get(data[j]).toString());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						EUMLog.log("Apache ActiveMQ DataCollector : Datacollection error while getting Composite data Exception ="+e.getMessage());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("Apache ActiveMQ DataCollector : Datacollection failed while retrieving JVM Data Exception ="+e.getMessage());
		}

	}

	/**
	 * Writes each returned attribute under its own name. A null value throws inside the loop, so
	 * only that attribute is left unset. If the whole call fails, all of them stay unset and null
	 * is returned.
	 */
	public AttributeList getAttributes(String objectName, String[] attrs) {

		AttributeList list = null;
		try {
			ObjectName obj = new ObjectName(objectName);
			// JMX getAttributes leaves out attributes it could not read instead of throwing, so a
			// missing attribute simply produces no rootNode entry.
			list = server.getAttributes(obj, attrs);
			for (int i = 0; i < list.size(); i++) {
				try {
					
					Attribute att = (Attribute) list.get(i);
					rootNode.setAttribute(att.getName(), att.getValue().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Reads the same list entry again only to name the failing attribute in the
					// log.
					EUMLog.log("Apache ActiveMQ Datacollector : Error in Getting Particular Attribute value. Message = "+e.getMessage()+", ObjectName="+objectName+", Attribute="+((Attribute) list.get(i)).getName());
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			EUMLog.log("Apache ActiveMQ Datacollector : Error in Getting Attributes. Message = "+e.getMessage()+", ObjectName="+objectName+", Attributes="+Arrays.asList(attrs));
		}
		return list;
	}

	/**
	 * Queries for any broker MBean and returns the brokerName key of the first one. Set order is
	 * not fixed, so with several brokers the choice is unspecified. It falls back to localhost
	 * when none match or the query fails. Each call makes a remote query, and callers invoke it
	 * once per object name they build.
	 */
	public String getBrokerName() {
		try {
			ObjectName obj = new ObjectName("org.apache.activemq:type=Broker"+","+"brokerName=*");
			Set<ObjectName> objList = server.queryNames(obj, null);
			Iterator iterator = objList.iterator();
			while (iterator.hasNext()) {
				ObjectName object = (ObjectName) iterator.next();
				return object.getKeyProperty("brokerName").toString();
			}
		} catch (Exception e) {
			EUMLog.log("Apache ActiveMQ Datacollector : Error in Getting Broker Name , Message ="+e.getMessage());
			e.printStackTrace();
			

		}
		return "localhost";
	}

	/**
	 * Builds one TABULAR node: a header row of attrs, then one row for each MBean matching
	 * objectPattern. For TopicDetails it also appends each topic's Subscriptions to subscriptionNames, which
	 * getSubscriberAttributes reads later.
	 */
	public void getTableAttributes(String tableName, String objectPattern, String[] attrs) {

		
		try {
			ObjectName obj = new ObjectName(objectPattern);
			Set<ObjectName> objList = server.queryNames(obj, null);
			Element tableNode = addTabluarNode(doc, rootNode, tableName);
			ArrayList<Object> header = new ArrayList<Object>();
			// temp is not used anywhere in this method.
			ObjectName[] temp = new ObjectName[]{};
			for (String value:attrs){
				header.add(value);
			}
			addRowToTableNode(doc, tableNode, header);
			for (ObjectName object:objList){
				try 
				{
					// A failure of this call skips the row entirely, while a failure further
					// inside still adds a row with whatever values were gathered.
					AttributeList list = server.getAttributes(object, attrs);
					ArrayList<Object> arrList = new ArrayList<Object>();
					try
					{
						try{
							// Only topic MBeans carry a Subscriptions attribute, so the
							// subscription lookup is limited to the TopicDetails table.
							if("TopicDetails".equalsIgnoreCase(tableName)){
								ObjectName[] subscriptions = (ObjectName[]) server.getAttribute(object, "Subscriptions");
								if(subscriptions.length != 0){
									subscriptionNames.addAll(Arrays.asList(subscriptions));
									EUMLog.log("Subscriber Attrs ="+subscriptionNames);
								}
							}
							}
							catch(Exception exe){
							exe.printStackTrace();
							// Logs the first returned attribute value, which is the topic Name
							// when that attribute could be read, since topicAttrs lists Name
							// first.
							if(list != null && !list.isEmpty())
							{
								Attribute att = (Attribute) list.get(0);
								EUMLog.log("Apache ActiveMQ Datacollector : Topic Name " + att.getValue() + " doesnot contain Subscriptions");
							}
						}
						// Rows are built through valuesInOrder, so each row's column order matches
						// attrs and the header row.
						arrList.addAll(valuesInOrder(list, attrs));
					}
					catch(Exception exe)
					{
						EUMLog.log("Apache ActiveMQ Datacollector : Error in Table Data Collection Problem Getting Attribute Value. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
						exe.printStackTrace();
					}
					addRowToTableNode(doc, tableNode, arrList);
				}
				catch(Exception exe)
				{
					EUMLog.log("Apache ActiveMQ Datacollector : Error in Table Data Collection Problem Getting Attribute Name. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
					exe.printStackTrace();
				}
			}
		} 
		catch (Exception exe) 
		{
			EUMLog.log("Apache ActiveMQ Datacollector : Error in Table Data Collection. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
			exe.printStackTrace();
		}
	}

	/**
	 * Appends an empty TABULAR element named tableName to rootNode and returns it so rows can be
	 * added; calling it twice with the same name creates two separate tables.
	 */
	public static Element addTabluarNode(Document doc, Element rootNode, String tableName) {
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", tableName);
		rootNode.appendChild(tabularNode);
		return tabularNode;
	}

	/**
	 * Each entry becomes one Value child through toString. For example, header [Name, QueueSize]
	 * yields a ROW with Values Name and QueueSize. A null entry throws NullPointerException before
	 * the row is attached, so the caller's catch decides what follows.
	 */
	public static void addRowToTableNode(Document doc, Element tableNode, ArrayList<Object> values) {

		Element row = doc.createElement("ROW");
		for (int i = 0; i < values.size(); i++) {
			addRowElement(doc, row, values.get(i).toString());
		}
		tableNode.appendChild(row);
	}

	public static void addRowElement(Document doc, Element row, String text) {
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}
	
	/**
	 * This method is used to get MBeanServerConnection for failover
	 * @param failoverProps 
	 * @throws Exception
	 */	
	public void getMBeanServerConnectionforFailover(Properties failoverProps) throws Exception
	{
		String hostName=(String)failoverProps.get("HostName");
		// An IPv6 literal is bracketed so it can be put in a host:port form, for example ::1
		// becomes [::1].
		if(isIPV6Address(hostName))
		{
			StringBuffer sb=new StringBuffer("[");
			sb.append(hostName);
			sb.append("]");
			hostName=sb.toString();
		}

		// Writes upper-case keys for JMXUtil into the caller's failoverProps object itself, so
		// those entries stay in the Properties that startDatacollection holds.
		failoverProps.put("TARGETNAME",hostName);
		failoverProps.put("PORTNO",failoverProps.get("Port"));
		String jndiPath=(String)failoverProps.get("JNDIPath");
		// Normalises the JNDI path to start with a slash, for example jmxrmi becomes /jmxrmi and
		// is stored back under JNDIPath as well; a missing JNDIPath throws NullPointerException
		// here.
		if(jndiPath.startsWith("/"))
		{
			failoverProps.put("JNDIPATH",failoverProps.get("JNDIPath"));
		}
		else
		{
			failoverProps.setProperty("JNDIPath","/"+jndiPath);
			failoverProps.put("JNDIPATH",failoverProps.get("JNDIPath"));
		}
		// failoverProperties copies no credentials when there is no UserName; Properties takes no null.
		if(failoverProps.get("UserName") != null)
		{
			failoverProps.put("USERNAME",failoverProps.get("UserName"));
			failoverProps.put("PASSWORD",failoverProps.get("Password"));
		}

		// secondaryConnector is kept so the finally block in startDatacollection can close it.
		secondaryConnector = JMXUtil.getConnector(failoverProps,true);
		// Only secondaryServer is set; server is left alone and is replaced by startDatacollection
		// only when the primary is not the master.
		secondaryServer = secondaryConnector.getMBeanServerConnection();
	}
	/**
	 * Fills subscriptionNames without building a table by reading Subscriptions from every topic
	 * MBean of the broker. The trailing * keeps the pattern open to any further keys. MBeans that
	 * lack the attribute or fail to answer are printed and skipped, so the list may be partial but
	 * the method never throws.
	 */
	private void loadSubscriberDetails(){
		
		try{
			ObjectName obj = new ObjectName(
					"org.apache.activemq:type=Broker" + "," + "brokerName=" + getBrokerName()
							+ "," + "destinationType=Topic" + "," + "*");
			Set<ObjectName> objList = server.queryNames(obj, null);
			for (ObjectName object : objList) {
				try {
					ObjectName[] subscription = (ObjectName[]) server.getAttribute(object, "Subscriptions");
					if (subscription != null && subscription.length != 0) {
						subscriptionNames.addAll(Arrays.asList(subscription));
					}
				} catch (Exception exe) {
					exe.printStackTrace();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
