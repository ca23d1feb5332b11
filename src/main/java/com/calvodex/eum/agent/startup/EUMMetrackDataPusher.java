package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.metrack.util.METrackerUtil;
import com.calvodex.eum.util.EUMLog;

/**
 * Records the agent's start-up metrics (start, start end, first connection to the central server
 * and the first-start details) in the METRACK log, when the server asked for them.
 */
public class EUMMetrackDataPusher implements Runnable {

    @Override
    public void run() {
        try {
            if (!METrackerUtil.isCollectMETrackData()) {
                EUMLog.log("METRACK", "EUMMetrackDataPusher :: metrack data collection not enabled");
                return;
            }
            EUMLog.log("METRACK", "EUMMetrackDataPusher :: agentid=" + METrackerUtil.getAgentId()
                    + " agentStartupTime=" + METrackerUtil.getAgentStartupTime()
                    + " agentStartEndTime=" + METrackerUtil.getAgentStartEndTime()
                    + " apmConnectivityTime=" + METrackerUtil.getApmConnectivityTime()
                    + " firstStartupDetails=" + METrackerUtil.getFirstStartupDetails());
        } catch (Exception e) {
            EUMLog.log("METRACK", "EUMMetrackDataPusher :: " + e.getMessage());
        }
    }
}
