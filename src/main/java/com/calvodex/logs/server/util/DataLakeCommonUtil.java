/*
 * Answers data-lake feature checks for the current user. For one collector name it delegates to
 * the DataLakeClientUtil registered in DataLakeClientUtilService; for any other collector it
 * answers false or "" without calling it. Errors are logged at SEVERE and turned into the same
 * false or "" result.
 */
package com.calvodex.logs.server.util;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;

import java.util.Arrays;
import java.util.logging.Level;

public class DataLakeCommonUtil {

    /**
     * Raw user list from the first lookup; it stays null if that lookup failed or returned null.
     */
    private String dataLakeUsersList;
    /**
     * Stays null until isDataLakeBetaUser first returns for the matching collector; after that it
     * is never null.
     */
    private Boolean isBetaUser=null;

    public boolean isDataLakeBetaUser(){
        if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
            // Because isBetaUser is set on the first return, the list is fetched at most once per
            // object, even when that fetch gave null.
            if (dataLakeUsersList == null && isBetaUser == null) {
                try {
                    dataLakeUsersList = DataLakeClientUtilService.getInstance().getInternalDataLakeUsers("INTERNAL_DATA_LAKE_BETA_USERS");
                }catch (APMException e){
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While retreiving beta users for internal datalake",e);
                }

            }

            // Splits on runs of non-digits, so "12, 34;56" becomes ["12","34","56"], and checks
            // for the actual user id in decimal; a leading separator adds an empty first entry,
            // which matches no id.
            return isBetaUser = dataLakeUsersList != null && Arrays.asList(dataLakeUsersList.split("\\D+")).contains(String.valueOf(InsightUtilApi.getActualUserId()));
        }
        return false;
    }

    public boolean isComponentDataLakeEnabled(){
        try{
            // Catching Exception also covers the APMException that getInstance throws before init.
            if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
                return false;
            }else{
                return DataLakeClientUtilService.getInstance().getIsComponentDataLakeEnabled("COMPONENT_DATA_LAKE_ENABLED_USERS");
            }
        }catch (Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While retreiving component datalake users",e);
        }
        return false;
    }
    public String getDataCenterLocation(){
        try{
            if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
                // Other collectors get an empty string, the same result as a failure.
                return "";
            }else{
                return DataLakeClientUtilService.getInstance().getDataCenterLocation();
            }
        }catch (Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While fetching DataCenter Location",e);
        }
        return "";
    }

}
