package com.calvodex.eum.realbrowser.play;

import com.google.gson.Gson;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringDecorator;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots"
			+ File.separator;
	private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent"
			+ File.separator;
	private WebDriver webDriver;
	protected WebDriver driver;
	protected Actions actions;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	protected String locId;
	// this flag is implemented for handle the timeout exception on page load time.
	public boolean pageLoadState = false;
	protected Long collectionTime;
	private String scriptId;
	public String monitorID = "0";
	private boolean isScreenShotDc;
	private boolean isTestPlayBack;
	private String browserType;
	// default value is 10 sec
	private int thinkTime = 10000;
	// time at which the think time started, -1 when not running
	private long thinkStartTime = -1;
	/**
	 * In seconds.
	 */
	private int pageLoadTimeout = 60;
	// timeout for getting the navigationTimings for waterfall chart
	private int networkMetricsTimeout = 3;
	/**
	 * In seconds.
	 */
	private long implicitWaitTimeOut = 20;
	private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
	protected TransactionStep currentStep = null;
	/**
	 * When false, the step methods return without doing anything.
	 */
	protected boolean playOn = true;
	private rbmLock lockObject = new rbmLock();

	int xResolution = 1600;
	int yResolution = 900;
	// Browser agent parameters
	String userAgent = "";

	/**
	 * Marks the start of a step
	 * 
	 * @param stepId,
	 *            step ID sent from control center
	 * @param stepName,
	 *            step name sent from control center
	 * @param capturedURL,
	 *            recorded URL sent from Control center
	 */
	public void beginStep(String stepId, String stepName, String capturedURL) {
		if (!playOn) {
			return;
		}
		setLastActionTime();
		long curTime = System.currentTimeMillis();
		long diff = curTime - this.thinkStartTime;
		// thinkStartTime is -1 when no think time is running, so diff is then larger than any
		// thinkTime and no wait happens. Example: thinkTime 10000 and think time started 4000 ms
		// ago, so the wait is 6000 ms. The wait is on lockObject, so a notify on it, or a spurious
		// wakeup, ends it early.
		if (diff < this.thinkTime) {
			RBMLog.log(monitorID + " Waiting for thinkTime " + diff);
			try {
				synchronized (this.lockObject) {
					this.lockObject.wait(this.thinkTime - diff);
				}
			} catch (Exception e) {
				RBMLog.logError(Util.getStackTrace(e));
			}

		}

		// Reset so the next step waits only if loadPage starts a new think time in between.
		this.thinkStartTime = -1;
		this.pageLoadState = false;
		String prevStepURL = capturedURL;
		if (currentStep != null) {
			if (isScreenShotDc) {
				try {
					String pageSource = driver.getPageSource();
					// The screenshot is taken through the undecorated webDriver, so the
					// scriptStatus listener sees no event for it.
					File scrFile = ((TakesScreenshot) this.webDriver).getScreenshotAs(OutputType.FILE);
					// Screenshot and HTML file share the stepId, locId and collectionTime suffix,
					// so the two files pair up.
					File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_"
							+ this.collectionTime + ".png");
					FileHandler.copy(scrFile, destFile);
					FileHandler.delete(scrFile);
					currentStep.setScreenShotPresence(true);
					RBMLog.log(monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());
					currentStep.setStepURL(driver.getCurrentUrl());
					String destFileName = HTML_DIRECTORY + "hr_" + currentStep
							.getStepId() + "_" + locId + "_" + this.collectionTime + ".html";
					FileWriter fileWriter = null;
					try {
						fileWriter = new FileWriter(destFileName);
						fileWriter.write(pageSource);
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
					RBMLog.log(monitorID + "  HTML file saved in " + destFileName);
				} catch (WebDriverException e) {
					RBMLog.log(monitorID + " Specialized exception " + e);
					RBMLog.logError(Util.getStackTrace(e));
				} catch (Exception e) {
					RBMLog.logError(Util.getStackTrace(e));
				}
			}

			// finds the network and dns latency of pages
			prevStepURL = currentStep.getCapturedURL();
			// A failure here must not stop the step from being ended and recorded below.
			try {
				getNetworkPerformance();
			} catch (Exception e) {
				RBMLog.log(monitorID + "  handling the exception while getting the Network Status ");
			}
			// A step is ended and added to transationSteps only when the next step begins.
			currentStep.end();
			transationSteps.add(currentStep);
		}

		// stepId must parse as a long; otherwise NumberFormatException leaves this method after
		// the previous step was already recorded.
		currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		this.scriptStatus.setCurrentStep(currentStep);
		RBMLog.log(monitorID + "  new step started " + stepId);
		if (isTestPlayBack) {
			saveScreenShot();
		}

	}

	public String previousAction = "";

	public void setPreviousAction(String action) {
		previousAction = action;
	}

	/**
	 * Method to load the page for the respective URL
	 * 
	 * @param url,
	 *            url to be loaded
	 */
	public void loadPage(String url) {
		if (!playOn) {
			return;
		}
		try {
			setLastActionTime();
			// Runs on every load: it rewraps webDriver and resets the window position, the window
			// size and the timeouts each time.
			initDriverObjects(url);
			StepAction action = new StepAction("load_page", url);
			// The action is recorded before the protocol check, so a rejected URL still appears in
			// the step.
			addToStep(action);
			if (url.startsWith("http://") || url.startsWith("https://")) {
				RBMLog.log(monitorID + " Going to load page " + url);
				// Think time starts before driver.get, so the page load itself counts toward it.
				// Example: a 3 s load followed by beginStep 5 s after the start leaves 5000 ms
				// still to wait.
				beginThinkTime();
				driver.get(url);
				RBMLog.log(monitorID + " Load Page - " + url + " success");
				setPreviousAction("load_page");
			} else {
				RBMLog.log(monitorID + " Protocol of " + url + " is not allowed");
				throw new Exception("Invalid URL Protocol");
			}
		} catch (Exception e) {
			RBMLog.log(
					monitorID + " Exception notified while loadPage of " + url + " is - " + getExceptionMessage(e));
			RBMLog.logError(monitorID + " Stacktrace in loadpage(): " + Util.getStackTrace(e));
			this.scriptStatus.onException(e, driver);
			setPreviousAction("load_page");
		}

	}

	/**
	 * To execute the javascript in the web-page.
	 * 
	 * @param command
	 * @return the script result as a long, or -1 if it is missing or not a number
	 */
	public long executeJavaScript(String command) {
		// -1 is returned when the session is closed, the script fails or the result is null. It is
		// also returned for a non-integer result such as "3.5", and it cannot be told apart from a
		// script that returns -1.
		long returnValue = -1;
		try {
			if (isSessionActive()) {
				RBMLog.log(monitorID + " | executeJavaScript | Executing the JavaScript  " + command);
				JavascriptExecutor js = (JavascriptExecutor) driver;
				Object data = js.executeScript(command);
				if (data != null) {
					try {
						returnValue = Long.parseLong(data.toString());
					} catch (Exception e) {
						RBMLog.log(
								monitorID + " | executeJavaScript | Exception while parsing to long  " + e.getMessage());
					}
				}
			} else {
				RBMLog.log(monitorID + " | executeJavaScript | WebDriver Session Closed.");
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " | executeJavaScript | Exception while Executing javacript  " + e.getMessage());
		}
		return returnValue;
	}

	/**
	 * This method helps in finding the DNS and network latency of the page
	 */
	@SuppressWarnings("unchecked")
	public void getNetworkPerformance() {
		JavascriptExecutor js = (JavascriptExecutor) this.driver;
		Map<String, ? extends Object> networkMap = null;
		try {
			int pglt = -1;
			int ntl = -1;
			int dnsLatency = -1;
			long loadEventEnd = -1;
			long navigationStart = -1;
			long responseStart = -1;
			long requestStart = -1;
			long domainLookupEnd = -1;
			long domainLookupStart = -1;
			Object data = js.executeScript("return window.performance.timing;");
			if (data != null) {
				networkMap = (Map<String, ? extends Object>) data;
				loadEventEnd = Long.parseLong(networkMap.get("loadEventEnd").toString());
				navigationStart = Long.parseLong(networkMap.get("navigationStart").toString());
				responseStart = Long.parseLong(networkMap.get("responseStart").toString());
				requestStart = Long.parseLong(networkMap.get("requestStart").toString());
				domainLookupEnd = Long.parseLong(networkMap.get("domainLookupEnd").toString());
				domainLookupStart = Long.parseLong(networkMap.get("domainLookupStart").toString());
			}
			// The timing fields are epoch milliseconds; only differences are kept. Example:
			// navigationStart 1000 and loadEventEnd 3500 give a page load time of 2500. If data is
			// null, every field stays -1 and each difference becomes 0.
			pglt = (int) (loadEventEnd - navigationStart);
			ntl = (int) (responseStart - requestStart);
			dnsLatency = (int) (domainLookupEnd - domainLookupStart);
			RBMLog.log(monitorID + " page load time " + pglt + "network latency " + ntl + " dns latency "
					+ dnsLatency);
			// A negative difference means a timing event was not reached yet, and such values are
			// not stored. A missing field throws in parseLong and skips everything below via the
			// outer catch.
			if (ntl >= 0 && dnsLatency >= 0) {
				currentStep.setNetworkPerFormance(ntl, dnsLatency);
			}
			// Boolean.getBoolean reads the system property "isAPM", not an environment variable.
			if (Boolean.getBoolean("isAPM")) {
				Object href = js.executeScript("return window.location.href");
				ArrayList resourceList = new ArrayList();
				try {
					Object res_data = js.executeScript("return window.performance.getEntriesByType(\"resource\")");
					// A cast failure here falls back to reading the entries one by one. If that
					// also fails, the list stays empty.
					resourceList = (ArrayList) res_data;
				} catch (Exception ex) {
					try {
						String length = js.executeScript("return window.performance.getEntriesByType(\"resource\").length").toString();
						int noOfResources = Integer.parseInt(length);
						HashMap res_map = null;
						for (int index = 0; index < noOfResources; index++) {
							Object resource = js.executeScript("return window.performance.getEntriesByType(\"resource\")[" + index + "]");
							res_map = (HashMap) resource;
							resourceList.add(res_map);
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				// The event is dispatched first, then localStorage "pageInfo" is polled for up to
				// networkMetricsTimeout seconds.
				getDataFromExtension();
				Object size_data = null;
				WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(this.networkMetricsTimeout));
				try {
					size_data = wait.until(new ExpectedCondition<Object>() {
						@Override
						public Object apply(WebDriver webdriver) {
							Object size_data = js.executeScript("return localStorage.getItem(\"pageInfo\");");
							if (size_data != null) {
								// Returning null keeps WebDriverWait polling until the timeout.
								return size_data;
							}
							return null;
						}
					});
				} catch (TimeoutException te) {
					RBMLog.log(monitorID + " Timeout Exception unable to get Waterfall chart data : Exception - " + te.getMessage());
				}catch (Exception e) {
					RBMLog.log(monitorID + " Exception while getting Waterfall chart data : Exception - " + e.getMessage());
				}
				if (size_data == null) {
					// With "{}", Gson yields an empty map, so sizeMap stays null.
					size_data = "{}";
				}
				HashMap<String, Object> reqMap = new Gson().fromJson(size_data.toString(), HashMap.class);
				Map sizeMap = null;
				if(size_data != null && reqMap.get("reqMap")!= null) {
					sizeMap = (Map) reqMap.get("reqMap");
				}

				String url = href == null ? "" : href.toString();
				if (networkMap != null) {
					currentStep.setPerformanceMetrics(networkMap, url,sizeMap);
				}
				// Resource metrics are stored only when at least one entry was collected.
				if ((resourceList != null) & (resourceList.size() > 0))
					currentStep.setResourceMetrics(resourceList,sizeMap);
			}
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while getting the network performance :  "
					+ getExceptionMessage(e));
		}
	}

	@SuppressWarnings("unchecked")
	public void getDataFromExtension() {
		try {
			String dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('EventToGetNetworkMetrics', {}))";
			((JavascriptExecutor) this.webDriver).executeScript(dispatchCustomEvent);
			RBMLog.log(monitorID + "  Custom Event called for getting network metrics");
		} catch (Exception e) {
			RBMLog.logError(monitorID + " Exception while calling CustomEvent " + Util.getStackTrace(e));
		}
	}

	public boolean isSettingExtUrlIsDone(WebDriver webDriver) {
		try {
			Actions act = new Actions(webDriver);
			// If extension_url is absent, toString throws and the method returns false.
			act.sendKeys(new CharSequence[] { "\\" }).perform();
			String extensionUrl = ((JavascriptExecutor) webDriver)
					.executeScript("return localStorage.getItem('extension_url');").toString();
			if (extensionUrl != null) {
				webDriver.get(extensionUrl + "blank.html");
			}
			return true;
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception while getting the extension url   ==>  " + getExceptionMessage(e));
			return false;
		}

	}

	public void sendActionKeys(String key) {
		try {
			Actions action = new Actions(this.driver);
			// key must be a Keys constant name such as "ENTER"; any other name throws
			// IllegalArgumentException, which is only logged.
			action.sendKeys(new CharSequence[] { Keys.valueOf(key) })
					.sendKeys(new CharSequence[] { Keys.valueOf(key) });
			action.sendKeys(new CharSequence[] { Keys.ESCAPE }).perform();
			// Keys.NULL releases any modifier keys left pressed.
			action.sendKeys(new CharSequence[] { Keys.NULL }).perform();
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}

	public void resetFirefoxExtData() {
		try {
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// The ternary makes this a no-op on pages where the object is absent.
			js.executeScript("return window.PageListener_data ? window.PageListener_data.resetData() : []");
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap getFirefoxElementProperties(String locator, String value) {
		HashMap fxElemProps = new HashMap();
		try {
			JavascriptExecutor js = (JavascriptExecutor) driver;
			// locator and value are passed as script arguments so they are never parsed as code
			Object data = js.executeScript(
					"return window.ElementProps_props ? window.ElementProps_props.getProps(arguments[0],arguments[1]) : []",
					locator, value);
			RBMLog.log("JS Data " + data);
			@SuppressWarnings("rawtypes")
			List<Object> elProps = (List) data;
			for (Object p : elProps) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Map<String, ? extends Object> rawData = (Map) p;
				fxElemProps.putAll(rawData);
			}
			RBMLog.log(monitorID + " Element Props " + fxElemProps);
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
		return fxElemProps;
	}

	/**
	 * Method to verify the page load status. Manually changes the status to failure
	 * if an HTTP error or connection failure is detected for the current URL or if
	 * timed out while waiting for page load
	 */
	public void verifyPageLoadStatus() {
		if (!playOn) {
			return;
		}
		try {
			String pageStatus = "ok";
			Exception pageEx = null;
			if ("chrome".equalsIgnoreCase(this.browserType) || "MicrosoftEdge".equalsIgnoreCase(this.browserType)) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> requestMap = new HashMap();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> responsetMap = new HashMap();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> failedMap = new HashMap();
				try {
					// Chrome and Edge read the "driver" log; other browsers fall back to polling
					// document.readyState.
					for (LogEntry entry : driver.manage().logs().get("driver")) {
						// The ExtraInfo events are excluded because their names start with the
						// same text.
						if (entry.getMessage().contains("Network.requestWillBeSent") && !entry.getMessage().contains("Network.requestWillBeSentExtraInfo")) {

							JSONObject requestNode = new JSONObject(entry.getMessage().toString()
									.substring(entry.getMessage().toString().indexOf("{")));
							JSONObject requestHeaderNode = new JSONObject(
									requestNode.get("request").toString());
							String url = requestHeaderNode.optString("url");
							// URLs starting with "data" or "chrome:" are ignored.
							if (!url.isEmpty() && (!url.startsWith("data") && !url.startsWith("chrome:"))) {
								String requestId = requestNode.optString("requestId");
								// The first request per URL wins; responsetMap keeps the last
								// status seen per requestId.
								if (!requestMap.containsKey(url)) {
									requestMap.put(url, requestId);
								}
							}
						} else if (entry.getMessage().contains("Network.responseReceived") && !entry.getMessage().contains("Network.responseReceivedExtraInfo")) {

							JSONObject networkResponse = new JSONObject(entry.getMessage().toString()
									.substring(entry.getMessage().toString().indexOf("{")));
							if (!networkResponse.optString("response").isEmpty()) {

								JSONObject responseNode = new JSONObject(networkResponse.optString("response"));
								String responseUrl = responseNode.optString("url");
								if (!responseUrl.isEmpty()
										&& (!responseUrl.startsWith("data") && !responseUrl.startsWith("chrome:"))) {
									String requestID = networkResponse.optString("requestId");
									Integer statusCode = responseNode.optInt("status");
									if (!requestID.isEmpty()) {
										responsetMap.put(requestID, statusCode);
									}
								}
							}

						} else if (entry.getMessage().contains("Network.loadingFailed")) {

							JSONObject networkLoadResponse = new JSONObject(entry.getMessage().toString()
									.substring(entry.getMessage().toString().indexOf("{")));
							String requestId = networkLoadResponse.optString("requestId");
							String errorText = networkLoadResponse.optString("errorText");
							failedMap.put(requestId, errorText);

						}
					}
				} catch (Exception e) {
					RBMLog.log(monitorID + " exception while parsing the response ");
				}
				// Stays 200 when the current URL's request or its response is not found in the
				// log.
				int respCode = 200;
				String currentUrl = webDriver.getCurrentUrl();
				RBMLog.log(monitorID + " Current url is " + currentUrl + " request Map is "
						+ requestMap);
				// Only the request for the final current URL is checked, not the URL that was
				// requested.
				if (requestMap.containsKey(currentUrl)) {
					String requestID = requestMap.get(currentUrl).toString();
					if (responsetMap.containsKey(requestID)) {
						RBMLog.log(monitorID + " yes response code is there and response code is "
								+ responsetMap.get(requestID));
						respCode = Integer.parseInt(responsetMap.get(requestID).toString());
					} else if (failedMap.containsKey(requestID)) {
						RBMLog.log(" yes failed map contains  and errorText is "
								+ failedMap.get(requestID));
						// pageStatus holds the error text only when no response was logged for the
						// request.
						pageStatus = failedMap.get(requestID).toString();
					}
				}
				String domain = "";
				// domain stays empty for URLs without "http".
				if (!currentUrl.equals("") && currentUrl.indexOf("http") != -1) {
					URL u = new URL(currentUrl);
					domain = u.getHost();
				}
				RBMLog.log(" final response code is " + respCode + " failedMap is "
						+ failedMap);
				// The specific codes are tested first, then connection errors, and last any other
				// code above 400.
				if (respCode == 401) {
					pageEx = new Exception("Access is denied due to invalid credentials");
				} else if (respCode == 404) {
					pageEx = new Exception("Page not found");
				} else if (respCode == 500) {
					pageEx = new Exception("Internal Server Error");
				} else if (respCode == 400) {
					pageEx = new Exception("Bad Request");
				} else if (respCode == 503) {
					pageEx = new Exception("Service Unavailable");
				} else if (pageStatus.toLowerCase().contains("err_connection_refused")) {
					pageEx = new Exception("Unable to connect " + domain);
				} else if (pageStatus.contains("ERR_NAME_NOT_RESOLVED")) {
					pageEx = new Exception("Unable to resolve " + domain);
				} else if (respCode > 400) {
					pageEx = new Exception("Unreachable host " + domain);
				}
			} else {
				Object data = null;
				int count = 0;
				do {
					JavascriptExecutor js = (JavascriptExecutor) driver;
					data = js.executeScript("return document.readyState;");
					// Polls every 500 ms. count caps it at 61 reads and about 30 s.
					if ("complete".equalsIgnoreCase((String) data) || count >= 60) {
						break;
					}
					count++;
					Thread.sleep(500);
				} while (!"complete".equalsIgnoreCase((String) data));
				// "interactive" counts as loaded; "loading" does too, but only when pageLoadState
				// is set.
				if ("complete".equalsIgnoreCase((String) data) || "interactive".equalsIgnoreCase((String) data)
						|| (("loading".equalsIgnoreCase((String) data)) && this.pageLoadState)) {
					pageStatus = "ok";
				} else {
					pageStatus = "error";
					pageEx = new Exception("timed out waiting for page load");
				}
			}
			// No error means the script status is left unchanged.
			if (pageEx == null) {
				return;
			}
			RBMLog.log(monitorID + " pageEx is not null going to throw exception ");
			this.scriptStatus.onException(pageEx, driver);
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
			RBMLog.logError(Util.getStackTrace(e));
		}
	}

	@SuppressWarnings("deprecation")
	private void initDriverObjects(String url) {
		try {
			EventFiringDecorator<WebDriver> decorator = new EventFiringDecorator<WebDriver>(this.scriptStatus);
			RBMLog.log(monitorID + " implicitWaitTimeOut is " + this.implicitWaitTimeOut + " | url=" + url);
			// Calls on driver pass through the scriptStatus listener; calls on webDriver do not.
			// If this method fails, the failure is only logged and driver keeps its old value.
			driver = decorator.decorate(this.webDriver);
			RBMLog.log(monitorID + " Going to set the Browser Resolution - " + xResolution + " x "
					+ yResolution);
			RBMLog.log(monitorID + " useCustomUserAgent - " + Constants.useCustomUserAgent
					+ " :: User Agent - " + userAgent);
			driver.manage().window().setPosition(new Point(0, 0));
			driver.manage().window().setSize(new Dimension(xResolution, yResolution));
			RBMLog.log(monitorID + " Browser Resolution used in browser - "
					+ driver.manage().window().getSize());
			RBMLog.log(monitorID + " User Agent in Browser : "
					+ ((JavascriptExecutor) webDriver).executeScript("return navigator.userAgent;"));

			// The implicit wait applies to every element lookup on this driver.
			driver.manage().timeouts().implicitlyWait(this.implicitWaitTimeOut, TimeUnit.SECONDS);
			driver.manage().timeouts().pageLoadTimeout(this.pageLoadTimeout, TimeUnit.SECONDS);
			actions = new Actions(driver);
			RBMLog.log(monitorID + " driver props set initialized in initDriverObjects() : "
					+ driver.toString());
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while initDriverObjects of " + url + " is - "
					+ getExceptionMessage(e));
			RBMLog.logError(monitorID + " Stacktrace in initDriverObjects(): " + Util.getStackTrace(e));
		}
	}

	/**
	 * Closes the browser window; falls back to an emergency shutdown if closing fails.
	 */
	public void close() {
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
			// Used when an ordinary close fails.
			emergencyShutDown();
		}
	}

	/**
	 * method to pause the script
	 * 
	 * @param timeOut,
	 *            time in msc
	 */
	public void pause(String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			RBMLog.log(monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			// timeOut must be an integer string of milliseconds. If it is not, the action was
			// already started and end() is never called.
			Thread.sleep(Integer.parseInt(timeOut));
			stepAction.end();
			RBMLog.log(monitorID + " pause - " + timeOut + " : Success");
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}

}
