/*
 * Collects health and performance data from a worker's web endpoints, building an XML document
 * whose root element is DC. startDatacollection creates the document, then getConnection fetches
 * /json and sets availability and error attributes; only when that succeeds does
 * getPerformanceData turn the worker JSON into totals and an executor table, fetch /metrics/json
 * for memory-pool rows and further metrics, and copy everything onto the root. Request settings
 * live in the shared config table filled by setProperties, and fetched text passes between steps
 * through the webContent field, so these steps must run in this order.
 */
package com.calvodex.eum.apachespark.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApacheSparkWorkerEUMDatacollector implements DataCollectorInterface {

    /**
     * Entry point for callers holding a Hashtable; the cast succeeds only when the object really
     * is a Properties instance, otherwise ClassCastException is thrown here.
     */
    public HashMap startDatacollection(Hashtable props) {
        return startDatacollection((Properties) props);
    }

    Properties returnProps = new Properties();
    /**
     * Holds the scalar results that constructResponseXML turns into root attributes; neither this
     * map nor sparkMap is cleared by startDatacollection, so a reused instance keeps entries from
     * earlier runs.
     */
    private Map<String, Object> responseMap = new HashMap<>();
    private Element rootNode;
    private DocumentBuilder docBuilder;
    private Document doc;
    private Properties property;
    /**
     * The map handed back to the caller; it goes to Util.getReponseInMap with the document, and
     * getConnection stores the raw status in it under responsecode for unrecognized HTTP codes.
     */
    private HashMap<String, String> sparkMap = new HashMap<String, String>();
    /**
     * Request settings for URLDataCollector and APIDatacollectorUtil.getRestAPIResult; as a
     * Hashtable it rejects null values, which is why setProperties substitutes empty strings for
     * missing credentials.
     */
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    private HashMap<String, Object> urlResponse = new HashMap<String, Object>();
    Element executorDetails;
    Element memoryPools;
    int responseCode;
    private String hostportURL = "";
    private JSONObject jsonObj = null;
    private String webContent = "";
    URLDataCollector urlDC = new URLDataCollector();

    /**
     * The document and its DC root must exist before getConnection runs, because every outcome
     * there writes attributes on rootNode.
     */
    private void createDocument() {
        try {
            docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            EUMLog.log("ApacheSparkWorkerEUMDatacollector: createDocument(): Exception : " + e.getMessage() + " Hostport:" + hostportURL + "doc: " + doc.toString() + "rootNode: " + rootNode.toString());
            e.printStackTrace();
        }
    }

    private boolean getConnection(Properties prop) {
        // Works on a copy, so the empty UserName and Password defaults that setProperties adds do
        // not change the caller's Properties.
        property = (Properties) prop.clone();
        hostportURL = APIDatacollectorUtil.getHostPortURL(prop);
        // Points config at the worker's /json endpoint before the request is made.
        setProperties(hostportURL, "/json");
        // Timing starts here, so the recorded response time covers the request and the JSON check,
        // and it is written only on the success path.
        long currTime = System.currentTimeMillis();
        try {
            urlDC = new URLDataCollector();
            // The status arrives as a string under responsecode and the body under htmlresponse.
            urlResponse = urlDC.startDatacollection(config);
            try {
                // responseCode is a field, so if this parse fails it keeps its previous value, 0
                // on a new instance, which then selects the no-response branch below.
                responseCode = Integer.parseInt((String) urlResponse.get("responsecode"));
            } catch (Exception ex) {

                EUMLog.log("ApacheSparkWorkerEUMDatacollector: getConnection() URL = " + hostportURL + "/json | Error :" + ex.getMessage());
                ex.printStackTrace();
            }
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getConnection(): Host: " + hostportURL + "/json | ResponseCode: " + responseCode);
            // Availability convention in this class: 0 for a server that was reached, including
            // one whose content is rejected, and 1 for no response or any non-200 status.
            if (responseCode == 200) {
                webContent = (String) urlResponse.get("htmlresponse");
                try {
                    jsonObj = new JSONObject(webContent);
                    // A 200 body that parses but lacks masterwebuiurl is rejected the same way as
                    // unparseable JSON: health 1, availability 0 and the response-error message.
                    if (!jsonObj.has("masterwebuiurl")) {
                        EUMLog.log("ApacheSparkWorkerEUMDatacollector: getConnection(): Host: " + hostportURL + "/json | "
                                + "Invalid response from the server! ");
                        rootNode.setAttribute("script_health", "1");
                        rootNode.setAttribute("script_availability", "0");
                        rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
                        rootNode.setAttribute("custom_dc_error_code", "error");
                        return false;
                    }
                } catch (Exception ex) {
                    EUMLog.log("ApacheSparkWorkerEUMDatacollector: getConnection(): Host: " + hostportURL + " | Invalid response | Message :: " + ex.getMessage());
                    rootNode.setAttribute("script_health", "1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return false;
                }
            } else if (responseCode == 0 || responseCode == -1) {
                // no HTTP response could be obtained
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
                rootNode.setAttribute("custom_dc_error_code", "error");
                return false;
            } else if (Arrays.asList(400, 404)
                    .contains(responseCode)) {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.errorcode." + responseCode);
                rootNode.setAttribute("custom_dc_error_code", "error");
                return false;
            } else if (responseCode == 401) {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.server.errorcode.401");
                rootNode.setAttribute("custom_dc_error_code", "error");
                return false;
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.common.http.errormsg");
                sparkMap.put("responsecode", String.valueOf(responseCode));
                rootNode.setAttribute("custom_dc_error_code", "error");
                return false;
            }
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkWorkerEUMDatacollector: getConnection(): Exception: " + ex.getMessage() + " Host: " + hostportURL + "/json |  ResponseCode: " + responseCode);
            ex.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            return false;
        }
        long respTime = System.currentTimeMillis() - currTime;
        rootNode.setAttribute("script_availability", "0");
        rootNode.setAttribute("script_responsetime", "" + respTime);
        return true;
    }

    public HashMap startDatacollection(Properties prop) {
        boolean connected = false;
        try {
            createDocument();
            connected = getConnection(prop);
            if (connected) {
                getPerformanceData();
            }
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkWorkerEUMDatacollector: startDatacollection(): Host: " + hostportURL + " | Exception: " + ex.getMessage());
            ex.printStackTrace();
            // connected true means the server answered. The failure is therefore reported as a content
            // problem with availability 0, not as a connectivity problem.
            if (connected) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.server.connectivity.error");
            }
            rootNode.setAttribute("custom_dc_error_code", "error");
        }
        // Reached whether or not collection failed, after any error attributes have been written
        // to the document.
        Util.getReponseInMap(doc, sparkMap);
        return sparkMap;
    }

    private void getPerformanceData() {

        // getOtherMetrics belongs to the master collector and is called here with isMaster false.
        boolean isMaster = false;
        ApacheSparkMasterEUMDatacollector masterEUM = new ApacheSparkMasterEUMDatacollector();
        try {
            // Must run before the next two lines, because webContent still holds the /json body
            // from getConnection and is then replaced by the metrics body.
            getExecutorAndOverallDetails(webContent);
            setProperties(hostportURL, "/metrics/json");
            // setProperties rewrites config from the same copied properties, changing only the URL
            // key a, so the second request uses the same credentials and proxy settings.
            webContent = APIDatacollectorUtil.getRestAPIResult(config);
            // Whatever map getOtherMetrics returns becomes responseMap, and all of its entries
            // later become root attributes.
            responseMap = masterEUM.getOtherMetrics(webContent, responseMap, isMaster);
            getMemoryPools(webContent);
            constructResponseXML();

        } catch (Exception ex) {
            EUMLog.log("ApacheSparkWorkerEUMDatacollector: getPerformanceData(): Exception: " + ex.getMessage() + " responseMap: " + responseMap.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            ex.printStackTrace();
        }
    }

    /**
     * Reads the worker /json body into responseMap, dividing memory figures by 1024: memory 8192
     * and memoryused 2048 give memTotal 8.0, memUsed 2.0, memFree 6.0 and memUsedPercent 25.0.
     */
    private void getExecutorAndOverallDetails(String webContent) {
        String masterURL = "";
        String masterWebUIURL = "";
        String workerId = "";

        int totalCores = 0;
        int coresFree = 0;
        int coresUsed = 0;
        int activeExecutors = 0;
        int finishedExecutors = 0;
        float memTotal = 0f;
        float memFree = 0f;
        float memUsed = 0f;
        float memUsedPercent = 0f;
        final float MBtoGB = 1024;
        try {
            jsonObj = new JSONObject(webContent);

            workerId = APIDatacollectorUtil.getStringfromJSON(jsonObj, "id");
            masterURL = APIDatacollectorUtil.getStringfromJSON(jsonObj, "masterurl");
            masterWebUIURL = APIDatacollectorUtil.getStringfromJSON(jsonObj, "masterwebuiurl");
            totalCores = APIDatacollectorUtil.getIntfromJSON(jsonObj, "cores");
            coresUsed = APIDatacollectorUtil.getIntfromJSON(jsonObj, "coresused");
            activeExecutors = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "executors").length();
            finishedExecutors = APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "finishedexecutors").length();
            memTotal = APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memory") / MBtoGB;
            memUsed = APIDatacollectorUtil.getFloatfromJSON(jsonObj, "memoryused") / MBtoGB;
            coresFree = totalCores - coresUsed;
            memFree = memTotal - memUsed;
            // Keeps memUsedPercent at 0 when memTotal is 0, instead of the NaN or Infinity that
            // dividing by zero would give.
            if (memTotal > 0) {
                memUsedPercent = (memUsed / memTotal) * 100;
            }
            // Builds the executor table from the same executors array whose length was counted
            // above.
            getExecutorDetails(APIDatacollectorUtil.getJsonArrayfromJSON(jsonObj, "executors"));
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getExecutorAndOverallDetails(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/json");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
        // These puts also run after an exception, so any value not reached keeps its zero or empty
        // default; coresFree and memFree stay 0 unless every read before them succeeded.
        responseMap.put("workerId", workerId);
        responseMap.put("masterURL", masterURL);
        responseMap.put("masterWebUIURL", masterWebUIURL);
        responseMap.put("coresFree", "" + coresFree);
        responseMap.put("coresUsed", "" + coresUsed);
        responseMap.put("activeExecutors", "" + activeExecutors);
        responseMap.put("finishedExecutors", "" + finishedExecutors);
        responseMap.put("memFree", "" + memFree);
        responseMap.put("memUsed", "" + memUsed);
        responseMap.put("memUsedPercent", "" + memUsedPercent);
        // Only memTotal is rounded, to at most two decimals, so 7.8125 becomes 7.81 and 8.0
        // becomes 8; the other floats are written in full.
        responseMap.put("memTotal", new DecimalFormat("#.##").format(memTotal));
    }

    /**
     * Produces a TABULAR element whose first Row holds the six column names, followed by one Row
     * per executor with cells in the same order.
     */
    private void getExecutorDetails(JSONArray executorArray) {
        final float MBtoGB = 1024;
        try {

            executorDetails = doc.createElement("TABULAR");
            executorDetails.setAttribute("tableName", "executorDetails");
            Element appRow = doc.createElement("Row");
            JSONObject json;

            Util.addRowElement(doc, appRow, "executorId");
            Util.addRowElement(doc, appRow, "executorMemory");
            Util.addRowElement(doc, appRow, "appId");
            Util.addRowElement(doc, appRow, "appName");
            Util.addRowElement(doc, appRow, "appUser");
            Util.addRowElement(doc, appRow, "memoryPerSlave");
            executorDetails.appendChild(appRow);
            
            for (int i = 0; i < executorArray.length(); i++) {
                json = (JSONObject) executorArray.get(i);
                appRow = doc.createElement("Row");
                Util.addRowElement(doc, appRow, "Executor " + APIDatacollectorUtil.getStringfromJSON(json, "id"));
                // The long is divided by a float, so memory 1024 is written as 1.0.
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(json, "memory") / MBtoGB);
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "appid"));
                // json now points at the nested appdesc object, so name, user and memoryperslave
                // come from there rather than from the executor entry.
                json = APIDatacollectorUtil.getJsonObjectfromJSON(json, "appdesc");
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "name"));
                Util.addRowElement(doc, appRow, APIDatacollectorUtil.getStringfromJSON(json, "user"));
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(json, "memoryperslave") / MBtoGB);
                executorDetails.appendChild(appRow);

            }
        } catch (Exception e) {
            // Rows appended before the failure stay in executorDetails, so the table can be
            // partial.
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getExecutorDetails(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/json | executorArray= " + executorArray);
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }

    /**
     * Builds the memoryPools TABULAR element from the gauges section of the /metrics/json body,
     * one row for each fixed pool name in memPools.
     */
    private void getMemoryPools(String webContent) {
        String memPools[] = {"Code-Cache", "PS-Eden-Space", "PS-Old-Gen", "PS-Perm-Gen", "PS-Survivor-Space"};
        // Byte figures are divided in long arithmetic, so results truncate: 268435456 gives 256
        // and 1500000 gives 1.
        long bytestoMB = 1024 * 1024;
        Element appRow;
        JSONObject json = new JSONObject();
        try {
            jsonObj = new JSONObject(webContent);
            json = APIDatacollectorUtil.getJsonObjectfromJSON(jsonObj, "gauges");
            memoryPools = doc.createElement("TABULAR");
            memoryPools.setAttribute("tableName", "memoryPools");
            appRow = doc.createElement("Row");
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
                // Each figure comes from the value field of the gauge named
                // jvm.pools.<pool>.<metric>; the initial column reads the .init gauge.
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".max"), "value") / bytestoMB);
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".committed"), "value") / bytestoMB);
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".init"), "value") / bytestoMB);
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".used"), "value") / bytestoMB);
                // Utilization is read from the .usage gauge as a double and written without
                // conversion.
                Util.addRowElement(doc, appRow, "" + APIDatacollectorUtil.getDoublefromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(json, "jvm.pools." + memPools[i] + ".usage"), "value"));
                memoryPools.appendChild(appRow);
            }
        } catch (Exception e) {
            EUMLog.log("ApacheSparkMasterEUMDatacollector: getMemoryPools(): Exception: " + e.getMessage() + " | RestAPI: " + hostportURL + "/metrics/json");
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");
            e.printStackTrace();
        }
    }

    /**
     * Copies every responseMap entry onto the DC root as an attribute, writing null values as
     * empty strings; a key equal to an existing attribute such as script_availability replaces
     * that attribute's value.
     */
    private void constructResponseXML() {
        try {
            Iterator it = responseMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                rootNode.setAttribute("" + pair.getKey(), pair.getValue() != null ? "" + pair.getValue() : "");
            }
            // memoryPools is appended before executorDetails, which fixes the order of these
            // children in the document.
            rootNode.appendChild(memoryPools);
            rootNode.appendChild(executorDetails);
        } catch (Exception ex) {
            EUMLog.log("ApacheSparkWorkerEUMDatacollector: constructResponseXML(): URL: " + hostportURL + " rootNode: " + rootNode.toString());
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("custom_dc_error_message", "am.webclient.apache.spark.response.error");
            rootNode.setAttribute("custom_dc_error_code", "error");

            ex.printStackTrace();
        }
    }

    /**
     * Fills config for a request to hosturl plus restApiURL; the same table is reused across
     * calls, so keys set earlier remain unless overwritten here.
     */
    private void setProperties(String hosturl, String restApiURL) {

        String asURI = hosturl + restApiURL;
        config.put("mt", "URL");
        config.put("mn", "as");
        config.put("a", asURI);
        config.put("hn", "asHeader");
        config.put("hv", "asValue");
        config.put("webContent", "yes");
        config.put("returnRespStr", "true");

        // Missing credentials become empty strings on the copied properties because config, a
        // Hashtable, cannot hold a null value.
        if (property.get("UserName") == null) {
            property.setProperty("UserName", "");
            property.setProperty("Password", "");
        }
        config.put("un", (String) property.get("UserName"));
        config.put("ps", property.getProperty("Password", ""));
        // Boolean.parseBoolean gives false for a missing or non-true value, so the proxy keys are
        // added only when isProxyRequired is true, ignoring case.
        boolean isProxyRequired = Boolean.parseBoolean((String) property.get("isProxyRequired"));
        if (isProxyRequired) {
            config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
            config.put("proxyHost", property.getProperty("proxyHost"));
            config.put("proxyPort", property.getProperty("proxyPort"));
            config.put("proxyUsername", property.getProperty("proxyUsername", ""));
            config.put("proxyPassword", property.getProperty("proxyPassword", ""));
        }
        config.put("clientversion", 5);
        // This second put replaces the URL value set at the top, so mt ends as ApacheSparkWorker.
        config.put("mt", "ApacheSparkWorker");
    }

}
