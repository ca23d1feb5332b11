/*
 * Base for collectors that gather Windows failover cluster inventory and performance data as JSON,
 * by running a script through the subclass's executeInCluster. The two no-argument bulk calls run
 * the inventory or performance script with code "0" and keep the result in clusterInventory or
 * clusterPerf. Every other getter first looks for its member in the matching cached object and
 * runs the script with its own code only when the member is absent. Calling the bulk methods first
 * therefore lets later getters be answered without further script runs. Failures are logged at
 * DEBUG and yield an empty, JSON-null or previous value instead of an exception.
 */
package com.calvodex.eum.windowscluster.datacollection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.calvodex.eum.util.EUMLog;

import java.util.Vector;

public abstract class WinClusterAbstractDataCollector {

	/**
	 * Both caches start empty, so before a bulk call every has() check fails and each getter goes
	 * to the script.
	 */
	private JsonObject clusterInventory = new JsonObject();
	private JsonObject clusterPerf = new JsonObject();
	/**
	 * Starts true and is only changed through setDataCollected; nothing in this class reads it.
	 */
	private boolean dataCollected = true;

	/**
	 * The getters pass exactly one code from WindowsClusterConstants here and read members of the
	 * returned object.
	 */
	public abstract JsonObject executeInCluster(String scriptName, Vector<String> args);
	public abstract boolean isClusterAvailable();

	public JsonObject getClusterInventoryData(){
		Vector<String> args = new Vector<>();
		args.add(WindowsClusterConstants.get_all_inventory_data);
		// Code "0" asks the inventory script for all sections at once.
		JsonObject inventory = executeInCluster(WindowsClusterConstants.inventory_script, args);
		try {
			// The member lookup returns null when the output has no ClusterInventory object, and
			// the whole output is then cached. A null output or a non-object member throws
			// instead; that is logged, and the previous cache stays in place and is returned.
			clusterInventory = inventory.getAsJsonObject(WindowsClusterConstants.clusterInventory);
			if(clusterInventory == null)
				clusterInventory = inventory;
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting cluster Inventory and Config object. "+e.getMessage());
		}
		return clusterInventory;
	}

	public JsonObject getClusterPerformanceData(){
		Vector<String> args = new Vector<>();
		args.add(WindowsClusterConstants.get_all_perf_data);
		JsonObject perf = executeInCluster(WindowsClusterConstants.perf_script, args);
		try {
			// Same fallback as the inventory call: the ClusterPerformance member if present,
			// otherwise the whole output. On an exception the previous clusterPerf is kept and
			// returned.
			clusterPerf = perf.getAsJsonObject(WindowsClusterConstants.clusterPerformance);
			if(clusterPerf == null)
				clusterPerf = perf;
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting cluster Performance object. "+e.getMessage());
		}
		return clusterPerf;
	}
	
	public JsonElement getClusterInventoryData(String objCode){
		// Example: "3" maps to "Nodes". An unknown or non-numeric code maps to "" and returns JSON
		// null without running the script.
		String objName = WindowsClusterConstants.getClusterObjName(objCode);
		if("".equals(objName)){
			return new JsonNull();
		}
		try {
			if (clusterInventory.has(objName)) {
				return clusterInventory.get(objName);
			} else {
				Vector<String> args = new Vector<>();
				args.add(objCode);
				// Runs only the requested section. Gson's get returns null, not JsonNull, when the
				// output lacks that member.
				return executeInCluster(WindowsClusterConstants.inventory_script, args).get(objName);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "WinClusterAbstractDataCollector : Exception while getting data from cluster for : "
					+ objName + " Exception is : " + e.getMessage());
			return new JsonNull();
		}
	}
	public JsonElement getClusterPerformanceData(String perfCode){
		// Same flow against the performance cache and script; for example, "1" maps to
		// "NetReconnections".
		String perfName = WindowsClusterConstants.getPerfCounterName(perfCode);
		if("".equals(perfName)){
			return new JsonNull();
		}
		try {
			if (clusterPerf.has(perfName)) {
				return clusterPerf.get(perfName);
			} else {
				Vector<String> args = new Vector<>();
				args.add(perfCode);
				return executeInCluster(WindowsClusterConstants.perf_script, args).get(perfName);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG", "WinClusterAbstractDataCollector : Exception while getting Perf data from cluster for : "
					+ perfName + " Exception is : " + e.getMessage());
			return new JsonNull();
		}
	}

