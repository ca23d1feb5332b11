package com.calvodex.apminsight.common.response;

/**
 * What the server answers an agent (and what the licence handler decides).
 */
public enum ResponseCode {
    LICENSE_OK,
    LICENSE_EXPIRED,
    LICENSE_INSTANCES_EXCEEDED,
    DELETE_AGENT,
    MANAGE_AGENT,
    UNMANAGE_AGENT,
    AGENT_COFIG_UPDATED
}
