/*
 * Stand-in for the JMX side of the application servers and data stores that the JMX collectors
 * read (GlassFish AMX, Resin, Jetty, Geronimo, tc Server, TongWeb, Hazelcast, Oracle NoSQL,
 * Cassandra, Hadoop NameNode/JobTracker/ResourceManager). One MBean server with an RMI connector
 * on 127.0.0.1, the JVM's platform MBeans (java.lang, java.nio) registered in it, and per product
 * profile the MBeans with the names and attribute types the collectors read. Values come from this
 * JVM's own state (memory, threads, uptime, class loading, GC, the JMX requests it served) where a
 * value has that meaning; counters with nothing behind them in a stand-in read 0.
 *
 * Run: java [-Dhttp.port=N] com.calvodex.eum.stubs.jmx.JmxStandIn <profile[,profile...]|all> <port> [user password]
 * (-Dhttp.port also serves the Hadoop REST servlet "/jmx" over HTTP on 127.0.0.1:N).
 */
package com.calvodex.eum.stubs.jmx;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.PlatformManagedObject;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class JmxStandIn {

	public static final String[] PROFILES = { "glassfish", "resin", "jetty", "geronimo", "tcserver", "tongweb", "hazelcast",
			"nosql", "cassandra", "hadoop" };

	private final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
	private final AtomicLong served = new AtomicLong();
	private final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
	private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
	private final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	private final ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
	private Registry registry;
	private JMXConnectorServer connector;

	/** Starts the stand-in on 127.0.0.1:port, path /jmxrmi; user null means no authentication. */
	public JmxStandIn(int port, String user, String password, String... profiles) throws Exception {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		for (Class<? extends PlatformManagedObject> type : ManagementFactory.getPlatformManagementInterfaces()) {
			for (PlatformManagedObject bean : ManagementFactory.getPlatformMXBeans(type)) {
				if (!mbs.isRegistered(bean.getObjectName())) {
					mbs.registerMBean(bean, bean.getObjectName());
				}
			}
		}
		for (String profile : profiles) {
			if ("all".equals(profile)) {
				for (String p : PROFILES) {
					register(p);
				}
			} else {
				register(profile);
			}
		}
		Map<String, Object> env = new HashMap<String, Object>();
		if (user != null) {
			env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
				String[] pair = credentials instanceof String[] ? (String[]) credentials : null;
				if (pair == null || pair.length != 2 || !user.equals(pair[0]) || !password.equals(pair[1])) {
					throw new SecurityException("Authentication failed! Invalid username or password");
				}
				return new Subject(true, java.util.Set.of(new JMXPrincipal(user)), java.util.Set.of(), java.util.Set.of());
			});
		}
		registry = LocateRegistry.createRegistry(port);
		connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbs);
		connector.start();
	}

	public void stop() throws Exception {
		connector.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	public MBeanServer getMBeanServer() {
		return mbs;
	}

	public static void main(String[] args) throws Exception {
		JmxStandIn standIn = new JmxStandIn(Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
				args.length > 3 ? args[3] : null, args[0].split(","));
		if (System.getProperty("http.port") != null) {
			standIn.startHttp(Integer.getInteger("http.port"));
		}
		System.out.println("JMX stand-in (" + args[0] + ") on service:jmx:rmi:///jndi/rmi://127.0.0.1:" + args[1] + "/jmxrmi");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- live values

	private long heapUsed() {
		return memory.getHeapMemoryUsage().getUsed();
	}

	private long heapCommitted() {
		return memory.getHeapMemoryUsage().getCommitted();
	}

	private long heapMax() {
		return memory.getHeapMemoryUsage().getMax();
	}

	private long nonHeapUsed() {
		return memory.getNonHeapMemoryUsage().getUsed();
	}

	private long gcCount() {
		long n = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			n += Math.max(0, gc.getCollectionCount());
		}
		return n;
	}

	private int threadCount() {
		return threads.getThreadCount();
	}

	private long requests() {
		return served.get();
	}

	private static CompositeData composite(Map<String, Object> items) {
		try {
			String[] names = items.keySet().toArray(new String[0]);
			OpenType<?>[] types = new OpenType<?>[names.length];
			for (int i = 0; i < names.length; i++) {
				Object v = items.get(names[i]);
				types[i] = v instanceof Integer ? SimpleType.INTEGER : v instanceof String ? SimpleType.STRING : SimpleType.LONG;
			}
			return new CompositeDataSupport(new CompositeType("Statistic", "Statistic", names, names, types), names,
					items.values().toArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A monitoring statistic as AMX reports it: a CompositeData with its value under key. */
	private static CompositeData stat(String key, long value) {
		// GlassFish AMX statistics carry more items than this one (such as name, unit, description
		// and startTime). Here a statistic holds only its value key and lastSampleTime; the int or
		// long value is boxed as a Long, so composite() types both items LONG.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		m.put("lastSampleTime", System.currentTimeMillis());
		return composite(m);
	}

	// ---------------------------------------------------------------- generic MBean

	/** An MBean whose attributes are read live through suppliers and whose operations are functions. */
	public class Bean implements DynamicMBean {
		final Map<String, Supplier<Object>> attrs = new LinkedHashMap<String, Supplier<Object>>();
		final Map<String, Function<Object[], Object>> ops = new LinkedHashMap<String, Function<Object[], Object>>();

		public Bean attr(String name, Supplier<Object> value) {
			attrs.put(name, value);
			return this;
		}

		public Bean op(String name, Function<Object[], Object> body) {
			ops.put(name, body);
			return this;
		}

		public Object getAttribute(String name) throws AttributeNotFoundException {
			Supplier<Object> s = attrs.get(name);
			if (s == null) {
				throw new AttributeNotFoundException(name);
			}
			served.incrementAndGet();
			return s.get();
		}

		public AttributeList getAttributes(String[] names) {
			AttributeList list = new AttributeList();
			for (String name : names) {
				if (attrs.containsKey(name)) {
					try {
						list.add(new Attribute(name, getAttribute(name)));
					} catch (Exception e) {
						// unreadable attributes are left out, as a real MBean server does
					}
				}
			}
			return list;
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute.getName() + " is read-only");
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		/**
		 * The signature is never checked and params are passed through unchanged, so one name maps
		 * to one body whatever argument types the caller sends; MBean servers for real MBeans
		 * select the operation by name and signature together.
		 */
		public Object invoke(String name, Object[] params, String[] signature) throws ReflectionException {
			Function<Object[], Object> body = ops.get(name);
			if (body == null) {
				throw new ReflectionException(new NoSuchMethodException(name));
			}
			served.incrementAndGet();
			return body.apply(params);
		}

		public MBeanInfo getMBeanInfo() {
			List<MBeanAttributeInfo> infos = new ArrayList<MBeanAttributeInfo>();
			for (Map.Entry<String, Supplier<Object>> e : attrs.entrySet()) {
				Object v = e.getValue().get();
				infos.add(new MBeanAttributeInfo(e.getKey(), v == null ? "java.lang.Object" : v.getClass().getName(), e.getKey(),
						true, false, false));
			}
			List<MBeanOperationInfo> opInfos = new ArrayList<MBeanOperationInfo>();
			for (String op : ops.keySet()) {
				// Each operation is described with no parameters and an Object return type, even
				// where the real MBean's operation takes arguments, as Cassandra's getRack and
				// getDatacenter do.
				opInfos.add(new MBeanOperationInfo(op, op, null, "java.lang.Object", MBeanOperationInfo.ACTION));
			}
			return new MBeanInfo(getClass().getName(), "stand-in", infos.toArray(new MBeanAttributeInfo[0]), null,
					opInfos.toArray(new MBeanOperationInfo[0]), null);
		}
	}

	/** Registers an MBean of that name; its attributes and operations are added on it. */
	public Bean bean(String name) throws Exception {
		Bean b = new Bean();
		mbs.registerMBean(b, new ObjectName(name));
		return b;
	}

	// ---------------------------------------------------------------- profiles

	private void register(String profile) throws Exception {
		switch (profile) {
		case "glassfish": glassfish(); break;
		case "resin": resin(); break;
		case "jetty": jetty(); break;
		case "geronimo": geronimo(); break;
		case "tcserver": tcServer(); break;
		case "tongweb": tongWeb(); break;
		case "hazelcast": hazelcast(); break;
		case "nosql": noSql(); break;
		case "cassandra": cassandra(); break;
		case "hadoop": hadoop(); break;
		default: throw new IllegalArgumentException("unknown profile " + profile);
		}
	}

	private void glassfish() throws Exception {
		String mon = "/mon/server-mon[server]";
		// AMX boots on request: domain-root appears once bootAMX has been invoked.
		bean("amx-support:type=boot-amx").op("bootAMX", p -> {
			try {
				if (!mbs.isRegistered(new ObjectName("amx:type=domain-root"))) {
					bean("amx:type=domain-root").attr("ApplicationServerFullVersion", () -> "GlassFish stand-in " + Runtime.version())
							.attr("UptimeMillis", () -> runtime.getUptime());
				}
				return new ObjectName("amx:type=domain-root");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		bean("amx:type=class-loading-system-mon,pp=" + mon + "/jvm,name=class-loading-system")
				.attr("loadedclass-count", () -> stat("count", classes.getLoadedClassCount()))
				.attr("unloadedclass-count", () -> stat("count", classes.getUnloadedClassCount()));
		bean("amx:type=deployment-mon,pp=" + mon + "/deployment,name=deployment")
				.attr("activeapplicationsdeployedcount", () -> stat("current", 1));
		bean("amx:type=transaction-service-mon,pp=" + mon + ",name=transaction-service")
				.attr("activecount", () -> stat("count", 0)).attr("committedcount", () -> stat("count", 0))
				.attr("rolledbackcount", () -> stat("count", 0));
		bean("amx:type=memory-mon,pp=" + mon + "/jvm,name=memory")
				.attr("maxheapsize-count", () -> stat("count", heapMax()))
				.attr("maxnonheapsize-count", () -> stat("count", memory.getNonHeapMemoryUsage().getMax()))
				.attr("usedheapsize-count", () -> stat("count", heapUsed()))
				.attr("usednonheapsize-count", () -> stat("count", nonHeapUsed()));
		bean("amx:type=jsp-mon,pp=" + mon + "/applications/app1,name=jsp").attr("totaljspcount", () -> stat("count", 0))
				.attr("jsperrorcount", () -> stat("count", 0)).attr("jspreloadedcount", () -> stat("count", 0))
				.attr("jspcount", () -> stat("current", 0));
		Bean pool = bean("amx:type=connector-connection-pool-mon,pp=" + mon + "/resources,name=jms-pool");
		for (String a : new String[] { "numconnacquired", "numconncreated", "numconndestroyed", "numconnsuccessfullymatched",
				"numconntimedout", "numpotentialconnleak", "waitqueuelength" }) {
			pool.attr(a, () -> stat("count", 0));
		}
		pool.attr("numconnused", () -> stat("current", 0)).attr("connrequestwaittime", () -> stat("current", 0));
		bean("amx:type=keep-alive-mon,pp=" + mon + "/network/http-listener-1,name=keep-alive")
				.attr("countconnections", () -> stat("count", 0)).attr("countrefusals", () -> stat("count", 0))
				.attr("countflushes", () -> stat("count", 0)).attr("counthits", () -> stat("count", requests()))
				.attr("maxrequests", () -> stat("count", 256));
		for (String name : new String[] { "thread-pool", "http-thread-pool" }) {
			bean("amx:type=thread-pool-mon,pp=" + mon + "/network/http-listener-1,name=" + name)
					.attr("corethreads", () -> stat("count", 1)).attr("currentthreadcount", () -> stat("count", threadCount()))
					.attr("currentthreadsbusy", () -> stat("count", threads.getDaemonThreadCount()))
					.attr("maxthreads", () -> stat("count", threads.getPeakThreadCount()))
					.attr("totalexecutedtasks", () -> stat("count", threads.getTotalStartedThreadCount()));
		}
		bean("amx:type=connection-queue-mon,pp=" + mon + "/network/http-listener-1,name=connection-queue")
				.attr("countopenconnections", () -> stat("count", 1)).attr("countqueued", () -> stat("count", 0))
				.attr("countoverflows", () -> stat("count", 0)).attr("maxqueued", () -> stat("count", 4096));
		for (String name : new String[] { "file-cache", "http-file-cache" }) {
			Bean fc = bean("amx:type=file-cache-mon,pp=" + mon + "/network/http-listener-1,name=" + name);
			for (String a : new String[] { "contenthits", "contentmisses", "heapsize", "hits", "infohits", "infomisses",
					"mappedmemorysize", "maxheapsize", "maxmappedmemorysize", "misses", "opencacheentries" }) {
				fc.attr(a, () -> stat("count", 0));
			}
		}
		Bean req = bean("amx:type=request-mon,pp=" + mon + "/http-service/server,name=request");
		for (String a : new String[] { "countbytesreceived", "countbytestransmitted", "countopenconnections", "countother",
				"count200", "count302", "count304", "count3xx", "count400", "count401", "count403", "count404", "count4xx",
				"count503", "count5xx", "errorcount" }) {
			req.attr(a, () -> stat("count", 0));
		}
		req.attr("countrequests", () -> stat("count", requests())).attr("count2xx", () -> stat("count", requests()))
				.attr("processingtime", () -> stat("totalTime", 0)).attr("maxtime", () -> stat("maxTime", 0));
		bean("amx:type=web-module-virtual-server-mon,pp=" + mon + "/applications/app1,name=server")
				.attr("activesessionscurrent", () -> stat("current", 0)).attr("sessionstotal", () -> stat("count", 0))
				.attr("expiredsessionstotal", () -> stat("count", 0)).attr("rejectedsessionstotal", () -> stat("count", 0))
				.attr("activeservletsloadedcount", () -> stat("current", 1)).attr("servletprocessingtimes", () -> stat("count", 0));
		Bean jdbc = bean("amx:type=jdbc-connection-pool-mon,pp=" + mon + "/resources,name=DerbyPool");
		for (String a : new String[] { "numconnacquired", "numconnreleased", "numconncreated", "numconndestroyed",
				"numconntimedout", "waitqueuelength" }) {
			jdbc.attr(a, () -> stat("count", 0));
		}
		jdbc.attr("numconnused", () -> stat("current", 0)).attr("numconnfree", () -> stat("current", 8));
	}

	private void resin() throws Exception {
		bean("resin:type=ThreadPool").attr("ThreadActiveCount", () -> threads.getThreadCount() - threads.getDaemonThreadCount())
				.attr("ThreadCount", () -> threadCount()).attr("ThreadIdleCount", () -> threads.getDaemonThreadCount())
				.attr("ThreadWaitCount", () -> 0).attr("ThreadMax", () -> 256);
		MemoryPools pools = new MemoryPools();
		Bean mem = bean("resin:type=Memory");
		for (String kind : new String[] { "Eden", "Survivor", "Tenured", "CodeCache", "PermGen" }) {
			mem.attr(kind + "Committed", () -> pools.get(kind, "committed")).attr(kind + "Max", () -> pools.get(kind, "max"))
					.attr(kind + "Used", () -> pools.get(kind, "used"))
					.attr(kind + "Free", () -> Math.max(0, pools.get(kind, "max") - pools.get(kind, "used")));
		}
		bean("resin:type=TransactionManager").attr("CommitCountTotal", () -> 0L).attr("CommitResourceFailCountTotal", () -> 0L)
				.attr("RollbackCountTotal", () -> 0L).attr("TransactionCount", () -> 0);
		bean("resin:type=ConnectionPool,name=jdbc/standin").attr("Name", () -> "jdbc/standin").attr("ConnectionActiveCount", () -> 0)
				.attr("ConnectionIdleCount", () -> 1).attr("ConnectionCount", () -> 1).attr("ConnectionFailCountTotal", () -> 0L)
				.attr("MaxConnections", () -> 8);
		bean("resin:type=Server").attr("RuntimeMemory", () -> Runtime.getRuntime().totalMemory())
				.attr("RuntimeMemoryFree", () -> Runtime.getRuntime().freeMemory()).attr("RequestCountTotal", () -> requests())
				.attr("RequestReadBytesTotal", () -> 0L).attr("RequestWriteBytesTotal", () -> 0L).attr("State", () -> "ACTIVE");
		bean("resin:type=SessionManager,WebApp=/standin").attr("SessionActiveCount", () -> 0L).attr("SessionMax", () -> 4096)
				.attr("SessionInvalidateCountTotal", () -> 0L);
		bean("resin:type=WebApp,name=/standin").attr("RequestCount", () -> (int) requests()).attr("RequestReadBytesTotal", () -> 0L)
				.attr("RequestWriteBytesTotal", () -> 0L).attr("State", () -> "ACTIVE").attr("Status500CountTotal", () -> 0L);
	}

	/** Heap and non-heap pools of this JVM, sorted into the generation kinds Resin reports. */
	private static class MemoryPools {
		long get(String kind, String field) {
			long total = 0;
			for (java.lang.management.MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
				String n = pool.getName();
				boolean match = "Eden".equals(kind) ? n.contains("Eden") : "Survivor".equals(kind) ? n.contains("Survivor")
						: "Tenured".equals(kind) ? n.contains("Old") || n.contains("Tenured")
						: "CodeCache".equals(kind) ? n.contains("Code") : n.contains("Metaspace") || n.contains("Perm");
				if (match) {
					java.lang.management.MemoryUsage u = pool.getUsage();
					long v = "committed".equals(field) ? u.getCommitted() : "max".equals(field) ? u.getMax() : u.getUsed();
					total += Math.max(0, v);
				}
			}
			return total;
		}
	}

	private void jetty() throws Exception {
		bean("org.eclipse.jetty.server:type=server,id=0").attr("version", () -> "9.4.57.v20241219");
		bean("org.eclipse.jetty.util.thread:type=queuedthreadpool,id=0").attr("name", () -> "qtp-standin")
				.attr("threads", () -> threadCount()).attr("idleThreads", () -> threads.getDaemonThreadCount())
				.attr("maxThreads", () -> 200).attr("lowOnThreads", () -> Boolean.FALSE).attr("state", () -> "STARTED")
				.attr("busyThreads", () -> threadCount() - threads.getDaemonThreadCount()).attr("queueSize", () -> 0);
		bean("org.eclipse.jetty.server.session:type=hashsessionmanager,context=standin,id=0").attr("sessions", () -> 0)
				.attr("state", () -> "STARTED");
	}

	private void geronimo() throws Exception {
		bean("geronimo:J2EEServer=geronimo,name=Deployer,j2eeType=Deployer").attr("remoteDeployAddress", () -> "127.0.0.1:8080");
		bean("geronimo:name=geronimo,j2eeType=J2EEServer").attr("serverVersion", () -> "2.2-standin");
		bean("geronimo:J2EEServer=geronimo,j2eeType=JTAResource,name=TransactionManager").attr("activeCount", () -> 0)
				.attr("totalCommits", () -> 0L).attr("totalRollbacks", () -> 0L);
		catalina();
		bean("geronimo:J2EEServer=geronimo,j2eeType=JCAConnectionManager,name=jdbc/standin").attr("connectionCount", () -> 1)
				.attr("idleConnectionCount", () -> 1);
		bean("openejb.management:J2EEServer=openejb,j2eeType=Invocations,name=CalcBean").attr("InvocationCount", () -> requests())
				.attr("InvocationTime", () -> 0L).attr("MonitoredMethods", () -> 1);
		for (String ejb : new String[] { "CalcBean", "TimerBean" }) {
			Bean pool = bean("openejb.management:J2EEServer=openejb,j2eeType=Pool,name=" + ejb);
			for (String a : new String[] { "InstancesActive", "InstancesIdle", "InstancesInitializing", "InstancesPooled",
					"AccessTimeouts", "Aged", "Flushed", "GarbageCollected" }) {
				pool.attr(a, () -> 0L);
			}
		}
		bean("org.apache.activemq:BrokerName=standin,Type=Broker").attr("MemoryPercentUsage", () -> 0)
				.attr("TotalDequeueCount", () -> 0L).attr("TotalEnqueueCount", () -> 0L).attr("TotalConsumerCount", () -> 0L)
				.attr("TotalMessageCount", () -> 0L).attr("TempPercentUsage", () -> 0).attr("StorePercentUsage", () -> 0);
		Bean topic = bean("org.apache.activemq:BrokerName=standin,Destination=events,Type=Topic");
		for (String a : new String[] { "QueueSize", "DequeueCount", "EnqueueCount", "DispatchCount", "ExpiredCount",
				"InFlightCount", "ConsumerCount", "ProducerCount", "MaxEnqueueTime", "MinEnqueueTime" }) {
			topic.attr(a, () -> 0L);
		}
		topic.attr("AverageEnqueueTime", () -> 0.0d).attr("MemoryPercentUsage", () -> 0);
		bean("apache.juddi:counter=inquiry").attr("Failed API Queries", () -> 0).attr("Successful API Queries", () -> 0)
				.attr("Total API Queries", () -> 0);
	}

	/** The Catalina MBeans Geronimo and tc Server read; request figures are this stand-in's served JMX requests. */
	private void catalina() throws Exception {
		if (mbs.isRegistered(new ObjectName("Catalina:type=Server"))) {
			return;
		}
		bean("Catalina:type=Server").attr("serverInfo", () -> "Apache Tomcat stand-in/" + Runtime.version());
		bean("Catalina:type=Manager,context=/standin,host=localhost").attr("activeSessions", () -> 0)
				.attr("expiredSessions", () -> 0L).attr("rejectedSessions", () -> 0).attr("duplicates", () -> 0)
				.attr("sessionAverageAliveTime", () -> 0).attr("sessionMaxAliveTime", () -> 0).attr("sessionCreateRate", () -> 0)
				.attr("sessionExpireRate", () -> 0).attr("processingTime", () -> 0L);
		bean("Catalina:type=GlobalRequestProcessor,name=\"http-nio-8080\"").attr("requestCount", () -> (int) requests())
				.attr("errorCount", () -> 0).attr("processingTime", () -> 0L).attr("bytesSent", () -> 0L)
				.attr("bytesReceived", () -> 0L);
		bean("Catalina:type=ThreadPool,name=\"http-nio-8080\"").attr("currentThreadCount", () -> threadCount())
				.attr("currentThreadsBusy", () -> threadCount() - threads.getDaemonThreadCount());
		bean("Catalina:type=Cache,host=localhost,context=/standin").attr("cacheMaxSize", () -> 10240L).attr("cacheSize", () -> 0L)
				.attr("accessCount", () -> requests()).attr("hitsCount", () -> 0L);
		bean("Catalina:type=Executor,name=tomcatThreadPool").attr("activeCount", () -> 0).attr("maxThreads", () -> 200)
				.attr("poolSize", () -> threadCount()).attr("queueSize", () -> 0);
	}

	private void tcServer() throws Exception {
		catalina();
		bean("spring.application:type=ApplicationContext,application=standin,name=ctx")
				.attr("GetBean-AverageExecutionTime(ms)", () -> 0.0d).attr("GetBean-Executions", () -> 0L)
				.attr("GetBean-FailedExecutions", () -> 0L).attr("GetBeansOfType-AverageExecutionTime(ms)", () -> 0.0d)
				.attr("GetBeansOfType-Executions", () -> 0L).attr("GetBeansOfType-FailedExecutions", () -> 0L)
				.attr("GetBeanNamesForType-AverageExecutionTime(ms)", () -> 0.0d).attr("GetBeanNamesForType-Executions", () -> 0L)
				.attr("GetBeanNamesForType-FailedExecutions", () -> 0L);
		bean("spring.application:type=BeanFactory,application=standin,name=bf")
				.attr("AverageElapsedTimePerPrototypeBeanCreation(ms)", () -> 0.0d)
				.attr("AverageElapsedTimePerSingletonBeanCreation(ms)", () -> 0.0d).attr("PrototypeBeansCreated", () -> 0L)
				.attr("SingletonBeansCreated", () -> 1L);
		bean("spring.application:type=PlatformTransactionManager,name=transactionManager,application=standin")
				.attr("CommitsPerSecond", () -> 0.0d).attr("FailedCommits", () -> 0L).attr("FailedResumes", () -> 0L)
				.attr("FailedRollbacks", () -> 0L).attr("FailedSuspends", () -> 0L).attr("ResumesPerSecond", () -> 0.0d)
				.attr("RollbacksPerSecond", () -> 0.0d).attr("SuspendsPerSecond", () -> 0.0d);
	}

	private void tongWeb() throws Exception {
		bean("TONGWEB:type=ThreadPool,name=\"http-8088\"").attr("currentThreadCount", () -> threadCount())
				.attr("currentThreadsHang", () -> 0).attr("currentThreadsBusy", () -> threadCount() - threads.getDaemonThreadCount());
		bean("TONGWEB:type=GlobalRequestProcessor,name=\"http-8088\"").attr("bytesReceived", () -> 0L).attr("bytesSent", () -> 0L)
				.attr("errorCount", () -> 0).attr("maxTime", () -> 0L).attr("requestCount", () -> (int) requests());
		bean("TONGWEB:j2eeType=WebModule,name=//server/standin,J2EEApplication=none,J2EEServer=none")
				.attr("stateName", () -> "STARTED").attr("startTime", () -> runtime.getStartTime())
				.attr("requestCount", () -> (int) requests());
		bean("TONGWEB:type=Manager,host=server,context=/standin").attr("activeSessions", () -> 0).attr("expiredSessions", () -> 0L)
				.attr("rejectedSessions", () -> 0);
	}

	private void hazelcast() throws Exception {
		String inst = "com.hazelcast:instance=hz1,type=";
		bean(inst + "HazelcastInstance,name=hz1").attr("groupName", () -> "dev").attr("memberCount", () -> 1)
				.attr("port", () -> 5701).attr("running", () -> Boolean.TRUE).attr("version", () -> "3.12-standin")
				.attr("Members", () -> new ArrayList<String>(Arrays.asList("/127.0.0.1:5701")));
		bean(inst + "HazelcastInstance.ClientEngine,name=hz1").attr("clientEndpointCount", () -> 0);
		bean(inst + "HazelcastInstance.EventService,name=hz1").attr("eventThreadCount", () -> threadCount())
				.attr("eventQueueSize", () -> 0).attr("eventQueueCapacity", () -> 1000000);
		bean(inst + "HazelcastInstance.NetworkingService,name=hz1").attr("connectionCount", () -> 0)
				.attr("clientConnectionCount", () -> 0).attr("activeConnectionCount", () -> 0);
		bean(inst + "HazelcastInstance.Node,name=hz1").attr("masterAddress", () -> "[127.0.0.1]:5701")
				.attr("address", () -> "[127.0.0.1]:5701");
		bean(inst + "HazelcastInstance.OperationService,name=hz1").attr("runningOperationsCount", () -> 0)
				.attr("responseQueueSize", () -> 0).attr("remoteOperationCount", () -> 0)
				.attr("operationThreadCount", () -> threadCount()).attr("executedOperationCount", () -> (int) requests());
		bean(inst + "HazelcastInstance.PartitionServiceMBean,name=hz1").attr("partitionCount", () -> 271)
				.attr("activePartitionCount", () -> 271).attr("isLocalMemberSafe", () -> Boolean.TRUE)
				.attr("isClusterSafe", () -> Boolean.TRUE);
		bean(inst + "HazelcastInstance.ProxyService,name=hz1").attr("proxyCount", () -> 5);
		String[][] structures = {
				{ "IMap", "localBackupCount", "localBackupEntryCount", "localBackupEntryMemoryCost", "localDirtyEntryCount",
						"localEventOperationCount", "localGetOperationCount", "localHeapCost", "localHits", "localLockedEntryCount",
						"localOwnedEntryCount", "localOwnedEntryMemoryCost", "localPutOperationCount", "localRemoveOperationCount", "size" },
				{ "IQueue", "localBackupItemCount", "localEmptyPollOperationCount", "localEventOperationCount",
						"localOfferOperationCount", "localRejectedOfferOperationCount" },
				{ "ITopic", "localPublishOperationCount", "localReceiveOperationCount" },
				{ "MultiMap", "localBackupCount", "localBackupEntryCount", "localBackupEntryMemoryCost", "localDirtyEntryCount",
						"localEventOperationCount", "localGetOperationCount", "localHits", "localLockedEntryCount",
						"localOwnedEntryCount", "localOwnedEntryMemoryCost", "localPutOperationCount", "size" },
				{ "ReplicatedMap", "localEventOperationCount", "localGetOperationCount", "localHits", "localOwnedEntryCount",
						"localPutOperationCount", "localRemoveOperationCount", "size" } };
		for (String[] s : structures) {
			String name = s[0].toLowerCase() + "1";
			Bean b = bean(inst + s[0] + ",name=" + name).attr("name", () -> name);
			for (int i = 1; i < s.length; i++) {
				b.attr(s[i], () -> 0L);
			}
		}
	}

	private void noSql() throws Exception {
		bean("Oracle NoSQL Database:type=Admin").attr("AdminId", () -> 1).attr("HttpPort", () -> 5001)
				.attr("LogFileCount", () -> 20).attr("LogFileLimit", () -> 4000000).attr("Master", () -> Boolean.TRUE);
		bean("Oracle NoSQL Database:type=StorageNode").attr("Capacity", () -> 1).attr("Hostname", () -> "127.0.0.1")
				.attr("HAHostname", () -> "127.0.0.1").attr("HaPortRange", () -> "5010,5020").attr("HostingAdmin", () -> Boolean.TRUE)
				.attr("MemoryMB", () -> (int) (Runtime.getRuntime().maxMemory() >> 20))
				.attr("NumCPUs", () -> Runtime.getRuntime().availableProcessors()).attr("RegistryPort", () -> 5000)
				.attr("RootDirPath", () -> System.getProperty("java.io.tmpdir")).attr("SnId", () -> 1).attr("StoreName", () -> "kvstore");
		Bean rn = bean("Oracle NoSQL Database:type=RepNode,id=rg1-rn1").attr("RepNodeId", () -> "rg1-rn1")
				.attr("CacheSize", () -> Runtime.getRuntime().totalMemory()).attr("CollectEnvStats", () -> Boolean.TRUE)
				.attr("HeapMB", () -> heapUsed() >> 20).attr("ServiceStatus", () -> "RUNNING")
				.attr("ReplicationState", () -> "MASTER").attr("MountPoint", () -> System.getProperty("java.io.tmpdir"))
				.attr("IntervalStart", () -> String.valueOf(runtime.getStartTime()))
				.attr("IntervalTotalOps", () -> requests()).attr("MultiIntervalTotalOps", () -> requests());
		for (String a : new String[] { "CommitLag", "CommitLagThreshold", "IntervalLatAvg", "IntervalLatMax", "IntervalThroughput",
				"MultiIntervalLatAvg", "MultiIntervalLatMax", "MultiIntervalThroughput" }) {
			rn.attr(a, () -> 0L);
		}
	}

	private void cassandra() throws Exception {
		String self = "127.0.0.1";
		bean("org.apache.cassandra.db:type=StorageService").attr("ReleaseVersion", () -> "3.11-standin")
				.attr("OperationMode", () -> "NORMAL").attr("LiveNodes", () -> new ArrayList<String>(List.of(self)))
				.attr("UnreachableNodes", () -> new ArrayList<String>()).attr("JoiningNodes", () -> new ArrayList<String>())
				.attr("LeavingNodes", () -> new ArrayList<String>()).attr("MovingNodes", () -> new ArrayList<String>())
				.attr("Keyspaces", () -> new ArrayList<String>(List.of("system", "standin")))
				.attr("LoadMap", () -> new HashMap<String, String>(Map.of(self, (heapUsed() >> 10) + " KB")))
				.attr("Load", () -> (double) heapUsed()).attr("LoadString", () -> (heapUsed() >> 10) + " KB")
				.attr("Token", () -> "0").attr("ExceptionCount", () -> 0).attr("CurrentGenerationNumber", () -> 1)
				.attr("CompactionThroughputMbPerSec", () -> 16).attr("StreamThroughputMbPerSec", () -> 200)
				.attr("CommitLogLocation", () -> System.getProperty("java.io.tmpdir"))
				.attr("SavedCachesLocation", () -> System.getProperty("java.io.tmpdir")).attr("RemovalStatus", () -> "No removals")
				.attr("DrainProgress", () -> "Drained 0/0 ColumnFamilies");
		bean("org.apache.cassandra.net:type=FailureDetector").attr("SimpleStates",
				() -> new HashMap<String, String>(Map.of("/" + self, "UP")));
		// Cassandra's getRack and getDatacenter each take an endpoint and answer for that host;
		// here the argument is ignored and every call returns rack1 and dc1.
		bean("org.apache.cassandra.db:type=EndpointSnitchInfo").op("getRack", p -> "rack1").op("getDatacenter", p -> "dc1");
		bean("org.apache.cassandra.net:type=MessagingService")
				.attr("CommandPendingTasks", () -> new HashMap<String, Integer>(Map.of(self, 0)))
				.attr("ResponsePendingTasks", () -> new HashMap<String, Integer>(Map.of(self, 0)))
				.attr("DroppedMessages", () -> new HashMap<String, Integer>(Map.of("READ", 0)))
				.attr("RecentlyDroppedMessages", () -> new HashMap<String, Integer>(Map.of("READ", 0)));
		bean("org.apache.cassandra.db:type=StorageProxy").attr("RpcTimeout", () -> 10000L).attr("MaxHintWindow", () -> 10800000)
				.attr("MaxHintsInProgress", () -> 128).attr("RangeOperations", () -> 0L).attr("ReadOperations", () -> requests())
				.attr("WriteOperations", () -> 0L).attr("RecentRangeLatencyMicros", () -> 0.0d)
				.attr("RecentReadLatencyMicros", () -> 0.0d).attr("RecentWriteLatencyMicros", () -> 0.0d);
		for (String stage : new String[] { "request:type=ReadStage", "request:type=MutationStage", "request:type=RequestResponseStage",
				"request:type=ReadRepairStage", "internal:type=GossipStage", "internal:type=CompactionExecutor" }) {
			bean("org.apache.cassandra." + stage).attr("ActiveCount", () -> 0).attr("PendingTasks", () -> 0L)
					.attr("CompletedTasks", () -> gcCount()).attr("CurrentlyBlockedTasks", () -> 0L)
					.attr("TotalBlockedTasks", () -> 0L);
		}
		// per keyspace the metrics of the KeySpace table; reads are the JMX requests served, the rest 0
		for (String keyspace : new String[] { "system", "standin" }) {
			for (String metric : new String[] { "ReadLatency", "WriteLatency", "ReadTotalLatency", "WriteTotalLatency", "LiveDiskSpaceUsed",
					"LiveScannedHistogram", "SSTablesPerReadHistogram", "TombstoneScannedHistogram", "AllMemtablesOffHeapDataSize",
					"AllMemtablesOnHeapDataSize", "MemtableLiveDataSize", "MemtableColumnsCount", "MemtableOffHeapDataSize",
					"MemtableOnHeapDataSize", "MemtableSwitchCount", "BloomFilterDiskSpaceUsed", "BloomFilterOffHeapMemoryUsed",
					"IndexSummaryOffHeapMemoryUsed" }) {
				bean("org.apache.cassandra.metrics:type=Keyspace,keyspace=" + keyspace + ",name=" + metric)
						.attr("Count", () -> metric.startsWith("Read") ? requests() : 0L).attr("99thPercentile", () -> 0.0d)
						.attr("Value", () -> 0L);
			}
		}
	}

	private void hadoop() throws Exception {
		java.io.File disk = new java.io.File(System.getProperty("java.io.tmpdir"));
		Supplier<Long> total = () -> disk.getTotalSpace();
		Supplier<Long> free = () -> disk.getUsableSpace();
		Supplier<Long> used = () -> total.get() - free.get();
		String dn = "127.0.0.1:9866";
		bean("Hadoop:service=NameNode,name=NameNodeInfo").attr("Version", () -> "2.10-standin").attr("Total", () -> total.get())
				.attr("Used", () -> 0L).attr("Free", () -> free.get()).attr("NonDfsUsedSpace", () -> used.get())
				.attr("PercentUsed", () -> 0.0f).attr("PercentRemaining", () -> 100f * free.get() / total.get())
				.attr("Threads", () -> threadCount())
				.attr("LiveNodes", () -> "{\"" + dn + "\":{\"adminState\":\"In Service\",\"capacity\":\"" + total.get()
						+ "\",\"nonDfsUsedSpace\":\"" + used.get() + "\",\"usedSpace\":\"0\",\"remaining\":\"" + free.get() + "\"}}")
				.attr("DeadNodes", () -> "{}").attr("DecomNodes", () -> "{}");
		Bean blocks = bean("Hadoop:service=NameNode,name=FSNamesystemMetrics");
		Bean fs = bean("Hadoop:service=NameNode,name=FSNamesystem");
		for (String a : new String[] { "BlocksTotal", "CorruptBlocks", "ExcessBlocks", "MissingBlocks", "PendingReplicationBlocks",
				"UnderReplicatedBlocks", "FilesTotal" }) {
			blocks.attr(a, () -> 0L);
			fs.attr(a, () -> 0L);
		}
		fs.attr("CapacityTotal", () -> total.get()).attr("CapacityUsed", () -> 0L).attr("CapacityRemaining", () -> free.get())
				.attr("TotalLoad", () -> 1);
		bean("Hadoop:service=NameNode,name=FSNamesystemState").attr("CapacityTotal", () -> total.get())
				.attr("CapacityUsed", () -> 0L).attr("CapacityRemaining", () -> free.get()).attr("TotalLoad", () -> 1)
				.attr("FSState", () -> "Operational").attr("NumLiveDataNodes", () -> 1).attr("NumDeadDataNodes", () -> 0)
				.attr("NumDecomLiveDataNodes", () -> 0).attr("NumDecomDeadDataNodes", () -> 0)
				.attr("NumDecommissioningDataNodes", () -> 0).attr("NumStaleDataNodes", () -> 0);
		bean("Hadoop:service=NameNode,name=JvmMetrics").attr("MemHeapUsedM", () -> heapUsed() / 1048576f)
				.attr("MemHeapCommittedM", () -> heapCommitted() / 1048576f).attr("MemNonHeapUsedM", () -> nonHeapUsed() / 1048576f)
				.attr("ThreadsRunnable", () -> threadCount()).attr("ThreadsBlocked", () -> 0).attr("ThreadsWaiting", () -> 0)
				.attr("GcCount", () -> gcCount()).attr("GcTimeMillis", () -> 0L);
		bean("Hadoop:service=JobTracker,name=JobTrackerInfo").attr("Hostname", () -> "127.0.0.1")
				.attr("Version", () -> "1.2-standin").attr("ThreadCount", () -> threadCount())
				.attr("SummaryJson", () -> "{\"nodes\":\"1\",\"alive\":\"1\",\"blacklisted\":\"0\",\"graylisted\":\"0\",\"jobs\":\"0\","
						+ "\"slots\":{\"map_slots\":\"2\",\"map_slots_used\":\"0\",\"reduce_slots\":\"2\",\"reduce_slots_used\":\"0\"}}")
				.attr("AliveNodesInfoJson", () -> "[{\"hostname\":\"127.0.0.1\",\"health\":\"OK\",\"failures\":\"0\"}]")
				.attr("BlacklistedNodesInfoJson", () -> "[]").attr("GraylistedNodesInfoJson", () -> "[]")
				.attr("QueueInfoJson", () -> "{\"default\":{\"state\":\"running\",\"info\":\"N/A\"}}");
		Bean jobs = bean("Hadoop:service=JobTracker,name=JobTrackerMetrics");
		for (String a : new String[] { "jobs_submitted", "jobs_completed", "jobs_failed", "jobs_killed", "jobs_running",
				"maps_launched", "maps_completed", "reduces_launched", "reduces_completed" }) {
			jobs.attr(a, () -> 0);
		}
		bean("Hadoop:service=ResourceManager,name=ClusterMetrics").attr("NumActiveNMs", () -> 1).attr("NumDecommissionedNMs", () -> 0)
				.attr("NumLostNMs", () -> 0).attr("NumUnhealthyNMs", () -> 0).attr("NumRebootedNMs", () -> 0);
		bean("Hadoop:service=ResourceManager,name=RMNMInfo").attr("LiveNodeManagers",
				() -> "[{\"HostName\":\"127.0.0.1\",\"Rack\":\"/default-rack\",\"State\":\"RUNNING\",\"NodeManagerVersion\":\"2.10-standin\","
						+ "\"UsedMemoryMB\":\"" + (heapUsed() >> 20) + "\",\"AvailableMemoryMB\":\"" + ((heapMax() - heapUsed()) >> 20) + "\"}]");
	}

	/**
	 * Serves GET /jmx on 127.0.0.1:port as the Hadoop daemons' JSON servlet does: {"beans":[{"name":..,
	 * attribute: value-as-string, ...}]} for the Hadoop MBeans and the operating system MBean.
	 */
	public com.sun.net.httpserver.HttpServer startHttp(int port) throws Exception {
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", port), 0);
		// Unlike the Hadoop JMX servlet, which lists every registered MBean unless a qry parameter
		// narrows it, this handler ignores the query string and the request method and lists only
		// the Hadoop domain plus the OperatingSystem MBean. Each value is written as a JSON string
		// through String.valueOf, where the servlet writes numbers and booleans as JSON numbers
		// and booleans.
		http.createContext("/jmx", exchange -> {
			StringBuilder json = new StringBuilder("{\"beans\":[");
			try {
				List<ObjectName> names = new ArrayList<ObjectName>(mbs.queryNames(new ObjectName("Hadoop:*"), null));
				names.add(new ObjectName("java.lang:type=OperatingSystem"));
				for (ObjectName name : names) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":").append(quote(name.toString()));
					for (MBeanAttributeInfo info : mbs.getMBeanInfo(name).getAttributes()) {
						try {
							json.append(",").append(quote(info.getName())).append(":")
									.append(quote(String.valueOf(mbs.getAttribute(name, info.getName()))));
						} catch (Exception e) {
							// unreadable attributes are left out, as the servlet does
						}
					}
					json.append("}");
				}
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			byte[] body = json.append("]}").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		return http;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
