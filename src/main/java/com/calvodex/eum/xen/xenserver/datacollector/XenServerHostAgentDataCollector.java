/*
 * Collects monitoring data for one XenServer host and returns it as an XML response string under
 * the key "xmlResponse". startDatacollection opens a XenConnection from the connection properties
 * and reads the pool and host records. It then fills a flat attribute map and four
 * DefaultTableModel tables by calling the VM, network, storage and CPU helpers, which all share
 * the same open connection. Each table's first row repeats its column names, so row counts are
 * compared against 1 and reduced by 1. The connection is closed only after every helper has run;
 * the attribute map and the non-empty tables then go to DCXmlResponseCreator.
 */
package com.calvodex.eum.xen.xenserver.datacollector;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.xen.xenserver.client.XenConnection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.PIFMetrics;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

/**
 * Has no fields; all state is local to one startDatacollection call and is passed to the private
 * helpers as arguments.
 */
public class XenServerHostAgentDataCollector implements DataCollectorInterface {

    /**
     * Reads HostName, Port, AddVMS, UserName, Password and UUID from connectionProps and returns a
     * map with the single key "xmlResponse". A connection failure other than authentication sets
     * availability to 0 and puts the exception message into the error attributes. An
     * authentication failure keeps availability at 1 but skips collection and reports error code
     * 6104 through Util.getApmErrKey.
     */
    @Override
    public HashMap startDatacollection(Hashtable connectionProps) {
        XenConnection connection = null;
        Host host = null;
        int availability = 0;
        DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
        Hashtable<String, String> dcAttributeMap = new Hashtable<>();
        // Each table model starts empty; the helper that fills it adds its columns and a header
        // row copied from the column names.
        DefaultTableModel networkTableModel = new DefaultTableModel();
        DefaultTableModel vmTableModel = new DefaultTableModel();
        DefaultTableModel cpuTableModel = new DefaultTableModel();
        DefaultTableModel storageTableModel = new DefaultTableModel();
        // The pattern "#.##" prints at most two decimals with no trailing zeros, so 1234.5678
        // becomes "1234.57" and 2048.0 becomes "2048".
        DecimalFormat twoDForm = new DecimalFormat("#.##");

        // These defaults apply when Port or AddVMS cannot be parsed; discoveryStatus selects the
        // VM table layout in getVMDetailsOfHost.
        int port = 443;
        int discoveryStatus = 1;
        String hostName = (String) connectionProps.get("HostName");
        // Both values are parsed in one try, and Integer.parseInt throws NumberFormatException on
        // null as well. If Port is invalid, AddVMS is never parsed and discoveryStatus stays 1. If
        // Port is 8443 and AddVMS is invalid, port is still reset to 443.
        try {
            port = Integer.parseInt((String) connectionProps.get("Port"));
            discoveryStatus = Integer.parseInt((String) connectionProps.get("AddVMS"));
        } catch (NumberFormatException nfe) {
            port = 443;
        }

        String userName = (String) connectionProps.get("UserName");
        String password = (String) connectionProps.get("Password");
        String hostUuid = (String) connectionProps.get("UUID");

        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] inside startDataCollection HostName :" + hostName + "\tport:" + port + "\tuserName:" + userName);
        boolean authenticated = true;
        // -1 means no error; only the authentication-failure branch sets another code.
        int errorCode = -1;

        // The pool fields stay empty when the pool lookup fails or the pool name is blank, and in
        // that case they are written as empty attributes.
        String poolName = "";
        String poolUuid = "";
        String masterIPAddress = "";
        String masterUuid = "";

