/*
 * Checks SapHanaMdcEUMDataCollector against two HANA systems opened through HanaSystem. In "mdc"
 * the system database replicates and lists tenants. In "mdcnorep" the replication view is dropped
 * before collecting. Each test strips whitespace between tags from the collector's xmlResponse so
 * that runs of adjacent Value elements can be matched with contains. It then calls the collector's
 * separate helpers on the same connection, which try-with-resources closes at the end.
 */
package com.calvodex.eum.hana.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SapHanaMdcEUMDataCollectorTest {

    /**
     * Starts from the shared HANA settings of SapHanaEUMDataCollectorTest.config and sets
     * nameToPrint to SYSTEMDB, which every call in this class uses.
     */
    static Properties config() {
        Properties props = SapHanaEUMDataCollectorTest.config(new Properties());
        props.setProperty("nameToPrint", "SYSTEMDB");
        return props;
    }

    @Test
    void collectsSystemDatabaseWithReplicationAndTenants() throws Exception {
        try (Connection con = HanaSystem.open("mdc")) {
            SapHanaMdcEUMDataCollector collector = new SapHanaMdcEUMDataCollector();
            // Turning text such as ">\n  <" into "><" lets the checks below match Value sequences
            // however the output is indented.
            String xml = ((String) collector.startDataCollection(config(), con).get("xmlResponse")).replaceAll(">\\s+<", "><");
            // one entry per replicated service (indexserver 30003 and the QAS tenant's 30040)
            assertTrue(xml.contains("srHosts=\"hana2,hana2\""), xml);
            assertTrue(xml.contains("<Value>2</Value><Value>SITEB</Value><Value>hana2</Value><Value>SITEB</Value><Value>ACTIVE</Value>"
                    + "<Value>SYNC</Value><Value>logreplay</Value>"), xml);
            // the system database always reads column and row table memory
            assertTrue(xml.contains("<Value>2.93</Value>"), xml);

            // Each helper runs on a fresh collector instance, not the one that produced the XML
            // above.
            assertTrue(new SapHanaMdcEUMDataCollector().isSystemDB(config(), con));
            assertFalse(new SapHanaMdcEUMDataCollector().checkIfSecondaryDatabase(config(), con));
            assertEquals("hana2,hana2", new SapHanaMdcEUMDataCollector().getSecondaryHosts(config(), con));
            ArrayList<HashMap<String, String>> tenants = new SapHanaMdcEUMDataCollector().getTenantForChildMonitorAddition(config(), con);
            assertEquals(3, tenants.size());
            for (HashMap tenant : tenants) {
                // HA where the tenant's service port is replicated (HDB 30003, QAS 30040), not DEV
                assertEquals(!"DEV".equals(tenant.get("DB_NAME")), tenant.get("HA"), tenant.toString());
            }
        }
    }

    @Test
    void failingReplicationQueryLeavesTheRestCollected() throws Exception {
        try (Connection con = HanaSystem.open("mdcnorep"); Statement st = con.createStatement()) {
            // Dropping the view makes the replication query fail on this connection, so the test
            // shows that the other sections are still collected.
            st.execute("DROP TABLE SYS.M_SYSTEM_REPLICATION");
            String xml = ((String) new SapHanaMdcEUMDataCollector().startDataCollection(config(), con).get("xmlResponse"))
                    .replaceAll(">\\s+<", "><");
            assertTrue(xml.contains("srHosts=\"\""), xml);
            // The systemReplication table keeps its header row, whose first value is site_id, but
            // gains no data rows, as the missing SYNC value below confirms.
            assertTrue(xml.contains("<TABULAR tableName=\"systemReplication\"><Row><Value>site_id</Value>"), xml);
            assertFalse(xml.contains("<Value>SYNC</Value>"), xml);
            // Service rows, which don't come from the replication view, still appear.
            assertTrue(xml.contains("<Value>hana1_indexserver</Value>"), xml);
            assertEquals("", new SapHanaMdcEUMDataCollector().getSecondaryHosts(config(), con));
        }
    }
}
