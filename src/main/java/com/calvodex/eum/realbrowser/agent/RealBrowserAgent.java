/*
 * Runs a local agent that accepts connections and hands each one to a PlayController task on a
 * fixed thread pool. main needs the eum.home system property. When the isAPM property is true, it
 * first turns proxy settings from AppServer.xml into system properties. It then reads
 * geckoprops.conf, or writes one with defaults, and moves to the next free port if the configured
 * one is taken, saving that port back to the file. Because the pool size is fixed when the
 * singleton is first built, getInstance is called only after the configuration has set poolSize
 * and port.
 */
package com.calvodex.eum.realbrowser.agent;

import com.calvodex.eum.agent.util.EUMEncryptionUtil;
import com.calvodex.eum.realbrowser.play.PlayController;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

/** 
 * Agent that performs the actual browser play.
 *  
 * Agent listens on a local port (9595 by default) for connections and
 * hands each connection to a PlayController in the worker pool.
 * 
 */
public class RealBrowserAgent {
	   /**
	    * Created in the constructor with poolSize threads; each accepted connection becomes one
	    * queued PlayController task.
	    */
	   private ThreadPoolExecutor rbmWorker = null;
	   /**
	    * Read only when the singleton is first constructed, so later calls to setThreadPoolSize do
	    * not resize an existing pool.
	    */
	   private static int poolSize = 20;
	   /**
	    * Created lazily on the first getInstance call.
	    */
	   private static RealBrowserAgent realBrowserAgent = null;
	   ServerSocket serverSocket = null;
	   /**
	    * Starts at 9595, may be replaced by realBrowserPort from the config file and then by the
	    * free-port search; getPort returns the final value.
	    */
	   private static int port = 9595;
	   /**
	    * Maps each entry parsed from AppServer.xml to a Hashtable of its settings;
	    * checkAndSetProxy reads these settings.
	    */
	   private static HashMap eumConfig;
	   
	   
	   /**
		 * getInstance will return RealBrowserAgent after creating it.
		 * 
	   */
	   public static RealBrowserAgent getInstance(){
		   if(realBrowserAgent == null){
			   realBrowserAgent = new RealBrowserAgent(poolSize);
		   }
		   return realBrowserAgent;
	   }
	   
	   /**
	    * The shutdown hook is registered before the pool exists, so it is in place for the agent's
	    * whole life.
	    */
	   protected RealBrowserAgent (final int poolSize){
       	registerForShutDown();
       	RBMLog.log("RealBrowser Agent : New RBM Thread Pool created. Pool size - "+poolSize);
           rbmWorker =  (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize);
	   }
	   
	   public static void main(final String[] args){
		   System.setProperty("realBrowserAgent", "true");
		   RBMLog.initializeRBMLogs();
		   final String serverDir = System.getProperty("eum.home");
		   
		   if(serverDir == null){
			   RBMLog.log("RealBrowser Agent : Server directory not Specified in System Properties. RealBrowser Agent not started");
			   return;
		   }
		   
		   RBMLog.log("RealBrowser Agent : Server directory="+serverDir);
		   
		   // Boolean.getBoolean is true only when the system property isAPM equals "true",
		   // ignoring case.
		   if(Boolean.getBoolean("isAPM")){
			   checkAndSetProxy();
		   }
		   
		   System.setProperty("python.path", serverDir + File.separator + "RealBrowser" + File.separator + "scripts");
		   final Properties rbmProps = new Properties();
		   FileInputStream fileInputStream = null;
		   FileOutputStream fileOutputStream = null;
		   
		   try{
				final File file = new File(serverDir + File.separator + "conf" + File.separator + "geckoprops.conf");
				
				// An existing, non-empty file must contain a numeric realBrowserPort, or parseInt
				// throws. The catch below then skips the free-port check, and the agent starts on
				// the port held so far.
				if(file.exists() && file.length() > 0){
					fileInputStream = new FileInputStream(file);
					rbmProps.load(fileInputStream);
					final String rbmPort = rbmProps.getProperty("realBrowserPort");
					port = Integer.parseInt(rbmPort);
					// The current pool size serves as the default, so a file without poolsize
					// keeps 20.
					poolSize = Integer.parseInt(Util.getProperty(rbmProps, "poolsize", "" + poolSize));
					RBMLog.log("RealBrowser Agent : RBM Configuration File Exists. Properties = "+rbmProps);
				}else{
					// Defaults are written so that later starts find a complete configuration
					// file.
					rbmProps.put("xulagentport","9494");
					rbmProps.put("poolsize", ""+poolSize);
					rbmProps.put("threshold","50");
					rbmProps.put("realBrowserPort", ""+port);
					rbmProps.put("xulscriptdelay", "6000");
					RBMLog.log("RealBrowser Agent : RBM Configuration File does not exists. Writing new Configuration File with props - "+rbmProps);
					fileOutputStream = new FileOutputStream(file);
					rbmProps.store(fileOutputStream, null);
				}
				
				final boolean portCheck = isPortAvailable(port);
				
				if(!portCheck){
					// When the chosen port is busy, the search starts from it and counts upward;
					// the file is then rewritten so realBrowserPort matches the port actually
					// used.
					port = getAvailableFreePort(port);
					RBMLog.log("RealBrowser Agent : Available Free Port for RealBrowser Agent - "+port);
					rbmProps.put("realBrowserPort", ""+port);
					// Any stream left open by the default-file branch is closed before the file is
					// opened again for the rewrite.
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					fileOutputStream = new FileOutputStream(file);	
					rbmProps.store(fileOutputStream, null);
				}	
			}catch(final Exception e){
				RBMLog.log("RealBrowser Agent : Exception occured while reading RBM Configuration file - "+e.getMessage());
			     RBMLog.logError(Util.getStackTrace(e));
			}finally{
				try {
					if(fileOutputStream != null){
						fileOutputStream.close();	
					}	
				} catch (IOException e) {
					RBMLog.log("RealBrowser Agent : Exception while closing fileOutputStream : "+e.getMessage());
				     RBMLog.logError(Util.getStackTrace(e));
				}
				try {
					if(fileInputStream != null){
						fileInputStream.close();
					}	
				} catch (IOException e) {
					RBMLog.log("RealBrowser Agent : Exception while closing fileInputStream : "+e.getMessage());
				     RBMLog.logError(Util.getStackTrace(e));
				}
			}
		   try{
			   // Called only here after configuration, so the pool uses the poolsize read from the
			   // file.
			   final RealBrowserAgent agent = getInstance();
			   agent.start(port);
		   }catch(final Exception e){	
			   RBMLog.log("RealBrowser Agent : Exception occured while starting RealBrowser Agent - "+e.getMessage());
			   RBMLog.logError(Util.getStackTrace(e));
		   }	   
	   }
	   
