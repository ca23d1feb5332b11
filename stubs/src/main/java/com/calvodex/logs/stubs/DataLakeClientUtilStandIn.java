// Stand-in for the host product's data-lake client service (no such service here): answers the data-lake
// settings lookups that DataLakeCommonUtil makes from a properties file or object:
//   INTERNAL_DATA_LAKE_BETA_USERS=<user ids, comma separated>
//   COMPONENT_DATA_LAKE_ENABLED_USERS=<user ids, comma separated>
//   DATA_CENTER_LOCATION=<location>
// The data-lake graph and flow-map queries have no caller and are not served.
// Register with DataLakeClientUtilService.init(new DataLakeClientUtilStandIn(settings)).
package com.calvodex.logs.stubs;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DataLakeClientUtilStandIn implements DataLakeClientUtil {

    private final Properties settings;

    public DataLakeClientUtilStandIn(Properties settings) {
        this.settings = settings;
    }

    public DataLakeClientUtilStandIn(Path settingsFile) throws IOException {
        this(new Properties());
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
    }

    @Override
    public String getInternalDataLakeUsers(String param) {
        return settings.getProperty(param);
    }

    @Override
    public boolean getIsComponentDataLakeEnabled(String param) {
        String users = settings.getProperty(param, "");
        return Arrays.stream(users.split(",")).map(String::trim).anyMatch(String.valueOf(InsightUtilApi.getActualUserId())::equals);
    }

    @Override
    public String getDataCenterLocation() {
        return settings.getProperty("DATA_CENTER_LOCATION", "");
    }

    @Override
    public JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer graphType, Map params) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public JSONObject getComponentsData(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo,
            Map<String, String> flowmapParams) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public JSONObject getComponentLinkedData(List<Long> entityIds, String tabKey, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public Map<Long, Integer> getCassStatusForApps(List<Long> apps) {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }

    @Override
    public Map<Long, Integer> getCassStatusForApps() {
        throw new UnsupportedOperationException("data-lake queries are not served by this stand-in");
    }
}
