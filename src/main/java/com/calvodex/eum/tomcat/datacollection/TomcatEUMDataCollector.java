/*
 * Collects monitoring data from a Tomcat server into an XML DOM. The root element "DC" gets single
 * readings as attributes and tables as TABULAR children made of Row elements, and the document is
 * returned through Util.getReponseInMap. Servers that APMTomcatDataCollector recognizes are handed
 * to it whole. Otherwise startDatacollection first runs CheckAuthentication, which probes the
 * server and leaves host, port, version, paths and a configured HTTPRequest in fields; getData
 * then parses line-based agent bodies for versions 3 and 4, or the manager's status pages and
 * jmxproxy queries for the rest. Every collector reuses that one HTTPRequest, changing only its
 * path, and overwrites the shared httpResponse, so CheckAuthentication must run before any
 * collector. getConnectionDetails is a separate entry that reads data source MBeans through
 * HttpConnection and turns their JDBC URLs into connection maps.
 */
package com.calvodex.eum.tomcat.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.adm.discovery.ApplicationProtocolListener;
import com.calvodex.eum.adm.util.JDBCUrl;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.url.httpclient.HTTPRequest;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * One instance carries the state of one run: CheckAuthentication or getConnectionDetails fill the
 * fields below, and the document built in the constructor is never rebuilt, so a second
 * startDatacollection on the same instance appends its tables next to the first run's and
 * overwrites its attributes.
 */
public class TomcatEUMDataCollector implements DiscoveryInterface, ApplicationProtocolListener {

    /**
     * Handed with the document to Util.getReponseInMap as the result of startDatacollection.
     */
    protected HashMap<String, String> tomcatData = new HashMap();
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    protected Document doc;
    /**
     * The "DC" element: collectors set single readings on it as attributes and append their
     * TABULAR tables to it, and startDatacollection writes error attributes on it. It stays null
     * if createDocument fails, and every later write to it then throws.
     */
    protected Element rootNode;
    /**
     * Set from the "version" property: "3" and "4" select the agent servlet, "5" and "6" change
     * how the status and stuck-thread queries behave, and any other value takes the manager path.
     */
    private String version = "";
    private String host = "";
    private String port = "";
    /**
     * managerUrl is the manager context exactly as configured and prefixes every status and
     * jmxproxy query; url is the path of the probe request, which gets a leading slash and
     * "/jmxproxy", or is the agent servlet path for versions 3 and 4. String.valueOf turns a
     * missing property into the text "null" here.
     */
    private String managerUrl = "";
    private String url = "";
    private boolean sslEnabled = false;
    /**
     * Set by the XML status parse when it meets memorypool elements with MEMORYPOOL on, so
     * collectTomcatManagerData does not query the pools again through jmxproxy; nothing resets it,
     * so on a reused instance it stays true.
     */
    private boolean isMemoryPoolPresent = false;
    private boolean isProxyRequired = false;
    /**
     * Built only by setHttpConnection and read only by getDataSourceList; the collection path uses
     * httpRequest instead.
     */
    private HttpConnection httpConnection = null;

    /**
     * Header rows for the TABULAR tables. Each data row built below lists its values in the same
     * order and count as its header: 12 for MemoryUsage, 17 for WEBAPP, 12 for SERVLET, 6 for
     * Thread, 13 for WEB, 5 for GCINFO and 9 for JDBC. Columns this class does not compute are
     * sent as "0".
     */
    protected final String[] columnNames_MemoryUsage = {"Name", "Type", "BytesUsed", "BytesFree", "BytesCommitted", "MaximumBytes", "HeapUsed", "HeapFree", "Committed", "Maximum", "UsedPer", "FreePer"};

    protected final String[] columnNames_WEBAPP = {"Context", "Status", "Total_Processing_Time", "Total_Requests", "Total_Failed_Requests", "Processing_Time", "Request_Count", "Failed_Requests", "Successful_Requests", "Average_Response_Time", "Requests_Per_Minute", "Average_Bytes_Per_Second", "No_of_Open_Sessions", "Expired_Sessions", "Rejected_Sessions", "No_of_Expired_Sessions", "No_of_Rejected_Sessions"};

    protected final String[] columnNames_SERVLET = {"Name", "URI", "Context", "Total_Processing_Time", "Total_Requests", "Total_Failed_Requests", "Processing_Time", "Request_Count", "Failed_Requests", "Successful_Requests", "Average_Response_Time", "Average_Requests_Per_Min"};

    protected final String[] columnNames_THREAD = {"Name", "Current_Threads", "Maximum_Threads", "Busy_Threads", "PercentageUsed", "PercentageFree"};

    protected final String[] columnNames_WEB = {"Name", "RequestCount", "ErrorCount", "ProcessingTime", "BytesSent", "BytesReceived", "BytesSentPerSec", "BytesReceivedPerSec", "RequestCountDiff", "ErrorCountDiff", "ProcessingTimeDiff", "SuccessfulRequestsPercentage", "FailedRequestsPercentage"};

    protected final String[] columnNames_GCINFO = {"Name", "CollectionCount", "GcCollectionTime", "CollectionCountRate", "GcCollectionTimeRate"};

    protected final String[] columnNames_JDBC = {"Name", "DataSource", "Context", "ActiveConnections", "IdleConnections", "MaxActive", "MaxIdle", "PercentageActive", "PercentageIdle"};

    /**
     * Boolean flags keyed by component name (WEBAPP, SERVLET, MEMORYPOOL, THREAD,
     * GLOBALREQUESTPROCESSOR, JDBC, STUCKTHREADS, GCINFO), taken from props in getData. Every read
     * casts and unboxes, so a key that is absent or not a Boolean throws at the point where it is
     * checked.
     */
    protected Properties dcComponents = null;
    /**
     * Created by CheckAuthentication and reused by every collector, which only changes its path;
     * host, port, credentials, proxy and timeout therefore carry over from the probe. httpResponse
     * is overwritten by each request.
     */
    private HTTPRequest httpRequest = null;
    private HTTPResponse httpResponse = null;
    private URLDatacollectorUtil urlDC = new URLDatacollectorUtil();

    /**
     * The document exists from construction, so every path, error paths included, has a root to
     * write to.
     */
    public TomcatEUMDataCollector() {
        super();
        // Create the instance of DocumentBuilderFactory
        createDocument();
    }

