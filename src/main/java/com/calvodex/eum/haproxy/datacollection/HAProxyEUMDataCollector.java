/*
 * Polls an HAProxy statistics page and turns it into one XML document. The root element carries
 * status attributes and scalar metrics, and its children are four tables of per-proxy rows. Both
 * entry points build a fresh document and call getConnection, which requests the status page and
 * then its ";csv" form and records availability, response time or an error key on the root. When
 * that succeeds, startDatacollection runs getScalarData (HTML scrape), getTableData (CSV rows),
 * the restart check and constructResponseXML in that order. Instance fields carry state between
 * the steps: config, webContent, pid and totalUptimeInSecs. Most failures are caught inside each
 * step and written as custom_dc_error_message and custom_dc_error_code attributes instead of being
 * thrown.
 */
package com.calvodex.eum.haproxy.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements DiscoveryInterface through Properties-based methods plus two Hashtable overloads that
 * forward to them; every call reuses and overwrites the same instance fields.
 */
public class HAProxyEUMDataCollector implements DiscoveryInterface
{
    

/**
 * The caller's properties object itself, stored by discover and startDatacollection; discover also
 * writes its authentication, error and responsecode results into this same object.
 */
private Properties returnProps = new Properties();
/**
 * Each entry is copied onto the root element as an attribute by constructResponseXML.
 */
private Map<String, Object> responseMap = new HashMap<String, Object>();
/**
 * Root "DC" element of the current document; every status flag, error key and scalar metric ends
 * up as one of its attributes.
 */
private Element rootNode;
private DocumentBuilder docBuilder;
private Document doc;
/**
 * Result map returned by startDatacollection, replaced at the start of each poll; it gets a
 * responsecode entry only for HTTP codes that fall to the common error message.
 */
private HashMap<String,String> haproxyMap = new HashMap<String, String>(); 
/**
 * Request settings read by URLDataCollector and getRestAPIResult; setProperties rewrites the
 * target URL in place before every request, and entries from earlier calls stay unless
 * overwritten.
 */
private Hashtable<String,Object> config = new Hashtable<String,Object>();
/**
 * Raw result of the last URLDataCollector call, read only for its responsecode and htmlresponse
 * strings.
 */
private HashMap<String,Object> hm = new HashMap<String,Object>();
/**
 * The four TABULAR elements are rebuilt by initTableElements on each poll, filled one row per CSV
 * record by the get...Data methods, and attached to the root only in constructResponseXML.
 */
Element frontendDetails ;
Element backendDetails ;
Element serverDetails;
Element listenerDetails ;
/**
 * Scheme, host and port prefix from APIDatacollectorUtil.getHostPortURL, set in getConnection and
 * reused by getScalarData for its own request.
 */
private String hostportURL = "";
/**
 * After a successful getConnection this holds the CSV body of the second request, which
 * getTableData later parses.
 */
private String webContent = "";
/**
 * Process id text scraped from the HTML page, reset to "-1" before each scrape and compared with
 * previousPID by the restart check.
 */
private String pid = "-1";
/**
 * Divisor that turns byte counters into whole kilobytes by integer division.
 */
private int bytesToKB = 1024;
/**
 * Uptime in seconds from parseUptime, or -1 when unknown; drives the restart window, the start
 * time and the backend and server downtime ratios.
 */
private float totalUptimeInSecs = -1;
/**
 * HTTP status of the latest request, 0 until one is parsed; getConnection picks its success or
 * error branch from it.
 */
private int responseCode = 0;

/**
 * Replaced by a new instance before every request in getConnection.
 */
URLDataCollector urlDC = new URLDataCollector();


/**
 * Properties extends Hashtable, so this cast succeeds only when the argument really is a
 * Properties; any other Hashtable throws ClassCastException before collection starts.
 */
public HashMap startDatacollection(Hashtable props) { return startDatacollection((Properties) props); }

/**
 * Same cast rule as the overload above; the Properties result is copied into a new HashMap for the
 * interface's return type.
 */
public HashMap discover(Hashtable props) { return new HashMap(discover((Properties) props)); }

/**
 * Reachability check only: builds a document and runs getConnection but scrapes no metrics, and
 * reports through the returned properties instead of the XML.
 */
public Properties discover(Properties props)
	{
	returnProps = props;

    try
      {
      // getConnection writes its error keys onto rootNode, so the document must exist before it
      // runs.
      createDocument();
      // false means getConnection has already written the reason onto rootNode.
      boolean conn = getConnection();
      if(conn ==false) {
	      returnProps.put("authentication", "failed");
	      // The message key is whichever one the failing branch in getConnection set; getAttribute
	      // gives an empty string when none was set.
	      returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
	      // props and returnProps are the same object here, so responsecode lands in the returned
	      // properties; it is 0 when no code could be read.
	      props.put("responsecode",String.valueOf(responseCode));
	      return returnProps;
      }
      // Reached only after both requests answered 200 and the second body began with the CSV
      // header.
      returnProps.put("authentication", "passed");
      
      }
    catch (Exception e)
      {
      // An exception here is also reported as failed authentication, with whatever error key
      // getConnection had written so far.
      EUMLog.log("HAProxyEUMDataCollector: discover(): Exception: " + e.getMessage()+ "\nURL = " + hostportURL +"/;csv");     
      e.printStackTrace();
      returnProps.put("authentication", "failed");
      returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
      
      }
    return returnProps;
    }

/**
 * Starts a new DOM document with a single "DC" root; both entry points call it, so attributes from
 * one poll are not carried into the next.
 */
private void createDocument()
    {
    try
      {
      // The DocumentBuilder from SecurityUtil is used only to create this empty document; nothing
      // is parsed with it.
      docBuilder = SecurityUtil.getDocumentBuilder();
      doc = docBuilder.newDocument();
      rootNode = doc.createElement("DC");
      doc.appendChild(rootNode);
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: createDocument(): Exception : " + e.getMessage() + " Hostport:"+ hostportURL + "doc: " + doc.toString() + "rootNode: " + rootNode.toString());
      e.printStackTrace();
      }
    }

/**
 * Makes up to two HTTP requests and returns true only when both answer 200 and the second body
 * starts with "# pxname,". Every failure path sets script_availability to 1 (or, for a non-CSV
 * body, script_health 1 and availability 0) plus a custom_dc_error_message key before returning
 * false. Success sets availability 0 and the elapsed milliseconds as script_responsetime, and
 * leaves the CSV text in the webContent field for getTableData.
 */
private boolean getConnection()
    {
    hostportURL = APIDatacollectorUtil.getHostPortURL(returnProps);
    String statusUri = returnProps.getProperty("haproxystatusurl");
    // Taken before the first request, so the reported response time spans both requests and the
    // setup between them.
    long currTime = System.currentTimeMillis();
    try
      {
      // A path such as "stats" becomes "/stats" so it joins the host and port prefix with a single
      // slash.
      if(statusUri == null || !statusUri.startsWith("/"))
        {
            statusUri = "/" + statusUri;
        }
      setProperties(hostportURL,statusUri);
      
      urlDC = new URLDataCollector();
      // URLDataCollector reads the settings just put into config; only its responsecode and
      // htmlresponse entries are used below.
      hm = urlDC.startDatacollection(config);
      try
        {
        // A missing or non-numeric responsecode is logged and leaves responseCode unchanged, so
        // the code checks further down decide the outcome.
        responseCode = Integer.parseInt((String) hm.get("responsecode"));
        }
      catch(Exception ex)
        {
          EUMLog.log("HAProxyEUMDataCollector: getConnection() URL = " + hostportURL + statusUri + " | Error :" + ex.getMessage() + "HashMap from URL DataCollector: " + hm.toString());
          ex.printStackTrace();
        }
      if(responseCode == 200)
        {
        webContent = "" + (String) hm.get("htmlresponse");
        if(webContent == null)
          {
            EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
            rootNode.setAttribute("script_health", "1");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apachespark.discovery.error200");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false;
          }
        else
          {
            // Reset so that a failed parse of the second response falls to the connectivity error
            // branch instead of reusing the first request's 200.
            responseCode = 0;
            // The second request asks for the same page with ";csv" appended, so "/stats" becomes
            // "/stats;csv".
            statusUri = statusUri + ";csv";
            // setProperties overwrites the "a" entry in config, so the CSV URL replaces the first
            // one for this request.
            setProperties(hostportURL,statusUri);
            
            urlDC = new URLDataCollector();
            hm = urlDC.startDatacollection(config);
            webContent = "" + (String) hm.get("htmlresponse");
            try
              {
              responseCode = Integer.parseInt((String) hm.get("responsecode"));
              }
            catch(Exception ex)
              {
                EUMLog.log("HAProxyEUMDataCollector: getConnection() URL = " + hostportURL + statusUri + " | Error :" + ex.getMessage() + "HashMap from URL DataCollector: " + hm.toString());
                ex.printStackTrace();
              }
            if(responseCode == 200)
              {
                // A 200 reply whose body does not start with the CSV header, such as an HTML login
                // or error page, is reported with the haproxy response error key and not parsed.
                if(! webContent.startsWith("# pxname,"))
                  {
                    EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
                    rootNode.setAttribute("script_health","1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.haproxy.response.error");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                  }
                else
                  {
                    // Everything fine, get the response and latency
                    long respTime = System.currentTimeMillis() - currTime;
                    // 0 marks the server as reachable in this attribute; the connection failure
                    // branches set 1.
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", "" + respTime);
                    return true;
                  }
              }
          }
        }
      // Reached when the first request did not return 200, or the first did and the second did
      // not; only a positive code gets a specific message.
      if(responseCode > 0)
        {
        // 401 gets its own authentication key and, unlike the codes handled below, is not added to
        // the result map.
        if(responseCode == 401)
          {
            EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.server.errorcode.401");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false;
          }
        else
          {
            // These codes get their own error message; any other code gets the common one
            if(Arrays.asList(400, 403, 404, 503, 615).contains(responseCode))
              {
                EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.haproxy.errorcode." + responseCode);
                rootNode.setAttribute("custom_dc_error_code", "error");
                
              }
            else
              {
                EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " | hm: " + hm.toString());
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.haproxy.common.http.errormsg");
                // Only codes outside the listed set record the raw code in the result map, e.g. a
                // 502 is stored as "502".
                haproxyMap.put("responsecode", String.valueOf(responseCode));
                rootNode.setAttribute("custom_dc_error_code", "error");
              }
            
            return false;
          }
        }
      // No usable code at all, for instance when the response carried none, is reported as a
      // connectivity error.
      EUMLog.log("HAProxyEUMDataCollector: getConnection(): Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
      rootNode.setAttribute("script_availability", "1");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
      rootNode.setAttribute("custom_dc_error_code", "error");
        return false;
      }
    catch (Exception ex)
      {
      // Any exception during setup or either request ends here with the authentication message key
      // and availability 1.
      EUMLog.log("HAProxyEUMDataCollector: getConnection(): Exception: " + ex.getMessage() + " Host: " + hostportURL + statusUri + " |  hm: " + hm.toString());
      ex.printStackTrace();
      rootNode.setAttribute("script_availability", "1");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.host.authentication.text2");
      rootNode.setAttribute("custom_dc_error_code", "error");
      return false;
      }
    }

/**
 * Full poll: a fresh result map and document, the connection check, then metric scraping only if
 * connected. Util.getReponseInMap is called with the document and haproxyMap on every path,
 * including after a failure, and that same map is returned.
 */
public HashMap startDatacollection(Properties props)
    {
    boolean connected = false;
    try
      {
      // A new map per poll, so a responsecode entry from an earlier poll does not carry over.
      haproxyMap = new HashMap<String, String>();
      createDocument();
      // Must be set before getConnection, which reads the host, status path, credentials and proxy
      // settings from it.
      returnProps = props;
      connected = getConnection();
      if(true == connected)
        {
        getPerformanceData();
        }
      }
    catch (Exception ex)
      {
      EUMLog.log("HAProxyEUMDataCollector: startDatacollection(): Host: " + hostportURL + "/;csv |  Exception: " + ex.getMessage());
      ex.printStackTrace();
      // connected tells whether the failure came after the server answered: availability 0 with a
      // response error key, or availability 1 with the exception text as the message.
      if(connected)
        {
          rootNode.setAttribute("script_availability", "0");
          rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
        }
      else
        {
          rootNode.setAttribute("script_availability", "1");
          rootNode.setAttribute("custom_dc_error_message", ex.getMessage());
        }
      rootNode.setAttribute("custom_dc_error_code", "error");
      }
      Util.getReponseInMap(doc,haproxyMap);
    return haproxyMap;
    }
  
