/*
 * Exercises the static helpers of Util, one group per test. The groups are: building a collector's
 * DC document and serialising it into the result map; matching configured strings and regular
 * expressions against a response; reading and differencing numeric counters and normalising
 * configuration values; and formatting times and network addresses. Each assertion ties a concrete
 * input to the output that is expected from it.
 */
package com.calvodex.eum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.iam.security.SecurityUtil;

class UtilTest {

    /** A collector's DC document: rows of Values, error attributes, serialized into the result map. */
    @Test
    void collectorXmlEndsInResultMap() throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element root = doc.createElement("DC");
        doc.appendChild(root);
        Element table = doc.createElement("TABULAR");
        table.setAttribute("tableName", "T");
        root.appendChild(table);
        Element row = doc.createElement("Row");
        // The null cell still produces a Value element. The < in "a<b" is escaped when the
        // document is serialised, and the string overload on the next line adds one more Value to
        // the same Row.
        Util.addRowElement(doc, row, new String[] { "a<b", null });
        Util.addRowElement(doc, row, "c");
        table.appendChild(row);
        // The expected attributes show the argument order: availability 1, response time -1 and
        // custom error code "error" land on the root as script_ and custom_dc_ attributes.
        Util.setErrorMsg(root, "1", "-1", "msg", "custom", "error");

        HashMap map = new HashMap();
        // The map passed in is filled and returned itself, and the stored text has no XML
        // declaration.
        HashMap returned = Util.getReponseInMap(doc, map);

        String xml = (String) returned.get("xmlResponse");
        assertTrue(returned == map);
        assertFalse(xml.startsWith("<?xml"), xml);
        assertTrue(xml.contains("<Value>a&lt;b</Value>"), xml);
        assertTrue(xml.contains("<Value/>") || xml.contains("<Value></Value>"), xml);
        assertTrue(xml.contains("script_availability=\"1\"") && xml.contains("custom_dc_error_code=\"error\"")
                && xml.contains("script_responsetime=\"-1\""), xml);
    }

    @Test
    void contentChecksOfMatchStrings() {
        // Quoted text stays one entry with its space, the rest splits on spaces, and the case is
        // kept as written.
        ArrayList<String> strings = Util.getStrings("\"hello world\" foo Bar");
        assertEquals(Arrays.asList("hello world", "foo", "Bar"), strings);

        String response = "say Hello World, foo";
        // available check: the missing ones come back
        assertEquals("Bar", Util.doStringAvailabilityCheck(response, strings, false, true));
        // With the third argument true, "hello world" no longer matches "Hello World", so that
        // flag makes matching case-sensitive. With it false, only Bar was missing.
        assertEquals("hello world, Bar", Util.doStringAvailabilityCheck(response, strings, true, true));
        // unavailable check: the present ones come back
        assertEquals("hello world, foo", Util.doStringAvailabilityCheck(response, strings, false, false));
        // The pattern is searched for anywhere in the response, and its anchors still apply: f.o$
        // matches the trailing foo, and ^foo fails because the response starts with "say".
        assertTrue(Util.doRegExCheck("f.o$", response));
        assertFalse(Util.doRegExCheck("^foo", response));
    }

    @Test
    void countersAndValues() throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Element root = doc.createElement("DC");
        root.setAttribute("bytesRaw", "1500");
        // Root attributes are parsed as numbers, and an absent attribute reads as 0 rather than
        // throwing.
        assertEquals(1500.0, Util.fetchDoubleValueFromRootNode(root, "bytesRaw"));
        assertEquals(0L, Util.fetchLongValueFromRootNode(root, "missing"));
        // The difference is current minus previous, so 1500 - 1000 = 500. With no previous value
        // the result is -1.
        assertEquals(500.0, Util.getDiffDoubleValue(1500, 1000.0));
        assertEquals(-1.0, Util.getDiffDoubleValue(1500, null));
        // a counter that went back (restart) is reported as -1
        assertEquals(-1L, Util.getDiffLongValue(40, 47));
        assertEquals(7L, Util.getDiffLongValue(47, 40));

        Hashtable config = new Hashtable();
        config.put("sslEnabled", "1");
        config.put("authRequired", "off");
        // replaceValues rewrites the value in place: "1" becomes "true" and "off" becomes "false".
        Util.replaceValues(config, "sslEnabled");
        Util.replaceValues(config, "authRequired");
        assertEquals("true", config.get("sslEnabled"));
        assertEquals("false", config.get("authRequired"));
        assertEquals("dflt", Util.getProperty(config, "none", "dflt"));

        Properties p = new Properties();
        p.setProperty("proxyHost", "localhost");
        p.setProperty("proxyPort", "3128");
        p.setProperty("proxyUser", "u");
        // The proxyHost, proxyPort and proxyUser keys come back under the short names host, port
        // and username.
        Properties proxy = Util.setProxyProperties(p);
        assertEquals("localhost", proxy.getProperty("host"));
        assertEquals("3128", proxy.getProperty("port"));
        assertEquals("u", proxy.getProperty("username"));

        HashMap<String, Object> response = new HashMap<String, Object>();
        response.put("responsecode", "200");
        assertTrue(Util.checkResponseCode(response));
        response.put("responsecode", "404");
        assertFalse(Util.checkResponseCode(response));
    }

    @Test
    void timeAndNetworkForms() {
        // Only the shape of the shown time is checked. Converting it back must give the original
        // instant's millis, so formatting and parsing use the same zone.
        String shown = Util.dateFormat("2024-01-31T10:15:30Z");
        assertTrue(shown.matches("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}"), shown);
        assertEquals(java.time.Instant.parse("2024-01-31T10:15:30Z").toEpochMilli(), Util.convertToMillis(shown));
        // The fraction .123 is dropped and the date is reordered day first.
        assertEquals("31-01-2024 10:15:30", Util.getFormattedTimeStamp("2024-01-31 10:15:30.123"));
        // 90061000 ms is 90061 s, which is 86400 + 3600 + 60 + 1, so one day, one hour, one minute
        // and one second.
        assertEquals("1 days 1 hrs 1 mins 1 secs", Util.getTotalUpTime(90061000L));

        // An IPv6 literal is bracketed, as URL syntax needs before a port; an IPv4 address passes
        // unchanged.
        assertEquals("[::1]", Util.getLiteralAddress("::1"));
        assertEquals("127.0.0.1", Util.getLiteralAddress("127.0.0.1"));
        assertTrue(Util.isIPV4Address("10.0.0.1"));
        // 256 does not fit in an octet, so the address is rejected.
        assertFalse(Util.isIPV4Address("10.0.0.256"));
        // The scheme, port and path are stripped from a URL, while a bare host comes back
        // unchanged, case included.
        assertEquals("www.example.com", Util.extractHostFromString("https://www.example.com:8443/a"));
        assertEquals("EXAMPLE.COM", Util.extractHostFromString("EXAMPLE.COM"));
        assertEquals("/a/b?x=1", Util.getURI("http://localhost:8080/a/b?x=1"));
        // With no path after the authority, the URI is "/".
        assertEquals("/", Util.getURI("http://localhost:8080"));
    }
}
