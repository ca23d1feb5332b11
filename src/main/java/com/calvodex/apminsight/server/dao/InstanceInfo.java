/*
 * Holds one running agent instance exactly as passed to the constructor, with no conversion or
 * defaults. ApplicationInfo keeps an array of these, lists their ids and finds one by id. The
 * fields form the holder's JSON through JSONConverter, so renaming a field changes the keys of
 * that JSON.
 */
package com.calvodex.apminsight.server.dao;

/**
 * An instance (one running agent) of an application.
 */
public class InstanceInfo extends JSONConverter {
    private long instanceId;
    private String instanceName;
    private String applicationName;
    private String host;
    /**
     * Boxed, so unlike instanceId it can hold null.
     */
    private Long serverId;
    private float agentVersion;
    private String serviceVersion;
    /**
     * The agent kind. InstanceType also carries the agent version currently shipped for each kind,
     * alongside this instance's own agentVersion.
     */
    private InstanceType iType;
    private boolean cloudIns;

    public InstanceInfo(long instanceId, String instanceName, String applicationName, String host, Long serverId, float agentVersion,
                        String serviceVersion, InstanceType iType, boolean cloudIns) {
        this.instanceId = instanceId;
        this.instanceName = instanceName;
        this.applicationName = applicationName;
        this.host = host;
        this.serverId = serverId;
        this.agentVersion = agentVersion;
        this.serviceVersion = serviceVersion;
        this.iType = iType;
        this.cloudIns = cloudIns;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getHost() {
        return host;
    }

    public Long getServerId() {
        return serverId;
    }

    public float getAgentVersion() {
        return agentVersion;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public InstanceType getiType() {
        return iType;
    }

    public boolean isCloudIns() {
        return cloudIns;
    }
}
