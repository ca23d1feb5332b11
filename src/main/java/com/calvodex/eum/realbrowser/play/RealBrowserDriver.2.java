package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.logging.LoggingPreferences;

public class RealBrowserDriver {

    /**
     * If eum.home is not set, every path built from this prefix starts with the text "null".
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;

    /**
     * These counters are static and shared by every instance and both browsers. They advance only
     * when setup reaches the end. avgBrowserTime is whole milliseconds, so 10000 ms over 3
     * playbacks gives 3333.
     */
    public static int totalBrowserTime = 0;
    public static int noOfPlayBack  = 0;
    public static int avgBrowserTime = 0;
    public static long rbmProfileCreationTime = 0;

    HashMap<String, String> authDetails = new HashMap<>();
    private Proxy proxy;
    String userProfileDir = "";
    protected Long collectionTime = null; //unique browser start time. Will be used for unique browser profile folders.

    private String scriptId;

    public String monitorID = "0";
    private int pageLoadTimeout = 60;
    private boolean isGeoLocationEnabled = false;

    private String blockDomains = "";

    private boolean acceptUntrustedCertificates = true;

    String userAgent = "";

    private Boolean isIpV6 = Boolean.FALSE;


    /**
     * Set up FireFox based on the property
     */
    public WebDriver setupFirefox() {
        FirefoxDriver driver = null;

        FirefoxOptions options = new FirefoxOptions();

        try {
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.xpi");

            long startTime = System.currentTimeMillis();

            FirefoxProfile profile = new FirefoxProfile();
            // This times only the construction of the profile object, not adding the extension.
            rbmProfileCreationTime = System.currentTimeMillis() -startTime;

            profile.addExtension(authAddon);

            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

            File binaryPath = null;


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

            // Proxy preferences apply only when the isAPM system property is "true" and proxyType
            // is set. Every other case, including an unknown type or a PAC or manual type with
            // missing values, falls back to auto-detect.
            if (Boolean.getBoolean("isAPM")  && proxyType != null) {
                if("noProxy".equalsIgnoreCase(proxyType)){
                    // The Selenium ProxyType ordinal is written straight into network.proxy.type,
                    // so this relies on the ordinals DIRECT, PAC, AUTODETECT and SYSTEM matching
                    // Firefox's integer codes for those modes.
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
                        // Semicolon-separated lists become comma-separated, so "a.com;b.com"
                        // becomes "a.com,b.com".
                        proxy.setNoProxy(noProxy.replaceAll(";", ","));
                    }
                    // The capability is set after the profile preferences are chosen. A non-null
                    // proxy field replaces it later, because that field is applied afterwards.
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

            options.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.DISMISS);

            profile.setPreference("security.OCSP.enabled", 0);

            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            profile.setPreference("network.http.connection-timeout", 30);

            profile.setPreference("xpinstall.signatures.required", false);

            profile.setPreference("browser.download.useDownloadDir", false);
            // A folderList value of 2 selects the custom directory given in browser.download.dir.
            profile.setPreference("browser.download.folderList",2);
            profile.setPreference("browser.download.dir", "/dev/null");

            if(userAgent != null & userAgent.length()>0) {
                profile.setPreference("general.useragent.override",userAgent);
            }

            if(isIpV6){
                profile.setPreference("network.dns.disableIPv6",false);
            }else{
                profile.setPreference("network.dns.disableIPv6",true);
            }

            RBMLog.log(monitorID+" check for geo location Enabled ==> "+ isGeoLocationEnabled);

            if(!isGeoLocationEnabled) {
                profile.setPreference("geo.enabled", false);
            }

            // Every profile preference must be set before this call so the profile handed to the
            // driver carries them.
            options.setProfile(profile);

            if (proxy != null) {
                options.setCapability("proxy", proxy);
            }

            // The measured start time covers driver launch, the blank page load, the extension
            // wait and credential storage.
            long beforeFireFoxStartTime = System.currentTimeMillis();
            GeckoDriverService driverService = GeckoDriverService.createDefaultService();
            driver = new FirefoxDriver(driverService, options);

            //setting firefox profile dir - this will be used later in execution to make sure that the same firefox instance is launched for study session and playback.
            try {
                Capabilities cap = driver.getCapabilities();
                // If the moz:profile capability is absent, an empty string is stored. A failure in
                // this block is logged but does not stop setup.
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



            // The Firefox path uses a fixed 5-second page-load timeout rather than
            // pageLoadTimeout. A timeout here goes to the generic catch, which still returns the
            // started driver.
            driver.manage().timeouts().pageLoadTimeout(5, TimeUnit.SECONDS);
            driver.get("file://"+blankPage);
            int extRetry = 0;

            RBMLog.log(monitorID+" "+"Going to get extension url");

            // At most four checks are made, one plus three retries. Setup continues even if the
            // extension URL is never set.
            while(!isSettingExtUrlIsDone(driver) && extRetry < 3){
                RBMLog.log(monitorID+" "+"Retrying for loading the extension ==>  "+ extRetry);
                extRetry++;
            }

            RBMLog.log(monitorID+" "+"Going to set values in local storage ");

            if(blockDomains != null && !blockDomains.isEmpty()){
                String setBlockDomains =  "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor)driver).executeScript(setBlockDomains);
            }

            if(!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();

                Iterator it = domainSet.iterator();

                while(it.hasNext()) {
                    String domain = (String)it.next();
                    String userPass = authDetails.get(domain);
                    // Each value has the form user:pass and is split at the first colon, so
                    // "bob:a:b" gives user "bob" and password "a:b". A value without a colon
                    // throws here, and the outer catch then skips the rest of the setup.
                    String username = userPass.substring(0, userPass.indexOf(':'));
                    String password = userPass.substring( userPass.indexOf(':')+1);
                    RBMLog.log(monitorID+" "+"Setting username and password : " + domain);


                    // The database is created before storing because the store script's open has
                    // no upgrade handler to create the object store. Each step is followed by a
                    // one-second pause, so every domain adds about two seconds to the measured
                    // start time.
                    createCredentialsDB(((JavascriptExecutor)driver));
                    Thread.sleep(1000);
                    storeCredential(((JavascriptExecutor)driver),username, password);
                    Thread.sleep(1000);
                }
            }
            long afterFireFoxStartTime = System.currentTimeMillis();

            noOfPlayBack++;
            totalBrowserTime+=(afterFireFoxStartTime - beforeFireFoxStartTime);
            avgBrowserTime = totalBrowserTime/noOfPlayBack;
            RBMLog.log(monitorID+" "+"average time taken by firefox  ==>  "+ avgBrowserTime+" no of play back so far ===> "+ noOfPlayBack +" time taken to open current firefox ===>"+(afterFireFoxStartTime - beforeFireFoxStartTime));
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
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
        try {
            // The async script gets its callback as the last argument, and the callback's string
            // becomes the return value. onupgradeneeded runs only when the database does not yet
            // exist at version 1. Failures are logged, not thrown.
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

            // The callback's string is only logged, so an error reported by the script does not
            // stop setup.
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
            // Base64 output uses only letters, digits, +, / and =, so it can sit inside the
            // single-quoted JavaScript literal without escaping. For example, "bob" becomes
            // "Ym9i". The values are stored still encoded.
            String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));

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

            Object result = jsExecutor.executeAsyncScript(script);
            String resultStr = result != null ? result.toString() : "null";
            RBMLog.log(monitorID+" "+"Credential storage result: " + resultStr);

        } catch (Exception ex) {
            RBMLog.logError(monitorID+" "+"Error storing credentials: " + Util.getStackTrace(ex));
        }
    }

