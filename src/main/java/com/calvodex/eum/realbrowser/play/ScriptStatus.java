/*
 * Listens to Selenium WebDriver events during a real-browser script playback, timing each
 * StepAction and turning failures into a failure code and error variables on the current
 * TransactionStep. The before hooks for element lookup, get, back and forward call start() on the
 * current action, and the after hooks for click, send keys, get, back and forward call end(), so
 * setCurrentAction must be called before the driver acts. onException is the central path. It
 * drops known harmless errors, hands element and timeout errors to helper methods, may retry a
 * stale action or start smart playback, and otherwise picks the first matching case in a fixed
 * chain of type and message tests. After that chain it may save a screenshot of the failed step
 * and then shuts the driver down; early returns skip the shutdown. The fields currentStep,
 * currentAction, action, loadUrl and modalError are shared between onException and its helpers.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.MoveTargetOutOfBoundsException;
import org.openqa.selenium.support.events.WebDriverListener;

/**
 * One instance serves one RealBrowserDriver, and its fields persist across calls, so state left by
 * one exception, such as a cleared screenshot flag or a cached action name, carries into the next.
 */
public class ScriptStatus implements WebDriverListener {

	/**
	 * Owning driver wrapper: it supplies monitorID for every log line, the playback flags read in
	 * onException, the screenshot settings and shutDown().
	 */
	RealBrowserDriver realBrowserDriver = null;
	/**
	 * Cleared only when Chrome is reported unreachable; nothing shown sets it back to true, so
	 * later failures handled by this instance skip screenshots.
	 */
	boolean takeErrorScreenshot = true;
	/**
	 * Name of the current action, copied in onException only when currentAction is non-null;
	 * otherwise it keeps its previous value, starting as the empty string, which matches none of
	 * the names the helpers test.
	 */
	String action = "";
    /**
     * URL reported as stepUrl for page load timeouts; onException must set it before calling
     * handlePageLoadTimeoutException, which only reads it.
     */
    String loadUrl = ""; 

	ScriptStatus(RealBrowserDriver driver) {
		realBrowserDriver = driver;
	}

	public void afterNavigateRefresh(WebDriver driver) {
	}

	public void beforeNavigateRefresh(WebDriver driver) {
	}

	/**
	 * Step that receives failure codes, error variables, URLs and the screenshot flag; most
	 * branches of onException dereference it without a null check, so it must be set before a
	 * failure is handled.
	 */
	private TransactionStep currentStep = null;
	/**
	 * Text of an open alert, captured when an UnhandledAlertException arrives and later appended
	 * to the element variable of the modal dialog failure.
	 */
	private String modalError = "";
	/**
	 * Action being played; its start() and end() calls bracket the timing, and its identifier type
	 * and value fill the element variables of error messages.
	 */
	private StepAction currentAction = null;

	public void setCurrentStep(TransactionStep step) {
		this.currentStep = step;
	}

	/**
	 * Must be called before each driver command, since the timing hooks call start() and end() on
	 * this action without a null check.
	 */
	public void setCurrentAction(StepAction action) {
		this.currentAction = action;
	}

	public StepAction getCurrentAction() {
		return this.currentAction;
	}

	public void beforeAlertAccept(WebDriver driver) {
	}

	public void afterAlertAccept(WebDriver driver) {
	}

	public void afterAlertDismiss(WebDriver driver) {
	}

	public void beforeAlertDismiss(WebDriver driver) {
	}

	public void beforeChangeValueOf(WebElement element, WebDriver driver) {
	}

	@Override
	public void afterSendKeys(WebElement element, CharSequence... keysToSend) {
		// No before hook for typing or clicking is used here; the matching start() is the one made
		// by beforeFindElement when the element was looked up.
		currentAction.end();

	}

	public void beforeClickOn(WebElement element, WebDriver driver) {

	}

	@Override
	public void afterClick(WebElement element) {
		currentAction.end();
	}

	@Override
	public void beforeFindElement(WebDriver driver, By by) {
		// Starts timing at every element lookup, so a click or typing action is measured from
		// finding its element until afterClick or afterSendKeys.
		currentAction.start();
	}

	public void afterFindBy(By by, WebElement element, WebDriver driver) {
	}

	@Override
	public void beforeBack(WebDriver.Navigation navigation) {
		currentAction.start();
	}

	@Override
	public void afterBack(WebDriver.Navigation navigation) {
		currentAction.end();
	}

	@Override
	public void beforeForward(WebDriver.Navigation navigation) {
		currentAction.start();
	}

	@Override
	public void afterForward(WebDriver.Navigation navigation) {
		currentAction.end();
	}