	   /***
	    * 
	    * Returns available free Port
	    * 
	    * @param port port to start checking from
	    * @return first free port at or above the given port
	    */
	   public static int getAvailableFreePort(int port){
		   // Recursive probe: e.g. with 9595 and 9596 busy and 9597 free, starting at 9595 returns
		   // 9597. Each busy port adds one call level.
		   final boolean portCheck = isPortAvailable(port);
		   
		   if(portCheck){
			   return port;
		   }else{   
			   port = port + 1;
			   port = getAvailableFreePort(port);
		   }
		   return port;
	   }
	   
	   /**
	    * getPort returns the Port on which Agent is running.
	    * 
	    * @return the agent port
	    */
	   public static int getPort(){
		   return port;
	   }
	   
	   /**
		 * setThreadPoolSize will set the value of pool size.
		 * 	
	   */
	   public static void setThreadPoolSize(final int threadPoolSize){
		   poolSize = threadPoolSize;
	   }
	   
	   /**
		 * shutDown will shutdown Server Socket 
		 * as well as Worker Pool.
		 * 
	   */
	   public void shutDown(){
		   // Closing the server socket makes the blocked accept in start throw, which ends the
		   // accept loop. The pool then stops taking new tasks, and System.exit also runs the hook
		   // registered in the constructor.
		   RBMLog.log("RealBrowser Agent : ShutDown called");
		   
		   try{
			   serverSocket.close();
			   RBMLog.log("RealBrowser Agent : Server Socket Successfully closed.");
		   }catch(final Exception x){
			   RBMLog.log("RealBrowser Agent : Exception while closing server socket "+x.getMessage());
			   RBMLog.logError(Util.getStackTrace(x));
		   }
		   
		   rbmWorker.shutdown();
		   RBMLog.log("RealBrowser Agent : Socket closed & WorkerPool Shutdown called successfully");
		   System.exit(0);
	   }
	   
	   /**
		 * registerForShutDown will register the class with
		 * Shutdown Hook.
		 * 
	   */
	   public void registerForShutDown(){
		   RBMLog.log("RealBrowser Agent : Shutdown hook Registered for RealBrowser Agent");
			 // The hook only logs how many monitors were still in progress; it does not wait for
			 // them.
			 Runtime.getRuntime().addShutdownHook(new Thread(){
				  public void run(){
					  RBMLog.log("RealBrowser Agent : Active Monitors in progress - "+PlayController.inProgressMonitors);
					  RBMLog.log("RealBrowser Agent : ShutDown Hook called");
				  }
			  });
	   }	   
	   
