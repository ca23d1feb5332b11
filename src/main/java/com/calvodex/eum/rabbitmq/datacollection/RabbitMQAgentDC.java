/*
 * Collects monitoring data from a message broker's HTTP management API and returns it as an XML
 * document inside a map. startDatacollection first calls getConnection, which copies the host,
 * port, credentials, SSL and proxy settings into fields and probes the queues endpoint. If that
 * probe does not report failure and any discovery filter regex is valid, getData queries the
 * overview and nodes endpoints, and then the connections, channels, exchanges and queues endpoints
 * as the DCComponents flags allow. Each section appends a TABULAR element to the one DC root built
 * in the constructor: a header Row of display names, then one Row of Value elements per item.
 * Overview figures and status go on the root's attributes. While key migration is pending, the
 * exchange and queue tables gain an UpdatedPrimaryKey column and use up the caller's lists of old
 * names, and every exit path ends in getReponseInMap, which serialises the document into the
 * shared result map.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.DiscoveryFilters.util.DiscoveryFiltersUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.rabbitmq.datacollection.RabbitMQConstants.RabbitMQDiscoveryParams;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.vservers.util.MathUtil;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Per-run state lives in fields: the DOM document, the connection settings and the migration
 * lists. createDocument runs only in the constructor, so a second startDatacollection on the same
 * instance appends further tables and attributes to the same DC element and the same result map.
 */
public class RabbitMQAgentDC implements DataCollectorInterface {


    /**
     * Connection settings are copied from the monitor properties by getConnection, and every later
     * request, from getOverview through getQueues, reuses them, so getConnection has to run first.
     */
    private String hostName = "";
    private String url = "";
    private String userName = "";
    private String password = "";
    private int port = 0;
    private Boolean isSSLEnabled = false;   //SSL Enabled or Not
    private Boolean isProxyRequired = false;
    /**
     * Null until getConnection runs; it then holds an empty Properties, or the one
     * Util.setProxyProperties builds when isProxyEnabled parses as true.
     */
    private Properties proxyProps = null;
    /**
     * Set on each run from filterEnabled; when true, discoveryFilter is non-null and each
     * connection, channel, exchange and queue must match it to get a row.
     */
    private Boolean isFilterEnabled = false;
    /**
     * False only while a primary-key migration is pending; it adds the UpdatedPrimaryKey column to
     * the exchange and queue tables and is set back to true once getData has run.
     */
    private Boolean isMigrationComplete = true;
    /**
     * When true, the queue table's second column carries name_vhost instead of the bare queue
     * name.
     */
    private Boolean isAppendColumnRequired = false;
    /**
     * One DOM document per instance, with rootNode as its DC element; every section appends to it
     * and getReponseInXml serialises it.
     */
    private Document doc;
    private Element rootNode;

    private DocumentBuilder docBuilder;
    private DocumentBuilderFactory docFactory;
    private DiscoveryFilters discoveryFilter = null;
    private List<String> exchangeMODetailsForMigration = null;  //MO Details required for MO Key Migration
    /**
     * Names of queues whose rows still need their old key; getQueues removes each name once its
     * row is written.
     */
    private List<String> queueMODetailsForMigration = null;
    /**
     * Shared HTTP helper: getConnection sets its timeout and response options once, and the later
     * getData calls in each section reuse them.
     */
    private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
    /**
     * Result map handed back to the caller; it holds xmlResponse and, after a migration run,
     * isMigrationComplete.
     */
    private HashMap<String, String> rabmqMap = new HashMap<String, String>();

    /**
     * Builds the empty DC document up front so that even the earliest error path has a root
     * element to put status attributes on.
     */
    public RabbitMQAgentDC() {
        createDocument();
    }

