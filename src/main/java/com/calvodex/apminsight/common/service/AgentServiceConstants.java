package com.calvodex.apminsight.common.service;

/**
 * Constants shared with the agent service; none are read by this area.
 */
public interface AgentServiceConstants {
}
