/*
 * Groups a list of numeric data with one timestamp and a tag map, and serialises a list of such
 * payloads into one JSON string. Each payload is converted by the getDataAsJSON(true) it inherits
 * from JSONConverter.
 */
package com.calvodex.logs.server.dao;

import com.calvodex.apminsight.server.dao.JSONConverter;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataLakePayload extends JSONConverter {

    private final List<DataLakeNumericData> numericData;
    private final long timeStamp;
    private final Map<String, String> tags;

    /**
     * The list and map references are stored as given, so changes the caller makes to them later
     * show through the getters.
     */
    public DataLakePayload(List<DataLakeNumericData> numericData, long timeStamp, Map<String, String> tags) {
        this.numericData = numericData;
        this.timeStamp = timeStamp;
        this.tags = tags;
    }

    public List<DataLakeNumericData> getNumericData() {
        return numericData;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * The result has the form {"values":[...]}, one element per payload in list order; an empty
     * list gives {"values":[]}, and a null list throws NullPointerException in the loop.
     */
    public static String getFinalPayloadStringFromList(List<DataLakePayload> payload){
        JSONObject finalPayload=new JSONObject();
        JSONArray valueArray=new JSONArray();
        for(DataLakePayload singlePayload:payload){
            valueArray.add(singlePayload.getDataAsJSON(true));
        }
        finalPayload.put("values",valueArray);
        return finalPayload.toJSONString();
    }
}
