/*
 * Declares an abstract Runnable whose subclasses must supply processMetric and four save methods
 * taking timestamps and lists of application IDs.
 */
package com.calvodex.apminsight.server.dataprocessor;

import java.util.List;

public abstract class AbstractMetricDataProcessor implements Runnable{

	abstract protected void processMetric(List metricData);
	abstract protected void saveInstanceApdexRT(List applicationIDs); 
	protected abstract void saveWTApdexRT(long timeStamp, List applicationID);
	protected abstract void saveDataBaseRT(long interval_ts, long timeStamp,List applicationId);
	protected abstract void saveDBOperationRT(long interval_ts, long timeStamp,long timeStamp2, List applicationId) ;
}
