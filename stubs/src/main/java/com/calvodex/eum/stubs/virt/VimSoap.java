/*
 * Answers POST /sdk for the vmware profile: call parses the SOAP envelope and takes the first
 * element inside Body as the operation. RetrieveServiceContent, Login and CurrentTime are served
 * without a session. Every other operation needs the vmware_soap_session cookie that Login stored
 * in sessions.
 */
package com.calvodex.eum.stubs.virt;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The "vmware" profile of {@link VirtHttpStandIn}: stands in for the vSphere web service (SOAP 1.1, urn:vim25,
 * POST /sdk over HTTPS) for the calls of a session: RetrieveServiceContent, Login (InvalidLogin fault on a wrong
 * password), UpdatePerfInterval, CurrentTime and Logout. It keeps the sessions it opened (by the
 * vmware_soap_session cookie) and the performance intervals set through it.
 */
class VimSoap {

    private final VirtHttpStandIn s;
    /** cookie -> user name, for logged-in sessions */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** samplingPeriod -> length of the performance intervals set */
    final Map<Integer, Integer> perfIntervals = new ConcurrentHashMap<>();

    VimSoap(VirtHttpStandIn s) {
        this.s = s;
    }

    VirtHttpStandIn.Reply call(HttpExchange ex, String body) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/sdk")) {
            return null;
        }
        Element env = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element op = null;
        for (Node b = env.getFirstChild(); b != null && op == null; b = b.getNextSibling()) {
            if (b instanceof Element && "Body".equals(b.getLocalName())) {
                for (Node n = b.getFirstChild(); n != null && op == null; n = n.getNextSibling()) {
                    if (n instanceof Element) op = (Element) n;
                }
            }
        }
        if (op == null) {
            return fault("InvalidRequest", "No operation in the request body");
        }
        String name = op.getLocalName();
        String cookie = cookie(ex);
        switch (name) {
            case "RetrieveServiceContent":
                // The _this element of a call is never read. fullName and build come from this
                // JVM's version, and osType from its os.name and os.arch, rather than from a
                // vCenter Server.
                return ok(name, "<rootFolder type=\"Folder\">group-d1</rootFolder>"
                        + "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
                        + "<viewManager type=\"ViewManager\">ViewManager</viewManager>"
                        + "<about><name>VMware vCenter Server</name><fullName>VMware vCenter Server 6.0.0 stand-in (" + Runtime.version()
                        + ")</fullName><vendor>VMware, Inc.</vendor><version>6.0.0</version><build>" + Runtime.version().feature()
                        + "</build><localeVersion>INTL</localeVersion><localeBuild>000</localeBuild><osType>" + System.getProperty("os.name").toLowerCase()
                        + "-" + System.getProperty("os.arch") + "</osType><productLineId>vpx</productLineId><apiType>VirtualCenter</apiType>"
                        + "<apiVersion>6.0</apiVersion><instanceUuid>" + s.hostId + "</instanceUuid></about>"
                        + "<sessionManager type=\"SessionManager\">SessionManager</sessionManager>"
                        + "<perfManager type=\"PerformanceManager\">PerfMgr</perfManager>", null);
            case "Login": {
                String user = text(op, "userName");
                String pw = text(op, "password");
                // With no credentials set, any user name and password logs in, whereas vSphere
                // always checks them.
                if (s.user != null && !(s.user.equals(user) && s.password.equals(pw))) {
                    return fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
                }
                String key = UUID.randomUUID().toString();
                sessions.put(key, user);
                String now = Instant.now().toString();
                return ok(name, "<key>" + key + "</key><userName>" + user + "</userName><fullName>" + user + "</fullName><loginTime>" + now
                        + "</loginTime><lastActiveTime>" + now + "</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale>",
                        "vmware_soap_session=\"" + key + "\"; Path=/; HttpOnly; Secure");
            }
            case "CurrentTime":
                return ok(name, Instant.now().toString(), null);
            default:
        }
        if (cookie == null || !sessions.containsKey(cookie)) {
            return fault("NotAuthenticated", "The session is not authenticated.");
        }
        switch (name) {
            case "UpdatePerfInterval": {
                Element interval = child(op, "interval");
                perfIntervals.put(Integer.parseInt(text(interval, "samplingPeriod")), Integer.parseInt(text(interval, "length")));
                return ok(name, null, null);
            }
            case "Logout":
                sessions.remove(cookie);
                return ok(name, null, null);
            default:
                return fault("MethodNotFound", "Method " + name + " is not served by the stand-in");
        }
    }

    private static String cookie(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c == null) return null;
        int i = c.indexOf("vmware_soap_session=");
        if (i < 0) return null;
        String v = c.substring(i + 20).split(";")[0].trim();
        return v.replace("\"", "");
    }

    private static Element child(Element e, String local) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element e, String local) {
        Element c = child(e, local);
        return c == null ? "" : c.getTextContent();
    }

    private static final String ENV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
    private static final String END = "</soapenv:Body></soapenv:Envelope>";

    private static VirtHttpStandIn.Reply ok(String op, String returnval, String setCookie) {
        String body = ENV + "<" + op + "Response xmlns=\"urn:vim25\">" + (returnval == null ? "" : "<returnval>" + returnval + "</returnval>")
                + "</" + op + "Response>" + END;
        VirtHttpStandIn.Reply r = new VirtHttpStandIn.Reply(200, body, "text/xml; charset=utf-8");
        return setCookie == null ? r : r.header("Set-Cookie", setCookie);
    }

    private static VirtHttpStandIn.Reply fault(String type, String msg) {
        return new VirtHttpStandIn.Reply(500, ENV + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + msg
                + "</faultstring><detail><" + type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\"></" + type + "Fault></detail></soapenv:Fault>"
                + END, "text/xml; charset=utf-8");
    }
}
