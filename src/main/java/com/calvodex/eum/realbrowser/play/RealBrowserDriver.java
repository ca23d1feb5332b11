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

public class RealBrowserDriver {

    /**
     * Resolved once when the class loads, so eum.home must be set before first use. Each path ends
     * with a separator so a file name can be appended directly.
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;

    long playStartTime = 0;
    long playTimeOut = 0;
    public long lastActionStartTime = 0;

    public void setLastActionTime(){
        lastActionStartTime =System.currentTimeMillis();
    }
    /**
     * Static, so these counters are shared by every driver instance in the process.
     */
    public static int totalBrowserTime = 0,noOfPlayBack=0,avgBrowserTime=0,driverInstanceErrorCount=0;
    public static long rbmProfileCreationTime = 0;

    private boolean isWaitForPageToLoadRetry=true;
    public boolean doFurtherCheck=true;

    private boolean isSetPasswordByTypeKeys=false;

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; null or any other text gives
     * false. The other flag setters below follow the same rule.
     */
    public void setSetPasswordByTypeKeys(String iSpbtk) {
        isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
    }


    HashMap<String, String> authDetails = new HashMap<String, String>();

    private Proxy proxy;

    String userProfileDir ="";

    private boolean isElementVisible =false;
    public boolean  isSkipStep=false;

    ScriptTimeoutChecker stc=null;
    private WebDriver webDriver;
    protected WebDriver driver;

    protected Actions actions;

    private ScriptStatus scriptStatus=new ScriptStatus(this);

    protected String locId;
    /* To decide whether to click via JS, instead of clicking via recorded elements */
    private boolean clickViaJs = false;

    public void setClickViaJs(String clickViaJs) {
        this.clickViaJs = Boolean.parseBoolean(clickViaJs);
    }


