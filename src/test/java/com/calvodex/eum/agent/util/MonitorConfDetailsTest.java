/*
 * Feeds MonitorConfDetails.checkAndUpdateMonitor a MONITORS reply in which one monitor lacks
 * configuration, then a single-UC reply that supplies it. It checks the returned status, the
 * collected mid list, the no-config list and the cached configuration.
 */
package com.calvodex.eum.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class MonitorConfDetailsTest {

    @Test
    void monitorsWithoutConfigurationAreAskedForAgain() {
        MonitorConfDetails details = ObjectHolder.getInstance().getMonitorConfDetails();
        ArrayList mids = new ArrayList();
        try {
            String status = details.checkAndUpdateMonitor("<MONITORS>"
                    + "<UC mid=\"4001\" mt=\"PING\" ut=\"1\"/>"
                    + "<DELETENODES names=\"4999\"/>"
                    + "<UC mid=\"4002\" mt=\"PING\" ut=\"1\"><Step a=\"\"/><Step a=\"\"/></UC>"
                    + "</MONITORS>", "test", "1", "APPSERVER", mids);
            assertTrue(!status.startsWith("SUCCESS"), status);
            assertEquals(Arrays.asList("4001", "4002"), mids);
            // The no-config list is read under test_1 for the test and 1 arguments, and it holds
            // only 4001, the UC with no child element.
            assertEquals(Arrays.asList("4001"), details.getNoConfigList("test_1"));
            Hashtable conf = (Hashtable) details.getCacheConfiguration().get("4002");
            // For 4002, the sequence and childAPIDetails entries hold the very same object.
            assertSame(conf.get("sequence"), conf.get("childAPIDetails"));

            details.removeNoConfigList("test_1");
            // The getconfig reply brings the configuration.
            status = details.checkAndUpdateMonitor("<UC mid=\"4001\" mt=\"PING\" ut=\"1\"><Ping a=\"\"/></UC>", "test", "1", "APPSERVER", new ArrayList());
            assertEquals("SUCCESS", status);
            assertTrue(details.getCacheConfiguration().containsKey("4001"));
        } finally {
            details.removeCacheEntry("4001");
            details.removeCacheEntry("4002");
            // Both mids and the manager's threads for the test and 1 pair are cleared so none of
            // them outlive the test.
            ObjectHolder.getInstance().getAMScheduleManager("test", "1").shutDownAllThreads();
        }
    }
}
