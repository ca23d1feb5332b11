/*
 * Holds one scripted browser action: an action name, an optional element locator given as type and
 * value, an input value, a Selenium By set by the caller, timing, retry state and optional
 * fallback locator candidates. The caller brackets execution with start() and end(), and
 * getStepTime() reports the difference. setIntelligentPlayCandidates parses a delimited locator
 * list into a JSON object and switches intelligent play on. toString combines the locator, value,
 * availability and timing into one log line.
 */
package com.calvodex.eum.realbrowser.play;

import org.json.JSONObject;
import org.openqa.selenium.By;

public class StepAction {

	/**
	 * Fields default to "" so that toString's length checks work when a constructor leaves them
	 * unset.
	 */
	private String action = "";
	
	private String elementIdentifierType = "";
	
	private String elementIdentifierValue = "";
	
	private String value = "";
	
	private By by = null;
	
	// true when the element location should be retried
	private boolean retry = false;
	
	// number of times this action has been retried
	private int retryCount = 0;
	 
	public StepAction(String action, String value) {
		this.action = action;
		this.value = value;
	}
	
	public StepAction(String action){
		this.action = action;
	}
	
	public void setActionValue(String value) {
		this.value = value;
	}
	
	public StepAction(String action, String elementIdentifierType, String elementIdentifierValue) {
		this.action = action;
		this.elementIdentifierType = elementIdentifierType;
		this.elementIdentifierValue = elementIdentifierValue;
	}
	
	public StepAction(String action, String elementIdentifierType, String elementIdentifierValue, String value) {
		this.action = action;
		this.elementIdentifierType = elementIdentifierType;
		this.elementIdentifierValue = elementIdentifierValue;
		this.value = value;
	}
	
	public void setBy(By by) {
		this.by = by;
	}
	
	public By getBy() {
		return this.by;
	}
	
	private boolean availability = true; 
	
	public void setAvailability(boolean availability) {
		this.availability = availability;
	}
	
	/**
	 * getStepTime subtracts this from endTime: start at 1000 and end at 1250 gives 250. If end()
	 * is never called the result is negative, and if start() is never called it equals the end
	 * timestamp.
	 */
	private Long startTime = 0l;
	
	public void start() {
		startTime = System.currentTimeMillis();
	}
	
	
	private long endTime = 0;
	
	public void end() {
		this.endTime = System.currentTimeMillis();
	}
	
	public long getStepTime() {
		return this.endTime - this.startTime;
	}
	
	public String getElementIdentifierType() {
		return elementIdentifierType;
	}

	public String getElementIdentifierValue() {
		return elementIdentifierValue;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	private boolean removeFlag = Boolean.FALSE;
	
	public void setRemoveFlag(boolean flag){
		removeFlag = flag;
	}
	
	/**
	 * @return boolean remove flag value.
	 * */
	public boolean getRemoveFlag(){
		return removeFlag;
	}
	
	private int seqNumber = 0;

	public void setSeqNumber(int no) {
		this.seqNumber = no;
	}
	
	public int getSeqNumber() {
		return this.seqNumber;
	}
	
private String displayName;
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isRetryRequired() {
		return this.retry;
	}
	
	/**
	 * Each call adds one to the count and sets the flag. Nothing in this class clears the flag, so
	 * isRetryRequired stays true after the first call.
	 */
	public void retryAction() {
		retryCount++;
		retry = true;
	}
	
	public int getRetryCount() {
		return this.retryCount;
	}
	
	public boolean intelligentPlayOn = false;
	
	/**
	 * Called only at the end of a parse that did not throw. A null argument throws at split, which
	 * is caught, so intelligentPlayOn stays false.
	 */
	private void setIntelligentPlayOn() {
		this.intelligentPlayOn = true;
	}
	
	public boolean intelligentPlayInProgress = false;
	
	public void setIntelligentPlayProgress(boolean status) {
		this.intelligentPlayInProgress = status;
	}
	
	private JSONObject intelligentPlayCandidates = null;
	// candidates are "type=value" entries separated by "#SEP#"
	public void setIntelligentPlayCandidates(String intelligentPlayCandidates) {
	 try {
		// All seven keys are pre-filled with "" before parsing, so readers can look up any key.
		// Once this line runs, the getter returns a non-null object, even if the parse then fails.
		this.intelligentPlayCandidates = new JSONObject();
		this.intelligentPlayCandidates.put("id", 		"");
		this.intelligentPlayCandidates.put("name",		"");
		this.intelligentPlayCandidates.put("css",		"");
		this.intelligentPlayCandidates.put("xpath",		"");
		this.intelligentPlayCandidates.put("link",		"");
		this.intelligentPlayCandidates.put("default",	"");
		this.intelligentPlayCandidates.put("src",		"");
		String[] identifiers = intelligentPlayCandidates.split("#SEP#");
		// "id=login#SEP#name=q" sets id to "login" and name to "q". Text after the first '=' is
		// kept, so "css=a[b=c]" stores "a[b=c]". A later entry with the same prefix overwrites an
		// earlier one, and unknown prefixes are ignored.
		for(String identifier : identifiers) {
			if(identifier.trim().length() > 0) {
				if(identifier.startsWith("id=")) {
					this.intelligentPlayCandidates.put("id", 	identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("name=")) {
					this.intelligentPlayCandidates.put("name", 	identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("css=")) {
					this.intelligentPlayCandidates.put("css", 	identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("xpath=")) {
					// Only xpath values are stored with the "#XPATH#" prefix added in front.
					this.intelligentPlayCandidates.put("xpath", "#XPATH#" + identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("link=") || identifier.startsWith("linktext=")) {
					this.intelligentPlayCandidates.put("link", 	identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("default=")) {
					this.intelligentPlayCandidates.put("default", identifier.substring(identifier.indexOf("=") + 1));
				}else if(identifier.startsWith("src=")) {
					this.intelligentPlayCandidates.put("src", 	identifier.substring(identifier.indexOf("=") + 1));
				}
			}
		}
		setIntelligentPlayOn();
	 	}catch(Exception e) {
	 		e.printStackTrace();
	 	}
	}
	
	public JSONObject getIntelligentPlayCandidates() {
		// Returns null until setIntelligentPlayCandidates has been called.
		if(this.intelligentPlayCandidates != null && this.intelligentPlayCandidates.length() > 0) {
			return this.intelligentPlayCandidates;
		}
		return null;
	}
		
	@Override
	public String toString() {
		String act = "";
		// For type "id", value "q", input "abc", availability true and a 250 ms step this gives
		// "type - id = q ,Value : abc - true - in 250 ms". Without a locator only the value is
		// shown, which may be "".
		if (elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0 && value.length() > 0) {
			act = elementIdentifierType + " = " + elementIdentifierValue + " ,Value : " + value;
		} else if (elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0) {
			act = elementIdentifierType + " = " + elementIdentifierValue;
		} else {
			act = value;
		}
		return action + " - " + act + " - " + availability + " - in " + getStepTime() + " ms";
	}
}
