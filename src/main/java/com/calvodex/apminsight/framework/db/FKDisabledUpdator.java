package com.calvodex.apminsight.framework.db;

/**
 * Runs one update with foreign-key checks switched off for its connection (MySQL; PostgreSQL
 * defers to the session's replication role). MSSQL has no such switch for one connection, so
 * there the update runs with its constraints checked.
 */
class FKDisabledUpdator extends QueryTask {
    private final String query;

    FKDisabledUpdator(Adapter adapter, String query) {
        super(adapter, query, -1);
        this.query = query;
    }

    public Object executeTask() throws Exception {
        QueryEnvironment.DBType type = SQLQueryAPI.getQueryEnvironment() == null ? null : SQLQueryAPI.getQueryEnvironment().getDBType();
        String off = null, on = null;
        if (type == QueryEnvironment.DBType.MYSQL) {
            off = "SET FOREIGN_KEY_CHECKS=0";
            on = "SET FOREIGN_KEY_CHECKS=1";
        } else if (type == QueryEnvironment.DBType.PGSQL) {
            off = "SET session_replication_role = replica";
            on = "SET session_replication_role = DEFAULT";
        }
        if (off != null) {
            executeStmt(off);
        }
        try {
            return executeUpdate(query);
        } finally {
            if (on != null) {
                executeStmt(on);
            }
        }
    }
}
