/*
 * Collects status, configuration, performance and inventory data for one Oracle VM server and
 * returns it as an XML response string. startDatacollection first authenticates through checkAuth,
 * which creates the connection handler that every later fetch uses. It then requests the server's
 * own XML record and, only when its run state is RUNNING, fills a shared attribute map and three
 * table models from that record and from follow-up requests to the URIs it lists. The map and
 * tables are handed to an XML response creator, and once a connection was made the handler is
 * logged out in a finally block.
 */
package com.calvodex.eum.oraclevm.datacollector;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.DCXmlResponseCreator;

import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OVMServerEUMDataCollector implements DataCollectorInterface {
    /**
     * Flat name/value attributes for the response: checkAuth seeds the availability and message
     * keys, the collectors add their own, and the whole map is passed to setDCAttributes.
     * Hashtable throws on a null value, so every put must receive a non-null string.
     */
    protected Hashtable<String, String> dcAttributeMap = new Hashtable<>();

    private DocumentBuilderFactory docFactory;
    private DocumentBuilder docBuilder;
    private Document doc;
    private Element rootNode;
    /**
     * Created fresh by checkAuth on each run. Every later request and the final logOut go through
     * it, so nothing that fetches data may run before checkAuth.
     */
    OracleVMConnectionHandler connHandler = null;
    DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();

    /**
     * Each builder adds its column names both as columns and as a header row at index 0, so a
     * model holds data only when its row count exceeds 1. The network, disk and VM models are
     * filled by getNetworkData, getDiskData and getVMs.
     */
    DefaultTableModel networkTableModel = new DefaultTableModel();
    DefaultTableModel diskTableModel = new DefaultTableModel();
    DefaultTableModel fileSystemTableModel = new DefaultTableModel();
    DefaultTableModel vmTableModel = new DefaultTableModel();
    OVMUtil ovmUtil = new OVMUtil();

    /**
     * Returns a map whose xmlResponse entry holds the XML. When an exception escapes collection or
     * authentication, the map comes back without that entry.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        // The response is built on this local creator, which hides the field of the same name.
        DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
        HashMap<String, String> toRet = new HashMap<String, String>();
        try {
            // Must come first: it creates connHandler and stores the availability and message that
            // the not-connected branch sends unchanged.
            boolean isConnected = checkAuth(props);
            if (isConnected) {
                try {
                    // The placeholder is then swapped for connHandler.getServerID(). For example,
                    // a server ID of 1 gives /ovm/core/wsapi/rest/Server/1.
                    String queryString = OVMUtil.getQueryString("/Server/<ServerID>");
                    queryString = queryString.replaceAll("<ServerID>", connHandler.getServerID());
                    Element rootElement=connHandler.getResponseForURI(queryString);
                    if (rootElement != null) {
                        // Takes the first serverRunState element anywhere in the record. If there
                        // is none, item(0) is null, and the resulting exception is caught below,
                        // leaving no xmlResponse.
                        String ovmServRunState = rootElement.getElementsByTagName("serverRunState").item(0).getTextContent();
                        if ("RUNNING".equalsIgnoreCase(ovmServRunState)) {
                            // Config and metrics go into dcAttributeMap, while the table builders
                            // use rootElement and follow-up requests. The map is handed to the
                            // creator only after all of them have run.
                            getConfigData(rootElement);
                            getPerfMetrics();
                            getNetworkData(rootElement);
                            getDiskData(rootElement);
                            // AddVMS selects the VM table layout: 1 adds availability columns, 2
                            // gives a shorter layout, and any other number gives no VM table. A
                            // missing or non-numeric value throws NumberFormatException, which
                            // skips the response but still logs out.
                            int addVMs= Integer.parseInt((String)props.get("AddVMS"));
                            getVMs(rootElement,addVMs);

                            xmlCreator.setDCAttributes(dcAttributeMap);
                            String childResourceTypeName = "OVMVirtualMachine";
                            String delimeter = "|";
                            // The threshold is greater than 1 because row 0 is the header, so at
                            // least one VM row is needed. VM rows go out as child resources joined
                            // by "|", while the tables below use " |".
                            if (vmTableModel.getRowCount() > 1) {
                                xmlCreator.setChildResourceNodes(childResourceTypeName, delimeter, vmTableModel);
                            }
                            String tableName="DiskDetails";
                            delimeter=" |";
                            if (diskTableModel.getRowCount() > 1) {
                                xmlCreator.setTabularNodes(tableName, delimeter, diskTableModel);
                            }
                            if (fileSystemTableModel.getRowCount() > 1) {
                                tableName="FileSystem";
                                xmlCreator.setTabularNodes(tableName, delimeter, fileSystemTableModel);
                            }
                            if (networkTableModel.getRowCount() > 1) {
                                tableName="NetworkIntf";
                                xmlCreator.setTabularNodes(tableName, delimeter, networkTableModel);
                            }
                        } else {
                            String errorMsg = "Oracle VM Server is in " + ovmServRunState + " state.";
                            // Any state other than RUNNING (compared case-insensitively) is
                            // reported as availability 1, with the state in the message. This
                            // overwrites what checkAuth stored, and no config, metrics or tables
                            // are collected.
                            dcAttributeMap.put("script_availability", "1");
                            dcAttributeMap.put("script_message", errorMsg);
                            xmlCreator.setDCAttributes(dcAttributeMap);
                        }
                    } else {
                        String errorMsg = "Unable to found response from OracleVM Server.";
                        // A null record is reported the same way as a non-running server.
                        dcAttributeMap.put("script_availability", "1");
                        dcAttributeMap.put("script_message", errorMsg);
                        xmlCreator.setDCAttributes(dcAttributeMap);
                    }
                    // Reached by both the running and the error branches. An exception before this
                    // line leaves toRet empty.
                    toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether collection succeeded or threw, so the session opened by
                    // checkAuth is closed. It is not reached when authentication failed.
                    connHandler.logOut();
                }
            } else {
                //Set availability value here
                xmlCreator.setDCAttributes(dcAttributeMap);
                // Sends only the availability and message that checkAuth stored.
                toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Replaces connHandler with a new handler, connects using props, and copies the handler's
     * availability and message into dcAttributeMap on both success and failure. The AUTHPASSED
     * entry is unboxed, so a result without it throws, and startDatacollection then returns a map
     * with no response.
     */
    protected boolean checkAuth(Hashtable props) {
        boolean isAuthPassed = false;
        connHandler= new OracleVMConnectionHandler();
        Hashtable result=connHandler.connectToOVMManager(props);
        isAuthPassed= (Boolean) result.get("AUTHPASSED");

        dcAttributeMap.put("script_availability", (String)result.get("script_availability"));
        dcAttributeMap.put("script_message", (String)result.get("script_message"));
        return isAuthPassed;
    }

    /**
     * Reads server, control-domain and CPU attributes from the server record into dcAttributeMap.
     * getElementsByTagName searches all descendants, so each lookup takes the first match in
     * document order, not necessarily a direct child, and a missing element yields an empty
     * string. Everything runs in one try: an exception such as a non-numeric memory value stops
     * the method and leaves later attributes unset, while earlier puts stay.
     */
    private void getConfigData(Element rootElement) {
        String serverName="";
        String serverID="";
        String ip="";
        String maintenanceMode="";
        String runState="";
        String ovmVersion="";
        String ethernetPorts="";
        String hypervisorType="";
        String totalMemory="";

        String domainName="";
        String domainOS="";
        String domainType="";
        String domainMemory="";

        String type="";
        String coresPerSocket="";
        String cpuCount="";
        String threadsPerCore="";
        String cpuSpeed="";
        String cpuSockets="";

        try{
            // Name and value come from the first id element; without one, both stay empty.
            if (rootElement.getElementsByTagName("id").getLength() > 0) {
                Element idEle = (Element) rootElement.getElementsByTagName("id").item(0);
                serverName=idEle.getElementsByTagName("name").item(0) !=null ? idEle.getElementsByTagName("name").item(0).getTextContent():"";
                serverID=idEle.getElementsByTagName("value").item(0) !=null ? idEle.getElementsByTagName("value").item(0).getTextContent():"";
            }
            ip=rootElement.getElementsByTagName("ipAddress").item(0) !=null ? rootElement.getElementsByTagName("ipAddress").item(0).getTextContent():"";
            maintenanceMode=rootElement.getElementsByTagName("maintenanceMode").item(0) !=null ? rootElement.getElementsByTagName("maintenanceMode").item(0).getTextContent():"";
            runState=rootElement.getElementsByTagName("serverRunState").item(0) !=null ? rootElement.getElementsByTagName("serverRunState").item(0).getTextContent():"";
            ovmVersion=rootElement.getElementsByTagName("ovmVersion").item(0) !=null ? rootElement.getElementsByTagName("ovmVersion").item(0).getTextContent():"";
            // Count of ethernetPortIds elements. For example, two listed ports give "2" and no
            // ports give "0".
            ethernetPorts=rootElement.getElementsByTagName("ethernetPortIds")!= null ? String.valueOf(rootElement.getElementsByTagName("ethernetPortIds").getLength()):"";
            //Hypervisor type
            if (rootElement.getElementsByTagName("hypervisor").getLength() > 0) {
                Element hypervisorEle = (Element) rootElement.getElementsByTagName("hypervisor").item(0);
                hypervisorType = hypervisorEle.getElementsByTagName("type").item(0) != null ? hypervisorEle.getElementsByTagName("type").item(0).getTextContent() : "";
            }
            // First memory element in document order, stored as received without conversion.
            totalMemory=rootElement.getElementsByTagName("memory").item(0) !=null ? rootElement.getElementsByTagName("memory").item(0).getTextContent():"";

            dcAttributeMap.put("Name", serverName);
            dcAttributeMap.put("ServerID", serverID);
            dcAttributeMap.put("IPAddress", ip);
            dcAttributeMap.put("MaintenanceMode", maintenanceMode);
            dcAttributeMap.put("OVMVersion", ovmVersion);
            dcAttributeMap.put("Status", runState);
            dcAttributeMap.put("HypervisorType", hypervisorType);
            dcAttributeMap.put("EthernetPorts", ethernetPorts);
            dcAttributeMap.put("TotalMemory", totalMemory);

            //Domain Details
            if (rootElement.getElementsByTagName("controlDomainIds").getLength() > 0) {
                // One extra request fetches the control domain's own record from the uri under the
                // first controlDomainIds element. The domain keys are added only when that
                // response is non-null.
                Element controlDomainEle = (Element) rootElement.getElementsByTagName("controlDomainIds").item(0);
                domainName=controlDomainEle.getElementsByTagName("name").item(0) !=null ? controlDomainEle.getElementsByTagName("name").item(0).getTextContent():"";
                String uri=controlDomainEle.getElementsByTagName("uri").item(0) !=null ? controlDomainEle.getElementsByTagName("uri").item(0).getTextContent():"";
                Element domainRootElement=connHandler.getResponseForURI(uri);
                if(domainRootElement != null){
                    domainOS=domainRootElement.getElementsByTagName("osName").item(0) !=null ? domainRootElement.getElementsByTagName("osName").item(0).getTextContent():"";
                    domainType=domainRootElement.getElementsByTagName("osType").item(0) !=null ? domainRootElement.getElementsByTagName("osType").item(0).getTextContent():"";
                    dcAttributeMap.put("domainName", domainName);
                    dcAttributeMap.put("domainOSName", domainOS);
                    dcAttributeMap.put("domainOSType", domainType);
                    if(domainRootElement.getElementsByTagName("memory").item(0) !=null){
                        double memDoubleVal =Double.parseDouble(domainRootElement.getElementsByTagName("memory").item(0).getTextContent());
                        // Divides by 1024 and keeps two decimals in the default locale. For
                        // example, 4096 becomes "4.00"; without a memory element, domainMemory
                        // stays empty.
                        domainMemory=String.format("%.2f", memDoubleVal/1024);
                    }
                    dcAttributeMap.put("domainMemory", domainMemory);
                }
            }

            //CPU Attributes
            type=rootElement.getElementsByTagName("processorType").item(0) !=null ? rootElement.getElementsByTagName("processorType").item(0).getTextContent():"";
            coresPerSocket=rootElement.getElementsByTagName("coresPerProcessorSocket").item(0) !=null ? rootElement.getElementsByTagName("coresPerProcessorSocket").item(0).getTextContent():"";
            threadsPerCore=rootElement.getElementsByTagName("threadsPerCore").item(0) !=null ? rootElement.getElementsByTagName("threadsPerCore").item(0).getTextContent():"";
            // Count of cpuIds elements, always a number, so it is never empty.
            cpuCount=rootElement.getElementsByTagName("cpuIds") != null ? String.valueOf(rootElement.getElementsByTagName("cpuIds").getLength()):"";
            if(rootElement.getElementsByTagName("processorSpeed").item(0) !=null){
                double speedInKHz=Double.parseDouble(rootElement.getElementsByTagName("processorSpeed").item(0).getTextContent());
                // Divides by 1,000,000 and keeps two decimals. For example, 2400000 becomes
                // "2.40".
                double speedInGHz=speedInKHz/1000000;
                cpuSpeed=String.format("%.2f", speedInGHz);
            }
            // Integer division truncates. For example, 16 CPUs with 4 cores per socket and 2
            // threads per core give 2 sockets, while 12 would give 1. A zero divisor throws, is
            // caught, and leaves all six CPU keys unset.
            if(!cpuCount.isEmpty() && !coresPerSocket.isEmpty() && !threadsPerCore.isEmpty()){
                cpuSockets=String.valueOf(Integer.parseInt(cpuCount)/(Integer.parseInt(coresPerSocket)*Integer.parseInt(threadsPerCore)));
            }
            dcAttributeMap.put("Type", type);
            dcAttributeMap.put("CPUCount", cpuCount);
            dcAttributeMap.put("CoresPerSockets", coresPerSocket);
            dcAttributeMap.put("ThreadsPerCore", threadsPerCore);
            dcAttributeMap.put("CPUSockets", cpuSockets);
            dcAttributeMap.put("CPUSpeed", cpuSpeed);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one row per listed Ethernet port to networkTableModel, fetching each port's record from
     * its uri. Cells start as "-" and are overwritten when the port record has the element, except
     * the interface name, which becomes an empty string when missing. Ports with no uri or a null
     * response add no row, and an exception stops the loop while keeping rows already added.
     */
    private void getNetworkData(Element rootElement) {
        String[] columnNames = {
                "InterfaceName",
                "Status",
                "MACAddress",
                "Network",
                "MTU",
                "IPAddress"
        };
        for(String columnName:columnNames){
            networkTableModel.addColumn(columnName);
        }
        // Header row at index 0, which is why startDatacollection requires more than one row.
        networkTableModel.addRow(columnNames);
        try {

            int ethernetPortCount=rootElement.getElementsByTagName("ethernetPortIds")!= null ? rootElement.getElementsByTagName("ethernetPortIds").getLength():0;
            for(int i=0;i<ethernetPortCount;i++){
                String[] rows=new String[columnNames.length];
                for(int j=0;j<columnNames.length;j++){
                    rows[j]="-";
                }
                // item(i) indexes all ethernetPortIds descendants in document order, matching the
                // count taken above.
                Element ethernetPortIdEle=(Element) rootElement.getElementsByTagName("ethernetPortIds").item(i);
                String ethernetURI=ethernetPortIdEle.getElementsByTagName("uri").item(0) !=null ? ethernetPortIdEle.getElementsByTagName("uri").item(0).getTextContent():"";
                if(ethernetURI.length()>0){
                    Element ethernetRootEle=connHandler.getResponseForURI(ethernetURI);
                    if(ethernetRootEle !=null){
                        rows[0]=ethernetRootEle.getElementsByTagName("interfaceName").item(0) !=null ? ethernetRootEle.getElementsByTagName("interfaceName").item(0).getTextContent():"";
                        rows[1]=ethernetRootEle.getElementsByTagName("portState").item(0) !=null ? ethernetRootEle.getElementsByTagName("portState").item(0).getTextContent():"-";
                        rows[2]=ethernetRootEle.getElementsByTagName("macAddress").item(0) !=null ? ethernetRootEle.getElementsByTagName("macAddress").item(0).getTextContent():"-";
                        if (ethernetRootEle.getElementsByTagName("networkId").getLength() > 0) {
                            Element ethernetNetworkIdEle = (Element) ethernetRootEle.getElementsByTagName("networkId").item(0);
                            // Network name comes from the first networkId element; the IP address
                            // below comes from the first address under the first IPAddresses
                            // element.
                            rows[3]=ethernetNetworkIdEle.getElementsByTagName("name").item(0) !=null ? ethernetNetworkIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
                        }
                        rows[4]=ethernetRootEle.getElementsByTagName("mtu").item(0) !=null ? ethernetRootEle.getElementsByTagName("mtu").item(0).getTextContent():"-";
                        if (ethernetRootEle.getElementsByTagName("IPAddresses").getLength() > 0) {
                            Element ethernetIpEle = (Element) ethernetRootEle.getElementsByTagName("IPAddresses").item(0);
                            rows[5]=ethernetIpEle.getElementsByTagName("address").item(0) !=null ? ethernetIpEle.getElementsByTagName("address").item(0).getTextContent():"-";
                        }
                        networkTableModel.addRow(rows);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Adds one row per storageElementIds entry to diskTableModel, built from the element's own
     * record. When a storage array is referenced, a further request reads the array's record for
     * the plugin name. Cells default to "-", and entries without a uri or with a null response are
     * skipped.
     */
    private void getDiskData(Element rootElement) {
        String diskName="";
        String diskId="";
        String[] diskColumnNames={
                "DiskName",
                "DiskId",
                "DiskSize",
                "VolGroup",
                "SANServer",
                "DiskType",
                "StoragePluginName"
        };
        for(String columnName:diskColumnNames){
            diskTableModel.addColumn(columnName);
        }
        diskTableModel.addRow(diskColumnNames);
        try {

            int storageEleCount=rootElement.getElementsByTagName("storageElementIds")!= null ? rootElement.getElementsByTagName("storageElementIds").getLength():0;
            for(int i=0;i<storageEleCount;i++){
                String[] diskRows=new String[diskColumnNames.length];
                for(int j=0;j<diskColumnNames.length;j++){
                    diskRows[j]="-";
                }
                Element storageEle=(Element) rootElement.getElementsByTagName("storageElementIds").item(i);
                String storageElementURI=storageEle.getElementsByTagName("uri").item(0) !=null ? storageEle.getElementsByTagName("uri").item(0).getTextContent():"";
                if(storageElementURI.length()>0){
                    Element storageRootEle=connHandler.getResponseForURI(storageElementURI);
                    if(storageRootEle != null){
                        if (storageRootEle.getElementsByTagName("id").getLength() > 0) {
                            Element storageIdEle=(Element) storageRootEle.getElementsByTagName("id").item(0);
                            // Disk name and ID come from the first id element of the storage
                            // record; the size below is stored as received.
                            diskRows[0]=storageIdEle.getElementsByTagName("name").item(0) !=null ? storageIdEle.getElementsByTagName("name").item(0).getTextContent():"-";
                            diskRows[1]=storageIdEle.getElementsByTagName("value").item(0) !=null ? storageIdEle.getElementsByTagName("value").item(0).getTextContent():"-";
                        }
                        diskRows[2]=storageRootEle.getElementsByTagName("size").item(0) !=null ? storageRootEle.getElementsByTagName("size").item(0).getTextContent():"-";

                        if (storageRootEle.getElementsByTagName("volumeGroupId").getLength() > 0) {
                            Element volGroupEle = (Element) storageRootEle.getElementsByTagName("volumeGroupId").item(0);
                            diskRows[3]=volGroupEle.getElementsByTagName("name").item(0) !=null ? volGroupEle.getElementsByTagName("name").item(0).getTextContent():"-";
                        }
                        if (storageRootEle.getElementsByTagName("storageArrayId").getLength() > 0) {
                            Element storageArrayEle=(Element) storageRootEle.getElementsByTagName("storageArrayId").item(0);
                            diskRows[4]=storageArrayEle.getElementsByTagName("name").item(0) !=null ? storageArrayEle.getElementsByTagName("name").item(0).getTextContent():"-";
                            // An empty array uri skips the second request, leaving
                            // StoragePluginName as "-".
                            String stArrayURI=storageArrayEle.getElementsByTagName("uri").item(0) !=null ? storageArrayEle.getElementsByTagName("uri").item(0).getTextContent():"";
                            if(stArrayURI.length()>0){
                                Element stArrayEle=connHandler.getResponseForURI(stArrayURI);
                                if(stArrayEle !=null){
                                    if (stArrayEle.getElementsByTagName("storageArrayPluginId").getLength() > 0) {
                                        Element stPluginIdEle = (Element) stArrayEle.getElementsByTagName("storageArrayPluginId").item(0);
                                        diskRows[6] = stPluginIdEle.getElementsByTagName("name").item(0) != null ? stPluginIdEle.getElementsByTagName("name").item(0).getTextContent() : "-";
                                    }
                                }
                            }
                        }
                        //Get StorageType
                        NodeList stNodeList=storageRootEle.getChildNodes();
                        // Only direct children are scanned, because getElementsByTagName("type")
                        // would also match type elements nested deeper in the record. The first
                        // child named type (case-insensitive) gives DiskType.
                        for(int k=0;k<stNodeList.getLength();k++){
                            Node storageType=stNodeList.item(k);
                            if("type".equalsIgnoreCase(storageType.getNodeName())){
                                diskRows[5]=storageType.getTextContent();
                                break;
                            }
                        }
                        diskTableModel.addRow(diskRows);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills vmTableModel with one row per listed VM, each from a request to that VM's uri. Mode 1
     * uses five columns including availability and a message, mode 2 uses three, and any other
     * mode returns before adding columns, so the table stays empty and is not sent. VMs whose uri
     * is empty, whose response is null, or whose record has no id element are left out.
     */
    private void getVMs(Element rootElement, int addVMs) {
        String[] vmColumnNames=null;
        switch (addVMs) {
            case 1:
                vmColumnNames = new String[5];
                vmColumnNames[0]="Resource Name";
                vmColumnNames[1]="Display Name";
                vmColumnNames[2]="Monitor VMS";
                vmColumnNames[3]="Availability";
                vmColumnNames[4]="RCA Message";
                break;
            case 2:
                vmColumnNames = new String[3];
                vmColumnNames[0]="Resource Name";
                vmColumnNames[1]="Display Name";
                vmColumnNames[2]="Monitor VMS";
                break;
            default: return;
        }
        for(String columnName:vmColumnNames){
            vmTableModel.addColumn(columnName);
        }
        vmTableModel.addRow(vmColumnNames);
        try {
            // Count of vmIds elements; item(i) below walks the same document-order list.
            int vmSize=rootElement.getElementsByTagName("vmIds")!= null ? rootElement.getElementsByTagName("vmIds").getLength():0;
            for(int i=0;i<vmSize;i++){
                Element vmURIEle=(Element) rootElement.getElementsByTagName("vmIds").item(i);
                String vmURI=vmURIEle.getElementsByTagName("uri").item(0) !=null ? vmURIEle.getElementsByTagName("uri").item(0).getTextContent():"";
                if(vmURI.length()>0){
                    Element vmRootEle=connHandler.getResponseForURI(vmURI);
                    if(vmRootEle !=null){
                        String vmRunState=vmRootEle.getElementsByTagName("vmRunState").item(0) !=null ? vmRootEle.getElementsByTagName("vmRunState").item(0).getTextContent():"";
                        // First name element in document order anywhere in the VM record.
                        String vmName=vmRootEle.getElementsByTagName("name").item(0) !=null ? vmRootEle.getElementsByTagName("name").item(0).getTextContent():"";
                        if(vmRootEle.getElementsByTagName("id").getLength()>0){
                            Element vmEle=(Element) vmRootEle.getElementsByTagName("id").item(0);
                            // The id's value becomes the resource name, and the VM name becomes
                            // the display name.
                            String vmResName=vmEle.getElementsByTagName("value").item(0) !=null ? vmEle.getElementsByTagName("value").item(0).getTextContent():"";
                            String[] rows= new String[vmColumnNames.length];
                            rows[0]=vmResName;
                            rows[1]=vmName;
                            // Monitor VMS is "true" only in mode 2.
                            rows[2]=addVMs==2 ? "true" : "false";
                            if(addVMs==1){
                                // Availability is 0 when the run state is running in any letter
                                // case, and 1 otherwise, including an empty state. The message is
                                // the am.vm.availability.msg text filled with the run state.
                                int vmAvailability=1;
                                String vmRCAMessage= FormatUtil.getString("am.vm.availability.msg",new String[]{vmRunState});
                                if("running".equalsIgnoreCase(vmRunState)){
                                    vmAvailability=0;
                                }
                                rows[3]=String.valueOf(vmAvailability);
                                rows[4]=vmRCAMessage;
                            }
                            vmTableModel.addRow(rows);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes one request per metric, eight in order, and stores each through getMetricValue, which
     * gives "0" for a null response. An exception stops the sequence and leaves later metric keys
     * unset.
     */
    private void getPerfMetrics() {
        Element perfRootEle=null;
        try {
            perfRootEle = connHandler.getResponseForServerPerfMetric("CPU_UTILIZATION");
            dcAttributeMap.put("CPUUtil", ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("MEMORY_UTILIZATION");
            dcAttributeMap.put("MemUtil", ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("DISK_READ");
            dcAttributeMap.put("read_bytes", ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("DISK_WRITE");
            dcAttributeMap.put("write_bytes", ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("NETWORK_RECEIVED");
            dcAttributeMap.put("rx_bytes",ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("NETWORK_SENT");
            dcAttributeMap.put("tx_bytes", ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("FREE_MEMORY");
            dcAttributeMap.put("FreeMemory",ovmUtil.getMetricValue(perfRootEle));
            perfRootEle = connHandler.getResponseForServerPerfMetric("MEMORY_USED");
            dcAttributeMap.put("UsedMemory",ovmUtil.getMetricValue(perfRootEle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String... args) {

    }

}
