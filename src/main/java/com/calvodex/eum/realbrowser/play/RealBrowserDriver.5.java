package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Plays recorded script actions through WebDriver, adding each as a StepAction to currentStep. A
 * failed assertion either marks the step and continues or stops playback, depending on
 * continueOnFailure.
 */
@SuppressWarnings("all")
public class RealBrowserDriver {

	private WebDriver webDriver;
	
	protected WebDriver driver;
	private ScriptStatus scriptStatus = new ScriptStatus(this);

	public boolean pageLoadState = false;

	
	public String monitorID = "0";

	private boolean storeHTML;

	private long frameTimeOut = 10;

	

	private long thinkStartTime = -1;
	
	/**
	 * In seconds. It bounds both the page-load wait and, plus 10, the script timeout.
	 */
	private int pageLoadTimeout = 60;
	
	/**
	 * In seconds. It bounds the wait for an element to be present before a text or element
	 * assertion.
	 */
	private long elementVisibilityTimeout = 10;
	
	protected TransactionStep currentStep = null;

	/**
	 * Once this is false, every public action returns at once, so no further step runs after a
	 * shutdown.
	 */
	protected boolean playOn = true;
	private boolean acceptNextAlert = true;
	private String textForNextPrompt = "";

	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";

	private String failedPresentString = "";
	private String failedNotPresentString = "";

	private String failedPresentStringIdentifier = "";
	private String failedNotPresentStringIdentifier = "";

	private String availabilityStringIdentifier = "";
	private String unAvailabilityStringIdentifier = "";

	private StringBuilder identifierForAssertText = new StringBuilder();

	public void selectPopUp(String popUpId) {
		if (!playOn) {
			return;
		}
		try {
			// popUpId appears only in the log. If no alert is open, the failure goes to
			// scriptStatus.
			driver.switchTo().alert();

		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while selectPopup of " + popUpId + " is - "
					+ getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void waitForPageLoad(String time) {
		if (!playOn) {
			return;
		}
		try {

			RBMLog.log(monitorID + " Started Waiting for the page to load completely Timeout : " + pageLoadTimeout);
			
			// Reset before waiting so a success from an earlier page is never reported for this
			// one.
			pageLoadState = false;
			if (isSessionActive()) {
				
				JavascriptExecutor js = (JavascriptExecutor) driver;
				
				boolean isJquery = false;
				
				try {
					// If the jQuery probe throws, isJquery stays false and the wait checks only
					// document.readyState.
					isJquery =  (boolean) js.executeScript("return !!window.jQuery");
				} catch (Exception ex) {
					RBMLog.log(monitorID + " Exception while checking jQuery : "+"Exception - "+ ex.getMessage());
					RBMLog.logError(monitorID + " Exception while checking jQuery : "+Util.getStackTrace(ex));
				}
				
				// The script timeout is set 10 seconds above the wait timeout, 70 against 60 by
				// default, so no single readyState poll can time out before the outer wait has run
				// its full course.
				driver.manage().timeouts().setScriptTimeout(pageLoadTimeout+10, TimeUnit.SECONDS);
				WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout));
				
				final boolean finalIsJquery = isJquery;
				final boolean pageLoadStatus = wait.until(new ExpectedCondition<Boolean>() {
					@Override
					public Boolean apply(WebDriver driver) {
						// With jQuery present, the page also counts as loading while any jQuery
						// request is active, not only until readyState is 'complete'.
						if(finalIsJquery) {
							return (boolean) js.executeScript("return !!window.jQuery && window.jQuery.active == 0 && document.readyState == 'complete';");
						} else {
							return (boolean) js.executeScript("return  document.readyState == 'complete';");
						}
					}
				});
				
				if (pageLoadStatus) {
					pageLoadState = true;
				}
				RBMLog.log(monitorID + " waitForPageLoad timeout  = " + pageLoadTimeout + " : Success");
			} else {
				RBMLog.log(monitorID + " waitForPageLoad() :: Browser session Already closed skipping wait..");
			}
		} catch (Throwable error) {
			
			//We would make some additional check if for some
			//web page document.readyState or loadEventEnd remaining in 'loading' state.
			try {
				JavascriptExecutor js = (JavascriptExecutor) driver;
				RBMLog.log(monitorID + " waitForPageLoad() :: document.readyState = "+js.executeScript("return  document.readyState;"));
				
				if((boolean) js.executeScript("return  document.readyState == 'loading';")) {
					
					RBMLog.log(monitorID + " waitForPageLoad() :: Page is still in loading state Checking window.performance.timing.loadEventEnd");
					// A page whose readyState stays 'loading' still counts as loaded once
					// loadEventEnd is above zero. Only then does the timeout go unreported.
					long loadEventEnd = (long) executeJavaScript("return window.performance.timing.loadEventEnd;");
					RBMLog.log(monitorID + " waitForPageLoad() :: loadEventEnd = "+loadEventEnd);
					if(loadEventEnd > 0) {
						pageLoadState = true;
					}
				}
				
			}catch (Exception e) {
				RBMLog.log(monitorID + " Exception while checking loadEventEnd Exception - "+e.getMessage());
				RBMLog.logError(monitorID + " Exception while checking loadEventEnd : "+Util.getStackTrace(e));
			}
			
			// The timeout is reported only if the fallback above did not mark the page as loaded.
			if(pageLoadState == false) {
				RBMLog.log(monitorID + " waitForPageLoad timeout " + pageLoadTimeout + " : Failed");
				RBMLog.logError(monitorID + " Exception in waitForPageLoad : " + Util.getStackTrace(error));
				scriptStatus.onException(error, driver);
			}
		}
	}

