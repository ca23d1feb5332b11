/*
 * Converts one transaction's nested trace tree into a single JSON array string of twelve
 * positional sections for the server. Each tree node is a list holding a start timestamp, metric,
 * component, total time, exclusive time, a parameters map and, optionally, a list of child nodes.
 * getTraceAsJSON walks the tree depth-first through addTraceItemToJSONArray, which emits a node
 * row and a span row per node, plus side-table rows for SQL statements, external calls, exception
 * traces and distributed-trace links, joined to the node by running 1-based indices. Each node
 * then goes to processBasedOnExclusive, which totals exclusive time per metric, per component and
 * per matching remote call, and the fill methods turn those totals into sections after the walk.
 * All of this state lives in instance fields, so an instance holds one trace, and the public
 * sqlTime and extInfoTime totals can be read once the walk has run.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TransactionTraceDataCreator {
	
	/**
	 * Keys used in the JSON objects written for node rows, statement rows, slowest-item rows and
	 * span rows.
	 */
	public static final String COL_ID = "id";
    public static final String COL_TIME = "time";
    public static final String COL_COMP = "component";
    public static final String COL_METRIC = "metric";
    public static final String COL_TOTAL = "total";
    public static final String COL_EXCLUSIVE = "exclusive";
    public static final String COL_LEVEL = "level";
    public static final String COL_PARENT = "parent";
    public static final String COL_ISLEAF = "isLeaf";
    public static final String COL_HASSQL = "hasSQL";
    public static final String COL_SQLIDX = "sqlIdx";
    public static final String COL_EXCIDX = "excIdx";
    public static final String COL_QUERY = "query";
	public static final String COL_QUERY_HASH = "query_hash";
    public static final String SLOW_ITEM_COUNT = "count";
    public static final String SLOW_ITEM_DURATION = "duration";
    public static final String COL_DTIDX = "dtIdx";
    public static final String COL_INFOIDX = "infoIdx";
    public static final String COL_ROWCOUNT = "rows";
    public static final String DB_TYPE = "db_type";
    public static final String SPAN_INFO = "span_info";
    public static final String URL = "url";
    public static final String STATUS ="status";
    public static final String REQUEST_HEADER = "req_header";
    public static final String RESPONSE_HEADER = "res_header";
    public static final String TXN_DURATION = "transactionDuration";
    public static final String EXCLUSIVE_TIME = "exclusiveTime";
	public static final String SPAN_START_TIME = "st";
	public static final String SPAN_END_TIME = "et";
	public static final String SPAN_DURATION = "md";
	public static final String DATABASE_NAME = "dn";
	public static final String HOST_NAME = "hn";
	public static final String IP = "ip";
	public static final String QUERY_STATEMENT = "qs";
	public static final String FUNCTION_NAME = "fn";
	public static final String PORT_NUMBER = "pn";
	public static final String END_TIME = "e_time";
	public static final String APM = "apm";
    /**
     * Used with String.matches as a regex alternation, so the whole host part must match one of
     * the three alternatives.
     */
    public static final String LOCALIPADDRESSES = "localhost|127.0.0.1|0.0.0.0";
    public static final Pattern IP_PATTERN = Pattern
            .compile("^((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))$");

	/**
	 * Root node list: index 0 is the start timestamp, 1 the metric, 2 the component, 3 the total
	 * time, 4 the exclusive time, 5 the parameters map and 6, only when present, the child list.
	 */
	private final List traceData;
	private final List errorData;
	/**
	 * Subtracted from each node's start timestamp to give the relative "time" of statement and
	 * external-call rows.
	 */
	private final long startTime;
	/**
	 * Whole transaction duration, used to size the "others" slice of the slowest-items section.
	 */
	private final long duration;
	
	/**
	 * Stays null until the first getTraceAsJSON call, so it also marks whether the sections were
	 * already built.
	 */
	private JSONArray traceArray;
	private JSONArray traceSpanArray;
	private JSONArray stmtArray;
	private JSONArray ext_info_array;
	private JSONArray slowestItemsArray;
	private JSONArray componentsBreakupArray;
	/**
	 * Maps a component name to a map from metric or query text to a two-element list of call count
	 * and summed exclusive time.
	 */
	private JSONObject distinctRemoteCalls;
	
	
	private JSONArray excArray;
	private JSONArray dtArray;
	private JSONArray additionalInfoArray;
	
	/**
	 * Counters start at 1 and each is incremented right after its row is appended, so an index is
	 * always its row's 1-based position in the matching array.
	 */
	private long traceItemIdx = 1;
	private long sqlItemIdx = 1;
	private long ext_info_idx = 1;
	private long excItemIdx = 1;
	private long dtItemIdx = 1;
	
	private Map txnDetails;
	private Map slowestItemMap;
	private Map componentsMap = new HashMap();
	private Map httpArgs;
	/**
	 * Caps the slowest-items section at this many entries before the "others" row.
	 */
	private int slowestN = 5;
	public List dbOpnsList = new ArrayList();
	/**
	 * Accumulates exclusive time of every node that has a non-empty parameters map, whether or not
	 * it produced a statement row.
	 */
	public Long sqlTime = 0l;
	public Long extInfoTime = 0l;
	private String externalCallsRegex = null;
	private Pattern externalPattern = null;
	/**
	 * Caches the instance id resolved for each agent key so each key is looked up at most once per
	 * trace, including keys that resolved to -1.
	 */
	private Map<String,Long> agentKeyVsInsId = new HashMap<String, Long>();
	
		
	/**
	 * Each shorter constructor passes null for its missing arguments down to the next one, ending
	 * at the full constructor.
	 */
	public TransactionTraceDataCreator(List traceData, long startTime, long duration) {
		this(traceData, null, startTime, duration);
	}
	
	public TransactionTraceDataCreator(List traceData, List errorData, long startTime, long duration){
		this(traceData,errorData,startTime,duration,null);
	}
	
	public TransactionTraceDataCreator(List traceData, List errorData, long startTime, long duration, final Map httpArgs) {
		this(null,traceData, errorData, startTime, duration, httpArgs);
	}
	
	public TransactionTraceDataCreator(final Map txnDetails, List traceData, List errorData, long startTime, long duration, final Map httpArgs) {
		this(txnDetails, traceData, errorData, startTime, duration, httpArgs, null);
	}
	
	public TransactionTraceDataCreator(final Map txnDetails, List traceData, List errorData, long startTime, long duration, final Map httpArgs, final String externalCallsRegex) {
		this.txnDetails = txnDetails;
		this.traceData = traceData;
		this.errorData = errorData;
		this.startTime = startTime;
		this.duration = duration;
		this.httpArgs = httpArgs;
		this.externalCallsRegex = externalCallsRegex;
		// The pattern is compiled only for a non-empty regex; processBasedOnExclusive checks the
		// same condition before calling addToRemoteCalls, so that method never sees a null
		// pattern.
		externalPattern = StringUtils.isEmptyString(externalCallsRegex) ? null : Pattern.compile(externalCallsRegex);
	}
	
	public String getTraceAsJSON() {
  	  	if(traceArray == null) {
  	  		traceArray = new JSONArray();
  	  		stmtArray = new JSONArray();
  	  		ext_info_array = new JSONArray();
  	  		slowestItemsArray = new JSONArray();
  	  		componentsBreakupArray = new JSONArray();
  	  		distinctRemoteCalls = new JSONObject();
  	  		
  	  		excArray = new JSONArray();
  	  		dtArray = new JSONArray();
  	  		traceSpanArray = new JSONArray();
  	  		// The root gets id 1, parent 0 and level 0, and an empty parent span id, so it gets a
  	  		// parent span id only if its own parameters carry one.
  	  		addTraceItemToJSONArray(traceArray,traceItemIdx,0,0,traceData,"");
  	  		// The two fill steps must follow the walk because they read the maps that
  	  		// processBasedOnExclusive fills for each node.
  	  		fillSlowestComponents();
  	  		fillComponentTimeBreakup();
  	  	}
  	  
  	  	// Sections are read by position: 0 nodes, 1 statements, 2 slowest items, 3 component
  	  	// breakup, 4 errors, 5 HTTP args, 6 transaction details, 7 remote calls, 8 exceptions, 9
  	  	// distributed traces, 10 external calls, 11 spans.
  	  	JSONArray trace = new JSONArray();
  	  	trace.add(traceArray);
  	  	trace.add(stmtArray);
  	  	trace.add(slowestItemsArray);
  	  	trace.add(componentsBreakupArray);
  	  	trace.add(errorData);
  	  	trace.add(httpArgs);
  	  	trace.add(txnDetails);
  	  	// Unlike the other sections, the remote-call map is reshaped again on every call rather
  	  	// than cached.
  	  	trace.add(processRemoteCalls(distinctRemoteCalls));
  	  	trace.add(excArray);
  	  	trace.add(dtArray);
  	  	trace.add(ext_info_array);
  	  	trace.add(traceSpanArray);
  	  	
  	  	// A non-null errorData is expected to be a JSONArray, since it is cast to one for this log
  	  	// line.
  	  	if(errorData != null) {
  	  		APMInsightLogger.getLogger().log(Level.FINE,"Error Data = "+((JSONArray)errorData).toJSONString());
  	  	}
  	  	APMInsightLogger.getLogger().log(Level.FINE,"Trace array = "+traceArray.toJSONString());
  	  	APMInsightLogger.getLogger().log(Level.FINE,"Statement array = "+stmtArray.toJSONString());
  	  	APMInsightLogger.getLogger().log(Level.FINE,"slowest Items array = "+slowestItemsArray.toJSONString());
  	  	APMInsightLogger.getLogger().log(Level.FINE,"url array = "+ext_info_array.toJSONString());
		APMInsightLogger.getLogger().log(Level.FINE,"Components break up array = "+componentsBreakupArray.toJSONString());
  	  	
  	  	
  	  	return trace.toJSONString();
    }
    
    /**
     * Reshapes {component: {name: [count, exclusive]}} into {component: [{name, value,
     * exclusive}]}, e.g. {"HTTP": {"GET /a": [3, 120]}} becomes {"HTTP": [{"name": "GET /a",
     * "value": 3, "exclusive": 120}]}; null or empty input gives an empty object.
     */
    private Object processRemoteCalls(Map<String,Object> distinctRemoteCallsJSON){
    	JSONObject remoteCalls = new JSONObject();
    	if(distinctRemoteCallsJSON != null && distinctRemoteCallsJSON.size() > 0){
    		for(Map.Entry<String, Object> eachRemoteCallComponent : distinctRemoteCallsJSON.entrySet()){
    			Map<String, List<Long>> eachRemoteCallComponentMap = (Map<String, List<Long>>) eachRemoteCallComponent.getValue();
    			JSONArray eachComponentRemoteCallsList = new JSONArray();
    			for(Map.Entry<String, List<Long>> eachRemoteCall: eachRemoteCallComponentMap.entrySet()){
    				JSONObject eachRemoteCallJSON = new JSONObject();
    				eachRemoteCallJSON.put("name", eachRemoteCall.getKey());
    				eachRemoteCallJSON.put("value", eachRemoteCall.getValue().get(0));
    				eachRemoteCallJSON.put("exclusive", eachRemoteCall.getValue().get(1));
    				eachComponentRemoteCallsList.add(eachRemoteCallJSON);
    			}
    			remoteCalls.put(eachRemoteCallComponent.getKey(), eachComponentRemoteCallsList);
    		}
    	}
    	return remoteCalls;
    }
    
    /**
     * Emits the node with the given id, then its children in preorder, so ids rise in array order;
     * uniqueId is the enclosing node's span id and becomes this node's parent span id when none is
     * supplied.
     */
    private void addTraceItemToJSONArray(JSONArray array, long id, long parent, 
    		int level, List traceItem, final String uniqueId) {
    	JSONObject jsonObject = getJSONObjectForTraceItem(id,parent,level,traceItem);
		JSONObject spanObject = new JSONObject();
    	Map parameters = (Map)(traceItem.get(5));
		// Span end is start plus exclusive time (index 4), e.g. start 1000 and exclusive 40 give
		// 1040.
		long endTimeStamp = StringUtils.getAsLong(traceItem.get(0)) + StringUtils.getAsLong(traceItem.get(4));
		
		
    	if(parameters != null && !parameters.isEmpty()) {
    		
    		String query = String.valueOf(parameters.get(COL_QUERY));
    		
    		if(!StringUtils.isEmptyString(query)) {
    			JSONObject stmtObject = new JSONObject();
    			// Relative offset from the transaction start, e.g. node start 1050 and startTime
    			// 1000 give 50; index 0 must hold a Long for this cast.
    			long timeStamp = (Long)(traceItem.get(0))-startTime;
    			stmtObject.put("time", timeStamp);
    			stmtObject.put("sqlIdx", sqlItemIdx);
    			// The markup is stripped before the query is stored and hashed, so the stored text
    			// and both hash values agree.
    			query = query.replace("<br/>", "");
    			stmtObject.put("query", query);
    			Long exclusive = StringUtils.getAsLong(traceItem.get(4));
    			sqlTime = sqlTime + exclusive;
    			stmtObject.put("exclusive", exclusive);
    			// These flags link the node row to its statement row; processBasedOnExclusive
    			// reads sqlIdx to fetch the query text.
    			jsonObject.put("hasSQL", true);
    			jsonObject.put("sqlIdx", sqlItemIdx);
    			if (parameters.containsKey("rows")){
    				stmtObject.put(COL_ROWCOUNT, parameters.get(COL_ROWCOUNT));
    				spanObject.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue(), parameters.get(COL_ROWCOUNT));
    			}
    			
    			List stackTrace = (List)(parameters.get("stacktrace"));
    			if(stackTrace != null && !stackTrace.isEmpty()) {
    				stmtObject.put("stacktrace", stackTrace);
    				jsonObject.put("hasSqlTrace", true);
					spanObject.put("stacktrace", stackTrace);
    			}
				
				stmtObject.put(COL_QUERY_HASH, APMInsightUtil.generateHashValue(query));
				stmtObject.put(DB_TYPE,jsonObject.get(COL_COMP));
				String dbName = (String)parameters.get("db");
				if(dbName != null){
					stmtObject.put(DATABASE_NAME,dbName);
				}
				String host = (String)parameters.get("host");
				String ip = (String)parameters.get("ip");
				if(host == null && ip == null){
    				String[] methodParts = ((String)jsonObject.get(COL_METRIC)).split(" - ");
    				if(methodParts.length > 1) {
    					String hnPart = methodParts[methodParts.length-1];
    					if(hnPart.contains(":")) {
							// The limit of 2 keeps everything after the first colon in parts[1],
							// so extra colons stay in the port part.
							String[] parts = hnPart.split(":",2);
    						if(parts[0].matches(LOCALIPADDRESSES)
    								|| IP_PATTERN.matcher(parts[0]).matches()) {
    							stmtObject.put("hn", hnPart.split(":")[0]);
								spanObject.put("ip", hnPart.split(":")[0]);
    						}
							// Only the first whitespace-separated token after the colon is kept as
							// the port.
							String portPart = parts[1].trim().split("\\s+")[0];
    						stmtObject.put("pn",portPart);
							spanObject.put("pn", portPart);
    					}
    				}
    			}else{
    				// Explicit host, ip and port parameters are copied instead of parsing the
    				// metric, with the port stored as a string.
    				if (host != null){
    					stmtObject.put(HOST_NAME, host);
    				}
    				if(ip != null){
    					stmtObject.put(IP, ip);
    				}
    				Object port = parameters.get("port");
    				if(port != null){
    					stmtObject.put(PORT_NUMBER, String.valueOf(port));
    				}
    			}
				spanObject.put(QUERY_STATEMENT, query);
				spanObject.put(COL_QUERY_HASH,APMInsightUtil.generateHashValue(query));
				long endTimeSTamp = (Long)(traceItem.get(0)) + exclusive;
				stmtObject.put(SPAN_START_TIME, traceItem.get(0));
				stmtObject.put(SPAN_END_TIME, endTimeSTamp);
				stmtObject.put(FUNCTION_NAME, jsonObject.get(COL_METRIC));
    			// Appending before the increment keeps sqlIdx equal to this row's 1-based position
    			// in stmtArray.
    			stmtArray.add(stmtObject);
    			sqlItemIdx++;
    		}else {
    			// With no query text, the node's exclusive time still counts toward sqlTime.
    			sqlTime = sqlTime + StringUtils.getAsLong(traceItem.get(4));
    		}
    		
    		JSONObject ext_info = (JSONObject) parameters.get("ext_info");
    		// An external-call row is made when any one of ext_info, url, status, req_header or
    		// res_header is present.
    		if(ext_info != null || parameters.get("url") != null || parameters.get(STATUS) != null || 
    		parameters.get(REQUEST_HEADER) != null || parameters.get(RESPONSE_HEADER) != null){
    			
    			//Code to Differentiate between HTTP and EXTERNALCALL
		    	String component = (String)traceItem.get(2);
				JSONObject ext_info_Object = new JSONObject();
				long timeStamp = (Long)(traceItem.get(0))-startTime;
				ext_info_Object.put("time", timeStamp);
				ext_info_Object.put("ext_info_idx", ext_info_idx);
				String extInfo = "";
				String hostName = "";
				// -1 marks the port as unset; it is left out of the pn field later but still shows
				// in the "host:port" string.
				Long port = -1l;
				String ip = "";
				if (ext_info != null){
					hostName =  (String)ext_info.get("host");
					port = (Long)ext_info.get("port");
					ip = (String)( ext_info.containsKey("ip") && ext_info.get("ip") != null  ? ext_info.get("ip") : "");
				}else{
					hostName = (String)parameters.get("host");
					port = (Long) parameters.get("port");
				}
				String host = "";
				if (component.equals("HTTP")){
					host = StringUtils.isEmptyString(hostName) ? ip : hostName;
				}else{
					host =  StringUtils.isEmptyString(ip) ? hostName : ip;
				}
				extInfo = host + ":" + port;
				ext_info_Object.put("ext_info", extInfo);
				if(parameters.containsKey(REQUEST_HEADER)){
					ext_info_Object.put(REQUEST_HEADER, parameters.get(REQUEST_HEADER));}
				if(parameters.containsKey(RESPONSE_HEADER)){
					ext_info_Object.put(RESPONSE_HEADER, parameters.get(RESPONSE_HEADER));}
				if(parameters.containsKey(URL)){
					ext_info_Object.put(URL, parameters.get(URL));}
				if(parameters.containsKey(STATUS)){
					ext_info_Object.put(STATUS, parameters.get(STATUS));}

				// The host field is written only when the chosen host is non-empty.
				if(host != null && (!host.isEmpty() || host != "")){
					ext_info_Object.put(HOST_NAME, host);
				}
				if(port != null && port != -1){
					ext_info_Object.put(PORT_NUMBER, port);
				}
				Long exclusive = StringUtils.getAsLong(traceItem.get(4));
				extInfoTime = extInfoTime + exclusive;
				ext_info_Object.put("exclusive", exclusive);
				jsonObject.put("hasExtInfo", true);
				jsonObject.put("ext_info_idx", ext_info_idx);
				ext_info_array.add(ext_info_Object);
				ext_info_idx++;
    		}
    		
    		// Exception stack traces go to their own section, linked to the node by excIdx.
    		List excTrace = (List)(parameters.get("exception_st"));
    		if(excTrace != null && !excTrace.isEmpty()) {
    			JSONObject excObject = new JSONObject();
    			excObject.put(COL_EXCIDX, excItemIdx);
    			excObject.put("exctrace", excTrace);
    			jsonObject.put("hasExcTrace", true);
				spanObject.put("exception_st", excTrace);
    			jsonObject.put(COL_EXCIDX, excItemIdx);
    			excArray.add(excObject);
    			excItemIdx++;
    		}
    		
    		// A distributed-trace row records the linked transaction name and start time, with the
    		// agent key resolved to an instance id through the per-trace cache.
    		JSONObject dtdata = (JSONObject)parameters.get("dtdata");
    		if(dtdata != null) {
    			jsonObject.put("isdtTrace",true);
    			jsonObject.put(COL_DTIDX, dtItemIdx);
    			JSONObject dtObject = new JSONObject();
    			dtObject.put(COL_DTIDX,dtItemIdx);
    			dtObject.put("txn_name", dtdata.get("t_name"));
    			dtObject.put("start_time",dtdata.get("s_time"));
				dtObject.put("instance_id",getDistributedTraceInsId((String)dtdata.get("instance_id")));
    			dtArray.add(dtObject);
    			dtItemIdx++;
    		}
			// A span id from the parameters is used as is, with its parent span id copied
			// alongside; otherwise one is generated below.
			String parentSpanId = String.valueOf(parameters.getOrDefault(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(),""));
			String spanId = String.valueOf(parameters.getOrDefault(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(),""));
			if(!StringUtils.isEmptyString(spanId)){
				jsonObject.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(),spanId);
				jsonObject.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(),parentSpanId);
			}
			if(parameters.get("host") != null){
				spanObject.put("host",parameters.get("host"));
			}
			if(parameters.get("port") != null){
				spanObject.put("port",parameters.get("port"));
			}
			if(parameters.get("ip") != null){
				spanObject.put("ip",parameters.get("ip"));
			}
			if(parameters.get("url") != null){
				spanObject.put("url",parameters.get("url"));
			}
			// Span rows use the keys req_headers and res_headers, which differ from the req_header
			// and res_header keys checked for external-call rows.
			if(parameters.get("req_headers") != null){
				spanObject.put("req_headers",parameters.get("req_headers"));
			}
			if(parameters.get("res_headers") != null){
				spanObject.put("res_headers",parameters.get("res_headers"));
			}
			if(parameters.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()) != null){
				spanObject.put("ext_status",parameters.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()));
			}
    	}
		// Every span row gets an end time, even when the node has no parameters.
		spanObject.put("et", endTimeStamp);
		if(!jsonObject.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue())){
			// Generated ids are a random UUID with hyphens removed, giving 32 hex characters, and
			// the parent span id is the enclosing node's span id.
			jsonObject.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(),UUID.randomUUID().toString().replace("-",""));
			if(!StringUtils.isEmptyString(uniqueId)){
				jsonObject.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(),uniqueId);
			}
		}

    	array.add(jsonObject);
		// Node row fields are copied into the span row last, so they replace any span entry with
		// the same key.
		spanObject.putAll(jsonObject);
		traceSpanArray.add(spanObject);
    	// Must run after the node row has its hasSQL and sqlIdx fields, so that SQL nodes are
    	// aggregated by query text.
    	processBasedOnExclusive(jsonObject);
    	// Children are read only when the node list has exactly seven elements.
    	List<List> children = traceItem.size()==7 ? (List)(traceItem.get(6)) : null;
    	if(children != null && !children.isEmpty()) {
    		level++;
    		// traceItemIdx still equals this node's id here, and it is captured before recursion
    		// moves it, e.g. root 1 with children A (having child A1) and B gives A id 2, A1 id 3
    		// parent 2, then B id 4 parent 1.
    		parent = traceItemIdx;
			String currentUniqueId = String.valueOf(jsonObject.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
    		for(List child: children) {
    			traceItemIdx++;
    			addTraceItemToJSONArray(array, traceItemIdx, parent, level, child,currentUniqueId);
    		}
    	}
    }

	/**
	 * Counts each call and sums its exclusive time, e.g. two calls of 30 and 20 give [2, 50];
	 * components whose whole name does not match the regex are ignored.
	 */
	private void addToRemoteCalls(String componentName, String componentValue, Long exclusive){
		if(externalPattern.matcher(componentName).matches()){
			List<Long> remoteCallData = null;
			if(!distinctRemoteCalls.containsKey(componentName)){
				distinctRemoteCalls.put(componentName, new JSONObject());
			}
			if(((JSONObject)distinctRemoteCalls.get(componentName)).get(componentValue) == null){
				((JSONObject)distinctRemoteCalls.get(componentName)).put(componentValue, new ArrayList<Long>());
			}
			remoteCallData = (List<Long>) (((JSONObject)distinctRemoteCalls.get(componentName)).get(componentValue));
			if(remoteCallData.size() > 0){
				// Null slots are treated as a first value instead of being incremented.
				remoteCallData.set(0, remoteCallData.get(0) == null ? 1l : remoteCallData.get(0)+1l);
				remoteCallData.set(1, remoteCallData.get(1) == null ? exclusive : remoteCallData.get(1)+exclusive);
			}
			else{
				remoteCallData.add(0, 1l);
				remoteCallData.add(1, exclusive);
			}
			((JSONObject)distinctRemoteCalls.get(componentName)).put(componentValue, remoteCallData);
		}
	}

	/**
	 * Copies list indices 0 to 4 into a node row and adds its tree level and parent id.
	 */
	private JSONObject getJSONObjectForTraceItem (long id, long parent, int level, List traceData) {  
  	  	JSONObject object = new JSONObject();
  	  	
  	  	object.put(COL_ID, id);
  	  	object.put(COL_TIME, traceData.get(0));
  	  	object.put(COL_METRIC, traceData.get(1));
  	  	object.put(COL_COMP, traceData.get(2));
  	  	object.put(COL_TOTAL, traceData.get(3));
  	  	object.put(COL_EXCLUSIVE, traceData.get(4));
  	  	object.put(COL_LEVEL,level);
  	  	object.put(COL_PARENT,parent);
  	  
  	  	return object;
    }
    
	/**
	 * Nodes without exclusive time or metric are skipped; zero-time nodes still reach remote-call
	 * counting but not the slowest-item or component totals.
	 */
	private void processBasedOnExclusive(JSONObject traceItem) {
  	  	Object exclusive = traceItem.get(COL_EXCLUSIVE);
  	  	String componentName = (String)traceItem.get(COL_COMP);
  	  	String component = (String)traceItem.get(COL_METRIC);
  	  	if((exclusive == null) || (component == null)) {
  	  		return;
  	  	}
  	  	
  	  	if(slowestItemMap == null) {
  	  		slowestItemMap = new HashMap();
  	  	}
  	  	
  	  	long exclusiveDuration = ((Number)exclusive).longValue();
  	  	
  	  	if((traceItem.get(COL_HASSQL) != null) && (boolean)(traceItem.get(COL_HASSQL))) {
  	  		int sqlIndex = StringUtils.getAsInteger(traceItem.get(COL_SQLIDX));
  	  		// sqlIdx is 1-based, so the statement row sits at sqlIndex-1; the remote-call key
  	  		// becomes the query text instead of the metric.
  	  		component = (String)((JSONObject)(stmtArray.get(sqlIndex-1))).get(COL_QUERY);
  	  	}
  	  	if(!StringUtils.isEmptyString(externalCallsRegex)){
  	  		addToRemoteCalls(componentName, component, exclusiveDuration);
  	  	}
  	  	
  	  	if(exclusiveDuration >0) {
  	  		JSONObject slowestItemObj;
  	  		// Slowest items are keyed by metric even for SQL nodes, e.g. two "X" nodes of 10 and 5
  	  		// give count 2 and duration 15.
  	  		if(slowestItemMap.containsKey(traceItem.get(COL_METRIC))) {
  	  			slowestItemObj = (JSONObject) slowestItemMap.get(traceItem.get(COL_METRIC));
  	  			slowestItemObj.put(SLOW_ITEM_COUNT, (Long)(slowestItemObj.get(SLOW_ITEM_COUNT))+1);
  	  			slowestItemObj.put(SLOW_ITEM_DURATION, (Long)(slowestItemObj.get(SLOW_ITEM_DURATION))+exclusiveDuration);
  	  		} else {
  	  			slowestItemObj = new JSONObject();
  	  			slowestItemObj.put(SLOW_ITEM_COUNT, 1L);
  	  			slowestItemObj.put(SLOW_ITEM_DURATION, exclusiveDuration);
  	  		}
  	  		slowestItemMap.put(traceItem.get(COL_METRIC), slowestItemObj);
  	  		
  	  		if(!StringUtils.isEmptyString(componentName)) {
  	  			long sum = exclusiveDuration;
  	  			if(componentsMap.containsKey(componentName)) {
  	  				sum+=((Number)(componentsMap.get(componentName))).longValue();
  	  			}
  	  			componentsMap.put(componentName, sum);
  	  		}
  	  	}
    }

	/**
	 * Sorts metrics by summed duration, longest first, and keeps the top slowestN; any time left
	 * within the transaction becomes an "others" row, e.g. duration 500 and top items 200, 100 and
	 * 50 give others 150.
	 */
	private void fillSlowestComponents() {
  	  	List<Map.Entry<String, JSONObject>> slowestItemsSortedEntries = new ArrayList<>(slowestItemMap.entrySet());
  	  	Comparator<Map.Entry<String, JSONObject>> compareByValue = new Comparator<Map.Entry<String, JSONObject>>() {
			@Override
			public int compare(Map.Entry<String, JSONObject> o1, Map.Entry<String, JSONObject> o2) {
				return ((Long)(o2.getValue().get("duration"))).compareTo((Long)o1.getValue().get("duration"));
			}
  	  	};
  	  
  	  	Collections.sort(slowestItemsSortedEntries, compareByValue);
  	  	Iterator entries = slowestItemsSortedEntries.iterator();
  	  	int idx = 0;
  	  	long sum = 0;
  	  	// hasNext is tested first, so idx only advances when an entry remains, and the loop runs
  	  	// at most slowestN times.
  	  	while(entries.hasNext() && idx++ < slowestN) {
  	  		Map.Entry thisEntry = (Map.Entry) entries.next();
  	  		JSONObject slowestItem = new JSONObject();
  	  		JSONObject slowItemValueObj = (JSONObject)thisEntry.getValue();
  	  		long exclusive = (Long)(slowItemValueObj.get("duration"));
  	  		slowestItem.put(COL_EXCLUSIVE, exclusive);
  	  		slowestItem.put(COL_METRIC, thisEntry.getKey());
  	  		slowestItem.put(SLOW_ITEM_COUNT, slowItemValueObj.get("count"));
  	  		sum+=exclusive;
  	  		slowestItemsArray.add(slowestItem);
  	  	}
  	  	if(sum < duration) {
  	  		JSONObject slowestItem = new JSONObject();
  	  		slowestItem.put(COL_EXCLUSIVE, duration-sum);
  	  		slowestItem.put(COL_METRIC, "others");
  	  		slowestItemsArray.add(slowestItem);
  	  	}
    }

	/**
	 * Writes one row per component with its summed positive exclusive time, in HashMap iteration
	 * order.
	 */
	private void fillComponentTimeBreakup(){
		Iterator entries = componentsMap.entrySet().iterator();
		
		while(entries.hasNext()){
			Map.Entry thisEntry = (Map.Entry) entries.next();
			JSONObject componentItem = new JSONObject();
			componentItem.put(COL_COMP,thisEntry.getKey());
			componentItem.put(COL_EXCLUSIVE,thisEntry.getValue());
			componentsBreakupArray.add(componentItem);
		}
	}
	
	/**
	 * Returns -1 for an empty key, when the lookup returns -1, or when it throws; only keys that
	 * completed a lookup are cached.
	 */
	private Long getDistributedTraceInsId(String agentIdKey) {
		Long instanceId = -1l;
		try{
			if(!StringUtils.isEmptyString(agentIdKey)){
				if(agentKeyVsInsId.containsKey(agentIdKey)){
					instanceId = agentKeyVsInsId.get(agentIdKey);
				}else{
					instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
					agentKeyVsInsId.put(agentIdKey, instanceId);
				}
				if(instanceId == -1){
					APMInsightLogger.getLogger().log(Level.WARNING, "Couldn't fetch instanceId from agentIdkey");
				}
			}else{
				APMInsightLogger.getLogger().log(Level.WARNING, "Empty agentIdkey from agent");
			}
		}catch (Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "exception while fetching distributed trace info.", e);
		}
		return instanceId;
	}
	
	
	/**
	 * Orders keys by their Double values in the source map, largest first, e.g. a key mapped to
	 * 3.0 comes before one mapped to 1.0; every compared key must map to a Double.
	 */
	static class ValueComparator<T> implements Comparator<T>
	{
		Map source;
		public ValueComparator(Map source)
		{
			this.source = source;
		}
		@Override
		public int compare(Object a, Object b)
		{
			if ((Double) source.get(a) < (Double)source.get(b))
			{
				return 1;
			}
			else if (((Double) source.get(a)).equals((Double)source.get(b)))
			{
				return 0;
			}
			else
				return -1;
		}
	}

	/**
	 * Replaces single-quoted strings, double-quoted strings and standalone numbers in SQL with
	 * "?", e.g. "WHERE a = 'x' AND b = 42" becomes "WHERE a = ? AND b = ?".
	 */
	static class QueryLiteralRemover {
		  /**
		   * A number is replaced only when bounded by an operator, comma, paren, dot, underscore
		   * or whitespace, or by the end of the text, so the digit in a name like "t2" stays.
		   */
		  private static final Pattern NUMBER_PARAM_PATTERN = Pattern.compile("(?<=[-+*/,_<=>)(\\.\\s])\\d+(?=[-+*/,_<=>)(\\.\\s]|$)");
		  /**
		   * In both quote patterns the closing quote must not be followed by another quote.
		   */
		  private static final Pattern[] PATTERNS = new Pattern[] {
		      Pattern.compile("'(.*?[^\\'])??'(?!')"),
		      Pattern.compile("\"(.*?[^\\\"])??\"(?!\")"),
		      NUMBER_PARAM_PATTERN
		  };
		  private static final String REPLACER = "?";

		  public static String removeLiterals(String sql) {
		    // Null or empty input is returned unchanged.
		    if (sql == null || sql.length() == 0) {
		      return sql;
		    }
		    // Quoted strings are replaced before numbers, so digits inside a literal disappear
		    // with it, e.g. 'a 12' becomes a single "?".
		    for (Pattern p : PATTERNS) {
		      sql = p.matcher(sql).replaceAll(REPLACER);
		    }
		    return sql;
		  }
	}
}
