/*
 * Inserts one row of metric values into the raw-data partition table that is current for a table
 * type and application, as a Runnable task. The constructor captures the columns, the values and
 * the lookup info. run() resolves the partition table, fills a named SQL template with the table
 * and the comma-joined columns and values, and executes it against the raw-data database adapter.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class DynamicMetricDataInserter extends ThreadLocalsPropagator implements Runnable{
	protected final List<String> columnNames;
	protected final DataTableType dtType;
	protected final long applicationId;
	protected final Object[] metricData;
	protected final String lookUpInfo;
	
	public DynamicMetricDataInserter(List<String> cNames,DataTableType dtType,long applicationId,Object[] metricData) {
		this.columnNames = cNames;
		this.dtType = dtType;
		this.applicationId = applicationId;
		this.metricData = metricData;
		// Lookup info is computed once, at construction, for the RAW data type of this
		// application.
		this.lookUpInfo = dtType.getLookupInfo(DataType.RAW,applicationId);
	}
	@Override
	public void run() {
		try {
			APMInsightLogger.getLogger().log(Level.FINER,"DynamicMetrics insertion started");
			// The partition table is resolved when the task runs, not when it is built, so a
			// queued task writes to whichever table is current at that time.
			final String tableName = DefaultPartitionHandler.getCurrentPartitionTable(dtType,DataType.RAW,applicationId);
			// Columns and values are joined position by position, so columnNames and metricData
			// must have the same length and order.
			String sql = SQLQueryAPI.getSQLString("add.component.splitup.data",
					new Object[] {tableName,StringUtils.getAsCSV(columnNames.toArray(new String[columnNames.size()]),false), StringUtils.getAsCSV(metricData,false)});
			APMInsightLogger.getLogger().log(Level.INFO,"Dynamic Metrics sql formed = "+sql);
			SQLQueryAPI.executeUpdate(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			APMInsightLogger.getLogger().log(Level.FINE,"Dynamic Metrics inserted = {"+ StringUtils.getAsCSV(metricData, false) +"}");
		}
		catch(Exception ex) {
         // Failures are only logged together with the values, and the row is not retried.
         APMInsightLogger.getLogger().log(Level.WARNING,"Exception while inserting dynamic metric data "+Arrays.asList(metricData),ex);
		}
	}

}
