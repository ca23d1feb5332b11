/*
 * Converts a monitor property table into a configured RealBrowserExecutor, registers it in a
 * static map keyed by script id and runs it, returning the executor's response map.
 * getExecutorInstance looks up a registered executor by that id from elsewhere. The static map is
 * shared by all instances of the class. main builds a sample table and runs it once.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.python.core.PySystemState;

public class RealBrowserExecutorPool {

    PySystemState pySystemState;

    /**
     * Keyed by the script id built in execute; a later put with the same id replaces the earlier
     * executor.
     */
    public static HashMap<String, RealBrowserExecutor> executorPool = new HashMap<String, RealBrowserExecutor>();

    public static void addToRBMExecutorPool(String scriptId, RealBrowserExecutor rbmExecutor) {
        executorPool.put(scriptId, rbmExecutor);
    }

    /**
     * Returns null when no executor was registered under the id.
     */
    public static RealBrowserExecutor getExecutorInstance(String script_id) {
        if (executorPool.containsKey(script_id)) {
            return executorPool.get(script_id);
        } else {
            return null;
        }
    }

    /**
     * Returns null when any step throws, since the exception is only logged and responseMap is
     * never assigned.
     */
    public Map<String, String> execute(Hashtable<Object, Object> monitorProperties) {

        Map<String, String> responseMap = null;
        RealBrowserExecutor rbm = new RealBrowserExecutor();

        try {
            RBMLog.log("Starting script execution with monitorProperties - " +monitorProperties.keySet());
            String monitorId = "" + monitorProperties.get("mid");
            rbm.setMonitorId(monitorId);
            // These casts unbox Integer and Boolean values: a missing "bt", "bv", "tt", "pglt",
            // "jserr" or "isTestPlayBack" entry throws NullPointerException and a value of another
            // type throws ClassCastException, both ending in the catch with a null result.
            int browserType = (int) monitorProperties.get("bt");
            rbm.setBrowserType(browserType);
            int browserVersion = (int) monitorProperties.get("bv");
            rbm.setBrowserVersion(browserVersion);
            int thinkTime = (int) monitorProperties.get("tt");
            rbm.setThinkTime(thinkTime);
            int pageLoadTimeout = (int) monitorProperties.get("pglt");
            rbm.setPageLoadTimeout(pageLoadTimeout);
            boolean captureJSErrors = (boolean) monitorProperties.get("jserr");
            rbm.captureJSErros(captureJSErrors);
            boolean isTestPlayBack = (boolean) monitorProperties.get("isTestPlayBack");
            rbm.setTestPlayBack(isTestPlayBack);
            String locId = "" + monitorProperties.get("locId");
            rbm.setLocId(locId);
            // "ct" must be stored as a Long; an Integer value throws ClassCastException.
            Long collectionTime = (Long) monitorProperties.get("ct");
            rbm.setCollectionTime(collectionTime);
            // Joins monitor id, location id and collection time with underscores; main's values
            // give "10000_3_12379234239".
            String scriptId = monitorId + "_" + locId + "_" + collectionTime;
            rbm.setScriptId(scriptId);
            String scriptFileName = (String) monitorProperties.get("sfn");
            rbm.setScriptFileName(scriptFileName);
            Boolean isScreenShotDC = (Boolean) monitorProperties.get("ssDc");
            rbm.setScreenShotDc(isScreenShotDC);
            Boolean storeHTMLResponse = (Boolean) monitorProperties.get("storeHtmlResp");
            rbm.isHTMLResponseRequired(storeHTMLResponse);
            Boolean storeTroubleScreenShot = (Boolean) monitorProperties.get("storeTroubleScrnSht");
            rbm.isTroubleScreenShotRequired(storeTroubleScreenShot);
            // A table without "currStat" also yields 0; main's value 1 becomes 0.
            if(monitorProperties.containsKey("currStat")){
                int currentStatus = (int)monitorProperties.get("currStat");
                // status 5 maps to 1, any other status to 0
                currentStatus = currentStatus==5?1:0;
                rbm.setCurrentStatus(currentStatus);
            }else{
                rbm.setCurrentStatus(0);
            }

            // Optional entries reach the executor only when present; otherwise its setter is not
            // called.
            if(monitorProperties.get("blockDomains") != null) {
                String blockDomains = (String) monitorProperties.get("blockDomains");
                rbm.setBlockDomains(blockDomains);
            }

            if(monitorProperties.get("postUrl") != null) {
                String postUrl = (String) monitorProperties.get("postUrl");
                rbm.setPostURL(postUrl);
            }

            String resolution = (String) monitorProperties.get("resolution");
            rbm.setResolution(resolution);

            String userAgent = (String) monitorProperties.get("userAgent");
            rbm.setUserAgent(userAgent);

            String totpKey = (String) monitorProperties.get("totpKey");
            rbm.setTotpKey(totpKey);

            String acceptUntrustedCertificates = "true";
            if(monitorProperties.get("acceptUntrustedCertificates") != null) {
                acceptUntrustedCertificates = (String) monitorProperties.get("acceptUntrustedCertificates");
                rbm.setAcceptUntrustedCertificates(acceptUntrustedCertificates);
            }

            if(monitorProperties.get("refetchScriptCount") != null) {
                int refetchScriptCount = (int) monitorProperties.get("refetchScriptCount");
                rbm.setRefetchScriptCount(refetchScriptCount);
            }

            // Registered before execution so getExecutorInstance can find the executor while its
            // script is running.
            addToRBMExecutorPool(scriptId, rbm);

                responseMap = rbm.execute();

        } catch (Exception e) {
            RBMLog.log("Exception occured in main method : " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
        }

        return responseMap;

    }


    /**
     * Runs execute once with a hand-built table holding the required keys, after pointing
     * python.path and eum.home at local folders.
     */
    public static void main(String[] args) {
        System.setProperty("python.path", "D:" + File.separator + "Site24x7" + File.separator + "build" + File.separator + "RBM" + File.separator + "AdventNet" + File.separator + "Sas" + File.separator + "RealBrowser" + File.separator + "scripts");
        System.setProperty("eum.home", "D:" + File.separator + "Site24x7" + File.separator + "build" + File.separator + "RBM" + File.separator + "AdventNet" + File.separator + "Sas");

        Hashtable<Object, Object> monitorProperties = new Hashtable<Object, Object>();
        monitorProperties.put("mid", "10000");
        monitorProperties.put("bt", 1);
        monitorProperties.put("bv", 0);
        monitorProperties.put("tt", 1000);
        monitorProperties.put("pglt", 1000);
        monitorProperties.put("jserr", false);
        monitorProperties.put("isTestPlayBack", false);
        monitorProperties.put("locId", "3");
        monitorProperties.put("ct", 12379234239l);
        monitorProperties.put("sfn", "D:/Site24x7/build/RBM/AdventNet/Sas/testrun.py");
        monitorProperties.put("ssDc", true);
        monitorProperties.put("storeHtmlResp", false);
        monitorProperties.put("storeTroubleScrnSht", false);
        monitorProperties.put("resolution", "1366,768");
        monitorProperties.put("currStat", 1);

        RealBrowserExecutorPool pool = new RealBrowserExecutorPool();
        pool.execute(monitorProperties);
    }
}
