/*
 * Collects health and performance metrics from a MongoDB server and reports them as attributes and
 * a table inside an XML document whose root element is DC. startDatacollection builds the document
 * and opens a client through getConnection, which also pings and times the server. getData then
 * runs serverStatus and hostInfo, converts their JSON into nested Hashtable and ArrayList values
 * with getObject, and passes each section to a populate method that writes attributes onto
 * rootNode. Counters are written as raw totals with a 0 rate placeholder; in probe mode the totals
 * are kept per monitor id in the static lastCollectedData map, so the next run can replace the
 * placeholders with per-second rates. The document, the clients and the auth flag are instance
 * fields shared by all methods, so createDocument has to run before anything writes to rootNode,
 * and each entry point that opens a client closes it in a finally block.
 */
package com.calvodex.eum.mongodb.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.port.datacollection.PortDataCollector;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.JSONUtil;
import com.calvodex.eum.util.Util;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bson.BsonTimestamp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Implements DiscoveryInterface. All per-call state lives in instance fields that
 * startDatacollection, discover and checkConnection overwrite, so two calls running at once on one
 * instance would share the same document, clients and auth flag.
 */
public class MongoEUMDataCollector implements DiscoveryInterface {
    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    /**
     * Replaced by createDocument at the start of startDatacollection and discover. Every populate
     * method and every error branch writes into rootNode, so rootNode is null until createDocument
     * has run once.
     */
    private Document doc;
    private Element rootNode;
    /**
     * Selects which client getOplogDetails and populateEachDBInfo open databases on. It must match
     * the client getConnection actually created: mongoClient when true, anonymousClient when false.
     */
    private boolean auth = true;
    /**
     * Log category passed as the first argument to EUMLog in startDatacollection.
     */
    private String module = "default";
    /**
     * Collection time in epoch milliseconds, taken from the ct property or the clock. It is stored
     * as prevCollectionTime for the next run and used as the end of the rate interval in
     * doDataConversion.
     */
    private long collectionTime;
    /**
     * Holds the message of the last MongoException caught in getConnection; the SSL and
     * Unauthorized substring checks there read it.
     */
    String error = null;
    /**
     * Static and therefore shared by every instance: maps a monitor id to the raw counter values
     * of its previous probe run. getData replaces a monitor's entry after each probe run, and
     * startDatacollection reads it before collecting so that doDataConversion can compute
     * differences.
     */
    public static HashMap<String, HashMap<String, Double>> lastCollectedData = new HashMap<>();
    /**
     * Result map of startDatacollection. The shown code only puts xmlResponse into it, and the
     * same map instance is returned on every call on this object.
     */
    private HashMap<String, String> mongoMap = new HashMap<>();
    /**
     * db and db1 are both set to the admin database of whichever client getConnection opened. db
     * serves ping, hostInfo, serverStatus, replSetGetStatus and the shard commands, while db1 only
     * serves listDatabases in populateDBStats.
     */
    private MongoDatabase db1 = null;
    /**
     * Client opened when authreq is not set; getConnection opens mongoClient instead when
     * credentials are supplied, and the finally blocks close whichever exists.
     */
    private MongoClient anonymousClient = null;
    private MongoDatabase db = null;
    /**
     * Formats the DB statistics sizes to at most two decimals using the default locale's symbols,
     * unlike twoDForm.
     */
    private DecimalFormat twoDecPer = new DecimalFormat("#.##");//No I18N
    private String monitorid;
    // Secret data that is used to access the MongoDB instance
    MongoCredential credential = null;
    MongoClient mongoClient = null;
    /**
     * Uses Locale.ROOT symbols, so the text always has a '.' separator and can be fed back to
     * Double.valueOf. The pattern keeps at most two decimals and drops trailing zeros, e.g.
     * 3.14159 becomes "3.14" and 2.0 becomes "2".
     */
    DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    @Override
    public HashMap startDatacollection(Hashtable props) {
        // Filled by updateLastCollectedValue during a probe run and then stored as this monitor's
        // new baseline in lastCollectedData.
        HashMap<String, Double> previous_value = new HashMap<>();
        HashMap<String, Double> oldData = new HashMap<String, Double>();
        try {
            // The default passed to Util.getProperty is the current field value as text, which is
            // "null" on a new instance.
            monitorid = Util.getProperty(props, "mid", "" + monitorid);//No I18N
            // ct is expected as epoch milliseconds in text form; when absent the current clock
            // time is used.
            collectionTime = Long.parseLong(Util.getProperty(props, "ct", "" + System.currentTimeMillis()));//No I18N
            // Must run before getConnection, because the connection error branches write their
            // attributes onto rootNode.
            createDocument();
            // getConnection returns "" when the server answered ping and hostInfo, and null after
            // it has already written the failure attributes; only the non-null case collects
            // metrics.
            String conn = getConnection(props);
            if (conn != null) {
                try {
                    // HashMap.get returns null for a monitor with no earlier probe run, and
                    // doDataConversion treats a null or empty baseline as nothing to compare
                    // against.
                    oldData = lastCollectedData.get(monitorid);
                } catch (NullPointerException ne) {
                    EUMLog.log(module, "Last collected data is null for MongoDB Monitor :" + monitorid);
                } catch (Exception e) {
                    EUMLog.log(module, "Exception while getting Last collected data for MongoDB MonitorID :" + monitorid);
                }
                // Writes every metric onto rootNode and, in probe mode, stores previous_value as
                // this monitor's baseline.
                getData(previous_value, oldData);//No I18N
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Reached by exceptions that escape getConnection or getData, for example a missing or
            // non-numeric port, since Integer.parseInt in getConnection runs outside its try
            // block. The exception message is HTML-encoded with IAMEncoder before it is stored.
            rootNode.setAttribute("script_availability", "0");//No I18N
            rootNode.setAttribute("script_responsetime", "-1");//No I18N
            rootNode.setAttribute("script_message", IAMEncoder.encodeHTML(exc.getMessage()));//No I18N
            rootNode.setAttribute("custom_dc_error_message", IAMEncoder.encodeHTML(exc.getMessage()));//No I18N
            rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
            rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_CONNECTION_REFUSED));//No I18N

        } finally {
            // Both fields are checked because which client exists depends on the authreq branch
            // taken in getConnection.
            if (anonymousClient != null) {
                anonymousClient.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }

        // Runs after the finally block, so it also sees the failure attributes written above when
        // deriving availability and responseTime.
        setProperties(props);
        return getReponseInMap();
    }