	   /**
		 * start opens the server socket and hands each accepted
		 * connection to the Worker Pool.
		 * 
	   */
	   private void start(final int port) throws Exception{
		   Thread.sleep(2000);
		   // Bound to localhost with a backlog of 50, so only local processes can connect; this is
		   // the same binding that isPortAvailable tests.
		   serverSocket = new ServerSocket(port,50,InetAddress.getByName("localhost"));
		   
		   RBMLog.log("RealBrowser Agent : RealBrowser Agent started on port "+port);
		   
		   while (true) {
			   Socket s = null;
			try {
			   // Any accept failure, including the one caused by shutDown closing the socket, logs
			   // and returns, which ends the loop.
			   s = serverSocket.accept();
			} catch (Exception e) {
				RBMLog.log("RealBrowser Agent : Exception occured in RealBrowser Agent serversocket - "+e.getMessage());
				RBMLog.logError(Util.getStackTrace(e));
				return;
			}	  		
			Thread.sleep(10);
			// Each connection gets its own controller holding a reference to this agent, so the
			// agent's methods can be reached from play tasks.
			final PlayController playController = new PlayController(this);
			playController.setSocket(s);
			rbmWorker.execute(playController);
		   }
	   }
	   
	   private static void checkAndSetProxy(){
		   try {
			   eumConfig = XMLParser.parseAPPServer(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"AppServer.xml");
			   
			   Iterator keys = eumConfig.keySet().iterator();
			   while(keys.hasNext()) {
					String key = (String) keys.next();
					Hashtable props = (Hashtable) eumConfig.get(key);
					// A clone with the credential keys removed is used only for logging; the real
					// settings are still read from props. proxy_user is also left out when it has
					// the form of an email address.
					final Hashtable temp = (Hashtable) props.clone();
					temp.remove("proxy_pass");
					temp.remove("password");
					temp.remove("apiKey");
					temp.remove("encryptedProxyPassword");
					final String proxy_username = (String) temp.get("proxy_user");
					
					final String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\." +
		                    "[a-zA-Z0-9_+&*-]+)*@" +
		                    "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
		                    "A-Z]{2,7}$";
					final Pattern pat = Pattern.compile(emailRegex);
					if(proxy_username != null && pat.matcher(proxy_username).matches()){
						temp.remove("proxy_user");
					}
					
					final String proxyType = (String) props.get("proxyType");
					
					RBMLog.log("Props : "+temp);
					
					// A missing or empty proxyType is treated as wpadProxy.
					if(proxyType == null || "".equalsIgnoreCase(proxyType)){
						System.setProperty("proxyType", "wpadProxy");
					}
					else {
						System.setProperty("proxyType", proxyType);
						if("manualProxy".equalsIgnoreCase(proxyType)) {
							final String proxyHost = getProperty(props, "proxy_host");
							final String proxyPort = getProperty(props, "proxy_port");
							final String proxyUser = getProperty(props, "proxy_user");
							final String proxyPass = getProperty(props, "encryptedProxyPassword"); 
							
							// Host and port must both be usable before any proxy property is set,
							// and credentials are set only together with them; the stored password
							// is decrypted before use.
							if(!isEmpty(proxyHost) && !isEmpty(proxyPort)) {
								System.setProperty("proxyHost", proxyHost);
								System.setProperty("proxyPort", proxyPort);
								if(!isEmpty(proxyUser) && !isEmpty(proxyPass)) {
									System.setProperty("proxyUser", proxyUser);
									System.setProperty("proxyPass",  EUMEncryptionUtil.decrypt(proxyPass));
								} 
							}
							
							// noProxy is set only when proxy_bypass is present.
							final String proxyBypass = getProperty(props, "proxy_bypass");
							// getProperty returns null only when the key is absent, so a present
							// key is always copied, even when its value is empty.
							if(proxyBypass != null) {
								System.setProperty("noProxy", proxyBypass);
							}
						}
						else if("pacProxy".equalsIgnoreCase(proxyType)) {
							// pacUrl is set only when the key exists and its value is non-empty.
							if(!"".equals(props.get("pacUrl"))){
								final String pacFileUrl = getProperty(props, "pacUrl");
								if(pacFileUrl != null && !"".equalsIgnoreCase(pacFileUrl)){
									System.setProperty("pacUrl", getProperty(props, "pacUrl"));
								}
							}
						}
					}
				}
		} catch (Exception e) {
			RBMLog.log("Exception while setting proxy : "+e.getStackTrace());
			RBMLog.logError(Util.getStackTrace(e));
		}
	   }
	   
	   /**
	    * Converts the value by string concatenation, so a present key with a null value comes back
	    * as the text "null", which isEmpty treats as empty.
	    */
	   private static String getProperty(final Hashtable properties, final String key) {
			if(properties.containsKey(key)) {
				return properties.get(key)+"";
			}
			return null;
		}
	   
	   private static boolean isEmpty(final String value) {
			if(value == null || "".equals(value) || "null".equals(value)) {
				return true;
			}
			return false;
		}
		
	   /**
	    * Tests the port by binding and then closing a localhost socket with the same settings as
	    * start. Any exception, not only a port already in use, reports the port as taken.
	    */
	   private static boolean isPortAvailable(final int port){
		   try {
			   final ServerSocket socket  = new ServerSocket(port,50,InetAddress.getByName("localhost"));
			   socket.close();
			   return true;
		   } catch (Exception e) {
			   RBMLog.log(port+": Port is already used."); 
			   return false;
		   }
	   }
}