    /**
     * Runs one collection: probe the connection, stop early on failed authentication or an invalid
     * filter regex, otherwise collect every section and return the serialised document. Any
     * exception that reaches the outer catch replaces the status with availability 1 and the
     * localized not-connected message.
     */
    @Override
    public HashMap startDatacollection(Hashtable hash) {
        try {
            // The incoming Hashtable is cast to Properties, so a plain Hashtable throws
            // ClassCastException and ends in the outer catch. getConnection then writes its status
            // keys into this same object.
            Properties connectionProps = (Properties) hash;
            connectionProps = getConnection(connectionProps);
            // The monitor configuration holds the flag as text ("true"/"false"); a Boolean is
            // read the same way.
            isAppendColumnRequired = Boolean.valueOf(String.valueOf(hash.get("isQueueAppendRequired")));
            // Only the explicit failed marker from getConnection stops the run here. Its error
            // text fills both the script message and the custom error message, and its
            // availability value is passed through unchanged.
            if (SecurityUtil.isValid(connectionProps.getProperty("authentication")) && "failed".equalsIgnoreCase(connectionProps.getProperty("authentication"))) {
                String errorMessage = connectionProps.getProperty("error");
                setErrorMsg(connectionProps.getProperty("script_availability"), "-1", errorMessage, errorMessage, "error");
                return getReponseInMap();
            }
            // Only the String "true" turns filtering on; a Boolean TRUE value fails the equals
            // check and leaves filtering off.
            isFilterEnabled = (hash.get("filterEnabled") != null && "true".equals((hash.get("filterEnabled")))) ? true : false;
            if (isFilterEnabled) {
                // A missing regex becomes the text "null" through String.valueOf and is handed to
                // the filter like any other pattern.
                String discoveryFilterRegex = String.valueOf(hash.get("DiscoveryFilterRegex")).trim();
                discoveryFilter = new DiscoveryFilters(discoveryFilterRegex, RabbitMQConstants.DISCOVERY_ATTRIBUTES);
                // The regex is checked before any data request, so a bad pattern yields one error
                // response with availability 1 instead of empty tables.
                Properties prop = discoveryFilter.isValidRegexPattern();
                String status = prop.getProperty("Status");
                if ("failed".equalsIgnoreCase(status)) {
                    String errorMessage = prop.getProperty("ErrorMessage");
                    setErrorMsg("1", "-1", errorMessage, errorMessage, "error");
                    return getReponseInMap();
                }
            }
            // A missing key defaults to true. A stored value counts as true only when its text is
            // true in any letter case, for example "TRUE"; anything else gives false.
            isMigrationComplete = Boolean.valueOf(String.valueOf(hash.getOrDefault("isMigrationComplete", true)));
            // With no migration pending, both lists are fresh empty lists, so contains never
            // matches and the remove calls in getExchanges and getQueues do nothing. During
            // migration the caller's lists are used by reference and shrink as rows are written.
            queueMODetailsForMigration = !isMigrationComplete ? (List) hash.get("queueChildMOList") : new ArrayList();
            exchangeMODetailsForMigration = !isMigrationComplete ? (List) hash.get("exchangeChildMOList") : new ArrayList();
            // DCComponents selects the optional sections; overview and nodes are collected on
            // every run that gets this far.
            getData((Properties) hash.get("DCComponents"));
            // The flag flips only after getData has built the migration columns, and the result
            // map then reports isMigrationComplete as true.
            if (!isMigrationComplete) {
                isMigrationComplete = true;
                rabmqMap.put("isMigrationComplete", String.valueOf(isMigrationComplete));
            }
            // Normal runs carry the probe's response time from getConnection; the sections
            // themselves never set this attribute.
            rootNode.setAttribute("script_responsetime", connectionProps.getProperty("script_responsetime"));
        } catch (Exception ex) {
            EUMLog.log("RabbitMQAgentDC :: startDatacollection() :: Excpetion occured while performing Data Collection Document. Error Message: " + ex.getMessage());
            // The raw exception message goes to script_message, while the user-facing custom
            // message is the localized not-connected text.
            setErrorMsg("1", "-1", ex.getMessage(), FormatUtil.getString("am.webclient.rabbitmq.notconnected"), "error");
            return getReponseInMap();
        }
        return getReponseInMap();
    }

    /**
     * Overwrites the five status attributes on the DC root, so a later call replaces earlier
     * values. Every caller passes -1 as the response time and error as the code.
     */
    private void setErrorMsg(String scriptAvailability, String responseTime, String scriptMsg, String customeErrmsg, String errorCode) {
        rootNode.setAttribute("script_availability", scriptAvailability);
        rootNode.setAttribute("script_responsetime", responseTime);
        rootNode.setAttribute("script_message", scriptMsg);
        rootNode.setAttribute("custom_dc_error_message", customeErrmsg);
        rootNode.setAttribute("custom_dc_error_code", errorCode);
    }

