/*
 * Checks the two XML readers. Monitor configuration text becomes one map per UC element, with its
 * attributes under properties and its settings under configuration. In an application server file,
 * a plain apikey is rewritten in encrypted form, while the key is still handed back in clear.
 */
package com.calvodex.eum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLParserTest {

    /** Monitor configuration as the server sends it: one child is flattened, URL-SEQ keeps a sequence. */
    @Test
    void parseMonitorConfiguration() {
        ArrayList mons = XMLParser.parse("<APP><UC mid=\"1\" mt=\"PING\"><Ping host=\"127.0.0.1\"><PD>a=b</PD></Ping></UC>"
                + "<UC mid=\"2\" mt=\"URL-SEQ\"><Url a=\"http://localhost/1\"/><Url a=\"http://localhost/2\"/></UC></APP>");
        assertEquals(2, mons.size());
        // The UC's own attributes and its child's attributes go into separate tables, and the text
        // of a nested element such as PD is stored under its tag name.
        Hashtable props = (Hashtable) ((HashMap) mons.get(0)).get("properties");
        Hashtable conf = (Hashtable) ((HashMap) mons.get(0)).get("configuration");
        assertEquals("1", props.get("mid"));
        assertEquals("127.0.0.1", conf.get("host"));
        assertEquals("a=b", conf.get("PD"));
        // For URL-SEQ the repeated Url children are kept in document order as a list under
        // sequence, so entry 1 holds the second URL.
        ArrayList seq = (ArrayList) ((Hashtable) ((HashMap) mons.get(1)).get("configuration")).get("sequence");
        assertEquals("http://localhost/2", ((Hashtable) seq.get(1)).get("a"));
    }

    /** A plain 35-character apikey is replaced in the file by its encrypted form and handed back decrypted. */
    @Test
    void appServerKeyIsEncryptedInFile(@TempDir Path dir) throws Exception {
        String key = "abcdefghijklmnopqrstuvwxyz012345678";
        File f = dir.resolve("AppServer.xml").toFile();
        Files.writeString(f.toPath(), "<APPSERVERS><APPSERVER id=\"0\" host=\"localhost\" port=\"8443\" apikey=\"" + key + "\"/></APPSERVERS>");

        HashMap details = XMLParser.parseAPPServer(f.getPath());

        // Server details are keyed by host and port joined with an underscore.
        assertEquals(key, ((Hashtable) details.get("localhost_8443")).get("apiKey"));
        String written = Files.readString(f.toPath());
        assertFalse(written.contains(key), written);
        assertTrue(written.contains("encryptedKey="), written);
        assertFalse(written.contains("apiKey="), written);
        // read again: the key now comes from encryptedKey
        assertEquals(key, ((Hashtable) XMLParser.parseAPPServer(f.getPath()).get("localhost_8443")).get("apiKey"));
        // The rewritten file must not be empty.
        assertNotEquals(0, written.length());
    }
}
