/*
 * Collects Hazelcast cluster and JVM metrics over JMX and writes them as attributes and TABULAR
 * child elements of the inherited rootNode document, which getReponseInMap then returns.
 * hazelcastStartDatacollection creates the document, connects through makeConnection (which can
 * fail over to other ports and hosts), runs getPerformanceData, and maps any failure to
 * script_availability and custom_dc_error attributes. constructInstanceName must run before
 * generateObjectName, because it builds the shared objectNameInstance prefix that every
 * per-instance ObjectName starts with. formMembersTable fills memberHosts, which is later merged
 * into the HostList attribute.
 */
package com.calvodex.eum.Hazelcast.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HazelcastEUMDataCollector extends GFDataCollector {

    /**
     * Set from the resourceid property at the start of each collection and defaults to "-1" when
     * the property is absent.
     */
    public String resourceid = "-1";
    /**
     * Holds the prefix "com.hazelcast:instance=<instance>,type=" built by constructInstanceName,
     * and generateObjectName appends a type and a name key to it.
     */
    public StringBuffer objectNameInstance = new StringBuffer();
    /**
     * Accumulates the host part of each cluster member, each followed by a comma; remDuplicate
     * drops the empty token after the final comma.
     */
    StringBuffer memberHosts = new StringBuffer();

    @Override
    public HashMap startDatacollection(Properties props) {
        return hazelcastStartDatacollection(props);
    }

    public HashMap hazelcastStartDatacollection(Properties props) {
        // props.get returns Object, so a non-String resourceid value would fail this cast before
        // the try block is entered.
        resourceid = props.get("resourceid") != null ? (String) props.get("resourceid"): "-1";
        try {
            // The document is created before connecting because makeConnection's failover path
            // writes instance and error attributes onto rootNode.
            createDocument();
            makeConnection(props);
            getPerformanceData(props);
            // The reported HostList is temp plus the member hosts that formMembersTable collected
            // into memberHosts. Duplicates are removed and first-seen order is kept.
            rootNode.setAttribute("HostList",remDuplicate((props.get("temp")+","+memberHosts.toString())));
        } catch (Exception exc) {
            exc.printStackTrace();
            EUMLog.log("Hazelcast Datacollector : Error occurred while collecting data from Primary HostName =" + props.get("HostName") + " Port =" + props.get("Port") + ". Error Message : " + exc.getMessage());
            // The three branches set script_availability to "0" for a JNDI lookup failure or an
            // authentication failure and to "1" for any other error, each with its own localized
            // message key.
            if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            }
        } finally {
            // The connection is closed whether or not collection succeeded. A close failure is
            // only logged, so the response map is still returned.
            if (jmxcon != null) {
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : Error while Closing JMX Connection. Message =" + ex.getMessage());
                }
            }
        }
        // This is reached after failures too, so the caller receives whatever attributes were
        // written plus the error attributes.
        return getReponseInMap();
    }

    private void getPerformanceData(Properties props) {
        // Must run first, because every later step builds ObjectNames from objectNameInstance and
        // the instance attribute it sets.
        constructInstanceName();
        getInstanceDetails();
        getIMapAttributes();
        getIQueueAttributes();
        getITopicAttributes();
        getMultiMapAttributes();
        getReplicatedMapAttributes();
        getJVMDetails();
    }

    /**
     * Reads standard platform MBeans. Scalar values are copied onto rootNode under their own
     * attribute names, and memory usage is flattened by collectCompositedata into names such as
     * HeapMemoryUsage_used.
     */
    private void getJVMDetails() {
        String[] operatingSystem = {"FreePhysicalMemorySize","FreeSwapSpaceSize","TotalPhysicalMemorySize","TotalSwapSpaceSize","CommittedVirtualMemorySize"};
        String[] threading = {"DaemonThreadCount","PeakThreadCount","ThreadCount","TotalStartedThreadCount"};
        String[] runTime = {"SpecVendor","SpecVersion","VmName","VmVendor","Uptime"};
        String[] data = {"committed","init","max","used"};
        String[] memories = {"HeapMemoryUsage","NonHeapMemoryUsage"};

        try {
            getAttributes(new ObjectName("java.lang:type=OperatingSystem"), operatingSystem);
            getAttributes(new ObjectName("java.lang:type=Threading"), threading);
            getAttributes(new ObjectName("java.lang:type=Runtime"), runTime);
            collectCompositedata(data, memories, new ObjectName("java.lang:type=Memory"));
        }
        catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    private void getReplicatedMapAttributes() {
        // Each structure table has one column per listed attribute, with name last. The wildcard
        // pattern in the call matches every MBean of that type, so each map, queue or topic gets
        // its own row.
        String[] replicatedMap = {"localEventOperationCount","localGetOperationCount","localHits","localOwnedEntryCount","localPutOperationCount","localRemoveOperationCount","size","name"};
        getTableAttributes("ReplicatedMap","com.hazelcast:*,type=ReplicatedMap", replicatedMap);
    }

    private void getMultiMapAttributes() {
        String[] multiMap = {"localBackupCount","localBackupEntryCount","localBackupEntryMemoryCost","localDirtyEntryCount","localEventOperationCount","localGetOperationCount","localHits","localLockedEntryCount","localOwnedEntryCount","localOwnedEntryMemoryCost","localPutOperationCount","size","name"};
        getTableAttributes("MultiMap","com.hazelcast:*,type=MultiMap", multiMap);
    }

    private void getITopicAttributes() {
        String[] iTopic = {"localPublishOperationCount","localReceiveOperationCount","name"};
        getTableAttributes("iTopic","com.hazelcast:*,type=ITopic", iTopic);
    }
    
    private void getIQueueAttributes(){
        String[] iQueue = {"localBackupItemCount","localEmptyPollOperationCount","localEventOperationCount","localOfferOperationCount","localRejectedOfferOperationCount","name"};
        getTableAttributes("iQueue","com.hazelcast:*,type=IQueue", iQueue);
    }

    private void getIMapAttributes() {
        String[] iMap = {"localBackupCount","localBackupEntryCount","localBackupEntryMemoryCost","localDirtyEntryCount","localEventOperationCount","localGetOperationCount","localHeapCost","localHits","localLockedEntryCount","localOwnedEntryCount","localOwnedEntryMemoryCost","localPutOperationCount","localRemoveOperationCount","size","name"};
        getTableAttributes("iMap","com.hazelcast:*,type=IMap", iMap);
    }
    /**
     * Writes instance-level counters onto rootNode. Any exception not absorbed by checkAndReturn,
     * such as a Members read failure or a malformed member string, skips all later sections of
     * this method.
     */
    private void getInstanceDetails() {

        String[] attributes = {"groupName","memberCount","port","running","version"};
        String instance = rootNode.getAttribute("instance");
        ObjectName obj  =null;

        try {
            // The instance's groupName, memberCount, port, running and version values land
            // directly on rootNode through getAttributes.
            getAttributes(generateObjectName(rootNode.getAttribute("instance"), "HazelcastInstance"), attributes);

            //Members
            List<String> members = (ArrayList)server.getAttribute(generateObjectName(instance, "HazelcastInstance"), "Members");
            // Each entry is expected to have one leading character before host:port. Entries are
            // parsed positionally in formMembersTable.
            formMembersTable(members);

            //ClientEndPoints
            rootNode.setAttribute("clientEndpointCount", checkAndReturn(generateObjectName(instance, "HazelcastInstance.ClientEngine"), "clientEndpointCount"));

            //Event Service
            obj = generateObjectName(instance, "HazelcastInstance.EventService");
            rootNode.setAttribute("eventThreadCount", checkAndReturn(obj, "eventThreadCount"));
            rootNode.setAttribute("eventQueueSize", checkAndReturn(obj, "eventQueueSize"));
            rootNode.setAttribute("eventQueueCapacity", checkAndReturn(obj, "eventQueueCapacity"));

            //Networking Service
            obj = generateObjectName(instance, "HazelcastInstance.NetworkingService");
            rootNode.setAttribute("connectionCount", checkAndReturn(obj, "connectionCount"));
            rootNode.setAttribute("clientConnectionCount", checkAndReturn(obj, "clientConnectionCount"));
            rootNode.setAttribute("activeConnectionCount", checkAndReturn(obj, "activeConnectionCount"));

            //Node Details
            obj = generateObjectName("*", "HazelcastInstance.Node");
            if(obj != null) {
                // The value is read twice: once for the null check and once for toString. "[]" is
                // written when it is null.
                rootNode.setAttribute("masterAddress", (server.getAttribute(obj, "masterAddress")!=null)?server.getAttribute(obj, "masterAddress").toString():"[]");
                rootNode.setAttribute("address",  (server.getAttribute(obj, "address")!=null)?server.getAttribute(obj, "address").toString():"[]");
            }

            //Operation Service
            obj = generateObjectName("*", "HazelcastInstance.OperationService");
            rootNode.setAttribute("runningOperationsCount", checkAndReturn(obj, "runningOperationsCount"));
            rootNode.setAttribute("responseQueueSize", checkAndReturn(obj, "responseQueueSize"));
            rootNode.setAttribute("remoteOperationCount", checkAndReturn(obj, "remoteOperationCount"));
            rootNode.setAttribute("operationThreadCount", checkAndReturn(obj, "operationThreadCount"));
            rootNode.setAttribute("executedOperationCount", checkAndReturn(obj, "executedOperationCount"));

            // PartitionService
            obj = generateObjectName("*", "HazelcastInstance.PartitionServiceMBean");
            rootNode.setAttribute("partitionCount", checkAndReturn(obj, "partitionCount"));
            rootNode.setAttribute("activePartitionCount", checkAndReturn(obj, "activePartitionCount"));

            // Both safety flags default to "false" when the MBean returns null. The null check on
            // obj only covers a malformed ObjectName.
            if(obj != null) {
                rootNode.setAttribute("isLocalMemberSafe", (server.getAttribute(obj, "isLocalMemberSafe")!=null)?server.getAttribute(obj, "isLocalMemberSafe").toString():"false");
                rootNode.setAttribute("isClusterSafe",  (server.getAttribute(obj, "isClusterSafe")!= null)?server.getAttribute(obj, "isClusterSafe").toString():"false");
            }
            rootNode.setAttribute("proxyCount", checkAndReturn(generateObjectName("*", "HazelcastInstance.ProxyService"), "proxyCount"));
        }
        catch (Exception exe) {
            exe.printStackTrace();
        }
    }
    
    /**
     * Splits on commas, keeps first occurrences in order, and rejoins. For example, "h1,h2,h1,"
     * splits to [h1,h2,h1] (trailing empty tokens are dropped), the set prints "[h1, h2]", the
     * brackets are stripped, and ", " becomes ",", giving "h1,h2".
     */
    public String remDuplicate(String s){
    	return new LinkedHashSet<String>((Arrays.asList((s.split(","))))).toString().replaceAll("(^\\[|\\]$)", "").replace(", ", ",");
    }

    /**
     * The (int) cast is a checked cast to Integer followed by unboxing. A Long or other type, a
     * null value, or a failed lookup throws, and each of these is reported as "0".
     */
    private String checkAndReturn(ObjectName obj, String attribute) {
        try {
            int value = (int)server.getAttribute(obj, attribute);
            return Integer.toString(value);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Appends a MemberDetails table whose header row is SNo and Member, then one 1-based numbered
     * row per member.
     */
    private void formMembersTable(List<String> members) {
        Element tableNode = addTabluarNode(doc, rootNode,"MemberDetails");
        ArrayList<Object> header = new ArrayList<Object>();
        header.add("SNo");
        header.add("Member");
        addRowToTableNode(doc, tableNode, header);
        for (int i=0;i<members.size();i++) {
            ArrayList<Object> arrList = new ArrayList<Object>();
            arrList.add(i+1);
            // For an entry such as "/h1:5701", the table shows "h1:5701" and memberHosts receives
            // "h1,". An entry without ':' makes indexOf return -1, so the substring call throws to
            // the caller.
            arrList.add(members.get(i).substring(1));
            addRowToTableNode(doc, tableNode, arrList);
            memberHosts.append(members.get(i).substring(1, members.get(i).indexOf(":"))+ ",");
        }

    }

    /**
     * If several HazelcastInstance MBeans carry an instance key, the last one in the set's
     * iteration order wins. When none is found, the default name is used for the prefix but no
     * instance attribute is set.
     */
    public void constructInstanceName() {
        String instance = "_hzInstance_1_dev";
        try {
            ObjectName obj = new ObjectName("com.hazelcast:*,type=HazelcastInstance");
            Set<ObjectName> objList = server.queryNames(obj, null);
            for (ObjectName object : objList) {
                if (object.getKeyProperty("instance") != null) {
                    instance = (object.getKeyProperty("instance")).toString();
                    rootNode.setAttribute("instance", instance);
                }
            }
        }
        catch (Exception e) {
            EUMLog.log("Hazelcast Datacollector : Error in Getting instance and name , Message =" + e.getMessage());
            e.printStackTrace();
        }
        // The buffer is cleared first because this method runs once per failover attempt and again
        // in getPerformanceData, and appending without clearing would stack prefixes.
        objectNameInstance.setLength(0);
        objectNameInstance.append("com.hazelcast:instance=" + instance + ",type=");
    }

    /**
     * Returns null when the composed string is not a valid ObjectName, and callers such as
     * checkAndReturn then fall back to their defaults.
     */
    public ObjectName generateObjectName(String name, String type) {
        try {
            if ("*".equals(name)) {
                // If constructName finds nothing it returns "*", which makes the result a pattern
                // name rather than a single MBean.
                return new ObjectName(objectNameInstance + type + ",name=" + constructName(type));
            }
            return new ObjectName((objectNameInstance +type + ","+ "name" + "=" + name));
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the name key of the first MBean of the given type that has one. The result is "*"
     * when none match or the query fails; the local default is never returned.
     */
    public String constructName(String type) {
        String name = "_hzInstance_1_dev";
        try {
            ObjectName obj = new ObjectName("com.hazelcast:*,type=" + type);
            Set<ObjectName> objList = server.queryNames(obj, null);
            for (ObjectName object : objList) {
                if (object.getKeyProperty("name") != null) {
                    name = (object.getKeyProperty("name")).toString();
                    return name;
                }
            }
        }
        catch (Exception e) {
            EUMLog.log("Hazelcast Datacollector : Error in Getting instance and name , Message =" + e.getMessage());
            e.printStackTrace();
        }
        return "*";
    }

    /**
     * Copies each returned attribute onto rootNode and returns the AttributeList. The list is null
     * if the whole query fails. The MBean server leaves unreadable attributes out of the list, so
     * it can be shorter than attrs.
     */
    public AttributeList getAttributes(ObjectName objectName, String[] attrs) {
        AttributeList list = null;
        try {
            list = server.getAttributes(objectName, attrs);
            // Writes each returned Attribute under its own name. A failure at one index is logged
            // and skipped, so the remaining attributes are still set.
            for (int i = 0; i < list.size(); i++) {
                try {
                    Attribute att = (Attribute) list.get(i);
                    // A null attribute value makes toString throw, which the inner catch logs
                    // before the loop moves on.
                    rootNode.setAttribute(att.getName(), att.getValue().toString());
                }
                catch (Exception e) {
                    EUMLog.log("Hazelcast Datacollector : Error in Getting Particular Attribute value. Message = " + e.getMessage()+", ObjectName="+objectName+", Attributes="+Arrays.asList(attrs));
                }
            }
        }
        catch (Exception e) {
            EUMLog.log("Hazelcast Datacollector : Error in Getting Attributes. Message = " + e.getMessage()+", ObjectName="+objectName+", Attributes="+Arrays.asList(attrs));
        }
        return list;
    }

    /**
     * Adds a table named tableName whose first row is the attribute names. Each MBean matching
     * objectPattern then gets one row built from the inherited valuesInOrder. A table with no
     * matches still holds its header row.
     */
    public void getTableAttributes(String tableName, String objectPattern, String[] attrs){
        try {
            ObjectName obj = new ObjectName(objectPattern);
            Set<ObjectName> objList = server.queryNames(obj, null);
            Element tableNode = addTabluarNode(doc, rootNode,tableName);
            ArrayList<Object> header = new ArrayList<Object>();
            for (String value : attrs) {
                header.add(value);
            }
            addRowToTableNode(doc, tableNode, header);
            for(ObjectName object : objList) {
                try{
                    AttributeList list = server.getAttributes(object, attrs);
                    ArrayList<Object> arrList = new ArrayList<Object>();
                    // If valuesInOrder throws, an empty ROW is still appended, so the table keeps
                    // one row per matched MBean.
                    try {
                        arrList.addAll(valuesInOrder(list, attrs));
                    }
                    catch (Exception exe) {
                        EUMLog.log("Hazelcast Datacollector : Error in Table Data Collection Problem Getting Attribute Value. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
                        exe.printStackTrace();
                    }
                    addRowToTableNode(doc, tableNode, arrList);

                }
                catch (Exception exe) {
                    EUMLog.log("Hazelcast Datacollector : Error in Table Data Collection Problem Getting Attribute Name. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
                    exe.printStackTrace();
                }
            }
        }
        catch (Exception exe) {
            EUMLog.log("Hazelcast Datacollector : Error in Table Data Collection. Table Name="+tableName+" ObjectPattern="+objectPattern+"Message= "+exe.getMessage()+", Attributes ="+Arrays.asList(attrs));
            exe.printStackTrace();
        }
    }


    /**
     * Creates a TABULAR element tagged with tableName and attaches it to rootNode, so tables
     * appear in the order they are collected.
     */
    public static Element addTabluarNode(Document doc, Element rootNode,String tableName) {
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", tableName);
        rootNode.appendChild(tabularNode);
        return tabularNode;
    }

    /**
     * Each value becomes a Value child holding its toString text, so a null entry throws
     * NullPointerException here.
     */
    public static void addRowToTableNode(Document doc, Element tableNode, ArrayList<Object> values) {
        Element row = doc.createElement("ROW");
        for(int i=0; i<values.size(); i++) {
            addRowElement(doc, row, values.get(i).toString());
        }
        tableNode.appendChild(row);
    }

    public static void addRowElement(org.w3c.dom.Document doc, Element row, String text) {
        org.w3c.dom.Element value = doc.createElement("Value");
        org.w3c.dom.Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }

    /**
     * Tries the configured connection first. On failure it tries other port and host combinations,
     * and on success through a fallback it flags the primary as failed. If every combination
     * fails, the original exception is rethrown. On success, props keeps the Port and HostName
     * that worked.
     */
    public void makeConnection(Properties props) throws Exception {
        try {
            getConnection(props);
        }
        catch (Exception e) {
            e.printStackTrace();
            List<Integer> portList = new ArrayList<>();
            try {
                // Ports come from Port followed by PortAdd. For example, Port "9999" with PortAdd
                // "9998,9997" gives [9999, 9998, 9997].
                String port = new String();
                if (props.containsKey("PortAdd") && props.getProperty("PortAdd") != null) {
                     port = props.getProperty("Port") + "," + props.getProperty("PortAdd");
                } else {
                    port = props.getProperty("Port");
                }
                StringTokenizer st = new StringTokenizer(port, ",");
                while (st.hasMoreTokens()) {
                    portList.add(Integer.parseInt(st.nextElement().toString()));
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                // A parse failure keeps any ports already added and appends Port again.
                portList.add(Integer.parseInt(props.getProperty("Port")));
                EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : No Additional Port");
            }
            List<String> machineList = new ArrayList<>();
            try {
                // Hosts come from the comma-separated HostList. If it is missing, the resulting
                // exception falls back to the single HostName.
                String hostList = props.get("HostList").toString();
                StringTokenizer stm = new StringTokenizer(hostList, ",");
                machineList.add(stm.nextElement().toString());

                while (stm.hasMoreTokens()) {
                    machineList.add(stm.nextElement().toString());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                machineList.add(props.getProperty("HostName"));
                EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : Error Connection Failure.Message= "+e1.getMessage());
            }
            int portcount = 1;
            int machinecount = 0;
            // portcount starts at 1, so on the first host the loop begins at the second port.
            // After each host it resets to 0, so later hosts try every port. With three ports and
            // hosts [A,B], the order is A:p1, A:p2, B:p0, B:p1, B:p2.
            while ((portcount == 1 || portcount < portList.size()) && machinecount < machineList.size()) {
                try {
                    props.put("Port", Integer.toString(portList.get(portcount)));
                    props.put("HostName", machineList.get(machinecount));
                    getConnection(props);
                    constructInstanceName();
                    ObjectName on = generateObjectName(rootNode.getAttribute("instance"), "HazelcastInstance");
                    // A connection counts only if the instance MBean exposes Members. Otherwise
                    // the loop advances to the next port, or to the next host at the end of the
                    // list.
                    if(server.getAttribute(on, "Members") == null) {
                        EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : Connected to Port ="+props.get("Port")+"HostName ="+props.get("HostName")+"Failed Since it is not a Hazelcast JMX PortMessage= "+e.getMessage());
                        portcount++;
                        if (portcount >= portList.size()) {
                            portcount=0;
                            machinecount++;
                        }
                        continue;
                    }
                    EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : Connected to Port ="+props.get("Port")+"HostName ="+props.get("HostName")+"Successfully ConnectedMessage= "+e.getMessage());

                    String connectedHost[] = {props.get("HostName").toString(),props.get("Port").toString()};
                    // Reaching here means collection continues on a fallback node. Availability is
                    // set to "0" and the message names the host and port now in use, and the
                    // return skips the rethrow.
                    rootNode.setAttribute("script_availability", "0");
                    rootNode.setAttribute("custom_dc_error_message", "Hazelcast Primary node is failed, currently the datacollection is happening through Host : " + props.get("HostName") + " and Port : "+ props.get("Port"));
                    rootNode.setAttribute("custom_dc_error_code", "error");
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    EUMLog.log("Hazelcast Datacollector("+props.getProperty("resourceid")+") : Connected to Port ="+props.get("Port")+"HostName ="+props.get("HostName")+"Failed Since No JMX is running in thisMessage= "+e.getMessage());
                    // Any failure in the attempt, including an out-of-range port index, advances
                    // the same way as a non-Hazelcast port.
                    portcount++;
                    if (portcount >= portList.size()) {
                        portcount=0;
                        machinecount++;
                    }
                }
            }
            // Every combination failed, so the original primary-connection exception is rethrown,
            // and the caller maps it to error attributes.
            throw e;
        }
    }

    /**
     * Reads each composite attribute named in memories and writes each key in data as
     * memories_data. For example, HeapMemoryUsage with key used becomes HeapMemoryUsage_used.
     */
    public void collectCompositedata(String[] data, String[] memories, ObjectName obj){
        try {
            for(int i=0;i<memories.length;i++){
                CompositeData composite = (CompositeData)server.getAttribute(obj,memories[i]);
                for (int j=0;j<data.length;j++){
                    try{
                        // A missing key or null value skips only that one attribute.
                        rootNode.setAttribute(memories[i]+"_"+data[j],composite.get(data[j]).toString() );
                    }  catch (Exception e) {
                        EUMLog.log("Hazelcast DataCollector : Datacollection error while getting Composite data Exception ="+e.getMessage());
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure fetching one composite stops the remaining memory groups.
            EUMLog.log("Hazelcast DataCollector : Datacollection failed while retrieving JVM Data Exception ="+e.getMessage());
        }
    }
}
