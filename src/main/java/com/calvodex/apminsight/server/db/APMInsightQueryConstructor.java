/*
 * Builds SQL text from named query templates for partitioned data tables. The partition context is
 * resolved to table names through DefaultPartitionHandler, narrowed by the time window when one is
 * set. A single table is handed to the template as dataTableName. Several tables go to
 * UnionQueryConstructor, which renders the template once per table, joins the parts with UNION ALL
 * and feeds that text to the "<queryName>.union" template. A positive limit is then added to the
 * finished query, and to every sub query when applyLimitsToEachSubQuery is set.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TemplateAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class APMInsightQueryConstructor {

    private final String lookupInfo;
    /**
     * Only time[0] and time[1] are read, as the two bounds given to the table lookup; null means
     * the tables come from the context alone.
     */
    private final Long[] time;
    private final PartitionContext partitionContext;
    /**
     * Null, zero or a negative value turns row limiting off.
     */
    private final Integer limit;
    /**
     * Read only on the union path; true limits each sub query in addition to the limit on the
     * whole query.
     */
    private final Boolean applyLimitsToEachSubQuery;
    private static final String SELECT_STRING = "select";

    public APMInsightQueryConstructor(String lookupInfo, Long[] time) {
        this(null, lookupInfo, time, null, null);
    }

    public APMInsightQueryConstructor(PartitionContext context, Long[] time) {
        this(context, null, time, null, null);
    }

    public APMInsightQueryConstructor(PartitionContext context, String lookupInfo, Long[] time, Integer limit, Boolean applyLimitsToEachSubQuery) {
        this.partitionContext = context;
        this.lookupInfo = lookupInfo;
        this.time = time;
        this.limit = limit;
        // A null flag counts as false, so sub queries stay unlimited unless this is asked for.
        this.applyLimitsToEachSubQuery = applyLimitsToEachSubQuery != null ? applyLimitsToEachSubQuery.booleanValue() : false;
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] queryParams) throws Exception {
        return constructQuery(queryName, context, queryParams, 0, null);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] queryParams, int tableNameIdx) throws Exception {
        return constructQuery(queryName, context, queryParams, tableNameIdx, null);
    }

    public String constructQuery(String queryName, PartitionContext context, Object[] queryParams, Object[] unionQueryParams) throws Exception {
        return constructQuery(queryName, context, queryParams, 0, unionQueryParams);
    }

    /**
     * The positional parameters become a map first, so the time-bounded table lookup can receive
     * that map too.
     */
    public String constructQuery(String queryName, PartitionContext context, Object[] queryParams, int tableNameIdx, Object unionQueryParams) throws Exception {
        Map<String, Object> queryParamsMap = TemplateAPI.getQueryParamsMap(queryName, queryParams);

        String[] tableNames;
        if(time == null){
            tableNames = DefaultPartitionHandler.getTables(context);
        }
        else{
            tableNames = DefaultPartitionHandler.getTables(context, time[0], time[1], queryParamsMap);
        }
        return constructQuery(queryName, tableNames, queryParamsMap, tableNameIdx, unionQueryParams);
    }

    public String constructQuery(String queryName, String[] tableNames, Object[] queryParams, int tableNameIdx, Object unionQueryParams) throws Exception {
        Map<String, Object> queryParamsMap = TemplateAPI.getQueryParamsMap(queryName, queryParams);
        return constructQuery(queryName, tableNames, queryParamsMap, tableNameIdx, unionQueryParams);
    }

    /**
     * Unlike the Object[] variant, this one does not give the parameter map to the time-bounded
     * lookup.
     */
    public String constructQuery(String queryName, PartitionContext context, Map<String, Object> queryParams, int tableNameIdx, Object unionQueryParams) throws Exception {
        String[] tableNames;
        if(time == null){
            tableNames = DefaultPartitionHandler.getTables(context);
        }
        else{
            tableNames = DefaultPartitionHandler.getTables(context, time[0], time[1]);
        }
        return constructQuery(queryName, tableNames, queryParams, tableNameIdx, unionQueryParams);
    }

    /**
     * At least one table name is required, since an empty array fails at tableNames[0], and the
     * single-table path adds dataTableName to the caller's map. On the union path a Map in
     * unionQueryParams selects the map form of the union template. Null or an Object[] selects the
     * positional form, and any other type fails the cast.
     */
    public String constructQuery(String queryName, String[] tableNames, Map<String, Object> queryParams, int tableNameIdx, Object unionQueryParams) throws Exception {
        String query = null;
        if(tableNames.length > 1) {
            if(unionQueryParams instanceof Map) {
                UnionQueryConstructor unionQueryConstructor = new UnionQueryConstructor(queryName, tableNames, queryParams, ((Map<String, String>)unionQueryParams));
                query = unionQueryConstructor.getUnionQuery(tableNameIdx);
            }
            else {
                UnionQueryConstructor unionQueryConstructor = new UnionQueryConstructor(queryName, tableNames, queryParams, ((Object[])unionQueryParams));
                query = unionQueryConstructor.getUnionQuery(tableNameIdx);
            }
        }
        else {
            queryParams.put("dataTableName", tableNames[0]);
            query = SQLQueryAPI.getSQLString(queryName, queryParams);
        }
        // This limit covers the whole result, union queries included, whatever
        // applyLimitsToEachSubQuery says.
        if(limit != null && limit > 0) {
            query = updateQueryWithLimits(query);
        }
        return query;
    }

    // MSSQL gets "TOP n" after the leading select, MySQL/PostgreSQL get a trailing "LIMIT n"
    private String updateQueryWithLimits(String sql) {
        if(limit != null && limit > 0) {
            QueryEnvironment.DBType dbType = SQLQueryAPI.getQueryEnvironment().getDBType();
            String limitText = dbType.equals(QueryEnvironment.DBType.MSSQL) ? "TOP" : "LIMIT";
            // The SQL is trimmed first, so MSSQL expects the select keyword in the first six
            // characters. Database types other than MSSQL, MySQL and PostgreSQL get the trimmed
            // query back with no limit.
            String changedSQL = sql.trim();
            int sLen = SELECT_STRING.length();
            if(dbType.equals(QueryEnvironment.DBType.MSSQL)) {
                // Example: "select a from t" with limit 10 becomes "select TOP 10  a from t", with
                // two spaces because the rest keeps its own leading space.
                changedSQL = (new StringBuffer(changedSQL.substring(0, sLen))).append(" ").append(limitText).append(" ").append(limit).append(" ").append(changedSQL.substring(sLen)).toString();
            }
            else if(dbType.equals(QueryEnvironment.DBType.MYSQL) || dbType.equals(QueryEnvironment.DBType.PGSQL)) {
                // Example: "select a from t" with limit 10 becomes "select a from t LIMIT 10".
                changedSQL = (new StringBuilder(changedSQL)).append(' ').append(limitText).append(' ').append(limit).toString();
            }
            return changedSQL;
        }
        return sql;
    }

    /**
     * An inner class, so it can use the outer limit, applyLimitsToEachSubQuery and
     * updateQueryWithLimits. getUnionQuery takes table parameters from queryParamsMap and union
     * parameters from unionQueryParamsMap or unionQueryParams.
     */
    class UnionQueryConstructor {

        private final String queryName;
        private final String[] unionTables;
        private final Map<String, Object> queryParamsMap;
        private final Object[] queryParams;
        private final Object[] unionQueryParams;
        private final Map<String, String> unionQueryParamsMap;

        public UnionQueryConstructor(String queryName, String[] unionTables, Object[] queryParams, Object[] unionQueryParams) {
            this(queryName, unionTables, queryParams, null, unionQueryParams, null);
        }

        public UnionQueryConstructor(String queryName, String[] unionTables, Map queryParams, Object[] unionQueryParams) {
            this(queryName, unionTables, null, queryParams, unionQueryParams, null);
        }

        public UnionQueryConstructor(String queryName, String[] unionTables, Object[] queryParams, Map<String, String> unionQueryParamsMap) {
            this(queryName, unionTables, queryParams, null, null, unionQueryParamsMap);
        }

        public UnionQueryConstructor(String queryName, String[] unionTables, Map queryParams, Map<String, String> unionQueryParamsMap) {
            this(queryName, unionTables, null, queryParams, null, unionQueryParamsMap);
        }

        public UnionQueryConstructor(String queryName, String[] unionTables, Object[] queryParams, Map queryParamsMap, Object[] unionQueryParams, Map<String, String> unionQueryParamsMap) {
            this.queryName = queryName;
            this.unionTables = unionTables;
            this.queryParams = queryParams;
            // With neither form of union parameters, a one-slot array gives the combined sub query
            // a place at index 0.
            this.unionQueryParams = unionQueryParams == null && unionQueryParamsMap == null ? new Object[1] : unionQueryParams;
            this.unionQueryParamsMap = unionQueryParamsMap;
            this.queryParamsMap = queryParamsMap;
        }

        public String getUnionQuery() throws Exception {
            return getUnionQuery(0);
        }

        public String getUnionQuery(int tableNameIdx) throws Exception {
            StringBuilder subQuery = new StringBuilder();

            // Example: tables t1 and t2 give "(q1)UNION ALL(q2)", each q being the template
            // rendered with that table as dataTableName.
            for(int i = 0; i < unionTables.length; i++) {
                subQuery.append("(");
                // Each table gets its own copy of the map, so archivingTime replaces starttime
                // only for raw tables and the caller's map is left as it was.
                Map<String, Object> tableParamsMap = new HashMap<String, Object>(queryParamsMap);
                tableParamsMap.put("dataTableName", unionTables[i]);
                if(tableParamsMap.containsKey("archivingTime") && unionTables[i].contains("raw")){
                    tableParamsMap.put("starttime", tableParamsMap.get("archivingTime"));
                }
                QueryEnvironment.DBType dbType = SQLQueryAPI.getQueryEnvironment().getDBType();
                String query = SQLQueryAPI.getSQLString(queryName, tableParamsMap);
                // On MSSQL the ORDER BY is taken out of each sub query before any TOP is added.
                if(dbType.equals(QueryEnvironment.DBType.MSSQL)){
                    query = getPrunedMSSQLQuery(query);
                }
                if(limit != null && limit > 0 && applyLimitsToEachSubQuery) {
                    query = updateQueryWithLimits(query);
                }
                subQuery.append(query);
                subQuery.append(")");
                if(i < unionTables.length - 1) {
                    subQuery.append("UNION ALL");
                }
            }

            String unionQueryName = queryName + ".union";
            // The combined text is written into the caller's map under union_query, so that map is
            // changed.
            if(unionQueryParamsMap != null) {
                unionQueryParamsMap.put("union_query", subQuery.toString());
                return SQLQueryAPI.getSQLString(unionQueryName, unionQueryParamsMap);
            }
            // The sub query takes slot tableNameIdx only when the array has more than one slot and
            // that slot is empty; otherwise slot 0 is overwritten in the caller's array. Example:
            // {"a", null, "b"} with index 1 uses slot 1, while {"a", "x"} with index 1 uses slot
            // 0.
            int unionSubQueryIndex = unionQueryParams.length > 1 && unionQueryParams[tableNameIdx] == null ? tableNameIdx : 0;
            unionQueryParams[unionSubQueryIndex] = subQuery.toString();
            return SQLQueryAPI.getSQLString(unionQueryName, unionQueryParams);
        }

        // strips the first "order by" clause from a sub query
        private String getPrunedMSSQLQuery(String sql){
            // The match is case-insensitive and greedy. It starts at the first "order by" and runs
            // to the last non-space character on that line, since . does not cross line breaks, so
            // anything after the clause on that line goes too.
            String regex = "(order[\\s]*by[\\s]*.*(ASC|DESC)?[^\\s])" ;
            return Pattern.compile(regex,Pattern.CASE_INSENSITIVE).matcher(sql).replaceFirst("");
        }
    }
}
