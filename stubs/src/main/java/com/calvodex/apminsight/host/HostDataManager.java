/*
 * Stand-in for the host's data manager: the concrete AbstractDataManager the host runs once a day.
 * Under its retention policy it drops the partitions of every application that ended before now
 * minus the retention of their data type (and forgets them), then the trace info collected before
 * the raw-data retention (AbstractDataManager.dropTracesInfoFromDB).
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.datamgmt.AbstractDataManager;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.logging.Level;

public class HostDataManager extends AbstractDataManager implements Runnable {

    public HostDataManager(DataManagementPolicy dmPolicy) {
        super(dmPolicy);
    }

    public void run() {
        long now = System.currentTimeMillis();
        for (Long applicationId : InsightUtilApi.getAllApplicationIds()) {
            for (APMDataTableType dtType : APMDataTableType.values()) {
                for (DataType dataType : dtType.getSupportedDataTypes()) {
                    try {
                        String[] tables = DefaultPartitionHandler.getTablesEndedBefore(dtType, dataType, applicationId, now - getDataManagementPolicy().getRetentionFor(dataType));
                        if (tables.length > 0) {
                            dropData(tables);
                            DefaultPartitionHandler.removePartitionInfo(tables);
                        }
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to purge the old partitions of " + dtType.getLookupInfo(dataType, applicationId), e);
                    }
                }
            }
        }
        dropTracesInfoFromDB();
    }
}
