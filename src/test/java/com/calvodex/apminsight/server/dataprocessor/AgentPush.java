package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.util.HashMap;
import java.util.Map;

/** An application and instance created behind the licence on a freshly started host stand-in, as the agent's connect does. */
public final class AgentPush {
    public final ApmInsightHost host;
    public final long appId;
    public final long insId;

    private AgentPush(ApmInsightHost host, long appId, long insId) {
        this.host = host;
        this.appId = appId;
        this.insId = insId;
    }

    public static AgentPush start() throws Exception {
        ApmInsightHost host = ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "shop");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "6.0");
        connect.put("hostname", "app-1");
        connect.put("port", 8080);
        long insId = host.addInstance(connect);   // the agent's connect, past the (refusing) licence
        return new AgentPush(host, APMInsightDBUtil.getAppIdForInsId(insId), insId);
    }
}