	public void waitForFrameLoad(String frameAddress, String timeout) {
		if (!playOn) {
			return;
		}
		try {
			// timeout is in seconds. On success the driver is left inside the frame. A failure,
			// including a non-numeric timeout, is only logged and never reported as a step error.
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(Long.parseLong(timeout)));
			wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(frameAddress));
			RBMLog.log(monitorID + " waitForFrameLoad timeout  = " + timeout + " : Success");
		} catch (Exception e) {
			RBMLog.log(monitorID + " waitForFrameLoad timeout " + timeout + " : Failed");
		}
	}

	public void assertTitle(String title) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = new StepAction("Assert Title", title);
			addToStep(stepAction);
			stepAction.start();
			String currentTitle = driver.getTitle();
			
			// The title must match exactly, including case. A mismatch marks the step unavailable
			// with 9001 and stops playback. Exceptions here are only logged.
			if (!currentTitle.equals(title)) {
				stepAction.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String,String> errorVariables = new HashMap<>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", title);
				errorVariables.put("title_found", currentTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, 9001);
				RBMLog.log(monitorID + " Title Assertion Failed, Asserted Title = " + title + " : CurrentTitle - "
						+ currentTitle);
				shutDown();
			}
			stepAction.end();
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertTitle of " + title + " is :::::: "
					+ getExceptionMessage(e));
		}
	}

	public void assertTextPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(text, true, Boolean.parseBoolean(continueOnFailure));
	}

	public void assertTextNotPresent(String text, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(text, false, Boolean.parseBoolean(continueOnFailure));
	}

	public void elementCheckByAttributes(String identifier,String identifierValue, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertTextOrElementByAttributes("", identifier, identifierValue, "true", false, Boolean.parseBoolean(continueOnFailure));
	}

	public void assertTextOrElementByAttributesPresent(String identifier,String identifierValue, String textToMatch, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertTextOrElementByAttributes(textToMatch, identifier, identifierValue, "false", true, Boolean.parseBoolean(continueOnFailure));
	}

	public void assertTextOrElementByAttributesNotPresent(String identifier,String identifierValue,String textToMatch, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertTextOrElementByAttributes(textToMatch, identifier, identifierValue, "false", false, Boolean.parseBoolean(continueOnFailure));
	}

	public void assertTextOrElementByAttributes(String textToMatch, String identifier, String identifierValue,
			String elementCheck,boolean presence, boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			// This is an element-only check only when elementCheck is "true" and textToMatch is
			// empty. Any text turns it into a text check.
			boolean isElementCheck = (Boolean.parseBoolean(elementCheck) && textToMatch.isEmpty())?true:false;
			RBMLog.log(monitorID + " Is Element Check = "+ isElementCheck);
			StepAction stepAction =  !isElementCheck ? new StepAction("Assert text from element",identifier,identifierValue,textToMatch) :
																		new StepAction("Assert Element",identifier,identifierValue);
			addToStep(stepAction);
			stepAction.start();

			// This is rebuilt on every call as "identifier=value", for example "id=login". The
			// error updates below read it.
			identifierForAssertText = new StringBuilder();
			identifierForAssertText.append(identifier).append("=").append(identifierValue);
			By by = getIdentifier(identifier, identifierValue);
			stepAction.setBy(by);
			RBMLog.log(monitorID + " Going to assert text from element identifer = "+identifier+" :: identifierValue = "+identifierValue+" with text = "+textToMatch);
			boolean isContentCheckSuccess = false;
			boolean isElementPresent =  false;
			
			try {
				WebDriverWait wait = new WebDriverWait(driver,Duration.ofSeconds(elementVisibilityTimeout));
				wait.until(ExpectedConditions.presenceOfElementLocated(by));
				isElementPresent = true;
			} catch (Exception e) {
				RBMLog.log(monitorID + " Exception notified while waitForElementPresence of element " + by
						+ " is  :::::: " + getExceptionMessage(e));
				isElementPresent = false;
			}
			
			if(!isElementPresent) {
				// Without continueOnFailure a missing element is reported as a
				// NoSuchElementException. With it, the step is flagged as an identifier error and
				// ends without a text check.
				if(!continueOnFailure) {
					//This is just to throw Regular NoSuchElementException if element not found
					scriptStatus.onException(new NoSuchElementException("no such element exception"), driver);
					return;
				} else {
					currentStep.setIsAssertTextIdentifierError(true);
					currentStep.setIdentifierForAssertText(identifierForAssertText.toString());
					//Marking as Assert failure
					stepAction.end();
					currentStep.addAssertionTime(stepAction.getStepTime());
					return;
				}
			} 
				
			waitForElementVisibility(by);
			
			if(!isElementCheck) {
				String textFromTheElement = "";
				textFromTheElement = driver.findElement(by).getText();
				RBMLog.log(monitorID + " Text from the element is " + textFromTheElement);
				// textToMatch is a case-insensitive regular expression, so characters such as '.'
				// or '(' act as pattern syntax.
				Pattern pattern = Pattern.compile(textToMatch, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(textFromTheElement);

				if (matcher.find()) {
					isContentCheckSuccess = true;
					if (!presence) {
						isContentCheckSuccess = false;
						failedNotPresentStringIdentifier = textToMatch;
						RBMLog.log(monitorID + " failed not present string value : " + failedNotPresentStringIdentifier);
					}
				} else {
					if (presence) {
						failedPresentStringIdentifier = textToMatch;
					} else {
						isContentCheckSuccess = true;
					}
				}
			}
			
			if(!isElementCheck && !isContentCheckSuccess) {
				updateAssertTextOrElementByAttributesErrors(isContentCheckSuccess, textToMatch, presence);
				if(continueOnFailure) {
					if(presence) {
						currentStep.setTextToBePresentIdentifierStatus(2);
					} else {
						currentStep.setTextNotToBePresentIdentifierStatus(2);
					}
				} else {
					if (presence) {
						currentStep.setTextToBepresentStatus(0);
					} else {
						currentStep.setTextNotToBePresentIdentifierStatus(0);
					}
	
					RBMLog.log(monitorID + "  Assert Text Failed ... stopping the playback");
					currentStep.setAvailability(false, 9002);
					shutDown();
				}
			}
					
			stepAction.end();
			currentStep.addAssertionTime(stepAction.getStepTime());
			
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertText " +presence+"="+ textToMatch + " is :::::: "
					+ getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
		}
	}

	private void updateAssertTextOrElementByAttributesErrors(boolean isContentCheckSuccess,String textToMatch,boolean presence) {
		if (!presence && !isContentCheckSuccess) {
			currentStep.setUnAvailableTextIdentifierStatus(isContentCheckSuccess, textToMatch, identifierForAssertText.toString());
		}
		RBMLog.log(monitorID + " get UnAvailable text status " + currentStep.getAvailableTextIdentifierStatus());
		if (!isContentCheckSuccess) {
			// Only the first failing step is remembered. The identifier strings are copied only
			// when the current step is that step.
			if (contentCheckFailedStep == null) {
				contentCheckFailedStep = currentStep.getStepId();
				RBMLog.log(monitorID + " content check failed step " +contentCheckFailedStep);
				
			} 
			//this is only for assert text present
			if(presence) {
				
				currentStep.setAvailableTextIdentifierStatus(isContentCheckSuccess, textToMatch, identifierForAssertText.toString());
			}
			
			if(contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {
				RBMLog.log(monitorID + " Content check failed step is equal to current step id");
				if(currentStep.getAvailableTextIdentifier() != null) {
					availabilityStringIdentifier = currentStep.getAvailableTextIdentifier();
				}
				if(currentStep.getUnavailableTextIdentifier() != null) {
					unAvailabilityStringIdentifier = currentStep.getUnavailableTextIdentifier();
				}
				
			}	
		}
	}

	public void assertText(String text, boolean presence, boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = presence ? new StepAction("Assert text present", text)
					: new StepAction("Assert text not present", text);
			addToStep(stepAction);
			stepAction.start();

			ArrayList<String> stringList = getStrings(text);

			boolean status = false;
			boolean stepStatus =  true;

			String content = driver.getPageSource();
			String keyword = "";
			Pattern pattern;
			Matcher matcher;

			Boolean checkFrameList = false;
			List<WebElement> iframes = null;
			for (String string : stringList) {
				boolean stringStatus = false;
				RBMLog.log(monitorID + " string going for content match is " + string);
				pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(content);

				keyword = string;

				if (matcher.find()) {
					// Outside APM mode the strings are alternatives: the first match anywhere ends
					// the search. With the isAPM system property set, every string is checked and
					// each failure is collected.
					if(!Boolean.getBoolean("isAPM")) {
						status = true;
						break;
					} else {
						stringStatus = true;
						status = true;
						if(!presence) {
							stepStatus =  false;
							// Failed strings pile up with a ';' after each, so misses on "foo" and
							// then "bar" give "foo;bar;". The field is never cleared inside this
							// class.
							failedNotPresentString = failedNotPresentString + string + ";";
							RBMLog.log(monitorID + " failed not present string value : " + failedNotPresentString);
						}
					}
				} else {
					
					// The frame list is built once, on the first miss, and reused for the
					// remaining strings.
					if (!checkFrameList) {
						setDriverTimeoutForFrame(frameTimeOut);
						iframes = driver.findElements(By.xpath("//iframe"));
						iframes.addAll(driver.findElements(By.xpath("//frame")));
						checkFrameList = Boolean.TRUE;
					}

					if (!status  ||(Boolean.getBoolean("isAPM") && !stringStatus)) {
						RBMLog.log(monitorID + " iframes present :  " + iframes);
						for (WebElement webElement : iframes) {
							driver.switchTo().frame(webElement);
							String iframeContent = driver.getPageSource();
							// The driver switches back to the top document after each frame. Later
							// frame handles were found there, and the page source after the loop
							// must be the main page again. Frames nested inside frames are not
							// searched.
							driver.switchTo().defaultContent();
							pattern = Pattern.compile(string, Pattern.CASE_INSENSITIVE);
							matcher = pattern.matcher(iframeContent);
							if (matcher.find()) {
								if(!Boolean.getBoolean("isAPM")) {
									status = true;
									break;
								} else {
									stringStatus = true;
									status = true;
									if(!presence) {
										stepStatus =  false;
										failedNotPresentString = failedNotPresentString + string + ";";
									}
								}
							}
						}
						if(Boolean.getBoolean("isAPM")) {
							if(presence) {
								stringStatus = false;
								stepStatus =  false;
								failedPresentString = failedPresentString + string + ";";
							} 
							RBMLog.log(monitorID + " failed present string value : " + failedPresentString);	
						} else {
							if (status) break;
						}
					}
				}
			}

			// For a 'not present' assertion a match is the failure, so the result is inverted
			// here.
			status = presence ? status : !status;

			if (!presence) {
				if(Boolean.getBoolean("isAPM")) {
					currentStep.setUnAvailabileTextStatus(stepStatus, text);
					
				} else {
					currentStep.setUnAvailabileTextStatus(status, text);
					
				}
			}
			RBMLog.log(monitorID + " get UnAvailable text status " + currentStep.getAvailableTextStatus());
			if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
				// Only the first failing step of a run is recorded in contentCheckFailedStep.
				// Later failures keep that step id.
				if (contentCheckFailedStep == null) {
					if (storeHTML) {
						htmlContent = driver.getPageSource();
						if (presence) {
							// keyword holds the last string tried, so only that string is
							// rechecked against the freshly read page source.
							pattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
							matcher = pattern.matcher(htmlContent);
							if (matcher.find()) {
								status = true;
								stepStatus = true;
							} 
							if(Boolean.getBoolean("isAPM")) {
								currentStep.setAvailabileTextStatus(stepStatus, text);
							} else {
								currentStep.setAvailabileTextStatus(status, text);
							}
						}
					}
					if (!status || (Boolean.getBoolean("isAPM") && !stepStatus))  {
						contentCheckFailedStep = currentStep.getStepId();
						RBMLog.log(monitorID + " content check failed step " +contentCheckFailedStep);
						
					} 
				}
				if (presence) {
					if(Boolean.getBoolean("isAPM")) {
						currentStep.setAvailabileTextStatus(stepStatus, text);
					} else {
						currentStep.setAvailabileTextStatus(status, text);
					}
				}
				// The availability strings are copied only while the current step is the first
				// failing one.
				if(contentCheckFailedStep != null && contentCheckFailedStep.equals(currentStep.getStepId())) {
					RBMLog.log(monitorID + "Entering in if block");
					if(currentStep.getAvailableText() != null) {
						availabilityString = currentStep.getAvailableText();
					}
					if(currentStep.getUnavailableText() != null) {
						unAvailabilityString = currentStep.getUnavailableText();
					}
					
				}
			}

			stepAction.end();
			currentStep.addAssertionTime(stepAction.getStepTime());
			
			if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
				// With continueOnFailure the status becomes 2 and playback goes on. Otherwise it
				// becomes 0, availability is set false with 9002 and playback is shut down.
				if(continueOnFailure) {
					if (presence) {
						currentStep.setTextToBepresentStatus(2);
					} else {
						currentStep.setTextNotToBepresentStatus(2);
					}
				} else {
					if (presence) {
						currentStep.setTextToBepresentStatus(0);
					} else {
						currentStep.setTextNotToBepresentStatus(0);
					}
					
	
					RBMLog.log(monitorID + "  Assert Text Failed ... stopping the playback");
					currentStep.setAvailability(false, 9002);
					shutDown();
				}
				 
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertText " + presence+"="+ text + " is :::::: "
					+ getExceptionMessage(e) + "  exception class is ====>" + e.getClass());
		}
	}
	
	public void acceptNextAlert(String status) {
		if (!playOn) {
			return;
		}
		RBMLog.log(monitorID + " acceptNextAlert : status =====> " + status);
		// Any value other than "true", ignoring case, makes the next confirmation be dismissed.
		acceptNextAlert = Boolean.parseBoolean(status);
	}
	
	public void assertConfirmation(String query) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertConfirmation", query, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			RBMLog.log(monitorID + " assertConfirmation : query ==> " + query + " ,alert text ==> " + alertText);
			// Texts are compared after trimming and must otherwise match exactly. On a mismatch
			// the alert is left open and no error is raised.
			if (query.trim().equals(alertText.trim())) {
				if (acceptNextAlert) {
					alert.accept();
					RBMLog.log(monitorID + " assertConfirmation : alertAccepted");
				} else {
					alert.dismiss();
					RBMLog.log(monitorID + " assertConfirmation : alertDismissed");
				}
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertConfirmation " + query + " is :::::: "
					+ getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		} finally {
			// The accept/dismiss choice applies to one confirmation only and falls back to accept
			// even when the assertion throws.
			acceptNextAlert = true;
		}
	}

	/**
	 * 
	 * This method is used for assert alert dialog box with ok
	 * button event. Modal note: Alert in javascript is modal that will not allow to
	 * continue performing action on the page until someone explicitly accept or
	 * dismiss alert. Currently, this method is missing support for accept next
	 * alert.
	 * 
	 * @param query
	 */
	public void assertAlert(String query) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertAlert", query, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			RBMLog.log(monitorID + " assertAlert : query ==> " + query + " ,alert text ==> " + alertText);
			if (query.trim().equals(alertText.trim())) {
				alert.accept();
				RBMLog.log(monitorID + " assertAlert : alertAccepted");
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertAlert " + query + " is  :::::: "
					+ getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}
	}

	/**
	 * sets message for next prompt mathods
	 * 
	 * @param text
	 */
	public void setTextForNextPrompt(String text) {
		textForNextPrompt = text;
	}
	
	/**
	 * Returns the alert text and accepts the alert. If no alert is open, it returns an empty
	 * string and nothing is reported.
	 */
	public String getAlert()
	{
		String modalMsg="";
		try {
			
			modalMsg = driver.switchTo().alert().getText();
			RBMLog.log(monitorID + " in get alert methode i got the alert" + modalMsg );
			driver.switchTo().alert().accept();
			
		} catch (Exception e) {
			RBMLog.log(monitorID + " in get alert catch block");
		}
		return modalMsg;
	}
	

	/**
	 * This method is used for assert prompt dialog box with ok
	 * button event. Modal note: Alert in javascript is modal that will not allow to
	 * continue performing action on the page until someone explicitly accept or
	 * dismiss alert.
	 * 
	 * @param message
	 */
	public void assertPrompt(String message) {
		if (!playOn) {
			return;
		}
		try {
			StepAction action = new StepAction("assertPrompt", message, "");
			addToStep(action);
			Alert alert = driver.switchTo().alert();
			String promptMessage = alert.getText();
			RBMLog.log(monitorID + " assertPrompt : query ==> " + message + " ,alert text ==> " + promptMessage);
			if (message.trim().equals(promptMessage.trim())) {
				alert.sendKeys(textForNextPrompt);
				alert.accept();
				RBMLog.log(monitorID + " assertPrompt : Message \"" + textForNextPrompt + "\" sent");
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while assertPrompt " + message + " is :::::: "
					+ getExceptionMessage(e));
			RBMLog.logError(Util.getStackTrace(e));
			scriptStatus.onException(e, driver);
		} finally {
			// The prompt text is used once and cleared even on failure, so each prompt needs its
			// own setTextForNextPrompt call.
			textForNextPrompt = "";
		}
	}

	public void beginThinkTime() {
		// -1 means no think time has started. Once a start is set, later calls keep the first
		// start time.
		if(thinkStartTime == -1) {
			thinkStartTime =System.currentTimeMillis();
		}
	}
}
