/*
 * Starts the external real-browser agent through a platform start script, forwards monitor
 * property tables to it over a localhost socket and returns the Map the agent writes back. All
 * state is static: is_AGENT_STARTED and is_AGENT_RUNNING form a start-up handshake that callers
 * poll through isAgentRunning, pollCount counts requests since the last shutDown, and
 * resourceQueue holds resource ids whose requests are still in flight. When enough polls have
 * built up and nothing is in flight, getResponse shuts the agent down, starts it again and deletes
 * browser profile folders from the temp directory.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class RBMAgentController implements ServerInterface {

    /**
     * Set by startAgent when the start script exits with 0 or -1; cleared when a connection to the
     * agent port fails or the start process cannot be created.
     */
    private        static boolean  is_AGENT_RUNNING = false;
    /**
     * True from the moment isAgentRunning launches the agent until startAgent returns, so
     * concurrent callers wait instead of launching a second agent.
     */
    private        static boolean  is_AGENT_STARTED = false;
    /**
     * Default 50, replaced by the "threshold" entry of geckoprops.conf when that entry parses as
     * an int.
     */
    private static int pollRestartThreshold = 50;
    private static int pollCount = 0;

    /**
     * Concurrent set so parallel getResponse calls can add and remove ids; two in-flight requests
     * with the same resource id share one entry, and the first to finish removes it.
     */
    private static Set<String> resourceQueue = ConcurrentHashMap.newKeySet();


    /**
     * Three outcomes: true once the agent is known to be running; false while another start is
     * under way; otherwise this call marks the start, runs startAgent synchronously, including its
     * 30 second wait, and still returns false, so the caller asks again and gets true on the next
     * call if the start succeeded.
     */
    public boolean isAgentRunning(int port, int browserType) {
        if (is_AGENT_RUNNING) {
            EUMLog.log("REALBROWSERDC", "RBM Agent is in running state");
            return true;
        }
        if (is_AGENT_STARTED) {
            //= false so RBM not running. But it has been started
            //we have to wait
            EUMLog.log("REALBROWSERDC", "RBM Agent is under startup");
            return false; // Return false to wait in the caller side.
        }
        EUMLog.log("REALBROWSERDC", "Going to start RBM Agent!");
        is_AGENT_STARTED = true;
        startAgent(port, false, browserType);

        //unless this has been reverted to true then we have to wait. So return false.
        return false;
    }

    public void startServer(String[] args) throws Exception {}

    public boolean isStarted() {
        return is_AGENT_RUNNING;
    }

    static {
        // Reads eum.home/conf/geckoprops.conf; when the file is absent or reading or parsing
        // fails, pollRestartThreshold keeps its default.
        File file = new File(System.getProperty("eum.home") + File.separator +
                "conf" + File.separator + "geckoprops.conf");
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            Properties      rbmProps        = new Properties();
            try {
                fileInputStream = new FileInputStream(file);
                rbmProps.load(fileInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String threshold = rbmProps.getProperty("threshold");
            if (threshold != null) {
                try {
                    pollRestartThreshold = Integer.parseInt(threshold);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void shutDown() {
        shutDown(Constants.rbmPort);
    }

    /**
     * Sends a one-entry table keyed "shutdown" to the agent port without waiting for a reply.
     * pollCount is reset in finally, so even a failed connection restarts the count.
     */
    public void shutDown(int port) {
        EUMLog.log("REALBROWSERDC", "Poll count : " + pollCount + "     ::::::::::    Poll threshold : " + pollRestartThreshold + "      :::::::::   Shutdown Called");
        BufferedOutputStream     bufferedOutputStream = null;
        ObjectOutputStream       objectOutputStream   = null;
        try {
            Socket socket = new Socket("localhost", port);
            Hashtable monitorProperties = new Hashtable();
            monitorProperties.put("shutdown", "shutdown");
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            objectOutputStream   = new ObjectOutputStream(bufferedOutputStream);
            objectOutputStream.writeObject(monitorProperties);
            objectOutputStream.flush();
            socket.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if(objectOutputStream != null) {
                    objectOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (RBMAgentController.class) {
                pollCount = 0;
            }
        }
    }

    /**
     * pollCount and resourceQueue are updated before connecting, so a request that cannot connect
     * still counts toward a restart.
     */
    public Map getResponse(Hashtable monitorProperties, int port, String resourceid, int browserType) {
        synchronized (RBMAgentController.class) {
            pollCount++;
        }
        resourceQueue.add(resourceid);
        Map                      response             = null;
        BufferedOutputStream     bufferedOutputStream = null;
        ObjectOutputStream       objectOutputStream   = null;
        InputStream              inputStream          = null;
        Socket                   socket               = null;
        try {
            try {
                socket = new Socket("localhost", port);
            } catch(IOException ex) {
                is_AGENT_RUNNING = false;
                EUMLog.log("REALBROWSERDC", "RBM agent is not running");
                throw ex;
            }
            // The read timeout spans the agent's whole script run plus a margin of 120 seconds, or
            // 420 seconds for test playback; a 60000 ms script timeout gives 180000 ms, or 480000
            // ms for test playback.
            int             timeout = (int)Constants.getRbmScriptTimeout() + 120000;
            if(monitorProperties.containsKey("isTestPlayBack") && ("true".equals(String.valueOf(monitorProperties.get("isTestPlayBack"))))) {
                timeout = (int)Constants.getRbmScriptTimeout() + 420000;
            }
            socket.setSoTimeout(timeout);
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            objectOutputStream   = new ObjectOutputStream(bufferedOutputStream);
            objectOutputStream.writeObject(monitorProperties);
            objectOutputStream.flush();
            {
                inputStream = socket.getInputStream();
                ArrayList<Class<?>> safeClasses = new ArrayList<>();
                safeClasses.add(Boolean.class);
                safeClasses.add(HashMap.class);
                safeClasses.add(ArrayList.class);
                safeClasses.add(Properties.class);
                safeClasses.add(Hashtable.class);
                // Map is the accepted top-level type, with HashMap, ArrayList, Properties,
                // Hashtable and Boolean listed as allowed classes plus two numeric limits.
                response = (Map)EUMSecurityUtil.safeReadObject(Map.class, safeClasses, 2500L, 100000000L, inputStream, false);
            }
            EUMLog.log("REALBROWSERDC","[" + resourceid + "] Response received in RealBrowserWorker");
        } catch (Exception e) {
            e.printStackTrace();
            // response is still null here; with a null message it stays null and null is returned,
            // while any other message yields an empty Properties unless it reports a read timeout.
            String errMsg = "";
            if(e.getMessage() != null) {
                if (response == null) {
                    response = new java.util.Properties();
                }
                errMsg = e.getMessage();
            }
            // "Read timed out" is the message of the SocketTimeoutException thrown once
            // setSoTimeout elapses during the blocking read; the reply becomes an unavailable
            // result with the script-timeout error code and placeholder values for the other
            // result keys.
            if(errMsg.indexOf("Read timed out") != -1) {
                int errorcode = Constants.REALBROWSER_SCRIPT_TIMEOUT;
                response.put("errorCode", errorcode);
                response.put("availability", false);

                //Adding dummy keys
                response.put("errorVariables", new HashMap<Object, Object>());
                response.put("failedStepId", (long) 0);
                response.put("failedActionId", 0);
                response.put("failedURL", "");
                response.put("reason", "eum.dc.errorcode.9012");
                response.put("steps", new ArrayList<>());
            }
        } finally {
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (inputStream != null) {
                        inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Removed before the restart check so this request no longer counts as in flight.
            resourceQueue.remove(resourceid);
            EUMLog.log("REALBROWSERDC","[ "+resourceid+" ] :: getResponse() :: Resource Queue : "+resourceQueue);
            String osname = System.getProperty("os.name").toLowerCase();
            boolean isWindows = osname.contains("windows");

            // Restarts happen only when no request is in flight. With the default threshold of 50
            // the second branch fires first, once pollCount reaches 20; the threshold branch only
            // comes first when configured below 20. shutDown resets pollCount to 0.
            if (pollCount >= pollRestartThreshold && resourceQueue.isEmpty()) {
                shutDown(port);
                // The restart passes killRealBrowserAgent so the start script receives that extra
                // argument.
                startAgent(port, true, browserType);
                //only after restarting the rbm agent we delete the profilefiles
                // ( will be regenerated until we delete files forcefully )
                deleteProfileFiles();
            } else if (pollCount >= 20 && resourceQueue.isEmpty()) {
                shutDown(port);
                startAgent(port, true, browserType);
                //only after restarting the rbm agent we delete the profilefiles
                // ( will be regenerated until we delete files forcefully )
                deleteProfileFiles();
            }
        }

        return response;
    }

    private void deleteProfileFiles() {
        try {
            // Uses commons-io wildcard matching to find entries of java.io.tmpdir whose names
            // start with rust_mozprofile and deletes each recursively.
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            EUMLog.log("REALBROWSERDC", "RBMAgentController :: deleteProfileFiles() :: Going to delete temp files created under :: " + tmpDir.getCanonicalPath());
            List<String> profileDirs = new ArrayList<>();
            profileDirs.add("rust_mozprofile*");
            FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
            File[] files = tmpDir.listFiles(profileDirsFilter);
            // listFiles returns null when the temp directory cannot be listed, and the resulting
            // exception lands in the outer catch; a failure on one folder is logged and the loop
            // moves on.
            for (File profileDir : files) {
                EUMLog.log("REALBROWSERDC", "RBMAgentController :: deleteProfileFiles() :: Going to delete  :: " + profileDir.getCanonicalPath());
                try {
                    FileUtils.deleteDirectory(profileDir);
                } catch (Exception ex) {
                    EUMLog.log("REALBROWSERDC", "RBMAgentController :: deleteProfileFiles() :: Failed to delete  :: " + profileDir.getCanonicalPath() + " :: Message :: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Runs startRealBrowserAgent.bat through cmd.exe /c start on Windows, or
     * startRealBrowserAgent.sh through the configured Unix shell with the display variable, from
     * the ./RealBrowser directory.
     */
    private void startAgent(int port, boolean killRealBrowserAgent, int browserType) {
        try {
            File            f       = new File("." + File.separator + "RealBrowser");
            List<String>    scriptArgs        = new ArrayList<String>();
            String          path;
            if (System.getProperty("os.name").contains("Windows")) {
                path = "cmd.exe";
                scriptArgs.add("/c");
                scriptArgs.add("start");
                scriptArgs.add("startRealBrowserAgent.bat");
            } else {
                path = Constants.UNIX_SHELL_PATH;
                scriptArgs.add("startRealBrowserAgent.sh");
                scriptArgs.add(Constants.getDisplayVariable());
            }
            //TOOD : For now killing the process before agent run. Would be better to find the process instance, for the provided port, and kill it
            if (killRealBrowserAgent) {
                EUMLog.log("REALBROWSERDC","Restarting the agent at : "+System.currentTimeMillis());
                scriptArgs.add("killRealBrowserAgent");
            }
            // The browser agent runs on this JVM's class path.
            ProcessBuilderUtil pb = new ProcessBuilderUtil(path, scriptArgs, java.util.Collections.singletonMap("EUM_CLASSPATH", System.getProperty("java.class.path")), 120);
            if(System.getProperty("os.name").contains("Windows")) {
                pb.setAddWindowsPath(true);
            }
            pb.setExecutionDirectory(f);
            pb.setReadIOStream(false);
            pb.setRetryGetExitValue(true);
            // Exit code 0 or -1 counts as started; any other code leaves is_AGENT_RUNNING as it
            // was.
            if(pb.runProcess()) {
                int exitCode = pb.getExitValue();
                EUMLog.log("REALBROWSERDC", "Exit code is " + exitCode);
                if ((System.getProperty("os.name").contains("Windows") && (exitCode == 0))
                        || (exitCode == 0) || (exitCode == -1)) {
                    EUMLog.log("REALBROWSERDC", "RBM Agent started sucessfully");
                    is_AGENT_RUNNING = true;
                }
                // Callers of isAgentRunning keep waiting during these 30 seconds because
                // is_AGENT_STARTED is cleared only afterwards.
                Thread.sleep(30 * 1000);
                is_AGENT_STARTED = false;
            } else {
                EUMLog.log("REALBROWSERDC", "Process to start RBM Agent is not created!");
                is_AGENT_RUNNING = false;
                is_AGENT_STARTED = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("REALBROWSERDC", "Error in start Agent... :: " + e.getMessage());
            // Clearing the flag lets the next isAgentRunning call try the start again.
            is_AGENT_STARTED = false;
        }
    }
}