    /**
     * The implicit wait is in seconds and applies to every later element lookup until another
     * timeout setter changes it.
     */
    public void setDriverTimeoutForFrame(Long frameTimeOut){

        driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);

    }


    public boolean pageLoadState =false;
    public boolean pageResponseState =false;
    public boolean pageRenderStatus=false;
    public HashMap ffData=null;


    protected Long collectionTime;



    public void setLocId(String locId) {
        this.locId=locId;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = Long.parseLong(collectionTime);
    }

    private String scriptId;
    private String scriptFileName;



    public void setScriptID(String scriptId) {
        this.scriptId=scriptId;
    }
    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }
    public String monitorID="0";
    private boolean  isScreenShotDc;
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

    private long frameTimeOut=10;

    public void setFrameTimeOut(String frameTimeOut)
    {
        this.frameTimeOut=Long.parseLong(frameTimeOut);
    }

    private int browserVersion=1401;
    protected boolean storeTroubleScreenShots;
    private boolean captureJSErros;
    private boolean isTestPlayBack;
    protected int currentStatus;
    private String browserType;

    public void setBrowserVersion(String browserVersion) {

        // Integer.parseInt throws NumberFormatException on null or non-numeric text, so the value
        // must come as plain digits.
        this.browserVersion=Integer.parseInt(browserVersion);
    }

    public void setTroubleScreenshotRequiredStatus(String storeTroubleScreenShots) {
        this.storeTroubleScreenShots=Boolean.parseBoolean(storeTroubleScreenShots);
    }

    public void captureJSErrors(String captureJSErros) {
        this.captureJSErros = Boolean.parseBoolean(captureJSErros);
    }

    public void isTestPlayBack(String isTestPlayBack){
        this.isTestPlayBack=Boolean.parseBoolean(isTestPlayBack);
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus=Integer.parseInt(currentStatus);
    }

    private int thinkTime=10000;

    public void setThinkTime(String thinkTime) {
        // Input is in seconds and stored in milliseconds, e.g. "5" becomes 5000. The default 10000
        // is 10 s.
        this.thinkTime=Integer.parseInt(thinkTime)*1000;
    }

    private long thinkStartTime=-1;



    private int pageLoadTimeout=60;

    /**
     * Seconds, capped at 120, e.g. "300" becomes 120.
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
    private int networkMetricsTimeout = 3;
    private boolean isGeoLocationEnabled=false;

    public void setGeoLocation(String isGeoLocationEnabled) {
        this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
    }
    private int windowLoadTimeout=10;

    public void setWindowLoadTimeout(String windowLoadTimeout) {
        this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);

    }
    protected boolean ignorePageLoadTimeout=false;
    public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout){

        this.ignorePageLoadTimeout=Boolean.parseBoolean(ignorePageLoadTimeout);

    }

    private long elementVisibilityTimeout=10;
    private long implicitWaitTimeOut=20;

    /**
     * Capped at 40 s. The implicit wait is kept 5 s above it, e.g. "50" gives 40 and 45, and "12"
     * gives 12 and 17.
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


    private Long miniWaitTimeOut= 3L;

    public void setDriverMinimumTimeOut(String miniWaitTimeOut) {

        this.miniWaitTimeOut=Long.parseLong(miniWaitTimeOut);
    }

    /**
     * Switches lookups to the longer implicit wait, elementVisibilityTimeout + 5 seconds.
     */
    public void setDriverMaxTimeOut(){

        driver.manage().timeouts().implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
    }

    /**
     * Switches lookups to the short wait, 3 s unless overridden, so that checks for absent
     * elements return quickly.
     */
    public void setDriverMiniTimeOut(){
        driver.manage().timeouts().implicitlyWait(miniWaitTimeOut, TimeUnit.SECONDS);
    }

    private String blockDomains="";

    public void setBlockDomains(String blockDomains){

        this.blockDomains=blockDomains;

    }

    /**
     * Script errors are logged and swallowed; the caller gets no signal that the script failed.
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

    private  boolean updateScriptFromIntelligentPlay = false;

    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();

    private boolean updateScriptInScreenShotDc = false;

    public void updateIntelligentPlayCandidates(String status) {
        updateScriptInScreenShotDc= Boolean.parseBoolean(status);
    }


    private ArrayList<TransactionStep> transationSteps=new ArrayList<TransactionStep>();
    protected TransactionStep currentStep=null;
    protected boolean playOn=true;

    public void setPlayOn(boolean playOn){
        this.playOn=playOn;
    }
    public boolean getPlayOn(){
        return playOn;
    }

    public boolean stopped=false;
    private boolean retryAction=false;

    private boolean isIntelligentPlay=false;


    private boolean acceptNextAlert = true;
    private String textForNextPrompt="";
    private String jsErrors=null;
    private String mainWindowHandle="";


   class  rbmLock{

    }

   private rbmLock lockObject = new rbmLock();

   private Long contentCheckFailedStep=null;


   private String htmlContent="";
   private String availabilityString="";
   private String unAvailabilityString="";
   private String failedPresentString="";
   private String failedNotPresentString="";

   private String failedPresentStringIdentifier="";
   private String failedNotPresentStringIdentifier="";
   private String availabilityStringIdentifier="";
   private String unAvailabilityStringIdentifier="";

 private StringBuilder identifierForAssertText= new StringBuilder();

   private boolean acceptUntrustedCertificates=true;


    public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {

        this.acceptUntrustedCertificates=Boolean.parseBoolean(acceptUntrustedCert);

    }


    /**
     * Returns a new instance on every call, so nothing is shared except the static counters.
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

    int xResolution=1600;
    int yResolution=900;

    public void setResolution(String x, String y) {

        xResolution = Integer.parseInt(x);
        yResolution = Integer.parseInt(y);
    }
    String userAgent="";
    /**
     * The agent arrives URL-encoded and is decoded as UTF-8. An empty value, or a decode failure,
     * leaves the previous agent in place.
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


    private String secretKey = "";
    public void setSecretKey(String secretKey) {

        this.secretKey=secretKey;

    }



    public void setBrowser(String browser) {

        try {

            this.browserType=browser;

            // A null driver means no browser could be started. Return before the timer is armed,
            // so no timeout checker runs.
            webDriver=getWebDriver(browser,0);


            if(webDriver== null) {

                return;

            }


            stc=new ScriptTimeoutChecker(this);

            Timer t=new Timer();

            // The start time is recorded just before the checker is scheduled, so both measure
            // from the same moment.
            playStartTime =System.currentTimeMillis();

            if(isTestPlayBack){
                // Test playback gets 300000 ms, which is 5 minutes, on top of the normal script
                // timeout.
                playTimeOut= Constants.getRbmScriptTimeout()+300000L;
            }else{
                playTimeOut= Constants.getRbmScriptTimeout();
            }

            // The checker fires once, playTimeOut milliseconds from now.
            t.schedule(stc, playTimeOut);
        } catch(Exception e)  {
            RBMLog.log(monitorID + "  Exception while setBrowser " + getExceptionMessage(e));
            // The caller sees a fixed message; the specific cause goes only to the log above.
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);

        }
    }


    public String getBrowserType() {

        return this.browserType;
    }

    /**
     * Maps a Selenium exception to a short status text. The branches are tested in order, so the
     * first match wins.
     */
    public String getExceptionMessage( Exception e) {

        String msg="";

        if(e instanceof InvalidSelectorException  ){

            msg="InvalidSelectorError";

        }else if(e instanceof NoSuchElementException){
            msg="Unable to locate element";
        }
        else if(e instanceof TimeoutException){

            if(e.getMessage().indexOf("Element is not currently visible") !=-1 || e.getMessage().indexOf("waiting for visibility")!=-1 ) {

                msg = "Element not visible";
            }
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

            // Falls back to the raw message, which may be null.
            msg=e.getMessage();
        }
        // The full stack trace is always logged, whatever text is returned.
        RBMLog.log(monitorID + " On Exception Stack trace: "+ e.getMessage());
        RBMLog.logError(monitorID + Util.getStackTrace(e));

        return msg;

    }

    private Boolean isIpV6 = Boolean.FALSE;

    public void setIpV6(String isSetIpV6) {
        isIpV6 = Boolean.parseBoolean(isSetIpV6);
    }

}
