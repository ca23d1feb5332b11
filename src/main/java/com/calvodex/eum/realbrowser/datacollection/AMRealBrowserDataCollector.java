/*
 * Runs one real-browser monitoring script through a local playback agent and turns the result into
 * an XML report for the management server. startDatacollection loads the config into fields, finds
 * the encrypted script on disk or downloads it, numbers its begin_step lines and caches the step
 * names. doPlayBack then asks RBMAgentController to run the script and copies the agent's response
 * map into fields. getResponseHashMap and getResponseInXml build either a test-playback report,
 * which is posted to the server at once, or a scheduled-run document with per-step table rows and
 * performance JSON. getURLConnector fills apmProps, so it must run before getUrl, getProperty or
 * login.
 */
package com.calvodex.eum.realbrowser.datacollection;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.commframework.URLConnector;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FileEncryptUtil;
import com.calvodex.eum.realbrowser.play.RBMAgentController;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes the script and tell whether the resource available or not and  prepare the xml with resource id script availability with showing the screenshot , running step available ,no available,running time etc
 */

public class AMRealBrowserDataCollector implements DiscoveryInterface {

    /**
     * Log tag for this collector; the port messages in doPlayBack pass the same text as a literal.
     */
    private static final String MODULE = "REALBROWSERDC";
    /**
     * Used as a regular expression with find(), so the trailing star applies only to the final p.
     * Any line containing begin_ste, and so every begin_step line, counts as a step line in
     * cacheStepProps and marshallScript.
     */
    private static final String PATTERN = "begin_step*";
    /**
     * Connection properties of the last eumConfig entry, assigned as a side effect of
     * getURLConnector; getProperty, getUrl and login read it without checking for null.
     */
    private Hashtable apmProps = null;
    private String resourceid;
    /**
     * Server-side update time of the script, parsed from updatedTime in scheduled runs; it dates
     * the script file name and is sent to the agent as ut. Test playback never sets it, so it
     * stays 0 there.
     */
    private long lastUpdatedTime;
    /**
     * Taken from ct when present, otherwise the current time; it is sent to the agent, written
     * into the XML and sent with the screenshot upload.
     */
    private long collectionTime;
    private int locationId = -1;
    /**
     * Stays 1 when browserType is absent or cannot be parsed; the log message in
     * startDatacollection calls that fallback firefox.
     */
    private int browserType = 1;
    private int thinkTime = 10;
    private boolean captureJSErrors = false;
    /**
     * Selects the Test script folder, the test-format XML in getResponseInXml and the direct
     * report post in getResponseHashMap.
     */
    private boolean isTestPlayBack = false;

    private boolean isScreenShotDC = false;
    private String agentId;
    private String scriptFileName;
    private String scriptAbsolutePath;
    private String resolution = "";
    /**
     * Rebuilt from an empty buffer on every getResponseInXml call.
     */
    private StringBuffer xmlResponse;
    private boolean isDiscovery;
    /**
     * 1 when the agent reports the run available, 0 otherwise; the content-check block in
     * getResponseInXml can overwrite it while the XML is built.
     */
    private int availability = 0;
    private boolean updateScriptFromIntelligentPlay= false;
    /**
     * Replaced by the agent's errorCode once a response with an availability value arrives.
     */
    private int errorCode = 1000;
    private boolean troubleDueToElementError = false;
    private int troubleErrorCode = 0;
    private HashMap<String,String> errorVariables;
    private Long failedStepId;
	private Integer failedActionId;
	private String failedURL;
	private String reason;
	private boolean storeHtmlResp = false;
    private boolean storeTroubleScrnSht = false;
    private String dfsBlockId;
    private String dfsFilePath; 
    /**
     * Stays -1 until the agent reports responseTime; being a Long, it becomes null if the agent
     * leaves that key out.
     */
    private Long transactionTime = -1l;
    private String jsErrors;
    /**
     * Per-step results from the agent, one Properties object per step, in the order the rows and
     * STEPS elements are written.
     */
    private ArrayList<Properties> steps;
    /**
     * Set when the agent flags contentCheckError; getResponseInXml then picks a content-check
     * script_message and may override availability.
     */
    private boolean contentCheckTroublestatus = false;
    private String availabilityString = "";
	private String unAvailabilityString = "";
    //for error message
   	private String failedPresentStr = "";
   	private String failedNotPresentStr = "";
   	private String failedPresentIdentifierStr = "";
   	private String failedNotPresentIdentifierStr = "";
   	private String identifierForAssertText = "";
    /**
     * Average time per step, derived in doPlayBack from transactionTime and the number of steps;
     * -1 when it cannot be derived.
     */
    private long responseTime = -1l;
    private String pageLoadTimeout;
    /**
     * Parsed once at class load; each value is a Hashtable of server connection properties that
     * getURLConnector hands to URLConnector.
     */
    private static HashMap eumConfig;
    /**
     * Stays -1 when currentStatus is missing or not numeric, as in test playback.
     */
    private int currentStatus = -1;
    private String acceptUntrustedCertificates = "true";
    private String userAgent = "";
    private String totpKey = "";
    /**
     * These paths are resolved from the eum.home system property when the class loads, so that
     * property must be set before first use.
     */
    private static final String SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator;
    private static final String TEST_SCRIPT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator + "Test";
    private static final String SCEENSHOT_DIRECTORY = System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    private static final String EXTENSION = "py";
    /**
     * Maps the numeric step id written by marshallScript to the step name; filled by
     * cacheStepProps and read when naming table rows and performance entries.
     */
    private HashMap<String,String> stepMap = new HashMap<String,String>() ;

    static{
       // Runs once per class load; every later server call depends on this map.
       eumConfig = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
    }
    
