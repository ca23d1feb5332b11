/*
 * Converts an AWS X-Ray trace JSON into flat span records and pushes them to the application logs.
 * processTraceData parses the first trace, and getSegments indexes every segment document by Id
 * and turns segments without subsegments into leaf components. processDocument then builds a
 * record for each segment that has subsegments and walks those subsegments through the recursive
 * processSubSegment. These methods share finalMap of leaf components, the segment index, the
 * child-to-parent Id map and the output JSON array. addTofinalRecord is the only place records are
 * appended, and it skips maps flagged "added". processAWS, processHttp and processObject flatten
 * nested objects into key/value lists.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This class is responsible for processing of AWS xray Data
 */

public class AWSxRayDataProcessor implements APMInsightConstants {
             
	public static String processName = "Overhead|Invocation|Initialization";
	/**
	 * Returns true only when at least one record was built and the app-logs insert reports
	 * success. If the whole payload fails to parse, the error is logged and false is returned,
	 * because mapping stays empty.
	 */
	public static Boolean processTraceData(String traceData) {
		Map<String,Map> finalMap = new HashMap<>();
		JSONArray mapping = new JSONArray();
		JSONParser jsonParser = new JSONParser();
		Map<String,String> segmentParents = new HashMap<>();
		try {
			JSONObject data = (JSONObject) new JSONParser().parse(traceData);
			// Only the first entry of the Traces array is read, so any further traces in the
			// payload are ignored.
			JSONObject traces = (JSONObject) ((JSONArray)data.get("Traces")).get(0);
			JSONArray segments = (JSONArray) traces.get("Segments");
			// getSegments must run before the loop. It fills finalMap and segmentParents and emits
			// root leaf segments, and processDocument and processSubSegment look those up later.
			Map<String,JSONObject> segmentsMap = getSegments(segments, finalMap,mapping,segmentParents);
			
			// Segments are visited from last to first, so their records are appended to mapping in
			// that order.
			for(int i=segments.size()-1;i>=0;i--) {
				JSONObject segment = (JSONObject) segments.get(i);				
				try {
					// A segment whose Document fails to parse is logged and skipped, so the rest
					// of the trace is still processed.
					JSONObject document = (JSONObject) jsonParser.parse(segment.get("Document").toString());
					processDocument(document, segment.get("Id").toString(), finalMap,mapping,segments,segmentsMap,segmentParents); 	
				} catch (ParseException e) {
					APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while parsing ",e);
				} 
			}
			
		}
		catch(ParseException ex) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while parsing trace data",ex);

		}
		// The serialized record array is written to the client log before it is sent under the
		// "s247apmtracedata" name.
		if(!mapping.isEmpty()) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, mapping.toJSONString());
			if(InsightUtilApi.insertDataToAppLogs("s247apmtracedata", mapping)) {
			     APMInsightLogger.getClientLogger().log(Level.INFO, "Data pushed to applogs ");
			     return true;
			}
		}
		// Reached when no records were built or when the insert reports failure.
		return false;
	}
	
	/**
	 * Only documents with subsegments produce records here, because leaf segments were already
	 * turned into components by getSegments.
	 */
	private static void processDocument(JSONObject document, String segmentId, Map<String,Map> finalMap,JSONArray mapping,JSONArray segments,Map<String,JSONObject> segmentsMap,Map<String,String> segmentParents) {
		// Keys are the enum constant names from SERVERLESS_APPLOGS_KEYS.x.name(), which is why
		// later lookups such as map.get("service_name") use the same plain strings.
		Map<String,Object> map = new HashMap<>();
		if(document.containsKey("subsegments")) {
			map.put(SERVERLESS_APPLOGS_KEYS.name.name(),document.get("name").toString());
			// Start and end become whole milliseconds while duration stays the raw difference. For
			// example, start 1.5 and end 2.25 give start_time 1500, end_time 2250 and duration
			// 0.75.
			map.put(SERVERLESS_APPLOGS_KEYS.start_time.name(),getTimeInMilliSec((Double)document.get("start_time")));
			map.put(SERVERLESS_APPLOGS_KEYS.end_time.name(),getTimeInMilliSec((Double)document.get("end_time")));
			map.put(SERVERLESS_APPLOGS_KEYS.duration.name(),(((Double)document.get("end_time")-(Double)document.get("start_time"))));
			map.put(SERVERLESS_APPLOGS_KEYS.trace_id.name(),document.get("trace_id"));
			// String.valueOf turns a missing origin into the text "null", so service_type is never
			// null when resource_hash is built from it.
			map.put(SERVERLESS_APPLOGS_KEYS.service_type.name(),String.valueOf(document.get("origin")));
			map.put(SERVERLESS_APPLOGS_KEYS.error.name(),document.get("error"));				
			map.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),document.get("resource_arn"));
			map.put(SERVERLESS_APPLOGS_KEYS.span_id.name(),document.get("id"));
			// When aws exists, its fields become cloud_info, and its function_arn fills
			// resource_arn only if the document had no resource_arn of its own.
			JSONObject aws = (JSONObject) document.get("aws");
			if(aws!=null) {
				map.put(SERVERLESS_APPLOGS_KEYS.cloud_info.name(),processAWS(aws));
				if(map.get(SERVERLESS_APPLOGS_KEYS.resource_arn.name())==null) {
					map.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),aws.get("function_arn"));
				}
			}
			// service_name prefers the first entry of aws.resource_names and falls back to the
			// document name. resource_hash joins service_type and service_name through getCode.
			if(aws!=null && aws.get("resource_names")!=null) {
				map.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),((JSONArray)aws.get("resource_names")).get(0));
				map.put(SERVERLESS_APPLOGS_KEYS.resource_hash.name(),getCode(map.get("service_name").toString(),map.get("service_type").toString()));				
			}
			else if(map.get("name")!=null) {
				map.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),map.get("name").toString());
				map.put(SERVERLESS_APPLOGS_KEYS.resource_hash.name(),getCode(map.get("service_name").toString(),map.get("service_type").toString()));

			} 
			// The request and response fields are flattened into the http list, and the request
			// url, if present, is copied to url.
			if(document.get("http")!=null) {
				JSONObject http = (JSONObject) document.get("http");
				Map<String,Object> request = (Map<String, Object>) http.get("request"); 
				map.put(SERVERLESS_APPLOGS_KEYS.http.name(),processHttp(http));
				if(request!=null) {
					map.put(SERVERLESS_APPLOGS_KEYS.url.name(),request.get("url"));
				}
			}
			// A child segment takes its origin from its parent: first from a leaf component in
			// finalMap, otherwise from the parent's raw document in segmentsMap. If neither holds
			// parent_id, no record is added for this document, although its subsegments are still
			// processed below.
			if(document.get("parent_id")!=null) {
				String parent_id = document.get("parent_id").toString();
				// A hit here is a leaf component built by getSegments.
				Map<String,Object> parentObj = finalMap.get(parent_id);
				if(parentObj!=null) {					
					map.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),parentObj.get("service_name"));
					map.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),parentObj.get("service_type"));
					map.put(SERVERLESS_APPLOGS_KEYS.origin_hash.name(),getCode(parentObj.get("service_name").toString(), parentObj.get("service_type").toString()));
					map.put(SERVERLESS_APPLOGS_KEYS.parent_id.name(),parent_id);
					// The added flag set right after this call keeps later passes from emitting
					// this leaf component again.
					if(parentObj.get("parent_id")!=null && parentObj.get("origin_hash")!=null) {
						addTofinalRecord(parentObj, mapping);						
						parentObj.put("added", true);
					}
					addTofinalRecord(map, mapping);
				}
				else {
					JSONObject parentDocument = segmentsMap.get(parent_id);
					if(parentDocument!=null) {
						map.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),parentDocument.get("name").toString());
						map.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),String.valueOf(parentDocument.get("origin")));
						map.put(SERVERLESS_APPLOGS_KEYS.origin_hash.name(),getCode(parentDocument.get("name").toString(),String.valueOf(parentDocument.get("origin"))));
						addTofinalRecord(map, mapping);				
					}			
				}
			}
			else {
				// A document without parent_id is the trace root and is emitted with root set to
				// true.
				map.put(SERVERLESS_APPLOGS_KEYS.root.name(), true);
				addTofinalRecord(map, mapping);

			}
			map.put(SERVERLESS_APPLOGS_KEYS.CollectionTime.name(), System.currentTimeMillis());

			// Subsegments inherit this document's service_name and service_type as their origin
			// and its id as parent_id. finalMap.values().toString() is passed as a text snapshot
			// of all leaf components, and processSubSegment searches it for "parent_id=<id>" using
			// HashMap's key=value form.
			processSubSegment((JSONArray)document.get("subsegments"),mapping,map.get("service_name").toString(),map.get("service_type").toString(),map.get("trace_id").toString(),finalMap,finalMap.values().toString(),segmentsMap,segmentParents,document.get("id").toString());
		}
	}

	/**
	 * Emits a record for each subsegment at this level and recurses into nested subsegments,
	 * passing the same origin but the current subsegment's id as parentId. When a leaf component
	 * or a segment document names a subsegment as its parent, that child is linked to it and
	 * emitted here too.
	 */
	private static void processSubSegment(JSONArray subSegment, JSONArray mapping, String originName, String originType,String traceId,Map<String,Map> finalMapping,String mapString,Map<String,JSONObject> segmentsMap,Map<String,String> segmentParents,String parentId) {
	  for(Object seg : subSegment) {
		Map<String,Object> map = new HashMap<>();
		JSONObject item = (JSONObject)seg;
		// Only a subsegment named exactly "Lambda" gets a service_type. For all others
		// service_type stays absent, which selects the later branches when child components are
		// matched.
		if(item.get("name").equals("Lambda")) {
			map.put(SERVERLESS_APPLOGS_KEYS.service_type.name(),"AWS::"+item.get("name"));
		}
		// type holds the subsegment name and is what resource_hash is built from. For example,
		// name "Cache" with resource name "orders" gives "Cache|::|orders".
		map.put(SERVERLESS_APPLOGS_KEYS.type.name(),item.get("name"));
		map.put(SERVERLESS_APPLOGS_KEYS.trace_id.name(),traceId);
		map.put(SERVERLESS_APPLOGS_KEYS.start_time.name(),getTimeInMilliSec((Double)item.get("start_time")));
		map.put(SERVERLESS_APPLOGS_KEYS.end_time.name(),getTimeInMilliSec((Double)item.get("end_time")));
		map.put(SERVERLESS_APPLOGS_KEYS.duration.name(),(((Double)item.get("end_time")-(Double)item.get("start_time"))));
		map.put(SERVERLESS_APPLOGS_KEYS.error.name(),item.get("error"));		
		map.put(SERVERLESS_APPLOGS_KEYS.span_id.name(),item.get("id"));
		map.put(SERVERLESS_APPLOGS_KEYS.parent_id.name(),parentId);
		JSONObject aws = (JSONObject) item.get("aws");
		if(aws!=null && aws.get("resource_names")!=null) {
			map.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),((JSONArray)aws.get("resource_names")).get(0));
			map.put(SERVERLESS_APPLOGS_KEYS.resource_hash.name(),getCode(map.get("service_name").toString(),map.get("type").toString()));				
		}
		// cloud_info is always set, because processAWS returns an empty list when the subsegment
		// has no aws object.
		map.put(SERVERLESS_APPLOGS_KEYS.cloud_info.name(),processAWS((JSONObject) item.get("aws")));
		// The origin stays the enclosing segment's service at every nesting level, since the
		// recursive call passes originName and originType on unchanged.
		map.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),originName);
		map.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),originType);
		map.put(SERVERLESS_APPLOGS_KEYS.origin_hash.name(),getCode(map.get("origin_name").toString(), map.get("origin_type").toString()));
		if(item.get("http")!=null) {
			JSONObject http = (JSONObject) item.get("http");
			Map<String,Object> request = (Map<String, Object>) http.get("request"); 
			map.put(SERVERLESS_APPLOGS_KEYS.http.name(),processHttp(http));
			if(request!=null) {
				map.put(SERVERLESS_APPLOGS_KEYS.url.name(),request.get("url"));
			}
		}
		// a segment without subsegments collected earlier has this subsegment as its parent
		if(mapString.contains("parent_id="+item.get("id").toString())) {
			// Only the first component whose parent_id equals this subsegment id is linked,
			// because of the break after it is emitted.
			for(Map<String,Object> component :  finalMapping.values()) {
				Object parent = component.get("parent_id");
				if(parent!=null && parent.equals(item.get("id"))) {
					// When this Lambda subsegment and the child component hash to the same
					// service, for example both "AWS::Lambda|::|orders", the child takes the
					// segment as its origin directly. The subsegment record is then emitted
					// without resource_hash and service_type.
					if(map.get("service_type")!=null && getCode(map.get("service_name").toString(),map.get("service_type").toString()).equals(component.get("resource_hash"))) {
						component.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),map.get("origin_name"));
						component.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),map.get("origin_type"));
						map.remove("resource_hash");
						map.remove("service_type");
					}
					else if(map.get("type").equals(component.get("service_name"))) {
						component.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),map.get("origin_name"));
						component.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),map.get("origin_type"));
					}
					else {
						component.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),map.get("service_name"));
						component.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),map.get("type"));						
					}
					// origin_hash is computed only when both origin parts are present. The last
					// case leaves origin_name null when the subsegment has no aws.resource_names.
					if(component.get("origin_name")!=null && component.get("origin_type")!=null) {
						component.put(SERVERLESS_APPLOGS_KEYS.origin_hash.name(),getCode(component.get("origin_name").toString(),component.get("origin_type").toString()));
					}
					component.put(SERVERLESS_APPLOGS_KEYS.CollectionTime.name(), System.currentTimeMillis());
					map.put(SERVERLESS_APPLOGS_KEYS.CollectionTime.name(), System.currentTimeMillis());

					// The child component is emitted once and then flagged, while the subsegment
					// record is emitted every time this branch runs.
					if(component.get("added")==null) {
						addTofinalRecord(component, mapping);
						component.put("added", true);
					}
					addTofinalRecord(map, mapping);
					 
					break;
				}
			}
		}
		else {
			// segmentParents holds each segment's parent_id, so this branch covers a child segment
			// whose parent is this subsegment but which was not matched in finalMap. Leaf children
			// are caught by the previous branch.
			if(segmentParents.values().contains(item.get("id").toString())) {
				for(JSONObject obj : segmentsMap.values())
				{
					
					// Only the first segment document whose parent_id equals this subsegment id is
					// turned into a record.
					if(obj.get("parent_id")!=null && obj.get("parent_id").equals(item.get("id")) ) {
						Map<String,Object> childSegment = new HashMap<>();
						
						childSegment.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),(obj.get("resource_arn")));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.service_type.name(),String.valueOf(obj.get("origin")));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.parent_id.name(),obj.get("parent_id"));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.span_id.name(),obj.get("id"));
						JSONObject childAws = (JSONObject) obj.get("aws");
						childSegment.put(SERVERLESS_APPLOGS_KEYS.cloud_info.name(),processAWS(childAws));
						if(childAws!=null && childAws.get("resource_names")!=null) {
							childSegment.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),((JSONArray)childAws.get("resource_names")).get(0));
							childSegment.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),childAws.get("function_arn"));
						}
						else {
							childSegment.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),(obj.get("name")));
						}
						// resource_hash pairs service_name with the origin-based service_type,
						// which becomes "null" text when origin is missing.
						childSegment.put(SERVERLESS_APPLOGS_KEYS.resource_hash.name(),getCode(childSegment.get("service_name").toString(),childSegment.get("service_type").toString()));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.start_time.name(),getTimeInMilliSec((Double)obj.get("start_time")));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.end_time.name(),getTimeInMilliSec((Double)obj.get("end_time")));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.duration.name(),(((Double)obj.get("end_time")-(Double)obj.get("start_time"))));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.trace_id.name(),obj.get("trace_id").toString());
						childSegment.put(SERVERLESS_APPLOGS_KEYS.root.name(), false);
						if(obj.get("http")!=null) {
							JSONObject http = (JSONObject) obj.get("http");
							Map<String,Object> request = (Map<String, Object>) http.get("request"); 
							if(request!=null) {
								childSegment.put(SERVERLESS_APPLOGS_KEYS.url.name(),request.get("url"));
							}
							childSegment.put(SERVERLESS_APPLOGS_KEYS.http.name(),processHttp(http));
						}
						// The child's origin is copied from this subsegment's origin fields,
						// meaning the enclosing segment, not the subsegment itself.
						childSegment.put(SERVERLESS_APPLOGS_KEYS.origin_name.name(),map.get("origin_name"));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.origin_type.name(),map.get("origin_type"));
						childSegment.put(SERVERLESS_APPLOGS_KEYS.origin_hash.name(),getCode(childSegment.get("origin_name").toString(), childSegment.get("origin_type").toString()));
						addTofinalRecord(childSegment, mapping);
						break;
					}
				}
				
				// The subsegment record is emitted whether or not a matching segment document was
				// found.
				addTofinalRecord(map, mapping);						
			}
			else {
				map.put(SERVERLESS_APPLOGS_KEYS.CollectionTime.name(), System.currentTimeMillis());
				addTofinalRecord(map, mapping);						
			}
		}
		// Nested subsegments are processed after this one's record, with this subsegment's id as
		// their parentId.
		if(item.containsKey("subsegments")) {
			processSubSegment((JSONArray)item.get("subsegments"),mapping,originName,originType,traceId,finalMapping,mapString,segmentsMap,segmentParents,item.get("id").toString());
		}
	  }
	  
	}

	/**
	 * Concatenates type, "|::|" and name as given, so a null argument becomes "null". For example,
	 * getCode("orders", "AWS::Lambda") returns "AWS::Lambda|::|orders".
	 */
	private static String getCode(String sName, String type) {
		return type+"|::|"+sName;
	}

	// adds a record with every applogs field (defaults for missing ones) unless it was already added
	private static void addTofinalRecord(Map<String, Object> map, JSONArray mapping) {
		// The "added" flag is only checked here; callers set it. A caller that wants a map emitted
		// at most once must set the flag after this call.
		if(map.get("added")==null) {
			Map<String,Object> finalMap = new HashMap<>();
			for(SERVERLESS_APPLOGS_KEYS field : SERVERLESS_APPLOGS_KEYS.values()) {
				// Each record gets one entry per SERVERLESS_APPLOGS_KEYS constant, with the
				// constant's default where the map has no value. Keys that match no field name are
				// dropped, and later changes to the source map do not reach this copy.
				Object value = map.get(field.getfieldName()) == null ?field.getDefaultValue():map.get(field.getfieldName());
				finalMap.put(field.getfieldName(), value);
			}
			mapping.add(finalMap);
		}

	}
	/**
	 * Returns an empty list for a null aws object, otherwise one key/value entry per aws field.
	 */
	public static List<Map<String,Object>> processAWS(JSONObject aws){
		List<Map<String,Object>> awsRes = new ArrayList<>();
			processObject(awsRes, aws);
		return awsRes;
	}
	
	/**
	 * Request entries come before response entries. http itself must be non-null, while a missing
	 * request or response adds nothing.
	 */
	public static List<Map<String,Object>> processHttp(JSONObject http){
		List<Map<String,Object>> httpStatus = new ArrayList<>();			
			processObject(httpStatus, (JSONObject) http.get("request"));
			processObject(httpStatus, (JSONObject) http.get("response"));
		return httpStatus;
	}
	
	/**
	 * Appends one map holding "key" and "value" for each field of obj, and does nothing when obj
	 * is null.
	 */
	public static void processObject(List<Map<String,Object>> result, JSONObject obj) {
		if(obj!=null) {
			for(Object key : obj.keySet()) {
				Map<String,Object> set = new HashMap<>();
				set.put("key", key.toString());
				String val = obj.get(key).toString();
				// A value whose text starts with "{" and ends with "}" is read as a nested object
				// and flattened into "k=v&" pairs. For example, {instance_id: i-1, az: null}
				// becomes "instance_id=i-1&az=null&", in the map's iteration order. Other values,
				// including arrays, are stored unchanged.
				if(val.startsWith("{") && val.endsWith("}")) {
					String res = "";
					Map values = (Map) obj.get(key);
					for(Object k : values.keySet()) {
						Object v = values.get(k);
						if(v==null) {
							res+=k+"=null&";
						}
						else {
							res+=k.toString()+"="+v.toString()+"&";
						}
					}
					set.put("value",res );
				}
				else {
					set.put("value", obj.get(key));
				}
				result.add(set);
				
			}
		}
	}
	
	/**
	 * Returns every parsable segment document keyed by segment Id and records each segment's
	 * parent_id in segmentParents. For segments without subsegments, it also stores a component in
	 * finalMap under the same Id.
	 */
	public static Map<String, JSONObject> getSegments(JSONArray segments, Map<String,Map> finalMap,JSONArray mapping,Map<String,String> segmentParents){
		Map<String, JSONObject> seg = new HashMap<>();
		for(int i=0;i<segments.size();i++) {
			JSONObject segment = (JSONObject) segments.get(i);
			JSONParser jsonParser = new JSONParser();
			Map<String,Object> component= new HashMap<>();
			try {
				JSONObject document = (JSONObject) jsonParser.parse(segment.get("Document").toString());
				seg.put(segment.get("Id").toString(), document);
				if(document.get("parent_id")!=null) {
					segmentParents.put(segment.get("Id").toString(), document.get("parent_id").toString());
				}
				if(!document.containsKey("subsegments")) {
					component.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),document.get("resource_arn"));
					component.put(SERVERLESS_APPLOGS_KEYS.service_type.name(),String.valueOf(document.get("origin")));
					component.put(SERVERLESS_APPLOGS_KEYS.span_id.name(),document.get("id"));
					JSONObject aws = (JSONObject) document.get("aws");
					component.put(SERVERLESS_APPLOGS_KEYS.cloud_info.name(),processAWS(aws));
					// With aws.resource_names, service_name is the first entry and resource_arn is
					// replaced by aws.function_arn. Otherwise service_name is the document name.
					if(aws!=null && aws.get("resource_names")!=null) {
						component.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),((JSONArray)aws.get("resource_names")).get(0));
						component.put(SERVERLESS_APPLOGS_KEYS.resource_arn.name(),aws.get("function_arn"));
					}
					else {
						component.put(SERVERLESS_APPLOGS_KEYS.service_name.name(),document.get("name"));
					}
					component.put(SERVERLESS_APPLOGS_KEYS.resource_hash.name(),getCode(component.get("service_name").toString(),component.get("service_type").toString()));
					component.put(SERVERLESS_APPLOGS_KEYS.start_time.name(),getTimeInMilliSec((Double)document.get("start_time")));
					component.put(SERVERLESS_APPLOGS_KEYS.end_time.name(),getTimeInMilliSec((Double)document.get("end_time")));
					component.put(SERVERLESS_APPLOGS_KEYS.duration.name(),(((Double)document.get("end_time")-(Double)document.get("start_time"))));
					component.put(SERVERLESS_APPLOGS_KEYS.trace_id.name(),document.get("trace_id").toString());
					// A leaf with a parent is only stored here and is emitted later only if
					// processDocument or processSubSegment links it. A root leaf is emitted at
					// once and flagged added, so later passes skip it.
					if(document.containsKey("parent_id")) {
						String parent = document.get("parent_id").toString();
						component.put(SERVERLESS_APPLOGS_KEYS.parent_id.name(), parent);
						component.put(SERVERLESS_APPLOGS_KEYS.root.name(), false);
					}
					else {
						
						component.put(SERVERLESS_APPLOGS_KEYS.root.name(), true);								        
						component.put(SERVERLESS_APPLOGS_KEYS.CollectionTime.name(), System.currentTimeMillis());
						addTofinalRecord(component, mapping);
						component.put("added", true);

					}
					if(document.get("http")!=null) {
						JSONObject http = (JSONObject) document.get("http");
						Map<String,Object> request = (Map<String, Object>) http.get("request"); 
						component.put(SERVERLESS_APPLOGS_KEYS.http.name(),processHttp(http));
						if(request!=null) {
							component.put(SERVERLESS_APPLOGS_KEYS.url.name(),request.get("url"));
						}
					}
					// Keying by segment Id lets processDocument find a leaf parent through a
					// document's parent_id.
					finalMap.put(segment.get("Id").toString(), component);
				}
			}
			catch(ParseException e) {
				// segments with an unparsable document are skipped
			}

		}
		return seg;
		
	}
	
	 /**
	  * Multiplies by 1000 and truncates toward zero, so 1.2345678 becomes 1234. A null argument
	  * fails on unboxing.
	  */
	 private static long getTimeInMilliSec(Double time) {
         time =(time*1000);
         return time.longValue();
	 }


}
