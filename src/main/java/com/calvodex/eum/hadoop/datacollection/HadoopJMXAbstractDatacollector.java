/*
 * Opens JMX connections to a Hadoop NameNode and, when configured, a JobTracker, and turns
 * connection failures into status properties with numeric error codes. getConnection builds
 * per-service settings. getMBeanServerConnection maps them to the upper-case keys given to
 * JMXUtil.getConnector and opens the connector. getMBeanAttributesValue reads attributes through
 * an open connection. The open connections are cached in nnServer and jtServer, so a second
 * getConnection call on the same instance skips any service already connected, and closeConnection
 * should follow getConnection, as HadoopEUMDataCollector does in a finally block.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.glassfish.datacollection.JMXUtil;
import com.calvodex.eum.util.EUMLog;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public abstract class HadoopJMXAbstractDatacollector {
	
	/**
	 * Set only after a NameNode connection has answered getDefaultDomain; while non-null,
	 * getConnection does not reconnect the NameNode.
	 */
	protected MBeanServerConnection nnServer;
	protected MBeanServerConnection jtServer;
	/**
	 * Holds the connector from the latest successful JMXUtil.getConnector call, so a JobTracker
	 * connect replaces the NameNode one here.
	 */
	protected JMXConnector jmxcon;
	/**
	 * Keeps the NameNode connector after jmxcon is overwritten, so closeConnection can still close
	 * it.
	 */
	private JMXConnector nnJmxcon;
	
	
	/*This method needs to be overridden in child class.*/
	public abstract void getPerformanceData(Properties dcProps);
	
	
	
	/**
	 * Get the values of the given MBean attributes
	 * @param server
	 * @param oname
	 * @param attr
	 * @return
	 * @throws Exception
	 */
	protected HashMap<String, String> getMBeanAttributesValue(MBeanServerConnection server,ObjectName oname,String[] attr) throws Exception {
		HashMap<String, String> dataset = new HashMap<String, String>();
    	// getAttributes leaves out attributes it could not read, so the returned map may hold
    	// fewer keys than attr; values are stored as their toString text.
    	AttributeList list =server.getAttributes(oname, attr);
    	for (int i = 0; i < list.size(); i++) {
    	   Attribute att=(Attribute)list.get(i);
    	   dataset.put(att.getName(),att.getValue().toString());   
        }
    	return dataset;
    }
	

	/**
	 * Get MbeanServerConnection fof Name Node and Job Tracker
	 * @param props
	 * @return MBeanServerConnection
	 * @throws Exception 
	 */
	protected MBeanServerConnection getMBeanServerConnection(Properties props) throws Exception {
			String hostName=(String)props.get("HostName");
			// The mixed-case settings are copied to upper-case keys for JMXUtil.getConnector, and
			// props is modified in place.
			props.put("TARGETNAME", hostName);
			props.put("PORTNO", props.get("Port"));
			String jndiPath = (String) props.get("JNDIPath");
			
			// A path without a leading slash is rewritten in both keys, e.g. jmxrmi becomes
			// /jmxrmi.
			if(jndiPath.startsWith("/")) {
				props.put("JNDIPATH", props.get("JNDIPath"));
			}else {
				props.setProperty("JNDIPath","/"+jndiPath);
				props.put("JNDIPATH", props.get("JNDIPath"));
			}
			props.put("USERNAME", props.get("UserName"));
			props.put("PASSWORD", props.get("Password"));
			// Overwrites jmxcon; getConnection copies it to nnJmxcon right after the NameNode call
			// for that reason.
			jmxcon = JMXUtil.getConnector(props, true);
			return jmxcon.getMBeanServerConnection();
		}
	
	/**
	 * Make connection to NameNode, JobTracker, depending upon the services configured hostName and port
	 * @param props
	 * @return
	 */
	public Properties getConnection(Properties props) throws Exception {
		Properties nnProps = new Properties();
		Properties jtProps = new Properties();
		Properties combProp = new Properties();
		// Skipped when a NameNode connection is already cached, leaving nnProps empty.
		if(nnServer == null) {
			 try { 
				  Properties nameNodeConnProps = new Properties();
				  nameNodeConnProps.put("HostName", props.get("NameNodeHost"));
				  nameNodeConnProps.put("Port", props.get("NameNodeJMXPort"));
				  nameNodeConnProps.put("JNDIPath", props.get("NameNodeJNDIPath"));
				  nameNodeConnProps.put("UserName", props.getProperty("NameNodeUserName", ""));
				  nameNodeConnProps.put("Password", props.getProperty("NameNodePassWord", ""));
				  MBeanServerConnection server = getMBeanServerConnection(nameNodeConnProps);
				  nnJmxcon = jmxcon;
				  // nnServer is set only after this call returns, so a server that fails it goes
				  // to the catch blocks and is not cached.
				  server.getDefaultDomain();// For testing the connection.
				  nnServer = server;
	    	
				 }catch (ConnectException exc) {
					 EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting jmx "
						+ "connection for Namenode ==> Host: "+props.getProperty("NameNodeHost")+" port: "
					    + props.getProperty("NameNodeJMXPort")+" JNDIPath: "+props.getProperty("NameNodeJNDIPath")
						+ " errorMsg: "+exc.getMessage());
					 exc.printStackTrace();
					 // java.rmi.ConnectException is caught first and marks the service as
					 // unreachable (availability 1), with code 7002 and the exception text as
					 // message.
					 nnProps.put("script_availability", "1"); 
					 nnProps.put("script_message",exc.getMessage()); 
					 nnProps.put("custom_dc_error_message", "7002");//(Connection to NameNode Reset)
					 nnProps.put("custom_dc_error_code", "error");
			
				 }catch (Exception exc) {
					 EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting jmx "
								+ "connection for Namenode ==> Host: "+props.getProperty("NameNodeHost")+" port: "
							    + props.getProperty("NameNodeJMXPort")+" JNDIPath: "+props.getProperty("NameNodeJNDIPath")
								+ " errorMsg: "+exc.getMessage());
					 exc.printStackTrace();
					 // Other exceptions are sorted by their message text. A missing RMI stub gives
					 // 7003 and an authentication failure gives 7004, both with availability 0.
					 // Anything else, including a null message, falls to 5101 with availability 1.
					 if(exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
						 nnProps.put("script_message",exc.getMessage()); 
						 nnProps.put("script_availability", "0");
						 nnProps.put("custom_dc_error_message", "7003");//(Service not available in NameNode)
						 nnProps.put("custom_dc_error_code", "error");
					 } else if(exc.getMessage() != null && ( exc.getMessage().indexOf("LoginException")!=-1 || exc.getMessage().indexOf("Authentication failed")!=-1) ){
							 nnProps.put("script_message",exc.getMessage()); 
							 nnProps.put("script_availability", "0");
			 				 nnProps.put("custom_dc_error_message", "7004");//(Authentication Failed)
							 nnProps.put("custom_dc_error_code", "error");	 
					  }else {
						 nnProps.put("script_message","5101"); //Its cannot determine error,Connection fail 
						 nnProps.put("script_availability", "1");
						 nnProps.put("custom_dc_error_message", "5101");
						 nnProps.put("custom_dc_error_code", "error");
					  }
						}
				}
		
		/*In Some cases JobTrackprt host and port may empty, so while calling this block of code we should check those values are empty are not*/
		if(jtServer == null &&  !props.getProperty("JobTrackerHost", "").isEmpty() && !props.getProperty("JobTrackerJMXPort", "").isEmpty()){
			try{
				   Properties jobTrackerConnProps = new Properties();
				   jobTrackerConnProps.put("HostName", props.get("JobTrackerHost"));
				   jobTrackerConnProps.put("Port", props.get("JobTrackerJMXPort"));
				   // Unlike the NameNode block, these settings come from the unprefixed JNDIPath,
				   // UserName and PassWord keys.
				   jobTrackerConnProps.put("JNDIPath", props.get("JNDIPath"));
				   jobTrackerConnProps.put("UserName", props.getProperty("UserName", ""));
				   jobTrackerConnProps.put("Password", props.getProperty("PassWord", ""));
				   MBeanServerConnection server = getMBeanServerConnection(jobTrackerConnProps);
				   server.getDefaultDomain();// For testing the connection.
				   // There is no copy to nnJmxcon here, so jmxcon now holds the JobTracker
				   // connector.
				   jtServer = server;
				}catch (ConnectException exc) {
					 EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting jmx "
							 + "connection for Namenode ==> Host: "+props.getProperty("JobTrackerHost")+" port: "
							 + props.getProperty("JobTrackerJMXPort")+" JNDIPath: "+props.getProperty("JNDIPath")	
							 + " errorMsg: "+exc.getMessage());
					 exc.printStackTrace();
	   				 jtProps.put("script_availability", "1"); 
	   				 jtProps.put("script_message",exc.getMessage());
					 jtProps.put("custom_dc_error_message", "7002");//(Connection to NameNode Reset)	
					 jtProps.put("custom_dc_error_code", "error");
				}catch (Exception exc) {
					 EUMLog.log("DEBUG", "HadoopRestAbstractDatacollector: Problem while getting jmx "
							 + "connection for jobtracker ==> Host: "+props.getProperty("JobTrackerHost")+" port: "
							 + props.getProperty("JobTrackerJMXPort")+" JNDIPath: "+props.getProperty("JNDIPath")
							 + " errorMsg: "+exc.getMessage());
					 exc.printStackTrace();
					 if(exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
						 jtProps.put("script_message",exc.getMessage()); 
						 jtProps.put("script_availability", "0");
						 jtProps.put("custom_dc_error_message", "7003");//(Service not available in Job Tracker)
						 jtProps.put("custom_dc_error_code", "error");
					  } else if(exc.getMessage() != null && ( exc.getMessage().indexOf("LoginException")!=-1 || exc.getMessage().indexOf("Authentication failed")!=-1) ){
							 jtProps.put("script_message",exc.getMessage()); 
							 jtProps.put("script_availability", "0");
			 				 jtProps.put("custom_dc_error_message", "7004");//(Authentication Failed)
							 jtProps.put("custom_dc_error_code", "error");	 
					  }else {
							 // Unlike the NameNode fallback, script_message here carries the
							 // exception text rather than 5101.
							 jtProps.put("script_message",exc.getMessage()); 
							 jtProps.put("script_availability", "1");
			 				 jtProps.put("custom_dc_error_message", "5101");//Its cannot determine error,Connection fail
							 jtProps.put("custom_dc_error_code", "error");
					  }
				}
			}
		// Both maps stay empty when their service connects or is skipped; HadoopEUMDataCollector
		// reads a non-empty result as failed authentication.
		combProp = HadoopUtil.getCombinedProperties(nnProps,jtProps);
		return combProp;
	}
	
	public void closeConnection() {
		if(jmxcon != null ) {
			try {
				// Close failures are logged and swallowed, so the NameNode connector below is
				// still closed.
				jmxcon.close();
			} catch (Exception ex) {
				EUMLog.log("DEBUG", "HadoopDatacollector: NameNode JMX Connection is not closed  properly");
			}
		}
		// The identity check avoids closing one connector twice: when only the NameNode was
		// opened, nnJmxcon and jmxcon are the same object.
		if(nnJmxcon != null && nnJmxcon != jmxcon) {
			try {
				nnJmxcon.close();
			} catch (Exception ex) {
				EUMLog.log("DEBUG", "HadoopDatacollector: NameNode JMX Connection is not closed  properly");
			}
		}
	}
}
