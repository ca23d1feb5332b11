/*
 * Drives one Firefox, Chrome or Edge session per instance through Selenium to play back a recorded
 * script and collect timing, network and content-check results for each step. setBrowser must come
 * first: getWebDriver and the browser setup methods build the raw webDriver, and a
 * ScriptTimeoutChecker is scheduled. The first loadPage then uses initDriverObjects to wrap that
 * driver in an event-firing driver that reports to scriptStatus, and most later calls go through
 * it. beginStep closes the previous TransactionStep and opens the next, and each action appends a
 * StepAction to the open step. When a recorded locator fails, startIntelligentPlay and the
 * *InTestPlay methods look for another candidate through findValidCandidate, and shutDown (or
 * shutDownForceFully, called from the timer) ends the last step and posts every step with the
 * content-check properties to the executor for scriptId.
 */
package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.Actions;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.logging.LoggingPreferences;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Encrypter;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.io.FileHandler;
import com.google.gson.Gson;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import org.json.JSONObject;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Point;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringDecorator;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import java.util.TimerTask;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

/**
 * RealBrowserDriver provides api and wrapper around Selenium WebDriver calls
 * used during playback.
 *
 * Plays recorded script actions through WebDriver, adding each as a StepAction to currentStep. A
 * failed assertion either marks the step and continues or stops playback, depending on
 * continueOnFailure.
 *
 * Plays back recorded browser actions such as clicking, typing, selecting and clearing, plus the
 * intelligent play fallback that looks for replacement element locators when an action fails.
 *
 * Replays recorded browser steps through Selenium. Every public action returns at once when playOn
 * is false. Outside intelligent play, each action first records a StepAction through addToStep.
 *
 * Replays recorded browser steps through Selenium. Each public step method records a StepAction
 * and then acts on the driver. Failures go to scriptStatus instead of being thrown, so a failing
 * step does not end the replay.
 *
 * Plays recorded steps in the browser through Selenium. Each step's chosen candidate and outcome
 * are recorded on currentStep, and failures are reported through scriptStatus instead of being
 * thrown.
 */
@SuppressWarnings("all")
public class RealBrowserDriver {

    /**
     * Resolved once when the class loads, so eum.home must be set before first use. Each path ends
     * with a separator so a file name can be appended directly.
     *
     * If eum.home is not set, every path built from this prefix starts with the text "null".
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    /**
     * Step screenshots are written here as ss_<stepId>_<locId>_<collectionTime>.png by beginStep
     * and shutDown. saveScreenShot writes into a tp/<monitorID> subfolder of this directory
     * instead, so test-play shots stay apart from the per-step ones.
     */
    private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    /**
     * When isScreenShotDc is set, beginStep and shutDown save page sources here as
     * hr_<stepId>_<locId>_<collectionTime>.html. The folder must already exist, because FileWriter
     * does not create parent directories; a missing folder is logged and the screenshot still
     * counts.
     */
    private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;

    /**
     * Both values are in milliseconds and both are set by setBrowser. playStartTime is taken just
     * before the ScriptTimeoutChecker is scheduled to run playTimeOut ms later. isScriptTimedout
     * and the checker compare the elapsed time against playTimeOut.
     */
    long playStartTime = 0;
    long playTimeOut = 0;
    /**
     * The ScriptTimeoutChecker treats more than 120 seconds since this stamp as a hung browser and
     * forces shutDownForceFully. Only the methods that call setLastActionTime move the stamp
     * forward.
     */
    public long lastActionStartTime = 0;

    /**
     * Called by beginStep, loadPage, clickElement, doubleClickElement, mouseOver and
     * selectFrameInTestPlay. Other actions leave the previous stamp in place, so a step made only
     * of setText calls is measured from its beginStep.
     */
    public void setLastActionTime(){
        lastActionStartTime =System.currentTimeMillis();
    }
    /**
     * Static, so these counters are shared by every driver instance in the process.
     *
     * These counters are static and shared by every instance and both browsers. They advance only
     * when setup reaches the end. avgBrowserTime is whole milliseconds, so 10000 ms over 3
     * playbacks gives 3333.
     *
     * Static, so this count is shared by every instance in the JVM. It is raised once per failed
     * attempt to create a driver.
     */
    public static int totalBrowserTime = 0,noOfPlayBack=0,avgBrowserTime=0,driverInstanceErrorCount=0;
    /**
     * Times only the FirefoxProfile constructor in setupFirefox, in milliseconds. The field is
     * static and every Firefox setup overwrites it. Chrome and Edge never set it, so their steps
     * report whatever the last Firefox setup in this process stored, or 0.
     */
    public static long rbmProfileCreationTime = 0;

    /**
     * Lets shutDown run one extra waitForPageLoad when the page was never marked loaded. shutDown
     * clears the flag before that call, so a second shutDown on the same instance never waits
     * again.
     */
    private boolean isWaitForPageToLoadRetry=true;
    public boolean doFurtherCheck=true;

    /**
     * One-shot switch. The next setPassword takes the short path (Ctrl+A, then the decrypted text,
     * with no clear, visibility wait or TAB) and then resets this to false. Each password field
     * that needs the short path must be preceded by its own setter call.
     */
    private boolean isSetPasswordByTypeKeys=false;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
     * including null, leaves the switch off. The other boolean setters in this class that take a
     * String follow the same rule.
     */
    public void setSetPasswordByTypeKeys(String setPasswordByTypeKeys) {
        isSetPasswordByTypeKeys = Boolean.parseBoolean(setPasswordByTypeKeys);
    }


    /**
     * Maps a domain to "user:password", with the password already decrypted by setAuthDetails. The
     * browser setup methods read this map, so it must be filled before setBrowser. They split each
     * value at the first colon, so any later colons stay in the password: "bob:p:w" gives user bob
     * and password p:w.
     */
    HashMap<String, String> authDetails = new HashMap<String, String>();

    private Proxy proxy;

    /**
     * setupChrome and setupEdge set this to
     * <eum.home>/RealBrowser/Profiles/<Chrome_|Edge_><monitorID>_<collectionTime>. It is passed to
     * the browser as user-data-dir only when Constants.createBrowserProfileUnderEUMAgentFolder is
     * on. collectionTime must therefore be set before setBrowser so that each run gets its own
     * folder.
     */
    String userProfileDir ="";

    /**
     * Holds the result of the last waitForElementVisibility or waitForElementToBeClickable call.
     * clickElement and doubleClickElement read it right after their visibility wait: false sends
     * them down the JavaScript path, and that path then sets it back to true.
     */
    private boolean isElementVisible =false;
    public boolean  isSkipStep=false;

    /**
     * The one-shot TimerTask scheduled by setBrowser. Both shutdown methods cancel it only while
     * its scheduled time is still ahead. When shutDownForceFully is reached from the task itself,
     * that time has already passed and the cancel is skipped.
     */
    ScriptTimeoutChecker stc=null;
    /**
     * This is the undecorated driver returned by the setup methods. Calls made on it, such as
     * screenshots, fireEvent, getDataFromExtension and the window waits, bypass the scriptStatus
     * listener that initDriverObjects attaches to driver.
     */
    private WebDriver webDriver; // used by the timeout checker and the session check
    /**
     * Selenium Webdriver
     */
    protected WebDriver driver;

    /**
     * initDriverObjects builds this over the decorated driver, so it is null until the first
     * loadPage. doubleClickElement, mouseOver and showContextMenu use it.
     */
    protected Actions actions;

    /**
     * Companion Class of Real Browser Driver, notified on playback exceptions
     */
    private ScriptStatus scriptStatus=new ScriptStatus(this);

    /**
     * Location id placed in every screenshot and HTML file name, between the step id and
     * collectionTime.
     */
    protected String locId;
    /* To decide whether to click via JS, instead of clicking via recorded elements */
    private boolean clickViaJs = false;

    /**
     * Applies to one click only. clickElement and doubleClickElement clear it after their
     * JavaScript path runs, so the next element action goes back to a native click unless this is
     * set again.
     */
    public void setClickViaJs(String clickViaJs) {
        this.clickViaJs = Boolean.parseBoolean(clickViaJs);
    }