  /**
   * Order matters: getScalarData sets pid and totalUptimeInSecs, which getTableData's downtime
   * ratios and the restart check read, and constructResponseXML must run last to attach the tables
   * getTableData filled.
   */
  private void getPerformanceData()
      {
    try
      {

      getScalarData();
      getTableData();
      checkAndUpdateHaproxyRestartTime();
      constructResponseXML();

      }
    catch (Exception ex)
      {
      EUMLog.log("HAProxyEUMDataCollector: getPerformanceData(): Exception: " + ex.getMessage() + " responseMap: " + responseMap.toString());
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      ex.printStackTrace();

      }
    }

  /**
   * Fetches the status page again as HTML and reads process-wide values from its text with
   * parseValue. Each value starts as an empty string, or -1 for utilization, and all are written
   * to the root at the end even when parsing stopped early, so the same attributes appear on every
   * run.
   */
  private void getScalarData()
      {
    String statusUri = returnProps.getProperty("haproxystatusurl");
    String currentConnections = "";
    String currentPipes = "";
    String runningTasks = "";
    String maxSocket = "";
    String maxConnection = "";
    String maxPipes = "";
    String maxFileDescriptors = "";
    String connectionRate = "";
    float utilizationPercent = -1;
    String version = "";
    String maxMemory = "";
    String toParse = "";
    // This local shadows the webContent field, so the HTML fetched here does not replace the CSV
    // that getTableData parses later.
    String webContent = "";
    String upTime = "";
    // Reset so a failed scrape reports unknown values instead of the previous poll's, which the
    // restart check and the downtime ratios would otherwise reuse.
    pid = "-1";
    totalUptimeInSecs = -1;
    try
      {
      if(statusUri == null || !statusUri.startsWith("/"))
        {
            statusUri = "/" + statusUri;
        }
      // Points config back at the plain status path without ";csv", since these values come from
      // the HTML page.
      setProperties(hostportURL,statusUri);
      webContent = APIDatacollectorUtil.getRestAPIResult(config);
      if(webContent != null && webContent.length() > 0)
        {
        org.jsoup.nodes.Document doc = Jsoup.parse(webContent, "UTF-8");
        try
          {
          // Version text comes from the first anchor inside the first h1; a missing element makes
          // Elements.get(0) throw IndexOutOfBoundsException, caught below so the other values are
          // still tried.
          toParse = doc.body().getElementsByTag("h1").get(0).getElementsByTag("a").get(0).html().toString();
          // Takes the text between "HAProxy version " and the first comma that follows it.
          version = parseValue(toParse, "HAProxy version ", ',', "String");
          }
        catch (Exception e)
          {
          EUMLog.log("HAProxyEUMDataCollector: getScalarData() || version || Exception: " + e.getMessage() + " toParse: " + toParse.toString());
          rootNode.setAttribute("script_availability", "0");
          rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
          rootNode.setAttribute("custom_dc_error_code", "error");
          e.printStackTrace();
          }
        try
          {
          // The first cell's paragraph holds the process info as HTML; "<br />" markers are
          // removed before the keys are searched. Any missing element in this chain skips every
          // value below, leaving them at their defaults.
          toParse = doc.body().getElementsByTag("table").get(0).getElementsByTag("tbody").get(0).getElementsByTag("tr").get(0).getElementsByTag("td").get(0).getElementsByTag("p").get(0).html().toString().replaceAll("<br />", "");
          // Each call finds its key and cuts at the next delimiter, e.g. "maxsock = </b> 4000;
          // ..." with ';' gives "4000"; a missing key or a non-number gives "-1".
          pid = parseValue(toParse, "pid = </b> ", ' ', "Integer");
          upTime = parseValue(toParse, "uptime = </b> ", '<', "String");
          // parseUptime turns the uptime text into seconds, or -1 when it finds no unit.
          totalUptimeInSecs = parseUptime(upTime);
          maxMemory = parseValue(toParse, "memmax = ", ';', "String");
          maxFileDescriptors = parseValue(toParse, "ulimit-n = ", '<', "Integer");
          maxSocket = parseValue(toParse, "maxsock = </b> ", ';', "Integer");
          maxConnection = parseValue(toParse, "maxconn = </b> ", ';', "Integer");
          maxPipes = parseValue(toParse, "maxpipes = </b> ", '<', "Integer");
          currentConnections = parseValue(toParse, "current conns = ", ';', "Integer");
          currentPipes = parseValue(toParse, "current pipes = ", '/', "Integer");
          connectionRate = parseValue(toParse, "conn rate = ", '/', "Integer");
          runningTasks = parseValue(toParse, "Running tasks: ", '/', "Integer");
          // A missing idle value comes back as "-1", which parses to -1 and skips the conversion
          // below; otherwise idle 85 gives utilization 15.
          utilizationPercent = Float.parseFloat(parseValue(toParse, "idle = ", ' ', "Float"));
          // Convert the idle percentage into utilization
          if(utilizationPercent >= 0)
            {
              utilizationPercent = 100 - utilizationPercent;
            }
          }
        catch (Exception e)
          {
          EUMLog.log("HAProxyEUMDataCollector: getScalarData() || Other Scalar Data || Exception: " + e.getMessage() + " toParse: " + toParse.toString());
          rootNode.setAttribute("script_availability", "0");
          rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
          rootNode.setAttribute("custom_dc_error_code", "error");
          e.printStackTrace();
          }
        }
      else
        {
        // An empty or null page still leaves availability 0, with a no-response key instead of a
        // connection error.
        EUMLog.log("HAProxyEUMDataCollector: getScalarData() No data returned for: " + hostportURL + statusUri + " | So setting error message alone");
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("custom_dc_error_message", "am.webclient.haproxy.noresponse.error");
        rootNode.setAttribute("custom_dc_error_code", "error");
        }
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getScalarData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/  | webContent= " + webContent);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
    // Written unconditionally: values never parsed go out as empty strings and an unknown
    // utilization as "-1.0".
    rootNode.setAttribute("currentConnections", currentConnections);
    rootNode.setAttribute("currentPipes", currentPipes);
    rootNode.setAttribute("runningTasks", runningTasks);
    rootNode.setAttribute("utilizationPercent", "" + utilizationPercent);
    rootNode.setAttribute("pid", pid);
    rootNode.setAttribute("maxSocket", maxSocket);
    rootNode.setAttribute("maxConnection", maxConnection);
    rootNode.setAttribute("maxPipes", maxPipes);
    rootNode.setAttribute("maxFileDescriptors", maxFileDescriptors);
    rootNode.setAttribute("connectionRate", connectionRate);
    rootNode.setAttribute("version", version);
    rootNode.setAttribute("maxMemory", maxMemory);

      }

  /**
   * Converts uptime text into seconds from four numbers, each ending at its unit letter: days
   * before 'd', hours after "d " up to 'h', minutes after 'h' up to 'm', seconds after 'm' up to
   * 's'. A unit not found counts as 0, and if none is found the result is -1. Example: "2d
   * 03h04m05s" gives ((2*24+3)*60+4)*60+5 = 183845.
   */
  private float parseUptime(String upTime)
      {
    Integer days = 0;
    Integer hrs = 0;
    Integer mins = 0;
    Integer secs = 0;
    Float totalSecs = -1f;
    String temp = "";
    boolean unitFound = false;
    try
      {
      // Parse days
      temp = parseValue(upTime, "", 'd', "Integer");
      // parseValue signals a miss with "-1", so that unit contributes 0 and does not count as
      // found.
      days = "-1".equals(temp) ? 0 : Integer.parseInt(temp);
      unitFound = unitFound || !"-1".equals(temp);

      // Parse hrs
      temp = parseValue(upTime, "d ", 'h', "Integer");
      hrs = "-1".equals(temp) ? 0 : Integer.parseInt(temp);
      unitFound = unitFound || !"-1".equals(temp);

      // Parse mins
      temp = parseValue(upTime, "h", 'm', "Integer");
      mins = "-1".equals(temp) ? 0 : Integer.parseInt(temp);
      unitFound = unitFound || !"-1".equals(temp);

      // Parse secs
      temp = parseValue(upTime, "m", 's', "Integer");
      secs = "-1".equals(temp) ? 0 : Integer.parseInt(temp);
      unitFound = unitFound || !"-1".equals(temp);
      // unitFound stays false only when all four reads missed, e.g. for the "-1" text passed on
      // from a failed uptime scrape, so the result is -1 instead of 0.
      if(!unitFound)
        {
        return -1;
        }

      // The minutes total is cast to float before the last multiply and add; whole seconds stay
      // exact up to 16777216 s, about 194 days, and are rounded above that.
      totalSecs = (float) (((days * 24) + hrs) * 60 + mins) * 60 + secs;
      return totalSecs;

      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: parseUptime(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv  | upTime= " + upTime);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      return -1;
      }
      }
  
  /**
   * Flags a restart when the uptime is shorter than one poll interval, and derives the server
   * start time as now minus uptime. The interval defaults to 5 minutes when pollintervalinmin is
   * missing or not numeric, because Integer.parseInt throws and the default is kept.
   */
  private void checkAndUpdateHaproxyRestartTime()
      { 
        int pollintervalInMin = 5; 
        String serverStartTime = "";
        long currentTimeInSecs = 0; 
      try
        {
          pollintervalInMin = Integer.parseInt(returnProps.getProperty("pollintervalinmin"));      
        }
      catch(Exception e)
        {
          EUMLog.log("HAProxyEUMDataCollector: checkAndUpdateHaproxyRestart(): NumberFormatException: " + e.getMessage() + " | pollintervalinmin: " + returnProps.getProperty("pollintervalinmin"));
          e.printStackTrace();
        }
      
      try
        {
          // Example: a 5-minute interval gives a 300-second window, so an uptime of 120 s counts
          // as recent; an unknown uptime of -1 also falls inside the window.
          if(totalUptimeInSecs < pollintervalInMin * 60)
            { 
              // Check if user configured to alert if haproxy restarted
              // Also send alert only if previous pid does not match current pid
              if("true".equalsIgnoreCase(returnProps.getProperty("alertOnRestart")) && !pid.equalsIgnoreCase(returnProps.getProperty("previousPID")))
                {
                  rootNode.setAttribute("script_health", "1");
                  rootNode.setAttribute("script_health_message", "am.webclient.haproxy.HAProxyisRestarted"); 
                  rootNode.setAttribute("custom_dc_error_message", "am.webclient.haproxy.HAProxyisRestarted");
                  rootNode.setAttribute("custom_dc_error_code", "error");
                }
              
            }
          currentTimeInSecs = System.currentTimeMillis() / 1000;
          // Example: now at 1000000 s and uptime 183845 s give a start 816155 s after the epoch,
          // rendered by Date.toString in the JVM's default time zone.
          serverStartTime = new Date((long)(currentTimeInSecs - totalUptimeInSecs) * 1000).toString();
          
        }
      catch(Exception e)
        {
          EUMLog.log("HAProxyEUMDataCollector: checkAndUpdateHaproxyRestart(): Exception: " + e.getMessage() + " | totalUptimeInSecs: " + totalUptimeInSecs + " | currentTimeInSecs=" + currentTimeInSecs);
          e.printStackTrace();
        }
      
      // Written even when the calculation failed, then as an empty string.
      rootNode.setAttribute("serverStartTime", serverStartTime);
            
    }
  
  /**
   * Converts the CSV held in the webContent field into JSON rows and routes each by its numeric
   * type field: 0 frontend, 1 backend, 2 server, 3 listener. Rows whose type is missing, empty,
   * non-numeric or any other number are skipped, so the tables can end up with only their header
   * rows.
   */
  private void getTableData()
      {
    JSONArray jsonArray = new JSONArray();
    try
      {

      if(initTableElements())
        {
        // Removes every "# " in the body, including the one before the header "# pxname,", so the
        // first column name reads pxname.
        webContent = webContent.replace("# ", "");
        jsonArray = APIDatacollectorUtil.CSVtoJSON(webContent, 1);
        // An empty array adds no rows and leaves each table with only its header row.
        for (int i = 0; i < jsonArray.length(); i++)
          {
          JSONObject jsonObj = jsonArray.getJSONObject(i);
          int type = -1;
          if(jsonObj.has("type") && !"".equals(jsonObj.getString("type")))
            {
            try
              {
              // The value is cast to String; a non-String type value throws ClassCastException,
              // which the outer catch reports as a response error, and the remaining rows are not
              // processed.
              type = Integer.parseInt((String) jsonObj.get("type"));
              }
            catch(NumberFormatException e)
              {
              EUMLog.log("HAProxyEUMDataCollector: getTableData(): NumberFormatException: " + e.getMessage() + " | jsonObj: " + jsonObj.toString());
              e.printStackTrace();
              }
            if(type == 0)
              {
              getFrontEndData(jsonObj);
              }
            else if(type == 1)
              {
              getBackEndData(jsonObj);
              }
            else if(type == 2)
              {
              getServerData(jsonObj);
              }
            else if(type == 3)
              {
              getListenerData(jsonObj);
              }
            }
          }
        }

      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getTableData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv  | webContent= " + webContent);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
      }

  /**
   * Creates the four TABULAR elements, each with a first Row of column names. Each data row added
   * later has the same number of cells in the same order: 21 for listeners, 47 for frontends, 61
   * for backends and 65 for servers. Adding a column means changing the name array and the
   * matching get...Data method together.
   */
  private boolean initTableElements()
      {
    try
      {
      String[] listenerAttributes = new String[] {"serviceName", "status", "address", "mode", "currentSessions", "maxSessions", "sessionUsedPercent", "bytesInRate", "bytesOutRate", "deniedRequestsRate", "deniedResponsesRate", "errorRequestsRate", "reqDeniedbyConnectionRate", "reqDeniedbySessionRate", "bytesIn", "bytesOut", "deniedRequests", "deniedResponses",
          "errorRequests", "reqDeniedbyConnection", "reqDeniedbySession"};
      
      // Built first here but attached last to the root by constructResponseXML.
      listenerDetails = doc.createElement("TABULAR");
      listenerDetails.setAttribute("tableName", "listenerDetails");
      Element appRow = doc.createElement("Row");
      for(int i = 0; i < listenerAttributes.length; i++)
        {
        Util.addRowElement(doc, appRow, listenerAttributes[i]);
        }
      listenerDetails.appendChild(appRow);

      String[] frontendAttributes = {"serviceName", "status", "mode", "sessionRate", "maxSessionRate", "currentSessions", "maxSessions", "sessionUsedPercent", "bytesInRate", "bytesOutRate", "deniedRequestsRate", "deniedResponsesRate", "errorRequestsRate", "httpResp1xxCountRate", "httpResp2xxCountRate", "httpResp3xxCountRate",
          "httpResp4xxCountRate", "httpResp5xxCountRate", "httpOtherRespCountRate", "requestRate", "maxRequestRate", "totalRequestsRate", "bytesInCompressorRate", "bytesOutCompressorRate", "bytesBypassCompressorRate", "responsesCompressedRate", "connectionRate", "reqDeniedbyConnectionRate",
          "reqDeniedbySessionRate", "bytesIn", "bytesOut", "deniedRequests", "deniedResponses", "errorRequests", "httpResp1xxCount", "httpResp2xxCount", "httpResp3xxCount", "httpResp4xxCount", "httpResp5xxCount", "httpOtherRespCount", "totalRequests", "bytesInCompressor",
          "bytesOutCompressor", "bytesBypassCompressor", "responsesCompressed", "reqDeniedbyConnection", "reqDeniedbySession"};
      frontendDetails = doc.createElement("TABULAR");
      frontendDetails.setAttribute("tableName", "frontendDetails");
      appRow = doc.createElement("Row");
      for(int i = 0; i < frontendAttributes.length; i++)
        {
        Util.addRowElement(doc, appRow, frontendAttributes[i]);
        }
      frontendDetails.appendChild(appRow);

      String[] backendAttributes = {"serviceName", "status", "mode", "currentQueue", "maxQueue", "queueUsedPercent", "sessionRate", "maxSessionRate", "currentSessions", "maxSessions", "sessionUsedPercent", "serverSelectedCountRate", "timeSinceLastSession", "bytesInRate",
          "bytesOutRate", "deniedRequestsRate", "deniedResponsesRate", "connectionErrorsRate", "responseErrorsRate", "connectionRetryCountRate", "reqRedispatchCountRate", "totalWeight", "activeServerCount", "backupServerCount", "totalDowntime", "downtimePercentage",
          "httpResp1xxCountRate", "httpResp2xxCountRate", "httpResp3xxCountRate", "httpResp4xxCountRate", "httpResp5xxCountRate", "httpOtherRespCountRate", "clientAbortsRate", "serverAbortsRate", "bytesInCompressorRate", "bytesOutCompressorRate", "bytesBypassCompressorRate",
          "responsesCompressedRate", "avgSessionTime", "avgRespTime", "serverSelectedCount", "bytesIn", "bytesOut", "deniedRequests", "deniedResponses", "connectionErrors", "responseErrors", "connectionRetryCount", "reqRedispatchCount", "httpResp1xxCount",
          "httpResp2xxCount", "httpResp3xxCount", "httpResp4xxCount", "httpResp5xxCount", "httpOtherRespCount", "clientAborts", "serverAborts", "bytesInCompressor", "bytesOutCompressor", "bytesBypassCompressor", "responsesCompressed"};
      backendDetails = doc.createElement("TABULAR");
      backendDetails.setAttribute("tableName", "backendDetails");
      appRow = doc.createElement("Row");
      for(int i = 0; i < backendAttributes.length; i++)
        {
        Util.addRowElement(doc, appRow, backendAttributes[i]);
        }
      backendDetails.appendChild(appRow);

      String[] serverAttributes = {"serviceName", "status", "activeServerStatus", "backupServerStatus", "lastCheckContent", "checkDescription", "lastAgentContent", "agentDescription", "address", "mode", "currentQueue", "maxQueue", "queueUsedPercent", "sessionRate", "maxSessionRate",
          "currentSessions", "maxSessions", "sessionUsedPercent", "serverSelectedCountRate", "timeSinceLastSession", "bytesInRate", "bytesOutRate", "deniedResponsesRate", "connectionErrorsRate", "responseErrorsRate", "connectionRetryCountRate", "reqRedispatchCountRate",
          "totalWeight", "failedCheckCountRate", "totalDowntime", "downtimePercentage", "throttlePercentage", "checkCode", "checkDuration", "httpResp1xxCountRate", "httpResp2xxCountRate", "httpResp3xxCountRate", "httpResp4xxCountRate", "httpResp5xxCountRate",
          "httpOtherRespCountRate", "failedHealthChecksRate", "clientAbortsRate", "serverAbortsRate", "agentCode", "agentDuration", "avgSessionTime", "avgRespTime", "serverSelectedCount", "bytesIn", "bytesOut", "deniedResponses", "connectionErrors", "responseErrors",
          "connectionRetryCount", "reqRedispatchCount", "failedCheckCount", "httpResp1xxCount", "httpResp2xxCount", "httpResp3xxCount", "httpResp4xxCount", "httpResp5xxCount", "httpOtherRespCount", "failedHealthChecks", "clientAborts", "serverAborts"};
      serverDetails = doc.createElement("TABULAR");
      serverDetails.setAttribute("tableName", "serverDetails");
      appRow = doc.createElement("Row");
      for(int i = 0; i < serverAttributes.length; i++)
        {
        Util.addRowElement(doc, appRow, serverAttributes[i]);
        }
      serverDetails.appendChild(appRow);
      // true lets getTableData go on to parse rows; on false, after the error attributes are set,
      // the CSV is skipped entirely.
      return true;
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: initTableElements(): Exception: " + e.getMessage());
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      return false;
      }
    }

  /**
   * Builds one listener row from a type 3 CSV record with 21 cells in header order; a failure
   * before the final append drops only this row and marks the response as erroneous.
   */
  private void getListenerData(JSONObject jsonObj)
      {
    Element appRow = doc.createElement("Row");
    try
      {
      // Names are shown as "svname (pxname)", e.g. "web1 (app)", so rows from different proxies
      // with the same server name stay distinct.
      String svname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "svname");
      String pxname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "pxname");
      svname = svname + " (" + pxname + ")";
      Util.addRowElement(doc, appRow, svname);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "status"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "addr"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "mode"));
      int curSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "scur");
      int maxSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "smax");
      float sessUsed = 0;
      // Usage is a fraction, not a percent: 25 current of 100 max gives 0.25, and a max of 0
      // leaves 0 instead of dividing by zero.
      if(maxSess > 0)
        {
        sessUsed = (float) curSess / maxSess;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curSess));
      Util.addRowElement(doc, appRow, Integer.toString(maxSess));
      Util.addRowElement(doc, appRow, Float.toString(sessUsed));
      int bin = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bin");
      int bout = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bout");
      // Integer division truncates: 5000 bytes becomes 4 KB; zero and negative values are kept as
      // they are.
      if(bin > 0)
        {
        bin = bin / bytesToKB;
        }
      if(bout > 0)
        {
        bout = bout / bytesToKB;
        }
      Util.addRowElement(doc, appRow, Integer.toString(bin));
      Util.addRowElement(doc, appRow, Integer.toString(bout));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dreq"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "ereq"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dcon"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dses"));
      // Seven empty cells pad the row to the 21 header columns.
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      listenerDetails.appendChild(appRow);
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getListenerData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv" + " | jsonObj= " + jsonObj);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
      }

  /**
   * Builds one frontend row from a type 0 CSV record: 29 filled cells followed by 18 empty ones,
   * 47 in all to match the frontend header.
   */
  private void getFrontEndData(JSONObject jsonObj)
      {
    Element appRow = doc.createElement("Row");
    try
      {
      String svname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "svname");
      String pxname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "pxname");
      svname = svname + " (" + pxname + ")";
      Util.addRowElement(doc, appRow, svname);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "status"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "mode"));
      // rate and rate_max fill the sessionRate and maxSessionRate columns.
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate_max"));
      int curSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "scur");
      int maxSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "smax");
      float sessUsed = 0;
      if(maxSess > 0)
        {
        sessUsed = (float) curSess / maxSess;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curSess));
      Util.addRowElement(doc, appRow, Integer.toString(maxSess));
      Util.addRowElement(doc, appRow, Float.toString(sessUsed));
      int bin = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bin");
      int bout = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bout");
      if(bin > 0)
        {
        bin = bin / bytesToKB;
        }
      if(bout > 0)
        {
        bout = bout / bytesToKB;
        }
      Util.addRowElement(doc, appRow, Integer.toString(bin));
      Util.addRowElement(doc, appRow, Integer.toString(bout));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dreq"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "ereq"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_1xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_2xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_3xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_4xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_5xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_other"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "req_rate"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "req_rate_max"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "req_tot"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_in"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_out"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_byp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_rsp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "conn_rate"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dcon"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dses"));
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      // Appended only after every cell was added, so an exception above leaves no partial row in
      // the table.
      frontendDetails.appendChild(appRow);
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getFrontEndData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv" + " | jsonObj= " + jsonObj);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
      }

  /**
   * Builds one backend row from a type 1 CSV record: 40 filled cells followed by 21 empty ones, 61
   * in all to match the backend header.
   */
  private void getBackEndData(JSONObject jsonObj)
      {
    Element appRow = doc.createElement("Row");
    try
      {
      String svname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "svname");
      String pxname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "pxname");
      svname = svname + " (" + pxname + ")";
      Util.addRowElement(doc, appRow, svname);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "status"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "mode"));
      // Queue usage follows the same fraction rule as sessions: 3 current of 12 max gives 0.25,
      // and a max of 0 gives 0.
      int curQue = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qcur");
      int maxQue = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qmax");
      float queUsed = 0;
      if(maxQue > 0)
        {
        queUsed = (float) curQue / maxQue;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curQue));
      Util.addRowElement(doc, appRow, Integer.toString(maxQue));
      Util.addRowElement(doc, appRow, Float.toString(queUsed));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate_max"));
      int curSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "scur");
      int maxSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "smax");
      float sessUsed = 0;
      if(maxSess > 0)
        {
        sessUsed = (float) curSess / maxSess;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curSess));
      Util.addRowElement(doc, appRow, Integer.toString(maxSess));
      Util.addRowElement(doc, appRow, Float.toString(sessUsed));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "lbtot"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "lastsess"));
      int bin = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bin");
      int bout = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bout");
      if(bin > 0)
        {
        bin = bin / bytesToKB;
        }
      if(bout > 0)
        {
        bout = bout / bytesToKB;
        }
      Util.addRowElement(doc, appRow, Integer.toString(bin));
      Util.addRowElement(doc, appRow, Integer.toString(bout));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dreq"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "econ"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "eresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "wretr"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "wredis"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "weight"));
      // act and bck fill the activeServerCount and backupServerCount columns as raw text.
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "act"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "bck"));
      int downtime = APIDatacollectorUtil.getIntfromJSON(jsonObj, "downtime");
      Util.addRowElement(doc, appRow, Integer.toString(downtime));
      // Ratio of downtime to totalUptimeInSecs, e.g. 30 over 3000 gives 0.01; an unknown or zero
      // uptime writes "-1" instead of dividing.
      if(totalUptimeInSecs <= 0)
        {
        Util.addRowElement(doc, appRow, "-1");
        }
      else
        {
        Util.addRowElement(doc, appRow, Float.toString(downtime / totalUptimeInSecs));
        }
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_1xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_2xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_3xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_4xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_5xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_other"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "cli_abrt"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "srv_abrt"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_in"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_out"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_byp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "comp_rsp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "ttime"));
      // Sum of qtime, ctime and rtime, each defaulting to 0 when absent, e.g. 2 + 5 + 40 gives 47,
      // written under avgRespTime.
      int avgRespTime = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qtime", 0) + APIDatacollectorUtil.getIntfromJSON(jsonObj, "ctime", 0) + APIDatacollectorUtil.getIntfromJSON(jsonObj, "rtime", 0);
      Util.addRowElement(doc, appRow, Integer.toString(avgRespTime));
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      backendDetails.appendChild(appRow);
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getBackEndData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv" + " | jsonObj= " + jsonObj);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
      }

  /**
   * Builds one server row from a type 2 CSV record: 47 filled cells followed by 18 empty ones, 65
   * in all to match the server header.
   */
  private void getServerData(JSONObject jsonObj)
      {
    Element appRow = doc.createElement("Row");
    try
      {
      String svname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "svname");
      String pxname = APIDatacollectorUtil.getStringfromJSON(jsonObj, "pxname");
      svname = svname + " (" + pxname + ")";
      Util.addRowElement(doc, appRow, svname);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "status"));
      int serverStatus = -1;
      serverStatus = APIDatacollectorUtil.getIntfromJSON(jsonObj, "act");
      // Only an exact 1 shows YES; 0, any other number or an unreadable value shows NO.
      if(serverStatus == 1)
        {
        Util.addRowElement(doc, appRow, "YES");
        }
      else
        {
        Util.addRowElement(doc, appRow, "NO");
        }
      serverStatus = -1;
      serverStatus = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bck");
      if(serverStatus == 1)
        {
        Util.addRowElement(doc, appRow, "YES");
        }
      else
        {
        Util.addRowElement(doc, appRow, "NO");
        }
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "last_chk"));
      // Check and agent results are joined as "status - description", e.g. "OK" and "up" give "OK
      // - up"; empty parts still keep the separator.
      String status = APIDatacollectorUtil.getStringfromJSON(jsonObj, "check_status");
      String desc = APIDatacollectorUtil.getStringfromJSON(jsonObj, "check_desc");
      status = status + " - " + desc;
      Util.addRowElement(doc, appRow, status);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "last_agt"));
      status = APIDatacollectorUtil.getStringfromJSON(jsonObj, "agent_status");
      desc = APIDatacollectorUtil.getStringfromJSON(jsonObj, "agent_desc");
      status = status + " - " + desc;
      Util.addRowElement(doc, appRow, status);
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "addr"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "mode"));
      int curQue = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qcur");
      int maxQue = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qmax");
      float queUsed = 0;
      if(maxQue > 0)
        {
        queUsed = (float) curQue / maxQue;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curQue));
      Util.addRowElement(doc, appRow, Integer.toString(maxQue));
      Util.addRowElement(doc, appRow, Float.toString(queUsed));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "rate_max"));
      int curSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "scur");
      int maxSess = APIDatacollectorUtil.getIntfromJSON(jsonObj, "smax");
      float sessUsed = 0;
      if(maxSess > 0)
        {
        sessUsed = (float) curSess / maxSess;
        }
      Util.addRowElement(doc, appRow, Integer.toString(curSess));
      Util.addRowElement(doc, appRow, Integer.toString(maxSess));
      Util.addRowElement(doc, appRow, Float.toString(sessUsed));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "lbtot"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "lastsess"));
      int bin = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bin");
      int bout = APIDatacollectorUtil.getIntfromJSON(jsonObj, "bout");
      if(bin > 0)
        {
        bin = bin / bytesToKB;
        }
      if(bout > 0)
        {
        bout = bout / bytesToKB;
        }
      Util.addRowElement(doc, appRow, Integer.toString(bin));
      Util.addRowElement(doc, appRow, Integer.toString(bout));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "dresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "econ"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "eresp"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "wretr"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "wredis"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "weight"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "chkfail"));
      int downtime = APIDatacollectorUtil.getIntfromJSON(jsonObj, "downtime");
      Util.addRowElement(doc, appRow, Integer.toString(downtime));
      // Same downtime ratio rule as in getBackEndData, written under downtimePercentage.
      if(totalUptimeInSecs <= 0)
        {
        Util.addRowElement(doc, appRow, "-1");
        }
      else
        {
        Util.addRowElement(doc, appRow, Float.toString(downtime / totalUptimeInSecs));
        }
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "throttle"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "check_code"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "check_duration"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_1xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_2xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_3xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_4xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_5xx"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hrsp_other"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "hanafail"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "cli_abrt"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "srv_abrt"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "agent_code"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "agent_duration"));
      Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(jsonObj, "ttime"));
      int avgRespTime = APIDatacollectorUtil.getIntfromJSON(jsonObj, "qtime", 0) + APIDatacollectorUtil.getIntfromJSON(jsonObj, "ctime", 0) + APIDatacollectorUtil.getIntfromJSON(jsonObj, "rtime", 0);
      Util.addRowElement(doc, appRow, Integer.toString(avgRespTime));
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      Util.addRowElement(doc, appRow, "");
      serverDetails.appendChild(appRow);
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: getServerData(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/;csv" + " | jsonObj= " + jsonObj);
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      e.printStackTrace();
      }
      }

  /**
   * Copies each responseMap entry onto the root as an attribute, with a null value written as an
   * empty string, then attaches the four tables in the order frontend, backend, server, listener.
   */
  private void constructResponseXML()
      {

    try
      {
      Iterator it = responseMap.entrySet().iterator();
      while (it.hasNext())
        {
        Map.Entry pair = (Map.Entry) it.next();
        rootNode.setAttribute("" + pair.getKey(), pair.getValue() != null ? ("" + pair.getValue()) : ("" + ""));
        }
      rootNode.appendChild(frontendDetails);
      rootNode.appendChild(backendDetails);
      rootNode.appendChild(serverDetails);
      rootNode.appendChild(listenerDetails);
      }
    catch (Exception ex)
      {
      EUMLog.log("HAProxyEUMDataCollector: constructResponseXML(): Exception: " + ex.getMessage()+ " | URL: " + hostportURL + " rootNode: " + rootNode.toString());
      rootNode.setAttribute("script_availability", "0");
      rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.es.responseError");
      rootNode.setAttribute("custom_dc_error_code", "error");
      ex.printStackTrace();
      }
      }

  /**
   * Points the shared config at hosturl + restApiURL and fills the connection, credential and
   * proxy settings for the next request. config is a Hashtable, which rejects null values, so a
   * set UserName with no Password, or proxy use with a missing proxy property, throws
   * NullPointerException to the caller's catch.
   */
  private void setProperties(String hosturl, String restApiURL)
      {
    String asURI = hosturl + restApiURL;
    config.put("mt", "URL");
    config.put("mn", "ha");
    config.put("a", asURI);
    config.put("hn", "haHeader");
    config.put("hv", "haValue");
    config.put("webContent", "yes");
    config.put("returnRespStr", "true");
    config.put("encodeQueryParams","false");

    // Credentials are added only when UserName is present and non-empty.
    if((((String) returnProps.get("UserName")) != null) && (!"".equals(((String) returnProps.get("UserName")))))
      {
      config.put("un", ((String) returnProps.get("UserName")));
      config.put("ps", ((String) returnProps.get("Password")));
      }
    // Boolean.parseBoolean treats null or anything other than "true" in any letter case as false.
    boolean isProxyRequired = Boolean.parseBoolean((String) returnProps.get("isProxyRequired"));
    if(isProxyRequired)
      {
      config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
      config.put("proxyHost", returnProps.getProperty("proxyHost"));
      config.put("proxyPort", returnProps.getProperty("proxyPort"));
      config.put("proxyUsername", returnProps.getProperty("proxyUsername"));
      config.put("proxyPassword", returnProps.getProperty("proxyPassword"));
      }
    config.put("clientversion", 5);
    // Overwrites the "mt" value put at the top of this method, so requests see "HAProxy".
    config.put("mt", "HAProxy");
      }

  /**
   * Returns the text between the first occurrence of key and the next delimiter, or "-1" when the
   * key is absent, no delimiter follows, the value is empty, or it fails the Integer or Float
   * check. "String" or any other returntype skips the check. The value is not trimmed, so a key
   * must include the space before its value for an Integer check to pass.
   */
  private static String parseValue(String toParse, String key, char delimiter, String returntype)
      {
    String temp = "";
    try
      {
      // contains is true for an empty key, which then matches at index 0 and leaves the whole
      // text.
      if(toParse.contains(key))
        {
        toParse = toParse.substring(toParse.indexOf(key) + key.length());
        // With no delimiter after the key, indexOf returns -1 and substring(0, -1) throws; the
        // catch leaves temp empty, which becomes "-1" below.
        temp = toParse.substring(0, toParse.indexOf(delimiter));
        }
      }
    catch (Exception e)
      {
      EUMLog.log("HAProxyEUMDataCollector: parseValue() toParse=" + toParse + " | key=" + key + " | delimiter=" + delimiter + " | returntype= " + returntype + " | Exception :" + e.getMessage());
      e.printStackTrace();
      }
    if(temp == null || "".equals(temp))
      {
      return "-1";
      }
    if("Integer".equalsIgnoreCase(returntype))
      {
      try
        {
        // Parsed only to validate; the original text is what gets returned, e.g. "03" and not "3".
        Integer.parseInt(temp);
        }
      catch (Exception e)
        {
        EUMLog.log("HAProxyEUMDataCollector: parseValue() toParse=" + toParse + " | key=" + key + " | delimiter=" + delimiter + " | returntype= " + returntype + " | temp= " + temp + " | Exception :" + e.getMessage());
        e.printStackTrace();
        return "-1";
        }
      }
    else if("Float".equalsIgnoreCase(returntype))
      {
      try
        {
        Float.parseFloat(temp);
        }
      catch (Exception e)
        {
        EUMLog.log("HAProxyEUMDataCollector: parseValue() toParse=" + toParse + " | key=" + key + " | delimiter=" + delimiter + " | returntype= " + returntype + " | temp= " + temp + " | Exception :" + e.getMessage());
        e.printStackTrace();
        return "-1";
        }
      }
    // Callers receive the raw substring and parse it again themselves where they need a number.
    return "" + temp;
      }

  }
