/*
 * Collects WebSphere performance statistics over a SOAP JMX AdminClient connection and returns
 * them as nested Properties. startDatacollection first runs CheckAuthentication, which opens or
 * reuses a cached connection and, in BASE or ND mode, finds or checks the node and server. It then
 * returns either the ND map of nodes to servers or the metrics built by getData. getData finds the
 * server's PerfMBean and calls one collector per module; each collector queries MBeans by type for
 * the current node and process, raises their instrumentation level through the PerfMBean, and
 * reads WSStats values through typed helpers that fall back to -1. The connection, node and server
 * fields are shared by all these calls, so CheckAuthentication has to run before any collector,
 * and the servlets and jcaPoolMetrics maps are filled as side effects.
 */
package com.calvodex.eum.websphere.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.exception.ConnectorAuthenticationException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.pmi.stat.MBeanLevelSpec;
import com.ibm.websphere.pmi.stat.StatDescriptor;
import com.ibm.websphere.pmi.stat.StatLevelSpec;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSBoundedRangeStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class WASJMXDataCollector {

	/**
	 * Set by getConnection, either from the cache keyed by resourceId or as a newly created SOAP
	 * client. Every MBean query and invoke below goes through it, so it stays null until
	 * CheckAuthentication has run.
	 */
	private AdminClient connection= null;
	private String host = null;
	private String username = "";
	private String password = "";
	/**
	 * Kept as a string because it goes straight into the AdminClient connector properties. Both
	 * constructors overwrite this default with the port they are given.
	 */
	private String soapport = "8880";
	/**
	 * Compared only with "BASE" and "ND". Any other value skips both discovery branches, so node
	 * and server must then be supplied by the caller.
	 */
	private String mode="BASE";
	/**
	 * Together with server, fills the node= and process= keys of every per-server MBean query.
	 * When both are empty, getNodeAndServerForBase sets them in BASE mode; in ND mode
	 * getNodesAndServersForND only lists the candidates.
	 */
	private String node = null;
	private String server = null;
	/**
	 * A value of -1 turns caching off: getConnection neither reads nor stores a connection. The
	 * remove calls in CheckAuthentication still pass this value.
	 */
	private int resourceId = -1;
	/**
	 * Only chooses between the API and non-API message keys for a connection failure and for the
	 * ND case where no node is found.
	 */
	private boolean isFromRestAPI = false;
	/**
	 * When true, a connection exception in CheckAuthentication reports the server-down key instead
	 * of a connection-failure key; startDatacollection always sets it.
	 */
	private boolean isDataCollection = false;
	/**
	 * Holds Boolean flags under "SERVLET", "JCA" and "JCAPOOL", cast to boolean by getWebAppProps
	 * and getJCAMetrics. Only the longer constructor assigns it.
	 */
	private Properties dcComponents = null;
	
	/**
	 * Filled by getWebAppProps with one entry per servlet, keyed by module name, "$" and servlet
	 * name. It is an instance field, so entries add up across repeated getData calls on the same
	 * object.
	 */
	Properties servlets = new Properties();
	/**
	 * Filled by getJCAMetrics with one entry per connection pool, keyed by adapter name, "#" and
	 * pool name. Like servlets, it is never cleared between calls.
	 */
	Properties jcaPoolMetrics = new Properties();
	
	/**
	 * A null user or pass keeps the empty-string default. An empty user makes getConnection send
	 * no credentials at all, even if a password is given.
	 */
	public WASJMXDataCollector(String host,int soapPort,String user,String pass,String mode,String node,String nodeServer,int resourceId,boolean isFromRestapi,boolean isDataCollection){
		this.host = host;
		soapport = ""+soapPort;
		if(user!=null)
			username = user;
		if(pass!=null)
			password = pass;
		this.mode = mode;
		this.node = node;
		this.server = nodeServer;
		this.resourceId = resourceId;
		this.isFromRestAPI = isFromRestapi;
		this.isDataCollection = isDataCollection;
	}
	
	/**
	 * Same as the other constructor, but also takes the component flags that the servlet and JCA
	 * collectors read.
	 */
	public WASJMXDataCollector(String host,int soapPort,String user,String pass,String mode,String node,String nodeServer,int resourceId,boolean isFromRestapi,boolean isDataCollection,Properties dcComponents){
		this.host = host;
		soapport = ""+soapPort;
		if(user!=null)
			username = user;
		if(pass!=null)
			password = pass;
		this.mode = mode;
		this.node = node;
		this.server = nodeServer;
		this.resourceId = resourceId;
		this.isFromRestAPI = isFromRestapi;
		this.isDataCollection = isDataCollection;
		this.dcComponents = dcComponents;
	}
	
	/**
	 * Returns an empty Properties when authentication fails, because the details from
	 * CheckAuthentication serve only as a gate and are then dropped. Forcing isDataCollection
	 * first makes any connection exception report the server-down key.
	 */
	public Properties startDatacollection(){
		Properties result = new Properties();
		isDataCollection = true;
		Properties connProperties = CheckAuthentication();
		if("passed".equals((String)connProperties.get("authentication"))){
			// ND with neither node nor server returns the map from node name to a List of server
			// names instead of metrics.
			if(mode.equals("ND") && (node==null || "".equals(node)) && (server==null || "".equals(server)) ){
				result = getNodesAndServersForND();
			}else{
				// In BASE mode CheckAuthentication has already run discovery; it runs again here
				// only if node and server are still empty, which happens when the earlier query
				// threw.
				if(mode.equals("BASE") && (node==null || "".equals(node)) && (server==null || "".equals(server)) ){
					getNodeAndServerForBase();
				}
				result = getData();
			}
			
		}
		return result;
	}
	/**
	 * Connects and then checks in stages, returning at the first failing stage with authentication
	 * "failed" and an error message key. Most stages also set health "1" and drop the cached
	 * connection. On success, authentication is "passed", availability is "0" and ConnectionTime
	 * holds the milliseconds spent in getConnection; for example a start of 1000 and an end of
	 * 1250 gives "250". An exception from any stage reaches the outer catch, which sets
	 * availability "1".
	 */
	public Properties CheckAuthentication(){
		Properties returnProps = new Properties();
		try{
			long startTime = System.currentTimeMillis();
			getConnection();
			long endTime = System.currentTimeMillis();
			long connectionTime = endTime - startTime;
			returnProps.put("authentication", "passed");
			returnProps.setProperty("availability","0");
			returnProps.setProperty("ConnectionTime",Long.toString(connectionTime));
			
			// BASE needs an unmanaged-process server MBean. getNodeAndServerForBase returns false
			// only when that query succeeds and finds none, and as a side effect it sets node and
			// server.
			if(mode.equals("BASE") && !getNodeAndServerForBase()){
				returnProps.put("authentication", "failed");
				returnProps.setProperty("healthMessage", "am.webclient.websphere.mode.warning.text");
				returnProps.setProperty("error", "am.webclient.websphere.mode.warning.text");
				returnProps.setProperty("health","1");
				WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
				return returnProps;
			}
			// ND with neither node nor server given: the cell as a whole is checked instead of one
			// server.
			if(mode.equals("ND") && (node==null || "".equals(node)) && (server==null || "".equals(server)) ){
				Properties nodesAndServers = getNodesAndServersForND();
				// No node agents were found, so this endpoint is not treated as an ND deployment
				// manager.
				if(nodesAndServers.size()==0){
					returnProps.put("authentication", "failed");
					if(isFromRestAPI){
						returnProps.setProperty("healthMessage", "am.webclient.websphere.api.mode.base.warning.text");
						returnProps.setProperty("error", "am.webclient.websphere.api.mode.base.warning.text");
					}else{
						returnProps.setProperty("healthMessage", "am.webclient.websphere.mode.base.warning.text");
						returnProps.setProperty("error", "am.webclient.websphere.mode.base.warning.text");
					}
					returnProps.setProperty("health","1");
					WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);				
					return returnProps;
				}
				// isPerfMbeanAccessible tests only one node and that node's first server, using
				// the same calls as the per-server check below.
				if(!isPerfMbeanAccessible(nodesAndServers)){
					EUMLog.log("WAS9 : Authentication failure for host : "+host+", soappport : "+soapport);
					returnProps.put("authentication", "failed");
					returnProps.setProperty("healthMessage", "am.webclient.websphere.security.text");
					returnProps.setProperty("error", "am.webclient.websphere.security.text");
					returnProps.setProperty("health","1");
					WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
					return returnProps;
				}
				// Node agents exist but no DeploymentManager server MBean is visible, so the
				// endpoint is rejected.
				if(isNodeAgent()){
					returnProps.put("authentication", "failed");
					returnProps.setProperty("healthMessage", "am.webclient.websphere.nodeagent.warning.text");
					returnProps.setProperty("error", "am.webclient.websphere.nodeagent.warning.text");
					returnProps.setProperty("health","1");
					WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
					return returnProps;
				}
			} 
			// Either value missing, for example in ND mode before a server is picked, ends the
			// checks here with a pass, because everything below queries a specific node and
			// process.
			if(node==null || "".equals(node) || server==null || "".equals(server)){
				return returnProps;
			}
			// No JVM MBean for this node and process counts as the server being down: availability
			// is "1", but health is not set and the cached connection is kept.
			ObjectName jvm[] = getMbeans("JVM");
			if(jvm==null || jvm.length<1){
				returnProps.put("authentication", "failed");
				returnProps.setProperty("availability","1");
				returnProps.setProperty("error","am.webclient.websphere.down");
				return returnProps;
			}
			ObjectName perfMbean = getPerfMBean();
			// A missing PerfMBean still counts as passed authentication, but it sets health "1"
			// with the PMI warning key and drops the cached connection.
			if(perfMbean==null){
				EUMLog.log("WAS9 : Perfmbean not enabled for host : "+host+", soappport : "+soapport);
				returnProps.put("authentication", "passed");
				returnProps.setProperty("healthMessage", "am.webclient.websphere.pmi.warning.text");
				returnProps.setProperty("health","1");
				returnProps.setProperty("error", "am.webclient.websphere.pmi.warning.text");
				WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
				return returnProps;
			}
			// Both getStatisticSet and the setInstrumentationLevel call in checkifAdminCredential
			// need permission on the PerfMBean; an exception from either is reported as a security
			// failure.
			try{
				connection.invoke(perfMbean, "getStatisticSet", new Object[0], new String[0]);
				checkifAdminCredential(perfMbean);
			}catch(Exception ex){
				EUMLog.log("WAS9 : Authentication failure for host : "+host+", soappport : "+soapport);
				returnProps.put("authentication", "failed");
				returnProps.setProperty("healthMessage", "am.webclient.websphere.security.text");
				returnProps.setProperty("error", "am.webclient.websphere.security.text");
				returnProps.setProperty("health","1");
				WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
				return returnProps;
			}
		}catch(Exception exp){
			exp.printStackTrace();
			EUMLog.log("WAS9 : Exception occured while creating JMX connection for host : "+host+", soappport : "+soapport+" --> "+exp.getMessage());
			returnProps.put("authentication", "failed");
			returnProps.setProperty("availability","1");
			// The checks run in order and each later one overrides the last: isDataCollection
			// beats isFromRestAPI, and an exception whose class is exactly
			// ConnectorAuthenticationException beats both. A subclass does not match, because the
			// classes are compared with equals.
			String errorMsg = "am.webclient.websphere.connection.failure";
			if(isFromRestAPI){
				errorMsg = "am.webclient.websphere.api.connection.failure";
			}
			if(isDataCollection){
				errorMsg = "am.webclient.websphere.down";
			}
			if(ConnectorAuthenticationException.class.equals(exp.getClass())){
				errorMsg = "am.webclient.websphere.auth.failure.text";
			}
			WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
			returnProps.setProperty("error", errorMsg);
		}
		return returnProps;
	}
	/**
	 * Reuses the cached AdminClient for resourceId if a wildcard query on the WebSphere domain
	 * still succeeds; otherwise it drops that entry and builds a new SOAP client. The probe query
	 * on a new client throws on a bad host, port or credentials, so the exception reaches
	 * CheckAuthentication's outer catch before anything is cached.
	 */
	private void getConnection() throws Exception{
		if(resourceId!=-1){
			connection = WASConnectionCacheHandler.getInstance().getConnectionFromCache(resourceId);
			if(connection!=null){
				try{							
					connection.queryNames(new ObjectName("WebSphere:*"), null);
					return;
				}catch(Exception ex){
					EUMLog.log("WAS JMX : Error while getting connection from cache for resource : "+resourceId+", host : "+host+", soappport : "+soapport+" . Creating new connection");
					ex.printStackTrace();
					WASConnectionCacheHandler.getInstance().removeConnectionFromCache(resourceId);
				}
			}
		}
		Properties props = new Properties();
		props.put(AdminClient.CONNECTOR_TYPE, AdminClient.CONNECTOR_TYPE_SOAP);
		props.put(AdminClient.CONNECTOR_HOST,host);
		props.put(AdminClient.CONNECTOR_PORT,soapport);
		props.put("loginsource","none");
		// Credentials are added only when a username is set, so a password on its own is never
		// sent.
		if(! "".equals(username)){
			props.put("username", username);
			props.put("password", password);
		}
		connection = AdminClientFactory.createAdminClient(props);
		// This query is what actually proves the connection works; creating the client alone is
		// not taken as success.
		connection.queryNames(new ObjectName("WebSphere:*"), null);
		if(connection!=null && resourceId!=-1){
			WASConnectionCacheHandler.getInstance().addConnectionToCache(resourceId,connection);
		}
	}
	
	/**
	 * Needs node and server to be set, because getPerfMBean and every collector query by them.
	 * Module results are stored under fixed keys such as jvmRuntimeModule and threadPoolModule,
	 * and the whole map is wrapped under "node:server", for example "node01:server1".
	 */
	private Properties getData(){
		Properties toReturn = new Properties();
		ObjectName perfMbean = getPerfMBean();
		if(perfMbean!=null){
			Properties metrics = new Properties();
			metrics.put("jvmRuntimeModule", getJVMMetrics(perfMbean));
			metrics.put("transactionModule", getTransactionMetrics(perfMbean));
			metrics.put("beanModule", getEJBMetrics(perfMbean));
			metrics.put("webAppModule", getWebAppProps(perfMbean));
			metrics.put("servletSessionsModule", getSessionProps(perfMbean));
			metrics.put("jmsModule", getJMSMetrics(perfMbean));
			metrics.put("connectionPoolModule", getConnectionPoolMetrics(perfMbean));
			metrics.put("threadPoolModule", getThreadPoolMetrics(perfMbean));
			// Must come after getWebAppProps, which is what fills servlets.
			if(SecurityUtil.isValid(servlets)){
				metrics.put("servletMetrics", servlets);
			}
			metrics.put("jcaAdapterMetrics", getJCAMetrics(perfMbean));
			// Must come after getJCAMetrics, which is what fills jcaPoolMetrics.
			if(SecurityUtil.isValid(jcaPoolMetrics)){
				metrics.put("jcaPoolMetrics", jcaPoolMetrics);
			}
			// If either name is null, the collected metrics are discarded and an empty result is
			// returned.
			if(node!= null && server!=null)
				toReturn.put(node+":"+server, metrics);
		}
		return toReturn;
	}
	
	/**
	 * Reads the first JVM MBean's stats without its subtree. FreeMemory is derived as HeapSize
	 * minus UsedMemory; for example 524288 and 200000 give 324288. A failed read returns -1 and
	 * flows into that subtraction, so 524288 minus -1 gives 524289.
	 */
	private Properties getJVMMetrics(ObjectName perfMbean){
		Properties jvmMetrics = new Properties();
		try {
			ObjectName jvm[] = getMbeans("JVM");
			if(jvm!=null && jvm.length>0){
				Object[] params = {jvm[0], Boolean.FALSE};
				String[] signature = {"javax.management.ObjectName", "java.lang.Boolean"};
				WSStats jvmStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);	
				long totalMemory = getBoundedRangeStatisticValue("JVM", jvmStatus, "HeapSize");
				long usedMemory = getCountStatisticValue("JVM", jvmStatus, "UsedMemory");
				long freeMemory = totalMemory - usedMemory;
				long cpuUtilization = getCountStatisticValue("JVM", jvmStatus, "ProcessCpuUsage");
				
				jvmMetrics.put("TotalMemory",""+totalMemory);
				jvmMetrics.put("UsedMemory",""+usedMemory);
				jvmMetrics.put("FreeMemory",""+freeMemory);
				jvmMetrics.put("CpuUtilization",""+cpuUtilization);
			}
		} catch (Exception e) {
			EUMLog.log("WAS9 : Error while collecting JVM Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			e.printStackTrace();
		}
		return jvmMetrics;		
	}
	
	/**
	 * Reads only the first TransactionService MBean, after raising its instrumentation level.
	 * GlobalCommitDuration comes from getAverageStatistic and is therefore a total, not a mean.
	 */
	private Properties getTransactionMetrics(ObjectName perfMbean){
		Properties transactionMetrics = new Properties();
		try {
			ObjectName transaction[] = getMbeans("TransactionService");
			if(transaction!=null && transaction.length>0){
				setMBeanInstrumentationLevel(transaction[0], perfMbean);
				Object[] params = {transaction[0], Boolean.FALSE};
				String[] signature = {"javax.management.ObjectName", "java.lang.Boolean"};
				WSStats transStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);	
				
				long globalCommitDuration = getAverageStatistic("Transaction", transStatus, "GlobalCommitTime");
				long globalTransCommitted = getCountStatisticValue("Transaction", transStatus, "CommittedCount");
				long globalTransRolledBack = getCountStatisticValue("Transaction", transStatus, "RolledbackCount");
				long localTransCommitted = getCountStatisticValue("Transaction", transStatus, "LocalCommittedCount");
				long localTransRolledBack = getCountStatisticValue("Transaction", transStatus, "LocalRolledbackCount");
				long numOptimization = getCountStatisticValue("Transaction", transStatus, "OptimizationCount");
				
				transactionMetrics.put("GlobalCommitDuration",""+globalCommitDuration);
				transactionMetrics.put("GlobalTransCommitted",""+globalTransCommitted);
				transactionMetrics.put("GlobalTransRolledBack",""+globalTransRolledBack);
				transactionMetrics.put("LocalTransCommitted",""+localTransCommitted);
				transactionMetrics.put("LocalTransRolledBack",""+localTransRolledBack);
				transactionMetrics.put("NumOptimization",""+numOptimization);
			}
		} catch (Exception e) {
			EUMLog.log("WAS9 : Error while collecting Transaction Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			e.printStackTrace();
		}
		return transactionMetrics;		
	}
	
	/**
	 * For each EJBModule MBean with a non-empty ejbs attribute, the J2EEName is split at its first
	 * "#"; for example "Shop#orders.jar" gives ear "Shop" and jar "orders.jar". Names without "#"
	 * are skipped. Results are keyed by ear, so a later module of the same ear replaces the list
	 * stored for an earlier one.
	 */
	private Properties getEJBMetrics(ObjectName perfMbean) {
		Properties returnProps = new Properties();
		try {
			ObjectName[] ejbModules = getMbeans("EJBModule");
			for (ObjectName name : ejbModules) {
				String [] ejbs = (String[]) connection.getAttribute(name, "ejbs");
				if(ejbs.length>0){
					String ejbModuleName = name.getKeyProperty("J2EEName");
					// fetching ear and ejb module jar name
					int earNameIndex = ejbModuleName.indexOf("#");
					if(earNameIndex!=-1)
					{
						String earName = ejbModuleName.substring(0, earNameIndex);
						String jarName = ejbModuleName.substring(earNameIndex+1);
						ArrayList<Properties>  ejbProps = getEJBBeanMetrics(perfMbean,earName,jarName,ejbs);
						if(ejbProps.size()>0)
							returnProps.put(earName, ejbProps);
					}
				}
			}
		} catch (Exception exp) {
			EUMLog.log("WAS9 : Error while collecting EJB Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			exp.printStackTrace();
		}
		return returnProps;
	}
	
	/**
	 * Turns each bean name into an ObjectName and fetches all of them with one getStatsArray call.
	 * A name that fails to parse throws before that call, and the catch returns an empty list for
	 * the whole module. Null stats entries are skipped.
	 */
	private ArrayList<Properties> getEJBBeanMetrics(ObjectName perfMbean,String earName,String jarName,String[] ejbs){
		ArrayList<Properties> ejbProperties = new ArrayList<Properties>();
		try {
			ObjectName objectNames[] = new ObjectName[ejbs.length];
			for(int i = 0 ; i < ejbs.length; i++) {
				objectNames[i] = new ObjectName(ejbs[i]);
			}		
			Object[] params = {objectNames,Boolean.FALSE};
			String[] signature = {"[Ljavax.management.ObjectName;", "java.lang.Boolean"};
			WSStats[] beanStatus = (WSStats[]) connection.invoke(perfMbean, "getStatsArray", params, signature);
			for (WSStats  status : beanStatus) {
				if (status ==  null) {
					continue;
				}
				Properties individualProps = new Properties();
				String beanName = status.getName();
				String statType = status.getStatsType();
				// The text after the first '#' selects the bean kind; for example a type
				// "x#ejb.stateless" gives "ejb.stateless". With no '#', indexOf returns -1, so the
				// whole string is compared.
				String beanStatType = statType.substring(statType.indexOf('#') + 1, statType.length());
				
				String beanType = null;
				if ("ejb.stateful".equals(beanStatType)) {
					beanType = "am.webclient.websphere.ejb.stateful";
				} else if ("ejb.stateless".equals(beanStatType)) {
					beanType = "am.webclient.websphere.ejb.stateless";
				} else if ("ejb.entity".equals(beanStatType)) {
					beanType = "am.webclient.websphere.ejb.entity";
				} else if ("ejb.messagedriven".equals(beanStatType)) {
					beanType = "am.webclient.websphere.ejb.messagedriven";
				} else if ("ejb.singleton".equals(beanStatType)) {
					beanType = "am.webclient.websphere.ejb.singleton";
				}
				// Beans whose kind matches none of the five known values are left out of the
				// result.
				if(beanType!=null){
					individualProps.put("BeanName",beanName);
					individualProps.put("EarName",earName);
					individualProps.put("JarName",jarName);
					individualProps.put("BeanType",beanType);
					
					String activateCount = ""+getCountStatisticValue("EJB", status, "ActivateCount");
					individualProps.put("ActivateCount",activateCount);
					
					String concurrentLives = ""+getRangeStatistic("EJB", status, "LiveCount");
					individualProps.put("ConcurrentLives",concurrentLives);
					
					String poolSize = ""+getRangeStatistic("EJB", status, "PooledCount");
					individualProps.put("PoolSize",poolSize);
					
					String activationTime = ""+getTimeStatistic("EJB", status, "ActivationTime");
					individualProps.put("ActivationTime",activationTime);
					
					String passivationTime = ""+getTimeStatistic("EJB", status, "PassivationTime");
					individualProps.put("PassivationTime",passivationTime);
					
					String avgMethodResponseTime = ""+getTimeStatistic("EJB", status, "MethodResponseTime");
					individualProps.put("AvgMethodResponseTime",avgMethodResponseTime);
					
					String totalMethodCalls = ""+getCountStatisticValue("EJB", status, "MethodCallCount");
					individualProps.put("TotalMethodCalls",totalMethodCalls);
					ejbProperties.add(individualProps);
				}
			}
		} catch (Exception ex) {
			EUMLog.log("WAS9 : Error while collecting EJB Beans Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return ejbProperties;
	} 
	
	/**
	 * Works in two passes over the SIBMessagingEngine MBeans, reading each with its subtree. The
	 * first pass creates one Properties per bus holding a Queues list; the second adds a
	 * Topicspaces list. The bus name is the text after the last "-" of the stats name; for example
	 * "node1.server1-BusA" gives "BusA". Two engines with the same suffix overwrite each other in
	 * the first pass.
	 */
	private Properties getJMSMetrics(ObjectName perfMbean){
		Properties busMetrics = new Properties();
		try {
			ObjectName[] jmsProviders = getMbeans("SIBMessagingEngine");
			for(ObjectName name:jmsProviders){
				setMBeanInstrumentationLevel(name, perfMbean);
				Object[] params = {name, Boolean.TRUE};
				String[] signature = {"javax.management.ObjectName", "java.lang.Boolean"};
				WSStats jmsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
				if(jmsStatus != null)
				{
					String busNodeName = jmsStatus.getName();
					int busNameIndex = busNodeName.lastIndexOf("-");
					String busName = busNodeName.substring(busNameIndex+1);
					
					Properties props = new Properties();
					ArrayList<Properties> queueList = new ArrayList();
					props.put("Queues",queueList);
					busMetrics.put(busName,props);
					
					WSStats[] jmsSubStatus = jmsStatus.getSubStats();
					if(jmsSubStatus != null) {
						for (WSStats destinationStatus : jmsSubStatus) {
							// Walks the stats tree from the engine to Destinations, then to
							// Queues, then to each queue; nodes with other names at each level are
							// ignored.
							if (destinationStatus != null && "Destinations".equals(destinationStatus.getName())){
								WSStats[] destSubStatus = destinationStatus.getSubStats();
								if(destSubStatus != null){
									for (WSStats status : destSubStatus) {
										if(status != null && "Queues".equals(status.getName())){
											WSStats[] queues = status.getSubStats();
											if(queues != null){
												for (WSStats queue : queues) {
													// Queue names starting with "_SYSTEM.Exception" are
													// left out.
													if(queue!=null && queue.getName() != null && ! queue.getName().startsWith("_SYSTEM.Exception")){
														getJMSQueueData(queue,queueList);
													}
												}
											}
										}
									}
								}
							}							
						}						
					}
				}
			}
			// Stats are fetched again here rather than reused. A bus missing from the first pass
			// gets a new Properties that is never put into busMetrics.
			for(ObjectName name:jmsProviders){
				Object[] params = {name, Boolean.TRUE};
				String[] signature = {"javax.management.ObjectName", "java.lang.Boolean"};
				WSStats jmsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);
				if(jmsStatus != null)
				{
					String busNodeName = jmsStatus.getName();
					int busNameIndex = busNodeName.lastIndexOf("-");
					String busName = busNodeName.substring(busNameIndex+1);
					
					Properties props = new Properties();
					// Reuses the bus map from the first pass so that queues and topic spaces end
					// up side by side.
					if(busMetrics.get(busName) != null){
						props = (Properties) busMetrics.get(busName);
					}
					ArrayList<Properties> topicList = new ArrayList();
					props.put("Topicspaces",topicList);
					WSStats[] jmsSubStatus = jmsStatus.getSubStats();
					if(jmsSubStatus != null) {
						for (WSStats destinationStatus : jmsSubStatus) {
							if (destinationStatus != null && "Destinations".equals(destinationStatus.getName())){
								WSStats[] destSubStatus = destinationStatus.getSubStats();
								if(destSubStatus != null){
									for (WSStats status : destSubStatus) {
										if(status != null && "Topicspaces".equals(status.getName())){
											WSStats[] topics = status.getSubStats();
											if(topics != null){
												for (WSStats topic : topics) {
													if(topic != null){
														getJMSTopicData(topic,topicList);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("WAS9 : Error while collecting JMS Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			e.printStackTrace();
		}
		return busMetrics;
	}
	
	/**
	 * One entry per data source under each JDBCProvider MBean, read with its subtree. The
	 * provider's stats name becomes PoolType and each sub-stat's name becomes PoolName. Each entry
	 * is a one-element list keyed by pool name, so a later data source with the same name replaces
	 * the earlier one. The nested catches mean a failing data source skips only itself and a
	 * failing provider skips only that provider.
	 */
	private Properties getConnectionPoolMetrics(ObjectName perfMbean){
		Properties dsMetrics = new Properties();
		try {
			ObjectName[] jdbcProviders = getMbeans("JDBCProvider");
			for(ObjectName name:jdbcProviders){
				try{
					setMBeanInstrumentationLevel(name, perfMbean);
					Object[] params = {name, Boolean.TRUE};
					String[] signature = {"javax.management.ObjectName", "java.lang.Boolean"};
					WSStats dsStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);	
					if(SecurityUtil.isValid(dsStatus)){
						String poolType = dsStatus.getName();	
						
						// If getSubStats returns null, the for-each throws and the provider-level
						// catch skips this provider.
						WSStats[] subStats = dsStatus.getSubStats();
						// Every statistic below is read from each data source's own stats
						// (datasourceStatus).
						for(WSStats datasourceStatus : subStats){
							try {
								String numCreates = ""+getCountStatisticValue("JDBC", datasourceStatus, "CreateCount");
								// CreateCount is logged under the "JDBC" label and the others
								// under "ConnectionPool"; the label only appears in the failure
								// log.
								String poolSize = ""+getBoundedRangeStatisticValue("ConnectionPool", datasourceStatus, "PoolSize");
								String concurrentWaiters = ""+getRangeStatistic("ConnectionPool", datasourceStatus, "WaitingThreadCount");
								String faults = ""+getCountStatisticValue("ConnectionPool", datasourceStatus, "FaultCount");
								String avgWaitTime = ""+getAverageStatistic("ConnectionPool", datasourceStatus, "WaitTime");
								String percentMaxed = ""+getRangeStatistic("ConnectionPool", datasourceStatus, "PercentMaxed");
								String percentUsed = ""+getRangeStatistic("ConnectionPool", datasourceStatus, "PercentUsed");
								String freePoolSize = ""+getBoundedRangeStatisticValue("ConnectionPool", datasourceStatus, "FreePoolSize");
								
								String poolName = datasourceStatus.getName();
								
								Properties connProperties = new Properties();
								connProperties.put("PoolName", poolName);
								connProperties.put("PoolType", poolType);
								connProperties.put("NumCreates", numCreates);
								connProperties.put("PoolSize", poolSize);
								connProperties.put("ConcurrentWaiters", concurrentWaiters);
								connProperties.put("Faults", faults);
								connProperties.put("AvgWaitTime", avgWaitTime);
								connProperties.put("PercentMaxed", percentMaxed);
								connProperties.put("PercentUsed", percentUsed);
								connProperties.put("FreePoolSize", freePoolSize);
								
								List<Properties> propsList = new ArrayList<Properties>();
								propsList.add(connProperties);
								dsMetrics.put(poolName,propsList);
							} catch(Exception e) {
								e.printStackTrace();
								EUMLog.log("WASJMXDataCollector :: getConnectionPoolMetrics() :: Exception occured while trying to collect data for JDBC connection Pool MO :: Error message - "+e.getMessage()+" :: DataSource name - "+name);
							}
						}
					} else {
						EUMLog.log("WASJMXDataCollector :: getConnectionPoolMetrics() :: Unable to fetch Connection pool Statistics for JDBC provider - "+name+" :: host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
					}
				} catch(Exception e) {					
					e.printStackTrace();
					EUMLog.log("WASJMXDataCollector :: getConnectionPoolMetrics() :: Exception occured while collecting JDBC metrics :: Error message - "+e.getMessage()+" :: DataSource name - "+name);
				 }
			}
		} catch (Exception exp) {
			EUMLog.log("WASJMXDataCollector :: getConnectionPoolMetrics() :: Error while collecting Connection pool Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			exp.printStackTrace();
		}
		return dsMetrics;
	}
	
	/**
	 * Raises the threadPoolModule stat level, then fetches every ThreadPool MBean in one
	 * getStatsArray call. Each pool is keyed by its stats name, and every value is a string that
	 * is -1 when the read fails.
	 */
	private Properties getThreadPoolMetrics(ObjectName perfMbean){
		Properties threadPoolMetrics = new Properties();
		ObjectName[] threadPools = getMbeans("ThreadPool");
		setStatsInstrumentationLevel(perfMbean,new String[]{"threadPoolModule"});
		Object[] params = {threadPools,Boolean.FALSE};
		String [] signature = {"[Ljavax.management.ObjectName;","java.lang.Boolean"};
		try{
			WSStats[] threadStatus = (WSStats[])connection.invoke(perfMbean,"getStatsArray",params,signature);
			for (WSStats status : threadStatus) {
				if(status!=null){
					String threadPoolName = status.getName();
					String threadCreates = ""+getCountStatisticValue("Thread", status, "CreateCount");
					String threadDestroys = ""+getCountStatisticValue("Thread", status, "DestroyCount");
					String activeThreads = ""+getBoundedRangeStatisticValue("Thread", status, "ActiveCount");
					String percentMaxed = ""+getBoundedRangeStatisticValue("Thread", status, "PercentMaxed");
					String poolSize = ""+getBoundedRangeStatisticValue("Thread", status, "PoolSize");
					String percentUsed = ""+getBoundedRangeStatisticValue("Thread", status, "PercentUsed");
					String declaredThreadHungCount = ""+getCountStatisticValue("Thread", status, "DeclaredThreadHungCount");
					
					Properties threadProps = new Properties();
					threadProps.put("ThreadCreates", threadCreates);
					threadProps.put("ThreadDestroys", threadDestroys);
					threadProps.put("ActiveThreads", activeThreads);
					threadProps.put("PercentMaxed", percentMaxed);
					threadProps.put("PoolSize", poolSize);
					threadProps.put("PercentUsed", percentUsed);
					threadProps.put("DeclaredThreadHungCount", declaredThreadHungCount);
					
					threadPoolMetrics.put(threadPoolName,threadProps);
				}
			}
		}catch(Exception exp){
			EUMLog.log("WAS9 : Error while collecting Thread pool Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			exp.printStackTrace();
		}
		return threadPoolMetrics;
	}
	
	/**
	 * Returns the first matching PerfMBean, or null. Query exceptions are swallowed, so null means
	 * either that none matched or that the query failed. A null node or server is written into the
	 * pattern as the text "null".
	 */
	private ObjectName getPerfMBean(){
		String mbeanQuery = "WebSphere:name=PerfMBean,type=Perf,node="+node+",process="+server+",*";
		Set mbeans = null;
		try {
			mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
		} catch (Exception e) {
		}
		if(mbeans!=null && !mbeans.isEmpty()){
			return (ObjectName)mbeans.iterator().next();
		}
		return null;
	}
	
	/**
	 * Picks the first key the Properties iterator returns; its hash order decides which node that
	 * is. The caller has already made sure the map is not empty. An empty node name or an empty
	 * server list gives false, and so does any exception from the query or the permission calls.
	 */
	private boolean isPerfMbeanAccessible(Properties nodesAndServers){
		boolean isAccessible = false;		
		
		String nodeName =(String)nodesAndServers.keySet().iterator().next();
		if(!"".equalsIgnoreCase(nodeName)){
			List<String> servers=(List)nodesAndServers.get(nodeName);
			if(!servers.isEmpty()){
				String serverName = servers.get(0);
				String mbeanQuery = "WebSphere:name=PerfMBean,type=Perf,node="+nodeName+",process="+serverName+",*";
				Set mbeans = null;
				try {
					mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
					if(mbeans!=null && !mbeans.isEmpty()){
						ObjectName perfMbean = (ObjectName)mbeans.iterator().next();
						connection.invoke(perfMbean, "getStatisticSet", new Object[0], new String[0]);
						checkifAdminCredential(perfMbean);
						isAccessible = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return isAccessible;
	}
	/**
	 * Sets the instrumentation level on the first J2EEServer MBean found, using the level value -3
	 * and TRUE as the second argument. Its exceptions are not caught here, so the callers treat a
	 * refusal as an authentication failure. If no server MBean is found, it returns without
	 * testing anything.
	 */
	private void checkifAdminCredential(ObjectName perfMbean)throws Exception{	
		String mbeanQuery = "WebSphere:j2eeType=J2EEServer,type=Server,*";
		Set serverList = connection.queryNames(new ObjectName(mbeanQuery), null);		
		if(serverList!=null && serverList.size() > 0){
			ObjectName objectName = (ObjectName)serverList.iterator().next();
			MBeanLevelSpec mbeanLevelSpec = new MBeanLevelSpec(objectName, new int[] {-3});
			String [] signature = {"[Lcom.ibm.websphere.pmi.stat.MBeanLevelSpec;","java.lang.Boolean"};
			Object[] params = {new MBeanLevelSpec[] {mbeanLevelSpec},Boolean.TRUE};		
			connection.invoke(perfMbean, "setInstrumentationLevel", params, signature);
		}
	}
	/**
	 * Returns every MBean of the given type for the current node and process, in set iteration
	 * order. The array is empty when none match and null when the query throws; the failure is
	 * logged.
	 */
	private ObjectName[] getMbeans(String mbeanType){
		ObjectName oNames[] = null;
		try{
			String queryStr = "WebSphere:*,type="+mbeanType+",node="+node+",process="+server;
			Set oSet = connection.queryNames(new ObjectName(queryStr), null);	
			oNames = new ObjectName[ oSet.size() ];
			Iterator it = oSet.iterator();
			int i= 0;
			while ( it.hasNext() ){
				oNames[i] = (ObjectName) it.next();
				++i;
			}
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while calling getmbeans() : "+mbeanType+"  for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return oNames;
	}
	
	/**
	 * Builds a single StatLevelSpec for the path of the given stat names, with level value -3.
	 * Invoke failures are printed and ignored, so collection continues at whatever level is
	 * already set.
	 */
	private void setStatsInstrumentationLevel(ObjectName perfMbean,String[] stats){
		StatDescriptor statDescriptor = new StatDescriptor(stats);
		StatLevelSpec[] spec = new StatLevelSpec[1];
		spec[0] = new StatLevelSpec(statDescriptor.getPath(), new int[] { -3 });
		String [] signature = {"[Lcom.ibm.websphere.pmi.stat.StatLevelSpec;","java.lang.Boolean"};
		Object[] params = {spec,Boolean.TRUE};
		try {
			connection.invoke(perfMbean, "setInstrumentationLevel", params, signature);
		} catch (InstanceNotFoundException | MBeanException | ReflectionException | ConnectorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as setStatsInstrumentationLevel, but targets one MBean through an MBeanLevelSpec
	 * instead of a stat path.
	 */
	private void setMBeanInstrumentationLevel(ObjectName mbeanObjectName,ObjectName perfMbean) {
		MBeanLevelSpec mbeanLevelSpec = new MBeanLevelSpec(mbeanObjectName, new int[] {-3});
		String [] signature = {"[Lcom.ibm.websphere.pmi.stat.MBeanLevelSpec;","java.lang.Boolean"};
		Object[] params = {new MBeanLevelSpec[] {mbeanLevelSpec},Boolean.TRUE};
		try {
			connection.invoke(perfMbean, "setInstrumentationLevel", params, signature);
		} catch (InstanceNotFoundException | MBeanException | ReflectionException | ConnectorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one Properties per queue to the bus's Queues list. Every value is a string and is -1
	 * when the statistic cannot be read. MessageWaitTime is a total, because getAverageStatistic
	 * returns getTotal.
	 */
	private void getJMSQueueData(WSStats queue,ArrayList<Properties> propsList){		
		String queueName = queue.getName();
		String queueDepth = ""+getCountStatisticValue("JMS", queue, "AvailableMessageCount");
		String uncommittedTrans = ""+getCountStatisticValue("JMS", queue, "UnavailableMessageCount");
		String producedCount = ""+getCountStatisticValue("JMS", queue, "TotalMessagesProducedCount");
		String consumedCount = ""+getCountStatisticValue("JMS", queue, "TotalMessagesConsumedCount");
		String producerCount = ""+getCountStatisticValue("JMS", queue, "LocalProducerCount");
		String consumerCount = ""+getCountStatisticValue("JMS", queue, "LocalConsumerCount");
		String messageWaitTime = ""+getAverageStatistic("JMS", queue, "LocalMessageWaitTime");
		String oldestMessageAge = ""+getCountStatisticValue("JMS", queue, "LocalOldestMessageAge");
		
		Properties queueProps = new Properties();
		queueProps.put("name", queueName);
		queueProps.put("QueueDepth", ""+queueDepth);
		queueProps.put("UncommittedTrans", ""+uncommittedTrans);
		queueProps.put("ProducedCount", ""+producedCount);
		queueProps.put("ConsumedCount", ""+consumedCount);
		queueProps.put("ProducerCount", ""+producerCount);
		queueProps.put("ConsumerCount", ""+consumerCount);
		queueProps.put("MessageWaitTime", ""+messageWaitTime);
		queueProps.put("OldestMessageAge", ""+oldestMessageAge);
		propsList.add(queueProps);
	}
	
	/**
	 * Appends one Properties per topic space to the bus's Topicspaces list. Every count is stored
	 * as a string and is -1 when the read fails.
	 */
	private void getJMSTopicData(WSStats topic,ArrayList<Properties> propsList){
		String topicName = topic.getName();
		String durableSubscription = ""+getCountStatisticValue("JMS", topic,"DurableLocalSubscriptionCount");
		String nonDurableSubscription = ""+getCountStatisticValue("JMS", topic,"NonDurableLocalSubscriptionCount");
		String incompletePublication = ""+getCountStatisticValue("JMS", topic,"IncompletePublicationCount");
		String oldestPublicationAge = ""+getCountStatisticValue("JMS", topic,"LocalOldestPublicationAge");
		String publisherCount = ""+getCountStatisticValue("JMS", topic,"LocalPublisherCount");
		String subscriptionCount = ""+getCountStatisticValue("JMS", topic,"TotalLocalSubscriptionCount");
		String publishedCount = ""+getCountStatisticValue("JMS", topic,"TotalMessagesPublishedCount");
		
		Properties topicProps = new Properties();
		topicProps.put("name", topicName);
		topicProps.put("DurableSubscription", ""+durableSubscription);
		topicProps.put("NonDurableSubscription", ""+nonDurableSubscription);
		topicProps.put("IncompletePublication", ""+incompletePublication);
		topicProps.put("OldestPublicationAge", ""+oldestPublicationAge);
		topicProps.put("PublisherCount", ""+publisherCount);
		topicProps.put("SubscriptionCount", ""+subscriptionCount);
		topicProps.put("PublishedCount", ""+publishedCount);
		propsList.add(topicProps);
	}
	
	/**
	 * For each WebModule MBean, read with its subtree, the stats name is split at its first "#";
	 * for example "Shop#store.war" gives ear "Shop" and war "store.war". Modules are grouped by
	 * ear under a ServletProperties list, and each module adds one Properties that maps the war
	 * name to a one-item list of module totals when a "webAppModule.servlets" sub-stat is present.
	 * Per-servlet entries go to the shared servlets map instead.
	 */
	private Properties getWebAppProps(ObjectName perfMbean){
		Properties result = new Properties();
		try {
			ObjectName[] webApps = getMbeans("WebModule");
			String webModuleName = null;
			String earName = null;
			String warName = null;
			for(ObjectName name:webApps)
			{
				setMBeanInstrumentationLevel(name, perfMbean);
				Object [] params = {name,Boolean.TRUE};
				String [] signature ={ "javax.management.ObjectName",  "java.lang.Boolean"};				
				WSStats webAppStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);	
				webModuleName = webAppStatus.getName();
				int webModuleNameIndex = webModuleName.indexOf("#");
				earName = webModuleName.substring(0, webModuleNameIndex);
				warName = webModuleName.substring(webModuleNameIndex+1);
				
				// Creates the ear's entry the first time the ear is seen, so several wars of one
				// ear share a single ServletProperties list.
				Properties webAppProps = (Properties)result.get(earName);
				if(webAppProps==null){
					webAppProps = new Properties();
					webAppProps.put("ServletProperties", new ArrayList<Properties>());
					result.put(earName, webAppProps);
				}
				ArrayList<Properties> servletPropsList = (ArrayList)webAppProps.get("ServletProperties");
				Properties servletIndividualProps = new Properties();
				servletPropsList.add(servletIndividualProps);
				WSStats[] webAppSubStatus = webAppStatus.getSubStats();
				if (webAppSubStatus != null) {
					for (WSStats servlet : webAppSubStatus) {
						if (SecurityUtil.isValid(servlet)) {							
							WSStats[] servletStats = servlet.getSubStats();
							if ("webAppModule.servlets".equals(servlet.getName())) {
								long totalRequest = getCountStatisticValue("Webapp", servlet, "webAppModule.servlets.totalRequests");
								long concurrentRequests = getRangeStatistic("Webapp", servlet, "webAppModule.servlets.concurrentRequests");
								long numErrors = getCountStatisticValue("Webapp", servlet, "webAppModule.servlets.numErrors");
								long responseTime = getAverageStatistic("Webapp", servlet, "webAppModule.servlets.responseTime");
								List<Properties> servletList = new ArrayList<Properties>();
								Properties servletProps = new Properties();								
								servletList.add(servletProps);
								servletProps.put("TotalRequests", "" + totalRequest);
								servletProps.put("ConcurrentRequests", "" + concurrentRequests);
								servletProps.put("NumErrors", "" + numErrors);
								servletProps.put("ResponseTime", "" + responseTime);
								servletIndividualProps.put(warName, servletList);
							}
							// Runs for each valid sub-stat and scans that sub-stat's own children.
							// Only children with the servletStats type are recorded.
							if((boolean)dcComponents.get("SERVLET")) {
								for(WSStats component : servletStats) {
									if("com.ibm.ws.wswebcontainer.stats.servletStats".equals(component.getStatsType())){
										long totalRequest = getCountStatisticValue("Webapp", component, "webAppModule.servlets.totalRequests");
										long concurrentRequests = getRangeStatistic("Webapp", component, "webAppModule.servlets.concurrentRequests");
										long numErrors = getCountStatisticValue("Webapp", component, "webAppModule.servlets.numErrors");
										long responseTime = getAverageStatistic("Webapp", component, "webAppModule.servlets.responseTime");
										// Converts the total response time into a per-request
										// average; for example 4500 over 90 requests gives 50.
										// When the request count is zero or negative, which
										// includes the -1 failure value, the total is kept
										// unchanged.
										long avgResponseTime = (totalRequest>0) ? (responseTime/totalRequest) : responseTime;
										Properties servletProps = new Properties();
										servletProps.put("TotalRequests", "" + totalRequest);
										servletProps.put("ConcurrentRequests", "" + concurrentRequests);
										servletProps.put("NumErrors", "" + numErrors);
										servletProps.put("ResponseTime", "" + avgResponseTime);
										servletProps.put("Name", component.getName());
										servletProps.put("WebModule", "" + warName);
										servlets.put(webModuleName+"$"+component.getName(), servletProps);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			EUMLog.log("WAS9 : Error while collecting Web app props Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * For each SessionManager MBean, the stats name is split at its first "#" into ear and war, as
	 * in getWebAppProps. One Properties per web module is appended to its ear's list, with each
	 * value as a string and -1 when the read fails.
	 */
	private Properties getSessionProps(ObjectName perfMbean){
		Properties result = new Properties();
		try {
			ObjectName[] sessionManagers = getMbeans("SessionManager");
			String webModuleName = null;
			String earName = null;
			String warName = null;
			for(ObjectName name:sessionManagers)
			{
				setMBeanInstrumentationLevel(name, perfMbean);
				Object[] params = {name,Boolean.TRUE};
				String [] signature ={"javax.management.ObjectName", "java.lang.Boolean"};				
				WSStats webAppStatus = (WSStats) connection.invoke(perfMbean, "getStatsObject", params, signature);	
				webModuleName =webAppStatus.getName();

				int webModuleNameIndex = webModuleName.indexOf("#");
				earName = webModuleName.substring(0, webModuleNameIndex);
				warName = webModuleName.substring(webModuleNameIndex+1);

				ArrayList<Properties> sessionPropsList = (ArrayList)result.get(earName);
				if(sessionPropsList==null){
					sessionPropsList = new ArrayList<Properties>();
					result.put(earName, sessionPropsList);
				}

				Properties props = new Properties();
				props.put("WarName", warName);
				long createdSessions = getCountStatisticValue("Sessionprops", webAppStatus, "CreateCount");
				long invalidatedSessions = getCountStatisticValue("Sessionprops", webAppStatus, "InvalidateCount");
				long affinityBreaks = getCountStatisticValue("Sessionprops", webAppStatus, "AffinityBreakCount");
				long activeSessions = getRangeStatistic("Sessionprops", webAppStatus, "LiveCount");
				long activeCount = getRangeStatistic("Sessionprops", webAppStatus, "ActiveCount");

				props.put("CreatedSessions", ""+createdSessions);
				props.put("InvalidatedSessions", ""+invalidatedSessions);
				props.put("AffinityBreaks", ""+affinityBreaks);
				props.put("ActiveSessions", ""+activeSessions);
				props.put("ActiveCount", ""+activeCount);
				sessionPropsList.add(props);
			}
		} catch (Exception ex) {
			EUMLog.log("WAS9 : Error while collecting Session props Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Does nothing unless the JCA flag is true. For each J2CResourceAdapter MBean it stores the
	 * adapter's values under its stats name. When JCAPOOL is also true, it copies each pool's
	 * values into jcaPoolMetrics, keyed by adapter name, "#" and pool name.
	 */
	private Properties getJCAMetrics(ObjectName perfMBean) {
		
		Properties result = new Properties();		
		try {
			if((boolean) dcComponents.get("JCA")) {
			ObjectName[] jcaModule = getMbeans("J2CResourceAdapter");
				for(ObjectName name: jcaModule) {
					setMBeanInstrumentationLevel(name, perfMBean);
					Object[] params = {name,Boolean.TRUE};
					String [] signature= {"javax.management.ObjectName", "java.lang.Boolean"};
					
					//Get JCA adapter from jcaModule
					WSStats jcaAdapterStatus = (WSStats) connection.invoke(perfMBean, "getStatsObject", params, signature);
					if(SecurityUtil.isValid(jcaAdapterStatus)){
						String adapterName = jcaAdapterStatus.getName();
						long createCount = getCountStatisticValue("JCA_Adapter",jcaAdapterStatus,"CreateCount");
						long closeCount = getCountStatisticValue("JCA_Adapter",jcaAdapterStatus,"CloseCount");
						long poolSize = getBoundedRangeStatisticValue("JCA_Adapter", jcaAdapterStatus,"PoolSize");
						long freePoolSize = getBoundedRangeStatisticValue("JCA_Adapter", jcaAdapterStatus,"FreePoolSize");
						long useTime = getTimeStatistic("JCA_Adapter",jcaAdapterStatus,"UseTime");
						long waitTime = getTimeStatistic("JCA_Adapter",jcaAdapterStatus,"WaitTime");
						long waitingThreadCount = getRangeStatistic("JCA_Adapter",jcaAdapterStatus,"WaitingThreadCount");
						
						Properties adapterDetails = new Properties();
						// Values here are stored as Long objects, while the other modules store
						// strings.
						adapterDetails.put("CreateCount", createCount);
						adapterDetails.put("CloseCount", closeCount);
						adapterDetails.put("PoolSize", poolSize);
						adapterDetails.put("FreePoolSize", freePoolSize);
						adapterDetails.put("UseTime", useTime);
						adapterDetails.put("WaitTime", waitTime);
						adapterDetails.put("WaitingThreadCount", waitingThreadCount);
						
						result.put(adapterName,adapterDetails);
						
						//Get JCA pool from JCA adapter
						WSStats[] jcaAdapterStats = jcaAdapterStatus.getSubStats();
						if(SecurityUtil.isValid(jcaAdapterStats) && (boolean) dcComponents.get("JCAPOOL")) {
							for(WSStats adapter : jcaAdapterStats) {
								if(SecurityUtil.isValid(adapter)) {
									String poolName = adapter.getName();
									// The adapter-level variables are reused for each pool, which
									// is safe because adapterDetails was already filled from them.
									createCount = getCountStatisticValue("JCA_Pool", adapter, "CreateCount");
									closeCount = getCountStatisticValue("JCA_Pool",adapter,"CloseCount");
									poolSize = getBoundedRangeStatisticValue("JCA_Pool", adapter,"PoolSize");
									freePoolSize = getBoundedRangeStatisticValue("JCA_Pool", adapter,"FreePoolSize");
									useTime = getTimeStatistic("JCA_Pool",adapter,"UseTime");
									waitTime = getTimeStatistic("JCA_Pool",adapter,"WaitTime");
									waitingThreadCount = getRangeStatistic("JCA_Pool",adapter,"WaitingThreadCount");
									
									Properties poolDetails = new Properties();
									poolDetails.put("CreateCount", createCount);
									poolDetails.put("CloseCount", closeCount);
									poolDetails.put("PoolSize", poolSize);
									poolDetails.put("FreePoolSize", freePoolSize);
									poolDetails.put("UseTime", useTime);
									poolDetails.put("WaitTime", waitTime);
									poolDetails.put("WaitingThreadCount", waitingThreadCount);
									poolDetails.put("Name", poolName);
									poolDetails.put("AdapterName", adapterName);
									jcaPoolMetrics.put(adapterName+"#"+poolName,poolDetails);									
								}
							}
						}
					}
				}
			}
		} catch(Exception exception) {
			EUMLog.log("WAS9 : Error while collecting JCA Metrics for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId+" : Error message - "+exception.getMessage());
			exception.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Takes the first UnManagedProcess server MBean and copies its node and process keys into node
	 * and server. Returns false only when the query succeeds and finds nothing; if the query
	 * throws, it returns true and leaves node and server unchanged.
	 */
	private boolean getNodeAndServerForBase(){
		boolean isBase = true;
		try{
			String mbeanQuery = "WebSphere:j2eeType=J2EEServer,type=Server,processType=UnManagedProcess,*";
			Set mbeans = connection.queryNames(new ObjectName(mbeanQuery), null);
			if(mbeans.size() > 0){
				Iterator iterator = mbeans.iterator();
				if(iterator.hasNext()){
					ObjectName name = (ObjectName)iterator.next();
					node = name.getKeyProperty("node");
					server = name.getKeyProperty("process");
				}
			}else{
				isBase = false;
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			EUMLog.log("WAS9 : Error while checking if WAS is base for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
		}
		return isBase;
	}

	/**
	 * Maps each node that has a NodeAgent to a List of the names of its ManagedProcess servers; a
	 * node with none maps to an empty list. If an exception occurs partway, the nodes gathered so
	 * far are still returned.
	 */
	private Properties getNodesAndServersForND(){
		Properties nodesAndServers = new Properties();
		try{
			//getting list of nodes present			
			String mbeanQuery = "WebSphere:j2eeType=J2EEServer,type=Server,processType=NodeAgent,*";
			Set nodeList = connection.queryNames(new ObjectName(mbeanQuery), null);

			//iterate through nodes to get servers within them
			Iterator iterator = nodeList.iterator();
			while(iterator.hasNext()){
				ObjectName objectName = (ObjectName)iterator.next();
				String nodeName = objectName.getKeyProperty("node");
				String serverQuery = "WebSphere:j2eeType=J2EEServer,type=Server,node="+nodeName+",processType=ManagedProcess,*";
				Set serverSet = connection.queryNames(new ObjectName(serverQuery), null);
				Iterator serverIterator = serverSet.iterator();
				List<String> serverList = new ArrayList<String>();
				while(serverIterator.hasNext()){
					ObjectName serverObjectName = (ObjectName)serverIterator.next();
					serverList.add(serverObjectName.getKeyProperty("process"));
				}
				nodesAndServers.put(nodeName, serverList);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			EUMLog.log("WAS9 : Error while checking if WAS is ND for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
		}
		return nodesAndServers;
	}
	
	/**
	 * True only when the query succeeds and finds no DeploymentManager server; a failed query
	 * gives false.
	 */
	private boolean isNodeAgent(){
		boolean isNodeAgent = false;
		try{
			String serverQuery =  "WebSphere:j2eeType=J2EEServer,type=Server,processType=DeploymentManager,*";
			Set serverSet = connection.queryNames(new ObjectName(serverQuery), null);
			if(serverSet.isEmpty()){
				isNodeAgent = true; 
			}
		}catch(Exception ex){
			ex.printStackTrace();
			EUMLog.log("WAS9 : Error while checking if details provided are for Node Agent for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
		}
		return isNodeAgent;
	}

	/**
	 * Casts the named statistic to a bounded range and returns its current value. Any exception,
	 * including a ClassCastException when the statistic has another type, is logged and gives -1;
	 * the metric label only affects the log text.
	 */
	private long getBoundedRangeStatisticValue(String metric,WSStats stats,String statistic){
		long value = -1;
		try{
			value = ((WSBoundedRangeStatistic)stats.getStatistic(statistic)).getCurrent();
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while collecting "+metric+" metric : "+statistic+" for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the count of a count statistic, or -1 after logging when the read or the cast fails.
	 */
	private long getCountStatisticValue(String metric,WSStats stats,String statistic){
		long value = -1;
		try{
			value = ((WSCountStatistic)stats.getStatistic(statistic)).getCount();
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while collecting "+metric+" metric : "+statistic+" for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the total, not a mean, so callers that want an average must divide it themselves, as
	 * getWebAppProps does for each servlet. Gives -1 on failure.
	 */
	private long getAverageStatistic(String metric,WSStats stats,String statistic){
		long value = -1;
		try{
			value = ((WSAverageStatistic)stats.getStatistic(statistic)).getTotal();
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while collecting "+metric+" metric : "+statistic+" for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the current value of a range statistic, or -1 after logging when the read or the
	 * cast fails.
	 */
	private long getRangeStatistic(String metric,WSStats stats,String statistic){
		long value = -1;
		try{
			value = ((WSRangeStatistic)stats.getStatistic(statistic)).getCurrent();
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while collecting "+metric+" metric : "+statistic+" for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the accumulated total time of a time statistic, not a per-event figure, or -1 on
	 * failure.
	 */
	private long getTimeStatistic(String metric,WSStats stats,String statistic){
		long value = -1;
		try{
			value = ((WSTimeStatistic)stats.getStatistic(statistic)).getTotalTime();
		}catch(Exception ex){
			EUMLog.log("WAS9 : Error while collecting "+metric+" metric : "+statistic+" for host : "+host+", soappport : "+soapport+" resourceId : "+resourceId);
			ex.printStackTrace();
		}
		return value;
	}
}