    /**
     * Sets the implicit wait, in seconds, that the iframe scans in assertText and
     * selectFrameInTestPlay use. It stays in force for every later findElement until something
     * else sets the wait, such as setDriverMaxTimeOut, setDriverMiniTimeOut or the next loadPage.
     */
    public void setDriverTimeoutForFrame(Long frameTimeOut){

        driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);

    }


    // this flag is implemented for handle the timeout exception on page load time.
    public boolean pageLoadState =false;
    public boolean pageResponseState =false;
    public boolean pageRenderStatus=false;
    public HashMap ffData=null;


    protected Long collectionTime; //unique browser start time. Will be used for unique browser profile folders.



    public void setLocId(String locId) {
        this.locId=locId;
    }

    /**
     * Long.parseLong throws NumberFormatException on anything but an optional sign followed by
     * digits, so the caller must pass a plain integer string.
     */
    public void setCollectionTime(String collectionTime) {
        this.collectionTime = Long.parseLong(collectionTime);
    }

    /**
     * Key used to find this run's executor in RealBrowserExecutorPool, both when posting results
     * and when storing the Firefox profile path. beginStep also copies it onto every
     * TransactionStep it starts.
     */
    private String scriptId;
    /**
     * shutDown passes this to RealBrowserUtil.updateRealBrowserScript when intelligent play found
     * replacement locators.
     */
    private String scriptFileName;



    public void setScriptID(String scriptId) {
        this.scriptId=scriptId;
    }
    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }
    /**
     * Monitor ID, used to differentiate monitor's logs
     */
    public String monitorID="0";
    //flag for taking screenshot
    private boolean  isScreenShotDc;
    /**
     * When true, the first failing text assertion of the run copies the page source into
     * htmlContent, which is posted with the content-check properties. For a presence check, that
     * fresh copy is searched once more before the failure is confirmed.
     */
    private boolean storeHTML;



    public void setMonitorID(String id) {
        this.monitorID = id;
    }

    public void setScreenShotDc(String isScreenShotDc)
    {
        this.isScreenShotDc=Boolean.parseBoolean(isScreenShotDc);
    }

    public void setHTMLContentRequiredStatus(String storeHTML) {

        this.storeHTML=Boolean.parseBoolean(storeHTML);
    }

    /**
     * Implicit wait, in seconds, used while collecting frame lists; see setDriverTimeoutForFrame.
     */
    private long frameTimeOut=10;

    public void setFrameTimeOut(String frameTimeOut)
    {
        this.frameTimeOut=Long.parseLong(frameTimeOut);
    }

    private int browserVersion=1401;
    protected boolean storeTroubleScreenShots;
    private boolean captureJSErros;
    /**
     * Test-play mode changes four things. It adds 300000 ms to the script timeout, it suffixes
     * action names with _test_play, it saves a screenshot at every beginStep, and at shutDown it
     * saves another one when the last step is unavailable.
     */
    private boolean isTestPlayBack;
    protected int currentStatus;
    /**
     * Holds one of "firefox", "chrome", "internet explorer" or "MicrosoftEdge", as matched by
     * getWebDriver; setupEdge also writes "MicrosoftEdge" here. verifyPageLoadStatus reads network
     * logs only for chrome and MicrosoftEdge, and polls readyState for any other value.
     */
    private String browserType;

    public void setBrowserVersion(String browserVersion) {

        this.browserVersion=Integer.parseInt(browserVersion);
    }

    public void setTroubleScreenshotRequiredStatus(String storeTroubleScreenShots) {
        this.storeTroubleScreenShots=Boolean.parseBoolean(storeTroubleScreenShots);
    }

    public void captureJSErrors(String captureJSErros) {
        this.captureJSErros = Boolean.parseBoolean(captureJSErros);
    }

    /**
     * Sets the test-play flag from a string. It must run before setBrowser, which reads the flag
     * to size the script timeout.
     */
    public void isTestPlayBack(String isTestPlayBack){
        this.isTestPlayBack=Boolean.parseBoolean(isTestPlayBack);
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus=Integer.parseInt(currentStatus);
    }

    // default value is 10 sec
    private int thinkTime=10000;

    /**
     * Takes seconds and stores milliseconds, so "15" becomes 15000. beginStep enforces this value
     * as the minimum gap between the first action of one step and the start of the next.
     */
    public void setThinkTime(String thinkTime) {
        this.thinkTime=Integer.parseInt(thinkTime)*1000;
    }

    // time at which the think time started, -1 when not running
    private long thinkStartTime=-1;



    /**
     * In seconds.
     *
     * In seconds. It bounds both the page-load wait and, plus 10, the script timeout.
     */
    private int pageLoadTimeout=60;//default wait time for page load 60 Seconds

    /**
     * Caps the page-load wait at 120 seconds: "300" stores 120, while smaller values, including 0,
     * are kept as given. initDriverObjects applies the value to the driver, and waitForPageLoad
     * and the Chrome and Edge setup use it directly.
     */
    public void setPageLoadTimeout(String pageLoadTimeout) {
        this.pageLoadTimeout= Integer.parseInt(pageLoadTimeout);
        if(this.pageLoadTimeout > 120) {
            this.pageLoadTimeout= 120;
        }
    }
    public String getPageLoadTimeout() {

        return String.valueOf(pageLoadTimeout);
    }
    // timeout for getting the navigationTimings for waterfall chart
    private int networkMetricsTimeout = 3;
    /**
     * Only setupFirefox reads this. When it is false, the Firefox profile gets geo.enabled set to
     * false; Chrome and Edge keep their defaults either way.
     */
    private boolean isGeoLocationEnabled=false;

    public void setGeoLocation(String isGeoLocationEnabled) {
        this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
    }
    /**
     * Number of seconds waitForWindow keeps polling for a window before it gives up.
     */
    private int windowLoadTimeout=10;

    public void setWindowLoadTimeout(String windowLoadTimeout) {
        this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);

    }
    protected boolean ignorePageLoadTimeout=false;
    public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout){

        this.ignorePageLoadTimeout=Boolean.parseBoolean(ignorePageLoadTimeout);

    }

    /**
     * In seconds. It bounds the wait for an element to be present before a text or element
     * assertion.
     *
     * Default wait, in seconds, for the overloads that take a By or a WebElement. The
     * String-timeout overloads use their own capped value instead.
     */
    private long elementVisibilityTimeout=10;
    /**
     * Implicit wait, in seconds, applied by initDriverObjects and setDriverMaxTimeOut.
     * setElementTimeOut keeps it five seconds above elementVisibilityTimeout, while the default of
     * 20 is not tied to the default of 10.
     */
    private long implicitWaitTimeOut=20;

    /**
     * Caps the value at 40 seconds and derives the implicit wait from it: "60" gives 40 and 45,
     * and "12" gives 12 and 17. The new implicit wait reaches the browser only at the next
     * initDriverObjects or setDriverMaxTimeOut.
     */
    public void setElementTimeOut(String elementVisibilityTimeout){

        long  timeout=Long.parseLong(elementVisibilityTimeout);
        if(timeout >40) {
            timeout =40;
        }
        this.elementVisibilityTimeout=timeout;
        this.implicitWaitTimeOut=this.elementVisibilityTimeout+5;

        RBMLog.log(monitorID + " Over ridden elementVisibilityTimeout is " + this.elementVisibilityTimeout + "  and  implicitWaitTimeOut is " + implicitWaitTimeOut);
    }
    public long getElementTimeOut(){
        return elementVisibilityTimeout;
    }


    /**
     * Short implicit wait, in seconds, used while intelligent play probes candidate locators. Each
     * absent candidate then costs about this long instead of the full implicit wait;
     * setDriverMaxTimeOut restores the long wait afterwards.
     */
    private Long miniWaitTimeOut= 3L;

    public void setDriverMinimumTimeOut(String miniWaitTimeOut) {

        this.miniWaitTimeOut=Long.parseLong(miniWaitTimeOut);
    }

    public void setDriverMaxTimeOut(){

        driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
    }

    public void setDriverMiniTimeOut(){
        driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
    }

    /**
     * The browser setup writes this into localStorage under blockDomains. The value is placed
     * inside a single-quoted JavaScript string, so it must not itself contain a single quote or a
     * backslash.
     */
    private String blockDomains="";

    public void setBlockDomains(String blockDomains){

        this.blockDomains=blockDomains;

    }

    /**
     * Runs a script on the decorated driver and discards the result; failures are only logged.
     * executeJavaScript is the variant that checks the session first and returns a number.
     */
    public void useJavaScriptToExecuteCommand(String javaScriptCommand) {

        try {
            RBMLog.log(monitorID + " Executing the JavaScript  " + javaScriptCommand);

            JavascriptExecutor js = (JavascriptExecutor) driver;

            js.executeScript(javaScriptCommand);
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exceptionwhile Executing javacript  " + e.getMessage());

        }

    }

    /**
     * startIntelligentPlay sets this when it records a replacement locator. shutDown then rewrites
     * the script through RealBrowserUtil.updateRealBrowserScript using updateScriptPropsList.
     */
    private  boolean updateScriptFromIntelligentPlay = false;

    /**
     * Holds one Properties per replaced locator. Each carries stepId, failedAction,
     * failedIdentifierType, failedIdentifierValue and the new identifier type mapped to its value;
     * in update mode it also carries intelligentPlayCandidates.
     */
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();

    /**
     * When this is true together with isScreenShotDc, each element action skips its recorded
     * locator and goes straight to startIntelligentPlay, so that fresh candidates are gathered and
     * stored. shutDown also turns it on when a screenshot run found any replacement.
     */
    private boolean updateScriptInScreenShotDc = false;

    public void updateIntelligentPlayCandidates(String status) {
        updateScriptInScreenShotDc= Boolean.parseBoolean(status);
    }


    /**
     * Finished steps, in the order they ended. beginStep appends the previous step before starting
     * a new one, and shutDown or shutDownForceFully append the last step before posting the whole
     * list.
     */
    private ArrayList<TransactionStep> transactionSteps=new ArrayList<TransactionStep>();
    /**
     * This variable holds the current step object.
     */
    protected TransactionStep currentStep=null;
    /**
     * When false, the step methods return without doing anything.
     *
     * Once this is false, every public action returns at once, so no further step runs after a
     * shutdown.
     *
     * Denotes whether playback is in progress. The test play methods executed via RealBrowserDriver
     * act only in playback mode
     */
    protected boolean playOn=true;

    public void setPlayOn(boolean playOn){
        this.playOn=playOn;
    }
    public boolean getPlayOn(){
        return playOn;
    }

    /**
     * Set once the browser has been quit or the forced shutdown has finished. shutDown returns at
     * once when it is set, so repeated shutdown requests do not post results twice.
     */
    public boolean stopped=false;
    /**
     * Used by clearSelection and fireEvent. When scriptStatus marks the current action as needing
     * a retry, their finally block sets this and calls the method again, and the repeat reuses
     * that action instead of adding a new StepAction.
     */
    private boolean retryAction=false;

    /**
     * Intelligent play back
     *
     * When set, the first visible candidate is used without testing the remaining candidates.
     */
    private boolean isIntelligentPlay=false;


    /**
     * One-shot choice for assertConfirmation: false dismisses the next matching confirmation.
     * assertConfirmation resets it to true in its finally block, whatever the outcome.
     */
    private boolean acceptNextAlert = true;
    /**
     * One-shot text that assertPrompt types into the next matching prompt; assertPrompt clears it
     * in its finally block.
     */
    private String textForNextPrompt="";
    private String jsErrors=null;
    /**
     * Handle of the window the browser opened with, first captured in getWebDriver. Several window
     * and frame methods capture it again only if it is still empty, and the window-closing methods
     * switch back to it afterwards.
     */
    private String mainWindowHandle="";


   /**
    * Empty type whose instance serves only as the monitor for the think-time wait in beginStep.
    */
   class  rbmLock{

    }

   /**
    * Nothing in this class calls notify on this object, so the timed wait in beginStep normally
    * runs for its full remaining think time.
    */
   private rbmLock lockObject = new rbmLock();

   /**
    * Step id of the first failing content check in this run; later failures never replace it.
    * shutDown posts whether it is set as the status property, and only the step with this id
    * copies its texts into the posted strings.
    */
   private Long contentCheckFailedStep=null;


   /**
    * Page source captured at the first failing text assertion when storeHTML is on; it is posted
    * as htmlContent.
    */
   private String htmlContent="";
   /**
    * These hold the available and unavailable texts of the first failing content-check step.
    * assertText copies them from currentStep, and they are posted as accStr and uccStr.
    */
   private String availabilityString="";
   private String unAvailabilityString="";
   /**
    * In APM mode these collect the failing patterns joined by semicolons, e.g. "Welcome;Logout;",
    * with one entry for each string that broke a present or not-present check.
    */
   private String failedPresentString="";
   private String failedNotPresentString="";

   /**
    * Counterparts of the strings above for the element-scoped checks made by
    * assertTextOrElementByAttributes. They are posted under the same keys with an Identifier
    * suffix.
    */
   private String failedPresentStringIdentifier="";
   private String failedNotPresentStringIdentifier="";
   private String availabilityStringIdentifier="";
   private String unAvailabilityStringIdentifier="";

 /**
  * Locator of the last element-scoped assertion in "type=value" form, e.g. "id=price". Each such
  * assertion rebuilds it, and it is posted as identifierForAssertText.
  */
 private StringBuilder identifierForAssertText= new StringBuilder();

   /**
    * When true, Firefox accepts insecure certificates through its capability, and Chrome and Edge
    * get --ignore-certificate-errors. Edge also sets acceptInsecureCerts from this value in both
    * cases.
    */
   private boolean acceptUntrustedCertificates=true;


    public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {

        this.acceptUntrustedCertificates=Boolean.parseBoolean(acceptUntrustedCert);

    }


    /**
     * Returns a fresh instance on every call; instances share nothing here except the static
     * counters.
     */
    public static RealBrowserDriver getInstance(){
        return new RealBrowserDriver();
    }

    public void startProxy(int port){
        try {
            RBMLog.log(monitorID + "  Starting Proxy Server");
        } catch (Exception e) {
            RBMLog.logError(Util.getStackTrace(e));
        }
    }

    /**
     * Window size applied by initDriverObjects on every loadPage, after the window has been moved
     * to 0,0.
     */
    int xResolution=1600;
    int yResolution=900;

    public void setResolution(String x, String y) {

        xResolution = Integer.parseInt(x);
        yResolution = Integer.parseInt(y);
    }
    // Browser agent parameters
    String userAgent="";
    /**
     * The agent string arrives URL-encoded and is decoded as UTF-8, so "Mozilla%2F5.0+X" becomes
     * "Mozilla/5.0 X". An empty string keeps the previous value, and a decoding failure is logged
     * without changing it. It must be set before setBrowser, because the setup methods read it.
     */
    public void setUserAgent(String userAgent)
    {
        try{
            if(!userAgent.isEmpty()) {
                this.userAgent = URLDecoder.decode(userAgent, "UTF-8");
            }
        }catch (Exception e){
            RBMLog.log(monitorID + " Exception in setting User Agent ");
            RBMLog.logError(monitorID + " Exception - " + Util.getStackTrace(e));
        }

    }


    /**
     * Encrypted TOTP secret. setText decrypts it only when its text contains setOtpForTransaction,
     * and then asks RealBrowserUtil.getTotp for the current code.
     */
    private String secretKey = "";
    public void setSecretKey(String secretKey) {

        this.secretKey=secretKey;

    }



    /**
     * Creates the browser through getWebDriver and then starts the script timer. When no driver
     * could be built it returns before scheduling the timer, because getWebDriver has already
     * reported the failure. The authentication, user-agent, proxy, profile and block-domain
     * settings must all be set before this call.
     */
    public void setBrowser(String browser) {

        try {

            this.browserType=browser;

            webDriver=getWebDriver(browser,0);


            if(webDriver== null) {

                return;

            }


            stc=new ScriptTimeoutChecker(this);

            // new Timer() starts a non-daemon thread; the task below runs once, playTimeOut ms
            // from now.
            Timer t=new Timer();

            playStartTime =System.currentTimeMillis();

            // Test playback gets five more minutes: with a configured timeout of 600000 ms, it
            // runs until 900000 ms.
            if(isTestPlayBack){
                playTimeOut= Constants.getRbmScriptTimeout()+300000L;
            }else{
                playTimeOut= Constants.getRbmScriptTimeout();
            }

            t.schedule(stc, playTimeOut);
        } catch(Exception e)  {
            RBMLog.log(monitorID + "  Exception while setBrowser " + getExceptionMessage(e));
            // Only exceptions thrown in the block above reach this line. A null driver from
            // getWebDriver returns early instead, without a second report.
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);

        }
    }


    public String getBrowserType() {

        return this.browserType;
    }

    /**
     * Maps an exception to a short message for logs and reports. The order of the checks matters.
     * A TimeoutException about element visibility is matched before the page-load text check. Any
     * other TimeoutException reaches the generic element-presence message only after the
     * page-load, alert and NoSuchElement checks. Unknown exceptions return their own message,
     * which may be null, and every call also logs the full stack trace.
     */
    public String getExceptionMessage( Exception e) {

        String msg="";

        if(e instanceof InvalidSelectorException  ){

            msg="InvalidSelectorError";

        }else if(e instanceof NoSuchElementException){
            msg="Unable to locate element";
        }
        else if(e instanceof TimeoutException && e.getMessage() != null && (e.getMessage().indexOf("Element is not currently visible") !=-1 || e.getMessage().indexOf("waiting for visibility")!=-1)){

            // Example: a TimeoutException reading "waiting for visibility of element" gives
            // "Element not visible". One reading "Timed out waiting for page load" skips this
            // branch and matches the page-load text below.
            msg = "Element not visible";
        }
        else if(e instanceof NoSuchFrameException){
            msg="Unable to locate frame";
        }

        else if(e instanceof NullPointerException){
            msg="Null";
        }
        else if(e.getMessage() != null && e.getMessage().indexOf("Timed out waiting for page load") !=-1){

            msg="Page Loading timed out";
        }
        else if(e instanceof UnhandledAlertException){
            msg="Modal dialog present";
        }
        else if(e instanceof TimeoutException){
            msg="Timed out waiting for element presence";
        }
        else if(e instanceof NoAlertPresentException){
            msg="Alert not present";
        }
        else if(e instanceof StaleElementReferenceException){
            msg="Stale element reference";
        }
        else if(e instanceof NoSuchWindowException){
            msg="No such window";
        }
        else if(e.getMessage() != null && e.getMessage().indexOf("Element must be user-editable")!=-1){

            msg="Unable to setText on element";
        }
        else{

            msg=e.getMessage();
        }
        RBMLog.log(monitorID + " On Exception Stack trace: "+ e.getMessage());
        RBMLog.logError(monitorID + Util.getStackTrace(e));

        return msg;

    }

    private Boolean isIpV6 = Boolean.FALSE;

    public void setIpV6(String isSetIpV6) {
        isIpV6 = Boolean.parseBoolean(isSetIpV6);
    }



    /**
     * Set up FireFox based on the property
     */
    public WebDriver setupFirefox() {
        // Builds Firefox with the packed extension, profile preferences, an optional proxy and a
        // blank start page, then stores extension data and credentials in the browser.
        // Class-loading errors return null so that getWebDriver retries. Any other exception is
        // logged, and the method still returns whatever driver was already created, which can be a
        // running browser whose later setup steps did not finish.
        FirefoxDriver driver = null;

        FirefoxOptions options = new FirefoxOptions();

        try {
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.xpi");

            long startTime = System.currentTimeMillis();

            FirefoxProfile profile = new FirefoxProfile();
            // Only the profile constructor is timed here; adding the extension and setting the
            // preferences below are not included.
            rbmProfileCreationTime = System.currentTimeMillis() -startTime;

            profile.addExtension(authAddon);

            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

            File binaryPath = null;


            // The geckodriver path is set as a JVM-wide system property, so it also applies to any
            // other Firefox session created later in this process.
            if(isWindows) {
                ///Windows
                System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator + "drivers" + File.separator + "Firefox" + File.separator + "geckodriver.exe");
                binaryPath = new File(SERVER_DIR + "RealBrowser" + File.separator + "Mozilla_Firefox" + File.separator + "firefox.exe");
            } else {
                //Linux
                System.setProperty("webdriver.gecko.driver", SERVER_DIR + "RealBrowser" + File.separator + "drivers" + File.separator + "Firefox" + File.separator + "geckodriver");
                binaryPath = new File(SERVER_DIR + "RealBrowser" + File.separator + "firefox" + File.separator + "firefox"); //No i18n
            }

            FirefoxBinary firefoxBinary = new FirefoxBinary(binaryPath);
            options.setBinary(firefoxBinary);

            if (Constants.isFirefoxHeadlessMode()) {
                options.addArguments("--headless");
            }


            //Setup proxy
            String proxyType = System.getProperty("proxyType");

            // Proxy settings from system properties apply only when the JVM flag isAPM is true;
            // Boolean.getBoolean reads a system property, not a string. Otherwise, and for unknown
            // or incomplete types, Firefox auto-detects the proxy. The manual case uses the proxy
            // capability instead of profile preferences, and turns semicolons in noProxy into
            // commas, so "a.com;b.com" becomes "a.com,b.com".
            if (Boolean.getBoolean("isAPM")  && proxyType != null) {
                if("noProxy".equalsIgnoreCase(proxyType)){
                    profile.setPreference("network.proxy.type", Proxy.ProxyType.DIRECT.ordinal());
                }else if("systemProxy".equalsIgnoreCase(proxyType)){
                    profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
                }else if("pacProxy".equalsIgnoreCase(proxyType) && System.getProperty("pacUrl") != null && !"".equals(System.getProperty("pacUrl")) && System.getProperty("pacUrl").length() > 0){
                    profile.setPreference("network.proxy.type", Proxy.ProxyType.PAC.ordinal());
                    profile.setPreference("network.proxy.autoconfig_url", System.getProperty("pacUrl"));
                }else if("manualProxy".equalsIgnoreCase(proxyType) && System.getProperty("proxyHost") != null && System.getProperty("proxyPort") != null){
                    String PROXY = (System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort"));
                    org.openqa.selenium.Proxy proxy = new org.openqa.selenium.Proxy();
                    proxy.setHttpProxy(PROXY).setSslProxy(PROXY);
                    if (System.getProperty("proxyUser") != null) {
                    }
                    String noProxy = System.getProperty("noProxy");
                    if (noProxy != null && !"".equals(noProxy)) {
                        proxy.setNoProxy(noProxy.replaceAll(";", ","));
                    }
                    options.setCapability("proxy", proxy);
                }else{
                    profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
                }
            } else {
                profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
            }

            profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
            profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

            if (acceptUntrustedCertificates) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                options.setCapability("acceptInsecureCerts",true);
            } else {
                options.setCapability("acceptInsecureCerts",false);
            }

            // Any alert the script does not handle is dismissed, so an unexpected dialog does not
            // hold up later commands.
            options.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.DISMISS);

            profile.setPreference("security.OCSP.enabled", 0);

            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            profile.setPreference("network.http.connection-timeout", 30);

            profile.setPreference("xpinstall.signatures.required", false);

            profile.setPreference("browser.download.useDownloadDir", false);
            // folderList 2 tells Firefox to use browser.download.dir, which is pointed at
            // /dev/null here.
            profile.setPreference("browser.download.folderList",2);
            profile.setPreference("browser.download.dir", "/dev/null");

            if(userAgent != null & userAgent.length()>0) {
                profile.setPreference("general.useragent.override",userAgent);
            }

            // IPv6 lookups stay enabled only when setIpV6 received "true"; otherwise Firefox
            // resolves names over IPv4 only.
            if(isIpV6){
                profile.setPreference("network.dns.disableIPv6",false);
            }else{
                profile.setPreference("network.dns.disableIPv6",true);
            }

            RBMLog.log(monitorID+" check for geo location Enabled ==> "+ isGeoLocationEnabled);

            if(!isGeoLocationEnabled) {
                profile.setPreference("geo.enabled", false);
            }

            options.setProfile(profile);

            if (proxy != null) {
                options.setCapability("proxy", proxy);
            }

            long beforeFireFoxStartTime = System.currentTimeMillis();
            GeckoDriverService driverService = GeckoDriverService.createDefaultService();
            // GeckoDriverService.createDefaultService finds the driver through the
            // webdriver.gecko.driver property set above, so that property must be in place before
            // this line.
            driver = new FirefoxDriver(driverService, options);

            //setting firefox profile dir - this will be used later in execution to make sure that the same firefox instance is launched for study session and playback.
            try {
                // moz:profile is the profile folder the running Firefox uses. A failure while
                // reading it is logged and setup continues.
                Capabilities cap = driver.getCapabilities();
                String profileDir = cap.getCapability("moz:profile") != null ? cap.getCapability("moz:profile")+"" : ""; //No i18n
                RBMLog.log(monitorID+" "+"setupFirefox() :: Firefox profile dir - "+profileDir); //No i18n
                RealBrowserExecutorPool.getExecutorInstance(scriptId).setFirefoxProfileDir(profileDir);
            }
            catch (Exception ex) {
                RBMLog.log(monitorID+" "+"setupFirefox() :: Exception while getting firefox profile path :: Message :: "+ex.getMessage()); //No i18n
                RBMLog.logError(monitorID+" "+"Exception while getting firefox profile path - "+Util.getStackTrace(ex));
            }

            String blankPage = SERVER_DIR + "RealBrowser"
                    + File.separator +
                    "html" + File.separator
                    + "blank.html";

            File localFile = new File(blankPage);
            blankPage = localFile.getCanonicalPath();
            RBMLog.log(monitorID+"  "+"Setup Firefox Browser version 128 - "+"Success : Going to load " + blankPage);



            // The blank page gets only five seconds. initDriverObjects sets the configured
            // pageLoadTimeout at the first loadPage.
            driver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
            driver.get("file://"+blankPage);
            int extRetry = 0;

            RBMLog.log(monitorID+" "+"Going to get extension url");

            // isSettingExtUrlIsDone runs before the counter is checked, so it is called at most
            // four times, back to back with no pause. Setup goes on even if every attempt fails.
            while(!isSettingExtUrlIsDone(driver) && extRetry < 3){
                RBMLog.log(monitorID+" "+"Retrying for loading the extension ==>  "+ extRetry);
                extRetry++;
            }

            RBMLog.log(monitorID+" "+"Going to set values in local storage ");

            // localStorage belongs to whatever page is loaded now. That is the extension's
            // blank.html when the lookup above navigated there, and the local blank page
            // otherwise.
            if(blockDomains != null && !blockDomains.isEmpty()){
                String setBlockDomains =  "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor)driver).executeScript(setBlockDomains);
            }

            // Each domain's credentials go into IndexedDB on the current page, followed by a
            // one-second sleep. The database is opened again for every domain and records are
            // keyed by username. Two domains with the same user name therefore leave only the
            // later password, and the domain itself is not stored.
            if(!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();

                Iterator it = domainSet.iterator();

                while(it.hasNext()) {
                    String domain = (String)it.next();
                    String userPass = authDetails.get(domain);
                    String username = userPass.substring(0, userPass.indexOf(':'));
                    String password = userPass.substring( userPass.indexOf(':')+1);
                    RBMLog.log(monitorID+" "+"Setting username and password : " + domain);


                    createCredentialsDB(((JavascriptExecutor)driver));
                    Thread.sleep(1000);
                    storeCredential(((JavascriptExecutor)driver),username, password);
                    Thread.sleep(1000);
                }
            }
            long afterFireFoxStartTime = System.currentTimeMillis();

            // These static counters are shared by all instances, and the timing covers everything
            // from driver start through credential storage. Example: setups of 2000 and 5001 ms
            // give totalBrowserTime 7001 and, after integer division, avgBrowserTime 3500.
            noOfPlayBack++;
            totalBrowserTime+=(afterFireFoxStartTime - beforeFireFoxStartTime);
            avgBrowserTime = totalBrowserTime/noOfPlayBack;
            RBMLog.log(monitorID+" "+"average time taken by firefox  ==>  "+ avgBrowserTime+" no of play back so far ===> "+ noOfPlayBack +" time taken to open current firefox ===>"+(afterFireFoxStartTime - beforeFireFoxStartTime));
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
            // Class-loading failures are Errors, which the Exception catch below would not see.
            // They return null so that getWebDriver can retry.
            RBMLog.log(monitorID+"  "+"Setup Firefox Browser - "+"Failed - " + exceptionInInitializerError.getMessage());
            RBMLog.logError(Util.getStackTrace(exceptionInInitializerError));
            return null;
        } catch (NoClassDefFoundError noClassDefFoundError) {
            RBMLog.log(monitorID+"  "+"Setup Firefox Browser - "+"Failed - " + noClassDefFoundError.getMessage());
            RBMLog.logError(Util.getStackTrace(noClassDefFoundError));
            return null;
        }
        catch (Exception ex) {
            RBMLog.log(monitorID+"  "+"Setup Firefox Browser - "+"Failed - "+getExceptionMessage(ex));
            RBMLog.logError(Util.getStackTrace(ex));
        }

        return driver;
    }


    /**
     * Create IndexedDB db
     */

    private void createCredentialsDB(JavascriptExecutor jsExecutor){
        // Runs an asynchronous script: executeAsyncScript supplies a callback as the last argument
        // and blocks until the script calls it or the script timeout expires. Version 1 of the
        // credentials database is opened. The userCredentials store, keyed by username, is created
        // only in onupgradeneeded, which fires when the database does not yet exist. Any failure
        // is logged, not thrown.
        try {
            String script = "var callback = arguments[arguments.length - 1];" +
                    "if (!window.indexedDB) {" +
                    "  callback('IndexedDB not supported');" +
                    "  return;" +
                    "}" +
                    "var request = window.indexedDB.open('credentials', 1);" +
                    "request.onupgradeneeded = function(event) {" +
                    "  var db = event.target.result;" +
                    "  if (!db.objectStoreNames.contains('userCredentials')) {" +
                    "    var objectStore = db.createObjectStore('userCredentials', { keyPath: 'username' });" +
                    "    objectStore.createIndex('username', 'username', { unique: true });" +
                    "  }" +
                    "};" +
                    "request.onsuccess = function(event) {" +
                    "  callback('Database created successfully');" +
                    "};" +
                    "request.onerror = function(event) {" +
                    "  callback('Error creating database: ' + event.target.error);" +
                    "};";

            Object result = jsExecutor.executeAsyncScript(script);
            String resultStr = result != null ? result.toString() : "null";
            RBMLog.log(monitorID+" "+"IndexedDB creation result: " + resultStr);

        } catch (Exception ex) {
            RBMLog.logError(monitorID+" "+"Error creating credentials database: " + Util.getStackTrace(ex));
        }
    }


    /**
     * store username & password in IndexedDb
     */
    private void storeCredential(JavascriptExecutor jsExecutor,String username, String password) {
        try {
            // Base64 encode the credentials before embedding them in the script
            String encodedUsername = Base64.getEncoder().encodeToString(username.getBytes("UTF-8"));
            String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));

            // The Base64 forms built above keep quotes and backslashes in the values from breaking
            // the script literal; "bob", for example, becomes "Ym9i". The stored record therefore
            // holds the encoded forms, and whatever reads it must decode them.
            String script = "var callback = arguments[arguments.length - 1];" +
                    "if (!window.indexedDB) {" +
                    "  callback('IndexedDB not supported');" +
                    "  return;" +
                    "}" +
                    "var username = '" + encodedUsername + "';" +
                    "var password = '" + encodedPassword + "';" +
                    "var request = window.indexedDB.open('credentials', 1);" +
                    "request.onsuccess = function(event) {" +
                    "  var db = event.target.result;" +
                    "  var transaction = db.transaction(['userCredentials'], 'readwrite');" +
                    "  var objectStore = transaction.objectStore('userCredentials');" +
                    "  var credential = {" +
                    "    username: username," +
                    "    password: password" +
                    "  };" +
                    "  var addRequest = objectStore.put(credential);" +
                    "  addRequest.onsuccess = function() {" +
                    "    callback('Credential stored successfully');" +
                    "  };" +
                    "  addRequest.onerror = function(event) {" +
                    "    callback('Error storing credential: ' + event.target.error);" +
                    "  };" +
                    "};" +
                    "request.onerror = function(event) {" +
                    "  callback('Error opening database: ' + event.target.error);" +
                    "};";

            // Returns the callback's text, such as 'Credential stored successfully'. The put in
            // the script replaces any existing record with the same username, so a second call for
            // one user keeps the latest password.
            Object result = jsExecutor.executeAsyncScript(script);
            String resultStr = result != null ? result.toString() : "null";
            RBMLog.log(monitorID+" "+"Credential storage result: " + resultStr);

        } catch (Exception ex) {
            RBMLog.logError(monitorID+" "+"Error storing credentials: " + Util.getStackTrace(ex));
        }
    }

    /**
     * Builds a Selenium Proxy for Chrome and Edge from system properties. An unrecognised type, or
     * a manual or PAC type missing its required properties, still returns a Proxy with nothing set
     * rather than null; null comes back only when building throws. The manual case also sets an
     * FTP proxy, which the Firefox path does not.
     */
    private Proxy setupProxy(String proxyType){
         Proxy proxy = null;
        try {
            proxy = new Proxy();
            // No Proxy
            if ("noProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.DIRECT);
            }
            // Sys Proxy
            else if ("systemProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.SYSTEM);
            }
            // Auto-detect Proxy
            else if ("wpadProxy".equalsIgnoreCase(proxyType)) {
                proxy.setProxyType(Proxy.ProxyType.AUTODETECT);
            }
            // Manual Proxy
            else if ("manualProxy".equalsIgnoreCase(proxyType) && System.getProperty("proxyHost") != null && System.getProperty("proxyPort") != null) {
                String PROXY = (System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort"));
                proxy.setHttpProxy(PROXY).setFtpProxy(PROXY).setSslProxy(PROXY);
                if (System.getProperty("proxyUser") != null) {
                }
                String noProxy = System.getProperty("noProxy");
                if (noProxy != null && !"".equals(noProxy)) {
                    proxy.setNoProxy(noProxy.replaceAll(";", ","));
                }
            }
            //PAC Proxy
            else if("pacProxy".equalsIgnoreCase(proxyType) && System.getProperty("pacUrl") != null){
                proxy.setProxyType(Proxy.ProxyType.PAC);
                proxy.setProxyAutoconfigUrl(System.getProperty("pacUrl"));
            }

        }catch (Exception e){
            proxy =null;
            RBMLog.log(monitorID+"  "+"Failed to setup Proxy : " + getExceptionMessage(e));
        }
        return proxy;
    }
    /**
     * Set up chrome browser
     */
    public WebDriver setupChrome() {
        WebDriver webDriver = null;
        ChromeOptions options = new ChromeOptions();
        String dir = "";
        try{
            dir = new File(SERVER_DIR).getCanonicalPath();
        }catch (Exception ex){
            RBMLog.logError(monitorID+" "+"Error while fetching profile dir - "+Util.getStackTrace(ex));
        }
        // Per-run profile folder, such as <eum.home>/RealBrowser/Profiles/Chrome_12_1700000000000
        // for monitorID 12. It is empty when the agent folder could not be resolved.
        userProfileDir = (dir != "") ? dir +File.separator+"RealBrowser"+File.separator+"Profiles"+File.separator+"Chrome_"+monitorID+"_"+this.collectionTime: ""; //no I18N

        try {
            // Another JVM-wide system property: it decides which chromedriver binary every
            // ChromeDriver created afterwards in this process starts.
            System.setProperty("webdriver.chrome.driver", Constants.getChromeDriverPath());

            // Driver and performance logs are enabled at level ALL. verifyPageLoadStatus reads
            // Network.* events from the driver log to find the status code of the current page.
            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable("driver", Level.ALL);
            logPrefs.enable("performance", Level.ALL);

            options.setCapability("goog:loggingPrefs", logPrefs);

            options.addArguments("--disable-features=DisableLoadExtensionCommandLineSwitch");
            // The unpacked extension folder is loaded from the agent directory. Turning off the
            // DisableLoadExtensionCommandLineSwitch feature above lets this switch take effect.
            options.addArguments("--load-extension="+new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm_chrome").getCanonicalPath());

            options.setCapability(ChromeOptions.CAPABILITY,options);
            options.addArguments("--remote-allow-origins=*");


            // When enabled, the Chrome profile is created in its own folder under the agent folder
            if(Constants.createBrowserProfileUnderEUMAgentFolder && !("").equals(userProfileDir)){
                RBMLog.log(monitorID+" "+"setupChrome() :: Creating Chrome profile under - "+userProfileDir); //No i18n
                options.addArguments("user-data-dir="+userProfileDir);
            }

            if (Constants.isChromeEdgeHeadlessMode()) {
                options.addArguments("--headless=new");
            }
            // Chromium refuses to start as root without --no-sandbox; the rest keep it off the network.
            if ("root".equals(System.getProperty("user.name"))) {
                options.addArguments("--no-sandbox");
            }
            options.addArguments("--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");

            // The user agent is passed as a command-line switch, so it covers every tab of this
            // browser.
            if (userAgent != null & userAgent.length() > 0) {
                options.addArguments("--user-agent="+userAgent);
            }

            //Setup proxy
            String proxyType = System.getProperty("proxyType");
            if(proxyType != null){
                // setupProxy builds a Proxy once for the null check and again for the capability;
                // the second one is the Proxy that gets set.
                if(setupProxy(proxyType) != null){
                    options.setCapability("proxy",setupProxy(proxyType));
                }
            }

            if (acceptUntrustedCertificates) {
                options.addArguments("--ignore-certificate-errors");
            }

            HashMap<String, Object> chromePrefs = new HashMap<>();
            chromePrefs.put("download_restrictions", 3); // Block all downloads

            options.setExperimentalOption("prefs", chromePrefs);

            long beforeChromeStartTime = System.currentTimeMillis();
            // The timing for the average starts here. It covers browser launch, the blank page,
            // the extension lookup and credential storage.
            webDriver = new ChromeDriver(options);

            String blankPage = SERVER_DIR + "RealBrowser"
                    + File.separator +
                    "html" + File.separator
                    + "blank.html";

            File localFile = new File(blankPage);
            blankPage = localFile.getCanonicalPath();
            RBMLog.log(monitorID + " " + "Setup Chrome Browser - "+"Success : Going to load " + blankPage);

            // Unlike the fixed five seconds in the Firefox setup, the blank page here gets the
            // full configured page-load timeout.
            webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);

            // Loading web page in chrome
            webDriver.get("file://"+blankPage);

            int extRetry = 0;

            RBMLog.log(monitorID + " " + "Going to get extension url");

            // Same retry shape as in setupFirefox: at most four lookups, no pause between them,
            // and setup continues regardless.
            while(!isSettingExtUrlIsDone(webDriver) && extRetry < 3 ){
                RBMLog.log(monitorID + " " + "Retrying for loading the extension ==>  "+ extRetry);
                extRetry++;
            }

            RBMLog.log(monitorID + " " + "Going to set values in local storage ");

            if(blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains =  "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains);
            }

            // Credentials go to chrome.storage.session, which is reachable only when the current
            // page is the extension's own page. Every domain writes the same two keys, so with
            // several domains only the last one iterated keeps its values, and HashMap iteration
            // order is not defined.
            if(!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();

                Iterator it = domainSet.iterator();

                while(it.hasNext()) {
                    String domain = (String)it.next();
                    String userPass = authDetails.get(domain);
                    String username = userPass.substring(0, userPass.indexOf(":"));
                    String password = userPass.substring( userPass.indexOf(":")+1);
                    RBMLog.log(monitorID + " " + "Setting username and password : " + domain);

                    // Escape for a single-quoted JavaScript string literal
                    String escapedUsername = username.replace("\\", "\\\\").replace("'", "\\'");
                    String escapedPassword = password.replace("\\", "\\\\").replace("'", "\\'");
                    String setUserNamePassword = "if(typeof chrome !== 'undefined' && chrome.storage && chrome.storage.session) {" +
                            "  chrome.storage.session.set({" +
                            "    username: '" + escapedUsername + "'," +
                            "    password: '" + escapedPassword + "'" +
                            "  }, function() {});" +
                            "}";
                    ((JavascriptExecutor) webDriver).executeScript(setUserNamePassword);

                }
            }

            long afterChromeStartTime = System.currentTimeMillis();
            noOfPlayBack++;
            totalBrowserTime+=(afterChromeStartTime - beforeChromeStartTime);
            avgBrowserTime = totalBrowserTime/noOfPlayBack;

            RBMLog.log(monitorID + " Average time taken by Chrome  ==>  " + avgBrowserTime + " no of play back so far ===> " + noOfPlayBack + " time taken to open current Chrome ===>" + (afterChromeStartTime - beforeChromeStartTime));
        }catch (Exception ex){
            // The lower-cased message is matched, and only this version mismatch sets the update
            // flag; other failures are just logged. webDriver is null here when the constructor
            // itself failed.
            if(ex.getMessage() != null && ex.getMessage().toLowerCase().indexOf("this version of chromedriver only supports chrome version")!=-1){ //No I18N
                Util.setShowChromeUpdateMsg(true);
            }
            RBMLog.log(monitorID+"  "+"Setup Chrome Browser - "+"Failed - "+getExceptionMessage(ex));
            RBMLog.logError(Util.getStackTrace(ex));
        }
        return webDriver;
    }

    // IE is not supported; always returns null.
    @Deprecated
    public WebDriver setupIE(){
        return null;
    }


        /**
         * Builds Edge much like setupChrome, with these differences. It forces browserType to
         * MicrosoftEdge and allows only the rbm_chrome extension folder instead of loading it. It
         * also disables the application cache, dismisses unexpected prompts, uses the eager
         * page-load strategy and the ms:loggingPrefs key, and sets acceptInsecureCerts explicitly.
         * Class-loading errors return null; other exceptions return the driver built so far.
         */
        public WebDriver setupEdge() {
            WebDriver webDriver = null;
            EdgeOptions options = new EdgeOptions();
			String dir = "";
			try {
				dir = new File(SERVER_DIR).getCanonicalPath();
			} catch (Exception ex) {
				RBMLog.logError(monitorID+" Error while fetching profile dir - " + Util.getStackTrace(ex));
			}
			userProfileDir = dir != "" ? dir + File.separator + "RealBrowser" + File.separator + "Profiles"
					+ File.separator + "Edge_" + monitorID + "_" + collectionTime : "";
			try {
				browserType = "MicrosoftEdge";
                System.setProperty("webdriver.edge.driver", Constants.getEdgeDriverPath());
                RBMLog.log(monitorID + " Crossed loading Edge driver part");
                options.addArguments(
                        "--disable-extensions-except=" + new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm_chrome").getCanonicalPath());
                options.addArguments("--disable-application-cache");
                options.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.DISMISS);

                // With the eager strategy, navigation returns once the DOM is ready, before images
                // and other subresources finish loading. waitForPageLoad and verifyPageLoadStatus
                // do any further waiting.
                options.setCapability("pageLoadStrategy", "eager");

                options.addArguments("--remote-allow-origins=*");

                LoggingPreferences logPrefs = new LoggingPreferences();
               logPrefs.enable("driver", Level.ALL);
               logPrefs.enable("performance", Level.ALL);
               options.setCapability("ms:loggingPrefs",logPrefs);

                if (Constants.createBrowserProfileUnderEUMAgentFolder && !"".equals(userProfileDir)) {
                    RBMLog.log(monitorID+" setupEdge() :: Creating Edge profile under - " + userProfileDir );
                    options.addArguments("user-data-dir=" + userProfileDir);
                }
                if (Constants.isChromeEdgeHeadlessMode()) {
					options.addArguments("--headless=new");
				}
			 
			 if(userAgent!=null & userAgent.length() > 0)
				options.addArguments("--user-agent=" + userAgent);
            if (acceptUntrustedCertificates) {
                options.addArguments("--ignore-certificate-errors");
            }
            String proxyType = System.getProperty("proxyType");
            if (proxyType != null && setupProxy(proxyType) != null) {
                options.setCapability("proxy", setupProxy(proxyType));
            }
            options.setCapability("acceptInsecureCerts", acceptUntrustedCertificates);

			HashMap<String, Object> edgePrefs = new HashMap<String, Object>();
            edgePrefs.put("download_restrictions", 3);
            options.setExperimentalOption("prefs", edgePrefs);
           
				long beforeEdgeStartTime = System.currentTimeMillis();
                webDriver = new EdgeDriver(options);
                String blankPage = SERVER_DIR + "RealBrowser" + File.separator + "html" + File.separator + "blank.html";
                File localFile = new File(blankPage);
                blankPage = localFile.getCanonicalPath();
                RBMLog.log(monitorID+" Setup EDGE Browser - Success : Going to load "+ blankPage);
                webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);
                webDriver.get("file://" + blankPage);
                RBMLog.log(monitorID+" Going to get extension url");
                int extRetry = 0;
                while (!isSettingExtUrlIsDone(webDriver) && extRetry < 3) {
                    RBMLog.log(monitorID+" Retrying for loading the extension ==>  " + extRetry);
                    extRetry++;
                   
                }
                RBMLog.log(monitorID+" Going to set values in local storage ");
			
				if (blockDomains != null && !blockDomains.isEmpty()) {
					String setBlockDomains = "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
					((JavascriptExecutor) webDriver).executeScript(setBlockDomains);
				}
					// As in setupChrome, every domain overwrites the same session keys. Here
					// backslashes and single quotes are escaped in place in username and password
					// before they are inserted into the script.
					if (!authDetails.isEmpty()) {
				    Set domainSet = authDetails.keySet();
					Iterator it = domainSet.iterator();
					while (it.hasNext()) {
					String domain = (String) it.next();
					String userPass = authDetails.get(domain);
					String username = userPass.substring(0, userPass.indexOf(":"));
					String password = userPass.substring(userPass.indexOf(":") + 1);
					// escape for use inside a single-quoted JavaScript string
					username = username.replace("\\", "\\\\").replace("'", "\\'");
					password = password.replace("\\", "\\\\").replace("'", "\\'");
					RBMLog.log(monitorID+" Setting username and password : " + domain);
					String setUserNamePassword = "if(typeof chrome !== 'undefined' && chrome.storage && chrome.storage.session) {  chrome.storage.session.set({    username: '" + username + "',    password: '" + password + "'  }, function() {});}";
					((JavascriptExecutor) webDriver).executeScript(setUserNamePassword);
					}
				}
			
                long afterEdgeStartTime = System.currentTimeMillis();
			   	noOfPlayBack++;
				// The sum is cast back to int because the counter is a static int while the time
				// difference is a long.
				totalBrowserTime = (int) (totalBrowserTime + (afterEdgeStartTime - beforeEdgeStartTime));
				avgBrowserTime = totalBrowserTime / noOfPlayBack;
				RBMLog.log(monitorID+" average time taken by Edge  ==>  " + avgBrowserTime + " no of play back so far ===> " + noOfPlayBack + " time taken to open current Edge ===>" + (afterEdgeStartTime - beforeEdgeStartTime));

			} catch (ExceptionInInitializerError exceptionInInitializerError) {
				RBMLog.log(monitorID+"  Setup Edge Browser - Failed - " + exceptionInInitializerError.getMessage());
                    RBMLog.logError(Util.getStackTrace(exceptionInInitializerError));
                    return null;
                } catch (NoClassDefFoundError noClassDefFoundError) {
                    RBMLog.log(monitorID+"  Setup Edge Browser - Failed - " + noClassDefFoundError.getMessage());
                    RBMLog.logError(Util.getStackTrace(noClassDefFoundError));
                    return null;
                } catch (Exception ex) {
					// Two wordings of the version-mismatch message are recognised, and either one
					// sets the Edge update flag.
					if (ex.getMessage() != null && (ex.getMessage().toLowerCase().indexOf("this version of msedgedriver only supports msedge version") != -1 || ex.getMessage().toLowerCase().indexOf("this version of microsoft edge webdriver only supports microsoft edge version") != -1)) {
						Util.setShowEdgeUpdateMsg(true);
					}
					RBMLog.log(monitorID+"  Setup Edge Browser - Failed - " + getExceptionMessage(ex));
					RBMLog.logError(monitorID+ " Exception in Setup Edge Browser - Error - " + Util.getStackTrace(ex));
                }
            return webDriver;
        }

       /**
        * Decrypts the given password with Encrypter and keeps it as "user:password" under the
        * domain; a second call for the same domain replaces the first. It must run before
        * setBrowser, whose setup methods read authDetails.
        */
       public void setAuthDetails(String domain, String userName, String password) {

                Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
				password = encrypter.decrypt(password);
                authDetails.put(domain, userName + ":" + password);

        }

        /**
         * Switches to the main window handle, first capturing the current handle if none was
         * recorded. getWebDriver normally records it already.
         */
        public void selectMainWindows() {
            RBMLog.log(monitorID+" going to select main window");
            if (this.mainWindowHandle.equals("")) {
                this.mainWindowHandle = this.driver.getWindowHandle();
            }
            this.driver.switchTo().window(this.mainWindowHandle);
		}

		/**
		 * The comparison is strictly greater-than: with playStartTime 1000 and playTimeOut 600000,
		 * this turns true from 601001 onward. Before setBrowser both fields are 0, so it returns
		 * true for any current time.
		 */
		public boolean isScriptTimedout() {
			long currentTime = System.currentTimeMillis();
	
			if ((currentTime - playStartTime) > playTimeOut) {
				return true;
			}
			return false;
		}

         /**
          * Ends the run without closing the browser and without taking screenshots or network
          * metrics. It cancels the timer if that is still pending, ends and stores the current
          * step, and posts the results through the five-argument postResults. Every exception is
          * swallowed, and the finally block always stops playback, so any later action or shutDown
          * does nothing.
          */
         public void shutDownForceFully(){
            
            try {
                
                RBMLog.log(monitorID+"  Shut Down triggered forcefully");
                        try {
                            // scheduledExecutionTime is the time the task was set to run. Once
                            // that time has passed, as when the task itself calls this method, the
                            // cancel is skipped.
                            if( stc != null && stc.scheduledExecutionTime() > System.currentTimeMillis()){
                                boolean status = stc.cancel();
                                RBMLog.log(monitorID+" ScriptTimeOut check cancel status "+status);
                            }
                        }catch(Exception e){
                            RBMLog.logError(Util.getStackTrace(e));
                        }
        
                // With no step begun there is nothing to post, but playback is still stopped in
                // the finally block.
                if (currentStep != null) {

                        currentStep.setBrowserVal(avgBrowserTime,noOfPlayBack);
                        currentStep.setInstanceCreationError(driverInstanceErrorCount);
                        currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                        currentStep.end();
                        transactionSteps.add(currentStep);
                        
                        Properties contentCheckProps = new Properties();
                        // status is a Boolean that is true when some step in this run failed a
                        // content check.
                        contentCheckProps.put("status",(contentCheckFailedStep != null));
                        contentCheckProps.put("htmlContent",htmlContent);
                        contentCheckProps.put("accStr",availabilityString);
                        contentCheckProps.put("uccStr",unAvailabilityString);
                        contentCheckProps.put("failedPresentStr", failedPresentString);
                        contentCheckProps.put("failedNotPresentStr",failedNotPresentString);

                        contentCheckProps.put("accStrIdentifier",availabilityStringIdentifier);
                        contentCheckProps.put("uccStrIdentifier",unAvailabilityStringIdentifier);
                        contentCheckProps.put("failedPresentStrIdentifier", failedPresentStringIdentifier);
                        contentCheckProps.put("failedNotPresentStrIdentifier",failedNotPresentStringIdentifier);
                        contentCheckProps.put("identifierForAssertText",identifierForAssertText.toString());

                        // Results go to the executor for this scriptId with the extra flags false
                        // and true, unlike the four-argument call that shutDown makes.
                        RealBrowserExecutor executorInstance = RealBrowserExecutorPool.getExecutorInstance(scriptId);
                        executorInstance.postResults(this.transactionSteps,contentCheckProps,jsErrors,false,true);
						
                }
            } catch (Exception ignore) {
            } finally {
                stopped = true;
                playOn = false;
           }
        }

        /**
         * Ends playback normally. The sequence is an optional last page-load wait, a timer cancel,
         * a screenshot and page source of the last step, network metrics, the end of the step, an
         * optional script rewrite from intelligent play, and the posting of all steps and
         * content-check data. The browser is quit last. A second call after the browser was quit
         * returns at once.
         */
        public void shutDown() {
		
			if(!playOn){

            }
            if(stopped){
                return;
			}
            // Runs one last waitForPageLoad only when the current step's page was not seen as
            // loaded and the step has not already failed with a page-load timeout. The flag is
            // cleared first, so this happens at most once per instance.
            if(!pageLoadState && currentStep != null && !(currentStep.getErrorCode() ==  Constants.REALBROWSER_TIMED_OUT_PAGE_LOAD) && isWaitForPageToLoadRetry){
                isWaitForPageToLoadRetry = false;
                waitForPageLoad("");
            }
            RBMLog.log(monitorID+"  Shut Down triggered");


                        try {
                            if( stc != null && stc.scheduledExecutionTime() > System.currentTimeMillis()){
                                boolean status = stc.cancel();
                                RBMLog.log(monitorID+" ScriptTimeOut check cancel status "+status);
                            }
                        }catch(Exception e){
                            RBMLog.logError(Util.getStackTrace(e));
                        }

            try {
                // playOn is cleared before anything else below, so any action reached from here or
                // from scriptStatus afterwards returns at once.
                playOn = false;
                String destFileName;
				if (currentStep != null) {
					
                        // Same capture as in beginStep, here for the final step. The page source
                        // is read through the decorated driver and the screenshot through the raw
                        // driver; both files are named after the step id, locId and
                        // collectionTime.
                        if (isScreenShotDc) {
                            try {

								String pageSource=driver.getPageSource();
                                File scrFile = ((TakesScreenshot) webDriver)
                                        .getScreenshotAs(OutputType.FILE);
                                File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId  +"_"+collectionTime + ".png");
                                FileHandler.copy(scrFile, destFile);
                                FileHandler.delete(scrFile);

                                currentStep.setScreenShotPresence(true);
                                RBMLog.log(monitorID+"  Screen shot saved in " + destFile.getAbsolutePath());
                                
                                currentStep.setStepURL(driver.getCurrentUrl());
                                
                                // FileWriter needs the HTMLContent folder to exist. If the write
                                // fails, the failure is logged and the screenshot already taken
                                // still counts.
                                destFileName =HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId  +"_"+collectionTime + ".html";
                                FileWriter fileWriter = null;
                                try {
                                    fileWriter = new FileWriter(destFileName);
                                    fileWriter.write(pageSource);
                                } catch (Exception e) {
                                    RBMLog.logError(Util.getStackTrace(e));  
                                }finally{
                                    if(fileWriter!= null){
                                        try
                                        {
                                            fileWriter.close();
                                        }catch(Exception e){
                                            RBMLog.logError(Util.getStackTrace(e));
                                        }
                                    }  
                                }
                                RBMLog.log(monitorID+"  HTML file saved in " + destFileName);
                            }catch(WebDriverException e){
                                RBMLog.log(monitorID+" Specialized exception "+e);
                                RBMLog.logError(Util.getStackTrace(e));
                            }  catch (Exception e) {
                                RBMLog.logError(Util.getStackTrace(e));
                            }
                        }
                        // In test play, an unavailable final step gets an extra screenshot in the
                        // tp folder. It uses the same file name as the shot taken at this step's
                        // beginStep, so the later shot takes its place.
                        if (isTestPlayBack && !(currentStep.getAvailability())) {
							saveScreenShot();
                        }
						
                        currentStep.setBrowserVal(avgBrowserTime,noOfPlayBack);
						currentStep.setInstanceCreationError(driverInstanceErrorCount);
                        currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                        try{
                            getNetworkPerformance();
                        }catch(Exception e){
                            RBMLog.log(monitorID+"  handling the exception while getting the Network Status ");
                        }
                        currentStep.end();
                    
                        this.transactionSteps.add(currentStep);
                        try{
                            RBMLog.log(monitorID+"  captureJSErros=====>" + captureJSErros );
                        }catch(Exception e){
                            RBMLog.log(monitorID+"  Exception occured while capturing JSErrors =====>"+e);
                            RBMLog.logError(Util.getStackTrace(e));
                        }
                        RBMLog.log(monitorID+"  Transaction steps for this execution is " + transactionSteps);

                        // Runs only when some locator was replaced; in a screenshot run it also
                        // turns on the flag passed as the last postResults argument.
                        if(updateScriptFromIntelligentPlay){
                            if(isScreenShotDc){
                                updateScriptInScreenShotDc=true;
                            }
                            RealBrowserUtil.updateRealBrowserScript(monitorID,scriptFileName,updateScriptPropsList,isScreenShotDc);
                        }

                        Properties contentCheckProps = new Properties();
                        contentCheckProps.put("status",(contentCheckFailedStep != null));
                        contentCheckProps.put("htmlContent",htmlContent);
                        contentCheckProps.put("accStr",availabilityString);
                        contentCheckProps.put("uccStr",unAvailabilityString);
                        contentCheckProps.put("failedPresentStr", failedPresentString);
                        contentCheckProps.put("failedNotPresentStr",failedNotPresentString);

                        contentCheckProps.put("accStrIdentifier",availabilityStringIdentifier);
                        contentCheckProps.put("uccStrIdentifier",unAvailabilityStringIdentifier);
                        contentCheckProps.put("failedPresentStrIdentifier", failedPresentStringIdentifier);
                        contentCheckProps.put("failedNotPresentStrIdentifier",failedNotPresentStringIdentifier);
                        contentCheckProps.put("identifierForAssertText",identifierForAssertText.toString());
								
						// The last argument is true only in a screenshot run with
						// updateScriptInScreenShotDc set.
						RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(this.transactionSteps,contentCheckProps,
                                jsErrors, isScreenShotDc && updateScriptInScreenShotDc);
                      
                } 
            } catch (Exception e) {
                RBMLog.logError(Util.getStackTrace(e));
            }finally{
                try{
					RBMLog.log(monitorID + "  Closing the browser after playback. ");
                    // The browser is quit in the finally block, so it closes even when posting
                    // failed; stopped is set only after quit returns.
                    driver.quit();
                    stopped = true;
                }catch(Exception ignore){
                    RBMLog.log(monitorID+" Exception while closing the browser");
                }  
            }

        }

        /**
         * Deletes leftover WebDriver profile folders in java.io.tmpdir whose names match the
         * wildcards, e.g. anonymous123webdriver-profile. A folder that contains a file named lock
         * is left alone. Deletion failures are logged and the loop moves on to the next folder.
         */
        public void cleanUpProfileFolder() {

			List<String> profileDirs = new ArrayList<String>();
            profileDirs.add("anonymous*webdriver-profile");
            profileDirs.add("userprofile*copy");
            profileDirs.add("seleniumSslSupport*");
            profileDirs.add("unzip*stream");

            RBMLog.log("profile Dirs for deletion is "+profileDirs);
			File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            RBMLog.log(" Temp Folder is "+tmpDir);
            FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
            File[] files = tmpDir.listFiles(profileDirsFilter);
            for (File profileDir : files) {
                try {
                    if(!(new File(profileDir + File.separator + "lock").exists())) {
                        RBMLog.log("Cleaning up tmp profile directory: " + profileDir.getAbsolutePath());
                        FileUtils.deleteDirectory(profileDir);
                    }
                } catch (IOException e) {
                    RBMLog.log("Failed to delete tmp profile directory: " + profileDir.getAbsolutePath());
                }
            }
        }

        /**
         * close calls this when closing a window fails. It wraps shutDown so that no exception
         * escapes to the caller.
         */
        public void emergencyShutDown(){
            RBMLog.log(monitorID+"  emergencyShutDown called.........");
            try{
                shutDown();
            }catch(Exception e){
                RBMLog.logError(Util.getStackTrace(e));
            }
        }

        /**
         * currentStep must already exist, so an action reached before the first beginStep throws
         * here. Registering the action with scriptStatus is what lets intelligent play and the
         * retry paths fetch it again through getCurrentAction.
         */
        public void addToStep(StepAction details) {
            currentStep.addAction(details);
            scriptStatus.setCurrentAction(details);
        }

        public void removeFromStep(StepAction details) {
            currentStep.removeAction(details);
        }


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
		// Ends the previous step, if any, and starts a new one. It first enforces the think time:
		// the gap since beginThinkTime stamped the previous step's first action must reach
		// thinkTime. Example: with thinkTime 10000, a stamp at t=5000 and this call at t=12000,
		// diff is 7000, so it waits 3000 ms. With no stamp (thinkStartTime -1) the diff is huge
		// and it does not wait.
		if (!playOn) {
			return;
		}
		setLastActionTime();
		long curTime = System.currentTimeMillis();
		long diff = curTime - this.thinkStartTime;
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

		// Reset so that the first action of the new step stamps a fresh think-time start, and so
		// that the new step's page is not yet marked as loaded.
		this.thinkStartTime = -1;
		this.pageLoadState = false;
		// For the first step the previous URL is the step's own captured URL; for later steps it
		// is the captured URL of the step being closed.
		String prevStepURL = capturedURL;
		if (currentStep != null) {
			// The screenshot and page source belong to the step being closed, so they are taken
			// before that step ends and carry its step id.
			if (isScreenShotDc) {
				try {
					String pageSource = driver.getPageSource();
					File scrFile = ((TakesScreenshot) this.webDriver).getScreenshotAs(OutputType.FILE);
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
			try {
				getNetworkPerformance();
			} catch (Exception e) {
				RBMLog.log(monitorID + "  handling the exception while getting the Network Status ");
			}
			// A step is ended and added to transactionSteps only when the next step begins.
			currentStep.end();
			transactionSteps.add(currentStep);
		}

		// Long.parseLong runs outside any try, so a non-numeric stepId throws to the caller and no
		// new step is started.
		currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		this.scriptStatus.setCurrentStep(currentStep);
		RBMLog.log(monitorID + "  new step started " + stepId);
		// Test play saves a screenshot of the page as the step starts; saveScreenShot names it
		// after the new step's id.
		if (isTestPlayBack) {
			saveScreenShot();
		}

	}

	/**
	 * loadPage sets this to "load_page" and several element actions set it to "otpl"; nothing in
	 * this class reads it.
	 */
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
		// Loads a URL as a step action. Every call first rebuilds the decorated driver, window
		// size, timeouts and Actions through initDriverObjects. Only http and https URLs are
		// loaded; any other URL is still recorded as a load_page action and then reported to
		// scriptStatus as an invalid protocol. beginThinkTime runs before navigating, so the page
		// load counts toward the think time.
		if (!playOn) {
			return;
		}
		try {
			setLastActionTime();
			initDriverObjects(url);
			StepAction action = new StepAction("load_page", url);
			addToStep(action);
			if (url.startsWith("http://") || url.startsWith("https://")) {
				RBMLog.log(monitorID + " Going to load page " + url);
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
		// Returns -1 when the call fails, when the session is closed and when the result is not a
		// whole number. A script returning 1700000000000 gives that value, while one returning 3.5
		// or "abc" gives -1 because Long.parseLong rejects it.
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
		// Reads window.performance.timing from the current document and derives three durations.
		// Example: navigationStart 1000 and loadEventEnd 3500 give a page load time of 2500;
		// requestStart 1200 and responseStart 1350 give a network latency of 150;
		// domainLookupStart 1010 and domainLookupEnd 1040 give a DNS latency of 30. Only the two
		// latencies are stored on the step, and only when both are non-negative. APM mode also
		// gathers resource timings and extension size data; failures are logged, never thrown.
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
			// executeScript returns the timing object as a Map of its properties.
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
			// If the timing object was null, all six values stay -1, so the differences are 0 and
			// the step gets 0 for both latencies. A page that is still loading has loadEventEnd 0,
			// which makes the logged load time negative.
			pglt = (int) (loadEventEnd - navigationStart);
			ntl = (int) (responseStart - requestStart);
			dnsLatency = (int) (domainLookupEnd - domainLookupStart);
			RBMLog.log(monitorID + " page load time " + pglt + "network latency " + ntl + " dns latency "
					+ dnsLatency);
			if (ntl >= 0 && dnsLatency >= 0) {
				currentStep.setNetworkPerFormance(ntl, dnsLatency);
			}
			if (Boolean.getBoolean("isAPM")) {
				Object href = js.executeScript("return window.location.href");
				ArrayList resourceList = new ArrayList();
				try {
					// The whole resource list is fetched at once first. If the returned object
					// cannot be cast to ArrayList, the entries are fetched one script call at a
					// time, by index.
					Object res_data = js.executeScript("return window.performance.getEntriesByType(\"resource\")");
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

				// The custom event asks the extension for metrics, and its answer is polled from
				// localStorage pageInfo below. A null result counts as not ready yet, so the wait
				// keeps polling until networkMetricsTimeout seconds pass.
				getDataFromExtension();
				Object size_data = null;
				WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(this.networkMetricsTimeout));
				try {
					size_data = wait.until(new ExpectedCondition<Object>() {
						@Override
						public Object apply(WebDriver webdriver) {
							Object size_data = js.executeScript("return localStorage.getItem(\"pageInfo\");");
							if (size_data != null) {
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
					// "{}" makes Gson return an empty map, so sizeMap stays null and the metrics
					// are stored without sizes.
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
		// Dispatches EventToGetNetworkMetrics on the document through the raw driver. The
		// extension's reply is read back from localStorage by getNetworkPerformance, not here.
		try {
			String dispatchCustomEvent = "document.dispatchEvent(new CustomEvent('EventToGetNetworkMetrics', {}))";
			((JavascriptExecutor) this.webDriver).executeScript(dispatchCustomEvent);
			RBMLog.log(monitorID + "  Custom Event called for getting network metrics");
		} catch (Exception e) {
			RBMLog.logError(monitorID + " Exception while calling CustomEvent " + Util.getStackTrace(e));
		}
	}

	/**
	 * Returns true only when the extension has written extension_url into this page's localStorage
	 * and navigating to that URL plus blank.html succeeded. A missing key makes executeScript
	 * return null, toString then throws, and the method returns false. The backslash keystroke is
	 * sent to the current page before the key is read.
	 */
	public boolean isSettingExtUrlIsDone(WebDriver webDriver) {
		try {
			Actions act = new Actions(webDriver);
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

	/**
	 * Keys.valueOf takes an enum name such as "TAB" or "ENTER"; any other name throws and is only
	 * logged. The named key is queued twice, then ESCAPE, and perform sends them. A second perform
	 * sends Keys.NULL, which releases any held modifier keys.
	 */
	public void sendActionKeys(String key) {
		try {
			Actions action = new Actions(this.driver);
			action.sendKeys(new CharSequence[] { Keys.valueOf(key) })
					.sendKeys(new CharSequence[] { Keys.valueOf(key) });
			action.sendKeys(new CharSequence[] { Keys.ESCAPE }).perform();
			action.sendKeys(new CharSequence[] { Keys.NULL }).perform();
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}

	public void resetFirefoxExtData() {
		try {
			JavascriptExecutor js = (JavascriptExecutor) driver;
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
		// Turns the outcome of the last navigation into a failure report. For Chrome and Edge it
		// scans the driver log: requestWillBeSent entries map each URL to its first requestId,
		// responseReceived entries map a requestId to its status, and loadingFailed entries map a
		// requestId to its errorText. The current URL is then looked up exactly, and a URL never
		// seen keeps status 200. Other browsers poll document.readyState instead, and only a
		// mapped failure is passed to scriptStatus.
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
				HashMap<String, Object> responseMap = new HashMap();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> failedMap = new HashMap();
				try {
					// Each log message carries its JSON after the first '{', which is why every
					// branch cuts the text at that index before parsing.
					for (LogEntry entry : driver.manage().logs().get("driver")) {
						if (entry.getMessage().contains("Network.requestWillBeSent") && !entry.getMessage().contains("Network.requestWillBeSentExtraInfo")) {

							JSONObject requestNode = new JSONObject(entry.getMessage().toString()
									.substring(entry.getMessage().toString().indexOf("{")));
							JSONObject requestHeaderNode = new JSONObject(
									requestNode.get("request").toString());
							String url = requestHeaderNode.optString("url");
							// data: and chrome: URLs are skipped, so inline resources and browser
							// pages never decide the page's status.
							if (!url.isEmpty() && (!url.startsWith("data") && !url.startsWith("chrome:"))) {
								String requestId = requestNode.optString("requestId");
								// The first request per URL wins; responseMap keeps the last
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
										responseMap.put(requestID, statusCode);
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
				int respCode = 200;
				String currentUrl = webDriver.getCurrentUrl();
				RBMLog.log(monitorID + " Current url is " + currentUrl + " request Map is "
						+ requestMap);
				if (requestMap.containsKey(currentUrl)) {
					String requestID = requestMap.get(currentUrl).toString();
					if (responseMap.containsKey(requestID)) {
						RBMLog.log(monitorID + " yes response code is there and response code is "
								+ responseMap.get(requestID));
						respCode = Integer.parseInt(responseMap.get(requestID).toString());
					} else if (failedMap.containsKey(requestID)) {
						RBMLog.log(" yes failed map contains  and errorText is "
								+ failedMap.get(requestID));
						pageStatus = failedMap.get(requestID).toString();
					}
				}
				String domain = "";
				// The host is extracted only for http and https pages, and it is used only in the
				// connection messages.
				if (!currentUrl.equals("") && currentUrl.indexOf("http") != -1) {
					URL u = new URL(currentUrl);
					domain = u.getHost();
				}
				RBMLog.log(" final response code is " + respCode + " failedMap is "
						+ failedMap);
				// Specific codes are checked first, then connection errors, then any other code
				// above 400. So 403 or 502 becomes "Unreachable host <domain>", while codes below
				// 400 pass.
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
				// Polls readyState every 500 ms, for at most 61 reads over about 30 seconds.
				// complete and interactive pass, and loading passes only if waitForPageLoad
				// already marked the page loaded; anything else is reported as a page-load
				// timeout.
				Object data = null;
				int count = 0;
				do {
					JavascriptExecutor js = (JavascriptExecutor) driver;
					data = js.executeScript("return document.readyState;");
					if ("complete".equalsIgnoreCase((String) data) || count >= 60) {
						break;
					}
					count++;
					Thread.sleep(500);
				} while (!"complete".equalsIgnoreCase((String) data));
				if ("complete".equalsIgnoreCase((String) data) || "interactive".equalsIgnoreCase((String) data)
						|| (("loading".equalsIgnoreCase((String) data)) && this.pageLoadState)) {
					pageStatus = "ok";
				} else {
					pageStatus = "error";
					pageEx = new Exception("timed out waiting for page load");
				}
			}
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

	/**
	 * Wraps the raw webDriver in an EventFiringDecorator with scriptStatus as the listener and
	 * stores the result in driver. Each call decorates the raw driver again, so wrappers do not
	 * stack across loadPage calls. It then positions and sizes the window and sets the implicit
	 * and page-load timeouts; a failure is logged and the previous driver stays in use.
	 */
	@SuppressWarnings("deprecation")
	private void initDriverObjects(String url) {
		try {
			EventFiringDecorator<WebDriver> decorator = new EventFiringDecorator<WebDriver>(this.scriptStatus);
			RBMLog.log(monitorID + " implicitWaitTimeOut is " + this.implicitWaitTimeOut + " | url=" + url);
			driver = decorator.decorate(this.webDriver);
			RBMLog.log(monitorID + " Going to set the Browser Resolution - " + xResolution + " x "
					+ yResolution);
			RBMLog.log(monitorID + " useCustomUserAgent - " + Constants.useCustomUserAgent
					+ " :: User Agent - " + userAgent);
			// The window is moved to the top-left corner before resizing, so the requested size is
			// not limited by where the window happened to open.
			driver.manage().window().setPosition(new Point(0, 0));
			driver.manage().window().setSize(new Dimension(xResolution, yResolution));
			RBMLog.log(monitorID + " Browser Resolution used in browser - "
					+ driver.manage().window().getSize());
			RBMLog.log(monitorID + " User Agent in Browser : "
					+ ((JavascriptExecutor) webDriver).executeScript("return navigator.userAgent;"));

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
		// Closes the current window; if that throws, the whole run is shut down.
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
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
		// timeOut is in milliseconds: "2000" sleeps two seconds, and the recorded action lasts
		// that long. A non-numeric value is logged, and the action is left without an end.
		if (!playOn) {
			return;
		}
		try {
			RBMLog.log(monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			Thread.sleep(Integer.parseInt(timeOut));
			stepAction.end();
			RBMLog.log(monitorID + " pause - " + timeOut + " : Success");
		} catch (Exception e) {
			RBMLog.logError(Util.getStackTrace(e));
		}
	}


	/**
	 * Only switches to the current alert. No StepAction is recorded, and a missing alert is
	 * reported to scriptStatus.
	 */
	public void selectPopUp(String popUpId) {
		if (!playOn) {
			return;
		}
		try {
			driver.switchTo().alert();

		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while selectPopup of " + popUpId + " is - "
					+ getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	/**
	 * Waits up to pageLoadTimeout seconds for document.readyState to be complete. When jQuery is
	 * on the page at the start, it also waits for jQuery.active to reach 0. On timeout it accepts
	 * a document still marked loading if loadEventEnd is already positive; otherwise the error
	 * goes to scriptStatus.
	 */
	public void waitForPageLoad(String time) {
		if (!playOn) {
			return;
		}
		try {

			RBMLog.log(monitorID + " Started Waiting for the page to load completely Timeout : " + pageLoadTimeout);
			
			pageLoadState = false;
			// A closed session skips the wait and leaves pageLoadState false.
			if (isSessionActive()) {
				
				JavascriptExecutor js = (JavascriptExecutor) driver;
				
				boolean isJquery = false;
				
				try {
					// !!window.jQuery yields a strict boolean, so the cast gets a boolean whether
					// or not jQuery exists.
					isJquery =  (boolean) js.executeScript("return !!window.jQuery");
				} catch (Exception ex) {
					RBMLog.log(monitorID + " Exception while checking jQuery : "+"Exception - "+ ex.getMessage());
					RBMLog.logError(monitorID + " Exception while checking jQuery : "+Util.getStackTrace(ex));
				}
				
				// The script timeout is set ten seconds above the page-load wait, e.g. 70 s for a
				// 60 s wait, and it stays in force for later scripts too.
				driver.manage().timeouts().setScriptTimeout(pageLoadTimeout+10, TimeUnit.SECONDS);
				WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(pageLoadTimeout));
				
				final boolean finalIsJquery = isJquery;
				final boolean pageLoadStatus = wait.until(new ExpectedCondition<Boolean>() {
					@Override
					public Boolean apply(WebDriver driver) {
						// The jQuery check is decided once, before waiting; a page that loads
						// jQuery later is judged by readyState alone.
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
				
				// The handler catches Throwable, so both errors and the wait's TimeoutException
				// end up here. A page still marked loading whose load event has already ended is
				// treated as loaded.
				if((boolean) js.executeScript("return  document.readyState == 'loading';")) {
					
					RBMLog.log(monitorID + " waitForPageLoad() :: Page is still in loading state Checking window.performance.timing.loadEventEnd");
					long loadEventEnd = executeJavaScript("return window.performance.timing.loadEventEnd;");
					RBMLog.log(monitorID + " waitForPageLoad() :: loadEventEnd = "+loadEventEnd);
					if(loadEventEnd > 0) {
						pageLoadState = true;
					}
				}
				
			}catch (Exception e) {
				RBMLog.log(monitorID + " Exception while checking loadEventEnd Exception - "+e.getMessage());
				RBMLog.logError(monitorID + " Exception while checking loadEventEnd : "+Util.getStackTrace(e));
			}
			
			if(pageLoadState == false) {
				RBMLog.log(monitorID + " waitForPageLoad timeout " + pageLoadTimeout + " : Failed");
				RBMLog.logError(monitorID + " Exception in waitForPageLoad : " + Util.getStackTrace(error));
				scriptStatus.onException(error, driver);
			}
		}
	}

	/**
	 * On success the driver is left inside that frame, because frameToBeAvailableAndSwitchToIt
	 * switches as it succeeds. A timeout is only logged, and no StepAction is recorded.
	 */
	public void waitForFrameLoad(String frameAddress, String timeout) {
		if (!playOn) {
			return;
		}
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(Long.parseLong(timeout)));
			wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(frameAddress));
			RBMLog.log(monitorID + " waitForFrameLoad timeout  = " + timeout + " : Success");
		} catch (Exception e) {
			RBMLog.log(monitorID + " waitForFrameLoad timeout " + timeout + " : Failed");
		}
	}

	/**
	 * Compares the page title for exact, case-sensitive equality. On a mismatch it records the
	 * step URL and the expected and found titles, marks the step unavailable with the
	 * title-assertion code, and shuts playback down.
	 */
	public void assertTitle(String title) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = new StepAction("Assert Title", title);
			addToStep(stepAction);
			stepAction.start();
			String currentTitle = driver.getTitle();
			
			if (!currentTitle.equals(title)) {
				stepAction.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String,String> errorVariables = new HashMap<>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", title);
				errorVariables.put("title_found", currentTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, Constants.REALBROWSER_TITLE_ASSERTION_FAILED);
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

	/**
	 * Checks only that the element exists. Passing an empty text with elementCheck "true" makes
	 * assertTextOrElementByAttributes skip the text match.
	 */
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

	/**
	 * Waits up to elementVisibilityTimeout for the element. Unless this is a pure element check,
	 * it then matches textToMatch as a case-insensitive regex against the element's text: presence
	 * true needs a match and false needs none. A missing element stops playback through a
	 * NoSuchElementException, or with continueOnFailure flags an identifier error and returns. A
	 * failed text check with continueOnFailure sets status 2 and carries on; otherwise it sets
	 * status 0, marks the step unavailable and shuts down.
	 */
	public void assertTextOrElementByAttributes(String textToMatch, String identifier, String identifierValue,
			String elementCheck,boolean presence, boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			// This is an element check only when one was requested and no text was given; a
			// non-empty text always means a text check.
			boolean isElementCheck = (Boolean.parseBoolean(elementCheck) && textToMatch.isEmpty())?true:false;
			RBMLog.log(monitorID + " Is Element Check = "+ isElementCheck);
			StepAction stepAction =  !isElementCheck ? new StepAction("Assert text from element",identifier,identifierValue,textToMatch) :
																		new StepAction("Assert Element",identifier,identifierValue);
			addToStep(stepAction);
			stepAction.start();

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
				
			// The outcome of this wait is kept only in isElementVisible, and the text is read
			// either way. getText gives an empty string for a hidden element.
			waitForElementVisibility(by);
			
			if(!isElementCheck) {
				String textFromTheElement = "";
				textFromTheElement = driver.findElement(by).getText();
				RBMLog.log(monitorID + " Text from the element is " + textFromTheElement);
				// textToMatch is a regex: "Total: \d+" finds "Total: 42", and characters such as (
				// or $ keep their regex meaning. An invalid pattern throws, and the outer catch
				// only logs it.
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
					currentStep.setAvailability(false, Constants.REALBROWSER_TEXT_ASSERTION_FAILED);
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

	/**
	 * Records the first failing step id and, for text expected to be present, the failing text and
	 * identifier on currentStep. Only while the current step is that first failing step are its
	 * identifier texts copied into the fields posted at shutdown.
	 */
	private void updateAssertTextOrElementByAttributesErrors(boolean isContentCheckSuccess,String textToMatch,boolean presence) {
		if (!presence && !isContentCheckSuccess) {
			currentStep.setUnAvailableTextIdentifierStatus(isContentCheckSuccess, textToMatch, identifierForAssertText.toString());
		}
		RBMLog.log(monitorID + " get UnAvailable text status " + currentStep.getAvailableTextIdentifierStatus());
		if (!isContentCheckSuccess) {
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

	/**
	 * Checks the page text against the patterns in text, first in the top document and then in
	 * each frame. Outside APM mode, one pattern found anywhere settles the check; in APM mode each
	 * pattern is judged on its own and the failing ones are collected. The result is inverted for
	 * not-present checks and recorded on the step. A failure then either continues with status 2
	 * or stops playback with status 0.
	 */
	public void assertText(String text, boolean presence, boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			StepAction stepAction = presence ? new StepAction("Assert text present", text)
					: new StepAction("Assert text not present", text);
			addToStep(stepAction);
			stepAction.start();

			// Example: Order "thank you" yields the patterns Order and thank you, and each is
			// matched case-insensitively as a regex.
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
					// Boolean.getBoolean("isAPM") reads the JVM system property, so APM mode is
					// fixed for the whole process rather than set per script.
					if(!Boolean.getBoolean("isAPM")) {
						status = true;
						break;
					} else {
						stringStatus = true;
						status = true;
						if(!presence) {
							stepStatus =  false;
							failedNotPresentString = failedNotPresentString + string + ";";
							RBMLog.log(monitorID + " failed not present string value : " + failedNotPresentString);
						}
					}
				} else {
					
					// Frames are listed once per call under the shorter frameTimeOut implicit
					// wait, which stays set afterwards.
					if (!checkFrameList) {
						setDriverTimeoutForFrame(frameTimeOut);
						iframes = driver.findElements(By.xpath("//iframe"));
						iframes.addAll(driver.findElements(By.xpath("//frame")));
						checkFrameList = Boolean.TRUE;
					}

					if (!status  ||(Boolean.getBoolean("isAPM") && !stringStatus)) {
						RBMLog.log(monitorID + " iframes present :  " + iframes);
						for (WebElement webElement : iframes) {
							// Each frame is entered only to read its source. Switching back to
							// defaultContent leaves the driver on the top document, even if the
							// script had selected a frame before this assertion. Frames nested
							// inside these frames are not searched.
							driver.switchTo().frame(webElement);
							String iframeContent = driver.getPageSource();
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

			// Non-APM example: the not-present text "error" on a page containing "Error 500"
			// matches, so status true flips to false and the check fails.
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
				if (contentCheckFailedStep == null) {
					// On the first failure of the run, the page source is saved. For presence
					// checks it is also searched again for the last pattern tried, and a match in
					// this fresh copy turns the check into a success.
					if (storeHTML) {
						htmlContent = driver.getPageSource();
						if (presence) {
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
					// The step id is recorded only while no earlier step has failed a content
					// check.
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
			
			// The assertion time is added before the outcome is applied, so a failing assertion
			// still reports how long it took.
			if (!status || (Boolean.getBoolean("isAPM") && !stepStatus)) {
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
					currentStep.setAvailability(false, Constants.REALBROWSER_TEXT_ASSERTION_FAILED);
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
		acceptNextAlert = Boolean.parseBoolean(status);
	}
	
	/**
	 * Handles a confirmation only when its trimmed text equals query, and then acceptNextAlert
	 * decides between accept and dismiss. A different text leaves the dialog open and reports
	 * nothing; a missing dialog is reported to scriptStatus.
	 */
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
		// As in assertConfirmation, an alert whose text does not match leaves the dialog open
		// without reporting a failure.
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
	 * Reads and accepts the current alert and returns its text, or "" when there is no alert; that
	 * case is only logged.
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
		// The prompt text must match message after trimming; then textForNextPrompt is typed and
		// the prompt is accepted. The finally block clears the text even when no prompt was
		// present.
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
			textForNextPrompt = "";
		}
	}

	/**
	 * Only the first action after beginStep stamps the time. Later actions in the same step keep
	 * that stamp, so the think time counts from the first action.
	 */
	public void beginThinkTime() {
		if(thinkStartTime == -1) {
			thinkStartTime =System.currentTimeMillis();
		}
	}


    /**
     * Supports id, name, css, linktext, partiallinktext and xpath. Any other type, such as "link"
     * or "title", gives null, and so does stopped playback. The element methods then fail when
     * that null reaches a wait or a findElement.
     */
    public By getIdentifier(String identifier, String value) {

        if (!this.playOn)
            return null;
        try {
            By by = null;
            if (identifier.equals("id"))
                by = By.id(value);
            else if (identifier.equals("name"))
                by = By.name(value);
            else if (identifier.equals("css"))
                by = By.cssSelector(value);
            else if (identifier.equals("linktext"))
                by = By.linkText(value);
            else if (identifier.equals("partiallinktext"))
                by = By.partialLinkText(value);
            else if (identifier.equals("xpath"))
                by = By.xpath(value);
            return by;
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while getIdentifier " + identifier + "=" + value
                    + " is  :::::: " + this.getExceptionMessage(e));
            return null;

        }
    }

    /**
     * Builds a type=value string for logging, e.g. ("linktext", "Home") gives "link=Home"; unknown
     * types return the locator unchanged. In this class the result appears only in log lines.
     */
    public String getLocator(String locatorType, String locator) {
        try {
            if (locatorType.equals("id"))
                locator = "id=" + locator;
            else if (locatorType.equals("name"))
                locator = "name=" + locator;
            else if (locatorType.equals("linktext"))
                locator = "link=" + locator;
            else if (locatorType.equals("css"))
                locator = "css=" + locator;
            else if (locatorType.equals("xpath"))
                locator = "xpath=" + locator;
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while getLocator " + locatorType + "=" + locator
                    + " is  :::::: " + this.getExceptionMessage(e));
        }
        return locator;
    }
    /**
     * Alternates a red background and the original one three times with 20 ms pauses, about 120 ms
     * in all, and ends on the original colour.
     */
    public static void flash(WebElement element, WebDriver driver) {

        JavascriptExecutor js = ((JavascriptExecutor) driver);
        String bgcolor = element.getCssValue("backgroundColor");
        for (int i = 0; i < 3; i++) {
            changeColor("rgb(200,0,0)", element, js);
            changeColor(bgcolor, element, js);
        }
    }

    public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
        js.executeScript("arguments[0].style.backgroundColor = '" + color + "'", element);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Recovers a failed element action using the candidates stored on the current StepAction. It
     * lowers the implicit wait, takes the first visible candidate from findValidCandidate, and
     * queues a script rewrite when the locator differs or update mode is on. It then replays the
     * action with the chosen locator; because isIntelligentPlay is true during the replay, the
     * action method reuses the current StepAction. The finally block clears the flag and restores
     * the long implicit wait.
     */
    public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
        RBMLog.log(this.monitorID +" Intelligent play took over for action \"" + action
                + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \""
                + failedIdentifierValue + "\"");
        this.setDriverMiniTimeOut();
        Long intelligentPlayStartTime = System.currentTimeMillis();
        this.isIntelligentPlay = true;
        String identifier=failedIdentifierType;
        String value=failedIdentifierValue;
        try {
            JSONObject availableCandidates;
            StepAction currentAction = this.scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);
            // getString throws when a key is missing, so the candidates must carry all of id,
            // name, css, xpath and link, even if some are empty. The exception is reported to
            // scriptStatus.
            availableCandidates = currentAction.getIntelligentPlayCandidates();
            if(availableCandidates != null ) {
                Properties validCandidates = this.findValidCandidate(action,
                        availableCandidates.getString(
                                "id"),
                        availableCandidates.getString(
                                "name"),
                        availableCandidates.getString(
                                "css"),
                        availableCandidates.getString(
                                "xpath"),
                        availableCandidates.getString(
                                "link"));
                if (validCandidates != null && validCandidates.get("webelement")!=null) {
                     identifier = validCandidates.getProperty("identifier");
                     value = validCandidates.getProperty("value");
                    RBMLog.log(this.monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);
                    Properties updateScriptProps = new Properties();
                    updateScriptProps.put("stepId", this.currentStep.getStepId().toString());
                    updateScriptProps.put("failedAction", action);
                    updateScriptProps.put("failedIdentifierType", failedIdentifierType);
                    updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
                    updateScriptProps.put(identifier, value);
                    // In update mode, the fresh locators come from the element as the page now
                    // shows it. They are validated again with update mode on, so every visible one
                    // is kept; if none validates, the recorded candidates are stored instead.
                    if (isScreenShotDc && updateScriptInScreenShotDc) {
                        HashMap scriptIdentifiedCandidates = this.getFirefoxElementProperties(identifier, value);
                        String newId =(scriptIdentifiedCandidates.get("id") != null ? ((String)scriptIdentifiedCandidates.get("id"))
                                .replaceAll("\n", "") : "");
                        String newName = (scriptIdentifiedCandidates.get(
                                "name") != null ? ((String)scriptIdentifiedCandidates.get("name")).replaceAll("\n",
                                "") : "");
                        String newLinkText = (scriptIdentifiedCandidates.get(
                                "linktext") != null ? ((String)scriptIdentifiedCandidates.get("linktext")).replaceAll("\n",
                                "") : "");
                        String newCSS =(scriptIdentifiedCandidates.get("css") != null ? ((String)scriptIdentifiedCandidates.get("css"))
                                .replaceAll("\n", "") : "");
                        String newXpath = (scriptIdentifiedCandidates.get(
                                "xpath") != null ? ((String)scriptIdentifiedCandidates.get("xpath")).replaceAll("\n",
                                "") : "");
                        Properties validCandidateProps = this.findValidCandidate(action, newId,
                                newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);
                        if (validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null
                                && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) {
                            String validScriptCandidates = (String)validCandidateProps.get("intelligentPlayCandidates");
                            updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
                        } else {
                             newId = availableCandidates.getString("id");
                             newName = availableCandidates.getString("name");
                             newLinkText = availableCandidates.getString("link");
                             newCSS = availableCandidates.getString("css");
                             newXpath = availableCandidates.getString("xpath");
                            String intelligentPlayCandidates = this.getFormattedIntelliPlayCandidates(newId, newName,
                                    newCSS, newXpath, newLinkText, null, null);
                            updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
                        }
                    }
                    // A replacement is queued when update mode is on or when the chosen locator
                    // differs from the failed one; an unchanged locator needs no rewrite.
                    if ((isScreenShotDc && updateScriptInScreenShotDc) || !(identifier.equals(failedIdentifierType))
                            || !(value.equals(failedIdentifierValue))) {
                        updateScriptPropsList.add(updateScriptProps);
                        updateScriptFromIntelligentPlay = true;
                    } else if (identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
                        RBMLog.log(this.monitorID +
                                " Intelligent play : failed Candidates and new candidates are same. No updation required.");
                    }
                }
            }
            String displayName = currentAction.getDisplayName();
            this.currentStep.addIntelligentPlayTime(System.currentTimeMillis() - intelligentPlayStartTime);
            // When no candidate was visible, identifier and value keep the failed locator, so the
            // action is replayed as recorded. Action names other than these plain ones replay
            // nothing. A select_item value is split at the first '=', so "text=Blue=Dark" gives
            // type text and value Blue=Dark.
            if (action.equals("click_element"))
                this.clickElement(identifier, value, displayName, "");
            else if (action.equals("double_click"))
                this.doubleClickElement(identifier, value, displayName, "");
            else if (action.equals("mouseOver"))
                this.mouseOver(identifier, value, displayName, "");
            else if (action.equals("showContextMenu"))
                this.showContextMenu(identifier, value, displayName, "");
            else if (action.equals("checkElement"))
                this.checkElement(identifier, value, displayName, "");
            else if (action.equals("uncheckElement"))
                this.uncheckElement(identifier, value, displayName, "");
            else if (action.equals("focus"))
                this.focus(identifier, value, displayName, "");
            else if (action.equals("set_text"))
                this.setText(identifier, value, currentAction.getValue(),
                        displayName, "");
            else if (action.equals("set_password"))
                this.setPassword(identifier, value, currentAction.getValue(),
                        displayName, "");
            else if (action.equals("select_item"))
                this.selectItem(identifier, value, currentAction.getValue().split("=", 2)[0],
                        currentAction.getValue().split("=", 2)[1], displayName, "");
            else if (action.equals("typeKeys"))
                this.typeKeys(identifier, value, currentAction.getValue(), displayName, "");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified in intelligent play - " + e.getMessage());
            RBMLog.logError(this.monitorID + Util.getStackTrace(e));
            this.scriptStatus.onException(e, this.driver);
        } finally {
            this.isIntelligentPlay = false;
            this.setDriverMaxTimeOut();
        }
    }

    /**
     * Waits a fixed five seconds for the element to become invisible or absent. A timeout is only
     * logged, so the step does not fail.
     */
    public void waitForElementToDisappear(String identifier, String value) {
        By by =null;
        try {
            RBMLog.log(this.monitorID +" WaitForElementToDisappear of " + identifier + "=" + value);
            if(!this.playOn){
                RBMLog.log(this.monitorID+" not in play mode");
                return;
            }
            this.beginThinkTime();
            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            this.addToStep(action);
            action.setBy(by);
            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(5));
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while waitForElementToDisappear of " + String.valueOf(by) + " " + identifier
                    + "=" + value + " is  :::::: " + e.getMessage());
        }
    }
    /**
     * Records a click action (unless it is replaying for intelligent play), then waits for the
     * element's presence and visibility. A JavaScript click is used when clickViaJs is set, or
     * when the element is not visible and the action is not a retry. Otherwise the element must
     * become clickable and gets a native click. If presence fails, waitForElementPresence has
     * already reported a NoSuchElementException and no click happens.
     */
    public void clickElement(String identifier, String value, String displayName,
            String intelligentPlayCandidates) {
        if(!this.playOn)
            return;
        this.setLastActionTime();
        this.beginThinkTime();
        StepAction action = null;
        By by=null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "click_element_test_play"
                        : "click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                // In screenshot update mode every click goes through intelligent play so that
                // fresh locators are collected, and the recorded locator is not tried first.
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                if(clickViaJs||(!isElementVisible&&!action.isRetryRequired()))
                {
                    JavascriptExecutor executor = (JavascriptExecutor) driver;
                    executor.executeScript("arguments[0].click();", element);
                    RBMLog.log(this.monitorID +" proceeding click with JavaScript - " + identifier + " - " + value+ " : Success "+" clickViaJs "+clickViaJs+" isElement Visible "+isElementVisible);
                    clickViaJs = false;
                    isElementVisible = true;
                }
                else
                {
                    waitForElementToBeClickable(by);
                    element.click();
                    RBMLog.log(this.monitorID +" clickElement - " + identifier + " - " + value+ " : Success");
                }
            }
            this.setPreviousAction("otpl");

        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while clickElement of " + String.valueOf(by) + " " + identifier + "="
                    + value + " is  :::::: " + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }

    }

    /**
     * The type attribute is used as a case-insensitive pattern against "file", so an input of type
     * FILE is treated as a file input; elements with no type attribute are not.
     */
    public boolean checkFileType(WebElement element){

        String elementType = element.getAttribute("type");
        if(elementType==null)return false;
        Pattern pattern = Pattern.compile(elementType, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher("file");
        if (matcher.find())
            return true;
        return false;
    }

    public void setOtpAndSubmit(String otpInputIdentifier,String submitButtonIdentifier){

        if(!this.playOn)
            return;
        try {
            String[] firstIdentifier = otpInputIdentifier.split("=", 2);
            String[] secondIdentifier = submitButtonIdentifier.split("=", 2);
            boolean elementPresence = false;
            if (firstIdentifier.length == 2 && secondIdentifier.length == 2) {
                By by = this.getIdentifier(firstIdentifier[0], firstIdentifier[1]);
                if (this.waitForElementPresence(by)) {
                    for (int i = 0; i < 2; i++) {
                        {
                            this.setText(firstIdentifier[0], firstIdentifier[1], "setOtpForTransaction", "", "");
                            this.clickElement(secondIdentifier[0], secondIdentifier[1], "", "");
                            if (!this.playOn)
                                return;
                            // After clickElement the current action is the click, so
                            // previousElement is the submit element's locator.
                            StepAction action = this.scriptStatus.getCurrentAction();
                            By previousElement = action.getBy();
                            try {
                                elementPresence = true;
                                try {
                                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
                                    wait.until(ExpectedConditions.presenceOfElementLocated(previousElement));
                                } catch (Exception e) {
                                    /* The last element is gone, so the otp was accepted */
                                    elementPresence = false;
                                }
                            } catch (Exception e) {
                                RBMLog.log(this.monitorID +" Exception while getting the presence of last action in setting the otp " + e.getMessage());
                             }
                            if (!elementPresence) {
                                RBMLog.log(this.monitorID +" Last performed element " + previousElement
                                        + "is not present on the page, means otp authentication successful, so not going to retry ");
                                return;
                            } else {
                                RBMLog.log(this.monitorID +" Going to retry otp as last performed element " + previousElement
                                        + "is present on the page");
                            }
                        }
                    }
                } else {
                    RBMLog.log(this.monitorID +" Element for the otp is not present, so need to proceed to next action ");
                    return;
                }
            }
        }catch (Exception e) {
            RBMLog.log(this.monitorID +"exception in setOTPAndClick "+ Util.getStackTrace(e));
            return;
        }
    }
    /**
     * Records a set_text action, then clears the field, selects all, types the text and presses
     * TAB. In APM mode the text first goes through RealBrowserUtil.checkFunction. A text
     * containing setOtpForTransaction is replaced by a TOTP code generated from the decrypted
     * secretKey, and a code of "000000" is reported as a generation error. File inputs are left
     * untouched.
     */
    public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)return;

        this.beginThinkTime();
        if(Boolean.getBoolean("isAPM")) {
            RBMLog.log(this.monitorID +" setText - " + identifier + " - " + text);
            text = RealBrowserUtil.checkFunction(text);
            RBMLog.log(this.monitorID +" setText - " + identifier + " - " + text+ " : Success");
        }
        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "set_text_test_play" : "set_text";
                action = new StepAction(actionName, identifier, value, text);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                if(!checkFileType(element)) {
                    if (text.contains("setOtpForTransaction")) {
                        Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
                        text= RealBrowserUtil.getTotp(this.monitorID, encrypter.decrypt(this.secretKey));
                        RBMLog.log(this.monitorID +" setOtpForTransaction :: Length otp for the transaction is " + text.length());
                        if ("000000".equals(text)) {
                            this.scriptStatus.onException(new Exception("Error while generating TOTP"), this.driver);
                            return;
                        }

                    }
                    element.clear();
                    // Ctrl+A selects whatever text clear left behind, so the typed text replaces
                    // it rather than being appended.
                    element.sendKeys(Keys.chord(new CharSequence[] { Keys.CONTROL, "a" }));
                    element.sendKeys(new CharSequence[] { text });
                    // TAB moves focus out of the field, so its blur handler, and after an edit its
                    // change handler, fire before the next step.
                    element.sendKeys(new CharSequence[]{Keys.TAB});
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : Success");
                }else {
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : its file type so cant enter the value");
                }
            }
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while setText of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }

    }

    /**
     * Works like setText, except that the recorded password is decrypted with Encrypter just
     * before typing. The default path waits for visibility, clears, selects all, types and tabs
     * out. With isSetPasswordByTypeKeys set, it only selects all and types, then resets that
     * switch.
     */
    public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)
            return;

        this.beginThinkTime();
        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "set_password_test_play"
                        : "set_password";
                action = new StepAction(actionName, identifier, value, password);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                if(!this.isSetPasswordByTypeKeys)
                {
                    element = this.driver.findElement(by);
                    waitForElementVisibility(by);
                    element.clear();
                    element.sendKeys(Keys.chord(new CharSequence[] { Keys.CONTROL, "a" }));
                    element.sendKeys(new CharSequence[] { encrypter.decrypt(password) });
                    element.sendKeys(new CharSequence[]{Keys.TAB});
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : Success");
                }
                else
                {
                    element = this.driver.findElement(by);
                    element.sendKeys(Keys.CONTROL, "a");
                    element.sendKeys(encrypter.decrypt(password));
                    RBMLog.log(this.monitorID +" using typeKeys for password field ");
                    this.isSetPasswordByTypeKeys = false;
                }
            }
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while setPassword of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * type picks the Select method: index (zero-based, so "2" is the third option), value or text.
     * Any other type selects nothing and raises no error. A non-select element makes the Select
     * constructor throw, and that failure is reported.
     */
    public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)
            return;
        this.beginThinkTime();

        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "select_item_test_play"
                        : "select_item";
                action = new StepAction(actionName, identifier, value, type + "=" + typeVal);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                if (type.equals("index")) {
                    int index = Integer.parseInt(typeVal);
                    Select select = new Select(element);
                    select.selectByIndex(index);
                } else if (type.equals("value")) {
                    Select select = new Select(element);
                    select.selectByValue(typeVal);
                } else if (type.equals("text")) {
                    Select select = new Select(element);
                    select.selectByVisibleText(typeVal);
                }
            }
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
    }

    /**
     * Deselects all options of a multi-select. On a single select, deselectAll throws and the
     * failure is reported. The finally block repeats the call, reusing the current action, for as
     * long as scriptStatus reports that it needs a retry.
     */
    public void clearSelection(String identifier, String value, String displayName)
    {
        if(!this.playOn)
            return;

        this.beginThinkTime();

        StepAction action = null;
        try {
            if(!this.retryAction) {
                action = new StepAction("clear_selection", identifier, value);
                action.setDisplayName(displayName);
                this.addToStep(action);
            }
            else
            {
                this.retryAction=false;
                action = this.scriptStatus.getCurrentAction();
            }
            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                Select select = new Select(element);
                select.deselectAll();
            }

        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
        finally
        {
            if(this.scriptStatus.getCurrentAction().isRetryRequired())
            {
                this.retryAction=true;
                clearSelection(identifier,value,displayName);
            }
        }
    }



	/**
	 * The native path waits for clickability, scrolls the element to the viewport centre and
	 * double-clicks through Actions. The JavaScript path is used when clickViaJs is set, or when
	 * the element is hidden and this is not a retry. It dispatches one bubbling dblclick event,
	 * without the two click events a real double-click fires first.
	 */
	public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
		if(playOn == false)
			return;
		setLastActionTime();
		beginThinkTime();
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "doubleClick_element_test_play" : "double_click";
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
					executor.executeScript("if(arguments[0]){var evt = new MouseEvent('dblclick', {bubbles: true, cancelable: true, view: window}); arguments[0].dispatchEvent(evt);}", element);
				 	RBMLog.log(monitorID + " proceeding doubleClick with JavaScript - " + identifier + " - " + value + " : Success  clickViaJs "+clickViaJs +" isElement Visible "+isElementVisible); 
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
	 * Moves the pointer over the element through Actions. Failures are only logged and not passed
	 * to scriptStatus, so a failed hover does not fail the step.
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
	 * Right-clicks the element through Actions. The context-menu action is recorded first, and
	 * failures go to scriptStatus.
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

	/**
	 * Clicks the checkbox only when it is not already selected, so an already checked box stays
	 * checked. The element is found directly, under the implicit wait only. Outside intelligent
	 * play, clickElement records its own click action, so a check appears as two actions.
	 */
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
			// getLocator's type=value form is only logged; the By is built from the raw locator.
			RBMLog.log(monitorID + " locator " + getLocator(locatorType, locator));
	    		stepAction.setBy(getIdentifier(locatorType, locator));
			WebElement checkbox = driver.findElement(getIdentifier(locatorType, locator));  
			if(checkbox.isSelected() == false)
		    		clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " checkElement locatorType  = "+locator + " : Success");	
		} catch (Exception e) {							
			RBMLog.log(monitorID + " Exception notified while checkElement of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	/**
	 * Mirror of checkElement: it clicks only when the box is currently selected, and it also
	 * records two actions outside intelligent play.
	 */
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
			RBMLog.log(monitorID + " locator " + getLocator(locatorType, locator));
	    		stepAction.setBy(getIdentifier(locatorType, locator));	
			WebElement checkbox = driver.findElement(getIdentifier(locatorType, locator));  
			if(checkbox.isSelected())
		    		clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " uncheckElement locatorType  = "+locator+ " : Success");		
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while unCheckElement of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	/**
	 * Focus is done by clicking the element. It therefore records a focus action followed by
	 * clickElement's own action, and it fires the page's click handlers.
	 */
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
			RBMLog.log(monitorID + " locator " + getLocator(locatorType, locator));
	    		stepAction.setBy(getIdentifier(locatorType, locator));	
			clickElement(locatorType, locator, displayName, intelligentPlayCandidates);
			RBMLog.log(monitorID+ " focus locatorType  = "+locator+ " : Success");				
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while focus of "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);			
		} 
	}

	/**
	 * Dispatches a plain DOM Event with the given name, e.g. "change", on the element through the
	 * raw driver; such an Event does not bubble by default. The finally block repeats the call
	 * while scriptStatus marks the action for retry.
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
		   	String dispatchCustomEvent = "arguments[0].dispatchEvent(new Event(arguments[1]));";
			((JavascriptExecutor) webDriver).executeScript(dispatchCustomEvent, webDriver.findElement(getIdentifier(locatorType, locator)), event);
			RBMLog.log(monitorID+ " fireEvent locatorType  = "+locator +", event = "+event+ " : Success");				
		} catch (Exception e) {								
			RBMLog.log(monitorID + " Exception notified while fireEvent of "+event+"with "+locatorType+"="+locator+" is  :::::: " + getExceptionMessage(e));					
			scriptStatus.onException(e, driver);
		} finally{			
       			if(scriptStatus.getCurrentAction().isRetryRequired()){
				retryAction = true;
				fireEvent(locatorType, locator, event, displayName);  
			}			
		}	
	}

	public void typeKeys(String locatorType, String locator,String values, String displayName,String intelligentPlayCandidates){
		typeKeys(locatorType, locator,values,displayName,intelligentPlayCandidates,"false");
	}

	/**
	 * Special tokens send a single key without clearing the field: VK_ENTER sends RETURN,
	 * ${KEY_ENTER} sends ENTER, ${KEY_DOWN} sends DOWN and ${TAB} sends TAB. Any other value
	 * clears the field, selects all and types the value, without the trailing TAB that setText
	 * adds. The element is found without an explicit wait, under the implicit wait only.
	 */
	public void typeKeys(String locatorType, String locator, String values, String displayName,String intelligentPlayCandidates, String isUseType) {
	  	if(playOn == false)
			return;
		boolean isUseTypeCheck = false;	
		if(!isUseType.equals(""))
			isUseTypeCheck = Boolean.parseBoolean(isUseType);		
		beginThinkTime();			
		StepAction stepAction = null;
		try {
		    	if(!isIntelligentPlay) {
			    	String actionName = isTestPlayBack ? "type_keys_test_play" : "typeKeys";
				stepAction = new StepAction(actionName, locatorType, locator, values);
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
      			if(!checkFileType(element)){
				if(values.equals("VK_ENTER")) 
	 			    	element.sendKeys(Keys.RETURN);	
		  		 else if(values.equals("${KEY_ENTER}")) 
	 			    	element.sendKeys(Keys.ENTER);
				 else if(values.equals("${KEY_DOWN}")) 
	 			    	element.sendKeys(Keys.DOWN);
				 else if(values.equals("${TAB}")) 
	 			   	element.sendKeys(Keys.TAB);
				 else {	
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
  	 * WindowExpectation rebuilds this on each poll, e.g. "#SEP#title=Cart#SEP#" when the title
  	 * matched, and empties it at the start of every poll. selectWindowInTestPlay stores it on the
  	 * step after a successful wait.
  	 */
  	private String windowIdentifiers = "";// intelligent play candidates reported for window selection

	// Wait condition met when a window with the given title, name or index is available
	class WindowExpectation implements ExpectedCondition<Boolean> {

		private String name;
		private String title;	
		private int index = -1;

		private WebDriver driver;
		/**
		 * When index is null or empty it stays -1.
		 */
		public WindowExpectation (String name, String title, String index, WebDriver driver){			
			this.name = name;
			this.title = title;			
			if(index != null && !index.isEmpty())    					
				this.index = Integer.parseInt(index);   
			this.driver = driver;							
		}

 		/**
 		 * Checks title first, then name, then index, and records only the first kind that matched;
 		 * name is compared with window handles. The index test passes when the handle count or
 		 * title count is at least index, so index 2 passes with two windows and index 0 always
 		 * passes. Exceptions count as not yet available.
 		 */
 		public Boolean apply(WebDriver driver) {	
	  		boolean windowAvailable = false;	 
	 		windowIdentifiers = "";			
			try {
				List<String> windowNames = new ArrayList<String>(driver.getWindowHandles());
	  			List<String> windowTitles = getAllWindowTitles(driver);  
	  			if (title != null && !title.isEmpty() && windowTitles.contains(title)) {
					RBMLog.log(monitorID +" Wait for window with title = "+title+" - Success");
	      				windowIdentifiers = "#SEP#title="+title;
	      				windowAvailable = true;
	  			} 
				if (!windowAvailable && name != null && !name.isEmpty() && windowNames.contains(name)) {
					RBMLog.log(monitorID +" Wait for window with name = "+name+" - Success");
					windowIdentifiers += "#SEP#name="+name;
	      				windowAvailable = true;
	  			} 
         			if(!windowAvailable && index >= 0 && (windowNames.size()>= index || windowTitles.size()>=index)) {
					RBMLog.log(monitorID +" Wait for window with index = "+index+" - Success");
					windowIdentifiers += "#SEP#index="+index;
		  		        windowAvailable = true;     
	 			} 						
	   			if(!windowIdentifiers.isEmpty()) {
					RBMLog.log(monitorID +" window identifiers are  = "+windowIdentifiers);
					windowIdentifiers += "#SEP#";
				}				
		 	} catch (Exception e) {						
       				RBMLog.log(monitorID+" Exception while waiting for windows - "+e.getMessage());	                 						
 				RBMLog.logError(monitorID+ Util.getStackTrace(e));
			}	
 			return windowAvailable;  
 		}   
  		
	}	

	/**
	 * A title can be read only from the current window, so this switches through every handle and
	 * then back to the one that was current.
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

	/**
	 * Polls WindowExpectation through the raw driver for up to windowLoadTimeout seconds. Any
	 * Throwable, including the timeout, gives false.
	 */
	public boolean waitForWindow(String name, String title, String index) {	
  		try {			
	 		WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(windowLoadTimeout));
	 		return (boolean) wait.until(new WindowExpectation(name, title, index, driver));
 		} catch(Throwable error) { 
			RBMLog.log(monitorID + " Wait for Window with name="+name+" ,title="+title+", index="+index+" - Failed");  
 		}
 		return false;  
	}

	/**
	 * "mainwindow" and "content" switch straight to the main handle. Any other name must appear
	 * among the window handles within windowLoadTimeout, and that handle is then selected.
	 */
	public void selectWindowByName(String name) {
		if(playOn == false)
			return;
		beginThinkTime();
		try {	
			StepAction action = new StepAction("select_window", "name", name);			
			addToStep(action);    			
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

	/**
	 * The wait needs a window whose title equals title exactly. The switch then takes the first
	 * handle, in iteration order, whose title contains title, ignoring case.
	 */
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
			if (driver.getTitle().toLowerCase().contains(windowTitle.toLowerCase()))
				break;                		
		}        	    	
	}

	/**
	 * The index counts from 1 in handle iteration order: "1" and "0" both select the first handle,
	 * and "2" selects the second. On an exception the driver returns to the main window before the
	 * failure is reported.
	 */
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
			driver.switchTo().window(mainWindowHandle);		
			scriptStatus.onException(ex, driver);			
		}
	}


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
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				RBMLog.log(monitorID + " MainWindow Handle " + mainWindowHandle);
			}
			if (name.equals("mainwindow") || name.equals("content")) {
				return;
			}
			// The name is looked up among the window handles; after that window is closed, the
			// driver goes back to the main window.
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
			// Waits for a window with exactly this title, then closes the first window whose title
			// contains it, ignoring case, and returns to the main window.
			if (waitForWindow(null, title, null)) {
				switchToWindowByTitle(driver, title);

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
			if (waitForWindow(null, null, index)) {
				Set<String> handleSet = driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				int counter = Integer.parseInt(index);
				String handle;
				// Walk to the handle at the given 1-based position
				do {
					if (!it.hasNext()) {
						return;
					}
					// Example: index "3" with handles a, b and c stops on c, while "0" or "1"
					// stops on a. Running out of handles returns without closing anything.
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

			// "relative=up" returns to the top document, not just to the parent frame. Otherwise
			// switchTo().frame accepts a name or an id, and the step records the frame as
			// default=<name>.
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
		// The test runs on the raw page source text, so the word iframe anywhere, even inside a
		// script, counts as present.
		RBMLog.log(monitorID + " in iframePresentmethode for " + frame);
		String htmlContent = driver.getPageSource();
		Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlContent);

		if (matcher.find()) {
			RBMLog.log(monitorID + " returning true for " + frame);
			return true;
		}
		RBMLog.log(monitorID + " returning false for " + frame);
		return false;
	}

	/**
	 * Collects iframe and frame elements when their tags appear in the source, and switches to the
	 * first one whose id equals frameId. If no listed frame has that id, the driver stays where it
	 * was and no failure is reported. A failure whose message is null is reported as "unable to
	 * locate frame".
	 */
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
			if (isIframePresent("<frame")) {
				if (iframes != null) {
					iframes.addAll(driver.findElements(By.xpath("//frame")));
				} else {
					iframes = driver.findElements(By.xpath("//frame"));
				}
			}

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
			if (ex.getMessage() != null) {
				scriptStatus.onException(ex, driver);
			} else {
				scriptStatus.onException(new Exception("unable to locate frame"), driver);
			}
		}
	}

	/**
	 * Same as selectFrameById, but it matches the name attribute.
	 */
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

	/**
	 * The index is zero-based: with two frames, "1" selects the second and "2" is reported as
	 * unable to locate frame. The count covers the iframe and frame elements of the current
	 * document, while the switch itself uses the browser's frame index.
	 */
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
			// From the main window, this closes the last handle in iteration order if that handle
			// is not the main one; from any other window it closes the current window. Either way
			// it then switches to the main window, and the step records the title as its
			// candidate.
			String current_handle = driver.getWindowHandle();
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
			driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			RBMLog.log(monitorID + " Exception notified while closeWindow is " + ex + " :::::: " + ex.getMessage());
			scriptStatus.onException(ex, driver);
		}
	}

	/**
	 * Creates the browser for the given type through its setup method. It tries up to three times
	 * (retry 0, 1 and 2) and raises driverInstanceErrorCount on each failed attempt. An unknown
	 * type never yields a driver. On success, the first window handle becomes mainWindowHandle.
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
			mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
		}
		return webDriver;
	}

	/**
	 * No explicit wait: findElements runs under the current implicit wait, which is the short one
	 * during intelligent play. Returns the first match, or null when there is none.
	 */
	public WebElement checkForElementPresence(By by) {
		if (!playOn) {
			return null;
		}
		if (doesElementExist(by)) {
			return driver.findElement(by);
		}
		return null;
	}

	/**
	 * Timeouts are caught, so callers learn the outcome only through isElementVisible; nothing is
	 * thrown or reported.
	 */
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

	/**
	 * Clickable means visible and enabled. As with the visibility wait, the result lands only in
	 * isElementVisible.
	 */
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

	/**
	 * Variant for an element that has already been found; it returns the result as well as setting
	 * isElementVisible. findValidCandidate uses it to decide whether a candidate counts.
	 */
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
		return false;
	}

	public boolean isWaitForElementVisibilityCheck = false;

	/**
	 * Standalone script step that waits up to timeout seconds, capped at 40 ("90" waits 40), for
	 * the element to be visible. Both success and timeout are only logged; no StepAction is
	 * recorded and nothing is reported.
	 */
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

	/**
	 * Same as the visibility wait above, but for presence in the DOM; the flag is true only while
	 * the wait runs.
	 */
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

	/**
	 * Waits up to elementVisibilityTimeout for the element to be in the DOM. On timeout it reports
	 * a NoSuchElementException to scriptStatus itself and returns false, so the calling action
	 * simply skips its work.
	 */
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

	/**
	 * Saves to <screenshot dir>/tp/<monitorID>/ss_<stepId>_<locId>_<collectionTime>.png, creating
	 * the folders as needed, and marks the current step as having a screenshot. A later call for
	 * the same step writes to the same file name.
	 */
	public void saveScreenShot() {
		try {
			RBMLog.log(monitorID + " Taking screen shot for error scenario ");
			String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_" + locId + "_"
					+ collectionTime + ".png";
			File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			RBMLog.log(monitorID + " Screenshot stored in file " + destFile.getName());
			FileHandler.delete(scrFile);
			currentStep.setScreenShotPresence(true);
		} catch (Exception e) {
			RBMLog.log(monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
		}
	}

	/**
	 * findElements returns an empty list instead of throwing once the implicit wait runs out.
	 */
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
		// Examples: foo "bar baz" qux gives [foo, bar baz, qux]; say \"hi\" gives [say, "hi"]; and
		// ab"cd" gives [ab, cd], because an opening quote also ends the text gathered before it.
		// assertText matches each result as a case-insensitive regex.
		char[] arr = string.toCharArray();
		Boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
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
					temp = temp + String.valueOf(c);
				}
			}
		}
		if (!(temp.trim()).equals("")) {
			list.add(temp.trim());
			temp = "";
		}

		return list;
	}



    /**
     * Probes without update mode, so in intelligent play the first visible candidate is returned
     * as soon as it is found.
     */
    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
        return findValidCandidate(action, id, name, css, xpath, link, false);
    }

    /**
     * Tries id, name, link text and css, then each xpath. The first candidate that is present and
     * visible is chosen, and in intelligent play without update mode it is returned at once.
     * Otherwise probing continues and every visible candidate is listed under
     * intelligentPlayCandidates, e.g. "#SEP#id=login#SEP#css=button.primary#SEP#". A present but
     * hidden candidate can cost up to elementVisibilityTimeout. Returns null when nothing visible
     * was found or on an unexpected error.
     */
    private Properties findValidCandidate(String action, String id, String name, String css,
                                          String xpath, String link, boolean updateScriptInScreenShotDc) {
        try {
            Properties candidateProps = new Properties();
            boolean smartPlayCandidatePicked = false;
            StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
            // Every candidate must be a non-null string; a null makes length() throw, and the
            // outer catch turns that into a null result.
            if (id.length() > 0) {
                try {
                    By by = getIdentifier("id", id);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - id - " + id + " : failed");
                    } else {
                        if (waitForElementVisibility(webElement)) {
                            smartPlayCandidatePicked = true;
                            candidateProps.put("identifier", "id");
                            candidateProps.put("value", id);
                            candidateProps.put("webelement", webElement);
                            if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                return candidateProps;
                            }
                            intelligentPlayCandidates.append("id=").append(id).append("#SEP#");

                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
                }
            }
            if (name.length() > 0) {
                try {
                    By by = getIdentifier("name", name);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - name - " + name + " : failed");
                    } else {
                        boolean visibilityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (visibilityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "name");
                                candidateProps.put("value", name);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                RBMLog.log(monitorID + " Handle multiple elements identified for " + by);
                            }
                        }
                        if (visibilityStatus) {
                            intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
                }
            }
            if (link.length() > 0) {
                try {
                    By by = getIdentifier("linktext", link);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - linktext - " + link + " : failed");
                    } else {
                        boolean visibilityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (visibilityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "linktext");
                                candidateProps.put("value", link);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                RBMLog.log(monitorID + "Handle multiple elements for " + by);
                            }
                        }
                        if (visibilityStatus) {
                            intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
                }
            }
            if (css.length() > 0) {
                try {
                    By by = getIdentifier("css", css);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - css - " + css + " : failed");
                    } else {
                        boolean visibilityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (visibilityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "css");
                                candidateProps.put("value", css);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            }
                        }
                        if (visibilityStatus) {
                            intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")" + e);
                }
            }
            if (xpath.length() > 0) {
                // Several xpaths arrive joined by #XPATH#, each optionally prefixed with xpath=,
                // which is stripped. The visible ones are joined again with #XPATH# into a single
                // xpath= entry.
                String[] xpaths = xpath.split("#XPATH#");
                StringBuffer intelligentXPath = new StringBuffer();
                HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
                for (String xPath : xpaths) {
                    if (xPath.length() > 0) {
                        if (xPath.indexOf("xpath=") != -1) {
                            xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
                        }
                        try {
                            By by = getIdentifier("xpath", xPath);
                            WebElement webElement = checkForElementPresence(by);
                            if (webElement == null) {
                                RBMLog.log(monitorID + " SmartPlayBack : " + action + " - xpath - " + xPath + " : failed");
                            } else {
                                boolean visibilityStatus = waitForElementVisibility(webElement);
                                if (!smartPlayCandidatePicked) {
                                    if (visibilityStatus) {
                                        smartPlayCandidatePicked = true;
                                        candidateProps.put("identifier", "xpath");
                                        candidateProps.put("value", xPath);
                                        candidateProps.put("webelement", webElement);
                                        if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                            return candidateProps;
                                        }
                                    } else {
                                        if (driver.findElements(by).size() > 1) {
                                            RBMLog.log(monitorID + " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
                                            // A hidden xpath with several matches is kept with its
                                            // match count, so that findPreciseXPath can try the
                                            // later matches.
                                            preciseXpaths.put(xPath, driver.findElements(by).size());
                                        }
                                    }
                                }
                                if (visibilityStatus) {
                                    intelligentXPath.append(xPath).append("#XPATH#");
                                }
                            }
                        } catch (Exception e) {
                            RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")" + e);
                        }
                    }
                }
                // The later matches of hidden xpaths are tried only when no other candidate was
                // chosen.
                if (!smartPlayCandidatePicked) {
                    if (preciseXpaths.size() > 0) {
                        candidateProps = findPreciseXPath(preciseXpaths);
                        if (candidateProps.containsKey("webelement")) {
                            smartPlayCandidatePicked = true;
                            if (candidateProps.containsKey("intelligentXPath")) {
                                intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
                                candidateProps.remove("intelligentXPath");
                            }
                            if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                return candidateProps;
                            }
                        }
                    }
                }
                if (intelligentXPath.toString().length() > 0) {
                    intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
                }
            }
            if (!smartPlayCandidatePicked) {
                return null;
            }
            candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
            return candidateProps;
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while finding valid candidate is  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * For each xpath with n matches, tries xpath[2] up to xpath[n] and takes the first displayed
     * one; //button with 3 matches tries //button[2] and then //button[3]. The first hit across
     * all xpaths becomes the candidate, and each xpath contributes at most one entry to
     * intelligentXPath.
     */
    private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
        Properties candidateProps = new Properties();
        StringBuffer intelligentXPath = new StringBuffer();
        Set<String> set = xpaths.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String xpath = it.next().toString();
            RBMLog.log(monitorID + " Find Precise XPATH for " + xpath);
            int size = xpaths.get(xpath);
            for (int i = 1; i < size; i++) {
                String newXPath = xpath + "[" + (i + 1) + "]";
                By by = getIdentifier("xpath", newXPath);
                WebElement webElement = checkForElementPresence(by);
                if (webElement == null) {
                    RBMLog.log(monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
                } else {
                    if (webElement.isDisplayed()) {
                        if (!candidateProps.containsKey("webelement")) {
                            candidateProps.put("identifier", "xpath");
                            candidateProps.put("value", newXPath);
                            candidateProps.put("webelement", webElement);
                        }
                        intelligentXPath.append(newXPath).append("#XPATH#");
                        break;
                    }
                }
            }
        }
        if (intelligentXPath.length() > 0) {
            candidateProps.put("intelligentXPath", intelligentXPath.toString());
        }
        return candidateProps;
    }

    /**
     * Picks the first non-blank locator without touching the page, in the order id, name, css,
     * link text, title, index, and lastly the first non-blank xpath. With everything blank the
     * result is empty, so callers read null for both identifier and value.
     */
    private Properties getFirstAvailableCandidate(String id, String name, String css,
                                                  String xpath, String link, String title, String index) {
        try {
            Properties firstAvailableCandidate = new Properties();
            if (id != null && id.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "id");
                firstAvailableCandidate.put("value", id);
            } else if (name != null && name.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "name");
                firstAvailableCandidate.put("value", name);
            } else if (css != null && css.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "css");
                firstAvailableCandidate.put("value", css);
            } else if (link != null && link.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "linktext");
                firstAvailableCandidate.put("value", link);
            } else if (title != null && title.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "title");
                firstAvailableCandidate.put("value", title);
            } else if (index != null && index.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "index");
                firstAvailableCandidate.put("value", index);
            } else if (xpath != null && xpath.trim().length() > 0) {
                String[] xpaths = xpath.split("#XPATH#");
                for (String availableXpath : xpaths) {
                    if (availableXpath.trim().length() > 0) {
                        firstAvailableCandidate.put("identifier", "xpath");
                        firstAvailableCandidate.put("value", availableXpath);
                        break;
                    }
                }
            }
            return firstAvailableCandidate;
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getting first available candidate is  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * Records an action without performing it, so that a failure reported right afterwards has an
     * action to attach to.
     */
    public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
        StepAction action = null;
        action = new StepAction(actionName, identifier, value);
        action.setDisplayName(displayName);
        addToStep(action);
    }

    /**
     * Example: id "q" and name "query" give "#SEP#id=q#SEP#name=query#SEP#", and with everything
     * empty the result is just "#SEP#". The xpath string is copied as given, including any #XPATH#
     * joins.
     */
    private String getFormattedIntelliPlayCandidates(String id, String name, String css,
                                                     String xpath, String link, String title, String index) {
        StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
        try {
            if (id != null && !id.isEmpty()) {
                intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
            }
            if (name != null && !name.isEmpty()) {
                intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
            }
            if (link != null && !link.isEmpty()) {
                intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
            }
            if (css != null && !css.isEmpty()) {
                intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
            }
            if (xpath != null && !xpath.isEmpty()) {
                intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
            }
            if (title != null && !title.isEmpty()) {
                intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
            }
            if (index != null && !index.isEmpty()) {
                intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
        }
        return intelligentPlayCandidates.toString();
    }

    /**
     * Test-play pattern shared by the *InTestPlay methods. It probes all candidates, records on
     * the step the chosen one and the list of visible ones, and then runs the normal action. If
     * none is visible, it stores the first recorded candidate, records a matching action and
     * reports a NoSuchElementException. Because isIntelligentPlay is false here, every candidate
     * is probed.
     */
    public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                clickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("click_element", displayName, identifier, value);
                RBMLog.log(monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                doubleClickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("double_click", displayName, identifier, value);
                RBMLog.log(monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public int moverseqno = 0;

    /**
     * seqNo is kept in moverseqno. A failed lookup records a mouse_over_test_play action before
     * the failure is reported.
     */
    public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        moverseqno = seqNo;
        try {
            Properties candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");
                mouseOver(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);
                RBMLog.log(monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
            return;
        } finally {
            removeFromStep(action);
        }
    }

    public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            RBMLog.log(monitorID + " not in play mode");
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                showContextMenu(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("context_menu", displayName, identifier, value);
                RBMLog.log(monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for check element test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                checkElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");

                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("check_element", displayName, identifier, value);
                RBMLog.log(monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                uncheckElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                RBMLog.log(monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("focus", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for focus test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                focus(identifier, value, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                RBMLog.log(monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type, String typeVal, String displayName) {
        if (!playOn) return;
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                selectItem(identifier, value, type, typeVal, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("select_item", displayName, identifier, value);
                RBMLog.log(monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setText test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setText(identifier, value, text, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                typeKeys(identifier, value, keys, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("type_keys", displayName, identifier, value);
                RBMLog.log(monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Probing and the failure record both use the set_text name. The password stays encrypted
     * until setPassword decrypts it.
     */
    public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
        if (!playOn) return;
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setPassword(identifier, value, password, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }


    /**
     * Tries frames by id, then name, then src suffix, then zero-based index, over a list of iframe
     * and frame elements gathered under the frameTimeOut implicit wait. The first match records a
     * set_frame_test_play action and its candidate, then switches into that frame. When nothing
     * matches, it records a select_frame_test_play action with the first non-empty of name, id,
     * src or index and reports a NoSuchFrameException.
     */
    public void selectFrameInTestPlay(String id, String name, String src, String index) {
        if (!playOn) return;
        setLastActionTime();
        RBMLog.log(monitorID + " is index available for the frame, check frame index " + index);
        StepAction action = null;
        try {
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
            }
            setDriverTimeoutForFrame(frameTimeOut);

            List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
            iframes.addAll(driver.findElements(By.xpath("//frame")));

            // find the frame
            boolean frameSelected = false;
            if (id != null && !id.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe id - " + id);
                String iframeId = null;
                for (WebElement iframe : iframes) {
                    iframeId = iframe.getAttribute("id");
                    RBMLog.log(monitorID + " IframeId from loop ====> " + iframeId);
                    if (iframeId != null && iframeId.equals(id)) {
                        action = new StepAction("set_frame_test_play", "id", id);
                        addToStep(action);
                        currentStep.setCandidate("id=" + id);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + id + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && name != null && !name.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe name - " + name);
                String iframeName = null;
                for (WebElement iframe : iframes) {
                    iframeName = iframe.getAttribute("name");
                    RBMLog.log(monitorID + " IframeName from loop ====> " + iframeName);
                    if (iframeName != null && iframeName.equals(name)) {
                        action = new StepAction("set_frame_test_play", "name", name);
                        addToStep(action);
                        currentStep.setCandidate("name=" + name);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + name + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && src != null && !src.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe src - " + src);
                String iframeSrc = null;
                for (WebElement iframe : iframes) {
                    iframeSrc = iframe.getAttribute("src");
                    RBMLog.log(monitorID + " IframeSrc from loop ====> " + iframeSrc);
                    if (iframeSrc != null && iframeSrc.endsWith(src)) {
                        action = new StepAction("set_frame_test_play", "src", src);
                        addToStep(action);
                        currentStep.setCandidate("src=" + src);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + src + " Frame Success");
                        break;
                    }
                }
            }

            // Example: with three frames, index "2" selects the third, while "3" only records the
            // action and falls through to the failure below.
            if (!frameSelected && iframes != null && !index.isEmpty()) {
                int frameIndex = Integer.parseInt(index);
                action = new StepAction("set_frame_test_play", "index", index);
                if (iframes != null && iframes.size() > frameIndex) {
                    RBMLog.log(monitorID + " choosing iframe with the index no " + frameIndex);
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setIntelligentPlayCandidates("");
                    frameSelected = true;
                    driver.switchTo().frame(frameIndex);
                    RBMLog.log(monitorID + " Setting by index= " + frameIndex + " Frame Success");
                } else {
                    addToStep(action);
                    RBMLog.log(monitorID + " index is not available " + frameIndex);
                }

            }

            if (!frameSelected) {
                // The failure description prefers name, then id, then src, then index, e.g. "name
                // =main" when a name is given.
                String idvalue = (name != null && !name.isEmpty() ? ("name =" + name)
                    : (id != null && !id.isEmpty() ? ("id =" + id)
                        : (src != null && !src.isEmpty() ? ("src =" + src) : ("index =" + index))));
                action = new StepAction("select_frame_test_play",
                    idvalue.split("=")[0], idvalue.split("=")[1]);
                addToStep(action);
                currentStep.setCandidate(idvalue);
                scriptStatus.onException(new NoSuchFrameException("Unable to locate frame "
                    + idvalue), driver);
            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * "mainwindow" and "content" switch straight to the main handle. Otherwise it waits for a
     * window by title, name or index, then selects by exact title, then by handle name, then by
     * 1-based index, storing the windowIdentifiers from the wait as candidates. If the wait fails,
     * it records the first non-blank of name, title or index and reports a NoSuchWindowException.
     */
    public void selectWindowInTestPlay(String name, String title, String index) {
        if (!playOn) return;
        try {
            // When content or mainwindow, continue with main window handle
            if (name != null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content"))) {
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Setting content Window Success");
                return;
            }

            // wait for the windows
            if (!waitForWindow(name, title, index)) {
                Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                StepAction action = new StepAction("select_window_test_play",
                    identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
                addToStep(action);
                currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                currentStep.setIntelligentPlayCandidates("");
                RBMLog.log(monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
                return;
            }
            RBMLog.log(monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(monitorID + " Setting MainWindow Handle " + mainWindowHandle);
            }

            // check for the title
            if (title != null && !title.isEmpty() && getAllWindowTitles(driver).contains(title)) {
                // The title match here is exact, while switchToWindowByTitle then picks the first
                // window whose title contains it, ignoring case.
                StepAction action = new StepAction("select_window_test_play", "title", title);
                addToStep(action);
                currentStep.setCandidate("title=" + title);
                currentStep.setIntelligentPlayCandidates(windowIdentifiers);
                switchToWindowByTitle(driver, title);
                RBMLog.log(monitorID + " Select Window with title=" + title + " - Success");
                return;
            }
            // check for the name
            if (name != null && !name.isEmpty() && driver.getWindowHandles().contains(name)) {
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates(windowIdentifiers);
                driver.switchTo().window(name);
                RBMLog.log(monitorID + " Select Window with name=" + name + " - Success");
                return;
            }

            if (index != null && !index.isEmpty()) {
                RBMLog.log(monitorID + " Checking the Window index " + index);
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();
                String handle;
                int counter = Integer.parseInt(index);
                // index counts from 1; zero or less picks the first handle
                while (it.hasNext()) {
                    handle = it.next();
                    if (--counter <= 0) {
                        StepAction action = new StepAction("select_window_test_play", "index", index);
                        addToStep(action);
                        currentStep.setCandidate("index=" + index);
                        currentStep.setIntelligentPlayCandidates(windowIdentifiers);
                        driver.switchTo().window(handle);
                        RBMLog.log(monitorID + " Select Window with index=" + index + " - Success");
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Checks the current windows once, without waiting, in the order title, index, name; the main
     * and content windows are never closed by name. Each hit closes that window and returns to the
     * main one. If nothing matches, it records the first non-blank locator and reports a
     * NoSuchWindowException.
     */
    public void closeWindowInTestPlay(String name, String title, String index) {
        if (!playOn) return;
        try {
            // check for the title
            if (title != null && !title.isEmpty() && getAllWindowTitles(driver).contains(title)) {
                currentStep.setCandidate("title=" + title);
                currentStep.setIntelligentPlayCandidates("");
                StepAction action = new StepAction("close_window_test_play", "title", title);
                addToStep(action);
                switchToWindowByTitle(driver, title);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with title=" + title + " - Success");
                return;
            }

            if (index != null && !index.isEmpty()) {
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();
                String handle;
                int counter = Integer.parseInt(index);
                // index counts from 1; zero or less picks the first handle
                while (it.hasNext()) {
                    handle = it.next();
                    if (--counter <= 0) {
                        StepAction action = new StepAction("close_window_test_play", "index", index);
                        addToStep(action);
                        currentStep.setCandidate("index=" + index);
                        currentStep.setIntelligentPlayCandidates("");
                        driver.switchTo().window(handle);
                        driver.close();
                        driver.switchTo().window(mainWindowHandle);
                        RBMLog.log(monitorID + " Close Window with index=" + index + " - Success");
                        return;
                    }
                }
            }

            // check for the name
            if (name != null && !name.isEmpty() && !(name.equals("mainwindow") || name.equals("content")) && driver.getWindowHandles().contains(name)) {
                StepAction action = new StepAction("close_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(name);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with name=" + name + " - Success");
                return;
            }

            Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
            StepAction action = new StepAction("close_window_test_play",
                    identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
            addToStep(action);
            currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
            currentStep.setIntelligentPlayCandidates("");
            RBMLog.log(monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");
            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }


    /**
     * One-shot timer task created by setBrowser. When it fires after playTimeOut, it forces a
     * shutdown if no stamped action started in the last two minutes, and in every case it reports
     * a Script Play Timeout to scriptStatus.
     */
    private class ScriptTimeoutChecker extends TimerTask {

        RealBrowserDriver driver = null;

        public ScriptTimeoutChecker(RealBrowserDriver d) {
            driver = d;
        }

        @Override
        public void run() {
            // validate the time out.

            long currentTime = System.currentTimeMillis();
            if (currentTime - driver.playStartTime >= driver.playTimeOut) {
                try {
                    // Seconds since the last stamped action. A stamp 150 s ago gives 150, which
                    // marks the step as timed out and calls shutDownForceFully; at 90 s the
                    // browser is left running.
                    long waitTime = (currentTime - lastActionStartTime) / 1000;
                    // no action for over 120 seconds: the webdriver is assumed to hang
                    if (waitTime > 120) {
                        RBMLog.log(monitorID + "  most probably webdriver hanged for the long time send the alert.." + currentStep.getStepUrl());
                        currentStep.setAvailability(false, Constants.REALBROWSER_SCRIPT_STEP_TIMEOUT);
                        HashMap<String, String> errorVariables = new HashMap<String, String>();
                        errorVariables.put("stepName", currentStep.getStepName());
                        currentStep.setErrorVariables(errorVariables);
                        driver.shutDownForceFully();
                    }
                }
                catch (Exception e) {
                    RBMLog.log(monitorID + " exception while play back time out." + e.getMessage());
                }
                RBMLog.log(monitorID + "  Playback timed out for the monitor.");
                // This report runs whether or not the forced shutdown happened, and it passes the
                // raw driver.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }

        }
    }

    /**
     * Reads the session id of the raw driver. A null id, as after quit, or any exception,
     * including a missing driver, counts as inactive.
     */
    private boolean isSessionActive() {
        boolean isActive = false;
        try {
            SessionId sessionID = ((RemoteWebDriver) webDriver).getSessionId();
            if (sessionID != null) {
                isActive = true;
            } else {
                isActive = false;
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception while checking Session is Active : " + e.getMessage());
            RBMLog.logError(monitorID + " Exception in isSessionActive() : " + Util.getStackTrace(e));
            isActive = false;
        }
        return isActive;
    }
}
