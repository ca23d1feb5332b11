/*
 * Reports the state of one XenServer VM, picked by UUID, as an XML response string stored under
 * "xmlResponse" in the returned map. startDatacollection reads host, port, credentials and the
 * AddVMS flag from the connection properties, opens a XenConnection and maps the VM's power state
 * to an availability value and an error code. Only when the VM is running, AddVMS is 2 and login
 * worked, it also gathers CPU, memory, OS, snapshot, network and storage details. The two private
 * helpers fill table models for the network and storage details. The connection is closed, if it
 * was opened, before the attributes and any populated tables go to DCXmlResponseCreator.
 */
package com.calvodex.eum.xen.xenserver.datacollector;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.xen.xenserver.client.XenConnection;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VIFMetrics;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

/**
 * Each startDatacollection call builds its own connection, maps and tables, so the class keeps no
 * state between calls.
 */
public class XenServerVMAgentDataCollector implements DataCollectorInterface {

	@Override
	public HashMap startDatacollection(Hashtable connectionProps) {
		EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector] startDataCollection()");
		XenConnection connection = null;
		VM vm = null;
		VM.Record vmRec = null;
		int availability = 0;
		// 6101 is also the code used for a halted VM, so an error message is reported whenever no
		// branch below lowers it to 6100.
		int errorCode = 6101;
		String errMsg;
		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
		DefaultTableModel networkTableModel = new DefaultTableModel();
		DefaultTableModel vifTableModel = new DefaultTableModel();
		DefaultTableModel vbdTableModel = new DefaultTableModel();
		DefaultTableModel vdiTableModel = new DefaultTableModel();
		HashMap<String, String> xenVIFMetrics = new HashMap<String, String>();
		String hostName = (String) connectionProps.get("HostName");
		// 443 is the fallback port when "Port" is missing or not a number.
		int port = 443;
		// Only the value 2 enables the detail block.
		int discoveryStatus = 1;
		try {
			// If Port does not parse, AddVMS is never parsed either. discoveryStatus then stays 1
			// and the detail block below is skipped.
			port = Integer.parseInt((String) connectionProps.get("Port"));
			discoveryStatus = Integer.parseInt((String) connectionProps.get("AddVMS"));
		} catch (NumberFormatException nfe) {
			port = 443;
		}
		String userName = (String) connectionProps.get("UserName");
		String password = (String) connectionProps.get("Password");
		String vmUuid = (String) connectionProps.get("resourcename");
		String vmHostName = (String) connectionProps.get("displayname");
		EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector] HOSTNAME:" + hostName + " vmHostName:" + vmHostName
				+ "\tvmUuid:" + vmUuid + "\tuserName:" + userName + "\tport:" + port);		

		EUMLog.log("DEBUG",
				"[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "::[VMUUID:" + vmUuid
						+ "]  discoveryStatus:" + discoveryStatus);
		boolean authenticated = true;
		try {
			connection = new XenConnection(hostName, port, userName, password);			
			EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] connection created for VM UUID :" + vmUuid);
			// With a null or empty UUID no lookup is made, so availability stays 0 and errorCode
			// stays 6101.
			if (vmUuid != null && !vmUuid.equals("")) {
				vm = connection.getClient().getVMByUuid(vmUuid);				
				vmRec = vm.getRecord(connection.getConnection());
				// The power state is compared by enum name, and the same string is reported as the
				// "Power" attribute.
				String status = vmRec.powerState.name();
				dcAttributeMap.put("Power", status);
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Power Status of VM Name :" + vmRec.nameLabel + " is "
								+ status);				
				if (status.equals(Types.VmPowerState.RUNNING.name())) {
					errorCode = 6100;
					availability = 1;
				} else {
					// A power state other than halted, paused or suspended gives availability 0
					// but keeps the starting code 6101.
					availability = 0;
					if (status.equals(Types.VmPowerState.HALTED.name())) {					
						errorCode = 6101;
					} else if (status.equals(Types.VmPowerState.PAUSED.name())) {
						errorCode = 6102;
					} else if (status.equals(Types.VmPowerState.SUSPENDED.name())) {
						errorCode = 6103;
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof Types.SessionAuthenticationFailed) {
				authenticated = false;	
				// Availability stays 1 on an authentication failure while errorCode becomes 6104.
				// Setting authenticated to false is what keeps the detail block below from
				// running.
				availability = 1;
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid+ "] Getting XenConnection failed due to invalid username/password. The UserName/Password given for connection is userName:"+ userName+ " vmHostName:"+ vmHostName);						
				errorCode = 6104;
			} else if(e instanceof Types.UuidInvalid){
				availability = 0;	
				errorCode = 6101;						
			}else {
				EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid+ "] Getting XenConnection failed for hostName:" + hostName + " port:" + port
						+ " userName:" + userName + " vmHostName:" + vmHostName + " Error Message:" + e.getMessage());
				// The messages put here get a leading empty span; they are replaced later whenever
				// errorCode is above 6100.
				dcAttributeMap.put("script_message", "<span></span>" + e.getMessage());
				dcAttributeMap.put("custom_dc_error_message", "<span></span>" + e.getMessage());
				dcAttributeMap.put("custom_dc_error_code", "error");
				availability = 0;
			}
		}
		EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Availability for VM with VM Name :" + vmHostName + " is : "
						+ availability);
		
		// vm and vmRec are non-null only if the lookup succeeded, so every detail call below can
		// use them and the open connection.
		if (availability == 1 && vm != null && vmRec != null && discoveryStatus == 2 && authenticated) {
			DecimalFormat twoDForm = new DecimalFormat("#.##");
			double totalCpuUtil =0d;
			// If the CPU query fails, the reported value stays Double.toString(0d), which is
			// "0.0".
			String overAllCPUPercent = Double.toString(totalCpuUtil);
			try {
				int vCpusCount = vm.getVCPUsAtStartup(connection.getConnection()).intValue(); 
				// Each virtual CPU has its own data source named "cpu" plus its index, counting
				// from 0 up to the VCPUsAtStartup count minus one.
				for(int i=0; i<vCpusCount; i++) {
					String dataSource = "cpu"+i;
					double cpuUtil = vm.queryDataSource(connection.getConnection(), dataSource);
					totalCpuUtil = totalCpuUtil + cpuUtil;
				}
				// The per-CPU values are averaged and scaled to percent: with two CPUs at 0.25 and
				// 0.35 the sum is 0.6, the mean is 0.3, and "#.##" formats 30.0 as "30".
				overAllCPUPercent = twoDForm.format((totalCpuUtil/vCpusCount)*100);
			} catch (Exception e) {
				EUMLog.log("DEBUG","[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Exception occurred when getting the overall cpu utilization of the virtual cpu's. Error Message :"+ e.getMessage());
			}
			dcAttributeMap.put("OverAllCPUUtilInPercentage", overAllCPUPercent);
			dcAttributeMap.put("AlwaysRunning", (vmRec.haAlwaysRun.booleanValue() ? "Yes" : "No"));
			dcAttributeMap.put("RestartPriority", vmRec.haRestartPriority);
			dcAttributeMap.put("VMName", vmRec.nameLabel);
			dcAttributeMap.put("Description", vmRec.nameDescription);
			dcAttributeMap.put("IsSnapshot", (vmRec.isASnapshot.booleanValue() ? "Yes" : "No"));

			String snapshotUuid = "";
			String snapshotName = "";
			Date snapshotCreationTime = null;
			String transportableSnapshotId = "";
			Map<String, String> snapshotInfo = vmRec.snapshotInfo;
			// Snapshot fields are taken from this VM's own record only when snapshotInfo has
			// entries; otherwise empty strings are stored, and snapshotCreationTime is left out.
			if (snapshotInfo != null && !snapshotInfo.isEmpty()) {
				snapshotUuid = vmRec.uuid;
				snapshotName = vmRec.nameLabel;
				snapshotCreationTime = vmRec.snapshotTime;
				transportableSnapshotId = vmRec.transportableSnapshotId;
			}
			Long userVersion = vmRec.userVersion;
			dcAttributeMap.put("snapshotUuid", snapshotUuid);
			dcAttributeMap.put("snapshotName", snapshotName);
			if (snapshotCreationTime != null) {
				dcAttributeMap.put("snapshotCreationTime", snapshotCreationTime.toString());
			}
			dcAttributeMap.put("transportableSnapshotId", transportableSnapshotId);
			VMGuestMetrics vmGuestMetric = vmRec.guestMetrics;
			EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "]  vm guest metrics :" + String.valueOf(vmGuestMetric));

			String osType = "";
			String osName = "";
			boolean xenToolStatus = false;
			Map<String, String> networkMap = null;
			String vmIpAddress="";
			try{
			    // The address comes from a DNS lookup of the display name, not from the
			    // hypervisor, and is left empty when the name cannot be resolved.
			    InetAddress addr = InetAddress.getByName(vmHostName);	  
			    vmIpAddress = addr.getHostAddress();
			}catch (UnknownHostException uhe){
				EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Unable to determine the IP address for the VM hostname :"+vmHostName);
			}    
			dcAttributeMap.put("IPAddress", vmIpAddress);
			try {
				// Guest metrics are null when the VM reports none; XenToolStatus then stays "No"
				// and the OS fields stay empty.
				if (vmGuestMetric != null) {
					Map<String, String> versionMap = vmGuestMetric.getOsVersion(connection.getConnection());
					networkMap = vmGuestMetric.getNetworks(connection.getConnection());
					osType = versionMap.get("distro");
					String tmpName = versionMap.get("name");
					// For Windows distros only the part of the name before the first "|" is kept,
					// so "abc|def" gives "abc"; other distros keep the full name.
					if (osType.indexOf("windows") != -1) {
						int index = tmpName.indexOf("|");
						if (index != -1) {
							osName = tmpName.substring(0, index);
						} else {
							osName = tmpName;
						}
					} else {
						osName = tmpName;
					}
					// Reached only when both guest-metric calls and the name handling succeed; any
					// exception leaves XenToolStatus as "No".
					xenToolStatus = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Error occurred while retrieving OS Name.XenServer Tool is not installed \nError Message:" + e.getMessage());				
			}
			dcAttributeMap.put("userVersion", Long.toString(userVersion.longValue()));
			dcAttributeMap.put("XenToolStatus", (xenToolStatus ? "Yes" : "No"));
			// If "distro" or "name" is missing from the version map, osType or osName can be null
			// here, which these checks leave out of the map.
			if (osName != null) {
				dcAttributeMap.put("OSName", osName);
			}
			if (osType != null) {
				dcAttributeMap.put("OSType", osType);
			}
			dcAttributeMap.put("UUID", vmRec.uuid);
			// NumVCPU reports VCPUsMax, while the CPU average above loops over the VCPUsAtStartup
			// count.
			dcAttributeMap.put("NumVCPU", Long.toString(vmRec.VCPUsMax.longValue()));
			try {
				// A failure to read the host's name only leaves out "ResidentOn"; collection
				// carries on.
				dcAttributeMap.put("ResidentOn", vmRec.residentOn.getNameLabel(connection.getConnection()));
			} catch (Exception e) {
				e.printStackTrace();
				EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] Error occurred while retrieving the XenServer host on which a VM based on this template is currently resident. Error Message:" + e.getMessage());
			}			
			// Memory sizes are bytes divided by 1024*1024 in long arithmetic, so the result is
			// truncated to whole MiB: 1610612736 bytes gives "1536".
			dcAttributeMap.put("MemoryOverhead", Long.toString((vmRec.memoryOverhead.longValue()) / (1024 * 1024)));
			dcAttributeMap.put("MemoryDynamicMin", Long.toString((vmRec.memoryDynamicMin.longValue()) / (1024 * 1024)));
			dcAttributeMap.put("MemoryDynamicMax", Long.toString((vmRec.memoryDynamicMax.longValue()) / (1024 * 1024)));
			dcAttributeMap.put("MemoryStaticMin", Long.toString((vmRec.memoryStaticMin.longValue()) / (1024 * 1024)));
			dcAttributeMap.put("MemoryStaticMax", Long.toString((vmRec.memoryStaticMax.longValue()) / (1024 * 1024)));
			
			double freeMemoryInByte;
			double totalMemoryInByte;
			double memoryUsedInByte;
			String memoryUsageInPercent;			
			try {
				// memory_internal_free is read as KiB and scaled to bytes, while "memory" is read
				// as bytes, so both are in bytes before the subtraction.
				double freeMemoryInKib = vm.queryDataSource(connection.getConnection(), "memory_internal_free");
				freeMemoryInByte = freeMemoryInKib * 1024;
				
				totalMemoryInByte = vm.queryDataSource(connection.getConnection(), "memory");
				memoryUsedInByte = totalMemoryInByte - freeMemoryInByte;
						
				// The percentage is not rounded. With 524288 KiB free (536870912 bytes) and
				// 2147483648 bytes in total, used is 1610612736 bytes and the result is "75.0".
				memoryUsageInPercent = ""+((memoryUsedInByte / totalMemoryInByte) * 100);
				EUMLog.log("DEBUG", "[" + vmHostName + "] freeMemoryInByte::: " + freeMemoryInByte + "\ttotalMemoryInByte:" + totalMemoryInByte);

				dcAttributeMap.put("FreeMemory", String.valueOf(twoDForm.format(freeMemoryInByte / (1024 * 1024))));
				dcAttributeMap.put("TotalMemory", String.valueOf(twoDForm.format(totalMemoryInByte / (1024 * 1024))));
				dcAttributeMap.put("UsedMemory", String.valueOf(twoDForm.format(memoryUsedInByte / (1024 * 1024))));
				dcAttributeMap.put("UsedMemoryInPercentage", String.valueOf(memoryUsageInPercent));
			}catch(Exception e){
				EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] the memory utilization is unable to calculate as XenServer Tools in not install in the VM.");
				// 6105 keeps availability at 1 but makes errorCode above 6100, so an error message
				// is still attached and the memory keys are absent.
				errorCode = 6105;
			}			
			// networkMap is null when guest metrics were missing or failed; the network rows then
			// have empty IP addresses.
			getNetworkDetailsOfVM(connection, vm, networkTableModel, networkMap, vmHostName);
			getStorageDetailsOfVM(connection, vm, vbdTableModel, vdiTableModel, vmHostName);			
		}
		// Closed after all detail calls, since they all share this connection.
		if (connection != null)
			connection.close();

		dcAttributeMap.put("availability", "" + availability);
		// script_availability is the inverse of availability: 1 becomes 0 and 0 becomes 1.
		dcAttributeMap.put("script_availability", String.valueOf((availability == 1) ? 0 : 1));		
		EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] errorCode====" + errorCode);
		
		// Only 6100 counts as success. The starting value of 6101 means that an empty or missing
		// resourcename is still reported with the 6101 message. For a generic exception errorCode
		// is usually still 6101, so the messages put by the connection catch are replaced here.
		if (errorCode > 6100) {
			errMsg = Util.getApmErrKey(errorCode);
			EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]::[VMUUID:" + vmUuid + "] errMsg====" + errMsg);
			dcAttributeMap.put("script_message", Util.escapeXML(errMsg));
			dcAttributeMap.put("custom_dc_error_message", Util.escapeXML(errMsg));
			dcAttributeMap.put("custom_dc_error_code", "error");
		}
		xmlCreator.setDCAttributes(dcAttributeMap);
		String tableName = "Network Utilization";
		String delimeter = " |";
		// Row 0 of each table holds the column names, so a row count above 1 means at least one
		// data row exists; header-only tables are not written.
		if (networkTableModel.getRowCount() > 1)
			xmlCreator.setTabularNodes(tableName, delimeter, networkTableModel);

		if (vbdTableModel.getRowCount() > 1) {
			tableName = "VBD Details";
			xmlCreator.setTabularNodes(tableName, delimeter, vbdTableModel);
		}
		if (vdiTableModel.getRowCount() > 1) {
			tableName = "VDI Details";
			xmlCreator.setTabularNodes(tableName, delimeter, vdiTableModel);
		}
		// The XML response is the only entry in the returned map.
		HashMap<String, String> toRet = new HashMap<String, String>();
		toRet.put("xmlResponse", xmlCreator.getXMLResponseString());
		return toRet;
	}

	/**
	 * Fills the VBD and VDI tables, which the caller passes in empty; each table first gets its
	 * column names as columns and again as a header row, which the caller's row-count check relies
	 * on.
	 */
	private void getStorageDetailsOfVM(XenConnection connection, VM vm, DefaultTableModel vbdTableModel,
			DefaultTableModel vdiTableModel, String vmHostName) {
		EUMLog.log("DEBUG", "[XenServerVM] inside getStorageDetailsOfVM ");
		String[] vbdColumnNames = { "Name", "UUID", "Bootable", "CurrentlyAttached", "Empty", "Mode", "QosAlgorithmType",
				"StatusCode", "StatusDetails", "StorageLock", "Type", "Unpluggable", "UserDevice" };
		String[] vdiColumnNames = { "UUID", "Name", "Description", "Location", "Managed", "Missing", "ReadOnly",
				"Sharable", "SRUuid", "SRName", "PhysicalUtilisation", "VirtualSize" };
		for (String columnName : vbdColumnNames) {
			vbdTableModel.addColumn(columnName);
		}
		vbdTableModel.addRow(vbdColumnNames);

		for (String columnName : vdiColumnNames) {
			vdiTableModel.addColumn(columnName);
		}
		vdiTableModel.addRow(vdiColumnNames);

		try {
			Set<VBD> vbdSet = connection.getClient().getVBDForVM(vm);
			// Each VBD gives one VBD row, and one VDI row if its VDI record can be read, so the
			// VDI table can have fewer rows than the VBD table.
			for (VBD vbd : vbdSet) {
				String vbdColumns[] = new String[vbdColumnNames.length];
				VBD.Record vbdRecord = vbd.getRecord(connection.getConnection());
				// The "Name" column holds the VBD's device field, and "UserDevice" holds the
				// userdevice field.
				vbdColumns[0] = vbdRecord.device;
				vbdColumns[1] = vbdRecord.uuid;
				vbdColumns[2] = vbdRecord.bootable.booleanValue() ? "Yes" : "No";
				vbdColumns[3] = vbdRecord.currentlyAttached.booleanValue() ? "Yes" : "No";
				vbdColumns[4] = vbdRecord.empty.booleanValue() ? "Yes" : "No";
				vbdColumns[5] = vbdRecord.mode.name();
				vbdColumns[6] = vbdRecord.qosAlgorithmType;
				vbdColumns[7] = Long.toString(vbdRecord.statusCode.longValue());
				vbdColumns[8] = vbdRecord.statusDetail;
				vbdColumns[9] = vbdRecord.storageLock.booleanValue() ? "Yes" : "No";
				vbdColumns[10] = vbdRecord.type.name();
				vbdColumns[11] = vbdRecord.unpluggable.booleanValue() ? "Yes" : "No";
				vbdColumns[12] = vbdRecord.userdevice;
				vbdTableModel.addRow(vbdColumns);

				VDI vdi = vbdRecord.VDI;
				String[] vdiColumns = new String[vdiColumnNames.length];
				try {
					VDI.Record vdiRecord = vdi.getRecord(connection.getConnection());
					vdiColumns[0] = vdiRecord.uuid;
					vdiColumns[1] = vdiRecord.nameLabel;
					vdiColumns[2] = vdiRecord.nameDescription;
					vdiColumns[3] = vdiRecord.location;
					vdiColumns[4] = vdiRecord.managed.booleanValue() ? "Yes" : "No";
					vdiColumns[5] = vdiRecord.missing.booleanValue() ? "Yes" : "No";
					vdiColumns[6] = vdiRecord.readOnly.booleanValue() ? "Yes" : "No";
					vdiColumns[7] = vdiRecord.sharable.booleanValue() ? "Yes" : "No";
					// The storage repository is looked up for every VDI to fill the SR UUID and
					// name columns.
					SR.Record vdiSrRecord = vdiRecord.SR.getRecord(connection.getConnection());
					vdiColumns[8] = vdiSrRecord.uuid;
					vdiColumns[9] = vdiSrRecord.nameLabel;
					// Sizes are bytes divided by 1024^3 in long arithmetic, truncated to whole
					// GiB: 10737418240 gives "10", and anything below 1 GiB gives "0".
					vdiColumns[10] = Long.toString(vdiRecord.physicalUtilisation.longValue() / (1024 * 1024 * 1024));
					vdiColumns[11] = Long.toString(vdiRecord.virtualSize.longValue() / (1024 * 1024 * 1024));
					vdiTableModel.addRow(vdiColumns);
				} catch (Types.HandleInvalid hi) {
					// no usable VDI behind this VBD; it is left out of the VDI table
				}
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Exception occured while collecting the storage details of VM.\n Error Message :" + e.getMessage());
		}
	}

	/**
	 * Fills the network table, which the caller passes in empty, with a header row and then one
	 * row per VIF of the VM, querying each metric name from getNetworkMetrics for every VIF.
	 */
	private void getNetworkDetailsOfVM(XenConnection connection, VM vm, DefaultTableModel networkTableModel,
			Map<String, String> networkMap, String vmHostName) {
		EUMLog.log("DEBUG", "[XenServerVM] inside getNetworkDetailsOfVM ");
		String[] columnNames = { "Name", "MACAddress", "UUID", "Network", "IPAddress", "DataTransmitRate",
				"DataReceivedRate", "DataTrasmitErrors", "DataReceivedErrors", "MTU", "Active", "ioReadKbs",
				"ioWriteKbs", "QosAlgorithmType", "StatusCode", "StatusDetail" };
		for (String columnName : columnNames) {
			networkTableModel.addColumn(columnName);
		}
		networkTableModel.addRow(columnNames);
		Map<VIF, VIF.Record> vifRecords = connection.getClient().getVIFForVM(vm);
		List<String> vifMetrics = connection.getClient().getNetworkMetrics();
		// Row order follows the iteration order of the map's values.
		for (VIF.Record vifRecord : vifRecords.values()) {
			String device = vifRecord.device;
			String param = null;
			String dataSource = null;
			Map<String, String> counterValueMap = new HashMap<String, String>();
			for (String metricName : vifMetrics) {
				param = metricName;
				// The data source name joins device and metric, so device "0" and metric "tx" give
				// "vif_0_tx".
				dataSource = new StringBuffer().append("vif_").append(device).append("_").append(param).toString();
				// Every failure case in the catches below leaves the value at 0.0, so each metric
				// in the list gets an entry, written as "0.0" when it could not be read.
				Double val = 0.00;
				try {
					val = vm.queryDataSource(connection.getConnection(), dataSource);
					EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] ,Device : " + device + "\tPARAM :: " + param + "\tvalue :: " + val);					
				} catch (Types.InternalError ie) {
					EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Data Source : "+ param+ " is not available.");
				}catch (Types.InvalidValue e){
					EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Invalid value for param :"+param+"\nError Message :"+e.getMessage());					
				}catch(Exception e){
					EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "] Exception in getting value for Device : "+ device+ "\tPARAM :: "+ param+ "\tvalue :: "+ val+"\nError Message :"+e.getMessage());
				}
				counterValueMap.put(param, val.toString());
			}
			// Counter values are keyed by bare metric name, which getNetworkValues looks up as
			// "tx", "rx", "tx_errors" and "rx_errors".
			networkTableModel.addRow(getNetworkValues(connection, vifRecord, counterValueMap, networkMap, columnNames.length, vmHostName));
		}
	}

	/**
	 * Builds one network row whose slots follow the column order set in getNetworkDetailsOfVM;
	 * length is that column count.
	 */
	private String[] getNetworkValues(XenConnection connection, VIF.Record vifRecord, Map<String, String> counterValueMap,
			Map<String, String> networkMap, int length, String vmHostName) {
		String toRet[] = new String[length];
		// The name column prefixes the device, so device "0" becomes "Device0".
		toRet[0] = "Device" + vifRecord.device;
		toRet[1] = vifRecord.MAC;		
		toRet[2] = vifRecord.uuid;		
		String networkName = "";
		double ioReadKbs = 0;
		double ioWriteKbs = 0;
		// The network name and both IO rates are read in one try block, so a failure keeps any
		// value already read and leaves the rest at "" or 0.0.
		try{
			networkName = vifRecord.network.getNameLabel(connection.getConnection());			
			VIFMetrics.Record vifMetricRecord = vifRecord.metrics.getRecord(connection.getConnection()); 
			ioReadKbs = vifMetricRecord.ioReadKbs;
			ioWriteKbs = vifMetricRecord.ioWriteKbs;
		}catch (Exception e){
			EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName + "]  Error while getting the IO Read/Write metrics for VIF device :" +vifRecord.device + "\nError Message :" + e.getMessage());
		}
		toRet[3] = networkName;
		String ipAddress = "";
		if (networkMap != null) {
			// Guest network keys have the form device plus "/ip", for example "0/ip"; without a
			// match the IP column is empty.
			String key = vifRecord.device + "/ip";
			String tmpAddr = networkMap.get(key);
			EUMLog.log("DEBUG", "[XenServerVMAgentDataCollector]::[VM HOSTNAME:" + vmHostName+ "]  key:" + key + "\tValue:" + tmpAddr);
			if (tmpAddr != null) {
				ipAddress = tmpAddr;
			}
		}		
		toRet[4] = ipAddress;
		// A rate or error counter is empty only when its metric name was not in the list returned
		// by getNetworkMetrics.
		toRet[5] = counterValueMap.get("tx") != null ? counterValueMap.get("tx") : "";	
		toRet[6] = counterValueMap.get("rx") != null ? counterValueMap.get("rx") : "";
		toRet[7] = counterValueMap.get("tx_errors") != null ? counterValueMap.get("tx_errors") : "";
		toRet[8] = counterValueMap.get("rx_errors") != null ? counterValueMap.get("rx_errors") : "";
		toRet[9] = Long.toString(vifRecord.MTU.longValue());
		toRet[10] = vifRecord.currentlyAttached.booleanValue() ? "Yes" : "No";		 
		toRet[11] =  Double.toString(ioReadKbs);
		toRet[12] =  Double.toString(ioWriteKbs);	
		toRet[13] = vifRecord.qosAlgorithmType;
		toRet[14] = Long.toString(vifRecord.statusCode.longValue());
		toRet[15] = vifRecord.statusDetail;
		return toRet;
	}	
}