    /**
     * Builds a new empty DOM whose only child is the DC root element. Any failure is printed and
     * leaves doc and rootNode as they were, which is null on a new instance.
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
     * Opens a client on the admin database, then checks that the server answers by running ping
     * and hostInfo and timing them. Returns "" on success and null on any failure, after writing
     * script_availability "1", a message and an error_code onto rootNode.
     */
    private String getConnection(Hashtable props) {
        String hostName = (String) props.get("hostname");//No I18N
        // Parsed outside the try block, so a missing or non-numeric port throws
        // NumberFormatException out of this method instead of returning null.
        int port = Integer.parseInt((String) props.get("port"));//No I18N
        try {
            // Only the exact strings "Yes" and "true" select the credential branch; any other
            // value, including a missing one, connects without credentials.
            if (props.get("authreq") != null
                    && (props.get("authreq").equals("Yes") || props.get("authreq").equals("true"))) {//No I18N
                try {
                    auth = true;
                    String user = (String) props.get("username");//No I18N
                    String pass = (String) props.get("password");//No I18N
                    // The credential is built against the admin database and stored in the field
                    // that getMongoClientConnection reads, so it has to be set before that call.
                    credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());//No I18N
                    mongoClient = getMongoClientConnection(props, hostName, port, auth);
                    db = mongoClient.getDatabase("admin");//No I18N
                    db1 = mongoClient.getDatabase("admin");//No I18N
                } catch (Exception e) {
                    // Any exception while building the client with credentials lands here,
                    // including the IllegalStateException thrown for keystore problems.
                    // custom_dc_error_message is then replaced by the authentication text, while
                    // script_message keeps the keystore text set by getMongoClientConnection. A
                    // script_availability of "1" is what setProperties turns into availability
                    // "0".
                    rootNode.setAttribute("script_availability", "1");
                    rootNode.setAttribute("script_responsetime", "-1");
                    rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                    rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
                    rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_AUTHENTICATION_FAILURE));
                    return null;
                }
            } else {
                auth = false;
                try {
                    anonymousClient = getMongoClientConnection(props, hostName, port, auth);
                    db = anonymousClient.getDatabase("admin");//No I18N
                    db1 = anonymousClient.getDatabase("admin");//No I18N
                } catch (Exception e) {
                    // Unlike the credential branch, the raw exception message is stored in both
                    // message attributes; for a keystore failure it is the localized keystore text
                    // carried by the IllegalStateException.
                    e.printStackTrace();
                    rootNode.setAttribute("script_availability", "1");//No I18N
                    rootNode.setAttribute("script_responsetime", "-1");//No I18N
                    rootNode.setAttribute("custom_dc_error_message", e.getMessage());//No I18N
                    rootNode.setAttribute("script_message", e.getMessage());//No I18N
                    rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
                    rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_CONNECTION_REFUSED));
                    return null;
                }
            }
        } catch (Exception e) {
            // Only exceptions that escape the inner handlers reach this catch; it returns null
            // without writing any attribute of its own.
            e.printStackTrace();
            return null;
        }
        String errMsg = "";
        try {

            // respTime covers both round trips in milliseconds, e.g. a 3 ms ping and a 5 ms
            // hostInfo give 8.
            long currTime = System.currentTimeMillis();
            // The reply strings are not read; only whether both commands succeed, and how long
            // they take, matters here.
            String pingStr = db.runCommand(new org.bson.Document("ping", 1)).toString();
            String hostInfoStr = db.runCommand(new org.bson.Document("hostInfo", 1)).toString();
            long respTime = System.currentTimeMillis() - currTime;
            // script_availability "0" marks success; setProperties maps it to availability "1".
            rootNode.setAttribute("script_availability", "0");//No I18N
            rootNode.setAttribute("script_responsetime", "" + respTime);//No I18N
        } catch (MongoException me) {
            error = me.getMessage();

            // Timeouts whose message names an SSL exception get a dedicated SSL key and error
            // code. SSLHandshakeException is checked first, so the second key is used only when
            // the message names SSLException without a handshake failure.
            if (me instanceof MongoTimeoutException) {
                if (error.contains("SSLHandshakeException")) {
                    errMsg = "am.webclient.mongodb.host.ssl.text";
                } else if (error.contains("SSLException")) {
                    errMsg = "am.webclient.mongodb.host.ssl.text2";
                }
                // "".contains(errMsg) is true only for an empty errMsg, so this branch runs
                // exactly when one of the SSL keys was chosen above. The key itself is stored in
                // the message attributes, without the FormatUtil lookup used below.
                if (!"".contains(errMsg)) {
                    rootNode.setAttribute("script_availability", "1");//No I18N
                    rootNode.setAttribute("script_responsetime", "-1");//No I18N
                    rootNode.setAttribute("custom_dc_error_message", errMsg);//No I18N
                    rootNode.setAttribute("script_message", errMsg);//No I18N
                    rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
                    rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_SSL_CONNECTION_REFUSED));
                    return null;
                }
            }

            // Every other MongoException, including timeouts that name no SSL exception, gets the
            // generic key; only a MongoCommandException whose message contains error 13
            // (Unauthorized) gets the authentication key. Both are looked up with
            // FormatUtil.getString and share the MONGO_CONNECTION_REFUSED code.
            errMsg = "am.webclient.discovery.host.authentication.text2";
            if (me instanceof MongoCommandException && error.contains("Command failed with error 13 (Unauthorized)")) {
                errMsg = "am.webclient.discovery.host.authentication.text";
            }
            me.printStackTrace();
            rootNode.setAttribute("script_availability", "1");//No I18N
            rootNode.setAttribute("script_responsetime", "-1");//No I18N
            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString(errMsg));//No I18N
            rootNode.setAttribute("script_message", FormatUtil.getString(errMsg));//No I18N
            rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
            rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_CONNECTION_REFUSED));
            return null;
        }

        // Any non-null value means success; callers only compare the result against null.
        return "";//No I18N
    }

    /**
     * Builds client settings for a single host, adds the credential field when auth is true, and
     * adds a TLS context when sslenabled parses as true (case-insensitive; a missing value means
     * no TLS). Returns a new client that the caller must close. Used by getConnection and
     * checkConnection; a keystore failure writes attributes onto rootNode, so the document is
     * expected to exist by then.
     */
    public MongoClient getMongoClientConnection(Hashtable props, String hostName, int port, boolean auth) {
        // Set up client settings
        MongoClientSettings.Builder settingsBuilder = MongoClientSettings.builder()
                .applyToClusterSettings(builder -> builder.hosts(Arrays.asList(new ServerAddress(hostName, port))));

        // Enable authentication if required
        if (auth) {
            // Reads the credential field, not a parameter, so callers set credential first.
            settingsBuilder.credential(credential);
        }

        // Enable SSL/TLS if required
        if (Boolean.parseBoolean((String) props.get("sslenabled"))) {//No I18N
            try {
                // The keystore password is required once TLS is on; a missing one makes
                // toCharArray throw NullPointerException, which the generic catch below reports as
                // a keystore error. The store type comes from the am.fips.isEnabled system
                // property: BCFKS when it parses as true, JKS otherwise.
                String keyStorePassword = (String) props.get("keystorepassword");//No I18N
                // Load the key and truststore
                String keystoreType = Boolean.parseBoolean(System.getProperty("am.fips.isEnabled", "false")) ? "BCFKS" : "JKS";//No I18N
                KeyStore ks = KeyStore.getInstance(keystoreType);
                // The same file, Constants.APM_TRUSTSTORE_PATH, is loaded here as key material and
                // again below as trust anchors, with one password for both.
                try (FileInputStream ksIn = new FileInputStream(Constants.APM_TRUSTSTORE_PATH)) {
                    ks.load(ksIn, keyStorePassword.toCharArray());
                }

                // Initialize the KeyManagerFactory with the key store
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The store password is also used as the password of the private key entries, so
                // they must share it.
                kmf.init(ks, keyStorePassword.toCharArray());

                // Load the truststore
                KeyStore ts = KeyStore.getInstance(keystoreType);
                try (FileInputStream tsIn = new FileInputStream(Constants.APM_TRUSTSTORE_PATH)) {
                    ts.load(tsIn, keyStorePassword.toCharArray());
                }

                // Initialize the TrustManagerFactory with the trust store
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers accept server certificates that chain to entries in that same
                // store.
                tmf.init(ts);

                // Create an SSLContext that uses the KeyManagerFactory and TrustManagerFactory
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the provider use its default source of randomness.
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                // Apply SSL settings to the builder
                settingsBuilder.applyToSslSettings(builder -> builder.enabled(true).context(sslContext));
            } catch (NoSuchAlgorithmException ne) {
                // A missing algorithm is rethrown without writing any attribute; the caller's
                // catch reports it.
                ne.printStackTrace();
                EUMLog.log("MongoEUMDataCollector :: CheckAuthentication :: Error creating the ssl context due to this error: " + ne.getMessage());
                throw new IllegalStateException(ne);
            } catch (Exception e) {
                // Other failures, such as a missing file, a wrong password or a missing password,
                // write the keystore error attributes and then throw, so the caller's handler runs
                // next and may overwrite custom_dc_error_message.
                e.printStackTrace();
                String errMsg = FormatUtil.getString("am.webclient.mongodb.host.keystore.text");
                EUMLog.log("MongoEUMDataCollector :: CheckAuthentication :: Connection failed due to this Error: " + e.getMessage());
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("script_responsetime", "-1");
                rootNode.setAttribute("custom_dc_error_message", errMsg);
                rootNode.setAttribute("script_message", errMsg);
                rootNode.setAttribute("custom_dc_error_code", "error");//No I18N
                rootNode.setAttribute("error_code", String.valueOf(Constants.MONGO_CONNECTION_REFUSED));
                throw new IllegalStateException(errMsg, e);
            }
        }

        // Build the MongoClientSettings
        MongoClientSettings settings = settingsBuilder.build();

        // Create the MongoClient
        return MongoClients.create(settings);
    }

    /**
     * Discovers a MongoDB monitor: returns authentication "passed" or "failed" and, when
     * discoverchildren is set, the serverStatus JSON, with child hosts written back into props. It
     * also copies the listshards and getShardMap replies into the result when the server answers
     * them. props is changed in place: hosts and shardReplHash may be added, and listshards and
     * getShardMap removed.
     */
    public HashMap discover(Hashtable props) {
        try {
            HashMap returnProps = new HashMap();
            createDocument();
            String conn = getConnection(props);
            // Called right after getConnection, so the error attributes of a failed connection are
            // already on rootNode and get copied into the result.
            setProperties(props, returnProps);
            if (conn == null) {
                returnProps.put("authentication", "failed");//No I18N
                // The message is the one getConnection wrote; if getConnection failed without
                // writing attributes, getAttribute returns an empty string.
                returnProps.put("error", rootNode.getAttribute("custom_dc_error_message"));//No I18N
                return returnProps;
            }
            org.bson.Document ping = db.runCommand(new org.bson.Document("ping", 1));//No I18N
            // The local getObject turns the reply JSON into a Hashtable; the cast on ok relies on
            // the parser producing a BigDecimal for a decimal number such as 1.0.
            Hashtable pingHash = (Hashtable) getObject(ping.toJson());
            if (((BigDecimal) pingHash.get("ok")).doubleValue() == 0) {//No I18N
                returnProps.put("authentication", "failed");//No I18N
                returnProps.put("error", FormatUtil.getString("am.webclient.discovery.unabletoconnect.message", new String[]{(String) props.get("hostname"), (String) props.get("port")}));
                return returnProps;
            } else {
                returnProps.put("authentication", "passed");
            }
            String discoverCluster = (String) props.get("discoverchildren");//No I18N
            // Unlike authreq, discoverchildren accepts "Yes" and "true" in any letter case.
            if ("Yes".equalsIgnoreCase(discoverCluster) || "true".equalsIgnoreCase(discoverCluster)) {//No I18N
                org.bson.Document ss = db.runCommand(new org.bson.Document("serverStatus", 1));//No I18N
                returnProps.put("serverStatus", ss.toJson());//No I18N
                // Converted with JSONUtil.getObject and then read as nested Hashtable and
                // ArrayList values, the same shape the local getObject produces.
                Hashtable ssHash = (Hashtable) JSONUtil.getObject(ss.toJson());
                String process = (String) ssHash.get("process");//No I18N
                EUMLog.log("inside discover children");
                // For a mongod, the child hosts are the replica set members from repl.hosts minus
                // the node itself, e.g. hosts [a:27017, b:27017, c:27017] with me a:27017 leave
                // [b:27017, c:27017]. A mongod without repl.hosts adds no hosts.
                if (process.equals("mongod")) {//No I18N
                    Hashtable replHash = (Hashtable) ssHash.get("repl");//No I18N
                    if (replHash != null && replHash.get("hosts") != null) {//No I18N
                        ArrayList hosts = (ArrayList) replHash.get("hosts");//No I18N
                        if (replHash.get("me") != null) {
                            String me = (String) replHash.get("me");//No I18N
                            hosts.remove(me);
                        }
                        // props is the caller's table, so the caller sees hosts after discover
                        // returns.
                        props.put("hosts", hosts);//No I18N
                    }
                    // Any shard data passed in is dropped for a mongod, so props no longer carries
                    // it.
                    props.remove("listshards");//No I18N
                    props.remove("getShardMap");//No I18N
                } else if (process.equals("mongos")) {//No I18N
                    try {
                        // For a mongos, the shard list comes from props rather than from a new
                        // command: listshards is expected to be JSON text with a shards array, and
                        // removing it also takes it out of props. Any exception in this block is
                        // only logged and leaves hosts and shardReplHash unset.
                        String ls = (String) props.remove("listshards");//No I18N

                        Hashtable lsHash = (Hashtable) JSONUtil.getObject(ls);
                        EUMLog.log("lsHash = " + lsHash);

                        HashMap<String, ArrayList> shardHash = new HashMap<>();

                        ArrayList hosts = new ArrayList();
                        ArrayList shards = (ArrayList) lsHash.get("shards");//No I18N
                        Iterator itt = shards.iterator();
                        while (itt.hasNext()) {
                            Hashtable eachShard = (Hashtable) itt.next();
                            EUMLog.log("eachShard = " + eachShard);
                            String host = (String) eachShard.get("host");//No I18N
                            EUMLog.log("each host = " + host);
                            // A shard host of the form name/h1,h2 is split into its set name and
                            // members, e.g. shard01/a:1,b:2 adds a:1 and b:2 to hosts and maps
                            // shard01 to [a:1, b:2]. A host without a slash is added as is and
                            // gets no shardReplHash entry.
                            int ind = host.indexOf("/");
                            if (ind != -1) {
                                String shname = host.substring(0, ind);
                                String rs = host.substring(ind + 1);
                                String[] r1 = rs.split(",");
                                ArrayList replSet = new ArrayList();
                                int size = r1.length;

                                for (int i = 0; i < size; i++) {
                                    hosts.add(r1[i]);
                                    replSet.add(r1[i]);

                                }
                                shardHash.put(shname, replSet);
                            } else {
                                hosts.add(host);
                            }
                        }
                        // getShardMap, also taken out of props, supplies map.config, which is
                        // added as one more host after all shard members.
                        String gs = (String) props.remove("getShardMap");//No I18N
                        Hashtable gsHash = (Hashtable) JSONUtil.getObject(gs);
                        EUMLog.log("gsHash = " + gsHash);
                        Hashtable map = (Hashtable) gsHash.get("map");//No I18N
                        String config = (String) map.get("config");//No I18N
                        EUMLog.log("config = " + config);
                        hosts.add(config);
                        EUMLog.log("shardReplHash = " + shardHash);//No I18N
                        props.put("hosts", hosts);
                        props.put("shardReplHash", shardHash);

                    } catch (Exception e) {
                        e.printStackTrace();
                        EUMLog.log("MongoEUMDataCollector issue in Mongos Message : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));//No I18N
                    }
                }
            }
            // listshards and getShardMap run on every discovery whatever the process type; a
            // failure is only logged, so the result then just lacks that key.
            try {
                org.bson.Document ls = db.runCommand(new org.bson.Document("listshards", 1));//No I18N
                returnProps.put("listshards", ls.toJson());//No I18N
            } catch (Exception e) {
                e.printStackTrace();
                EUMLog.log("MongoEUMDataCollector issue in List Shards : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));//No I18N
            }
            try {
                org.bson.Document gs = db.runCommand(new org.bson.Document("getShardMap", 1));//No I18N
                returnProps.put("getShardMap", gs.toJson());//No I18N
            } catch (Exception e) {
                e.printStackTrace();
                EUMLog.log("MongoEUMDataCollector issue in List Shards : " + e.getMessage() + ", Host =" + props.get("hostname"), ", Port =" + props.get("port"));//No I18N
            }
            return returnProps;
        } finally {
            // Runs on every return path, including the early authentication failures.
            if (anonymousClient != null) {
                anonymousClient.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
    }

    /**
     * Delegates a port-level check to PortDataCollector.discover with the same config.
     */
    private HashMap checkAvailability(Hashtable config) {
        return new PortDataCollector().discover(config);
    }

    /**
     * Returns true only when a ping on the admin database answers with ok equal to 1; a
     * non-numeric port, any exception or any other ok value gives false. It does not create the
     * document, and it overwrites the auth, credential and mongoClient fields shared with the
     * other methods.
     */
    public boolean checkConnection(String hostname, String port, Properties props) {
        int portNumber = 0;
        MongoClient testClient = null;
        try {
            // A null port also throws NumberFormatException here and yields false.
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            // This local db1 shadows the field, so the field keeps whatever getConnection set.
            MongoDatabase db1 = null;
            // Only the exact value "Yes" selects the credential branch here; "true" connects
            // without credentials, unlike getConnection.
            if (props.get("authreq") != null && props.getProperty("authreq").equals("Yes")) {//No I18N
                String user = props.getProperty("username");//No I18N
                String pass = props.getProperty("password");//No I18N
                auth = true;
                credential = MongoCredential.createCredential(user, "admin", pass.toCharArray());//No I18N
                mongoClient = getMongoClientConnection(props, hostname, portNumber, auth);
                db1 = mongoClient.getDatabase("admin");//No I18N
            } else {
                auth = false;
                testClient = getMongoClientConnection(props, hostname, portNumber, auth);
                db1 = testClient.getDatabase("admin");//No I18N
            }
            org.bson.Document ping = db1.runCommand(new org.bson.Document("ping", 1));//No I18N
            Hashtable pingHash = (Hashtable) getObject(ping.toJson());
            // ok is read as a BigDecimal; 1.0 passes, and anything else returns false before the
            // finally block closes the client.
            if (((BigDecimal) pingHash.get("ok")).doubleValue() != 1) {//No I18N
                return false;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        } finally {
            // The anonymous client lives only in the local testClient, while the credential client
            // is the shared mongoClient field; both are closed here.
            if (testClient != null) {
                testClient.close();
            }
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
        return true;
    }

    /**
     * Converts JSON text by its first character: { gives a Hashtable, [ gives an ArrayList, and
     * anything else is returned unchanged as the string. There is no trimming, so text starting
     * with a space comes back as a string. A parse error returns null, so a caller's next lookup
     * on the result throws NullPointerException.
     */
    private Object getObject(String jstr) {
        try {
            if (jstr.startsWith("{")) {//No I18N
                return getObject(new JSONObject(jstr));
            } else if (jstr.startsWith("[")) {//No I18N
                return getObject(new JSONArray(jstr));
            } else {
                return jstr;
            }
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * Recursively copies a JSONObject into a Hashtable, turning nested objects into Hashtables and
     * arrays into ArrayLists. Scalars are stored as whatever number or value type the parser
     * produced, which is why the populate methods test several number types. Extended JSON
     * wrappers from toJson, such as the $timestamp object read in populateReplications, arrive as
     * nested Hashtables.
     */
    private Hashtable getObject(JSONObject jo) throws Exception {
        Hashtable ht = new Hashtable();
        Iterator it = jo.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = jo.get(key);
            if (value instanceof JSONObject) {
                ht.put(key, getObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                ht.put(key, getObject((JSONArray) value));
            } else {
                ht.put(key, value);
            }
        }
        return ht;
    }

    /**
     * Same conversion for arrays; element order is kept, so the shard listing in getData follows
     * the server's order.
     */
    private ArrayList getObject(JSONArray ja) throws Exception {
        ArrayList al = new ArrayList();
        for (int i = 0; i < ja.length(); i++) {
            Object value = ja.get(i);
            if (value instanceof JSONObject) {
                al.add(getObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                al.add(getObject((JSONArray) value));
            } else {
                al.add(value);
            }
        }
        return al;
    }

    /**
     * Runs serverStatus and hostInfo, writes identity attributes, then hands each serverStatus
     * section to its populate method and adds oplog, index, database and shard details. The
     * populate methods must run before the probe block at the end, because
     * updateLastCollectedValue and doDataConversion read the raw counters back from rootNode. A
     * failure of either command only leaves its table empty, and most populate methods then return
     * early on a null section.
     */
    private void getData(HashMap<String, Double> previous_value, HashMap<String, Double> oldData) {
        // An empty table rather than null, so the lookups below return null instead of throwing
        // when serverStatus fails.
        Hashtable ssHash = new Hashtable();
        try {
            org.bson.Document ss = db.runCommand(new org.bson.Document("serverStatus", 1));//No I18N
            ssHash = (Hashtable) getObject(ss.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Hashtable hostInfoHash = new Hashtable();
        try {
            org.bson.Document hostInfo = db.runCommand(new org.bson.Document("hostInfo", 1));//No I18N
            hostInfoHash = (Hashtable) getObject(hostInfo.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String host = "";
        // Defaults to 4.0 when serverStatus gives no version. major and minor are taken from the
        // first and third characters, e.g. 4.4.18 gives '4' and '4' and version becomes 4.4; the
        // string needs at least three characters or charAt throws out of getData.
        String version = "4.0";//No I18N
        String process = "";//No I18N
        if (ssHash.get("host") != null) {//No I18N
            host = (String) ssHash.get("host");//No I18N
        }
        if (ssHash.get("version") != null) {//No I18N
            version = (String) ssHash.get("version");//No I18N
        }
        char major = version.charAt(0);
        char minor = version.charAt(2);

        version = version.substring(0, 3);


        if (ssHash.get("process") != null) {//No I18N
            process = (String) ssHash.get("process");//No I18N
        }
        // Any process name containing mongod is reduced to exactly mongod, which the checks below
        // compare against.
        if (process != null && process.contains("mongod")) {//No I18N
            process = "mongod";//No I18N
        }
        Double uptime = -1.0;
        try {
            // localTime arrives as the extended JSON date object converted to a Hashtable, so the
            // attribute holds that table's toString. If localTime is missing, toString throws, the
            // catch prints it, and uptime is not written either, while hostname and version
            // already are.
            Hashtable localTime = (Hashtable) ssHash.get("localTime");//No I18N
            if (ssHash.get("uptime") != null) {//No I18N
                // uptime is read as BigDecimal and rounded to two decimals through twoDForm; it
                // stays -1.0 when absent and is later the divisor for page faults per second.
                uptime = ((BigDecimal) ssHash.get("uptime")).doubleValue();
                uptime = Double.valueOf(twoDForm.format(uptime));
            }

            rootNode.setAttribute("hostname", host);//No I18N
            rootNode.setAttribute("version", version);//No I18N
            if (ssHash.get("process") != null) {//No I18N
                rootNode.setAttribute("process", process);//No I18N
            }
            if (ssHash.get("pid") != null) {//No I18N
                rootNode.setAttribute("pid", ssHash.get("pid").toString());//No I18N
            }
            rootNode.setAttribute("localTime", localTime.toString());//No I18N
            rootNode.setAttribute("uptime", "" + uptime);//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each serverStatus section below is taken as a nested Hashtable, or left null when the
        // server does not report it. Every populate method except populateCursors and
        // populateReplications returns at once on null, and populateReplications instead records
        // zero replicas.
        Hashtable cacheHash = null;
        if (ssHash.get("wiredTiger") != null) {
            cacheHash = (Hashtable) ssHash.get("wiredTiger");
        }
        Hashtable operationHash = null;
        if (ssHash.get("metrics") != null) {
            operationHash = (Hashtable) ssHash.get("metrics");
        }
        Hashtable locksHash = null;
        if (ssHash.get("locks") != null) {
            locksHash = (Hashtable) ssHash.get("locks");
        }
        Hashtable opLatencyHash = null;
        if (ssHash.get("opLatencies") != null) {
            opLatencyHash = (Hashtable) ssHash.get("opLatencies");
        }
        Hashtable globalLockHash = null;//No I18N
        if (ssHash.get("globalLock") != null) {//No I18N
            globalLockHash = (Hashtable) ssHash.get("globalLock");//No I18N
        }
        Hashtable memHash = null;//No I18N
        if (ssHash.get("mem") != null) {//No I18N
            memHash = (Hashtable) ssHash.get("mem");//No I18N
        }
        Hashtable extraHash = null;//No I18N
        if (ssHash.get("extra_info") != null) {//No I18N
            extraHash = (Hashtable) ssHash.get("extra_info");//No I18N
        }
        Hashtable connHash = null;//No I18N
        if (ssHash.get("connections") != null) {//No I18N
            connHash = (Hashtable) ssHash.get("connections");//No I18N
        }
        Hashtable bgFlushHash = null;//No I18N
        if (ssHash.get("backgroundFlushing") != null) {//No I18N
            bgFlushHash = (Hashtable) ssHash.get("backgroundFlushing");//No I18N
        }
        Hashtable networkHash = null;//No I18N
        if (ssHash.get("network") != null) {//No I18N
            networkHash = (Hashtable) ssHash.get("network");//No I18N
        }
        Hashtable opsHash = null;//No I18N
        if (ssHash.get("opcounters") != null) {//OPS// No I18N
            opsHash = (Hashtable) ssHash.get("opcounters");
        }
        Hashtable assertsHash = null;//No I18N
        if (ssHash.get("asserts") != null) {//No I18N
            assertsHash = (Hashtable) ssHash.get("asserts");//No I18N
        }
        Hashtable durHash = null;//No I18N
        if (ssHash.get("dur") != null) {//No I18N
            durHash = (Hashtable) ssHash.get("dur");//No I18N
        }
        Hashtable replHash = null;//REPL//No I18N
        if (ssHash.get("repl") != null) {//No I18N
            replHash = (Hashtable) ssHash.get("repl");//No I18N
        }
        Hashtable replOpsHash = null;///Replication OPCounters// No I18N
        if (ssHash.get("opcountersRepl") != null) {//No I18N
            replOpsHash = (Hashtable) ssHash.get("opcountersRepl");
        }
        Hashtable opshardHash = null;////OPShards//No I18N
        if (ssHash.get("ops") != null) {
            opshardHash = (Hashtable) ssHash.get("ops");
        }

        Hashtable indexHash = null;//INDEXCOUNTERS//No I18N
        if (ssHash.get("indexCounters") != null) {//No I18N
            indexHash = (Hashtable) ssHash.get("indexCounters");//No I18N
        }

        // hostInfo.system is only used as the fallback source of total memory in
        // populateMemoryUsage.
        Hashtable systemHash = null;
        if (hostInfoHash.get("system") != null) {
            systemHash = (Hashtable) hostInfoHash.get("system");
        }
        populateCache(cacheHash);
        int majorVersion = -1;
        try {
            // Character.getNumericValue maps '7' to 7 and '8' to 8, and a character such as '.' to
            // -1, which takes the pre-8 branch in populateOperations.
            majorVersion = Character.getNumericValue(major);
        } catch (Exception e) {
            EUMLog.log("Error while parsing major version from MongoDB version string: " + version + ", Error: " + e.getMessage());
        }
        // Each populate method catches its own exceptions, so one malformed section does not stop
        // the rest; populatePageFaults depends on the uptime computed above.
        populateOperations(operationHash, majorVersion);
        populateLocks(locksHash);
        populateOpLatency(opLatencyHash);
        populateGlobalLock(globalLockHash);
        populateMemoryUsage(memHash, extraHash, systemHash);
        populateConnections(connHash);
        populateBackgroundFlush(bgFlushHash);
        populateCursors(ssHash);
        populateNetwork(networkHash);
        populateOpCounters(opsHash);
        populateAsserts(assertsHash);
        populateDurability(durHash);
        populateReplications(replHash);
        populateReplOpCounters(replOpsHash);
        populateShardOpCounters(opshardHash);
        populatePageFaults(extraHash, uptime);
        // Oplog details are read only for a mongod, since the normalized process name is checked;
        // a mongos skips them.
        if (process.contains("mongod")) {
            getOplogDetails();
        }
        // Index counters need version 2.6 or later by character comparison: 2.4 is skipped, while
        // 2.6 and any major above 2 are included.
        if ((major > '2') || (major == '2' && minor >= '6')) {//INDEXCOUNTERS
            populateIndexCounters(indexHash);
        }
        // Appends the DBStatistics table after the attributes; it uses db1 and the client chosen
        // by auth.
        populateDBStats();
        // For a mongos, listshards is run and each shard's host string is wrapped in braces and
        // joined with commas, e.g. shards rs0/a:1 and rs1/b:2 give [{rs0/a:1},{rs1/b:2}] and
        // listShardCount 2, and no shards give [] and 0. Any failure is printed and leaves these
        // attributes unset.
        if (process.equals("mongos")) {//No I18N
            try {
                org.bson.Document ls = db.runCommand(new org.bson.Document("listshards", 1));//No I18N
                Hashtable lsHash = (Hashtable) getObject(ls.toJson());
                StringBuffer hosts = new StringBuffer();//[]{{},{}} Form
                hosts.append("[");//No I18N
                ArrayList shards = (ArrayList) lsHash.get("shards");//No I18N
                Iterator itt = shards.iterator();
                int count = 0;
                while (itt.hasNext()) {
                    Hashtable eachShard = (Hashtable) itt.next();
                    String h = (String) eachShard.get("host");//No I18N
                    hosts.append("{").append(h).append("}").append(",");//No I18N
                    count++;
                }
                // Drops the comma after the last shard; with no shards the buffer is just [ and
                // nothing is removed.
                if (hosts.toString().endsWith(",")) {//No I18N
                    hosts.deleteCharAt(hosts.length() - 1);
                }
                hosts.append("]");//No I18N
                rootNode.setAttribute("sharding.listShards", hosts.toString());//No I18N
                rootNode.setAttribute("listShardCount", Integer.toString(count));//No I18N
                org.bson.Document gs = db.runCommand(new org.bson.Document("getShardMap", 1));//No I18N
                Hashtable gsHash = (Hashtable) getObject(gs.toJson());
                Hashtable map = (Hashtable) gsHash.get("map");//No I18N
                // config is the map.config entry of getShardMap, written as the config server.
                String config = (String) map.get("config");//No I18N
                rootNode.setAttribute("sharding.configServer", config);//No I18N

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Every process other than mongos reports zero shards.
            rootNode.setAttribute("listShardCount", "0");//No I18N
        }
        // Probe mode only, and the order matters: the current raw counters are first copied from
        // rootNode into previous_value, then doDataConversion compares them with the previous
        // run's oldData and overwrites the 0 rate placeholders, and only then does previous_value
        // become the stored baseline. On a monitor's first run oldData is null and the
        // placeholders stay 0.
        if (ObjectHolder.isProbe()) {
            updateLastCollectedValue(previous_value);
            doDataConversion(oldData);
            lastCollectedData.put(monitorid, previous_value);
        }
    }

    /**
     * Returns a value as a double by parsing its text form, e.g. Integer 42 gives 42.0; a missing
     * key or unparsable text gives -1.0. A null table makes table.get throw NullPointerException,
     * which the calling populate method's catch absorbs.
     */
    private double process(Hashtable table, String key) {
        if (table.get(key) != null) {
            try {
                return Double.parseDouble("" + table.get(key));
            } catch (Exception e) {
                e.printStackTrace();
                return -1.0;
            }
        }
        return -1.0;
    }

    /**
     * Reads the wiredTiger.cache section; byte counts are reported in MiB and page counts
     * unchanged.
     */
    private void populateCache(Hashtable cacheHash) {
        try {
            if (cacheHash == null) {
                return;
            }
            cacheHash = (Hashtable) (cacheHash.get("cache") != null ? cacheHash.get("cache") : null);
            if (cacheHash != null) {
                // The cast to int applies before the integer division, so bytes are truncated to
                // whole MiB, e.g. 536870912 gives 512, and a missing key's -1.0 gives 0. A byte
                // count above Integer.MAX_VALUE is clamped by the cast to 2147483647 and gives
                // 2047.
                rootNode.setAttribute("CacheMaxBytesConfigured", "" + (int) process(cacheHash, "maximum bytes configured") / 1048576);
                rootNode.setAttribute("CacheCurrentBytes", "" + (int) process(cacheHash, "bytes currently in the cache") / 1048576);
                rootNode.setAttribute("CacheDirtyBytes", "" + (int) process(cacheHash, "tracked dirty bytes in the cache") / 1048576);
                rootNode.setAttribute("CacheDirtyPages", String.valueOf((int) process(cacheHash, "tracked dirty pages in the cache")));
                rootNode.setAttribute("CachePagesRead", String.valueOf((int) process(cacheHash, "pages read into cache")));
                rootNode.setAttribute("CachePagesWritten", String.valueOf((int) process(cacheHash, "pages written from cache")));
                rootNode.setAttribute("CacheUnModifiedPagesEvicted", String.valueOf((int) process(cacheHash, "unmodified pages evicted")));
                rootNode.setAttribute("CacheThreadsPage", String.valueOf((int) process(cacheHash, "pages evicted by application threads")));
                rootNode.setAttribute("CacheBytesRead", "" + (int) process(cacheHash, "bytes read into cache") / 1048576);
                rootNode.setAttribute("CacheBytesWritten", "" + (int) process(cacheHash, "bytes written from cache") / 1048576);
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Reads metrics.repl.buffer and metrics.operation. Before major version 8 the buffer has a
     * single count; from 8 on it has write and apply sub-sections with a count each, written as
     * separate attributes.
     */
    private void populateOperations(Hashtable operationHash, int majorVersion) {
        try {
            if (operationHash == null) {
                return;
            }
            Hashtable replHash = (Hashtable) (operationHash.get("repl") != null ? operationHash.get("repl") : null);
            operationHash = (Hashtable) (operationHash.get("operation") != null ? operationHash.get("operation") : null);
            if (replHash != null) {
                Hashtable bufferHash = (Hashtable) (replHash.get("buffer") != null ? replHash.get("buffer") : null);
                if (bufferHash != null) {
                    if (majorVersion < 8) {
                        rootNode.setAttribute("ReplicationBufferCount", String.valueOf((long) process(bufferHash, "count")));
                    } else {
                        // A missing write or apply section passes null to process, which throws
                        // and skips the remaining replication buffer and operation attributes.
                        Hashtable writeHash = (Hashtable) (bufferHash.get("write") != null ? bufferHash.get("write") : null);
                        rootNode.setAttribute("ReplicationBufferWriteCount", String.valueOf((long) process(writeHash, "count")));
                        Hashtable applyHash = (Hashtable) (bufferHash.get("apply") != null ? bufferHash.get("apply") : null);
                        rootNode.setAttribute("ReplicationBufferApplyCount", String.valueOf((long) process(applyHash, "count")));
                    }
                }
            }
            if (operationHash != null) {
                // scanAndOrder is written as OperationScan and writeConflicts as OperationOrder.
                rootNode.setAttribute("OperationScan", String.valueOf((long) process(operationHash, "scanAndOrder")));
                rootNode.setAttribute("OperationOrder", String.valueOf((long) process(operationHash, "writeConflicts")));
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Reads acquireCount under locks.Global and locks.Database; each pair of r and w counts is
     * written only when its section exists, with values truncated to long.
     */
    private void populateLocks(Hashtable locksHash) {
        try {
            if (locksHash == null) {
                return;
            }
            Hashtable globalLock = (Hashtable) (locksHash.get("Global") != null ? locksHash.get("Global") : null);
            globalLock = (Hashtable) (globalLock != null ? (globalLock.get("acquireCount") != null ? globalLock.get("acquireCount") : null) : null);
            Hashtable databaseLock = (Hashtable) (locksHash.get("Database") != null ? locksHash.get("Database") : null);
            databaseLock = (Hashtable) (databaseLock != null ? (databaseLock.get("acquireCount") != null ? databaseLock.get("acquireCount") : null) : null);
            if (globalLock != null) {
                rootNode.setAttribute("GlobalReadLock", String.valueOf((long) process(globalLock, "r")));
                rootNode.setAttribute("GlobalWriteLock", String.valueOf((long) process(globalLock, "w")));
            }
            if (databaseLock != null) {
                rootNode.setAttribute("DatabaseReadLock", String.valueOf((long) process(databaseLock, "r")));
                rootNode.setAttribute("DatabaseWriteLock", String.valueOf((long) process(databaseLock, "w")));
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Reads the cumulative latency of opLatencies.reads and opLatencies.writes. Each is divided by
     * 3600000 in long arithmetic and then by 1000, e.g. 7200000000 gives 2000 and then 2; a
     * missing latency key gives -1 and then 0.
     */
    private void populateOpLatency(Hashtable opLatencyHash) {
        try {
            if (opLatencyHash == null) {
                return;
            }
            Hashtable opLatencyRead = (Hashtable) (opLatencyHash.get("reads") != null ? opLatencyHash.get("reads") : null);
            Hashtable opLatencyWrite = (Hashtable) (opLatencyHash.get("writes") != null ? opLatencyHash.get("writes") : null);
            long opRead = (long) process(opLatencyRead, "latency") / 3600000;
            long opWrite = (long) process(opLatencyWrite, "latency") / 3600000;
            rootNode.setAttribute("OutputLatencyRead", "" + opRead / 1000);
            rootNode.setAttribute("OutputLatencyWrite", "" + opWrite / 1000);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Reads the oplog of the local database: collStats on oplog.rs for the configured maximum
     * size, and two one-document finds sorted by $natural ascending and descending for the oldest
     * and newest entries. From these it writes the first and last event times, the size in MiB and
     * the time span in seconds. If a command fails or a batch is empty, the catch logs it and none
     * of these attributes is written.
     */
    private void getOplogDetails() {
        try {
            MongoDatabase localDb;
            if (auth) {
                localDb = mongoClient.getDatabase("local");//No I18N

            } else {
                localDb = anonymousClient.getDatabase("local");//No I18N
            }
            org.bson.Document document = localDb.runCommand(new org.bson.Document("collStats", "oplog.rs").append("scale", 1));//No I18N
            org.bson.Document first = localDb.runCommand(new org.bson.Document("find", "oplog.rs").append("sort", new org.bson.Document("$natural", 1)).append("limit", 1));//No I18N
            org.bson.Document last = localDb.runCommand(new org.bson.Document("find", "oplog.rs").append("sort", new org.bson.Document("$natural", -1)).append("limit", 1));//No I18N
            double logSizeMB = 0;
            // maxSize can come back as Double, Long or Integer, and each is converted to double
            // before the byte count becomes MiB, e.g. 1073741824 gives 1024.0.
            logSizeMB = document.get("maxSize") instanceof Double ? (double) document.get("maxSize") : (document.get("maxSize") instanceof Long ? (double) (long) document.get("maxSize") : (int) document.get("maxSize"));//No I18N
            logSizeMB /= (1024 * 1024);
            // A find reply holds its documents in cursor.firstBatch; get(0) throws on an empty
            // batch.
            org.bson.Document firstOplogEntry = first.get("cursor", org.bson.Document.class).getList("firstBatch", org.bson.Document.class).get(0);//No I18N
            BsonTimestamp fts = firstOplogEntry.get("ts", BsonTimestamp.class);//No I18N
            org.bson.Document lastOplogEntry = last.get("cursor", org.bson.Document.class).getList("firstBatch", org.bson.Document.class).get(0);//No I18N
            BsonTimestamp lts = lastOplogEntry.get("ts", BsonTimestamp.class);//No I18N
            // BsonTimestamp.getTime is seconds since the epoch, so timeDiff is the oplog window in
            // seconds, e.g. 1000 and 4600 give 3600.0, written with a trailing space.
            int tfirstseconds = fts.getTime();
            int tlastseconds = lts.getTime();
            double timeDiff = (tlastseconds - tfirstseconds);
            // Times are formatted in the JVM default zone and locale and then suffixed with GMT
            // and the current zone offset from the Z pattern, such as +0530.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss");
            // Multiplying by 1000L promotes to long, so the seconds-to-milliseconds step cannot
            // overflow int.
            Date result = new Date(tfirstseconds * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("Z");//No I18N
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
            String gmtOffset = sdf.format(new Date(System.currentTimeMillis()));
            rootNode.setAttribute("oplog_first_event_time", simpleDateFormat.format(result) + " GMT" + gmtOffset);//No I18N
            result = new Date(tlastseconds * 1000L);
            rootNode.setAttribute("oplog_last_event_time", simpleDateFormat.format(result) + " GMT" + gmtOffset);//No I18N
            rootNode.setAttribute("configured_oplog_size", String.format("%.2f", logSizeMB));//No I18N
            rootNode.setAttribute("log_length_start_to_end", timeDiff + " ");//No I18N

        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("Error occured while fetching oplog details" + e.getMessage());
        }
    }

    /**
     * Copies every raw counter attribute and the collection time into previous_value. The keys
     * here must match the ones doDataConversion reads from oldData, so a counter added there needs
     * a line here too.
     */
    private void updateLastCollectedValue(HashMap<String, Double> previous_value) {
        try {
            previous_value.put("prevCollectionTime", (double) collectionTime);//No I18N
            previous_value.put("flushesRaw", Util.fetchDoubleValueFromRootNode(rootNode, "flushesRaw"));//No I18N
            previous_value.put("bytesInRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesInRaw"));//No I18N
            previous_value.put("bytesOutRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesOutRaw"));//No I18N
            previous_value.put("numRequestsRaw", Util.fetchDoubleValueFromRootNode(rootNode, "numRequestsRaw"));//No I18N
            previous_value.put("bytesRaw", Util.fetchDoubleValueFromRootNode(rootNode, "bytesRaw"));//No I18N
            //ops
            previous_value.put("insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "insertRaw"));//No I18N
            previous_value.put("queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "queryRaw"));//No I18N
            previous_value.put("updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "updateRaw"));//No I18N
            previous_value.put("deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "deleteRaw"));//No I18N
            previous_value.put("commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "commandRaw"));//No I18N
            //asserts
            previous_value.put("regularRaw", Util.fetchDoubleValueFromRootNode(rootNode, "regularRaw"));//No I18N
            previous_value.put("warningRaw", Util.fetchDoubleValueFromRootNode(rootNode, "warningRaw"));//No I18N
            previous_value.put("messageRaw", Util.fetchDoubleValueFromRootNode(rootNode, "messageRaw"));//No I18N
            previous_value.put("userRaw", Util.fetchDoubleValueFromRootNode(rootNode, "userRaw"));//No I18N
            previous_value.put("rolloverRaw", Util.fetchDoubleValueFromRootNode(rootNode, "rolloverRaw"));//No I18N
            //repl
            previous_value.put("repl.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.insertRaw"));//No I18N
            previous_value.put("repl.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.queryRaw"));//No I18N
            previous_value.put("repl.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.updateRaw"));//No I18N
            previous_value.put("repl.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.deleteRaw"));//No I18N
            previous_value.put("repl.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "repl.commandRaw"));//No I18N
            //shards
            previous_value.put("shard.notSharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.insertRaw"));//No I18N
            previous_value.put("shard.notSharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.queryRaw"));//No I18N
            previous_value.put("shard.notSharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.updateRaw"));//No I18N
            previous_value.put("shard.notSharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.deleteRaw"));//No I18N
            previous_value.put("shard.notSharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.commandRaw"));//No I18N
            previous_value.put("shard.sharded.insertRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.insertRaw"));//No I18N
            previous_value.put("shard.sharded.queryRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.queryRaw"));//No I18N
            previous_value.put("shard.sharded.updateRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.updateRaw"));//No I18N
            previous_value.put("shard.sharded.deleteRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.deleteRaw"));//No I18N
            previous_value.put("shard.sharded.commandRaw", Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.commandRaw"));//No I18N
            //indexCounters
            previous_value.put("indexCounters.accesses", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.accesses"));//No I18N
            previous_value.put("indexCounters.hits", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.hits"));//No I18N
            previous_value.put("indexCounters.misses", Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.misses"));//No I18N
            //pageFaults
            previous_value.put("page_faults", Util.fetchDoubleValueFromRootNode(rootNode, "page_faults"));//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each raw counter into a rate using the previous run's oldData: the difference from
     * Util.getDiffDoubleValue is divided by the interval in seconds, and a negative difference is
     * written as -1. E.g. insertRaw 1000 at ct 1000000 and 1600 at ct 1060000 give 600 / 60 =
     * 10.0. Index counters and page faults get the plain difference instead of a rate.
     */
    private void doDataConversion(HashMap<String, Double> oldData) {
        try {
            // Skipped when there is no baseline; a stored prevCollectionTime of 0 is skipped too.
            if (oldData != null && !oldData.isEmpty()) {
                // Unboxing a missing prevCollectionTime throws NullPointerException, which the
                // catch below absorbs without writing any rate.
                double prevCt = oldData.get("prevCollectionTime");//No I18N
                if (prevCt != 0) {
                    // Whole seconds through long division, e.g. 59999 ms gives 59. An interval
                    // under one second gives 0, and double division by 0 yields Infinity or NaN
                    // rather than an exception.
                    long timeintervalSec = (collectionTime - (long) prevCt) / 1000;
                    // Every block below reads the current raw value back from rootNode, takes the
                    // difference from the baseline, and overwrites the 0 placeholder that its
                    // populate method wrote.
                    double flushesRaw = Util.fetchDoubleValueFromRootNode(rootNode, "flushesRaw");//No I18N
                    double flushesDiff = Util.getDiffDoubleValue(flushesRaw, oldData.get("flushesRaw"));//No I18N
                    double numWritesPerSec = (flushesDiff < 0) ? -1 : flushesDiff / timeintervalSec;
                    rootNode.setAttribute("NumWritesToDisk", "" + numWritesPerSec);//No I18N
                    double bytesInRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesInRaw");//No I18N
                    double bytesInDiff = Util.getDiffDoubleValue(bytesInRaw, oldData.get("bytesInRaw"));//No I18N
                    double bytesInPerSec = (bytesInDiff < 0) ? -1 : bytesInDiff / timeintervalSec;
                    rootNode.setAttribute("bytesIn", "" + bytesInPerSec);//No I18N
                    double bytesOutRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesOutRaw");//No I18N
                    double bytesOutDiff = Util.getDiffDoubleValue(bytesOutRaw, oldData.get("bytesOutRaw"));//No I18N
                    double bytesOutPerSec = (bytesOutDiff < 0) ? -1 : bytesOutDiff / timeintervalSec;
                    rootNode.setAttribute("bytesOut", "" + bytesOutPerSec);//No I18N
                    double numRequestsRaw = Util.fetchDoubleValueFromRootNode(rootNode, "numRequestsRaw");//No I18N
                    double numRequestsDiff = Util.getDiffDoubleValue(numRequestsRaw, oldData.get("numRequestsRaw"));//No I18N
                    double reqPerSec = (numRequestsDiff < 0) ? -1 : numRequestsDiff / timeintervalSec;
                    rootNode.setAttribute("numRequests", "" + reqPerSec);//No I18N
                    double bytesRaw = Util.fetchDoubleValueFromRootNode(rootNode, "bytesRaw");//No I18N
                    double bytesRawDiff = Util.getDiffDoubleValue(bytesRaw, oldData.get("bytesRaw"));//No I18N
                    double bytesPerSec = (bytesRawDiff < 0) ? -1 : bytesRawDiff / timeintervalSec;
                    rootNode.setAttribute("bytes", "" + bytesPerSec);//No I18N
                    //ops
                    double insertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "insertRaw");//No I18N
                    double insertDiff = Util.getDiffDoubleValue(insertRaw, oldData.get("insertRaw"));//No I18N
                    double insertPerSec = (insertDiff < 0) ? -1 : insertDiff / timeintervalSec;
                    rootNode.setAttribute("insert", "" + insertPerSec);//No I18N
                    //queryOP
                    double queryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "queryRaw");//No I18N
                    double queryDiff = Util.getDiffDoubleValue(queryRaw, oldData.get("queryRaw"));//No I18N
                    double queryPerSec = (queryDiff < 0) ? -1 : queryDiff / timeintervalSec;
                    rootNode.setAttribute("query", "" + queryPerSec);//No I18N
                    //update
                    double updateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "updateRaw");//No I18N
                    double updateDiff = Util.getDiffDoubleValue(updateRaw, oldData.get("updateRaw"));//No I18N
                    double updatePerSec = (updateDiff < 0) ? -1 : updateDiff / timeintervalSec;
                    rootNode.setAttribute("update", "" + updatePerSec);//No I18N
                    //delete
                    double deleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "deleteRaw");//No I18N
                    double deleteDiff = Util.getDiffDoubleValue(deleteRaw, oldData.get("deleteRaw"));//No I18N
                    double deletePerSec = (deleteDiff < 0) ? -1 : deleteDiff / timeintervalSec;
                    rootNode.setAttribute("delete", "" + deletePerSec);//No I18N
                    //command
                    double commandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "commandRaw");//No I18N
                    double commandDiff = Util.getDiffDoubleValue(commandRaw, oldData.get("commandRaw"));//No I18N
                    double commandPerSec = (commandDiff < 0) ? -1 : commandDiff / timeintervalSec;
                    rootNode.setAttribute("command", "" + commandPerSec);//No I18N
                    //asserts
                    //regularRaw
                    double regularRaw = Util.fetchDoubleValueFromRootNode(rootNode, "regularRaw");//No I18N
                    double regularDiff = Util.getDiffDoubleValue(regularRaw, oldData.get("regularRaw"));//No I18N
                    double regularPerSec = (regularDiff < 0) ? -1 : regularDiff / timeintervalSec;
                    rootNode.setAttribute("regular", "" + regularPerSec);//No I18N
                    //warningRaw
                    double warningRaw = Util.fetchDoubleValueFromRootNode(rootNode, "warningRaw");//No I18N
                    double warningDiff = Util.getDiffDoubleValue(warningRaw, oldData.get("warningRaw"));//No I18N
                    double warningPerSec = (warningDiff < 0) ? -1 : warningDiff / timeintervalSec;
                    rootNode.setAttribute("warning", "" + warningPerSec);//No I18N
                    //messageRaw
                    double messageRaw = Util.fetchDoubleValueFromRootNode(rootNode, "messageRaw");//No I18N
                    double messageDiff = Util.getDiffDoubleValue(messageRaw, oldData.get("messageRaw"));//No I18N
                    double messagePerSec = (messageDiff < 0) ? -1 : messageDiff / timeintervalSec;
                    rootNode.setAttribute("message", "" + messagePerSec);//No I18N
                    //userRaw
                    double userRaw = Util.fetchDoubleValueFromRootNode(rootNode, "userRaw");//No I18N
                    double userDiff = Util.getDiffDoubleValue(userRaw, oldData.get("userRaw"));//No I18N
                    double userPerSec = (userDiff < 0) ? -1 : userDiff / timeintervalSec;
                    rootNode.setAttribute("user", "" + userPerSec);//No I18N
                    //rolloverRaw
                    double rolloverRaw = Util.fetchDoubleValueFromRootNode(rootNode, "rolloverRaw");//No I18N
                    double rolloverDiff = Util.getDiffDoubleValue(rolloverRaw, oldData.get("rolloverRaw"));//No I18N
                    double rolloverPerSec = (rolloverDiff < 0) ? -1 : rolloverDiff / timeintervalSec;
                    rootNode.setAttribute("rollover", "" + rolloverPerSec);//No I18N
                    //replication opcounter
                    //insertRaw
                    double replinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.insertRaw");//No I18N
                    double replinsertDiff = Util.getDiffDoubleValue(replinsertRaw, oldData.get("repl.insertRaw"));//No I18N
                    double replinsertPerSec = (replinsertDiff < 0) ? -1 : replinsertDiff / timeintervalSec;
                    rootNode.setAttribute("repl.insert", "" + replinsertPerSec);//No I18N
                    //queryRaw
                    double replqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.queryRaw");//No I18N
                    double replqueryDiff = Util.getDiffDoubleValue(replqueryRaw, oldData.get("repl.queryRaw"));//No I18N
                    double replqueryPerSec = (replqueryDiff < 0) ? -1 : replqueryDiff / timeintervalSec;
                    rootNode.setAttribute("repl.query", "" + replqueryPerSec);//No I18N
                    //updateRow
                    double replupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.updateRaw");//No I18N
                    double replupdateDiff = Util.getDiffDoubleValue(replupdateRaw, oldData.get("repl.updateRaw"));//No I18N
                    double replupdatePerSec = (replupdateDiff < 0) ? -1 : replupdateDiff / timeintervalSec;
                    rootNode.setAttribute("repl.update", "" + replupdatePerSec);//No I18N
                    //delete
                    double repldeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.deleteRaw");//No I18N
                    double repldeleteDiff = Util.getDiffDoubleValue(repldeleteRaw, oldData.get("repl.deleteRaw"));//No I18N
                    double repldeletePerSec = (repldeleteDiff < 0) ? -1 : repldeleteDiff / timeintervalSec;
                    rootNode.setAttribute("repl.delete", "" + repldeletePerSec);//No I18N
                    //command
                    double replcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "repl.commandRaw");//No I18N
                    double replcommandDiff = Util.getDiffDoubleValue(replcommandRaw, oldData.get("repl.commandRaw"));//No I18N
                    double replcommandPerSec = (replcommandDiff < 0) ? -1 : replcommandDiff / timeintervalSec;
                    rootNode.setAttribute("repl.command", "" + replcommandPerSec);//No I18N
                    //shards opcounter
                    //notSharded
                    double shardnotShardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.insertRaw");//No I18N
                    double shardnotShardedinsertDiff = Util.getDiffDoubleValue(shardnotShardedinsertRaw, oldData.get("shard.notSharded.insertRaw"));//No I18N
                    double shardnotShardedinsertPerSec = (shardnotShardedinsertDiff < 0) ? -1 : shardnotShardedinsertDiff / timeintervalSec;
                    rootNode.setAttribute("shard.notSharded.insert", "" + shardnotShardedinsertPerSec);//No I18N
                    //queryRaw
                    double shardnotShardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.queryRaw");//No I18N
                    double shardnotShardedqueryDiff = Util.getDiffDoubleValue(shardnotShardedqueryRaw, oldData.get("shard.notSharded.queryRaw"));//No I18N
                    double shardnotShardedqueryPerSec = (shardnotShardedqueryDiff < 0) ? -1 : shardnotShardedqueryDiff / timeintervalSec;
                    rootNode.setAttribute("shard.notSharded.query", "" + shardnotShardedqueryPerSec);//No I18N
                    //updateRow
                    double shardnotShardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.updateRaw");//No I18N
                    double shardnotShardedupdateDiff = Util.getDiffDoubleValue(shardnotShardedupdateRaw, oldData.get("shard.notSharded.updateRaw"));//No I18N
                    double shardnotShardedupdatePerSec = (shardnotShardedupdateDiff < 0) ? -1 : shardnotShardedupdateDiff / timeintervalSec;
                    rootNode.setAttribute("shard.notSharded.update", "" + shardnotShardedupdatePerSec);//No I18N
                    //delete
                    double shardnotShardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.deleteRaw");//No I18N
                    double shardnotShardeddeleteDiff = Util.getDiffDoubleValue(shardnotShardeddeleteRaw, oldData.get("shard.notSharded.deleteRaw"));//No I18N
                    double shardnotShardeddeletePerSec = (shardnotShardeddeleteDiff < 0) ? -1 : shardnotShardeddeleteDiff / timeintervalSec;
                    rootNode.setAttribute("shard.notSharded.delete", "" + shardnotShardeddeletePerSec);//No I18N
                    //command
                    double shardnotShardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.notSharded.commandRaw");//No I18N
                    double shardnotShardedcommandDiff = Util.getDiffDoubleValue(shardnotShardedcommandRaw, oldData.get("shard.notSharded.commandRaw"));//No I18N
                    double shardnotShardedcommandPerSec = (shardnotShardedcommandDiff < 0) ? -1 : shardnotShardedcommandDiff / timeintervalSec;
                    rootNode.setAttribute("shard.notSharded.command", "" + shardnotShardedcommandPerSec);//No I18N
                    //sharded
                    double shardshardedinsertRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.insertRaw");//No I18N
                    double shardshardedinsertDiff = Util.getDiffDoubleValue(shardshardedinsertRaw, oldData.get("shard.sharded.insertRaw"));//No I18N
                    double shardshardedinsertPerSec = (shardshardedinsertDiff < 0) ? -1 : shardshardedinsertDiff / timeintervalSec;
                    rootNode.setAttribute("shard.sharded.insert", "" + shardshardedinsertPerSec);//No I18N
                    //queryRaw
                    double shardshardedqueryRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.queryRaw");//No I18N
                    double shardshardedqueryDiff = Util.getDiffDoubleValue(shardshardedqueryRaw, oldData.get("shard.sharded.queryRaw"));//No I18N
                    double shardshardedqueryPerSec = (shardshardedqueryDiff < 0) ? -1 : shardshardedqueryDiff / timeintervalSec;
                    rootNode.setAttribute("shard.sharded.query", "" + shardshardedqueryPerSec);//No I18N
                    //updateRow
                    double shardshardedupdateRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.updateRaw");//No I18N
                    double shardshardedupdateDiff = Util.getDiffDoubleValue(shardshardedupdateRaw, oldData.get("shard.sharded.updateRaw"));//No I18N
                    double shardshardedupdatePerSec = (shardshardedupdateDiff < 0) ? -1 : shardshardedupdateDiff / timeintervalSec;
                    rootNode.setAttribute("shard.sharded.update", "" + shardshardedupdatePerSec);//No I18N
                    //delete
                    double shardshardeddeleteRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.deleteRaw");//No I18N
                    double shardshardeddeleteDiff = Util.getDiffDoubleValue(shardshardeddeleteRaw, oldData.get("shard.sharded.deleteRaw"));//No I18N
                    double shardshardeddeletePerSec = (shardshardeddeleteDiff < 0) ? -1 : shardshardeddeleteDiff / timeintervalSec;
                    rootNode.setAttribute("shard.sharded.delete", "" + shardshardeddeletePerSec);//No I18N
                    //command
                    double shardshardedcommandRaw = Util.fetchDoubleValueFromRootNode(rootNode, "shard.sharded.commandRaw");//No I18N
                    double shardshardedcommandDiff = Util.getDiffDoubleValue(shardshardedcommandRaw, oldData.get("shard.sharded.commandRaw"));//No I18N
                    double shardshardedcommandPerSec = (shardshardedcommandDiff < 0) ? -1 : shardshardedcommandDiff / timeintervalSec;
                    rootNode.setAttribute("shard.sharded.command", "" + shardshardedcommandPerSec);//No I18N
                    //indexCounters
                    //accesses
                    double indexCountersaccesses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.accesses");//No I18N
                    double indexCountersaccessesDiff = Util.getDiffDoubleValue(indexCountersaccesses, oldData.get("indexCounters.accesses"));//No I18N
                    rootNode.setAttribute("indexCounters.accesses.counter", "" + indexCountersaccessesDiff);//No I18N
                    //hits
                    double indexCountershits = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.hits");//No I18N
                    double indexCountershitsDiff = Util.getDiffDoubleValue(indexCountershits, oldData.get("indexCounters.hits"));//No I18N
                    rootNode.setAttribute("indexCounters.hits.counter", "" + indexCountershitsDiff);//No I18N
                    //misses
                    double indexCountersmisses = Util.fetchDoubleValueFromRootNode(rootNode, "indexCounters.misses");//No I18N
                    double indexCountersmissesDiff = Util.getDiffDoubleValue(indexCountersmisses, oldData.get("indexCounters.misses"));//No I18N
                    rootNode.setAttribute("indexCounters.misses.counter", "" + indexCountersmissesDiff);//No I18N
                    //page_faults
                    double pagefaults = Util.fetchDoubleValueFromRootNode(rootNode, "page_faults");//No I18N
                    double pagefaultsDiff = Util.getDiffDoubleValue(pagefaults, oldData.get("page_faults"));//No I18N
                    rootNode.setAttribute("page_faults_derived", "" + pagefaultsDiff);//No I18N

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the page fault total from extra_info and, when it is positive, the average per second
     * of uptime, e.g. 500 faults over an uptime of 1000.0 give 0.5. page_faults_derived starts at
     * 0 and is replaced by doDataConversion in probe mode. A value that is not an Integer fails
     * the cast and nothing is written.
     */
    private void populatePageFaults(Hashtable extraHash, Double uptime) {
        if (extraHash == null) {
            return;
        }
        try {
            Integer pagefault = (Integer) extraHash.get("page_faults");//No I18N
            rootNode.setAttribute("page_faults", "" + pagefault);//No I18N
            rootNode.setAttribute("page_faults_derived", "0");//No I18N
            if (pagefault > 0) {
                double pagefaultpersec = pagefault / uptime;
                rootNode.setAttribute("page_faults_persec", twoDForm.format(pagefaultpersec));//No I18N
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Writes the globalLock times in seconds and the current queue and active client counts.
     * currentQueue and activeClients must both be present with Integer fields, because all
     * attributes are set only after every value has been read.
     */
    private void populateGlobalLock(Hashtable globalLockHash) {
        if (globalLockHash == null) {//No I18N
            return;
        }
        try {
            Double totalTimeDouble = 0.0;//No I18N
            Double lockTimeDouble = 0.0;//No I18N
            try {
                // totalTime and lockTime may be BigDecimal, Long or Integer; lockTime is optional.
                // If reading fails here, the inner catch leaves the 0.0 defaults and the rest
                // still runs.
                totalTimeDouble = globalLockHash.get("totalTime") instanceof BigDecimal ? ((BigDecimal) globalLockHash.get("totalTime")).doubleValue() : globalLockHash.get("totalTime") instanceof Long ? (Long) globalLockHash.get("totalTime") : (Integer) globalLockHash.get("totalTime");//No I18N
                if (globalLockHash.get("lockTime") != null) {//No I18N
                    lockTimeDouble = globalLockHash.get("lockTime") instanceof BigDecimal ? ((BigDecimal) globalLockHash.get("lockTime")).doubleValue() : globalLockHash.get("lockTime") instanceof Long ? (double) (Long) globalLockHash.get("lockTime") : (double) (Integer) globalLockHash.get("lockTime");//No I18N
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Hashtable currQHash = (Hashtable) globalLockHash.get("currentQueue");//No I18N
            Integer currQTotalInt = (Integer) currQHash.get("total");//No I18N
            Integer currQReaderInt = (Integer) currQHash.get("readers");//No I18N
            Integer currQWriterInt = (Integer) currQHash.get("writers");//No I18N
            Hashtable activeClientsHash = (Hashtable) globalLockHash.get("activeClients");//No I18N
            Integer activeCTotalInt = (Integer) activeClientsHash.get("total");//No I18N
            Integer activeCReaderInt = (Integer) activeClientsHash.get("readers");//No I18N
            Integer activeCWriterInt = (Integer) activeClientsHash.get("writers");//No I18N

            double totalTime = totalTimeDouble;//No I18N
            double lockTime = lockTimeDouble;//No I18N

            // E.g. a totalTime of 5250000 microseconds gives 5.25.
            totalTime = Double.valueOf(twoDForm.format(totalTime / (1000L * 1000L)));
            lockTime = Double.valueOf(twoDForm.format(lockTime / (1000L * 1000L)));//converting microseconds to seconds
            rootNode.setAttribute("globalLock.totalTime", "" + totalTime);//No I18N
            rootNode.setAttribute("globalLock.lockTime", "" + lockTime);//No I18N
            rootNode.setAttribute("globalLock.currentQ.total", "" + currQTotalInt.intValue());//No I18N
            rootNode.setAttribute("globalLock.currentQ.readers", "" + currQReaderInt.intValue());//No I18N
            rootNode.setAttribute("globalLock.currentQ.writers", "" + currQWriterInt.intValue());//No I18N
            rootNode.setAttribute("globalLock.activeClients.total", "" + activeCTotalInt.intValue());//No I18N
            rootNode.setAttribute("globalLock.activeClients.readers", "" + activeCReaderInt.intValue());//No I18N
            rootNode.setAttribute("globalLock.activeClients.writers", "" + activeCWriterInt.intValue());//No I18N
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes resident and virtual memory, treated as megabytes, and, when a total is known, free
     * memory and percentages. The total comes from extra_info.ramMB or, if that is absent, from
     * hostInfo system.memSizeMB. E.g. resident 2048 and total 8192 give freememory 6144.0,
     * usedmemoryinper 25.0 and freememoryinper 75.0.
     */
    private void populateMemoryUsage(Hashtable memHash, Hashtable extraHash, Hashtable systemHash) {
        if (memHash == null) {//No I18N
            return;
        }
        try {
            // bits goes through process, so a missing value is written as -1; resident and virtual
            // are cast to Integer directly.
            Integer usedBitsInt = (int) process(memHash, "bits");//No I18N
            Integer usedMemInt = (Integer) memHash.get("resident");//No I18N
            Integer usedVirtualMemInt = (Integer) memHash.get("virtual");//No I18N
            rootNode.setAttribute("MemoryBits", "" + usedBitsInt);//No I18N
            rootNode.setAttribute("MemoryResident", "" + usedMemInt);//No I18N
            rootNode.setAttribute("MemoryVirtual", "" + usedVirtualMemInt);//No I18N

            long totalMem = -1;//No I18N
            // extraHash is not null-checked; without extra_info this throws, and only the three
            // attributes above have been written.
            if (extraHash.get("ramMB") != null) {//No I18N
                Integer totalMemInt = (Integer) extraHash.get("ramMB");//No I18N
                totalMem = totalMemInt.longValue();
            }
            long usedMem = usedMemInt.longValue();
            long usedVirtualMem = usedVirtualMemInt.longValue();

            if (totalMem == -1 && systemHash != null) {
                Integer memSizeMB = (Integer) systemHash.get("memSizeMB");
                totalMem = memSizeMB.longValue();
            }
            double usedMemMB = -1;//No I18N
            double usedVirtualMemMB = -1;//No I18N
            double totalMemMB = -1;//No I18N

            // twoDForm formats a long as a whole number, so these values become doubles such as
            // 2048.0.
            if (usedMem != -1) {
                usedMemMB = Double.valueOf(twoDForm.format(usedMem));
                rootNode.setAttribute("usedmemory", "" + usedMemMB);//No I18N
            }
            if (usedVirtualMem != -1) {
                usedVirtualMemMB = Double.valueOf(twoDForm.format(usedVirtualMem));
                rootNode.setAttribute("usedvirtualmemory", "" + usedVirtualMemMB);//No I18N
            }
            if (totalMem != -1) {
                totalMemMB = Double.valueOf(twoDForm.format(totalMem));
                rootNode.setAttribute("totalmemory", "" + totalMemMB);//No I18N
            }
            // Percentages are computed only when both used and total are positive; the used
            // percentage is rounded to two decimals first and the free percentage is 100 minus
            // that.
            if (usedMemMB > 0 && totalMemMB > 0) {
                rootNode.setAttribute("freememory", "" + (totalMemMB - usedMemMB));//No I18N
                double usedMemInPer = 0;
                usedMemInPer = (usedMemMB * 100.0) / totalMemMB;
                usedMemInPer = Double.valueOf(twoDForm.format(usedMemInPer));
                double freeMemInPer = 100.0 - usedMemInPer;
                rootNode.setAttribute("usedmemoryinper", "" + usedMemInPer);//No I18N
                rootNode.setAttribute("freememoryinper", "" + freeMemInPer);//No I18N
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes the current and available connection counts; both must be Integer values or nothing
     * is written.
     */
    private void populateConnections(Hashtable connHash) {
        if (connHash == null) {//No I18N
            return;
        }
        try {
            Integer usedConnInt = (Integer) connHash.get("current");//No I18N
            Integer availConnInt = (Integer) connHash.get("available");//No I18N
            rootNode.setAttribute("usedConnections", "" + usedConnInt.intValue());//No I18N
            rootNode.setAttribute("availableConnections", "" + availConnInt.intValue());//No I18N
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Reads backgroundFlushing. flushesRaw feeds the rate computed in doDataConversion, with
     * NumWritesToDisk set to the 0 placeholder. total_ms and last_ms are written in seconds, and
     * average_ms stays in milliseconds.
     */
    private void populateBackgroundFlush(Hashtable bgFlushHash) {
        if (bgFlushHash == null) {//No I18N
            return;
        }
        try {
            Integer flushesInt = (Integer) bgFlushHash.get("flushes");//No I18N
            Integer totalMSInt = (Integer) bgFlushHash.get("total_ms");//No I18N
            Double avgMSDouble = ((BigDecimal) bgFlushHash.get("average_ms")).doubleValue();//No I18N
            Integer lastMSInt = (Integer) bgFlushHash.get("last_ms");//No I18N
            Hashtable lastFinish = (Hashtable) bgFlushHash.get("last_finished");//No I18N
            long totalMS = totalMSInt.longValue();
            double avgMS = avgMSDouble;//No I18N
            // The second-based values below come from long division before formatting, so
            // fractions are cut off, e.g. 2500 ms gives 2.0.
            long lastMS = lastMSInt.longValue();
//Changing milli seconds to seconds
            double totalTimeInSec = Double.valueOf(twoDForm.format(totalMS / 1000));
            avgMS = Double.valueOf(twoDForm.format(avgMS));
            double lastTimeInSec = Double.valueOf(twoDForm.format(lastMS / 1000));
            rootNode.setAttribute("flushesRaw", "" + flushesInt.longValue());//No I18N
            rootNode.setAttribute("NumWritesToDisk", "0");//No I18N
            rootNode.setAttribute("total_ms", "" + totalTimeInSec);
            rootNode.setAttribute("average_ms", "" + avgMS);//No I18N
            rootNode.setAttribute("last_ms", "" + lastTimeInSec);
            rootNode.setAttribute("last_finished", lastFinish.toString());//No I18N
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes the open and timed-out cursor counts. Up to 2.4 they come from the top-level cursors
     * section, later versions use metrics.cursor, e.g. 2.4.9 reads cursors.totalOpen and 3.6 reads
     * metrics.cursor.open.total. The version parsing follows the same rule as getData.
     */
    private void populateCursors(Hashtable ssHash) {
        try {
            String version = "4.0";//No I18N
            if (ssHash.get("version") != null) {//No I18N
                version = ssHash.get("version").toString();//No I18N
            }
            char major = version.charAt(0);
            char minor = version.charAt(2);
            Integer totalOpenInt = -1;//No I18N
            Integer timedOutInt = -1;//No I18N
            Hashtable cursorsHash = (Hashtable) ssHash.get("cursors");//No I18N
            if (major <= '2' && (major != '2' || minor <= '4')) {///upto 2.4
                totalOpenInt = (Integer) cursorsHash.get("totalOpen");//No I18N
            } else {
                Hashtable metrictable = (Hashtable) ssHash.get("metrics");//No I18N
                cursorsHash = (Hashtable) metrictable.get("cursor");//No I18N
                Hashtable openHash = (Hashtable) cursorsHash.get("open");//No I18N
                totalOpenInt = (Integer) openHash.get("total");//No I18N
            }
            try {
                // timedOut is read from whichever section was chosen above; if it is missing, none
                // of the three attributes is written.
                timedOutInt = (Integer) cursorsHash.get("timedOut");//No I18N
                rootNode.setAttribute("cursorTimeout", "" + timedOutInt.intValue());//No I18N
                rootNode.setAttribute("totalOpen", "" + totalOpenInt.intValue());//No I18N
                rootNode.setAttribute("timedout", "" + timedOutInt.intValue());///Timed out.//No I18N
            } catch (Exception e) {
                EUMLog.log(e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes network byte counts in KB and the request count as raw totals for doDataConversion,
     * each with a 0 rate placeholder; bytesRaw is the sum of bytes in and out.
     */
    private void populateNetwork(Hashtable networkHash) {
        if (networkHash == null) {//No I18N
            return;
        }
        try {
            Double bytesOutInt = 0.0;//No I18N
            Double bytesInInt = 0.0;//No I18N
            Double numReqInt = 0.0;//No I18N

            long bytesOut = 0;
            long bytesIn = 0;
            long numReq = 0;
            try {
                // Each value may be a BigDecimal, Long or Integer; a missing value or another type
                // throws and the fallback below runs.
                bytesOutInt = networkHash.get("bytesOut") instanceof BigDecimal ? ((BigDecimal) networkHash.get("bytesOut")).doubleValue() : networkHash.get("bytesOut") instanceof Long ? (Long) networkHash.get("bytesOut") : (Integer) networkHash.get("bytesOut");//No I18N
                bytesInInt = networkHash.get("bytesIn") instanceof BigDecimal ? ((BigDecimal) networkHash.get("bytesIn")).doubleValue() : networkHash.get("bytesIn") instanceof Long ? (Long) networkHash.get("bytesIn") : (Integer) networkHash.get("bytesIn");//No I18N
                numReqInt = networkHash.get("numRequests") instanceof BigDecimal ? ((BigDecimal) networkHash.get("numRequests")).doubleValue() : networkHash.get("numRequests") instanceof Long ? (Long) networkHash.get("numRequests") : (Integer) networkHash.get("numRequests");//No I18N
                bytesOut = bytesOutInt.longValue();
                bytesIn = bytesInInt.longValue();
                numReq = numReqInt.longValue();
            } catch (Exception ex) {
                // Fallback: takes the text between the first (" and the next "), in each value's
                // string form and parses it as a long. Values not parsed by the time a step fails
                // stay 0, and all three are logged.
                try {
                    String s = networkHash.get("bytesOut").toString();//No I18N
                    bytesOut = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\"),")));//No I18N
                    s = networkHash.get("bytesIn").toString();//No I18N
                    bytesIn = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\"),")));//No I18N
                    s = networkHash.get("numRequests").toString();//No I18N
                    numReq = Long.parseLong(s.substring(s.indexOf("(\"") + 2, s.indexOf("\"),")));//No I18N
                } catch (Exception e) {
                    e.printStackTrace();
                    EUMLog.log("Value of Bytes out =" + networkHash.get("bytesOut") + "Value of Bytes in =" + networkHash.get("bytesIn") + "Value of numRequests =" + networkHash.get("numRequests"));//No I18N
                }
            }

            long bytes = -1;//No I18N
            double bytesOutKB = -1;//No I18N
            double bytesInKB = -1;//No I18N
            double bytesKB = -1;//No I18N

            if (bytesOut != -1) {
                // Long division by 1024 truncates to whole KB before formatting, e.g. 5000 bytes
                // give 4.0.
                bytesOutKB = bytesOut / 1024;
                bytesOutKB = Double.valueOf(twoDForm.format(bytesOutKB));
                rootNode.setAttribute("bytesOutRaw", "" + bytesOutKB);//No I18N
                rootNode.setAttribute("bytesOut", "0");//No I18N
                bytes = bytesOut;
            }
            if (bytesIn != -1) {
                bytesInKB = bytesIn / 1024;
                bytesInKB = Double.valueOf(twoDForm.format(bytesInKB));
                rootNode.setAttribute("bytesInRaw", "" + bytesInKB);//No I18N
                rootNode.setAttribute("bytesIn", "0");//No I18N
                // bytes is bytesOut plus bytesIn in raw bytes, converted to KB the same way below.
                if (bytes != -1) {
                    bytes += bytesIn;
                } else {
                    bytes = bytesIn;
                }
            }
            if (bytes != -1) {
                bytesKB = bytes / 1024;
                bytesKB = Double.valueOf(twoDForm.format(bytesKB));
                rootNode.setAttribute("bytesRaw", "" + bytesKB);//No I18N
                rootNode.setAttribute("bytes", "0");//No I18N
            }
            if (numReq != -1) {
                rootNode.setAttribute("numRequestsRaw", "" + numReq);//No I18N
                rootNode.setAttribute("numRequests", "0");//No I18N
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes the five opcounters as raw totals with 0 placeholders that doDataConversion replaces.
     * All five must be Integer values; otherwise a cast or unboxing throws before any attribute is
     * written, and only the message is logged.
     */
    private void populateOpCounters(Hashtable opsHash) {
        if (opsHash == null) {//No I18N
            return;
        }
        try {
            Integer insertInt = (Integer) opsHash.get("insert");//No I18N
            Integer queryInt = (Integer) opsHash.get("query");//No I18N
            Integer updateInt = (Integer) opsHash.get("update");//No I18N
            Integer deleteInt = (Integer) opsHash.get("delete");//No I18N
            Integer commandInt = (Integer) opsHash.get("command");//No I18N
            rootNode.setAttribute("insertRaw", "" + insertInt.longValue());//No I18N
            rootNode.setAttribute("queryRaw", "" + queryInt.longValue());//No I18N
            rootNode.setAttribute("updateRaw", "" + updateInt.longValue());//No I18N
            rootNode.setAttribute("deleteRaw", "" + deleteInt.longValue());//No I18N
            rootNode.setAttribute("commandRaw", "" + commandInt.longValue());//No I18N
            rootNode.setAttribute("insert", "0");//No I18N
            rootNode.setAttribute("query", "0");//No I18N
            rootNode.setAttribute("update", "0");//No I18N
            rootNode.setAttribute("delete", "0");//No I18N
            rootNode.setAttribute("command", "0");//No I18N
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Same pattern for asserts: msg is stored as messageRaw and rollovers as rolloverRaw, each
     * with a 0 placeholder for the rate.
     */
    private void populateAsserts(Hashtable assertsHash) {
        if (assertsHash == null) {//No I18N
            return;
        }
        try {
            Integer regularInt = (Integer) assertsHash.get("regular");//No I18N
            Integer warningInt = (Integer) assertsHash.get("warning");//No I18N
            Integer msgInt = (Integer) assertsHash.get("msg");//No I18N
            Integer userInt = (Integer) assertsHash.get("user");//No I18N
            Integer rollOverInt = (Integer) assertsHash.get("rollovers");//No I18N

            rootNode.setAttribute("regularRaw", "" + regularInt.longValue());//No I18N
            rootNode.setAttribute("warningRaw", "" + warningInt.longValue());//No I18N
            rootNode.setAttribute("messageRaw", "" + msgInt.longValue());//No I18N
            rootNode.setAttribute("userRaw", "" + userInt.longValue());//No I18N
            rootNode.setAttribute("rolloverRaw", "" + rollOverInt.longValue());//No I18N
            rootNode.setAttribute("regular", "0");//No I18N
            rootNode.setAttribute("warning", "0");//No I18N
            rootNode.setAttribute("message", "0");//No I18N
            rootNode.setAttribute("user", "0");//No I18N
            rootNode.setAttribute("rollover", "0");//No I18N

        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Writes the dur section: commit counts, journal and data file megabytes rounded to two
     * decimals, and the timeMs phases in seconds. Every field must be present with the expected
     * type, since all attributes are written only after all values have been read.
     */
    private void populateDurability(Hashtable durHash) {
        if (durHash == null) {//No I18N
            return;
        }
        try {
            Integer commitsInt = (Integer) durHash.get("commits");//No I18N
            Double journaledMBDouble = ((BigDecimal) durHash.get("journaledMB")).doubleValue();//No I18N
            Double writeToDFDouble = ((BigDecimal) durHash.get("writeToDataFilesMB")).doubleValue();//No I18N
            Double compressionDouble = ((BigDecimal) durHash.get("compression")).doubleValue();//No I18N
            Integer commitsInWLockInt = (Integer) durHash.get("commitsInWriteLock");//No I18N
            Integer earlyCommitsInt = (Integer) durHash.get("earlyCommits");//No I18N
            Hashtable timeMSHash = (Hashtable) durHash.get("timeMs");//No I18N
            Integer dtInt = (Integer) timeMSHash.get("dt");//No I18N
            Integer prepLBInt = (Integer) timeMSHash.get("prepLogBuffer");//No I18N
            Integer writeToJInt = (Integer) timeMSHash.get("writeToJournal");//No I18N
            Integer writeToDFInt = (Integer) timeMSHash.get("writeToDataFiles");//No I18N
            Integer remapPVInt = (Integer) timeMSHash.get("remapPrivateView");//No I18N
            int commits = commitsInt;//No I18N
            double journaledMB = Double.valueOf(twoDForm.format(journaledMBDouble));//No I18N
            double writeToDF = Double.valueOf(twoDForm.format(writeToDFDouble));//No I18N
            double compression = Double.valueOf(twoDForm.format(compressionDouble));//No I18N
            int commitsInWLock = commitsInWLockInt;//No I18N
            int earlyCommits = earlyCommitsInt;//No I18N

            // The ms values below are divided by 1000 as longs, e.g. 1500 gives 1.0.
            long dt = dtInt.longValue();
            long prepLogBuff = prepLBInt.longValue();
            long writeToJournal = writeToJInt.longValue();
            long writeToDataFile = writeToDFInt.longValue();
            long remapPrivateView = remapPVInt.longValue();
// Changing milli seconds to seconds
            double dtInSec = Double.valueOf(twoDForm.format(dt / 1000));
            double prepLogBuffInSec = Double.valueOf(twoDForm.format(prepLogBuff / 1000));
            double writeToJInSec = Double.valueOf(twoDForm.format(writeToJournal / 1000));
            double writeToDFInSec = Double.valueOf(twoDForm.format(writeToDataFile / 1000));
            double remapPVInSec = Double.valueOf(twoDForm.format(remapPrivateView / 1000));

            rootNode.setAttribute("commits", "" + commits);//No I18N
            rootNode.setAttribute("journaledMB", "" + journaledMB);//No I18N
            rootNode.setAttribute("writeToDatFilesMB", "" + writeToDF);//No I18N
            rootNode.setAttribute("compression", "" + compression);//No I18N
            rootNode.setAttribute("commitsInWriteLock", "" + commitsInWLock);//No I18N
            rootNode.setAttribute("earlyCommits", "" + earlyCommits);//No I18N
            rootNode.setAttribute("timeMS.dt", "" + dtInSec);//No I18N
            rootNode.setAttribute("timeMS.prepLogBuffer", "" + prepLogBuffInSec);//No I18N
            rootNode.setAttribute("timeMS.writeToJournal", "" + writeToJInSec);//No I18N
            rootNode.setAttribute("timeMS.writeToDataFiles", "" + writeToDFInSec);//No I18N
            rootNode.setAttribute("timeMS.remapPrivateView", "" + remapPVInSec);//No I18N
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Without a repl section the node is reported as outside a replica set: zero replicas and
     * MongoClient false. Otherwise it copies the set name, primary and secondary flags, the
     * primary's name, the member list with its size and this node's name, then uses
     * replSetGetStatus to derive write times and lag.
     */
    private void populateReplications(Hashtable replHash) {
        if (replHash == null) {
            rootNode.setAttribute("replicacount", "0");
            rootNode.setAttribute("MongoClient", "false");//No I18N
            return;
        }
        rootNode.setAttribute("MongoClient", "true");//No I18N
        try {
            if (replHash.get("setName") != null) {//No I18N
                String name = (String) replHash.get("setName");//No I18N
                rootNode.setAttribute("ReplicationName", name);//No I18N
            }
            // ismaster is preferred; isWritablePrimary is used only when ismaster is absent, and
            // both feed IsMaster.
            if (replHash.get("ismaster") != null) {//No I18N
                Boolean primary = (Boolean) replHash.get("ismaster");//No I18N
                rootNode.setAttribute("IsMaster", primary.toString());//No I18N
            } else if (replHash.get("isWritablePrimary") != null) {//No I18N
                Boolean primary = (Boolean) replHash.get("isWritablePrimary");//No I18N
                rootNode.setAttribute("IsMaster", primary.toString());//No I18N
            }
            if (replHash.get("secondary") != null) {//No I18N
                Boolean secondary = (Boolean) replHash.get("secondary");//No I18N
                rootNode.setAttribute("IsSecondary", secondary.toString());//No I18N
            }
            if (replHash.get("primary") != null) {//No I18N
                String primary = (String) replHash.get("primary");//No I18N
                rootNode.setAttribute("PrimaryNode", primary);//No I18N
            }
            // replicacount is the number of entries in repl.hosts, e.g. three members give 3.
            if (replHash.get("hosts") != null) {//No I18N
                ArrayList hosts = (ArrayList) replHash.get("hosts");//No I18N
                rootNode.setAttribute("NodesinReplicaset", hosts.toString());//No I18N
                rootNode.setAttribute("replicacount", Integer.toString(hosts.size()));//No I18N
            }
            if (replHash.get("me") != null) {//No I18N
                String me = (String) replHash.get("me");//No I18N
                rootNode.setAttribute("ThisNode", me);//No I18N
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
        // The primary's optime.ts.$timestamp.t from replSetGetStatus gives its last write in
        // seconds. For the member named like ThisNode, both attributes are - when it is the
        // primary; otherwise its own write time is shown, and the lag compares its age with the
        // primary's.
        try {
            org.bson.Document replStat = db.runCommand(new org.bson.Document("replSetGetStatus", 1));//No I18N
            Hashtable replStatHash = (Hashtable) getObject(replStat.toJson());
            ArrayList members = (ArrayList) replStatHash.get("members");//No I18N
            if (members == null) {
                return;
            }
            // Seconds on the collector's clock, not the server's.
            long ctSecs = (System.currentTimeMillis()) / 1000;
            long primaryts = -1;
            for (int i = 0; i < members.size(); i++) {
                Hashtable mem = (Hashtable) members.get(i);
                String stateStr = (String) mem.get("stateStr");//No I18N
                if (stateStr != null && stateStr.equalsIgnoreCase("primary")) {//No I18N
                    Hashtable optime = (Hashtable) mem.get("optime");//No I18N
                    Hashtable ts = ((Hashtable) optime.get("ts"));//No I18N
                    Hashtable ts2 = (Hashtable) ts.get("$timestamp");//No I18N
                    Integer ts1 = (Integer) ts2.get("t");//No I18N
                    primaryts = ts1.longValue();
                    break;
                }
            }
            // When no member reports primary, primaryts stays -1, the time written is one second
            // before the epoch, and the per-member loop is skipped.
            Timestamp primaryWriteTime = new Timestamp(primaryts * 1000);

            rootNode.setAttribute("PrimaryWriteTime", primaryWriteTime.toString());//No I18N

            // getAttribute returns an empty string when repl.me was absent, so no member name
            // matches and no lag is written.
            String thisNode = rootNode.getAttribute("ThisNode");

            // p1 is the primary's age in seconds, the reference for a zero lag.
            long p1 = ctSecs - primaryts;

            if (primaryts != -1) {
                for (int i = 0; i < members.size(); i++) {
                    Hashtable mem = (Hashtable) members.get(i);
                    String memName = (String) mem.get("name");//No I18N
                    String stateStr = (String) mem.get("stateStr");//No I18N

                    if (thisNode.equals(memName)) {
                        if (stateStr != null && stateStr.equalsIgnoreCase("primary")) {//No I18N
                            rootNode.setAttribute("ThisNodeWriteTime", "-");//No I18N
                            rootNode.setAttribute("ReplicationLag", "-");//No I18N
                            break;
                        }
                        // If this member's optime cannot be read, tslong stays -1 and its write
                        // time shows one second before the epoch.
                        long tslong = -1;
                        try {
                            Hashtable optime = (Hashtable) mem.get("optime");//No I18N
                            Hashtable ht = (Hashtable) optime.get("ts");//No I18N
                            Hashtable ts2 = (Hashtable) ht.get("$timestamp");//No I18N
                            Integer ts = (Integer) ts2.get("t");//No I18N
                            tslong = ts.longValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Timestamp tsp = new Timestamp(tslong * 1000);
                        rootNode.setAttribute("ThisNodeWriteTime", tsp.toString());//No I18N

                        // The lag is 0 when this member's age equals the primary's. Otherwise it
                        // is the member's own age in whole minutes through long division, e.g. now
                        // 10000, primary 9990 and member 9880 give 120 seconds and a lag of 2.0.
                        long diff = ctSecs - tslong;
                        if (diff == p1) {
                            rootNode.setAttribute("ReplicationLag", "0");//No I18N
                        } else {
                            double min = diff / 60;
                            min = Double.valueOf(twoDForm.format(min));
                            rootNode.setAttribute("ReplicationLag", "" + min);//No I18N
                        }
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("MongoEUMDataCollector :: populateReplications :: Error while getting Replication details : " + e.getMessage());//No I18N
            e.printStackTrace();
        }
    }

    /**
     * Copies indexCounters accesses, hits and misses with 0 placeholders that doDataConversion
     * replaces by the difference since the last run, plus missRatio as read. Each key is optional
     * and written only when present.
     */
    private void populateIndexCounters(Hashtable opIndex) {
        if (opIndex == null) {
            return;
        }
        try {
            if (opIndex.get("accesses") != null) {//No I18N
                rootNode.setAttribute("indexCounters.accesses", "" + (Integer) opIndex.get("accesses"));//No I18N
                rootNode.setAttribute("indexCounters.accesses.counter", "0");
            }
            if (opIndex.get("hits") != null) {//No I18N
                rootNode.setAttribute("indexCounters.hits", "" + (Integer) opIndex.get("hits"));//No I18N
                rootNode.setAttribute("indexCounters.hits.counter", "0");//No I18N
            }
            if (opIndex.get("misses") != null) {//No I18N
                rootNode.setAttribute("indexCounters.misses", "" + (Integer) opIndex.get("misses"));//No I18N
                rootNode.setAttribute("indexCounters.misses.counter", "0");//No I18N
            }
            if (opIndex.get("missRatio") != null) {//No I18N
                rootNode.setAttribute("indexCounters.missRatio", "" + ((BigDecimal) opIndex.get("missRatio")).doubleValue());//No I18N
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Replication opcounters, with the same pattern and the same all-or-nothing rule as
     * populateOpCounters, under repl.-prefixed names.
     */
    private void populateReplOpCounters(Hashtable replOpsHash) {
        if (replOpsHash == null) {
            return;
        }
        try {
            Integer insertInt = (Integer) replOpsHash.get("insert");//No I18N
            Integer queryInt = (Integer) replOpsHash.get("query");//No I18N
            Integer updateInt = (Integer) replOpsHash.get("update");//No I18N
            Integer deleteInt = (Integer) replOpsHash.get("delete");//No I18N
            Integer commandInt = (Integer) replOpsHash.get("command");//No I18N
            rootNode.setAttribute("repl.insertRaw", "" + insertInt.longValue());//No I18N
            rootNode.setAttribute("repl.queryRaw", "" + queryInt.longValue());//No I18N
            rootNode.setAttribute("repl.updateRaw", "" + updateInt.longValue());//No I18N
            rootNode.setAttribute("repl.deleteRaw", "" + deleteInt.longValue());//No I18N
            rootNode.setAttribute("repl.commandRaw", "" + commandInt.longValue());//No I18N
            rootNode.setAttribute("repl.insert", "0");//No I18N
            rootNode.setAttribute("repl.query", "0");//No I18N
            rootNode.setAttribute("repl.update", "0");//No I18N
            rootNode.setAttribute("repl.delete", "0");//No I18N
            rootNode.setAttribute("repl.command", "0");//No I18N
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Shard opcounters from ops.notSharded and ops.sharded, each section optional and written with
     * the same raw-plus-placeholder pattern.
     */
    private void populateShardOpCounters(Hashtable opshardHash) {
        if (opshardHash == null) {
            return;
        }
        try {
            Hashtable notShardedHash = (Hashtable) opshardHash.get("notSharded");//No I18N
            Hashtable shardedHash = (Hashtable) opshardHash.get("sharded");//No I18N

            if (notShardedHash != null) {
                Integer insertInt = (Integer) notShardedHash.get("insert");//No I18N
                Integer queryInt = (Integer) notShardedHash.get("query");//No I18N
                Integer updateInt = (Integer) notShardedHash.get("update");//No I18N
                Integer deleteInt = (Integer) notShardedHash.get("delete");//No I18N
                Integer commandInt = (Integer) notShardedHash.get("command");//No I18N
                rootNode.setAttribute("shard.notSharded.insertRaw", "" + insertInt.longValue());//No I18N
                rootNode.setAttribute("shard.notSharded.queryRaw", "" + queryInt.longValue());//No I18N
                rootNode.setAttribute("shard.notSharded.updateRaw", "" + updateInt.longValue());//No I18N
                rootNode.setAttribute("shard.notSharded.deleteRaw", "" + deleteInt.longValue());//No I18N
                rootNode.setAttribute("shard.notSharded.commandRaw", "" + commandInt.longValue());//No I18N
                rootNode.setAttribute("shard.notSharded.insert", "0");//No I18N
                rootNode.setAttribute("shard.notSharded.query", "0");//No I18N
                rootNode.setAttribute("shard.notSharded.update", "0");//No I18N
                rootNode.setAttribute("shard.notSharded.delete", "0");//No I18N
                rootNode.setAttribute("shard.notSharded.command", "0");//No I18N
            }
            if (shardedHash != null) {
                Integer insertInt = (Integer) shardedHash.get("insert");//No I18N
                Integer queryInt = (Integer) shardedHash.get("query");//No I18N
                Integer updateInt = (Integer) shardedHash.get("update");//No I18N
                Integer deleteInt = (Integer) shardedHash.get("delete");//No I18N
                Integer commandInt = (Integer) shardedHash.get("command");//No I18N
                rootNode.setAttribute("shard.sharded.insertRaw", "" + insertInt.longValue());//No I18N
                rootNode.setAttribute("shard.sharded.queryRaw", "" + queryInt.longValue());//No I18N
                rootNode.setAttribute("shard.sharded.updateRaw", "" + updateInt.longValue());//No I18N
                rootNode.setAttribute("shard.sharded.deleteRaw", "" + deleteInt.longValue());//No I18N
                rootNode.setAttribute("shard.sharded.commandRaw", "" + commandInt.longValue());//No I18N
                rootNode.setAttribute("shard.sharded.insert", "0");//No I18N
                rootNode.setAttribute("shard.sharded.query", "0");//No I18N
                rootNode.setAttribute("shard.sharded.update", "0");//No I18N
                rootNode.setAttribute("shard.sharded.delete", "0");//No I18N
                rootNode.setAttribute("shard.sharded.command", "0");//No I18N
            }
        } catch (Exception e) {
            EUMLog.log(e.getMessage());
        }
    }

    /**
     * Builds the DBStatistics table: a header row, then one row per database named by
     * listDatabases. The header's seven columns must stay in the order in which populateEachDBInfo
     * adds values. A failure of listDatabases leaves just the header row.
     */
    private void populateDBStats() {
        try {
            Element tabularNode = doc.createElement("TABULAR");//No I18N
            tabularNode.setAttribute("tableName", "DBStatistics");//No I18N
            rootNode.appendChild(tabularNode);
            Element row = doc.createElement("Row");//No I18N
            addRowElement(row, "Database Name");//No I18N
            addRowElement(row, "Collections");//No I18N
            addRowElement(row, "Objects");//No I18N
            addRowElement(row, "AvgObjSize");//No I18N
            addRowElement(row, "DataSize");//No I18N
            addRowElement(row, "Indexes");//No I18N
            addRowElement(row, "IndexSize");//No I18N
            tabularNode.appendChild(row);
            org.bson.Document dbases = db1.runCommand(new org.bson.Document("listDatabases", 1));//No I18N
            Hashtable dbtable = (Hashtable) getObject(dbases.toJson());

            ArrayList dblist = (ArrayList) dbtable.get("databases");//No I18N
            Iterator itt = dblist.iterator();
            while (itt.hasNext()) {
                Hashtable eachDB = (Hashtable) itt.next();
                String name = (String) eachDB.get("name");//No I18N
                // Each database gets its own dbstats call; a failing one is logged and only its
                // row is missing.
                populateEachDBInfo(name, tabularNode);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Runs dbstats on the named database through the client that matches auth and appends one row:
     * collection, object and index counts as text (-1 when missing), average object size and data
     * size in MB, and index size in KB. The row is appended only after all values are read.
     */
    private void populateEachDBInfo(String dbname, Element tabularNode) {
        try {
            Element row = doc.createElement("Row");//No I18N
            MongoDatabase dbcon = null;
            if (auth) {
                dbcon = mongoClient.getDatabase(dbname);
            } else {
                dbcon = anonymousClient.getDatabase(dbname);
            }
            org.bson.Document dbstat = dbcon.runCommand(new org.bson.Document("dbstats", 1));//No I18N
            Hashtable eachDB = (Hashtable) getObject(dbstat.toJson());

            String numColl = eachDB.get("collections") != null ? String.valueOf(eachDB.get("collections")) : "-1";//No I18N
            String object = eachDB.get("objects") != null ? String.valueOf(eachDB.get("objects")) : "-1";//No I18N
            // The size fields may be BigDecimal, Long or Integer; a missing one counts as 0.0.
            Double avgobjsizeL = eachDB.get("avgObjSize") != null ? (eachDB.get("avgObjSize") instanceof BigDecimal ? ((BigDecimal) eachDB.get("avgObjSize")).doubleValue() : eachDB.get("avgObjSize") instanceof Long ? (double) (Long) eachDB.get("avgObjSize") : (double) (Integer) eachDB.get("avgObjSize")) : 0.0;//No I18N
            String avgobjsize = twoDecPer.format(avgobjsizeL / (1048576));//Converting Bytes to MB
            Double dsizeL = eachDB.get("dataSize") != null ? (eachDB.get("dataSize") instanceof BigDecimal ? ((BigDecimal) eachDB.get("dataSize")).doubleValue() : eachDB.get("dataSize") instanceof Long ? (double) (Long) eachDB.get("dataSize") : (double) (Integer) eachDB.get("dataSize")) : 0.0;
            // E.g. a dataSize of 3145728 bytes gives "3", since twoDecPer drops trailing zeros.
            String dsize = twoDecPer.format(dsizeL / (1048576));
            String index = eachDB.get("indexes") != null ? String.valueOf(eachDB.get("indexes")) : "-1";//No I18N
            Double indexsizeL = eachDB.get("indexSize") != null ? (eachDB.get("indexSize") instanceof BigDecimal ? ((BigDecimal) eachDB.get("indexSize")).doubleValue() : eachDB.get("indexSize") instanceof Long ? (double) (Long) eachDB.get("indexSize") : (double) (Integer) eachDB.get("indexSize")) : 0.0;//No I18N
            // indexSize is divided by 1024 only, giving KB, e.g. 2048 gives "2".
            String indexsize = twoDecPer.format(indexsizeL / (1024));

            addRowElement(row, dbname);
            addRowElement(row, numColl);
            addRowElement(row, object);
            addRowElement(row, avgobjsize);
            addRowElement(row, dsize);
            addRowElement(row, index);
            addRowElement(row, indexsize);
            tabularNode.appendChild(row);
        } catch (Exception dbexc) {
            EUMLog.log("Unable to get DB Statistics for database " + dbname + ", Message =" + dbexc.getMessage());//No I18N
            dbexc.printStackTrace();
        }
    }

    /**
     * Appends one Value element holding the text; text nodes are escaped when serialized, so names
     * containing markup characters stay well-formed.
     */
    protected void addRowElement(Element row, String text) {
        Element value = doc.createElement("Value");//No I18N
        Text col = doc.createTextNode(text);//No I18N
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Serializes the whole document with indentation. When the agent.probe system property is
     * true, Util.formatTabularData processes the document first; getData checks probe mode through
     * ObjectHolder.isProbe instead. On any exception, the text written so far, possibly empty, is
     * returned.
     */
    private String getReponseInXml() {
        StringWriter sw = new StringWriter();

        try {
            String isProbe = System.getProperty("agent.probe");//No I18N
            if (isProbe != null && isProbe.equalsIgnoreCase("true")) {
                Util.formatTabularData(doc);
            }
            // The transformer factory comes from SecurityUtil.createTransformerFactory(false)
            // rather than TransformerFactory.newInstance.
            TransformerFactory factory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");//No I18N
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);//No I18N
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sw.toString();
        }
    }

    /**
     * Stores the XML under xmlResponse in the shared mongoMap, replacing any earlier value, and
     * returns that same map.
     */
    private HashMap<String, String> getReponseInMap() {
        mongoMap.put("xmlResponse", getReponseInXml());//No I18N
        return mongoMap;
    }

    /**
     * Copies mid, locid, ct and mt onto the root element and derives the final status:
     * script_availability "1" becomes availability "0", any other value becomes "1", and
     * responseTime mirrors script_responsetime. E.g. a successful ping with script_availability
     * "0" and script_responsetime "8" gives availability "1" and responseTime "8".
     */
    private void setProperties(Hashtable props) {
        try {
            if (props.containsKey("mid")) {//No I18N
                rootNode.setAttribute("mid", (String) props.get("mid"));//No I18N
            }
            if (props.containsKey("locid")) {//No I18N
                rootNode.setAttribute("locid", (String) props.get("locid"));//No I18N
            }
            if (props.containsKey("ct")) {//No I18N
                rootNode.setAttribute("ct", (String) props.get("ct"));//No I18N
            }
            if (props.containsKey("mt")) {//No I18N
                rootNode.setAttribute("mt", (String) props.get("mt"));//No I18N
            }
            if (rootNode.hasAttribute("script_availability")) {//No I18N
                rootNode.setAttribute("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");//No I18N
            }
            if (rootNode.hasAttribute("script_responsetime")) {//No I18N
                rootNode.setAttribute("responseTime", rootNode.getAttribute("script_responsetime"));//No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Discovery variant: puts the same mid, locid, ct, mt and availability values into returnprops
     * instead of the document, adds the error message and error_code when getConnection wrote
     * them, and always marks discovery as true.
     */
    private void setProperties(Hashtable props, HashMap returnprops) {
        try {
            if (props.containsKey("mid")) {//No I18N
                returnprops.put("mid", (String) props.get("mid"));//No I18N
            }
            if (props.containsKey("locid")) {//No I18N
                returnprops.put("locid", (String) props.get("locid"));//No I18N
            }
            if (props.containsKey("ct")) {//No I18N
                returnprops.put("ct", (String) props.get("ct"));//No I18N
            }
            if (props.containsKey("mt")) {//No I18N
                returnprops.put("mt", (String) props.get("mt"));//No I18N
            }
            if (rootNode.hasAttribute("script_availability")) {//No I18N
                returnprops.put("availability", "1".equals(rootNode.getAttribute("script_availability")) ? "0" : "1");//No I18N
            }
            if (rootNode.hasAttribute("custom_dc_error_message")) {//No I18N
                returnprops.put("custom_dc_error_message", rootNode.getAttribute("custom_dc_error_message"));//No I18N
            }
            if (rootNode.hasAttribute("error_code")) {//No I18N
                returnprops.put("error_code", rootNode.getAttribute("error_code"));//No I18N
            }
            returnprops.put("discovery", "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
