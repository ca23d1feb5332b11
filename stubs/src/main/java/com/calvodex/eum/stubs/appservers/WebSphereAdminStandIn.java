/*
 * Registers the WebSphere MBean names listed above on a JmxStandIn connector and routes the four
 * PerfMBean operations to perf. perf counts each call and builds fixed-shape WSStats trees from
 * that count and from this JVM's heap, CPU and thread figures.
 */
package com.calvodex.eum.stubs.appservers;

import com.calvodex.eum.stubs.jmx.JmxStandIn;
import com.ibm.websphere.pmi.stat.MBeanLevelSpec;
import com.ibm.websphere.pmi.stat.StatLevelSpec;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

/**
 * Stands in for a WebSphere Application Server (base install, node eumNode01, server server1) as its admin connector
 * shows it to an admin client: the J2EEServer, the PMI PerfMBean (getStatisticSet, setInstrumentationLevel,
 * getStatsObject, getStatsArray) and the JVM, TransactionService, EJBModule, SIBMessagingEngine, JDBCProvider,
 * ThreadPool, WebModule, SessionManager and J2CResourceAdapter MBeans whose statistics the agent reads. The connector
 * is JmxStandIn's JMX RMI connector at service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi, with the given user and
 * password. Statistics come from this JVM (heap, CPU, threads) and from the operations the connector served (each PMI
 * request counts as a request of the application EUMApp and a committed transaction); the levels set are kept per MBean.
 * Run: java ... WebSphereAdminStandIn PORT USER PASSWORD
 */
public class WebSphereAdminStandIn {

    public static final String NODE = "eumNode01";
    public static final String SERVER = "server1";

    private final JmxStandIn jmx;
    private final AtomicLong served = new AtomicLong();
    private final Map<String, int[]> levels = new ConcurrentHashMap<>();

    public WebSphereAdminStandIn(int port, String user, String password) throws Exception {
        jmx = new JmxStandIn(port, user, password);
        String keys = ",node=" + NODE + ",process=" + SERVER;
        jmx.bean("WebSphere:j2eeType=J2EEServer,type=Server,processType=UnManagedProcess,name=" + SERVER + keys);
        jmx.bean("WebSphere:type=JVM,name=JVM" + keys);
        jmx.bean("WebSphere:type=TransactionService,name=TransactionService" + keys);
        String bean = "WebSphere:type=StatelessSessionBean,name=HelloBean,EJBModule=EUMBeans.jar" + keys;
        jmx.bean(bean);
        jmx.bean("WebSphere:type=EJBModule,name=EUMBeans.jar,J2EEName=EUMApp#EUMBeans.jar" + keys).attr("ejbs", () -> new String[] {bean});
        jmx.bean("WebSphere:type=SIBMessagingEngine,name=" + NODE + "." + SERVER + "-EUMBus" + keys);
        jmx.bean("WebSphere:type=JDBCProvider,name=Derby JDBC Provider" + keys);
        jmx.bean("WebSphere:type=ThreadPool,name=WebContainer" + keys);
        jmx.bean("WebSphere:type=ThreadPool,name=Default" + keys);
        jmx.bean("WebSphere:type=WebModule,name=eum.war,J2EEName=EUMApp#eum.war" + keys);
        jmx.bean("WebSphere:type=SessionManager,name=EUMApp#eum.war" + keys);
        jmx.bean("WebSphere:type=J2CResourceAdapter,name=SIB JMS Resource Adapter" + keys);
        JmxStandIn.Bean perf = jmx.bean("WebSphere:name=PerfMBean,type=Perf" + keys);
        for (String operation : new String[] {"getStatisticSet", "setInstrumentationLevel", "getStatsObject", "getStatsArray"}) {
            perf.op(operation, params -> perf(operation, params));
        }
    }

