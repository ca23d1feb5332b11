/*
 * Collects one SQL collector. It selects a variant by condition and requires its mode to be
 * single. It then runs each of the variant's sql statements in order on the context's connection,
 * each in its own statement with an optional query timeout, and appends every JDBC result set to a
 * ResultSetBuilder; the built result set is named after the collector. The first SQLException
 * stops the remaining statements, logs which statement failed with its SQLState and text, and is
 * rethrown as IllegalStateException for DataCollectionExecutor.initiateDC to count as a failure.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors;

import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.Sql;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.SQLCollector.SqlCollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result.ResultSetBuilder;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SQLDataCollectionHandler extends DataCollectionHandler {

    private static final String MODE_SINGLE = "single";

    @Override
    public BaseResultSet collect(DataCollectionContext dataCollectionContext, DataCollector dataCollector) {

        SqlCollector sqlCollector = (SqlCollector) dataCollector;
        SqlCollectorVariant variant = selectVariant(sqlCollector, SqlCollectorVariant.class,
                dataCollectionContext.getProcessedDCParams());

        // Compared ignoring case, so SINGLE passes. A null mode fails the check and is reported as
        // unsupported.
        if (!MODE_SINGLE.equalsIgnoreCase(variant.getMode())) {
            throw new UnsupportedOperationException("Collector [" + sqlCollector.getName()
                    + "]: mode [" + variant.getMode() + "] is not supported yet. Only [single] is available.");
        }

        List<Sql> sqlList = sqlStatements(sqlCollector, variant);
        ResultSetBuilder resultSetBuilder = ResultSetBuilder.forOutputType(
                sqlCollector.getOutputType(), variant.getMetricMappingList());

        // Incremented before the statement is created, so in the catch it is the one-based
        // position of the sql being created, timed out or run, and sqlList.get(sqlIndex - 1)
        // fetches that sql.
        int sqlIndex = 0;
        try {
            for (Sql sql : sqlList) {
                sqlIndex++;
                // The connection comes from the context and is opened and closed by the executor,
                // not here. Only the statement and its JDBC result set are closed, after the
                // builder has consumed the rows.
                try (Statement statement = ((DatabaseDCContext) dataCollectionContext).getConnection().createStatement()) {
                    // A null timeout leaves the driver's default; otherwise the value goes to
                    // setQueryTimeout, which JDBC reads as seconds.
                    if (sql.getTimeout() != null) {
                        statement.setQueryTimeout(sql.getTimeout());
                    }
                    try (ResultSet resultSet = statement.executeQuery(sql.getText())) {
                        resultSetBuilder.add(resultSet);
                    }
                }
            }
            return resultSetBuilder.build(sqlCollector.getName());
        } catch (SQLException e) {
            Sql failedSql = sqlList.get(sqlIndex - 1);
            DCLog.log(getClass().getSimpleName(), dataCollectionContext,
                    "collector [" + sqlCollector.getName() + "]"
                            + ", variant condition [" + variant.getCondition() + "]"
                            + ", sql " + sqlIndex + " of " + sqlList.size()
                            + describeSql(failedSql)
                            + " failed, SQLState [" + e.getSQLState() + "]"
                            + ", error code [" + e.getErrorCode() + "] : " + e.getMessage()
                            + " ; sql text [" + DCLog.sqlForLog(failedSql.getText()) + "]");
            // The SQLException is kept as the cause, and the message repeats the position, id and
            // SQLState so the failure can be traced from the executor's log alone.
            throw new IllegalStateException(
                    "Data collection failed for collector [" + sqlCollector.getName() + "]"
                            + ", sql " + sqlIndex + " of " + sqlList.size()
                            + describeSql(failedSql)
                            + ", SQLState [" + e.getSQLState() + "] : " + e.getMessage(), e);
        }
    }

    /**
     * Gives an empty string for a null or blank id, otherwise a suffix such as (id sessions)
     * preceded by a space.
     */
    private static String describeSql(Sql sql) {
        return sql.getId() == null || sql.getId().isBlank()
                ? ""
                : " (id " + sql.getId() + ")";
    }

    /**
     * A null or empty list throws before any statement is created, so a misconfigured variant
     * never touches the connection.
     */
    private List<Sql> sqlStatements(SqlCollector sqlCollector, SqlCollectorVariant variant) {
        List<Sql> sqlList = variant.getSqlList();
        if (sqlList == null || sqlList.isEmpty()) {
            throw new IllegalStateException("Collector [" + sqlCollector.getName()
                    + "]: the selected collectorVariant declares no sql.");
        }
        return sqlList;
    }

}
