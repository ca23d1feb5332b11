/*
 * Boots the agent process. main normalizes the logging and eum.home system properties, then
 * start() brings up logging, applies whitelisted startup properties, runs first-run setup and a
 * lock-file single-instance check, optionally reassigns occupied ports, and launches each module
 * listed in modules.conf on its own thread. Module instances and threads are kept in the shared
 * static maps moduleObj and moduleThreads. isStarted polls moduleObj, so the main thread and the
 * tray icon wait until the modules report ready. The shutdown hook and a failing module both stop
 * the agent through shutDownAllModule, which stops every recorded server, interrupts the threads
 * and sends at most one notification mail.
 */
package com.calvodex.eum.agent.startup;

import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.metrack.util.METrackerUtil;
import com.calvodex.eum.agent.util.EUMEncryptionUtil;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.LaunchWebConsole;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Starter {

	/**
	 * Threads created by startModule, keyed by the modules.conf key. shutdownModule and
	 * shutDownAllModule read them to interrupt each module thread.
	 */
	private static HashMap<String, Thread> moduleThreads = new HashMap<String, Thread>();

	/**
	 * Server instances, keyed by module name. Each module thread adds its own instance while
	 * holding this map's lock, so an entry exists only once the class has loaded and been
	 * instantiated. isStarted copies the map under the same lock.
	 */
	private static HashMap<String, ServerInterface> moduleObj = new HashMap<String, ServerInterface>();

	private static boolean iswindows = true;

	private static boolean isService = false;

	private static boolean showSplash = true;

	public static Starter starter = null;
	
	public static boolean serverInitialized = false;

	private static HashMap moduleStatus = new HashMap();

	/**
	 * Set by the first shutDownAllModule call, so a later call (for example the shutdown hook
	 * after a module failure) sends no second mail.
	 */
	public static boolean shutDownMail = false;

	static String module = "default";

	static String config_module = "CONFIG";

	public Starter() {
	}

	/**
	 * Creates the shared instance lazily on first call; main is the caller shown here.
	 */
	public static Starter getInstance() {
		if (starter == null) {
			starter = new Starter();
		}
		return starter;
	}

	public void start() {

		try {
			// The juli manager and ./conf/logging.properties are installed only when no logging
			// config file was given; an explicit config is left untouched.
			try {
				Properties props = System.getProperties();
				if (!props.containsKey("java.util.logging.config.file")) {
					props.setProperty("java.util.logging.manager",
							"org.apache.juli.ClassLoaderLogManager");
					props.setProperty("java.util.logging.config.file",
							"./conf/logging.properties");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			EUMLog.initializeLog();
			EUMLog.log(config_module, getGeneralInformation());
			// Runs before initialActions and the port check, so whitelisted values from
			// StartupSystemProperties.properties are already set when those steps read system
			// properties.
			setSystemPropertiesAtStartup();
			Thread.setDefaultUncaughtExceptionHandler(new OOMExceptionHandler());
			iswindows = Util.isWindows();
			EUMLog.log(FormatUtil.getString(FormatUtil.getString("product.name")
					+ " Agent Starts in "
					+ (iswindows ? "Windows" : "Linux")));
			// May end the JVM when another instance's lock file exists, in which case nothing
			// below runs.
			initialActions();
			EUMLog.log(config_module,  " AGENT VERSION  =  "
					+ FormatUtil.getProductVersion());
			// The tray thread runs only on Windows and waits for module readiness on its own.
			if (iswindows) {
				Trayicon tray = new Trayicon();
				tray.start();
			}
			
			Util.updateMailServerProps();
			loadPollerNetworkCheckData();
			// The hook is registered before any module starts, so a System.exit during module
			// start still stops every registered module.
			addShutdownHook();
			ObjectHolder.setSite24x7(false);
			String portCheck = System.getProperty("port.check");

			// Ports are checked and rewritten only when port.check is exactly "true".
			if (portCheck != null && portCheck.equals("true")) {
				checkAndChangePorts();
			}

			EUMLog.consolePrintln("     [ "
					+ FormatUtil.getString("product.name") + " ]");
			// Modules start off the main thread; the main thread polls their readiness below.
			Thread startModulesThread = new Thread() {
				public void run() {
					startModules();
				}
			};
			startModulesThread.start();


			// block main thread until all modules start
			while (!isStarted()) {
				// isStarted is false while no module has registered, so this loop waits at least
				// for one instance. It polls every 2 s with no timeout. A failing module ends the
				// JVM from its own thread instead.
				Thread.sleep(2000);
			}

			EUMLog.consolePrintln("     [ "
					+ FormatUtil.getString("product.name")
					+ " ][ Started Successfully ] ");
				
			// The lookup returns the key itself when no text is defined for it, so the description
			// prints only when real text exists.
			if (!FormatUtil.getString("product.startup.description").equals(
					"product.startup.description")) {
				EUMLog.consolePrintln("     [ "
						+ FormatUtil.getString("product.startup.description")
						+ " ] ");
			}

			// Defaults to "false". On first run initialActions sets it to "true" unless
			// install.txt gives INSTALL_MODE=SILENT.
			String browLaunch = System.getProperty("launch.browser", "false");
			if (browLaunch != null && browLaunch.equals("true")) {
				Thread launchBrowserThread = new Thread() {
					public void run() {
						LaunchWebConsole.launchEumWeb();
						LaunchWebConsole.launchEumBestPractices();
					}
				};
				launchBrowserThread.start();
			}
			
			
			// agent startup metrics
			METrackerUtil.setAgentStartEndTime(System.currentTimeMillis());
			
			// The end time is recorded as first-startup data only when initialActions marked this
			// run as the first startup.
			if(Util.isFirstStartup()) {
				METrackerUtil.updateFirstStartupDetails("eumFirstStartupEndTime", String.valueOf(METrackerUtil.getAgentStartEndTime()), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs in finally, so metrics pushing is scheduled even if startup threw. The
				// pusher runs once at 5 minutes, and again from 30 minutes onward every 1440
				// minutes (24 h).
				ScheduledExecutorService tasklist = Executors.newScheduledThreadPool(2);
				EUMMetrackDataPusher metrackDatapusher = new EUMMetrackDataPusher();
				// Schedule the task
				tasklist.schedule(metrackDatapusher,  5, TimeUnit.MINUTES);
				// This will run scheduler every 24 hours
				tasklist.scheduleAtFixedRate(metrackDatapusher, 30, 1440, TimeUnit.MINUTES);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private void checkAndChangePorts() {
		// Lower-cased, so "TRUE" also turns on automatic port reassignment.
		String tomcatPortcheck = System.getProperty("port.autocheck","false")
				.toLowerCase();
		String portsFileStr = System.getProperty("eum.home")
				+ File.separator
				+ "conf"
				+ File.separator
				+ "eumPorts.conf";
		Properties portProps = new Properties();
		// Without eumPorts.conf the agent sends a notification mail and exits with status 0.
		if(new File(portsFileStr).exists()){
			portProps = ObjectHolder.readProperties(portsFileStr);
			Properties newPortProps = null;
			OutputStream fos = null;
			try {
				newPortProps = new Properties();
				Enumeration<Object> e = portProps.keys();
				while (e.hasMoreElements()) {
					String key = ((String) e.nextElement());
					String value = portProps.getProperty(key);

					// When site24x7 is "true", non-blank site24x7.https.port and
					// site24x7.http.port values replace eum.https.port and eum.http.port. The
					// replaced values are also written back to the file.
					String site24x7 = System.getProperty("site24x7");
					if (site24x7 != null && site24x7.equals("true")) {
						String site24x7_https_port = System
								.getProperty("site24x7.https.port");
						if (site24x7_https_port != null && key != null
								&& site24x7_https_port.trim().length() > 0
								&& key.trim().equals("eum.https.port")) {
							value = site24x7_https_port.trim();
						}
						String site24x7_http_port = System
								.getProperty("site24x7.http.port");
						if (site24x7_http_port != null && key != null
								&& site24x7_http_port.trim().length() > 0
								&& key.trim().equals("eum.http.port")) {
							value = site24x7_http_port.trim();
						}
					}
					// The thrown exception reaches the outer catch. Keys after this one are not
					// processed and the file is not rewritten, but system properties for earlier
					// keys are already set.
					if (value.equals("")) {
						throw new IllegalArgumentException(
								"Value not Specified For key [" + key
										+ "] in eumPorts.conf.");
					}
					try {
						// With autocheck on, an occupied port is replaced in both the file and the
						// system property by the next free port above it; e.g. 8080 busy and 8081
						// free gives 8081. Without autocheck, a mail is sent and the JVM exits
						// with status 26.
						if (isPortOccupied(Integer.parseInt(value))) {
							if (tomcatPortcheck.equals("true")) {
								int availablePort = getAvailablePort(Integer
										.parseInt(value));
								newPortProps.setProperty(key,
										String.valueOf(availablePort));
								System.setProperty(key, availablePort + "");

							} else {
								System.setProperty(key, value);
								Util.sendShutDownNotificationMail(
										FormatUtil
												.getString("eum.notification.header"),
										FormatUtil.getString(
												"eum.portoccupied.text",
												new String[] { value }),
										FormatUtil.getString(
												"eum.shutdown.portocc.text",
												new String[] { value }),
										FormatUtil.getString("eum.shutdown.notify"));
								System.exit(26);
							}
						} else {
							newPortProps.setProperty(key, value);
							System.setProperty(key, value);
						}
					} catch (NumberFormatException nfe) {
						// A non-numeric value is kept as given, with no port check.
						newPortProps.setProperty(key, value);
						System.setProperty(key, value);
					}
				}
				// Properties.store rewrites the whole file from the resolved values with its own
				// header comment. The original key order and comments are not kept.
				fos = new FileOutputStream(new File(portsFileStr));
				newPortProps.store(fos, "EUM Ports");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			Logger.getLogger(Starter.class.getName()).info("[Property file eumPorts.conf does not exist ]");
			Util.sendShutDownNotificationMail(
					FormatUtil
							.getString("eum.notification.header"),
					FormatUtil.getString("eum.eumPortsfile.notify"),
					"",
					FormatUtil.getString("eum.shutdown.notify"));
			System
			.exit(0);
		}
	}

	/**
	 * Decides by binding a server socket to the localhost address with backlog 50. Success means
	 * the port is free, and the socket is closed at once. Any IOException, including a failure to
	 * resolve localhost, counts as occupied. Only the localhost interface is tested.
	 */
	public static boolean isPortOccupied(int port) {
		ServerSocket ss = null;
		boolean occupied = false;
		try {
			ss = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
			ss.setSoTimeout(10);
			EUMLog.log("[ PORT  :: " + port + " available]");
			ss.close();
			occupied = false; // port available
			return occupied;
		} catch (IOException e) {
			occupied = true;
			EUMLog.log("[ PORT  :: " + port + " not available]");
			return occupied;
		} finally {
			try {
				// Closes again only after a successful bind; closing an already closed socket has
				// no effect.
				if (ss != null && !occupied) {
					ss.close();
}

			} catch (IOException e) {
				// should not be thrown
			}
		}
	}

	/**
	 * Searches upward from one above the given port. A non-positive start becomes 1024, so the
	 * first port tried is 1025. Example: 8080 checks 8081, 8082 and so on, returning the first
	 * free one. There is no upper bound on the search.
	 */
	public static int getAvailablePort(int port) {
		if (port <= 0) {
			port = 1024;
}
		do {
			port++;
		} while (isPortOccupied(port));
		return port;
	}

	public static boolean startModules() {
		return startModules(null);
	}

	/**
	 * Each modules.conf key that does not end in _args names a module, and its value is the class
	 * name. key_args holds space-separated arguments, e.g. web_args=-p 80 gives ["-p","80"].
	 * Properties.keys follows hash order, so the start order is unspecified. A non-null moduleName
	 * limits the run to that key. A module already in moduleObj that reports started is skipped;
	 * otherwise a new thread replaces its moduleThreads entry.
	 */
	public static boolean startModules(String moduleName) {
		try {
			ObjectHolder.getInstance();
			Properties prop = ObjectHolder
					.readProperties(System.getProperty("eum.home")
							+ File.separator + "conf"
							+ File.separator
							+ "modules.conf");
			Enumeration en = prop.keys();
			while (en.hasMoreElements()) {
				String key = ((String) en.nextElement());
				if (moduleName == null || moduleName.equals(key)) {
					String mod = prop.getProperty(key);
					if (!key.endsWith("_args")) {
						String[] arg = null;
						if (prop.containsKey(key + "_args")) {
							String args = (String) prop.get(key + "_args");
							// Splitting on a single space turns consecutive spaces into
							// empty-string arguments.
							arg = args.split(" ");
						} else {
							arg = new String[0];
						}
						boolean isStarted = false;
						if (moduleObj.containsKey(key)) {
							ServerInterface server = moduleObj.get(key);
							isStarted = server.isStarted();
						}
						if (!isStarted) {
							Thread t = startModule(key, mod, arg);
							moduleThreads.put(key, t);
						}
					}
				}

			}
			try {
				// A new cleanup scheduler is created on every call, including single-module
				// starts. Its first run is 2 × 60 × 1000 = 120000 ms after the call.
				Scheduler cleanUpSchedular = Scheduler.createScheduler(
						"EUM_DataCleanUp", 1);
				cleanUpSchedular.start();
				cleanUpSchedular.scheduleTask(new EUMDataCleanUp(),
						(System.currentTimeMillis() + 2 * 60 * 1000)); 
			} catch (Exception e) {
				e.printStackTrace();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		// Always returns true; failures are only printed.
		return true;
	}

	// Starts the Modules
	public static Thread startModule(String name, String className,
			String[] args) {
		// The thread loads the class through ObjectHolder's shared URLClassLoader and sets it as
		// the context loader, so module code resolves classes and resources through it. The class
		// is instantiated with its no-arg constructor and then started. Returns the started
		// thread, or null if the thread could not be created.
		Thread t = null;
		try {
			final String modName = name;
			final String modClass = className;
			final String[] arg = args;
			t = new Thread() {
				public void run() {
					try {
						ObjectHolder object = ObjectHolder.getInstance();
						URLClassLoader ucl = object.getUrlClassLoader();
						this.setContextClassLoader(ucl);

						Class serverClass = ucl.loadClass(modClass);
						ServerInterface server = (ServerInterface) serverClass
								.newInstance();
						// Registration happens before startServer, so isStarted and shutdown can
						// already reach a module that is still starting.
						synchronized (moduleObj) {
							moduleObj.put(modName, server);
						}
						server.startServer(arg);
						EUMLog.log(module, "[ Starter ] [ "
								+ modName + " ] [ STARTED ]");

					} catch (Exception apExp) {
						// Any failure in loading or starting a module stops all modules and exits
						// with status 0. The shutdown hook then calls shutDownAllModule again, and
						// shutDownMail keeps the mail to one.
						EUMLog.log(	module, "[ Starter ] Exception Found while starting the module : "
										+ modName
										+ " - "
										+ apExp.getMessage());
						EUMLog.log(	module, "[ Starter ] Going to Shutdown the Agent");
						apExp.printStackTrace();
						shutDownAllModule();
						System.exit(0);
					}
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	// Shutdowns the Module
	public static void shutdownModule(String name) {
		// Calls shutDown only when the module reports started, then interrupts its thread. An
		// unknown name gives a NullPointerException from the lookup, which is caught and logged.
		// Both map entries are kept, so a later startModules(name) sees the module as not started
		// and replaces both entries with a new instance.
		EUMLog.log("AGENT", "[ Starter ] Shutting Down the Module : " + name);
		try {
			ServerInterface server = moduleObj.get(name);
			if (server.isStarted()) {
				server.shutDown();
			}
			EUMLog.log("AGENT", "[ Starter ] Shutting Down the Module Completed : "
					+ name);
			Thread t = moduleThreads.get(name);
			t.interrupt();
			t = null;
		} catch (Exception e) {
			EUMLog.log("AGENT", "[ Starter ] Error occurred while Shutting Down the Module : "
					+ name);
			e.printStackTrace();
		}

	}

	// Shutdowns all the Module
	public static void shutDownAllModule() {
		try {
			EUMLog.log("AGENT", "[ Starter ] Shutting Down the Modules");
			try {
				// The lock file goes first, so checkServerRunning reports not running and a new
				// start passes the lock check.
				File lckFile = new File("eum.lck");
				if (lckFile.exists())
					lckFile.delete();
			} catch (Exception e) {

			}

			EUMLog.log("AGENT", "ShutDown ::: "+moduleObj);
			// Every recorded server gets shutDown whether or not it reports started. Each
			// iteration has its own try, so one failure does not stop the rest.
			Iterator<Map.Entry<String, ServerInterface>> it = moduleObj
					.entrySet().iterator();
			while (it.hasNext()) {
				try {
					Map.Entry<String, ServerInterface> mod = it.next();
					EUMLog.log("AGENT", "Shut Down the Module : " + mod.getKey());
					ServerInterface server = mod.getValue();
					server.shutDown();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}

			Set set = moduleThreads.keySet();
			Iterator itr = set.iterator();
			while (itr.hasNext()) {
				Thread t = moduleThreads.get(itr.next());
				t.interrupt();
				t = null;
			}
			// Prints the current thread's stack trace to stderr, showing which path started the
			// shutdown.
			Thread.dumpStack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The mail is sent only on the first call in this JVM.
			if (!shutDownMail) {
				shutDownMail = true;
				EUMLog
						.log("Shut Down Mail Notification ");
				Util
						.sendShutDownNotificationMail(
								FormatUtil
										.getString("eum.notification.header"),
								FormatUtil.getString("eum.normal.shutdown"),
								"",
								FormatUtil.getString("eum.shutdown.notify"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isStarted() {
		boolean started = true;
		Map<String, ServerInterface> snapshot;
		synchronized (moduleObj) {
			// The copy is taken under the lock, so module threads can keep registering while the
			// loop iterates.
			snapshot = new HashMap<String, ServerInterface>(moduleObj);
		}
		Iterator<Map.Entry<String, ServerInterface>> it = snapshot.entrySet().iterator();
		while (it.hasNext()) {
			try {
				Map.Entry<String, ServerInterface> entry = it.next();
				String moduleName = entry.getKey();
				ServerInterface server = entry
						.getValue();
				// REALBROWSER is excluded from readiness. Only registered instances are checked,
				// so a module whose thread has not yet added its instance does not hold the result
				// back. Example: {A started, REALBROWSER not started} gives true.
				if (!"REALBROWSER".equals(moduleName)
						&& !server.isStarted()) {
					started = false;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		// An empty map gives false, so callers keep waiting until at least one module registers.
		if (snapshot.size() == 0) {
			return false;
		}
		return started;
	}

	// Registers the shutdown hook
	public void addShutdownHook() {
		// The hook runs on normal exit, on System.exit and on termination signals such as Ctrl-C.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					EUMLog.log(module, "[ Starter ] Shutdown Hook Started");
					shutDownAllModule();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the tray icon through AMUtilsTrayIcon.main, passing an array of five null elements. It
	 * then polls isStarted every 2 s and tells the tray once the modules are ready. Exceptions are
	 * swallowed, so tray failures do not affect startup.
	 */
	public static class Trayicon extends Thread {
		public void run() {
			try {
				String args[] = new String[5];
				AMUtilsTrayIcon.main(args);

				while (!isStarted()) {
					Thread.sleep(2000);
				}
				AMUtilsTrayIcon.serverStarted();
			} catch (Exception e) {

			}
		}
	}

	private static void updateLocale(String locale) {
		// Expects a value like "en_US": the first two characters are the language and everything
		// from index 3 on is the country, e.g. " en_US " gives "en" and "US". Input shorter than
		// three trimmed characters throws before the try, so the exception reaches initialActions'
		// catch.
		String language = locale.trim().substring(0, 2);
		String country = locale.trim().substring(3);
		FileOutputStream fos = null;
		try {
			File eumServerProp = new File("." + File.separator + "conf"
					+ File.separator + "EUMServer.properties");
			StringBuffer buffer = new StringBuffer();
			if (eumServerProp != null) {
				BufferedReader envreader = new BufferedReader(new FileReader(
						eumServerProp));
				String line = null;
				while ((line = envreader.readLine()) != null) {
					// Any line containing the key anywhere, comments included, is replaced whole.
					// Other lines are kept, line endings become \n, and getBytes uses the platform
					// default charset.
					if (line.indexOf("eum.server.language") != -1) {
						line = "eum.server.language=" + language;
					} else if (line.indexOf("eum.server.country") != -1) {
						line = "eum.server.country=" + country;
					}
					buffer.append(line + "\n");
				}
				envreader.close();
				byte[] b = buffer.toString().getBytes();
				fos = new FileOutputStream(eumServerProp);
				fos.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				EUMLog.log("FileOutputStream not closed properly :"
						+ e.getMessage());
			}

		}
	}

	private static void initialActions() {
		try{
			// The presence of .eum marks first-run setup as done; setup runs only when install.txt
			// yields properties.
			File f = new File(".eum");
			if (!f.exists()) {
				EUMLog.log("First Time Agent Startup");
				String app_host = "";
				String app_port = "";
				String app_key = "";
				Properties prop = Util.getFileAsProperties("." + File.separator
						+ "conf" + File.separator + "install.txt");
				if (prop != null) {
					Util.setFirstStartup(true);
					METrackerUtil.updateFirstStartupDetails("eumFirstStartupTime", String.valueOf(METrackerUtil.getAgentStartupTime()), false);
					app_host = Util.getProperty(prop, "APM_HOSTNAME", "");
					app_port = Util.getProperty(prop, "APM_PORTNUMBER", "");
					app_key = Util.getProperty(prop, "API_KEY", "");
					String locale = "";
					if (prop.getProperty("APM_LANGUAGE") != null) {
						System.setProperty("locale", prop
								.getProperty("APM_LANGUAGE"));
						locale = prop
								.getProperty("APM_LANGUAGE");
						EUMLog.log("locale :" + locale);
						updateLocale(locale);
						FormatUtil.loadProps();
					}
					// A SILENT install turns off browser launch; any other mode turns it on.
					System.setProperty("launch.browser", prop.getProperty(
							"INSTALL_MODE", "NORMAL").equals("SILENT") ? "false"
							: "true");
					Hashtable props = new Hashtable();
					props.put("host", app_host);
					props.put("port", app_port);
					// The API key is stored encrypted, never as plain text.
					props.put("encryptedKey",
							EUMEncryptionUtil
							.encrypt(app_key));
					try {
						// On hosts recognized as cloud instances this returns the instance ID,
						// which is stored encrypted as encryptedPassword. A failure leaves that
						// entry out.
						String pwd = checkAndGetConfigforAWS();
						if (pwd != null && !"".equals(pwd)) {
							props.put(
									"encryptedPassword",
									EUMEncryptionUtil
									.encrypt(pwd));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList list = new ArrayList();
					list.add(props);
					// The .eum marker is created only when updateAPPServer reports success.
					// install.txt is deleted below either way.
					if (XMLParser.updateAPPServer(list)) {
						f.createNewFile();
					}

					File installFile = new File("." + File.separator + "conf"
							+ File.separator + "install.txt");
					try {
						if (installFile.exists())
							installFile.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			String serviceStart = System.getProperty("services");

			// When started as a service, a lock left by an earlier unclean exit is removed so the
			// restart is not blocked.
			if (serviceStart != null && serviceStart.equals("true")) {
				EUMLog
				.log("default", "----------------- Starting as a Service --------------");
				File file = new File("eum.lck");
				if (file.exists()) {
					EUMLog
					.log("default", "---------- Lock File not removed So deleting  ------------");
					file.delete();
				}
			}
			File lckFile = new File("eum.lck");
			// Single-instance check: if the lock exists, a dialog is shown and the JVM exits with
			// status 0. The finally block makes the exit happen even if the dialog fails, e.g.
			// without a display. Otherwise the lock is created and marked for deletion at JVM
			// exit.
			if (lckFile.exists()) {
				try {
					JOptionPane.showMessageDialog(null, FormatUtil
							.getString("product.name")
							+ " already running.");
				} finally {
					System.exit(0);
				}
			} else {
				lckFile.createNewFile();
				lckFile.deleteOnExit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static String checkAndGetConfigforAWS() {
		// The connector is built from the AppServer.xml entries with a 15000 connection timeout.
		// Each loop pass overwrites it, so whichever entry iterates last is used.
		URLConnector connector = null;		
		HashMap details = XMLParser.parseAPPServer(System.getProperty("eum.home") 
				+ File.separator + "conf"
				+ File.separator + "AppServer.xml");				
		Set set = details.keySet();
		Iterator itr = set.iterator();
		while(itr.hasNext()) {
			String key = itr.next() + "";									
			Hashtable connectorConfig = (Hashtable) details.get(key + "");
			if(connectorConfig != null)
			{
				try
				{
					HashMap configMap = new HashMap();
					configMap.putAll(connectorConfig);
					configMap.put("connection_timeout",15000);
					connector = new URLConnector(configMap, "AGENT", "AWSINSTANCE", 3, 1L);	
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}						
		String uri = "http://169.254.169.254/latest/meta-data/local-hostname";
		connector.setMethod("GET");

		// The hostname is queried in order local-hostname, hostname, then public-hostname. The
		// next one is tried only when the response contains "Content-Length: 0".
		String response = connector.send(uri, " ");
		if(response != null && response.contains("Content-Length: 0")) {
			connector.setMethod("GET");
			uri = "http://169.254.169.254/latest/meta-data/hostname";
			response = connector.send(uri, " ");			
			if(response != null && response.contains("Content-Length: 0")) {
				uri = "http://169.254.169.254/latest/meta-data/public-hostname";
				connector.setMethod("GET");
				response = connector.send(uri, " ");
			}
		}
		String hostName= response;
		EUMLog.log("Accessed : " + uri + " HostName : " + hostName);
		// A hostname containing ".amazonaws." or ".ec2." counts as an instance, and a non-empty
		// instance-id is returned. Every other path returns null.
		if(hostName != null && (hostName.toLowerCase().contains(".amazonaws.") || hostName.toLowerCase().contains(".ec2."))) {
				String instanceID = null;
				try {

					connector.setMethod("GET");
					uri = "http://169.254.169.254/latest/meta-data/instance-id";					
					instanceID = connector.send(uri, " ");
				} catch (Exception e) {
					 
					EUMLog.log(
							"StartServer : updatePassforAWS - Error while connecting to http://169.254.169.254/latest/meta-data/instance-id. Error Message: "
									+ e.getMessage());
					e.printStackTrace();
				}						
				if (instanceID != null && instanceID.length() > 0) {
					return instanceID;
				} 				
		}else {
			EUMLog.log("Not an AWS instance.");
		}
		return null;
	}

	public static boolean checkServerRunning() {
		// Reports running purely from the presence of eum.lck in the working directory; no process
		// is checked.
		try {
			File lckFile = new File("eum.lck");
			if (!lckFile.exists()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		
		// The startup time is recorded first, so the first-startup metrics cover the whole start.
		METrackerUtil.setAgentStartupTime(System.currentTimeMillis());

		Starter starter = Starter.getInstance();
		Properties prop = System.getProperties();
		// Unless the property tested here is exactly "true", any java.util.logging.manager given
		// on the command line is dropped. start() then installs the juli manager only when no
		// logging config file is set.
		if ((prop.getProperty("useZohoLogs") == null) || (!prop.getProperty("useZohoLogs").equals("true"))) {
			if (prop.containsKey("java.util.logging.manager")) {
				prop.remove("java.util.logging.manager");
			}

		}
		if (prop.containsKey("java.util.logging.config.class")) {
			prop.remove("java.util.logging.config.class");
		}
		// eum.home defaults to ".", the working directory. Some paths here use eum.home and others
		// use "." directly.
		if (!prop.containsKey("eum.home")) {
			prop.put("eum.home", ".");
		}
		System.setProperties(prop);
		starter.start();

	}

    private static void setSystemPropertiesAtStartup() {
        // Reads ./conf/StartupSystemProperties.properties relative to the working directory, not
        // eum.home. Only keys in Constants.SYSTEM_PROPERTIES become system properties; the rest
        // are logged and ignored. A missing file changes nothing.
        Properties properties = new Properties();
        FileInputStream fileInputStream = null;
        String eumhome = ".";
        String properties_filepath = eumhome + File.separator + "conf" + File.separator + "StartupSystemProperties.properties";
        try {
            File props_filePath = new File(properties_filepath);
            if (props_filePath.exists()) {
                fileInputStream = new FileInputStream(props_filePath);
                properties.load(fileInputStream);
                for (String key : properties.stringPropertyNames()) {
                    if (Constants.SYSTEM_PROPERTIES.contains(key)) {
                        String value = properties.getProperty(key);
                        System.setProperty(key, value);
                        EUMLog.log(config_module, "System Property Set : " + key + " : " + value);
                    } else {
                    	EUMLog.log(config_module, "System Property Not Whitelisted : " + key + " : " + properties.getProperty(key));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void loadPollerNetworkCheckData() {
			// Only keys url1 to url4 are read, in that order, and blank values are skipped:
			// url1=a, url2= (empty), url3=b gives [a, b]. When none are set, ObjectHolder's
			// existing list is left as it was. A missing file is logged as an expected case, not
			// an error.
			FileInputStream confis = null;
			String filename = "conf" + File.separator + "networkcheck.properties";
			try {
				confis = new FileInputStream(filename);
				Properties networkCheckProps = new Properties();
				networkCheckProps.load(confis);
				ArrayList<String> data = new ArrayList<String>();
				if(networkCheckProps != null && networkCheckProps.size() > 0){
					if(networkCheckProps.get("url1") != null && !((String)networkCheckProps.get("url1")).isEmpty()) {
						data.add((String)networkCheckProps.get("url1"));
					}
					if(networkCheckProps.get("url2") != null && !((String)networkCheckProps.get("url2")).isEmpty()) {
						data.add((String)networkCheckProps.get("url2"));
					}
					if(networkCheckProps.get("url3") != null && !((String)networkCheckProps.get("url3")).isEmpty()) {
						data.add((String)networkCheckProps.get("url3"));
					}
					if(networkCheckProps.get("url4") != null && !((String)networkCheckProps.get("url4")).isEmpty()) {
						data.add((String)networkCheckProps.get("url4"));
					}
				}
				if(!data.isEmpty()) {
					ObjectHolder.setPollernetworkcheckurls(data.<String>toArray(new String[data.size()]));
				}
				String[] nUrls = ObjectHolder.getPollernetworkcheckurls();
				if(nUrls != null && nUrls.length > 0) {
					EUMLog.log("Networkcheck urls loaded successfully: "+Arrays.toString(nUrls));
				}else {
					EUMLog.log("No Networkcheck urls Configured. Configure Urls in conf/networkcheck.properties to check the network availability. ");
				}
			}catch (FileNotFoundException f) {
				EUMLog.log("agent","File "+ filename + " Not found. file present only for on-premise poller agents only");
			}
			catch (Exception exc) {
				EUMLog.log("Networkcheck urls loading failed");
				exc.printStackTrace();
	 
			} finally {
				try {
					if (confis != null) confis.close();
				} catch (Exception exc) {
				 exc.printStackTrace();
				}
			}
    }
	 
	private static String getGeneralInformation() {
		// Builds one tab-indented line per JVM and OS property, separated by the platform line
		// separator. start() logs it under the CONFIG module right after logging comes up.
		String lineSep = System.getProperty("line.separator");
		StringBuilder toReturn = new StringBuilder();
		toReturn.append("\t  ").append("********** General Information **********").append(lineSep);
		toReturn.append("\t  ").append("OS Name = ").append(System.getProperty("os.name")).append(lineSep);
		toReturn.append("\t  ").append("OS Version = ").append(System.getProperty("os.version")).append(lineSep);
		toReturn.append("\t  ").append("OS Architecture = ").append(System.getProperty("os.arch")).append(lineSep);
		toReturn.append("\t  ").append("Java Version = ").append(System.getProperty("java.version")).append(lineSep);
		toReturn.append("\t  ").append("Java Vendor = ").append(System.getProperty("java.vendor")).append(lineSep);
		toReturn.append("\t  ").append("Java Specification = ").append(System.getProperty("java.specification.name")).append(lineSep);
		toReturn.append("\t  ").append("Java Specification Version = ").append(System.getProperty("java.specification.version")).append(lineSep);
		toReturn.append("\t  ").append("Java VM Name = ").append(System.getProperty("java.vm.name")).append(lineSep);
		toReturn.append("\t  ").append("Java VM Information = ").append(System.getProperty("java.vm.info")).append(lineSep);
		return toReturn.toString();
	}
}
