/*
 * Runs the "WindowsCluster" data collector through ObjectHolder and checks the XML string it
 * returns under "xmlResponse". Before any test, useStandIn points the system property
 * "wincluster.cscript" at a command line that starts WinClusterScriptStandIn in a fresh JVM, and
 * reset clears it after all tests. The collector must therefore read that property when it runs a
 * script, and every test depends on it being set first. The child JVM accepts only the password
 * "pw", so the host name and password in config choose which outcome the tests see.
 */
package com.calvodex.eum.windowscluster.datacollection;

import static com.calvodex.eum.util.DCXml.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.stubs.virt.WinClusterScriptStandIn;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The cluster scripts need Windows, so the executor runs the stand-in of their output (a JVM started in place of
 * cscript) with the password "pw".
 */
class WindowsClusterEUMDataCollectorTest {

    @BeforeAll
    static void useStandIn() throws Exception {
        // Uses the java executable under the running JVM's java.home, so the child process runs on
        // the same Java as the tests whatever java is first on the PATH.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Builds the child classpath from the code-source locations of WinClusterScriptStandIn and
        // of org.json's JSONObject, joined by the platform path separator, so the child JVM can
        // load the script class and its JSON dependency without the full test classpath.
        String cp = new File(WinClusterScriptStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The property holds a full command line: the java executable, a -D option naming the only
        // accepted password, the classpath, and the main class to run.
        System.setProperty("wincluster.cscript", java + " -Dwincluster.password=pw -cp " + cp + " " + WinClusterScriptStandIn.class.getName());
    }

    @AfterAll
    static void reset() {
        System.clearProperty("wincluster.cscript");
    }

    static Properties config(String host, String password) {
        Properties c = new Properties();
        c.put("HostName", host);
        c.put("UserName", "admin");
        c.put("Password", password);
        return c;
    }

    static String run(Properties c) {
        // Looks the collector up by the monitor type "WindowsCluster", runs it with the given
        // properties and casts the "xmlResponse" entry of the returned map to the XML text.
        return (String) ObjectHolder.getDCInstance("WindowsCluster").startDatacollection(c).get("xmlResponse");
    }

    @Test
    void collectsClusterScalarsAndTables() throws Exception {
        String xml = run(config("localhost", "pw"));
        Element root = root(xml);
        assertEquals("0", root.getAttribute("script_availability"));
        assertEquals("localhost", root.getAttribute("Name"));
        assertEquals("Node Majority", root.getAttribute("QuorumType"));
        assertTrue(Long.parseLong(root.getAttribute("TotalDiskSizeMB")) > 0);
        assertEquals("1", root.getAttribute("GroupsOnline"));
        // Each table name must appear in double quotes somewhere in the XML, which is enough to
        // show that the table was emitted; the message carries the whole XML for diagnosis.
        for (String t : new String[] {"Nodes", "Networks", "ResourceGroup", "Disk", "ResourceTypeStat"}) {
            assertTrue(xml.contains("\"" + t + "\""), t + " in " + xml);
        }
    }

    @Test
    void deniedAccessKeepsClusterUpUnreachableClusterIsDown() throws Exception {
        // A wrong password still leaves script_availability at "0" and only reports the access
        // error in script_message, while an unknown host sets it to "1" with the RPC error in
        // custom_dc_error_message.
        Element root = root(run(config("localhost", "bad")));
        assertEquals("0", root.getAttribute("script_availability"));
        assertTrue(root.getAttribute("script_message").contains("Access is denied"));

        root = root(run(config("no-such-cluster.invalid", "pw")));
        assertEquals("1", root.getAttribute("script_availability"));
        assertTrue(root.getAttribute("custom_dc_error_message").contains("RPC server is unavailable"));
    }
}
