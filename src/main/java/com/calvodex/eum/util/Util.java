package com.calvodex.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;

/**
 * Shared helpers of the agent: the agent's own state (server host, port, key, proxy, messages
 * for the console), configuration lookups, and the XML, text, time and network helpers that the
 * data collectors use.
 */
public class Util {

    // ---------------------------------------------------------------- agent state

    private static String hostname = null;
    private static int portNo = -1;
    private static String apiKey = null;
    private static String useRunTime = null;
    private static String proxyType = null;
    private static String proxyHost = null;
    private static int proxyPort = -1;
    private static String proxyUsername = null;
    private static String proxyPassword = null;
    private static String proxyBypass = null;
    private static boolean firstStartup = false;
    private static boolean apmReachable = true;
    private static String errorMessage = null;
    private static String agentLowerVersionMsg = null;
    private static int apmBuildNo = -1;
    private static String driverSuggestion = null;
    private static String chromeSuggestion = null;
    private static boolean showEdgeUpdateMsg = false;
    private static boolean showChromeUpdateMsg = false;
    private static boolean showServicePrerequisiteMsg = false;

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static void setHostname(String host) {
        hostname = host;
    }

    public static String getHostname() {
        return hostname;
    }

    public static void setPortNo(int port) {
        portNo = port;
    }

    public static int getPortNo() {
        return portNo;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }


    public static void setUseRunTime(String value) {
        useRunTime = value;
    }

    public static String getUseRunTime() {
        return useRunTime;
    }

    public static void setProxyType(String type) {
        proxyType = type;
    }


    public static void setProxyHost(String host) {
        proxyHost = host;
    }


    public static void setProxyPort(int port) {
        proxyPort = port;
    }


    public static void setProxyUsername(String user) {
        proxyUsername = user;
    }


    public static void setProxyPassword(String password) {
        proxyPassword = password;
    }


    public static void setProxyBypass(String bypass) {
        proxyBypass = bypass;
    }


    public static boolean isFirstStartup() {
        return firstStartup;
    }

    public static void setFirstStartup(boolean first) {
        firstStartup = first;
    }

    public static void setAPMReachable(boolean reachable) {
        apmReachable = reachable;
    }


    /** Keeps the i18n key of the message the console shows about the server connection. */
    public static void setErrorMessage(String key) {
        errorMessage = key;
    }


    public static void setAgentLowerVersionMsg(String key) {
        agentLowerVersionMsg = key;
    }


    public static void setApmBuildNo(int buildNo) {
        apmBuildNo = buildNo;
    }


    public static void setDriverSuggestion(String suggestion) {
        driverSuggestion = suggestion;
    }


    public static void setChromeSuggestion(String suggestion) {
        chromeSuggestion = suggestion;
    }


    public static void setShowEdgeUpdateMsg(boolean show) {
        showEdgeUpdateMsg = show;
    }

    public static boolean isShowEdgeUpdateMsg() {
        return showEdgeUpdateMsg;
    }

    public static void setShowChromeUpdateMsg(boolean show) {
        showChromeUpdateMsg = show;
    }

    public static boolean isShowChromeUpdateMsg() {
        return showChromeUpdateMsg;
    }

    public static void setShowServicePrerequisiteMsg(boolean show) {
        showServicePrerequisiteMsg = show;
    }


    // ---------------------------------------------------------------- mail notification

    /** Mail server settings file, under &lt;eum.home&gt;/conf. */
    public static final String MAIL_SERVER_FILE = "MailServer.properties";

    /**
     * Loads &lt;eum.home&gt;/conf/MailServer.properties (keys host, port, fromAddress, toAddress,
     * username, password, tls) into the agent's mail settings, ObjectHolder.getMailServerProps().
     */
    public static void updateMailServerProps() {
        try {
            Properties held = ObjectHolder.getInstance().getMailServerProps();
            if (held == null) {
                return;
            }
            Properties fromFile = getFileAsProperties(System.getProperty("eum.home", ".") + File.separator + "conf"
                    + File.separator + MAIL_SERVER_FILE);
            held.clear();
            if (fromFile != null) {
                held.putAll(fromFile);
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "Util.updateMailServerProps() : " + e.getMessage());
        }
    }

