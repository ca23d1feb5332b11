/*
 * Polls a server's JSON status API and turns the answers into one XML document whose root is a DC
 * element, returned under the key xmlResponse. startDatacollection first builds the document, then
 * calls the overview, HTTP, TCP/UDP and cache collectors in that order. Each collector fetches
 * endpoints through getResponse, parses the body with org.json, and writes either attributes on
 * the root or TABULAR elements made of Row children. The doc and rootNode fields are the state all
 * collectors write into, so createDocument has to run before any of them. Every endpoint sits in
 * its own try block, so a failed or non-200 call is only logged and leaves out that endpoint's
 * data while the rest is still collected.
 */
package com.calvodex.eum.nginx.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.APIDatacollectorUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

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

/**
 * Keeps per-run state in instance fields. startDatacollection builds a fresh document on each run,
 * but responseMap is the same map every time, so a later run overwrites the earlier xmlResponse
 * entry.
 */
public class NginxPlusEUMDataCollector implements DataCollectorInterface {

    /**
     * Handed back to the caller; the only key put into it is xmlResponse, which holds the
     * serialized document.
     */
    private HashMap<String, Object> responseMap = new HashMap<>();
    /**
     * The DC element. Every collector adds attributes or TABULAR children to it, so it must exist
     * before any collector is called.
     */
    private Element rootNode;
    private DocumentBuilder docBuilder;
    private Document doc;
    private String htmlContent = "";
    private String failedString = "";
    private Hashtable<String, Object> config = new Hashtable<>();
    private HashMap<String,Object> hm = new HashMap<>();
    /**
     * Set at the start of each run and read once at the end to compute script_responsetime.
     */
    private long startTime;
    /**
     * A host:port label used only in log messages; for example, HostName web1 and Port 8080 give
     * web1:8080.
     */
    private String nginxInstance = "";
    
    /**
     * Runs one full poll: it builds the document, calls the four collectors in a fixed order,
     * records the elapsed time and availability, and then serializes the result. Each collector
     * catches its own exceptions, so script_availability stays 0 even when single endpoints fail
     * or return non-200 codes. Only an exception that reaches this method's own catch marks the
     * poll as unavailable. The XML is put into responseMap on both paths.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        try {
            startTime = System.currentTimeMillis();
            // HostName and Port are read here only to build the log label; getResponse reads the
            // same keys again for every request.
            nginxInstance = props.get("HostName").toString()+":"+props.get("Port").toString();
            // This will create an 'xml' root node <DC> and send it as response
            createDocument();
          
            // The call order fixes the order of TABULAR children under the root: HTTP server
            // zones, HTTP upstream zones and servers, TCP/UDP server zones, TCP/UDP upstream zone
            // and server, and last the Cache table.
            getOverViewData(props);
	          getHttpData(props);
            getTCPUDPData(props);
            getCacheData(props);
        	
            // Elapsed wall-clock milliseconds for all API calls, narrowed to int; for example, a
            // start of 1000 and an end of 1850 give 850.
            int responseTime = (int) (System.currentTimeMillis() - startTime);
        	rootNode.setAttribute("script_responsetime", "" + responseTime);
        	
        	// Set polling as successful
			rootNode.setAttribute("script_availability", "0");	
          
        } catch (Exception e) {
            // Reached only by exceptions thrown outside the collectors' own try blocks. It sets
            // availability to 1, a message looked up from a localized key, and the literal error
            // code "error".
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while doing DC for NginxPlus instance:[ "+nginxInstance+" ]. Exception: " + e.getMessage());
            e.printStackTrace();
            rootNode.setAttribute("script_availability", "1");
    		rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("eum.dc.errorcode.1000"));
    		rootNode.setAttribute("custom_dc_error_code",("error"));
        }
        // Runs after both the success path and the failure path, so the caller gets whatever XML
        // was built up to that point.
        responseMap.put("xmlResponse", Util.getReponseInXml(doc));
        return responseMap;

    }

    // this will create an xml document with the <DC> root node
    private void createDocument() {
        // Gets its builder from SecurityUtil rather than building a DocumentBuilderFactory here.
        // The new document holds only an empty DC element until the collectors fill it. A failure
        // is only logged, so doc and rootNode keep whatever values they had before.
        try {
            docBuilder = SecurityUtil.getDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC"); 
            doc.appendChild(rootNode);
        } catch (Exception e) {
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while creating DC document for NginxPlus instance:[ "+nginxInstance+" ]. Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    
    /**
     * Reads three flat endpoints (connections, ssl and http/requests) and copies selected fields
     * straight onto root attributes, with no tables. The blocks are independent. A non-200 code is
     * logged and the next block still runs. An exception, including a null map from getResponse,
     * is caught and logged.
     */
    private void getOverViewData(Hashtable props){
        Map<String,Object> response = null;
        String path = "";
        String htmlResponse = "";
        int responseCode = 0;
        JSONObject obj = null;
        
        try{
            // API: connections
            path = Constants.baseURL+"/connections";
            // getResponse returns a map whose responsecode value is a String. parseInt throws on a
            // non-numeric or missing value, which skips this block through its catch.
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
               htmlResponse = (String)response.get("htmlresponse"); 
               obj = new JSONObject(htmlResponse);
               
               // The JSON fields accepted, dropped, active and idle map in order to these four
               // attributes. The values are copied as strings, with no arithmetic.
               rootNode.setAttribute("connectionsAcceptedTotal", APIDatacollectorUtil.getStringfromJSON(obj, "accepted"));
               rootNode.setAttribute("connectionsDroppedTotal", APIDatacollectorUtil.getStringfromJSON(obj, "dropped"));
               rootNode.setAttribute("activeConnections", APIDatacollectorUtil.getStringfromJSON(obj, "active"));
               rootNode.setAttribute("idleConnections", APIDatacollectorUtil.getStringfromJSON(obj, "idle"));
                  
            } else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        } catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting connections details for NginxPlus instance:[ "+nginxInstance+" ].Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
        
