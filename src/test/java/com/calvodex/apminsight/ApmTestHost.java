/*
 * Gives every database test a fresh start by wiping the public schema, then starting the host with
 * its home and trace directories under target.
 */
package com.calvodex.apminsight;

import com.calvodex.apminsight.host.ApmInsightHost;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;
import org.junit.jupiter.api.Assumptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts the host's stand-in against an emptied PostgreSQL database (provided by .ci/run). Without
 * the database a test fails under CI and is skipped elsewhere.
 */
public final class ApmTestHost {
    public static final String URL = System.getProperty("apminsight.db.url", "jdbc:postgresql://localhost:5432/apminsight");

    public static ApmInsightHost startOnEmptyDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection(URL, "apminsight", "apminsight"); Statement st = con.createStatement()) {
            // CASCADE drops everything in the schema, including tables, views and sequences, so
            // each call starts empty. Recreating public restores the schema itself.
            st.execute("DROP SCHEMA IF EXISTS public CASCADE");
            st.execute("CREATE SCHEMA public");
        } catch (java.sql.SQLException e) {
            if (System.getenv("CI") == null) {
                Assumptions.abort("PostgreSQL (apminsight database) is not running: " + e.getMessage());
            }
            // Reached only when CI is set, because Assumptions.abort throws.
            throw e;
        }
        // These properties are set before start so the host reads them when it starts.
        System.setProperty("apminsight.home", "target/apminsight-home");
        System.setProperty("apminsight.tracesdir", "target/apminsight");
        // Using Runnable::run as the executor runs each task on the calling thread, so tests do
        // not have to wait for background work.
        DataProcessorAPI.setExecutor(Runnable::run);
        return ApmInsightHost.start();
    }

    private ApmTestHost() {
    }
}
