/*
 * Opens JMX connections to a remote JVM from a map of agent settings and reads MBean data through
 * them: plain attribute maps and per-pool memory usage figures. getConnector builds an RMI JMX
 * service URL, adds credentials when both user name and password are present, and on a failed
 * connect tries once more, first adding an SSL socket factory when the failure message names a
 * naming communication error. getMemoryPoolData queries the MemoryPool MBeans in domains starting
 * with "java", picks pools by substrings of their names according to the vendor string, and reads
 * each pool's Usage attribute through the private getAttributes helper. Read failures are logged
 * or printed and turn into null results or partial maps rather than exceptions, while connect
 * failures on the second try reach the caller.
 */
package com.calvodex.eum.glassfish.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public class JMXUtil {

	/**
	 * Name of the JDK system property that switches host name identification on or off for SSL RMI
	 * client connections.
	 */
	public static final String ENDPOINT_ID_PROP =
	    			 "jdk.rmi.ssl.client.enableEndpointIdentification";

	/**
	 * Same as the two-argument form with glassfish false, so the URL names the RMI server host
	 * and, when the monitor.jmx.rmi.port property is set, its port.
	 */
	public static JMXConnector getConnector(Map agentInfo) throws Exception{
		return getConnector(agentInfo, false);
	}

	/**
	 * Reads TARGETNAME, PORTNO, JNDIPATH, USERNAME and PASSWORD from agentInfo; PORTNO must be a
	 * numeric String or parseInt throws, a null TARGETNAME throws at the first indexOf, and
	 * JNDIPATH is appended verbatim after the port, so it needs its own leading slash.
	 */
	public static JMXConnector getConnector(Map agentInfo, boolean glassfish) throws Exception{
		String namingHost = (String) agentInfo.get("TARGETNAME");
		int namingPort = Integer.parseInt((String)agentInfo.get("PORTNO"));
		String jndiPath = (String)agentInfo.get("JNDIPATH");
		String username = (String)agentInfo.get("USERNAME");
		String password = (String)agentInfo.get("PASSWORD");

		// A host name containing an underscore is resolved first, so the URL carries its numeric
		// address instead; the lookup throws UnknownHostException if the name cannot be resolved.
		if(namingHost.indexOf("_") != -1) {
			InetAddress address = InetAddress.getByName(namingHost);
			namingHost = address.getHostAddress();
		}
		String serverProtocol = "rmi";
		String serverHost =  namingHost;
		// An unset or blank property gives an empty suffix, so the URL names no RMI server port; a
		// value of "9999" gives ":9999".
		String rmiport = System.getProperty("monitor.jmx.rmi.port");
		String rmiportid = (rmiport == null || rmiport.trim().equals("")) ? "" : ":" + rmiport;

		JMXServiceURL url = null;
		// Hosts containing a colon are taken as IPv6 literals and wrapped in brackets unless
		// already bracketed, so "fe80::1" becomes "[fe80::1]" and the colons are not read as a
		// port separator.
		serverHost = serverHost.indexOf(":") != -1 && !serverHost.startsWith("[") ? "[" + serverHost + "]" : serverHost;
		namingHost = namingHost.indexOf(":") != -1 && !namingHost.startsWith("[") ? "[" + namingHost + "]" : namingHost;
		
		if(glassfish) {
			url = new JMXServiceURL("service:jmx:"+serverProtocol+":///jndi/rmi://"+namingHost +":"+ namingPort + jndiPath);
		} else {
			url =  new JMXServiceURL("service:jmx:"+serverProtocol+"://"+serverHost+rmiportid+"/jndi/rmi://"+namingHost +":"+ namingPort + jndiPath);
		}	
	    Map env = new HashMap();
	    // The /jndi/ part of the URL is looked up through the RMI registry context factory named
	    // here.
	    env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
	    // Credentials go under the standard jmx.remote.credentials key as a two-element String
	    // array; if either value is null, none are sent.
	    if (username != null && password != null) {
	    	String [] credentials = {username, password};
	    	env.put("jmx.remote.credentials", credentials);
	    }

		JMXConnector connector = null;
		try {
		    connector = JMXConnectorFactory.connect(url, env);
		} catch (Exception ex) {
	    	if(connector != null){
	    		connector.close();
	    		connector=null;
	    	}
    		// Only a failure whose message contains "javax.naming.CommunicationException" switches
    		// the retry to SSL sockets; any other failure is retried once with the same
    		// environment.
    		if (ex.getMessage() != null && ex.getMessage().contains("javax.naming.CommunicationException")) {
    			// a communication failure may mean the registry expects SSL, so retry with the SSL client factory
				env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
		    }
	    	// This second attempt is not caught, so its exception propagates to the caller and
	    	// there is no third try.
	    	connector = JMXConnectorFactory.connect(url, env);
		}
		return connector;
	}


	/**
	 * Fetches all requested attributes in one call and maps each returned attribute name to its
	 * value; attributes the server cannot read are absent from the AttributeList, so they are
	 * simply missing keys. Any exception is logged and gives null, which callers must tell apart
	 * from an empty map.
	 */
	public static Map<String, Object> getAttributesAsMap(MBeanServerConnection server,
			ObjectName objectName, String[] params ){
		try {
			AttributeList list = server.getAttributes(objectName, params);
			Map<String, Object> values = new HashMap<String, Object>();
			Attribute a;
			for(int i=0, size=list.size(); i<size; i++){
				a =(Attribute)list.get(i);
				values.put(a.getName(), a.getValue());
			}
			return values;
		} catch (Exception e) {
			EUMLog.log("JMXUtil :: getAttributesAsMap() :: Exception while fetching attribute :: ");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a map keyed by each matched pool's full ObjectName string, each value holding max,
	 * committed, init and used. max and used stay in bytes while committed and init are divided by
	 * Constants.ONE_MB_IN_BYTES with integer division, so anything smaller than that divisor
	 * becomes 0; an undefined max stays -1.
	 */
	public static HashMap<String,HashMap<String,Long>> getMemoryPoolData(MBeanServerConnection server, String vendor){

		HashMap<String,HashMap<String,Long>> memPool=new HashMap<String,HashMap<String,Long>>();
		String attrs[]={"Usage"};
		Object values[]=null;
		HashMap<String,Long> memPoolData=null;


		try {
			// The pattern matches any domain beginning with "java" whose type key is MemoryPool,
			// with any further keys; the null query adds no extra filter.
			Set mbeans = server.queryNames(new ObjectName("java*:type=MemoryPool,*"),null);

			for (Object mbean : mbeans){

				// A fresh inner map per MBean; pools matching no branch get no entry, while a
				// matched pool whose read returned null is still stored with an empty inner map.
				memPoolData=new HashMap<String,Long>();
				ObjectName oname=(ObjectName)mbean;
				String mponame=oname.toString();

				// Vendor tests run in order Sun or Azul, then IBM, then BEA or Oracle, so a string
				// containing both "Sun" and "Oracle" takes this first branch; a null vendor throws
				// here and the outer catch returns the still empty map.
				if(vendor.contains("Sun") || (vendor.contains("Azul"))){
					// Substrings are tested against the whole ObjectName string, domain and type
					// key included, and the first matching branch wins; the Perm Gen branches
					// split on "shared", then "ro" or "rw".
					if(mponame.indexOf("Eden")!=-1 ){
						values= getAttributes(server,oname,attrs);

						if(values!= null){
							// values[0] is the Usage attribute, a MemoryUsage-shaped CompositeData
							// with long init, used, committed and max items; an empty result array
							// makes this index throw, and the outer catch then ends the scan with
							// the pools gathered so far.
							CompositeData edendata=(CompositeData)values[0];
							memPoolData.put("max",(Long)edendata.get("max"));
							memPoolData.put("committed",( ((Long)edendata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)edendata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)edendata.get("used"));
						}

						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Survivor")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!=null){
							CompositeData survivordata=(CompositeData)values[0];
							memPoolData.put("max",(Long)survivordata.get("max"));
							memPoolData.put("committed",( ((Long)survivordata.get("committed")) /Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("init",( ((Long)survivordata.get("init")) /Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("used",(Long)survivordata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Tenured")!=-1 || mponame.indexOf("PS Old Gen")!=-1 || mponame.indexOf("CMS Old Gen")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData tenureddata=(CompositeData)values[0];
							memPoolData.put("max",(Long)tenureddata.get("max"));
							memPoolData.put("committed",( ((Long)tenureddata.get("committed")) /Constants.ONE_MB_IN_BYTES));
							memPoolData.put("init",( ((Long)tenureddata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)tenureddata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Code")!=-1 && mponame.indexOf("Cache")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData codecachedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)codecachedata.get("max"));
							memPoolData.put("committed",( ((Long)codecachedata.get("committed")) /Constants.ONE_MB_IN_BYTES));
							memPoolData.put("init",(((Long)codecachedata.get("init"))/Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)codecachedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Perm Gen")!=-1 && mponame.indexOf("shared")==-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData permgendata=(CompositeData)values[0];
							memPoolData.put("max",(Long)permgendata.get("max"));
							memPoolData.put("committed",( ((Long)permgendata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",(( (Long)permgendata.get("init")) /Constants.ONE_MB_IN_BYTES));
							memPoolData.put("used",(Long)permgendata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Perm Gen")!=-1 && mponame.indexOf("shared")!=-1 && mponame.indexOf("ro")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData permgenrodata=(CompositeData)values[0];
							memPoolData.put("max",(Long)permgenrodata.get("max"));
							memPoolData.put("committed",( ((Long)permgenrodata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",(((Long)permgenrodata.get("init"))/Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("used",(Long)permgenrodata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Perm Gen")!=-1 && mponame.indexOf("shared")!=-1 && mponame.indexOf("rw")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData permgenrwdata=(CompositeData)values[0];
							memPoolData.put("max",(Long)permgenrwdata.get("max"));
							memPoolData.put("committed",( ((Long)permgenrwdata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",(((Long)permgenrwdata.get("init"))/Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("used",(Long)permgenrwdata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					} else if(mponame.indexOf("Metaspace")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData mspacedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)mspacedata.get("max"));
							memPoolData.put("committed",( ((Long)mspacedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",(((Long)mspacedata.get("init"))/Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("used",(Long)mspacedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					} else if(mponame.indexOf("Compressed")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData ccspacedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)ccspacedata.get("max"));
							memPoolData.put("committed",( ((Long)ccspacedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",(((Long)ccspacedata.get("init"))/Constants.ONE_MB_IN_BYTES) );
							memPoolData.put("used",(Long)ccspacedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}


				}else if(vendor.contains("IBM")){
					// Pool names in this branch are matched with case-sensitive substrings such as
					// lowercase "code", "cache" and "storage", tested in the order shown.
					if(mponame.indexOf("JIT")!=-1 && mponame.indexOf("code")!=-1 && mponame.indexOf("cache")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData jitcodecachedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)jitcodecachedata.get("max"));
							memPoolData.put("committed",( ((Long)jitcodecachedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)jitcodecachedata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)jitcodecachedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("JIT")!=-1 && mponame.indexOf("data")!=-1 && mponame.indexOf("cache")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData jitdatacachedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)jitdatacachedata.get("max"));
							memPoolData.put("committed",( ((Long)jitdatacachedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)jitdatacachedata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)jitdatacachedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("class")!=-1 && mponame.indexOf("storage")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData classstoragedata=(CompositeData)values[0];
							memPoolData.put("max",(Long)classstoragedata.get("max"));
							memPoolData.put("committed",( ((Long)classstoragedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)classstoragedata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)classstoragedata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("miscellaneous")!=-1 && mponame.indexOf("non-heap")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData miscnonheapdata=(CompositeData)values[0];
							memPoolData.put("max",(Long)miscnonheapdata.get("max"));
							memPoolData.put("committed",( ((Long)miscnonheapdata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)miscnonheapdata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)miscnonheapdata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Java")!=-1 && mponame.indexOf("heap")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values != null){
							CompositeData javaheapdata=(CompositeData)values[0];
							memPoolData.put("max",(Long)javaheapdata.get("max"));
							memPoolData.put("committed",( ((Long)javaheapdata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("init",( ((Long)javaheapdata.get("init")) /Constants.ONE_MB_IN_BYTES ));
							memPoolData.put("used",(Long)javaheapdata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}
				}else if(vendor.contains("BEA") || vendor.contains("Oracle")){
					if(mponame.indexOf("Java")!=-1 && mponame.indexOf("Heap")!=-1){
						values = getAttributes(server,oname,attrs);
						if(values!= null){
							CompositeData javaheapdata=(CompositeData)values[0];
							memPoolData.put("max",(Long)javaheapdata.get("max"));
							memPoolData.put("committed",( ((Long)javaheapdata.get("committed")) /Constants.ONE_MB_IN_BYTES));
							memPoolData.put("init",( ((Long)javaheapdata.get("init")) /Constants.ONE_MB_IN_BYTES));
							memPoolData.put("used",(Long)javaheapdata.get("used"));
						}
						memPool.put(mponame, memPoolData);
					}else if(mponame.indexOf("Nursery")!=-1){
						// When an exception is caught, the put below it is skipped, so that pool
						// gets no entry at all rather than an empty one.
						try{
							values = getAttributes(server,oname,attrs);
							if(values!= null){
								CompositeData nurserydata=(CompositeData)values[0];
								memPoolData.put("max",(Long)nurserydata.get("max"));
								memPoolData.put("committed",( ((Long)nurserydata.get("committed")) /Constants.ONE_MB_IN_BYTES));
								memPoolData.put("init",( ((Long)nurserydata.get("init")) /Constants.ONE_MB_IN_BYTES ));
								memPoolData.put("used",(Long)nurserydata.get("used"));
							}
							memPool.put(mponame, memPoolData);
						}catch(Exception e){
							EUMLog.log("Exception while getting Nursery Memory Pool"+e.getMessage());
						}
					}else if(mponame.indexOf("Old Space")!=-1){
						try{
							values = getAttributes(server,oname,attrs);
							if(values!= null){
								CompositeData oldspacedata=(CompositeData)values[0];
								memPoolData.put("max",(Long)oldspacedata.get("max"));
								memPoolData.put("committed",( ((Long)oldspacedata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
								memPoolData.put("init",( ((Long)oldspacedata.get("init")) /Constants.ONE_MB_IN_BYTES));
								memPoolData.put("used",(Long)oldspacedata.get("used"));
							}
							memPool.put(mponame, memPoolData);
						}catch(Exception e){
							EUMLog.log("Exception while getting Old Space Memory Pool:"+e.getMessage());
							e.printStackTrace();
						}
					}else if(mponame.indexOf("Class Memory")!=-1){
						try{
							values = getAttributes(server,oname,attrs);
							if(values!= null){
								CompositeData classmemdata=(CompositeData)values[0];
								memPoolData.put("max",(Long)classmemdata.get("max"));
								memPoolData.put("committed",( ((Long)classmemdata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
								memPoolData.put("init",( ((Long)classmemdata.get("init")) /Constants.ONE_MB_IN_BYTES));
								memPoolData.put("used",(Long)classmemdata.get("used"));
							}
							memPool.put(mponame, memPoolData);
						}catch(Exception e){
							EUMLog.log("Exception while getting Old Space Memory Pool:"+e.getMessage());
							e.printStackTrace();
						}
					}else if(mponame.indexOf("ClassBlock Memory")!=-1){
						try{
							values = getAttributes(server,oname,attrs);
							if(values!= null){
								CompositeData classblockdata=(CompositeData)values[0];
								memPoolData.put("max",(Long)classblockdata.get("max"));
								memPoolData.put("committed",( ((Long)classblockdata.get("committed")) /Constants.ONE_MB_IN_BYTES ));
								memPoolData.put("init",( ((Long)classblockdata.get("init")) /Constants.ONE_MB_IN_BYTES));
								memPoolData.put("used",(Long)classblockdata.get("used"));
							}
							memPool.put(mponame, memPoolData);
						}catch(Exception e){
							EUMLog.log("Exception while getting Old Space Memory Pool:"+e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the query or an unguarded pool stops the loop; the method still
			// returns the partly filled map, never null.
			e.printStackTrace();
		}
		return memPool;
	}

	/**
	 * Copies attribute values in AttributeList order, so index 0 is the first attribute the server
	 * could read, not necessarily attrs[0]; the array is shorter than attrs when some cannot be
	 * read, and any exception is printed and gives null.
	 */
	private static Object[] getAttributes(MBeanServerConnection server, ObjectName o, String[] attrs) {
		try {
			AttributeList list=server.getAttributes(o,attrs);
			Object[] values =new Object[list.size()];
			Attribute a;
			for(int i=0, size=list.size(); i<size; i++){
				a=(Attribute) list.get(i);
				values[i]=a.getValue();
			}
			return values;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