    /**
     * Creates the factory, builder, document and DC root in that order. If any step throws, the
     * exception is only logged, and the fields after the failing step stay null.
     */
    private void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception ex) {
            EUMLog.log("RabbitMQAgentDC :: createDocument() :: Excpetion occured while craeting Document. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reads the connection settings into fields, sends one probe request to the queues endpoint
     * and writes the outcome back into props as authentication, error, script_availability and,
     * when a response arrives, script_responsetime. The defaults assume failure, so an exception
     * anywhere, such as a non-numeric Port, leaves authentication failed, availability 1 and the
     * default error key.
     */
    public Properties getConnection(Properties props) {
        String authentication = "failed";
        // The default message key and availability 1 stand until a response code replaces them.
        String availmess = FormatUtil.getString("eum.dc.errorcode.7006");
        Integer availability = Integer.parseInt("1");
        try {
            hostName = props.getProperty("HostName");
            // Integer.parseInt throws on a missing or non-numeric Port, which skips the request
            // and keeps the failure defaults.
            port = Integer.parseInt(props.getProperty("Port"));
            isSSLEnabled = Boolean.valueOf(props.getProperty("sslenabled"));
            userName = props.getProperty("UserName");
            password = props.getProperty("Password");
            proxyProps = new Properties();
            // Only the text true, in any letter case, turns the proxy on; otherwise proxyProps
            // stays the empty Properties created above.
            isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyEnabled"));
            if (isProxyRequired) {
                proxyProps = Util.setProxyProperties(props);
            }
            // These helper settings persist on urlDC and apply to every getData call made by the
            // sections that follow.
            urlDC.setConnectionTimeout(60000);
            urlDC.setResponseType("J");
            urlDC.setURLResponseLevel(false);
            // The probe uses the same queues URL that getQueues requests later, so a success here
            // shows that this endpoint accepts the credentials.
            url = "/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,message_stats,state,consumers,vhost";
            HTTPResponse apiResponse = urlDC.getResponse(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps);
            Integer responseCode = apiResponse.getResponseCode();
            props.setProperty("script_responsetime", String.valueOf(apiResponse.getResponsetime()));
            // 200 marks authentication passed with availability 0. 401 keeps authentication failed
            // but sets availability 0 and a 401 message key. Any other code keeps availability 1
            // and uses the helper's error text as the message.
            if (responseCode == 200) {
                authentication = "passed";
                availmess = "am.vm.discovery.errormsg.authpassed";
                availability = Integer.parseInt("0");
            } else if (responseCode == 401) {
                availmess = "eum.dc.openstack.errorcode.401";
                availability = Integer.parseInt("0");
            } else {
                availmess = apiResponse.getError();
            }
        } catch (Exception ex) {
            EUMLog.log("RabbitMQAgentDC :: getConnection() :: Excpetion occured while creating new connection. Error Message: " + ex.getMessage());
            ex.printStackTrace();
        }
        // These three keys are written on every path, even after an exception, so
        // startDatacollection can rely on finding them.
        props.setProperty("authentication", authentication);
        props.setProperty("error", availmess);
        props.setProperty("script_availability", String.valueOf(availability));
        return props;
    }

    /**
     * Tables appear in the XML in the order these calls run. Each section catches its own errors,
     * so a failing endpoint normally leaves only that table's header row and does not stop the
     * sections after it.
     */
    private void getData(Properties dcComponents) {
        try {
            getOverview();
            getNodes();
            // Each flag is cast to Boolean and unboxed. A missing entry therefore throws; the
            // catch below logs it, and the sections after that point are not collected.
            if (dcComponents != null && ((Boolean) dcComponents.get("NETWORK"))) {
                getConnections();
            }
            if (dcComponents != null && ((Boolean) dcComponents.get("CHANNELS"))) {
                getChannels();
            }
            if (dcComponents != null && ((Boolean) dcComponents.get("EXCHANGES"))) {
                getExchanges();
            }
            if (dcComponents != null && ((Boolean) dcComponents.get("QUEUES"))) {
                getQueues();
            }
        } catch(Exception ex) {
            EUMLog.log("RabbitMQAgentDC :: getData() :: Excpetion occured while performing data collection. Error Message: " +
                    ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Puts the cluster-wide message counts, the deliver, ack and publish rates and the management
     * version on the DC root as attributes, not as a table.
     */
    private void getOverview() {
        String response = null;
        try {
            url = "/api/overview?columns=management_version,message_stats,queue_totals";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            // The helper returns the body under htmlresponse; String.valueOf turns a missing body
            // into the text null.
            response = String.valueOf(apiResponse.get("htmlresponse"));
            // The parsed body is cast to a Hashtable here, and to a list of Hashtables in the
            // other sections; a differently shaped body throws ClassCastException and is handled
            // by the section's catch.
            Hashtable jsonObj = (Hashtable) Util.getObject(response);
            Hashtable queueTotal = (Hashtable) jsonObj.get("queue_totals");
            Object messageStatsobj = jsonObj.get("message_stats");
            Object version = jsonObj.get("management_version");

            String deliverRate = "";
            String ackRate = "";
            String publishRate = "";
            // When message_stats is absent or is not a table, all three rate attributes are
            // written as empty strings. A detail table that is present but has no rate gives the
            // text null.
            if (messageStatsobj instanceof Hashtable) {
                Hashtable messageStats = (Hashtable) messageStatsobj;
                Hashtable deliverDetails = (Hashtable) messageStats.get("deliver_details");
                Hashtable publishDetails = (Hashtable) messageStats.get("publish_details");
                Hashtable ackDetails = (Hashtable) messageStats.get("ack_details");
                if (deliverDetails != null) {
                    deliverRate = String.valueOf(deliverDetails.get("rate"));
                }
                if (ackDetails != null) {
                    ackRate = String.valueOf(ackDetails.get("rate"));
                }
                if (publishDetails != null) {
                    publishRate = String.valueOf(publishDetails.get("rate"));
                }
            }
            // queue_totals is required: when it is missing, the first get throws, the catch logs
            // it and none of the overview attributes are written.
            rootNode.setAttribute("ready", String.valueOf(queueTotal.get("messages_ready")));
            rootNode.setAttribute("unack", String.valueOf(queueTotal.get("messages_unacknowledged")));
            rootNode.setAttribute("total", String.valueOf(queueTotal.get("messages")));
            rootNode.setAttribute("deliverrate", deliverRate);
            rootNode.setAttribute("ackrate", ackRate);
            rootNode.setAttribute("publishrate", publishRate);
            rootNode.setAttribute("version", String.valueOf(version));
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Overview while connecting to /api/overview?columns=management_version,message_stats,queue_totals. Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds the Nodes table: a header row from NODES_DISPLAY_NAMES, then one row per node with
     * socket, process, memory and disk figures for running nodes and blanks for stopped ones.
     */
    private void getNodes() {
        String response = null;
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Nodes");
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.NODES_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            // The table is attached before the request, so a failed request still leaves a Nodes
            // table holding only its header row.
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            url = "/api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used,running,disk_free,disk_free_limit,disk_free_alarm";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            response = String.valueOf(apiResponse.get("htmlresponse"));
            ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(new String(response));
            // Each node has its own try, so a node whose data cannot be read is logged and skipped
            // while the others still get rows.
            for (Hashtable node : jsonArr) {
                try {
                    double memUtil, procUtil, sockUtil;
                    long memUsed, memAvail;
                    int sockUsed, sockTotal, sockAvail, procUsed, procTotal, procAvail;

                    Element row1 = doc.createElement("Row");
                    String running = String.valueOf(node.get("running"));
                    sockUsed = sockTotal = sockAvail = procUsed = procTotal = procAvail = 0;
                    sockUtil = procUtil = memUtil = 0;
                    memUsed = memAvail = 0;
                    // Only a running value whose text is true in any letter case gets figures; a
                    // missing value becomes the text null and takes the blank branch.
                    if (running.equalsIgnoreCase("true")) {
                        // The casts expect Integer counts, so another numeric type throws
                        // ClassCastException and drops this node's row. Utilisation is
                        // used*100/total: 30 of 120 sockets gives 25.0, written as 25.00. A zero
                        // total yields Infinity or NaN, which getRoundedValue cannot parse, so the
                        // row is dropped in that case as well.
                        sockUsed = (Integer) node.get("sockets_used");
                        sockTotal = (Integer) node.get("sockets_total");
                        sockAvail = (sockTotal - sockUsed);
                        sockUtil = (sockUsed * 100.0) / sockTotal;

                        procUsed = (Integer) node.get("proc_used");
                        procTotal = (Integer) node.get("proc_total");
                        procAvail = (procTotal - procUsed);
                        procUtil = (procUsed * 100.0) / procTotal;

                        // mem_used and mem_limit are accepted as either Long or Integer.
                        if (node.get("mem_used") instanceof Long) {
                            memUsed = ((Long) node.get("mem_used"));
                        } else {
                            memUsed = ((Integer) node.get("mem_used"));
                        }
                        // Long division truncates to whole units of Constants.ONE_MB_IN_BYTES, and
                        // memUtil is computed from these truncated values, not from the raw byte
                        // counts.
                        memUsed = memUsed / Constants.ONE_MB_IN_BYTES;
                        if (node.get("mem_limit") instanceof Long) {
                            memAvail = ((Long) node.get("mem_limit"));
                        } else {
                            memAvail = ((Integer) node.get("mem_limit"));
                        }
                        memAvail = memAvail / Constants.ONE_MB_IN_BYTES;
                        memUtil = (memUsed * 100.0) / memAvail;

                        // disk_free accepts any Number, while disk_free_limit is read only as
                        // Integer or Long and stays 0 for any other type.
                        long diskFreeSpace = ((Number) node.get("disk_free")).longValue();
                        long diskFreeLimit = 0L;
                        Object diskFreeLimitObj = node.get("disk_free_limit");
                        if (diskFreeLimitObj instanceof Integer) {
                            diskFreeLimit = ((Integer) diskFreeLimitObj).longValue();
                        } else if (diskFreeLimitObj instanceof Long) {
                            diskFreeLimit = ((Long) diskFreeLimitObj);
                        }
                        // Available disk is the free space above the limit, taken as a share of
                        // the free space: free 50 and limit 10 in the same unit give 40 of 50,
                        // that is 80.0 percent.
                        long availDisk = (diskFreeSpace - diskFreeLimit);
                        double availDiskSpacePercentage = ((double) availDisk / diskFreeSpace) * 100;
                        double diskfreeGiB = MathUtil.memoryConvertion(3, diskFreeSpace, true);

                        // The alarm flag becomes a status word: the text true in any letter case
                        // maps to critical, and anything else, including a missing flag, maps to
                        // clear.
                        String diskfreealarm = String.valueOf(node.get("disk_free_alarm"));
                        double diskfreelimitMib = MathUtil.memoryConvertion(2, diskFreeLimit, true);
                        diskfreealarm = "true".equalsIgnoreCase(diskfreealarm) ? "critical" : "clear";

                        // Both branches write fifteen values in one fixed order, so every row of
                        // this table has the same width; a column change has to be made in both
                        // branches.
                        addRowElement(row1, "" + node.get("name"));
                        addRowElement(row1, "" + sockUsed);
                        addRowElement(row1, "" + sockAvail);
                        addRowElement(row1, "" + getRoundedValue("" + sockUtil));
                        addRowElement(row1, "" + procUsed);
                        addRowElement(row1, "" + procAvail);
                        addRowElement(row1, "" + getRoundedValue("" + procUtil));
                        addRowElement(row1, "" + memUsed);
                        addRowElement(row1, "" + memAvail);
                        addRowElement(row1, "" + getRoundedValue("" + memUtil));
                        addRowElement(row1, "" + running);
                        addRowElement(row1, String.valueOf(getRoundedValue(String.valueOf(diskfreeGiB))));
                        addRowElement(row1, String.valueOf(getRoundedValue(String.valueOf(diskfreelimitMib))));
                        addRowElement(row1, String.valueOf(getRoundedValue(String.valueOf(availDiskSpacePercentage))));
                        addRowElement(row1, String.valueOf(diskfreealarm));
                    } else {
                        // A stopped node keeps its name and running flag in the same positions and
                        // leaves every figure blank.
                        addRowElement(row1, "" + node.get("name"));
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "" + running);
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                        addRowElement(row1, "");
                    }
                    tabularNode.appendChild(row1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "RabbitMQ : DC Error in getting Nodes data from /api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used for Node : " + node + ". Error Message : " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Nodes while connecting to /api/nodes?columns=name,mem_limit,mem_used,proc_total,proc_used,sockets_total,sockets_used. Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds the Network table with one row per client connection: name, protocol, receive and
     * send rates, and state. The filter is checked on state alone before any other field is read.
     */
    private void getConnections() {
        String response = null;
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Network");
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.NETWORK_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            url = "/api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            response = String.valueOf(apiResponse.get("htmlresponse"));
            ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);
            for (Hashtable network : jsonArr) {
                try {
                    String peerAddress, protocol, state;
                    double receiveKbps, sendKbps;
                    state = "" + network.get("state");
                    HashMap<String, String> attributeValues = new HashMap<>();
                    attributeValues.put(RabbitMQDiscoveryParams.CONNECTION_STATE.toString(), state);
                    // A filtered-out connection is skipped, with no row and no log entry.
                    if (isFilterEnabled && !(discoveryFilter.doesDiscoveryPatternMatches(DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes.CONNECTION.toString(), attributeValues))) {
                        continue;
                    }
                    peerAddress = "" + network.get("name");
                    protocol = "" + network.get("protocol");

                    Hashtable receive = (Hashtable) network.get("recv_oct_details");
                    Hashtable send = (Hashtable) network.get("send_oct_details");

                    // Each rate is divided by 1000: a rate of 2500 becomes 2.5 and is written as
                    // 2.50. A missing recv_oct_details or send_oct_details table throws here and
                    // drops this connection's row.
                    receiveKbps = (Double.parseDouble(("" + receive.get("rate"))) / 1000);
                    sendKbps = (Double.parseDouble("" + send.get("rate")) / 1000);

                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, peerAddress);
                    addRowElement(row1, protocol);
                    addRowElement(row1, "" + getRoundedValue("" + receiveKbps));
                    addRowElement(row1, "" + getRoundedValue("" + sendKbps));
                    addRowElement(row1, "" + state);
                    tabularNode.appendChild(row1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "RabbitMQ : DC Error in getting Connections data from /api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state for network : " + network + ". Error Message : " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Connections while connecting to /api/connections?columns=name,protocol,recv_oct_details,send_oct_details,state. Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds the Channels table: name, user, prefetch count, unacknowledged and unconfirmed
     * counts, then publish, deliver-get and ack rates, filtered on channel name and user.
     */
    private void getChannels() {
        String response = null;
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Channels");
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.CHANNEL_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            url = "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,message_stats.publish_details,message_stats.deliver_get_details,message_stats.ack_details";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            response = String.valueOf(apiResponse.get("htmlresponse"));
            ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);
            for (Object obj : jsonArr) {
                // Declared outside the try and set to an empty table so that the catch can always
                // log it, even when the failure happens before the cast below.
                Hashtable channel = new Hashtable();
                try {
                    String channelName, channelUser;
                    // Entries that are not Hashtables are logged and skipped rather than cast.
                    if (!(obj instanceof Hashtable)) {
                        EUMLog.log("DEBUG", "RabbitMQ : Skipping channel data obtained while accessing " + (response != null ? response : "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,message_stats.publish_details,message_stats.deliver_get_details,message_stats.ack_details") + " as it is of different format. Data received : " +obj);
                        continue;
                    }

                    channel = (Hashtable) obj;
                    channelName = String.valueOf(channel.get("name"));
                    channelUser = String.valueOf(channel.get("user"));
                    HashMap<String, String> attributeValues = new HashMap<>();
                    attributeValues.put(RabbitMQDiscoveryParams.CHANNEL_NAME.toString(), channelName);
                    attributeValues.put(RabbitMQDiscoveryParams.CHANNEL_USER.toString(), channelUser);
                    if (isFilterEnabled && !(discoveryFilter.doesDiscoveryPatternMatches(DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes.CHANNEL.toString(), attributeValues))) {
                        continue;
                    }
                    Hashtable publishDetails = null;
                    Hashtable delivergetDetails = null;
                    Hashtable ackDetails = null;
                    // A channel without message_stats is logged and still gets a row, with all
                    // three rates left at 0.
                    if (!channel.containsKey("message_stats")) {
                        EUMLog.log("DEBUG", "RabbitMQ : message_stats data not available in " + (response != null ? response : "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,message_stats.publish_details,message_stats.deliver_get_details,message_stats.ack_details") + " for Channel data : " + channel);
                    } else {
                        Hashtable messageStatsobj = (Hashtable) channel.get("message_stats");
                        if (messageStatsobj.containsKey("publish_details")) {
                            publishDetails = (Hashtable) messageStatsobj.get("publish_details");
                        }
                        if (messageStatsobj.containsKey("deliver_get_details")) {
                            delivergetDetails = (Hashtable) messageStatsobj.get("deliver_get_details");
                        }
                        if (messageStatsobj.containsKey("ack_details")) {
                            ackDetails = (Hashtable) messageStatsobj.get("ack_details");
                        }

                    }

                    // Channel rates default to "0" when missing, while the queue and overview
                    // rates stay empty in that case.
                    String publishRate = "0";
                    String delivergetRate = "0";
                    String ackRate = "0";

                    if (publishDetails != null) {
                        // A detail table that is present but has no rate gives the text null,
                        // which getRoundedValue cannot parse, so the catch drops the row.
                        publishRate = "" + getRoundedValue("" + publishDetails.get("rate"));
                    }
                    if (delivergetDetails != null) {
                        delivergetRate = "" + getRoundedValue("" + delivergetDetails.get("rate"));
                    }
                    if (ackDetails != null) {
                        ackRate = "" + getRoundedValue("" + ackDetails.get("rate"));
                    }
                    String name = "" + channel.get("name");
                    Element row1 = doc.createElement("Row");
                    addRowElement(row1, channelName);
                    addRowElement(row1, channelUser);
                    // These counts are written as received; a missing one appears as the text
                    // null.
                    addRowElement(row1, "" + channel.get("prefetch_count"));
                    addRowElement(row1, "" + channel.get("messages_unacknowledged"));
                    addRowElement(row1, "" + channel.get("messages_unconfirmed"));
                    addRowElement(row1, publishRate);
                    addRowElement(row1, delivergetRate);
                    addRowElement(row1, ackRate);
                    tabularNode.appendChild(row1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "RabbitMQ : DC Error in getting Channels data from " + (response != null ? response : "") + "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,message_stats.publish_details,message_stats.deliver_get_details,message_stats.ack_details for channel : " + channel + ". Error Message : " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Channels while connecting to " + (response != null ? response : "") + "/api/channels?columns=name,user,prefetch_count,messages_unacknowledged,messages_unconfirmed,message_stats.publish_details,message_stats.deliver_get_details,message_stats.ack_details. Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds the Exchanges table with columns for primary key, name, virtual host, type, incoming
     * rate and outgoing rate, plus UpdatedPrimaryKey while migration is pending. The filter sees
     * exchange name and type.
     */
    private void getExchanges() {
        String response = null;
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Exchanges");
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.EXCHANGE_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            // The extra header column appears only during migration, and every data row then adds
            // a matching last value.
            if (!isMigrationComplete) {
                addRowElement(row, "UpdatedPrimaryKey");
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            url = "/api/exchanges?columns=name,type,message_stats_out,message_stats_in,message_stats,vhost";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            response = String.valueOf(apiResponse.get("htmlresponse"));
            ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);
            for (Hashtable exchange : jsonArr) {
                try {
                    String name, type;
                    // When SecurityUtil.isValid rejects the name, the exchange is listed under the
                    // label AMQP default, and that label is also what the filter and the migration
                    // lookup see.
                    name = SecurityUtil.isValid(exchange.get("name")) ? String.valueOf(exchange.get("name")) : "AMQP default";
                    type = String.valueOf(exchange.get("type"));
                    HashMap<String, String> attributeValues = new HashMap<>();
                    attributeValues.put(RabbitMQDiscoveryParams.EXCHANGE_NAME.toString(), name);
                    attributeValues.put(RabbitMQDiscoveryParams.EXCHANGE_TYPE.toString(), type);
                    if (isFilterEnabled && !(discoveryFilter.doesDiscoveryPatternMatches(DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes.EXCHANGE.toString(), attributeValues))) {
                        continue;
                    }
                    // The root virtual host / is written as default, and the key joins name and
                    // host: exchange orders on / gives orders_default.
                    String virtualHost = ("/".equals(String.valueOf(exchange.get("vhost"))) ? "default" : String.valueOf(exchange.get("vhost")));
                    String primaryKey = name + "_" + virtualHost;
                    // The lookup uses the bare name, so a listed name matches in any virtual host
                    // until the first matching row removes it.
                    boolean migrationRequired = exchangeMODetailsForMigration.contains(name);
                    Element row1 = doc.createElement("Row");
                    // A migrating exchange keeps its bare name as key for this run, and the new
                    // name_vhost key goes in the trailing UpdatedPrimaryKey column.
                    if (!isMigrationComplete && migrationRequired) {
                        addRowElement(row1, name);
                        addRowElement(row1, name);
                    } else {
                        addRowElement(row1, primaryKey);
                        addRowElement(row1, name);
                    }
                    addRowElement(row1, virtualHost);
                    addRowElement(row1, type);

                    Object message_stats_out = exchange.get("message_stats_out");
                    Object message_stats_in = exchange.get("message_stats_in");

                    // When either message_stats_in or message_stats_out is present, the in and out
                    // columns come from each one's publish_details, and a missing side gives a
                    // blank. A publish_details without a rate gives the text null, which fails in
                    // getRoundedValue and drops the row.
                    if (message_stats_out != null || message_stats_in != null) {
                        Hashtable message_statsi = (Hashtable) message_stats_in;
                        Hashtable publishDetails = message_statsi != null ? (Hashtable) message_statsi.get("publish_details") : null;
                        if (publishDetails != null) {
                            addRowElement(row1, "" + getRoundedValue("" + publishDetails.get("rate")));
                        } else {
                            addRowElement(row1, "");
                        }
                    }
                    if (message_stats_out != null || message_stats_in != null) {
                        Hashtable message_statso = (Hashtable) message_stats_out;
                        Hashtable publishDetails = message_statso != null ? (Hashtable) message_statso.get("publish_details") : null;
                        if (publishDetails != null) {
                            addRowElement(row1, "" + getRoundedValue("" + publishDetails.get("rate")));
                        } else {
                            addRowElement(row1, "");
                        }
                    } else {
                        // Without message_stats_in and _out, both rates come from message_stats, using
                        // publish_in_details and publish_out_details. If that is absent too, both
                        // are blank.
                        Object message_stats = exchange.get("message_stats");
                        if (message_stats != null) {
                            Hashtable message_statsi = (Hashtable) message_stats;
                            Hashtable publishDetails = (Hashtable) message_statsi.get("publish_in_details");
                            if (publishDetails != null) {
                                addRowElement(row1, "" + getRoundedValue("" + publishDetails.get("rate")));
                            } else {
                                addRowElement(row1, "");
                            }
                            Hashtable publishDetailso = (Hashtable) message_statsi.get("publish_out_details");
                            if (publishDetailso != null) {
                                addRowElement(row1, "" + getRoundedValue("" + publishDetailso.get("rate")));
                            } else {
                                addRowElement(row1, "");
                            }
                        } else {
                            addRowElement(row1, "");
                            addRowElement(row1, "");
                        }
                    }
                    // During migration every row adds this trailing value, filled only for listed
                    // names, so rows stay as wide as the header.
                    if (!isMigrationComplete) {
                        if (migrationRequired) {
                            addRowElement(row1, primaryKey);
                        } else {
                            addRowElement(row1, "");
                        }
                    }
                    tabularNode.appendChild(row1);
                    // The name is removed after the row is written, so only the first matching
                    // exchange gets the old key; filtered-out exchanges never reach this line and
                    // stay in the list.
                    exchangeMODetailsForMigration.remove(name);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "RabbitMQ : DC Error in getting exchanges data from " + (response != null ? response : "") + "/api/exchanges?columns=name,type,message_stats_out,message_stats_in for exchange : " + exchange + ". Error Message : " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Exchanges while connecting to " + (response != null ? response : "") + "/api/exchanges?columns=name,type,message_stats_out,message_stats_in. Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Builds the Queues table with key, name, virtual host and owner, then ready, unacknowledged
     * and total counts, incoming, deliver-get and ack rates, state and consumers, plus
     * UpdatedPrimaryKey during migration. The filter sees queue name and state.
     */
    private void getQueues() {
        String response = null;
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Queues");
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.QUEUE_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            if (!isMigrationComplete) {
                addRowElement(row, "UpdatedPrimaryKey");
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);

            url = "/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,message_stats,state,consumers,vhost";
            HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url, isProxyRequired, proxyProps, true);
            response = String.valueOf(apiResponse.get("htmlresponse"));
            ArrayList<Hashtable> jsonArr = (ArrayList) Util.getObject(response);
            for (Hashtable queue : jsonArr) {
                try {
                    String name, state;

                    name = String.valueOf(queue.get("name"));
                    // A state rejected by SecurityUtil.isValid is written and filtered as an empty
                    // string.
                    state = SecurityUtil.isValid(queue.get("state")) ? String.valueOf(queue.get("state")) : "";
                    HashMap<String, String> attributeValues = new HashMap<>();
                    attributeValues.put(RabbitMQDiscoveryParams.QUEUE_NAME.toString(), name);
                    attributeValues.put(RabbitMQDiscoveryParams.QUEUE_STATE.toString(), state);
                    if (isFilterEnabled && !(discoveryFilter.doesDiscoveryPatternMatches(DiscoveryFiltersUtil.RabbitMQDiscoveryAttributes.QUEUE.toString(), attributeValues))) {
                        continue;
                    }
                    String virtualHost = ("/".equals(String.valueOf(queue.get("vhost"))) ? "default" : String.valueOf(queue.get("vhost")));
                    String primaryKey = name + "_" + virtualHost;
                    boolean migrationRequired = queueMODetailsForMigration.contains(name);
                    Element row1 = doc.createElement("Row");
                    // Same key scheme as for exchanges: during migration a listed queue keeps its
                    // bare name as key. Otherwise the key is name_vhost, and
                    // isAppendColumnRequired decides whether the display column shows that key or
                    // the bare name.
                    if (!isMigrationComplete && migrationRequired) {
                        addRowElement(row1, name);
                        addRowElement(row1, name);
                    } else {
                        addRowElement(row1, primaryKey);
                        addRowElement(row1, isAppendColumnRequired ? primaryKey : name);
                    }
                    addRowElement(row1, virtualHost);
                    // The owner column prefers owner_pid_details, written in the table's own text
                    // form, falls back to the exclusive flag, and is blank when both are missing.
                    Object owner_pid_obj = queue.get("owner_pid_details");
                    if (owner_pid_obj != null) {
                        Hashtable owner_pid = (Hashtable) owner_pid_obj;
                        addRowElement(row1, "" + owner_pid_obj);
                    } else if (queue.get("exclusive") != null) {
                        addRowElement(row1, "" + queue.get("exclusive"));
                    } else {
                        addRowElement(row1, "");
                    }

                    // Counts missing from the response are written blank but counted as 0 in the
                    // total: ready 7 and unacknowledged 3 give 10, and a missing ready with
                    // unacknowledged 3 gives 3. A value that is not an int throws here and drops
                    // the queue's row.
                    String msgReady = (queue.get("messages_ready") != null ? "" + queue.get("messages_ready") : "");
                    String msgUnack = (queue.get("messages_unacknowledged") != null ? "" + queue.get("messages_unacknowledged") : "");
                    int msgReadynum = (!msgReady.equals("") ? Integer.parseInt(msgReady) : 0);
                    int msgUnacknum = (!msgUnack.equals("") ? Integer.parseInt(msgUnack) : 0);
                    addRowElement(row1, msgReady);
                    addRowElement(row1, msgUnack);
                    addRowElement(row1, ("" + (msgReadynum + msgUnacknum)));

                    String incoming = "";
                    String deliverget = "";
                    String ack = "";
                    Object message_stats_obj = queue.get("message_stats");
                    // Rates stay blank unless message_stats is a table; a list-shaped
                    // message_stats also leaves all three blank.
                    if (message_stats_obj != null) {
                        if (message_stats_obj instanceof Hashtable) {
                            Hashtable message_stats = (Hashtable) message_stats_obj;
                            Hashtable ackDetails = (Hashtable) message_stats.get("ack_details");
                            Hashtable delivergetDetails = (Hashtable) message_stats.get("deliver_get_details");
                            Hashtable publishDetails = (Hashtable) message_stats.get("publish_details");
                            if (publishDetails != null) {
                                incoming = "" + getRoundedValue("" + publishDetails.get("rate"));
                            }
                            if (delivergetDetails != null) {
                                deliverget = "" + getRoundedValue("" + delivergetDetails.get("rate"));
                            }
                            if (ackDetails != null) {
                                ack = "" + getRoundedValue("" + ackDetails.get("rate"));
                            }
                        } else if (message_stats_obj instanceof ArrayList) {
                            ArrayList message_stats = (ArrayList) message_stats_obj;
                            incoming = "";
                            deliverget = "";
                            ack = "";
                        }
                    }
                    addRowElement(row1, incoming);
                    addRowElement(row1, deliverget);
                    addRowElement(row1, ack);
                    addRowElement(row1, state);

                    // A missing or non-integer consumers value is written as 0; for example the
                    // empty string fails to parse and becomes 0.
                    String consumers = (queue.get("consumers") != null ? "" + queue.get("consumers") : "");
                    try {
                        int check = Integer.parseInt(consumers);
                    } catch (Exception er) {
                        consumers = "0";
                    }
                    addRowElement(row1, consumers);
                    if (!isMigrationComplete) {
                        if (migrationRequired) {
                            addRowElement(row1, primaryKey);
                        } else {
                            addRowElement(row1, "");
                        }
                    }
                    tabularNode.appendChild(row1);
                    // As with exchanges, only the first matching queue per listed name gets the
                    // old key, and filtered-out queues stay in the list.
                    queueMODetailsForMigration.remove(name);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EUMLog.log("DEBUG", "RabbitMQ : DC Error in getting Queue data from " + (response != null ? response : "/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,message_stats") + " for Queue : " + queue + ". Error Message : " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Queues while connecting to " + (response != null ? response : "/api/queues?columns=name,owner_pid_details,exclusive,messages_ready,messages_unacknowledged,message_stats") + ". Response : " + (response != null ? response : "") + " .Error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Serialises the document on every call, stores it under xmlResponse in the shared map,
     * replacing any earlier XML, and returns that map itself.
     */
    protected HashMap<String, String> getReponseInMap() {
        rabmqMap.put("xmlResponse", getReponseInXml());
        return rabmqMap;
    }

    /**
     * Writes the whole DOM, root DC element included, as indented XML. If the transform fails,
     * whatever was written so far is returned, which may be an empty string.
     */
    protected String getReponseInXml() {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return sw.toString();
        }
    }

    /**
     * Each cell is a Value element holding one text node; markup characters in the text are
     * escaped when the document is serialised, so names need no escaping here.
     */
    protected void addRowElement(Element row, String text) {
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Parses the decimal text and rounds to two places, with halves going up: 12.345 gives 12.35
     * and 0.125 gives 0.13. Scientific text such as 1.0E-4, which Double prints for small numbers,
     * gives 0.00. Text such as null, empty, Infinity or NaN throws NumberFormatException, which
     * the callers' catch blocks turn into a dropped row or section.
     */
    public BigDecimal getRoundedValue(String val) {
        return new BigDecimal(val).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

}
