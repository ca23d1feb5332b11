/*
 * Runs a query as ResultSetHandlerTask does, but over a forward-only, read-only statement that
 * streams rows.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.Statement;

class StreamedExecutor extends DefaultQueryTasks.ResultSetHandlerTask {

    StreamedExecutor(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
        super(adapter, sqlQuery, handler, callBackData);
    }

    Statement getStmtForExec() throws Exception {
        if (st == null) {
            st = getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The MySQL driver takes Integer.MIN_VALUE as a request to stream rows one by one
            // instead of buffering the whole result.
            st.setFetchSize(Integer.MIN_VALUE);
        }
        return st;
    }

    void closeRS()  {
        if(rs != null)  {
            try {
                rs.close();
            } catch (Exception ex) {
                // On this driver communications exception the connection reference is dropped as
                // well.
                if(ex.getClass().getName().equalsIgnoreCase("com.mysql.jdbc.CommunicationsException"))  {
                    con = null;
                }
                ex.printStackTrace();
            }
        }
    }
}
