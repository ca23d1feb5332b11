/*
 * Checks and collects the status of an Apache Spark Master over HTTP, building a DOM document
 * whose root "DC" element carries scalar metrics and error flags as attributes and three TABULAR
 * child tables. Both discover and startDatacollection first call createDocument and then
 * getConnection, which fetches <host>/json, times the call and turns any failure into error
 * attributes on the root. On success, startDatacollection runs getPerformanceData: worker and
 * application tables come from the saved /json body, then /metrics/master/json supplies JVM
 * gauges, counters, histograms and memory pools, and constructResponseXML copies responseMap onto
 * the root and appends the tables. Each fetch depends on setProperties having just rebuilt the
 * shared config table, and the steps share doc, rootNode, webContent, hostportURL and responseMap
 * through instance fields. getWorkerNodes lists the alive workers of the Master last reached by
 * getConnection.
 */
package com.calvodex.eum.apachespark.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All per-run state lives in instance fields that are never cleared between calls, so entries put
 * into responseMap, sparkMap and config by one call on an instance are still there for the next
 * call on the same instance.
 */
public class ApacheSparkMasterEUMDatacollector implements DiscoveryInterface {

    /**
     * The cast only succeeds when the Hashtable passed in is really a Properties instance; any
     * other Hashtable throws ClassCastException here, unlike discover(Hashtable), which copies its
     * entries into new Properties.
     */
    public HashMap startDatacollection(Hashtable props) {
        return startDatacollection((Properties) props);
    }

    /**
     * discover replaces this with the caller's own Properties object, so its results are written
     * into that object next to the input keys.
     */
    Properties returnProps = new Properties();
    /**
     * Collects scalar metrics under fixed keys; constructResponseXML turns each entry into an
     * attribute of rootNode.
     */
    private Map<String, Object> responseMap = new HashMap<>();
    /**
     * The "DC" root created by createDocument; getConnection and every collecting step record
     * availability, health and error keys on it, and discover reads custom_dc_error_message back
     * from it.
     */
    private Element rootNode;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * Clone of the caller's properties, so the blank UserName and Password that setProperties may
     * add never reach the caller's map.
     */
    private Properties property;
    /**
     * Starts at 0 and is set only when the "responsecode" entry of a fetch parses as an int; 200
     * is the only value treated as success.
     */
    private int responseCode = 0;
    /**
     * Result map of startDatacollection; Util.getReponseInMap receives it with the document, and
     * getConnection also puts "responsecode" into it for unlisted HTTP error codes.
     */
    private HashMap<String, String> sparkMap = new HashMap<>();
    /**
     * Request settings rebuilt by setProperties before each fetch and handed to URLDataCollector
     * or APIDatacollectorUtil.getRestAPIResult.
     */
    private Hashtable<String, Object> config = new Hashtable<>();
    /**
     * Raw result of the /json fetch; getConnection reads its "responsecode" and "htmlresponse"
     * entries.
     */
    private HashMap<String, Object> urlResponse = new HashMap<>();
    /**
     * Set by getWorkerDetails, getAppDetails and getMemoryPools respectively, and appended to the
     * root in that order by constructResponseXML.
     */
    Element workerDetails;
    Element appDetails;
    Element memoryPools;
    /**
     * Base URL from APIDatacollectorUtil.getHostPortURL; it stays "" until getConnection runs, and
     * the REST paths are appended to it.
     */
    private String hostportURL = "";
    private JSONObject jsonObj = null;
    /**
     * Holds the /json body after a successful getConnection, then getPerformanceData replaces it
     * with the /metrics/master/json body.
     */
    private String webContent = "";
    URLDataCollector urlDC = new URLDataCollector();

    /** The agent's discovery entry: the configuration as Properties, the result as a map. */
    public HashMap discover(Hashtable config) {
        Properties discoveryProperties = new Properties();
        // putAll copies the Hashtable entries so the Properties overload can work on a real
        // Properties object without the cast used in startDatacollection.
        discoveryProperties.putAll(config);
        // discover(Properties) returns the same Properties it was given, so this copies the input
        // keys plus the result keys into a new HashMap.
        return new HashMap(discover(discoveryProperties));
    }