    /**
     * Builds the empty result document with its "DC" root. A failure is only printed, leaving doc
     * and rootNode null, so the first later write to rootNode throws and lands in that method's
     * catch.
     */
    protected void createDocument() {
        try {

            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();

            // Loading root node
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Availability comes from PortDataCollector with the same config; none of the Tomcat probing
     * below runs here.
     */
    public HashMap discover(Hashtable config) {
        return checkAvailability(config);
    }

    private HashMap checkAvailability(Hashtable config) {
        return new PortDataCollector().discover(config);

    }

    /**
     * Runs one collection and returns the document. The Hashtable must really be a Properties
     * because it is cast before use; a ClassCastException is caught below like any other failure
     * and reported as a failed collection.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        try 
        {
            // For APM servers the delegate's map is returned as it is, and nothing is written to
            // this instance's document.
            if (APMTomcatDataCollector.isAPMTomcat((Properties) props)) {
                return new APMTomcatDataCollector().startDatacollection((Properties) props);
            }
            else {
            // Timed from before the probe, so the logged interval covers CheckAuthentication as
            // well as getData.
            long startTime = System.currentTimeMillis();
                // CheckAuthentication also prepares httpRequest and the host, port, version and
                // path fields that getData depends on, so it has to come first.
                Properties authProps = CheckAuthentication((Properties) props);
                // A failed check only records the error attributes; getData still runs, and each
                // collector then meets its own non-200 codes and logs them.
                if (SecurityUtil.isValid(authProps.getProperty("authentication")) && "failed".equalsIgnoreCase(authProps.getProperty("authentication"))) {
                    Util.setErrorMsg(rootNode, authProps.getProperty("availability"), "-1", authProps.getProperty("error"), authProps.getProperty("error"), "error");
                }
                // ConnectionTime comes back as "-1" when the probe threw before a response was
                // timed.
                String responseTime = authProps.getProperty("ConnectionTime");
                EUMLog.log("TomcatEUMDataCollector() :: startDatacollection() :: Tomcat Response Time = " + responseTime + " ms");
                if (SecurityUtil.isValid(responseTime)) {
                    rootNode.setAttribute("script_responsetime", responseTime);
                }
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: startDataCollection() :: Data Collection Started for Tomcat Server" + props.get("host") + ":" + props.get("port"));
            getData((Properties) props);
            long endTime = System.currentTimeMillis();
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: startDataCollection() :: Data Collection Completed for Tomcat Server" + props.get("host") + ":" + props.get("port") + " with Time Interval of " + (endTime - startTime) + " ms");
        }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            // Any exception that escapes, including one from the APM delegate or the casts, marks
            // the run unavailable with a message built from the exception text.
            String errorMsg = FormatUtil.getString("tomcat.datacollection.failed", new String[]{e.getMessage()});
            Util.setErrorMsg(rootNode, "1", "-1", errorMsg, errorMsg, "error");
        }
        // The document is returned on every path, carrying whatever attributes and tables were
        // written before a failure.
        return Util.getReponseInMap(doc, tomcatData);
    }

    /**
     * Writes the five script_* and custom_dc_* status attributes on the root in one call, each
     * replacing any earlier value.
     */
    private void setErrorMsg(String scriptAvailability, String responseTime, String scriptMsg, String customeErrmsg, String errorCode) 
    {
        rootNode.setAttribute("script_availability", scriptAvailability);
        rootNode.setAttribute("script_responsetime", responseTime);
        rootNode.setAttribute("script_message", scriptMsg);
        rootNode.setAttribute("custom_dc_error_message", customeErrmsg);
        rootNode.setAttribute("custom_dc_error_code", errorCode);
    }

    /**
     * Probes the server once and reports the outcome as Properties with ConnectionTime,
     * availability ("0" passed, "1" failed), authentication ("passed" or "failed") and error, the
     * last holding a resource text, the raw exception message or the HTTP message. On the way it
     * stores host, port, version, url, managerUrl, sslEnabled and isProxyRequired in fields and
     * builds the httpRequest that every later query reuses.
     */
    public Properties CheckAuthentication(Properties props) 
    {
        Properties authProp = new Properties();
        String errMsg = "";
        String completeUrl = "";
        long connectiontime = -1;
        boolean isPassed = false;
        boolean isAgent = false;
        try 
        {
            if (APMTomcatDataCollector.isAPMTomcat(props)) {
                // APM servers get the delegate's result unchanged, and none of the fields below
                // are touched.
                return new APMTomcatDataCollector().CheckAuthentication();
            } 
            else {
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: CheckAuthentication :: TOMCAT In Check Authentication --->" + props.getProperty("host") + ":" + props.getProperty("port"));
            host = props.getProperty("host");
            port = props.getProperty("port");
            // A missing version makes the equals call below throw; the catch turns that into a
            // failed result carrying the exception's message.
            version = props.getProperty("version");
            url = props.getProperty("tomcatmanagerurl");
            managerUrl = String.valueOf(props.get("tomcatmanagerurl"));
            // A missing sslenabled reads as false, so the probe uses plain HTTP.
            sslEnabled = Boolean.valueOf(props.getProperty("sslenabled"));
            isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyEnabled"));
            // Versions 3 and 4 are checked against the agent servlet, all others against the
            // manager's jmxproxy: a configured "manager" becomes "/manager/jmxproxy", and
            // "/manager" gets no second slash.
            if (version.equals("3") || version.equals("4")) {
                isAgent = true;
                url = "/adventnet/DataServlet";
            } else {
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }
                url += "/jmxproxy";
            }
            // The port must parse as an int; a NumberFormatException ends in the catch with its
            // own message as the error.
            httpRequest = new HTTPRequest(props.getProperty("host"), Integer.parseInt(props.getProperty("port")), sslEnabled);
            // Proxy settings are derived from the same props, and only when isProxyEnabled reads
            // true.
            if (isProxyRequired) {
                Properties p = Util.setProxyProperties(props);
                httpRequest.setProxyProps(p);
            }
            httpRequest.setConnectionTimeout(60);
            httpRequest.setResponseType("J");
            httpRequest.setURLResponseLevel(false);
            // Credentials, proxy and timeout are set only here; the collectors change nothing but
            // the path, so they all run with these settings.
            httpRequest.setAuthCredentials(props.getProperty("username"), props.getProperty("password"));
            httpRequest.setUrlpath(url);
            httpRequest.setURLResponseLevel(false);
            httpResponse = urlDC.getResponse(httpRequest);
            int responsecode = httpResponse.getResponseCode();
            connectiontime = httpResponse.getResponsetime();
            // The full URL feeds only the log line and the 400 message.
            completeUrl = URLDatacollectorUtil.getCompleteUrl(host, Integer.parseInt(port), sslEnabled, url);
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: CheckAuthentication :: Response Code of Tomcat Manager Application is " + responsecode + " when querying the url " + completeUrl);
            if (responsecode == 200) {
                // The agent servlet (versions 3 and 4) must return a body carrying the agent
                // version marker below. The manager versions pass on a 200 alone.
                if (isAgent) {
                    try {
                        String dataServlet = new String(httpResponse.getData());
                        if (dataServlet.contains("AgentVersion:11500")) 
                        {
                            isPassed = true;
                            // The deployed version is the single character after "TomcatVersion:",
                            // compared with the configured version. For a body holding
                            // "TomcatVersion:3" while version is "4", the check fails and the
                            // error becomes the differentversions text followed by "_sep_3_sep_4".
                            int indx = dataServlet.indexOf("TomcatVersion:");
                            if (indx != -1) {
                                // If the marker sits at the very end of the body, there is no
                                // character to take and substring throws; the catch below reports
                                // that as an agent deployment problem.
                                String deployedVersion = dataServlet.substring(indx, indx + "TomcatVersion:".length() + 1);
                                if (!deployedVersion.equals("TomcatVersion:" + version)) {
                                    isPassed = false;
                                    errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.differentversions.text");
                                    errMsg = errMsg.concat("_sep_" + deployedVersion.charAt(deployedVersion.length() - 1));
                                    errMsg = errMsg.concat("_sep_".concat(version));
                                }
                            } else {
                                isPassed = false;
                                errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkagendeploy.text");
                            }
                        } else 
                        {
                            isPassed = false;
                            errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.updatelatestversion.text");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isPassed = false;
                        errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkagendeploy.text");
                    }
                } else {
                    isPassed = true;
                }
            } else if (responsecode == 401) {
                isPassed = false;
                errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
            } else if (responsecode == 404 || responsecode == 403) {
                isPassed = false;

                if (isAgent) {
                    errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.deploytheagent.text");
                } else {
                    // For the manager, 403 and 404 pick different resource texts; for versions 3
                    // and 4 both pick the deploy-the-agent text above.
                    errMsg = responsecode == 403 ? FormatUtil.getString("am.webclient.discovery.tomcat.managerusername.text") : FormatUtil.getString("am.webclient.discovery.tomcat.managerapplciation.notrunning.txt");
                }

            } else if (responsecode == 400) {
                isPassed = false;
                if (isAgent) {
                    errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.deploytheagent.text");
                } else {
                    errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.managerapplciation.notrunning.text");
                    // Only the 400 case appends the complete URL, joined with "_sep_" like the
                    // other multi-part messages.
                    errMsg = errMsg.concat("_sep_".concat(completeUrl));
                }

            } else if (responsecode == 500) {
                isPassed = false;
                errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.tomcatbusy.text");
            } else if (responsecode == Constants.SSL_CONNECTION_ERROR) {
                // An SSL connection failure reported through the response code gets its own
                // resource text.
                isPassed = false;
                errMsg = FormatUtil.getString("am.webclient.615.reason");
            } else {
                // Every other code, redirects included, fails with the HTTP message from the
                // response.
                isPassed = false;
                errMsg = httpResponse.getHttpMessage();
            }
        }
        } catch (Exception exp) {
            // Exceptions are mapped to texts by type: ProtocolException shares the 401 credentials
            // text, SocketException picks the SSL or HTTP hint from sslEnabled,
            // UnknownHostException the invalid-host text, and anything else keeps its own message.
            // If the failure came before sslenabled was read, sslEnabled still holds the value
            // from an earlier call, false on a new instance.
            exp.printStackTrace();
            errMsg = "" + exp.getMessage();
            if (exp instanceof ProtocolException) {
                errMsg = FormatUtil.getString("am.webclient.discovery.tomcat.checkauthentication.text");
            } else if (exp instanceof SocketException) {
                errMsg = "true".equalsIgnoreCase(String.valueOf(sslEnabled)) ? FormatUtil.getString("am.webclient.discovery.tomcat.checkssl.text") : FormatUtil.getString("am.webclient.discovery.tomcat.checkhttp.text");
            } else if (exp instanceof UnknownHostException) {
                errMsg = FormatUtil.getString("am.webclient.hostdiscovery.invalidhost");
            }
            // The same four properties are written again after the try with the same values, since
            // isPassed is still false here.
            authProp.setProperty("ConnectionTime", Long.toString(connectiontime));
            authProp.put("authentication", "failed");
            authProp.setProperty("availability", "1");
            authProp.put("error", errMsg);
        }
        // Written on every non-APM path; it stays -1 when no response was timed.
        authProp.setProperty("ConnectionTime", Long.toString(connectiontime));
        if (isPassed) {
            authProp.setProperty("availability", "0");
            authProp.put("authentication", "passed");
        } else {
            authProp.setProperty("availability", "1");
            authProp.put("authentication", "failed");
        }
        authProp.put("error", errMsg);
        EUMLog.log("DEBUG","TomcatEUMDataCollector() :: CheckAuthentication ::  Check Authentication completed for Tomcat Server :: authProps = "+authProp);
        return authProp;
    }

    private String setHttpConnection(Properties props) {
        String url = null;
        String ssl = "";
        String host = "";
        String port = "";
        String user = "tomcat";
        String pass = "tomcat";
        try {
            ssl = props.getProperty("sslenabled");
            port = props.getProperty("port");
            host = props.getProperty("host");
            if (props.getProperty("username") != null && props.getProperty("password") != null) {
                user = props.getProperty("username");
                pass = props.getProperty("password");
            }
            if ("true".equalsIgnoreCase(ssl)) {
                url = "https://" + host + ":" + port;
            } else {
                url = "http://" + host + ":" + port;
            }
            httpConnection = new HttpConnection(url);
            httpConnection.setContext("default");
            httpConnection.setTargetAuthDetails(host, Integer.parseInt(port), user, pass);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Error in Tomcat Discovery for host  " + host + " in Port " + port + " due to " + e.getMessage());
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Chooses the parser from the version field left by CheckAuthentication. dcComponents must be
     * a Properties stored under "DCComponents"; any other type throws a ClassCastException here,
     * which the catch logs, and nothing is collected.
     */
    private void getData(Properties props) {
        try {
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: getData() :: get data for tomcat " + host + ":" + port + managerUrl + " of version " + version + ", is sslenabled " + sslEnabled);
            dcComponents = (Properties) props.get("DCComponents");
            if (version.equals("3")) {
                collectTomcat3AgentData();
            } else if (version.equals("4")) {
                collectTomcat4AgentData();
            } else {
                collectTomcatManagerData();
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: getData() ::  DC Error. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requests the agent servlet again and parses its line-based body into root attributes. Lines
     * are read in a fixed order: one skipped line, a "MemoryDetails" header with Free:, Total: and
     * Used: lines, then a "ServerInfoStart" header with Version, jdk and jdkvendor lines. Each
     * header costs exactly one read whether it matches or not, so a missing section shifts what
     * the next header check sees.
     */
    private void collectTomcat3AgentData() {
        StringReader charStream = null;
        BufferedReader br = null;
        int code = 200;
        try {
            httpRequest.setUrlpath(url);
            httpResponse = urlDC.getResponse(httpRequest);
            long responseTime = httpResponse.getResponsetime();
            code = httpResponse.getResponseCode();
            // Known failure codes are only logged and leave the document untouched; every other
            // code, not only 200, has its body parsed.
            if (code == 401) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcat3AgentData() :: TOMCAT 3 responseCode:" + code + "-Authentication wrong");

            } else if (code == 404 || code == 403 || code == 400) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcat3AgentData() :: TOMCAT 3 responseCode:" + code + "-Agent is not deployed");
            } else if (code == 500) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcat3AgentData() :: TOMCAT 3 responseCode:" + code + "-Server is busy");
            } else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcat3AgentData() :: TOMCAT 3 responseCode:" + code + ":" + httpResponse.getHttpMessage());
                charStream = new StringReader(new String(httpResponse.getData()));
                // For version 3 the agent request's own response time is reported as
                // Average_Response_Time.
                rootNode.setAttribute("Average_Response_Time", String.valueOf(responseTime));

                br = new BufferedReader(charStream);

                String s = "";
                // The loop body runs once, so with the read after it the MemoryDetails header is
                // expected on the second line.
                for (int i = 0; i < 1; i++) {
                    s = br.readLine();
                }
                s = br.readLine();
                if ("MemoryDetails".equals(s)) {

                    // Each value line carries a fixed label that substring drops before parsing,
                    // so "Free:1024" gives 1024. Long.parseLong rejects surrounding spaces; a bad
                    // line ends the parse in the catch, keeping attributes already written.
                    long freemem = Long.parseLong(br.readLine().substring("Free:".length()));
                    long totalmem = Long.parseLong(br.readLine().substring("Total:".length()));
                    long usedmem = Long.parseLong(br.readLine().substring("Used:".length()));

                    rootNode.setAttribute("Free_Bytes", String.valueOf(freemem));
                    rootNode.setAttribute("Total_Bytes", String.valueOf(totalmem));
                    rootNode.setAttribute("Used_Bytes", String.valueOf(usedmem));
                    // The *_Memory attributes are always "0" here; only the *_Bytes values come
                    // from the agent.
                    rootNode.setAttribute("Free_Memory", "0");
                    rootNode.setAttribute("Total_Memory", "0");
                    rootNode.setAttribute("Used_Memory", "0");

                }
                s = br.readLine();
                if ("ServerInfoStart".equals(s)) {

                    String tomcatversion = "";
                    String jdk = "";
                    String vendor = "";
                    // The label "Version" is cut and then everything from the first "(":
                    // "Version3.3 (x)" gives "3.3 ", with the trailing space kept. A line without
                    // "(" makes substring(0, -1) throw, and the JVM attributes are then never set.
                    tomcatversion = br.readLine().substring("Version".length());
                    tomcatversion = tomcatversion.substring(0, tomcatversion.indexOf("("));
                    jdk = br.readLine().substring("jdk".length());
                    vendor = br.readLine().substring("jdkvendor".length());

                    rootNode.setAttribute("Tomcat_Version", tomcatversion);
                    rootNode.setAttribute("JVM_Version", jdk);
                    rootNode.setAttribute("JVM_Vendor", vendor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the StringReader it wraps; a close failure is
            // only printed.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the version 4 agent body in this order: agent version line, one skipped line,
     * MemoryDetails, ServerPerformance, ServerResponses, ContextDetails, ApplicationDataStart and
     * ServerInfoStart. Memory goes to root attributes and a one-row MemoryUsage table, contexts to
     * a WEBAPP table and servlets to a Servlet table, the last two only when their dcComponents
     * flag is on. Each header takes one readLine whether it matches or not, so lines of a section
     * that are not consumed are what the next header check reads.
     */
    private void collectTomcat4AgentData() {
        StringReader charStream = null;
        BufferedReader br = null;
        int code = 200;
        try {

            httpRequest.setUrlpath(url);
            httpResponse = urlDC.getResponse(httpRequest);

            code = httpResponse.getResponseCode();
            if (code == 401) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() ::collectTomcat4AgentData() :: TOMCAT 4 responseCode:" + code + "-Authentication wrong");
            } else if (code == 404 || code == 403 || code == 400) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() ::collectTomcat4AgentData() :: TOMCAT 4 responseCode:" + code + "-Agent is not deployed");
            } else if (code == 500) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() ::collectTomcat4AgentData() :: TOMCAT 4 responseCode:" + code + "-Server is busy");
            } else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() ::collectTomcat4AgentData() :: TOMCAT 4 responseCode:" + code + ":" + httpResponse.getHttpMessage());
                // new String(byte[]) decodes the body with the platform's default charset.
                charStream = new StringReader(new String(httpResponse.getData()));
                br = new BufferedReader(charStream);

                // The first line is kept for the agent version check at the end, which runs only
                // if parsing gets that far.
                String agentversion = br.readLine();

                String s = "";
                s = br.readLine();
                s = br.readLine();
                if ("MemoryDetails".equals(s)) {

                    long freemem = Long.parseLong(br.readLine().substring("Free:".length()));
                    long totalmem = Long.parseLong(br.readLine().substring("Total:".length()));
                    long usedmem = Long.parseLong(br.readLine().substring("Used:".length()));

                    rootNode.setAttribute("Free_Bytes", String.valueOf(freemem));
                    rootNode.setAttribute("Total_Bytes", String.valueOf(totalmem));
                    rootNode.setAttribute("Used_Bytes", String.valueOf(usedmem));
                    rootNode.setAttribute("Free_Memory", "0");
                    rootNode.setAttribute("Total_Memory", "0");
                    rootNode.setAttribute("Used_Memory", "0");

                    // This MemoryUsage table is built whenever MemoryDetails is present, without
                    // looking at the MEMORYPOOL flag. Its single Heap row uses total as both
                    // committed and maximum: Free:100, Total:400 and Used:300 give used 300, free
                    // 100, committed 400 and maximum 400.
                    Element tabularNodeJvm = doc.createElement("TABULAR");
                    tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
                    Element jvmRow = doc.createElement("Row");
                    Util.addRowElement(doc, jvmRow, columnNames_MemoryUsage);
                    tabularNodeJvm.appendChild(jvmRow);
                    rootNode.appendChild(tabularNodeJvm);

                    Element heapRow = doc.createElement("Row");
                    Util.addRowElement(doc, heapRow, new String[]{"Heap", "Heap memory", "" + usedmem, "" + freemem, "" + totalmem, "" + totalmem, "0", "0", "0", "0", "0", "0"});
                    tabularNodeJvm.appendChild(heapRow);
                }

                s = br.readLine();
                if ("ServerPerformance".equals(s)) {
                    String avgResTime = "";
                    String avgBytes = "";
                    String avgRequests = "";
                    String totRequests = "";
                    String totResTime = "";
                    String totBytes = "";
                    // Values are kept as the text after each label and not parsed, so a malformed
                    // number passes on unchecked. The per-second request figure is stored under
                    // Average_Requests_Per_Minute as read, and Processing_Time and Requests_Count
                    // repeat the totals.
                    totRequests = br.readLine().substring("Total Request:".length());
                    totResTime = br.readLine().substring("Total Processing Time:".length());
                    avgResTime = br.readLine().substring("Average Processing Time:".length());
                    avgRequests = br.readLine().substring("Average RequestPerSecond:".length());
                    avgBytes = br.readLine().substring("Average BytesPer Second:".length());
                    totBytes = br.readLine().substring("Total Bytes:".length());

                    rootNode.setAttribute("Total_Processing_Time", totResTime);
                    rootNode.setAttribute("Total_Bytes_Send", totBytes);
                    rootNode.setAttribute("Total_Requests", totRequests);
                    rootNode.setAttribute("Processing_Time", String.valueOf(totResTime));
                    rootNode.setAttribute("Requests_Count", String.valueOf(totRequests));
                    rootNode.setAttribute("Average_Processing_Time", avgResTime);
                    rootNode.setAttribute("Average_Bytes_Per_Second", avgBytes);
                    rootNode.setAttribute("Average_Requests_Per_Minute", avgRequests);

                }

                s = br.readLine();
                if ("ServerResponses".equals(s)) {
                    String xx1 = "";
                    String xx2 = "";
                    String xx3 = "";
                    String xx4 = "";
                    String xx5 = "";
                    xx1 = br.readLine().substring("1XX Responses:".length());
                    xx2 = br.readLine().substring("2XX Responses:".length());
                    xx3 = br.readLine().substring("3XX Responses:".length());
                    xx4 = br.readLine().substring("4XX Responses:".length());
                    xx5 = br.readLine().substring("5XX Responses:".length());

                    // XX1Count to XX5Count carry the agent's counts per status class; the
                    // XXn_Responses attributes are sent as "0".
                    rootNode.setAttribute("XX1Count", xx1);
                    rootNode.setAttribute("XX2Count", xx2);
                    rootNode.setAttribute("XX3Count", xx3);
                    rootNode.setAttribute("XX4Count", xx4);
                    rootNode.setAttribute("XX5Count", xx5);
                    rootNode.setAttribute("XX1_Responses", "0");
                    rootNode.setAttribute("XX2_Responses", "0");
                    rootNode.setAttribute("XX3_Responses", "0");
                    rootNode.setAttribute("XX4_Responses", "0");
                    rootNode.setAttribute("XX5_Responses", "0");
                }

                s = br.readLine();
                if ("ContextDetails".equals(s)) {
                    // The flag is unboxed from dcComponents, so a missing WEBAPP key throws a
                    // NullPointerException that ends the parse in the catch.
                    if ((Boolean) dcComponents.get("WEBAPP")) {
                        Element tabularNodeWebapp = doc.createElement("TABULAR");
                        tabularNodeWebapp.setAttribute("tableName", "WEBAPP");
                        Element webappColRow = doc.createElement("Row");
                        Util.addRowElement(doc, webappColRow, columnNames_WEBAPP);
                        tabularNodeWebapp.appendChild(webappColRow);
                        rootNode.appendChild(tabularNodeWebapp);
                        s = br.readLine();
                        // Each context block is a "Context:" line followed by six metric lines,
                        // repeated until ContextDataEnd. If the end marker never comes, readLine
                        // returns null, equalsIgnoreCase on it throws, and the catch ends the
                        // parse with the rows built so far.
                        while (!s.equalsIgnoreCase("ContextDataEnd")) {
                            String context = "";
                            String totRequests = "";
                            String totRespTime = "";
                            String avgRespTime = "";
                            String reqPerSec = "";
                            String avgBytesPerSec = "";
                            String totBytes = "";
                            context = s.substring("Context:".length());
                            totRequests = br.readLine().substring("Total Request:".length());
                            totRespTime = br.readLine().substring("Total Processing Time:".length());
                            avgRespTime = br.readLine().substring("Average Processing Time:".length());
                            reqPerSec = br.readLine().substring("Average RequestPerSecond:".length());
                            avgBytesPerSec = br.readLine().substring("Average BytesPer Second:".length());
                            totBytes = br.readLine().substring("Total Bytes:".length());
                            Element webappRow = doc.createElement("Row");
                            // Only Context, Total_Processing_Time, Total_Requests,
                            // Average_Response_Time, Requests_Per_Minute and
                            // Average_Bytes_Per_Second get agent values; Status is "-" and the
                            // other columns are "0".
                            Util.addRowElement(doc, webappRow, new String[]{context, "-", totRespTime, totRequests, "0", "0", "0", "0", "0", avgRespTime, reqPerSec, avgBytesPerSec, "0", "0", "0", "0", "0"});
                            tabularNodeWebapp.appendChild(webappRow);
                            s = br.readLine();
                        }
                    }
                }

                s = br.readLine();
                if ("ApplicationDataStart".equals(s)) {
                    if ((Boolean) dcComponents.get("SERVLET")) {
                        Element tabularNodeServlet = doc.createElement("TABULAR");
                        tabularNodeServlet.setAttribute("tableName", "Servlet");
                        Element servletColRow = doc.createElement("Row");
                        Util.addRowElement(doc, servletColRow, columnNames_SERVLET);
                        tabularNodeServlet.appendChild(servletColRow);
                        rootNode.appendChild(tabularNodeServlet);
                        s = br.readLine();
                        while (!s.equalsIgnoreCase("ApplicationDataEnd")) {
                            String name = "";
                            String uri = "";
                            String context = "";
                            String totRequests = "";
                            String totRespTime = "";
                            String avgRespTime = "";
                            String reqPerSec = "";
                            String avgBytesPerSec = "";
                            String totBytes = "";
                            // A servlet block starts with its "URI:" line, then Context: and six
                            // metric lines. The row name joins the two with "_": URI "/hello" in
                            // context "/app" gives "/hello_/app".
                            uri = s.substring("URI:".length());
                            context = br.readLine().substring("Context:".length());
                            totRequests = br.readLine().substring("Total Request:".length());
                            totRespTime = br.readLine().substring("Total Processing Time:".length());
                            avgRespTime = br.readLine().substring("Average Processing Time:".length());
                            reqPerSec = br.readLine().substring("Average RequestPerSecond:".length());
                            avgBytesPerSec = br.readLine().substring("Average BytesPer Second:".length());
                            totBytes = br.readLine().substring("Total Bytes:".length());
                            name = uri + "_" + context;
                            Element servletRow = doc.createElement("Row");
                            // The total and interval columns receive the same totals; failed and
                            // successful counts are "0".
                            Util.addRowElement(doc, servletRow, new String[]{name, uri, context, totRespTime, totRequests, "0", totRespTime, totRequests, "0", "0", avgRespTime, reqPerSec});
                            tabularNodeServlet.appendChild(servletRow);
                            s = br.readLine();
                        }
                    }
                }

                s = br.readLine();
                if ("ServerInfoStart".equals(s)) {

                    String tomcatversion = "";
                    String jdk = "";
                    String vendor = "";
                    // Unlike the version 3 parser, the version text is kept whole, without cutting
                    // at "(".
                    tomcatversion = br.readLine().substring("Version".length());
                    jdk = br.readLine().substring("jdk".length());
                    vendor = br.readLine().substring("jdkvendor".length());

                    rootNode.setAttribute("Tomcat_Version", tomcatversion);
                    rootNode.setAttribute("JVM_Version", jdk);
                    rootNode.setAttribute("JVM_Vendor", vendor);
                }

                // A first line without the expected agent marker keeps all data parsed above but
                // flags the run with an error code and message. An empty body leaves agentversion
                // null and skips the check.
                if (agentversion != null && !agentversion.contains("AgentVersion:11500")) 
                {
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.1"));
                }
            }
        } catch (Exception e) 
        {
            e.printStackTrace();
        } finally 
        {
            try 
            {
                if (br != null) 
                {
                    br.close();
                }
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the manager-side collectors in a fixed order. collectServerInfo and
     * collectTomcatStatusData go first; the status parse may set isMemoryPoolPresent, which
     * suppresses the separate memory pool query, or may switch to the jmxproxy fallback.
     * collectTomcatJVMData runs on every call, the others only when their dcComponents flags are
     * on. Each collector catches its own exceptions, but the flag checks here unbox dcComponents
     * values, so a missing key stops the collectors after it.
     */
    private void collectTomcatManagerData() 
    {
        try 
        {
            collectServerInfo();
            collectTomcatStatusData();
            // isMemoryPoolPresent is set only by the XML status parse, so after the jmxproxy
            // fallback the pools are queried here as well when MEMORYPOOL is on.
            if (!isMemoryPoolPresent && (Boolean) dcComponents.get("MEMORYPOOL")) 
            {
                collectTomcatMemoryPoolData();
            }
            if ((Boolean) dcComponents.get("WEBAPP") || (Boolean) dcComponents.get("SERVLET")) 
            {
                collectTomcatApplicationData();
            }
            if ((Boolean) dcComponents.get("GLOBALREQUESTPROCESSOR")) 
            {
                collectTomcatWebData();
            }
            collectTomcatJVMData();
            if ((Boolean) dcComponents.get("JDBC")) 
            {
                collectTomcatJDBCData();
            }
        } catch (Exception e) 
        {
            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatManagerData() :: Excpetion occured while performing data collection. Error Message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the WEBAPP and Servlet tables from two jmxproxy queries. Session Manager MBeans give
     * one webModules entry per context; Servlet MBeans then give one Servlet row each and add
     * their request, processing-time and error counts to the entry of their context. WEBAPP rows
     * are written only after both queries, so they carry the summed counts; the Manager query must
     * stay first, because counts for a context without an entry are not added anywhere.
     */
    private void collectTomcatApplicationData() 
    {
        int code = 200;
        try 
        {
            HashMap<String, HashMap<String, String>> webModules = new HashMap<>();
            Element tabularNodeWebapp = null;
            if ((Boolean) dcComponents.get("WEBAPP")) 
            {
                // The percent-encoded query reads "*:type=Manager,*"; the parsing below expects
                // one block per matching MBean.
                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code != 200) 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C* url");
                } 
                else 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*");
                    String webappData = new String(httpResponse.getData());
                    if (webappData.contains("Name:")) 
                    {
                        // The text before the first "Name:" is dropped, keeping the one character
                        // in front of it, so splitting on a newline followed by "Name: " leaves
                        // that leading part at index 0 and one MBean in each later element; the
                        // loop therefore starts at 1. Each element holds the object name on its
                        // first line and "attribute: value" lines after it. A body that begins
                        // with "Name:" makes substring(-1) throw, ending the method.
                        webappData = webappData.substring(webappData.indexOf("Name:") - 1);
                        String[] webapps = webappData.split("\\nName: ");
                        tabularNodeWebapp = doc.createElement("TABULAR");
                        tabularNodeWebapp.setAttribute("tableName", "WEBAPP");
                        Element webappColRow = doc.createElement("Row");
                        Util.addRowElement(doc, webappColRow, columnNames_WEBAPP);
                        tabularNodeWebapp.appendChild(webappColRow);
                        rootNode.appendChild(tabularNodeWebapp);
                        for (int i = 1; i < webapps.length; i++) 
                        {
                            String obj = "";
                            String attrs = "";
                            String webapp = "";
                            String context = "";
                            String stateName = "-";
                            String actSessions = "";
                            String expSessions = "";
                            String rejSessions = "";
                            HashMap<String, String> webAppAttrs = new HashMap<>();
                            JSONObject mbeanAttrs = null;
                            webapp = webapps[i];
                            obj = webapp.substring(0, webapp.indexOf("\n"));
                            // A malformed object name makes new ObjectName throw; the outer catch
                            // then ends the method before any WEBAPP row is written.
                            ObjectName oname = new ObjectName(obj);
                            if (oname != null) 
                            {
                                // The context comes from the "context" key, or from "path" when
                                // that is absent or blank: "...:type=Manager,context=/shop,host=h"
                                // gives "/shop". Two MBeans with the same context share one key in
                                // webModules, and the later one replaces the earlier.
                                if (oname.getKeyProperty("context") != null) 
                                {
                                    context = oname.getKeyProperty("context").trim();
                                }
                                if ((context == null || context.isEmpty()) && oname.getKeyProperty("path") != null) 
                                {
                                    context = oname.getKeyProperty("path").trim();
                                }
                            }
                            attrs = webapp.substring(webapp.indexOf("\n"));
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            // Attributes missing from the block are reported as "-".
                            actSessions = mbeanAttrs.has("activeSessions") ? mbeanAttrs.getString("activeSessions") : "-";
                            expSessions = mbeanAttrs.has("expiredSessions") ? mbeanAttrs.getString("expiredSessions") : "-";
                            rejSessions = mbeanAttrs.has("rejectedSessions") ? mbeanAttrs.getString("rejectedSessions") : "-";
                            stateName = mbeanAttrs.has("stateName") ? mbeanAttrs.getString("stateName") : "-";

                            // to store web app metrics in map
                            webAppAttrs.put("context", context);
                            webAppAttrs.put("stateName", stateName);
                            webAppAttrs.put("activeSessions", actSessions);
                            webAppAttrs.put("expiredSessions", expSessions);
                            webAppAttrs.put("rejectedSessions", rejSessions);
                            webAppAttrs.put("stateName", stateName);
                            // The counters start as "0" so the servlet pass can parse them and add
                            // to them.
                            webAppAttrs.put("processingTime", "0");
                            webAppAttrs.put("requestCount", "0");
                            webAppAttrs.put("errorCount", "0");

                            webModules.put(context, webAppAttrs);
                        }
                    } 
                    else 
                    {
                        EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " got response " + webappData + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DManager%2C*");
                    }

                }

            }
            if ((Boolean) dcComponents.get("SERVLET")) 
            {
                // The percent-encoded query reads "*:j2eeType=Servlet,*". Only 401, 400, 403, 404
                // and 500 count as failures here; any other code has its body parsed.
                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C* url");
                } 
                else 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*");
                    String servletData = new String(httpResponse.getData());
                    if (servletData.contains("Name:")) 
                    {
                        servletData = servletData.substring(servletData.indexOf("Name:") - 1);
                        String[] servlets = servletData.split("\\nName: ");
                        Element tabularNodeServlet = doc.createElement("TABULAR");
                        tabularNodeServlet.setAttribute("tableName", "Servlet");
                        Element servletColRow = doc.createElement("Row");
                        Util.addRowElement(doc, servletColRow, columnNames_SERVLET);
                        tabularNodeServlet.appendChild(servletColRow);
                        rootNode.appendChild(tabularNodeServlet);
                        for (int j = 1; j < servlets.length; j++) 
                        {
                            String obj = "";
                            String attrs = "";
                            String servlet = "";
                            String name = "";
                            String uri = "";
                            String context = "";
                            Long totRequests = 0L;
                            Long totRespTime = 0L;
                            Long totFailedRequest = 0L;
                            JSONObject mbeanAttrs = null;
                            servlet = servlets[j];
                            obj = servlet.substring(0, servlet.indexOf("\n"));
                            ObjectName oname = new ObjectName(obj);
                            attrs = servlet.substring(servlet.indexOf("\n"));
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            // The servlet's URI is the "name" key, and its context is the
                            // WebModule key from its last "/" on: "//h/shop" gives "/shop". A
                            // servlet MBean without a WebModule key throws here and ends the
                            // method, so no WEBAPP rows are written on that run.
                            uri = oname.getKeyProperty("name");
                            context = oname.getKeyProperty("WebModule");
                            context = context.substring(context.lastIndexOf("/"), context.length());
                            // getLong parses the text values; a missing or non-numeric count
                            // throws and ends the method the same way.
                            totRequests = mbeanAttrs.getLong("requestCount");
                            totRespTime = mbeanAttrs.getLong("processingTime");
                            totFailedRequest = mbeanAttrs.getLong("errorCount");
                            name = uri + "_" + context;
                            // Counts are added only when the context matches a Manager entry
                            // exactly. For an entry with requestCount "0" and two servlets with 10
                            // and 5 requests, it ends at "15".
                            if (webModules.containsKey(context)) {
                                Long requestCounter = 0L, respTimeCounter = 0L, errorCounter = 0L;
                                requestCounter = Long.parseLong(webModules.get(context).get("requestCount")) + totRequests;
                                respTimeCounter = Long.parseLong(webModules.get(context).get("processingTime")) + totRespTime;
                                errorCounter = Long.parseLong(webModules.get(context).get("errorCount")) + totFailedRequest;

                                webModules.get(context).put("requestCount", requestCounter + "");
                                webModules.get(context).put("processingTime", respTimeCounter + "");
                                webModules.get(context).put("errorCount", errorCounter + "");
                            }
                            if ((Boolean) dcComponents.get("SERVLET")) 
                            {
                                Element servletRow = doc.createElement("Row");
                                // Only the total processing time, total requests and total failed
                                // requests columns are filled; the rest are "0".
                                Util.addRowElement(doc, servletRow, new String[]{name, uri, context, "" + totRespTime, "" + totRequests, "" + totFailedRequest, "0", "0", "0", "0", "0", "0"});
                                tabularNodeServlet.appendChild(servletRow);
                            }
                        }
                    } 
                    else {
                        EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatApplicationData() :: TOMCAT " + version + " got response " + servletData + " for " + managerUrl + "/jmxproxy?qry=*%3Aj2eeType%3DServlet%2C*");
                    }

                }

            }
            // WEBAPP rows follow HashMap order, not response order. When none are written and the
            // last query answered 403, the run is flagged instead; code holds the Servlet query's
            // status when SERVLET is on and the Manager query's otherwise.
            if (tabularNodeWebapp != null && !webModules.isEmpty()) {
                for (HashMap<String, String> webModule : webModules.values()) {
                    Element webappRow = doc.createElement("Row");
                    Util.addRowElement(doc, webappRow, new String[]{webModule.get("context"), webModule.get("stateName"), webModule.get("processingTime"), webModule.get("requestCount"), webModule.get("errorCount"), "0", "0", "0", "0", "0", "0", "0", webModule.get("activeSessions"), webModule.get("expiredSessions"), webModule.get("rejectedSessions"), "0", "0"});
                    tabularNodeWebapp.appendChild(webappRow);
                }

            }
            else if (code == 403)
            {
                rootNode.setAttribute("custom_dc_error_code", "error");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.2"));
            }

        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

    }

    /**
     * Writes one WEB row per GlobalRequestProcessor MBean (percent-encoded query
     * "*:type=GlobalRequestProcessor,*") with its request, error, processing-time and byte
     * counters as reported; the rate and difference columns are "0".
     */
    private void collectTomcatWebData() 
    {
        int code = 200;
        try 
        {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            if (code != 200) 
            {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatWebData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
            } 
            else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatWebData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
                String tomcatwebData = new String(httpResponse.getData());
                if (tomcatwebData.contains("Name:")) 
                {
                    tomcatwebData = tomcatwebData.substring(tomcatwebData.indexOf("Name:") - 1);
                    String[] connectors = tomcatwebData.split("\\nName: ");
                    Element tabularNodeWeb = doc.createElement("TABULAR");
                    tabularNodeWeb.setAttribute("tableName", "WEB");
                    Element webColRow = doc.createElement("Row");
                    Util.addRowElement(doc, webColRow, columnNames_WEB);
                    tabularNodeWeb.appendChild(webColRow);
                    rootNode.appendChild(tabularNodeWeb);
                    for (int i = 1; i < connectors.length; i++) 
                    {
                        String obj = "";
                        String attrs = "";
                        String connector = "";
                        String name = "";
                        String bytesSent = "";
                        String bytesReceived = "";
                        String processingTime = "";
                        String errorCount = "";
                        String requestCount = "";
                        JSONObject mbeanAttrs = null;
                        connector = connectors[i];
                        obj = connector.substring(0, connector.indexOf("\n"));
                        // Quotes and carriage returns are removed before parsing, so a quoted key
                        // value such as name="http-8080" is read back by getKeyProperty as
                        // http-8080.
                        obj = obj.replaceAll("[\"\r]", "");
                        ObjectName oname = new ObjectName(obj);
                        attrs = connector.substring(connector.indexOf("\n"));
                        mbeanAttrs = getJsonString(attrs, "\\n", ":");
                        name = oname.getKeyProperty("name");
                        // getString throws when an attribute is missing; the catch then ends the
                        // method, and rows already appended stay in the table.
                        bytesSent = mbeanAttrs.getString("bytesSent");
                        bytesReceived = mbeanAttrs.getString("bytesReceived");
                        processingTime = mbeanAttrs.getString("processingTime");
                        errorCount = mbeanAttrs.getString("errorCount");
                        requestCount = mbeanAttrs.getString("requestCount");
                        Element webRow = doc.createElement("Row");
                        Util.addRowElement(doc, webRow, new String[]{name, requestCount, errorCount, processingTime, bytesSent, bytesReceived, "0", "0", "0", "0", "0", "0", "0"});
                        tabularNodeWeb.appendChild(webRow);
                    }
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatWebData() :: TOMCAT " + version + " got response " + tomcatwebData + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DGlobalRequestProcessor%2C*");
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects four independent JVM readings through jmxproxy, each in its own try so that one
     * failing query does not skip the others: class loading and threading counts as root
     * attributes, the stuck-thread total as StuckThreadCount, and garbage collector counts as a
     * GCINFO table. The last two run only when their dcComponents flags are on, and stuck threads
     * are skipped for version "5".
     */
    private void collectTomcatJVMData() 
    {
        int code = 200;
        try 
        {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            if (code != 200) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
            } else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
                String tomcatClassloadData = new String(httpResponse.getData());
                if (tomcatClassloadData.contains("Name:")) {
                    JSONObject mbeanAttrs = null;
                    tomcatClassloadData = tomcatClassloadData.substring(tomcatClassloadData.indexOf("Name:") - 1);
                    // When the character kept before "Name:" is a newline, attrs starts at it and
                    // still holds the object-name line, which getJsonString skips because it
                    // contains "=". Quotes and carriage returns are stripped so the JSON text
                    // stays valid; a missing attribute makes getString throw, keeping attributes
                    // set before it.
                    String attrs = tomcatClassloadData.substring(tomcatClassloadData.indexOf("\n"));
                    attrs = attrs.replaceAll("[\"\r]", "");
                    mbeanAttrs = getJsonString(attrs, "\\n", ":");
                    rootNode.setAttribute("LoadedClassCount", mbeanAttrs.getString("LoadedClassCount"));
                    rootNode.setAttribute("UnloadedClassCount", mbeanAttrs.getString("UnloadedClassCount"));
                    rootNode.setAttribute("TotalLoadedClassCount", mbeanAttrs.getString("TotalLoadedClassCount"));
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " got response " + tomcatClassloadData + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DClassLoading");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            // Only 401, 400, 403, 404 and 500 are treated as failures here; other codes are
            // parsed.
            if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) 
            {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");
            } 
            else 
            {

                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");

                String tomcatThreadingData = new String(httpResponse.getData());
                if (tomcatThreadingData.contains("Name:")) 
                {
                    JSONObject mbeanAttrs = null;
                    tomcatThreadingData = tomcatThreadingData.substring(tomcatThreadingData.indexOf("Name:") - 1);
                    String attrs = tomcatThreadingData.substring(tomcatThreadingData.indexOf("\n"));
                    attrs = attrs.replaceAll("[\"\r]", "");
                    mbeanAttrs = getJsonString(attrs, "\\n", ":");
                    rootNode.setAttribute("DaemonThreadCount", mbeanAttrs.getString("DaemonThreadCount"));
                    rootNode.setAttribute("ThreadCount", mbeanAttrs.getString("ThreadCount"));
                    rootNode.setAttribute("TotalStartedThreadCount", mbeanAttrs.getString("TotalStartedThreadCount"));
                } else 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() :: TOMCAT " + version + " got response " + tomcatThreadingData + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DThreading");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The flag is unboxed before the version test, so a missing STUCKTHREADS key throws;
            // only this block's catch sees it.
            if ((Boolean) dcComponents.get("STUCKTHREADS") && !version.equals("5")) {
                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                    EUMLog.log("DEBUG", "TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
                    // StuckThreadCount is "-1" after a listed error code, "0" when no valve MBean
                    // is returned, and otherwise the sum over all valves; with the flag off, or
                    // for version "5", it is not set at all.
                    rootNode.setAttribute("StuckThreadCount", "-1");
                } else {
                    EUMLog.log("DEBUG", "TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
                    String tomcatStuckThreadingData = new String(httpResponse.getData());
                    if (tomcatStuckThreadingData.contains("Name:")) {
                        int stuckThreadCountTot = 0;
                        tomcatStuckThreadingData = tomcatStuckThreadingData.substring(tomcatStuckThreadingData.indexOf("Name:") - 1);
                        String[] stuckThreads = tomcatStuckThreadingData.split("\\nName: ");
                        for (int i = 1; i < stuckThreads.length; i++) {
                            String obj = "";
                            String attrs = "";
                            String stuckThread = "";
                            String context = "";
                            String stuckThreadCount = "0";
                            JSONObject mbeanAttrs = null;
                            stuckThread = stuckThreads[i];
                            attrs = stuckThread.substring(stuckThread.indexOf("\n"));
                            attrs = attrs.replaceAll("[\"\r]", "");
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            try {
                                String stuckThreadStr = mbeanAttrs.has("stuckThreadIds") ? mbeanAttrs.getString("stuckThreadIds") : "-";
                                // The stuckThreadIds value is expected to end with " of length N";
                                // the 11 characters of that marker are skipped to reach N, so "...
                                // of length 2" gives "2". A missing attribute becomes "-", whose
                                // substring throws and counts as 0.
                                stuckThreadCount = stuckThreadStr.substring(stuckThreadStr.indexOf(" of length ") + 11);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                stuckThreadCount = "0";
                            }
                            // Two valves reporting 2 and 1 give 3. parseInt sits outside the inner
                            // try, so a tail that is not a number ends this block without setting
                            // StuckThreadCount.
                            stuckThreadCountTot += Integer.parseInt(stuckThreadCount);

                        }

                        rootNode.setAttribute("StuckThreadCount", "" + stuckThreadCountTot);

                    } else {
                        EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() ::  TOMCAT " + version + " got response " + tomcatStuckThreadingData + " for " + managerUrl + "/jmxproxy?qry=*%3Aname%3DStuckThreadDetectionValve%2C*");
                        rootNode.setAttribute("StuckThreadCount", "0");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if ((Boolean) dcComponents.get("GCINFO")) {
                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector%2C*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() ::  TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector%2C*");
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() ::  TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector%2C*");
                    String tomcatGCData = new String(httpResponse.getData());
                    if (tomcatGCData.contains("Name:")) {
                        tomcatGCData = tomcatGCData.substring(tomcatGCData.indexOf("Name:") - 1);
                        // Garbage collector object names start with java.lang, so the split token
                        // includes that domain; each later element is one collector, and index 0
                        // is the text before the first.
                        String[] garbageCollectors = tomcatGCData.split("\\nName: java.lang");
                        Element tabularNodeGC = doc.createElement("TABULAR");
                        tabularNodeGC.setAttribute("tableName", "GCINFO");
                        Element gcColRow = doc.createElement("Row");
                        Util.addRowElement(doc, gcColRow, columnNames_GCINFO);
                        tabularNodeGC.appendChild(gcColRow);
                        rootNode.appendChild(tabularNodeGC);
                        for (int i = 1; i < garbageCollectors.length; i++) {
                            String garbageCollector = "";
                            String attrs = "";
                            String name = "";
                            String collectionCount = "";
                            String gcCollectionTime = "";
                            JSONObject mbeanAttrs = null;
                            garbageCollector = garbageCollectors[i];
                            // Attributes are taken from the first newline on, dropping the rest of
                            // the object-name line.
                            attrs = garbageCollector.substring(garbageCollector.indexOf("\n"));
                            attrs = attrs.replaceAll("[\"\r]", "");
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            // Only blocks with a CollectionCount attribute become rows; the row
                            // name is the MBean's Name attribute, not its object name.
                            if(mbeanAttrs.has("CollectionCount")){
                                name = mbeanAttrs.getString("Name");
                                collectionCount = mbeanAttrs.getString("CollectionCount");
                                gcCollectionTime = mbeanAttrs.getString("CollectionTime");
                                Element gcRow = doc.createElement("Row");
                                Util.addRowElement(doc, gcRow, new String[]{name, collectionCount, gcCollectionTime, "0", "0"});
                                tabularNodeGC.appendChild(gcRow);
                            }
                            
                        }

                    } else {
                        EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJVMData() ::  TOMCAT " + version + " got response " + tomcatGCData + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DGarbageCollector%2C*");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries java.lang:type=MemoryPool,* and appends its own MemoryUsage table with one row per
     * pool whose Usage value can be read. Blocks are split like the garbage collector ones; Name
     * and Type come from getJsonString, and Usage is expected to hold a "contents={...}" part of
     * "key=value" pairs.
     */
    private void collectTomcatMemoryPoolData() 
    {
        int code = 200;
        try 
        {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            if (code != 200) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatMemoryPoolData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
            } else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatMemoryPoolData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
                String tomcatMemoryData = new String(httpResponse.getData());
                if (tomcatMemoryData.contains("Name:")) 
                {
                    tomcatMemoryData = tomcatMemoryData.substring(tomcatMemoryData.indexOf("Name:") - 1);
                    String[] memoryPools = tomcatMemoryData.split("\\nName: java.lang");
                    Element tabularNodeMemory = doc.createElement("TABULAR");
                    tabularNodeMemory.setAttribute("tableName", "MemoryUsage");
                    Element memColRow = doc.createElement("Row");
                    Util.addRowElement(doc, memColRow, columnNames_MemoryUsage);
                    tabularNodeMemory.appendChild(memColRow);
                    rootNode.appendChild(tabularNodeMemory);
                    for (int i = 1; i < memoryPools.length; i++) {
                        String memoryPool = "";
                        String name = "";
                        String attrs = "";
                        String type = "";
                        Long free = 0L, totalCommited = 0L, used = 0L, max = 0L;
                        JSONObject mbeanAttrs = null;
                        memoryPool = memoryPools[i];
                        attrs = memoryPool.substring(memoryPool.indexOf("\n"));
                        attrs = attrs.replaceAll("[\"\r]", "");
                        mbeanAttrs = getJsonString(attrs, "\\n", ":");
                        name = mbeanAttrs.getString("Name");
                        type = mbeanAttrs.getString("Type");
                        // Only NON_HEAP maps to "Non-heap"; every other type is labelled "Heap".
                        type = type.equals("NON_HEAP") ? "Non-heap" : "Heap";

                        try {
                            // A Usage attribute missing from mbeanAttrs makes getString throw; the
                            // catch logs it, the pool gets no row, and the loop goes on with the
                            // next pool.
                            String temp = mbeanAttrs.getString("Usage");
                            if (temp.contains("contents={")) {
                                JSONObject mempoolAttrs = null;
                                // The text between the first "{" and the last "}" is split on
                                // commas into key=value pairs for used, committed and max; getLong
                                // throws if any of them is absent.
                                temp = temp.substring(temp.indexOf("{") + 1, temp.lastIndexOf("}"));
                                mempoolAttrs = getJsonString(temp, ",", "=");
                                used = mempoolAttrs.getLong("used");
                                totalCommited = mempoolAttrs.getLong("committed");
                                max = mempoolAttrs.getLong("max");
                                // Free is measured against max, not committed: used 30, committed
                                // 40 and max 100 give free 70. With no maximum (max -1) it is
                                // taken against committed: used 30 and committed 40 give 10.
                                free = (max < 0) ? (totalCommited - used) : (max - used);
                                Element jvmRow = doc.createElement("Row");
                                Util.addRowElement(doc, jvmRow, new String[]{name, type, "" + used, "" + free, "" + totalCommited, "" + max, "0", "0", "0", "0", "0", "0"});
                                tabularNodeMemory.appendChild(jvmRow);
                            }

                        } catch (Exception e) {
                            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectcollectTomcatMemoryPoolDataTomcatStatusData() :: TOMCAT " + version + " got error while parsing Memory usage data for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,* :: " + e.getMessage());
                        }

                    }

                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatMemoryPoolData() :: TOMCAT " + version + " got response " + tomcatMemoryData + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one JDBC row per DataSource MBean (percent-encoded query "*:type=DataSource,*").
     * Attribute names are looked up in several spellings, lower-case first, and a value found
     * under none of them is left as an empty string; the percentage columns are "0".
     */
    private void collectTomcatJDBCData() 
    {
        int code = 200;
        try {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            if (code != 200) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJDBCData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
            } else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJDBCData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
                String tomcatjdbcData = new String(httpResponse.getData());
                if (tomcatjdbcData.contains("Name:")) {
                    tomcatjdbcData = tomcatjdbcData.substring(tomcatjdbcData.indexOf("Name:") - 1);
                    String[] datasources = tomcatjdbcData.split("\\nName: ");
                    Element tabularNodeJdbc = doc.createElement("TABULAR");
                    tabularNodeJdbc.setAttribute("tableName", "JDBC");
                    Element jdbcColRow = doc.createElement("Row");
                    Util.addRowElement(doc, jdbcColRow, columnNames_JDBC);
                    tabularNodeJdbc.appendChild(jdbcColRow);
                    rootNode.appendChild(tabularNodeJdbc);
                    for (int i = 1; i < datasources.length; i++) {
                        String obj = "";
                        String attrs = "";
                        String datasource = "";
                        String name = "";
                        String jndiName = "";
                        String context = "";
                        String numActive = "";
                        String numIdle = "";
                        String maxActive = "";
                        String maxIdle = "";
                        JSONObject mbeanAttrs = null;
                        datasource = datasources[i];
                        obj = datasource.substring(0, datasource.indexOf("\n"));
                        // Quotes and carriage returns are stripped so quoted key values parse; a
                        // name that still fails is logged and only that data source is skipped.
                        obj = obj.replaceAll("[\"\r]", "");
                        ObjectName oname = null;
                        try {
                            oname = new ObjectName(obj);
                        } catch (Exception ex) {
                            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJDBCData() :: TOMCAT Invalid objectname : " + obj);
                            continue;
                        }
                        attrs = datasource.substring(datasource.indexOf("\n"));
                        mbeanAttrs = getJsonString(attrs, "\\n", ":");
                        try {
                            // The JNDI name comes from "name" or else "Name", and the context
                            // defaults to "/": name "jdbc/db" with no context key gives the row
                            // name "jdbc/db_/".
                            jndiName = oname.getKeyProperty("name") != null ? oname.getKeyProperty("name") : oname.getKeyProperty("Name");
                            context = oname.getKeyProperty("context") != null ? oname.getKeyProperty("context") : "/";
                            name = jndiName + "_" + context;
                            numActive = mbeanAttrs.has("numActive") ? mbeanAttrs.getString("numActive") : (mbeanAttrs.has("NumActive") ? mbeanAttrs.getString("NumActive") : "");
                            numIdle = mbeanAttrs.has("numIdle") ? mbeanAttrs.getString("numIdle") : (mbeanAttrs.has("NumIdle") ? mbeanAttrs.getString("NumIdle") : "");
                            // maxActive falls back to maxTotal before MaxActive.
                            maxActive = mbeanAttrs.has("maxActive") ? mbeanAttrs.getString("maxActive") : (mbeanAttrs.has("maxTotal") ? mbeanAttrs.getString("maxTotal") : (mbeanAttrs.has("MaxActive") ? mbeanAttrs.getString("MaxActive") : ""));
                            maxIdle = mbeanAttrs.has("maxIdle") ? mbeanAttrs.getString("maxIdle") : (mbeanAttrs.has("MaxIdle") ? mbeanAttrs.getString("MaxIdle") : "");
                            Element jdbcRow = doc.createElement("Row");
                            Util.addRowElement(doc, jdbcRow, new String[]{name, jndiName, context, numActive, numIdle, maxActive, maxIdle, "0", "0"});
                            tabularNodeJdbc.appendChild(jdbcRow);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatJDBCData() :: TOMCAT " + version + " got response " + tomcatjdbcData + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds {"CONNECTION_DETAILS": {"JDBC": [...]}} with one map per data source. Each map holds
     * sourceIp, sourcePort, DB_TYPE, destinationIp, destinationPort, DATABASE when known, and the
     * URL's own attributes. An empty map is returned for the agent versions 3 and 4 or when the
     * manager URL is empty. This path uses httpConnection, not httpRequest, so it does not need
     * CheckAuthentication first.
     */
    @Override
    public Map<String, Map<String, List<Map<String, String>>>> getConnectionDetails(Properties tomProps) {
        Map<String, Map<String, List<Map<String, String>>>> toReturn = new HashMap<>();
        try {
            version = tomProps.getProperty("version");
            port = tomProps.getProperty("port");
            host = tomProps.getProperty("host");
            // For versions 3 and 4 managerUrl becomes "" and the block below is skipped. These
            // fields overwrite what CheckAuthentication left, so a call between
            // CheckAuthentication and getData changes the paths getData uses.
            managerUrl = !"3".equals(version) && !"4".equals(version) ? tomProps.getProperty("tomcatmanagerurl") : "";
            sslEnabled = "true".equalsIgnoreCase(tomProps.getProperty("sslenabled"));
            if (!"".equals(managerUrl)) {
                // setHttpConnection fills httpConnection, which getDataSourceList reads.
                setHttpConnection(tomProps);
                List<Map<String, String>> dataSourceList = getDataSourceList();
                // The source host and port are copied into a fresh map for each data source, so
                // the entries do not share one map.
                Map<String, String> srcDetailsMap = new HashMap<>(2);
                srcDetailsMap.put("sourceIp", host);
                srcDetailsMap.put("sourcePort", port);
                Map<String, List<Map<String, String>>> connectionDetails = new HashMap<>();
                toReturn.put("CONNECTION_DETAILS", connectionDetails);
                List<Map<String, String>> jdbcList = new ArrayList<>();
                connectionDetails.put("JDBC", jdbcList);
                for (Map<String, String> dataSource : dataSourceList) {
                    try {

                        // JDBCUrl parses the data source's url attribute; a URISyntaxException
                        // skips only that data source, before its map is created.
                        JDBCUrl jdbcUrl = new JDBCUrl(dataSource.get("url"));
                        // The map joins the list before it is filled; a runtime failure below
                        // reaches the outer catch, and the maps collected so far, the last
                        // possibly incomplete, are still returned because toReturn already holds
                        // them.
                        Map<String, String> jdbcMap = new HashMap<>(srcDetailsMap);
                        jdbcList.add(jdbcMap);
                        jdbcMap.put("DB_TYPE", jdbcUrl.getDatabaseType());
                        String destIp = jdbcUrl.getHostIp();
                        // A JDBC URL pointing at localhost is taken as the Tomcat host itself, so
                        // the monitored host value replaces the resolved address.
                        if ("localhost".equalsIgnoreCase(jdbcUrl.getHostName().toLowerCase())) {
                            destIp = host;
                        }
                        jdbcMap.put("destinationIp", destIp);
                        jdbcMap.put("destinationPort", Integer.toString(jdbcUrl.getPortNumber()));
                        if (jdbcUrl.getDatabase() != null) {
                            jdbcMap.put("DATABASE", jdbcUrl.getDatabase());
                        }
                        // URL attributes are added last, so one with the same key as DB_TYPE,
                        // DATABASE or the address fields replaces it.
                        jdbcMap.putAll(jdbcUrl.getAttributes());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Fetches the DataSource MBeans through httpConnection and returns one map per MBean holding
     * every attribute getJsonString keeps, as strings. Only 401, 400, 403, 404 and 500 are treated
     * as failures, giving an empty list.
     */
    private List<Map<String, String>> getDataSourceList() {
        List<Map<String, String>> toReturn = new ArrayList<>();
        try {
            Response resp = httpConnection.Get(managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*", "", HTTPUtil.HEADERS_WITH_GZIP);
            int code = resp.getStatusCode();
            if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                EUMLog.log("DEBUG", "TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C* url");
            } else {
                EUMLog.log("DEBUG", "TOMCAT " + version + " responseCode:" + code + ":" + resp.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=*%3Atype%3DDataSource%2C*");
                String tomcatjdbcData = new String(resp.getData());
                if (tomcatjdbcData.contains("Name:")) {
                    tomcatjdbcData = tomcatjdbcData.substring(tomcatjdbcData.indexOf("Name:") - 1);
                    String[] datasources = tomcatjdbcData.split("\\nName: ");
                    for (int i = 1; i < datasources.length; i++) {
                        Map<String, String> dataSourceMap = new HashMap<>();
                        // The map joins the list before parsing, so a malformed object name on
                        // this MBean leaves an empty map as the last entry; the catch ends the
                        // loop and the list is returned as it stands.
                        toReturn.add(dataSourceMap);
                        String obj = "";
                        String attrs = "";
                        String datasource = "";
                        String name = "";
                        String jndiName = "";
                        String context = "";
                        String numActive = "";
                        String numIdle = "";
                        String maxActive = "";
                        String maxIdle = "";
                        JSONObject mbeanAttrs = null;
                        datasource = datasources[i];
                        obj = datasource.substring(0, datasource.indexOf("\n"));
                        obj = obj.replaceAll("[\"\r]", "");
                        ObjectName oname = new ObjectName(obj);
                        attrs = datasource.substring(datasource.indexOf("\n"));
                        mbeanAttrs = getJsonString(attrs, "\\n", ":");
                        Iterator<String> itr = mbeanAttrs.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            dataSourceMap.put(key, mbeanAttrs.getString(key));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Reads the manager's XML status page and turns it into heap attributes, MemoryUsage and
     * Thread tables, and request totals. A non-200 answer other than the fallback case retries,
     * and a document that will not parse is fetched once more with its workers sections removed. A
     * 500 on versions other than 5 and 6 hands the whole job to collectTomcatStatusDataViaJMXProxy
     * instead.
     */
    private void collectTomcatStatusData() 
    {
        StringReader charStream = null;
        BufferedReader br = null;
        InputSource source = null;
        Document statusDoc = null;
        int code = 200;
        try 
        {
            // retries takes 0 and 1, so there are at most two attempts, each of which issues a
            // second request when parsing fails.
            for (int retries = 0; retries <= 1; retries++) 
            {
                httpRequest.setUrlpath(managerUrl + "/status?XML=true");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code != 200) 
                {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "-Exception in reading the " + managerUrl + "/status?XML=true" + ".Retries=" + retries);
                    // A 403 flags the run and still retries once; if the retry also fails,
                    // statusDoc stays null and no status data is written.
                    if (code == 403) 
                    {
                            rootNode.setAttribute("custom_dc_error_code", "error");
                            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.tomcat..datacollection.failed.reason.2"));
                    }
                    else if (code == 500 && !"5".equals(version) && !"6".equals(version))
                    {
                        // The fallback collects everything itself, so the method returns without
                        // walking any XML.
                        collectTomcatStatusDataViaJMXProxy();
                        return;
                    }
                    continue;
                } 
                else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/status?XML=true" + " .Retries=" + retries);
                }
                String response = new String(httpResponse.getData());
                // Single quotes around these three pool names are removed before parsing; any
                // other text passes through unchanged.
                response = response.replace("'non-nmethods'", "non-nmethods");
                response = response.replace("'non-profiled nmethods'", "non-profiled nmethods");
                response = response.replace("'profiled nmethods'", "profiled nmethods");
                charStream = new StringReader(new String(response));

                source = new InputSource(charStream);
                // A separate factory is used for the server's XML, with validation off and
                // external entities and external DTD loading disabled.
                DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
                dfactory.setValidating(false);
                dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = dfactory.newDocumentBuilder();
                try {
                    statusDoc = builder.parse(source);
                } catch (SAXParseException sa) {
                    sa.printStackTrace();
                    httpRequest.setUrlpath(managerUrl + "/status?XML=true");
                    httpResponse = urlDC.getResponse(httpRequest);
                    String tomodify = new String(httpResponse.getData());

                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: TOMCAT Inside SAXParseException " + sa.getMessage() + ",Original Output to modify is " + tomodify);
                    // The page is fetched again and every <workers>...</workers> section is cut
                    // out: "a<workers>x</workers>b<workers>y</workers>c" becomes
                    // "ab<workers>y</workers>c" on the first pass and "abc" on the second; the 10
                    // is the length of "</workers>". If the trimmed text parses, the loop ends;
                    // otherwise the first attempt sleeps one second and the loop tries again.
                    int start1 = tomodify.indexOf("<workers>");
                    int end = tomodify.indexOf("</workers>");
                    String finalcontent = "";
                    int count = 0;

                    // Nothing is reparsed when the page has no <workers> tag or its closing tag
                    // does not follow it, since finalcontent then stays empty.
                    if (start1 != -1) {
                        while (start1 != -1 && end > start1) {
                            if (count == 0) {
                                finalcontent = finalcontent + tomodify.substring(0, start1);
                                finalcontent = finalcontent + tomodify.substring(end + 10, tomodify.length());
                            } else {
                                String temp = finalcontent;
                                String temp1 = "";
                                temp1 = temp.substring(0, start1);
                                temp1 = temp1 + temp.substring(end + 10, temp.length());
                                finalcontent = temp1;
                            }
                            count += 1;
                            start1 = finalcontent.indexOf("<workers>");
                            end = finalcontent.indexOf("</workers>");
                        }
                        if (finalcontent != null && !finalcontent.equals("")) {
                            try {
                                statusDoc = builder.parse(new InputSource(new ByteArrayInputStream(finalcontent.getBytes())));
                                break;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }

                    }
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: Inside SAX Parser Exception");
                    if (retries == 0) {
                        try {
                            EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: Got SAX Parser Exception.Hence sleeping for 1 second.");
                            Thread.sleep(1000);
                        } catch (Exception te) {
                            te.printStackTrace();
                        }
                    }
                    if (retries == 1) {
                        EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusData() :: Inside SAX Parser after retires, Error while parsing xml data from Tomcat Server " + version + " for " + host + ":" + port + " due to " + sa);
                    }
                    continue;
                }
                // A successful first parse leaves the loop here.
                break;
            }

            // statusDoc is null when both attempts failed, and then nothing below runs.
            if (statusDoc != null) 
            {
                Long totRequests = 0L;
                Long totResTime = 0L;
                Long totBytes = 0L;
                Long success = 0L;
                Long error = 0L;
                Element tabularNodeJvm = null;
                // The tables are created before the walk so rows from all connectors land in one
                // MemoryUsage and one Thread table.
                if ((Boolean) dcComponents.get("MEMORYPOOL")) {
                    tabularNodeJvm = doc.createElement("TABULAR");
                    tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
                    Element jvmColRow = doc.createElement("Row");
                    Util.addRowElement(doc, jvmColRow, columnNames_MemoryUsage);
                    tabularNodeJvm.appendChild(jvmColRow);
                    rootNode.appendChild(tabularNodeJvm);
                }
                Element tabularNodeThread = null;
                if ((Boolean) dcComponents.get("THREAD")) 
                {
                    tabularNodeThread = doc.createElement("TABULAR");
                    tabularNodeThread.setAttribute("tableName", "Thread");
                    Element threadColRow = doc.createElement("Row");
                    Util.addRowElement(doc, threadColRow, columnNames_THREAD);
                    tabularNodeThread.appendChild(threadColRow);
                    rootNode.appendChild(tabularNodeThread);
                }

                Element docEle = statusDoc.getDocumentElement();
                NodeList nodeList = docEle.getChildNodes();
                // The walk looks two levels down: each child of the root, then each of its
                // children. Text nodes between elements have no children and add nothing.
                // connectorName is the child's name attribute with quotes removed when the child
                // is a connector, and "" otherwise.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    String connectorName = "";
                    Node node = nodeList.item(i);

                    // to get connector name
                    if ("connector".equals(node.getNodeName())) {
                        connectorName = ((Element) node).getAttribute("name");
                        if (connectorName != null) {
                            connectorName = connectorName.replace("\"", "");
                        }
                    }

                    NodeList subNodeList = node.getChildNodes();
                    for (int j = 0; j < subNodeList.getLength(); j++) 
                    {
                        Node subNode = subNodeList.item(j);

                        // Memory Pool and Heap memory data
                        if (("memory".equals(subNode.getNodeName()) || "memorypool".equals(subNode.getNodeName())) && subNode.hasAttributes()) {

                            Element memory = (Element) subNode;
                            Long freeCommited = 0L;
                            Long free = 0L;
                            Long totalCommited = 0L;
                            Long used = 0L;
                            Long max = 0L;
                            String name = "";
                            String type = "";
                            if ("memory".equals(subNode.getNodeName())) 
                            {
                                // The heap element gives the free and total committed heap; used
                                // is their difference, while the row's free column is measured
                                // against max. Free 100, total 400 and max 1000 give used 300 and
                                // free 700, with Free_Bytes 100, Total_Bytes 400 and Used_Bytes
                                // 300 on the root.
                                name = "Heap Memory";
                                type = "Heap";
                                freeCommited = Long.parseLong(memory.getAttribute("free"));
                                totalCommited = Long.parseLong(memory.getAttribute("total"));
                                used = totalCommited - freeCommited;
                                max = Long.parseLong(memory.getAttribute("max"));
                                free = max - used;

                                rootNode.setAttribute("Free_Bytes", String.valueOf(freeCommited));
                                rootNode.setAttribute("Total_Bytes", String.valueOf(totalCommited));
                                rootNode.setAttribute("Used_Bytes", String.valueOf(used));
                                rootNode.setAttribute("Free_Memory", "0");
                                rootNode.setAttribute("Total_Memory", "0");
                                rootNode.setAttribute("Used_Memory", "0");

                            } 
                            else if ((Boolean) dcComponents.get("MEMORYPOOL")) 
                            {
                                // The type loses its " memory" suffix, so "Heap memory" becomes
                                // "Heap".
                                isMemoryPoolPresent = true;
                                name = memory.getAttribute("name");
                                type = memory.getAttribute("type");
                                type = type.contains(" memory") ? type.substring(0, type.indexOf(" memory")) : type;
                                used = Long.parseLong(memory.getAttribute("usageUsed"));
                                totalCommited = Long.parseLong(memory.getAttribute("usageCommitted"));
                                max = Long.parseLong(memory.getAttribute("usageMax"));
                                free = (max < 0) ? (totalCommited - used) : (max - used);
                            }
                            // With MEMORYPOOL on, the heap element also gets its row next to the
                            // pools; with it off, only the root attributes are set.
                            if ((Boolean) dcComponents.get("MEMORYPOOL")) 
                            {
                                Element jvmRow = doc.createElement("Row");
                                Util.addRowElement(doc, jvmRow, new String[]{name, type, "" + used, "" + free, "" + totalCommited, "" + max, "0", "0", "0", "0", "0", "0"});
                                tabularNodeJvm.appendChild(jvmRow);
                            }

                        }

                        // Thread data
                        if ((Boolean) dcComponents.get("THREAD") && "threadInfo".equals(subNode.getNodeName()) && subNode.hasAttributes()) {
                            // Thread rows carry the enclosing connector's name; the percentage
                            // columns are "0".
                            String currentThreads = "";
                            String busyThreads = "";
                            String maxThreads = "";
                            Element threadNode = (Element) subNode;
                            currentThreads = threadNode.getAttribute("currentThreadCount");
                            busyThreads = threadNode.getAttribute("currentThreadsBusy");
                            maxThreads = threadNode.getAttribute("maxThreads");
                            Element threadRow = doc.createElement("Row");
                            Util.addRowElement(doc, threadRow, new String[]{connectorName, currentThreads, maxThreads, busyThreads, "0", "0"});
                            tabularNodeThread.appendChild(threadRow);
                        }

                        // to get total request,responsetime,bytes used,successful requests,error count
                        if ("requestInfo".equals(subNode.getNodeName()) && subNode.hasAttributes()) 
                        {

                            Element requestInfo = (Element) subNode;
                            // Counters are summed over every requestInfo element and success is
                            // recomputed from the running totals: connectors with 10 requests and
                            // 1 error and with 5 and 0 give 15 requests, 1 error and 14 successes.
                            // A missing counter attribute reads as "", which Long.parseLong
                            // rejects, ending the method in the catch.
                            totRequests = totRequests + Long.parseLong(requestInfo.getAttribute("requestCount"));
                            totResTime = totResTime + Long.parseLong(requestInfo.getAttribute("processingTime"));
                            totBytes = totBytes + Long.parseLong(requestInfo.getAttribute("bytesSent"));
                            error = error + Long.parseLong(requestInfo.getAttribute("errorCount"));
                            success = totRequests - error;
                        }

                    }
                    // These attributes are rewritten after every child of the root, so their final
                    // values are the totals over all children.
                    rootNode.setAttribute("Total_Processing_Time", String.valueOf(totResTime));
                    rootNode.setAttribute("Total_Bytes_Send", String.valueOf(totBytes));
                    rootNode.setAttribute("Total_Requests", String.valueOf(totRequests));
                    rootNode.setAttribute("Processing_Time", "0");
                    rootNode.setAttribute("Requests_Count", "0");
                    rootNode.setAttribute("Average_Processing_Time", "0");
                    rootNode.setAttribute("Average_Bytes_Per_Second", "0");
                    rootNode.setAttribute("Average_Requests_Per_Minute", "0");
                    rootNode.setAttribute("SuccessCount", String.valueOf(success));
                    rootNode.setAttribute("ErrorCount", String.valueOf(error));
                    rootNode.setAttribute("Successful_Requests", "0");
                    rootNode.setAttribute("Errors", "0");
                    rootNode.setAttribute("PercentageFailed", "0");
                }
            }

        } catch (Exception e) 
        {
            e.printStackTrace();
        }finally 
        {
            try 
            {
                if (br != null) 
                {
                    br.close();
                }
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gathers the readings of the XML status page from jmxproxy instead: heap from
     * java.lang:type=Memory, then pool rows, thread pool rows and request totals. All four queries
     * share one try, so a failure in any of them skips the ones after it. Composite Usage values
     * are cut out of the raw response text, since getJsonString skips lines that contain "{" or
     * "=".
     */
    private void collectTomcatStatusDataViaJMXProxy() 
    {
        long heapUsed = 0L, totalHeap = 0L, heapmax = 0L, heapFree = 0L;
        try 
        {
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemory");
            httpResponse = urlDC.getResponse(httpRequest);
            int code = httpResponse.getResponseCode();
            // After a listed error code the heap values stay 0, and the heap row below is then
            // written with zeros.
            if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) 
            {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemory url");
            } 
            else 
            {
                String memData = new String(httpResponse.getData());
                // Each value is the text after its "key=" up to the next comma, and used runs up
                // to the closing brace: "contents={committed=400, init=200, max=1000, used=300})"
                // gives committed 400, max 1000 and used 300. Free_Bytes is committed minus used,
                // 100, while heapFree for the table row is max minus used, 700. Without
                // HeapMemoryUsage, substring(-2) throws and the method ends.
                String usage = memData.substring(memData.indexOf("HeapMemoryUsage") - 1);
                String maxStr = usage.substring(usage.indexOf("max="));
                String maxValue = maxStr.substring(maxStr.indexOf("max=") + "max".length() + 1, maxStr.indexOf(","));
                String committedStr = usage.substring(usage.indexOf("committed="));
                String committedValue = committedStr.substring(committedStr.indexOf("committed=") + "committed".length() + 1, committedStr.indexOf(","));
                String initStr = usage.substring(usage.indexOf("init="));
                String initValue = initStr.substring(initStr.indexOf("init=") + "init".length() + 1, initStr.indexOf(","));
                String usedStr = usage.substring(usage.indexOf("used="));
                String usedValue = usedStr.substring(usedStr.indexOf("used=") + "used".length() + 1, usedStr.indexOf("}"));
                heapUsed = Long.parseLong(usedValue);
                totalHeap = Long.parseLong(committedValue);
                heapmax = Long.parseLong(maxValue);
                heapFree = heapmax - heapUsed;
                rootNode.setAttribute("Free_Bytes", String.valueOf(totalHeap - heapUsed));
                rootNode.setAttribute("Total_Bytes", String.valueOf(totalHeap));
                rootNode.setAttribute("Used_Bytes", String.valueOf(heapUsed));
                rootNode.setAttribute("Free_Memory", "0");
                rootNode.setAttribute("Total_Memory", "0");
                rootNode.setAttribute("Used_Memory", "0");
            }
            Element tabularNodeJvm = null;
            if ((Boolean) dcComponents.get("MEMORYPOOL")) {
                tabularNodeJvm = doc.createElement("TABULAR");
                tabularNodeJvm.setAttribute("tableName", "MemoryUsage");
                Element jvmColRow = doc.createElement("Row");
                Util.addRowElement(doc, jvmColRow, columnNames_MemoryUsage);
                tabularNodeJvm.appendChild(jvmColRow);
                rootNode.appendChild(tabularNodeJvm);

                // to get the memory pool data
                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,* url");
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DMemoryPool,*");
                    String tomcatMemPoolData = new String(httpResponse.getData());

                    // to add heap memory
                    Element jvmRow = doc.createElement("Row");
                    // The heap row is written only when the pool query succeeds, ahead of the pool
                    // rows.
                    Util.addRowElement(doc, jvmRow, new String[]{"Heap Memory", "Heap", "" + heapUsed, "" + heapFree, "" + totalHeap, "" + heapmax, "0", "0", "0", "0", "0", "0"});
                    tabularNodeJvm.appendChild(jvmRow);

                    if (tomcatMemPoolData.contains("Name:")) {
                        tomcatMemPoolData = tomcatMemPoolData.substring(tomcatMemPoolData.indexOf("Name:") - 1);
                        String[] memoryPools = tomcatMemPoolData.split("\\nName: java.lang:type=MemoryPool");
                        Long free = 0L, totalCommited = 0L, used = 0L, max = 0L;
                        String name = "", type = "", attrs = "";
                        for (int i = 1; i < memoryPools.length; i++) {
                            JSONObject mbeanAttrs = null;
                            String memPool = memoryPools[i];
                            attrs = memPool.substring(memPool.indexOf("\n"));
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            name = mbeanAttrs.getString("Name");
                            type = getType(mbeanAttrs.getString("Type"));
                            // Usage is located by a newline followed by "Usage", so PeakUsage and
                            // CollectionUsage lines are passed over; the values are then cut out
                            // as for the heap.
                            String usage = memPool.substring(memPool.indexOf("\nUsage") - 1);
                            String maxStr = usage.substring(usage.indexOf("max="));
                            String maxValue = maxStr.substring(maxStr.indexOf("max=") + "max".length() + 1, maxStr.indexOf(","));
                            String committedStr = usage.substring(usage.indexOf("committed="));
                            String committedValue = committedStr.substring(committedStr.indexOf("committed=") + "committed".length() + 1, committedStr.indexOf(","));
                            String usedStr = usage.substring(usage.indexOf("used="));
                            String usedValue = usedStr.substring(usedStr.indexOf("used=") + "used".length() + 1, usedStr.indexOf("}"));
                            used = Long.parseLong(usedValue);
                            totalCommited = Long.parseLong(committedValue);
                            max = Long.parseLong(maxValue);
                            free = max - used;
                            jvmRow = doc.createElement("Row");
                            // A pool with no maximum (max -1) shows "-" for both free and maximum.
                            if (max == -1) {
                                Util.addRowElement(doc, jvmRow, new String[]{name, type, "" + used, "-", "" + totalCommited, "-", "0", "0", "0", "0", "0", "0"});
                            } else {
                                Util.addRowElement(doc, jvmRow, new String[]{name, type, "" + used, "" + free, "" + totalCommited, "" + max, "0", "0", "0", "0", "0", "0"});
                            }
                            tabularNodeJvm.appendChild(jvmRow);
                        }
                    }

                }
            }
            Element tabularNodeThread = null;
            if ((Boolean) dcComponents.get("THREAD")) {

                // to get thread data
                tabularNodeThread = doc.createElement("TABULAR");
                tabularNodeThread.setAttribute("tableName", "Thread");
                Element threadColRow = doc.createElement("Row");
                Util.addRowElement(doc, threadColRow, columnNames_THREAD);
                tabularNodeThread.appendChild(threadColRow);
                rootNode.appendChild(tabularNodeThread);

                httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DThreadPool,*");
                httpResponse = urlDC.getResponse(httpRequest);
                code = httpResponse.getResponseCode();
                if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DThreadPool,* url");
                } else {
                    EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DThreadPool,*");
                    String tomcatThreadData = new String(httpResponse.getData());
                    if (tomcatThreadData.contains("Name:")) {
                        tomcatThreadData = tomcatThreadData.substring(tomcatThreadData.indexOf("Name:") - 1);
                        // Thread pool blocks are split on the full object-name prefix; only blocks
                        // with currentThreadsBusy become rows, named by their name attribute.
                        String[] threadPools = tomcatThreadData.split("\\nName: Catalina:type=ThreadPool");
                        String threadPool = "", attrs = "", connectorName = "", currentThreads = "", busyThreads = "", maxThreads = "";
                        for (int i = 1; i < threadPools.length; i++) {
                            JSONObject mbeanAttrs = null;
                            threadPool = threadPools[i];
                            attrs = threadPool.substring(threadPool.indexOf("\n"));
                            mbeanAttrs = getJsonString(attrs, "\\n", ":");
                            if (mbeanAttrs.has("currentThreadsBusy")) {
                                currentThreads = mbeanAttrs.getString("currentThreadCount");
                                busyThreads = mbeanAttrs.getString("currentThreadsBusy");
                                maxThreads = mbeanAttrs.getString("maxThreads");
                                connectorName = mbeanAttrs.getString("name");
                                Element threadRow = doc.createElement("Row");
                                Util.addRowElement(doc, threadRow, new String[]{connectorName, currentThreads, maxThreads, busyThreads, "0", "0"});
                                tabularNodeThread.appendChild(threadRow);
                            }
                        }
                    }

                }
            }

            // to get the request processor data 
            httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DGlobalRequestProcessor,*");
            // The request processor query runs regardless of flags and fills the same root
            // attributes as the XML path, summed over all processors.
            httpResponse = urlDC.getResponse(httpRequest);
            code = httpResponse.getResponseCode();
            if (code == 401 || code == 400 || code == 403 || code == 404 || code == 500) {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DGlobalRequestProcessor,* url");
            } else {
                Long totRequests = 0L;
                Long totResTime = 0L;
                Long totBytes = 0L;
                Long success = 0L;
                Long error = 0L;

                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectTomcatStatusDataViaJMXProxy() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DGlobalRequestProcessor,*");
                String tomcatRPData = new String(httpResponse.getData());
                if (tomcatRPData.contains("Name:")) {
                    tomcatRPData = tomcatRPData.substring(tomcatRPData.indexOf("Name:") - 1);
                    String[] requestProcessors = tomcatRPData.split("\\nName: Catalina:type=GlobalRequestProcessor");
                    String reqP = "", attrs = "";
                    for (int i = 1; i < requestProcessors.length; i++) {
                        JSONObject mbeanAttrs = null;
                        reqP = requestProcessors[i];
                        attrs = reqP.substring(reqP.indexOf("\n"));
                        mbeanAttrs = getJsonString(attrs, "\\n", ":");
                        totRequests = totRequests + Long.parseLong(mbeanAttrs.getString("requestCount"));
                        totResTime = totResTime + Long.parseLong(mbeanAttrs.getString("processingTime"));
                        totBytes = totBytes + Long.parseLong(mbeanAttrs.getString("bytesSent"));
                        error = error + Long.parseLong(mbeanAttrs.getString("errorCount"));
                        success = totRequests - error;
                    }
                    rootNode.setAttribute("Total_Processing_Time", String.valueOf(totResTime));
                    rootNode.setAttribute("Total_Bytes_Send", String.valueOf(totBytes));
                    rootNode.setAttribute("Total_Requests", String.valueOf(totRequests));
                    rootNode.setAttribute("Processing_Time", "0");
                    rootNode.setAttribute("Requests_Count", "0");
                    rootNode.setAttribute("Average_Processing_Time", "0");
                    rootNode.setAttribute("Average_Bytes_Per_Second", "0");
                    rootNode.setAttribute("Average_Requests_Per_Minute", "0");
                    rootNode.setAttribute("SuccessCount", String.valueOf(success));
                    rootNode.setAttribute("ErrorCount", String.valueOf(error));
                    rootNode.setAttribute("Successful_Requests", "0");
                    rootNode.setAttribute("Errors", "0");
                    rootNode.setAttribute("PercentageFailed", "0");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scrapes Tomcat version, JVM version and vendor, and OS name from the HTML status page, then
     * fills each value still empty from a jmxproxy query: serverInfo of Catalina:type=Server, the
     * MBeanServerDelegate implementation version and vendor, and the Name of the OperatingSystem
     * MBean. All four root attributes are written at the end, as "" when nothing was found.
     */
    private void collectServerInfo() 
    {
        StringReader charStream = null;
        BufferedReader br = null;
        int code = 200;
        try 
        {
            String tomcatVersion = "", jdk = "", vendor = "", hostOS = "";
            httpRequest.setUrlpath(managerUrl + "/status");
            httpResponse = urlDC.getResponse(httpRequest);
            charStream = new StringReader(new String(httpResponse.getData()));
            code = httpResponse.getResponseCode();
            if (code != 200) 
            {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectServerInfo() ::  TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "-Exception in reading the " + managerUrl + "/jmxproxy/status url");
            } 
            else {
                EUMLog.log("DEBUG", "TomcatEUMDataCollector() :: collectServerInfo() ::  TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy/status url");
                br = new BufferedReader(charStream);
                String s = br.readLine();
                while (s != null) 
                {
                    if (s.contains("OS Architecture")) 
                    {
                        // After the "OS Architecture" header line, one more line is read and, if
                        // it contains "Hostname", two further ones; then one more line is skipped
                        // before the four value cells.
                        if (br.readLine().contains("Hostname")) 
                        {
                            br.readLine();
                            br.readLine();
                        }
                        br.readLine();
                        int i = 0;
                        try 
                        {
                            while (i < 4) 
                            {
                                String cell = br.readLine();
                                // Each cell line loses the length of the opening markup plus one
                                // more character, then everything from "</small>", so a line of
                                // one leading character, the markup and "9.0</small></td>" gives
                                // "9.0". The cells are taken in order as Tomcat version, JVM
                                // version, JVM vendor and OS. A malformed cell is printed and the
                                // remaining cells are skipped, keeping those already read.
                                cell = cell.substring("<td class=\"row-center\"><small>".length() + 1);
                                int x = cell.indexOf("</small>");
                                cell = cell.substring(0, x);
                                if (i == 0) 
                                {
                                    tomcatVersion = cell;
                                } 
                                else if (i == 1) 
                                {
                                    jdk = cell;
                                } 
                                else if (i == 2) 
                                {
                                    vendor = cell;
                                } 
                                else 
                                {
                                    hostOS = cell;
                                }
                                i++;
                            }
                        } catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }
                    }
                    s = br.readLine();
                }
            }
            // A non-200 status page, or one without the header line, leaves the values empty, so
            // these fallbacks run.
            if (tomcatVersion != null && tomcatVersion.isEmpty()) 
            {
                try 
                {
                    httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer");
                    httpResponse = urlDC.getResponse(httpRequest);
                    code = httpResponse.getResponseCode();
                    if (code != 200) 
                    {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer");
                    } 
                    else 
                    {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=Catalina%3Atype%3DServer");
                        String respData = new String(httpResponse.getData());
                        tomcatVersion = getAttributeValue(respData, "serverInfo: ");
                    }
                } catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }

            if (jdk != null && jdk.isEmpty()) 
            {
                try 
                {
                    httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate");
                    httpResponse = urlDC.getResponse(httpRequest);
                    code = httpResponse.getResponseCode();
                    if (code != 200) {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate");
                    } else {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=JMImplementation%3Atype%3DMBeanServerDelegate");
                        String respData = new String(httpResponse.getData());
                        // The vendor is refreshed only together with the JVM version, when the JVM
                        // version is still empty.
                        jdk = getAttributeValue(respData, "ImplementationVersion: ");
                        vendor = getAttributeValue(respData, "ImplementationVendor: ");
                    }
                } catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
            if (hostOS != null && hostOS.isEmpty()) 
            {
                try 
                {
                    httpRequest.setUrlpath(managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem");
                    httpResponse = urlDC.getResponse(httpRequest);
                    code = httpResponse.getResponseCode();
                    if (code != 200) 
                    {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + "- Exception in reading the " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem");
                    } 
                    else {
                        EUMLog.log("INFO", "TomcatEUMDataCollector() :: collectServerInfo() :: TOMCAT " + version + " responseCode:" + code + ":" + httpResponse.getHttpMessage() + " for " + managerUrl + "/jmxproxy?qry=java.lang%3Atype%3DOperatingSystem");
                        String respData = new String(httpResponse.getData());
                        // Cutting from the object name skips the "Name: " that opens the MBean
                        // block, so getAttributeValue finds the Name attribute after it; without
                        // the object name, substring(-1) throws and the OS stays "".
                        respData = respData.substring(respData.indexOf("java.lang:type=OperatingSystem"));
                        hostOS = getAttributeValue(respData, "Name: ");
                    }
                } catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }

            rootNode.setAttribute("Tomcat_Version", tomcatVersion);
            rootNode.setAttribute("JVM_Version", jdk);
            rootNode.setAttribute("JVM_Vendor", vendor);
            rootNode.setAttribute("Host_OS", hostOS);
        } catch (Exception e) 
        {
            e.printStackTrace();
        } finally {
            try 
            {
                if (br != null) 
                {
                    br.close();
                }
                if (charStream != null) 
                {
                    charStream.close();
                }
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns "key<sep>value" entries into a JSONObject of string values. The text is split with
     * splitPattern as a regex, each entry is trimmed, and only entries that contain the separator
     * and none of "{", "[", "=" or a literal backslash-n are kept, split at the first separator:
     * "\nmaxThreads: 200\nname: http" gives {"maxThreads":"200","name":"http"}, and "url: a:b"
     * keeps "a:b" whole. Values keep only printable ASCII characters.
     */
    private JSONObject getJsonString(String text, String splitPattern, String keyValueSeparator) 
    {
        // Backslashes are doubled so they survive as JSON escapes; double quotes are not escaped,
        // so a quote left in a key or value breaks the text, which is why several callers strip
        // quotes first.
        text = text.replace("\\", "\\\\");
        String jsonString = "{";
        try 
        {
            String[] attrArr = text.split(splitPattern);
            for (String attribute : attrArr) 
            {
                attribute = attribute.trim();
                if (!attribute.isEmpty() && attribute.contains(keyValueSeparator) && !(attribute.contains("{") || attribute.contains("[") || attribute.contains("=") || attribute.indexOf("\\n") != -1)) {
                    String[] keyValue = attribute.split(keyValueSeparator, 2);
                    String value = keyValue[1].trim();
                    value = value.replaceAll("[^\\p{Print}]", "");
                    jsonString += "\"" + keyValue[0].trim() + "\":\"" + value + "\",";
                }
            }
            // Dropping the last character removes the trailing comma. With no entries the text is
            // "{", which becomes "}" and fails to parse, and JSONObject also rejects duplicate
            // keys; both cases, like any other failure, end in the catch and return an empty
            // object, so the caller gets no attributes from that block.
            jsonString = jsonString.substring(0, jsonString.length() - 1) + "}";
            return new JSONObject(jsonString);
        } catch (Exception e) 
        {
            e.printStackTrace();
            EUMLog.log("DEBUG", "TomcatEUMDataCollector :: getJsonString() :: Problem in constructing the json object due to " + e.getMessage() + " with the given string " + text + ",splitpattern " + splitPattern + ",keyValueSeparator " + keyValueSeparator + "#" + jsonString + "#");
        }
        return new JSONObject();
    }

    /**
     * Returns the text between attributeKey and the end of its line, without carriage returns:
     * "serverInfo: abc\r\n" gives "abc". It returns "" when the key is absent, or when no newline
     * follows it, since substring then throws and the catch keeps the empty value.
     */
    private String getAttributeValue(String response, String attributeKey) {
        String value = "";
        try {
            if (response.indexOf(attributeKey) != -1) {
                value = response.substring(response.indexOf(attributeKey) + attributeKey.length(), response.indexOf("\n", response.indexOf(attributeKey))).replace("\r", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Case-insensitive: only NON_HEAP gives "Non-heap"; anything else is "Heap", and a null type
     * throws.
     */
    private String getType(String type) {
        if (type.equalsIgnoreCase("NON_HEAP")) {
            return "Non-heap";
        }
        return "Heap";
    }

}
