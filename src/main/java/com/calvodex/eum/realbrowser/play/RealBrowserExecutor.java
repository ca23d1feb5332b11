/*
 * Runs one browser-monitoring script in an embedded Jython interpreter and turns the outcome into
 * a result map. readScriptContent decrypts the script file and writes a fixed header of driver
 * setup calls. It then prefixes each script line with "driver." and appends the closing calls.
 * executeScript runs that text on its own thread and polls it once a second. Step results,
 * content-check data and JS errors arrive through postResults, and generateReport combines them
 * with the availability, errorCode, reason, errorVariables and refetch flags the earlier methods
 * set. execute calls executeScript and then generateReport, so every setter must be called before
 * it.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.util.FileEncryptUtil;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;
import org.python.util.PythonInterpreter;

public class RealBrowserExecutor 
{
    private String monitorId;
	private int browserType;
	private int browserVersion;
	private int thinkTime;
	private int pageLoadTimeout = 60;
	private String locId;
	private Long collectionTime;
	private String scriptId;
	private String scriptFileName;
	/**
	 * String concatenation turns an unset eum.home property into the text "null", so every
	 * directory below would then start with "null" and a separator.
	 */
	private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
    private static final String JSON_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "Json" + File.separator;
    
    private static final int DEFAULT_SCRIPT_LINES = 23;
    
    /**
     * Starts true. It is cleared either by the script thread when a Python exception escapes, or
     * by generateReport when it meets an unavailable step.
     */
    private boolean availability = true;
    /**
     * Zero means no error. The script thread records its own code only while this is still zero,
     * so an earlier code is kept.
     */
    private int errorCode = 0;
    /**
     * Holds row details for a script error under the key "searchrowcount", or the failed step's
     * own variables when that step has a non-empty set.
     */
    private HashMap<String, String> errorVariables;
    private Long responseTime = 0L;
    private String screenShotfilePath = null;
    private String content;
    /**
     * Collects one JSON object per reported step. These objects become the "urlStats" array of the
     * stat file written for screenshot collection.
     */
    private JSONArray stepStatsArray = new JSONArray();
    private Long failedStepId;
    private int failedActionId;
    private String failedURL;
    private String reason;
    private String jsErrors;
    private boolean updateScriptFromIntelligentPlay = false;
    private Properties contentCheckProps;
    /**
     * The thread that runs the interpreter. executeScript waits on it, and killDriver interrupts
     * it.
     */
    private Thread jythonThread;
    /**
     * Set through postResults. When true, the wait loop in executeScript calls killDriver instead
     * of sleeping.
     */
    private boolean killForcefully = false;
    /**
     * A refetch is flagged only while this is 1 or less, and never during test playback.
     */
    private int refetchScriptCount = 1;
    /**
     * Read by generateReport only when no step results were posted. In that case the reply asks
     * for the script again, with reason "refetchScript".
     */
    private boolean refetchScript = false;
    /**
     * Set when readScriptContent finds a stray semicolon. This stops the empty-script branch of
     * executeScript from asking for a refetch.
     */
    private boolean skipRetry = false; 
    public void setMonitorId(String monitorId) {
    	this.monitorId = monitorId;
    }
    
    public void setBrowserType(int browserType) {
    	this.browserType 	= browserType;
    }
    
    public void setBrowserVersion(int browserVersion) {
    	this.browserVersion = browserVersion;
    }
    
    public void setThinkTime(int thinkTime) {
    	this.thinkTime 		= thinkTime;
    }
    
    public void setPageLoadTimeout(int pageLoadTimeout) {
    	this.pageLoadTimeout = pageLoadTimeout;
    }
    public void setLocId(String locId) {
    	this.locId 			= locId;
    }
    
    public void setCollectionTime(Long collectionTime) {
    	this.collectionTime = collectionTime;
    }
    
    public void setScriptId(String scriptId) {
    	this.scriptId 		= scriptId;
    }
    
    public void setScriptFileName(String scriptFileName) {
    	this.scriptFileName = scriptFileName;
    }
    
    private boolean isScreenShotDC = false;
    public void setScreenShotDc(boolean isScreenShotDC) {
    	this.isScreenShotDC = isScreenShotDC;
    }
    
    private boolean storeHTMLResponse = false;
    public void isHTMLResponseRequired(boolean storeHTMLResponse) {
    	this.storeHTMLResponse = storeHTMLResponse;
    }
    
    private boolean storeTroubleScreenShot = false;
    public void isTroubleScreenShotRequired(boolean storeTroubleScreenShot) {
    	this.storeTroubleScreenShot = storeTroubleScreenShot;
    }
    
    private boolean captureJSErros = false;
    public void captureJSErros(boolean captureJSErrors) {
    	this.captureJSErros = captureJSErrors;
    }
    
    private boolean isTestPlayBack = false;
    public void setTestPlayBack(boolean isTestPlayBack) {
    	this.isTestPlayBack = isTestPlayBack;
    }
   
    private int currentStatus = 1;
    public void setCurrentStatus(int currentStatus) {
    	this.currentStatus = currentStatus;
    }
    
    private String blockDomains = "";
    public void setBlockDomains(String blockDomains) {
    	this.blockDomains = blockDomains;
    }
    
    private String postURL = "";
    public void setPostURL(String postURL) {
    	this.postURL = postURL;
    }
    
    private String resolution = "";
    public void setResolution(String resolution) {
    	this.resolution = resolution;
    }
    
    private boolean acceptUntrustedCertificates = true;
    public boolean isAcceptUntrustedCertificates() {
		return acceptUntrustedCertificates;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so null or any other text turns
	 * certificate acceptance off.
	 */
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		this.acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
	}
	
	public void setRefetchScriptCount(int count) {
		this.refetchScriptCount = count;
	}
    
    private String firefoxProfileDir = "";
    public void setFirefoxProfileDir(String profileDir) {
    	this.firefoxProfileDir = profileDir;
    }

	private String userAgent = "";
    public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

    
    private String totpKey = "";
    public void setTotpKey(String totpKey)
	{
		this.totpKey = totpKey;
	}

	/**
	 * Returns the map from generateReport, or null when either step throws past its own handlers.
	 * generateReport also returns null on its own caught errors.
	 */
	public Map<String,String> execute()
    {
        Map response = null;
        try 
        {
            executeScript();
            response = generateReport();
            RBMLog.log(monitorId + " Final Error Code is  " + this.errorCode);
        } 
        catch (Exception e) 
        {
             RBMLog.log(monitorId + " Exception occured in main method : " + e.getMessage() );
             RBMLog.logError(Util.getStackTrace(e));
        } 
		return response;
   }
    
    /**
     * The response time of the last step whose result differed, as judged by getStepResponseTime.
     * It is passed to each step so that step can compare against it.
     */
    private long prevRespTime = -1;
    /**
     * Set only by postResults. While it stays null, generateReport takes the fallback branch and
     * reports an error or a refetch.
     */
    ArrayList<TransactionStep> transactionResult = null; 
    /**
     * Same as the five-argument form, with killForcefully passed as false.
     */
    public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay)
    {
    	 postResults(transactionResult,contentCheckProps,jsErrors,updateScriptFromIntelligentPlay,false);
    }
    /**
     * Stores everything generateReport reads later. Passing killForcefully true makes the running
     * wait loop in executeScript interrupt the script thread.
     */
    public void postResults(ArrayList<TransactionStep> transactionResult,Properties contentCheckProps,String jsErrors,boolean updateScriptFromIntelligentPlay,boolean killForcefully)
    {
    	this.transactionResult = transactionResult;
    	this.jsErrors = jsErrors;
    	this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
    	this.contentCheckProps = contentCheckProps;
    	this.killForcefully = killForcefully;
    }
    
   
    /**
     * Waits two seconds, then interrupts the script thread. The wait loop ends once the thread
     * reports itself interrupted; until then, each pass of the loop calls this method again.
     */
    private void killDriver(){
    	 try {
    		 Thread.sleep(2000);
    		 jythonThread.interrupt();
    	} catch (InterruptedException e) {
    		RBMLog.logError(Util.getStackTrace(e));
    	}
    	
    }

    /**
     * Builds the result map from the posted step results. Steps are read in order up to and
     * including the first unavailable one, and later steps are ignored. The finally block deletes
     * every collected screenshot, HTML and JSON file but the one reported as screenShotfilePath,
     * whether or not building succeeds. The zip and the content file written below are not in that
     * list. Returns null when an exception is caught.
     */
    public Map generateReport()
    {
        File file = null;
        File htmlfile = null;
        // Taken from the system property isAPM. When it is set, the zip path is always reported
        // and the single-file fallback below is skipped.
        boolean isAPM = Boolean.getBoolean("isAPM");
        // Every file listed here is deleted in the finally block, except the one that ends up in
        // screenShotfilePath.
        ArrayList<String> screenShotFiles = new ArrayList<String>();
        try
        {
        	HashMap<String,Object> response = new HashMap<String,Object>();
            response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);
        	ArrayList<Properties> steps = new ArrayList<Properties>();
        	if(this.transactionResult != null) {
        	for(TransactionStep step : transactionResult)
        	{
        		Properties stepProperties = new Properties();
        		// All three start at 1, which means passed. A failed text check copies its own
        		// status into tbps or tnbps, and their product decides finalAssertStatus.
        		int finalAssertStatus = 1;
        		int tbps = 1;
        		int tnbps = 1;
        		
        		JSONObject stepStats = null;
        		stepStats = new JSONObject();
        		
        		Long stepId = step.getStepId();
            	stepStats.put("urlid", stepId);
            	RBMLog.log(monitorId + " RealBrowserExecutor :: generateReport() :: isScreenShotDC - " + isScreenShotDC + "  : step.isScreenShotPresent() - " + step.isScreenShotPresent());
            	if(isScreenShotDC && step.isScreenShotPresent()) {
                    // Long.parseLong fails on a non-numeric locId. The outer catch then handles
                    // it, and the method returns null.
                    String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId+"_"+Long.parseLong(this.locId)+"_"+ collectionTime+".png";
             		file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, fileName, true);
                    if(file.exists())
                    {
                        screenShotFiles.add(file.toString());
                    }
            	    fileName = HTML_DIRECTORY + "hr_" + stepId+"_"+Long.parseLong(this.locId)+"_"+ collectionTime+".html";
            	    htmlfile = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_HTML_DIRECTORY, fileName, true);
           			if(htmlfile.exists()) {
           				screenShotFiles.add(htmlfile.toString());
                    }
                }
            	
            	// Test playback screenshots sit in a per-monitor subfolder under tp. That folder
            	// is removed in the finally block.
            	if(this.isTestPlayBack && step.isScreenShotPresent()) {
            		String fileName = SCRENNSHOT_DIRECTORY + "tp"+File.separator+ monitorId + File.separator + "ss_" + stepId+"_"+this.locId+"_"+ collectionTime+".png";
                    file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, fileName, true);
                    if(file.exists())
                        screenShotFiles.add(file.toString());
            	}
                	
            	boolean stepAvailability = step.getAvailability();
            	stepStats.put("avail",stepAvailability);
            	stepStats.put("url",step.getStepUrl());
            	
            	RBMLog.log(monitorId + " Step ID = " + step.getStepId() + " AVailability = " +step.getAvailability());
        		if(stepAvailability)
                {
        			if(isTestPlayBack) {
        				// Builds a comma-separated list of sequence numbers for the actions marked
        				// for removal, with a trailing comma, for example "3,7,".
        				String removeCmds = "";
                    	ArrayList<StepAction> actions = step.getActions();
                    	for(int i=0;i<actions.size();i++) {
                    		StepAction act = actions.get(i);
                    		if(act.getRemoveFlag()) {
                    			removeCmds += act.getSeqNumber() + ",";
                    		}
                    	}
                    	RBMLog.log(" Remove Commands in isTestPlayBack is !@#$%^&*() " + removeCmds);
                    	stepProperties.put("removecmds",removeCmds);
        			}
        			
        			stepStats.put("errorCode",0);
                	stepProperties.put("stepId", stepId);
                	if(isTestPlayBack && step.getCandidate() != null) {
    					stepProperties.put("candidate", step.getCandidate());
    					stepProperties.put("intelligentPlayCandidates", step.getIntelligentPlayCandidates());
    				}
                	// prevRespTime moves forward only when the step reports a result that differs
                	// from the previous one. The next step is then measured against the newer
                	// value.
                	Map stepResponseTimeDetails = step.getStepResponseTime(prevRespTime);
                	Long responseTime = (Long)stepResponseTimeDetails.get("responseTime");
                	if(!(Boolean)stepResponseTimeDetails.get("isSame")){
                		prevRespTime = responseTime;
                	}
                	stepStats.put("responseTime", responseTime);
                    stepProperties.put("responseTime", responseTime);
                    // Adds up the response times of the available steps into the transaction
                    // total.
                    this.responseTime += responseTime;
                    boolean availableTextStatus = step.getAvailableTextStatus();
            		stepProperties.put("availableTextStatus", availableTextStatus);
            		if(!availableTextStatus)
            		{
            			String failedAvailableKeyWord = step.getAvailableText();
                 		stepProperties.put("failedAvailableKeyWord", failedAvailableKeyWord);
                 		// When both the plain text check and the identifier check fail, the
                 		// identifier status wins, because it is assigned later at the tbps line
                 		// below.
                 		tbps = step.getTextToBepresentStatus();
            		}
                    boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
    				stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
    				if(!unAvailableTextStatus)
    				{
    					String failedUnavailableKeyWord = step.getUnavailableText();
    					stepProperties.put("failedUnavailableKeyWord",failedUnavailableKeyWord);
    					tnbps = step.getTextNotToBepresentStatus();
    				}   		
    				boolean availableTextIdentifierStatus = step.getAvailableTextIdentifierStatus();
            		stepProperties.put("availableTextIdentifierStatus", availableTextIdentifierStatus);
            		if(!availableTextIdentifierStatus)
            		{
            			String failedAvailableIdentifierKeyWord = step.getAvailableTextIdentifier();
                 		stepProperties.put("failedAvailableIdentifierKeyWord", failedAvailableIdentifierKeyWord);
                 		stepProperties.put("identifierForAssertText", step.getIdentifierForAssertText());
                 		tbps = step.getTextToBePresentIdentifierStatus();
            		}
            		
            		boolean unAvailableTextIdentifierStatus = step.getUnAvailableTextIdentifierStatus();
    				stepProperties.put("unAvailableTextIdentifierStatus", unAvailableTextIdentifierStatus);
    				if(!unAvailableTextIdentifierStatus)
    				{
    					String failedUnavailableIdentifierKeyWord = step.getUnavailableTextIdentifier();
    					stepProperties.put("failedUnavailableIdentifierKeyWord",failedUnavailableIdentifierKeyWord);
    					stepProperties.put("identifierForAssertText", step.getIdentifierForAssertText());
    					tnbps = step.getTextNotToBePresentIdentifierStatus();
    				}
                    	
                    // A product of 1 means both checks passed. Otherwise a result above 1 is
                    // stored as 2 and anything else as 0: tbps 2 and tnbps 1 store 2, while tbps 0
                    // stores 0.
                    finalAssertStatus = tbps * tnbps;
                    if(finalAssertStatus != 1) 
    				{
    					stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2:0);
    				}
                    
                    boolean isAssertTextIdentifierError = step.isAssertTextIdentifierError();
                    if(isAssertTextIdentifierError)
                    {
                    	stepProperties.put("identifierForAssertTextError", step.getIdentifierForAssertText());
                    }
    				stepProperties.put("dnsL", step.getDnsLatancy());
    				stepProperties.put("fbt", step.getnetworkLatancy());
                    if (Boolean.getBoolean("isAPM")) {
						try {
							HashMap stepPerfMap = step.getPerformanceMetrics();
							stepPerfMap.put("resourceMetrics", step.getResourceMetrics());
							JSONObject stepPerf = new JSONObject(step.getPerformanceMetrics());
							stepProperties.put("perfMetrics", stepPerf.toString());
						} catch (Exception e) {
							RBMLog.log("Error in adding performance or resource metrics : " + e.getMessage());
							RBMLog.logError("generateReport() :: Error while adding performance or resource metrics :: Exception : "+Util.getStackTrace(e));
						}
							
					}
                	// Only available steps are added to the steps list. The failed step goes into
                	// the error fields and into stepStatsArray instead.
                	steps.add(stepProperties);
                	stepStatsArray.put(stepStats);
                }
        		else
        		{
        			// The first unavailable step ends the loop. Its failure details become the
        			// transaction's failure details.
        			this.availability = false;
        			this.errorCode = step.getErrorCode();
        			if(step.getErrorVariables() != null && !step.getErrorVariables().isEmpty())
        				errorVariables = step.getErrorVariables();
        			this.failedStepId = step.getStepId();
        			// The failed action id is the number of actions the step holds, not the index
        			// of a specific action.
        			this.failedActionId = step.getActions().size();
        			this.failedURL = step.getStepUrl();
        			this.reason = step.getFailureReason();
        			// For the two errors about an element not being found, the response time
        			// already gathered is kept. For every other error it is reset to zero.
        			if(!(this.errorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH || this.errorCode == Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH))
        				this.responseTime = 0L;
        			stepStats.put("errorCode",errorCode);
        			stepStats.put("responseTime",0L);
        			if(!this.availability && step.isScreenShotPresent()) {
                         // Unlike the screenshot paths above, this path uses locId as it is,
                         // without parsing it.
                         String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId+"_"+this.locId+"_"+ collectionTime+".png";
                  		 file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, fileName, true);
                         if(file.exists())
                             screenShotFiles.add(file.toString());
                 	}
        			
        			break;
        		}
        	}
        	// These values come from the last posted step, not from the failed step. An empty list
        	// throws here, and the outer catch then returns null.
        	response.put("firefoxAvg",this.transactionResult.get(this.transactionResult.size()-1).getAvgBrowserVal());
            response.put("noOfPlayBack",this.transactionResult.get(this.transactionResult.size()-1).getNoOfPlayBack());
        	response.put("instanceCreationErrorCount",this.transactionResult.get(this.transactionResult.size()-1).getInstanceCreationError());
        	response.put("rbmProfileCreationTime", this.transactionResult.get(this.transactionResult.size()-1).getRbmProfileCreationTime());
        	response.put("availability", this.availability);
            response.put("errorCode", this.errorCode);
            // A "status" of true marks a failed content check. The page HTML is kept only when
            // HTML storage was requested.
            if(contentCheckProps!=null && contentCheckProps.get("status")!=null && (Boolean)contentCheckProps.get("status") == true) {
            	if(this.storeHTMLResponse)
        			this.content = contentCheckProps.getProperty("htmlContent");
        		
            	response.put("contentCheckError", true);
            	response.put("accStr", contentCheckProps.getProperty("accStr"));
            	response.put("uccStr", contentCheckProps.getProperty("uccStr"));
            	
            	response.put("failedPresentStr", contentCheckProps.getProperty("failedPresentStr"));
            	response.put("failedNotPresentStr", contentCheckProps.getProperty("failedNotPresentStr"));
            	
            	response.put("failedPresentIdentifierStr", contentCheckProps.getProperty("failedPresentStrIdentifier"));
            	response.put("failedNotPresentIdentifierStr", contentCheckProps.getProperty("failedNotPresentStrIdentifier"));
            	
            	response.put("identifierForAssertText", contentCheckProps.getProperty("identifierForAssertText"));
            }
            
            // This summary is written to disk only for regular runs that collected files. It then
            // joins the zip.
            JSONObject dcStats = new JSONObject();
			dcStats.put("avail",this.availability);
			dcStats.put("ct", collectionTime);
			dcStats.put("urlStats", this.stepStatsArray);

           	if(!this.availability) {
           		response.put("errorVariables", this.errorVariables);
           		response.put("failedStepId", this.failedStepId);
           		response.put("failedActionId", this.failedActionId);
           		response.put("failedURL", this.failedURL);
           		response.put("reason", this.reason);
           	}
           	
           	response.put("responseTime", this.responseTime);
        	response.put("steps", steps);
           	// A zip is built only when screenshot collection or test playback is on and at least
           	// one file was found.
           	if((isScreenShotDC || isTestPlayBack) && screenShotFiles.size()>0)
           	{
           		if(!this.isTestPlayBack){
                   String destFileName = JSON_DIRECTORY + "stat_" +Long.parseLong(this.monitorId)+"_"+Long.parseLong(this.locId)+"_"+collectionTime+".json";
                   FileWriter fileWriter = null;
                    try {
                    	fileWriter = new FileWriter(EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_JSON_FOLDER, destFileName, true)); 
               			fileWriter.write(dcStats.toString());
               		} catch (Exception e) {
               			RBMLog.logError(Util.getStackTrace(e));
               		} finally {
               			 if (fileWriter != null) {
               	                try {
               	                	fileWriter.close();
               	                } catch (Exception e) {
               	                	RBMLog.logError(Util.getStackTrace(e));
               	                }
               			 }
               		}
                   File jsonResponseObj = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_JSON_FOLDER, destFileName, true);
                   if(jsonResponseObj.exists())
                       screenShotFiles.add(jsonResponseObj.toString());
           		}
                // The zip is named after the script id, so every run of that script writes to the
                // same path.
                String screenShotZipFilePath = SCRENNSHOT_DIRECTORY + scriptId + ".zip";
                // Duplicates are removed through a HashSet, which can change the order of the
                // list. The first entry used further down is therefore not necessarily the first
                // file collected.
                removeDuplicateValues(screenShotFiles);
                boolean isZipSuccessful = false;
                try{
                	isZipSuccessful = Util.createZipFile(screenShotFiles, screenShotZipFilePath);
                }catch(Exception e ) {
                	 RBMLog.logError(Util.getStackTrace(e));
                }
            	RBMLog.log(monitorId + " RealBrowserExecutor :: generateReport() :: isZipSuccessful - "+isZipSuccessful);
                // Under APM the zip path is reported even when zipping failed. Otherwise a regular
                // run, or a failed test playback, reports the zip only when it was created.
                if(isAPM) {
                	screenShotfilePath = screenShotZipFilePath;
                }else if((!isTestPlayBack) || (isTestPlayBack && (!availability)) ) {
                	if(isZipSuccessful) {
                		screenShotfilePath = screenShotZipFilePath;
                	}
                }
            }
           
            if(this.currentStatus == 1) 
            {
            	if(screenShotFiles.size()>0 && screenShotfilePath == null)
            	{
	            	// Outside APM and when no zip is reported, the first collected file is reported
	            	// for a failed regular run, or when trouble screenshots are wanted without
	            	// screenshot collection.
	            	if( ((!availability && !isTestPlayBack) || ((!isScreenShotDC && this.storeTroubleScreenShot)) ) && !isAPM) {
	            		screenShotfilePath = screenShotFiles.get(0);
	            	}
            	}
            }
            // When the run is available and HTML storage is on, the content file is reported
            // instead of the screenshot. The screenshot or zip is deleted right here.
            if(this.content != null && !this.content.isEmpty() && availability && this.currentStatus == 1 && this.storeHTMLResponse){
            			String destFile = HTML_DIRECTORY + "hr_" + scriptId + ".html";
            			FileWriter fileWriter = null;
            			try { 
                			htmlfile = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_HTML_DIRECTORY, destFile, true);
	            			fileWriter = new FileWriter(htmlfile); 
	            			fileWriter.write(this.content.toString());
	            		} catch (Exception e) {
	            			RBMLog.logError(Util.getStackTrace(e));
	            		} finally {
	            			 if (fileWriter != null) {
		            	                try {
		            	                	fileWriter.close();
		            	                } catch (Exception e) {
		            	                	RBMLog.logError(Util.getStackTrace(e));
		            	                }
		            		 }
	            		}
            			response.put("contentfilePath", destFile);
            			if(screenShotfilePath != null)
            			{
            				file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, screenShotfilePath, true);
            				if(file.exists())
            					file.delete();
            			}
            }
            else
            {
            	if(screenShotfilePath != null)
            		response.put("screenShotfilePath", screenShotfilePath);
            }
            
        }
        else
        {
        	// No step results were posted. This happens when the script did not run or did not
        	// report back.
        	if(refetchScript && !isTestPlayBack) {
        		RBMLog.log("RealBrowserExecutor :: generateReport() :: Refetching Script for ResourceId - "+monitorId);
        		response.put("availability", false);
            	response.put("reason", "refetchScript");
        	}else {
	        	response.put("availability", this.availability);
	            response.put("errorCode", this.errorCode);
	            response.put("errorVariables", this.errorVariables);
	            response.put("failedStepId", 0L);
	            response.put("failedActionId", 0);
	            response.put("failedURL", "");
	            response.put("reason", this.reason);
	            response.put("steps",new ArrayList<Properties>());
        	}
        }
        	
           	// These flags come from Util and are added whatever the run's result.
           	if(Util.isShowChromeUpdateMsg())
           		response.put("showChromeUpdateMsg",true);
           	if(Util.isShowEdgeUpdateMsg())
           		response.put("showEdgeUpdateMsg",true);
           	if(jsErrors != null && !jsErrors.isEmpty()) {
        		 response.put("jserr",jsErrors);
        	}
           	return response;
        }
        catch (Exception e)
        {
           RBMLog.log(monitorId + " Exception while posting response " + e.getMessage());
           RBMLog.logError(Util.getStackTrace(e));
        } finally {
        	
        	// Each file is looked up in the folder that matches its extension, and deleted unless
        	// it is the reported file.
        	for(String fileName : screenShotFiles)
        	{
        		try
        		{
        			file = null;
	                if (fileName.endsWith(".html")) {
	                	file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_HTML_DIRECTORY, fileName, true);
	                } else if (fileName.endsWith(".json")) {
	                	file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_JSON_FOLDER, fileName, true);
	                } else {
	                	file = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, fileName, true);
	                }
	                if(file.exists() && !fileName.equals(screenShotfilePath))
	                	RBMLog.log(monitorId + " Deleting file \"" +fileName+"\", Status - "+file.delete());
        		}
        		catch(Exception e)
        		{
        			RBMLog.logError(Util.getStackTrace(e));
        		}
        	}
  	        // File.delete removes a directory only when it is empty, so this runs after the files
  	        // inside it have been deleted above.
  	        if(isTestPlayBack)
  	        {
  	        	try
  	        	{
	  	        	File f = EUMSecurityUtil.getSecureFile(EUMSecurityUtil.EUMFolders.RBM_SCREENSHOT_FOLDER, "tp"+File.separator+ Long.parseLong(monitorId));
	  	            if(f.exists())
	  	            	f.delete();
  	        	}
  	        	catch(Exception e)
        		{
        			RBMLog.logError(Util.getStackTrace(e));
        		}
  	        }
  	        // The Firefox profile is removed on every path through this method, including
  	        // failures.
  	        deleteFirefoxProfile();
        }
       return null;
  }
  
	/**
	 * Deletes the profile directory recursively with commons-io when a path was set and exists. A
	 * failure is only logged.
	 */
	private void deleteFirefoxProfile()
	{
		try
		{
			if(firefoxProfileDir != null && !"".equals(firefoxProfileDir))
			{
				File profileToDelete = new File(firefoxProfileDir);
				if(profileToDelete.exists())
				{
					RBMLog.log(monitorId + " RealBrowserExecuter :: deleteFirefoxProfile() :: Deleting Firefox Profile dir - "+firefoxProfileDir);
					FileUtils.deleteDirectory(profileToDelete);
				}
			}
		}
		catch(Exception ex)
		{
			RBMLog.logError(monitorId + " Exception while deleting firefox profile - "+firefoxProfileDir+"\nException - "+Util.getStackTrace(ex));
		}
	}
  
  /**
   * Removes duplicates from the given list in place. The list keeps the HashSet's order, not its
   * original order.
   */
  private void removeDuplicateValues(ArrayList<String> screenShotFilesCopy) {
		try{
			Set set = new HashSet();
			set.addAll(screenShotFilesCopy);
			screenShotFilesCopy.clear();
			screenShotFilesCopy.addAll(set);
		}catch(Exception ex){
			RBMLog.logError(Util.getStackTrace(ex));
		}
	}