    /**
     * Unknown types, and manual or PAC types with missing properties, still return an empty Proxy
     * rather than null. The result is null only when building it throws. Only this Chrome path
     * handles wpadProxy and sets an FTP proxy.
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
        // The profile folder is named Chrome_<monitorID>_<collectionTime>, so a null
        // collectionTime puts the text "null" in the name. It stays empty when the canonical path
        // lookup fails.
        userProfileDir = (dir != "") ? dir +File.separator+"RealBrowser"+File.separator+"Profiles"+File.separator+"Chrome_"+monitorID+"_"+this.collectionTime: ""; //no I18N

        try {
            System.setProperty("webdriver.chrome.driver", Constants.getChromeDriverPath());

            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable("driver", Level.ALL);
            logPrefs.enable("performance", Level.ALL);

            options.setCapability("goog:loggingPrefs", logPrefs);

            // This feature flag keeps Chrome from ignoring the --load-extension switch on the next
            // line.
            options.addArguments("--disable-features=DisableLoadExtensionCommandLineSwitch");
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

            if (userAgent != null & userAgent.length() > 0) {
                options.addArguments("--user-agent="+userAgent);
            }

            //Setup proxy
            String proxyType = System.getProperty("proxyType");
            if(proxyType != null){
                if(setupProxy(proxyType) != null){
                    options.setCapability("proxy",setupProxy(proxyType));
                }
            }

            if (acceptUntrustedCertificates) {
                options.addArguments("--ignore-certificate-errors");
            }

            HashMap<String, Object> chromePrefs = new HashMap<>();
            // Chrome's download_restrictions value 3 blocks every download.
            chromePrefs.put("download_restrictions", 3); // Block all downloads

            options.setExperimentalOption("prefs", chromePrefs);

            long beforeChromeStartTime = System.currentTimeMillis();
            webDriver = new ChromeDriver(options);

            String blankPage = SERVER_DIR + "RealBrowser"
                    + File.separator +
                    "html" + File.separator
                    + "blank.html";

            File localFile = new File(blankPage);
            blankPage = localFile.getCanonicalPath();
            RBMLog.log(monitorID + " " + "Setup Chrome Browser - "+"Success : Going to load " + blankPage);

            // Chrome honours pageLoadTimeout, which defaults to 60 seconds.
            webDriver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);

            // Loading web page in chrome
            webDriver.get("file://"+blankPage);

            int extRetry = 0;

            RBMLog.log(monitorID + " " + "Going to get extension url");

            while(!isSettingExtUrlIsDone(webDriver) && extRetry < 3 ){
                RBMLog.log(monitorID + " " + "Retrying for loading the extension ==>  "+ extRetry);
                extRetry++;
            }

            RBMLog.log(monitorID + " " + "Going to set values in local storage ");

            if(blockDomains != null && !blockDomains.isEmpty()) {
                String setBlockDomains =  "localStorage.setItem('blockDomains', '" + blockDomains + "' )";
                ((JavascriptExecutor) webDriver).executeScript(setBlockDomains);
            }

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
                    // Nothing is stored when chrome.storage.session is missing in the page
                    // context. Every domain writes the same two keys, so only the last entry in
                    // authDetails remains.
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
            // The check is case-insensitive. Only a chromedriver/browser version mismatch raises
            // the update notice.
            if(ex.getMessage() != null && ex.getMessage().toLowerCase().indexOf("this version of chromedriver only supports chrome version")!=-1){ //No I18N
                Util.setShowChromeUpdateMsg(true);
            }
            RBMLog.log(monitorID+"  "+"Setup Chrome Browser - "+"Failed - "+getExceptionMessage(ex));
            RBMLog.logError(Util.getStackTrace(ex));
        }
        // The result is null if ChromeDriver could not start. Otherwise it is the running browser,
        // even when a later step threw.
        return webDriver;
    }

    // IE is not supported; always returns null.
    @Deprecated
    public WebDriver setupIE(){
        return null;
    }
}
