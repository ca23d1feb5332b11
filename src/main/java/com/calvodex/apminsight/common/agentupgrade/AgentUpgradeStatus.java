/*
 * Holds an upgrade status as three fields that the full constructor sets together. After that,
 * only the status code and the message can be replaced; the agent version stays as given.
 */
package com.calvodex.apminsight.common.agentupgrade;

/**
 * An instance's upgrade status: the step, the agent version it concerns and a message.
 */
public class AgentUpgradeStatus {
    private AgentUpgradeStatusCode statusCode;
    private float agentVersion;
    private String message;

    /**
     * Leaves the code and message null and the version 0 until the setters run.
     */
    public AgentUpgradeStatus() {
    }

    public AgentUpgradeStatus(AgentUpgradeStatusCode statusCode, float agentVersion, String message) {
        this.statusCode = statusCode;
        this.agentVersion = agentVersion;
        this.message = message;
    }

    public AgentUpgradeStatusCode getAgentUpgradeStatusCode() {
        return statusCode;
    }

    public void setAgentUpgradeStatusCode(AgentUpgradeStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public float getAgentVersion() {
        return agentVersion;
    }

    public String getStatusMessage() {
        return message;
    }

    public void setStatusMessage(String message) {
        this.message = message;
    }
}
