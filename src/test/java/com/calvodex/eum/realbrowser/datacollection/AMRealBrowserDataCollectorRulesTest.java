/*
 * Checks two AMRealBrowserDataCollector jobs without a browser. marshallScript gives each
 * begin_step a step id, and getArguments splits that line back apart. getMessageForErrorCode turns
 * an error code and its variables into a message key and a comma-joined argument string.
 */
package com.calvodex.eum.realbrowser.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the monitor numbers the steps of a fetched script and words the error codes it reports. */
class AMRealBrowserDataCollectorRulesTest {

    @BeforeAll
    static void home() {
        // Sets eum.home to the working directory only when it is unset, so a value given to the
        // JVM wins.
        if (System.getProperty("eum.home") == null) {
            System.setProperty("eum.home", ".");
        }
    }

    @Test
    void stepLinesAreNumberedInFileOrder() {
        AMRealBrowserDataCollector dc = new AMRealBrowserDataCollector();
        // Ids start at 10000000000000001 and rise by one per begin_step in file order. The second
        // begin_step loses its leading spaces, and other lines pass unchanged.
        String script = dc.marshallScript("s.py", "begin_step(\"Login\")\nload_page(\"http://h/\")\n  begin_step(\"Log out\")\n");
        assertEquals("begin_step(\"10000000000000001\",\"Login\")\nload_page(\"http://h/\")\nbegin_step(\"10000000000000002\",\"Log out\")\n", script);
        String[] args = dc.getArguments("begin_step(\"10000000000000002\",\"Log out\")");
        assertEquals("10000000000000002", args[0]);
        assertEquals("Log out", args[1]);
    }

    @Test
    void errorCodesGiveTheirMessageAndArguments() {
        AMRealBrowserDataCollector dc = new AMRealBrowserDataCollector();
        HashMap<String, String> vars = new HashMap<String, String>();
        vars.put("element", "id=next");
        vars.put("stepName", "Login & go");
        vars.put("stepUrl", "http://h/" + "a".repeat(200));
        vars.put("searchrowcount", "4");
        Properties msg = dc.getMessageForErrorCode(5414, vars);
        assertEquals("eum.dc.errorcode.5414", msg.getProperty("script_message"));
        // The 5414 arguments are element, stepName and stepUrl in that order. The & is escaped as
        // &amp;, and the 209-character URL is cut to its first 150 characters followed by "...".
        assertEquals("id=next,Login &amp; go,http://h/" + "a".repeat(141) + "...", msg.getProperty("script_message_args"));
        assertEquals("http://h/" + "a".repeat(141) + "...", dc.getMessageForErrorCode(5404, vars).getProperty("script_message_args"));
        assertEquals("4", dc.getMessageForErrorCode(9011, vars).getProperty("script_message_args"));
        // Codes with no message, 1234 and 0 here, give null instead of empty Properties.
        assertNull(dc.getMessageForErrorCode(1234, vars));
        assertNull(dc.getMessageForErrorCode(0, vars));
    }
}
