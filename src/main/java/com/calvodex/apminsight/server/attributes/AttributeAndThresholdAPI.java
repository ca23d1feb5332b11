/*
 * Reads and writes each monitor's last agent communication time through named SQL templates on the
 * default adapter, logging any failure as a warning instead of throwing it.
 */
package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The time each monitor's agent last sent data, kept in apm_agentcommunication.
 */
public class AttributeAndThresholdAPI {
    private static final Logger LOGGER = Logger.getLogger("apminsight");

    /** The stored time, -1 when none is stored. */
    public static Long getAgentCommunicationTime(String resourceId) {
        try {
            // A resourceId that is not a number throws here and lands in the catch, so it reads as
            // -1, just like a missing row.
            String sql = SQLQueryAPI.getSQLString("get.agent.communication.time", new Object[]{Long.valueOf(resourceId)});
            Object value = SQLQueryAPI.getFirstValue(sql, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return value == null ? -1L : ((Number) value).longValue();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the agent communication time of " + resourceId, e);
            return -1L;
        }
    }

    public static void updateAgentCommunicationTime(Long monitorId, long time) {
        try {
            // time is bound twice, after monitorId, filling two placeholders of the template.
            SQLQueryAPI.executeUpdate("update.agent.communication.time", new Object[]{monitorId, time, time}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to store the agent communication time of " + monitorId, e);
        }
    }

    private AttributeAndThresholdAPI() {
    }
}
