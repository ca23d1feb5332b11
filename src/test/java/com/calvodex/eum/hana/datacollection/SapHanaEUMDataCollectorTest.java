/*
 * Tests SapHanaEUMDataCollector against an H2 database that HanaSystem.open loads with a
 * HANA-shaped schema, one named database per test so changes stay isolated. config sets host,
 * port, a last-poll time and a DCComponents table of Boolean switches. collect runs collection on
 * the given connection and returns the xmlResponse with whitespace between tags removed. The tests
 * cover full collection, components switched off, and an overview read that fails with code 414.
 */
package com.calvodex.eum.hana.datacollection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SapHanaEUMDataCollectorTest {

    /**
     * DCComponents is stored with put because its value is a Properties object, not a string; each
     * entry maps a component name to a Boolean.
     */
    static Properties config(Properties components) {
        Properties props = new Properties();
        props.setProperty("nameToPrint", "HDB");
        props.setProperty("host", "hana1");
        props.setProperty("port", "30015");
        // alerts newer than the last poll, ten minutes ago
        props.setProperty("lastPolledTime", String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000L));
        props.put("DCComponents", components);
        return props;
    }

    static String collect(Connection con, Properties components) {
        // Removing whitespace between '>' and '<' lets the contains checks match adjacent elements
        // however the response is indented.
        return ((String) new SapHanaEUMDataCollector().startDataCollection(config(components), con).get("xmlResponse"))
                .replaceAll(">\\s+<", "><");
    }

    @Test
    void collectsOverviewMemoryServicesAndTables() throws Exception {
        // Each test opens a database under its own name, so dropping a table in one test cannot
        // affect the others.
        try (Connection con = HanaSystem.open("single")) {
            Properties components = new Properties();
            components.put("TableMemoryDetails", Boolean.TRUE);
            String xml = collect(con, components);
            assertTrue(xml.contains("memoryUsedPercent=\"25.0\" platform=\"SUSE Linux Enterprise Server 15 SP4\""), xml);
            assertTrue(xml.contains("cpuPercent=\"25.0\""), xml);
            assertTrue(xml.contains("activeTransactions=\"2\""), xml);
            assertTrue(xml.contains("isReplicated=\"true\""), xml);
            assertTrue(xml.contains("latestBackupSize=\"5.00\""), xml);
            // host memory with the column/row table memory of the primary, and the secondary site's host
            assertTrue(xml.contains("<Value>hana1</Value><Value>64</Value><Value>16</Value><Value>48</Value><Value>57</Value>"
                    + "<Value>2</Value><Value>0</Value><Value>14</Value><Value>2.93</Value><Value>0.15</Value>"), xml);
            assertTrue(xml.contains("<Row><Value>hana2</Value><Value>64</Value>"), xml);
            assertTrue(xml.contains("<Value>hana1_indexserver</Value><Value>hana1</Value><Value>30003</Value>"), xml);
            // only the alert newer than the last poll, rated 4
            assertTrue(xml.contains("<Value>HIGH</Value>"), xml);
            assertFalse(xml.contains("License expires soon"), xml);
            // This row is matched cell by cell, including two-decimal values such as 50.00.
            assertTrue(xml.contains("<Value>SALES</Value><Value>1</Value><Value>2</Value><Value>50.00</Value><Value>3100.00</Value>"), xml);
        }
    }

    @Test
    void componentsSwitchedOffAreNotCollected() throws Exception {
        try (Connection con = HanaSystem.open("switches")) {
            Properties components = new Properties();
            // An explicit Boolean.FALSE turns a component off, while cacheTable has no entry and
            // is still collected. TableMemoryDetails, unlike cacheTable, stays off when its entry
            // is missing.
            components.put("backupCatalog", Boolean.FALSE);
            components.put("hanaAlerts", Boolean.FALSE);
            String xml = collect(con, components);
            assertFalse(xml.contains("tableName=\"backupCatalog\""), xml);
            assertFalse(xml.contains("tableName=\"hanaAlerts\""), xml);
            assertTrue(xml.contains("tableName=\"cacheTable\""), xml);
            // TableMemoryDetails absent: no column/row table memory on the single-database collector
            assertFalse(xml.contains("<Value>2.93</Value>"), xml);
        }
    }

    @Test
    void failingOverviewWithCode414AsksForPasswordChange() throws Exception {
        try (Connection con = HanaSystem.open("expired"); Statement st = con.createStatement()) {
            // The overview table is replaced by a view whose VALUE column calls a function that
            // always throws the 414 error, so every read of the overview fails.
            st.execute("DROP TABLE SYS.M_SYSTEM_OVERVIEW");
            st.execute("CREATE ALIAS PASSWORD_CHANGE_REQUIRED FOR 'com.calvodex.eum.hana.datacollection.HanaSystem.passwordChangeRequired'");
            st.execute("CREATE VIEW SYS.M_SYSTEM_OVERVIEW AS SELECT 'System' AS SECTION, 'Version' AS NAME, '' AS STATUS,"
                    + " PASSWORD_CHANGE_REQUIRED() AS VALUE FROM DUMMY");
            String xml = collect(con, new Properties());
            // The 414 failure sets isPasswordChangeRequired and drops the version, yet the
            // services table is still collected.
            assertTrue(xml.contains("isPasswordChangeRequired=\"true\""), xml);
            assertFalse(xml.contains("version="), xml);
            assertTrue(xml.contains("<Value>hana1_indexserver</Value>"), xml);
        }
    }
}
