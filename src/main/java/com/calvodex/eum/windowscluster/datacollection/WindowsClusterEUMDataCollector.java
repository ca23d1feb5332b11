/*
 * Collects one round of Windows cluster monitoring data through a WinClusterAbstractDataCollector
 * and turns it into an XML response string. startDatacollection creates a script-based executor if
 * none was set, then checks the executor's inventory data for an error. If there is an error, it
 * records the error; otherwise it reads config, nodes, networks, resource groups, storage and
 * further sections in a fixed order. Object sections are flattened into one shared attribute map
 * by storeScalarData, and array sections become tables through storeTableData and are added to the
 * response creator. Availability flags and the attribute map are added last, and the XML is
 * returned under the key "xmlResponse".
 */
package com.calvodex.eum.windowscluster.datacollection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WindowsClusterEUMDataCollector implements DataCollectorInterface {

	/**
	 * Kept across calls, so an executor created on the first call is reused by later calls.
	 */
	private WinClusterAbstractDataCollector clusterExecutor = null;

	public void setDataCollectionExecutor(WinClusterAbstractDataCollector dcImpl) {
		this.clusterExecutor = dcImpl;
	}

	public WinClusterAbstractDataCollector getDataCollectionExecutor() {
		return this.clusterExecutor;
	}

	@Override
	public HashMap startDatacollection(Hashtable props) {
		String clusterName = (String) props.get("HostName");
		// The executor is built from the props of the first call only, and only when none was
		// injected through the setter.
		if (clusterExecutor == null) setDataCollectionExecutor(new WinClusterScriptExecutor(props));
		EUMLog.log("DEBUG","WinCluster EUM datacollection started for  " + clusterName);
		Hashtable<String,String> dcMap = new Hashtable<String,String>();
		DCXmlResponseCreator responseCreator = new DCXmlResponseCreator();
		// Starts at 1 and becomes 0 only on the inventory-error path when the cluster is reported
		// unavailable; an exception leaves it at 1.
		int availability = 1;
		// Cleared first and set back to true only after every section has been processed, so an
		// error or exception leaves it false.
		clusterExecutor.setDataCollected(false);
		try{
			JsonElement error = clusterExecutor.getClusterInventoryData().get("ErrorMsg");
			// An absent or empty ErrorMsg counts as no error and selects the full collection path.
			if(error != null && !"".equals(error.getAsString())){
				String errMsg = error.getAsString();
				if(!clusterExecutor.isClusterAvailable()){
					availability = 0;
				}
				dcMap.put("script_message","<span></span>" + errMsg);
				dcMap.put("custom_dc_error_message","<span></span>" + errMsg);
				dcMap.put("custom_dc_error_code","error");
			}else{
				//Get table Models
				DefaultTableModel networks = new DefaultTableModel();
				DefaultTableModel nodes = new DefaultTableModel();
				DefaultTableModel resourceGroups = new DefaultTableModel();
				DefaultTableModel disks = new DefaultTableModel();
				DefaultTableModel netReconnections = new DefaultTableModel();
				DefaultTableModel resrcTypeStat = new DefaultTableModel();
				DefaultTableModel networkMessages = new DefaultTableModel();
				String delimiter = WindowsClusterConstants.column_delimiter;

				// Get cluster performance data
				clusterExecutor.getClusterPerformanceData();

				// Get config data
				JsonObject config = clusterExecutor.getConfig();

				// Store config Data
				storeScalarData(config,dcMap);

				// Node data
				JsonArray nodeAry = clusterExecutor.getNodes();
				storeTableData(nodeAry,nodes);
				responseCreator.setTabularNodes(WindowsClusterConstants.nodes, delimiter,nodes);

				// Get networks
				JsonArray netAry = clusterExecutor.getNetworks();
				storeTableData(netAry,networks);
				responseCreator.setTabularNodes(WindowsClusterConstants.networks, delimiter,networks);

				// Get resource group
				JsonArray rsrcGrp = clusterExecutor.getResourceGroups();
				storeTableData(rsrcGrp,resourceGroups);
				responseCreator.setTabularNodes(WindowsClusterConstants.resourceGroups, delimiter,resourceGroups);

				// Get disk data
				JsonArray dsk = clusterExecutor.getStorage();
				storeTableData(dsk,disks);
				responseCreator.setTabularNodes(WindowsClusterConstants.disks, delimiter,disks);

				// Get total disk stat
				JsonObject totalDisk = clusterExecutor.getTotalDiskStats();
				storeScalarData(totalDisk,dcMap);

				//Get Network Reconnections
				JsonArray netRC = clusterExecutor.getNetworkReconnections();
				storeTableData(netRC,netReconnections);
				responseCreator.setTabularNodes(WindowsClusterConstants.netReconnections, delimiter,netReconnections);

				//Multicast request reply
				JsonObject mcRR = clusterExecutor.getMulticastRequestReply();
				storeScalarData(mcRR,dcMap);
				//Resource Type stats
				JsonArray rsrcType = clusterExecutor.getResourceTypeStats();
				storeTableData(rsrcType,resrcTypeStat);
				responseCreator.setTabularNodes(WindowsClusterConstants.resourceTypeStat, delimiter,resrcTypeStat);

				//Resource Control Manager
				JsonObject rcm = clusterExecutor.getResourceControlManager();
				storeScalarData(rcm,dcMap);
				//Network Messages
				JsonArray nwMessages = clusterExecutor.getNetworkMessages();
				storeTableData(nwMessages,networkMessages);
				responseCreator.setTabularNodes(WindowsClusterConstants.networkMessages, delimiter,networkMessages);
				clusterExecutor.setDataCollected(true);
			}

		}catch(Exception ex){
			EUMLog.log("DEBUG","Exception in WinCluster EUM datacollection for " + clusterName + " . The error is " + ex.getMessage());
			dcMap.put("script_message","<span></span>" + ex.getMessage());
			dcMap.put("custom_dc_error_message","<span></span>" + ex.getMessage());
			dcMap.put("custom_dc_error_code","error");
		}
		// script_availability is the inverse: availability 1 gives 0, and availability 0 gives 1.
		dcMap.put("availability", String.valueOf(availability));
		dcMap.put("script_availability" , String.valueOf((availability == 0) ? 1 : 0));
		responseCreator.setDCAttributes(dcMap);
		HashMap<String,String> response = new HashMap<String, String>();
		response.put("xmlResponse", responseCreator.getXMLResponseString());
		EUMLog.log("DEBUG","WinCluster EUM datacollection ended for  " + clusterName);
		return response;
	}

	/**
	 * Copies each member of a JSON object as a string into the shared map, overwriting any key
	 * already there. Because of this, a later section with the same name as an earlier one wins.
	 * getAsString throws on nested objects or arrays, and the catch then leaves only the members
	 * copied before that point.
	 */
	private void storeScalarData(JsonObject scalarObject,Hashtable<String,String> attrMap){
		try{
			if(scalarObject != null && !"".equals(scalarObject)){
				Set<Entry<String, JsonElement>> keyVal = scalarObject.entrySet();
				Iterator<Entry<String, JsonElement>> iterator = keyVal.iterator();
				while(iterator.hasNext()){
					Entry<String, JsonElement> entry = iterator.next();
					String attrName = entry.getKey();
					String attrValue = entry.getValue().getAsString();
					attrMap.put(attrName, attrValue);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Column names come from the keys of the first row, and those names are also added as the
	 * first table row. Example: [{"Name":"n1","State":"Up"},{"Name":"n2","State":"Down"}] gives
	 * columns Name, State and rows [Name, State], [n1, Up], [n2, Down]. Values from later rows are
	 * placed by key order, not matched by name. An exception stops filling partway, leaving the
	 * rows already added. A null or empty array leaves the model with no columns.
	 */
	private void storeTableData(JsonArray dataArray,DefaultTableModel tableModel){
		try{
			if(dataArray != null && dataArray.size() > 0 ){
				Vector<String> columnList = new Vector<String>();
				boolean keyAdded = false;
				for(int i=0;i<dataArray.size();i++){
					JsonElement rowInstance = dataArray.get(i);
					JsonObject row = rowInstance.getAsJsonObject();
					Vector<String> rowList = new Vector<String>();
					Set<Entry<String, JsonElement>> keyVal = row.entrySet();
					Iterator<Entry<String, JsonElement>> iterator = keyVal.iterator();
					while(iterator.hasNext()){
						Entry<String, JsonElement> entry = iterator.next();
						String column = entry.getKey();
						if(!keyAdded){
							columnList.add(column);
							tableModel.addColumn(column);
						}
						String rowCell = entry.getValue().getAsString();
						rowList.add(rowCell);
					}
					if(!keyAdded){
						tableModel.addRow(columnList);
						keyAdded = true;
					}
					tableModel.addRow(rowList);

				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}


}
