package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Replays recorded browser steps through Selenium. Every public action returns at once when playOn
 * is false. Outside intelligent play, each action first records a StepAction through addToStep.
 */
public class RealBrowserDriver {

    private boolean isElementVisible = false;
    private WebDriver webDriver;
	
	protected WebDriver driver;  
	protected Actions actions;

	private ScriptStatus scriptStatus = new ScriptStatus(this) ;
	private boolean clickViaJs =false;    
    public String monitorID = "0";     

    private boolean isScreenShotDc;	
    private boolean isTestPlayBack;	

	private int windowLoadTimeout = 10;	
   	private boolean updateScriptInScreenShotDc = false;
    protected boolean playOn = true;		
    private boolean retryAction = false;							
    private boolean isIntelligentPlay = false;   
   	private String mainWindowHandle = "";


	/**
	 * Double-clicks the element found by identifier and value, falling back to a JavaScript
	 * dblclick event. Failures are passed to scriptStatus.
	 */
	public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
		    	// In intelligent play the action already recorded by scriptStatus is reused, and
		    	// no new step is added.
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
			    	stepAction = new StepAction(actionName, identifier, value);
			   	stepAction.setDisplayName(displayName);	    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				
				// When the script is being updated during a screenshot data collection, the step
				// is recorded and handed to startIntelligentPlay without touching the page.
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, identifier, value);
					return;			
				}	    		
			}
		  	else 				
		    		stepAction = scriptStatus.getCurrentAction();		
	      		By by = getIdentifier(identifier, value);
			stepAction.setBy(by);			
			WebElement element = null;
			// If the element never becomes present, the method does nothing and raises no error.
			if (waitForElementPresence(by)){			
			element = driver.findElement(by);
	   		waitForElementVisibility(by);  
				// Native double-click is used only when JS clicking is not forced and the element
				// is visible or the step is being retried. Otherwise a synthetic dblclick event is
				// dispatched.
				if(clickViaJs == false &&  (isElementVisible == true || stepAction.isRetryRequired())  ) {
					waitForElementToBeClickable(by);
					((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView({block: 'center', inline: 'nearest'});", element);
		            		this.actions.doubleClick(element);
					this.actions.perform();    
	         			RBMLog.log(monitorID + " doubleClickElement - " + identifier + " - " + value + " : Success");  
				} 
				else{
					// Fall back to dispatching a dblclick event from JavaScript
					JavascriptExecutor executor = (JavascriptExecutor)driver;
					// The script checks its argument itself, so a null element dispatches nothing
					// instead of failing in the page.
					executor.executeScript("if(arguments[0]){var evt = new MouseEvent('dblclick', {bubbles: true, cancelable: true, view: window}); arguments[0].dispatchEvent(evt);}", element);
				 	RBMLog.log(monitorID + " proceeding doubleClick with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs "+clickViaJs +" isElement Visible "+isElementVisible); 
					// Both flags are reset after the JS fallback, so the next double-click tries
					// the native path first.
					clickViaJs = false;
					isElementVisible = true;
					
				}					
			}				 
		} catch (Exception e) {			
			RBMLog.log(monitorID + " Exception notified while doubleClick of "+identifier+"="+value+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		}			
	}    

	/**
	 * Moves the pointer over the element once it is present and visible.
	 */
	public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "mouse_over_test_play" : "mouseOver";
			    	stepAction = new StepAction(actionName, identifier, value);
			   	stepAction.setDisplayName(displayName);	    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, identifier, value);
					return;			
				}	    		
			}
		  	else 				
		    		stepAction = scriptStatus.getCurrentAction();		
	      		By by = getIdentifier(identifier, value);
			stepAction.setBy(by);			
			WebElement element = null;
			if (waitForElementPresence(by)){			
			element = driver.findElement(by);
	 			waitForElementVisibility(by);  
				actions.moveToElement(element).build().perform();
	      		}			
			RBMLog.log(monitorID+ " mouseOver - " + identifier + " - " + value + " : Success");			 					
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while mouseOver of "+identifier+"="+value+" is " + e + " :::::: " + getExceptionMessage(e));					
		} 
	}   

	/**
	 * Right-clicks the element once it is present and visible.
	 */
	public void showContextMenu(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		beginThinkTime();
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
			    	stepAction = new StepAction(actionName, identifier, value);
			   	stepAction.setDisplayName(displayName);	    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, identifier, value);
					return;			
				}	    		
			}
		  	else 				
		    		stepAction = scriptStatus.getCurrentAction();		
	      		By by = getIdentifier(identifier, value);
			stepAction.setBy(by);			
			WebElement element = null;
			if (waitForElementPresence(by)){			
			element = driver.findElement(by);
	   		waitForElementVisibility(by);  			
	       		actions.contextClick(element);
	       		actions.perform();
	      		}			
			RBMLog.log(monitorID + " showContextMenu - " + identifier + " - " + value + " : Success");			 
		} catch (Exception e) {			
			RBMLog.log(monitorID + " Exception notified while showContextMenu of "+identifier+"="+value+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		}				
	} 

	public void checkElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		beginThinkTime();
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "check_element_test_play" : "checkElement";
			    	stepAction = new StepAction(actionName, locatorType, locator);
			   	stepAction.setDisplayName(displayName);	    			    	
				if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				    		
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, locatorType, locator);
					return;			
				}				
		    	}
		  	else 			
		    		stepAction = scriptStatus.getCurrentAction();					
			// The locator is normalized by getLocator before the By is built from it.
			locator = getLocator(locatorType, locator);
	    		stepAction.setBy(getIdentifier(locatorType, locator));
			WebElement checkbox = driver.findElement(getIdentifier(locatorType, locator));  
			// The click happens only when the box is unselected, so checking an already checked
			// box changes nothing.
			if(checkbox.isSelected() == false)
		    		clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " checkElement locatorType  = "+locator + " : Success");	
		} catch (Exception e) {							
			RBMLog.log(monitorID + " Exception notified while checkElement of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	public void uncheckElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;		
		beginThinkTime();
		StepAction stepAction = null; 
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "uncheck_element_test_play" : "uncheckElement";
		    		stepAction = new StepAction(actionName, locatorType, locator);
			   	stepAction.setDisplayName(displayName);	    			    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				    		
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, locatorType, locator);
					return;			
				}	
		    	}
			else 				
		    		stepAction = scriptStatus.getCurrentAction();		
			locator = getLocator(locatorType, locator);
	    		stepAction.setBy(getIdentifier(locatorType, locator));	
			WebElement checkbox = driver.findElement(getIdentifier(locatorType, locator));  
			// The click happens only when the box is selected, so unchecking an unchecked box
			// changes nothing.
			if(checkbox.isSelected())
		    		clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " uncheckElement locatorType  = "+locator+ " : Success");		
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while unCheckElement of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	public void focus(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		beginThinkTime();
		StepAction stepAction = null; 
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "focus_test_play" : "focus";
		    		stepAction = new StepAction(actionName, locatorType, locator);
			   	stepAction.setDisplayName(displayName);	    			    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
			    	addToStep(stepAction);				    		
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, locatorType, locator);
					return;			
				}	
		    	}
			else 				
		    		stepAction = scriptStatus.getCurrentAction();		
			locator = getLocator(locatorType, locator);
	    		stepAction.setBy(getIdentifier(locatorType, locator));	
			// Focus is produced by clicking the element.
			clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " focus locatorType  = "+locator+ " : Success");				
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while focus of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	/**
	 * Dispatches the named DOM event on the located element.
	 */
	public void fireEvent(String locatorType, String locator, String event, String displayName) {
		if(playOn == false)
			return;
		beginThinkTime();
		StepAction stepAction = null;  
		try {
			if(!retryAction) {
		   		stepAction = new StepAction("fireEvent", locatorType, locator, event);
		   		stepAction.setDisplayName(displayName);	    
			    	addToStep(stepAction);				
		   	}
			else {
				retryAction = false;				
		    		stepAction = scriptStatus.getCurrentAction();		
			}
			stepAction.setBy(getIdentifier(locatorType, locator));			
		   	// The event name is passed as arguments[1]. A bare Event is created with the DOM
		   	// defaults, so it does not bubble.
		   	String dispatchCustomEvent = "arguments[0].dispatchEvent(new Event(arguments[1]));";
			((JavascriptExecutor) webDriver).executeScript(dispatchCustomEvent, webDriver.findElement(getIdentifier(locatorType, locator)), event);
			RBMLog.log(monitorID+ " fireEvent locatorType  = "+locator +", event = "+event+ " : Success");				
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while fireEvent of "+event+"with "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);
		} finally{			
       			// After every attempt, successful or not, the step is replayed while the current
       			// action still asks for a retry. retryAction makes the recursive call reuse that
       			// action instead of recording a second step. The recursion ends only when
       			// isRetryRequired turns false.
       			if(scriptStatus.getCurrentAction().isRetryRequired()){
				retryAction = true;
				fireEvent(locatorType, locator, event, displayName);  
			}			
		}	
	}

	/**
	 * Same as the six-argument form with isUseType "false".
	 */
	public void typeKeys(String locatorType, String locator,String values, String displayName,String intelligentPlayCandidates){
		typeKeys(locatorType, locator,values,displayName,intelligentPlayCandidates,"false");
	}

	public void typeKeys(String locatorType, String locator, String values, String displayName,String intelligentPlayCandidates, String isUseType) {
	  	if(playOn == false)
			return;
		boolean isUseTypeCheck = false;	
		// An empty isUseType leaves the flag false. parseBoolean gives true only for "true", in
		// any case.
		if(!isUseType.equals(""))
			isUseTypeCheck = Boolean.parseBoolean(isUseType);		
		beginThinkTime();			
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "type_keys_test_play" : "typeKeys";
				stepAction = new StepAction(actionName, locatorType, locator);
			   	stepAction.setDisplayName(displayName);	    			    	
			    	if(intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) 							
			    		stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);		
				addToStep(stepAction);				    		
				if(updateScriptInScreenShotDc && isScreenShotDc) {				
					startIntelligentPlay(actionName, locatorType, locator);
					return;			
				}	
		    	}
			else 				
		    		stepAction = scriptStatus.getCurrentAction();		
      			By by = getIdentifier(locatorType, locator);
			stepAction.setBy(by);
      			WebElement element = driver.findElement(by);
      			// Elements that checkFileType flags are skipped, and only a log line is written.
      			if(!checkFileType(element)){
				// These tokens stand for single keys. VK_ENTER sends RETURN, while ${KEY_ENTER}
				// sends ENTER.
				if(values.equals("VK_ENTER")) 
	 			    	element.sendKeys(Keys.RETURN);	
		  		 else if(values.equals("${KEY_ENTER}")) 
	 			    	element.sendKeys(Keys.ENTER);
				 else if(values.equals("${KEY_DOWN}")) 
	 			    	element.sendKeys(Keys.DOWN);
				 else if(values.equals("${TAB}")) 
	 			   	element.sendKeys(Keys.TAB);
				 else {	
	      				// The field is cleared and then everything is selected, so the typed text
	      				// replaces any content that clear left behind.
	      				element.clear();
	      				element.sendKeys(Keys.chord(Keys.CONTROL, "a")); 
	      				element.sendKeys((values));	    				        		   		         				    			
	      				RBMLog.log(monitorID + " similar actions to sendkeys without TAB key since Backed Selenium is not available for shadow root ");							    		
	    			}
				RBMLog.log(monitorID+ " typeKeys locatorType  = "+locator +", Values = "+values+ " : Success");	
      			}
       			else   
         			RBMLog.log(monitorID+ " typeKeys locatorType  = "+locator +", Values = "+values+ " : its file type so cant enter the value");	        			
       			setPreviousAction("otpl");   
		} catch (Exception e) {				
			RBMLog.log(monitorID + " Exception notified while typeKeys of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 		  
	}	 

  	/**
  	 * Written by WindowExpectation.apply as "#SEP#"-separated key=value pairs of the window
  	 * identifiers that matched.
  	 */
  	private String windowIdentidentifiers = ""; 			  

	// Wait condition met when a window with the given title, name or index is available
	class WindowExpectation implements ExpectedCondition<Boolean> {

		private String name;
		private String title;	
		private int index;  

		private WebDriver driver;
		/**
		 * When index is null or empty it stays 0.
		 */
		public WindowExpectation (String name, String title, String index, WebDriver driver){			
			this.name = name;
			this.title = title;			
			if(index != null && !index.isEmpty())    					
				this.index = Integer.parseInt(index);   
			this.driver = driver;							
		}

 		/**
 		 * Exceptions are swallowed and reported as false so that WebDriverWait keeps polling until
 		 * windowLoadTimeout runs out.
 		 */
 		public Boolean apply(WebDriver driver) {	
	  		boolean windowAvailable = false;	 
	 		// This is reset on every poll, so the outer field keeps only the identifiers matched
	 		// by the latest call to apply.
	 		windowIdentidentifiers = "";			
			try {
				List<String> windowNames = new ArrayList<String>(driver.getWindowHandles());
	  			List<String> windowTitles = getAllWindowTitles(driver);  
	  			if (title != null && !title.isEmpty() && windowTitles.contains(title)) {
					RBMLog.log(monitorID +" Wait for window with title = "+title+" - Success");
	      				windowIdentidentifiers = "#SEP#title="+title;
	      				windowAvailable = true;
	  			} 
				if (!windowAvailable && name != null && !name.isEmpty() && windowNames.contains(name)) {
					RBMLog.log(monitorID +" Wait for window with name = "+name+" - Success");
					windowIdentidentifiers += "#SEP#name="+name;
	      				windowAvailable = true;
	  			} 
         			if(!windowAvailable && windowNames.size()>= index || windowTitles.size()>=index) {
					RBMLog.log(monitorID +" Wait for window with index = "+index+" - Success");
					windowIdentidentifiers += "#SEP#index="+index;
		  		        windowAvailable = true;     
	 			} 						
	   			if(!windowIdentidentifiers.isEmpty()) {
					RBMLog.log(monitorID +" window identifiers are  = "+windowIdentidentifiers);
					// A trailing separator closes the list so every entry is delimited on both
					// sides, e.g. "#SEP#title=Home#SEP#".
					windowIdentidentifiers += "#SEP#";
				}				
		 	} catch (Exception e) {						
       				RBMLog.log(monitorID+" Exception while waiting for windows - "+e.getMessage());	                 						
 				RBMLog.logError(monitorID+ Util.getStackTrace(e));
			}	
 			return windowAvailable;  
 		}   
  		
	}	

	/**
	 * Collecting titles switches through every window and then restores the original one. If a
	 * switch throws partway, the exception propagates and focus stays on whichever window was
	 * selected last.
	 */
	public List<String> getAllWindowTitles(WebDriver driver) {
		String currentWindowHandle = driver.getWindowHandle();
		Set<String> windowHandles = driver.getWindowHandles();
		List<String> windowTitles = new ArrayList<String>();

		for (String windowHandle : windowHandles) {
			driver.switchTo().window(windowHandle);
			windowTitles.add(driver.getTitle());
		}

		driver.switchTo().window(currentWindowHandle);
		return windowTitles;
	}  

	public boolean waitForWindow(String name, String title, String index) {	
  		try {			
	 		// The wait polls for at most windowLoadTimeout seconds, 10 by default.
	 		WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(windowLoadTimeout));
	 		// The WindowExpectation constructor runs inside this try. A non-numeric index
	 		// therefore ends up as false here rather than as an exception in the caller.
	 		return (boolean) wait.until(new WindowExpectation(name, title, index, driver));
 		} catch(Throwable error) { 
			RBMLog.log(monitorID + " Wait for Window with name="+name+" ,title="+title+", index="+index+" - Failed");  
 		}
 		return false;  
	}

	public void selectWindowByName(String name) {
		if(playOn == false)
			return;
		beginThinkTime();
		try {	
			StepAction action = new StepAction("select_window", "name", name);			
			addToStep(action);    			
 			// "mainwindow" and "content" are aliases for the handle saved below, not real window
 			// names.
 			if(name.equals("mainwindow") || name.equals("content")) {
  				driver.switchTo().window(mainWindowHandle);				
				RBMLog.log(monitorID+ " Select Window with name="+name+" - Success");			  	 		
			}			 
			else {	
	  			if(!waitForWindow(name, null, null)) {							
		   			RBMLog.log(monitorID + " Window name="+name+" not present.");	                                                    
           				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name="+name), driver);			
           			return;	
		  		}		 			
				// The main handle is captured only once, from whichever window is active before
				// the first switch to a named window.
				if(mainWindowHandle.equals("")) {
					mainWindowHandle = driver.getWindowHandle();					 
					RBMLog.log(monitorID + " MainWindow Handle "+mainWindowHandle);
				}
				driver.switchTo().window(name);                						
				RBMLog.log(monitorID+ " Select Window with name="+name+" - Success");			
			}	
		} catch (Exception ex) {			
			RBMLog.log(monitorID + " Exception notified while selectWindow with name="+name+" is " + ex + " :::::: " + ex.getMessage());											
 			scriptStatus.onException(ex, driver);			
		}  
	}

	public void selectWindowByTitle(String title) {
		if(playOn == false)
			return;
		beginThinkTime();
		try {
			StepAction action = new StepAction("select_window", "title", title);			
			addToStep(action);
			if(!waitForWindow(null, title, null)) {							
		  		RBMLog.log(monitorID + " Window title="+title+" not present.");	                                                    
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title="+title), driver);			
           			return;	
		  	}		   		
			switchToWindowByTitle(driver, title);
		  	RBMLog.log(monitorID+ " Select Window with title="+title+" - Success");		 
		} catch ( Exception ex) {			
			RBMLog.log(monitorID + " Exception notified while selectWindow with title "+title+" is "+ ex + " :::::: " + ex.getMessage());							
			scriptStatus.onException(ex, driver);			
		}
	}

	public void switchToWindowByTitle(WebDriver driver, String windowTitle) {
		Set<String> windowHandles = driver.getWindowHandles();		
		for (String windowHandle : windowHandles) {
			driver.switchTo().window(windowHandle);
			// Matching is a case-insensitive substring test, and the first match wins. If nothing
			// matches, the driver stays on the last window iterated.
			if (driver.getTitle().toLowerCase().contains(windowTitle.toLowerCase()))
				break;                		
		}        	    	
	}

	public void selectWindowByIndex(String index) {
		if(playOn == false)
			return;
		beginThinkTime(); 
		try {		
			StepAction action = new StepAction("select_window", "index", index);			
			addToStep(action);		
	  		if(!waitForWindow(null, null, index)) {							
		    		RBMLog.log(monitorID + " Window index="+index+" not present.");	                                                    
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index="+index), driver);			
       				return;	
		 	}		 		
			Set<String> handleSet = driver.getWindowHandles();
		 	Iterator<String> it = handleSet.iterator();
		 	// Counting is 1-based over the driver's handle iteration order. Index "2" selects the
		 	// second handle, and "1" or anything lower selects the first.
		 	int counter = Integer.parseInt(index);
		 	String handle;
		 	while(it.hasNext()) {
		      		handle = it.next();
		 		RBMLog.log(monitorID + "Handle : "+handle);
				counter--;
		 		if(counter <= 0) {
					driver.switchTo().window(handle);				
				 	RBMLog.log(monitorID+ " Select Window with index="+index+" - Success");			
					break;
		 		}
		 	} 		
		} catch (Exception ex) {				
 			RBMLog.log(monitorID + " Exception notified while selectWindow with index="+index+" is "+ex + " :::::: " + ex.getMessage());											
			// On any failure, focus returns to the handle saved by selectWindowByName before the
			// error is reported.
			driver.switchTo().window(mainWindowHandle);		
			scriptStatus.onException(ex, driver);			
		}
	}

}