        try{
            // API: ssl
            path = Constants.baseURL+"/ssl";
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                          
                // handshakes, handshakes_failed and session_reuses become the three SSL
                // attributes.
                rootNode.setAttribute("sslHandshakesTotal", APIDatacollectorUtil.getStringfromJSON(obj, "handshakes"));
                rootNode.setAttribute("sslHandshakesFailedTotal", APIDatacollectorUtil.getStringfromJSON(obj, "handshakes_failed"));
                rootNode.setAttribute("sessionReuses", APIDatacollectorUtil.getStringfromJSON(obj, "session_reuses"));
            } else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        } catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting ssl connection details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
        
        try{
            // API: http/requests
            path = Constants.baseURL+"/http/requests";
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                          
                // total and current become the HTTP request counters on the root.
                rootNode.setAttribute("httpRequestsTotal", APIDatacollectorUtil.getStringfromJSON(obj, "total"));
                rootNode.setAttribute("currentRequests", APIDatacollectorUtil.getStringfromJSON(obj, "current"));
            } else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        } catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting http connection details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
    }
    
    /**
     * Builds three tables from http/server_zones and http/upstreams. Each TABULAR element's first
     * Row holds the column names, and each later Row holds the values, added in the same
     * positions. A new column therefore needs a matching addRowElement call at the same position
     * in both the header and the data loop.
     */
    private void getHttpData(Hashtable props){
        Map<String,Object> response = null;
        String path = "";
        String htmlResponse = "";
        int responseCode = 0;
        JSONObject obj = null;
        
        try{
            // API: http/server_zones
            path = Constants.baseURL+"/http/server_zones/";
            // The same request flow as the overview endpoints. This path ends with a slash, and
            // the body is an object keyed by zone name.
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                // Each top-level key is a zone name whose value is that zone's stats object. Row
                // order follows the JSONObject key iteration, which org.json does not tie to the
                // order in the response text.
                Iterator keys = obj.keys();
                Element serverZone = doc.createElement("TABULAR");
                serverZone.setAttribute("tableName", "Server Zones");
                
                // adding row element
      	        Element serverZoneRow = doc.createElement("Row");
                // The header row has eleven column names, matched one-to-one by the eleven values
                // each zone adds below.
                Util.addRowElement(doc, serverZoneRow , "zoneName");
                Util.addRowElement(doc, serverZoneRow , "requestsInProcess");
                Util.addRowElement(doc, serverZoneRow , "requestReceivedTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode1xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode2xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode3xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode4xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode5xxTotal");
                Util.addRowElement(doc, serverZoneRow , "discardedRequestsTotal");
                Util.addRowElement(doc, serverZoneRow , "bytesReceivedTotal");
                Util.addRowElement(doc, serverZoneRow , "bytesSentTotal");
                serverZone.appendChild(serverZoneRow);
                
                while(keys.hasNext()){
                    Object key = keys.next();
                    // adding row element
      	            serverZoneRow = doc.createElement("Row");
                    // value is this zone's stats object. Its responses sub-object supplies the 1xx
                    // to 5xx counts, and processing fills the requestsInProcess column.
                    JSONObject value = APIDatacollectorUtil.getJsonObjectfromJSON(obj, key.toString());
                    // adding col elements
                    Util.addRowElement(doc, serverZoneRow , key.toString());
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(value, "processing"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(value, "requests"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "responses"), "1xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "responses"), "2xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "responses"), "3xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "responses"), "4xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "responses"), "5xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(value, "discarded"));
                    // Byte counters become whole kilobytes by long division, so 5000 bytes give 4
                    // and 1023 bytes give 0. A missing field uses the 0L default passed in.
                    Util.addRowElement(doc, serverZoneRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(value, "received", 0L)/1024));
                    Util.addRowElement(doc, serverZoneRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(value, "sent", 0L)/1024));
                    serverZone.appendChild(serverZoneRow);
                }
                // The table is attached only after every row is built. An exception inside the
                // loop leaves it unattached, so a half-built Server Zones table never appears.
                rootNode.appendChild(serverZone);
            }  else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        }catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting Http Server Zone details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
        
        
        try{
            // API: http/upstreams
            path = Constants.baseURL+"/http/upstreams/";
            // One response feeds two tables, Upstream Zones and Upstream Servers, each built while
            // walking the zones and their peers.
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                
                          
                // These running sums hold the current zone's totals. They are reset at the top of
                // every zone iteration, so no counts carry over from one zone to the next.
                Iterator keys = obj.keys();
                long totalrequests = 0L;
                long total1xxResp = 0L;
                long total2xxResp = 0L;
                long total3xxResp = 0L;
                long total4xxResp = 0L;
                long total5xxResp = 0L;
                long bytesReceivedTotal = 0L;
                long bytesSentTotal = 0L;
                // Written only for peers that report health checks and used right after, so a
                // stale value from an earlier peer is never output.
                long HCFPercent = 0L;
                String status = "";
                
                
                // The zone table gets one row per upstream zone, holding sums over its peers. The
                // server table, built below, gets one row per peer.
                Element zone = doc.createElement("TABULAR");
                zone.setAttribute("tableName", "Upstream Zones");
                // adding row element
      	        Element zoneRow = doc.createElement("Row");
                // The header row has nine columns: the zone name, the request total, the five
                // response classes, and two kilobyte totals. They are filled after each zone's
                // peer loop.
                Util.addRowElement(doc, zoneRow , "zoneName");
                Util.addRowElement(doc, zoneRow , "requestReceivedTotal");
                Util.addRowElement(doc, zoneRow , "responseCode1xxTotal");
                Util.addRowElement(doc, zoneRow , "responseCode2xxTotal");
                Util.addRowElement(doc, zoneRow , "responseCode3xxTotal");
                Util.addRowElement(doc, zoneRow , "responseCode4xxTotal");
                Util.addRowElement(doc, zoneRow , "responseCode5xxTotal");
                Util.addRowElement(doc, zoneRow , "bytesReceivedTotal");
                Util.addRowElement(doc, zoneRow , "bytesSentTotal");
                zone.appendChild(zoneRow);

                
                Element server = doc.createElement("TABULAR");
                server.setAttribute("tableName", "Upstream Servers");
                // adding row element
      	        Element serverRow = doc.createElement("Row");
                // The header row has eighteen columns, and each peer adds eighteen values in this
                // order. Display Name receives the raw host:port, and the final zoneName receives
                // the owning zone.
                Util.addRowElement(doc, serverRow , "zoneName_server");
                Util.addRowElement(doc, serverRow , "serverName");
                Util.addRowElement(doc, serverRow , "host");
                Util.addRowElement(doc, serverRow , "port");
                Util.addRowElement(doc, serverRow , "requestReceivedTotal");
                Util.addRowElement(doc, serverRow , "responseCode1xxTotal");
                Util.addRowElement(doc, serverRow , "responseCode2xxTotal");
                Util.addRowElement(doc, serverRow , "responseCode3xxTotal");
                Util.addRowElement(doc, serverRow , "responseCode4xxTotal");
                Util.addRowElement(doc, serverRow , "responseCode5xxTotal");
                Util.addRowElement(doc, serverRow , "bytesReceivedTotal");
                Util.addRowElement(doc, serverRow , "bytesSentTotal");
                Util.addRowElement(doc, serverRow , "healthChecksFailedPercent");
                Util.addRowElement(doc, serverRow , "responseTime");
                Util.addRowElement(doc, serverRow , "custom_row_availability");
                Util.addRowElement(doc, serverRow , "custom_row_message");
                Util.addRowElement(doc, serverRow , "Display Name");
                Util.addRowElement(doc, serverRow , "zoneName");
                
                server.appendChild(serverRow);
                
                
                // One iteration per upstream zone. It adds rows to the server table for each peer,
                // then one summary row to the zone table.
                while(keys.hasNext()){
                    Object key = keys.next();
                    // totals are per upstream zone
                    totalrequests = 0L;
                    total1xxResp = 0L;
                    total2xxResp = 0L;
                    total3xxResp = 0L;
                    total4xxResp = 0L;
                    total5xxResp = 0L;
                    bytesReceivedTotal = 0L;
                    bytesSentTotal = 0L;
                    // adding row element
      	            zoneRow = doc.createElement("Row");
                    // Looked up by the zone key. Its peers array drives both the server rows and
                    // the zone sums.
                    JSONObject value = APIDatacollectorUtil.getJsonObjectfromJSON(obj, key.toString());
                    // adding col elements
                    Util.addRowElement(doc, zoneRow , key.toString());
                    
                    
                    // upstream peers of this zone
                    JSONArray arr = value.getJSONArray("peers");
                    // peers is read with getJSONArray, which throws if the key is absent and so
                    // drops this whole upstream section. An empty array gives a zone row of zero
                    // totals and no server rows.
                    for(int i=0; i < arr.length(); i++){
                        // adding row element
      	                serverRow = doc.createElement("Row");
                        // The row key joins the zone and the peer name with a comma; for example,
                        // zone backend with peer name api1 gives backend,api1.
                        Util.addRowElement(doc, serverRow , key.toString()+","+APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "name"));
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "name"));
                        String host_port = APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "server");
                        int index = host_port.lastIndexOf(":");
                        Util.addRowElement(doc, serverRow , host_port.substring(0, index));
                        Util.addRowElement(doc, serverRow , host_port.substring((index+1), host_port.length()));
                       
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "requests"));
                        // Each counter is written to the server row as a string and also added
                        // into the zone sum as a long with a 0L default, so a peer missing a field
                        // adds nothing.
                        totalrequests = totalrequests + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "requests", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "1xx"));
                        total1xxResp = total1xxResp + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "1xx", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "2xx"));
                        total2xxResp = total2xxResp + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "2xx", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "3xx"));
                        total3xxResp = total3xxResp + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "3xx", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "4xx"));
                        total4xxResp = total4xxResp + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "4xx", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "5xx"));
                        total5xxResp = total5xxResp + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "responses"), "5xx", 0L);
                        
                        Util.addRowElement(doc, serverRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "received", 0L)/1024));
                        // The zone sum adds each peer's already-truncated kilobytes; for example,
                        // peers with 1500 and 1000 bytes add 1 + 0 = 1.
                        bytesReceivedTotal = bytesReceivedTotal + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "received", 0L)/1024;
                        
                        Util.addRowElement(doc, serverRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "sent", 0L)/1024));
                        bytesSentTotal = bytesSentTotal + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "sent", 0L)/1024;
                        // The failure percent is computed only when checks is positive, which
                        // avoids division by zero. For example, 3 fails out of 40 checks give 300
                        // / 40 = 7 after integer division. With no checks, the cell is a dash.
                        if(APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "checks") > 0){
                            HCFPercent = (int) (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "fails", 0L) * 100 / APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "checks"));
                            Util.addRowElement(doc, serverRow , String.valueOf(HCFPercent));
                        } else{
                            Util.addRowElement(doc, serverRow , "-");
                        }
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "response_time"));
                        
                        status = APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "state");
                        // up and checking count as available and give 1. Any other state, such as
                        // down or an empty value, gives 0. The raw state also goes into the
                        // message column as Zone Status: followed by the state.
                        if("up".equalsIgnoreCase(status) || "checking".equalsIgnoreCase(status)){
                            Util.addRowElement(doc, serverRow , "1");
                        }else {
                            Util.addRowElement(doc, serverRow , "0");
                        }
                        String rowMessage = "Zone Status: "+status;
                        Util.addRowElement(doc, serverRow , rowMessage);
                        // Display Name repeats the unsplit host:port, and the last column repeats
                        // the zone name, so each server row can be tied back to its zone.
                        Util.addRowElement(doc, serverRow , host_port);
                        Util.addRowElement(doc, serverRow , key.toString());
                               
                        server.appendChild(serverRow);
                        
                    }
                    // Added only after the peer loop, so the zone row's totals cover every peer of
                    // this zone and line up with the nine header columns.
                    Util.addRowElement(doc, zoneRow , String.valueOf(totalrequests));
                    Util.addRowElement(doc, zoneRow , String.valueOf(total1xxResp));
                    Util.addRowElement(doc, zoneRow , String.valueOf(total2xxResp));
                    Util.addRowElement(doc, zoneRow , String.valueOf(total3xxResp));
                    Util.addRowElement(doc, zoneRow , String.valueOf(total4xxResp));
                    Util.addRowElement(doc, zoneRow , String.valueOf(total5xxResp));
                    Util.addRowElement(doc, zoneRow , String.valueOf(bytesReceivedTotal));
                    Util.addRowElement(doc, zoneRow , String.valueOf(bytesSentTotal));                    
                    zone.appendChild(zoneRow);                    
                }
                // Both tables are attached only after every zone has been processed. An exception
                // in any zone or peer drops both of them.
                rootNode.appendChild(zone);
                rootNode.appendChild(server);
            }  else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        }catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting Http Upstream details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
    }
    
    /**
     * Builds the Cache table from http/caches, with one row per cache name. Each row holds a cold
     * or warm state, sizes in megabytes, and response counts grouped into read, not-read and
     * written totals.
     */
    public void getCacheData(Hashtable props){
        Map<String,Object> response = null;
        String path = "";
        String htmlResponse = "";
        int responseCode = 0;
        JSONObject obj = null;
        
        try{
            // API: http/caches
            path = Constants.baseURL+"/http/caches/";
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                // Each key is a cache name whose value holds the size fields and the hit, stale,
                // updating, revalidated, miss, expired and bypass sub-objects.
                Iterator keys = obj.keys();
                
                Element cache = doc.createElement("TABULAR");
                cache.setAttribute("tableName", "Cache");
                
                // adding row element
      	        Element cacheRow = doc.createElement("Row");
                // The header row has twelve columns, matched one-to-one by the twelve values added
                // per cache. The column named expiredResponsesReadTotal receives the stale plus
                // updating plus revalidated sum.
                Util.addRowElement(doc, cacheRow, "cacheName");
                Util.addRowElement(doc, cacheRow, "state");
                Util.addRowElement(doc, cacheRow, "size");
                Util.addRowElement(doc, cacheRow, "maxSize");
                Util.addRowElement(doc, cacheRow, "responsesReadTotal");
                Util.addRowElement(doc, cacheRow, "validresponsesReadTotal");
                Util.addRowElement(doc, cacheRow, "expiredResponsesReadTotal");
                Util.addRowElement(doc, cacheRow, "responsesNotReadTotal");
                Util.addRowElement(doc, cacheRow, "missingResponsesTotal");
                Util.addRowElement(doc, cacheRow, "expiredResponsesNotReadTotal");
                Util.addRowElement(doc, cacheRow, "bypassResponsesNotReadTotal");
                Util.addRowElement(doc, cacheRow, "responsesWrittenTotal");
                
                cache.appendChild(cacheRow);                   
                while(keys.hasNext()){
                    Object key = keys.next();
                    // adding row element
      	            cacheRow = doc.createElement("Row");
                    Util.addRowElement(doc, cacheRow, key.toString());
                    JSONObject value = APIDatacollectorUtil.getJsonObjectfromJSON(obj, key.toString());
                    // The cold flag is read as a string. Only true, in any case, shows cold;
                    // anything else, including a missing field, shows warm.
                    String state = APIDatacollectorUtil.getStringfromJSON(value, "cold");
			        if("true".equalsIgnoreCase(state)){
                        Util.addRowElement(doc, cacheRow, "cold");  
                    } else {
                        Util.addRowElement(doc, cacheRow, "warm");
                    }
                    
                    // Sizes are divided by 1048576 (1024 × 1024) as doubles, so 3145728 bytes show
                    // as 3.0 and 1572864 as 1.5, with no rounding.
                    Util.addRowElement(doc, cacheRow, String.valueOf(APIDatacollectorUtil.getDoublefromJSON(value, "size", 0.0)/1048576));
                    Util.addRowElement(doc, cacheRow, String.valueOf(APIDatacollectorUtil.getDoublefromJSON(value, "max_size", 0.0)/1048576));
                    
                    
                    // Hits count as valid reads, and stale, updating and revalidated responses
                    // form the other read group. For example, hit 10 with stale 2, updating 1 and
                    // revalidated 3 gives 6 for the group and 16 in total.
                    long validResponsesRead = APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "hit"), "responses", 0L);
                    long invalidResponsesRead = APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "stale"), "responses", 0L) + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "updating"), "responses", 0L) + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "revalidated"), "responses", 0L);
                    long totalResponsesRead = validResponsesRead + invalidResponsesRead;
                    Util.addRowElement(doc, cacheRow, String.valueOf(totalResponsesRead));
                    Util.addRowElement(doc, cacheRow, String.valueOf(validResponsesRead));
                    Util.addRowElement(doc, cacheRow, String.valueOf(invalidResponsesRead));
                    
                    // The not-read total sums the miss, expired and bypass responses. The next
                    // three columns repeat those three parts as raw strings.
                    long totalResponsesNotRead = APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "miss"), "responses", 0L) + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "expired"), "responses", 0L) + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "bypass"), "responses", 0L);
                    Util.addRowElement(doc, cacheRow, String.valueOf(totalResponsesNotRead));
                    Util.addRowElement(doc, cacheRow, APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "miss"), "responses"));
                    Util.addRowElement(doc, cacheRow, APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "expired"), "responses"));
                    Util.addRowElement(doc, cacheRow, APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "bypass"), "responses"));
                    
                    // The written count adds responses_written from expired and bypass only;
                    // missing values count as 0.
                    long responsesWritten = APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "expired"), "responses_written", 0L) + APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "bypass"), "responses_written", 0L);
                    Util.addRowElement(doc, cacheRow, String.valueOf(responsesWritten));
                    cache.appendChild(cacheRow);                    
                }                
                // Attached only after every cache row is built, so an exception inside the loop
                // drops the whole Cache table.
                rootNode.appendChild(cache);                
            } else{			
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        }catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting Cache details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
    }
    
    /**
     * Builds the TCP/UDP tables from stream/server_zones and stream/upstreams. It also sets
     * showTabServerZone and showTabUpstreamZone on the root: Yes after a 200 code, showErrmsg
     * after any other code, and neither attribute when an exception is thrown.
     */
    private void getTCPUDPData(Hashtable props){
        Map<String,Object> response = null;
        String path = "";
        String htmlResponse = "";
        int responseCode = 0;
        JSONObject obj = null;
        
        try{
            // API: stream/server_zones
            path = Constants.baseURL+"/stream/server_zones/";
            // The same request flow as the HTTP endpoints. The body is an object keyed by stream
            // zone name.
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                // Rows follow the JSONObject key iteration, one per stream server zone.
                Iterator keys = obj.keys();
                
                Element serverZone = doc.createElement("TABULAR");
                serverZone.setAttribute("tableName", "TCP UDP Server Zones");
                
                // adding row element
      	        Element serverZoneRow = doc.createElement("Row");
                // The header row has nine columns. Session outcomes fill only the 2xx, 4xx and 5xx
                // columns; this table has no 1xx or 3xx columns.
                Util.addRowElement(doc, serverZoneRow , "zoneName");
                Util.addRowElement(doc, serverZoneRow , "currentConnections");
                Util.addRowElement(doc, serverZoneRow , "connectionReceivedTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode2xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode4xxTotal");
                Util.addRowElement(doc, serverZoneRow , "responseCode5xxTotal");
                Util.addRowElement(doc, serverZoneRow , "bytesReceivedTotal");
                Util.addRowElement(doc, serverZoneRow , "bytesSentTotal");
                Util.addRowElement(doc, serverZoneRow , "discardedRequestsTotal");
                
                serverZone.appendChild(serverZoneRow);
                
                while(keys.hasNext()){
                    Object key = keys.next();
                    // adding row element
      	            serverZoneRow = doc.createElement("Row");
                    JSONObject value = APIDatacollectorUtil.getJsonObjectfromJSON(obj, key.toString());
                    // adding col elements
                    Util.addRowElement(doc, serverZoneRow , key.toString());
                    // currentConnections is filled from processing, connectionReceivedTotal from
                    // connections, and the three outcome columns from the sessions sub-object.
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(value, "processing"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(value, "connections"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "sessions"), "2xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "sessions"), "4xx"));
                    Util.addRowElement(doc, serverZoneRow , APIDatacollectorUtil.getStringfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(value, "sessions"), "5xx"));
                    Util.addRowElement(doc, serverZoneRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(value, "received", 0L)/1024));
                    Util.addRowElement(doc, serverZoneRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(value, "sent", 0L)/1024));
                    // discarded is read as a long with a 0L default and is the last column here,
                    // whereas the HTTP server zone table places it before the byte columns.
                    Util.addRowElement(doc, serverZoneRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(value, "discarded", 0L)));
                    
                    serverZone.appendChild(serverZoneRow);
                }
                // The tab flag is set only after the table is attached. An exception earlier in
                // the block skips both the table and the flag.
                rootNode.appendChild(serverZone);
                // This attribute determines the optional tab view
                rootNode.setAttribute("showTabServerZone", "Yes");          

            }  
            else{
                // This attribute determines the optional tab view
                rootNode.setAttribute("showTabServerZone", "showErrmsg");      
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        }catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting TCP UDP Server Zone details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
        
        
        try{
            // API: stream/upstreams
            path = Constants.baseURL+"/stream/upstreams/";
            // One response feeds the TCP UDP Upstream Zone and TCP UDP Upstream Server tables,
            // following the same zone-then-peers pattern as the HTTP upstreams.
            response = getResponse(props, path);
            responseCode = Integer.parseInt((String)response.get("responsecode"));            
            if(responseCode == 200){
                htmlResponse = (String)response.get("htmlresponse"); 
                obj = new JSONObject(htmlResponse);       
                Iterator keys = obj.keys();
             
                          
                // These per-zone sums are reset at the top of each zone iteration, so each zone
                // row covers only its own peers.
                long totalCons = 0L; 
                long totalcurrentCons = 0L; 
                long bytesReceivedTotal = 0L;
                long bytesSentTotal = 0L; 
                long HCFPercent = 0L;
                String status = "";
                
                Element zone = doc.createElement("TABULAR");
                zone.setAttribute("tableName", "TCP UDP Upstream Zone");
                // adding row element
      	        Element zoneRow = doc.createElement("Row");
                // The header row has five columns: the zone name plus four sums, added after each
                // zone's peer loop.
                Util.addRowElement(doc, zoneRow , "zoneName");
                Util.addRowElement(doc, zoneRow , "currentConnections");
                Util.addRowElement(doc, zoneRow , "connectionReceivedTotal");
                Util.addRowElement(doc, zoneRow , "bytesReceivedTotal");
                Util.addRowElement(doc, zoneRow , "bytesSentTotal");
                zone.appendChild(zoneRow);

                
                Element server = doc.createElement("TABULAR");
                server.setAttribute("tableName", "TCP UDP Upstream Server");
                // adding row element
      	        Element serverRow = doc.createElement("Row");
                // The header row has fourteen columns, and each peer adds fourteen values in this
                // order, ending with the raw host:port as Display Name and the owning zone.
                Util.addRowElement(doc, serverRow , "zoneName_server");
                Util.addRowElement(doc, serverRow , "serverName");
                Util.addRowElement(doc, serverRow , "host");
                Util.addRowElement(doc, serverRow , "port");
                Util.addRowElement(doc, serverRow , "currentConnections");
                Util.addRowElement(doc, serverRow , "connectionReceivedTotal");
                Util.addRowElement(doc, serverRow , "bytesReceivedTotal");
                Util.addRowElement(doc, serverRow , "bytesSentTotal");
                Util.addRowElement(doc, serverRow , "healthChecksFailedPercent");
                Util.addRowElement(doc, serverRow , "responseTime");
                Util.addRowElement(doc, serverRow , "custom_row_availability");
                Util.addRowElement(doc, serverRow , "custom_row_message");
                Util.addRowElement(doc, serverRow , "Display Name");
                Util.addRowElement(doc, serverRow , "zoneName");    
                server.appendChild(serverRow);
                
                while(keys.hasNext()){
                    Object key = keys.next();
                    // totals are per upstream zone
                    totalCons = 0L;
                    totalcurrentCons = 0L;
                    bytesReceivedTotal = 0L;
                    bytesSentTotal = 0L;
                    // adding row element
      	            zoneRow = doc.createElement("Row");
                    JSONObject value = APIDatacollectorUtil.getJsonObjectfromJSON(obj, key.toString());
                    // adding col elements
                    Util.addRowElement(doc, zoneRow , key.toString());
              
                    // upstream peers of this zone
                    JSONArray arr = value.getJSONArray("peers");
                    
                    for(int i=0; i < arr.length(); i++){
                        // adding row element
      	                serverRow = doc.createElement("Row");
                        String host_port = APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "server");
                        // Uses the same last-colon split as the HTTP upstream peers. A server
                        // value with no colon throws here, which skips this section and leaves
                        // showTabUpstreamZone unset.
                        int index = host_port.lastIndexOf(":");
                        Util.addRowElement(doc, serverRow , key.toString()+","+host_port);
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "name"));
                        Util.addRowElement(doc, serverRow , host_port.substring(0, index));
                        Util.addRowElement(doc, serverRow , host_port.substring((index+1), host_port.length()));
                        
                        // active is the peer's current connection count and connections its
                        // cumulative count. Both are written per peer and summed for the zone with
                        // a 0L default.
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "active"));
                        totalcurrentCons = totalcurrentCons + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "active", 0L);
                        
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "connections"));
                        totalCons = totalCons + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "connections", 0L);
                        
                        Util.addRowElement(doc, serverRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "received", 0L)/1024));
                        bytesReceivedTotal = bytesReceivedTotal + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "received", 0L)/1024;
                        
                        Util.addRowElement(doc, serverRow , String.valueOf(APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "sent", 0L)/1024));
                        bytesSentTotal = bytesSentTotal + APIDatacollectorUtil.getLongfromJSON(arr.getJSONObject(i), "sent", 0L)/1024;
                        // Uses the same rule as for HTTP peers: the percent is computed only when
                        // checks is positive, and integer division means 1 fail in 3 checks shows
                        // 33.
                        if(APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "checks") > 0){
                            HCFPercent = (int) (APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "fails", 0L) * 100 / APIDatacollectorUtil.getLongfromJSON(APIDatacollectorUtil.getJsonObjectfromJSON(arr.getJSONObject(i), "health_checks"), "checks"));
                            Util.addRowElement(doc, serverRow , String.valueOf(HCFPercent));
                        } else{
                            Util.addRowElement(doc, serverRow , "-");
                        }
                        Util.addRowElement(doc, serverRow , APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "response_time"));
                        
                        status = APIDatacollectorUtil.getStringfromJSON(arr.getJSONObject(i), "state");
                        // up or checking gives 1 and any other state gives 0, with the raw state
                        // repeated in the message column.
                        if("up".equalsIgnoreCase(status) || "checking".equalsIgnoreCase(status)){
                            Util.addRowElement(doc, serverRow , "1");
                        }else {
                            Util.addRowElement(doc, serverRow , "0");
                        }
                        String rowMessage = "Zone Status: "+status;
                        Util.addRowElement(doc, serverRow , rowMessage);
                        Util.addRowElement(doc, serverRow , host_port);
                        Util.addRowElement(doc, serverRow , key.toString());   
                        server.appendChild(serverRow);                        
                    }
                    // The sums are written in header order: current connections, total
                    // connections, then the received and sent kilobytes.
                    Util.addRowElement(doc, zoneRow , String.valueOf(totalcurrentCons));
                    Util.addRowElement(doc, zoneRow , String.valueOf(totalCons));
                    Util.addRowElement(doc, zoneRow , String.valueOf(bytesReceivedTotal));
                    Util.addRowElement(doc, zoneRow , String.valueOf(bytesSentTotal));
                    zone.appendChild(zoneRow);
                    zone.appendChild(zoneRow);            
                }
                // Both tables are attached and the tab flag is set only after every zone and peer
                // succeeds.
                rootNode.appendChild(zone);
                rootNode.appendChild(server);
                // This attribute determines the optional tab view
                rootNode.setAttribute("showTabUpstreamZone", "Yes");
            }  
            else{
                // This attribute determines the optional tab view
                rootNode.setAttribute("showTabUpstreamZone", "showErrmsg");
                EUMLog.log("NginxPlusEUMDataCollector | Error in accessing [ "+nginxInstance+path+" ] Response Code: "+responseCode);
            }
        }catch(Exception e){
            EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting Http Upstream details for NginxPlus instance: "+nginxInstance+" Exception= "+e.getMessage());
            e.printStackTrace();                                     
        }
    }
    
    
    /**
     * Builds a new URLDatacollectorUtil for each call. Logging is on only when props log is
     * exactly 1, and the form submission and response types are set to G and J. The utility then
     * fetches path from HostName:Port. UserName and Password are passed when present and as null
     * otherwise.
     */
    public Map<String,Object> getResponse(Hashtable props, String path){
        Map<String,Object> response = null;
        URLDatacollectorUtil UtilObj = new URLDatacollectorUtil(props.containsKey("log") ? "1".equals(props.get("log").toString()) : false);
        UtilObj.setFormSubmissionData("G");
        UtilObj.setResponseType("J");
        
        String hostname=props.get("HostName").toString(); 
        int port=Integer.parseInt(props.get("Port").toString());
        // ssl is required, since toString on a missing key throws. It is compared
        // case-insensitively with True, and any other value means a plain connection.
        boolean isSSLEnabled="True".equalsIgnoreCase(props.get("ssl").toString()) ? true:false;
        String username = props.containsKey("UserName") ? props.get("UserName").toString() : null;
        String password = props.containsKey("Password") ? props.get("Password").toString() : null;
        // for proxy
        if(String.valueOf(Boolean.TRUE).equals(props.get("isProxyRequired"))) {
            // This branch runs only when isProxyRequired holds the String true in lower case,
            // because String.valueOf(Boolean.TRUE) is true and equals does not match a Boolean
            // object or True. All four proxy keys must be present. A missing one throws here and
            // is logged, and the method returns null, which the caller's parseInt step then
            // reports through its own catch.
            try {
                Properties proxyProps = new Properties();
                proxyProps.setProperty("host", props.get("proxyHost").toString());
                proxyProps.setProperty("port", props.get("proxyPort").toString());
                proxyProps.setProperty("username",props.get("proxyUsername").toString());
                proxyProps.setProperty("password",props.get("proxyPassword").toString());
                // fetch the data through the configured proxy
                response = UtilObj.getData(hostname, port, isSSLEnabled, username, password, path, true, proxyProps);
            }catch (Exception e) {
                EUMLog.log("NginxPlusEUMDataCollector | Exception occured while getting data for the Nginx instance: "+nginxInstance+"For the API"+path+" . Exception= "+e.getMessage());
                e.printStackTrace();
            }
        } else {    
            // Exceptions from this direct fetch are not caught here; they propagate to the calling
            // collector's catch block.
            response = UtilObj.getData(hostname, port, isSSLEnabled, username, password, path);
        }
        // May be null after a logged proxy failure; otherwise it is the map holding responsecode
        // and htmlresponse that the collectors read.
        return response;
    }
}
