/*
 * Keeps the agent's shared objects in one place: a single instance, reached through getInstance(),
 * owns the monitor configuration cache, one AMScheduleManager per central server keyed by
 * host_port, the mail server properties and a lazily built class loader, while static fields hold
 * the agent's identity and flags. Monitor types become collector objects by looking up a fixed
 * table of class names and instantiating the class reflectively on each request.
 * MonitorConfDetails calls back here for the schedule manager of a monitor's server and for its
 * one-minute polling decision, so both share the same managers.
 */
package com.calvodex.eum.agent.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import com.calvodex.eum.agent.commframework.am.AMServerManager;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.EUMLog;

/**
 * Holds the agent-wide objects: the monitor configuration cache, the schedule managers per
 * central server, the module class loader and the table of monitor type to collector class.
 */
public class ObjectHolder {

    /**
     * Created during class initialization before the static block and the static fields below are
     * assigned, so the instance field initializers must not read COLLECTORS, probe or the other
     * statics; explicit initializers such as site24x7 = false run afterwards and would overwrite
     * anything set during construction.
     */
    private static final ObjectHolder INSTANCE = new ObjectHolder();

    /** Monitor type (as AgentExecutor hands it on) to the collector class that serves it. */
    private static final Map<String, String> COLLECTORS = new HashMap<>();

