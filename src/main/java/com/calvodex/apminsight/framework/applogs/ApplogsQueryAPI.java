/*
 * Builds query strings for the application-log stores, runs them through InsightUtilApi against
 * the trace, trace-data, exception and event indexes, and turns the returned JSON rows into
 * positional Object[] rows or chart JSON for callers. A typical call appends a sort clause with
 * getQueryWithSort and passes the time window and a "start-end" limit string to the store. It then
 * hands non-empty results to a converter such as processResultJson, processTxnTraceJson or
 * processTraceList, whose array slots callers read by index. The constructResourceId methods
 * produce the where-clause fragment that scopes such queries to an instance, a set of instances or
 * an application. Every method is static and no state is shared between calls.
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApplogsQueryAPI {
	
	/**
	 * Runs the query on the "s247apmtraces" store in "DESC" order without a limit argument and
	 * returns the raw JSON rows unconverted.
	 */
	public static JSONArray executeTraceQuery(String query, Long[] timeWindow){
		return InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, "DESC", query);
	}
	
	/**
	 * The limit is passed through as text; the callers in this class build it as "1-" plus a
	 * count, so a limit of 50 arrives as "1-50".
	 */
	public static JSONArray executeTraceQuery(String query, Long[] timeWindow, String limit){
		return InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, "DESC", limit, query);
	}
	
	/**
	 * The orderBy argument does double duty: it becomes the direction word in the sort clause and
	 * is also passed to the store as its order, so "DESC" yields "... sort <field> desc". A null
	 * or empty result gives a new empty list rather than null, so callers can iterate without a
	 * check.
	 */
	public static List<Object[]> executeTraceQueryWithSort(String query, Long[] timeWindow, String limit, String sortByField, String orderBy) {
		query = getQueryWithSort(query, sortByField, orderBy);		
		JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);
		if(queryResult!=null && !queryResult.isEmpty()) {
			return processResultJson(queryResult);
		}	
		return new ArrayList<Object[]>();
	}
	
	/**
	 * An empty orderBy, or one equal to datacollectiontime, adds no sort clause and leaves only
	 * the "DESC" order handed to the store; any other field is sorted descending. An int limit of
	 * 10 is sent as "1-10", and rows come back in the 25-slot layout of processResultJson.
	 */
	public static List<Object[]> executeTraceQuery(String query, Long[] timeWindow, int limit, String orderBy){
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APM_APPLOG_KEYS.datacollectiontime.name())) {
			query = getQueryWithSort(query, orderBy, "DESC");
		}
		JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
		if(queryResult!=null && !queryResult.isEmpty()) {
			return processResultJson(queryResult);
		}
		return new ArrayList<Object[]>();
	}
	
	/**
	 * Uses the matched-count query, so the reply carries a count of matches alongside the page of
	 * rows.
	 */
	public static JSONObject executeTraceFilterQuery(String query, Long[] timeWindow, String queryLimit, String orderBy, String sort){
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APM_APPLOG_KEYS.datacollectiontime.name())) {
			query = getQueryWithSort(query, orderBy, sort);
		}
		JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtraces", timeWindow, sort, queryLimit, query);
		if(queryResult!=null && !queryResult.isEmpty()) {
			// The store's reply is edited in place: "values" is removed and re-added as converted
			// "traces", and "matched_count" is renamed to "total_count"; any other keys it holds
			// pass through unchanged.
			JSONArray traces = (JSONArray) queryResult.remove("values");
			queryResult.put("traces", processResultJson(traces));
			queryResult.put("total_count", queryResult.remove("matched_count"));
			return queryResult;
		}
		// An empty JSONObject, not null, signals that nothing came back.
		return new JSONObject();
	}

	/**
	 * Joins the two bounds into the limit text, so 0 and 25 become "0-25".
	 */
	public static JSONObject executeTraceFilterQuery(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort){
		return executeTraceFilterQuery(query, timeWindow, startLimit+"-"+endLimit, orderBy, sort);
	}
	
	/**
	 * Same sort and limit handling as the int-limit executeTraceQuery, but rows use the 20-slot
	 * processTxnTraceJson layout, where includeIsErrorTrace decides whether slot 5 holds the error
	 * flag.
	 */
	public static List<Object[]> executeTxnTraceQuery(String query, Long[] timeWindow, int limit, String orderBy, boolean includeIsErrorTrace){
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APM_APPLOG_KEYS.datacollectiontime.name())) {
			query = getQueryWithSort(query, orderBy, "DESC");
		}
		JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
		if(queryResult!=null && !queryResult.isEmpty()) {
			return processTxnTraceJson(queryResult, includeIsErrorTrace);
		}
		return new ArrayList<Object[]>();
	}
	
	/**
	 * Mirrors executeTraceQueryWithSort, again using orderBy both in the sort clause and as the
	 * store order, but converts rows with processTxnTraceJson.
	 */
	public static List<Object[]> executeTxnTraceQueryWithSort(String query, Long[] timeWindow, String limit, String sortByField, String orderBy, boolean includeIsErrorTrace){
		query = getQueryWithSort(query, sortByField, orderBy);		
		JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);
		if(queryResult!=null && !queryResult.isEmpty()) {
			return processTxnTraceJson(queryResult, includeIsErrorTrace);
		}
		return new ArrayList<Object[]>();
	}
	
	
	/**
	 * Converts each trace row into a fixed 25-slot array: 0 transaction id, 1 collection time, 2
	 * resource id, 3 instance id, 4 response time, 5 error flag, 6 trace reason, 7 CPU time, 8
	 * external count, 9 exception count, 10 SQL time, 11 HTTP status, 12 bytes in, 13 bytes out,
	 * 14 memory, 15 internal count, 16 method calls, 17 distributed trace count, 18 parsed
	 * parameters, 19 exceptions, 20 operations, 21 exact transaction name, 22 child type. Span
	 * rows add 23 transaction id and 24 span id.
	 */
	public static List<Object[]> processResultJson(JSONArray traceJsonList){
		List<Object[]> traceDetailsList = new ArrayList<Object[]>();
		JSONObject eachTrace;
		Object[] traceDetails;
		Object txnId, insId, collectionTime;
		String traceId;
		int arrayIndex =0;
		String resourceId;
		for(Object  eachData : traceJsonList) {
			// The index is declared outside the loop, so it must restart at 0 for each row.
			arrayIndex=0;
			eachTrace =(JSONObject) eachData;
			// Twenty-five slots fit the 23 fixed values plus the two span-only ones; for non-span
			// rows the last two stay null.
			traceDetails = new Object[25];  
			txnId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.transactionid.name()));
			collectionTime = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.datacollectiontime.name()));
			// String.valueOf turns a missing traceid into the text "null" rather than null.
			traceId = String.valueOf(eachTrace.get(APM_APPLOG_KEYS.traceid.name()));
			insId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.instanceid.name()));
			
			// Rows carrying a span id and a trace id are keyed by trace id, others by transaction
			// id: instance 12, trace "abc" and collection time 1000 give "12_abc_1000", while the
			// same row without a span id and with transaction 5 gives "12_5_1000".
			if(eachTrace.get(APM_APPLOG_KEYS.spanid.name()) != null && !StringUtils.isEmptyString(traceId)) {
				resourceId = insId + "_" + traceId + "_" + collectionTime;
				
			} else {
				resourceId = insId + "_" + txnId + "_" + collectionTime;
			}
			traceDetails[arrayIndex++] = txnId;
			traceDetails[arrayIndex++] = collectionTime;
			traceDetails[arrayIndex++] = resourceId;
			traceDetails[arrayIndex++] = insId;
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.responsetime.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.iserrortrace.name()));
			traceDetails[arrayIndex++] = eachTrace.get(APM_APPLOG_KEYS.tracereason.name());
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.cputime.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.externalcomponentcount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.exceptioncount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.sqltime.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.httpstatuscode.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.bytesin.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.bytesout.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.memoryallocated.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.internalcomponentcount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.methodcallscount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.distributedtracecount.name()));
			// Parameters arrive as JSON text; when parsing or the casts fail, slot 18 gets an
			// empty JSONObject instead of the exception propagating.
			try {
				String parameters = (String) eachTrace.get(APM_APPLOG_KEYS.parameters.name());
				traceDetails[arrayIndex] = (JSONObject) new JSONParser().parse(parameters);
			} catch (Exception e) {
				traceDetails[arrayIndex] = new JSONObject();
			}
			// The explicit increments after the try block keep slots 19 to 22 in place whether or
			// not parsing succeeded.
			arrayIndex++;
			traceDetails[arrayIndex] = eachTrace.get(APM_APPLOG_KEYS.exceptions.name());
			arrayIndex++;
			traceDetails[arrayIndex] = eachTrace.get(APM_APPLOG_KEYS.operations.name());
			arrayIndex++;
			traceDetails[arrayIndex] = eachTrace.get(APM_APPLOG_KEYS.exacttransactionname.name());
			arrayIndex++;
			traceDetails[arrayIndex] = eachTrace.get(APM_APPLOG_KEYS.childtype.name());
			// Only span rows fill slots 23 and 24, with the transaction id again and the span id;
			// for other rows slot 24 stays null.
			if(eachTrace.get(APM_APPLOG_KEYS.spanid.name()) != null && !StringUtils.isEmptyString(traceId)) {
				arrayIndex++;
				traceDetails[arrayIndex] = txnId;
				arrayIndex ++;
				traceDetails[arrayIndex] = eachTrace.get(APM_APPLOG_KEYS.spanid.name());
			}
			traceDetailsList.add(traceDetails);
		}
		
		return traceDetailsList;
	}
	
	/**
	 * Builds 20-slot rows ordered differently from processResultJson: 0 collection time, 1
	 * instance id, 2 transaction id, 3 resource id, 4 response time, then the error flag only when
	 * includeIsErrorTrace is true. After that come trace reason, CPU, external count, exception
	 * count, SQL time, HTTP status, bytes out, bytes in, memory, internal count, method calls,
	 * distributed trace count and exact transaction name. With the flag the name lands in slot 18;
	 * without it every later field moves down one, the name lands in 17 and 18 stays null.
	 */
	private static List<Object[]> processTxnTraceJson(JSONArray traceJsonList, boolean includeIsErrorTrace){
		List<Object[]> traceDetailsList =  new ArrayList<Object[]>();
		JSONObject eachTrace;
		Object[] traceDetails;
		Object txnId, insId, collectionTime;
		String resourceId;
		int arrayIndex;
		String traceId;
		for(Object eachData : traceJsonList) {
			arrayIndex =0;
			eachTrace =(JSONObject) eachData;
			traceDetails = new Object[20]; 
			txnId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.transactionid.name()));
			collectionTime = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.datacollectiontime.name()));
			insId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.instanceid.name()));
			traceId = String.valueOf(eachTrace.get(APM_APPLOG_KEYS.traceid.name()));
			
			if(eachTrace.get(APM_APPLOG_KEYS.spanid.name()) != null && !StringUtils.isEmptyString(traceId)) {
				resourceId = insId + "_" + traceId + "_" + collectionTime;
			} else {
				resourceId = insId + "_" + txnId + "_" + collectionTime;
			}
			traceDetails[arrayIndex++] = collectionTime;
			traceDetails[arrayIndex++] = insId;
			traceDetails[arrayIndex++] = txnId;
			traceDetails[arrayIndex++] = resourceId;
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.responsetime.name()));
			// Skipping this slot shifts every later field one position left, so readers must know
			// which flag the rows were built with.
			if(includeIsErrorTrace) {
				traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.iserrortrace.name()));
			}
			traceDetails[arrayIndex++] = eachTrace.get(APM_APPLOG_KEYS.tracereason.name());
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.cputime.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.externalcomponentcount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.exceptioncount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.sqltime.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.httpstatuscode.name()));
			// Bytes out precedes bytes in here, the reverse of processResultJson's slots 12 and
			// 13.
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.bytesout.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.bytesin.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.memoryallocated.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.internalcomponentcount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.methodcallscount.name()));
			traceDetails[arrayIndex++] = StringUtils.getAsDouble(eachTrace.get(APM_APPLOG_KEYS.distributedtracecount.name()));
			traceDetails[arrayIndex++] = eachTrace.get(APM_APPLOG_KEYS.exacttransactionname.name());
					
			// Slot 19 is written by fixed index, not by the running counter, so the transaction id
			// for span rows stays at 19 whichever way the error flag was set.
			if(eachTrace.get(APM_APPLOG_KEYS.spanid.name()) != null && !StringUtils.isEmptyString(traceId)) {
				traceDetails[19] = txnId;
			}
			traceDetailsList.add(traceDetails);
		}
		return traceDetailsList;
	}
	
	 /**
	  * Sorts the array in place by the numeric value of the sortBy key. The comparator compares
	  * the second object to the first, so the default order is largest first and reverseSort flips
	  * it to smallest first: values 3, 9, 5 become 9, 5, 3, or 3, 5, 9 when reversed.
	  */
	 public static void sortResultJson(JSONArray traceJSON, String sortBy, boolean reverseSort) {
		Comparator<Object> compareMapByValue =  new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				JSONObject json1= (JSONObject) obj1;
				JSONObject json2= (JSONObject) obj2;
				return StringUtils.getAsDouble(json2.get(sortBy)).compareTo(StringUtils.getAsDouble(json1.get(sortBy)));
            }
		};
		if(reverseSort) {
			Collections.sort(traceJSON, Collections.reverseOrder(compareMapByValue));	
		}
		else {
			Collections.sort(traceJSON, compareMapByValue);
		}
		 
	 }
	 
	 /**
	  * Sorts the rows in place, largest first, by the column at index sortBy; each cell is turned
	  * into text before getAsDouble reads it, so Long and Double cells compare alike. For example,
	  * sortBy 4 on processResultJson rows puts the slowest response times first.
	  */
	 public static void sortResultJson(List<Object[]> traceList, int sortBy) {
		Comparator<Object[]> compareByValue =  new Comparator<Object[]>() {
			public int compare(Object[] obj1, Object[] obj2) {
				return StringUtils.getAsDouble(obj2[sortBy]+"").compareTo(StringUtils.getAsDouble(obj1[sortBy]+""));
            }
		};
  
		Collections.sort(traceList, compareByValue);
	 }
	 
	 
	 
	 /**
	  * Unlike the trace variants, any non-empty orderBy, datacollectiontime included, adds a
	  * descending sort clause; rows are then grouped per transaction by processTxnResult.
	  */
	 public static List<Object[]> executeTxnQuery(String query, Long[] timeWindow, boolean isBgTxn, int limit, String orderBy){
		if(!StringUtils.isEmptyString(orderBy)) {
			query = getQueryWithSort(query, orderBy, "DESC");
		}
		JSONArray queryResult = executeTraceQuery(query, timeWindow, "1-"+limit);
		if(queryResult!=null && !queryResult.isEmpty()) {
			return processTxnResult(queryResult, isBgTxn);
		}
		return new ArrayList<Object[]>();
	}
	
	 /**
	  * Aggregates trace rows per transaction id into one array: 0 id, 1 trace count, 2 error-trace
	  * count, 3 exception total, 4 response-time total, 5 minimum and 6 maximum response time, 7
	  * CPU-time total. Non-background transactions get eight more slots from populateBytesData.
	  * Output order follows HashMap iteration, not the order the query returned.
	  */
	 public static List<Object[]> processTxnResult(JSONArray queryResult, boolean isBgTxn){
		 List<Object[]>  txnList = new ArrayList<Object[]>();
		 Map<Long, Object[]> txnDetailsMap = new HashMap<Long, Object[]>();
		 JSONObject eachTrace;
		 Long txnId;
		 Object[] txnData;
		 if(isBgTxn){
			for(Object eachData : queryResult) {
				eachTrace = (JSONObject) eachData; 
				txnId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.transactionid.name()));		
				// A repeated transaction id reuses its accumulator, so the put below re-stores the
				// same array; background rows stop at slot 7.
				txnData = txnDetailsMap.containsKey(txnId) ? txnDetailsMap.get(txnId) : new Object[] {txnId, 0L, 0L, 0L, 0d, null, null, 0d };
				populateTxnData(txnData, eachTrace);
				txnDetailsMap.put(txnId, txnData);
			}						
		 }
		 else{
			for(Object eachData : queryResult){
				eachTrace = (JSONObject) eachData; 
				txnId = StringUtils.getAsLong(eachTrace.get(APM_APPLOG_KEYS.transactionid.name()));		
				// Slots 8 to 15 start as null so populateBytesData can tell whether a byte value
				// has been seen yet.
				txnData = txnDetailsMap.containsKey(txnId) ? txnDetailsMap.get(txnId) : new Object[] {txnId, 0L, 0L, 0L, 0d, null, null, 0d, null, null, null, null, null, null, null, null };		
				populateTxnData(txnData, eachTrace);
				populateBytesData(txnData, eachTrace);
				txnDetailsMap.put(txnId, txnData);
			}
		 }
		 // Each map value is added once, giving one row per distinct transaction id.
		 for(Long eachTxnId : txnDetailsMap.keySet()){
			 txnList.add(txnDetailsMap.get(eachTxnId));
		 }
		 return txnList;
	 }
	 /**
	  * @Note : Index position of  txnData should never be changed and when retrieving a value its needs to be casted to proper primitive type.
	  */
	 private static void populateTxnData(Object[] txnData, JSONObject trace){
		// Every row counts toward slot 1, including rows whose response time is missing and so add
		// nothing to slot 4.
		txnData[1] = StringUtils.getAsLong(txnData[1])+1;
		int isError = StringUtils.getAsInteger(trace.get(APM_APPLOG_KEYS.iserrortrace.name()));
		// Any positive error flag adds exactly one, and non-positive exception counts add nothing;
		// two traces of which one is an error leave slot 2 at 1.
		txnData[2] = StringUtils.getAsLong(txnData[2]) + (isError >0 ? 1 : 0);
		long excepCount = StringUtils.getAsLong(trace.get(APM_APPLOG_KEYS.exceptioncount.name()));
		txnData[3] = StringUtils.getAsLong(txnData[3]) + (excepCount >0 ? excepCount : 0L);
		Double respTime = StringUtils.getAsDouble(trace.get(APM_APPLOG_KEYS.responsetime.name()));
		// Two traces with response times 100 and 300 give slot 4 = 400; with 100 already held as
		// both minimum and maximum, the 300 keeps the minimum at 100 and raises the maximum to
		// 300.
		if(respTime!=null) {
			txnData[4] = StringUtils.getAsDouble(txnData[4]) + respTime;
			Double minRt = StringUtils.getAsDouble(txnData[5]);
			Double maxRt = StringUtils.getAsDouble(txnData[6]);
			// The stored extreme is kept only while strictly smaller (for the minimum) or strictly
			// larger (for the maximum) than the new time; a slot that reads as null takes the new
			// time.
			txnData[5] = (minRt!=null && minRt.doubleValue()<respTime.doubleValue()) ? txnData[5] : respTime;
			txnData[6] = (maxRt!=null && respTime.doubleValue()<maxRt.doubleValue()) ? txnData[6] : respTime;
		}
		Double cpuTime = StringUtils.getAsDouble(trace.get(APM_APPLOG_KEYS.cputime.name()));
		if(cpuTime!=null) {
			txnData[7] = StringUtils.getAsDouble(txnData[7]) + cpuTime;
		}
	 }
	 
	 /**
	  * Keeps for bytes in (slots 8 to 11) and bytes out (12 to 15) a sum, a minimum, a maximum and
	  * the number of rows that carried the value; rows without the field are skipped, so that
	  * count can be lower than the trace count in slot 1.
	  */
	 private static void populateBytesData(Object[] txnData, JSONObject trace){
			 
		Double bytesin = StringUtils.getAsDouble(trace.get(APM_APPLOG_KEYS.bytesin.name()));
		if(bytesin!=null) {
			// A null sum marks the first value seen, which seeds sum, minimum and maximum together
			// and sets the count to 1.
			if(txnData[8]==null) {
				txnData[8] = txnData[9] = txnData[10] = bytesin;
				txnData[11] = 1L;
			}
			else {
				// Bytes in of 200 then 50 leave sum 250, minimum 50, maximum 200 and count 2.
				txnData[8] = StringUtils.getAsDouble(txnData[8])+bytesin;
				txnData[9] = StringUtils.getAsDouble(txnData[9])<bytesin ? txnData[9]: bytesin;
				txnData[10] = bytesin>StringUtils.getAsDouble(txnData[10]) ? bytesin : txnData[10];
				txnData[11] = StringUtils.getAsLong(txnData[11])+1;
			}			
		}
		Double bytesout = StringUtils.getAsDouble(trace.get(APM_APPLOG_KEYS.bytesout.name()));
		if(bytesout!=null) {
			if(txnData[12]==null) {
				txnData[12] = txnData[13] = txnData[14] = bytesout;
				txnData[15] = 1L;
			}
			else {
				txnData[12] = StringUtils.getAsDouble(txnData[12])+bytesout;
				txnData[13] = bytesout<StringUtils.getAsDouble(txnData[13]) ? bytesout: txnData[13];
				txnData[14] = bytesout>StringUtils.getAsDouble(txnData[14]) ? bytesout : txnData[14];
				txnData[15] = StringUtils.getAsLong(txnData[15])+1;
			}
		}	 
	 }
	 
	/**
	 * Defaults to "DESC" order on the exception store.
	 */
	public static JSONArray executeExceptionQuery(String query, Long[] timeWindow) {
		return executeExceptionQuery(query, timeWindow, "DESC");
	}
	
	/**
	 * The third argument is the order passed to the store, not a field name.
	 */
	public static JSONArray executeExceptionQuery(String query, Long[] timeWindow, String sortBy) {
		return InsightUtilApi.queryDataFromAppLogs("s247apmexceptions", timeWindow, sortBy, query);
	}

	 /**
	  * Reads each row's "sum(exceptioncount)" column and keeps rows at or above threshold as
	  * [value of idField, count]. With threshold 5, rows summing to 4 and 7 yield one entry with
	  * count 7.
	  */
	 public static List<Object[]> getExceptionCountList(String query, Long[] timeWindow, String idField, long threshold, int limit) {
	        List<Object[]> exceptionList = new ArrayList<Object[]>();
	        JSONArray queryResult = executeExceptionQuery(query, timeWindow);
	                Object[] excepData;
			if (queryResult != null) {
				Long count;
				for (Object eachException : queryResult) {
					JSONObject excepJson = (JSONObject) eachException;
					count = StringUtils.getAsLong(excepJson.get("sum(" + APM_APPLOG_KEYS.exceptioncount.name() + ")"));
					if (count >= threshold) {
						excepData = new Object[2];
						excepData[0] = excepJson.get(idField);
						excepData[1] = count;
						exceptionList.add(excepData);
					}

				}
			}
			return exceptionList;
		}

		/**
		 * Collects the "exceptionname" of each row as text in store order; duplicates are not
		 * removed here, and a missing name becomes "null".
		 */
		public static List<String> getDistinctErrorCodeCountList(String query, Long[] timeWindow) {
			List<String> distinctErrorCodeList = new ArrayList<String>();
			JSONArray queryResult = executeExceptionQuery(query, timeWindow);
			String errorCode;
			if (queryResult != null) {
				for (Object eachException : queryResult) {
					JSONObject excepJson = (JSONObject) eachException;
					errorCode = String.valueOf(excepJson.get("exceptionname"));
					distinctErrorCodeList.add(errorCode);

				}
			}
			return distinctErrorCodeList;
		}
		
		/**
		 * Reads time-bucketed rows keyed by "timehisto_raw", each with a "count" and a nested
		 * "Value(s)" array of per-exception sums. In total mode each bucket gives [time,
		 * sum(exceptioncount)]. Otherwise each nested entry gives [time, exception name, its sum],
		 * so one bucket can produce several rows.
		 */
		public static ArrayList<Object[]> getErrorCodeCountList(String query, Long[] timeWindow, boolean isTotalCountList) {
			ArrayList<Object[]> errorCodeDataList = new ArrayList<Object[]>();
			JSONArray queryResult = executeExceptionQuery(query, timeWindow);
			if(queryResult!=null) {
				for(Object eachException : queryResult) {
					JSONObject excepJson = (JSONObject) eachException;
					
					JSONArray errorArray = (JSONArray)excepJson.get("Value(s)");
					Long count = (Long) excepJson.get("count");
					Long errorCount;
					String errorCode;
					
					Object[] errorCodeData = isTotalCountList ? new Object[2] : new Object[3];
					Long collectionTime = StringUtils.getAsLong(excepJson.get("timehisto_raw"));
					// A bucket with no count and no nested values still yields a zero row, [time,
					// 0] or [time, "", 0], so empty buckets appear as zeros in the series.
					if(count <= 0 && (errorArray == null || errorArray.size() <= 0)) {
						errorCodeData[0] = collectionTime;
						if(isTotalCountList) {
							errorCodeData[1] = 0L;
						} else {
							errorCodeData[1] = "";
							errorCodeData[2] = 0L;
						}
						errorCodeDataList.add(errorCodeData);
						continue;
					} else if(isTotalCountList) {
						errorCount = (Long) excepJson.get("sum(exceptioncount)");
						errorCodeData[0] = collectionTime;
						errorCodeData[1] = errorCount;
						errorCodeDataList.add(errorCodeData);
						continue;
					}
					
					
					// Reached only when isTotalCountList is false, so every row built here has
					// three slots.
					for(Object errorCodeDetails : errorArray) {
						errorCodeData = isTotalCountList ? new Object[2] : new Object[3];
						JSONObject errorCodeObj = (JSONObject)errorCodeDetails;
						errorCount = (Long)errorCodeObj.get("sum(exceptioncount)");
						errorCode = (String) errorCodeObj.get(APMInsightConstants.APM_APPLOG_KEYS.exceptionname.name());
						
						errorCodeData[0] = collectionTime;
						errorCodeData[1] = errorCode;
						errorCodeData[2] = errorCount;
						
						errorCodeDataList.add(errorCodeData);
					}
				}
			}
			return errorCodeDataList;
		}



	/**
	 * Fetches exception sums in ascending order and snaps each row's collection time down to the
	 * start of its renderInterval-minute bucket.
	 */
	public static List<Object[]> getTimeVsExceptionCount(String query, Long[] timeWindow, long renderInterval) {
		List<Object[]> exceptionList = new ArrayList<Object[]>();
		JSONArray queryResult = executeExceptionQuery(query, timeWindow,"ASC");
		Object[] excepData;
		if (queryResult != null) {
			Long sumValue;
			for (Object eachdata : queryResult) {
				JSONObject dataJson = (JSONObject) eachdata;
				sumValue = StringUtils.getAsLong(dataJson.get("sum(" + APM_APPLOG_KEYS.exceptioncount.name() + ")"));
				// Rows with a negative sum are dropped; zero sums are kept as points.
				if (sumValue >= 0) {
					excepData = new Object[2];
					Long collectionTime = StringUtils
							.getAsLong(dataJson.get(APM_APPLOG_KEYS.datacollectiontime.name()));
					// With renderInterval 5 the bucket is 300000 ms; a time of 1234567 divides as
					// long integers to 4, and the product 1200000 is stored as the point's time.
					excepData[0] = StringUtils.getAsLong(Math.floor((collectionTime / (renderInterval * 60 * 1000))) * (renderInterval * 60 * 1000));
					excepData[1] = sumValue;
					exceptionList.add(excepData);
				}
			}
		}
		return exceptionList;
	}
	
	

	 /**
	  * Trims the query, then appends the sort clause with a lower-cased direction and a trailing
	  * space, so "status=1 " with "responsetime" and "DESC" becomes "status=1 sort responsetime
	  * desc "; the query must be non-null.
	  */
	 public static String getQueryWithSort(String query, String orderBy, String sort) {
		 query = query.trim()+" sort "+orderBy+ " "+sort.toLowerCase()+" ";
		 return query;
	 }
	 
	 /**
	  * The caller chooses the log store; the limit starts at 0, so 10 is sent as "0-10", unlike
	  * the "1-" limits built elsewhere in this class.
	  */
	 public static JSONArray executeMemoryLeakQuery(String logType, String query, Long[] timePair, String sort, int limit) {
		 return InsightUtilApi.queryDataFromAppLogs(logType, timePair, sort, "0-"+limit,query);
	}
	/**
	 * Returns a where-clause fragment scoping a query to the request. Application scope reads the
	 * comma-separated instance ids, and when there are more than 200 they are first narrowed
	 * through getInstanceListByTimeWindow using the request's time pair. One id gives an
	 * instanceid equality, more than 200 remaining falls back to an applicationid equality on the
	 * scope id, and otherwise ids go in groups of 25 joined by " or ". Serverless scope matches
	 * the application id, and any other scope matches the instance id.
	 */
	public static String constructResourceIdCheck(RequestInfo requestInfo) {
		StringBuilder builder = new StringBuilder();
		String[] tempInstanceIdArray ;
		String instanceIds;

		if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
			instanceIds = requestInfo.checkAndGetSubResourceParam();
			tempInstanceIdArray = instanceIds.split(",");
			Object[] instanceIdArray ;
			if(tempInstanceIdArray.length > 200) {
				List<Long> instanceIdList = InsightUtilApi.getInstanceListByTimeWindow(tempInstanceIdArray,requestInfo.getTimePair());
				instanceIdArray = instanceIdList.toArray();
			} else {
				instanceIdArray = tempInstanceIdArray;
			}
			if(instanceIdArray.length == 1) {
				builder.append(APM_APPLOG_KEYS.instanceid).append("=").append(instanceIdArray[0]);
			} else if(instanceIdArray.length > 200) {
				builder.append(APM_APPLOG_KEYS.applicationid).append("=").append(requestInfo.getScopeId());
			} else {


				// Thirty ids give "instanceid in (<first 25>) or instanceid in (<last 5>)";
				// exactly 25 ids hit the last-group branch at once and give a single clause, and
				// an empty narrowed list skips the loop and returns an empty string.
				for(int index = 0 ; index < instanceIdArray.length ; index +=25) {
					if(index+25 >= instanceIdArray.length) {
						instanceIds = StringUtils.getAsCSV(Arrays.copyOfRange(instanceIdArray, index, instanceIdArray.length), false);
						builder.append(APM_APPLOG_KEYS.instanceid).append(" in (").append(instanceIds).append(")");
					}
					else {
						instanceIds = StringUtils.getAsCSV(Arrays.copyOfRange(instanceIdArray, index, index+25), false);
						builder.append(APM_APPLOG_KEYS.instanceid).append(" in (").append(instanceIds).append(")").append(" or ");
					}
				}
			}
		}
		else if(requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
			builder.append(APM_APPLOG_KEYS.applicationid).append("=").append(requestInfo.getScopeId());
		}
		else {
			builder.append(APM_APPLOG_KEYS.instanceid).append("=").append(requestInfo.getScopeId());
		}

		return builder.toString();
	}

	/**
	 * Same branching with the all-traces key names and with scope ids wrapped in double quotes;
	 * there is no single-id shortcut, so one id still becomes an "in (...)" clause.
	 */
	public static String constructResourceIdCheckForAlltraces(RequestInfo requestInfo) {
		StringBuilder builder = new StringBuilder();
		String[] tempInstanceIdArray ;
		String instanceIds;

		if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
			instanceIds = requestInfo.checkAndGetSubResourceParam();
			tempInstanceIdArray = instanceIds.split(",");
			Object[] instanceIdArray ;
			if(tempInstanceIdArray.length > 200) {
				List<Long> instanceIdList = InsightUtilApi.getInstanceListByTimeWindow(tempInstanceIdArray,requestInfo.getTimePair());
				instanceIdArray = instanceIdList.toArray();
			} else {
				instanceIdArray = tempInstanceIdArray;
			}
			if(instanceIdArray.length > 200) {
				builder.append(ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()).append("=").append("\"").append(requestInfo.getScopeId()).append("\"");
			} else {


				for(int index = 0 ; index < instanceIdArray.length ; index +=25) {
					if(index+25 >= instanceIdArray.length) {
						// getAsCSV here takes a List with both flags true, the same pair
						// constructLargeINQueryCheck passes for its includeQuotes option.
						instanceIds = StringUtils.getAsCSV(Arrays.asList(Arrays.copyOfRange(instanceIdArray, index, instanceIdArray.length)),true,true);
						builder.append(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()).append(" in (").append(instanceIds).append(")");
					}
					else {
						instanceIds = StringUtils.getAsCSV(Arrays.asList(Arrays.copyOfRange(instanceIdArray, index, index+25)),true,true);
						builder.append(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()).append(" in (").append(instanceIds).append(")").append(" or ");
					}
				}
			}
		}
		else if(requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
			builder.append(ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()).append("=").append("\"").append(requestInfo.getScopeId()).append("\"");
		}
		else {
			builder.append(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()).append("=").append("\"").append(requestInfo.getScopeId()).append("\"");
		}

		return builder.toString();
	}


	/**
	 * Consider a scenario where the total element that needs to be compared using IN operator are equal to 30. In such a case this
	 * can be split into two IN queries whose elements will be 25 and 5 respectively. In such a case both queries will be
	 * checked with OR operator.
	 * @params valList - The list of elements.
	 * @params keyWord - The keyword to which the IN operator must be applied.
	 * @params includeQuotes - Should quotes be added around each element.
	 * @return The list of queries as a string.
	 */
	public static String constructLargeINQueryCheck(List<String> valList, String keyWord, boolean includeQuotes) {

		// Null or empty input returns an empty string, so callers get no clause rather than an
		// empty IN list.
		if(valList == null || valList.isEmpty() || keyWord == null || keyWord.isEmpty()) {
			return "";
		}

		StringBuilder joiner = new StringBuilder();
		List<String> tempList = new ArrayList<String>();
		joiner.append("(");
		for(int i=0 ; i<valList.size() ; i++) {
			tempList.add(valList.get(i));
			// A group is flushed at 25 values or at the last value, so 30 values give "(kw IN(<25
			// values>) or kw IN(<5 values>))" and a single value gives "(kw IN(<value>))".
			if(tempList.size() == 25 || valList.size()-1 == i) {
				// A length above 1 means a group was already written after the opening
				// parenthesis, so the previous IN list is closed before " or " is added.
				if(joiner.length() > 1) {
					joiner.append(") or ");
				}
				joiner.append(keyWord).append(" IN(").append(StringUtils.getAsCSV(tempList,includeQuotes,includeQuotes));
				tempList.clear();
			}

		}

		// The first ")" closes the last IN list and the second closes the outer group.
		return joiner.append(")").append(")").toString();
	}

    /**
     * Queries the "s247oneindex" store in "DESC" order with the caller's limit text.
     */
    public static JSONArray executeEventQuery(String query,Long[] timeWindow, String limit){
        return InsightUtilApi.queryDataFromAppLogs("s247oneindex", timeWindow, "DESC",limit, query);
    }

    /**
     * Turns time-bucketed rows into chart data, where each point is [ISO-formatted time from
     * "timehisto_raw", "avg(excl)" or 0 when absent, "count" divided by rInterval]. The points go
     * through processRespData, and the result holds that under "0" then
     * "avgresponsetimethroughputgraph", plus the two legends and the units "ms" and "rpm". An
     * empty input returns null instead of an empty object.
     */
    public static JSONObject processServerlessRtAndThroughputJson(JSONArray traceJsonList, int rInterval){
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        JSONObject result = new JSONObject();
        ArrayList<String> comp = new ArrayList<String>();
        comp.add("Avg. Response Time");
        comp.add("Throughput");
        ArrayList<Object> chart = new ArrayList<Object>();
        for(Object  eachData : traceJsonList) {
            JSONObject eachTrace =(JSONObject) eachData;
            // The raw time is read through its text form into a BigDecimal so both integer and
            // decimal encodings parse; longValue drops any fraction.
            String collectionTime = local.format(Long.valueOf(new BigDecimal(eachTrace.get("timehisto_raw").toString()).longValue()));
            ArrayList<Object> compValue = new ArrayList<Object>();
            compValue.add(collectionTime);
            if(eachTrace.get("avg(excl)") != null){
                compValue.add(((Number)eachTrace.get("avg(excl)")).doubleValue());
            } else {
                compValue.add(0d);
            }
            // Floating-point division: 600 requests over an rInterval of 5 give 120.0.
            compValue.add((double)((Long) eachTrace.get("count")).longValue()/rInterval);
            chart.add(compValue);
        }
        // Returning here means processRespData is only called with at least one point, and every
        // point has both value columns.
        if(chart.size() == 0) {
            return null;
        }
        JSONObject data = processRespData(comp,chart);
        JSONObject obj = new JSONObject();
        obj.put("avgresponsetimethroughputgraph", data);
        result.put("0", obj);
        result.put("legends",comp);
        result.put("units",Arrays.asList("ms","rpm"));
        return result;
    }

    /**
     * For each value column, index 1 onward with column 0 being the time label, collects the
     * numbers across all points. It reports minimum, maximum, 95th percentile, rounded average and
     * total, each as a list in column order, alongside the unchanged chart data.
     */
    public static JSONObject processRespData(List<String> comp, List<Object> chart)
    {
        double sum = 0;
        double min = Integer.MAX_VALUE;
        double max = 0;
        int i,j;
        ArrayList<Double> total = new ArrayList<>();
        ArrayList<Double> mini = new ArrayList<>();
        ArrayList<Double> maxi = new ArrayList<>();
        ArrayList<Double> percentile = new ArrayList<>();
        ArrayList<Double> average = new ArrayList<>();
        int index = (comp.size()-1) * 0;
        for(i = 1; i <= comp.size(); i++)
        {
            ArrayList<Double> dataValues = new ArrayList<Double>();
            for(j = 0; j < chart.size(); j++)
            {
                List arr = (List) chart.get(j);
                // Points shorter than the column or holding "" are skipped for that column.
                if(arr.size()>i && arr.get(i) != "") {
                    // A value of -1 is left out of the sum but still enters the sorted list, so it
                    // can appear as the minimum and counts in the average's divisor.
                    if(StringUtils.getAsDouble(arr.get(i),0D)!=-1) {
                        sum += StringUtils.getAsDouble(arr.get(i),0D);
                    }                    
                    dataValues.add(StringUtils.getAsDouble(arr.get(i),0D));
                }

            }
            Collections.sort(dataValues);
            // The percentile position is size*95/100 in integer arithmetic: 10 values give index
            // 9, the largest, and 40 values give index 38.
            int ind =(dataValues.size()* 95) / 100;
            total.add(sum);
            Double averageValue = chart.size() > 0 ? sum / dataValues.size() : 0;
            // Values 10, 20 and 30 give average 20.00 after HALF_UP rounding to two places,
            // minimum 10, maximum 30 and percentile index 2, which is 30.
            average.add(Double.parseDouble((new BigDecimal(averageValue.toString())).setScale(2,RoundingMode.HALF_UP).toString()));
            mini.add(dataValues.get(0));
            maxi.add(dataValues.get(dataValues.size() - 1));
            percentile.add(StringUtils.roundOff(dataValues.get(ind)));
            min = Integer.MAX_VALUE;
            max = 0;
            // The sum is reset so each column's total starts from zero.
            sum = 0;
        }
        JSONObject result= new JSONObject();
        result.put("chart_data",chart);
        result.put("min", mini);
        result.put("average", average);
        result.put("percentile_95", percentile);
        result.put("max", maxi);
        result.put("total", total);
        return result;
    }

	/**
	 * Runs a filtered query on the trace data logs and returns the matched traces with the total match count.
	 * @param query			- the query to run.
	 * @param timeWindow	- a start, end pair type of Long array E.g: {start,end}.
	 * @param queryLimit	- a String in the format start-end.
	 * @param orderBy		- the field to sort on; collection time adds no sort clause.
	 * @param sort		- the sort direction.
	 * @return JSON with "traces" and "total_count", or an empty JSON when nothing matched.
	 */
	public static JSONObject executeTraceDataFilterQuery(String query, Long[] timeWindow, String queryLimit, String orderBy, String sort, Object avgrtList) throws Exception {
		// Same pattern as executeTraceFilterQuery, but on the "s247apmtracedata" store and with
		// the all-traces collection-time key as the field that adds no sort clause.
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue())) {
			query = getQueryWithSort(query, orderBy, sort);
		}
		JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", timeWindow, sort, queryLimit, query);
		if(queryResult!=null && !queryResult.isEmpty()) {
			JSONArray traces = (JSONArray) queryResult.remove("values");
			// Rows are converted by processTraceList, which uses avgrtList for each row's average
			// duration.
			queryResult.put("traces", processTraceList(traces, avgrtList));
			queryResult.put("total_count", queryResult.remove("matched_count"));
			return queryResult;
		}
		return new JSONObject();
	}
	/**
	 * Builds 23-slot rows from all-traces data. Slots 0 to 4 follow processResultJson's order:
	 * trace id, collection time, resource id, instance id, duration. Then 5 is 1 for HTTP status
	 * 400 or above, 6 and 7 CPU, 8 and 10 zero, 9 duration, 12 bytes in, 13 bytes out, 14 memory,
	 * 17 distributed count, 18 average duration for the URL, 19 parameters, 20 "sid", 21 and 22
	 * the URL; 11, 15 and 16 stay null.
	 */
	public static JSONArray processTraceList(Object traceList, Object avgrtList) throws Exception{
		JSONArray result = new JSONArray();
		HashMap<String,Double> txnNameVsCount = new HashMap<>();
		// Either list missing gives an empty array.
		if (avgrtList==null | traceList == null){
			return result;
		}
		for (Object eachData : (JSONArray) avgrtList){
			JSONObject eachTrace; eachTrace =(JSONObject) eachData;
			// avgrtList rows map "url" to "avg(dur)"; a URL repeated there keeps its last average.
			txnNameVsCount.put((String) eachTrace.get("url"),StringUtils.getAsDouble(eachTrace.get("avg(dur)")));
		}
		for (Object eachData : (JSONArray) traceList){
			JSONObject eachTrace; eachTrace =(JSONObject) eachData;

			Object[] array = new Object[23];

			array[0]= eachTrace.get("tr_id");
			// "ct" and "ins_id" must arrive as strings of digits and "status" as a Long; other
			// types fail the casts or the parse.
			long collection_time = Long.parseLong((String) eachTrace.get("ct"));
			array[1] = collection_time;
			array[2] =  eachTrace.get("tr_id");
			array[3] = Long.parseLong((String) eachTrace.get("ins_id"));
			// Slot 2 first gets the trace id, then is overwritten with the resource id once the
			// instance id is known: instance 7, trace "t1" and time 1000 give "7_t1_1000".
			array[2] = array[3] + "_" + eachTrace.get("tr_id") + "_" + array[1];
			array[4] = eachTrace.get("dur") == null ? 0d : ((Number) eachTrace.get("dur")).doubleValue();

			// A missing status or one below 400 leaves slot 5 null rather than 0.
			if(eachTrace.get("status") != null && (Long) eachTrace.get("status") >= 400){
				array[5] = 1;
			}
			array[6] = eachTrace.get("cpu") == null ? 0d:((Number) eachTrace.get("cpu")).doubleValue();
			array[7] = eachTrace.get("cpu") == null ? 0d:((Number) eachTrace.get("cpu")).doubleValue();
			array[9] = eachTrace.get("dur") == null ? 0d: ((Number) eachTrace.get("dur")).doubleValue();
			array[8] = 0;
			array[10] =0;
			array[12] =  eachTrace.get("bin") == null ? 0 : eachTrace.get("bin");
			array[13] =  eachTrace.get("bout") == null ? 0 : eachTrace.get("bout");
			String txnName = (String)eachTrace.get("org");

			array[22] = (String) eachTrace.get("url");
			array[20] = (String) eachTrace.get("sid");
			// A URL absent from avgrtList leaves slot 18 null.
			Double avgdur = txnNameVsCount.get((String) eachTrace.get("url"));
			array[18] = avgdur;
			array[14] = eachTrace.get("mem_usg") == null ? 0 : eachTrace.get("mem_usg");
			array[17] = eachTrace.get("dt_cnt") == null ? 0 : eachTrace.get("dt_cnt");
			array[21] = (String) eachTrace.get("url");
	        String http_method =  (String) eachTrace.get("http_m") ;
			// Each key-value list is flattened to "key=value" pairs joined by "&":
			// [{key:a,value:1},{key:b,value:2}] becomes "a=1&b=2" once the trailing "&" is cut.
			JSONArray custArr = new JSONArray();
			custArr = (JSONArray) eachTrace.get("c_param");
			String custom ="";
			if(custArr !=null && custArr.size()>0){
				for(int i = 0; i<custArr.size(); i++){
					String value = String.valueOf(((Map)custArr.get(i)).get("value"));
					custom += (((Map)custArr.get(i)).get("key")+"="+value+"&");
				}
				if(custom.length()>2){
					custom = custom.substring(0,custom.length()-1);
				}
			}

			JSONArray arr = new JSONArray();
			arr = (JSONArray) eachTrace.get("http_hdr");
			String http_header ="";
			if(arr !=null && arr.size()>0){
				for(int i = 0; i<arr.size(); i++){
					String value = String.valueOf(((Map)arr.get(i)).get("value"));
					http_header += (((Map)arr.get(i)).get("key")+"="+value+"&");
				}
				if(http_header.length()>2){
					http_header = http_header.substring(0,http_header.length()-1);
				}
			}

			JSONArray httpArr = new JSONArray();
			httpArr = (JSONArray) eachTrace.get("in_prms");
			String httpparams ="";
			if(httpArr !=null && httpArr.size()>0){
				for(int i = 0; i<httpArr.size(); i++){
					String value = String.valueOf(((Map)httpArr.get(i)).get("value"));
					httpparams += (((Map)httpArr.get(i)).get("key")+"="+value+"&");
				}
				if(httpparams.length()>2){
					httpparams = httpparams.substring(0,httpparams.length()-1);
				}
			}
			// "in_prms" is stored under "Custom Parameters", "c_param" under "appcode_params" and
			// "http_hdr" under "http_headers", with the raw "http_m" as "HTTP Method".
			JSONObject params = new JSONObject();
			params.put("Custom Parameters", httpparams);
			params.put("appcode_params", custom);
			params.put("http_headers", http_header);
			params.put("HTTP Method", http_method);
			array[19] = params;
			result.add(array);
		}
		return result;
	}

	/**
	 * The int bounds join into "start-end" text, so 0 and 25 become "0-25".
	 */
	public static JSONObject executeTraceDataFilterQuery(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort, Object avgrtList) throws Exception {
		return executeTraceDataFilterQuery(query, timeWindow, startLimit+"-"+endLimit, orderBy, sort, avgrtList);
	}

	/**
	 * Each exception row becomes [position, count], and metaData receives, under the same position
	 * as a string key, JSON text with the row's "name" as exceptionName and -1 for both ids. The
	 * position is what ties a list entry to its metadata; two rows give keys "0" and "1".
	 */
	public static List<Object[]> getExpTxnMethodCountList(String query, Long[] timeWindow, Map metaData) {
		List<Object[]> expMethodList = new ArrayList<Object[]>();
		JSONArray queryResult = executeExceptionQuery(query, timeWindow);
		int index = 0;
		if (queryResult != null) {
			Long count;
			for (Object eachException : queryResult) {
				JSONObject excepJson = (JSONObject) eachException;
				count = StringUtils.getAsLong(excepJson.get("count"));
				String methodName = (String) excepJson.get("name");
				Object[] excepData = new Object[2];
				excepData[0] = index;
				excepData[1] = count;
				expMethodList.add(excepData);
				JSONObject methodObj = new JSONObject();
				methodObj.put("exceptionName", methodName);
				methodObj.put("exceptionId", -1);
				methodObj.put("applicationId", -1);
				metaData.put(String.valueOf(index), methodObj.toJSONString());
				index++;
			}
		}
		return expMethodList;
	}

}