    public static void main(String[] args) throws Exception {
        new WebSphereAdminStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WebSphere admin connector stand-in on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() throws Exception {
        jmx.stop();
    }

    /** The instrumentation levels set so far, by MBean name or statistics path. */
    public Map<String, int[]> getLevels() {
        return levels;
    }

    /** The PMI service (PerfMBean's operations): statistics of the resources by their MBean names. */
    private Object perf(String operation, Object[] params) {
        served.incrementAndGet();
        switch (operation) {
            case "getStatisticSet":
                // This is a fixed answer, whereas the real PerfMBean reports the statistic set in
                // effect on the server.
                return "custom";
            case "setInstrumentationLevel":
                for (Object spec : (Object[]) params[0]) {
                    if (spec instanceof MBeanLevelSpec) {
                        // The level each spec carries is ignored and {-3} is stored instead, so
                        // getLevels shows which MBeans or paths were set but not to what.
                        // WebSphere applies the spec's own levels to its PMI modules.
                        levels.put(((MBeanLevelSpec) spec).getObjectName().toString(), new int[] {-3});
                    } else {
                        levels.put(String.join("/", ((StatLevelSpec) spec).getPath()), new int[] {-3});
                    }
                }
                return null;
            case "getStatsObject":
                // Only params[0] is read. The recursive flag that WebSphere's getStatsObject and
                // getStatsArray take as their second argument is ignored, and stats always
                // includes the sub-statistics it builds.
                return stats((ObjectName) params[0]);
            default: // getStatsArray
                ObjectName[] names = (ObjectName[]) params[0];
                WSStats[] out = new WSStats[names.length];
                for (int i = 0; i < names.length; i++) {
                    out[i] = stats(names[i]);
                }
                return out;
        }
    }

    private static WSStatistic count(String name, long count) {
        return new WSStatistic(name, count, 0, 0);
    }

    private static WSStatistic current(String name, long current) {
        return new WSStatistic(name, 0, current, 0);
    }

    private static WSStatistic total(String name, long total) {
        return new WSStatistic(name, 0, 0, total);
    }

    private WSStats stats(ObjectName name) {
        long requests = served.get();
        String type = name.getKeyProperty("type");
        String n = name.getKeyProperty("name");
        switch (type) {
            case "JVM": {
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
                return new WSStats("jvmRuntimeModule", "jvmRuntimeModule").add(current("HeapSize", heap.getCommitted() / 1024))
                        .add(count("UsedMemory", heap.getUsed() / 1024)).add(count("ProcessCpuUsage", Math.max(0, Math.round(cpu * 100))));
            }
            case "TransactionService":
                return new WSStats("transactionModule", "transactionModule").add(total("GlobalCommitTime", requests))
                        .add(count("CommittedCount", requests)).add(count("RolledbackCount", 0)).add(count("LocalCommittedCount", requests))
                        .add(count("LocalRolledbackCount", 0)).add(count("OptimizationCount", 0));
            case "StatelessSessionBean":
                return new WSStats(n, "beanModule#ejb.stateless").add(count("ActivateCount", 1)).add(count("MethodCallCount", requests))
                        .add(current("LiveCount", 1)).add(current("PooledCount", 1)).add(total("ActivationTime", 0))
                        .add(total("PassivationTime", 0)).add(total("MethodResponseTime", requests));
            case "SIBMessagingEngine": {
                WSStats queue = new WSStats("EUMQueue", "SIBQueue").add(count("AvailableMessageCount", requests))
                        .add(count("UnavailableMessageCount", 0)).add(count("TotalMessagesProducedCount", requests))
                        .add(count("TotalMessagesConsumedCount", 0)).add(count("LocalProducerCount", 1)).add(count("LocalConsumerCount", 0))
                        .add(count("LocalOldestMessageAge", 0)).add(total("LocalMessageWaitTime", 0));
                WSStats topic = new WSStats("Default.Topic.Space", "SIBTopicSpace").add(count("DurableLocalSubscriptionCount", 0))
                        .add(count("NonDurableLocalSubscriptionCount", 1)).add(count("IncompletePublicationCount", 0))
                        .add(count("LocalOldestPublicationAge", 0)).add(count("LocalPublisherCount", 1))
                        .add(count("TotalLocalSubscriptionCount", 1)).add(count("TotalMessagesPublishedCount", requests));
                return new WSStats(n, "SIBService").sub(new WSStats("Destinations", "SIBDestinations")
                        .sub(new WSStats("Queues", "SIBQueues").sub(queue), new WSStats("Topicspaces", "SIBTopicspaces").sub(topic)));
            }
            case "JDBCProvider":
                return new WSStats(n, "connectionPoolModule")
                        .sub(new WSStats("jdbc/eumds", "connectionPoolModule").add(count("CreateCount", 1)).add(count("FaultCount", 0)).add(total("WaitTime", 0))
                                .add(current("PoolSize", 1)).add(current("FreePoolSize", 0))
                                .add(current("WaitingThreadCount", 0)).add(current("PercentMaxed", 0)).add(current("PercentUsed", 10)));
            case "ThreadPool": {
                int threads = ManagementFactory.getThreadMXBean().getThreadCount();
                long started = ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
                return new WSStats(n, "threadPoolModule").add(count("CreateCount", started)).add(count("DestroyCount", started - threads))
                        .add(count("DeclaredThreadHungCount", 0)).add(current("ActiveCount", Thread.activeCount()))
                        .add(current("PoolSize", threads)).add(current("PercentMaxed", 0)).add(current("PercentUsed", Thread.activeCount() * 100L / Math.max(threads, 1)));
            }
            case "WebModule": {
                WSStats servlet = new WSStats("HelloServlet", "com.ibm.ws.wswebcontainer.stats.servletStats")
                        .add(count("webAppModule.servlets.totalRequests", requests)).add(count("webAppModule.servlets.numErrors", 0))
                        .add(current("webAppModule.servlets.concurrentRequests", 1)).add(total("webAppModule.servlets.responseTime", requests));
                return new WSStats("EUMApp#eum.war", "webAppModule").sub(new WSStats("webAppModule.servlets", "webAppModule.servlets")
                        .add(count("webAppModule.servlets.totalRequests", requests)).add(count("webAppModule.servlets.numErrors", 0))
                        .add(current("webAppModule.servlets.concurrentRequests", 1)).add(total("webAppModule.servlets.responseTime", requests))
                        .sub(servlet));
            }
            case "SessionManager":
                return new WSStats("EUMApp#eum.war", "servletSessionsModule").add(count("CreateCount", 1)).add(count("InvalidateCount", 0))
                        .add(count("AffinityBreakCount", 0)).add(current("LiveCount", 1)).add(current("ActiveCount", 1));
            case "J2CResourceAdapter":
                return new WSStats(n, "j2cModule").add(count("CreateCount", 1)).add(count("CloseCount", 0)).add(current("PoolSize", 1))
                        .add(current("FreePoolSize", 1)).add(total("UseTime", 0)).add(total("WaitTime", 0)).add(current("WaitingThreadCount", 0))
                        .sub(new WSStats("jms/eumcf", "j2cModule").add(count("CreateCount", 1)).add(count("CloseCount", 0))
                                .add(current("PoolSize", 1)).add(current("FreePoolSize", 1)).add(total("UseTime", 0)).add(total("WaitTime", 0))
                                .add(current("WaitingThreadCount", 0)));
            default:
                return null;
        }
    }
}
