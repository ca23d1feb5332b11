/*
 * Exercises the named-SQL layer against an emptied database. It checks that every query-name
 * literal in the main sources has a loaded template, that a named insert returns its generated key
 * and reads back, that bad names and bad values fail with specific codes, and that a failing
 * transaction rolls back.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.framework.common.CodedException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class SQLQueryAPITest {

    /**
     * Runs once before all tests, so every test in the class shares one database.
     */
    @BeforeAll
    static void start() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
    }

    /** Every query name the code calls (a literal) resolves among the loaded templates. */
    @Test
    void everyNamedQueryTheCodeCallsIsLoaded() throws Exception {
        // Captures double-quoted literals made of a known prefix, a dot, and at least two more
        // characters that do not end in a dot. "get.ab" matches, but "get.a" and "get.ab." do not.
        Pattern name = Pattern.compile("\"((?:get|add|delete|update|insert|customize|drop|reset|logs)\\.[A-Za-z0-9_.]+[A-Za-z0-9_])\"");
        List<String> missing = new ArrayList<>();
        // The path is relative to the working directory, so the test must run from the module
        // root. Closing the stream releases the directory handles.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/calvodex/apminsight"))) {
            // The cast lets a for loop walk the stream, so readAllBytes can throw its checked
            // IOException, which a lambda could not.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = name.matcher(new String(Files.readAllBytes(file)));
                while (m.find()) {
                    if (!TemplateAPI.configMap.containsKey(m.group(1))) {
                        missing.add(m.group(1) + " (" + file.getFileName() + ")");
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure print every missing name together with its
        // file.
        assertEquals(new ArrayList<>(), missing);
    }

    @Test
    void namedQueryInsertsAndReadsBack() throws Exception {
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        // The apostrophe checks that the value is escaped when placed into the SQL text, because
        // the read-back must equal it unchanged.
        long id = SQLQueryAPI.executeUpdateReturnAutoIncValue(SQLQueryAPI.getSQLString("add.exception", new Object[]{"java.io.IOException: it's", 7L}), adapter);
        Object[] row = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("get.exception.info.byexcid", new Object[]{id, 7L}), adapter);
        assertEquals("java.io.IOException: it's", row[1]);
        // get(id) autoboxes to Long, so the assertion holds only if the map keys are Long.
        Map byKey = SQLQueryAPI.getAsMapForColumnKey(SQLQueryAPI.getSQLString("get.exception.byapp", new Object[]{7L}), 1, false, adapter);
        assertEquals("java.io.IOException: it's", byKey.get(id));
    }

    @Test
    void badNameAndMissingValueFailWithTheirCodes() throws Exception {
        CodedException notFound = assertThrows(CodedException.class, () -> SQLQueryAPI.getSQLString("get.no.such.query", new Object[]{1}));
        assertEquals("NAMED_SQL_NOT_FOUND", notFound.getCode());
        // A null where the template needs a value fails with QUERY_VAL_NOT_PRESENT. A non-numeric
        // string where a long is expected fails with VALUE_MUST_LONG.
        CodedException noValue = assertThrows(CodedException.class, () -> SQLQueryAPI.getSQLString("get.exception.byname", new Object[]{null, 1L}));
        assertEquals("QUERY_VAL_NOT_PRESENT", noValue.getCode());
        CodedException notLong = assertThrows(CodedException.class, () -> SQLQueryAPI.getSQLString("get.exception.byname", new Object[]{"x", "1 or 1=1"}));
        assertEquals("VALUE_MUST_LONG", notLong.getCode());
        // A dotted column name passes through unchanged, while a space is rejected.
        assertEquals("app.app_name", TemplateAPI.checkAndEscapeSQLValueString("app.app_name", ValidationOption.COLUMN_NAME, "column"));
        CodedException notColumn = assertThrows(CodedException.class, () -> TemplateAPI.checkAndEscapeSQLValueString("app name", ValidationOption.COLUMN_NAME, "column"));
        assertEquals("COLUMN_SPL_CHAR_NOT_ALLOWED", notColumn.getCode());
    }

    @Test
    void transactionRollsBackOnFailure() throws Exception {
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        List<String> sqls = new ArrayList<>();
        sqls.add(SQLQueryAPI.getSQLString("add.exception", new Object[]{"RolledBack", 8L}));
        // Fails because the table does not exist, after the first insert has already run in the
        // same transaction.
        sqls.add("INSERT INTO no_such_table VALUES (1)");
        assertThrows(Exception.class, () -> SQLQueryAPI.executeUpdateSQLsInTxn(sqls, adapter));
        // A null result means the first insert was undone along with the failed statement.
        assertNull(SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("get.exception.byname", new Object[]{"RolledBack", 8L}), adapter));
    }
}
