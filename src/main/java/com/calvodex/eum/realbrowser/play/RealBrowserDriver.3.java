package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.logging.LoggingPreferences;

 public class RealBrowserDriver {
        private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
        private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;

        private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
		long playStartTime = 0L;
		long playTimeOut = 0L;
		public static int totalBrowserTime = 0;
		public static int noOfPlayBack = 0;
		public static int avgBrowserTime = 0;
		public static int driverInstanceErrorCount = 0;
		public static long rbmProfileCreationTime = 0;
		private boolean isWaitForPageToLoadRetry = true;
		HashMap<String, String> authDetails = new HashMap<String, String>();
		String userProfileDir = "";
		ScriptTimeoutChecker stc = null;
        private WebDriver webDriver;
        protected WebDriver driver;
        private ScriptStatus scriptStatus = new ScriptStatus(this);
		
        protected String locId;
        
        public boolean pageLoadState = false;
        protected Long collectionTime;
        private String scriptId;
        private String scriptFileName;

		public String monitorID="0";

        //flag for taking screenshot
        private boolean isScreenShotDc;
        private boolean captureJSErros;
        private boolean isTestPlayBack;
        private String browserType;

        private int pageLoadTimeout = 60;//default wait time for page load 60 Seconds
        
		private String blockDomains = "";

        private boolean updateScriptFromIntelligentPlay=false;
        private ArrayList<Properties> updateScriptPropsList=new ArrayList<Properties>();
        private boolean updateScriptInScreenShotDc=false;

        private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();

        protected TransactionStep currentStep = null;
        protected boolean playOn = true;

        public boolean stopped = false;
        private String jsErrors = null;
        private String mainWindowHandle = "";
        
       private Long contentCheckFailedStep = null;
       private String htmlContent="";
       private String availabilityString="";
       private String unAvailabilityString="";
       private String failedPresentString="";
       private String failedNotPresentString="";
       private String failedPresentStringIdentifier="";
       private String failedNotPresentStringIdentifier="";
       private String availabilityStringIdentifier="";
       private String unAvailabilityStringIdentifier="";
       private StringBuilder identifierForAssertText = new StringBuilder();

		private boolean acceptUntrustedCertificates = true;
		String userAgent = "";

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
					if (!authDetails.isEmpty()) {
				    Set domainSet = authDetails.keySet();
					Iterator it = domainSet.iterator();
					while (it.hasNext()) {
					String domain = (String) it.next();
					String userPass = (String) authDetails.get(domain);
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
				totalBrowserTime = (int) (totalBrowserTime + (afterEdgeStartTime - beforeEdgeStartTime));
				avgBrowserTime = (int) totalBrowserTime / noOfPlayBack;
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
					if (ex.getMessage() != null && (ex.getMessage().toLowerCase().indexOf("this version of msedgedriver only supports msedge version") != -1 || ex.getMessage().toLowerCase().indexOf("this version of microsoft edge webdriver only supports microsoft edge version") != -1)) {
						Util.setShowEdgeUpdateMsg(true);
					}
					RBMLog.log(monitorID+"  Setup Edge Browser - Failed - " + getExceptionMessage(ex));
					RBMLog.logError(monitorID+ " Exception in Setup Edge Browser - Error - " + Util.getStackTrace(ex));
                }
            return webDriver;
        }

       public void setAuthDetails(String domain, String userName, String password) {

                Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
				password = encrypter.decrypt(password);
                authDetails.put(domain, userName + ":" + password);

        }

        public void selectMainWindows() {
            RBMLog.log(monitorID+" going to select main window");
            if (this.mainWindowHandle.equals("")) {
                this.mainWindowHandle = this.driver.getWindowHandle();
            }
            this.driver.switchTo().window(this.mainWindowHandle);
		}

		public boolean isScriptTimedout() {
			long currentTime = System.currentTimeMillis();
	
			if ((currentTime - playStartTime) > playTimeOut) {
				return true;
			}
			return false;
		}

         public void shutDownForceFully(){
            
            try {
                
                RBMLog.log(monitorID+"  Shut Down triggered forcefully");
                        try {
                            if( stc != null && stc.scheduledExecutionTime() > System.currentTimeMillis()){
                                boolean status = stc.cancel();
                                RBMLog.log(monitorID+" ScriptTimeOut check cancel status "+status);
                            }
                        }catch(Exception e){
                            RBMLog.logError(Util.getStackTrace(e));
                        }
        
                if (currentStep != null) {

                        currentStep.setBrowserVal(avgBrowserTime,noOfPlayBack);
                        currentStep.setInstanceCreationError(driverInstanceErrorCount);
                        currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);
                        currentStep.end();
                        transationSteps.add(currentStep);
                        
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

                        RealBrowserExecutor executorInstance = RealBrowserExecutorPool.getExecutorInstance(scriptId);
                        executorInstance.postResults(this.transationSteps,contentCheckProps,jsErrors,false,true);
						
                }
            } catch (Exception ignore) {
            } finally {
                stopped = true;
                playOn = false;
           }
        }

        public void shutDown() {
		
			if(!playOn){

            }
            if(stopped){
                return;
			}
            if(!pageLoadState && !(currentStep.getErrorCode() ==  9004) && isWaitForPageToLoadRetry){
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
                playOn = false;
                String destFileName;
				if (currentStep != null) {
					
                        if (isScreenShotDc) {
                            try {

								String pageSource=driver.getPageSource();
                                File scrFile = (File) ((TakesScreenshot) webDriver)
                                        .getScreenshotAs(OutputType.FILE);
                                File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId  +"_"+collectionTime + ".png");
                                FileHandler.copy(scrFile, destFile);
                                FileHandler.delete(scrFile);

                                currentStep.setScreenShotPresence(true);
                                RBMLog.log(monitorID+"  Screen shot saved in " + destFile.getAbsolutePath());
                                
                                currentStep.setStepURL(driver.getCurrentUrl());
                                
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
                    
                        this.transationSteps.add(currentStep);
                        try{
                            RBMLog.log(monitorID+"  captureJSErros=====>" + captureJSErros );
                        }catch(Exception e){
                            RBMLog.log(monitorID+"  Exception occured while capturing JSErrors =====>"+e);
                            RBMLog.logError(Util.getStackTrace(e));
                        }
                        RBMLog.log(monitorID+"  Transaction steps for this execution is " + transationSteps);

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
								
						RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(this.transationSteps,contentCheckProps,
                                jsErrors, isScreenShotDc && updateScriptInScreenShotDc);
                      
                } 
            } catch (Exception e) {
                RBMLog.logError(Util.getStackTrace(e));
            }finally{
                try{
					RBMLog.log(monitorID + "  Closing the browser after playback. ");
                    driver.quit();
                    stopped = true;
                }catch(Exception ignore){
                    RBMLog.log(monitorID+" Exception while closing the browser");
                }  
            }

        }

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

        public void emergencyShutDown(){
            RBMLog.log(monitorID+"  emergencyShutDown called.........");
            try{
                shutDown();
            }catch(Exception e){
                RBMLog.logError(Util.getStackTrace(e));
            }
        }

        public void addToStep(StepAction details) {
            currentStep.addAction(details);
            scriptStatus.setCurrentAction(details);
        }

        public void removeFromStep(StepAction details) {
            currentStep.removeAction(details);
        }
}