	public JsonObject getConfig(){
		JsonObject toRet = new JsonObject();
		try {
			// On a cache miss this returns the whole script output for code "1" rather than a
			// member of it, unlike the other getters.
			if (clusterInventory.has(WindowsClusterConstants.clusterConfig))
				toRet = clusterInventory.getAsJsonObject(WindowsClusterConstants.clusterConfig);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_clusterconfig);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting cluster config from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonArray getNodes(){
		JsonArray toRet = new JsonArray();
		try {
			// A cache miss runs the inventory script with code "3" and reads Nodes. An exception
			// leaves the empty array, while output lacking the member yields null.
			if (clusterInventory.has(WindowsClusterConstants.nodes))
				toRet = clusterInventory.getAsJsonArray(WindowsClusterConstants.nodes);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_nodes);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args).getAsJsonArray(WindowsClusterConstants.nodes);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Nodes from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonArray getNetworks(){
		JsonArray toRet = new JsonArray();
		try {
			// Same pattern with code "2" and member Networks.
			if (clusterInventory.has(WindowsClusterConstants.networks))
				toRet = clusterInventory.getAsJsonArray(WindowsClusterConstants.networks);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_networks);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args).getAsJsonArray(WindowsClusterConstants.networks);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Networks from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
	}
	public JsonArray getStorage(){
		JsonArray toRet = new JsonArray();
		try {
			// Same pattern with code "4" and member Disk.
			if (clusterInventory.has(WindowsClusterConstants.disks))
				toRet = clusterInventory.getAsJsonArray(WindowsClusterConstants.disks);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_disks);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args).getAsJsonArray(WindowsClusterConstants.disks);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Disks from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
	}
	
    public JsonObject getTotalDiskStats(){
    	JsonObject toRet = new JsonObject();
		try {
			// Shares disk code "4" with getStorage and reads the TotalDisk member from that
			// output.
			if (clusterInventory.has(WindowsClusterConstants.totalDisk))
				toRet = clusterInventory.getAsJsonObject(WindowsClusterConstants.totalDisk);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_disks);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args).getAsJsonObject(WindowsClusterConstants.totalDisk);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Total Disk stats from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
    }

	public JsonArray getResourceGroups(){
    	JsonArray toRet = new JsonArray();
		try {
			// Same pattern with code "5" and member ResourceGroup.
			if (clusterInventory.has(WindowsClusterConstants.resourceGroups))
				toRet = clusterInventory.getAsJsonArray(WindowsClusterConstants.resourceGroups);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_resourceGroups);
				toRet = executeInCluster(WindowsClusterConstants.inventory_script, args).getAsJsonArray(WindowsClusterConstants.resourceGroups);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Resource groups from Cluster Inventory data. "+e.getMessage());
		}
		return toRet;
	}
	public JsonArray getNetworkReconnections(){
		JsonArray toRet = new JsonArray();
		try {
			// The performance getters follow the same pattern against clusterPerf and the
			// performance script; here it is code "1" and member NetReconnections.
			if (clusterPerf.has(WindowsClusterConstants.netReconnections))
				toRet = clusterPerf.getAsJsonArray(WindowsClusterConstants.netReconnections);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_netRC);
				toRet = executeInCluster(WindowsClusterConstants.perf_script, args).getAsJsonArray(WindowsClusterConstants.netReconnections);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting NetReconnections stat from Cluster Performance data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonArray getNetworkMessages(){
		JsonArray toRet = new JsonArray();
		try {
			// Code "5", member NetworkMessages.
			if (clusterPerf.has(WindowsClusterConstants.networkMessages))
				toRet = clusterPerf.getAsJsonArray(WindowsClusterConstants.networkMessages);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_networkMessages);
				toRet = executeInCluster(WindowsClusterConstants.perf_script, args).getAsJsonArray(WindowsClusterConstants.networkMessages);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting NetworkMessages stat from Cluster Performance data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonObject getMulticastRequestReply(){
		JsonObject toRet = new JsonObject();
		try {
			// Code "2", member MulticastRequestReply.
			if (clusterPerf.has(WindowsClusterConstants.multicastRequestReply))
				toRet = clusterPerf.getAsJsonObject(WindowsClusterConstants.multicastRequestReply);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_multicastRR);
				toRet = executeInCluster(WindowsClusterConstants.perf_script, args).getAsJsonObject(WindowsClusterConstants.multicastRequestReply);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Multicast Request Reply stat from Cluster Performance data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonObject getResourceControlManager(){
		JsonObject toRet = new JsonObject();
		try {
			// Code "3", member ResourceControlManager.
			if (clusterPerf.has(WindowsClusterConstants.resourceControlManager))
				toRet = clusterPerf.getAsJsonObject(WindowsClusterConstants.resourceControlManager);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_resourceCM);
				toRet = executeInCluster(WindowsClusterConstants.perf_script, args).getAsJsonObject(WindowsClusterConstants.resourceControlManager);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Resource Control Manager stat from Cluster Performance data. "+e.getMessage());
		}
		return toRet;
	}

	public JsonArray getResourceTypeStats(){
		JsonArray toRet = new JsonArray();
		try {
			// Code "4", member ResourceTypeStat.
			if (clusterPerf.has(WindowsClusterConstants.resourceTypeStat))
				toRet = clusterPerf.getAsJsonArray(WindowsClusterConstants.resourceTypeStat);
			else {
				Vector<String> args = new Vector<>();
				args.add(WindowsClusterConstants.get_resourceTypeStat);
				toRet = executeInCluster(WindowsClusterConstants.perf_script, args).getAsJsonArray(WindowsClusterConstants.resourceTypeStat);
			}
		} catch (Exception e) {
			EUMLog.log("DEBUG","WinClusterAbstractDataCollector : Exception while getting Resource Type stat from Cluster Performance data. "+e.getMessage());
		}
		return toRet;
	}

	public boolean isDataCollected() {
		return dataCollected;
	}
	public void setDataCollected(boolean dc){
		dataCollected = dc;
	}

}