    /**
     * Mails the notification to the configured toAddress through the configured SMTP host. With
     * no mail server configured it is only logged. A null part is left out.
     */
    public static void sendShutDownNotificationMail(String header, String message, String extra, String footer) {
        StringBuilder body = new StringBuilder();
        for (String part : new String[] { message, extra, footer }) {
            if (part != null && part.length() > 0) {
                body.append(part).append("\n\n");
            }
        }
        String subject = header != null ? header : FormatUtil.getString("eum.notification.header");
        EUMLog.log("AGENT", "[ Notification ] " + subject + " : " + body.toString().trim());
        try {
            Properties mail = ObjectHolder.getInstance().getMailServerProps();
            if (mail == null || mail.getProperty("host") == null || mail.getProperty("toAddress") == null) {
                return;
            }
            Properties session = new Properties();
            session.put("mail.smtp.host", mail.getProperty("host"));
            session.put("mail.smtp.port", mail.getProperty("port", "25"));
            session.put("mail.smtp.connectiontimeout", "30000");
            session.put("mail.smtp.timeout", "30000");
            session.put("mail.smtp.starttls.enable", mail.getProperty("tls", "false"));
            final String user = mail.getProperty("username");
            final String password = mail.getProperty("password");
            jakarta.mail.Authenticator auth = null;
            if (user != null && user.length() > 0) {
                session.put("mail.smtp.auth", "true");
                auth = new jakarta.mail.Authenticator() {
                    @Override
                    protected jakarta.mail.PasswordAuthentication getPasswordAuthentication() {
                        return new jakarta.mail.PasswordAuthentication(user, password);
                    }
                };
            }
            jakarta.mail.internet.MimeMessage msg = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(session, auth));
            msg.setFrom(new jakarta.mail.internet.InternetAddress(mail.getProperty("fromAddress", mail.getProperty("toAddress"))));
            msg.setRecipients(jakarta.mail.Message.RecipientType.TO, jakarta.mail.internet.InternetAddress.parse(mail.getProperty("toAddress")));
            msg.setSubject(subject);
            msg.setText(body.toString());
            jakarta.mail.Transport.send(msg);
        } catch (Throwable e) {
            EUMLog.log("AGENT", "Util.sendShutDownNotificationMail() : mail not sent : " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- configuration values

    /** The file as Properties, or null when it is missing or cannot be read. */
    public static Properties getFileAsProperties(String fileName) {
        File f = new File(fileName);
        if (!f.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
            return props;
        } catch (Exception e) {
            EUMLog.log("Util.getFileAsProperties() : " + fileName + " : " + e.getMessage());
            return null;
        }
    }

    /** The value as text, or the default when the key is absent. */
    public static String getProperty(Hashtable table, String key, String defaultValue) {
        if (table == null || key == null) {
            return defaultValue;
        }
        Object value = table.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static String getProperty(Properties props, String key, String defaultValue) {
        if (props == null || key == null) {
            return defaultValue;
        }
        Object value = props.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /** "true"/"yes"/"1"/"on" give true, "false"/"no"/"0"/"off" false, anything else the default. */
    public static boolean getBooleanValue(String value, boolean defaultValue) {
        Boolean flag = toFlag(value);
        return flag != null ? flag : defaultValue;
    }

    /** The flag the text stands for, or null when it is no flag. */
    private static Boolean toFlag(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1") || v.equalsIgnoreCase("on")) {
            return true;
        }
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0") || v.equalsIgnoreCase("off")) {
            return false;
        }
        return null;
    }

    /**
     * Rewrites the key's flag value as "true" or "false" (the server sends 1/0, yes/no or on/off);
     * a value that is no flag is left as it is. Returns the same table.
     */
    public static Hashtable replaceValues(Hashtable config, String key) {
        if (config == null || key == null || !config.containsKey(key)) {
            return config;
        }
        Boolean flag = toFlag(String.valueOf(config.get(key)));
        if (flag != null) {
            config.put(key, flag.toString());
        }
        return config;
    }

    /** Null becomes "", anything else is trimmed. */
    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The message key the server resolves for a data collection error code. */
    public static String getApmErrKey(int errorCode) {
        return "eum.dc.errorcode." + errorCode;
    }

    /** Parses JSON text into Hashtable / ArrayList values (see JSONUtil.getObject). */
    public static Object getObject(String json) {
        return JSONUtil.getObject(json);
    }

    /**
     * The proxy settings of a collector configuration (proxyHost, proxyPort, proxyUsername or
     * proxyUser, proxyPassword) under the keys the URL utilities read: host, port, username,
     * password.
     */
    public static Properties setProxyProperties(Properties props) {
        Properties proxy = new Properties();
        if (props == null) {
            return proxy;
        }
        putIfNotNull(proxy, "host", props.getProperty("proxyHost"));
        putIfNotNull(proxy, "port", props.getProperty("proxyPort"));
        String user = props.getProperty("proxyUsername");
        putIfNotNull(proxy, "username", user != null ? user : props.getProperty("proxyUser"));
        putIfNotNull(proxy, "password", props.getProperty("proxyPassword"));
        return proxy;
    }

    private static void putIfNotNull(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /** True when the URL data map holds response code 200. */
    public static boolean checkResponseCode(HashMap<String, Object> response) {
        if (response == null || response.get("responsecode") == null) {
            return false;
        }
        return parseInt(String.valueOf(response.get("responsecode")), -1) == 200;
    }

    // ---------------------------------------------------------------- XML of the data collectors

    /** Appends &lt;Value&gt;text&lt;/Value&gt; to the row; null is written as "". */
    public static void addRowElement(Document doc, Element row, String text) {
        Element value = doc.createElement("Value");
        value.appendChild(doc.createTextNode(text == null ? "" : text));
        row.appendChild(value);
    }

    /** One &lt;Value&gt; per entry, in order. */
    public static void addRowElement(Document doc, Element row, String[] texts) {
        if (texts == null) {
            return;
        }
        for (String text : texts) {
            addRowElement(doc, row, text);
        }
    }

    /**
     * Marks the DC root as failed: script_availability, script_responsetime, script_message,
     * custom_dc_error_message and custom_dc_error_code.
     */
    public static void setErrorMsg(Element rootNode, String scriptAvailability, String responseTime, String scriptMsg,
            String customErrMsg, String errorCode) {
        rootNode.setAttribute("script_availability", scriptAvailability);
        rootNode.setAttribute("script_responsetime", responseTime);
        rootNode.setAttribute("script_message", scriptMsg);
        rootNode.setAttribute("custom_dc_error_message", customErrMsg);
        rootNode.setAttribute("custom_dc_error_code", errorCode);
    }

    /**
     * Serializes the document (without XML declaration, it is embedded in the report). With
     * -Dagent.probe=true the tables are formatted first, as formatTabularData says.
     */
    public static String getReponseInXml(Document doc) {
        StringWriter sw = new StringWriter();
        try {
            String isProbe = System.getProperty("agent.probe");
            if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
                formatTabularData(doc);
            }
            Transformer transformer = SecurityUtil.createTransformerFactory(false).newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (Exception e) {
            EUMLog.log("Util.getReponseInXml() : " + getStackTrace(e));
        }
        return sw.toString();
    }

    /** Puts the serialized document into the map as "xmlResponse" and returns the same map. */
    public static HashMap getReponseInMap(Document doc, HashMap map) {
        map.put("xmlResponse", getReponseInXml(doc));
        return map;
    }

    /** See formatTabularData(Document, Hashtable). */
    public static void formatTabularData(Document doc) {
        formatTabularData(doc, null);
    }

    /**
     * Probe form of the tables: in every TABULAR node whose first Row is the header row (its
     * Values are the column names), each later Row gets the column names as attributes holding
     * its values, and the header Row is dropped. A table with only a header is removed. The
     * configuration is not needed for this form.
     */
    public static void formatTabularData(Document doc, Hashtable props) {
        if (doc == null) {
            return;
        }
        NodeList tables = doc.getElementsByTagName("TABULAR");
        List<Element> tableList = new ArrayList<Element>();
        for (int i = 0; i < tables.getLength(); i++) {
            tableList.add((Element) tables.item(i));
        }
        for (Element table : tableList) {
            List<Element> rows = childElements(table, null);
            if (rows.isEmpty()) {
                continue;
            }
            List<String> headers = new ArrayList<String>();
            for (Element v : childElements(rows.get(0), "Value")) {
                headers.add(v.getTextContent());
            }
            if (headers.isEmpty()) {
                continue;
            }
            table.removeChild(rows.get(0));
            if (rows.size() == 1) {
                table.getParentNode().removeChild(table);
                continue;
            }
            for (int r = 1; r < rows.size(); r++) {
                Element row = rows.get(r);
                List<Element> values = childElements(row, "Value");
                for (int c = 0; c < values.size() && c < headers.size(); c++) {
                    String name = headers.get(c).replaceAll("[^A-Za-z0-9_.-]", "");
                    if (name.isEmpty() || !Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
                        name = "_" + name;
                    }
                    row.setAttribute(name, values.get(c).getTextContent());
                    row.removeChild(values.get(c));
                }
            }
        }
    }

    private static List<Element> childElements(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The root's attribute as a number; 0 when it is missing or no number. */
    public static double fetchDoubleValueFromRootNode(Element rootNode, String attribute) {
        try {
            return Double.parseDouble(rootNode.getAttribute(attribute).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long fetchLongValueFromRootNode(Element rootNode, String attribute) {
        try {
            return Long.parseLong(rootNode.getAttribute(attribute).trim());
        } catch (Exception e) {
            try {
                return (long) Double.parseDouble(rootNode.getAttribute(attribute).trim());
            } catch (Exception e1) {
                return 0;
            }
        }
    }

    /**
     * current - previous; -1 when there is no previous value or the counter went back (restart),
     * which callers report as -1.
     */
    public static double getDiffDoubleValue(double current, Double previous) {
        if (previous == null) {
            return -1;
        }
        double diff = current - previous;
        return diff < 0 ? -1 : diff;
    }

    public static long getDiffLongValue(long current, long previous) {
        long diff = current - previous;
        return diff < 0 ? -1 : diff;
    }

    /**
     * Sets, from [total, running, not running] lists, the Total/Running/Stopped counts of
     * applications, REST APIs and services on the root. A list with fewer than three entries
     * sets nothing for its kind.
     */
    public static void appendSummaryDetails(Element rootNode, ArrayList<Integer> applications, ArrayList<Integer> restApis,
            ArrayList<Integer> services) {
        setSummary(rootNode, "Applications", applications);
        setSummary(rootNode, "RestAPIs", restApis);
        setSummary(rootNode, "Services", services);
    }

    private static void setSummary(Element rootNode, String kind, ArrayList<Integer> summary) {
        if (summary == null || summary.size() < 3) {
            return;
        }
        rootNode.setAttribute("Total" + kind, String.valueOf(summary.get(0)));
        rootNode.setAttribute("Running" + kind, String.valueOf(summary.get(1)));
        rootNode.setAttribute("Stopped" + kind, String.valueOf(summary.get(2)));
    }

    /** Escapes &amp; &lt; &gt; " ' for XML text and attributes; null becomes "". */
    public static String escapeXML(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Drops control characters (other than tab, CR, LF) and characters XML cannot carry, then trims. */
    public static String removeJunkCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\uFFFD\\uFFFE\\uFFFF]", "").trim();
    }

    // ---------------------------------------------------------------- content checks

    /**
     * Splits the configured match text into strings: a "quoted phrase" is one string, other
     * words are split at white space. For example "a b" c gives [a b, c].
     */
    public static ArrayList<String> getStrings(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if (text == null) {
            return list;
        }
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(text);
        while (m.find()) {
            String s = m.group(1) != null ? m.group(1) : m.group(2);
            if (s.length() > 0) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * With shouldBePresent, returns the strings missing from the response; otherwise the strings
     * found in it. Joined by ", "; "" when none.
     */
    public static String doStringAvailabilityCheck(String response, ArrayList<String> strings, boolean caseSensitive,
            boolean shouldBePresent) {
        StringBuilder failed = new StringBuilder();
        if (strings == null || response == null) {
            return "";
        }
        String resp = caseSensitive ? response : response.toLowerCase();
        for (String s : strings) {
            String str = caseSensitive ? s : s.toLowerCase();
            boolean present = resp.contains(str);
            if (present != shouldBePresent) {
                if (failed.length() > 0) {
                    failed.append(", ");
                }
                failed.append(s);
            }
        }
        return failed.toString();
    }

    /** True when the regular expression is found in the response. */
    public static boolean doRegExCheck(String regex, String response) {
        if (regex == null || response == null) {
            return false;
        }
        return Pattern.compile(regex, Pattern.MULTILINE).matcher(response).find();
    }

    // ---------------------------------------------------------------- time

    public static final String DISPLAY_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /** An ISO-8601 instant (2024-01-31T10:15:30Z) as local time in dd-MM-yyyy HH:mm:ss. */
    public static String dateFormat(String isoInstant) {
        return DateTimeFormatter.ofPattern(DISPLAY_DATE_FORMAT).withZone(ZoneId.systemDefault()).format(Instant.parse(isoInstant));
    }

    /** dd-MM-yyyy HH:mm:ss local time in milliseconds since the epoch. */
    public static long convertToMillis(String date) {
        LocalDateTime ldt = LocalDateTime.parse(date, DateTimeFormatter.ofPattern(DISPLAY_DATE_FORMAT));
        return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Milliseconds since the given dd-MM-yyyy HH:mm:ss time; -1 when it cannot be read. */
    public static long getUpTimeFromDate(String date) {
        try {
            return System.currentTimeMillis() - convertToMillis(date);
        } catch (Exception e) {
            return -1;
        }
    }

    /** A duration as "D days H hrs M mins S secs", leading zero parts left out. */
    public static String getTotalUpTime(long millis) {
        if (millis < 0) {
            millis = 0;
        }
        long secs = millis / 1000;
        long days = secs / 86400;
        long hrs = (secs % 86400) / 3600;
        long mins = (secs % 3600) / 60;
        long s = secs % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append(" days ");
        }
        if (days > 0 || hrs > 0) {
            sb.append(hrs).append(" hrs ");
        }
        if (days > 0 || hrs > 0 || mins > 0) {
            sb.append(mins).append(" mins ");
        }
        sb.append(s).append(" secs");
        return sb.toString();
    }

    /** Same as getTotalUpTime. */
    public static String format(long millis) {
        return getTotalUpTime(millis);
    }

    /**
     * A timestamp "yyyy-MM-dd HH:mm:ss[.fraction]" (text after the seconds ignored) in the display
     * form dd-MM-yyyy HH:mm:ss; text in another form is returned unchanged.
     */
    public static String getFormattedTimeStamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        Matcher m = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2}):(\\d{2})").matcher(timestamp.trim());
        if (!m.find()) {
            return timestamp;
        }
        return m.group(3) + "-" + m.group(2) + "-" + m.group(1) + " " + m.group(4) + ":" + m.group(5) + ":" + m.group(6);
    }


    // ---------------------------------------------------------------- network

    public static boolean isIPV4Address(String address) {
        if (address == null) {
            return false;
        }
        return address.matches("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    }

    public static boolean isIPV6Address(String address) {
        if (address == null) {
            return false;
        }
        String a = address.trim();
        if (a.startsWith("[") && a.endsWith("]")) {
            a = a.substring(1, a.length() - 1);
        }
        if (!a.contains(":") || !a.matches("^[0-9a-fA-F:.%a-zA-Z]+$")) {
            return false;
        }
        try {
            return InetAddress.getByName(a) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /** An IPv6 address in brackets, ready for a URL; other hosts unchanged. */
    public static String getLiteralAddress(String host) {
        if (host != null && !host.startsWith("[") && isIPV6Address(host)) {
            return "[" + host + "]";
        }
        return host;
    }

    /**
     * The interface that carries the agent's own address (ObjectHolder.getAgentIP()) when that
     * address is IPv6, for ping6 -I; null otherwise (no -I then).
     */
    public static String getNetworkInterfaceName() {
        try {
            String agentIP = ObjectHolder.getAgentIP();
            if (agentIP == null || !isIPV6Address(agentIP)) {
                return null;
            }
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(agentIP));
            if (ni != null && !ni.isLoopback()) {
                return ni.getName();
            }
        } catch (Exception e) {
            EUMLog.log("Util.getNetworkInterfaceName() : " + e.getMessage());
        }
        return null;
    }

    /**
     * The host of a URL or of text like host:port/path, user@host or a bare domain.
     * For example https://www.example.com:8443/a gives www.example.com.
     */
    public static String extractHostFromString(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            if (t.contains("://")) {
                String host = new URI(t).getHost();
                if (host != null) {
                    return host;
                }
                t = t.substring(t.indexOf("://") + 3);
            }
        } catch (Exception e) {
            t = t.substring(t.indexOf("://") + 3);
        }
        int at = t.lastIndexOf('@');
        if (at >= 0) {
            t = t.substring(at + 1);
        }
        int slash = t.indexOf('/');
        if (slash >= 0) {
            t = t.substring(0, slash);
        }
        if (t.startsWith("[")) {
            int end = t.indexOf(']');
            return end > 0 ? t.substring(1, end) : t;
        }
        int colon = t.indexOf(':');
        if (colon >= 0 && t.indexOf(':', colon + 1) < 0) {
            t = t.substring(0, colon);
        }
        return t;
    }

    /** The path and query of a URL ("/" when it has no path). */
    public static String getURI(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            return uri.getRawQuery() != null ? path + "?" + uri.getRawQuery() : path;
        } catch (Exception e) {
            int start = url.indexOf("://");
            int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
            return slash < 0 ? "/" : url.substring(slash);
        }
    }

    /**
     * For a single-label host, sets the lookup's search path to the system's search domains
     * (resolv.conf and the like), so that host is tried in each of them.
     */
    public static void setSearchPath(Lookup lookup, String host, String nameServer, Logger logger) {
        try {
            List<Name> searchPath = ResolverConfig.getCurrentConfig().searchPath();
            if (searchPath == null || searchPath.isEmpty()) {
                lookup.setSearchPath((String[]) null);
            } else {
                lookup.setSearchPath(searchPath);
            }
            if (logger != null) {
                logger.info("Util.setSearchPath() : host=" + host + " nameserver=" + nameServer + " searchpath=" + searchPath);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.info("Util.setSearchPath() : " + getStackTrace(e));
            }
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Zips the listed files (flat, by file name) into zipFilePath. Files that do not exist are
     * left out. True when the zip was written with at least one entry.
     */
    public static boolean createZipFile(ArrayList<String> files, String zipFilePath) throws Exception {
        if (files == null || files.isEmpty()) {
            return false;
        }
        int entries = 0;
        File zip = new File(zipFilePath);
        if (zip.getParentFile() != null) {
            zip.getParentFile().mkdirs();
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buf = new byte[8192];
            for (String name : files) {
                File f = new File(name);
                if (!f.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        zos.write(buf, 0, n);
                    }
                }
                zos.closeEntry();
                entries++;
            }
        }
        return entries > 0;
    }

    /** The URL for a log line: without its query string and user info, which may carry secrets. */
    public static String filterURLForLog(String url) {
        if (url == null) {
            return null;
        }
        String filtered = url.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@]*@", "$1");
        int query = filtered.indexOf('?');
        return query == -1 ? filtered : filtered.substring(0, query);
    }
}
