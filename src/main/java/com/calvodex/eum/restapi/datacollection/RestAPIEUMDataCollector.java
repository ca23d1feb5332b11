/*
 * Turns a REST API monitor's property table into a settings table for URLDataCollector, runs that
 * collector, and records the outcome. startDatacollection records it as attributes on a "DC" XML
 * element and returns them, with the HTML body, failed string, response code and error code, in a
 * map. discover reports it as an "authentication" passed/failed flag on the caller's Properties.
 * Both entry points share the same flow. An OAuth pre-check runs first, then setProperties fills
 * config, then the collector runs. startDatacollection must call createDocument before anything
 * writes to rootNode. Instance state (config, urlResult, doc, failedString) is never reset, so
 * entries from an earlier call on the same object stay.
 */
package com.calvodex.eum.restapi.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RestAPIEUMDataCollector implements DataCollectorInterface {
    
    private DocumentBuilderFactory docFactory;
    /**
     * Set by createDocument from SecurityUtil.getDocumentBuilder and used only to create the
     * output document.
     */
    private DocumentBuilder docBuilder;
    /**
     * Output document; getResponseInXml serializes it into the "xmlResponse" entry.
     */
    private Document doc;
    /**
     * The "DC" root element that holds every result attribute. It is null until createDocument
     * succeeds.
     */
    private Element rootNode;
    /**
     * Filled from the collector's "htmlresponse" in updateDocument; stays "" when the collector
     * never ran.
     */
    private String htmlContent = ""; 
    /**
     * Written only when the collector reports an available or unavailable failed string.
     */
    private String failedString = "";
    /**
     * setProperties builds header entries with the literal "_sep_", so this value must stay equal to
     * it.
     */
    private static String headersDelimitter="_sep_";
    /**
     * Short-keyed settings consumed by URLDataCollector. setProperties only adds or overwrites
     * keys and never removes them.
     */
    private Hashtable<String, Object> config = new Hashtable<String, Object>();
    /**
     * Replaced by the map URLDataCollector returns; it has no entries before the first collector
     * run.
     */
    private HashMap<String, Object> urlResult = new HashMap<String, Object>();
    
    /**
     * Reused across calls; getResponseInMap overwrites the same five keys each time.
     */
    HashMap<String, String> resultMap = new HashMap<String, String>();
    
    /**
     * Parses "#"-separated entries of the form name_sep_value, where "_hash_" stands for a literal
     * '#'. User-Agent goes to "ua". Other names and values go to "hn" and "hv", joined by "_sep_"
     * in matching order. Example: "#X-A_sep_1#User-Agent_sep_bot#X-B_sep_a_hash_b" gives ua "bot",
     * hn "X-A_sep_X-B" and hv "1_sep_a#b".
     */
    private static void setCustomHeaders(String headers, Hashtable config) {
        StringBuilder headerNames = new StringBuilder();
        StringBuilder headerValues = new StringBuilder();
        // StringTokenizer skips empty tokens, so the leading "#" that setProperties prepends when
        // no custom headers exist yields no empty entry.
        StringTokenizer token = new StringTokenizer(headers, "#");
        while(token.hasMoreElements()) {
            try {
                String eachToken = token.nextToken();
                /*Encode # to save the custom header values for the header which contains # char*/
                String[] header = eachToken.split(headersDelimitter);
                if(header[0].equalsIgnoreCase("User-Agent")) {
                    config.put("ua", header[1].replaceAll("_hash_","#"));
                }
                else {
                    String headerValue = header[1].replaceAll("_hash_", "#");
                    headerNames.append(header[0].replaceAll("_hash_", "#")).append(headersDelimitter);
                    headerValues.append(headerValue).append(headersDelimitter);                    
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Only non-User-Agent headers fill these builders. lastIndexOf strips the trailing
        // delimiter that each append leaves behind.
        if(headerNames.length() > 0) {
            config.put("hn",headerNames.substring(0, headerNames.lastIndexOf(headersDelimitter)));
            config.put("hv", headerValues.substring(0, headerValues.lastIndexOf(headersDelimitter)));
        }
    }
    
    /**
     * Builds a fresh document whose root is "DC". On an exception the stack trace is printed and
     * doc and rootNode keep their earlier values.
     */
    private void createDocument(){
        try{
            
            docBuilder = SecurityUtil.getDocumentBuilder();
            
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Maps the HTTP method and payload type to the short method code stored under "m". POST gives
     * "X", "J" or "P" for XML, JSON or any other payload. PUT gives "X_PUT", "J_PUT" or "U".
     * DELETE gives "D". GET, a null method or an unknown method gives "G". Example: Method "post"
     * with payLoadType "json" returns "J".
     */
    public static String getMethod(Hashtable props){
        String method = (String) props.get("Method");
        if ("GET".equalsIgnoreCase(method) ) {
            return "G";
        }
        else if("POST".equalsIgnoreCase(method) ) {
            String payLoadType = (String) props.get( "payLoadType" );
            if( "XML".equalsIgnoreCase( payLoadType ) ) {
                return "X";
            }
            else if( "JSON".equalsIgnoreCase( payLoadType ) ) {
                return "J";
            }
            return "P";
        }
        else if("PUT".equalsIgnoreCase(method)) {
            String payLoadType = (String) props.get("payLoadType");
            if( "XML".equalsIgnoreCase(payLoadType) ) {
                return "X_PUT";
            }
            else if( "JSON".equalsIgnoreCase(payLoadType) ) {
                return "J_PUT";
            }
            return "U";
        }
        else if("DELETE".equalsIgnoreCase(method)){
            return "D";
        }
        else {
            return "G";
        }
    }

    /**
     * Copies credentials, proxy, URL, payload, method, timeout, headers and keyword checks from
     * props into config. Called by both entry points just before the collector runs.
     */
    private void setProperties(Hashtable props){

        String username = (String)props.get("UserName");
        String domain = "";
        String api = (String)props.get("API");
        if ((username != null) && (username.indexOf("\\") != -1)) {
            String[] userdomainName = username.split("\\\\");
            domain = userdomainName[0];
            username = userdomainName[1];
            config.put("ntlmdomain", domain);
            EUMLog.log("[RestAPIEUMDataCollector][setProperties] URL Details : " + api + "|" + username + "|" + domain);
        }
        // The literal string "null" counts as no user name, so no credentials are stored.
        if(username != null && !"null".equalsIgnoreCase(username) && !"".equals(username)) {
            config.put("un", username);
            config.put("ps", (String) props.get("Password"));
        }

        // String.valueOf turns a missing value into "null", which parses as false. When this flag
        // is true, "proxyprop" must be present.
        boolean isProxyRequired = Boolean.parseBoolean(String.valueOf(props.get("isProxyRequired")));
        if( isProxyRequired ){
            config.put("isProxyRequired", String.valueOf(Boolean.TRUE ) );
            Properties proxyprop = (Properties) props.get("proxyprop");            
            config.put("proxyHost", proxyprop.getProperty("host"));
            config.put("proxyPort", proxyprop.getProperty("port"));
            config.put("proxyUsername", proxyprop.getProperty("username"));
            config.put("proxyPassword", proxyprop.getProperty("password"));
        }

        //WebToken sent as a URI parameter
        if("WEBTOKEN".equalsIgnoreCase((String) props.get("CredentialDetails")) && "URIPARAM".equalsIgnoreCase((String) props.get("AUTHREQUESTMETHOD"))) {
            try {
                JSONObject authReqParams = new JSONObject((String) props.get("AUTHREQUESTPARAM"));
                String separator = api.contains("?") ? "&" : "?";
                api = api + separator + authReqParams.getString("name") + "=" + (String) props.get("WEBTOKEN");
                config.put("sensitiveParamNames", new String[]{authReqParams.getString("name")});
                config.put("sensitiveHeaderNames", new String[] {"Referer"});
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        config.put("webContent", "yes");
        config.put("a", api);
        config.put("mt", "RESTAPIMonitor");

        // "-1" is the monitor id used when no resourceid is given.
        String resourceid = (props.get("resourceid")!=null)?(String)props.get("resourceid"):"-1";
        config.put("mid", resourceid);
        
        String payLoad = "";
        // Decodes escaped characters in the payload after trimming. An empty or missing payload
        // stays "".
        if (props.get("payLoad") != null && !"".equals((String) props.get("payLoad"))) {
            payLoad = ((String) props.get("payLoad")).trim();
            // "%26" is decoded last so that an '&' it produces is never read as the start of an
            // entity. For example "%26lt;" ends as "&lt;", not "<".
            payLoad = payLoad.replace("%2B", "+").replace("%20", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&#96;", "`").replace("&lt;", "<").replace("&gt;", ">").replace("%26", "&");
        }
        
        // OAuth with RequestMethod "2" sends the token as a form parameter built from the first
        // word of RequestParams, and "m" is not set here. Example: payload "a=1", RequestParams
        // "access_token x", AccessToken "T" gives "a=1&access_token=T".
        if (props.get("isOAuth") != null && "true".equalsIgnoreCase(String.valueOf(props.get("isOAuth"))) && props.get("RequestMethod") != null && "2".equals(String.valueOf(props.get("RequestMethod")))) {
            String accessTokenHeader = (String) props.get("RequestParams");
            String headername = accessTokenHeader.split(" ")[0];
            payLoad = payLoad + (payLoad.isEmpty() ? "" : "&") + headername + "=" + (String) props.get("AccessToken");
        } else {
            config.put("m", getMethod(props));
        }
        config.put("PD", payLoad);
        config.put("mn", "RestAPI");
        // getOrDefault uses the current time only when the key "ct" is absent.
        config.put("ct", String.valueOf(props.getOrDefault("ct", System.currentTimeMillis())));
        config.put("t", props.get("Timeout"));
        
        // Timeout must be a numeric string, since a missing value becomes "null" and parseInt
        // throws. A socket timeout above 300 becomes 120, e.g. 400 gives 120 while 300 stays 300.
        // The unchanged value stays under "t".
        int socketTimeout = Integer.parseInt(String.valueOf(props.get("Timeout")));
        if(socketTimeout > 300) 
        {
            socketTimeout=120;
        }
        config.put("sotimeout", socketTimeout);

        // Headers are sent if custom headers are non-blank, for any OAuth request, or for a web
        // token sent as a header.
        if (StringUtils.isNotBlank((String) props.get("customHeaders")) || (props.get("isOAuth") != null && "true".equalsIgnoreCase(String.valueOf(props.get("isOAuth")))) || ("WEBTOKEN".equalsIgnoreCase((String) props.get("CredentialDetails")) && "HEADER".equalsIgnoreCase((String) props.get("AUTHREQUESTMETHOD")))) {
            config.put("sendHeaders", String.valueOf(Boolean.TRUE));
            String requestMethod = String.valueOf(props.get("RequestMethod"));
            String customHeaders = "";
            if (props.get("customHeaders") != null) {
                customHeaders = (String)props.get("customHeaders");
            }
            // RequestMethod "1" sends the token as a header. RequestParams must hold at least two
            // space-separated words: the first is the header name, the second prefixes the token.
            // Example: "Authorization Bearer" with token "T" appends "Authorization_sep_Bearer T".
            if ("1".equals(requestMethod)) {
                String accessTokenHeader = (String) props.get("RequestParams");
                String headername = accessTokenHeader.split(" ")[0];
                String headerval = accessTokenHeader.split(" ")[1] + " " + (String) props.get("AccessToken");
                customHeaders = customHeaders + "#" + headername + "_sep_" + headerval;
            }

            //WebToken with credential type as Header
            if ("HEADER".equalsIgnoreCase((String) props.get("AUTHREQUESTMETHOD"))) {
                try {
                    EUMLog.log("DEBUG ===> " + props.get("AUTHREQUESTPARAM"));
                    JSONObject authReqParams = new JSONObject((String) props.get("AUTHREQUESTPARAM"));
                    String webTokenHeader = authReqParams.getString("name") + "_sep_" + authReqParams.getString("value").replace("${WebToken}", (String) props.get("WEBTOKEN"));
                    customHeaders = customHeaders + "#" + webTokenHeader;
                    config.put("sensitiveHeaderNames", new String[]{authReqParams.getString("name")});
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            setCustomHeaders(customHeaders,config);
        }else{
            config.put("sendHeaders", String.valueOf(Boolean.FALSE));
        }

        // keyword_case is set only when isCaseSensitive is "true" in any case. Otherwise the key
        // is left as it was.
        if("True".equalsIgnoreCase((String)props.get("isCaseSensitive"))){
            config.put("keyword_case", "1");
        }
        
        String contains = (props.get("contains")!=null)?(String)props.get("contains"):"";
        String notContain = (props.get("notContain")!=null)?(String)props.get("notContain"):"";
        
        // The same contains and notContain strings go either to the regex keys or to the plain
        // keyword keys, never to both in one call.
        if("True".equalsIgnoreCase((String)props.get("isRegEx"))){ 
            config.put("regex", contains);
            config.put("regex_unavail", notContain);
        }else{ 
           config.put("acc", contains);
           config.put("ucc", notContain);
        } 
        
        config.put("regex_alert", String.valueOf(2)); 
        config.put("regex_unavail_alert", String.valueOf(2));
        config.put("avail_alert", String.valueOf(2)); 
        config.put("unavail_alert", String.valueOf(2)); 
        // String.valueOf stores "null" when no log value is given.
        config.put("log", String.valueOf(props.get("log")));
        config.put("printPayload", true);
    }
    
    /**
     * Serializes doc with indentation. If the transform fails, whatever was written so far is
     * returned, possibly "".
     */
    private String getResponseInXml(){
        StringWriter sw = new StringWriter();
        try{
            TransformerFactory factory = SecurityUtil.createTransformerFactory( false );
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            
            return sw.toString();
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return sw.toString();
    }

    /**
     * After an early return the collector never ran and urlResult has no entries, so responseCode and
     * errorCode are null.
     */
    private HashMap<String,String> getResponseInMap(){
        // xmlResponse here is this class's own DC document, not the collector's XML.
        resultMap.put("xmlResponse", getResponseInXml());
        resultMap.put("htmlContent", htmlContent);
        resultMap.put("failedString", failedString);
        resultMap.put("responseCode", (String)urlResult.get("responsecode"));
        resultMap.put("errorCode", (String)urlResult.get("error_code"));
        return resultMap;
    }
    
    /**
     * Reads timing and check attributes from the root of the collector's XML, then sets the DC
     * attributes. script_availability "1" marks a failure throughout. Attributes are parsed in
     * order, so a parse failure leaves the later values at their -1 or true defaults. A failure
     * before responseCode leaves it at -1, which takes the below-400 branch.
     */
    private void updateDocument(long startTime){
        String xmlResponse = (String)urlResult.get("xmlResponse"); 
        htmlContent = (String)urlResult.get("htmlresponse");
        int responseCode = -1;
        String available = "1";
        String exErrMsg = "";
        long contentLength = -1;
        long downloadTime = -1;
        long lbt = -1;
        long fbt = -1;
        long connTime = -1;
        long dnsTime = -1;
        long respTime = -1;
        boolean regExMatched = true;
        boolean regExNotMatched = true;
        try{
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            
            InputSource is = new InputSource( new StringReader( xmlResponse ) );
            Document doc = builder.parse(is);
            Element docEle = doc.getDocumentElement();
            responseCode = Integer.parseInt( docEle.getAttribute("responseCode") );
            // The collector's availability "0" means down, so it is inverted here: "0" gives "1",
            // anything else gives "0". Only code 0 runs this, so the SSL, timeout and 614 cases
            // keep the default "1".
            if( responseCode == 0 ){
                available = ((String) urlResult.get( "availability" )).equals("0")?"1":"0";
            }
            
            respTime =      Integer.parseInt(docEle.getAttribute("responseTime"));
            dnsTime =       Integer.parseInt(docEle.getAttribute("dnstime"));
            connTime =      Integer.parseInt(docEle.getAttribute("connectiontime"));
            fbt =           Integer.parseInt(docEle.getAttribute("firstbytetime"));
            lbt =           Integer.parseInt(docEle.getAttribute("lastbytetime"));
            downloadTime =  Integer.parseInt(docEle.getAttribute("downloadtime"));
            // A total shorter than its parts voids the breakdown. Example: respTime 100 with dns
            // 20, conn 30 and lbt 60 sums to 110. So dns, conn, fbt and lbt become -1, while
            // downloadTime is kept.
            if(respTime < dnsTime + connTime + lbt) {
                dnsTime = -1;
                connTime = -1;
                fbt = -1;
                lbt = -1;
            }
            contentLength = Integer.parseInt( docEle.getAttribute("contentLength") );
            exErrMsg = (String) urlResult.get("exErrMsg");
            
            // A check attribute of "true" makes its flag false, which selects the regex failure
            // messages below.
            regExMatched = !Boolean.parseBoolean( docEle.getAttribute("regex_check"));
            regExNotMatched = !Boolean.parseBoolean( docEle.getAttribute("regex_unavail_check") );
            
        }catch(Exception exp){
            exp.printStackTrace();
            EUMLog.log("[RESTAPIEUMDataCollector][updateDocument] Parsing error :" + exp.getMessage());
        }

        // Default of success, overwritten by every error branch below.
        rootNode.setAttribute("script_availability","0");

        // A read timeout uses the fixed message key "613"; the SSL and 614 cases show the
        // collector's exception message.
        if( responseCode == Constants.SSL_CONNECTION_ERROR || responseCode == Constants.URL_READ_TIME_OUT || responseCode == 614){
            rootNode.setAttribute( "script_availability", available );
            if(responseCode == Constants.URL_READ_TIME_OUT)
            {
                rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("613"));                
                rootNode.setAttribute("script_message", FormatUtil.getString("613"));
            }
            else
            {
                rootNode.setAttribute("custom_dc_error_message", exErrMsg);
                rootNode.setAttribute("script_message", exErrMsg );
            }
            rootNode.setAttribute( "custom_dc_error_code", "error" );
        }
        else if( responseCode == 0 ){
            rootNode.setAttribute( "script_availability", available );
            rootNode.setAttribute("script_message", exErrMsg );
            rootNode.setAttribute( "custom_dc_error_message", exErrMsg );
            rootNode.setAttribute( "custom_dc_error_code", "error" );
        }
        else if( responseCode >= 400 ) {
            rootNode.setAttribute( "script_availability", "1" );
            String errorMsg = FormatUtil.getString(String.valueOf(responseCode));
            rootNode.setAttribute( "script_message", errorMsg );
            rootNode.setAttribute( "custom_dc_error_message", errorMsg );
            rootNode.setAttribute( "custom_dc_error_code", "error" );
        }
        else if( responseCode < 400 ){
            
            if( !regExMatched ){ 
                rootNode.setAttribute( "script_availability", "1" );
                rootNode.setAttribute( "script_message", FormatUtil.getString("am.webclient.script.RegexconNotMatch.text") );
                rootNode.setAttribute( "custom_dc_error_code", "error" );
                rootNode.setAttribute( "custom_dc_error_message", FormatUtil.getString("am.webclient.script.RegexconNotMatch.text") );
            }else if( !regExNotMatched ){
                rootNode.setAttribute( "script_availability", "1" );
                rootNode.setAttribute( "script_message", FormatUtil.getString("am.webclient.script.RegexconMatch.text") );
                rootNode.setAttribute( "custom_dc_error_code", "error" );
                rootNode.setAttribute( "custom_dc_error_message", FormatUtil.getString("am.webclient.script.RegexconMatch.text") );
            }else if( urlResult.get( "availableFailedString") != null && !"".equals( urlResult.get( "availableFailedString") ) ){
                rootNode.setAttribute( "script_availability", "1" );
                rootNode.setAttribute( "script_message", FormatUtil.getString("am.webclient.urlmonitor.proxymessage") );
                rootNode.setAttribute( "custom_dc_error_code", "error" );
                failedString = (String) urlResult.get( "availableFailedString");
                rootNode.setAttribute( "custom_dc_error_message", FormatUtil.getString("am.webclient.urlmonitor.proxymessage"));
            }else if( urlResult.get("unAvailableFailedString") != null && !"".equals( urlResult.get("unAvailableFailedString") ) ){
                rootNode.setAttribute( "script_availability", "1" );
                rootNode.setAttribute( "script_message", FormatUtil.getString("am.webclient.urlmonitor.unavailability.message.text") );
                rootNode.setAttribute( "custom_dc_error_code", "error" );
                failedString = (String) urlResult.get("unAvailableFailedString");
                rootNode.setAttribute( "custom_dc_error_message", FormatUtil.getString("am.webclient.urlmonitor.unavailability.message.text"));
            }
            // Without a parsed response time, wall-clock time since startTime is used instead.
            respTime = (respTime > -1)?respTime:(System.currentTimeMillis()-startTime);
            rootNode.setAttribute( "DNSTime", "" + dnsTime );
            rootNode.setAttribute( "ConnTime", "" + connTime );
            rootNode.setAttribute( "RequestTime", "" + fbt );
            rootNode.setAttribute( "DownloadTime", "" + downloadTime );
            rootNode.setAttribute( "PageSize", "" + contentLength );
            rootNode.setAttribute("script_responsetime","" + respTime);
            rootNode.setAttribute( "responseCode", "" + responseCode);
        }
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
        long startTime = System.currentTimeMillis();
        // Must run before any setAttribute, since rootNode is created here.
        createDocument();
        if (props.get("isOAuth") != null && "true".equalsIgnoreCase(String.valueOf(props.get("isOAuth"))) && props.get("RequestMethod") != null && "2".equals(String.valueOf(props.get("RequestMethod")))) {
            if ("G".equals(RestAPIEUMDataCollector.getMethod(props))) {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("script_message", FormatUtil.getString("am.restapi.oauthprovider.method.error"));
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.restapi.oauthprovider.method.error"));
                rootNode.setAttribute("custom_dc_error_code", "error");
                return getResponseInMap();
            }
            else if ("P".equals(RestAPIEUMDataCollector.getMethod(props)) && !"FORM".equalsIgnoreCase((String) props.get("payLoadType"))) {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("script_message", FormatUtil.getString("am.restapi.oauthprovider.payload.error.dc"));
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.restapi.oauthprovider.payload.error.dc"));
                rootNode.setAttribute("custom_dc_error_code", "error");
                return getResponseInMap();
            }
        }
        // setProperties runs outside the try, so its exceptions (e.g. a non-numeric Timeout) reach
        // the caller instead of becoming DC attributes.
        setProperties(props);
        try{
            URLDataCollector urlDC = new URLDataCollector();
            urlResult = urlDC.startDatacollection( config );
            // updateDocument handles its own parse errors. This catch covers collector failures
            // and any other exception raised there.
            updateDocument( startTime );
        }catch(Exception e){
            // A failure during collection or parsing sets availability "1" with the exception
            // message.
            rootNode.setAttribute( "script_availability", "1" );
            rootNode.setAttribute( "script_message", e.getMessage() );
            rootNode.setAttribute("custom_dc_error_message", e.getMessage());
            rootNode.setAttribute( "custom_dc_error_code", "error" );
            e.printStackTrace();
        }
        return getResponseInMap();
        
    }
    
    /**
     * Runs the same pre-check and collection but reports through props, which is modified and
     * returned. It sets "authentication" to "passed" or "failed", plus "error" on failure. No DC
     * document is built.
     */
    public Properties discover( Properties props ){
        if (props.get("isOAuth") != null && "true".equalsIgnoreCase(String.valueOf(props.get("isOAuth"))) && props.get("RequestMethod") != null && "2".equals(String.valueOf(props.get("RequestMethod")))) {
            if ("G".equals(RestAPIEUMDataCollector.getMethod(props))) {
                props.put("authentication", "failed");
                props.put("error", FormatUtil.getString("am.restapi.oauthprovider.method.error"));
                return props;
            } else if ("P".equals(RestAPIEUMDataCollector.getMethod(props)) && !"FORM".equalsIgnoreCase((String) props.get("payLoadType"))) {
                props.put("authentication", "failed");
                props.put("error", FormatUtil.getString("am.restapi.oauthprovider.payload.error.dc"));
                return props;
            }
        }
        setProperties(props);
        try{
            URLDataCollector urlDC = new URLDataCollector();
            urlResult = urlDC.startDatacollection( config );
            // A null availability counts as passed. An error reads "code-message", e.g.
            // responsecode 401 with an empty exErrMsg gives "401-Response Code not 200".
            if( urlResult.get( "availability") != null && "0".equals( urlResult.get( "availability" ) ) ){
                props.put( "authentication", "failed" );
                String errMsg = (urlResult.get( "exErrMsg" ) != null &&  !"".equals( urlResult.get( "exErrMsg" ) ))?(String)urlResult.get( "exErrMsg" ):"Response Code not 200" ;
                props.put( "error", urlResult.get( "responsecode" ) + "-" + errMsg );
                return props;
            }
        }catch(Exception e){
            props.put( "authentication", "failed" );
            props.put( "error", e.getMessage() );
            return props;
        }
        props.put( "authentication", "passed" );
        return props;
    }
}