    static {
        // Each row is {monitor type, collector class name}; several types may share one class, as
        // MAIL, SMTP, POP and IMAP do, and lookup is case-sensitive, so "Port" and "PORT" are
        // different keys.
        String[][] rows = {
            {"PING", "com.calvodex.eum.ping.datacollection.PingDataCollector"},
            {"URL", "com.calvodex.eum.url.datacollection.URLDataCollector"},
            {"RESTAPIMonitor", "com.calvodex.eum.restapi.datacollection.RestAPIEUMDataCollector"},
            {"RESTAPISequence", "com.calvodex.eum.url.datacollection.RESTAPISequenceEUMDataCollector"},
            {"LDAP", "com.calvodex.eum.ldap.datacollection.LDAPServerDataCollector"},
            {"MAIL", "com.calvodex.eum.mail.datacollection.MailServerDataCollector"},
            {"SMTP", "com.calvodex.eum.mail.datacollection.MailServerDataCollector"},
            {"POP", "com.calvodex.eum.mail.datacollection.MailServerDataCollector"},
            {"IMAP", "com.calvodex.eum.mail.datacollection.MailServerDataCollector"},
            {"Port", "com.calvodex.eum.port.datacollection.PortDataCollector"},
            {"UDPPort", "com.calvodex.eum.port.datacollection.UDPPortDataCollector"},
            {"TRACEROUTE", "com.calvodex.eum.isp.datacollection.ISPLatencyMonitorEUMDataCollector"},
            {"WebSocket", "com.calvodex.eum.websocket.datacollection.WebSocketEUMDataCollector"},
            {"REALBROWSER", "com.calvodex.eum.realbrowser.datacollection.AMRealBrowserDataCollector"},
            {"gaussdb", "com.calvodex.eum.gaussdb.datacollection.GaussDBEUMDataCollector"},
            {"Redis", "com.calvodex.eum.redis.datacollection.RedisEUMDataCollector"},
            {"Mongo", "com.calvodex.eum.mongodb.datacollection.MongoEUMDataCollector"},
            {"Neo4j", "com.calvodex.eum.neo4j.datacollection.Neo4jEUMDataCollector"},
            {"Couchbase", "com.calvodex.eum.couchbase.datacollection.CouchbaseEUMDataCollector"},
            {"ElasticSearchNode", "com.calvodex.eum.elasticSearch.datacollection.ElasticSearchEUMDataCollector"},
            {"ApacheSolr", "com.calvodex.eum.apacheSolr.datacollection.ApacheSolrEUMDataCollector"},
            {"Informix", "com.calvodex.eum.informix.datacollection.InformixEUMDataCollector"},
            {"S4HANA", "com.calvodex.eum.s4hana.datacollection.S4HANAEUMDataCollector"},
            {"AS400DB2", "com.calvodex.eum.as400db2.datacollection.AS400DB2EUMDataCollector"},
            {"Tomcat", "com.calvodex.eum.tomcat.datacollection.TomcatEUMDataCollector"},
            {"JBoss7", "com.calvodex.eum.jboss.datacollection.JBoss7EUMDataCollector"},
            {"WebSphere", "com.calvodex.eum.websphere.datacollection.WebSphereDataCollector"},
            {"ApacheSparkMaster", "com.calvodex.eum.apachespark.datacollection.ApacheSparkMasterEUMDatacollector"},
            {"ApacheSparkWorker", "com.calvodex.eum.apachespark.datacollection.ApacheSparkWorkerEUMDatacollector"},
            {"RabbitMQ", "com.calvodex.eum.rabbitmq.datacollection.RabbitMQAgentDC"},
            {"IBMACE", "com.calvodex.ibmace.datacollection.IBMACEEUMDataCollector"},
            {"IBMACEServer", "com.calvodex.ibmace.datacollection.IBMACEServerEUMDataCollector"},
            {"GlassFish", "com.calvodex.eum.glassfish.datacollection.GlassFishDataCollector"},
            {"ResinAS", "com.calvodex.eum.resin.datacollection.ResinASDataCollector"},
            {"JettyAS", "com.calvodex.eum.jetty.datacollection.JettyASDataCollector"},
            {"Geronimo", "com.calvodex.eum.geronimo.datacollection.GeronimoEUMDataCollector"},
            {"VFabricTCServer", "com.calvodex.eum.vfabrictcserver.datacollection.VFabricTCServerDataCollector"},
            {"TongWeb", "com.calvodex.eum.tongweb.datacollection.TongWebEUMDataCollector"},
            {"Hazelcast", "com.calvodex.eum.Hazelcast.datacollection.HazelcastEUMDataCollector"},
            {"ApacheActiveMQ", "com.calvodex.eum.activemq.datacollection.ApacheActiveMQEUMDataCollector"},
            {"Cassandra", "com.calvodex.eum.cassandra.datacollection.CassandraEUMDataCollector"},
            {"NoSql", "com.calvodex.eum.NoSql.datacollection.NoSqlEUMDataCollector"},
            {"OpManager", "com.calvodex.eum.OpManagerMonitor.datacollection.OpManagerEUMDataCollector"},
            {"ADMP", "com.calvodex.eum.ADMPMonitor.datacollection.ADMPEUMDataCollector"},
            {"Hadoop", "com.calvodex.eum.hadoop.datacollection.HadoopEUMDataCollector"},
            {"XenServerHost", "com.calvodex.eum.xen.xenserver.datacollector.XenServerHostAgentDataCollector"},
            {"XenServerVM", "com.calvodex.eum.xen.xenserver.datacollector.XenServerVMAgentDataCollector"},
            {"OVMServer", "com.calvodex.eum.oraclevm.datacollector.OVMServerEUMDataCollector"},
            {"OVMVirtualMachine", "com.calvodex.eum.oraclevm.datacollector.OVMVirtualMachineEUMDataCollector"},
            {"Docker", "com.calvodex.eum.docker.datacollection.DockerEUMDataCollector"},
            {"DockerContainer", "com.calvodex.eum.docker.datacollection.DockerContainerEUMDataCollector"},
            {"DockerSwarm", "com.calvodex.eum.dockerswarm.datacollection.DockerSwarmEUMDataCollector"},
            {"OpenStack", "com.calvodex.eum.openstack.datacollection.OpenStackEUMDataCollector"},
            {"WindowsCluster", "com.calvodex.eum.windowscluster.datacollection.WindowsClusterEUMDataCollector"},
            {"HAProxy", "com.calvodex.eum.haproxy.datacollection.HAProxyEUMDataCollector"},
            {"NginxPlus", "com.calvodex.eum.nginx.datacollection.NginxPlusEUMDataCollector"},
            {"SDP", "com.calvodex.eum.SDPMonitor.datacollection.SDPEUMDataCollector"},
        };
        // The map is written only here during class initialization, so later lookups read it
        // without a lock; a type listed twice would keep the later row because put replaces the
        // value.
        for (String[] row : rows) {
            COLLECTORS.put(row[0], row[1]);
        }
    }

    /**
     * After class load these agent-wide values change only through the static setters below and
     * are shared by every thread.
     */
    private static boolean site24x7 = false;
    /**
     * True when the system property agent.probe equals "true", ignoring case, at class load;
     * setProbe can change it later.
     */
    private static boolean probe = Boolean.getBoolean("agent.probe");
    private static String agentName;
    private static String agentIP;
    private static AMServerManager appServerManager;
    private static String errorMessage;
    private static boolean ppmUpdationCheck = false;
    private static String[] pollernetworkcheckurls;

    /**
     * One cache for the whole agent: every caller of getMonitorConfDetails sees and changes the
     * same monitors.
     */
    private final MonitorConfDetails monitorConfDetails = new MonitorConfDetails();
    /**
     * Keyed by host + "_" + port, the same form MonitorConfDetails uses for its no-config list.
     */
    private final Hashtable<String, AMScheduleManager> scheduleManagers = new Hashtable<>();
    private final Properties mailServerProps = new Properties();
    private URLClassLoader urlClassLoader;

