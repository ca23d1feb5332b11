/*
 * Serves one agent-side socket connection: run reads a property Hashtable sent by the controller,
 * hands it to a new RealBrowserExecutorPool and writes the resulting Map back as a serialized
 * object before closing everything. setSocket must be called before run, since a null socket makes
 * run do nothing. The static inProgressMonitors list is shared by all instances; each connection
 * adds its "mid" value on receipt and removes it in run's catch when a later step throws, or in
 * sendResponse once the reply has been attempted.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PlayController implements Runnable {
    /**
     * Shared across all controllers and threads; Vector synchronizes each add and remove. Entries
     * are "mid" values turned into strings, so a missing "mid" is stored as "null".
     */
    public static Vector<String> inProgressMonitors = new Vector<String>();
    Socket clientSocket                   = null;
    Hashtable<Object, Object> monitorProperties = null;
    Map responseMap                       = null;
    RealBrowserAgent agent                = null;
    InputStream inputStream               = null;
    ObjectOutputStream objectOutputStream = null;
    int timeout                           = 130000;

    public PlayController() {
    }

    public PlayController(RealBrowserAgent agent) {
        this.agent = agent;
    }

    public void setMonitorProperties(Properties monProps) {
        monitorProperties = monProps;
    }

    public void run() {

        try {
            if (clientSocket != null) {
                inputStream = clientSocket.getInputStream();
                ArrayList<Class<?>> safeClasses = new ArrayList<>();
                safeClasses.add(Boolean.class);
                safeClasses.add(Object.class);
                // Only Hashtable is accepted as the top-level type, with Boolean and Object passed
                // to EUMSecurityUtil as allowed classes along with two numeric limits.
                monitorProperties = (Hashtable) EUMSecurityUtil.safeReadObject(Hashtable.class, safeClasses,
                        100L, 5000000L, inputStream, false);
                inProgressMonitors.add("" + monitorProperties.get("mid"));
                Properties logProps = new Properties();
                // The copy lets the TOTP key be left out of the log line without removing it from
                // the table the executor receives.
                logProps.putAll(monitorProperties);
                logProps.remove("totpKey");
                RBMLog.log("RBM PlayContrller : Receieved properties - " + logProps);
                if (monitorProperties != null) {
                    // A "shutdown" entry, as sent by RBMAgentController.shutDown, stops the agent
                    // first; execution still follows with the same table.
                    if (monitorProperties.containsKey("shutdown")) {
                        agent.shutDown();
                    }
                    RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
                    responseMap = executorPool.execute(monitorProperties);
                    // The output stream is opened only after execution returns, so the peer stays
                    // blocked on its read for the whole script run.
                    objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket
                            .getOutputStream()));
                    sendResponse();
                }
            }
        } catch (Exception e) {
            RBMLog.logError(Util.getStackTrace(e));
            if (monitorProperties != null) {
                inProgressMonitors.remove("" + monitorProperties.get("mid"));
            }
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception e1) {
                RBMLog.logError(Util.getStackTrace(e1));
            }
        }
    }

    public void setSocket(Socket socket) {
        clientSocket = socket;
    }

    public void sendResponse() {

        try {
            if (objectOutputStream != null) {
                // A null or empty result writes nothing; the peer then sees the stream close
                // without an object.
                if (responseMap != null && !responseMap.isEmpty()) {
                    objectOutputStream.writeObject(responseMap);
                    objectOutputStream.flush();
                }
            }
        } catch (IOException e) {
            RBMLog.log("RBM PlayContrller : Exception occured while waiting/sending response - " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
        } finally {
            // objectOutputStream is set only after execute returned, so this clears the entry
            // added in run; failures before that point are cleared by run's catch.
            if (objectOutputStream != null && monitorProperties != null) {
                inProgressMonitors.remove("" + monitorProperties.get("mid"));
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception e1) {
                RBMLog.logError(Util.getStackTrace(e1));
            }
        }
    }

    /**
     * Null until run has executed a script.
     */
    public Map<Object, Object> getResponse() {

        return responseMap;

    }
}
