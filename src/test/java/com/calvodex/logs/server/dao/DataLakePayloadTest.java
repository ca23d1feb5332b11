/*
 * Serialises two DataLakePayload objects together through getFinalPayloadStringFromList and checks
 * that the resulting JSON "values" array has one entry per payload, in list order. The first
 * payload carries tags, a histogram built by its builder and a plain numeric datum; the second has
 * no data and no tags and still produces an entry with an empty numericData array.
 */
package com.calvodex.logs.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DataLakePayloadTest {

    @Test
    void numericAndHistogramDataAreSerialisedPerPayload() {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("Component Name", "MYSQL");
        tags.put("Host Name", "db1");
        // Name "Response Time", count 4, value 12.5; the percentiles are given as whole numbers
        // but come out as doubles such as 1.0 and 25.0 in the JSON.
        DataLakeNumericData histogram = new DataLakeHistogramNumericData.DataLakeHistogramNumericDataBuilder("Response Time", 4, 12.5)
                .setP0(1).setP50(10).setP95(20).setP99(24).setP100(25).build();
        // A plain datum serialises only name, count and value, so ("Failed Count", 1, 2) becomes
        // count 1 and value 2.0 with no percentile keys.
        DataLakePayload component = new DataLakePayload(List.of(histogram, new DataLakeNumericData("Failed Count", 1, 2)), 1700000000000L, tags);
        DataLakePayload empty = new DataLakePayload(List.of(), 1700000000001L, Map.of());

        JSONArray values = new JSONObject(DataLakePayload.getFinalPayloadStringFromList(List.of(component, empty))).getJSONArray("values");

        assertEquals(2, values.length());
        JSONObject first = values.getJSONObject(0);
        assertEquals(1700000000000L, first.getLong("timeStamp"));
        assertEquals("db1", first.getJSONObject("tags").getString("Host Name"));
        JSONObject responseTime = first.getJSONArray("numericData").getJSONObject(0);
        // Compares through toMap, so key order in the JSON text does not matter, but any extra or
        // missing key does.
        assertEquals(new JSONObject("{\"name\":\"Response Time\",\"count\":4,\"value\":12.5,\"p0\":1.0,\"p50\":10.0,\"p95\":20.0,\"p99\":24.0,\"p100\":25.0}").toMap(),
                responseTime.toMap());
        assertEquals(new JSONObject("{\"name\":\"Failed Count\",\"count\":1,\"value\":2.0}").toMap(), first.getJSONArray("numericData").getJSONObject(1).toMap());
        assertEquals(0, values.getJSONObject(1).getJSONArray("numericData").length());
    }
}
