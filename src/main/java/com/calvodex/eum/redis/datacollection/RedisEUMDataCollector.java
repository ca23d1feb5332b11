/*
 * Collects metrics and discovery details from a Redis server through a Jedis client and reports
 * them either as an XML document or as a flat map. startDatacollection builds a fresh DOM with a
 * "DC" root, then calls getConnection to authenticate and time a PING. Only if that returns
 * non-null does it read INFO once and hand the parsed properties to the populate methods, which
 * copy fields into root attributes and "TABULAR" child tables; the serialized XML goes into the
 * result map. discover uses the same connection step but returns role, master address and replica
 * list in a map. The fields jed, doc and rootNode are shared per call: createDocument must run
 * before getConnection because its error paths write to rootNode, and jed is closed and nulled in
 * finally blocks so the next call reconnects.
 */
package com.calvodex.eum.redis.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * jed, doc, rootNode and redisMap are instance fields that each public entry call reuses, so two
 * overlapping calls on one instance would write into the same connection and document.
 */
public class RedisEUMDataCollector implements DiscoveryInterface {

    /**
     * Value of the "AuthenticationType" property that selects password-only AUTH; any value other
     * than this or ACL_AUTH sends no AUTH at all.
     */
    public static final String DEFAULT_AUTH = "DefaultAuth";
    /**
     * Value of "AuthenticationType" that selects AUTH with both username and password; AUTH is
     * sent only if both properties are non-null.
     */
    public static final String ACL_AUTH = "ACLAuth";

    /**
     * The factory, builder and document are replaced by createDocument on every
     * startDatacollection or discover call, so nothing from an earlier run survives in the DOM.
     */
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    /**
     * The "DC" element that collects every status and metric attribute, including the script_*
     * attributes that setProperties later reads back.
     */
    private Element rootNode;

