package com.calvodex.apminsight.server.notify;

import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.InstanceInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notifications to the users: an agent upgrade is recorded (cache list APM_AGENT_UPGRADE_TRACK)
 * for the host's notifier to send.
 */
public class NotificationManagerAPI {

    public static void trackAgentUpgrade(InstanceInfo instanceInfo, String agentVersion) {
        if (instanceInfo == null) {
            return;
        }
        Logger.getLogger("apminsight").log(Level.INFO, "Agent of instance {0} upgraded to {1}", new Object[]{instanceInfo.getInstanceId(), agentVersion});
        APMInsightCacheAPI.addToList("APM_AGENT_UPGRADE_TRACK", "R", instanceInfo.getInstanceId() + ":" + agentVersion);
    }

    private NotificationManagerAPI() {
    }
}
