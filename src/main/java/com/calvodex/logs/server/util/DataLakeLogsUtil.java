/*
 * Contract for pushing DataLakePayload lists under an app key, and for finding the key for a host.
 */
package com.calvodex.logs.server.util;

import com.calvodex.logs.server.dao.DataLakePayload;

import java.util.List;

public interface DataLakeLogsUtil {
    void pushPayloadToDataLake(String appKey, List<DataLakePayload> payload);
   
    String getAppKeyForDataLake(String host);
}