    /**
     * Expects string values for thinkTime, pageLoadTime and mid, and for updatedTime outside test
     * playback; a missing or non-numeric value makes the parse throw out of this method. After
     * setup it always ends in doPlayBack and returns that map.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
    	// The config is copied and totpKey removed so the logged map does not carry that key.
    	Hashtable logConfig = new Hashtable();
    	logConfig.putAll(config);
    	logConfig.remove("totpKey");
        EUMLog.log(MODULE, "AMRealBrowserDataCollector : config : " + logConfig);
        EUMLog.log(MODULE, "AMRealBrowserDataCollector : startDatacollection called");
        String testPlayBackString = (String) config.get("testPlay");
        String resourceName = (String) config.get("resourcename");
        resourceid = (String) config.get("mid");
        // Required: Integer.parseInt throws when thinkTime is missing or not a number.
        thinkTime =Integer.parseInt((String) config.get("thinkTime"));
        pageLoadTimeout = (String)config.get("pageLoadTime");
        String isScreenshotRequired = (String) config.get("isScreenShot");
        // An absent totpKey becomes an empty string, so the agent always receives a String.
        totpKey = config.get("totpKey") != null ? (String) config.get("totpKey") : "";
        if("true".equalsIgnoreCase(isScreenshotRequired)){
        	isScreenShotDC=true;
        }
        if(config.get("browserType")!=null){
        	try{
        		browserType = Integer.parseInt((String) config.get("browserType"));
        	}catch(Exception e){
               EUMLog.log(MODULE, "AMRealBrowserDataCollector : Exception while parsing browserType, continuing as firefox.. Exception= "+e.getMessage());
               e.printStackTrace();
        	}
        }
        // setUserAgent reads browserType, so it must run after browserType has been parsed above.
        setResolution(config);
        setUserAgent(config);
        if(config.get("acceptUntrustedCert")!=null)
        	acceptUntrustedCertificates = (String)config.get("acceptUntrustedCert");
        // currentStatus is optional; a missing value throws NumberFormatException, which is logged
        // and leaves the field at -1.
        try{
            currentStatus = Integer.parseInt((String) config.get("currentStatus"));
        }catch (NumberFormatException nfe){
            EUMLog.log(MODULE, "AMRealBrowserDataCollector : Harmless during testplayback " );
        }
        // In test playback the script text arrives in the config and is written under the Test
        // folder with the given ScriptName, replacing any earlier file of that name.
        if ("true".equalsIgnoreCase(testPlayBackString)) {
            scriptFileName = TEST_SCRIPT_DIRECTORY + File.separator + (String) config.get("ScriptName");
            isTestPlayBack = true;
            try{
	            saveScript((String)config.get("script"));
            }catch(IOException ce){
            	ce.printStackTrace();
            }
        } else {
            // Scheduled runs name the file after the resource and its update time in
            // dd_MM_yyyy_HH_mm_ss form, so a newer script on the server gets a new file name and
            // is downloaded because that file does not exist yet.
            lastUpdatedTime = Long.parseLong((String) config.get("updatedTime"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
            scriptFileName = SCRIPT_DIRECTORY + File.separator+resourceName+ "_" + sdf.format(new Date(lastUpdatedTime)) + "." + EXTENSION;
        }
        agentId = (String) config.get("agentid");
        locationId = Util.parseInt(Util.getProperty(config, "locid", "-1"), -1);
        // An absent ct falls back to the time of this call.
        collectionTime = config.get("ct") != null ? Long.parseLong((String) config.get("ct")) : System.currentTimeMillis();
        File file =  null;
        EUMSecurityUtil.EUMFolders folder = null;
        try {
        	// The folder chosen here is passed on to modifyScript and cacheStepProps so the
        	// encrypted file is read from the same place.
        	if("true".equalsIgnoreCase(testPlayBackString)){
        		file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_TEST_SCRIPT_DIRECTORY, scriptFileName, true);
        		folder = EUMSecurityUtil.EUMFolders.RBM_TEST_SCRIPT_DIRECTORY; 
        	} else {
	        	file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCRIPT_DIRECTORY, scriptFileName, true);
	        	folder = EUMSecurityUtil.EUMFolders.RBM_SCRIPT_DIRECTORY;
        	}
        } catch(Exception e){
        	EUMLog.log(MODULE, "AMRealBrowserDataCollector : Exception in getting file from EUMSecurityUtil " + scriptFileName);
        	e.printStackTrace();
        }
        // A missing script is downloaded and its begin_step lines rewritten with numeric ids
        // before step names are cached; a file that already exists is used as it is.
        if (!file.exists()) {
            getScriptFromAPM();
            modifyScript(scriptFileName, folder, true);
        }
        try {
            // Must run after modifyScript so the cached keys are the ids the agent will report as
            // stepId.
            cacheStepProps(scriptFileName, folder, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each backslash is doubled before the path is sent to the agent as sfn.
        scriptAbsolutePath = file.getAbsolutePath();
        scriptAbsolutePath = scriptAbsolutePath.replace("\\", "\\\\");

        return doPlayBack();
    }
    
    /**
     * Resolution comes from browserResolution when non-empty, else from the deviceType lookup,
     * else from the medium-desktop default; any exception leaves the previous value, an empty
     * string at first.
     */
    private void setResolution(Hashtable config){
    	try{
    		if(config.get("browserResolution") != null && !"".equals(config.get("browserResolution")))
    			resolution = String.valueOf(config.get("browserResolution"));
    		else if(config.get("deviceType") != null && !"".equals(config.get("deviceType"))){
    			resolution = com.calvodex.eum.util.Constants.getRbmResolution(String.valueOf(config.get("deviceType")));
    		} else{
    			resolution = com.calvodex.eum.util.Constants.getRbmResolution(com.calvodex.eum.util.Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getDeviceType());
    		}
		} catch(Exception e){
			EUMLog.log(MODULE, "AMRealBrowserDataCollector :: setResolution() :: Exception while updating Browser Resolution " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    /**
     * The local userAgent shadows the field; only the field is sent to the agent. An empty or
     * absent userAgent value falls back to the lookup in Constants for the device and browser
     * type.
     */
    private void setUserAgent(Hashtable config){
    	try{
    		String deviceType = config.getOrDefault("deviceType", "").toString();
    		String userAgent =  config.getOrDefault("userAgent", "").toString();
    		// Will be using custom user agent only for medium device and resolution can be of any size.
    		if(com.calvodex.eum.util.Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getDeviceType().equals(deviceType) && com.calvodex.eum.util.Constants.useCustomUserAgent) {
    			// This condition is to check whether useCustomUserAgent attribute is true/false.
    			// If it is set to false, no need to set user agent.Selenium's default user agent is used.
    			this.userAgent = (userAgent != null && !userAgent.isEmpty())? userAgent : com.calvodex.eum.util.Constants.getRbmUserAgent(com.calvodex.eum.util.Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getDeviceType(), browserType);
    		}else if(!com.calvodex.eum.util.Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getDeviceType().equals(deviceType)){
    			// Any other device type gets a user agent whatever useCustomUserAgent says.
    			this.userAgent = (userAgent != null && !userAgent.isEmpty())? userAgent : com.calvodex.eum.util.Constants.getRbmUserAgent(deviceType, browserType);
    		}else if(com.calvodex.eum.util.Constants.useCustomUserAgent){
    			// This condition is to check whether useCustomUserAgent attribute is true/false.(DS Medium)
    			// If it is set to false, no need to set user agent.Selenium's default user agent is used.
    			this.userAgent = (userAgent != null && !userAgent.isEmpty())? userAgent : com.calvodex.eum.util.Constants.getRbmUserAgent(com.calvodex.eum.util.Constants.RBM_DEVICE_TYPES.RBM_DEVICE_TYPES_DESKTOP_MEDIUM.getDeviceType(), 1);
    		}
   		} catch(Exception e){
			EUMLog.log(MODULE, "AMRealBrowserDataCollector :: setUserAgent() :: Exception while updating User Agent " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Reads the decrypted script and records id-to-name pairs from each step line. For
     * begin_step("10000000000000001","Login") the map gains 10000000000000001 mapped to Login.
     */
    private void cacheStepProps(String filename, EUMSecurityUtil.EUMFolders folder, boolean isFullPath) {
        Pattern pattern = Pattern.compile(PATTERN);
        String script = readFileContentToString(filename, folder, isFullPath);
        // Splits on newline only, one entry per script line.
        String[] lines = script.split("\n");
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String[] args = getArguments(line);
                // Relies on the first quoted value being the id and the second the name, the order
                // replaceStepWithId writes.
                stepMap.put(args[0], args[1]);
            }
        }
    }

    /**
     * Returns the contents of the quoted strings in the order they appear, without the quotes;
     * slots with no matching quoted string stay null. For begin_step("7","Open page") the result
     * is 7, Open page, null.
     */
    public String[] getArguments(String beginStep) {
        String[] arguments = new String[3];
        // The reluctant .*? stops at the next quote, so each quoted value is matched on its own
        // instead of one match spanning all of them.
        String regex = "\"" + ".*?" + "\"";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(beginStep);
        int i = 0;
        while (m.find()) {
            arguments[i++] = beginStep.substring(m.start() + 1, m.end() - 1);
        }
        return arguments;
    }

    /**
     * Asks the server for this resource's script with a POST and stores it through saveScript at
     * scriptFileName, which must already be set.
     */
    private void getScriptFromAPM() {
        URLConnector connector = getURLConnector();
        connector.setMethod("POST");
        // The returned text is URL-decoded in saveScript before it is encrypted to disk.
        String seleniumScript = connector.send(getUrl("Agent"), "method=getSeleniumScript&mid=" + resourceid + "&agentid=" + agentId);
        EUMLog.log(MODULE, "Test Playback Text xmlResponse : " + seleniumScript);
        try {
            saveScript(seleniumScript);
        } catch (IOException ce) {
            ce.printStackTrace();
        }
    }

    /**
     * Walks every eumConfig entry and builds a connector for each, so the last entry visited
     * decides both the returned connector and apmProps; with an empty map it returns null and
     * apmProps keeps its old value.
     */
    private URLConnector getURLConnector() {
        Iterator keys = eumConfig.keySet().iterator();
        URLConnector connector = null;
        String key;
        while (keys.hasNext()) {
            key = (String) keys.next();
            apmProps = (Hashtable) eumConfig.get(key);
            connector = new URLConnector(new HashMap(apmProps), "AGENT", "DATATHREAD");
        }
        return connector;
    }

    public String getUrl(String uri) {
        return "https://" + getProperty("host") + ":" + getProperty("port") + "/" + uri;
    }

    /**
     * Returns the value as a string, or null when the key is absent.
     */
    public String getProperty(String key) {
        if (apmProps.containsKey(key)) {
            return "" + apmProps.get(key);
        }
        return null;
    }

    /**
     * Runs the login sequence on the given connector: a GET of the Agent page, a POST of the
     * credentials to j_security_check, then a GET and a POST to Agent whose replies are only
     * logged. Returns true whenever no exception is thrown, whatever the replies contain.
     */
    public boolean login(URLConnector connector) {
        String resp;
        try {
            connector.setMethod("GET");
            connector.send(getUrl("Agent"), " ");
            connector.setMethod("POST");
            // The referer is set to the Agent page before the credential POST.
            connector.setReferer(getUrl("Agent"));
            String password = getProperty("password");
            // When opm_plugin is true the password sent is the username followed by @opm instead
            // of the stored password.
            if (Boolean.parseBoolean(getProperty("opm_plugin"))) {
                password = getProperty("username") + "@opm";
            }
            // Both credentials are URL-encoded as UTF-8 form values; the empty-string prefix turns
            // a null property into the text null rather than throwing.
            connector.send(getUrl("j_security_check"), "j_username=" + URLEncoder.encode("" + getProperty("username"), "UTF-8") + "&j_password=" + URLEncoder.encode("" + password, "UTF-8"));
            connector.setMethod("GET");
            resp = connector.send(getUrl("Agent"), "test=test");
            connector.setMethod("POST");
            String postResponse = connector.send(getUrl("Agent"), "test=test");
            EUMLog.log(MODULE, "RRR: " + resp);
            EUMLog.log(MODULE, "RRR: " + postResponse);
            return true;
        } catch (Exception en) {
            EUMLog.log(MODULE, "LOGIN_FAILED\"" + Util.getStackTrace(en));
            en.printStackTrace();
        }
        return false;
    }

    /**
     * Decodes the URL-encoded script text and writes it encrypted to scriptFileName; if decoding
     * fails the text is written as received.
     */
    private void saveScript(String seleniumScript) throws IOException {
        try{
            seleniumScript = URLDecoder.decode(seleniumScript, "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }
        FileEncryptUtil.encryptFile(seleniumScript, scriptFileName);
    }

    /**
     * Discovery runs the same full collection as a scheduled call.
     */
    public HashMap discover(Hashtable config) {
        return startDatacollection(config);
    }

    /**
     * Builds the properties the playback agent needs, resolves the agent port, asks the agent to
     * run the script and copies its answer into the result fields before building the returned
     * map.
     */
    public HashMap doPlayBack() {
        EUMLog.log(MODULE, "Preparing for playback");
        Hashtable monitorProperties = new Hashtable();
        monitorProperties.put("mt", "REALBROWSER");
        // resourceid must be a numeric string; Long.parseLong throws otherwise.
        monitorProperties.put("mid", Long.parseLong(resourceid));
        monitorProperties.put("ut", lastUpdatedTime);
        monitorProperties.put("ct", collectionTime);
        monitorProperties.put("locId", locationId);
        monitorProperties.put("bt", browserType);
        monitorProperties.put("bv", 1401);
        monitorProperties.put("tt", thinkTime);
        monitorProperties.put("jserr", captureJSErrors);
        monitorProperties.put("isTestPlayBack", isTestPlayBack);
        monitorProperties.put("sfn", scriptAbsolutePath);
        monitorProperties.put("ssDc", isScreenShotDC);
        // pageLoadTimeout must be numeric here, since it is parsed again without a fallback.
        monitorProperties.put("pglt",Integer.parseInt(pageLoadTimeout));
        // The agent is always asked not to store HTML but to store a screenshot when the run is in
        // trouble, whatever the fields of the same names hold.
        monitorProperties.put("storeHtmlResp", false);
        monitorProperties.put("storeTroubleScrnSht", true);
        monitorProperties.put("resolution", resolution);
        monitorProperties.put("currStat", currentStatus);
        monitorProperties.put("acceptUntrustedCertificates",acceptUntrustedCertificates);
        // Counts how many times the script has been fetched; each refetch below raises it by one
        // before the next attempt.
        monitorProperties.put("refetchScriptCount",1); //initial count set to 1
        monitorProperties.put("userAgent",userAgent);
        monitorProperties.put("totpKey",totpKey);

        String serverDir = System.getProperty("eum.home");
        // Default agent port, used when geckoprops.conf is missing or empty.
        int port=9595;
        File file = new File(serverDir+File.separator+"conf"+File.separator+"geckoprops.conf");

        // Use the port configured in geckoprops.conf when present
        if(file.exists() && file.length()>0) {
            FileInputStream fileInputStream=null;
            Properties rbmProps = new Properties();
            try {
                fileInputStream = new FileInputStream(file);
                rbmProps.load(fileInputStream);
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException io){
                io.printStackTrace();
            }finally{
                if(fileInputStream!=null){
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // When the file exists it must define realBrowserPort; getProperty then returns null
            // and Integer.parseInt throws out of doPlayBack.
            String rbmPort = rbmProps.getProperty("realBrowserPort");
            port = Integer.parseInt(rbmPort);
            // Publishes the port in Constants so other code reads the same value.
            com.calvodex.eum.util.Constants.rbmPort = port;
            EUMLog.log("REALBROWSERDC","Selenium server port : "+port);
            EUMLog.log("REALBROWSERDC","Selenium server dir : "+ serverDir);
        }

        Map response = null;
        // At most five attempts. A stopped agent costs a three-second wait, so up to 15 seconds
        // are spent waiting; a null reply from a running agent retries at once; a refetchScript
        // reply downloads and renumbers the script before the next attempt; any other reply ends
        // the loop.
        for(int i = 0 ;i<5;i++){
            // A new controller is created for each attempt.
            RBMAgentController rbm_dc_util = new RBMAgentController();
            if (rbm_dc_util.isAgentRunning(port, browserType)) {
                response = rbm_dc_util.getResponse(monitorProperties, port, resourceid, browserType);
                // Refetching is skipped in test playback, so there a refetchScript reply ends the
                // loop like any other reply.
                if(response != null && "refetchScript".equals(response.get("reason")) && !isTestPlayBack/*If reason and not testPlayback, then refetch script from APM*/){
                    EUMLog.log(MODULE, "AMRealBrowserDataCollector :: Refetching RBM Script for resource - "+resourceid);
                    getScriptFromAPM();
                    // The refetched script is always renumbered in the scheduled-script folder,
                    // the same file scheduled runs read.
                    modifyScript(scriptFileName, EUMSecurityUtil.EUMFolders.RBM_SCRIPT_DIRECTORY, true);
                    int count = (Integer)monitorProperties.get("refetchScriptCount");
                    monitorProperties.put("refetchScriptCount",count+1);
                } else if(response != null){
                    /*No need to wait if the method gets a response or else wait and retry again.*/
                    break;
                }
            } else {
                EUMLog.log(MODULE, "AMRealBrowserDataCollector :: Agent not started yet :: Waiting for 3seconds");
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Results are copied only when the reply carries availability; otherwise every result
        // field keeps its default and the XML reports those defaults.
        if(response!=null && response.get("availability")!=null) {
            try {
            	// A cast or unboxing failure anywhere in this block jumps to the catch, and the
            	// fields after it keep their earlier values.
            	availability = ((Boolean)response.get("availability")) ? 1 : 0;
               
                if(response.get("updateScriptFromIntelligentPlay") != null){
                    updateScriptFromIntelligentPlay = Boolean.parseBoolean(response.get("updateScriptFromIntelligentPlay").toString());
                }
                // errorCode must be present as an Integer, or unboxing throws and the rest of this
                // block is skipped.
                errorCode=(Integer)response.get("errorCode");
                //If not available, then we need another data
                if(availability == 0){
                	// Failure details are read only for an unavailable run; an available run
                	// leaves them null.
                	errorVariables = (HashMap)response.get("errorVariables");
                	failedStepId = (Long)response.get("failedStepId");
                	failedActionId = (Integer)response.get("failedActionId");
                	failedURL = (String)response.get("failedURL");
                	reason = (String)response.get("reason");
                }
                String screenShotfile = (String)response.get("screenShotfilePath");
                String contentfile = (String)response.get("contentfilePath");
                // The content file is chosen only when storeHtmlResp is set, the run is available
                // and either trouble screenshots are off or no screenshot exists; in every other
                // case a screenshot path, if present, wins.
                if(contentfile != null && storeHtmlResp && availability == 1 && ((!storeTroubleScrnSht) || (screenShotfile==null))){
                    dfsBlockId = "-1";
                    dfsFilePath = contentfile;
                } else if(screenShotfile != null) {
                    dfsBlockId = "-1";
                    dfsFilePath = screenShotfile;
                }
                // Total run time from the agent; it feeds transactionTime in the XML and the
                // per-step average below.
                transactionTime =  (Long)response.get("responseTime");
                if(response.get("jserr") != null){
                    jsErrors = (String) response.get("jserr");
                }
               
                    steps = (ArrayList<Properties>)response.get("steps");
               
                // The content-check strings are read only when contentCheckError is present and
                // true.
                if(response.containsKey("contentCheckError") && (boolean)response.get("contentCheckError")){
                	contentCheckTroublestatus = true;
                	availabilityString = (String)response.get("accStr");
            		unAvailabilityString = (String)response.get("uccStr");
            		failedPresentStr = (String)response.get("failedPresentStr");
                	failedNotPresentStr = (String)response.get("failedNotPresentStr");
                	failedPresentIdentifierStr = (String)response.get("failedPresentIdentifierStr");
                	failedNotPresentIdentifierStr = (String)response.get("failedNotPresentIdentifierStr");
                	identifierForAssertText = (String)response.get("identifierForAssertText");
                }

               // Integer division of the total time by the step count; 9000 ms over 3 steps gives
               // 3000, and 10 ms over 3 steps gives 3.
               if(steps.size() > 0 && transactionTime != null && transactionTime > 0 ){
                   responseTime = transactionTime / steps.size();
                }
                // The Edge and Chrome flags are only ever set to true here, never cleared.
                if(response.containsKey("showEdgeUpdateMsg") && (boolean)response.get("showEdgeUpdateMsg")) {
                    Util.setShowEdgeUpdateMsg(true);
                }
                // flag the Chrome update message in Util
                if(response.containsKey("showChromeUpdateMsg") && (boolean)response.get("showChromeUpdateMsg")){
                    Util.setShowChromeUpdateMsg(true);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            EUMLog.log(MODULE, "RBMDataCollector(" + resourceid + ") : Received response is either null or does not have availability attribute");
        }
        return getResponseHashMap();
    }

    /**
     * getResponseInXml runs before availability is read, so any availability change made while
     * building the XML is what goes into the map.
     */
    public HashMap getResponseHashMap(){
        HashMap responseMap = new HashMap();
        responseMap.put("xmlResponse", getResponseInXml());
        responseMap.put("respTime", responseTime + "");
        responseMap.put("availability", availability);
        if(isTestPlayBack){
            // In test playback the DC result is turned into XML, wrapped in an APP root and posted
            // to the server as an updatereport, and IDC is set to true in the returned map.
            String xmlString = new AgentExecutor().fetchXMLResponseFromDCResult(responseMap);
            // Drops everything up to and including the first closing angle bracket, which removes
            // the XML declaration of the fetched string before it is wrapped.
            xmlString = xmlString.substring(xmlString.indexOf(">") + 1);
            StringBuffer report = new StringBuffer();
            report.append("<?xml version=\"1.0\" standalone=\"no\"?><APP>");
            report.append(xmlString);
            report.append("</APP>");
            URLConnector urlConnector = getURLConnector();
            urlConnector.setMethod("POST");

            try {
                // The whole report is URL-encoded as UTF-8 and sent with the agent id; the reply
                // is only logged.
                String apmResponse = urlConnector.send(getUrl("Agent"), "method=updatereport&reportxml=" + URLEncoder.encode(report.toString(), "UTF-8") + "&agentid=" + agentId);
                EUMLog.log(MODULE, "RBMDataCollector(" + resourceid + ") : APM Response - " + apmResponse);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            responseMap.put("IDC", "true");
        }

        return responseMap;
    }

    /**
     * Returns end minus start from the JSON timings, or -1.0 when either key is missing or not
     * numeric. For example domainLookupEnd 30 and domainLookupStart 10 give 20.
     */
    private Double calculateValue(JSONObject metrics, String endKey, String startKey){
        try{
            return metrics.getDouble(endKey) - metrics.getDouble(startKey);
        }catch(Exception e){
            return -1.0;
        }
    }

    /**
     * Adds derived phase durations to the same JSON object and returns it. A field that cannot be
     * computed holds -1.0, except sslTime, which is 0 when there is no secure connection.
     */
    private JSONObject calculateMetrics(JSONObject metrics){
        try {
            metrics.put("redirectionTime", calculateValue(metrics, "redirectEnd", "redirectStart"));
            metrics.put("dnsTime", calculateValue(metrics, "domainLookupEnd", "domainLookupStart"));
            metrics.put("networkLatency", calculateValue(metrics, "responseStart", "requestStart"));
            metrics.put("downloadTime", calculateValue(metrics, "responseEnd", "responseStart"));
            try {
                //If the request supports secureConnection, calculate SSLTime and ConnectionTime
                if(Double.parseDouble(metrics.get("secureConnectionStart").toString()) != 0 ){
                    metrics.put("sslTime", calculateValue(metrics, "connectEnd", "secureConnectionStart"));
                    metrics.put("connectionTime", calculateValue(metrics, "secureConnectionStart", "connectStart"));
                }else{
                    metrics.put("connectionTime", calculateValue(metrics, "connectEnd", "connectStart"));
                    metrics.put("sslTime", 0);
                }
            }catch(JSONException jsonEx){
                metrics.put("connectionTime", calculateValue(metrics, "connectEnd", "connectStart"));
                metrics.put("sslTime", 0);
            }
            // stallTime adds up only the positive gaps between phases, so missing keys, which give
            // -1.0, and negative gaps add nothing. With fetchStart 0, domainLookupStart 5,
            // domainLookupEnd 30, connectStart 32, connectEnd 80 and requestStart 85, the result
            // is 5 + 5 + 2 = 12.
            double blockingTime = 0;
            double totalBlockingTime = 0;
            blockingTime = calculateValue(metrics, "requestStart", "connectEnd");
            totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime ;
            blockingTime = calculateValue(metrics, "connectStart", "domainLookupEnd");
            totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime ;
            blockingTime = calculateValue(metrics, "domainLookupStart", "fetchStart");
            totalBlockingTime = (blockingTime > 0) ? (totalBlockingTime + blockingTime) : totalBlockingTime ;
            metrics.put("stallTime", totalBlockingTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metrics;
    }

    /**
     * Parses a step's performance JSON, derives page-level metrics and then per-resource metrics
     * for each entry of resourceMetrics. Returns null on any failure, including a missing
     * resourceMetrics array; the caller then falls back to the raw JSON.
     */
    private JSONObject calculatePerfMetrics(String perfStr) {
        try {
            JSONObject stepPerf = new JSONObject(perfStr);
            stepPerf = calculateMetrics(stepPerf);
            JSONArray resMetrics = (JSONArray) stepPerf.get("resourceMetrics");

            for(int i = 0; i< resMetrics.length(); i++){
                JSONObject resPerf = (JSONObject)resMetrics.get(i);
                // A zero "requestStart" means the resource has no timing data, so all timings are marked as -1
                if(Double.parseDouble(resPerf.get("requestStart").toString()) != 0){
                    resPerf = calculateMetrics(resPerf);
                }else{
                    resPerf.put("redirectionTime", -1);
                    resPerf.put("dnsTime", -1);
                    resPerf.put("connectionTime", -1);
                    resPerf.put("sslTime", -1);
                    resPerf.put("stallTime", -1);
                    resPerf.put("networkLatency", -1);
                    resPerf.put("downloadTime", -1);

                }
                // Each updated entry is written back at its own index, so the order of resources
                // is kept.
                resMetrics.put(i, resPerf);
            }
            stepPerf.put("resourceMetrics", resMetrics);
            return stepPerf;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one DC element from the result fields in one of two formats, chosen by
     * isTestPlayBack. It also uploads the screenshot in scheduled runs and may change
     * availability. Returns null if anything throws.
     */
    public String getResponseInXml() {
        try {
            xmlResponse = new StringBuffer("");
            // Test-playback format: attributes on DC plus one STEPS child per step carrying the
            // step's content-check results.
            if(isTestPlayBack){
                xmlResponse.append("<?xml version=\"1.0\" standalone=\"no\"?>");
                xmlResponse.append("\n<DC mid=\"" + resourceid + "\" ");
                xmlResponse.append("locid=\"" + locationId + "\" ");
                xmlResponse.append("ct=\"" + collectionTime + "\" ");
                xmlResponse.append("availability=\"" + availability + "\" ");
                xmlResponse.append("transactionTime=\"" + transactionTime + "\" ");
                xmlResponse.append("responseTime=\"" + responseTime + "\" ");
                xmlResponse.append("testPlay=\"true\" ");
                xmlResponse.append("bt=\"" + browserType + "\" ");
                try {
                    xmlResponse.append("scriptName=\"" + new File(scriptFileName).getName() + "\" ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // script_availability is the inverse of availability: an available run writes 0
                // and an unavailable one writes 1.
                xmlResponse.append("script_availability=\"" + ((availability == 1) ? 0 : 1) + "\" ");
                if (isDiscovery) {
                    xmlResponse.append(" discovery=\"true\"");
                }
                // Passing responseTime through its string form and back keeps the number, with -1
                // as the fallback for a value that does not parse.
                xmlResponse.append("script_responsetime=\"" + Util.parseLong(responseTime + "", -1) + "\" ");
                xmlResponse.append("error_code=\"" + errorCode + "\" ");
                if (availability == 0) {
                    // Only a non-empty error variable map adds thinkTime, pageLoadTime and the
                    // variables; the failed step, action, URL and reason are written in either
                    // case.
                    if(errorVariables == null || errorVariables.isEmpty()){
                    	//Nothing to do
                    }else{
                    	xmlResponse.append("thinkTime=\"" + thinkTime + "\" ");
                    	xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
                    	Set<Map.Entry<String,String>> entrySet = errorVariables.entrySet();
                    	for(Map.Entry<String, String> entry : entrySet){
                    		// pageLoadTime is already written above, so the same key from the map
                    		// is skipped to avoid a duplicate attribute.
                    		if("pageLoadTime".equalsIgnoreCase(entry.getKey()))
                    			continue;
                    		xmlResponse.append(Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
                    	}
                    }
                    xmlResponse.append("fSId=\"" + failedStepId + "\" ");
                    xmlResponse.append("fAId=\"" + failedActionId + "\" ");
                    xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
                    xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");
                }
                // The file attributes are written only when both values are non-empty; doPlayBack
                // sets them together.
                if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
                    xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
                    xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
                }
                xmlResponse.append(">");

                if (steps != null) {
                	Iterator<Properties> stepsItr = steps.iterator();
                	while(stepsItr.hasNext()){
                		Properties stepProperties = stepsItr.next();
                		xmlResponse.append("\n\t<STEPS mid=\"" + stepProperties.get("stepId") + "\" ");
                		if (stepProperties.get("candidate") != null) {
                            xmlResponse.append("candidate=\"" + Util.escapeXML(stepProperties.get("candidate").toString()) + "\" ");
                        }
                        if (stepProperties.get("intelligentPlayCandidates") != null) {
                            xmlResponse.append("intelligentPlayCandidates=\"" + Util.escapeXML(stepProperties.get("intelligentPlayCandidates").toString()) + "\" ");
                        }
                        xmlResponse.append("respTime=\"" + stepProperties.get("responseTime") + "\" ");
                        
                        // Content checks default to passed when the agent gave no status for a
                        // step.
                        boolean accStatus = true;
                        if (stepProperties.get("availableTextStatus") != null) {
							accStatus = (boolean) stepProperties.get("availableTextStatus");
                        }
                        
                        boolean uccStatus = true;
                        if (stepProperties.get("unAvailableTextStatus") != null) {
							uccStatus = (boolean) stepProperties.get("unAvailableTextStatus");
                        }
                        
                    	xmlResponse.append("acc=\"" + accStatus + "\" ");
                    	// The failing keyword is written only for a failed check.
                    	if(!accStatus){
                    		xmlResponse.append("accStr=\""+Util.escapeXML(""+stepProperties.get("failedAvailableKeyWord"))+"\" ");
                    	}
                    	xmlResponse.append("ucc=\"" + uccStatus + "\" ");   
                    	if(!uccStatus){
                    		xmlResponse.append("uccStr=\""+Util.escapeXML(""+stepProperties.get("failedUnavailableKeyWord"))+"\" ");
                    	}
                    	if(stepProperties.get("removecmds") != null) {
                			xmlResponse.append("removecmds=\""+Util.escapeXML(""+stepProperties.get("removecmds"))+"\" ");
                		}
                		xmlResponse.append("/>");
                	}
                }
                xmlResponse.append("\n</DC>");
            }else {
                // Scheduled-run format: DC attributes, then an RBMURL table with one row per step
                // and a PERFORMANCE element holding per-step timing JSON.
                xmlResponse.append("\n<DC mid=\"" + resourceid + "\" ");
                xmlResponse.append("locid=\"" + locationId + "\" ");
                xmlResponse.append("ct=\"" + collectionTime + "\" ");
                xmlResponse.append("transactionTime=\""+transactionTime+"\" ");
                xmlResponse.append("script_responsetime=\""+responseTime+"\" ");
                xmlResponse.append("bt=\"" + browserType + "\" ");
                xmlResponse.append("error_code=\"" + errorCode + "\" ");
                if (availability == 0) {
                	// Without error variables, a message key or the reason becomes script_message.
                	// A text assertion failure writes none here, leaving room for the
                	// content-check message further down.
                	if(errorVariables == null || errorVariables.isEmpty())
                    {
                    	if(errorCode != Constants.REALBROWSER_TEXT_ASSERTION_FAILED){
                    		String toAppend = "";
                    		// A script syntax error always uses the error-code message key, even
                    		// when a reason exists; otherwise a non-empty reason wins, and a
                    		// positive code is the last fallback.
                    		if(errorCode == Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR){
                        		toAppend = "eum.dc.errorcode." + errorCode;
                        	} else if(reason != null && !"".equals(reason)){
                        		toAppend=Util.escapeXML(reason);
                            }else if(errorCode > 0) {
                                toAppend = "eum.dc.errorcode."+errorCode;
                            }
                    		// When no case applies, script_message is written with an empty value.
                    		xmlResponse.append("script_message=\"" + toAppend + "\" ");
                    	}
                    	
                    	
                    } else{
                    	// thinkTime is written under the name timeout in this format.
                    	xmlResponse.append("timeout=\"" + thinkTime + "\" ");
                    	xmlResponse.append("pageLoadTime=\"" + pageLoadTimeout + "\" ");
                    	Set<Map.Entry<String,String>> entrySet = errorVariables.entrySet();
                    	for(Map.Entry<String, String> entry : entrySet){
                    		if("pageLoadTime".equalsIgnoreCase(entry.getKey()))
                    			continue;
                    		xmlResponse.append(Util.escapeXML(entry.getKey()) + "=\"" + Util.escapeXML(entry.getValue()) + "\" ");
                    	}
                    	
                    	HashMap rbmError = errorVariables;
                    	// Adds script_message and script_message_args from the error code and
                    	// variables; codes without an entry in getMessageForErrorCode add nothing.
                    	Properties messageForErrorCode = getMessageForErrorCode(errorCode, rbmError);

                        // no message properties for unknown error codes
                        if(messageForErrorCode != null){
                            Iterator<Object> errIterator = messageForErrorCode.keySet().iterator();
                            while(errIterator.hasNext()){
                                String key = (String)errIterator.next();
                                xmlResponse.append(key+"=\""+messageForErrorCode.getProperty(key)+"\" ");
                            }
                        }
                    }
                    
                    xmlResponse.append("fSId=\"" + failedStepId + "\" ");
                    xmlResponse.append("fAId=\"" + failedActionId + "\" ");
                    xmlResponse.append("fURL=\"" + Util.escapeXML(failedURL) + "\" ");
                    xmlResponse.append("reason=\"" + Util.escapeXML(reason) + "\" ");
                }
              
                // Building the scheduled XML also uploads the screenshot file to the server, so
                // each call here repeats the upload.
                if (dfsBlockId != null && dfsFilePath != null && !dfsBlockId.equals("") && !dfsFilePath.equals("")) {
                    xmlResponse.append("dfsbid=\"" + dfsBlockId + "\" ");
                    xmlResponse.append("dfsfp=\"" + dfsFilePath + "\" ");
                    uploadImageToAPM(dfsFilePath);
                }
               
                if (jsErrors != null) {
                    xmlResponse.append("jserr=\"" + Util.escapeXML(jsErrors) + "\" ");
                }
              
                // Runs only when content checks failed and no script_message was written above.
                // The message keys are tried in a fixed order: both present and absent text
                // failed, present text failed, absent text failed, then the two element-bound
                // variants.
                if(contentCheckTroublestatus && (!xmlResponse.toString().contains("script_message="))){
                	if((failedPresentStr != null && !"".equals(failedPresentStr)) && (failedNotPresentStr != null && !"".equals(failedNotPresentStr))){
                		xmlResponse.append("script_message=\"am.selenium.content.Available.NotAvailable\" ");
                        xmlResponse.append("script_message_args=\"" + Util.escapeXML(failedPresentStr)+ "," + Util.escapeXML(failedNotPresentStr)+ "\" ");
    				} else if (failedPresentStr != null && !"".equals(failedPresentStr)) {
    					xmlResponse.append("script_message=\"am.selenium.contentNotAvailable\" ");
    					xmlResponse.append("script_message_args=\"" +  Util.escapeXML(failedPresentStr) + "\" ");
    				} else if (failedNotPresentStr != null && !"".equals(failedNotPresentStr)) {
    					xmlResponse.append("script_message=\"am.selenium.contentAvailable\" ");
    					xmlResponse.append("script_message_args=\"" +  Util.escapeXML(failedNotPresentStr) + "\" ");
    				} else if(failedPresentIdentifierStr != null && !"".equals(failedPresentIdentifierStr)){
                    	xmlResponse.append("script_message=\"am.selenium.contentNotAvailable.for.element\" ");
                    	xmlResponse.append("script_message_args=\"" + Util.escapeXML(failedPresentIdentifierStr) + "," + Util.escapeXML(identifierForAssertText) + "\" ");
                    } else if (failedNotPresentIdentifierStr != null && !"".equals(failedNotPresentIdentifierStr))  {
                    	xmlResponse.append("script_message=\"am.selenium.contentAvailable.for.element\" ");
    					xmlResponse.append("script_message_args=\"" + Util.escapeXML(failedNotPresentIdentifierStr) + "," + Util.escapeXML(identifierForAssertText) + "\" ");
                	}
                    // Content-check trouble marks the run unavailable only for a text assertion
                    // failure; any other error code makes it available. This change reaches
                    // getResponseHashMap because that map reads availability after the XML is
                    // built.
                    if(errorCode == Constants.REALBROWSER_TEXT_ASSERTION_FAILED){
                        availability = 0;
                    }else{
                        availability = 1;
                    }
                }
                
                // Written after the content-check override, so it reflects the final availability.
                xmlResponse.append("script_availability=\"" + ((availability == 1) ? 0 : 1) + "\" ");
                xmlResponse.append(">");

                // When steps is null neither the table nor the PERFORMANCE element is written.
                if (steps != null) {
                	int index = 1;
                	JSONArray perfMetrics = new JSONArray();
                    String stepId;
                    // The header row names the five columns each step row fills in this order.
                    xmlResponse.append("<TABULAR tableName=\"RBMURL"+"\">");
                    xmlResponse.append("<Row>");
                    xmlResponse.append("<Value>stepName</Value>");
                    xmlResponse.append("<Value>stepTransactionTime</Value>");
                    xmlResponse.append("<Value>custom_row_availability</Value>");
                    xmlResponse.append("<Value>custom_row_message</Value>");
                    xmlResponse.append("<Value>stepId</Value>");
                    xmlResponse.append("</Row>");
                    Iterator<Properties> stepsItr = steps.iterator();
                    while(stepsItr.hasNext()){
                    	JSONObject stepJSON = new JSONObject();
                		Properties stepProperties = stepsItr.next();
                		// Steps without perfMetrics contribute an empty JSON object that gets only
                		// the stepId entry.
                		if (stepProperties.get("perfMetrics") != null) {
                        	stepJSON = calculatePerfMetrics(stepProperties.get("perfMetrics").toString());  // returns null in case of any exceptions
                            stepJSON = (stepJSON == null) ? new JSONObject(stepProperties.get("perfMetrics").toString()) : stepJSON;
                        }

                        xmlResponse.append("<Row>");
                		stepId = String.valueOf(stepProperties.get("stepId"));
                        // The row name comes from stepMap using the agent's stepId, which matches
                        // only when the script on disk was numbered by marshallScript.
                        xmlResponse.append("<Value>").append(Util.escapeXML(stepMap.get(stepId))).append("</Value>");
                        xmlResponse.append("<Value>").append(stepProperties.get("responseTime")).append("</Value>");
                        // The first failure key found decides the row: 0 for availability and a
                        // message of the key name, a hash and its value, with the identifier text
                        // added for element-bound checks. A step with none of these keys gets 1
                        // and Step Available.
                        if(stepProperties.containsKey("failedAvailableKeyWord")){
                        	xmlResponse.append("<Value>").append("0").append("</Value>");
                            xmlResponse.append("<Value>").append(Util.escapeXML("failedAvailableKeyWord#"+stepProperties.get("failedAvailableKeyWord"))).append("</Value>");
                        } else if(stepProperties.containsKey("failedUnavailableKeyWord")){
                        	xmlResponse.append("<Value>").append("0").append("</Value>");
                            xmlResponse.append("<Value>").append(Util.escapeXML("failedUnavailableKeyWord#"+stepProperties.get("failedUnavailableKeyWord"))).append("</Value>");
                        } else if(stepProperties.containsKey("failedAvailableIdentifierKeyWord")){
                        	xmlResponse.append("<Value>").append("0").append("</Value>");
                            xmlResponse.append("<Value>").append(Util.escapeXML("failedAvailableIdentifierKeyWord#"+stepProperties.get("failedAvailableIdentifierKeyWord")+"#"+stepProperties.get("identifierForAssertText"))).append("</Value>");
                        } else if(stepProperties.containsKey("failedUnavailableIdentifierKeyWord")){
                        	xmlResponse.append("<Value>").append("0").append("</Value>");
                            xmlResponse.append("<Value>").append(Util.escapeXML("failedUnavailableIdentifierKeyWord#"+stepProperties.get("failedUnavailableIdentifierKeyWord")+"#"+stepProperties.get("identifierForAssertText"))).append("</Value>");
                        } else if(stepProperties.containsKey("identifierForAssertTextError")){
                        	xmlResponse.append("<Value>").append("0").append("</Value>");
                            xmlResponse.append("<Value>").append(Util.escapeXML("identifierForAssertTextError#"+stepProperties.get("identifierForAssertTextError"))).append("</Value>");
                        } else{
                        	xmlResponse.append("<Value>").append("1").append("</Value>");
                            xmlResponse.append("<Value>").append("Step Available.").append("</Value>");
                        }
                        
                        
                        // The stepId column is the 1-based position of the step in the list, not
                        // the agent's step id.
                        xmlResponse.append("<Value>").append(index).append("</Value>");
                        // In the performance JSON the stepId entry holds the step name from
                        // stepMap.
                        stepJSON.put("stepId",stepMap.get(stepId));
                        perfMetrics.put(stepJSON);
                        
                        xmlResponse.append("</Row>");
                        index++;
                	}
                	xmlResponse.append("</TABULAR>");
                	// The JSON array is XML-escaped so it can sit as text inside the element.
                	xmlResponse.append("<PERFORMANCE>").append(Util.escapeXML(perfMetrics.toString())).append("</PERFORMANCE>");
                	
                }
                xmlResponse.append("\n</DC>");
            }
            EUMLog.log(MODULE, "RBMDataCollector(" + resourceid + ") : Response in XML : " + xmlResponse);
            return xmlResponse.toString();
        } catch (Exception e) {
            EUMLog.log(MODULE, "RBMDataCollector(" + resourceid + ") : Exception occured in getReponseInXml - " + e);
            EUMLog.log(MODULE, Util.getStackTrace(e));
            return null;
        }
    }

     /**
      * Decrypts the script, replaces each step line with a numbered begin_step call and writes the
      * result back encrypted to the same file; a write failure is printed and leaves the file
      * unchanged.
      */
     private void modifyScript(String filename, EUMSecurityUtil.EUMFolders folder, boolean isFullPath) {
        String script = readFileContentToString(filename, folder, isFullPath);
        String modifiedScript = marshallScript(filename, script);
        try {
            saveAsFileInToDisk(filename, modifiedScript);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writing goes through FileEncryptUtil, so script files on disk stay encrypted and are read
     * back through readFileContentToString.
     */
    private void saveAsFileInToDisk(String file, String content) throws IOException {
        FileEncryptUtil.encryptFile(content, file);
    }

    public String readFileContentToString(String filename, EUMSecurityUtil.EUMFolders folder, boolean isFullPath) {
        return FileEncryptUtil.decryptFile(filename, folder, isFullPath);
    }

    /**
     * Rebuilds the script line by line, giving step lines ascending ids and copying all other
     * lines unchanged. Each line, including the last, ends with a newline in the result.
     */
    public String marshallScript(String scriptName, String script) {
        StringBuffer toReturn = new StringBuffer();
        Pattern pattern = Pattern.compile(PATTERN);
        Properties stepProperties = new Properties();

        String[] splitScript = script.split("\n");
        // The first step gets 10000000000000001, the second 10000000000000002 and so on, in the
        // order step lines appear.
        long stepId = 10000000000000001L;
        for (String str : splitScript) {
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                toReturn.append(replaceStepWithId(str, stepId)).append("\n");
                stepId += 1;
            } else {
                toReturn.append(str).append("\n");
            }
        }
        EUMLog.log(MODULE, "Modified Script : " + toReturn);
        return toReturn.toString();
    }

    /**
     * Takes the text between the first and the last double quote as the step name and returns a
     * fresh call carrying the id first. For begin_step("Login") and id 10000000000000001 it
     * returns begin_step("10000000000000001","Login").
     */
    public String replaceStepWithId(String str, long stepId) {
        StringBuffer toReturn = new StringBuffer();
        // A line with fewer than two quotes makes substring throw.
        String stepName = str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""));

        EUMLog.log(MODULE, "Step Name : " + stepName);
        toReturn.append("begin_step").append("(").append("\"").append(stepId).append("\"").append(",").append("\"").append(stepName).append("\"").append(")");


        EUMLog.log(MODULE, "Modified Begin step : " + toReturn);


        return toReturn.toString();
    }

    /**
     * Posts the file to the server's imgFileUpload method with the resource, agent and collection
     * time. Only the file name of the given path is kept; the file is read from the screenshot
     * folder under that name.
     */
    private void uploadImageToAPM(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        String newFileLocation = SCEENSHOT_DIRECTORY + File.separator + fileName;
        URLConnector connector = getURLConnector();
        connector.setMethod("POST");
        // The reply is only logged; a failed upload does not change the XML.
        String response = connector.send(getUrl("Agent")+"?method=imgFileUpload", "mid=" + resourceid + "&agentid=" + agentId + "&collectionTime=" + collectionTime, EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, newFileLocation);
        EUMLog.log(MODULE, "Img upload Result : " + response);
    }

    /**
     * Maps an error code to a message key of the form eum.dc.errorcode followed by the code, plus
     * comma-joined arguments drawn from the error variables. Returns null for zero, for codes not
     * listed or on any exception.
     */
    public Properties getMessageForErrorCode(int errorCode, HashMap props){
        Properties toReturn = new Properties();
        ArrayList<String> templateValues = new ArrayList<String>();
        // Escape XML special characters in the error variables
        String stepURL = Util.escapeXML((String)props.get("stepUrl"));
        
        // URLs over 150 characters are cut to their first 150 and marked with three dots, so a
        // 200-character URL becomes 153 characters.
        if(stepURL != null && stepURL.length() > 150){
    		stepURL = stepURL.substring(0, 150) + "...";
    	}
        
        String assertTitle = Util.escapeXML((String)props.get("assert_title"));
        String titleFound = Util.escapeXML((String)props.get("title_found"));
        String elementDName = Util.escapeXML((String)props.get("dispName"));
        String element = Util.escapeXML((String)props.get("element"));
        String stepName = Util.escapeXML((String)props.get("stepName"));
        String capturedURL = Util.escapeXML((String)props.get("capturedURL"));
        String frameLocator = Util.escapeXML((String)props.get("frameLocator"));
        String pageLoadTime = Util.escapeXML((String)props.get("pageLoadTime"));
        String windowName = Util.escapeXML((String)props.get("windowName"));
        String lineNumber = Util.escapeXML((String)props.get("searchrowcount"));
        try{
            // Each case sets script_message and, for most codes, script_message_args, with the
            // arguments in the order that code's message expects.
            if(errorCode != 0){
                switch(errorCode){
                    case Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",element+","+stepName+","+stepURL);
                    	break;

                    case Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH:
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",element+","+stepName+","+capturedURL + "," +stepURL);
                    	break;

                    case Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",elementDName + ","+element+","+stepName+ ","+stepURL);
                    	break;

                    case Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",elementDName + ","+element+","+stepName+","+capturedURL+","+stepURL);
                    	break;

                    case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",element+","+stepName+","+stepURL);
                    	break;

                    case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",element+","+stepName+","+capturedURL+","+stepURL);
                    	break;

                    case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",elementDName+","+element+","+stepName+","+stepURL);
                    	break;

                    case Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH);
                    	toReturn.setProperty("script_message_args",elementDName+","+element+","+stepName+","+capturedURL+","+stepURL);
                    	break;

                    // The bad-request and unauthorized codes, like the crash code further down,
                    // carry a message key without arguments.
                    case Constants.REALBROWSER_HTTP_ERROR_BADREQUEST:
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_HTTP_ERROR_BADREQUEST);
                    	break;

                    case Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_HTTP_ERROR_NOTFOUND:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_HTTP_ERROR_NOTFOUND);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED:
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED);
                    	break;

                    case Constants.REALBROWSER_NETWORK_ERROR:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_NETWORK_ERROR);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_DNS_ERROR:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_DNS_ERROR);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_CONNECTION_ERROR:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_CONNECTION_ERROR);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_GENERIC_EXCEPTION:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_GENERIC_EXCEPTION);
                    	toReturn.setProperty("script_message_args",stepURL);
                    	break;

                    case Constants.REALBROWSER_TITLE_ASSERTION_FAILED:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_TITLE_ASSERTION_FAILED);
                    	toReturn.setProperty("script_message_args",stepURL+","+assertTitle+","+titleFound);
                    	break;

                    case Constants.REALBROWSER_SCRIPT_STEP_TIMEOUT:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_SCRIPT_STEP_TIMEOUT);
                    	toReturn.setProperty("script_message_args",stepName);
                    	break;

                    case Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
                    	toReturn.setProperty("script_message_args",pageLoadTime+","+stepURL+","+stepName);
                    	break;

                    case Constants.REALBROWSER_MODAL_DIALOG_PRESENT:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_MODAL_DIALOG_PRESENT);
                    	toReturn.setProperty("script_message_args",element+","+stepName);
                    	break;

                    case Constants.REALBROWSER_ELEMENT_TIMEOUT:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_ELEMENT_TIMEOUT);
                    	toReturn.setProperty("script_message_args",element+","+stepName);
                    	break;

                    case Constants.REALBROWSER_ALERT_NOT_PRESENT:
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_ALERT_NOT_PRESENT);
                    	toReturn.setProperty("script_message_args",stepName);
                    	break;

                    case Constants.REALBROWSER_STALE_ELEMENT_REFERENCE:
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_STALE_ELEMENT_REFERENCE);
                    	toReturn.setProperty("script_message_args",element+","+stepName);
                    	break;
                    case Constants.REALBROWSER_NO_SUCH_WINDOW:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_NO_SUCH_WINDOW);
                    	toReturn.setProperty("script_message_args",windowName+","+stepName);
                    	break;
                    case Constants.REALBROWSER_ELEMENT_NOT_SCROLLABLE:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_ELEMENT_NOT_SCROLLABLE);
                    	toReturn.setProperty("script_message_args",element+","+stepName);
                    	break;
                    case Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR);
                    	toReturn.setProperty("script_message_args",lineNumber);
                    	break;
                    case Constants.REALBORWSER_UNABLE_TO_LOCATE_WINDOW:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBORWSER_UNABLE_TO_LOCATE_WINDOW);
                    	toReturn.setProperty("script_message_args",windowName+","+stepName+","+stepURL);
                    	break;
                    case Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME:
                    	
                    	toReturn.setProperty("script_message", "eum.dc.errorcode."+Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME);
                    	toReturn.setProperty("script_message_args",frameLocator+","+stepName+","+stepURL);
                    	break;
					case Constants.REALBROWSER_CRASH_ERROR:
						
						toReturn.setProperty("script_message", "eum.dc.errorcode." + Constants.REALBROWSER_CRASH_ERROR);
						break;
					case Constants.REALBROWSER_ELEMENT_CLICK_INTERCEPTED:
						toReturn.setProperty("script_message", "eum.dc.errorcode." + Constants.REALBROWSER_ELEMENT_CLICK_INTERCEPTED);
						toReturn.setProperty("script_message_args", element + "," + stepURL + "," + stepName);
						break;
					case Constants.REALBROWSER_UNSUPPORTED_URL_PROTOCOL:
						toReturn.setProperty("script_message", "eum.dc.errorcode." + Constants.REALBROWSER_UNSUPPORTED_URL_PROTOCOL);
						toReturn.setProperty("script_message_args", stepName);
						break;
					case Constants.REALBROWSER_TOTP_GENERATION_ERROR:
						toReturn.setProperty("script_message", "eum.dc.errorcode." + Constants.REALBROWSER_TOTP_GENERATION_ERROR);
						toReturn.setProperty("script_message_args", stepName);
						break;
                // Unknown codes leave the Properties empty, which the check below turns into null.
                default:
                	break;

                }
            }
            // Returning null instead of an empty Properties lets getResponseInXml skip adding
            // attributes.
            if(toReturn.isEmpty()){
                return null;
            }else{
                return toReturn;
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
