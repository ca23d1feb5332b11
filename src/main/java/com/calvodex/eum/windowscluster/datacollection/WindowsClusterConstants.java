/*
 * Collects the string values shared by the Windows cluster collectors: script file names, numeric
 * section codes passed as script arguments, JSON member names read from script output, Windows
 * version and OS labels, and event log field labels. Two lookup methods turn a section code back
 * into its JSON member name, so a getter can look for that member in cached output before running
 * the script. The fields are public static and not final, so the lookups return whatever values
 * the fields hold at the time of the call.
 */
package com.calvodex.eum.windowscluster.datacollection;

import com.calvodex.eum.util.EUMLog;

public class WindowsClusterConstants {

	/**
	 * The inventory script takes the inventory codes below, from get_all_inventory_data through
	 * get_networkInterface.
	 */
	public static String inventory_script = "wincluster.vbs";
	
	public static String perf_script = "wincluster_perf.vbs";
	
	public static String auth_failed = "failed";
	
	public static String auth_passed = "passed";
	
	public static String auth_errorMsg = "Access is denied";
	
	public static String rpc_errorMsg = "The RPC server is unavailable";
	
	
	public static String version_2008 = "2008";
	public static String version_2008R2 = "2008 R2";
	public static String version_2012 = "2012";
	public static String version_2012R2 = "2012 R2";
	public static String version_2016 = "2016";

	public static String column_delimiter = "|";
	
	public static String discoverNodes_no = "0";
	public static String discoverNodes_yes = "1";
	
	/**
	 * Inventory section codes 0 to 7; getClusterObjName maps each one to its member name, for
	 * example "4" to "Disk".
	 */
	public static String get_all_inventory_data = "0";
	public static String get_clusterconfig = "1";
	public static String get_networks = "2";
	public static String get_nodes = "3";
	public static String get_disks = "4";
	public static String get_resourceGroups = "5";
	public static String get_resources = "6";
	public static String get_networkInterface = "7";
	
	/**
	 * Performance codes reuse 0 to 5 for different sections, so the same digit means something
	 * else here. getPerfCounterName maps them, for example "3" to ResourceControlManager; the
	 * lookup used must match the script being run.
	 */
	public static String get_all_perf_data = "0";
	public static String get_netRC = "1";
	public static String get_multicastRR = "2";
	public static String get_resourceCM = "3";
	public static String get_resourceTypeStat = "4";
	public static String get_networkMessages = "5";
	
	public static String clusterInventory = "ClusterInventory";
	public static String clusterConfig = "Cluster";
	public static String networks = "Networks";
	public static String networkInterfaces = "NetworkInterfaces";
	public static String nodes = "Nodes";
	public static String resourceGroups = "ResourceGroup";
	public static String resources = "Resources";
	public static String disks = "Disk";
	public static String totalDisk = "TotalDisk";
	public static String clusterPerformance = "ClusterPerformance";
	public static String netReconnections = "NetReconnections";
	public static String multicastRequestReply = "MulticastRequestReply";
	public static String resourceControlManager = "ResourceControlManager";
	public static String resourceTypeStat = "ResourceTypeStat";
	public static String networkMessages = "NetworkMessages";
	
	public static String eventlog_yes = "Yes";
	public static String nodeName = "NodeName";
	
	public static String node_success = "Monitor added successfully";
	
	public static String os_2008 = "Windows 2008";
	public static String os_2012 = "Windows 2012";
	public static String os_2016 = "Windows 2016";
	
	public static String resource_type = "Windows Cluster";
	
	public static String event_ruleName = "Rule Name";
	public static String event_logFileType = "Log File Type";
	public static String event_nodeName = "Node Name";
	public static String event_source = "Source";
	public static String event_Id = "Event Id";
	public static String event_type = "Type";
	public static String event_userName = "User Name";
	public static String event_description = "Description";
	public static String event_generatedTime = "Generated Time";
	public static String event_descriptionFull = "Full Description";
	
	public static String[] eventLogColumnNames = {"RULENAME","RULETYPE","RESOURCENAME","SOURCE","EVENTID","DESCRIPTION","USERNAME","DESCRIPTIONSTRING","EVENTGENERATEDTIME"};
	
	public static String getClusterObjName(String objCode) {
		String objName = "";
		try {
			// Integer.parseInt throws NumberFormatException for null, blank or non-numeric text
			// such as "x"; that is caught, and "" is returned. It accepts forms like "03" or "+3",
			// both of which give Nodes.
			switch (Integer.parseInt(objCode)) {
			case 0:
				objName = clusterInventory;
				break;
			case 1:
				objName = clusterConfig;
				break;
			case 2:
				objName = networks;
				break;
			case 3:
				objName = nodes;
				break;
			case 4:
				objName = disks;
				break;
			case 5:
				objName = resourceGroups;
				break;
			case 6:
				objName = resources;
				break;
			case 7:
				objName = networkInterfaces;
				break;
			// Codes outside 0 to 7 give "", which the collector treats as unknown.
			default:
				objName = "";
				break;
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "Invalid Cluster Object code given. Hence returning empty");
		}
		return objName;
	}
	public static String getPerfCounterName(String perfObjCode) {
		String perfCounter = "";
		try {
			// Same parsing rules as getClusterObjName; "abc" and "6" both give "".
			switch (Integer.parseInt(perfObjCode)) {
			case 0:
				perfCounter = clusterPerformance;
				break;
			case 1:
				perfCounter = netReconnections;
				break;
			case 2:
				perfCounter = multicastRequestReply;
				break;
			case 3:
				perfCounter = resourceControlManager;
				break;
			case 4:
				perfCounter = resourceTypeStat;
				break;
			case 5:
				perfCounter = networkMessages;
				break;
			default:
				perfCounter = "";
				break;
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "Invalid Cluster Performance counter code given. Hence returning empty");
		}
		return perfCounter;
	}
}
