/*
 * Keeps one process-wide DataLakeLogsUtil: init stores only the first implementation given, and
 * getInstance returns it, or null before init.
 */
package com.calvodex.logs.server.util;

public class DataLakeLogsUtilService {

    private static DataLakeLogsUtil dataLakeUtil;
    
    private DataLakeLogsUtilService(){

    }

    public static void init(DataLakeLogsUtil dataLakeUtilImpl){
        if(dataLakeUtil==null){
            dataLakeUtil=dataLakeUtilImpl;
        }
    }

    public static DataLakeLogsUtil getInstance(){
        return dataLakeUtil;
    }

    
   

}
