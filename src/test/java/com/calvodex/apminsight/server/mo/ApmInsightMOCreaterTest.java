package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.host.ApmInsightHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ApmInsightMOCreaterTest {

    @BeforeAll
    static void start() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
    }

    /** The licence refuses, so no host is created, new or known. */
    @Test
    void hostCreationIsRefusedByTheLicence() throws Exception {
        assertNull(ApmInsightMOCreater.checkAndCreateHost("build-01", -1L, false));
        assertNull(ApmInsightMOCreater.checkAndCreateHost("build-01", 5L, false));
    }
}
