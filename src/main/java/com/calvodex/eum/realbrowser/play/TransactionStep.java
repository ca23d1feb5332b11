package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * One step of a played-back transaction: the actions run in it, the navigation and resource
 * timings gathered for it, the assertion results and the failure details.
 */
public class TransactionStep {

	private Long stepId;
	private String stepName;
	private String capturedURL;
	private String prevStepURL;
	/*
	 * stepId, stepName, capturedURL, prevStepURL
	 */
	TransactionStep(Long stepId, String stepName, String capturedURL, String prevStepURL) {
		this.stepId = stepId;
		this.stepName = stepName;
		this.capturedURL = capturedURL;
		this.prevStepURL = prevStepURL;
	}

	public Long getStepId() {
		return stepId;
	}

	public String getStepName() {
		return stepName;
	}

	public String getCapturedURL() {
		return capturedURL;
	}

	public String getPrevStepURL() {
		return prevStepURL;
	}

	private JSONArray resourceMetrics = null;
	
	private HashMap performanceMetrics = null;
	
	/**
	 * -1 marks network and DNS latency as not yet set.
	 */
	int ntl = -1;
	
	int dnsl = -1;
	
	public void setNetworkPerFormance(int ntl, int dnsl) {
		this.ntl = ntl;
		this.dnsl = dnsl;
	}
	