    /**
     * Checks the connection to the Apache Spark Master and reports the result.
     */
    public Properties discover(Properties props) {
        // From here on the caller's object is both input and output: authentication, error and
        // responsecode are added to it.
        returnProps = props;
        try {
            // Must come before getConnection, which writes its error attributes to the rootNode
            // created here.
            createDocument();
            boolean conn = getConnection(returnProps);
            if (!conn) {
                returnProps.put("authentication", "failed");
                // The message key is the one getConnection set on the root for the failure case it
                // hit, for example the 401 key.
                returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
                // Reports the last parsed HTTP status, such as "404", or "0" when no code was ever
                // parsed.
                returnProps.put("responsecode", String.valueOf(responseCode));
                return returnProps;
            } else {
                returnProps.put("authentication", "passed");
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: discover(): Exception: " + e.getMessage() + "\nURL = " + hostportURL + "/json");
            e.printStackTrace();
            // Reached only when an exception escapes getConnection, for example from
            // getHostPortURL or setProperties, which run outside getConnection's own try block.
            returnProps.put("authentication", "failed");
            returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));
            returnProps.put("responsecode", String.valueOf(responseCode));

        }
        return returnProps;
    }

    /**
     * This method will be used to create the Document and its root node.
     */
    private void createDocument() {

        try {
            // A new document per call discards the root and tables of any earlier run on this
            // instance.
            docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            // Every attribute and TABULAR table of the result hangs off this single root element.
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: createDocument(): Exception : "
                    + e.getMessage() + " Hostport:" + hostportURL + "doc: " + doc.toString() + "rootNode: " + rootNode.toString());
            e.printStackTrace();
        } 
    }

    /**
     * This is to get connected to the particular URL and get response for the
     * monitor.
     */
    private boolean getConnection(Properties props) {

        // Working on a copy keeps the defaults that setProperties writes out of the caller's
        // Properties.
        property = (Properties) props.clone();
        hostportURL = APIDatacollectorUtil.getHostPortURL(props);
        /*
         * The master status JSON fetched here is also used for the worker and app details.
         */
        setProperties(hostportURL, "/json");
        // The measured time covers the HTTP fetch and the JSON check below, and is kept only on
        // the success path.
        long currTime = System.currentTimeMillis();
        try {
            urlDC = new URLDataCollector();
            // A new URLDataCollector per connection, fed the config just built for the /json path.
            urlResponse = urlDC.startDatacollection(config);
            try {
                // The code must be a String; a missing, non-numeric or non-String entry is logged
                // here and responseCode keeps its earlier value, which then decides the branch
                // below.
                responseCode = Integer.parseInt((String) urlResponse.get("responsecode"));
            } catch (Exception ex) {
                EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection() URL = " + hostportURL + "/json" + " | Error :" + ex.getMessage());
                ex.printStackTrace();
            }
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: "
                    + hostportURL + "/json | ResponseCode: " + responseCode);
            // Non-200 codes fall into four groups: 0 or -1 as connectivity errors, 400 and 404
            // with their own keys, 401 with a credentials key, and all others as a generic HTTP
            // error.
            if (responseCode != 200) {
                // 0 and -1 are the values this code treats as the server not having answered at
                // all.
                if ((responseCode == 0) || (responseCode == -1)) {
                    // In these branches script_availability is "1" because no usable response
                    // arrived; the success path and the response-content errors set it to "0".
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute(
                            "custom_dc_error_message",
                            "am.webclient.discovery.server.connectivity.error");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (Arrays.asList(400, 404).contains(responseCode)) {
                    rootNode.setAttribute("script_availability", "1");
                    // The code becomes part of the key, so 404 gives
                    // "am.webclient.apache.spark.errorcode.404".
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.errorcode." + responseCode);
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else if (responseCode == 401) {
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute(
                            "custom_dc_error_message",
                            "am.webclient.apache.server.errorcode.401");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                } else {
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute(
                            "custom_dc_error_message",
                            "am.webclient.apache.spark.common.http.errormsg");
                    // Only this generic branch records the code in sparkMap; for example 503 puts
                    // "503" under responsecode.
                    sparkMap.put("responsecode",
                            String.valueOf(responseCode));
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            } else {
                // The body is kept in webContent so getPerformanceData can build the worker and
                // application tables without fetching /json again.
                webContent = (String) urlResponse.get("htmlresponse");
                try {
                    jsonObj = new JSONObject(webContent);
                    // A 200 body that parses as JSON but lacks "status" is not a Master status
                    // document: the server is marked available ("0") but script_health is set to
                    // "1".
                    if (!jsonObj.has("status")) {
                        EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json | Invalid response from the server! ");
                        rootNode.setAttribute("script_health", "1");
                        rootNode.setAttribute("script_availability", "0");
                        rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
                        rootNode.setAttribute("custom_dc_error_code", "error");
                        return false;
                    }
                } catch (Exception ex) {
                    EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + " | Invalid response" + " | Message :: " + ex.getMessage());
                    rootNode.setAttribute("script_health", "1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            }
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Exception: " + ex.getMessage()
                    + " Host: " + hostportURL + "/json |  ResponseCode: " + responseCode);
            ex.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message",
                    "am.webclient.discovery.server.connectivity.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false;

        }
        // Elapsed milliseconds, for example a start of 1000 and an end of 1250 give "250" for
        // script_responsetime.
        long respTime = System.currentTimeMillis() - currTime;
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("script_responsetime", "" + respTime);
        return true;
    }

    /**
     * Collects the monitor values and returns them as a map.
     */
    public HashMap startDatacollection(Properties props) {
        boolean connected = false;
        try {
            // Builds a fresh document before getConnection writes to it.
            createDocument();
            // connected records whether the connection succeeded, so the catch below can tell a response
            // error from a connectivity error.
            connected = getConnection(props);
            if (connected) {
                // Performance data is gathered only after a 200 response with a valid status body,
                // because it reuses the body getConnection stored in webContent.
                getPerformanceData();
            }
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: startDatacollection(): Host: " + hostportURL + "/json | Exception: " + ex.getMessage());
            ex.printStackTrace();
            if (connected) { 
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
            }
            rootNode.setAttribute("custom_dc_error_code", "error");
        }
        // Runs on success and failure alike, so error attributes set on the root are handed to
        // Util.getReponseInMap together with any metrics.
        Util.getReponseInMap(doc, sparkMap);
        return sparkMap;
    }

    /**
     * For sending the DC performance metrics.
     */
    private void getPerformanceData() {
        try {
            // Must run before the next line, which overwrites webContent with the metrics body.
            getWorkerAndAppDetails(webContent);
            // Points config at the metrics endpoint; the credentials and proxy settings are
            // rebuilt from the same cloned properties.
            setProperties(hostportURL, "/metrics/master/json");
            webContent = APIDatacollectorUtil.getRestAPIResult(config);
            // true adds the Master-only gauges such as alive workers and waiting apps.
            responseMap = getOtherMetrics(webContent, responseMap, true);
            // Reads the same metrics body that getOtherMetrics just used, so no further request is
            // made.
            getMemoryPools(webContent);
            // Runs last so that responseMap is complete and all three tables exist before they are
            // attached to the root.
            constructResponseXML();
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getPerformanceData(): Exception: " + ex.getMessage() + " responseMap: " + responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Get all worker and application details from the json.
     */
    private void getWorkerAndAppDetails(String webContent) {
        String masterURL = "";
        // Zero defaults let the puts after the catch still report values when the JSON cannot be
        // read.
        int totalCores = 0, usedCores = 0, activeApps = 0, completedApps = 0;
        // Master memory figures are divided by 1024, which converts megabytes to gigabytes: memory
        // 16384 and memoryused 4096 give 16.0 and 4.0, and a used percent of 25.0.
        float totalMemory = 0, usedMemory = 0, usedMemoryPercent = 0, MBtoGB = 1024;
        try {
            jsonObj = new JSONObject(webContent);
            masterURL = APIDatacollectorUtil.getStringfromJSON(jsonObj, "url");
            totalCores = APIDatacollectorUtil.getIntfromJSON(jsonObj, "cores");
            usedCores = APIDatacollectorUtil.getIntfromJSON(jsonObj, "coresused");
            totalMemory = (APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memory") / MBtoGB);
            usedMemory = (APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memoryused") / MBtoGB);
            // Counts only array entries, so the value is the number of active applications listed
            // in the JSON.
            activeApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "activeapps").length();
            completedApps = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "completedapps").length();
            // Skips the division when the total is zero, leaving the percentage at 0.
            if (totalMemory > 0) {
                usedMemoryPercent = ((usedMemory / totalMemory) * 100);
            }
            // Only active applications get rows in the appDetails table; completed ones are only
            // counted.
            getWorkerDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "workers"));
            getAppDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "activeapps"));
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerAndAppDetails(): Exception: " + e.getMessage()
                    + " | RestAPI: " + hostportURL + "/json");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
        // These puts sit outside the try, so after a failure they store whatever values were read
        // before it.
        responseMap.put("masterURL", masterURL);
        responseMap.put("totalCores", "" + totalCores);
        responseMap.put("usedCores", "" + usedCores);
        // Only totalMemory is rounded to two decimals, so 7.8125 becomes "7.81", while usedMemory
        // is stored as the plain float text such as "4.0".
        responseMap.put("totalMemory", new DecimalFormat("#.##").format(totalMemory));
        responseMap.put("usedMemory", "" + usedMemory);
        responseMap.put("usedMemoryPercent", "" + usedMemoryPercent);
        // getOtherMetrics runs later and puts activeApps again from the master.apps gauge, so that
        // value is the one copied to the root.
        responseMap.put("activeApps", "" + activeApps);
        responseMap.put("completedApps", "" + completedApps);
    }

    /**
     * Get all worker details from json and create the workerDetails table in XML.
     */
    private void getWorkerDetails(JSONArray workerArray) {
        JSONObject json;
        double totMem = 0, usedMem = 0, usedPercent = 0;
        long lastHeartBeatTime = 0;
        // Read once so that every worker's heartbeat age is measured against the same instant.
        long currentTime = System.currentTimeMillis();
        long MBtoGB = 1024;
        long timeSinceLastHeartBeat;
        try {
            // The first Row holds the column names; each later Row holds one worker's values in
            // the same column order.
            workerDetails = doc.createElement("TABULAR");
            workerDetails.setAttribute("tableName", "workerDetails");
            Element workerRow = doc.createElement("Row");
            Util.addRowElement(doc, workerRow, "workerId");
            Util.addRowElement(doc, workerRow, "webuiAddress");
            Util.addRowElement(doc, workerRow, "coresUsedWorker");
            Util.addRowElement(doc, workerRow, "coresFreeWorker");
            Util.addRowElement(doc, workerRow, "memoryUsedWorker");
            Util.addRowElement(doc, workerRow, "memoryFreeWorker");
            Util.addRowElement(doc, workerRow, "memoryUsedPercentWorker");
            Util.addRowElement(doc, workerRow, "timeSinceLastHeartBeat");
            Util.addRowElement(doc, workerRow, "workerState");
            workerDetails.appendChild(workerRow);
            for (int i = 0; i < workerArray.length(); i++) {
                json = (JSONObject) workerArray.get(i);
                totMem = APIDatacollectorUtil.getDoublefromJSON(json, "memory");
                usedMem = APIDatacollectorUtil.getDoublefromJSON(json, "memoryused");
                // Reset for each worker so a zero total does not reuse the previous worker's
                // percentage.
                usedPercent = 0;
                if (totMem > 0) {
                    usedPercent = ((usedMem / totMem) * 100);
                }
                lastHeartBeatTime = APIDatacollectorUtil.getLongfromJSON(json, "lastheartbeat");
                // Milliseconds converted to whole seconds by integer division: a current time of
                // 1000000 and a heartbeat at 995500 give 4500 ms and "4"; a heartbeat later than
                // the local clock gives -1.
                timeSinceLastHeartBeat = (currentTime - lastHeartBeatTime);
                if (timeSinceLastHeartBeat >= 0) {
                    timeSinceLastHeartBeat = (timeSinceLastHeartBeat / 1000);
                } else {
                    timeSinceLastHeartBeat = -1;
                }
                workerRow = doc.createElement("Row");
                Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "id"));
                Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "webuiaddress"));
                Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "coresused"));
                Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "coresfree"));
                // Used memory in megabytes becomes gigabytes as a double, so 2048 gives "2.0".
                Util.addRowElement(doc, workerRow, "" + (usedMem / 1024));
                // Free memory is divided as a long, so the result truncates: 1536 gives "1", not
                // 1.5.
                Util.addRowElement(doc, workerRow, "" + (APIDatacollectorUtil.getLongfromJSON(json, "memoryfree") / MBtoGB));
                Util.addRowElement(doc, workerRow, "" + usedPercent);
                Util.addRowElement(doc, workerRow, "" + timeSinceLastHeartBeat);
                Util.addRowElement(doc, workerRow, APIDatacollectorUtil.getStringfromJSON(json, "state"));
                workerDetails.appendChild(workerRow);
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerDetails(): Exception: " + e.getMessage()
                    + " | RestAPI: " + hostportURL + "/json | workerArray= " + workerArray.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }

    /**
     * Get all application details from json and create the appDetails table in XML.
     */
    private void getAppDetails(JSONArray appArray) {
        // duration is a double so the conversion to minutes keeps fractions.
        double duration = 0, MBtoGB = 1024;
        JSONObject json;
        try {
            appDetails = doc.createElement("TABULAR");
            appDetails.setAttribute("tableName", "appDetails");
            Element appRow = doc.createElement("Row");
            Util.addRowElement(doc, appRow, "appId");
            Util.addRowElement(doc, appRow, "appName");
            Util.addRowElement(doc, appRow, "appUser");
            Util.addRowElement(doc, appRow, "memoryPerSlave");
            Util.addRowElement(doc, appRow, "duration");
            Util.addRowElement(doc, appRow, "appState");
            appDetails.appendChild(appRow);
            for (int i = 0; i < appArray.length(); i++) {
                json = (JSONObject) appArray.get(i);
                // Milliseconds are divided by 60000, so 90000 gives 1.5 minutes; a negative value
                // is kept unchanged.
                duration = APIDatacollectorUtil.getLongfromJSON(json, "duration");
                if (duration >= 0) {
                    duration = (duration / (60 * 1000));
                }
                appRow = doc.createElement("Row");
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "id"));
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "name"));
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "user"));
                // Memory per slave in megabytes divided by 1024, so 512 gives "0.5".
                Util.addRowElement(doc, appRow, "" + (APIDatacollectorUtil.getDoublefromJSON(json, "memoryperslave") / MBtoGB));
                Util.addRowElement(doc, appRow, "" + duration);
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "state"));
                appDetails.appendChild(appRow);
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getAppDetails(): Exception: " + e.getMessage()
                    + " | RestAPI: " + hostportURL + "/json | appArray= " + appArray.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }

    /**
     * Get the other metrics details.
     */
    Map<String, Object> getOtherMetrics(String webContent, Map<String, Object> responseMap, boolean isMaster) {
        double max = 0, used = 0, usage = 0;
        // 1024 * 1024 * 1024 is 1073741824, which fits in an int, so the product is exact before
        // it is widened to long.
        long bytestoMB = 1024 * 1024, bytestoGB = 1024 * 1024 * 1024;
        JSONObject json = new JSONObject(), percentileJson = new JSONObject();
        try {
            jsonObj = new JSONObject(webContent);
            json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "gauges");
            // Any one of the three JVM max gauges being present is enough to report the sink as
            // enabled.
            if (json.has("jvm.total.max") || json.has("jvm.heap.max") || json.has("jvm.non-heap.max")) {
                responseMap.put("sinkEnabled", "Yes");
            } else {
                responseMap.put("sinkEnabled", "No");
            }
            responseMap.put("markSweepCount", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.PS-MarkSweep.count"), "value"));
            responseMap.put("markSweepTime", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.PS-MarkSweep.time"), "value"));
            responseMap.put("scavengeCount", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.PS-Scavenge.count"), "value"));
            responseMap.put("scavengeTime", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.PS-Scavenge.time"), "value"));

            // Heap figures are bytes divided as longs, so 1073741824 becomes "1024" MB and any
            // remainder is dropped.
            responseMap.put("maxHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.max"), "value") / bytestoMB));
            responseMap.put("initHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.init"), "value") / bytestoMB));
            responseMap.put("committedHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.committed"), "value") / bytestoMB));
            responseMap.put("usedHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.used"), "value") / bytestoMB));
            // The usage gauge is stored as reported, without scaling to a percentage.
            responseMap.put("usedHeapPercent", "" + APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.heap.usage"), "value"));

            responseMap.put("maxNonHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.max"), "value") / bytestoMB));
            responseMap.put("initNonHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.init"), "value") / bytestoMB));
            responseMap.put("committedNonHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.committed"), "value") / bytestoMB));
            responseMap.put("usedNonHeap", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.used"), "value") / bytestoMB));
            responseMap.put("usedNonHeapPercent", "" + APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.non-heap.usage"), "value"));

            max = APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.max"), "value");
            used = APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.used"), "value");
            // usage stays a fraction, not a percent. Example: max 2147483648 and used 536870912
            // bytes give usage 0.25, used 512 MB and max 2 GB, formatted "2", "512" and "0.25".
            // used is always converted to MB; usage is computed only when both max and used are positive.
            if (max > 0) {
                if (used > 0) {
                    usage = used / max;
                }
                max = max / bytestoGB;
            }
            used = used / bytestoMB;
            // "#.##" keeps at most two decimals, so 2.0 prints as "2" and 0.25 as "0.25".
            responseMap.put("maxJVM", new DecimalFormat("#.##").format(max));
            // Unlike used, init and committed stay in whole megabytes by long division.
            responseMap.put("initJVM", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.init"), "value") / bytestoMB));
            responseMap.put("committedJVM", "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.total.committed"), "value") / bytestoMB));
            responseMap.put("usedJVM", new DecimalFormat("#.##").format(used));
            responseMap.put("usedJVMPercent", new DecimalFormat("#.##").format(usage));

            // Only the Master instance publishes these gauges, so they are read only when isMaster
            // is true.
            if (isMaster) {
                responseMap.put("aliveWorkers", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "master.aliveWorkers"), "value"));
                responseMap.put("activeApps", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "master.apps"), "value"));
                responseMap.put("waitingApps", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "master.waitingApps"), "value"));
                responseMap.put("totalWorkers", "" + APIDatacollectorUtil.getIntfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "master.workers"), "value"));
            }

            // The counters section holds Hive external catalog totals, each read from its "count"
            // field.
            json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "counters");
            responseMap.put("fileCacheHits", "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "HiveExternalCatalog.fileCacheHits"), "count"));
            responseMap.put("filesDiscovered", "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "HiveExternalCatalog.filesDiscovered"), "count"));
            responseMap.put("hiveClientCalls", "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "HiveExternalCatalog.hiveClientCalls"), "count"));
            responseMap.put("parallelListingJobCount", "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "HiveExternalCatalog.parallelListingJobCount"), "count"));
            responseMap.put("partitionsFetched", "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "HiveExternalCatalog.partitionsFetched"), "count"));

            // Each histogram contributes its mean and its sample count.
            json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "histograms");
            percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.compilationTime");
            responseMap.put("compilationTimeMean", "" + APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean"));
            responseMap.put("compilationCount", "" + APIDatacollectorUtil.getLongfromJSON(percentileJson, "count"));

            percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.generatedClassSize");
            responseMap.put("generatedClassSizeMean", "" + APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean"));
            responseMap.put("generatedClassCount", "" + APIDatacollectorUtil.getLongfromJSON(percentileJson, "count"));

            percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.generatedMethodSize");
            responseMap.put("generatedMethodSizeMean", "" + APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean"));
            responseMap.put("generatedMethodCount", "" + APIDatacollectorUtil.getLongfromJSON(percentileJson, "count"));

            percentileJson = APIDatacollectorUtil.getJsonObjectfromJSON(json, "CodeGenerator.sourceCodeSize");
            responseMap.put("sourceCodeSizeMean", "" + APIDatacollectorUtil.getDoublefromJSON(percentileJson, "mean"));
            responseMap.put("sourceCodeCount", "" + APIDatacollectorUtil.getLongfromJSON(percentileJson, "count"));
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getOtherMetrics(): Exception: " + e.getMessage()
                    + " | RestAPI: " + hostportURL + "/metrics/master/json");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
        return responseMap;
    }

    /**
     * Get Memory Pools details from json and create TABULAR in XML.
     */
    private void getMemoryPools(String webContent) {
        // Five fixed pool names; each forms gauge keys such as "jvm.pools.PS-Old-Gen.max", so a
        // pool is reported under exactly these names.
        String[] memPools = {"Code-Cache", "PS-Eden-Space", "PS-Old-Gen", "PS-Perm-Gen", "PS-Survivor-Space"};
        long bytestoMB = 1024 * 1024;
        JSONObject json = new JSONObject();
        try {
            jsonObj = new JSONObject(webContent);
            json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "gauges");
            // Header row first, then one row per pool in the order of memPools.
            memoryPools = doc.createElement("TABULAR");
            memoryPools.setAttribute("tableName", "memoryPools");
            Element appRow = doc.createElement("Row");
            Util.addRowElement(doc, appRow, "poolName");
            Util.addRowElement(doc, appRow, "max");
            Util.addRowElement(doc, appRow, "committed");
            Util.addRowElement(doc, appRow, "initial");
            Util.addRowElement(doc, appRow, "used");
            Util.addRowElement(doc, appRow, "utilization");
            memoryPools.appendChild(appRow);
            for (int i = 0; i < memPools.length; i++) {
                appRow = doc.createElement("Row");
                Util.addRowElement(doc, appRow, memPools[i]);
                // Pool sizes are bytes divided as longs into whole megabytes.
                Util.addRowElement(doc, appRow, "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".max"), "value") / bytestoMB));
                Util.addRowElement(doc, appRow, "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".committed"), "value") / bytestoMB));
                Util.addRowElement(doc, appRow, "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".init"), "value") / bytestoMB));
                Util.addRowElement(doc, appRow, "" + (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".used"), "value") / bytestoMB));
                // Utilization is the pool's usage gauge as reported, without scaling.
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".usage"), "value"));
                memoryPools.appendChild(appRow);
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getMemoryPools(): Exception: " + e.getMessage()
                    + " | RestAPI: " + hostportURL + "/metrics/master/json");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }

    /**
     * To construct the XML with the responseMap/tabular values
     */
    private void constructResponseXML() {
        try {
            // Each map entry becomes a root attribute; a null value is written as "".
            Iterator it = responseMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // setAttribute replaces any attribute of the same name already on the root, and a
                // key that is not a valid XML name throws a DOMException, caught below.
                rootNode.setAttribute("" + pair.getKey(), (pair.getValue() != null ? "" + pair.getValue() : ""));
            }
            // The three tables are attached in this order after the scalar attributes.
            rootNode.appendChild(workerDetails);
            rootNode.appendChild(appDetails);
            rootNode.appendChild(memoryPools);
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: constructResponseXML(): Exception: " + ex.getMessage()
                    + " | URL: " + hostportURL + " rootNode: " + rootNode.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Gets the hosts and ports of the alive workers.
     */
    public Properties getWorkerNodes(Properties props) {
        // Only the credentials and proxy settings are taken from props; the target comes from
        // hostportURL.
        property = (Properties) props.clone();
        String webContent = "";
        JSONArray workerArray = new JSONArray();
        JSONObject json = new JSONObject();
        Properties workerNodes = new Properties();
        List<String> workerHosts = new ArrayList<>();
        List<String> workerPorts = new ArrayList<>();
        List<String> workerDisplayNames = new ArrayList<>();
        String host = "", webUIAddress = "";
        int port = 0;
        try {
            // hostportURL is not set in this method, so getConnection must have run on this
            // instance first; before that the request goes to "/json" alone.
            setProperties(hostportURL, "/json");
            webContent = APIDatacollectorUtil.getRestAPIResult(config);
            jsonObj = new JSONObject(webContent);
            workerArray = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "workers");
            for (int i = 0; i < workerArray.length(); i++) {
                json = (JSONObject) workerArray.get(i);
                // Workers in any state other than ALIVE are skipped.
                if (APIDatacollectorUtil.getStringfromJSON(json, "state").equals("ALIVE")) {
                    host = APIDatacollectorUtil.getStringfromJSON(json, "host");
                    webUIAddress = APIDatacollectorUtil.getStringfromJSON(json, "webuiaddress");
                    try {
                        // The port is the text after the last colon of the web UI address, so an
                        // address ending in ":8081" gives 8081.
                        port = Integer.parseInt(webUIAddress.substring(webUIAddress.lastIndexOf(":") + 1));
                    } catch (NumberFormatException e) {
                        // An unparseable port becomes 0, and the check below then drops that
                        // worker.
                        port = 0;
                        EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():" + e.getMessage() + " | URL: " + hostportURL + "/json " + " | webUIAddress: " + webUIAddress.toString());
                        e.printStackTrace();
                    }
                    // A worker is added to all three lists or to none, so their entries line up
                    // index by index.
                    if ((port > 0) && (!"".equals(host))) {
                        workerHosts.add(host);
                        workerPorts.add("" + port);
                        // The display name joins host and port, for example "Worker_hostA_8081".
                        workerDisplayNames.add("Worker_" + host + "_" + port);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getWorkerNodes():" + e.getMessage() + " | URL: " + hostportURL + "/json");
            e.printStackTrace();
        }
        // The values are Lists, not Strings, so callers must read them with get, since
        // Properties.getProperty returns null for non-String values.
        workerNodes.put("workerHosts", workerHosts);
        workerNodes.put("workerPorts", workerPorts);
        workerNodes.put("workerDisplayNames", workerDisplayNames);
        return workerNodes;
    }

    /**
     * Sets the request details used to call the given REST API.
     * @param hosturl The Apache Spark Master host URL.
     * @param restApiURL The REST API URL to fetch.
     */
    private void setProperties(String hosturl, String restApiURL) {
        // The path is appended as is, so hosturl must not end in a slash for "/json" to give a
        // single one.
        String asURI = hosturl + restApiURL;
        // "mt" is put twice; the later put at the end of this method replaces "URL" with
        // "ApacheSparkMaster".
        config.put("mt", "URL");
        config.put("mn", "as");
        config.put("a", asURI);
        config.put("hn", "asHeader");
        config.put("hv", "asValue");
        config.put("webContent", "yes");
        config.put("returnRespStr", "true");
        // Hashtable rejects null values. Both credentials become "" when UserName is absent, and a
        // missing Password is sent as "".
        if ((String) property.get("UserName") == null) {
            property.setProperty("UserName", "");
            property.setProperty("Password", "");
        }
        // UserName is non-null by this point, because the block above fills it when absent.
        config.put("un", (String) property.get("UserName"));
        config.put("ps", property.getProperty("Password", ""));
        boolean isProxyRequired = Boolean.parseBoolean((String) property.get("isProxyRequired"));
        // Boolean.parseBoolean returns false for null, so a missing flag means no proxy. When the
        // flag is true, proxyHost and proxyPort must be non-null, or the Hashtable puts throw; a
        // missing proxy user name or password is sent as "".
        if (isProxyRequired) {
            config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
            config.put("proxyHost", property.getProperty("proxyHost"));
            config.put("proxyPort", property.getProperty("proxyPort"));
            config.put("proxyUsername", property.getProperty("proxyUsername", ""));
            config.put("proxyPassword", property.getProperty("proxyPassword", ""));
        }
        // Stored as an Integer, unlike the String values above.
        config.put("clientversion", 5);
        config.put("mt", "ApacheSparkMaster");
    }
}
