/*
 * Runs SQL for the rest of the program through an Adapter, behind static methods only. Named SQL
 * templates are loaded and filled through TemplateAPI, and each statement is wrapped in a
 * QueryTask or a DefaultQueryTasks task and run with executeBasedOnOpt. Most read helpers differ
 * only in the ResultSetHandler they pass to executeQuery, which turns the ResultSet into the value
 * they cast and return. Write helpers first compare a TransactionOption with whether a transaction
 * currently exists. The QueryEnvironment set by initialize is shared by all callers, and
 * handleBooleanValue reads it.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.framework.common.Task;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQueryAPI {
    static final Logger LOGGER = Logger.getLogger(SQLQueryAPI.class.getName());

    /**
     * Null until initialize runs. handleBooleanValue dereferences it whenever the collector is
     * APM, so initialize must come first in that setup.
     */
    private static QueryEnvironment qEnv = null;

    public static void initialize(QueryEnvironment qEnvArg) {
        qEnv = qEnvArg;
    }

    public static QueryEnvironment getQueryEnvironment() {
        return qEnv;
    }

    public static void loadSQLFiles(String[] sqlFiles) throws Exception {
        TemplateAPI.scanAndLoadSQLFiles(sqlFiles);
    }

    /**
     * Resolves the given list files to SQL file names through TemplateAPI, then loads those names
     * like loadSQLFiles.
     */
    public static void loadListedSQLFiles(String[] listFiles) throws Exception {
        loadSQLFiles(TemplateAPI.getListedFiles(listFiles));
    }

    /**
     * These overloads pass null as the VariableHandler, so the values (or null) reach TemplateAPI
     * as the handler context.
     */
    public static final String getSQLString(String name) throws Exception {
        return getSQLString(name, null, null);
    }

    public static final String getSQLString(String name, Object[][] values) throws Exception {
        return getSQLString(name, null, values);
    }

    public static final String getSQLString(String name, Object[] values) throws Exception {
        return getSQLString(name, null, values);
    }

    public static final String getSQLString(String name, Map values) throws Exception {
        return getSQLString(name, null, values);
    }

    /**
     * Fills the named template, then, for one collector type only, restricts the query to an
     * inclusive range of sasIdColName. For any other collector the filled query is returned
     * unchanged.
     */
    public static String getSQLStringWithSasRange(String name, Object[] values,
                                                  String sasIdColName) throws Exception {
        String query;
        if (values == null) {
            // A bare null would be ambiguous between the Object[][], Object[] and Map overloads,
            // so the cast picks one.
            query = getSQLString(name, (Object[][]) null);
        } else {
            query = getSQLString(name, values);
        }
        if (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
            // Index 0 is the lower bound and index 1 the upper bound, and both are inclusive in
            // the clause below.
            Long[] sasRange = InsightUtilApi.getSasRangeForS24x7User();
            String whereClause = sasIdColName + " >= "
                    + sasRange[0] + " AND "
                    + sasIdColName + " <= "
                    + sasRange[1] + " ";
            // Splits at the first whole-word "where" in any case, and at most once. For example,
            // "SELECT * FROM T where A=1" with column SASID and range [100,199] becomes "SELECT *
            // FROM T WHERE SASID >= 100 AND SASID <= 199  AND (A=1) ".
            String[] split = query.split("(?i)\\bwhere\\b", 2);
            if (split.length == 1) {
                // With no WHERE present, the range clause is placed before any top-level GROUP BY,
                // ORDER BY or LIMIT, or at the end of the query.
                int queryTail = indexOfTrailingClause(query);
                return query.substring(0, queryTail) + " WHERE " + whereClause + " " + query.substring(queryTail);
            }

            // The original condition ends at the first top-level GROUP BY, ORDER BY, LIMIT or
            // unmatched ")", and everything from there is kept after it.
            int condTail = indexOfTrailingClause(split[1]);
            // The parentheses keep an OR in the original condition from escaping the range. For
            // example, "A=1 OR B=2" becomes "SASID >= 100 AND SASID <= 199  AND (A=1 OR B=2)".
            return split[0].trim() + " WHERE " + whereClause + " AND (" + split[1].substring(0, condTail).trim() + ") " + split[1].substring(condTail);
        }
        return query;
    }

    /**
     * Returns the index where a trailing clause starts at parenthesis depth zero, or the length of
     * sql if there is none. For example, in "A IN (SELECT x FROM y ORDER BY x) ORDER BY A", the
     * inner ORDER BY and the ")" are skipped because one "(" before them is still open, and the
     * index of the second ORDER BY is returned.
     */
    private static int indexOfTrailingClause(String sql) {
        // A ")" closing a group opened before the text (the first WHERE was in a sub query) also
        // ends the condition.
        Matcher m = Pattern.compile("(?i)\\)|\\b(GROUP\\s+BY|ORDER\\s+BY|LIMIT)\\b").matcher(sql);
        while (m.find()) {
            String before = sql.substring(0, m.start());
            // Compares the counts of ")" and "(" before the match: removing one kind of character
            // shortens the string by that kind's count. Equal lengths mean the parentheses so far
            // are balanced.
            if (before.replace(")", "").length() == before.replace("(", "").length()) {
                return m.start();
            }
        }
        return sql.length();
    }

    /**
     * Maps a Boolean to 1 or 0 only when the collector is APM and the database is MSSQL. Every
     * other value, and every value in other setups, is returned as given.
     */
    public static Object handleBooleanValue(Object value) {
        if (InsightUtilApi.getCollectorName().equals(
                InsightUtil.COLLECTORNAME.APM) && getQueryEnvironment().getDBType() == QueryEnvironment.DBType.MSSQL) {
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
        }

        return value;
    }


    /**
     * Puts IGNORE after the first word of the trimmed statement; for example, "INSERT INTO t
     * VALUES(1)" becomes "INSERT IGNORE INTO t VALUES(1)". The trimmed text must contain a space,
     * or substring is given -1 and throws. Null or empty input returns null.
     */
    public static final String addIgnoreModifierToQuery(String sql) {
        if (!StringUtils.isEmptyString(sql)) {
            sql = sql.trim();
            int indexOfFirstSpace = sql.indexOf(' ');
            String firstWord = sql.substring(0, indexOfFirstSpace);
            String remainingQuery = sql.substring(indexOfFirstSpace);
            return firstWord + " IGNORE" + remainingQuery;
        }
        return null;
    }

    /**
     * Fills template text given directly, rather than a template looked up by name, with the map
     * as context.
     */
    public static final String getSQLStringFromTemplate(String templateSql, Map values) throws Exception {
        return TemplateAPI.getFilledStringFromTemplateSql(templateSql, null, values);
    }

    public static final String getSQLString(String name, VariableHandler varHandler, Object handlerContext) throws Exception {
        return TemplateAPI.getFilledString(name, varHandler, handlerContext);
    }

    /**
     * Same as executeQuery, except that StreamedExecutor reads rows through a forward-only,
     * streaming statement.
     */
    public static Object executeQueryAndStreamResult(String sqlQuery, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception {
        return new StreamedExecutor(adapter, sqlQuery, handler, callBackData).executeBasedOnOpt();
    }

    @Deprecated
    public static TableDatasetModel getAsTableModel(String sqlQuery, String countSql, Adapter adapter) throws Exception {

        TableDatasetModel tdm = new TableDatasetModel();
        updateDataSetModel(tdm, sqlQuery, countSql, adapter);
        return tdm;

    }

    /**
     * The TDSTask runs sqlQuery and countSql and puts the outcome into tdm.
     */
    public static void updateDataSetModel(TableDatasetModel tdm, String sqlQuery, String countSql, Adapter adapter) throws Exception {
        new DefaultQueryTasks.TDSTask(adapter, sqlQuery, countSql, tdm).executeBasedOnOpt();
    }

    public static String getResultFromVariable(String sqlQuery, String varName, Object initialVal, Object defaultVal, Adapter adapter) throws Exception {
        // String.valueOf turns a null task result into the text "null", not a null reference.
        return String.valueOf(new DefaultQueryTasks.ResultAsVariableTask(sqlQuery, varName, initialVal, defaultVal, adapter).executeBasedOnOpt());
    }

    public static Object getResultFromColumn(String sqlQuery, int columnIdx, String columnAlias, Adapter adapter) throws Exception {
        return executeQuery(sqlQuery, new DefaultRSHandlers.ValueFromColumn(columnIdx, columnAlias), null, adapter);
    }

    public static Object getResultFromColumn(String sqlQuery, int columnIdx, String columnAlias, Class<?> columnType, Adapter adapter) throws Exception {
        return executeQuery(sqlQuery, new DefaultRSHandlers.ValueFromColumn(columnIdx, columnAlias, columnType), null, adapter);
    }

    public static Object getResultAsListFromColumn(String sqlQuery, int columnIdx, String columnAlias, Adapter adapter) throws Exception {
        return executeQuery(sqlQuery, new DefaultRSHandlers.ColumnAsList(columnIdx, columnAlias), null, adapter);
    }

    public static Object getResultAsListFromColumn(String sqlQuery, int columnIdx, String columnAlias, Class<?> columnType, Adapter adapter) throws Exception {
        return executeQuery(sqlQuery, new DefaultRSHandlers.ColumnAsList(columnIdx, columnAlias, columnType), null, adapter);
    }

    public static ArrayList<Object[]> getAsListOfArray(String sqlQuery, Adapter adapter) throws Exception {
        // Passes -1 as the column count and leaves its meaning to ListOfFillableArrayHandler.
        return getAsListOfFillableArray(sqlQuery, -1, adapter);
    }

    public static ArrayList<Object[]> getAsListOfFillableArray(String sqlQuery, int columnCount, boolean includeColumnNames, Adapter adapter) throws Exception {
        return (ArrayList) executeQuery(sqlQuery, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount, includeColumnNames), null, adapter);
    }

    public static ArrayList<Object[]> getAsListOfFillableArray(String sqlQuery, int columnCount, Adapter adapter) throws Exception {
        return (ArrayList) executeQuery(sqlQuery, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount, Boolean.FALSE), null, adapter);
    }

    public static String getAsCSV(String sqlQuery, int resultIndex, char separator, boolean quote, Adapter adapter) throws Exception {
        return (String) executeQuery(sqlQuery, new DefaultRSHandlers.CSVHandler(resultIndex, separator, quote), null, adapter);
    }

    public static Object getFirstValue(String sqlQuery, Adapter adapter) throws Exception {
        return executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultHandler(), null, adapter);
    }

    public static String getResultAsHtmlTable(String query, Adapter adapter) throws Exception {
        return (String) executeQuery(query, new DefaultRSHandlers.HtmlTableHandler(), null, adapter);
    }

    public static Object[] getFirstResultAsArray(String sqlQuery, Adapter adapter) throws Exception {
        return (Object[]) executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsArray(), null, adapter);
    }

    public static void fillFirstResultInMap(String sqlQuery, Map resultMap, Adapter adapter) throws Exception {
        executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsMap(resultMap), null, adapter);
    }

    /**
     * Reads the first row into a scratch map, then copies only the non-null values. Keys whose
     * value is null are never written, so entries already in resultMap under those keys stay as
     * they were. For example, a row {A=1, B=null} adds only A.
     */
    public static void fillFirstResultInMapExcludeNulls(String sqlQuery, Map resultMap, Adapter adapter) throws Exception {
        Map rowMap = new java.util.LinkedHashMap();
        executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsMap(rowMap), null, adapter);
        for (Object key : rowMap.keySet()) {
            if (rowMap.get(key) != null) {
                resultMap.put(key, rowMap.get(key));
            }
        }
    }

    public static List getAsList(String sqlQuery, int resultIndex, Adapter adapter) throws Exception {
        return getAsList(sqlQuery, resultIndex, false, adapter);
    }

    public static List getAsList(String sqlQuery, int resultIndex, boolean includeNull, Adapter adapter) throws Exception {
        return (List) executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsList(resultIndex, includeNull), null, adapter);
    }

    public static List getAsListOfString(String sqlQuery, int resultIndex, Adapter adapter) throws Exception {
        return (List) executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsListOfString(resultIndex), null, adapter);
    }

    public static Map getAsMapForColumnKey(String sqlQuery, int keyIndex, boolean includeKeyColumn, Adapter adapter) throws Exception {
        return (Map) executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsMapForColumnKey(keyIndex, includeKeyColumn), null, adapter);
    }

    /**
     * Runs a named template filled with no values.
     */
    public static int executeStaticUpdate(final String queryName, Adapter adapter) throws Exception {
        return executeUpdate(queryName, (Object[][]) null, adapter);
    }

    public static int executeUpdate(final String queryName, final Object[][] values, Adapter adapter) throws Exception {
        return executeUpdate(queryName, null, values, adapter);
    }

    public static int executeUpdate(final String queryName, final Map values, Adapter adapter) throws Exception {
        return executeUpdate(queryName, null, values, adapter);
    }

    public static int executeUpdate(final String queryName, final Object[] values, Adapter adapter) throws Exception {
        return executeUpdate(queryName, null, values, adapter);
    }

    /**
     * Fills the named template, then runs the resulting text as plain SQL through the two-argument
     * overload.
     */
    public static int executeUpdate(final String queryName, final VariableHandler varHandler, final Object handlerContext, Adapter adapter) throws Exception {
        String filledSql = getSQLString(queryName, varHandler, handlerContext);
        return executeUpdate(filledSql, adapter);
    }

    public static int executeUpdate(String sql, Adapter adapter) throws Exception {
        QueryTask t = new QueryTask(adapter, sql, -1) {
            public Object executeTask() throws Exception {
                // Refuses to run if the adapter's own TransactionOption conflicts with whether a
                // transaction exists now.
                checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);

                // Inside the task, executeUpdate(sql) is QueryTask's own one-argument method, not
                // one of the static overloads of this class.
                return executeUpdate(sql);

            }
        };
        return (Integer) t.executeBasedOnOpt();
    }

    public static long executeUpdateReturnAutoIncValue(String sql, Adapter adapter) throws Exception {
        QueryTask t = new QueryTask(adapter, sql, -1) {
            public Object executeTask() throws Exception {
                checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);

                // Runs the update asking for generated keys and reads the first value of the
                // returned keys.
                return (new DefaultRSHandlers.FirstResultHandler()).handleResult(executeUpdate(sql, Statement.RETURN_GENERATED_KEYS), null);
            }
        };
        // The first generated key is taken as a Number and widened to long.
        return ((Number) t.executeBasedOnOpt()).longValue();
    }

    public static int executeUpdateWithoutFKCheck(String sqlQuery, Adapter adapter) throws Exception {
        return (Integer) new FKDisabledUpdator(adapter, sqlQuery).executeBasedOnOpt();
    }

    public static Object executeQueryWithRowCount(String sql, CountResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception {
        return new DefaultQueryTasks.CountQueryTask(adapter, sql, handler, callBackData).executeBasedOnOpt();
    }

    public static Object executeQueryWithLimit(String sql, int limit, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception {
        // Page 0 is passed, so this is the first page of size limit.
        return new DefaultQueryTasks.LimitQueryTask(adapter, sql, handler, callBackData, limit, 0).executeBasedOnOpt();
    }

    public static Object executeQueryWithLimit(String sql, int limit, int page, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception {
        return new DefaultQueryTasks.LimitQueryTask(adapter, sql, handler, callBackData, limit, page).executeBasedOnOpt();
    }

    public static int executeSelectIntoOutQuery(String sql, Adapter adapter) throws Exception {
        QueryTask t = new QueryTask(adapter, sql, null) {

            @Override
            public Object executeTask() throws Exception {
                executeQuery(sql);
                // Returns the statement's update count after the query, rather than reading any
                // result set.
                return st.getUpdateCount();
            }
        };

        return (Integer) t.executeBasedOnOpt();
    }

    @SuppressWarnings("resource")
    public static Object executeQuery(String sql, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception {
        return new DefaultQueryTasks.ResultSetHandlerTask(adapter, sql, handler, callBackData).executeBasedOnOpt();
    }

    public static boolean execute(String sql, Adapter adapter) throws Exception {
        QueryTask t = new QueryTask(adapter, sql, false) {
            public Object executeTask() throws Exception {
                // A transaction must already exist, whatever option the adapter carries, or
                // NOT_IN_TXN is thrown.
                checkTxnOptAndThrowExp(TransactionOption.TXN_SHOULD_EXIST, adapter);
                return executeStmt(sql);
            }
        };
        return ((Boolean) t.executeBasedOnOpt());
    }

    /**
     * The helpers above cast executeQuery's result to the type that their handler builds from the
     * ResultSet.
     */
    public interface ResultSetHandler {
        public Object handleResult(ResultSet rs, Object callBackData) throws Exception;
    }

    /**
     * The handler type that executeQueryWithRowCount takes; it adds a setter for the total record
     * count.
     */
    public interface CountResultSetHandler extends ResultSetHandler {
        public void setTotalRecordsCount(Long recordsCount, Object callBackData);
    }

    public static void executeUpdateSQLs(final List<String> sqlList, final Adapter adapter,
                                         final TransactionOption txnOpt) throws Exception {
        QueryTask t = new QueryTask(adapter, sqlList, null) {
            public Object executeTask() throws Exception {
                // The check uses the option passed in, not the adapter's. It runs once, before any
                // statement, so a conflict stops the whole list.
                checkTxnOptAndThrowExp(txnOpt, adapter);
                for (int i = 0; i < sqlList.size(); i++) {
                    LOGGER.log(Level.FINEST, "SQL Query is {0}", sqlList.get(i));
                    // Statements run in list order within one task. The first exception stops the
                    // loop, and the statements before it have already run.
                    executeUpdate(sqlList.get(i));
                }
                return null;
            }
        };
        t.executeBasedOnOpt();
    }

    public static void executeUpdateSQLsInTxn(final List<String> sqlList, final Adapter adapter) throws Exception {
        TransactionHandler txnHandler = adapter.getTransactionHandler();
        txnHandler.invoke(new Task() {
            public Object execute(Object callBackData) throws Exception {
                // The inner call demands an existing transaction, and invoke is asked for
                // EXISTING_OR_CREATE_TXN around it.
                executeUpdateSQLs(sqlList, adapter, TransactionOption.TXN_SHOULD_EXIST);
                return null;
            }
        }, null, TransactionOption.EXISTING_OR_CREATE_TXN);

    }

    /**
     * Each statement runs as its own task through executeUpdate(String, Adapter).
     */
    public static void executeUpdateSQLsInNONTxn(List<String> sqlList, Adapter adapter) throws Exception {
        for (int i = 0; i < sqlList.size(); i++) {
            try {
                LOGGER.log(Level.FINEST, "SQL Query is {0}", sqlList.get(i));
                executeUpdate(sqlList.get(i), adapter);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in executing the query - " + sqlList.get(i), e);
            }
        }
    }

    /**
     * Sends "kill" with the connection id. It returns the statement's result, or FALSE when an
     * exception is caught and not rethrown.
     */
    public static boolean killConn(Long connId, Adapter adapter, boolean ignoreOtherExceptions) throws Exception {
        String sql = "kill " + connId;
        QueryTask t = new QueryTask(adapter, sql, false) {
            public Object executeTask() throws Exception {
                try {
                    return executeStmt(sql);
                } catch (SQLException se) {
                    // An SQLException with error code 1094 is swallowed without output. Any other
                    // SQLException is printed, and neither kind is rethrown.
                    if (se.getErrorCode() == 1094) {
                        //Its an expected exception, no need to print
                    } else {
                        se.printStackTrace();
                    }
                } catch (Exception e) {
                    // Other exceptions are rethrown unless ignoreOtherExceptions is set; in that
                    // case they are printed and FALSE is returned.
                    if (!ignoreOtherExceptions) {
                        throw e;
                    } else {
                        e.printStackTrace();
                    }
                }
                return Boolean.FALSE;
            }
        };
        // Calls _executeTask directly, not executeBasedOnOpt as the other helpers do.
        return ((Boolean) t._executeTask());
    }

    /**
     * Not instantiable; every member is static.
     */
    private SQLQueryAPI() {

    }

    public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, Adapter adapter) throws Exception {
        boolean txnExists = adapter.getTransactionHandler().txnExists();
        checkTxnOptAndThrowExp(txnOpt, txnExists);
    }

    /**
     * Only TXN_SHOULD_EXIST and TXN_SHOULD_NOT_EXIST are checked. Any other option, including
     * null, passes whatever txnExists is.
     */
    public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, boolean txnExists) throws Exception {
        if (txnOpt == TransactionOption.TXN_SHOULD_EXIST) {
            if (!txnExists) {
                throw new CodedException("NOT_IN_TXN", "Not in Transaction");
            }
        } else if (txnOpt == TransactionOption.TXN_SHOULD_NOT_EXIST) {
            if (txnExists) {
                throw new CodedException("TXN_SHOULD_NOT_EXIST", "Transaction should not exist");
            }
        }
    }
}
