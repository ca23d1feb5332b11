/*
 * Tests how DefaultPartitionHandler names, swaps and selects an application's partition tables,
 * and how a query spans them. After a swap, both the old and the new table are listed. The
 * time-range look-ups pick one table by the swap moment: a range before the swap gets the first
 * table, a range after it gets the second. A query over both joins a sub query per table, and the
 * last test checks that id generation continues from stored rows.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DefaultPartitionHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
    }

    @Test
    void partitionsAreNamedByLookupAndCoverTheirTimeRange() throws Exception {
        // Creates the JAVA partitions for application 41, which no other test in this class uses.
        DefaultPartitionHandler.checkAndCreateDataTables(41, "JAVA");
        String first = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, 41);
        // Table names begin with the type, the data type and the application id, separated by
        // underscores.
        assertTrue(first.startsWith("wt_apdex_data_raw_41_"), first);
        assertNull(DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.RAW, 41));
        assertNotNull(DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.META, 41));

        // A swap moment 1 s ahead leaves room for ranges strictly before and after it.
        long swap = System.currentTimeMillis() + 1000;
        DefaultPartitionHandler.swapPartitionTables(41, swap);
        String second = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, 41);
        assertNotEquals(first, second);
        PartitionContext context = new PartitionContext(41);
        context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
        // Without a range, both tables are returned, oldest first.
        assertArrayEquals(new String[]{first, second}, DefaultPartitionHandler.getTables(context));
        assertArrayEquals(new String[]{first}, DefaultPartitionHandler.getTables(context, swap - 500, swap - 1));
        assertArrayEquals(new String[]{second}, DefaultPartitionHandler.getTables(context, swap + 1, swap + 500));
        // Only the first table has ended before swap + 1; the second is still current.
        assertArrayEquals(new String[]{first}, DefaultPartitionHandler.getTablesEndedBefore(APMDataTableType.WT_APDEX_DATA, DataType.RAW, 41, swap + 1));
    }

    /** A query over two partitions is one UNION ALL of a sub query per table. */
    @Test
    void queryAcrossPartitionsSumsBothTables() throws Exception {
        DefaultPartitionHandler.checkAndCreateDataTables(42, "JAVA");
        long t0 = System.currentTimeMillis();
        insertApdexRow(42, t0, 3);
        // The swap at t0 + 10 falls between the rows at t0 and t0 + 20, so each row lands in a
        // different table.
        DefaultPartitionHandler.swapPartitionTables(42, t0 + 10);
        insertApdexRow(42, t0 + 20, 5);
        PartitionContext context = new PartitionContext(42);
        context.setDataTableType(APMDataTableType.INS_APDEX_DATA);
        String query = new APMInsightQueryConstructor(context, new Long[]{t0 - 1, t0 + 30})
                .constructQuery("get.apdexvalues.byid", context, new Object[]{null, "resourceid", 420L, 42L, t0 - 1, t0 + 30});
        assertTrue(query.contains("UNION ALL"), query);
        Object[] sums = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        // The first column sums the two rows: 3 + 5 = 8.
        assertEquals(8, ((Number) sums[0]).intValue());
    }

    private static void insertApdexRow(long appId, long time, int satisfied) throws Exception {
        // Builds an INS_APDEX_DATA row for resource 420. The values array has no cputime entry,
        // and constructMap fills that column with "DEFAULT".
        Map row = APMDataTableType.INS_APDEX_DATA.constructMap(DataType.RAW, appId, new Object[]{420L, appId, time, 100, 10, 50, satisfied, 1.0, satisfied, 0, 0, 0}, null);
        assertEquals("DEFAULT", row.get("cputime"));
        SQLQueryAPI.executeUpdate(APMDataTableType.INS_APDEX_DATA.getInsertQueryName(), row, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    @Test
    void idsContinueFromTheStoredMaximum() throws Exception {
        // Stores one transaction of application 43 directly, so its id is the highest stored one.
        long id = SQLQueryAPI.executeUpdateReturnAutoIncValue(SQLQueryAPI.getSQLString("add.transaction", new Object[]{"/a", 43L, "HTTP", 0}), SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        UniqueIDGenerator.init();
        // After init reads the stored maximum, the next transaction id is that id + 1, while DB
        // operation ids start at 1.
        assertEquals(id + 1, UniqueIDGenerator.getAutoTransactionId());
        assertEquals(1, UniqueIDGenerator.getAutoDBOperationId());
    }
}
