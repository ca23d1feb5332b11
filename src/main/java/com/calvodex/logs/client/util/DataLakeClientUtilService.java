/*
 * Holds one process-wide DataLakeClientUtil: init stores the first implementation given, and
 * getInstance returns it, or throws APMException until init has run.
 */
package com.calvodex.logs.client.util;

import com.calvodex.apminsight.common.exception.APMException;

public class DataLakeClientUtilService {

    private static DataLakeClientUtil dataLakeUtil;

    private DataLakeClientUtilService(){

    }


    public static void init(DataLakeClientUtil datalakeUtilImpl){
        // Later init calls are ignored, so the first registration stays.
        if(dataLakeUtil==null){
            dataLakeUtil=datalakeUtilImpl;
        }
    }

    public static DataLakeClientUtil getInstance() throws APMException {
        if(dataLakeUtil==null){
            throw new APMException("DataLakeClient not initialized");//No I18N
        }
        return dataLakeUtil;
    }



}