	@Override
	public void beforeGet(WebDriver driver, String url) {
		// Navigation to a URL is timed from this call until afterGet ends it; back and forward are
		// timed the same way by their own pairs.
		currentAction.start();
	}

	@Override
	public void afterGet(WebDriver driver, String url) {
		currentAction.end();
	}

	public void beforeScript(String script, WebDriver driver) {
	}

	public void afterScript(String script, WebDriver driver) {
	}


	/**
	 * Classifies a playback failure in a fixed order: guard clauses return early for
	 * NullPointerException or create-browser errors, playback turned off, custom waits, ignorable
	 * alerts and mouse overs, and known harmless messages. Then the action is ended, URLs are
	 * resolved, the element and timeout helpers run, and one if-else chain picks the first
	 * matching case. Any exception thrown while handling is logged by the outer catch and still
	 * reaches shutDown at the end.
	 */
	public void onException(Throwable throwable, WebDriver webDriver) {
		try {
			RBMLog.log(realBrowserDriver.monitorID + " In ScriptStatus :: onException() :: Error Details :: "+ throwable.getMessage() + "\nError Class = " + throwable.getClass().getName());
			// A NullPointerException carries no useful message to classify, so it gets a generic
			// failure from handleNullException; this return skips the shutdown at the end.
			if (throwable == null || throwable instanceof NullPointerException) {
				handleNullException(throwable, webDriver);
				return;
			}
			// Exact message, compared ignoring case, for a browser that could not be started; the
			// helper builds a placeholder step because no real step exists yet, and it shuts the
			// driver down itself.
			if(throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("unable to create browser instance")) {
				handleUnabletoCreateWebDriverInstanceError();
				return;
			}
			// With playback off, errors are dropped without marking any step or shutting down.
			if(!realBrowserDriver.getPlayOn()) {
				return;
			}
			// Custom wait checks poll for presence or visibility and expect lookup failures along
			// the way, so these are not treated as step failures.
			if(realBrowserDriver.isWaitForElementPresenceCheck || realBrowserDriver.isWaitForElementVisibilityCheck) {
				RBMLog.log("Skipping the custom wait timeout errors...");
				return;
			}
			if (currentAction != null) {
				// Caches the action name for the helpers, which compare it against fixed names
				// such as mouseOver and click_element.
				action = currentAction.getAction();
				RBMLog.log(realBrowserDriver.monitorID + " Handling exception notified from " +currentAction.getBy() +": " + realBrowserDriver.getExceptionMessage((Exception) throwable) + " *");
				// Boolean.getBoolean reads the system property ignoreMD and is true only for the
				// text true in any case. The alert text is kept in both branches, but only without
				// ignoreMD does the failure go on to be reported.
				if(throwable instanceof UnhandledAlertException && Boolean.getBoolean("ignoreMD")) {
					this.modalError = realBrowserDriver.getAlert();
					return;
				} else if(throwable instanceof UnhandledAlertException) {
					this.modalError = realBrowserDriver.getAlert();
				}
				// Mouse-over failures are ignored unless handleMouseOverError leaves a missing
				// element for smart playback to take over.
				if(action.equals("mouseOver") || action.equals("mouse_over_test_play")) {
					if(handleMouseOverError(throwable)) {
						return;
					}
				}
			}
			// Messages matched here are treated as harmless; each returns without ending the
			// action, marking the step or shutting down. The first four match on a message or a
			// type alone, the last two need both the type and a message.
			if (throwable.getMessage().contains("Element is read-only and so may not be used for actions")) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");
				return;
			} else if (throwable.getMessage().contains("An invalid or illegal string was specified")) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception notified is An invalid or illegal string was specified, can be ignored");
				return;
			}else if (throwable instanceof InvalidSelectorException) {
				RBMLog.log(realBrowserDriver.monitorID + " InvalidSelectorError can be ignored");
				return;
			} else if (throwable.getMessage().contains("waiting for doc.body failed")) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception notified is waiting for doc.body failed, can be ignored");
				return;
			}else if(throwable instanceof MoveTargetOutOfBoundsException && throwable.getMessage().indexOf("Element cannot be scrolled into view") != -1) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception notified is Element cannot be scrolled into view can be ignored");
				return;
			}else if(throwable instanceof WebDriverException && throwable.getMessage().indexOf("waiting for evaluate.js load failed") != -1) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception notified is Waiting for evaluate.js load failed can be ignored");
				return;
			}
			if (currentAction != null) {
				// Stops the action's timing at the failure, before the URL lookups, screenshot and
				// shutdown that follow.
				currentAction.end();
			}
			String currentUrl = "";
			// Reading the URL can itself fail, for example while an alert is open; the new
			// exception then replaces the original, so everything below classifies the later
			// error.
			try {
				currentUrl = webDriver.getCurrentUrl();
				if (currentStep != null) {
					currentStep.setStepURL(currentUrl);
				}
			} catch (Exception e) {
				throwable = e;
				if (throwable instanceof UnhandledAlertException) {
					modalError = realBrowserDriver.getAlert();
					RBMLog.log(realBrowserDriver.monitorID + " UnhandledAlert exception notified : " + realBrowserDriver.getAlert());
					// With ignoreMD set the dialog does not count as a failure and playback
					// continues with the next action.
					if (Boolean.getBoolean("ignoreMD")) {
						RBMLog.log(realBrowserDriver.monitorID + " Returning for next action as modal dialog has been ignored for this step");
						return;
					}
				}
			}
            // Falls back to the previous step's URL when the browser reports none. Example: when
            // getCurrentUrl threw, currentUrl stays empty, so with previous URL P loadUrl becomes
            // P.
            loadUrl =(currentUrl != null && !currentUrl.isEmpty()? currentUrl: currentStep.getPrevStepURL());
            RBMLog.log(realBrowserDriver.monitorID + " Current Url is " + currentUrl + " and load Url is " + loadUrl);

			// A blank page or an extension page is not the page under test, so the previous step's
			// URL is used instead. Example: currentUrl "about:blank" with previous URL P first
			// sets loadUrl to "about:blank", then the check below replaces it with P. If P is empty,
			// loadUrl stays "about:blank".
			if (currentUrl != null && (currentUrl.equals("about:blank") || currentUrl.startsWith("chrome-extension"))) {
				currentUrl = currentStep.getPrevStepURL();
			}
			if(currentUrl != null && !currentUrl.isEmpty()) {
				loadUrl = currentUrl;
			}
			// handleNoSuchElementException returns true only when a JavaScript click or smart
			// playback took over, or for mouse-over actions. Otherwise it has already recorded an
			// element failure and returns false, so control goes on through the chain to the
			// screenshot and shutdown.
			if (throwable instanceof NoSuchElementException && handleNoSuchElementException(webDriver)) {
				return;
			} else if (throwable instanceof TimeoutException) {
				// Every timeout first gets the generic element timeout code and element variable;
				// the message tests below may overwrite both with a more specific case.
				currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_TIMEOUT);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());	
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
			} 
			if (throwable instanceof TimeoutException && throwable.getMessage() != null) {
				// The handler call is part of this condition, so a visibility timeout whose
				// handler returns false still reaches the page load test of the else-if.
				if ((throwable.getMessage().toLowerCase().indexOf("element is not currently visible") != -1 || throwable.getMessage().indexOf("waiting for visibility") != -1) && handleElementTimeoutException(webDriver)) { 
					return;
				} else if ((throwable.getMessage().toLowerCase().indexOf("timed out waiting for page load") != -1) || throwable.getMessage().toLowerCase().indexOf("timed out after") != -1) {
					// A true result means the page finished loading anyway or page load timeouts
					// are set to be ignored, and handling ends here without a shutdown.
					if(handlePageLoadTimeoutException()) {
						return;
					}
				}
			}
			// From here one chain picks the first matching case, so order decides which code wins
			// when a message fits several. Most cases also clear the driver's doFurtherCheck flag.
			if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("Invalid URL Protocol")){
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepName", currentStep.getStepName());
				errorVariables.put("stepUrl", currentAction.getValue());
				currentStep.setErrorVariables(errorVariables); 
				currentStep.setAvailability(false, Constants.REALBROWSER_UNSUPPORTED_URL_PROTOCOL);
			}else if (throwable instanceof NoSuchFrameException && throwable.getMessage() != null) {
				if (throwable.getMessage().toLowerCase().indexOf("unable to locate frame") != -1 || throwable.getMessage().equalsIgnoreCase("unable to locate frame")) { 
					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_FRAME);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("frameLocator", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					currentStep.setErrorVariables(errorVariables);
				}
			}else if (throwable instanceof WebDriverException && throwable.getMessage() != null && throwable.getMessage().toLowerCase().indexOf("element must be user-editable") != -1) {
				currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_EDIT_ELEMENT);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepName", currentStep.getStepName());
				errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());	
				errorVariables.put("stepUrl", webDriver.getCurrentUrl()); 
				currentStep.setErrorVariables(errorVariables);
			}else if (throwable instanceof UnhandledAlertException) {
				currentStep.setAvailability(false, Constants.REALBROWSER_MODAL_DIALOG_PRESENT);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				// The alert text captured earlier is placed inside the element variable, after the
				// locator, so the failure message shows the dialog content.
				errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue() + "\" Content of model Dialog is \" " + modalError);
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
			} else if (throwable instanceof NoAlertPresentException) {
				currentStep.setAvailability(false, Constants.REALBROWSER_ALERT_NOT_PRESENT);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
			} else if (throwable instanceof StaleElementReferenceException) {
				if(actionPerformedViaSmartPlayback(action, webDriver)){
					return;
				}
				// Retries while the retry count is below 5: at count 4 the action is retried, at
				// count 5 the stale element failure is recorded. A retry returns without shutting
				// the session down.
				if (currentAction.getRetryCount() < 5) {
					RBMLog.log(realBrowserDriver.monitorID + " retrying the action " + action + " on StaleElementReferenceException");
					currentAction.retryAction();
					return;
				}
				currentStep.setAvailability(false, Constants.REALBROWSER_STALE_ELEMENT_REFERENCE);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
			} else if (throwable instanceof NoSuchWindowException) {
				currentStep.setAvailability(false, Constants.REALBROWSER_NO_SUCH_WINDOW);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				// An action that names its window through its value has no element identifier, so
				// the window is shown as action=value instead of type=value.
				if(currentAction.getElementIdentifierType().isEmpty() || currentAction.getElementIdentifierValue().isEmpty()){
					errorVariables.put("windowName", currentAction.getAction()+"="+currentAction.getValue());
				} else {
					errorVariables.put("windowName", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
				}
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			}else if(throwable.getMessage() != null && (throwable.getMessage().toLowerCase().indexOf("unable to select window") != -1)) {
				currentStep.setAvailability(false, Constants.REALBORWSER_UNABLE_TO_LOCATE_WINDOW);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				errorVariables.put("stepName", currentStep.getStepName());
				errorVariables.put("windowName", currentAction.getElementIdentifierValue());
				currentStep.setErrorVariables(errorVariables);
			}else if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("script play timeout")) {
				currentStep.setAvailability(false, Constants.REALBROWSER_SCRIPT_TIMEOUT);
			} else if (throwable.getMessage()!=null && throwable.getMessage().equalsIgnoreCase("access is denied due to invalid credentials")){
				currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_UNAUTHORIZED);
			}else if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("page not found")) { 
				currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_NOTFOUND);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			} else if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("internal server error")) {
				currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			} else if (throwable.getMessage() != null && throwable.getMessage().toLowerCase().indexOf("unable to connect") != -1) {
				currentStep.setAvailability(false, Constants.REALBROWSER_CONNECTION_ERROR);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			} else if (throwable.getMessage() != null && throwable.getMessage().toLowerCase().indexOf("unable to resolve") != -1) {
				currentStep.setAvailability(false, Constants.REALBROWSER_DNS_ERROR);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			}else if(throwable.getMessage() != null && (throwable.getMessage().toLowerCase().indexOf("unreachable host ")!=-1)){
				currentStep.setAvailability(false, Constants.REALBROWSER_NETWORK_ERROR);
				HashMap<String,String> errorVariables = new HashMap<String,String>();
				errorVariables.put("stepUrl", webDriver.getCurrentUrl());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			} else if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("bad request")) {
				currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_BADREQUEST);
				realBrowserDriver.doFurtherCheck = false;
			} else if (throwable.getMessage() != null && throwable.getMessage().equalsIgnoreCase("service unavailable")) {
				currentStep.setAvailability(false, Constants.REALBROWSER_HTTP_ERROR_SERVICE_UNAVAILABLE);
				realBrowserDriver.doFurtherCheck = false;
			} else if (((throwable instanceof NoSuchSessionException) || (throwable instanceof WebDriverException)) && (throwable.getMessage() != null && throwable.getMessage().indexOf("chrome not reachable") != -1)) {
				currentStep.setAvailability(false, Constants.REALBROWSER_CRASH_ERROR);
				realBrowserDriver.doFurtherCheck = false;
				takeErrorScreenshot = false;
			} else if (throwable instanceof ElementClickInterceptedException || (throwable.getMessage() != null && throwable.getMessage().toLowerCase().indexOf("not clickable at point") !=-1)) {
				if(actionPerformedViaSmartPlayback(action, webDriver)) {
					return;
				}
				RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());		
				currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_CLICK_INTERCEPTED);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", currentUrl);
				errorVariables.put("element", currentAction.getElementIdentifierValue());
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
			} else if(throwable instanceof ElementNotInteractableException || (throwable.getMessage() != null && throwable.getMessage().toLowerCase().indexOf("could not be scrolled into view") !=-1)) {
				if(actionPerformedViaSmartPlayback(action, webDriver)) {
					return;
				}
				RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
				currentStep.setAvailability(false, Constants.REALBROWSER_ELEMENT_NOT_SCROLLABLE);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("element", currentAction.getElementIdentifierValue());
				errorVariables.put("stepName", currentStep.getStepName());
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			}else if(!(throwable instanceof NoSuchElementException) && (throwable.getMessage()!=null && throwable.getMessage().toLowerCase().indexOf("unable to locate element") != -1 || 
				     throwable.getMessage().toLowerCase().indexOf("no such element") !=-1))
			{
				if(actionPerformedViaSmartPlayback(action, webDriver)) {
					return;
				}
			RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
			currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
			HashMap<String, String> errorVariables = new HashMap<String, String>();
			errorVariables.put("stepName", currentStep.getStepName());
			errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
			errorVariables.put("stepUrl", currentUrl);
			currentStep.setErrorVariables(errorVariables);
			realBrowserDriver.doFurtherCheck = false;
		}else if (throwable.getMessage()!=null && throwable.getMessage().toLowerCase().indexOf("error while generating totp") != -1) {
				RBMLog.log(realBrowserDriver.monitorID + " Exception Message :: " + throwable.getMessage());
				 currentStep.setAvailability(false, Constants.REALBROWSER_TOTP_GENERATION_ERROR);
				 HashMap<String, String> errorVariable = new HashMap<String, String>();
				 errorVariable.put("stepName", currentStep.getStepName());
				 currentStep.setErrorVariables(errorVariable);
				 realBrowserDriver.doFurtherCheck = false;	
			} else if (!(throwable instanceof TimeoutException) && !(throwable instanceof NoSuchElementException)) {	
				RBMLog.log(realBrowserDriver.monitorID + " Unhandled Exception while executing " + action + "-" + currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue() + " Error Message - "+throwable.getMessage());
				RBMLog.logError(realBrowserDriver.monitorID+Util.getStackTrace(throwable));
				currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", currentUrl);
				currentStep.setErrorVariables(errorVariables);
				realBrowserDriver.doFurtherCheck = false;
			}
			// A screenshot is taken only for a failed step and only when the driver stores trouble
			// screenshots. Example: step id 12, location 3 and collection time 1000 give
			// ss_12_3_1000.png under eum.home, RealBrowser, ScreenShots.
			if (takeErrorScreenshot && !currentStep.getAvailability() && realBrowserDriver.storeTroubleScreenShots){	
				File scrFile=null;
				File destFile=null;
				try{
					scrFile = ((TakesScreenshot)webDriver).
							getScreenshotAs(OutputType.FILE);
					destFile = new File(System.getProperty("eum.home")+File.separator+"RealBrowser"+File.separator+"ScreenShots"+File.separator+"ss_"+currentStep.getStepId()+"_"+realBrowserDriver.locId+"_"+realBrowserDriver.collectionTime+".png");

					//Now, we copy the screenshot to the desired location
					org.openqa.selenium.io.FileHandler.copy(scrFile, destFile);
					org.openqa.selenium.io.FileHandler.delete(scrFile);//delete the screen shot stored in temp drive
					currentStep.setScreenShotPresence(true);
					RBMLog.log(realBrowserDriver.monitorID + " Screen shot saved in "+destFile.getAbsolutePath());
					// The step URL is read again after the screenshot, replacing the one stored
					// earlier in this method.
					String failedStepUrl = realBrowserDriver.driver.getCurrentUrl();
					currentStep.setStepURL(failedStepUrl);
				}catch (WebDriverException e){
					RBMLog.log(realBrowserDriver.monitorID + " Exception is scriptStatus : " + e.getMessage());
					RBMLog.logError(realBrowserDriver.monitorID+Util.getStackTrace(e));
				}
			}

		} catch (Exception e) {
			RBMLog.log(realBrowserDriver.monitorID + " Exception in ScriptStatus-onException : " + e.getMessage());
			RBMLog.logError(realBrowserDriver.monitorID + " "+Util.getStackTrace(e));
		}
		//make sure that the browser is terminated once the exception has been handled.
		realBrowserDriver.shutDown();
	}

	/**
	 * Records a generic failure with the current URL when no specific cause can be read. For a
	 * null throwable it logs the current thread's stack to show the calling path, otherwise the
	 * throwable's trace. It needs currentAction and currentStep; if either is null the catch logs
	 * the error and the step stays unmarked. The caller returns right after this, so the driver is
	 * not shut down here.
	 */
	private void handleNullException(Throwable throwable, WebDriver webDriver) {
		StringBuilder trace = new StringBuilder();
		try {
			if(throwable == null) {
				RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleNullException() :: Throwable instance is null.");
				// Frames are appended one after another without separators, so the logged trace is
				// a single run of text.
				for (StackTraceElement stackTraceElement : java.lang.Thread.currentThread().getStackTrace()) {
					trace.append(stackTraceElement.toString());
				}
				RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleNullException() :: Exception trace optained from thread : " + trace.toString());
			} else {
				trace.append(Util.getStackTrace(throwable));
				RBMLog.logError(realBrowserDriver.monitorID + " Error Details :\nError Class = " + throwable.getClass().getName() + "\n" + realBrowserDriver.monitorID + " Error trace : \n" + trace.toString());

			}
			RBMLog.log(realBrowserDriver.monitorID + " Exception while executing "+ currentAction.getAction() + "-"+ currentAction.getElementIdentifierType()
			+ "-"+ currentAction.getElementIdentifierValue() + " HANDLE THIS EXCEPTION PROPERLY "  + trace);
			currentStep.setAvailability(false, Constants.REALBROWSER_GENERIC_EXCEPTION);
			HashMap<String,String> errorVariables = new HashMap<String,String>();
			errorVariables.put("stepUrl", webDriver.getCurrentUrl());
			currentStep.setErrorVariables(errorVariables);
			// Availability was just set to false, so in practice this test depends only on the two
			// screenshot flags.
			if (takeErrorScreenshot && !currentStep.getAvailability() && realBrowserDriver.storeTroubleScreenShots) {
				File scrFile = null;
				File destFile = null;
				try{
					scrFile=((TakesScreenshot)webDriver).
							getScreenshotAs(OutputType.FILE);
					destFile = new File(System.getProperty("eum.home")+File.separator+"RealBrowser"+File.separator+"ScreenShots"+File.separator+"ss_"+currentStep.getStepId()+"_"+realBrowserDriver.locId+"_"+realBrowserDriver.collectionTime+".png");

					//Now, we copy the screenshot to the desired location
					org.openqa.selenium.io.FileHandler.copy(scrFile, destFile);
					org.openqa.selenium.io.FileHandler.delete(scrFile);//delete the screen shot stored in temp drive
					currentStep.setScreenShotPresence(true);
					RBMLog.log(realBrowserDriver.monitorID + " Screen shot saved in "+destFile.getAbsolutePath());
					String failedStepUrl = realBrowserDriver.driver.getCurrentUrl();
					currentStep.setStepURL(failedStepUrl);
				}catch (WebDriverException e){
					RBMLog.log(realBrowserDriver.monitorID + "exceptionin else block ");

				}

			}
		}catch(Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleNullException() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
	}

	/**
	 * If the web driver could not be instantiated, set the failure reason for the monitor
	 * */
	private void handleUnabletoCreateWebDriverInstanceError(){
		try {
			// No real step exists when the browser never started, so a placeholder step with id 0
			// is built, tagged with the monitor id, begun and given one action, then made this
			// listener's current step so the failure code lands on it.
			realBrowserDriver.currentStep = new TransactionStep(0L, "Creating Web driver", "", "");
			realBrowserDriver.currentStep.setScriptId("" + realBrowserDriver.monitorID);
			realBrowserDriver.currentStep.begin();
			StepAction action = new StepAction("Creating Web driver", "Creating Web driver");
			realBrowserDriver.currentStep.addAction(action);
			setCurrentStep(realBrowserDriver.currentStep);
			// Driver update messages take precedence: Chrome first, then Edge, then the generic
			// instance error.
			if(Util.isShowChromeUpdateMsg()){
				currentStep.setAvailability(false, Constants.REALBROWSER_CHROMEDRIVER_UPDATE);
			}else if(Util.isShowEdgeUpdateMsg()){
				currentStep.setAvailability(false, Constants.REALBROWSER_EDGEDRIVER_UPDATE);
			}
			else {
				currentStep.setAvailability(false, Constants.REALBROWSER_INSTANCE_ERROR);
			}
			// Shuts down here because onException returns right after this helper.
			realBrowserDriver.shutDown();
		} catch(Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleUnabletoCreateWebDriverInstanceError() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
	}
	
	/**
	 * Records why an element could not be found, choosing among four codes by whether the action
	 * has a display name and whether the browser is on a different page than expected. Returns
	 * true only when a JavaScript click or smart playback took over, or the action is a mouse
	 * over; false means a code was set, or the handler failed and logged.
	 */
	private boolean handleNoSuchElementException(WebDriver webDriver) {
		try {
			if(actionPerformedViaSmartPlayback(action, webDriver)){
				return true;
			}
			if(action.equals("mouseOver") || action.equals("mouse_over_test_play")){
				RBMLog.log(realBrowserDriver.monitorID + " Mouse over filures can be ignored");
				return true;
			}
			String verifyAgainstURL = null;
			// The first action of a step is checked against the previous step's URL and later
			// actions against the step's captured URL; a null or blank URL becomes null and
			// disables the mismatch test.
			if(currentStep.getActions().size()==1){
				verifyAgainstURL = (currentStep.getPrevStepURL()!=null && currentStep.getPrevStepURL().trim().length()>0 )?currentStep.getPrevStepURL():null;
			} else {
				verifyAgainstURL = (currentStep.getCapturedURL()!=null && currentStep.getCapturedURL().trim().length()>0)?currentStep.getCapturedURL():null;
			}
			String displayName = (currentAction.getDisplayName()!= null && currentAction.getDisplayName().trim().length()>0 )? currentAction.getDisplayName():null;
			if(displayName!=null){
				// URLs are trimmed before comparison: with expected P and current P followed by a
				// space, no mismatch is reported.
				if(verifyAgainstURL!=null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim()) ){
					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("dispName", displayName);
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("capturedURL", verifyAgainstURL);
					currentStep.setErrorVariables(errorVariables);
				} else {
					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("dispName", displayName);
					currentStep.setErrorVariables(errorVariables);
				}
			} else{
				if(verifyAgainstURL != null && !verifyAgainstURL.trim().equals(webDriver.getCurrentUrl().trim())) {  
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("capturedURL", verifyAgainstURL);
					currentStep.setErrorVariables(errorVariables);
					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
				} else {
					//Unable to locate element
					currentStep.setAvailability(false, Constants.REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					currentStep.setErrorVariables(errorVariables);
				}
			}
		} catch (Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleNoSuchElementException() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Same decision as handleNoSuchElementException but with the element-not-visible codes, for
	 * visibility timeouts. Unlike that method it does not ignore mouse overs, and it compares URLs
	 * without trimming, so P and P followed by a space count as a mismatch here.
	 */
	private boolean handleElementTimeoutException(WebDriver webDriver) {
		try {
			if(actionPerformedViaSmartPlayback(action, webDriver)){
				return true;
			}
			String verifyAgainstURL = null;
			if(currentStep.getActions().size()==1) {
				verifyAgainstURL = (currentStep.getPrevStepURL()!=null && currentStep.getPrevStepURL().trim().length()>0 )?currentStep.getPrevStepURL():null;
			} else {
				verifyAgainstURL = (currentStep.getCapturedURL()!=null && currentStep.getCapturedURL().trim().length()>0)?currentStep.getCapturedURL():null;
			}
			String displayName = (currentAction.getDisplayName()!= null && currentAction.getDisplayName().trim().length() > 0 )? currentAction.getDisplayName():null;
			if (displayName != null) {
				if (verifyAgainstURL !=null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())) {
					currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("dispName", displayName);
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("capturedURL", verifyAgainstURL);
					currentStep.setErrorVariables(errorVariables);
				} else {
					currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("dispName", displayName);
					currentStep.setErrorVariables(errorVariables);
				}
			} else {
				if (verifyAgainstURL!=null && !verifyAgainstURL.equals(webDriver.getCurrentUrl())) {  
					currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					errorVariables.put("capturedURL", verifyAgainstURL);
					currentStep.setErrorVariables(errorVariables);
				} else { //Unable to locate element
					currentStep.setAvailability(false, Constants.ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH);
					HashMap<String, String> errorVariables = new HashMap<String, String>();
					errorVariables.put("stepName", currentStep.getStepName());
					errorVariables.put("element", currentAction.getElementIdentifierType() + "=" + currentAction.getElementIdentifierValue());
					errorVariables.put("stepUrl", webDriver.getCurrentUrl());
					currentStep.setErrorVariables(errorVariables);
				}
			}
		} catch (Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleElementTimeoutException() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Decides whether a failed mouse over can be dropped. It returns false, so handling continues,
	 * only for a missing element that smart playback could still take over, or when marking the
	 * action throws; otherwise it returns true and onException drops the error.
	 */
	private boolean handleMouseOverError(Throwable throwable) {
		try {
			// a missing element is left to smart playback when it can still be started
			if(throwable instanceof NoSuchElementException && currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress) {
				return false;
			}
			RBMLog.log(realBrowserDriver.monitorID + " Mouse over filures can be ignored");
			if(action.equals("mouse_over_test_play")) {
				// keep the test-play mouse over action with the current mouse over sequence number
				currentAction.setRemoveFlag(Boolean.TRUE);
				currentAction.setSeqNumber(realBrowserDriver.moverseqno);
			}
			return true;
		} catch(Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handleMouseOverError() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Decides whether a page load timeout is a real failure. loadEventEnd from the Navigation
	 * Timing API stays 0 until the load event completes, so a positive value means the page loaded
	 * despite the timeout. When it is 0 or the script fails, the ignorePageLoadTimeout setting
	 * decides; otherwise the step gets the page load timeout code with loadUrl, the configured
	 * timeout and the step name.
	 */
	private boolean handlePageLoadTimeoutException() {
		try {
			try {
				long pageLoadStatus = realBrowserDriver.executeJavaScript("return window.performance.timing.loadEventEnd;");
				
				if(pageLoadStatus > 0) {
					RBMLog.log(realBrowserDriver.monitorID + "  Ignoring time out error as page loaded successfully ");
					return true;
				}
			}
			catch(Exception e){
				RBMLog.log(realBrowserDriver.monitorID + " Exception while determinining the pageload status ");
			}

			if(realBrowserDriver.ignorePageLoadTimeout) {
				RBMLog.log(realBrowserDriver.monitorID + " Page load time out error ignored");
				return true;								
			}
			currentStep.setAvailability(false, Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD);
			HashMap<String, String> errorVariables = new HashMap<String, String>();
			RBMLog.log(realBrowserDriver.monitorID + " Timeout error occured :: Setting load url in the error var :: " + loadUrl);
			errorVariables.put("stepUrl", loadUrl);
			errorVariables.put("pageLoadTime", realBrowserDriver.getPageLoadTimeout());
			errorVariables.put("stepName", currentStep.getStepName());
			currentStep.setErrorVariables(errorVariables);
		}  catch(Exception e) {
			RBMLog.logError(realBrowserDriver.monitorID + " ScriptStatus :: handlePageLoadTimeoutException() :: Exception occurred :: Error : " + Util.getStackTrace(e));
		}
		return false;
	}

	public void afterChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
	}

	public void beforeChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
	}

	public <X> void afterGetScreenshotAs(OutputType<X> target, X screenshot) {
	}

	public void afterGetText(WebElement element, WebDriver driver, String text) {
	}

	public void afterSwitchToWindow(String windowName, WebDriver driver) {
	}

	public <X> void beforeGetScreenshotAs(OutputType<X> target) {
	}

	public void beforeGetText(WebElement element, WebDriver driver) {
	}

	public void beforeSwitchToWindow(String windowName, WebDriver driver) {
	}
	
	/**
	 * Tries the recovery paths for a failed element action and returns true when one took over, so
	 * the caller stops reporting. A click_element is first retried as a JavaScript click; if that
	 * fails, smart playback starts only when enabled for the action, not already running and the
	 * driver's currentStatus is 1.
	 */
	private boolean actionPerformedViaSmartPlayback(String action, WebDriver webDriver) {
		// String.matches needs the whole name to match, so this alternation accepts exactly these
		// eleven names; mouse_over_test_play, for one, does not match.
		String byRelatedActions = "click_element|double_click|mouseOver|showContextMenu|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys";
		if("click_element".equals(action) && performClickVisJS(webDriver, currentAction.getBy())) {
			return true;
		}
		if(currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress && realBrowserDriver.currentStatus == 1 && action.matches(byRelatedActions)) {
			// we must call startIntelligentPlay() only if we have attempted click, double_click,
			// mouseOver, showContextMenu, checkElement, uncheckElement, focus, set_text, set_password,
			// select_item, typeKeys activity only on that scenario we have to apply Smart Play Back
			realBrowserDriver.startIntelligentPlay(action, currentAction.getElementIdentifierType(), currentAction.getElementIdentifierValue());
			return true;
		}
		return false;
	}

	/*
	 * @desc : Clicks the element via JavaScript in the real browser
	 * @param : WebDriver
	 * @param : By [locator of the element]
	 */
	public boolean performClickVisJS(WebDriver webDriver, By by) {
		// Clicks through the DOM click() method, which fires the click on the element itself
		// without pointer hit testing, so an overlay or the scroll position does not block it.
		// Returns true only when both the lookup and the script succeed; a null driver or locator,
		// or any exception, gives false.
		boolean status = false;
		if(webDriver != null && by != null) {
			WebElement webElement = null;
			try {
				webElement = webDriver.findElement(by);
				JavascriptExecutor javascriptExecutor = (JavascriptExecutor) webDriver;
				javascriptExecutor.executeScript("arguments[0].click();", webElement);
				RBMLog.log(realBrowserDriver.monitorID + " performClickViaJS() :: Element - " + webElement.toString() + " Success via JavaScript");
				status = true;
			} catch (Exception e) {
				RBMLog.log(realBrowserDriver.monitorID + " performClickViaJS() :: Exception while performing click via JavaScript : Element - " + by.toString() + " : Error - " + e.getMessage());
				RBMLog.logError(realBrowserDriver.monitorID + " Exception while performing click via JavaScript : Exception - " + Util.getStackTrace(e));
				status = false;
			}
		} else {
			status = false;
			RBMLog.log(realBrowserDriver.monitorID + " performClickViaJS() :: Locator not present :: Skipping click via js");
		}
		return status;
	}
}
