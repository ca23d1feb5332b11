package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Replays recorded browser steps through Selenium. Each public step method records a StepAction
 * and then acts on the driver. Failures go to scriptStatus instead of being thrown, so a failing
 * step does not end the replay.
 */
public class RealBrowserDriver {

	/**
	 * Screenshots are written under a "tp" subfolder of this directory, in one folder per monitor.
	 */
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots"
			+ File.separator;
	/**
	 * Static, so this count is shared by every instance in the JVM. It is raised once per failed
	 * attempt to create a driver.
	 */
	public static int driverInstanceErrorCount = 0;
	private boolean isElementVisible = false;
	private WebDriver webDriver;
	protected WebDriver driver;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	protected String locId;
	protected Long collectionTime;
	public String monitorID = "0";
	/**
	 * Default wait, in seconds, for the overloads that take a By or a WebElement. The
	 * String-timeout overloads use their own capped value instead.
	 */
	private long elementVisibilityTimeout = 10;

	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	/**
	 * Empty until it is first captured, either when a driver is created or lazily by the first
	 * window or frame step. The close methods switch back to this handle.
	 */
	private String mainWindowHandle = "";

	/**
	 * Closes the window with the given name and switches back to the main
	 * window. The main window and the content window are never closed.
	 *
	 * @param name
	 */
	public void closeWindowByName(String name) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "name", name);
			addToStep(action);
			// The handle must be captured before any switchTo, so that it belongs to the window
			// that was active when the first step ran.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				RBMLog.log(monitorID + " MainWindow Handle " + mainWindowHandle);
			}
			// The step is still recorded for these reserved names, but no window is ever closed.
			if (name.equals("mainwindow") || name.equals("content")) {
				return;
			}
			if (waitForWindow(name, null, null)) {
				driver.switchTo().window(name);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				RBMLog.log(monitorID + " Close Window with name=" + name + " - Success");
			} else {
				RBMLog.log(monitorID + " Window name=" + name + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), driver);
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow with name=" + name + " is " + ex + " :::::: "
					+ ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * Method to close the window using title
	 *
	 * @param title
	 */
	public void closeWindowByTitle(String title) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "title", title);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				RBMLog.log(monitorID + " MainWindow Handle " + mainWindowHandle);
			}
			if (waitForWindow(null, title, null)) {
				driver.switchTo().window(title);

				driver.close();
				driver.switchTo().window(mainWindowHandle);
				RBMLog.log(monitorID + " Close Window with title=" + title + " - Success");
				return;
			} else {
				RBMLog.log(monitorID + " Window title=" + title + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window title=" + title), driver);
				return;
			}

		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow with title " + title + " is " + ex
					+ " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * Method to close the window using index
	 *
	 * @param index
	 */
	public void closeWindowByIndex(String index) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "index", index);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				RBMLog.log(monitorID + " MainWindow Handle " + mainWindowHandle);
			}
			// The loop below treats index as 1-based over the window handles in iteration order.
			// "1" and anything below 1 pick the first handle, because the do-while always runs
			// once. If index is larger than the number of handles, the method returns without
			// closing anything and without reporting an error.
			if (waitForWindow(null, null, index)) {
				Set<String> handleSet = driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				// A non-numeric index throws NumberFormatException, which the catch block reports.
				int counter = Integer.parseInt(index);
				String handle;
				// Walk to the handle at the given 1-based position
				do {
					if (!it.hasNext()) {
						return;
					}
					handle = it.next();
				} while (--counter > 0);
				driver.switchTo().window(handle);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				RBMLog.log(monitorID + " Close Window with index=" + index + " - Success");
				return;
			} else {
				RBMLog.log(monitorID + " Window index=" + index + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window index=" + index), driver);
				return;
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow with index=" + index + " is " + ex
					+ " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	public void selectFrame(String frameName) {
		selectFrame(frameName, "name");
	}

	/**
	 * Switches to the frame with the given name or id, or back to the top
	 * document when the frame name is "relative=up".
	 *
	 * @param frameName
	 * @param identifier
	 *            identifier type recorded for the step
	 */
	public void selectFrame(String frameName, String identifier) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for Window with Frame " + frameName);
			StepAction action = new StepAction("select_frame", identifier, frameName);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}

			// "relative=up" returns to the top-level document, not to the parent frame.
			if (frameName.equals("relative=up")) {
				currentStep.setCandidate("relative=up");
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().defaultContent();
				RBMLog.log(monitorID + " Setting content Frame Success");
			} else {
				currentStep.setCandidate("default=" + frameName);
				currentStep.setIntelligentPlayCandidates("");
				driver.switchTo().frame(frameName);
				RBMLog.log(monitorID + " Setting " + frameName + " Frame Success");
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrame of " + frameName + " is " + ex + " :::::: "
					+ ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * method to check whether the iframe tagged element was there in the
	 * current page source
	 *
	 * @param frame
	 *            pattern searched case-insensitively in the page source
	 * @return true if the pattern is found
	 */
	public boolean isIframePresent(String frame) {
		RBMLog.log(monitorID + " in iframePresentmethode for " + frame);
		String htmlContent = driver.getPageSource();
		// The argument is compiled as a regular expression and matched anywhere in the page
		// source, not just inside tags. Callers must escape any metacharacters they mean
		// literally.
		Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);

		if (matcher.find()) {
			RBMLog.log(monitorID + " returning true for " + frame);
			return true;
		}
		RBMLog.log(monitorID + " returning false for " + frame);
		return false;
	}

	public void selectFrameById(String frameId) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with id " + frameId);
			StepAction action = new StepAction("select_frame", "id", frameId);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframes = null;
			if (isIframePresent("iframe")) {
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			// The frame list collects iframe elements first, then frame elements. The list is null
			// when neither pattern occurs in the source.
			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}

			// Only the first element whose id matches is selected. If none matches, the loop ends
			// with no switch and no error.
			for (Iterator iterator = iframes.iterator(); iterator.hasNext();) {
				WebElement iframe = (WebElement) iterator.next();
				String iframeId = iframe.getAttribute("id");
				if (iframeId != null) {
					if (iframeId.equals(frameId)) {
						driver.switchTo().frame(iframe);
						RBMLog.log(monitorID + " Setting " + iframeId + " Frame Success");
						break;
					}
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameById of " + frameId + " is " + ex
					+ " :::::: " + ex.getMessage());
			// Exceptions that carry no message are reported as "unable to locate frame", so the
			// step still gets a readable reason.
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	public void selectFrameByName(String frameName) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with name " + frameName);
			StepAction action = new StepAction("select_frame", "name", frameName);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframes = null;
			if (isIframePresent("iframe")) {
				iframes = driver.findElements(By.xpath("//iframe"));
			}

			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}

			// Only the first element whose name attribute matches is selected. If none matches, no
			// error is reported.
			for (Iterator iterator = iframes.iterator(); iterator.hasNext();) {
				WebElement iframe = (WebElement) iterator.next();
				String name = iframe.getAttribute("name");
				if (name != null) {
					if (name.equals(frameName)) {
						driver.switchTo().frame(iframe);
						RBMLog.log(monitorID + " Setting " + name + " Frame Success");
						break;
					}
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameByName of " + frameName + " is " + ex
					+ " :::::: " + ex.getMessage());
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	public void selectFrameByIndex(String frameIndex) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with index " + frameIndex);
			StepAction action = new StepAction("select_frame", "index", frameIndex);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframes = null;
			if (isIframePresent("iframe")) {
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}

			// The index is 0-based, matching switchTo().frame(int). For example, with 3 frames,
			// "2" is accepted and "3" is reported as not found.
			int indexCount = Integer.parseInt(frameIndex);
			if (iframes != null && iframes.size() > indexCount) {
				RBMLog.log(monitorID + " choosing iframe with the index no " + indexCount);
				driver.switchTo().frame(indexCount);
			} else {

				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameBySrc of " + frameIndex + " is " + ex
					+ " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	public void selectFrameBySrc(String frameSrc) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			RBMLog.log(monitorID + " Looking for iframe with src " + frameSrc);
			StepAction action = new StepAction("select_frame", "src", frameSrc);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
			}
			List<WebElement> iframes = null;
			if (isIframePresent("iframe")) {
				iframes = driver.findElements(By.xpath("//iframe"));
			}
			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}

			// The match is by suffix, so a relative path works against an absolute src. For
			// example, "login.html" matches "/pages/login.html". The first match wins.
			for (Iterator iterator = iframes.iterator(); iterator.hasNext();) {
				WebElement iframe = (WebElement) iterator.next();
				String frameSource = iframe.getAttribute("src");
				if (frameSource != null) {
					if (frameSource.endsWith(frameSrc)) {
						driver.switchTo().frame(iframe);
						RBMLog.log(monitorID + " Setting " + frameSource + " Frame Success");
						break;
					}
				}
			}
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is " + ex
					+ " :::::: " + ex.getMessage());
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	/**
	 * Closes the current window, or the last window handle when the main
	 * window is the current one, then switches back to the main window.
	 */
	public void closeWindow() {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "", "");
			addToStep(action);
			String current_handle = driver.getWindowHandle();
			// When the main window is current, only the last handle in iteration order is closed,
			// and only if it is not the main window. If the main window comes last, nothing is
			// closed.
			if (current_handle.equals(mainWindowHandle)) {
				Set<String> handleSet = driver.getWindowHandles();
				for (Iterator<String> it = handleSet.iterator(); it.hasNext();) {
					String handle = it.next();
					if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
						driver.switchTo().window(handle);
						RBMLog.log(monitorID + " Closing window with title -->  " + driver.getTitle());
						driver.close();
						currentStep.setCandidate("title=" + driver.getTitle());
						currentStep.setIntelligentPlayCandidates("");
						break;
					}
				}
			} else {
				RBMLog.log(monitorID + " Closing window with title -->  " + driver.getTitle());
				currentStep.setCandidate("title=" + driver.getTitle());
				currentStep.setIntelligentPlayCandidates("");
				driver.close();
			}
			// Runs on both branches, so the driver always ends on the main window after a
			// successful close.
			driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * Each call level makes one attempt and recurses while webDriverRetry < 2, so starting from 0
	 * gives at most three attempts. An unrecognised browserType yields null on every attempt, so
	 * it ends up on the failure path.
	 */
	private WebDriver getWebDriver(String browserType, int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			if ("firefox".equals(browserType)) {
				webDriver = setupFirefox();
			} else if ("chrome".equals(browserType)) {
				webDriver = setupChrome();
			} else if ("internet explorer".equals(browserType)) {
				webDriver = setupIE();
			} else if ("MicrosoftEdge".equals(browserType)) {
				webDriver = setupEdge();
			}

			if (webDriver == null && webDriverRetry < 2) {
				RBMLog.log(monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
				driverInstanceErrorCount = driverInstanceErrorCount + 1;
				webDriver = getWebDriver(browserType, webDriverRetry + 1);
			}

			if (webDriver == null) {
				RBMLog.log(monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
				driverInstanceErrorCount = driverInstanceErrorCount + 1;
				return null;
			}
			// Stored here so that later close and frame steps have a main window to return to.
			mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
		}
		return webDriver;
	}

	public WebElement checkForElementPresence(By by) {
		if (!playOn) {
			return null;
		}
		// Checking the list first avoids the NoSuchElementException that findElement throws when
		// nothing matches. The result is null when the element is absent or when replay is off.
		if (doesElementExist(by)) {
			return driver.findElement(by);
		}
		return null;
	}

	public void waitForElementVisibility(By locator) throws Exception {
		if (!playOn) {
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while WaitForElementVisibility of element " + locator
					+ " is  :::::: " + getExceptionMessage(e));
		}
	}

	public void waitForElementToBeClickable(By locator) throws Exception {
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.elementToBeClickable(locator));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while waitForElementToBeClickable of element " + locator
					+ " is  :::::: " + getExceptionMessage(e));
		}
	}

	public boolean waitForElementVisibility(WebElement element) throws Exception {
		if (!playOn) {
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOf(element));
			isElementVisible = true;
			return true;
		} catch (Exception e) {
			isElementVisible = false;
			RBMLog.log(monitorID + " Exception notified while WaitForElementVisibility of element " + element
					+ " is  :::::: " + getExceptionMessage(e));
		}
		return true;
	}

	public boolean isWaitForElementVisibilityCheck = false;

	public void waitForElementVisibility(String identifier, String value, String timeout) {
		if (!playOn) {
			return;
		}

		// Set while this wait is running
		isWaitForElementVisibilityCheck = true;

		RBMLog.log(monitorID + " Going to wait for element to be visible, element identifier " + identifier + " value "
				+ value + " timeout " + timeout);
		By by = null;
		by = getIdentifier(identifier, value);
		// This local value shadows the field, so this wait never uses the 10-second default.
		int elementVisibilityTimeout = Integer.parseInt(timeout);
		// the wait is capped at 40 seconds
		if (elementVisibilityTimeout > 40) {
			elementVisibilityTimeout = 40;
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.visibilityOfElementLocated(by));
			RBMLog.log(monitorID + " Element to be present, element identifier " + identifier + " value " + value
					+ " success");
		} catch (Exception e) {
			RBMLog.log(monitorID + " Failed timed out Exception notified while waitForElementVisibility of element "
					+ by + " is  :::::: " + e.getMessage());
		}
		isWaitForElementVisibilityCheck = false;
	}

	public boolean isWaitForElementPresenceCheck = false;

	public void waitForElementPresence(String identifier, String value, String timeout) {
		if (!playOn) {
			return;
		}

		// Set while this wait is running
		isWaitForElementPresenceCheck = true;

		RBMLog.log(monitorID + " Going to wait for element to be present, element identifier " + identifier + " value "
				+ value + " timeout " + timeout);
		By by = null;
		by = getIdentifier(identifier, value);
		int elementPresenceTimeout = Integer.parseInt(timeout);
		// the wait is capped at 40 seconds
		if (elementPresenceTimeout > 40) {
			elementPresenceTimeout = 40;
		}
		try {
			// Presence only requires the element to be in the DOM. It does not have to be visible.
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementPresenceTimeout));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			RBMLog.log(monitorID + " Element to be present, element identifier " + identifier + " value " + value
					+ " success");
		}

		catch (Exception e) {
			RBMLog.log(monitorID + " Failed timed out Exception notified while waitForElementPresence of element " + by
					+ " is  :::::: " + e.getMessage());

		}
		isWaitForElementPresenceCheck = false;
	}

	public boolean waitForElementPresence(By by) throws Exception {
		if (!playOn) {
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			return true;
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while waitForElementPresence of element " + by + " is  :::::: "
					+ getExceptionMessage(e));
			scriptStatus.onException(new NoSuchElementException("no such element exception"), driver);

			return false;
		}

	}

	public void saveScreenShot() {
		try {
			RBMLog.log(monitorID + " Taking screen shot for error scenario ");
			// The resulting path is <monitorID>/ss_<stepId>_<locId>_<collectionTime>.png, relative
			// to the tp folder.
			String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_" + locId + "_"
					+ collectionTime + ".png";
			File scrFile = (File) ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
			// mkdirs creates the per-monitor folder the first time a screenshot is taken for that
			// monitor.
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			RBMLog.log(monitorID + " Screenshot stored in file " + destFile.getName());
			// Deletes the driver's temporary file once the copy exists.
			FileHandler.delete(scrFile);
			currentStep.setScreenShotPresence(true);
		} catch (Exception e) {
			// Screenshot failures are only logged and do not mark the step as failed.
			RBMLog.log(monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
		}
	}

	public boolean doesElementExist(By by) {
		if (!playOn) {
		}
		if (driver.findElements(by).size() == 0) {
			return false;
		}
		return true;
	}

	// Splits the string at spaces outside double quotes; quotes are dropped
	// and \" is kept as a literal quote
	private static ArrayList<String> getStrings(String string) {
		char[] arr = string.toCharArray();
		Boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			// The escape is checked first, so an escaped quote never toggles the quoted state.
			if ((c == '\\') && (k + 1 < arr.length) && ((arr[(k + 1)]) == '"')) {
				char tempchar = (arr[(k + 1)]);
				temp = temp + String.valueOf(tempchar);
				k++;
			} else {
				if ((c != '"') && (c != ' ')) {
					temp = temp + String.valueOf(c);
				}
				if (c == '"') {
					if (opendoublequotes.booleanValue()) {
						opendoublequotes = Boolean.FALSE;
						if (!(temp.trim()).equals("")) {
							list.add(temp.trim());
							temp = "";
						}
					} else {
						opendoublequotes = Boolean.TRUE;
					}
				} else if (c == ' ') {
					if ((opendoublequotes.booleanValue()) && (!(temp.trim()).equals(""))) {
						list.add(temp.trim());
						temp = "";
					}
					// The space is appended even when a token was just flushed. This keeps inner
					// spaces inside quotes, and the trim removes it from tokens outside quotes.
					temp = temp + String.valueOf(c);
				}
			}
		}
		// Flushes the final token, since the string need not end with a space or a quote.
		if (!(temp.trim()).equals("")) {
			list.add(temp.trim());
			temp = "";
		}

		return list;
	}
}
