package com.calvodex.apminsight.server.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * JSON form of the data holders, field by field: holders are cached as these strings and read
 * back with getDataAsObject.
 */
public class JSONConverter {
    private static final Gson GSON = new Gson();
    private static final Gson GSON_WITH_NULLS = new GsonBuilder().serializeNulls().create();

    /** The holder written in the string, null for a null or empty string or bad JSON. */
    public static <T> T getDataAsObject(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static JSONObject getDataAsJSON(Object data) {
        return (JSONObject) JSONValue.parse(GSON.toJson(data));
    }

    /** This holder as JSON; with includeNulls, null fields appear as null. */
    public JSONObject getDataAsJSON(boolean includeNulls) {
        return (JSONObject) JSONValue.parse((includeNulls ? GSON_WITH_NULLS : GSON).toJson(this));
    }

    public String toJSONString() {
        return GSON.toJson(this);
    }
}