	public void setPerformanceMetrics(Map data,String url, Map sizeMap) {
		// This is a shallow copy of data, with "name" added to it.
		performanceMetrics = new HashMap(data);
		performanceMetrics.put("name", url);
		Map sizeDet = sizeMap != null?(Map)sizeMap.get(url) : null;
		// An exact sizeMap entry for url supplies content type, length and status, which default
		// to "Others", 0 and "200 OK". Content type falls back to getInitiatorType when the entry
		// has none or an empty one, and a length is kept only when it is above 0.
		String contentType = "Others";
		float contentLength = 0f;
		String responseStatus = "200 OK";
		if(sizeDet != null) {
			if(sizeDet.get("contentType") != null && !sizeDet.get("contentType").toString().isEmpty()){
				contentType = sizeDet.get("contentType").toString();
			}else {
				contentType = getInitiatorType(data);
			}
			performanceMetrics.put("contentType", contentType);
			
			if(sizeDet.get("contentLength") != null && Float.parseFloat(sizeDet.get("contentLength").toString()) > 0){
				contentLength = Float.parseFloat(sizeDet.get("contentLength").toString());
			}
			performanceMetrics.put("contentLength", contentLength);
			
			if(sizeDet.get("responseStatus") != null) {
				responseStatus = sizeDet.get("responseStatus").toString();
			}
			performanceMetrics.put("responseStatus", responseStatus);
			
			performanceMetrics.put("responseText", " ");
		}else{
			// With no exact entry, values come from the first sizeMap key that shares the url's
			// first 20 characters (all of it when shorter), or from an empty key, as long as its
			// content type contains "html". HashMap order decides which key wins among several. If
			// none qualifies, the metrics keep only data and "name".
			try {
				// no exact match: look for a similar key describing an html resource
				for(Object key : sizeMap.keySet()){
					int len = url.length() > 20 ? 20 : url.length();
					if(key.toString().startsWith(url.substring(0, len)) || key.toString().contains(url.substring(0, len)) 
							|| key.toString().contains(url.substring(url.indexOf("//"),len)) || key.equals("")){
						Map tempDet = (Map) sizeMap.get(key);
						if(tempDet != null){
							if(tempDet.get("contentType") != null && !tempDet.get("contentType").toString().isEmpty()){
								contentType = tempDet.get("contentType").toString();
							}else{
								contentType = getInitiatorType(data);
							}
							if(contentType.contains("html")){
								performanceMetrics.put("contentType", contentType);
								if(tempDet.get("contentLength") != null && Float.parseFloat(tempDet.get("contentLength").toString()) > 0){
									contentLength = Float.parseFloat(tempDet.get("contentLength").toString());
								}
								performanceMetrics.put("contentLength", contentLength);
								if(tempDet.get("responseStatus") != null) {
									responseStatus = tempDet.get("responseStatus").toString();
								}
								performanceMetrics.put("responseStatus", responseStatus);
								performanceMetrics.put("responseText", " ");
								break;
							}
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Order matters: "html", "document" and "navigation" are checked before "link", "script" and
	 * "img", so an initiator naming both becomes "html". Any other value is returned unchanged,
	 * and a missing one gives "Others".
	 */
	public String getInitiatorType(Map data){
		String type = "Others";
		if(data.get("initiatorType") != null){
			type = data.get("initiatorType").toString();
			if(type.contains("html") || type.contains("document") || type.contains("navigation")){
				type = "html";
			}else if(type.contains("link")){
				type = "css"; 
			}else if(type.contains("script")){
				type = "Javascript"; 
			}else if(type.contains("img")) {
				type = "Image"; 
			}
		}
		return type;
	}
	
	public HashMap getPerformanceMetrics() {
		return performanceMetrics;
	}
	
	/**
	 * Requires setPerformanceMetrics to have run with "navigationStart" and "loadEventEnd"
	 * present, since both are read after the loop. Resources with no sizeMap entry under their
	 * XML-escaped name are left out of the result.
	 */
	public void setResourceMetrics(ArrayList resDets, Map sizeMap) {
		
		this.resourceMetrics = new JSONArray();
		HashMap unsortedResMap = new HashMap();
		HashMap unsortedTimeMap = new HashMap();
		Map sizeDet = null;
		long maxResTime = -1L;
		long resTime = -1L;
		for(int i=0;i<resDets.size();i++) {
			Map res = (Map) resDets.get(i);
			Properties prop = new Properties();
			prop.putAll(res);
			String name = Util.escapeXML(res.get("name").toString());
			sizeDet = sizeMap != null?(Map)sizeMap.get(name) : null;
			if(sizeDet != null){
				String contentType = "Others";
				if(sizeDet.get("contentType") != null && !sizeDet.get("contentType").toString().isEmpty()){
					contentType = sizeDet.get("contentType").toString();
				}else{
					contentType = getInitiatorType(res);
				}
				float contentLength = 0f;
				if(sizeDet.get("contentLength") != null && Float.parseFloat(sizeDet.get("contentLength").toString()) > 0){
					contentLength = Float.parseFloat(sizeDet.get("contentLength").toString());
				}else{
					// Without a positive length from sizeMap, the resource's own encodedBodySize
					// is used, so that key must then be present.
					contentLength = Float.parseFloat(res.get("encodedBodySize").toString());
				}
				prop.put("contentType", contentType);
				prop.put("contentLength", contentLength);
				String responseStatus = "200 OK";
				if(sizeDet.get("responseStatus") != null) {
					responseStatus = sizeDet.get("responseStatus").toString();
				}
				prop.put("responseStatus", responseStatus);
				prop.put("responseText", " ");
				unsortedResMap.put(name, prop);
				String startTimeVal = prop.get("startTime").toString();
				// The start time is truncated to whole milliseconds, so 123.9 becomes "123". Resources
				// with the same truncated start keep the order in which they were matched.
				startTimeVal = String.valueOf((long) Double.parseDouble(startTimeVal));
				ArrayList timeNames = (ArrayList) unsortedTimeMap.get(Long.valueOf(startTimeVal));
				if(timeNames == null){
					timeNames = new ArrayList();
					unsortedTimeMap.put(Long.valueOf(startTimeVal), timeNames);
				}
				timeNames.add(prop.get("name"));
				// This is each resource's end relative to navigation start, rounded: a start of
				// 120.4 and a duration of 730.3 give 851.
				resTime = Math.round(Double.parseDouble(prop.get("startTime").toString()) + Double.parseDouble(prop.get("duration").toString()));
				maxResTime = maxResTime > resTime ? maxResTime : resTime;
			}
		}
		// Turns the latest resource end into an absolute time and raises loadEventEnd to it when
		// later. A navigationStart of 1000 and an end of 851 give 1851, so a loadEventEnd of 1700
		// becomes 1851. With no matched resource, -1 is added and loadEventEnd normally stays as
		// it was.
		maxResTime += Long.parseLong(performanceMetrics.get("navigationStart").toString());
		long loadTime = Long.parseLong(performanceMetrics.get("loadEventEnd").toString());
		loadTime = loadTime > maxResTime ? loadTime : maxResTime;
		performanceMetrics.put("loadEventEnd", loadTime);
		// TreeMap orders these Long keys by number, so 95 comes before 120.
		Map<Long, ArrayList> sortedTimeMap = new TreeMap(unsortedTimeMap);
		for(Iterator it = sortedTimeMap.keySet().iterator();it.hasNext();){
			for(Object resName : sortedTimeMap.get(it.next())){
				this.resourceMetrics.put(unsortedResMap.get(resName));
			}
		}
	}
	
	public JSONArray getResourceMetrics() {
		return resourceMetrics;
	}
	
	public int getnetworkLatancy() {
		return this.ntl;
	}
	
	public int getDnsLatancy() {
		return this.dnsl;
	}
	
	private Long  stepStartTime;
	
	public void begin(){
		this.stepStartTime = System.currentTimeMillis();
	}
	
	private Long stepEndTime;
	
	public void end(){
		this.stepEndTime = System.currentTimeMillis();
	}
	
	private Long assertionTime = 0l;
	
	/**
	 * This Method is Used to Add All Assertion Execution Time 
	 *
	 * @param   assertionTime
	 *               
	 * @return   No return value
	 */	
	public void addAssertionTime(long assertionTime){
		// Accumulates across calls. The total is subtracted from the step's measured time in
		// getStepResponseTime.
		this.assertionTime = this.assertionTime + assertionTime;
	}
	
	private Long intelligentPlayTime = 0l;
	
	/**
	 * This Method is Used to Add All IntelligentPlay Execution Time 
	 *
	 * @param  intelligentPlayTime
	 *               
	 * @return   No return value
	 */
	public void addIntelligentPlayTime(long intelligentPlayTime){
		// Accumulates across calls. The total is subtracted from the step's measured time in
		// getStepResponseTime.
		this.intelligentPlayTime = this.intelligentPlayTime + intelligentPlayTime;
	}
	
	private String scriptId;
	
	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}
	
	/**
	 * This method return the script id for this step
	 *
	 * @param void
	 *               
	 * @return   scriptId
	 */
	public String getScriptId() {
		return scriptId;
	}
		
	/**
	 * The assertion statuses default to 1 until a setter changes them.
	 */
	private int ttps=1;
	
	public void setTextToBepresentStatus(int ttps) {
		this.ttps=ttps;
	}
	
	public int getTextToBepresentStatus() {
		return this.ttps;
	}
	
	private int tntps=1;
	
	public void setTextNotToBepresentStatus(int tntps) {
		this.tntps=tntps;
	}
	
	/**
	 * This method return the assertTextNotToBePresent status
	 *
	 * @param void
	 *               
	 * @return   tntps
	 */
	public int getTextNotToBepresentStatus() {
		return this.tntps;
	}
	
	private int textToBePresentIdentifierStatus = 1;
	
	public void setTextToBePresentIdentifierStatus(int textToBePresentIdentifierStatus) {
		this.textToBePresentIdentifierStatus = textToBePresentIdentifierStatus;
	}
	
	/**
	 * This method return the assertTextToBePresentInIdentifier  status
	 *
	 * @param void
	 *               
	 * @return   textToBePresentIdentifierStatus
	 */
	public int getTextToBePresentIdentifierStatus() {
		return this.textToBePresentIdentifierStatus;
	}
	
	private int textNotToBePresentIdentifierStatus = 1;
	
	public void setTextNotToBePresentIdentifierStatus(int textNotToBePresentIdentifierStatus) {
		this.textNotToBePresentIdentifierStatus = textNotToBePresentIdentifierStatus;
	}
	
	/**
	 * This method return the assertTextNotToBePresentInIdentifier status
	 *
	 * @param void
	 *               
	 * @return   textNotToBePresentIdentifierStatus
	 */
	public int getTextNotToBePresentIdentifierStatus() {
		return this.textNotToBePresentIdentifierStatus;
	}
	
	private StepAction failedAction;
	
	public StepAction getFailedAction() {
		return failedAction;
	}
	
	private ArrayList<StepAction> actions = new ArrayList<StepAction>();
	
	private StepAction currentAction;
	
	public void addAction(StepAction action) {
		// The most recently added action becomes current, and the failure setters below mark that
		// one. Removing an action does not change which action is current.
		currentAction = action;
		actions.add(action);
	}
	
	public void removeAction(StepAction action) {
		actions.remove(action);
	}
	
	public ArrayList<StepAction> getActions() {
		return actions;
	}
	
	private boolean availability = true;
	
	private int errorCode = 0;

	/**
	 * This method returns the avgBrowser value
	 *
	 * @param void
	 *               
	 * @return   int avgBrowser
	 */
	public int getAvgBrowserVal() {
		return avgBrowserVal;
	}

	
	private int avgBrowserVal = 0;
	
	private int noOfPlayBack = 0;
	
	private int instanceCreationError = 0;   
	
	private long rbmProfileCreationTime = 0L;
	
	/**
	 * This method returns the RBM Profile Creation Time
	 *
	 * @param void
	 *               
	 * @return   long rbmProfileCreationTime
	 */
	public long getRbmProfileCreationTime() {
		return rbmProfileCreationTime;
	}

	
	public void setRbmProfileCreationTime(long rbmProfileCreationTime) {
		this.rbmProfileCreationTime = rbmProfileCreationTime;
	}

	/**
	 * This method returns the instance creation error 
	 *
	 * @param void
	 *               
	 * @return   int instanceCreationError
	 */
	public int getInstanceCreationError() {
		return instanceCreationError;
	}

	public void setInstanceCreationError(int instanceCreationError) {
		this.instanceCreationError = instanceCreationError;
	}
	
	
	public void setBrowserVal(int avgBrowser, int noOfPlayBack) {
		this.avgBrowserVal = avgBrowser;
		this.noOfPlayBack = noOfPlayBack;
	}
	
	/**
	 * This method returns the number of playbacks
	 *
	 * @param void
	 *               
	 * @return   int noOfPlayBack
	 */
	public int getNoOfPlayBack() {
		return noOfPlayBack;
	}

	
	/**
	 * This method is set the availaiblity and error Code
	 *
	 * @param availability,errorCode
	 *               
	 * @return   No Return Type
	 */
	public void setAvailability(boolean availability, int errorCode) {
		this.availability=availability;
		this.errorCode=errorCode;
		// Marking the step unavailable requires addAction to have run first. A later call with
		// true leaves the earlier failed action and its flag as they were.
		if(!availability) {
			this.currentAction.setAvailability(false);
			failedAction = currentAction;
		}
	}
	
	/**
	 * This method is get the Availaiblity of Step
	 *
	 * @param void
	 *               
	 * @return  boolean
	 *                      False - a particular step is unavailable
	 *                      True  - a particular step is  available 
	 */
	public boolean getAvailability() {
		return availability;
	}
	
	/**
	 * This method is get the Error Code
	 *
	 * @param void
	 *               
	 * @return int
	 *                      
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	private String failedReason = "";
	
	public void setReason(String failedReason) {
		this.failedReason = failedReason;
	}

	
	/**
	  * This method is get the Failure Reason
	  *
	  * @param void
	  *               
	  * @return String failedReason
	  *                      
	  */
	public String getFailureReason() {
		return failedReason;
	}
	
	//holds error variables for unavailable transactions 
	private HashMap<String,String> errorVariables = null;
	
	public void setErrorVariables(HashMap<String,String> errorVariables) {
		this.errorVariables = errorVariables;
	}
	
	/**
	  * This method returns the error variables for unavailable transaction
	  *
	  * @param void
	  *               
	  * @return HashMap<String,String> errorVariables
	  *                      
	  */
	public HashMap<String,String> getErrorVariables() {
		return errorVariables;
	}
	
	private boolean availableTextStatus = true;
	
	private String availableText;

	
	public void setAvailabileTextStatus(boolean availableTextStatus, String availableText) {
		this.availableTextStatus = availableTextStatus;
		// Only a failure records the text and overwrites failedReason, for example Keyword "Sign
		// in" Not found. Each failing assertion setter replaces any earlier reason.
		if (!availableTextStatus) {
			this.availableText = availableText;
			this.failedReason = "Keyword \""+availableText+"\" Not found.";
			this.currentAction.setAvailability(false);
			failedAction = currentAction;
		}
	}
	
	/**
	  * This method returns the assertTextToBePresent fail status
	  *
	  * @param void
	  *               
	  * @return boolean availableTextStatus
	  *                      
	  */
	public boolean getAvailableTextStatus() {
		return availableTextStatus;
	}
	
	/**
	  * This method returns the assertTextToBePresent fail value 
	  *
	  * @param void
	  *               
	  * @return String availableText
	  *                      
	  */
	public String getAvailableText() {
		return availableText;
	}
	
	private boolean unAvailableTextStatus = true;
	
	private String unAvailableText;

	
	public void setUnAvailabileTextStatus(boolean unAvailableTextStatus, String unAvailableText) {
		this.unAvailableTextStatus = unAvailableTextStatus;
		if (!unAvailableTextStatus) {
			this.unAvailableText = unAvailableText;
			this.failedReason = "Keyword \""+unAvailableText+"\" found.";
			currentAction.setAvailability(false);
			failedAction = currentAction;
		}
	}

	
	/**
	  * This method returns the unAvailableText status
	  *
	  * @param void
	  *               
	  * @return unAvailableTextStatus Status
	  *                      
	  */
	public boolean getUnAvailableTextStatus() {
		return unAvailableTextStatus;
	}
	
	/**
	  * This method returns the unAvailableText
	  *
	  * @param void
	  *               
	  * @return String Value
	  *                      
	  */
	public String getUnavailableText() {
		return unAvailableText;
	}
	
	private String identifierForAssertText = "";
	
	private boolean availableTextIdentifierStatus = true;
	
	private String availableTextIdentifier = "";
	
	public void setAvailableTextIdentifierStatus(boolean availableTextIdentifierStatus, String availableTextIdentifier, String identifierForAssertText) {
		this.availableTextIdentifierStatus = availableTextIdentifierStatus;
		// identifierForAssertText is stored only on failure, so a passing call leaves the previous
		// value.
		if (!availableTextIdentifierStatus) {
			this.availableTextIdentifier = availableTextIdentifier;
			this.failedReason = "Keyword \""+availableTextIdentifier+"\" Not found in Element \""+identifierForAssertText+"\".";
			this.currentAction.setAvailability(false);
			failedAction = currentAction;
			this.identifierForAssertText = identifierForAssertText;
		}
	}
	
	public boolean getAvailableTextIdentifierStatus() {
		return availableTextIdentifierStatus;
	}
	
	public String getAvailableTextIdentifier() {
		return availableTextIdentifier;
	}
	
	private boolean unAvailableTextIdentifierStatus = true;
	private String unAvailableTextIdentifier = "";

	
	public void setUnAvailableTextIdentifierStatus(boolean unAvailableTextIdentifierStatus, String unAvailableTextIdentifier, String identifierForAssertText) {
		this.unAvailableTextIdentifierStatus = unAvailableTextIdentifierStatus;
		if (!unAvailableTextIdentifierStatus) {
			this.unAvailableTextIdentifier = unAvailableTextIdentifier;
			this.failedReason = "Keyword \""+unAvailableTextIdentifier+"\" found in element \""+identifierForAssertText+"\".";
			this.currentAction.setAvailability(false);
			failedAction = currentAction;
			this.identifierForAssertText = identifierForAssertText;
		}
	}
	
	public boolean getUnAvailableTextIdentifierStatus() {
		return unAvailableTextIdentifierStatus;
	}

	public String getUnavailableTextIdentifier() {
		return unAvailableTextIdentifier;
	}
	
	/**
	  * This method returns the identifierForAssertText (element value) for assertTextToBePresentInElement assert 
	  *
	  * @param void
	  *               
	  * @return String identifierForAssertText
	  *                      
	  */
	public String getIdentifierForAssertText() {
		return identifierForAssertText;
	}
	
	public void setIdentifierForAssertText(String identifierForAssertText) {
		this.identifierForAssertText = identifierForAssertText;
	}
	
	boolean isAssertTextIdentifierError = false;
	
	public void setIsAssertTextIdentifierError(boolean isAssertTextIdentifierError) {
		this.isAssertTextIdentifierError = isAssertTextIdentifierError;
	}
	
	/**
	 * @return the isAssertTextIdentifierError
	 */
	public boolean isAssertTextIdentifierError() {
		return isAssertTextIdentifierError;
	}
	
	private boolean screenShotPresence=false;
	
	public void setScreenShotPresence(boolean screenShotPresence) {
		this.screenShotPresence=screenShotPresence;
	}
	
	/**
	 * @return the screenShotPresence
	 */
	public boolean isScreenShotPresent() {
		return screenShotPresence;
	}
	
	
	private String stepURL;
	
	public void setStepURL(String stepURL) {
		this.stepURL = stepURL;
	}

	
	/**
	 * @return the stepURL
	 */
	public String getStepUrl() {
		return stepURL;
	}
	
	/**
	*
	*Method to get the step response time details.
	*
	*@return Map details.
	*/
	
	public Map getStepResponseTime(long prevRespTime){
		Map stepResponseTimeDetails = new HashMap();
		stepResponseTimeDetails.put("isSame", false);
		long manuallyCalculatedRespTime = -1;
		try{
			// This is the wall time between begin and end, minus assertion and intelligent play
			// time: 5000 ms with 300 and 200 spent on them gives 4500. If begin or end never ran,
			// unboxing the null throws, the exception is caught and the time stays -1.
			manuallyCalculatedRespTime = (this.stepEndTime - this.stepStartTime) - (this.assertionTime + this.intelligentPlayTime);
			if(this.performanceMetrics != null){
				long responseTime = Long.parseLong(this.performanceMetrics.get("loadEventEnd").toString()) - Long.parseLong(this.performanceMetrics.get("navigationStart").toString());
				// isSame becomes true only when the navigation-timing response time equals
				// prevRespTime.
				if(responseTime == prevRespTime){
					stepResponseTimeDetails.put("responseTime", manuallyCalculatedRespTime);
					stepResponseTimeDetails.put("isSame", true);
				}else{
					stepResponseTimeDetails.put("responseTime", (responseTime>0)?responseTime:manuallyCalculatedRespTime);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(!stepResponseTimeDetails.containsKey("responseTime")){
			stepResponseTimeDetails.put("responseTime", manuallyCalculatedRespTime);
		}
		return stepResponseTimeDetails;
	}
	
	private JSONArray candidate = new JSONArray();
	
	public void setCandidate(String candidate) {
		// Appends, keeping earlier candidates.
		this.candidate.put(candidate);
	}
	
	/**
	 * This method gets the candidate item in the form of JSON Array String
	 *
	 * @param
	 *               
	 * @return String 
	 *                      
	 */
	public String getCandidate() {
		return candidate.toString();
	}
	
	private JSONArray intelligentPlayCandidates = new JSONArray();
	
	public void setIntelligentPlayCandidates(String intelligentPlayCandidates) {
		// Appends, keeping earlier candidates.
		this.intelligentPlayCandidates.put(intelligentPlayCandidates);
	}
	
	/**
	 * This method gets the intelligentPlayCandidates item in the form of JSON Array String
	 *
	 * @param
	 *               
	 * @return String 
	 *                      
	 */
	public String getIntelligentPlayCandidates() {
		return intelligentPlayCandidates.toString();
	}
	
	/**
	 * This method normal Step Action toString
	 *
	 * @param No Parameter
	 *               
	 * @return String 
	 *                      
	 */
	@Override
	public String toString() {
		// One line per action, in the order added, starting with a newline.
		String actionStr = "\n";
		for (int i=0; i < actions.size(); i++) {
			actionStr = actionStr + actions.get(i).toString() + "\n";
		}
		return actionStr;
	}
}
