/*
 * Collects monitoring data from an Oracle NoSQL Database node over JMX and records it in the
 * inherited XML document for one resource. startDatacollection builds the document, connects with
 * the given properties, then calls getPerformanceData, and closes any open JMX connection before
 * returning the document as a map. getPerformanceData writes single values as attributes of
 * rootNode through getAttributes and setAttributeOrDefault. It writes replication node data as a
 * table through getTableAttributes, which uses the static TABULAR, ROW and Value builders.
 * Connection failures become availability and error attributes on rootNode instead of being
 * thrown.
 */
package com.calvodex.eum.NoSql.datacollection;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class NoSqlEUMDataCollector extends GFDataCollector {

    /**
     * Identifier of the monitored resource, set from the "resourceid" property at the start of
     * each run, or "-1" when that property is absent.
     */
    public String resourceid = "-1";

    public HashMap startDatacollection(Properties props) {
        resourceid = props.get("resourceid") != null ? (String) props.get("resourceid") : "-1";
        try {
            // The document must exist before the connection is tried, because every catch branch
            // below writes to rootNode.
            createDocument();
            getConnection(props);
            getPerformanceData(props);
        } catch (ConnectException exc) {
            // An unreachable RMI server sets availability "1" and response time "-1", and the
            // exception message is HTML-encoded before it is stored.
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", IAMEncoder.encodeHTML(exc.getMessage()));
            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
            rootNode.setAttribute("custom_dc_error_code", "error");

            EUMLog.log("Oracle NoSql Datacollector : RMI Server Exception. Message =" + exc.getMessage() + ", Host Name ="
                    + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));

        } catch (Exception exc) {
            // Other failures are told apart only by message text. A missing RMI stub in JNDI and a
            // failed login both set availability "0", while anything else, including a null
            // message, sets "1" with the generic unable-to-connect text.
            if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");

                EUMLog.log("Oracle NoSql Datacollector : RMI Server Stub JNDI path Exception. Message =" + exc.getMessage() + ", Host Name ="
                        + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));

            } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                rootNode.setAttribute("custom_dc_error_code", "error");

                EUMLog.log("Oracle NoSql Datacollector : Login Exception. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName")
                        + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");

                EUMLog.log("Oracle NoSql Datacollector : Unable to Connect Exception. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName")
                        + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
            }
        } finally {
            // Closing in finally releases the connection after success and after every handled
            // failure; a close error is only logged, so the response is still returned.
            if (jmxcon != null) {
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    EUMLog.log("Oracle NoSql Datacollector : Error while Closing JMX Connection. Message =" + ex.getMessage() + ", Host Name =" + props.get("HostName")
                            + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
                }
            }
        }
        return getReponseInMap();
    }

    public void getPerformanceData(Properties prop) {
        try {
            ObjectName adminName = new ObjectName("Oracle NoSQL Database:type=Admin");
            // When the Admin MBean is not registered, AdminId is set to "ReplicationNode" in place
            // of a real id.
            if (server.isRegistered(adminName)) {
                MBeanInfo mBeanInfo = server.getMBeanInfo(adminName);
                MBeanAttributeInfo[] attr = mBeanInfo.getAttributes();
                // AdminId and HttpPort are read only if the MBean's metadata lists them, so an
                // Admin MBean lacking either one just leaves it unset.
                for (MBeanAttributeInfo attrInfo : attr) {
                    String attrName = attrInfo.getName();
                    if (attrName.equals("AdminId")) {
                        setAttributeOrDefault(adminName, "AdminId", "N/A", prop);
                    } else if (attrName.equals("HttpPort")) {
                        setAttributeOrDefault(adminName, "HttpPort", "N/A", prop);
                    }
                }
                String[] adminAttrs = {"LogFileCount", "LogFileLimit", "Master"};
                getAttributes("Oracle NoSQL Database:type=Admin", adminAttrs);
            } else {
                rootNode.setAttribute("AdminId", "ReplicationNode");
            }

            // Each later group is collected even if an earlier group failed, since getAttributes
            // and getTableAttributes log and swallow their own errors; only a failure in the Admin
            // lookup above reaches the outer catch and skips everything after it.
            String[] storageAttrs = {"Capacity", "Hostname", "HAHostname", "HaPortRange", "HostingAdmin", "MemoryMB", "NumCPUs", "RegistryPort",
                "RootDirPath", "SnId", "StoreName"};
            getAttributes("Oracle NoSQL Database:type=StorageNode", storageAttrs);

            String[] repAttrs = {"CacheSize", "CollectEnvStats", "CommitLag", "RepNodeId", "CommitLagThreshold", "IntervalLatAvg",
                "IntervalLatMax", "IntervalStart", "IntervalThroughput", "IntervalTotalOps", "HeapMB", "MultiIntervalLatAvg",
                "MultiIntervalLatMax", "MultiIntervalThroughput", "MultiIntervalTotalOps", "ServiceStatus", "ReplicationState", "MountPoint"};
            // The wildcard pattern matches every RepNode MBean, giving one table row per matched
            // MBean.
            getTableAttributes("RepNode", "Oracle NoSQL Database:type=RepNode,*", repAttrs);

            
            String []operatingSystem = {"FreePhysicalMemorySize","FreeSwapSpaceSize","TotalPhysicalMemorySize","TotalSwapSpaceSize" 
                    ,"CommittedVirtualMemorySize"};
            getAttributes("java.lang:type=OperatingSystem",operatingSystem);
            
            String []Threading = {"DaemonThreadCount","PeakThreadCount","ThreadCount","TotalStartedThreadCount"};
            getAttributes("java.lang:type=Threading",Threading);
            
            String []runTime = {"BootClassPath","ClassPath","SpecVendor","SpecVersion","VmName","VmVendor","Uptime"};
            getAttributes("java.lang:type=Runtime",runTime);
            

        } catch (Exception exe) {
            EUMLog.log("Oracle NoSql Datacollector : Data Collection Failed while Collecting Performance Attributes Message =" + exe.getMessage()
                    + ", Host Name =" + prop.get("HostName") + ", Port =" + prop.get("Port") + ", Resource ID =" + prop.get("resourceid"));
        }

    }

    // A value of "0" is reported as the given default
    private void setAttributeOrDefault(ObjectName objectName, String attributeName, String defaultValue, Properties prop) {
        try {
            // A null attribute value throws on toString, which is caught and logged, so the
            // attribute is left unset; for example AdminId "0" is written as "N/A" and "3" as "3".
            String value = server.getAttribute(objectName, attributeName).toString();
            rootNode.setAttribute(attributeName, "0".equalsIgnoreCase(value) ? defaultValue : value);
        } catch (Exception e) {
            EUMLog.log("Oracle NoSql Datacollector : Data Collection Failed while Collecting Performance Attributes Message =" + e.getMessage()
                    + ", Host Name =" + prop.get("HostName") + ", Port =" + prop.get("Port") + ", Resource ID =" + prop.get("resourceid"));
        }
    }

    /**
     * Builds a table named tableName: a header row holding the attribute names, then one row per
     * MBean matched by objectPattern holding that MBean's values for attrs.
     */
    public void getTableAttributes(String tableName, String objectPattern, String[] attrs) {
        try {
            ObjectName obj = new ObjectName(objectPattern);
            Set<ObjectName> objList = server.queryNames(obj, null);
            // The table node and header row are appended even when no MBean matches, which leaves
            // a header-only table.
            Element tableNode = addTabluarNode(doc, rootNode, tableName);
            ArrayList<Object> header = new ArrayList<>();
            for (String value : attrs) {
                header.add(value);
            }
            addRowToTableNode(doc, tableNode, header);
            for (ObjectName object : objList) {
                try {
                    AttributeList list = server.getAttributes(object, attrs);
                    ArrayList<Object> arrList = new ArrayList<>();
                    try {
                        // If valuesInOrder fails, the error is logged and arrList stays empty, so
                        // an empty row is still added for this MBean.
                        arrList.addAll(valuesInOrder(list, attrs));
                    } catch (Exception exe) {

                        EUMLog.log("Oracle NoSQL Datacollector : Error in Table Data Collection Problem Getting Attribute Value. Table Name=" + tableName + " ObjectPattern=" + objectPattern
                                + "Message= " + exe.getMessage() + ", Attributes =" + Arrays.asList(attrs));
                        exe.printStackTrace();
                    }
                    // addRowToTableNode attaches the row only after every value converts, so a
                    // null value throws before appendChild and this MBean gets no row; the
                    // per-object catch logs it and the loop moves to the next MBean.
                    addRowToTableNode(doc, tableNode, arrList);

                } catch (Exception exe) {

                    EUMLog.log("Oracle NoSQL Datacollector : Error in Table Data Collection Problem Getting Attribute Name. Table Name=" + tableName + " ObjectPattern=" + objectPattern
                            + "Message= " + exe.getMessage() + ", Attributes =" + Arrays.asList(attrs));
                    exe.printStackTrace();
                }
            }

        } catch (Exception exe) {

            EUMLog.log("Oracle NoSQL Datacollector : Error in Table Data Collection. Table Name=" + tableName + " ObjectPattern=" + objectPattern
                    + "Message= " + exe.getMessage() + ", Attributes =" + Arrays.asList(attrs));
            exe.printStackTrace();
        }
    }

    /**
     * Writes each returned attribute of one MBean onto rootNode under its own name and returns the
     * raw list, or null if the name is malformed or the fetch fails; attributes the server could
     * not read are absent from the list and are never written.
     */
    public AttributeList getAttributes(String objectName, String[] attrs) {
        AttributeList list = null;
        try {
            ObjectName obj = new ObjectName(objectName);
            list = server.getAttributes(obj, attrs);
            // Each returned attribute is written under its own name. A null value is caught and
            // logged for that attribute alone, and the loop continues.
            for (int i = 0; i < list.size(); i++) {
                try {
                    Attribute att = (Attribute) list.get(i);
                    rootNode.setAttribute(att.getName(), att.getValue().toString());
                } catch (Exception e) {
                    EUMLog.log("Oracle NoSql Datacollector : Error in Getting Particular Attribute value. Message = " + e.getMessage()
                            + ", ObjectName=" + objectName + ", Attributes=" + Arrays.asList(attrs));
                }
            }
        } catch (Exception e) {
            EUMLog.log("Oracle NoSql Datacollector : Error in Getting Attributes. Message = " + e.getMessage()
                    + ", ObjectName=" + objectName + ", Attributes=" + Arrays.asList(attrs));
        }
        return list;
    }

    /**
     * Creates a TABULAR element tagged with tableName and appends it to rootNode; callers add rows
     * to the returned element.
     */
    public static Element addTabluarNode(Document doc, Element rootNode, String tableName) {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", tableName);
        rootNode.appendChild(tabularNode);
        return tabularNode;
    }

    /**
     * One ROW element with one Value child per list entry, in list order; a null entry throws
     * NullPointerException before the row is attached.
     */
    public static void addRowToTableNode(Document doc, Element tableNode, ArrayList<Object> values) {
        Element row = doc.createElement("ROW");
        for (int i = 0; i < values.size(); i++) {
            addRowElement(doc, row, values.get(i).toString());
        }
        tableNode.appendChild(row);
    }

    public static void addRowElement(Document doc, Element row, String text) {
        Element value = doc.createElement("Value");
        // The text goes into a text node, so the DOM escapes markup characters when the document
        // is serialized.
        Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);

    }
}