/**
 * Builds the script text, then either runs it on a separate thread and waits, or marks the run as
 * a script error when no text came back. Failures are reported only through the shared fields.
 */
public void executeScript()
  {
    try
    {
      PySystemState pySystemState = null;
      Properties systemProps = System.getProperties();
      Properties pythonProps = new Properties();
      PySystemState.initialize();
      PyDictionary pyDict = new PyDictionary();
      // The interpreter gets a fresh PyDictionary as its namespace, so names from one run do not
      // carry over to the next.
      final PythonInterpreter pythonInterpreter = new PythonInterpreter(pyDict, pySystemState);
      PythonInterpreter.initialize(systemProps, pythonProps, null);
		
		RBMLog.log(monitorId + " script file name is " + scriptFileName);
		String content = readScriptContent(scriptFileName);
		// Before the script is logged, each set_auth_credentials line is masked and the TOTP key
		// is replaced.
		RBMLog.log(monitorId + " script content is " + RealBrowserUtil.replaceSensitiveData(content == null ? null : content.replaceAll("(?m)^driver\\.set_auth_credentials.*$", "driver.set_auth_credentials(\"****\")"),this.totpKey,"Totp Secret Key"));
		// A null result, or the text "null", is treated like an empty script, including the null
		// that readScriptContent returns on a stray semicolon.
		if (content != null && !"null".equalsIgnoreCase(content))
        {
			byte[] bytes = content.getBytes("UTF-8");
			final InputStream is = new ByteArrayInputStream(bytes);
			try {
				jythonThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {	
							pythonInterpreter.execfile(is, "");
						} catch (PyException pye) {
							PyObject type = pye.type;
							PyObject value = pye.value;
							PyTraceback traceback = pye.traceback;
							RBMLog.log(monitorId + " Exception type and value are "+type.toString()+" - "+value.toString());
							RBMLog.log(monitorId + " Exception in interpreting " + pye);
							availability = false;
							// Only the first error is recorded. A later exception does not
							// overwrite an earlier code.
							if(errorCode==0) {
								// On an out-of-memory error, loc id "1" or "2" is swapped for the
								// host address before the code is set. System.exit then ends the
								// JVM, so no report is produced for this run.
								if (type.toString().contains("class java.lang.OutOfMemoryError")) {
									if(locId.equals("1") || locId.equals("2")){
										try{
											locId = InetAddress.getLocalHost().getHostAddress();
										}catch(Exception e){
											RBMLog.log(monitorId + " Exception while getting IPAddress - "+Util.getStackTrace(e));
										}
									}
									errorCode = Constants.REALBROWSER_OUT_OF_MEMMORY_ERROR;
									System.exit(0);
								} else {
									errorCode = Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR;
									reason = Util.getStackTrace(pye);
									// The first syntax error of a regular run asks for the script
									// to be fetched again.
									if(refetchScriptCount <= 1 && !isTestPlayBack) {
										refetchScript = true;
										RBMLog.log(monitorId + " Refetching Script from APM");
									}
									try {
										int lineNumber = pye.traceback.tb_lineno - DEFAULT_SCRIPT_LINES;
										if (lineNumber > -1) {
											errorVariables = new HashMap<>();
											errorVariables.put("searchrowcount", String.valueOf(lineNumber));
										}
									} catch (Exception ex) {
										RBMLog.log(monitorId + " :: Unable to retrieve the line number for script syntax error :: "+ex.getMessage());
									}
								}
							}
						} 
					}
				});
				jythonThread.setName("Jython_"+monitorId+"_"+System.currentTimeMillis());
				jythonThread.start();

				// Polls once a second until the script thread ends or is flagged interrupted.
				while (jythonThread.isAlive()&&!jythonThread.isInterrupted()) {
					
					if(killForcefully) {

						RBMLog.log(monitorId
								+ "The web driver must have hanged while waiting for page to load so killing the RBMDriver thread "
								+ jythonThread.getName());
						killDriver();

					} else {
					Thread.sleep(1000);
					}

				}
			} catch (Exception e){
				RBMLog.logError(Util.getStackTrace(e));
			
			}finally {
				try {
					is.close();
				} catch (Exception e) {
					RBMLog.logError(Util.getStackTrace(e));
				}
			}
			// Runs after the wait loop ends, whether the thread finished on its own or was
			// interrupted.
			pythonInterpreter.cleanup();
        }
        else
        {
        	// A refetch is skipped when readScriptContent set skipRetry because of a stray
        	// semicolon. Either way, the run is marked as a script error.
        	if((refetchScriptCount <= 1 && !isTestPlayBack) && !skipRetry) {
        		refetchScript = true;
        		RBMLog.log(monitorId + " Refetching Script from APM");
        	}
        	availability = false;
            errorCode = Constants.REALBROWSER_SCRIPT_SYNTAX_ERROR;
            reason = "Script is empty.";
        }
    }
    catch (Exception e)
    {
    	RBMLog.logError(Util.getStackTrace(e));
    }
  }

  /**
   * Makes text safe inside a double-quoted Python literal by escaping backslash, quote, newline
   * and carriage return. For example, a"b\ becomes a\"b\\, and null becomes the text "null".
   */
  private static String escapePyString(String value)
  {
    String str = String.valueOf(value);
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '\\') {
        sb.append("\\\\");
      } else if (c == '"') {
        sb.append("\\\"");
      } else if (c == '\n') {
        sb.append("\\n");
      } else if (c == '\r') {
        sb.append("\\r");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Drops the first seven characters, the length of "##Step:", so "##Step:Login" gives "Login".
   */
  public String getStepName(String line)
  {
    return line.substring(7, line.length());
  }

  /**
   * Returns the full script text to execute. It returns null when a line holds a stray semicolon
   * or when decrypting or reading fails.
   */
  public String readScriptContent(String fileName)
  {
    StringBuffer scriptBuf = new StringBuffer();
    scriptBuf.append("from functions import RBMDriver");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver = RBMDriver()");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_locId(\"" + escapePyString(this.locId) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_collectionTime(\"" + this.collectionTime + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_script_file_name(\"" + escapePyString(this.scriptFileName) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_scriptid(\"" + escapePyString(this.scriptId) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_monitorid(\"" + escapePyString(this.monitorId) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    
    scriptBuf.append("driver.set_screenshot_dc(\"" + this.isScreenShotDC + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_store_html(\"" + this.storeHTMLResponse + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_store_screenshot(\"" + this.storeTroubleScreenShot + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.captureJSError(\"" + this.captureJSErros + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.isTestPlay(\"" + this.isTestPlayBack + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    
    scriptBuf.append("driver.set_Current_Status(\"" + this.currentStatus + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_block_domains(\"" + escapePyString(this.blockDomains) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    // This placeholder keeps its place in the header. At the end it is replaced with the collected
    // set_auth_credentials lines, or with nothing.
    String authStrPlaceHolder = "###AUTH_DETAILS###";
    scriptBuf.append(authStrPlaceHolder);
    scriptBuf.append(System.getProperty("line.separator"));
	// resolution needs at least one comma. With the default empty value, index 1 throws outside
	// the try below, and the exception reaches the outer catch in executeScript.
	scriptBuf.append("driver.set_resolution(\""+escapePyString(this.resolution.split(",")[0])+"\", \""+escapePyString(this.resolution.split(",")[1])+"\")");
    scriptBuf.append(System.getProperty("line.separator"));

    scriptBuf.append("driver.setUserAgent(\"" + escapePyString(this.userAgent) + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    
    scriptBuf.append("driver.set_browser_version(\"" + this.browserVersion + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    
    scriptBuf.append("driver.set_accept_untrusted_certificate(\"" + this.acceptUntrustedCertificates + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    
    // Any other browser type writes only the line break below, which keeps the header at
    // DEFAULT_SCRIPT_LINES lines.
    if (this.browserType == 1) {
      scriptBuf.append("driver.set_browser(\"firefox\")");
    } else if (this.browserType == 2) {
      scriptBuf.append("driver.set_browser(\"chrome\")");
    } else if (this.browserType == 3) {
      scriptBuf.append("driver.set_browser(\"internet explorer\")");
    }else if (this.browserType == 4) {
        scriptBuf.append("driver.set_browser(\"MicrosoftEdge\")");
      }
    scriptBuf.append(System.getProperty("line.separator"));

    scriptBuf.append("driver.set_think_time(\"" + this.thinkTime + "\")");
    scriptBuf.append(System.getProperty("line.separator"));
    scriptBuf.append("driver.set_page_load_timeout(\"" + this.pageLoadTimeout + "\")");
    scriptBuf.append(System.getProperty("line.separator"));

    String scriptContent = null;
    String authContent = "";
    try
    {
      String line = "";
      boolean checkJsError = false;
      String jsLine = "";
      boolean pageLoadVerificationAdded = false;

      // The decrypted file is split on "\n", and each line is trimmed before it is checked.
      String fileContent = FileEncryptUtil.decryptFile(fileName, EUMSecurityUtil.EUMFolders.RBM_SCRIPT_DIRECTORY, true);
      String[] fileLines = fileContent.split("\n");
      int lineno=0;
      boolean scriptError=false;
      for (String fileLine : fileLines) {
    	line = fileLine;
    	lineno++;
        line = line.trim();
        // a semicolon outside a quoted string is treated as a syntax error
        if(line.length()-2>0 && line.indexOf(";")!=-1) {
	            
	            if(line.indexOf("\"") != -1) {
	            	int quote = 0;
	            	for(int i=0;i<line.length();i++) {
	            		if(line.charAt(i)=='"'){
	      				  if(i!=0 && line.charAt(i-1)!='\\'){
	      					  if(quote == 0) {
	      						  quote = i;
	      					  }else {
	      						quote = 0;
	      					  }
	      				  }
	      			  }
	            		if(line.charAt(i)==';' && quote == 0) {
	            			scriptError = true;
	            			break;
	            		}
	            	}
	            }else {
	            	scriptError = true;
	            }
	            
        }

        // A flagged line stops the build. skipRetry and the row number are kept, so executeScript
        // reports a script error without asking for a refetch.
        if(scriptError) {
        	this.skipRetry = true;
        	RBMLog.log(monitorId + "The script appears to have syntax error. Script line no. is "+lineno);
        	this.errorVariables = new HashMap<String, String>();
    		this.errorVariables.put("searchrowcount", String.valueOf(lineno));
        	return null;
        }
        // Each begin_step clears the flag, so only a verification in the last step counts. Without
        // one, a page-load wait and a check are appended at the end.
        if (line.startsWith("begin_step"))
        	pageLoadVerificationAdded = false;
        if (line.startsWith("verify_page_load_status"))
        	pageLoadVerificationAdded = true;
        // The captureJSError line is not copied here. At the end it replaces the header call,
        // which matches only when captureJSErros was false.
        if (line.startsWith("captureJSError")) {
        	jsLine = line;
        	checkJsError = true;
        }else {
        // A step marker becomes #begin("name"). When the script holds no begin_step anywhere,
        // every #begin is turned into begin_step at the end.
        if (line.startsWith("##Step:"))
        {
          String step_name = getStepName(line);
          line = "#begin(" + "\"" + step_name + "\")";
        }
        // A regular run swaps in the configured TOTP key. Test playback instead reads the key from
        // between the first and last quote, and that key is later masked in the log.
        if (!this.isTestPlayBack && line.startsWith("set_secret_key") && !"".equals(this.totpKey)) {
			line = "set_secret_key(\""+escapePyString(this.totpKey)+"\")";
		}else if(this.isTestPlayBack && line.startsWith("set_secret_key")){
			totpKey = line.substring(line.indexOf("\"")+1, line.lastIndexOf("\""));
		}
        // Credential lines are removed from their place and gathered for the header placeholder,
        // each one prefixed with "driver.".
        if (line.startsWith("set_auth_credentials"))
        {
          authContent =     authContent + "driver." + line + "\n";
        }
        else
        {
          // A blank line stays blank, so the rows after it keep their numbers.
          scriptBuf.append(line.isEmpty() ? "" : "driver." + line);
          scriptBuf.append(System.getProperty("line.separator"));
        }
       }
      }
      if(!pageLoadVerificationAdded)
		{
			scriptBuf.append("driver.wait_for_page_to_load()");
			scriptBuf.append(System.getProperty("line.separator"));
			scriptBuf.append("driver.verify_page_load_status()");
			scriptBuf.append(System.getProperty("line.separator"));
		}
      // shutdown is always the last call in the generated script.
      scriptBuf.append("driver.shutdown()");
      scriptContent = scriptBuf.toString();
      if (checkJsError) {
        jsLine =   "driver." +jsLine;
        RBMLog.log(monitorId + " jsError function "+ jsLine);
        scriptContent = scriptContent.replace("driver.captureJSError(\"false\")", jsLine);
      }
      if (!authContent.isEmpty()) {
        // replace copies the collected credential lines literally, including any '$' or '\'.
        scriptContent = scriptContent.replace(authStrPlaceHolder, authContent);
      } else {
        // With no credentials, the placeholder is removed and its line is left blank, so the
        // header line count stays the same.
        scriptContent = scriptContent.replaceAll(authStrPlaceHolder, "");
      }
      if((scriptContent.indexOf("begin_step") == -1) && (scriptContent.indexOf("#begin") !=-1))
      {
    	  	scriptContent = scriptContent.replaceAll("#begin", "begin_step");
      }
    }
    catch (Exception e)
    {
    	// After an exception, scriptContent stays null, and executeScript handles it like an empty
    	// script.
    	RBMLog.logError(Util.getStackTrace(e));
    }
   
    return scriptContent;
  }
}