        try {
            connection = new XenConnection(hostName, port, userName, password);
            // Pool lookup failures are logged and swallowed, so host collection still goes ahead.
            try {
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Getting the Pool Information for the HostName:" + hostName);
                Map<Pool, Pool.Record> poolRecordMap = connection.getClient().getAllPools();
                // Only the first pool in the map's iteration order is read.
                Pool pool = poolRecordMap.keySet().iterator().next();
                Pool.Record poolRecord = poolRecordMap.get(pool);
                poolName = poolRecord.nameLabel;
                // A blank pool name leaves the UUID and master details empty. The master's address
                // and UUID need a second record fetch through the pool's master reference.
                if (!"".equals(poolName.trim())) {
                    poolUuid = poolRecord.uuid;
                    Host.Record masterRecord = poolRecord.master.getRecord(connection.getConnection());
                    masterIPAddress = masterRecord.address;
                    masterUuid = masterRecord.uuid;
                }
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] poolName:" + poolName + "\tpoolUuid:" + poolUuid + "\tmasterIPAddress:" + masterIPAddress + "\tmasterUuid:" + masterUuid);
            } catch (Exception e) {
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HostName:" + hostName + "] Error while getting the Pool Record for the Master Host." + "\nError:" + e.getMessage());
            }
            EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Getting the host details matching the hostName:" + hostName);
            host = connection.getClient().getHostByName(hostName);
            EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Host status :" + host);
            // Fall back to a lookup by UUID when no host matches the name
            if (host == null && hostUuid != null) {
                host = connection.getClient().getHostByUuid(hostUuid);
            }
            // This is reached once the connection and the lookups ran without throwing, even if no
            // host matched; the host null check below then skips collection.
            availability = 1;
        } catch (Exception e) {
            e.printStackTrace();
            // An authentication failure counts as reachable: availability stays 1 but
            // authenticated is false. No data is collected, and the error code is turned into a
            // message after the connection is closed.
            if (e instanceof Types.SessionAuthenticationFailed) {
                authenticated = false;
                availability = 1;
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Getting XenConnection failed due to invalid username/password for hostName:" + hostName + ". The UserName/Password given for connection is userName:" + userName);
                errorCode = 6104;
            } else {
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Getting XenConnection failed for hostName:" + hostName + " port:" + port + " userName:" + userName + " Error Message:" + e.getMessage());
                // Any other failure marks the host unavailable and reports the raw exception
                // message. errorCode stays -1, so the later error block does not overwrite these
                // entries.
                availability = 0;
                dcAttributeMap.put("script_message",   "<span></span>"+ e.getMessage());
                dcAttributeMap.put("custom_dc_error_message",   "<span></span>"+ e.getMessage());
                dcAttributeMap.put("custom_dc_error_code", "error");
            }
        }

        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Xen Server Host Availability :: " + availability + "\tauthenticated:" + authenticated + "\thost:" + host);
        // Collection needs all three: a working connection, valid credentials and a resolved host.
        if (availability == 1 && authenticated && host != null) {
            dcAttributeMap.put("PoolName", poolName);
            dcAttributeMap.put("PoolUuid", poolUuid);
            dcAttributeMap.put("MasterIpAddress", masterIPAddress);
            dcAttributeMap.put("MasterUuid", masterUuid);
            String cpuModel = "";
            String cpuCapacity = "";
            String cpuVendor = "";
            String cpuCount = "";
            // All host-record attributes and the VM table depend on this record. The metric,
            // network, storage and CPU steps below use only the Host reference and run even when
            // the record is null.
            Host.Record hostRecord = connection.getClient().getHostRecord(host);
            if (hostRecord != null) {
                dcAttributeMap.put("HostName", hostRecord.hostname);
                dcAttributeMap.put("Address", hostRecord.address);
                dcAttributeMap.put("UUID", hostRecord.uuid);
                // Falls back to "product_version" when the text form is absent, and to an empty
                // version when both are.
                String xenVersion = hostRecord.softwareVersion.get("product_version_text");
                if (xenVersion == null) {
                    xenVersion = hostRecord.softwareVersion.getOrDefault("product_version", "");
                }
                dcAttributeMap.put("Version", xenVersion);
                dcAttributeMap.put("MajorVersion", Long.toString(hostRecord.APIVersionMajor));
                dcAttributeMap.put("MinorVersion", Long.toString(hostRecord.APIVersionMinor));
                dcAttributeMap.put("Name", hostRecord.nameLabel);
                dcAttributeMap.put("Description", hostRecord.nameDescription);
                dcAttributeMap.put("Enabled", Boolean.toString(hostRecord.enabled));

                // The CPU fields stay empty strings when cpuInfo is null.
                Map<String, String> cpuRecordInfo = hostRecord.cpuInfo;
                if (cpuRecordInfo != null) {
                    cpuModel = cpuRecordInfo.get("modelname");
                    cpuCapacity = cpuRecordInfo.get("speed");
                    cpuVendor = cpuRecordInfo.get("vendor");
                    cpuCount = cpuRecordInfo.get("cpu_count");
                }
                dcAttributeMap.put("NumofCPUCore", cpuCount);
                dcAttributeMap.put("CPUModel", cpuModel);
                dcAttributeMap.put("CPUCapacity", cpuCapacity);
                dcAttributeMap.put("CPUVendor", cpuVendor);

                // Converts bytes to whole mebibytes by integer division, so 157286400 bytes gives
                // 150; a null overhead gives 0.
                long memoryOverHeadInMByte = hostRecord.memoryOverhead == null ? 0 : hostRecord.memoryOverhead / 1048576L;
                dcAttributeMap.put("MemoryOverHead", Long.toString(memoryOverHeadInMByte));
                dcAttributeMap.put("SchedulerPolicy", hostRecord.schedPolicy == null ? "" : hostRecord.schedPolicy);

                // Both SR labels share one try, so a failure reading the suspend-image label also
                // skips the crash-dump label. Neither failure stops the rest of the collection.
                try {
                    dcAttributeMap.put("SuspendImageSRNameLabel", hostRecord.suspendImageSr.getNameLabel(connection.getConnection()));
                    dcAttributeMap.put("CrashDumpSrNameLabel", hostRecord.crashDumpSr.getNameLabel(connection.getConnection()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dcAttributeMap.put("LicenseExpiry", hostRecord.licenseParams.get("expiry") == null ? "" : hostRecord.licenseParams.get("expiry"));

                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Getting the VM details for hostName :" + hostName);
                // Fills vmTableModel; its row count later gives NumofVMs.
                getVMDetailsOfHost(connection, hostRecord, vmTableModel, discoveryStatus);
            }
            // Metric values arrive in KiB, become bytes when multiplied by 1024, and are shown in
            // MiB after dividing by 1048576. For a total of 8388608 KiB and 2097152 KiB free,
            // TotalMemory is 8192, FreeMemory 2048, UsedMemory 6144 and UsedMemoryInPercentage
            // 75.0. If any query throws, every attribute in this block is skipped, because all the
            // puts come after all the queries.
            try{
                String dataSource = "memory_free_kib";
                double freeMemoryInKib = getMetricData(connection, host, dataSource);
                dataSource = "memory_total_kib";
                double totalMemoryInKib = getMetricData(connection, host, dataSource);
                double freeMemoryInByte = freeMemoryInKib * 1024.0;
                double totalMemoryInByte = totalMemoryInKib * 1024.0;
                double memoryUsedInByte = totalMemoryInByte - freeMemoryInByte;
                // The percentage is kept as the raw double and is not passed through twoDForm.
                String memoryUsageInPercent = (memoryUsedInByte / totalMemoryInByte) * 100 + "";

                dataSource = "xapi_allocation_kib";
                double agentMemoryAllocationInByte = getMetricData(connection, host, dataSource) * 1024.0;

                dataSource = "xapi_live_memory_kib";
                double agentMemoryLiveInByte = getMetricData(connection, host, dataSource) * 1024.0;

                dataSource = "xapi_memory_usage_kib";
                double agentMemoryUsageInByte = getMetricData(connection, host, dataSource) * 1024.0;

                dataSource = "xapi_free_memory_kib";
                double agentMemoryFreeInByte = getMetricData(connection, host, dataSource) * 1024.0;

                dataSource = "loadavg";
                // The load average is reported as read, with no unit conversion or formatting.
                double averageLoad = getMetricData(connection, host, dataSource);

                dcAttributeMap.put("FreeMemory", String.valueOf(twoDForm.format(freeMemoryInByte / 1048576.0)));
                dcAttributeMap.put("TotalMemory", String.valueOf(twoDForm.format(totalMemoryInByte / 1048576.0)));
                dcAttributeMap.put("UsedMemory", String.valueOf(twoDForm.format(memoryUsedInByte / 1048576.0)));
                dcAttributeMap.put("UsedMemoryInPercentage", String.valueOf(memoryUsageInPercent));
                dcAttributeMap.put("AgentMemoryAllocation", String.valueOf(twoDForm.format(agentMemoryAllocationInByte / 1048576.0)));
                dcAttributeMap.put("AgentMemoryLive", String.valueOf(twoDForm.format(agentMemoryLiveInByte / 1048576.0)));
                dcAttributeMap.put("AgentMemoryUsage", String.valueOf(twoDForm.format(agentMemoryUsageInByte / 1048576.0)));
                dcAttributeMap.put("AgentMemoryFree", String.valueOf(twoDForm.format(agentMemoryFreeInByte / 1048576.0)));
                dcAttributeMap.put("AverageLoad", String.valueOf(averageLoad));
            }catch (Exception e){
                EUMLog.log("DEBUG", "[XenServerHost] Exception in collecting the Memory details for XenServer Host :" + hostName + "\nError Message :" + e.getMessage());
            }

            EUMLog.log("INFO", "[XenServerHostAgentDataCollector] Getting the network details of the XenServer Host:" + hostName);
            // These helpers take the Host reference, not the record, so they run even when no host
            // record was read.
            getNetworkDetailsOfHost(connection, host, networkTableModel);
            EUMLog.log("INFO", "[XenServerHostAgentDataCollector] Getting the storage details of the XenServer Host:" + hostName);
            getStorageDetailsOfHost(connection, host, storageTableModel);
            EUMLog.log("INFO", "[XenServerHostAgentDataCollector] Getting the CPU core details of the XenServer Host:" + hostName);
            // getCPUCoreDetailsOfHost adds one utilization fraction for each core it read
            // successfully.
            List<Double> cpuUtilizationInstancesList = new ArrayList<>();
            getCPUCoreDetailsOfHost(connection, host, cpuTableModel, cpuUtilizationInstancesList);
            double totalCpuUtil = 0;
            for (Double cpuUtil : cpuUtilizationInstancesList) {
                totalCpuUtil += cpuUtil;
            }
            // Averages the per-core fractions and scales the result to percent. For example, cores
            // at 0.2 and 0.4 give about 30.0; floating-point rounding may add trailing digits.
            dcAttributeMap.put("CPUUtilInPercentage", (totalCpuUtil / cpuUtilizationInstancesList.size()) * 100 + "");
            // Subtracts the header row, so a table holding the header and three VMs gives 3.
            dcAttributeMap.put("NumofVMs", String.valueOf(vmTableModel.getRowCount() - 1));
        }

        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Closing the XenConnection.");
        // The connection is closed only here, after every helper that uses it has finished. It is
        // null when the XenConnection constructor threw.
        if (connection != null) {
            connection.close();
        }
        dcAttributeMap.put("availability", availability + "");
        // script_availability is the inverse flag: 0 when the host is available and 1 otherwise.
        dcAttributeMap.put("script_availability", String.valueOf(availability == 1 ? 0 :1  ));
        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] Error Code is :" + errorCode);
        // Set only on authentication failure. The looked-up message is XML-escaped and replaces
        // any error attributes already present.
        if (errorCode != -1) {
            String errMsg = Util.getApmErrKey(errorCode);
            EUMLog.log("DEBUG", "errMsg====" + errMsg);
            dcAttributeMap.put("script_message", Util.escapeXML(errMsg));
            dcAttributeMap.put("custom_dc_error_message", Util.escapeXML(errMsg));
            dcAttributeMap.put("custom_dc_error_code", "error");
        }

        xmlCreator.setDCAttributes(dcAttributeMap);
        String childResourceTypeName = "XenServerVM";
        String delimeter = "|";

        // Each table is added only when it holds at least one data row beyond the header.
        if (vmTableModel.getRowCount() > 1) {
            xmlCreator.setChildResourceNodes(childResourceTypeName, delimeter, vmTableModel);
        }
        String tableName = "Network Utilization";
        // The tabular tables use " |" as the delimiter, while the VM child nodes above use "|".
        delimeter = " |";
        if (networkTableModel.getRowCount() > 1) {
            xmlCreator.setTabularNodes(tableName, delimeter, networkTableModel);
        }
        if (cpuTableModel.getRowCount() > 1) {
            tableName = "CPU Utilization of Cores";
            xmlCreator.setTabularNodes(tableName, delimeter, cpuTableModel);
        }
        if (storageTableModel.getRowCount() > 1) {
            tableName = "Storage Details";
            xmlCreator.setTabularNodes(tableName, delimeter, storageTableModel);
        }
        HashMap<String, String> toRet = new HashMap<>();
        toRet.put("xmlResponse", xmlCreator.getXMLResponseString());

        return toRet;
    }

    /**
     * Adds the ten storage columns and a header row, then one row for each PBD attached to the
     * host, using the SR that PBD points to. The whole loop sits in one try, so an error on one
     * PBD drops it and all later ones, while rows already added stay.
     */
    private void getStorageDetailsOfHost(XenConnection connection, Host host, DefaultTableModel storageTableModel) {
        String[] columnNames = new String[]{
                "Name",
                "UUID",
                "Description",
                "Type",
                "Shared",
                "UsageInGB",
                "UsageInPercentage",
                "CapacityInGB",
                "VirtualAllocationInGB",
                "ContentType"
        };

        for (String columnName : columnNames) {
            storageTableModel.addColumn(columnName);
        }
        storageTableModel.addRow(columnNames);

        try {
            Set<PBD> pbdSet = connection.getClient().getPBDForHost(host);
            if (pbdSet != null) {
                for (PBD pbd : pbdSet) {
                    PBD.Record pbdRecord = pbd.getRecord(connection.getConnection());
                    SR sr = pbdRecord.SR;
                    SR.Record srRecord = sr.getRecord(connection.getConnection());
                    storageTableModel.addRow(getStorageDetails(srRecord, columnNames.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one storage row of the given length from an SR record; indices 0 to 9 follow the
     * column order in getStorageDetailsOfHost. Sizes go from bytes to GB by dividing by 1073741824
     * and are rounded to whole numbers. For a size of 107374182400 bytes and a utilisation of
     * 53687091200 bytes, UsageInGB is 50, CapacityInGB is 100 and UsageInPercentage is 50.
     */
    private String[] getStorageDetails(SR.Record srRecord, int length) {
        String[] toRet = new String[length];
        toRet[0] = srRecord.nameLabel;
        toRet[1] = srRecord.uuid;
        // An empty description is shown as "-".
        toRet[2] = srRecord.nameDescription.equals("") ? "-" : srRecord.nameDescription;
        toRet[3] = srRecord.type;
        toRet[4] = Boolean.toString(srRecord.shared);
        double physicalSizeInByte = srRecord.physicalSize;
        // Non-positive sizes become 0. The percentage is 0 unless both size and utilisation are
        // positive, which keeps the division away from a zero size.
        double physicalSizeInGB = physicalSizeInByte > 0 ? physicalSizeInByte / 1073741824.0 : 0;
        double physicalUtilizationInByte = srRecord.physicalUtilisation;
        double physicalUtilizationInGB = physicalUtilizationInByte > 0 ? physicalUtilizationInByte / 1073741824.0 : 0;
        double usageInPercentage = physicalSizeInByte > 0 && physicalUtilizationInByte > 0 ? (physicalUtilizationInByte / physicalSizeInByte) * 100 : 0;
        double virtualAllocationInByte = srRecord.virtualAllocation;
        double virtualAllocationInGB = virtualAllocationInByte / 1073741824.0;
        toRet[5] = Long.toString(Math.round(physicalUtilizationInGB));
        toRet[6] = Long.toString(Math.round(usageInPercentage));
        toRet[7] = Long.toString(Math.round(physicalSizeInGB));
        toRet[8] = Long.toString(Math.round(virtualAllocationInGB));
        toRet[9] = srRecord.contentType;
        return toRet;
    }

    /**
     * discoveryStatus 1 gives five columns, with an availability value and an RCA message for each
     * VM. A value of 2 gives three columns, with Monitor VMS set to "true". Any other value
     * returns before adding columns or a header, so the table stays empty.
     */
    private void getVMDetailsOfHost(XenConnection connection, Host.Record hostRecord, DefaultTableModel vmTableModel, int discoveryStatus) {
        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector] inside getVMDetailsOfHost : discoveryStatus:"+discoveryStatus);
        String[] columnNames = null;
        switch(discoveryStatus){
            case 1:
                columnNames = new String[]{
                        "Resource Name",
                        "Display Name",
                        "Monitor VMS",
                        "Availability",
                        "RCA Message",
                };
                break;
            case 2:
                columnNames = new String[]{
                        "Resource Name",
                        "Display Name",
                        "Monitor VMS",
                };
                break;
            default:
                return;
        }


        for(String columnName:columnNames){
            vmTableModel.addColumn(columnName);
        }
        vmTableModel.addRow(columnNames);
        try {
            Map<VM, VM.Record> vmRecordMap = connection.getClient().getVMRecordForHost(hostRecord);
            // One array is reused for every VM. DefaultTableModel.addRow copies the values into a
            // new row vector, so earlier rows keep their data.
            String[] columns = new String[columnNames.length];
            for (VM vm : vmRecordMap.keySet()) {
                VM.Record vmRec = vmRecordMap.get(vm);
                columns[0] = vmRec.uuid;
                columns[1] = vmRec.nameLabel;
                columns[2] = discoveryStatus == 2 ? "true":"false";
                if (discoveryStatus == 1) {
                    // Running VMs get availability 1 and a single-space message. Halted, paused
                    // and suspended VMs get availability 0 and a localized message from the 6101,
                    // 6102 or 6103 keys. Other non-running states get 0 with the space message.
                    int vmAvailabilty = 0;
                    String vmRcaMessage = " ";
                    Types.VmPowerState status = vmRec.powerState;
                    if (status == Types.VmPowerState.RUNNING) {
                        vmAvailabilty = 1;
                    } else {
                        vmAvailabilty = 0;
                        if (status == Types.VmPowerState.HALTED) {
                            vmRcaMessage = FormatUtil.getString("eum.dc.errorcode.6101");
                        } else if (status == Types.VmPowerState.PAUSED) {
                            vmRcaMessage = FormatUtil.getString("eum.dc.errorcode.6102");
                        } else if (status == Types.VmPowerState.SUSPENDED) {
                            vmRcaMessage = FormatUtil.getString("eum.dc.errorcode.6103");
                        }
                    }
                    columns[3] = String.valueOf(vmAvailabilty);
                    columns[4] = vmRcaMessage;
                }

                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Adding VM with name :" + columns[1] + " and uuid :" + columns[0]);
                vmTableModel.addRow(columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Exception in Getting VM List :" + e.getMessage());
        }
    }

    /**
     * Returns a boxed Double; callers that do arithmetic with it unbox it directly.
     */
    private Double getMetricData(XenConnection connection, Host host, String dataSource) throws Exception {
        return connection.getClient().getMetricValueFromHost(host, dataSource);
    }

    /**
     * Adds the fourteen network columns and a header row, then one row for each distinct PIF
     * device name. The PIF and metric-name lookups are not inside a try, so their exceptions leave
     * both this method and startDatacollection.
     */
    private void getNetworkDetailsOfHost(XenConnection connection, Host host, DefaultTableModel networkTableModel) {

        String[] columnNames = new String[]{
                "Name",
                "MACAddress",
                "UUID",
                "IPAddress",
                "NetMask",
                "GateWay",
                "DataTransmitRate",
                "DataReceivedRate",
                "DataTrasmitErrors",
                "DataReceivedErrors",
                "Speed",
                "Duplex",
                "MTU",
                "LinkStatus"
        };

        for (String columnName : columnNames) {
            networkTableModel.addColumn(columnName);
        }

        networkTableModel.addRow(columnNames);
        /**
         * Key - PIF(Physical Network Interface), Value - PIF Record
         */
        Map<PIF, PIF.Record> pifRecords = connection.getClient().getPIFForHost(host);
        // Holds the device names already added. A device that appears in several PIF records gets
        // only the row of the first one met in the map's iteration order.
        List<String> networkNameList = new ArrayList<>();
        List<String> pifMetrics = connection.getClient().getNetworkMetrics();

        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] PIF Record Size :" + pifRecords.size());
        for (PIF.Record pifRecord : pifRecords.values()) {
            String device = pifRecord.device;
            EUMLog.log("DEBUG", "[XenServerHost] PIF Device Name :" + device);
            if (!networkNameList.contains(device)) {
                String[] rows = new String[columnNames.length];
                rows[0] = pifRecord.device;
                rows[1] = pifRecord.MAC;
                rows[2] = pifRecord.uuid;
                rows[3] = pifRecord.IP;
                rows[4] = pifRecord.netmask;
                rows[5] = pifRecord.gateway;
                Map<String, String> counterValueMap = new HashMap<>();
                for (String param : pifMetrics) {
                    // Data source names follow "pif_<device>_<param>"; for example, device eth0
                    // and param tx give "pif_eth0_tx".
                    String dataSource = new StringBuffer().append("pif_").append(device).append("_").append(param).toString();
                    // A failed query keeps 0.0, so the cell shows "0.0" instead of being left out.
                    Double val = 0.0d;
                    try {
                        val = host.queryDataSource(connection.getConnection(), dataSource);
                        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Collected value for Device : " + device + " ,PARAM :: " + param + " ,value :: " + val);
                    } catch (Types.InternalError ie) {
                        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Error while collecting data for Network details for param : " + param + " is not available.");
                    } catch (Types.InvalidValue e) {
                        EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Invalid value while collecting data for Network details for param : " + param + "\nError Message :" + e.getMessage());
                    } catch (Exception e) {
                        EUMLog.log("DEBUG", "[XenServerHost] Exception while collecting data for Network details for param : " + param + "\nError Message : " + e.getMessage());
                    }
                    counterValueMap.put(param, val.toString());
                }
                // Only the tx, rx, tx_errors and rx_errors metrics are shown. A name that
                // getNetworkMetrics did not return leaves its cell null.
                rows[6] = counterValueMap.get("tx");
                rows[7] = counterValueMap.get("rx");
                rows[8] = counterValueMap.get("tx_errors");
                rows[9] = counterValueMap.get("rx_errors");
                Long speed = 0l;
                boolean duplex = false;
                Long mtu = 0l;
                // MTU is assigned only after the metrics record is read. If that read fails,
                // speed, duplex and MTU all keep their defaults, shown as 0, Half and 0.
                try {
                    PIFMetrics.Record pifMetricsRec = pifRecord.metrics.getRecord(connection.getConnection());
                    speed = pifMetricsRec.speed;
                    duplex = pifMetricsRec.duplex;
                    mtu = pifRecord.MTU;
                } catch (Exception e) {
                    EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Exception while collecting data Network details for param speed, duplex and mtui. Error Message :" + e.getMessage());
                }
                rows[10] = speed.toString();
                // Duplex and LinkStatus are both derived from the duplex flag alone.
                rows[11] = duplex ? "Full" : "Half";
                rows[12] = mtu.toString();
                rows[13] = duplex ? "Connected" : "Disconnected";
                networkTableModel.addRow(rows);
                networkNameList.add(device);
            }
        }
    }

    /**
     * Adds the nine CPU columns and a header row, then one row per core sorted by core number. For
     * each core, the data source "cpu<number>", such as "cpu3", is read as a fraction. That
     * fraction is added to cpuUtilizationInstancesList and shown as a rounded percent, so 0.237
     * gives "24". When a core's query or record read fails, the error is logged and the core gets
     * neither a row nor a list entry. The caller's average therefore covers only the cores that
     * were read.
     */
    private void getCPUCoreDetailsOfHost(XenConnection connection, Host host, DefaultTableModel cpuTableModel, List<Double> cpuUtilizationInstancesList) {
        String[] columnNames = new String[]{
                "CoreName",
                "CPU Utilization",
                "Vendor",
                "Speed",
                "ModelName",
                "Family",
                "Model",
                "Stepping",
                "UUID"
        };

        for (String columnName : columnNames) {
            cpuTableModel.addColumn(columnName);
        }

        cpuTableModel.addRow(columnNames);
        Map<HostCpu, HostCpu.Record> cpuRecords = connection.getClient().getCpuRecordForHost(host);

        // Sorting a copy of the entries by core number puts the rows in CPU0, CPU1 order, whatever
        // the map's iteration order is.
        List<Map.Entry<HostCpu, HostCpu.Record>> cpuCoreList = new LinkedList<>(cpuRecords.entrySet());
        Collections.sort(cpuCoreList, new Comparator<Map.Entry<HostCpu, HostCpu.Record>>() {
            @Override
            public int compare(Map.Entry<HostCpu, HostCpu.Record> entry1, Map.Entry<HostCpu, HostCpu.Record> entry2) {
                Long val1 = entry1.getValue().number;
                Long val2 = entry2.getValue().number;
                return val1.compareTo(val2);
            }
        });
        for (Map.Entry<HostCpu, HostCpu.Record> cpuEntry : cpuCoreList) {
            HostCpu.Record cpuRecord = cpuEntry.getValue();
            try {
                String[] rows = new String[columnNames.length];
                rows[0] = "CPU" + cpuRecord.number;
                String dataSource = new StringBuffer().append("cpu").append(cpuRecord.number).toString();
                double cpuUtilization = getMetricData(connection, host, dataSource);
                cpuUtilizationInstancesList.add(cpuUtilization);
                rows[1] = String.valueOf(Math.round(cpuUtilization * 100));
                rows[2] = cpuRecord.vendor;
                rows[3] = String.valueOf(cpuRecord.speed);
                rows[4] = cpuRecord.modelname;
                rows[5] = String.valueOf(cpuRecord.family);
                rows[6] = String.valueOf(cpuRecord.model);
                rows[7] = cpuRecord.stepping;
                rows[8] = cpuRecord.uuid;
                cpuTableModel.addRow(rows);
            } catch (Exception e) {
                EUMLog.log("DEBUG", "[XenServerHostAgentDataCollector]::[HOSTNAME:" + connection.getHostAddress() + "] Error while collecting cpu core details. Error Message :" + e.getMessage());
            }
        }
    }

}
