/*
 * Checks that a dynamic metric row is written to the application's current raw partition of the
 * component-details table. The row is given as a list of column names and a matching array of
 * values, and it must be readable again by its component id and count.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class DynamicMetricDataInserterTest {

    /** Component metrics of the named columns go into the application's current partition. */
    @Test
    void componentSplitupIsInserted() throws Exception {
        AgentPush agent = AgentPush.start();
        // Names and values pair up by position, so componentid 9, responsetime 250 and count 3
        // land in one row. Reordering one list without the other would put values in the wrong
        // columns.
        new DynamicMetricDataInserter(Arrays.asList("transactionid", "instanceid", "collectiontime", "componentid", "responsetime", "count"),
                APMDataTableType.COMPONENTDETAILS_DATA, agent.appId, new Object[]{5, agent.insId, 1000, 9, 250, 3}).run();
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.COMPONENTDETAILS_DATA, DataType.RAW, agent.appId);
        // The row is filtered on componentid 9 and count 3, so the read returns this push's
        // response time of 250.
        assertEquals(250, ((Number) SQLQueryAPI.getFirstValue("SELECT responsetime FROM " + table + " WHERE componentid = 9 AND count = 3", SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())).intValue());
    }
}