    public static ObjectHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Never returns null: a missing file is logged and yields an empty Properties. Properties.load
     * on a byte stream reads ISO-8859-1, unlike the UTF-8 reader FormatUtil uses.
     */
    public static Properties readProperties(String path) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (Exception e) {
            EUMLog.log("Unable to read properties " + path + " : " + e);
        }
        return props;
    }

    /** A new collector instance on every call: collectors keep per-run state in fields. */
    public static DataCollectorInterface getDCInstance(String mt) {
        // Throws ClassCastException if the mapped class does not implement DataCollectorInterface;
        // an unmapped type fails in newCollector before the cast.
        return (DataCollectorInterface) newCollector(mt);
    }

    public static DiscoveryInterface getDiscoveryInstance(String mt) {
        // Uses the same table as getDCInstance, so the mapped class must also implement
        // DiscoveryInterface or the cast fails.
        return (DiscoveryInterface) newCollector(mt);
    }

    /**
     * Resolves mt through COLLECTORS and builds the class with its no-argument constructor, e.g.
     * "SMTP" yields a new MailServerDataCollector; an unmapped type throws
     * IllegalArgumentException, and a class that cannot be found or built throws
     * IllegalStateException carrying the reflective cause.
     */
    private static Object newCollector(String mt) {
        String className = COLLECTORS.get(mt);
        if (className == null) {
            throw new IllegalArgumentException("No data collector for monitor type " + mt);
        }
        try {
            // Class.forName with one argument loads through ObjectHolder's own class loader, not
            // the one getUrlClassLoader returns.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the data collector " + className, e);
        }
    }

    /**
     * Built once on first call under the instance lock; with no URLs of its own it finds classes
     * only through its parent, ObjectHolder's class loader.
     */
    public synchronized URLClassLoader getUrlClassLoader() {
        if (urlClassLoader == null) {
            urlClassLoader = new URLClassLoader(new URL[0], ObjectHolder.class.getClassLoader());
        }
        return urlClassLoader;
    }

    public MonitorConfDetails getMonitorConfDetails() {
        return monitorConfDetails;
    }

    public AMScheduleManager getAMScheduleManager(String host, String port) {
        // Hashtable.computeIfAbsent is synchronized, so concurrent callers for one server get a
        // single shared manager; the key, e.g. "host1_9090", also becomes the manager's name and
        // appears in its thread names.
        return scheduleManagers.computeIfAbsent(host + "_" + port, AMScheduleManager::new);
    }

    /** Nothing in the server's replies gives its clock, so the agent's clock is taken as the server's. */
    public long getServerAgentTimeDiff() {
        // Always 0, so adjusting a time by this difference leaves it unchanged.
        return 0;
    }

    /** One-minute polling: the monitor is polled every minute while its poll interval counts the runs. */
    public boolean isOneMinutePollingEnabled(String mt, Hashtable config) {
        // True only when oneminutepolling is "1"; String.valueOf turns a missing value into
        // "null", so an absent or any other value gives false.
        return "1".equals(String.valueOf(config.get("oneminutepolling")));
    }

    public Properties getMailServerProps() {
        // The same Properties object on every call, so changes by one caller are seen by all.
        return mailServerProps;
    }

    public Logger getLogger(String name) {
        // java.util.logging returns the same Logger for the same name, so callers share its level
        // and handlers.
        return Logger.getLogger(name);
    }

    public static boolean isSite24x7() {
        return site24x7;
    }

    public static void setSite24x7(boolean value) {
        site24x7 = value;
    }

    public static boolean isProbe() {
        return probe;
    }

    public static void setProbe(boolean value) {
        probe = value;
    }

    public static String getAgentName() {
        return agentName;
    }

    public static void setAgentName(String name) {
        agentName = name;
    }

    public static String getAgentIP() {
        return agentIP;
    }

    public static void setAgentIP(String ip) {
        agentIP = ip;
    }

    public static AMServerManager getAPPServerManager() {
        return appServerManager;
    }

    public static void setAPPServerManager(AMServerManager manager) {
        appServerManager = manager;
    }

    public static void setErrorMessage(String message) {
        errorMessage = message;
    }

    public static boolean getPpmUpdationCheck() {
        return ppmUpdationCheck;
    }

    public static void setPpmUpdationCheck(boolean value) {
        ppmUpdationCheck = value;
    }

    public static String[] getPollernetworkcheckurls() {
        // Returns the stored array itself, so changes to its elements are seen by every caller.
        return pollernetworkcheckurls;
    }

    public static void setPollernetworkcheckurls(String[] urls) {
        pollernetworkcheckurls = urls;
    }
}
