/*
 * Runs the ApacheSparkMaster and ApacheSparkWorker collectors, and the master's discovery, against
 * AppServerHttpStandIn servers: one with the sparkmaster profile and two with sparkworker. Results
 * are read through DCReport. The second worker shows that two worker monitors run back to back
 * each report their own worker.
 */
package com.calvodex.eum.apachespark.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.appservers.AppServerHttpStandIn;
import com.calvodex.eum.stubs.appservers.DCReport;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spark master and worker monitors against the Spark web UI stand-ins. */
class ApacheSparkEUMDatacollectorTest {

    /**
     * Started once before all tests and stopped after them, each listening on its own
     * system-chosen port.
     */
    static AppServerHttpStandIn master;
    static AppServerHttpStandIn worker;
    static AppServerHttpStandIn otherWorker;

    @BeforeAll
    static void start() throws Exception {
        master = new AppServerHttpStandIn("sparkmaster", 0, null, null).start();
        worker = new AppServerHttpStandIn("sparkworker", 0, null, null).start();
        otherWorker = new AppServerHttpStandIn("sparkworker", 0, null, null).start();
    }

    @AfterAll
    static void stop() {
        master.stop();
        worker.stop();
        otherWorker.stop();
    }

    static Properties config(String mt, int port) {
        Properties p = new Properties();
        p.put("mt", mt);
        p.put("HostName", "127.0.0.1");
        p.put("Port", String.valueOf(port));
        return p;
    }

    static DCReport run(String mt, int port) throws Exception {
        // DCReport wraps the collector's result map: attr reads root attributes, table gives data
        // rows as column-to-value maps, and rows gives raw rows with the header first.
        return new DCReport(ObjectHolder.getDCInstance(mt).startDatacollection(config(mt, port)));
    }

    @Test
    void masterReportsWorkersAppsAndJvm() throws Exception {
        DCReport r = run("ApacheSparkMaster", master.getPort());
        assertEquals("0", r.attr("script_availability"));
        assertEquals("1", r.attr("aliveWorkers"));
        assertEquals("Yes", r.attr("sinkEnabled"));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), r.attr("totalCores"));
        assertEquals("ALIVE", r.table("workerDetails").get(0).get("workerState"));
        assertEquals("RUNNING", r.table("appDetails").get(0).get("appState"));
        assertEquals(5, r.table("memoryPools").size());
    }

    @Test
    void masterDiscoveryChecksTheConnection() throws Exception {
        // Discovery returns a map whose authentication entry is passed for the master; for a
        // worker port it is failed and comes with an error key.
        assertEquals("passed", ObjectHolder.getDiscoveryInstance("ApacheSparkMaster").discover(config("ApacheSparkMaster", master.getPort())).get("authentication"));
        // a worker's /json lacks the master's "status"
        HashMap failed = ObjectHolder.getDiscoveryInstance("ApacheSparkMaster").discover(config("ApacheSparkMaster", worker.getPort()));
        assertEquals("failed", failed.get("authentication"));
        assertEquals("am.webclient.apache.spark.response.error", failed.get("error"));
    }

    @Test
    void eachWorkerMonitorReadsItsOwnWorker() throws Exception {
        // two worker monitors one after the other: each reports its own worker's id
        DCReport a = run("ApacheSparkWorker", worker.getPort());
        DCReport b = run("ApacheSparkWorker", otherWorker.getPort());
        // Each workerId ends in a dash and that worker's port, so the second monitor cannot be
        // showing the first one's data.
        assertTrue(a.attr("workerId").endsWith("-" + worker.getPort()), a.attr("workerId"));
        assertTrue(b.attr("workerId").endsWith("-" + otherWorker.getPort()), b.attr("workerId"));
        assertEquals("1", a.attr("activeExecutors"));
        // Row 0 of executorDetails is the header row with these six column names.
        assertEquals(List.of("executorId", "executorMemory", "appId", "appName", "appUser", "memoryPerSlave"), a.rows("executorDetails").get(0));
    }

    @Test
    void refusedPortAndAResponseThatIsNoSpark() throws Exception {
        int free;
        // A port bound and released at once has no listener, so the run meets a refused connection
        // and reports script_availability 1 with the connectivity message.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        DCReport r = run("ApacheSparkMaster", free);
        assertEquals("1", r.attr("script_availability"));
        assertEquals("am.webclient.discovery.server.connectivity.error", r.attr("custom_dc_error_message"));
        // a worker's /json lacks the master's "status"
        r = run("ApacheSparkMaster", worker.getPort());
        assertEquals("am.webclient.apache.spark.response.error", r.attr("custom_dc_error_message"));
    }
}
