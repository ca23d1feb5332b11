package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.HashMap;
import java.util.Map;

/** An application and instance created behind the licence on a freshly started host stand-in. */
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
        System.setProperty("apminsight.tracesdir", "target/apminsight");
        ApmInsightHost host = ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "shop");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "6.0");
        connect.put("hostname", "app-1");
        connect.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        // the agent's settings, made on its first connect
        APMInsightUtil.createAgentConfig(insId, new HashMap(), new HashMap(), false);
        return new AgentPush(host, appId, insId);
    }
}
