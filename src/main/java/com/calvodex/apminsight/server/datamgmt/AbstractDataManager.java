/*
 * Implements shared purge steps for a data manager: dropping raw-data tables by name and deleting
 * trace rows older than the raw-data retention period. The retention policy is fixed at
 * construction and supplies the trace cutoff. Both purges build SQL from named queries through
 * SQLQueryAPI, run it on the raw-data adapter, and log failures rather than throwing them.
 */
package com.calvodex.apminsight.server.datamgmt;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataManager;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;

import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractDataManager implements DataManager, APMInsightConstants{

    private final DataManagementPolicy dmPolicy;

    public AbstractDataManager(DataManagementPolicy dmPolicy) {
        this.dmPolicy = dmPolicy;
    }
    
    public DataManagementPolicy getDataManagementPolicy() {
        return dmPolicy;
    }
    
    /**
     * Drops all the named tables in one statement built from their comma-separated names. Errors
     * while building or running that statement are logged at SEVERE and swallowed.
     */
    public void dropData(final String[] tablesToPurge) throws Exception {
        
        if (tablesToPurge == null || tablesToPurge.length == 0) {
            APMInsightLogger.getLogger().log(Level.INFO, "DATA CLEANUP no tables to purge");
            return;
        }
        
        APMInsightLogger.getLogger().log(Level.INFO, "APMInsight " + "AbstractDataManager" + " droping data");

        if (tablesToPurge != null && tablesToPurge.length > 0) {
            String tableNamesCrit = StringUtils.getAsCSV(tablesToPurge, false);
            APMInsightLogger.getLogger().log(Level.INFO, "APMINSIGHT DROP TABLES List :: "+tableNamesCrit);
            try {
                // MSSQL uses the plain drop query and every other database type uses the if-exists
                // form. Each takes the table list as its only argument.
                String queryName = SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL) ? "drop.table" : "drop.table.ifexists";
                String dropQuery = SQLQueryAPI.getSQLString(queryName, new Object[]{tableNamesCrit});
                SQLQueryAPI.executeUpdate(dropQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            } catch (final Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn\'t drop table - " + tableNamesCrit, e);
            }
        }
    }

    /**
     * The cutoff is now minus the RAW retention, so a retention of zero targets everything before
     * the current moment.
     */
    public void dropTracesInfoFromDB(){
        long retentionTimeMillis = getDataManagementPolicy().getRetentionFor(DataType.RAW);
        long actualDeletionTime = System.currentTimeMillis() - retentionTimeMillis;
        long deleteBeforeMillis = -1;
        try {
            // Formatting and then reparsing through TRACE_DIR_FMT truncates the cutoff to that
            // format's precision. If parsing fails, the exact cutoff is kept.
            deleteBeforeMillis = TRACE_DIR_FMT.parse(TRACE_DIR_FMT.format(actualDeletionTime)).getTime();
        } catch (ParseException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to truncate the timeInMillis -> date -> startTimeInMillis. Assigning the non truncated value");
            deleteBeforeMillis = actualDeletionTime;
        }
        // Trace rows collected before the cutoff are deleted from every trace-info partition.
        try {
            // One try wraps the whole loop, so a failed delete skips the remaining partitions and
            // only the cutoff is logged.
            List traceTables = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("get.traceinfo.partition.tables"), 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object traceTable : traceTables) {
                SQLQueryAPI.executeUpdate("delete.traceinfo.before", new Object[]{traceTable, deleteBeforeMillis}, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't delete the traces collected before " + deleteBeforeMillis, e);
        }
    }
}
