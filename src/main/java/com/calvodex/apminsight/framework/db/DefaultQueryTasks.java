/*
 * Each task extends QueryTask, passing its adapter, its query and a default value to that base. In
 * executeTask it runs one or more statements through the inherited executeQuery. Results go to a
 * caller-supplied handler or model, whose output becomes the task's result. The paged and count
 * forms build their SQL by wrapping or appending to the given query text, and the paged form reads
 * the database type from SQLQueryAPI's query environment.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;

/**
 * The query tasks SQLQueryAPI runs.
 */
public class DefaultQueryTasks {

    public static class ResultSetHandlerTask extends QueryTask {
        private final String query;
        private final SQLQueryAPI.ResultSetHandler handler;
        private final Object callBackData;

        public ResultSetHandlerTask(Adapter adapter, String query, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
            super(adapter, query, null);
            this.query = query;
            this.handler = handler;
            this.callBackData = callBackData;
        }

        public Object executeTask() throws Exception {
            // The handler receives the result set and the caller's callback data, and decides the
            // task's result.
            return handler.handleResult(executeQuery(query), callBackData);
        }
    }

    /** Fills the model with the rows and, when a count query is given, the total count. */
    public static class TDSTask extends QueryTask {
        private final String query, countQuery;
        private final TableDatasetModel model;

        public TDSTask(Adapter adapter, String query, String countQuery, TableDatasetModel model) {
            super(adapter, query, null);
            this.query = query;
            this.countQuery = countQuery;
            this.model = model;
        }

        public Object executeTask() throws Exception {
            // The count runs before the rows load, and an empty count result sets the total to 0.
            if (countQuery != null) {
                ResultSet crs = executeQuery(countQuery);
                model.setTotalRecordsCount(crs.next() ? crs.getLong(1) : 0);
            }
            model.updateModel(executeQuery(query));
            // The same model passed in is returned, now holding the total and the rows.
            return model;
        }
    }

    /**
     * The value the query leaves in the variable (the column of that label) on its last row;
     * the initial value when no row comes back, the default when the value is null.
     */
    public static class ResultAsVariableTask extends QueryTask {
        private final String query, varName;
        private final Object initialVal;

        public ResultAsVariableTask(String query, String varName, Object initialVal, Object defaultVal, Adapter adapter) {
            super(adapter, query, defaultVal);
            this.query = query;
            this.varName = varName;
            this.initialVal = initialVal;
        }

        public Object executeTask() throws Exception {
            ResultSet result = executeQuery(query);
            Object value = initialVal;
            while (result.next()) {
                // Each row overwrites the value, so the last row's column labelled varName wins.
                value = result.getObject(varName);
            }
            return value;
        }
    }

    /** Tells the handler the total row count, then hands it the rows. */
    public static class CountQueryTask extends QueryTask {
        private final String query;
        private final SQLQueryAPI.CountResultSetHandler handler;
        private final Object callBackData;

        public CountQueryTask(Adapter adapter, String query, SQLQueryAPI.CountResultSetHandler handler, Object callBackData) {
            super(adapter, query, null);
            this.query = query;
            this.handler = handler;
            this.callBackData = callBackData;
        }

        public Object executeTask() throws Exception {
            // The query is wrapped as a derived table named counted, so it must be valid as a
            // subquery. The count reaches the handler before the rows, and both calls get the same
            // callback data.
            ResultSet crs = executeQuery("SELECT COUNT(*) FROM (" + query + ") counted");
            handler.setTotalRecordsCount(crs.next() ? crs.getLong(1) : 0L, callBackData);
            return handler.handleResult(executeQuery(query), callBackData);
        }
    }

    /** Hands the handler one page (0-based) of at most limit rows. */
    public static class LimitQueryTask extends QueryTask {
        private final String query;
        private final SQLQueryAPI.ResultSetHandler handler;
        private final Object callBackData;
        private final int limit, page;

        public LimitQueryTask(Adapter adapter, String query, SQLQueryAPI.ResultSetHandler handler, Object callBackData, int limit, int page) {
            super(adapter, query, null);
            this.query = query;
            this.handler = handler;
            this.callBackData = callBackData;
            this.limit = limit;
            this.page = page;
        }

        public Object executeTask() throws Exception {
            // Computed as a long before the multiply: limit 50 and page 3 skip 150 rows.
            long offset = (long) limit * page;
            QueryEnvironment env = SQLQueryAPI.getQueryEnvironment();
            // Only MSSQL gets OFFSET/FETCH; any other or absent environment appends LIMIT/OFFSET,
            // giving for example "... LIMIT 50 OFFSET 150".
            String paged = env != null && env.getDBType() == QueryEnvironment.DBType.MSSQL
                    ? query + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY"
                    : query + " LIMIT " + limit + " OFFSET " + offset;
            return handler.handleResult(executeQuery(paged), callBackData);
        }
    }

    private DefaultQueryTasks() {
    }
}
