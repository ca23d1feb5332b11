/*
 * Declares the data-lake queries the client side relies on: graph and component data come back as
 * JSONObject, and user lists, status maps, flags and the data-center location are also fetched
 * here. An implementation is registered through DataLakeClientUtilService.init, and callers such
 * as DataLakeCommonUtil reach it through getInstance.
 */
package com.calvodex.logs.client.util;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface DataLakeClientUtil {

    JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer graphType, Map params);

    JSONObject getComponentsData(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo);

    /**
     * The overload without flowmapParams takes the same inputs, minus the extra string parameters.
     */
    JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo, Map<String, String> flowmapParams);
    JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> connectionRecords, String tabKey, RequestInfo requestInfo);

    JSONObject getComponentLinkedData(List<Long> entityIds, String tabKey, RequestInfo requestInfo);

    /**
     * The result may be null. DataLakeCommonUtil looks for the current actual user id among the
     * ids it lists.
     */
    String getInternalDataLakeUsers(String param);

    /**
     * The no-argument overload takes no app list, so it names no apps to narrow the result.
     */
    Map<Long, Integer> getCassStatusForApps(List<Long> apps) throws Exception;
    Map<Long, Integer> getCassStatusForApps() throws Exception;

    boolean getIsComponentDataLakeEnabled(String param);

    String getDataCenterLocation();
}
