/*
 * Gathers Hadoop 2 NameNode and ResourceManager metrics over JMX and renders them as an XML
 * document returned under "xmlResponse". startDatacollection builds the document and root, then
 * calls getConnection; a non-empty result is copied onto the root as script error attributes,
 * otherwise getPerformanceData reads MBeans from nnServer and jtServer. The fields doc, rootNode
 * and nodeList are shared by every step, so the document and root must exist before any data
 * method runs. DataNode hosts collected into nodeList are matched against live NodeManagers, and
 * each unmatched host later becomes a Dead NodeManager row.
 */
package com.calvodex.eum.hadoop.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.ObjectName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HadoopV2JMXDataCollector extends HadoopJMXAbstractDatacollector{
	
	protected Document doc;
	protected Element rootNode;
	
	/**
	 * Holds host names taken from the LiveNodes and DeadNodes attributes; getYarnData removes each
	 * host that appears among the live NodeManagers and reports the rest as Dead.
	 */
	ArrayList nodeList = new ArrayList(); 
	
	/**
	 * The returned map holds "xmlResponse" only when every step up to serialization succeeds; any
	 * exception is printed and an empty map is returned.
	 */
	public HashMap startDatacollection(Properties props){
		HashMap hm = new HashMap();
			
		try{
			doc= HadoopUtil.getDocument();
			rootNode = HadoopUtil.addRootNode(doc);
			
			EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Datacollection started for Hadoop : NameNode ==> "+props.getProperty("NameNodeHost")+" JobTracker ==>"+props.getProperty("JobTrackerHost"));
			
			
			
			Properties p=getConnection(props);
			
			// A non-empty property set from getConnection is treated as an error report, so no
			// MBean data is read in that case.
			if(p!=null && !p.isEmpty()){
				//Script related error situations 
				rootNode.setAttribute("script_availability",p.getProperty("script_availability"));
				rootNode.setAttribute("script_message",p.getProperty("script_message"));
				rootNode.setAttribute("custom_dc_error_message",p.getProperty("custom_dc_error_message"));
				rootNode.setAttribute("custom_dc_error_code", p.getProperty("custom_dc_error_code"));
			}else{
				getPerformanceData(props);
				// Set only after the data methods return, marking that the script ran without an
				// error report.
				rootNode.setAttribute("script_availability","0");
			}
			
			hm.put("xmlResponse",HadoopUtil.getDocumentInXml(doc));
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs in finally so the connection is closed whether collection succeeds or throws.
			closeConnection();
		} 
		EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Datacollection ended for Hadoop : NameNode ==> "+props.getProperty("NameNodeHost")+" JobTracker ==>"+props.getProperty("JobTrackerHost"));

		return hm;
	}
	
	@Override
	public void getPerformanceData(Properties props){
		try{
			// Each server is optional on its own; YARN data also needs a non-empty JobTrackerHost,
			// and the get null check comes first so isEmpty cannot hit a null.
			if(nnServer!=null)
			{
			  getHdfsV2Data(props); //For Hadoop Version 2.x.x
			}
			if((jtServer!=null) &&(props.get("JobTrackerHost") != null) && !(props.getProperty("JobTrackerHost").isEmpty())){	
				getYarnData(props);				
			}
		}catch(Exception e){
		e.printStackTrace();
		}
	}
	
	private void getHdfsV2Data(Properties prop){	
		//DataNode data
		Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "v2 DataNode Details");
		HadoopUtil.addRowToTableNode(doc, tabularNode,HadoopConstants.getV2DataNodeAttributes());
		try{
		HashMap dfsData = getMBeanAttributesValue(nnServer,new ObjectName(HadoopConstants.mbean_dfs_stat_oname),HadoopConstants.v2_dfs_stat_attrs);
			Iterator it = dfsData.keySet().iterator();
			while(it.hasNext()){
				String attName = it.next().toString();
				// LiveNodes and DeadNodes hold JSON objects keyed by host name; every other
				// attribute is copied onto the root element unchanged.
				if(	attName.equals("LiveNodes"))
				{	
					try{
						// A parse or lookup failure stops the rest of this attribute's hosts only;
						// the outer loop goes on with the remaining attributes.
						JSONObject datanode=new JSONObject(dfsData.get(attName).toString());
						Iterator<String> keys = datanode.keys(); 
						while( keys.hasNext() ){
							String state=null;
							String key = keys.next();
							ArrayList<String> data = new ArrayList<String>();
							data.add(key);
							nodeList.add(key);
							JSONObject dataNodeDetails=datanode.getJSONObject(key);
							// An adminState that matches none of the three values leaves state
							// null, and that null is still added as the row's second cell.
							if(dataNodeDetails.getString("adminState").equalsIgnoreCase("In Service")){
								state="Live";
							}else if(dataNodeDetails.getString("adminState").equalsIgnoreCase("Decommission In Progress")){
								state="Decommission In Progress";
							}else if(dataNodeDetails.getString("adminState").equalsIgnoreCase("Decommissioned")){
								state="Live - Decommissioned";
							}
							data.add(state);
							data.add(dataNodeDetails.get("capacity").toString()); 
							data.add(dataNodeDetails.get("nonDfsUsedSpace").toString()); 
							data.add(dataNodeDetails.get("usedSpace").toString()); 
							data.add(dataNodeDetails.get("remaining").toString()); 
							HadoopUtil.addRowToTableNode(doc, tabularNode,data); 
						}		
					}catch(Exception e){
						e.printStackTrace();
					}
					
			   	}else if(	attName.equals("DeadNodes")){
				try{
					JSONObject datanode=new JSONObject(dfsData.get(attName).toString());
					Iterator<String> keys = datanode.keys(); 
					while( keys.hasNext() ){
						String state=null;
						String key = keys.next();
						ArrayList<String> data = new ArrayList<String>();
						data.add(key);
						nodeList.add(key);
						JSONObject dataNodeDetails=datanode.getJSONObject(key);
						if(dataNodeDetails.get("Decommissioned").toString().equalsIgnoreCase("true")){
							state="Dead - Decommissioned";
						}else{
							state="Dead";
						}
						 
						data.add(state);
						// Four blanks fill the capacity and space columns so dead rows stay
						// aligned with the header.
						data.add(""); 
						data.add(""); 
						data.add(""); 
						data.add(""); 
						HadoopUtil.addRowToTableNode(doc, tabularNode,data); 
					}		
					}catch(Exception e){
						e.printStackTrace();
					}
			    }else{
					rootNode.setAttribute(attName, dfsData.get(attName).toString());
				}
			}
		}
		catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while accessing MBean Data "+HadoopConstants.mbean_dfs_stat_oname+" in Namenode: "+prop.getProperty("NameNodeHost") +" errorMsg: "+ex.getMessage());
			ex.printStackTrace();
		}
		
		//Get block data
		try{
			// Each MBean read sits in its own try, so a failure here is logged and the following
			// reads still run.
			HashMap blockStat = getMBeanAttributesValue(nnServer,new ObjectName(HadoopConstants.mbean_v2_blocks_stat_oname),HadoopConstants.v2_block_stat_attrs);
			 
			Iterator ite = blockStat.keySet().iterator();
			while(ite.hasNext()){
				String attName = ite.next().toString();
				rootNode.setAttribute(attName, blockStat.get(attName).toString());
			}
			
		}
		catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while accessing MBean Data "+HadoopConstants.mbean_v2_blocks_stat_oname+" in Namenode: "+prop.getProperty("NameNodeHost") +" errorMsg: "+ex.getMessage());
			ex.printStackTrace();
		}
		//dataNode activity data
		try{
			HashMap dfsSummary = getMBeanAttributesValue(nnServer,new ObjectName(HadoopConstants.mbean_nnfsstate_oname),HadoopConstants.v2_dn_stats_attrs);
		
			Iterator iter = dfsSummary.keySet().iterator();
			
			while(iter.hasNext()){
				String attName = iter.next().toString();
				rootNode.setAttribute(attName, dfsSummary.get(attName).toString());
			}
		
		}catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while accessing MBean Data "+HadoopConstants.mbean_nnfsstate_oname+" in Namenode: "+prop.getProperty("NameNodeHost") +" errorMsg: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private void getYarnData(Properties prop){
		try{
			HashMap yarnData = getMBeanAttributesValue(jtServer,new ObjectName(HadoopConstants.mbean_nm_stat_oname),HadoopConstants.nm_stat_attrs);
			Iterator it = yarnData.keySet().iterator();
			while(it.hasNext()){
				String attName = it.next().toString();
				rootNode.setAttribute(attName, yarnData.get(attName).toString());
			}
		}
		catch(Exception ex){
			EUMLog.log("DEBUG", "HadoopV2JMXDataCollector: Problem while accessing MBean Data "+HadoopConstants.mbean_nm_stat_oname+" in JobTracker: "+prop.getProperty("JobTrackerHost") +" errorMsg: "+ex.getMessage());
			ex.printStackTrace();
		}
		
		//Node Manager data
		Element tabularNode = HadoopUtil.addTabluarNode(doc, rootNode, "NodeManager Details");
		HadoopUtil.addRowToTableNode(doc, tabularNode, HadoopConstants.getV2NodeManagerAttributes());
	try{
			HashMap nodeManagerInfo = getMBeanAttributesValue(jtServer,new ObjectName(HadoopConstants.mbean_rm_stat_oname),HadoopConstants.rm_stat_attrs);
			// LiveNodeManagers is parsed as a JSON array; each entry yields host, rack, state,
			// version and memory percentage.
			JSONArray liveNM=new JSONArray(nodeManagerInfo.get("LiveNodeManagers").toString()); 
			for(int i=0;i<liveNM.length();i++){
				JSONObject node=liveNM.getJSONObject(i);
				ArrayList data = new ArrayList();
				data.add(node.getString("HostName"));
				// Removing the matched host leaves in nodeList only DataNode hosts that have no
				// live NodeManager.
				if(nodeList.contains(node.getString("HostName"))){
				nodeList.remove(node.getString("HostName"));
				}
				data.add(node.getString("Rack"));
				data.add(node.getString("State"));
				data.add(node.getString("NodeManagerVersion"));
				
				if(node.has("UsedMemoryMB") && node.has("AvailableMemoryMB")){
					// Percentage is used divided by used plus available, times 100; for 2048 used
					// and 6144 available it is 2048 / 8192 * 100 = 25.0. With both zero the float
					// division gives NaN.
					float memoryUsedPercent = (((float)Long.parseLong(node.getString("UsedMemoryMB"))/(Long.parseLong(node.getString("UsedMemoryMB"))+Long.parseLong(node.getString("AvailableMemoryMB"))))*100);
					data.add(String.valueOf(memoryUsedPercent));
				}else{
					data.add("");
					}
				HadoopUtil.addRowToTableNode(doc, tabularNode, data);
				}
			}
	catch(Exception e){
		EUMLog.log("DEBUG", "HadoopV2MXDataCollector: Problem while accessing MBean Data "+HadoopConstants.mbean_rm_stat_oname+" in JobTracker: "+prop.getProperty("JobTrackerHost") +" errorMsg: "+e.getMessage());
		e.printStackTrace();		
	}
	
	// Each leftover host gets five cells: host, blank rack, "Dead", blank version and blank
	// memory, matching the NodeManager header.
	if(!nodeList.isEmpty()){
		for(int i=0;i<nodeList.size();i++){
			ArrayList data = new ArrayList();
			data.add(nodeList.get(i).toString());
			data.add(""); 
			data.add("Dead");
			data.add(""); 
			data.add(""); 
			HadoopUtil.addRowToTableNode(doc, tabularNode, data);
		}
	}
	}
	
	
	public static void main(String[] args) {
		
	}

}
