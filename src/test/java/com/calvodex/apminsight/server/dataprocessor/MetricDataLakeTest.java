/*
 * Checks that MetricDataProcessor also writes to the data lake when the host runs as the site
 * collector. App-parameter values go there for a corp user, and component metrics go there for a
 * user listed in COMPONENT_DATA_LAKE_ENABLED_USERS. Each test starts the agent, sets the system
 * properties, deletes the JSON-lines store under apminsight.home/datalake named by the data lake's
 * app key, and runs one push. It clears the properties in finally so later tests see the default
 * collector, then reads the first stored line back as a batch with a values array.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;
import org.json.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MetricDataLakeTest {

    /** On the site collector, for a corp user, a pushed app parameter's values land in the data lake with its id. */
    @Test
    void appParametersGoToTheDataLakeForACorpUser() throws Exception {
        AgentPush agent = AgentPush.start();
        System.setProperty("apminsight.collector", InsightUtil.COLLECTORNAME.SITE24X7.name());
        System.setProperty("apminsight.corpuser", "true");
        // The store's file name comes from the app key of the named data lake, so it matches the
        // writer's path. Deleting the file first keeps lines from earlier runs out of the
        // first-line read.
        Path store = Path.of(System.getProperty("apminsight.home"), "datalake", DataLakeLogsUtilService.getInstance().getAppKeyForDataLake("App Param Data Lake") + ".jsonl");
        Files.deleteIfExists(store);
        try {
            // The appparam namespace with name average carries four numbers per parameter. For
            // cart they are 30, 5, 20 and 2, and the test expects the second to come out as Min,
            // 5, and the third as 20.
            new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse("[[{\"ns\":\"appparam\",\"name\":\"average\"},[{\"cart\":[30,5,20,2]}]]]"),
                    new OperationContext(System.currentTimeMillis())).run();
        } finally {
            System.clearProperty("apminsight.corpuser");
            System.clearProperty("apminsight.collector");
        }

        JSONObject cart = new JSONObject(Files.readAllLines(store).get(0)).getJSONArray("values").getJSONObject(0);
        assertEquals("cart", cart.getJSONObject("tags").getString("App Param"));
        // Only the presence of the parameter id is checked, since its value is not known to the
        // test.
        assertTrue(cart.getJSONObject("tags").has("App Param ID"), cart.toString());
        assertEquals("Min", cart.getJSONArray("numericData").getJSONObject(1).getString("name"));
        assertEquals(5.0, cart.getJSONArray("numericData").getJSONObject(1).getDouble("value"));
        assertEquals(20.0, cart.getJSONArray("numericData").getJSONObject(2).getDouble("value"));
    }

    /** On the site collector, with the user's component data lake on, a pushed component's metrics land in the data lake. */
    @Test
    void componentMetricsGoToTheDataLake() throws Exception {
        AgentPush agent = AgentPush.start();
        System.setProperty("apminsight.collector", InsightUtil.COLLECTORNAME.SITE24X7.name());   // the host as the site collector
        System.setProperty("COMPONENT_DATA_LAKE_ENABLED_USERS", String.valueOf(InsightUtilApi.getActualUserId()));
        Path store = Path.of(System.getProperty("apminsight.home"), "datalake", DataLakeLogsUtilService.getInstance().getAppKeyForDataLake("Component Data Lake") + ".jsonl");
        Files.deleteIfExists(store);
        try {
            // Confirms the enabled-users setting took effect, so that a failure below points at
            // the data-lake write and not at the setup.
            assertTrue(new DataLakeCommonUtil().isComponentDataLakeEnabled());
            new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/users/42\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,1],"
                    + "{\"components\":[{\"name\":\"MYSQL\",\"isExt\":1,\"ct\":3,\"rt\":400,\"error\":1,\"host\":\"db-1\",\"port\":3306}]}]]]"),
                    new OperationContext(System.currentTimeMillis())).run();
        } finally {
            System.clearProperty("COMPONENT_DATA_LAKE_ENABLED_USERS");
            System.clearProperty("apminsight.collector");
        }

        // One component is pushed into a store that was just emptied, so exactly one batch line is
        // expected.
        List<String> batches = Files.readAllLines(store);
        assertEquals(1, batches.size());
        JSONObject mysql = new JSONObject(batches.get(0)).getJSONArray("values").getJSONObject(0);
        assertEquals("MYSQL", mysql.getJSONObject("tags").getString("Component Name"));
        // The component's host and port are joined with a colon into the one Host Name tag.
        assertEquals("db-1:3306", mysql.getJSONObject("tags").getString("Host Name"));
        JSONObject responseTime = mysql.getJSONArray("numericData").getJSONObject(0);
        assertEquals("Response Time", responseTime.getString("name"));
        // Response Time takes its count from ct, 3, and its value from rt, 400, of the pushed
        // MYSQL component.
        assertEquals(3, responseTime.getInt("count"));
        assertEquals(400.0, responseTime.getDouble("value"));
    }
}
