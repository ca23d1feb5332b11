/*
 * Feeds the MaxDB collector an H2 in-memory database, filled by a classpath SQL script with the
 * system views the collector queries, and checks the XML it builds. open gives each test its own
 * named database, and collect wraps the component switches into the properties and flattens the
 * XML so assertions can match whole rows. The second test removes one view and switches off the
 * resource monitor to show that the other sections still appear.
 */
package com.calvodex.eum.maxdb.datacollection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MaxDBEUMDataCollectorTest {

    /** Test-side setup: H2 holding the views the collector reads, the connection its caller opens. */
    static Connection open(String name) throws Exception {
        // The name keeps each test's in-memory database apart. NON_KEYWORDS=VALUE lets the script
        // use VALUE as an identifier, and INIT runs the script on connecting, so the views exist
        // before the collector runs.
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";NON_KEYWORDS=VALUE;"
                + "INIT=RUNSCRIPT FROM 'classpath:/com/calvodex/eum/maxdb/datacollection/maxdb-system.sql'", "MONA", "");
    }

    static String collect(Connection con, Properties components) {
        Properties props = new Properties();
        props.setProperty("debugPrint", "MAX");
        props.setProperty("UserName", "MONA");
        props.put("DCComponents", components);
        // Whitespace between tags is stripped, so "<Row>\n  <Value>" becomes "<Row><Value>" and
        // the row assertions match regardless of indentation.
        return ((String) new MaxDBEUMDataCollector().startDataCollection(props, con).get("xmlResponse")).replaceAll(">\\s+<", "><");
    }

    @Test
    void collectsAreasVolumesCachesAndTables() throws Exception {
        try (Connection con = open("maxdb")) {
            // An empty component set leaves every section at its default, which here includes the
            // resource monitor table checked at the end.
            String xml = collect(con, new Properties());
            assertTrue(xml.contains("kernelVersion=\"Kernel 7.9.10 Build 004-123-265-969\""), xml);
            assertTrue(xml.contains("TotalDataArea=\"4096\" UsedDataArea=\"1024\""), xml);
            assertTrue(xml.contains("usedLogAreaPercent=\"10.0\""), xml);
            assertTrue(xml.contains("deadlocksCount=\"2\""), xml);
            assertTrue(xml.contains("backupIOtime=\"3\""), xml);
            // system-wide cache statistics only (no session's own)
            assertTrue(xml.contains("<Row><Value>Data</Value><Value>100000</Value><Value>99000</Value><Value>1000</Value><Value>99</Value></Row>"), xml);
            assertTrue(xml.contains("<Row><Value>SAPR3</Value><Value>2</Value><Value>800</Value></Row>"), xml);
            assertTrue(xml.contains("<Row><Value>OMS Heap</Value><Value>104857600</Value>"), xml);
            // resource monitor: analyze rows summed per command, most called first
            assertTrue(xml.contains("<Row><Value>C1</Value><Value>SELECT * FROM SAPR3.VBAK WHERE VBELN = ?</Value><Value>500</Value>"), xml);
        }
    }

    @Test
    void switchedOffResourceMonitorAndFailingQuery() throws Exception {
        try (Connection con = open("maxdbfail"); Statement st = con.createStatement()) {
            // Dropping LOCKSTATISTICS makes the lock query fail. The assertions below expect only
            // its maxLocks attribute to disappear, while the data area and largeTables remain.
            st.execute("DROP TABLE SYSINFO.LOCKSTATISTICS");
            Properties components = new Properties();
            // Boolean.FALSE under resourceMonitor turns that table off, so no element with
            // tableName "resourceMonitor" is expected.
            components.put("resourceMonitor", Boolean.FALSE);
            String xml = collect(con, components);
            assertFalse(xml.contains("tableName=\"resourceMonitor\""), xml);
            assertFalse(xml.contains("maxLocks="), xml);
            assertTrue(xml.contains("tableName=\"largeTables\""), xml);
            assertTrue(xml.contains("TotalDataArea=\"4096\""), xml);
        }
    }
}
