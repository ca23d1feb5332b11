/*
 * Keeps one process-wide set of vSphere sessions keyed by device name, created on demand and
 * reused between callers. getInstance builds the singleton, registers a JVM shutdown hook that
 * logs out every stored session, and starts a daemon timer that periodically drops sessions judged
 * not alive. The credentialed getVimService builds an https URL, logs in, replaces any earlier
 * session for that device and stores its ServiceContent, which getPerfMgr and serverLoggedIn later
 * read. A device must be logged in before its performance manager is requested, since lookups only
 * read the two maps.
 */
package com.calvodex.eum.vservers.poll.vmware;

import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMWareSessionHandler {

	private static VMWareSessionHandler instance = null;
	private boolean shutdown = false;
	/**
	 * Device name to ServerConnection; a concurrent map so the timer thread can iterate and remove
	 * while other threads put new sessions.
	 */
	private Map viConnectionMap = new ConcurrentHashMap();
	/**
	 * Device name to ServiceContent, written at the same point as viConnectionMap but not pruned
	 * by the timer, so an entry can outlive its connection.
	 */
	private Map viServiceContentMap = new ConcurrentHashMap();
	private Timer timer = null;	
	private static boolean show_DEBUG = true;
	/**
	 * Timer period: 1200 s, multiplied by 1000 below to 1,200,000 ms between keepalive runs.
	 */
	static final int KEEPALIVE_DELAY_SEC = 20 * 60; //In Sec
	public static final ManagedObjectReference SERVICE_INSTANCE_MOR;

	static {
		// A managed object reference whose type and value are both ServiceInstance, the root
		// object of the vSphere API.
		SERVICE_INSTANCE_MOR = new ManagedObjectReference();
		SERVICE_INSTANCE_MOR.set_value("ServiceInstance");
		SERVICE_INSTANCE_MOR.setType("ServiceInstance");
	}
	
	private static Logger logger = Logger.getLogger("URL");

	/**
	 * Synchronized on the class so two first callers cannot each create an instance and start two
	 * timers and two hooks.
	 */
	public static synchronized VMWareSessionHandler getInstance() {
		if (instance == null) {
			instance = new VMWareSessionHandler();
			instance.init();
		}
		return instance;
	}

	private void init() {
		addShutdownHook();
		keepAliveSession();
	}

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				logger.log(Level.INFO, " VMWare : vimonitor shutdown hook called for ==> " + viConnectionMap);
				shutdownAction();
			}
		});

	}
	
	/**
	 * Stops the keepalive timer, then logs out every stored connection from a snapshot array; each
	 * logout has its own try so one failing session does not stop the rest. Map entries are left
	 * in place.
	 */
	public void shutdownAction() {

		try {
			logger.log(Level.INFO, " VMWare : vimonitor shutdown hook called for ==> " + viConnectionMap);
			shutdown = true;
			if (timer != null) {
				timer.cancel();
			}

			Collection sessionObjList = viConnectionMap.values();
			ServerConnection[] valArr = (ServerConnection[]) sessionObjList
					.toArray(new ServerConnection[sessionObjList.size()]);
			int size = valArr.length;
			for (int j = 0; j < size; j++) {
				ServerConnection sc = valArr[j];
				try {
					sc.logout();
					logger.log(Level.INFO, " VMWare : logout session for -->" + sc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void keepAliveSession() {
		// true makes the timer thread a daemon, so it does not keep the JVM running on its own;
		// the first run starts at once (delay 0).
		timer = new Timer(true);
		try {

			timer.scheduleAtFixedRate(new TimerTask() {

				public void run() {
					long startTime = System.currentTimeMillis();
					printDebug(" vmware.keepalivecheck.started !! ");
					List cleanUpList = new ArrayList(2);
					int size = viConnectionMap.size();
					printDebug(" vmware.keepalive.session.size  " + size);
					Iterator viServiceIterator = viConnectionMap.keySet()
							.iterator();
					while (viServiceIterator.hasNext()) {
						try {
							String deviceName = (String) viServiceIterator.next();
							ServerConnection sc = getServerConnection(deviceName);
							boolean alive = isAlive(sc);
							if (!alive) {
								cleanUpList.add(deviceName);
							}
							printDebug("KeepAlive check for " + deviceName
									+ " : " + alive);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					int limit = cleanUpList.size();
					for (int i = 0; i < limit; i++) {
						String devName = (String) cleanUpList.get(i);
						viConnectionMap.remove(devName);
					}
					long endTime = System.currentTimeMillis();
					printDebug(" vmware.keepalivecheck.totaltime "
							+ ((endTime - startTime) / 1000) + "msec");
				}

			}, 0, KEEPALIVE_DELAY_SEC * 1000);
		} catch (Exception e) {
			logger.log(Level.WARNING,
					" VMWare KeepAlive session could not be completed.  ");
			e.printStackTrace();
		}

	}

	public boolean isAlive(VimPortType service) {
		boolean alive = false;
		try {
			alive = true;
		} catch (Exception e) {
			printDebug("vmware.keepalivecheck.failed");
		}
		return alive;
	}

	@SuppressWarnings("unused")
	public boolean isAlive(ServerConnection sc) {
		boolean alive = false;
		// A missing connection, as for a device never logged in or already pruned, counts as not
		// alive.
		if (sc == null) {
			return alive;
		}
		VimPortType service = sc.getVimService();
		try {
			alive = true;
		} catch (Exception e) {
			printDebug("vmware.keepalivecheck.failed");
		}
		return alive;
	}

	public VimPortType getVimService(String deviceName) {

		// Uses only the cached connection and returns null when the device has no session; it
		// never logs in.
		ServerConnection sc = getServerConnection(deviceName);
		if (sc == null) {
			return null;
		} else {
			VimPortType service = sc.getVimService();
			if (isAlive(service)) {
				return service;
			}
		}
		return null;
	}

	public VimPortType getVimService(final String deviceName, final String port, final String userName,
			final String password, boolean createNewConn) throws MalformedURLException, InvalidLogin, RemoteException, Exception{

		VimPortType service = null;

		// With createNewConn false a cached live session is returned; otherwise, or when none
		// exists, a fresh login follows.
		if(!createNewConn){
			service = getVimService(deviceName);
			if(service!= null) return service;
		}
		

		String apiFolder = "sdk";

		StringBuffer urlBuffer = new StringBuffer("https");

		urlBuffer.append("://");

		urlBuffer.append(deviceName);

		urlBuffer.append(":");

		urlBuffer.append(port);

		urlBuffer.append("/");

		urlBuffer.append(apiFolder);

		String urlStr = urlBuffer.toString();
		logger.log(Level.INFO, " VMWareSessionHandler.urlStr >> " + urlStr);

		try {

			ServiceInstance si = new ServiceInstance(
					new URL(urlStr), userName, password, true);
			ServerConnection sc = si.getServerConnection();
			ServiceContent serviceContent = si.getServiceContent();
			// put returns the session previously stored for this device; it is logged out only
			// when it is a different object, so a re-login does not leave the old session open on
			// the server.
			ServerConnection oldSc = (ServerConnection) viConnectionMap.put(deviceName, sc);
			if (oldSc != null && oldSc != sc) {
				try {
					oldSc.logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			viServiceContentMap.put(deviceName, serviceContent);
			service = sc.getVimService();
		} catch (MalformedURLException e) {
			logger.log(Level.WARNING," VMWareSessionHandler.ERROR >>>> " + e);
			e.printStackTrace();
			throw new MalformedURLException(e.getMessage());
		} catch (InvalidLogin e) {
			logger.log(Level.WARNING," VMWareSessionHandler.ERROR  for device:"+deviceName+" =======> " + e);
			e.printStackTrace();
			throw new InvalidLogin();			
		} catch (RemoteException e) {
			logger.log(Level.WARNING," VMWareSessionHandler.ERROR  for device:"+deviceName+" =======> " + e);
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING," VMWareSessionHandler.ERROR for device:"+deviceName+"=======> " + e);
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		logger.log(Level.INFO," VMWareSessionHandler.service for device:"+deviceName+"========>"+ service);
		return service;

	}

	public ServerConnection getServerConnection(String devName) {
		return (ServerConnection) viConnectionMap.get(devName);
	}

	public ServiceContent getServiceContent(String deviceName) {
		return (ServiceContent) viServiceContentMap.get(deviceName);
	}

	private static void printDebug(String message) {
		if (show_DEBUG)
			logger.log(Level.WARNING, "DEBUG:  " + message);
	}

	public static void main(String[] args) throws MalformedURLException,
			RemoteException, Exception {

		// Expects four arguments in order: device, port, user name, password; fewer throws
		// ArrayIndexOutOfBoundsException.
		String deviceName = args[0];
		String port = args[1];
		String username = args[2];
		String password = args[3];

		VMWareSessionHandler sessionMgr = getInstance();
		VimPortType service = sessionMgr.getVimService(deviceName, port,
				username, password, false);
		
		logger.log(Level.INFO," Got the connection !!!! ");
	}

	//set perf interval to one minute for the first time.
	public void serverLoggedIn(String deviceName, VimPortType vimService) {
		PerfInterval interval = new PerfInterval();
		// Values are in seconds: one-minute samples kept for 7200 s, two hours, about 120 samples
		// per entity.
		interval.samplingPeriod = 60;
		interval.length = 2 * 60 * 60;
		ManagedObjectReference perfManager = getPerfMgr(deviceName);
		try {
			vimService.updatePerfInterval(perfManager, interval);
		} catch (RemoteException ex) {
			logger.log(Level.WARNING, "Error: [vmmonitor] problem in creating a one minute perf interval");
			ex.printStackTrace();
		}
		
	}

	public static ManagedObjectReference getPerfMgr(String deviceName) {
		VMWareSessionHandler sessionMgr = getInstance();
		ManagedObjectReference perfMgr = null;
		try {
			ServiceContent sc = sessionMgr.getServiceContent(deviceName);
			// If no ServiceContent was stored for the device, sc is null, the dereference throws,
			// the exception is printed and null is returned.
			perfMgr = sc.perfManager;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return perfMgr;
	}
	

}
