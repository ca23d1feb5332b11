package com.calvodex.apminsight.common.agentupgrade;

/**
 * Steps of an agent upgrade.
 */
public enum AgentUpgradeStatusCode {
    UPDATE_AVAILABLE, UPDATE_SCHEDULED, ERROR_INVALID_SCHEDULE, ERROR_OCCURRED, AGENT_REQUEST, DOWNLOAD_SUCCESS
}
