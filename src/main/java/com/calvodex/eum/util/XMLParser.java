/*
 * Turns monitor configuration XML into nested maps and maintains an XML settings file of server
 * entries. parse reads an XML string and builds one map with getDetails for a root named UC,
 * otherwise one map for each child of the root; a DELETENODES child also removes matching script
 * files first. getDetails puts the node's own attributes under "properties", its flattened child
 * content under "configuration" (via the recursive getChildNodes) and any DCCOMPONENTS entries
 * under "components". updateAPPServer merges attribute tables into matching entries of
 * conf/AppServer.xml, while parseAPPServer reads such a file keyed by host and port, encrypting
 * plain secrets and writing the file back only when it changed.
 */
package com.calvodex.eum.util;

import com.adventnet.nms.util.XMLDataWriter;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.util.EUMEncryptionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class XMLParser {

    /**
     * Built once when the class loads from the eum.home system property, so changing the property
     * later has no effect here.
     */
    private final static String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private static final String SCRIPT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "scripts" + File.separator;

    /**
     * Holds the id the anonymous filename filter in parse compares against; the filter reads it
     * while listFiles runs, so it must be set just before each listFiles call.
     */
    private static String tempId = "";

    /**
     * Returns one details map per monitor; the list is empty when the root has no children, and on
     * any exception it holds only the maps built before the failure.
     */
    public static ArrayList parse(String confXML) {
        ArrayList mons = new ArrayList();
        try {
            // getBytes uses the platform default charset to turn the text into the bytes the
            // reader parses.
            XMLDataReader x = new XMLDataReader(new ByteArrayInputStream(confXML.getBytes()));
            XMLNode node = x.getRootNode();
            // A UC root is a single monitor, so the whole root becomes one map instead of one map
            // per child.
            if (node.getNodeName().equals("UC")) {
                HashMap idVsDetails = getDetails(node);
                mons.add(idVsDetails);
            } else {
                Vector cNodes = node.getChildNodes();
                for (int i = 0; i < cNodes.size(); i++) {
                    XMLNode mNode = (XMLNode) cNodes.elementAt(i);
                    if ("DELETENODES".equals(mNode.getNodeName())) {
                        String idStr = (String) mNode.getAttribute("names");
                        EUMLog.log("Scripts to be deleted  : " + idStr);
                        if (idStr != null) {
                            // Ids are joined with #SEP#; a leading or doubled separator yields
                            // empty pieces, which the check below skips.
                            String[] ids = idStr.split("#SEP#");
                            // Delete scripts here // 
                            File instanceDir = new File(SCRIPT_DIRECTORY);
                            for (final String id : ids) {
                                if (id.isEmpty()) {
                                    continue;
                                }
                                tempId = id;
                                // Lists only the files in the scripts directory whose names begin
                                // with the current id.
                                File[] filesToDelete = instanceDir.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.startsWith(tempId);
                                    }
                                });
                                // listFiles gives null when the directory is missing or cannot be
                                // read, so that id is skipped.
                                if (filesToDelete == null) {
                                    continue;
                                }
                                for (File f : filesToDelete) {
                                    try {
                                        EUMLog.log("[XMLParser] Deleting script  : " + f.getAbsolutePath());
                                        f.delete();
                                    } catch (Exception e) {
                                        EUMLog.log("[XMLParser] Error while deleting script  : " + f.getAbsolutePath());
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                    // Runs for every child, DELETENODES included, so that node also contributes a
                    // map to the result.
                    HashMap idVsDetails = getDetails(mNode);
                    mons.add(idVsDetails);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mons;
    }

    /**
     * Returns an empty map when an exception is thrown before anything is stored; keys are added
     * only when they have content, except "properties", which is present whenever the attribute
     * list is not null.
     */
    public static HashMap getDetails(XMLNode node) {
        HashMap idVsDetails = new HashMap();
        try {
            Hashtable rootNodeProp = node.getAttributeList();
            Vector childNodes = node.getChildNodes();
            // The components collected one by one (<DCCOMPONENTS><COMPONENT name=".." DefaultPollInterval=".."/></DCCOMPONENTS>)
            // are no part of the configuration: their attributes go on as "components".
            ArrayList components = new ArrayList();
            // Loops over a copy because removing from the Vector while iterating it directly would
            // throw ConcurrentModificationException.
            for (Object child : new ArrayList(childNodes)) {
                if ("DCCOMPONENTS".equals(((XMLNode) child).getNodeName())) {
                    childNodes.remove(child);
                    for (Object component : ((XMLNode) child).getChildNodes()) {
                        components.add(((XMLNode) component).getAttributeList());
                    }
                }
            }
            Hashtable prop = new Hashtable();
            // Concatenating with an empty string turns a missing mt attribute into the text null,
            // so such a node is handled like any mt other than URL-SEQ.
            String mt = rootNodeProp.get("mt") + "";
            // One child and mt not URL-SEQ gives a flat table; for example, mt URL-SEQ with a
            // single Url child still takes the else branch and yields a sequence of one table.
            if (childNodes.size() == 1 && mt != null && !mt.equals("URL-SEQ")) {
                XMLNode cNode = (XMLNode) childNodes.elementAt(0);
                Hashtable cprop = new Hashtable();
                Hashtable childAttributes = cNode.getAttributeList();
                // Descendant values are merged after the child's own attributes, so a descendant
                // key of the same name overwrites the attribute value.
                cprop = getChildNodes(cNode, cprop);
                if (childAttributes != null) {
                    prop.putAll(childAttributes);
                }
                prop.putAll(cprop);
            } else {
                // Each child becomes its own table, kept in document order under "sequence"; with
                // no children the list stays empty and no configuration is stored.
                ArrayList cNodesConf = new ArrayList();
                for (int i = 0; i < childNodes.size(); i++) {
                    Hashtable cprop = new Hashtable();
                    XMLNode cNode = (XMLNode) childNodes.elementAt(i);
                    Hashtable childAttributes = cNode.getAttributeList();
                    if (childAttributes != null) {
                        cprop.putAll(childAttributes);
                    }
                    cprop = getChildNodes(cNode, cprop);
                    cNodesConf.add(cprop);
                }
                if (cNodesConf != null && cNodesConf.size() > 0) {
                    prop.put("sequence", cNodesConf);
                }
            }
            if (prop != null && prop.size() > 0) {
                idVsDetails.put("configuration", prop);
            }
            if (!components.isEmpty()) {
                idVsDetails.put("components", components);
            }
            if (rootNodeProp != null) {
                idVsDetails.put("properties", rootNodeProp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idVsDetails;
    }

    /**
     * Mutates and returns the same table it is given, so keys from later or deeper nodes overwrite
     * earlier ones with the same name.
     */
    public static Hashtable getChildNodes(XMLNode cNode, Hashtable prop) {
        try {
            int childCount = cNode.getChildCount();
            if (childCount > 0) {
                Vector ccNodes = cNode.getChildNodes();
                // Walks direct children in order and recurses into any that have their own
                // children, giving a depth-first flattening; for example, a PD element with text
                // and a CH element with hn, hv and hd attributes add keys PD, hn, hv and hd.
                for (int j = 0; j < childCount; j++) {
                    XMLNode ccNode = (XMLNode) ccNodes.elementAt(j);
                    Hashtable props = ccNode.getAttributeList();
                    String nName = ccNode.getNodeName();
                    String val = ccNode.getNodeValue();
                    //For Process Monitoring 
                    if ("PROCESS".equals(nName)) {
                        // Process entries are gathered into one map under PROCESS instead of being
                        // flattened, so several processes can coexist.
                        HashMap processconfig = (HashMap) prop.get("PROCESS");
                        if (processconfig == null) {
                            processconfig = new HashMap();
                            prop.put("PROCESS", processconfig);
                        }
                        String procname = (String) props.get("PNAME");
                        String procarg = (String) props.get("PARG");
                        // Keyed as name_argument with an array of name, argument and -1; a
                        // repeated name and argument pair replaces the earlier entry.
                        processconfig.put(procname + "_" + procarg, new String[]{procname, procarg, "-1"});
                    } //Rest of the logic 
                    else {
                        if (props != null) {
                            prop.putAll(props);
                        }
                        // Element text is stored under the element name only when both name and
                        // text are non-empty.
                        if (nName != null && !nName.equals("") && val != null && !val.equals("")) {
                            prop.put(nName, val);
                        }
                        if (ccNode.getChildCount() > 0) {
                            prop = getChildNodes(ccNode, prop);
                        }
                    }

                }
            } else {
                // A leaf node contributes its own attributes and its text under its own name.
                Hashtable props = cNode.getAttributeList();
                if (props != null) {
                    prop.putAll(props);
                }
                String nName = cNode.getNodeName();
                String val = cNode.getNodeValue();
                if (nName != null && !nName.equals("") && val != null && !val.equals("")) {
                    prop.put(nName, val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Resolves conf/AppServer.xml against the working directory, returns false when the file is
     * missing or any step throws, and true after the tree is written back.
     */
    public static boolean updateAPPServer(ArrayList<Hashtable> nodes) {

        String confXML = "." + File.separator + "conf" + File.separator + "AppServer.xml";

        try {
            File f = new File(confXML);
            if (!f.exists()) {
                EUMLog.log("AGENT", "XMLParser.updateAPPServer() : File " + confXML + " not found.");
                return false;
            }
            com.adventnet.nms.util.XMLDataReader x = new com.adventnet.nms.util.XMLDataReader(f.getAbsolutePath(), false);
            com.adventnet.nms.util.XMLNode node = x.getRootNode();
            Vector childNodes = node.getChildNodes();

            //Modify
            for (int i = 0; i < nodes.size(); i++) {
                Hashtable nodeProp = nodes.get(i);
                EUMLog.log("AGENT", "[ XMLParser ] Properties from User Installation : " + nodeProp.size());
                // A missing, null or empty id becomes 0 and is also written into the table, so
                // such a table matches the file entry without an id.
                String id = nodeProp.get("id") + "";
                if (id == null || id.equals("null") || id.equals("")) {
                    id = "0";
                    nodeProp.put("id", "0");
                }
                for (int j = 0; j < childNodes.size(); j++) {
                    com.adventnet.nms.util.XMLNode cNode = (com.adventnet.nms.util.XMLNode) childNodes.elementAt(j);
                    Hashtable props = cNode.getAttributeList();
                    String cId = props.get("id") + "";
                    // File entries without an id are treated as id 0 too, mirroring the rule for
                    // the given tables.
                    if (cId == null || cId.equals("") || cId.equals("null")) {
                        cId = "0";
                    }
                    if (id.equals(cId)) {
                        // Given values overwrite existing attributes of the same name; tables
                        // whose id matches no entry change nothing.
                        props.putAll(nodeProp);
                        cNode.setAttributeList(props);
                        // Only the first entry with a matching id is updated.
                        break;
                    }
                }
            }

            // Constructing the writer writes the whole modified tree back to the same file.
            new XMLDataWriter(f.getAbsolutePath(), node);     //No I18N         

            return true;


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Passes no keys, so entries are only read, apart from moving plain secrets into encrypted
     * attributes.
     */
    public static HashMap parseAPPServer(String confXML) {
        return parseAPPServer(confXML, null, null, null);
    }

    /**
     * Returns null when the file does not exist; on an exception it returns the entries read
     * before the failure.
     */
    public static HashMap parseAPPServer(String confXML, String fileKey, String ivKey, String useRunTime) {

        HashMap idVsDetails = new HashMap();
        boolean rewriteXml = false;
        try {
            File f = new File(confXML);
            if (!f.exists()) {
                return null;
            }
            com.adventnet.nms.util.XMLDataReader x = new com.adventnet.nms.util.XMLDataReader(f.getAbsolutePath(), false);
            com.adventnet.nms.util.XMLNode node = x.getRootNode();
            Vector childNodes = node.getChildNodes();

            for (int i = 0; i < childNodes.size(); i++) {
                String apiKey = null;
                com.adventnet.nms.util.XMLNode cNode = (com.adventnet.nms.util.XMLNode) childNodes.elementAt(i);
                Hashtable prop = cNode.getAttributeList();
                String host = (String) prop.get("host");
                String port = (String) prop.get("port");

                // An encrypted key takes precedence; its decrypted value goes only into the
                // returned table, not into the file.
                if (prop.get("encryptedKey") != null && ((String) prop.get("encryptedKey")).trim().length() > 0) {
                    apiKey = EUMEncryptionUtil.decrypt((String) prop.get("encryptedKey"));
                } else if (prop.get("apikey") != null && ((String) prop.get("apikey")).trim().length() == 35) {
                    // If no encrypted REST API key found, then find REST API and encrypt it
                    // If we get 35 character alphanumeric code its REST API
                    apiKey = (String) prop.get("apikey");
                    // A plain 35-character key is replaced in the file by its encrypted form, so
                    // later reads take the first branch.
                    cNode.removeAttribute("apikey");
                    cNode.setAttribute("encryptedKey", EUMEncryptionUtil.encrypt(apiKey));
                    rewriteXml = true;
                }
                if (apiKey != null) {
                    // Stored as apiKey, a key distinct from the file attribute apikey.
                    prop.put("apiKey", apiKey);
                }

                // This is all for encrypt
                if (fileKey != null && !"".equals(fileKey)) {
                    // Removing first and then setting replaces any earlier value; when a key is
                    // given, every entry in the file receives the same encrypted value.
                    cNode.removeAttribute("fileEEKey");
                    cNode.setAttribute("fileEEKey", EUMEncryptionUtil.encrypt(fileKey));
                    rewriteXml = true;
                    EUMLog.log("[XMLParser] Updated file encrypt key");
                }
                if (ivKey != null && !"".equals(ivKey)) {
                    cNode.removeAttribute("fileIVKey");
                    cNode.setAttribute("fileIVKey", EUMEncryptionUtil.encrypt(ivKey));
                    rewriteXml = true;

                    EUMLog.log("[XMLParser] Updated IV key");
                }

                // The plain proxy password is removed from the file and replaced by its encrypted
                // form, which is also added to the returned table.
                if (prop.get("proxy_pass") != null && ((String) prop.get("proxy_pass")).trim().length() > 0) {
                    String encryptedProxyPassword = EUMEncryptionUtil.encrypt((String) prop.get("proxy_pass"));
                    cNode.removeAttribute("proxy_pass");
                    cNode.setAttribute("encryptedProxyPassword", encryptedProxyPassword);
                    rewriteXml = true;
                    prop.put("encryptedProxyPassword", encryptedProxyPassword);
                }

                // Unlike the keys above, useRunTime is stored exactly as given, without
                // encryption.
                if (useRunTime != null && !"".equals(useRunTime)) {
                    cNode.removeAttribute("useRunTime");
                    cNode.setAttribute("useRunTime", useRunTime);
                    rewriteXml = true;

                    EUMLog.log("[XMLParser] Updated useRunTime key");
                }

                // For example, host h and port 8080 give the key h_8080; a later entry with the
                // same host and port replaces the earlier one, and missing attributes give
                // null_null.
                idVsDetails.put(host + "_" + port, prop);
            }
            // The file is rewritten only when a key was moved, encrypted or stored, so a plain
            // read leaves it untouched.
            if (rewriteXml) {
                new XMLDataWriter(f.getAbsolutePath(), node);     //No I18N    
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return idVsDetails;
    }

    /**
     * Parses a sample UC document with mt URL-SEQ and one Url child, then prints its properties
     * and each sequence table.
     */
    public static void main(String[] args) {

        String confXML = "<?xml version=\"1.0\" standalone=\"no\"?><UC mid=\"2000000019151\" ut=\"1294207503366\" mt=\"URL-SEQ\" locid=\"1\" http=\"4\" retry=\"true\" retryDelay=\"5\" log=\"true\" isProxyRequired=\"true\" proxyHost=\"proxy-server\" proxyPort=\"80\" proxyUsername=\"sample-user\" proxyPassword=\"PASSWORD_PLACEHOLDER\"><Url mid=\"2000000019133\" ut=\"1294207503366\" a=\"http://monitored-site.example\" m=\"P\" t=\"30\" acc=\"&quot;implementation for instrumenting&quot;&quot;sdsaasd assa&quot;\" ucc=\"&quot;sampleuser&quot; &quot;implementation for instrumenting&quot;\" md= \"true\" regex= \"implementation\" keyword_case=\"1\" avail_alert=\"2\" unavail_alert=\"2\" ua=\"dddddddd\" regex_alert=\"2\"><PD>name=sampleuser&amp;pwd=PASSWORD_PLACEHOLDER</PD><CH hn=\"ssss_sep_www\" hv=\"ssss_sep_www\" hd=\"_sep_\" /></Url></UC>";

        String module = "";
        ArrayList test = parse(confXML);
        for (int i = 0; i < test.size(); i++) {
            EUMLog.log(module, "Monitor :  " + i);
            HashMap p = (HashMap) test.get(i);
            Hashtable prop = (Hashtable) p.get("properties");
            EUMLog.log(module, "Properties :  " + prop);
            Hashtable con = (Hashtable) p.get("configuration");
            Enumeration en = con.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement() + "";
                // The sequence value is a list of tables and is printed one entry per line; every
                // other key holds a single value.
                if (key.equals("sequence")) {
                    EUMLog.log(module, "Sequence : ");
                    ArrayList se = (ArrayList) con.get(key);
                    for (int j = 0; j < se.size(); j++) {
                        Hashtable t = (Hashtable) se.get(j);
                        EUMLog.log(module, "               " + j + " --> " + t);
                    }
                } else {
                    EUMLog.log(module, key + "= " + con.get(key));
                }
            }
            EUMLog.log(module, "--------------------------------------------------------------");
        }
    }
}