    /**
     * Never cleared; getReponseInMap overwrites its "xmlResponse" entry, so every
     * startDatacollection call returns this same map object.
     */
    private HashMap<String, String> redisMap = new HashMap<String, String>();
    /**
     * Null between calls; getConnection opens a new client only while this is null, and both entry
     * points close it and reset it to null in their finally blocks.
     */
    private Jedis jed = null;
    private static final String MODULE = "REDIS";
    /**
     * Rounds to at most two fraction digits, and Locale.ROOT symbols keep '.' as the decimal
     * separator so Double.valueOf can parse the text back; for example 3.14159 formats as "3.14"
     * and 2.0 as "2".
     */
    DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Returns a map whose "xmlResponse" entry holds the serialized document. Exceptions from
     * connecting or reading INFO are caught and recorded on rootNode, and setProperties and
     * serialization catch their own, so callers receive a map even when the server is unreachable.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {

        try {
            createDocument();
            // getConnection returns "" after a successful PING and null after any failure it has
            // already recorded, so getData runs only against a live, authenticated connection.
            if (getConnection(props) != null) {
                getData();
            }
        } catch (Exception e) {
            // Reached mainly by exceptions from getData, such as the INFO command failing, since
            // getConnection handles its own failures.
            EUMLog.log(MODULE, Util.getStackTrace(e));
            String err_msg = e.getMessage();
            // Only these two exact NOPERM texts for INFO (compared ignoring case) are turned into
            // a message key and flagged through script_health; any other message is HTML-encoded
            // and reported as is.
            if(err_msg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'info' command or its subcommand") ||
                    err_msg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'info' command")){
                err_msg = "am.webclient.discovery.redis.error6";
                rootNode.setAttribute("script_health", "1");
                rootNode.setAttribute("script_health_message", e.getMessage());
            }else{
                //Html encoding for the error message to avoid XSS
                err_msg = IAMEncoder.encodeHTML(err_msg);
            }
            // The value "0" is the same one a successful PING writes, and setProperties turns it
            // into availability "1", so a failure after connecting is reported with an error
            // message and response time -1 rather than as the server being down.
            rootNode.setAttribute("script_availability", "0");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", err_msg);
            rootNode.setAttribute("custom_dc_error_message", err_msg);
            rootNode.setAttribute("custom_dc_error_code", "error");
            // Every exception reaching this block gets the connection-refused code, including the
            // NOPERM case mapped above.
            rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_CONNECTION_REFUSED));
        } finally {
            try {
                // Close failures are printed and ignored; nulling jed afterwards guarantees the
                // next call's getConnection builds a new client instead of reusing a closed one.
                if (jed != null) {
                    jed.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            jed = null;
        }

        // Runs after the finally block on both success and failure, so identifiers and the derived
        // availability and responseTime attributes are present in every returned document.
        setProperties(props);

        return getReponseInMap();
    }

    /**
     * Copies the request identifiers mid, locid, ct and mt onto the root when present, then
     * derives availability and responseTime from the script_* attributes getConnection or the
     * error handler wrote. A non-String value makes the cast throw; the exception is printed and
     * the remaining steps are skipped.
     */
    private void setProperties(Hashtable props) {

        try {
            if (props.containsKey("mid")) {
                rootNode.setAttribute("mid", (String) props.get("mid"));
            }

            if (props.containsKey("locid")) {
                rootNode.setAttribute("locid", (String) props.get("locid"));
            }

            if (props.containsKey("ct")) {
                rootNode.setAttribute("ct", (String) props.get("ct"));
            }

            if (props.containsKey("mt")) {
                rootNode.setAttribute("mt", (String) props.get("mt"));
            }

            if (rootNode.hasAttribute("script_availability")) {
                // Inverts the flag: script_availability "1" (unreachable) gives availability "0",
                // and any other value such as "0" gives "1". If getConnection left no
                // script_availability, as on an ACL failure during PING, no availability attribute
                // is written.
                rootNode.setAttribute("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");
            }

            if (rootNode.hasAttribute("script_responsetime")) {
                // Copies either the measured PING time in milliseconds or -1 from a failure path.
                rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map counterpart of the method above, used by discover: the same identifiers and the same
     * availability inversion, plus the error message and error code when a failure recorded them.
     * "discovery" is put last, so an exception in an earlier step leaves it out.
     */
    private void setProperties(Hashtable props, HashMap returnprops) {

        try {
            if (props.containsKey("mid")) {
                returnprops.put("mid", (String) props.get("mid"));
            }

            if (props.containsKey("locid")) {
                returnprops.put("locid", (String) props.get("locid"));
            }

            if (props.containsKey("ct")) {
                returnprops.put("ct", (String) props.get("ct"));
            }

            if (props.containsKey("mt")) {
                returnprops.put("mt", (String) props.get("mt"));
            }

            if (rootNode.hasAttribute("script_availability")) {
                returnprops.put("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");

            }
            if (rootNode.hasAttribute("custom_dc_error_message")) {
                returnprops.put("custom_dc_error_message", rootNode.getAttribute("custom_dc_error_message"));

            }
            if (rootNode.hasAttribute("error_code")) {
                returnprops.put("error_code", rootNode.getAttribute("error_code"));

            }

            returnprops.put("discovery", "true");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new empty document with a single "DC" root for each collection or discovery run. If
     * parser setup fails the exception is only printed and the previous doc and rootNode are left
     * in place, null on a first call.
     */
    private void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the client, optionally authenticates, and times a PING. Returns "" on success and null
     * on failure; every failure path writes its status, message and error code onto rootNode
     * before returning. If jed is already non-null, nothing is done and "" is returned.
     */
    private String getConnection(Hashtable props) {
        if (jed == null) {
            String host = (String) props.get("hostname");
            // Parsed outside the try blocks, so a missing or non-numeric port throws
            // NumberFormatException straight to the caller instead of being recorded as a
            // connection error.
            int port = Integer.parseInt((String) props.get("port"));

            String pass = null;
            try {
                jed = new Jedis(host, port);
                // AUTH is sent only when AuthenticationType matches one of the two constants and
                // the needed credentials are non-null; otherwise the PING below runs without
                // authenticating.
                if (props.get("AuthenticationType") != null && props.containsKey("AuthenticationType")) {

                    String authType = (String)props.get("AuthenticationType");

                    try {
                            if (DEFAULT_AUTH.equals(authType)) {
                                pass = (String) props.get("password");
                                if (pass != null) {
                                    jed.auth(pass);
                                }
                            } else if (ACL_AUTH.equals(authType)) {
                                String username = (String) props.get("username");
                                pass = (String) props.get("password");
                                if (username != null && pass != null) {
                                    jed.auth(username, pass);
                                }
                            }


                } catch (JedisAccessControlException jace) {
                    // This catch sits before JedisDataException, which in Jedis is its superclass;
                    // Java rejects a subclass catch placed after its superclass catch.
                    jace.printStackTrace();
                    String errmsg = jace.getMessage();
                    EUMLog.log("RedisEUMDataCollector :: getConnection :: Authentication failed for host " + host + " Message :" + errmsg);
                    // Only these two exact WRONGPASS texts (ignoring case) are replaced by the
                    // invalid-login message key; other ACL messages are stored unchanged in
                    // custom_dc_error_message.
                    if (errmsg.equalsIgnoreCase("WRONGPASS invalid username-password pair or user is disabled.") || errmsg.equalsIgnoreCase("WRONGPASS invalid username-password pair")) {
                        errmsg = "am.webclient.api.invalid.login";
                    }
                    rootNode.setAttribute("script_health", "1");
                    // script_availability "0" marks the server as reachable, since it answered
                    // AUTH, while script_health and the authentication-failure code report the
                    // credential problem. jed stays open here and is closed by the caller's
                    // finally block.
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", "-1");
                    rootNode.setAttribute("custom_dc_error_message", errmsg);
                    rootNode.setAttribute("script_health_message", jace.getMessage());
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_AUTHENTICATION_FAILURE));
                    return null;
                } catch (JedisDataException jde) {
                    jde.printStackTrace();
                    String errmsg = jde.getMessage();
                    EUMLog.log("RedisEUMDataCollector :: getConnection :: Authentication failed for host " + host + " Message :" + errmsg);
                    // These three exact texts come back when AUTH is sent with the wrong number of
                    // arguments or to a server with no password configured; all three map to one
                    // message key, and any other text is stored raw.
                    if (errmsg.equalsIgnoreCase("ERR wrong number of arguments for 'auth' command") || errmsg.equalsIgnoreCase("ERR Client sent AUTH, but no password is set") || errmsg.equalsIgnoreCase("ERR AUTH <password> called without any password configured for the default user. Are you sure your configuration is correct?")) {
                        errmsg = "am.webclient.discovery.redis.error4";
                    }
                    rootNode.setAttribute("script_health", "1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", "-1");
                    rootNode.setAttribute("custom_dc_error_message", errmsg);
                    rootNode.setAttribute("script_health_message", jde.getMessage());
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_AUTHENTICATION_FAILURE));
                    return null;
                }
                }

                if (jed == null) {
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("script_responsetime", "-1");
                    rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_CONNECTION_REFUSED));
                    return null;
                }

            } catch (JedisConnectionException jce) {
                // Failures to reach the host during construction or AUTH arrive here, and
                // setConnectionError picks the message and error code from the exception's cause.
                jce.printStackTrace();
                EUMLog.log("RedisEUMDataCollector :: getConnection :: Error while making connection with host " + host + " Message(Connection) :" + jce.getMessage());
                setConnectionError(jce);
                return null;
            } catch (Exception e) {
                // Any other failure is recorded as unreachable, with the exception's own message
                // and the connection-refused code.
                e.printStackTrace();
                EUMLog.log("RedisEUMDataCollector :: getConnection :: Error while making connection with host " + host + " Message :" + e.getMessage());
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("script_responsetime", "-1");
                rootNode.setAttribute("custom_dc_error_message", e.getMessage());
                rootNode.setAttribute("custom_dc_error_code", "error");
                rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_CONNECTION_REFUSED));
                return null;
            }

            try {
                // Elapsed wall-clock milliseconds around PING become the response time; for
                // example a PING that starts at 1000 ms and returns at 1003 ms records "3".
                long currTime = System.currentTimeMillis();
                jed.ping();
                long respTime = System.currentTimeMillis() - currTime;
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("script_responsetime", "" + respTime);
            } catch (JedisAccessControlException jace) {
                // An ACL rejection of PING: two NOPERM texts become one message key and "NOAUTH
                // Authentication required." becomes another. No script_availability is written on
                // this path, so setProperties derives no availability.
                jace.printStackTrace();
                String errmsg = jace.getMessage();
                if (errmsg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'ping' command or its subcommand") || errmsg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'ping' command")) {
                    errmsg = "am.webclient.discovery.redis.error3";
                }
                if(errmsg.equalsIgnoreCase("NOAUTH Authentication required.")){
                    errmsg = "am.webclient.discovery.redis.error5";
                }

                rootNode.setAttribute("script_health", "1");
                rootNode.setAttribute("script_responsetime", "-1");
                rootNode.setAttribute("custom_dc_error_message", errmsg);
                rootNode.setAttribute("script_health_message", jace.getMessage());
                rootNode.setAttribute("custom_dc_error_code", "error");
                rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_AUTHORIZATION_FAILURE));
                return null;
            } catch (JedisDataException jde) {
                // Other server error replies to PING are recorded as unreachable, with the raw
                // reply text and the authorization-failure code.
                jde.printStackTrace();
                String errmsg = jde.getMessage();
                EUMLog.log("RedisEUMDataCollector :: getConnection :: Error while pinging host " + host + " Message :" + errmsg);

                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("script_responsetime", "-1");
                rootNode.setAttribute("custom_dc_error_message", errmsg);
                rootNode.setAttribute("custom_dc_error_code", "error");
                rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_AUTHORIZATION_FAILURE));
                return null;
            } catch (JedisConnectionException jce) {
                // A connection lost during PING is classified the same way as one lost while
                // connecting.
                jce.printStackTrace();
                EUMLog.log("RedisEUMDataCollector :: getConnection :: Error while pinging host " + host + " Message(Connection) :" + jce.getMessage());

                setConnectionError(jce);
                return null;
            }
        }
        // The non-null "" only signals success to callers; the PING result itself is already
        // stored on rootNode.
        return "";
    }

    /**
     * Reports a failed connection. The cause of the connection error picks the code:
     * ConnectException gives 12001, unknown host 12002, socket timeout 12004, and anything else
     * 12003. Jedis 5 attaches a refused connect as a suppressed exception, not as the cause.
     */
    private void setConnectionError(JedisConnectionException jce) {
        rootNode.setAttribute("script_availability", "1");
        rootNode.setAttribute("script_responsetime", "-1");
        rootNode.setAttribute("custom_dc_error_code", "error");
        // getSuppressed returns an empty array when nothing is attached, so the length check keeps
        // index 0 in range and lets a cause-less exception fall through to the later branches.
        if (jce.getCause() instanceof ConnectException || (jce.getSuppressed().length > 0 && jce.getSuppressed()[0] instanceof ConnectException)) {
            rootNode.setAttribute("custom_dc_error_message", "connection refused invliad port number");
            rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_INVALID_PORT));
        } else if (jce.getCause() instanceof UnknownHostException) {
            rootNode.setAttribute("custom_dc_error_message", "Unknown host");
            rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_UNKNOWN_HOST));
        } else if (jce.getCause() instanceof SocketTimeoutException) {
            rootNode.setAttribute("custom_dc_error_message", "Timeout error occurred while connecting the host");
            rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_SOCKET_TIMEOUT));
        } else {
            rootNode.setAttribute("custom_dc_error_message", "connection refused");
            rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_CONNECTION_REFUSED));
        }
    }

    /**
     * Returns a map with "authentication" set to "passed" or "failed", and on success the server's
     * "role", "MasterHost" and "MasterPort" when INFO lists them, plus "Slaves", a list of
     * "ip:port" strings. On failure "error" carries the message getConnection recorded. Unlike
     * startDatacollection, a NumberFormatException from the port is not caught here; the finally
     * block still closes the client.
     */
    public HashMap discover(Hashtable props) {
        HashMap returnprops = new HashMap();
        try {
            createDocument();

            String conn = getConnection(props);
            // Runs before the null check so that failure details recorded on rootNode
            // (availability, message, error code) are copied into the map on both paths.
            setProperties(props, returnprops);
            if (conn == null) {
                returnprops.put("authentication", "failed");
                returnprops.put("error", rootNode.getAttribute("custom_dc_error_message"));
                return returnprops;
            }
            returnprops.put("authentication", "passed");

            try {
                // Each INFO key of the form slave<N> yields one entry. For example "slave0" with
                // value "ip=replica1,port=6380,state=online" gives sId "0" and adds
                // "replica1:6380".
                ArrayList slaves = new ArrayList();
                Properties pp = getInfoProps();
                Enumeration en = pp.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    // Other INFO fields such as slave_read_only also start with "slave"; their
                    // suffix "_read_only" fails parseInt, slaveId stays -1, and the key is skipped
                    // after logging.
                    if (key.startsWith("slave")) {
                        String sId = key.substring(5);
                        int slaveId = -1;
                        try {
                            slaveId = Integer.parseInt(sId);
                        } catch (NumberFormatException ne) {
                            EUMLog.log("slaveId = " + slaveId + " for key = " + key);
                        }

                        if (slaveId != -1) {
                            String val = pp.getProperty(key);
                            String [] keyValuePairs = val.split(",");
                            String port = null;
                            String ip = null;
                            // Fields are matched by name after splitting on ',' and then on '=',
                            // with whitespace trimmed, and the loop stops as soon as both ip and
                            // port are found. A pair without exactly one '=' is ignored, and a
                            // field that never appears leaves "null" in the joined string, for
                            // example "null:6380".
                            for (String pair : keyValuePairs) {
                                String [] parts = pair.split("=");
                                if (parts.length == 2) {
                                    String keyPart = parts[0].trim();
                                    String valuePart = parts[1].trim();

                                    if (keyPart.equals("port")) {
                                        port = valuePart;
                                    } else if (keyPart.equals("ip")) {
                                        ip = valuePart;
                                    }

                                    if (port != null && ip != null) {
                                        break;
                                    }
                                }
                            }
                            String slaveip = ip + ":" + port;
                            EUMLog.log("slaveip = " + slaveip);
                            slaves.add(slaveip);
                        }
                    }
                    // These checks run for every key in the same pass; Properties enumeration
                    // order is unspecified, but each check is independent of the others.
                    if (key.equals("role")) {
                        returnprops.put("role", pp.getProperty("role"));
                    }
                    if (key.equals("master_host")) {
                        returnprops.put("MasterHost", pp.getProperty("master_host"));
                    }
                    if (key.equals("master_port")) {
                        returnprops.put("MasterPort", pp.getProperty("master_port"));
                    }
                }

                returnprops.put("Slaves", slaves);
            } catch (Exception e) {
                // Failures while reading or parsing INFO, for example the INFO command being
                // refused, are reported as authentication "failed" with the exception message,
                // even though AUTH and PING succeeded.
                EUMLog.log("REDIS", Util.getStackTrace(e));
                returnprops.put("authentication", "failed");
                returnprops.put("error", e.getMessage());
                return returnprops;
            }
        }  finally {
            try {
                if (jed != null) {
                    jed.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            jed = null;
        }

        return returnprops;
    }

    private HashMap checkAvailability(Hashtable config) {
        return new PortDataCollector().discover(config);
    }

    /**
     * Tests credentials with its own short-lived client, independent of jed, and returns true only
     * when PING replies "PONG" (ignoring case). A non-numeric port returns false before any
     * connection is made.
     */
    public boolean checkConnection(String hostname, String port, Properties props) {
        int portNumber = 0;

        Jedis testClient = null;

        try {
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return false;
        }

        try {

            testClient = new Jedis(hostname, portNumber);

            // The same AUTH selection as getConnection: nothing is sent unless the type matches a
            // constant and the needed credentials are non-null.
            if (props.get("AuthenticationType") != null && props.containsKey("AuthenticationType")) {

                String authType = (String) props.get("AuthenticationType");

                try {
                    if (DEFAULT_AUTH.equals(authType)) {
                        String pass = (String) props.get("password");
                        if (pass != null) {
                            testClient.auth(pass);
                        }
                    } else if (ACL_AUTH.equals(authType)) {
                        String username = (String) props.get("username");
                        String pass = (String) props.get("password");
                        if (username != null && pass != null) {
                            testClient.auth(username, pass);
                        }
                    }

                } catch (JedisAccessControlException jace) {
                    // An ACL rejection records the same authentication-failure attributes on
                    // rootNode as getConnection does, so that attribute data is available to
                    // whatever reads rootNode afterwards.
                    jace.printStackTrace();
                    String errmsg = jace.getMessage();
                    EUMLog.log("RedisEUMDataCollector :: getConnection :: Authentication failed for host " + hostname + " Message :" + errmsg);
                    // Only this single WRONGPASS text is mapped to the invalid-login key here,
                    // compared ignoring case.
                    if (errmsg.equalsIgnoreCase("WRONGPASS invalid username-password pair or user is disabled.")) {
                        errmsg = "am.webclient.api.invalid.login";
                    }
                    rootNode.setAttribute("script_health", "1");
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("script_responsetime", "-1");
                    rootNode.setAttribute("custom_dc_error_message", errmsg);
                    rootNode.setAttribute("script_health_message", jace.getMessage());
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    rootNode.setAttribute("error_code", String.valueOf(Constants.REDIS_AUTHENTICATION_FAILURE));
                    return false;
                } catch (JedisDataException jde) {
                    jde.printStackTrace();
                    String errmsg = jde.getMessage();
                    // For the two listed texts the check fails at once; any other data error from
                    // AUTH is logged and execution continues to the PING below.
                    EUMLog.log("RedisEUMDataCollector :: checkConnection :: Authentication failed for host while TestCredential: " + hostname + " Message :" + errmsg);
                    if (errmsg.equalsIgnoreCase("ERR wrong number of arguments for 'auth' command") || errmsg.equalsIgnoreCase("ERR AUTH <password> called without any password configured for the default user. Are you sure your configuration is correct?")) {
                        return false;
                    }
                }
            }

            if (testClient == null) {
                return false;
            }

            try {
                String ping = testClient.ping();
                if (ping.equalsIgnoreCase("PONG")) {
                    return true;
                }else{
                    return false;
                }
            }catch (JedisDataException jde) {
                jde.printStackTrace();
                EUMLog.log("RedisEUMDataCollector :: checkConnection :: Ping failed for host while TestCredential: " + hostname + " Message :" + jde.getMessage());
                String errmsg = jde.getMessage();
                if (errmsg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'ping' command") || errmsg.equalsIgnoreCase("NOPERM this user has no permissions to run the 'info' command or its subcommand")) {
                    return false;
                }else{
                    return false;
                }
            }


        }catch (Exception ee) {
            // Connection failures and any other unexpected exception land here and fall through to
            // the final return false.
            ee.printStackTrace();
        }finally {
            try {
                // The test client is closed on every path, including the early returns inside the
                // try.
                if (testClient != null) {
                    testClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends INFO and parses its text into key/value pairs. StringTokenizer treats CR and LF each
     * as a delimiter, so CRLF line ends produce no empty tokens. Blank lines and "#" section
     * headers are skipped, and each remaining line is split at its first ':', so
     * "used_memory:1048576" gives key "used_memory" and value "1048576", and any further ':' stays
     * in the value. A repeated key keeps its last value.
     */
    private Properties getInfoProps() {
        String info = jed.info();
        Properties pp = new Properties();

        StringTokenizer st = new StringTokenizer(info, "\r\n");
        while (st.hasMoreTokens()) {
            String eachLine = st.nextToken();
            if (!eachLine.trim().equals("") && !eachLine.trim().startsWith("#")) {
                // A line without ':' makes indexOf return -1, substring then throws
                // StringIndexOutOfBoundsException, and the exception propagates to the caller.
                int sep = eachLine.indexOf(":");
                String key = eachLine.substring(0, sep);
                String val = eachLine.substring(sep + 1);
                pp.put(key, val);
            }
        }
        EUMLog.log("infoProps in redis = " + pp);
        return pp;
    }

    /**
     * One INFO call feeds every populate method. Each one catches its own exceptions, so a bad
     * field stops only its own section. populateSlaveDetails must run after populateReplDetails
     * because it reads the "Role" attribute that method writes.
     */
    private void getData() {

        Properties pp = getInfoProps();

        populateCPUDetails(pp);
        populateMemoryDetails(pp);
        populateServerDetails(pp);
        populateClientDetails(pp);
        populatePersDetails(pp);
        populateStatsDetails(pp);
        populateReplDetails(pp);
        populateDBDetails(pp);
        populateSlaveDetails(pp);
    }

    /**
     * Copies the cumulative CPU counters from INFO unchanged. The Rate and Percentage attributes
     * are written as "0" here, and nothing in this class computes them.
     */
    private void populateCPUDetails(Properties pp) {

        try {
            if (pp.containsKey("used_cpu_sys")) {
                rootNode.setAttribute("SystemCPU", (String) pp.get("used_cpu_sys"));
                rootNode.setAttribute("SystemCPURate", "0");
                rootNode.setAttribute("SystemCPUPercentage", "0");
            }

            if (pp.containsKey("used_cpu_user")) {
                rootNode.setAttribute("UserCPU", (String) pp.get("used_cpu_user"));
                rootNode.setAttribute("UserCPURate", "0");
                rootNode.setAttribute("UserCPUPercentage", "0");
            }

            if (pp.containsKey("used_cpu_sys_children")) {
                rootNode.setAttribute("ChildrenSystemCPU", (String) pp.get("used_cpu_sys_children"));
            }

            if (pp.containsKey("used_cpu_user_children")) {
                rootNode.setAttribute("ChildrenUserCPU", (String) pp.get("used_cpu_user_children"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts byte counts to megabytes rounded to two decimals. For example used_memory 1572864
     * gives 1.5, and total_system_memory 8589934592 gives 8192.0, so utilization is 1.5 * 100 /
     * 8192 = 0.018310546875, which is written unrounded. Utilization uses the already rounded
     * megabyte values.
     */
    private void populateMemoryDetails(Properties pp) {
        try {
            double usedMBValue = 0;
            if (pp.containsKey("used_memory")) {
                String usedMemStr = (String) pp.get("used_memory");
                long usedMem = Long.parseLong(usedMemStr);
                usedMBValue = usedMem / (1024.0 * 1024);
                usedMBValue = Double.valueOf(twoDForm.format(usedMBValue));
                rootNode.setAttribute("UsedMemory", "" + usedMBValue);
            }

            if (pp.containsKey("total_system_memory")) {
                String totalMemStr = (String) pp.get("total_system_memory");
                long totalMem = Long.parseLong(totalMemStr);
                // Guards the division. usedMBValue stays 0 when used_memory is absent or rounds
                // down to 0, for example 1000 bytes gives about 0.00095 MB and formats as "0", so
                // the percentage is written as "0".
                if (totalMem == 0 || usedMBValue == 0) {
                    rootNode.setAttribute("MemoryUtilizationPercentage", "0");
                } else {
                    double totalMBValue = totalMem / (1024.0 * 1024);
                    totalMBValue = Double.valueOf(twoDForm.format(totalMBValue));
                    rootNode.setAttribute("MemoryUtilizationPercentage", "" + ((usedMBValue * 100) / totalMBValue));
                }
            }

            if (pp.containsKey("used_memory_rss")) {
                String usedMemStr = (String) pp.get("used_memory_rss");
                long usedMem = Long.parseLong(usedMemStr);
                double usedMB = usedMem / (1024.0 * 1024);
                usedMB = Double.valueOf(twoDForm.format(usedMB));
                rootNode.setAttribute("UsedMemoryRSS", "" + usedMB);
            }

            if (pp.containsKey("used_memory_peak")) {
                String usedMemStr = (String) pp.get("used_memory_peak");
                long usedMem = Long.parseLong(usedMemStr);
                double usedMB = usedMem / (1024.0 * 1024);
                usedMB = Double.valueOf(twoDForm.format(usedMB));
                rootNode.setAttribute("UsedMemoryPeak", "" + usedMB);
            }

            if (pp.containsKey("mem_fragmentation_ratio")) {
                String memFragRatio = (String) pp.get("mem_fragmentation_ratio");
                double memFragDouble = Double.parseDouble(memFragRatio);
                // The ratio is a plain number rather than bytes, so it is only rounded, for
                // example 1.234 becomes 1.23.
                memFragDouble = Double.valueOf(twoDForm.format(memFragDouble));
                rootNode.setAttribute("MemFragmentationRatio", "" + memFragDouble);
            }

            if (pp.containsKey("used_memory_human")) {
                rootNode.setAttribute("UsedMemoryHuman", (String) pp.get("used_memory_human"));
            }

            if (pp.containsKey("used_memory_peak_human")) {
                rootNode.setAttribute("UsedMemoryPeakHuman", (String) pp.get("used_memory_peak_human"));
            }

            if (pp.containsKey("mem_allocator")) {
                rootNode.setAttribute("MemAllocator", (String) pp.get("mem_allocator"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateServerDetails(Properties pp) {
        try {

            if (pp.containsKey("redis_version")) {
                rootNode.setAttribute("Version", (String) pp.get("redis_version"));
            }
            if (pp.containsKey("process_id")) {
                rootNode.setAttribute("ProcessID", (String) pp.get("process_id"));
            }
            if (pp.containsKey("run_id")) {
                rootNode.setAttribute("RunID", (String) pp.get("run_id"));
            }

            if (pp.containsKey("uptime_in_days")) {
                rootNode.setAttribute("UptimeDays", (String) pp.get("uptime_in_days"));
            }

            if (pp.containsKey("uptime_in_seconds")) {
                rootNode.setAttribute("Uptime", (String) pp.get("uptime_in_seconds"));
            }

            if (pp.containsKey("arch_bits")) {
                rootNode.setAttribute("ArchType", (String) pp.get("arch_bits"));
            }

            // Unlike the other server fields, OS is always written, falling back to "Other" when
            // INFO has no "os" entry.
            rootNode.setAttribute("OS", pp.get("os") != null ? (String) pp.get("os") : "Other");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the client counters from INFO unchanged, each only when present.
     */
    private void populateClientDetails(Properties pp) {
        try {
            if (pp.containsKey("connected_clients")) {
                rootNode.setAttribute("ConnectedClients", (String) pp.get("connected_clients"));
            }

            if (pp.containsKey("blocked_clients")) {
                rootNode.setAttribute("BlockedClients", (String) pp.get("blocked_clients"));
            }

            if (pp.containsKey("client_longest_output_list")) {
                rootNode.setAttribute("ClientLongestOut", (String) pp.get("client_longest_output_list"));
            }

            if (pp.containsKey("client_biggest_input_buf")) {
                rootNode.setAttribute("ClientBiggestIn", (String) pp.get("client_biggest_input_buf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each paired field name below, such as changes_since_last_save and
     * rdb_changes_since_last_save, writes the same attribute. The one checked later wins when both
     * are present. A flag counts as true only for the exact value "1", a last-status field only for
     * "ok".
     */
    private void populatePersDetails(Properties pp) {

        // These two flags live for the whole method because they gate the AOF size section and the
        // loading progress section further down.
        boolean loading = false;
        boolean aofenabled = false;

        try {
            if (pp.containsKey("loading")) {
                String loadStr = pp.getProperty("loading");
                if (loadStr.equals("1")) {
                    loading = true;
                }
                rootNode.setAttribute("Loading", Boolean.toString(loading));
            }

            if (pp.containsKey("rdb_changes_since_last_save")) {
                rootNode.setAttribute("ChangesSinceLastSave", (String) pp.get("rdb_changes_since_last_save"));
            }

            if (pp.containsKey("changes_since_last_save")) {
                rootNode.setAttribute("ChangesSinceLastSave", (String) pp.get("changes_since_last_save"));
            }

            if (pp.containsKey("rdb_bgsave_in_progress")) {
                String bgsaveStr = pp.getProperty("rdb_bgsave_in_progress");
                boolean bgsave = false;
                if (bgsaveStr.equals("1")) {
                    bgsave = true;
                }
                rootNode.setAttribute("BGSaveInProgress", Boolean.toString(bgsave));
            }

            if (pp.containsKey("bgsave_in_progress")) {
                String bgsaveStr = pp.getProperty("bgsave_in_progress");
                boolean bgsave = false;
                if (bgsaveStr.equals("1")) {
                    bgsave = true;
                }
                rootNode.setAttribute("BGSaveInProgress", Boolean.toString(bgsave));
            }

            if (pp.containsKey("rdb_last_save_time")) {
                rootNode.setAttribute("LastSaveTime", (String) pp.get("rdb_last_save_time"));
            }

            if (pp.containsKey("last_save_time")) {
                rootNode.setAttribute("LastSaveTime", (String) pp.get("last_save_time"));
            }

            if (pp.containsKey("rdb_last_bgsave_status")) {
                String bgsaveStr = pp.getProperty("rdb_last_bgsave_status");
                boolean bgsaveStatus = false;
                if (bgsaveStr.equals("ok")) {
                    bgsaveStatus = true;
                }
                rootNode.setAttribute("LastBGSaveStatus", Boolean.toString(bgsaveStatus));
            }

            if (pp.containsKey("last_bgsave_status")) {
                String bgsaveStr = pp.getProperty("last_bgsave_status");
                boolean bgsaveStatus = false;
                if (bgsaveStr.equals("ok")) {
                    bgsaveStatus = true;
                }
                rootNode.setAttribute("LastBGSaveStatus", Boolean.toString(bgsaveStatus));
            }

            if (pp.containsKey("rdb_last_bgsave_time_sec")) {
                rootNode.setAttribute("LastBGSaveTime", (String) pp.get("rdb_last_bgsave_time_sec"));
            }

            if (pp.containsKey("rdb_current_bgsave_time_sec")) {
                rootNode.setAttribute("CurrentBGSaveTime", (String) pp.get("rdb_current_bgsave_time_sec"));
            }

            if (pp.containsKey("aof_enabled")) {
                String aofStr = pp.getProperty("aof_enabled");
                if (aofStr.equals("1")) {
                    aofenabled = true;
                }
                rootNode.setAttribute("AOFEnabled", Boolean.toString(aofenabled));
            }

            if (pp.containsKey("aof_rewrite_in_progress")) {
                String rewriteInPStr = pp.getProperty("aof_rewrite_in_progress");
                boolean rewriteInP = false;
                if (rewriteInPStr.equals("1")) {
                    rewriteInP = true;
                }
                rootNode.setAttribute("ReWriteInProgress", Boolean.toString(rewriteInP));
            }

            if (pp.containsKey("bgrewriteaof_in_progress")) {
                String rewriteInPStr = pp.getProperty("bgrewriteaof_in_progress");
                boolean rewriteInP = false;
                if (rewriteInPStr.equals("1")) {
                    rewriteInP = true;
                }
                rootNode.setAttribute("ReWriteInProgress", Boolean.toString(rewriteInP));
            }

            if (pp.containsKey("aof_rewrite_scheduled")) {
                String rewriteSchStr = pp.getProperty("aof_rewrite_scheduled");
                boolean rewriteSch = false;
                if (rewriteSchStr.equals("1")) {
                    rewriteSch = true;
                }
                rootNode.setAttribute("ReWriteScheduled", Boolean.toString(rewriteSch));
            }

            if (pp.containsKey("bgrewriteaof_scheduled")) {
                String rewriteSchStr = pp.getProperty("bgrewriteaof_scheduled");
                boolean rewriteSch = false;
                if (rewriteSchStr.equals("1")) {
                    rewriteSch = true;
                }
                rootNode.setAttribute("ReWriteScheduled", Boolean.toString(rewriteSch));
            }

            if (pp.containsKey("aof_last_rewrite_time_sec")) {
                rootNode.setAttribute("LastReWriteTime", (String) pp.get("aof_last_rewrite_time_sec"));
            }

            if (pp.containsKey("aof_current_rewrite_time_sec")) {
                rootNode.setAttribute("CurrentReWriteTime", (String) pp.get("aof_current_rewrite_time_sec"));
            }

            if (pp.containsKey("aof_last_bgrewrite_status")) {
                String bgRewriteStr = pp.getProperty("aof_last_bgrewrite_status");
                boolean bgRewriteStatus = false;
                if (bgRewriteStr.equals("ok")) {
                    bgRewriteStatus = true;
                }
                rootNode.setAttribute("LastBGReWriteStatus", Boolean.toString(bgRewriteStatus));
            }

            // The AOF size and buffer fields are copied only when aof_enabled was exactly "1";
            // otherwise they are left out even if INFO lists them.
            if (aofenabled) {
                if (pp.containsKey("aof_current_size")) {
                    rootNode.setAttribute("AOFCurrentSize", (String) pp.get("aof_current_size"));
                }

                if (pp.containsKey("aof_base_size")) {
                    rootNode.setAttribute("AOFBaseSize", (String) pp.get("aof_base_size"));
                }

                if (pp.containsKey("aof_buffer_length")) {
                    rootNode.setAttribute("AOFBufferLength", (String) pp.get("aof_buffer_length"));
                }

                if (pp.containsKey("aof_rewrite_buffer_length")) {
                    rootNode.setAttribute("AOFReWriteBufferLength", (String) pp.get("aof_rewrite_buffer_length"));
                }

                if (pp.containsKey("aof_pending_bio_fsync")) {
                    rootNode.setAttribute("AOFPendingFSync", (String) pp.get("aof_pending_bio_fsync"));
                }

                if (pp.containsKey("aof_delayed_fsync")) {
                    rootNode.setAttribute("AOFDelayedFSync", (String) pp.get("aof_delayed_fsync"));
                }
            }

            // Loading progress fields are copied only while loading is exactly "1", so a server
            // that has finished loading reports none of them.
            if (loading) {
                if (pp.containsKey("loading_start_time")) {
                    rootNode.setAttribute("LoadingStartTime", (String) pp.get("loading_start_time"));
                }

                if (pp.containsKey("loading_total_bytes")) {
                    rootNode.setAttribute("LoadingTotalBytes", (String) pp.get("loading_total_bytes"));
                }

                if (pp.containsKey("loading_loaded_bytes")) {
                    rootNode.setAttribute("LoadingLoadedBytes", (String) pp.get("loading_loaded_bytes"));
                }

                if (pp.containsKey("loading_loaded_perc")) {
                    rootNode.setAttribute("LoadingLoadedPerc", (String) pp.get("loading_loaded_perc"));
                }

                if (pp.containsKey("loading_eta_seconds")) {
                    rootNode.setAttribute("LoadingETASeconds", (String) pp.get("loading_eta_seconds"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the server counters unchanged. TotalConnReceived, KeyspaceHits and KeyspaceMisses are
     * written as "0" next to their Raw values, and hit/miss percentages are derived only when both
     * keyspace counters are present.
     */
    private void populateStatsDetails(Properties pp) {
        String keyHits = null;
        String keyMisses = null;
        try {
            if (pp.containsKey("total_connections_received")) {
                rootNode.setAttribute("TotalConnReceivedRaw", (String) pp.get("total_connections_received"));
                rootNode.setAttribute("TotalConnReceived", "0");
            }

            if (pp.containsKey("total_commands_processed")) {
                rootNode.setAttribute("TotalCommProcessed", (String) pp.get("total_commands_processed"));
            }

            if (pp.containsKey("instantaneous_ops_per_sec")) {
                rootNode.setAttribute("OpsPerSec", (String) pp.get("instantaneous_ops_per_sec"));
            }

            if (pp.containsKey("rejected_connections")) {
                rootNode.setAttribute("RejectedConn", (String) pp.get("rejected_connections"));
            }

            if (pp.containsKey("expired_keys")) {
                rootNode.setAttribute("ExpiredKeys", (String) pp.get("expired_keys"));
            }

            if (pp.containsKey("evicted_keys")) {
                rootNode.setAttribute("EvictedKeys", (String) pp.get("evicted_keys"));
            }

            if (pp.containsKey("keyspace_hits")) {
                keyHits = (String) pp.get("keyspace_hits");
                rootNode.setAttribute("KeyspaceHitsRaw", keyHits);
                rootNode.setAttribute("KeyspaceHits", "0");
            }

            if (pp.containsKey("keyspace_misses")) {
                keyMisses = (String) pp.get("keyspace_misses");
                rootNode.setAttribute("KeyspaceMissesRaw", keyMisses);
                rootNode.setAttribute("KeyspaceMisses", "0");
            }

            if (pp.containsKey("pubsub_channels")) {
                rootNode.setAttribute("PubSubChannels", (String) pp.get("pubsub_channels"));
            }

            if (pp.containsKey("pubsub_patterns")) {
                rootNode.setAttribute("PubSubPatterns", (String) pp.get("pubsub_patterns"));
            }

            if (pp.containsKey("latest_fork_usec")) {
                rootNode.setAttribute("LatestForkUsec", (String) pp.get("latest_fork_usec"));
            }

            if (keyHits != null && keyMisses != null) {
                long hits = Long.parseLong(keyHits);
                long misses = Long.parseLong(keyMisses);
                long total = hits + misses;
                // Skips the division when both counters are 0, which would otherwise give NaN.
                if (total == 0) {
                    rootNode.setAttribute("KeyspaceHitsPerc", "0");
                    rootNode.setAttribute("KeyspaceMissesPerc", "0");
                } else {
                    // For example 3 hits and 1 miss give 75.0 and 25.0, while 1 hit and 2 misses
                    // give 33.333... and 66.666..., which round to 33.33 and 66.67.
                    double hitsperc = (hits * 100.0) / total;
                    double missesperc = (misses * 100.0) / total;
                    hitsperc = Double.valueOf(twoDForm.format(hitsperc));
                    missesperc = Double.valueOf(twoDForm.format(missesperc));
                    rootNode.setAttribute("KeyspaceHitsPerc", "" + hitsperc);
                    rootNode.setAttribute("KeyspaceMissesPerc", "" + missesperc);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the replication fields unchanged, except master_sync_in_progress, which becomes
     * "true" only for the exact value "1". The "Role" attribute written here is read later by
     * populateSlaveDetails.
     */
    private void populateReplDetails(Properties pp) {
        try {

            if (pp.containsKey("role")) {
                rootNode.setAttribute("Role", (String) pp.get("role"));
            }

            if (pp.containsKey("master_host")) {
                rootNode.setAttribute("MasterHost", (String) pp.get("master_host"));
            }

            if (pp.containsKey("master_port")) {
                rootNode.setAttribute("MasterPort", (String) pp.get("master_port"));
            }

            if (pp.containsKey("master_link_status")) {
                rootNode.setAttribute("MasterLinkStatus", (String) pp.get("master_link_status"));
            }

            if (pp.containsKey("master_last_io_seconds_ago")) {
                rootNode.setAttribute("MasterLastIOSecAgo", (String) pp.get("master_last_io_seconds_ago"));
            }

            if (pp.containsKey("master_sync_in_progress")) {
                String mspStr = pp.getProperty("master_sync_in_progress");
                boolean msp = false;
                if (mspStr.equals("1")) {
                    msp = true;
                }
                rootNode.setAttribute("MasterSyncInProgress", Boolean.toString(msp));
            }

            if (pp.containsKey("master_sync_left_bytes")) {
                rootNode.setAttribute("MasterSyncLeftBytes", (String) pp.get("master_sync_left_bytes"));
            }

            if (pp.containsKey("master_sync_last_io_seconds_ago")) {
                rootNode.setAttribute("MasterSyncLastIOSecAgo", (String) pp.get("master_sync_last_io_seconds_ago"));
            }

            if (pp.containsKey("master_link_down_since_seconds")) {
                rootNode.setAttribute("MasterLinkDown", (String) pp.get("master_link_down_since_seconds"));
            }

            if (pp.containsKey("connected_slaves")) {
                rootNode.setAttribute("ConnectedSlaves", (String) pp.get("connected_slaves"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a "DBDetails" table whose first Row holds the column names, followed by one Row per
     * INFO key of the form db<N>. Rows follow Properties enumeration order, not database number.
     */
    private void populateDBDetails(Properties pp) {
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "DBDetails");
            rootNode.appendChild(tabularNode);

            Element row = doc.createElement("Row");
            addRowElement(row, "DBName");
            addRowElement(row, "TotalKeys");
            addRowElement(row, "ExpiredKeys");

            tabularNode.appendChild(row);

            long totalKeys = 0;
            long expiredKeys = 0;

            Enumeration en = pp.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                if (key.startsWith("db")) {
                    String dId = key.substring(2);
                    int dbId = -1;
                    try {
                        dbId = Integer.parseInt(dId);
                    } catch (NumberFormatException ne) {
                        EUMLog.log("DBId = " + dbId + " for key = " + key);
                    }

                    if (dbId != -1) {
                        EUMLog.log("dbname = " + key);
                        String val = (String) pp.get(key);
                        // For example "keys=42,expires=3,avg_ttl=0" splits into part1 "keys=42"
                        // and part2 "expires=3,avg_ttl=0", which is cut to "expires=3", giving 42
                        // total keys and 3 in the expiry column. A value without ',' makes
                        // substring throw; the exception is caught below and rows already appended
                        // stay in the table.
                        int ind = val.indexOf(",");
                        String part1 = val.substring(0, ind);
                        String part2 = val.substring(ind + 1);
                        if (part2.contains(",")) {
                            part2 = part2.substring(0, part2.indexOf(","));
                        }
                        String keys = part1.substring(part1.indexOf("=") + 1);
                        String expires = part2.substring(part2.indexOf("=") + 1);
                        totalKeys = Long.parseLong(keys);
                        expiredKeys = Long.parseLong(expires);

                        Element row1 = doc.createElement("Row");
                        addRowElement(row1, key);
                        addRowElement(row1, "" + totalKeys);
                        addRowElement(row1, "" + expiredKeys);

                        tabularNode.appendChild(row1);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a "SlaveDetails" table only when the Role attribute equals "master". getAttribute
     * returns an empty string for a missing attribute, so a replica, or a server whose INFO had no
     * role, gets no table.
     */
    private void populateSlaveDetails(Properties pp) {
        try {
            if (rootNode.getAttribute("Role") != null && rootNode.getAttribute("Role").equals("master")) {
                Element tabularNode = doc.createElement("TABULAR");
                tabularNode.setAttribute("tableName", "SlaveDetails");
                rootNode.appendChild(tabularNode);

                Element row = doc.createElement("Row");
                addRowElement(row, "SlaveName");
                addRowElement(row, "SlaveHost");
                addRowElement(row, "SlavePort");
                addRowElement(row, "SlaveStatus");

                tabularNode.appendChild(row);

                Enumeration en = pp.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    if (key.startsWith("slave")) {
                        String sId = key.substring(5);
                        int slaveId = -1;
                        try {
                            slaveId = Integer.parseInt(sId);
                        } catch (NumberFormatException ne) {
                            EUMLog.log("slaveId = " + slaveId + " for key = " + key);
                        }

                        if (slaveId != -1) {
                            EUMLog.log("SlaveName = " + key);
                            // Fields are taken by position rather than by name, so the first three
                            // comma-separated fields are expected to be ip, port and state in that
                            // order; for example "ip=replica1,port=6380,state=online" gives the
                            // row slave0, replica1, 6380, online. Fewer than three fields throws
                            // an array index exception, which is caught below, and earlier rows
                            // remain.
                            String[] val = ((String) pp.get(key)).split(",");

                            Element row1 = doc.createElement("Row");
                            addRowElement(row1, key);
                            addRowElement(row1, val[0].substring(val[0].indexOf("=") + 1));
                            addRowElement(row1, val[1].substring(val[1].indexOf("=") + 1));
                            addRowElement(row1, val[2].substring(val[2].indexOf("=") + 1));

                            tabularNode.appendChild(row1);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the text in a "Value" element appended to the given Row. As a DOM text node, any
     * markup characters in it are escaped when the document is serialized.
     */
    private void addRowElement(Element row, String text) {
        Element value = doc.createElement("Value");
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    private String getReponseInXml() {

        StringWriter sw = new StringWriter();
        try {
            // When the agent.probe system property is "true" (ignoring case), the document is
            // first passed to Util.formatTabularData and then serialized.
            String isProbe = System.getProperty("agent.probe");
            if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
                Util.formatTabularData(doc);
            }
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
            // Indented output makes the logged XML readable. If any step throws, the exception is
            // printed and whatever the writer holds so far is returned, possibly an empty string.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            EUMLog.log("RedisEUMDataCollector : responseInXML = " + sw.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    private HashMap<String, String> getReponseInMap() {
        // The XML is serialized on each call and stored under "xmlResponse", replacing the
        // previous run's value in the shared map.
        redisMap.put("xmlResponse", getReponseInXml());
        return redisMap;
    }
}
