/*
 * Hands out increasing ids for web transactions and database operations from two process-wide
 * atomic counters. init seeds each counter from the largest id already stored in its table, or
 * from InsightUtilApi.getResourceIdRange() when the table holds none. It must therefore run before
 * either getter, or ids restart from 1 and can repeat stored ones.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.concurrent.atomic.AtomicLong;

public final class UniqueIDGenerator {
     
    private static final AtomicLong TRANSACTIONID = new AtomicLong();
    private static final AtomicLong DBOPERATIONID = new AtomicLong();
    
    public static long getAutoTransactionId() {
        // incrementAndGet returns the updated value, so after seeding with a stored maximum of 500
        // the first id handed out is 501.
        return TRANSACTIONID.incrementAndGet();
    }
    public static long getAutoDBOperationId() {
        return DBOPERATIONID.incrementAndGet();
    }
    

    public static void init() {
        initID(TRANSACTIONID, "TRANSACTIONID", "apm_webtransactions");
        initID(DBOPERATIONID, "OPERATIONID", "apm_dboperations");
    }
    
    private static void initID(AtomicLong longVal, String column, String table) {
        try {
            String sql = SQLQueryAPI.getSQLString("get.max", new Object[] {column, table});
            Object max = SQLQueryAPI.getResultFromColumn(sql, 1, null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // A null maximum means the table has no rows, so the counter starts from the
            // configured resource id range instead.
            if(max==null){
                longVal.set(InsightUtilApi.getResourceIdRange());
            }
            else {
                longVal.set((Long) max);
            }
        }
        catch(Exception ex) {
            // Any failure, including a failed query or a non-Long column value, is rethrown
            // unchecked; if the first initID throws, the second counter is never seeded.
            throw new RuntimeException(ex);
        }
    }
    
}
