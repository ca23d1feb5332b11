/*
 * Keeps one connection per application-server entry read from AppServer.xml under the eum.home
 * conf directory, storing each in serverVsConObj under a "host_port" key. The constructor
 * registers a shutdown hook and records the agent name and IP in the shared ObjectHolder.
 * startServer then runs initAllServer, which starts each new entry's connection on its own thread,
 * so isStarted turns true before those connections are up. shutDown stops every stored connection
 * and sends it a shutdown notification. updateAndStartServer swaps or adds a single entry on the
 * caller's thread.
 */
package com.calvodex.eum.agent.commframework.am;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class AMServerManager implements ServerInterface{
	
	public ObjectHolder  objectHolder=ObjectHolder.getInstance();
	public HashMap serverVsConObj=new HashMap();
	String module="AGENT";
	/**
	 * Set by startServer once initAllServer returns, not once the connection threads have finished
	 * startAgent.
	 */
	public boolean isStarted=false;
	
	public boolean isStarted() {
		return isStarted;
	}
	
	
	public AMServerManager()
	{
		// Registered before anything else, so JVM exit still runs shutDown if a later step here
		// fails.
		addShutdownHook();
		String agentName="";
		String agentIP="";
		try {
			// If a lookup fails, the name or IP stays "".
			agentName=InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			agentIP=InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		Properties prop = Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"agent.conf");
		EUMLog.log(module, "[ AMServerManager ] prop="+prop);
		if(prop!=null && prop.containsKey("agent.allow.samehostname")
				&& "true".equalsIgnoreCase(prop.getProperty("agent.allow.samehostname")))
		{
			if(agentName!=null && !"".equals(agentName))
			{
				agentName=agentName+"#IP-"+agentIP;
			}
			else
			{
				agentName=agentIP;
			}
		}
		objectHolder.setAgentName(agentName);
		objectHolder.setAgentIP(agentIP);
	    objectHolder.setAPPServerManager(this);
	
	}
	
	@Override
	public void startServer(String args[]) throws Exception {
		EUMLog.log(module, "[ AMServerManager ][ APPMANAGER AGENT ] [ STARTING ]");
		initAllServer();
		isStarted = true;
		EUMLog.log(module, "[ AMServerManager ][ APPMANAGER AGENT ] [ STARTED ]");
		// console message
		EUMLog.consolePrintln("[ START ][  APPMANAGER AGENT ] [ Started ]");
	}
	
	
	@Override
	public void shutDown() {
		try
		{
			EUMLog.log(module, "[ AMServerManager ] [ Going to Shutdown AMServer Agents ]");
			// Holding the map lock keeps connection threads from adding entries during iteration.
			// Stop comes before the notification. A failure on one connection is caught inside the
			// loop, so the rest are still handled.
			synchronized(serverVsConObj) {
			Set set=serverVsConObj.keySet();
			Iterator itr=set.iterator();
			while(itr.hasNext())
			{
				try { 
					
					AMServerConnection connection=(AMServerConnection)serverVsConObj.get((String)itr.next());
					connection.stop();
					connection.sendShutdownNotification();    //shut down notification
					connection=null;
				}
				catch (Exception exp) {
					exp.printStackTrace();
				}
			}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initAllServer()
	{
		try{
			
			HashMap details=XMLParser.parseAPPServer(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"AppServer.xml");
			Set set=details.keySet();
			Iterator itr=set.iterator();
			String key=null;
			
			while(itr.hasNext())
			{
				// Entries whose value is null are skipped.
				key=""+itr.next();
				Hashtable props=(Hashtable)details.get(""+key);
				if(props!=null)
				{
					// An entry already in the map is neither restarted nor reconfigured.
					if(!serverVsConObj.containsKey(key))
					{
						setFilePropsinCache(props);
						// Starting each connection on its own thread keeps one slow startAgent
						// from holding up the others. The thread captures this entry's props.
						Thread t = new Thread(){
							public void run()
							{
								startAMServerConnectionProcess(props);								
							}
						};
						t.start();		
					}					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies one entry into Util. A missing host or apiKey becomes "", a missing port -1 and a
	 * missing useRunTime "false". Proxy settings are set only when proxyType is exactly
	 * "manualProxy", as type "1"; any other value sets type "0" and leaves the other proxy setters
	 * uncalled. A non-numeric port throws inside the try, which is logged and skips every later
	 * setter.
	 */
	private void setFilePropsinCache(Hashtable fileProps) {
		try {
			Util.setHostname(String.valueOf(fileProps.getOrDefault("host", "")));
			Util.setPortNo(Integer.parseInt(String.valueOf(fileProps.getOrDefault("port", -1))));
			Util.setApiKey(String.valueOf(fileProps.getOrDefault("apiKey", "")));
			Util.setUseRunTime(String.valueOf(fileProps.getOrDefault("useRunTime", "false")));
			if("manualProxy".equals(fileProps.get("proxyType"))) {
				Util.setProxyType("1");
				Util.setProxyHost(String.valueOf(fileProps.getOrDefault("proxy_host", "")));
				Util.setProxyPort(Integer.parseInt(String.valueOf(fileProps.getOrDefault("proxy_port", -1))));
				Util.setProxyUsername(String.valueOf(fileProps.getOrDefault("proxy_user", "")));
				Util.setProxyPassword(String.valueOf(fileProps.getOrDefault("encryptedProxyPassword", "")));
				Util.setProxyBypass(String.valueOf(fileProps.getOrDefault("proxy_bypass", "")));
			}
			else {
				Util.setProxyType("0");
			}
			EUMLog.log("CONFIG", " Proxy Type = " + fileProps.get("proxyType"));
		}catch(Exception ex) {
			EUMLog.log(module, "AMServerManager :: setFilePropsinCache() :: Error while setting the file props in cache : error - " + ex.getMessage());
		}
	}

	/**
	 * The connection is put in the map before startAgent, so shutDown can reach it while it is
	 * still starting. A missing host gives a key such as "null_443". Any exception is logged with
	 * its stack trace and the thread ends.
	 */
	private void startAMServerConnectionProcess(Hashtable props) {
		try {
			AMServerConnection connection=new AMServerConnection();
			connection.setProperties(props);
			StringBuilder hostPortKey = new StringBuilder();
			hostPortKey.append(props.get("host")).append("_").append(props.get("port"));
			synchronized(serverVsConObj) {
				serverVsConObj.put(hostPortKey.toString(),connection);
			}
			connection.startAgent();
		} catch (Exception e) {
			EUMLog.log("console", "AMServerManager :: startAMServerConnectionProcess() :: Exception while starting the process :: Error - "+ Util.getStackTrace(e));
		}
	}


	/**
	 * Returns null when no connection is stored under "host_port".
	 */
	public AMServerConnection getAPPServer(String host,String port)
	{
		if(serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection)serverVsConObj.get(host+"_"+port);
		}
		return null;
	}
	
	public AMServerConnection removeAPPServer(String host,String port)
	{
		if(serverVsConObj.containsKey(host+"_"+port))
		{
			return (AMServerConnection)serverVsConObj.remove(host+"_"+port);
		}
		return null;
	}
		
	/**
	 * Re-reads AppServer.xml and acts only on the entry whose key equals newhost_newport. If none
	 * matches, nothing changes. If the old host_port is registered, that connection is removed and
	 * stopped before the replacement starts. The replacement is put in the map only after
	 * startAgent returns.
	 */
	public void updateAndStartServer(String host,String port,String newhost,String newport) 
	{
		try{
			
			HashMap details=XMLParser.parseAPPServer(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"AppServer.xml");
			
			Set set=details.keySet();
			Iterator itr=set.iterator();
			
			while(itr.hasNext())
			{
				String key=""+itr.next();
				
				if(key.equals(newhost+"_"+newport))
				{
					Hashtable props=(Hashtable)details.get(""+key); 
					
					if(props!=null)
					{
						if(serverVsConObj.containsKey(host+"_"+port))
						{
							
							AMServerConnection connection=removeAPPServer(""+host,""+port);
							if(connection!=null)   connection.stop();
							
							connection=null;
							connection=new AMServerConnection();
							connection.setProperties(props);
							connection.startAgent();
							
							serverVsConObj.put(newhost+"_"+newport,connection);
						}
						else{
							
							AMServerConnection connection=new AMServerConnection();
							connection.setProperties(props);
							connection.startAgent();
							serverVsConObj.put(newhost+"_"+newport,connection);
						}
						
					}
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					EUMLog.log(module, "[ AMServerManager ] [ Shutdown Hook Called ] ");
					shutDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only fetches the manager from ObjectHolder; nothing is started.
	 */
	public static void main(String args[])
	{
		ObjectHolder oh=ObjectHolder.getInstance();
		AMServerManager obm=oh.getAPPServerManager();

	}
}
