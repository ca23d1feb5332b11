/*
 * Runs bin/testChromeLaunch.sh from the working directory with the chromedriver path and an empty
 * second argument. It expects FINAL_RESPONSE_CODE=7001 in the combined output, with the script
 * exiting within 60 seconds.
 */
package com.calvodex.eum.agent.commframework.am;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The browser launch check the agent runs through bin/testChromeLaunch.sh (AMServerConnection). */
class WebDriverTestRunTest {

    @Test
    void chromeLaunchCheckReportsSuccess() throws Exception {
        // Missing chromium or chromedriver fails the test on CI, where the CI variable is set, and
        // skips it elsewhere.
        boolean present = new File("/usr/bin/chromium").canExecute() && new File("/usr/bin/chromedriver").canExecute();
        if (System.getenv("CI") != null) {
            assertTrue(present, "chromium / chromium-driver are missing");
        }
        assumeTrue(present, "chromium / chromium-driver not installed");
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "." + File.separator + "bin" + File.separator + "testChromeLaunch.sh", "/usr/bin/chromedriver", "")
                .redirectErrorStream(true);
        // The script receives the test's own classpath through EUM_CLASSPATH.
        pb.environment().put("EUM_CLASSPATH", System.getProperty("java.class.path"));
        Process p = pb.start();
        // readAllBytes blocks until the script closes its output, so the 60-second waitFor only
        // bounds the exit after that.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("FINAL_RESPONSE_CODE=7001"), out);
    }
}
