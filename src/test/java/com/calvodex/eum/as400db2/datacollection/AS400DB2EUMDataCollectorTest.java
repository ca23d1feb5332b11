/*
 * Runs the AS400DB2 collector through ObjectHolder against an As400StandIn host reached through
 * the As400Driver JDBC driver. It runs once with the right password and once with a wrong one. run
 * collapses whitespace between tags so the assertions can match contiguous XML fragments.
 */
package com.calvodex.eum.as400db2.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.rdbms.As400Driver;
import com.calvodex.eum.stubs.rdbms.As400StandIn;

class AS400DB2EUMDataCollectorTest {

    static As400StandIn host;

    @BeforeAll
    static void startHost() throws Exception {
        // A free port is found by binding port 0 and closing the socket, then published as
        // as400.standin.port before the driver class is loaded.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("as400.standin.port", String.valueOf(port));
        // in the agent META-INF/services registers this driver next to jt400's
        Class.forName(As400Driver.class.getName());
        host = As400StandIn.start(port, "QSECOFR", "secret1");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    static String run(String password) {
        Properties config = new Properties();
        config.put("mt", "AS400DB2");
        config.put("mid", "1002");
        config.put("HostName", "localhost");
        config.put("username", "QSECOFR");
        config.put("password", password);
        HashMap result = ObjectHolder.getDCInstance("AS400DB2").startDatacollection(config);
        return ((String) result.get("xmlResponse")).replaceAll(">\\s+<", "><");
    }

    @Test
    void collectsSystemStatusHealthAndTables() {
        String xml = run("secret1");
        // CONFIGURED_CPUS must equal this JVM's processor count, and the APPLIB row must have 2 in
        // its second cell.
        assertTrue(xml.contains("CONFIGURED_CPUS=\"" + Runtime.getRuntime().availableProcessors() + "\""), xml);
        assertTrue(xml.contains("AVERAGE_CPU_UTILIZATION=\""), xml);
        assertTrue(xml.contains("SEQUENCES=\"1\""), xml);
        assertTrue(xml.contains("<ROW><Value>APPLIB</Value><Value>2</Value>"), xml);
        // The JVM_INFO table starts with its header row, and its first data row begins with this
        // test process's pid.
        assertTrue(xml.contains("<TABULAR tableName=\"JVM_INFO\"><ROW><Value>PROCESS_ID</Value><Value>JOB_NAME</Value>"
                + "<Value>TOTAL_GC_TIME</Value><Value>JAVA_THREAD_COUNT</Value><Value>START_TIME</Value><Value>HEAP_USAGE</Value></ROW><ROW><Value>"
                + ProcessHandle.current().pid() + "</Value>"), xml);
    }

    @Test
    void wrongPasswordGivesNoMetrics() {
        // A refused login gives an empty DC element with no metrics or tables.
        assertEquals("<DC/>", run("wrong").trim());
    }
}
