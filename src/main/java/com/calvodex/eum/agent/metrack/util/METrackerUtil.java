package com.calvodex.eum.agent.metrack.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

/**
 * Start-up metrics of the agent (start time, start end time, first connection to the server)
 * that EUMMetrackDataPusher reports when the server asked for them (COLLECTMETRACKDATA=true).
 * First-start details are kept in &lt;eum.home&gt;/conf/metrack.properties so they survive restarts.
 */
public class METrackerUtil {

    public static final String METRACK_FILE = "metrack.properties";

    private static long agentStartupTime = -1;
    private static long agentStartEndTime = -1;
    private static long apmConnectivityTime = -1;
    private static String agentId = "-1";
    private static boolean collectMETrackData = false;

    public static void setAgentStartupTime(long time) {
        agentStartupTime = time;
    }

    public static long getAgentStartupTime() {
        return agentStartupTime;
    }

    public static void setAgentStartEndTime(long time) {
        agentStartEndTime = time;
    }

    public static long getAgentStartEndTime() {
        return agentStartEndTime;
    }

    public static void setApmConnectivityTime(long time) {
        apmConnectivityTime = time;
    }

    public static long getApmConnectivityTime() {
        return apmConnectivityTime;
    }

    public static void setAgentId(String id) {
        agentId = id;
    }

    public static String getAgentId() {
        return agentId;
    }

    public static void setCollectMETrackData(boolean collect) {
        collectMETrackData = collect;
    }

    public static void setCollectMETrackData(Boolean collect) {
        collectMETrackData = collect != null && collect.booleanValue();
    }

    public static boolean isCollectMETrackData() {
        return collectMETrackData;
    }

    private static File getMetrackFile() {
        return new File(System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + METRACK_FILE);
    }

    /** The first-start details recorded so far (empty when none). */
    public static synchronized Properties getFirstStartupDetails() {
        Properties props = Util.getFileAsProperties(getMetrackFile().getPath());
        return props != null ? props : new Properties();
    }

    /**
     * Records key=value in the first-start details. With onlyIfAbsent an existing value is kept,
     * so the first occurrence (e.g. the first connection to the server) stays recorded.
     */
    public static synchronized void updateFirstStartupDetails(String key, String value, boolean onlyIfAbsent) {
        try {
            Properties props = getFirstStartupDetails();
            if (onlyIfAbsent && props.containsKey(key)) {
                return;
            }
            props.setProperty(key, value);
            File f = getMetrackFile();
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(f)) {
                props.store(out, "agent first start details");
            }
        } catch (Exception e) {
            EUMLog.log("METRACK", "METrackerUtil.updateFirstStartupDetails() : " + e.getMessage());
        }
    }

    /** Takes COLLECTMETRACKDATA from the root attributes of the server's configuration reply, when present. */
    public static void parseResponseForMetrackerKey(String response) {
        try {
            ArrayList list = XMLParser.parse(response);
            for (Object o : list) {
                Hashtable props = (Hashtable) ((HashMap) o).get("properties");
                if (props != null && props.get("COLLECTMETRACKDATA") != null) {
                    setCollectMETrackData(Boolean.parseBoolean(String.valueOf(props.get("COLLECTMETRACKDATA"))));
                    EUMLog.log("METRACK", "METrackerUtil :: COLLECTMETRACKDATA = " + collectMETrackData);
                    return;
                }
            }
        } catch (Exception e) {
            EUMLog.log("METRACK", "METrackerUtil.parseResponseForMetrackerKey() : " + e.getMessage());
        }
    }
}
